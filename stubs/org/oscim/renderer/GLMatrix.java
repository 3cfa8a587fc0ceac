/*
 * Matrix state lives only in the Java array m; the products fill the scratch array tmp and then
 * copy it into m, the rotation, translation, scale and trans-scale builders each reset m to the
 * identity first, and the direct buffer is filled only when setAsUniform hands the matrix to GL.
 */
package org.oscim.renderer;

import org.oscim.backend.GLAdapter;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Stand-in for the map library's org.oscim.renderer.GLMatrix, part of the renderer stand-in
 * (stubs/org/oscim/android/MapView.java): vtm's GLMatrix keeps its 4x4 matrix in native memory
 * through the vtm-jni library, which does not load here, and the map's viewport builds its
 * matrices in its constructor. This one does the same math in Java on a float[16], column-major
 * as in OpenGL (element row r, column c at c * 4 + r).
 */
public class GLMatrix {

    private final float[] m = new float[16];
    private final float[] tmp = new float[16];
    private final FloatBuffer buffer = ByteBuffer.allocateDirect(16 * 4)
            .order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GLMatrix() {
        setIdentity();
    }

    public void set(float[] mat) {
        if (mat == null || mat.length != 16)
            throw new IllegalArgumentException("Bad Array!");
        System.arraycopy(mat, 0, m, 0, 16);
    }

    public void get(float[] mat) {
        if (mat == null || mat.length != 16)
            throw new IllegalArgumentException("Bad Array!");
        System.arraycopy(m, 0, mat, 0, 16);
    }

    public void copy(GLMatrix mat) {
        System.arraycopy(mat.m, 0, m, 0, 16);
    }

    /**
     * Projects the point vec[0..2] (w = 1) and divides by w.
     */
    public void prj(float[] vec) {
        if (vec == null || vec.length < 3)
            throw new IllegalArgumentException("Bad Array!");
        project(vec, 0, vec, 0, true);
    }

    /**
     * Projects length points of two floats (z = 0), offset counted in points.
     */
    public void prj2D(float[] vec, int offset, int length) {
        if (vec == null || offset < 0 || (length + offset) * 2 > vec.length)
            throw new IllegalArgumentException("Bad Array!");
        for (int i = 0; i < length; i++)
            project(vec, (offset + i) * 2, vec, (offset + i) * 2, false);
    }

    public void prj2D(float[] src, int src_offset, float[] dst, int dst_offset, int length) {
        if (src == null || src_offset < 0 || length + src_offset * 2 > src.length)
            throw new IllegalArgumentException("Bad Array!");
        for (int i = 0; i < length; i++)
            project(src, (src_offset + i) * 2, dst, (dst_offset + i) * 2, false);
    }

