// Stand-in for the Mobile 3D Graphics API (JSR 184): a row-major 4x4 matrix, kept as set.
package javax.microedition.m3g;

public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1 : 0;
        }
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }
}
