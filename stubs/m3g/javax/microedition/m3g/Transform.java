// Stand-in for the Mobile 3D Graphics API (JSR 184): a row-major 4x4 matrix.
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

    void set(Transform transform) {
        set(transform.m);
    }

    /** Multiplies this matrix from the right by a rotation of angle degrees about the axis. */
    void postRotate(float angle, float ax, float ay, float az) {
        float length = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0 || length == 0) {
            return;
        }
        ax /= length;
        ay /= length;
        az /= length;
        float c = (float) Math.cos(Math.toRadians(angle));
        float s = (float) Math.sin(Math.toRadians(angle));
        float t = 1 - c;
        postMultiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1});
    }

    void postMultiply(float[] r) {
        float[] result = new float[16];
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                for (int k = 0; k < 4; k++) {
                    result[row * 4 + col] += m[row * 4 + k] * r[k * 4 + col];
                }
            }
        }
        set(result);
    }
}
