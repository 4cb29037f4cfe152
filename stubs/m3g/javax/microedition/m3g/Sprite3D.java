// Stand-in for the Mobile 3D Graphics API (JSR 184): a sprite node that keeps the top of its crop
// rectangle, which the game reads back.
package javax.microedition.m3g;

public class Sprite3D extends Node {
    private int cropY;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }

    public void setCrop(int x, int y, int width, int height) {
        cropY = y;
    }

    public int getCropY() {
        return cropY;
    }

    public void setAppearance(Appearance appearance) {
    }
}
