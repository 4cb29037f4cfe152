// Stand-in for the Mobile 3D Graphics API (JSR 184): a light node; nothing is lit, so its settings
// are not kept.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;

    public void setMode(int mode) {
    }

    public void setColor(int rgb) {
    }

    public void setIntensity(float intensity) {
    }
}
