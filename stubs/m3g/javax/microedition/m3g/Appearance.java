// Stand-in for the Mobile 3D Graphics API (JSR 184): an appearance keeps nothing, as nothing is drawn.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    public void setLayer(int layer) {
    }

    public void setTexture(int index, Texture2D texture) {
    }

    public Object3D duplicate() {
        return new Appearance();
    }
}
