// Stand-in for the Mobile 3D Graphics API (JSR 184): a camera node; its projection is not kept.
package javax.microedition.m3g;

public class Camera extends Node {
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
    }
}
