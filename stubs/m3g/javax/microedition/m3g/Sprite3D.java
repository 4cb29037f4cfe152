// Stand-in for the Mobile 3D Graphics API (JSR 184): a sprite that keeps its image, appearance
// and crop rectangle.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    final boolean scaled;
    final Image2D image;
    Appearance appearance;
    final int[] crop = new int[4];

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }

    public void setCrop(int x, int y, int width, int height) {
        crop[0] = x;
        crop[1] = y;
        crop[2] = width;
        crop[3] = height;
    }

    public int getCropY() {
        return crop[1];
    }

    public void setAppearance(Appearance appearance) {
        this.appearance = appearance;
    }

    Object3D copy() {
        Sprite3D copy = new Sprite3D(scaled, image, appearance);
        copyInto(copy);
        System.arraycopy(crop, 0, copy.crop, 0, 4);
        return copy;
    }
}
