package org.oscim.utils;

/**
 * Stand-in for the map library's org.oscim.utils.TessJNI, part of the renderer stand-in
 * (stubs/org/oscim/android/MapView.java): vtm's TessJNI tessellates polygons into triangles in the
 * native vtm-jni library, which does not load here, and tile loading calls it for "mesh" areas
 * and building extrusions. The triangles are only ever drawn, and the stand-in draws nothing, so
 * this one accepts the contours and yields no vertices and no triangles.
 */
public class TessJNI {

    public TessJNI(int bucketSize) {
    }

    public void dispose() {
    }

    public void addContour2D(int[] index, float[] contour) {
    }

    public void addContour2D(int[] index, float[] contour, int idxStart, int idxEnd) {
    }

    public boolean tesselate() {
        return true;
    }

    public int getVertexCount() {
        return 0;
    }

    public int getElementCount() {
        return 0;
    }

    public void getVertices(short[] out, int offset, int length, float scale) {
    }

    public void getElements(short[] out, int offset, int length) {
    }

    public void getElementsWithInputVertexIds(short[] dst, int dstOffset, int offset, int length) {
    }
}