    private void project(float[] src, int s, float[] dst, int d, boolean threeD) {
        float x = src[s], y = src[s + 1], z = threeD ? src[s + 2] : 0;
        float w = m[3] * x + m[7] * y + m[11] * z + m[15];
        float px = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
        float py = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
        dst[d] = px;
        dst[d + 1] = py;
        if (threeD)
            dst[d + 2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
    }

    /**
     * this = this * rhs
     */
    public void multiplyRhs(GLMatrix rhs) {
        multiply(m, rhs.m);
    }

    /**
     * this = lhs * this
     */
    public void multiplyLhs(GLMatrix lhs) {
        multiply(lhs.m, m);
    }

    /**
     * this = lhs * rhs
     */
    public void multiplyMM(GLMatrix lhs, GLMatrix rhs) {
        multiply(lhs.m, rhs.m);
    }

    private void multiply(float[] a, float[] b) {
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                float sum = 0;
                for (int k = 0; k < 4; k++)
                    sum += a[k * 4 + r] * b[c * 4 + k];
                tmp[c * 4 + r] = sum;
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }

    /**
     * Rotation by angle degrees around the axis (x, y, z).
     */
    public void setRotation(float angle, float x, float y, float z) {
        double a = Math.toRadians(angle);
        float s = (float) Math.sin(a);
        float c = (float) Math.cos(a);
        float len = (float) Math.sqrt(x * x + y * y + z * z);
        if (len != 1 && len != 0) {
            x /= len;
            y /= len;
            z /= len;
        }
        float nc = 1 - c;
        setIdentity();
        m[0] = x * x * nc + c;
        m[1] = x * y * nc + z * s;
        m[2] = x * z * nc - y * s;
        m[4] = x * y * nc - z * s;
        m[5] = y * y * nc + c;
        m[6] = y * z * nc + x * s;
        m[8] = x * z * nc + y * s;
        m[9] = y * z * nc - x * s;
        m[10] = z * z * nc + c;
    }

    public void setTranslation(float x, float y, float z) {
        setIdentity();
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    public void setScale(float x, float y, float z) {
        setIdentity();
        m[0] = x;
        m[5] = y;
        m[10] = z;
    }

    /**
     * Translation (tx, ty) with scale on x and y.
     */
    public void setTransScale(float tx, float ty, float scale) {
        setIdentity();
        m[0] = scale;
        m[5] = scale;
        m[12] = tx;
        m[13] = ty;
    }

    public void setAsUniform(int location) {
        buffer.clear();
        buffer.put(m);
        buffer.flip();
        GLAdapter.gl.uniformMatrix4fv(location, 1, false, buffer);
    }

    public void setValue(int pos, float value) {
        m[pos] = value;
    }

    /**
     * Nudges depth so that layers drawn at the same height do not fight; only matters when
     * drawing, which the stand-in does not.
     */
    public void addDepthOffset(int delta) {
        m[10] *= 1.0f + delta * 1e-5f;
    }

    private void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1 : 0;
    }

    /**
     * Perspective projection, as glFrustum.
     */
    public static void frustumM(float[] m, int offset, float left, float right, float bottom, float top,
                                float near, float far) {
        if (left == right)
            throw new IllegalArgumentException("left == right");
        if (top == bottom)
            throw new IllegalArgumentException("top == bottom");
        if (near == far)
            throw new IllegalArgumentException("near == far");
        if (near <= 0.0f)
            throw new IllegalArgumentException("near <= 0.0f");
        if (far <= 0.0f)
            throw new IllegalArgumentException("far <= 0.0f");
        for (int i = 0; i < 16; i++)
            m[offset + i] = 0;
        m[offset] = 2 * near / (right - left);
        m[offset + 5] = 2 * near / (top - bottom);
        m[offset + 8] = (right + left) / (right - left);
        m[offset + 9] = (top + bottom) / (top - bottom);
        m[offset + 10] = (far + near) / (near - far);
        m[offset + 11] = -1;
        m[offset + 14] = 2 * far * near / (near - far);
    }

    /**
     * Inverts src into dst (Gauss-Jordan with partial pivoting); false when src is singular.
     */
    public static boolean invertM(float[] dst, int dstOffset, float[] src, int srcOffset) {
        double[][] a = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++)
                a[r][c] = src[srcOffset + c * 4 + r];
            a[r][4 + r] = 1;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++)
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col]))
                    pivot = r;
            if (a[pivot][col] == 0)
                return false;
            double[] t = a[col];
            a[col] = a[pivot];
            a[pivot] = t;
            double p = a[col][col];
            for (int c = 0; c < 8; c++)
                a[col][c] /= p;
            for (int r = 0; r < 4; r++) {
                if (r == col)
                    continue;
                double f = a[r][col];
                if (f != 0)
                    for (int c = 0; c < 8; c++)
                        a[r][c] -= f * a[col][c];
            }
        }
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                dst[dstOffset + c * 4 + r] = (float) a[r][4 + c];
        return true;
    }

    /**
     * Orthographic projection, as glOrtho.
     */
    public static void orthoM(float[] m, int offset, float left, float right, float bottom, float top,
                              float near, float far) {
        for (int i = 0; i < 16; i++)
            m[offset + i] = 0;
        m[offset] = 2 / (right - left);
        m[offset + 5] = 2 / (top - bottom);
        m[offset + 10] = -2 / (far - near);
        m[offset + 12] = -(right + left) / (right - left);
        m[offset + 13] = -(top + bottom) / (top - bottom);
        m[offset + 14] = -(far + near) / (far - near);
        m[offset + 15] = 1;
    }
}
