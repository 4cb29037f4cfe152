// Stand-in for the Mobile 3D Graphics API (JSR 184): a node holding child nodes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    final Vector children = new Vector();

    public void addChild(Node child) {
        child.parent = this;
        children.addElement(child);
    }

    /** null, or a node that is not a child of this group, is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public int getChildCount() {
        return children.size();
    }

    public Object3D find(int userID) {
        Object3D found = super.find(userID);
        for (int i = 0; found == null && i < children.size(); i++) {
            found = getChild(i).find(userID);
        }
        return found;
    }
}
