// Stand-in for the Mobile 3D Graphics API (JSR 184): an image for textures and sprites, which
// nothing draws, so it keeps nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGB = 99;
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
