// Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves: a scene
// graph that keeps the values the game sets and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** This object or one of its descendants with that user ID, or null. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    public final Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    abstract Object3D copy();
}
