// Stand-in for the Mobile 3D Graphics API (JSR 184): the colour the view is cleared with.
package javax.microedition.m3g;

public class Background extends Object3D {
    int color;
    boolean colorClearEnabled = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClearEnabled = enable;
    }
}
