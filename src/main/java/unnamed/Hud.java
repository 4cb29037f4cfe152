package unnamed;

import boot.CarCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The traffic radar drawn over the race on track 1: a small panel at the bottom centre with the
 * player's dot in the middle and a dot for each car within range.
 */
public final class Hud {
    private static final int WIDTH = 40;
    private static final int HEIGHT = 60;
    /** Pixels per unit across the road and along it. */
    private static final float SCALE_X = 6.0F;
    private static final float SCALE_Z = 1.0F;
    private static int left;
    private static int top;
    private static float[] offsetX = new float[0];
    private static float[] offsetZ = new float[0];

    public static void init() {
        left = CarCanvas.screenWidth / 2 - WIDTH / 2;
        // Above the bottom bar that holds the soft-key labels.
        top = CarCanvas.screenHeight - 25 * CarCanvas.screenHeight / 320 - HEIGHT;
    }

    public static void update() {
        offsetX = new float[CarPhysics.carCount];
        offsetZ = new float[CarPhysics.carCount];
        for (int i = 0; i < CarPhysics.carCount; i++) {
            offsetX[i] = CarPhysics.cars[i].posX - CarGame.posX;
            offsetZ[i] = CarPhysics.cars[i].posZ - CarGame.posZ;
        }
    }

    public static void drawPanel(Graphics g) {
        g.setClip(0, 0, CarCanvas.screenWidth, CarCanvas.screenHeight);
        g.setColor(0x202020);
        g.fillRect(left, top, WIDTH, HEIGHT);
        g.setColor(0xFFFFFF);
        g.drawRect(left, top, WIDTH - 1, HEIGHT - 1);
    }

    public static void render(Graphics g) {
        int centreX = left + WIDTH / 2;
        int centreY = top + HEIGHT / 2;
        g.setColor(0x00FF00);
        g.fillRect(centreX - 1, centreY - 1, 3, 3);
        g.setColor(0xFF0000);
        for (int i = 0; i < offsetX.length; i++) {
            int x = (int) (offsetX[i] * SCALE_X);
            int y = (int) (offsetZ[i] * SCALE_Z);
            if (Math.abs(x) < WIDTH / 2 - 1 && Math.abs(y) < HEIGHT / 2 - 1) {
                g.fillRect(centreX + x - 1, centreY + y - 1, 3, 3);
            }
        }
    }
}
