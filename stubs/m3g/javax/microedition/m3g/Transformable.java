// Stand-in for the Mobile 3D Graphics API (JSR 184): translation, orientation, scale and a general
// matrix, kept as set; nothing is drawn with them.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
    final float[] scale = {1, 1, 1};
    final Transform orientation = new Transform();
    final Transform transform = new Transform();

    public void setTranslation(float x, float y, float z) {
        translation[0] = x;
        translation[1] = y;
        translation[2] = z;
    }

    public void translate(float x, float y, float z) {
        setTranslation(translation[0] + x, translation[1] + y, translation[2] + z);
    }

    public void getTranslation(float[] xyz) {
        System.arraycopy(translation, 0, xyz, 0, 3);
    }

    public void setScale(float x, float y, float z) {
        scale[0] = x;
        scale[1] = y;
        scale[2] = z;
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void postRotate(float angle, float ax, float ay, float az) {
        orientation.postRotate(angle, ax, ay, az);
    }

    public void getTransform(Transform target) {
        target.set(transform);
    }

    public void setTransform(Transform source) {
        if (source == null) {
            transform.setIdentity();
        } else {
            transform.set(source);
        }
    }

    void copyInto(Transformable copy) {
        copy.setTranslation(translation[0], translation[1], translation[2]);
        copy.setScale(scale[0], scale[1], scale[2]);
        copy.orientation.set(orientation);
        copy.transform.set(transform);
    }
}
