package org.oscim.utils;

/**
 * Stand-in for the map library's org.oscim.utils.TessJNI, part of the renderer stand-in
 * (stubs/org/oscim/android/MapView.java): vtm's TessJNI tessellates polygons into triangles in the
 * native vtm-jni library, which does not load here, and tile loading calls it for "mesh" areas
 * and building extrusions. The triangles are only ever drawn, and the stand-in draws nothing, so
 * this one accepts the contours and yields no vertices and no triangles.
 */
public class TessJNI {

    public static final class WindingRule {
        public static final int ODD = 0;
        public static final int NONZERO = 1;
        public static final int POSITIVE = 2;
        public static final int NEGATIVE = 3;
        public static final int ABS_GEQ_TWO = 4;
    }

    public static final class ElementType {
        public static final int POLYGONS = 0;
        public static final int CONNECTED_POLYGONS = 1;
        public static final int BOUNDARY_CONTOURS = 2;
    }

    public TessJNI() {
    }

    public TessJNI(int bucketSize) {
    }

    public void dispose() {
    }

    protected long instance() {
        return 0;
    }

    public void addContour2D(float[] points) {
    }

    public void addContour2D(float[] points, int offset, int length) {
    }

    public void addContour2D(int[] index, float[] contour) {
    }

    public void addContour2D(int[] index, float[] contour, int idxStart, int idxEnd) {
    }

    public boolean tesselate() {
        return true;
    }

    public boolean tesselate(int windingRule, int elementType) {
        return true;
    }

    public int getVertexCount() {
        return 0;
    }

    public int getElementCount() {
        return 0;
    }

    public void getVertices(float[] out, int offset, int length) {
    }

    public void getVertices(short[] out, int offset, int length, float scale) {
    }

    public void getElements(int[] out, int offset, int length) {
    }

    public void getElements(short[] out, int offset, int length) {
    }

    public void getVertexIndices(int[] out, int offset, int length) {
    }

    public void getElementsWithInputVertexIds(short[] dst, int dstOffset, int offset, int length) {
    }
}
