package unnamed;

/**
 * A touch rectangle: CarCanvas.hitAreaAt tests points against it and GameMenu.paintMenu places it
 * over a menu row.
 */
public final class HitArea {
    public int x, y, width, height;

    public HitArea(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    public void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
