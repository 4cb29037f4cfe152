package unnamed;

import static org.junit.Assert.fail;

import boot.CarCanvas;
import boot.CarM;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/** Runs the MIDlet in MicroEmulator without a window, with the game's classes on the test's loader. */
final class Game {
    static final String[] ARGS = {"--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", "CarM.jad", "boot.CarM"};
    /** The splash steps seen while the first start ran, and the screen it ended on. */
    static final List<Integer> splashSteps = new ArrayList<>();
    static int firstScreen = -2;

    static void start() throws Exception {
        if (CarM.instance == null) {
            launch();
            firstScreen = GameMenu.screen;
        }
    }

    static void launch() throws Exception {
        CarCanvas.running = true;
        CarCanvas.ready = false;
        CarCanvas.splashStep = -1;
        Headless.main(ARGS);
        // splashStep is read after ready, so the last step (3, kept once ready) is always recorded.
        await("the game to be ready", () -> {
            boolean ready = CarCanvas.ready;
            if (splashSteps.isEmpty() || splashSteps.get(splashSteps.size() - 1) != CarCanvas.splashStep) {
                splashSteps.add(CarCanvas.splashStep);
            }
            return ready;
        });
    }

    /** A key as the device sends it, let go once a whole frame has been painted with it held. */
    static void press(int code) {
        CarCanvas.instance.keyPressed(code);
        frame();
        CarCanvas.instance.keyReleased(code);
    }

    /** Waits until the canvas has painted a whole frame begun after this call (paint runs the game). */
    static void frame() {
        CarCanvas.instance.repaint();
        CarCanvas.instance.serviceRepaints();
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Keeps the canvas loop on the loading bar, so a test can step the game's code itself. */
    static void park() throws Exception {
        start();
        CarCanvas.state = 0;
        GameMenu.screen = 0;
        CarCanvas.ready = false;
        frame();
    }

    /** Shows a menu screen with the canvas loop running. */
    static void menu(int screen) throws Exception {
        park();
        GameMenu.changeScreen(screen);
        CarCanvas.ready = true;
        frame();
    }

    /** Loads a track with the loop parked, as the car selection and CarCanvas.loadLevel do. */
    static void loadTrack(int level, int mode) throws Exception {
        park();
        if (GameScene.playerCar == null) {
            GameScene.initPreview();
            CarCanvas.ready = false;
        }
        CarCanvas.loadedLevel = -1;
        CarCanvas.level = level;
        CarCanvas.loadLevel(mode);
        CarCanvas.ready = false;
        CarCanvas.secondCheat = false;
        CarGame.lastFrameTime = 0;
        CarGame.countingDown = false;
        CarGame.timeScale = 1;
        CarGame.carResetting = false;
        for (int i = 0; i < CarCanvas.keys.length; i++) {
            CarCanvas.keys[i] = false;
        }
    }
}
