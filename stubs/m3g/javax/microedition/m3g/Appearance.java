// Stand-in for the Mobile 3D Graphics API (JSR 184): a layer and texture slots.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    int layer;
    final Texture2D[] textures = new Texture2D[2];

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    Object3D copy() {
        Appearance copy = new Appearance();
        copy.layer = layer;
        System.arraycopy(textures, 0, copy.textures, 0, textures.length);
        return copy;
    }
}
