// Stand-in for the Mobile 3D Graphics API (JSR 184): an image and its filtering modes.
package javax.microedition.m3g;

public class Texture2D extends Transformable {
    final Image2D image;
    int levelFilter = 208;
    int imageFilter = 210;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    Object3D copy() {
        Texture2D copy = new Texture2D(image);
        copyInto(copy);
        copy.levelFilter = levelFilter;
        copy.imageFilter = imageFilter;
        return copy;
    }
}
