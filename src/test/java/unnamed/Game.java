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
        long end = System.currentTimeMillis() + 40000;
        while (!CarCanvas.ready && System.currentTimeMillis() < end) {
            if (splashSteps.isEmpty() || splashSteps.get(splashSteps.size() - 1) != CarCanvas.splashStep) {
                splashSteps.add(CarCanvas.splashStep);
            }
            Thread.sleep(20);
        }
        await("the game to be ready", () -> CarCanvas.ready);
    }

    /** A key as the device sends it; waits until the game has taken it, then lets it go. */
    static void press(int code) throws Exception {
        CarCanvas.instance.keyPressed(code);
        int index = code == -5 || code == 53 ? CarCanvas.KEY_FIRE : code == -6 ? CarCanvas.KEY_SOFT_LEFT
            : code == -7 ? CarCanvas.KEY_SOFT_RIGHT : code == -1 || code == 50 ? CarCanvas.KEY_UP
            : code == -2 || code == 56 ? CarCanvas.KEY_DOWN : code == -3 || code == 52 ? CarCanvas.KEY_LEFT : CarCanvas.KEY_RIGHT;
        long end = System.currentTimeMillis() + 1000;
        while (CarCanvas.keys[index] && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // The menu clears a key before acting on it: give it the rest of that frame.
        Thread.sleep(100);
        CarCanvas.instance.keyReleased(code);
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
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
        Thread.sleep(100);
    }

    /** Shows a menu screen with the canvas loop running. */
    static void menu(int screen) throws Exception {
        start();
        CarCanvas.state = 0;
        GameMenu.changeScreen(screen);
        CarCanvas.ready = true;
        Thread.sleep(100);
    }

    /** Loads a track with the loop parked, as the car selection and CarCanvas.loadLevel do. */
    static void loadTrack(int level, int mode) throws Exception {
        park();
        if (GameScene.roadGroup == null) {
            GameScene.startGame();
            CarCanvas.ready = false;
        }
        CarCanvas.loadedLevel = -1;
        CarCanvas.level = level;
        CarCanvas.loadLevel(mode);
        CarCanvas.ready = false;
        CarCanvas.secondCheat = false;
        CarGame.lastFrameTime = 0;
        CarGame.introAnim = false;
        CarGame.introSpeed = 1;
        CarGame.carResetting = false;
        for (int i = 0; i < CarCanvas.keys.length; i++) {
            CarCanvas.keys[i] = false;
        }
    }
}
