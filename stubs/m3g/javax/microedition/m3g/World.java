// Stand-in for the Mobile 3D Graphics API (JSR 184): the scene root and the background that the
// stand-in Graphics3D clears with; the active camera is not kept, as nothing is drawn through it.
package javax.microedition.m3g;

public class World extends Group {
    Background background;

    public void setActiveCamera(Camera camera) {
    }

    public void setBackground(Background background) {
        this.background = background;
    }
}
