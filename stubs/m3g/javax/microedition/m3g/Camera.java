// Stand-in for the Mobile 3D Graphics API (JSR 184): a camera that keeps its perspective values.
package javax.microedition.m3g;

public class Camera extends Node {
    final float[] perspective = new float[4];

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        perspective[0] = fovy;
        perspective[1] = aspectRatio;
        perspective[2] = near;
        perspective[3] = far;
    }

    Object3D copy() {
        Camera copy = new Camera();
        copyInto(copy);
        System.arraycopy(perspective, 0, copy.perspective, 0, 4);
        return copy;
    }
}
