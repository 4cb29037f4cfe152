// Stand-in for the Mobile 3D Graphics API (JSR 184): the scene root with its camera and background.
package javax.microedition.m3g;

public class World extends Group {
    Camera activeCamera;
    Background background;

    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    Background getBackground() {
        return background;
    }

    Object3D copy() {
        World copy = new World();
        copyChildren(copy);
        copy.activeCamera = activeCamera;
        copy.background = background;
        return copy;
    }
}
