// Stand-in for the Mobile 3D Graphics API (JSR 184): a mesh is only its submeshes' appearances;
// it has no geometry.
package javax.microedition.m3g;

public class Mesh extends Node {
    final Appearance[] appearances;

    /** Made by the stand-in Loader, an Appearance each submesh; the real Mesh has geometry. */
    Mesh(int submeshCount) {
        appearances = new Appearance[submeshCount];
        for (int i = 0; i < submeshCount; i++) {
            appearances[i] = new Appearance();
        }
    }

    /** Throws IndexOutOfBoundsException past the last submesh. */
    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /** A copy with as many submeshes and the same translation, and no parent. */
    public Object3D duplicate() {
        Mesh copy = new Mesh(appearances.length);
        System.arraycopy(translation, 0, copy.translation, 0, 3);
        return copy;
    }
}
