// Stand-in for the Mobile 3D Graphics API (JSR 184): a light that keeps its mode, colour and
// intensity.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    int mode = 129;
    int color = 0xFFFFFF;
    float intensity = 1;

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setColor(int rgb) {
        color = rgb & 0xFFFFFF;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    Object3D copy() {
        Light copy = new Light();
        copyInto(copy);
        copy.mode = mode;
        copy.color = color;
        copy.intensity = intensity;
        return copy;
    }
}
