// Stand-in for the Mobile 3D Graphics API (JSR 184): a scene node with one parent at most.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Group parent;
    boolean renderingEnabled = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    void copyInto(Node copy) {
        super.copyInto(copy);
        copy.renderingEnabled = renderingEnabled;
    }
}
