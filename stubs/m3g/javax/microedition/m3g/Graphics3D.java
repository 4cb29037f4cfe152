// Stand-in for the Mobile 3D Graphics API (JSR 184), a renderer: binds an lcdui Graphics and, on
// render, only clears it with the world's background colour; no 3D is drawn.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private static Graphics3D instance;
    private Graphics target;

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Object target) {
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void render(World world) {
        Background background = world.background;
        if (background != null && background.colorClearEnabled) {
            target.setColor(background.color);
            target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight());
        }
    }
}
