package unnamed;

import boot.CarCanvas;
import boot.CarM;

/**
 * Called first by the MIDlet's and the canvas's constructors, so both are reachable before the
 * canvas thread starts: that thread opens every resource through CarM.instance.
 */
public final class Bootstrap {
    public static void init(CarM midlet) {
        CarM.instance = midlet;
    }

    public static void init(CarCanvas canvas) {
        CarCanvas.instance = canvas;
    }
}
