// Stand-in for the Mobile 3D Graphics API (JSR 184): a scene node and its parent; whether it is
// rendered is not kept, as nothing is.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
    }
}
