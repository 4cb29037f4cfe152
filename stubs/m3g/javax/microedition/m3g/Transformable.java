// Stand-in for the Mobile 3D Graphics API (JSR 184): keeps the translation and the general matrix,
// which the game reads back; scale and orientation only place what is drawn, so they are not kept.
package javax.microedition.m3g;

public abstract class Transformable extends Object3D {
    final float[] translation = new float[3];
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
    }

    public void setOrientation(float angle, float ax, float ay, float az) {
    }

    public void postRotate(float angle, float ax, float ay, float az) {
    }

    public void getTransform(Transform target) {
        target.set(transform.m);
    }

    public void setTransform(Transform source) {
        transform.set(source.m);
    }
}
