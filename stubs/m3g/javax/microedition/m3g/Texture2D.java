// Stand-in for the Mobile 3D Graphics API (JSR 184): a texture, which nothing draws, so it keeps
// neither its image nor its filtering.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_LINEAR = 209;

    public Texture2D(Image2D image) {
    }

    public void setFiltering(int levelFilter, int imageFilter) {
    }
}
