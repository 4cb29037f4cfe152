// Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer that no registry serves: a scene
// graph that keeps what the game reads back (user IDs, translations, transforms, children and
// parents, appearances, a sprite's crop) and draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    int userID;

    /** This object or one of its descendants with that user ID, or null. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }
}
