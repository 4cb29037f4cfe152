/*
 * Drives the emulated MIDlet through one scenario per test and reads the game's static state back.
 * Key codes go in through Game.press or straight to the canvas, as do pointer events. All tests
 * share the MIDlet started in boot, so NAME_ASCENDING fixes their order. Several tests end with
 * Game.park, and job03 quits the MIDlet and relaunches it. Checks that depend on the canvas thread
 * go through Game.await, since that thread moves the game between frames.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;
import boot.CarM;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test a job of shared/jobs.md, through the MIDlet as it runs in the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    @BeforeClass
    public static void boot() throws Exception {
        // Game.start launches only while CarM.instance is null, so one emulator serves every test.
        // It also records the splash steps and first screen that job01 checks.
        Game.start();
    }

    @Test
    public void job01StartShowsSplashThenLanguageScreenThenMainMenuOnceSaved() throws Exception {
        // The splash steps must read -1, as set by Game.launch, then 0 to 3 in turn, and the first
        // start must stop on screen 8.
        assertEquals(Arrays.asList(-1, 0, 1, 2, 3), Game.splashSteps);
        assertEquals(8, Game.firstScreen);
        Game.menu(8);
        // Confirming on screen 8 must store the record named LR3DG.
        Game.press(-5);
        assertTrue(TileMap.recordExists("LR3DG"));
        Game.launch();
        // After a fresh launch the start screen follows the saved progress: 15 once a level is
        // reached, 0 while CarGame.level is below 0.
        assertEquals(CarGame.level >= 0 ? 15 : 0, GameMenu.screen);
    }

    @Test
    public void job02LanguageKeySequenceShowsHiddenSheetAndLiftsTimeLimit() throws Exception {
        // Both flags start false, so only the key sequence can raise them.
        CarCanvas.firstCheat = false;
        CarCanvas.secondCheat = false;
        Game.menu(8);
        for (int key : new int[] {54, 54, 50, 52, 54, 54}) {
            Game.press(key);
        }
        assertTrue(CarCanvas.firstCheat && CarCanvas.secondCheat);
        Game.await("both sheets listed", () -> GameMenu.itemTotal == 2);
        Game.press(-5);
        assertEquals(0, GameMenu.screen);
        TileMap.language = 1;
        // Language 1 is set in memory, and loadSettings must read the saved 0 back over it.
        TileMap.loadSettings();
        assertEquals(0, TileMap.language);
        TileMap.language = 1;
    }

    @Test
    public void job03MainMenuMovesWrapsAndOpensHelpAboutAndExit() throws Exception {
        // With no level reached, the main menu is screen 0.
        CarGame.level = -1;
        Game.menu(0);
        // The cursor wraps both ways: -1 from row 0 lands on row 4, and -2 from row 4 goes back to
        // row 0.
        Game.press(-1);
        assertEquals(4, GameMenu.cursor);
        Game.press(-2);
        assertEquals(0, GameMenu.cursor);
        Game.press(-2);
        Game.press(-5);
        assertEquals(1, GameMenu.screen);
        Game.press(-7);
        assertEquals(0, GameMenu.screen);
        for (int i = 0; i < 3; i++) {
            Game.press(-2);
        }
        Game.press(-5);
        assertEquals(3, GameMenu.screen);
        Game.press(-7);
        Game.press(-1);
        Game.press(-5);
        assertEquals(4, GameMenu.screen);
        Game.press(-5);
        // Confirming screen 4 ends the MIDlet: the music thread dies and running drops.
        // Game.launch then starts a new one for the later tests.
        Game.await("the MIDlet to end", () -> !MusicPlayer.thread.isAlive());
        assertFalse(CarCanvas.running);
        Game.launch();
    }

    @Test
    public void job04SoundScreenWrapsVolumeTogglesVibrationAndSaves() throws Exception {
        // Volume starts at 0, at the lower end.
        GameMenu.volume = 0;
        boolean vibration = GameMenu.soundEnabled;
        Game.menu(2);
        // Volume wraps over 0 to 10: -3 from 0 gives 10, and two -4 presses go 10, 0, 1.
        Game.press(-3);
        assertEquals(10, GameMenu.volume);
        Game.press(-4);
        Game.press(-4);
        assertEquals(1, GameMenu.volume);
        Game.press(-2);
        Game.press(-3);
        assertEquals(!vibration, GameMenu.soundEnabled);
        Game.press(-7);
        assertEquals(0, GameMenu.screen);
        // Leaving the screen saved both values, so loadSettings must restore 1 and the flipped
        // flag over the changed memory copies.
        GameMenu.volume = 5;
        GameMenu.soundEnabled = vibration;
        TileMap.loadSettings();
        assertEquals(1, GameMenu.volume);
        assertEquals(!vibration, GameMenu.soundEnabled);
        Game.menu(2);
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        assertEquals(8, GameMenu.screen);
    }

    @Test
    public void job05NewGameTurnsCarsRefusesLockedOneAndStartsLevelZero() throws Exception {
        CarGame.level = -1;
        // unlockMask 1 keeps only bit 0, and level -1 makes confirming on screen 0 open screen 7.
        CarGame.unlockMask = 1;
        Game.menu(0);
        Game.press(-5);
        assertEquals(7, GameMenu.screen);
        Game.press(-2);
        Game.press(-5);
        // Confirming the second row of screen 7 opens car selection on car 1 with difficulty 1.
        Game.await("car selection", () -> GameMenu.screen == 6 && GameMenu.cursor == 1 && CarCanvas.ready);
        assertEquals(1, CarCanvas.difficulty);
        Game.press(-4);
        assertEquals(2, GameMenu.cursor);
        // Car 2 shows text 70, and confirming it leaves state at 0, so no race loads.
        assertTrue(contains(TileMap.buffer, TileMap.getTextById(70)));
        Game.press(-5);
        assertEquals(0, CarCanvas.state);
        // Back on car 1, confirming loads level 0 in mode 0.
        Game.press(-3);
        Game.press(-5);
        Game.await("level 0 loaded", () -> CarCanvas.state == 1 && CarCanvas.ready);
        assertEquals(0, CarCanvas.level);
        assertEquals(0, CarCanvas.mode);
        Game.park();
    }

    @Test
    public void job06RaceGainsForceShiftsBrakesSteersAndScrollsTheRoad() throws Exception {
        race();
        // In integer arithmetic, 8 * 160 / 20 + 1 is 65; the force must pass it before the gear
        // press.
        Game.await("force to build", () -> CarGame.engineForce > 8 * 160 / 20 + 1);
        Game.press(-1);
        assertEquals(2, CarGame.gear);
        Game.await("speed", () -> CarGame.speed > 3);
        float[] chunk = new float[3];
        GameScene.roadChunks[0].getTranslation(chunk);
        float startZ = chunk[2];
        float posX = CarGame.posX;
        // keyPressed without Game.press keeps the key held over many frames, until keyReleased.
        CarCanvas.instance.keyPressed(-4);
        Game.await("steering right", () -> CarGame.posX > posX + 0.1F);
        CarCanvas.instance.keyReleased(-4);
        GameScene.roadChunks[0].getTranslation(chunk);
        // The road chunk's z has changed since driving began, so the road scrolled.
        assertNotEquals(startZ, chunk[2], 0.001F);
        float speed = CarGame.speed;
        CarCanvas.instance.keyPressed(-2);
        Game.await("braking", () -> CarGame.speed < speed - 1);
        CarCanvas.instance.keyReleased(-2);
        Game.park();
    }

    @Test
    public void job07PauseResumeAndLeaveForTheMenu() throws Exception {
        Game.loadTrack(0, 0);
        CarCanvas.state = 1;
        // During the countdown, -7 does not bring up the menu.
        CarGame.countingDown = true;
        Game.press(-7);
        assertFalse(CarGame.menuShown);
        CarGame.countingDown = false;
        drive();
        Game.press(-7);
        assertTrue(CarGame.menuShown);
        // While the menu is up, a whole frame passes with the distance exactly unchanged.
        float distance = CarGame.distance;
        Game.frame();
        assertEquals(distance, CarGame.distance, 0);
        Game.press(-7);
        assertFalse(CarGame.menuShown);
        // hideNotify brings the menu up, and so does pauseApp after the menu has been closed
        // again.
        CarCanvas.instance.hideNotify();
        assertTrue(CarGame.menuShown);
        Game.press(-7);
        CarM.instance.pauseApp();
        assertTrue(CarGame.menuShown);
        // -6 from the menu leaves the race for the start screen picked by progress.
        Game.press(-6);
        assertEquals(0, CarCanvas.state);
        assertEquals(CarGame.level >= 0 ? 15 : 0, GameMenu.screen);
    }

    @Test
    public void job08LevelEndScoresGoesOnAndTimeOutRetries() throws Exception {
        Game.loadTrack(0, 0);
        CarGame.level = -1;
        CarGame.totalScore = 0;
        // The car stands on the last checkpoint's distance, so driving ends the level at once.
        CarGame.nextCheckpoint = CarGame.checkpointDistances.length - 1;
        CarGame.distance = CarGame.checkpointDistances[CarGame.nextCheckpoint];
        drive();
        // The results screen is set first; the level's score is cleared last.
        Game.await("the results", () -> GameMenu.screen == 9 && CarGame.level == 0 && CarGame.levelScore == 0);
        assertTrue(CarGame.totalScore > 0);
        assertTrue(contains(TileMap.buffer, TileMap.getTextById(31)));
        // Going on loads level 1, this time in mode 1.
        Game.press(-5);
        Game.await("level 1", () -> CarCanvas.state == 1 && CarCanvas.ready && CarCanvas.loadedLevel == 1);
        assertEquals(1, CarCanvas.mode);
        Game.park();
        CarCanvas.secondCheat = false;
        // With the second cheat cleared, a time of -1000 runs the race out of time.
        CarGame.time = -1000;
        drive();
        Game.await("time up", () -> GameMenu.screen == 9 && contains(TileMap.buffer, TileMap.getTextById(33)));
        // The time-up screen shows text 33, and confirming it retries level 1.
        Game.press(-5);
        Game.await("the retry", () -> CarCanvas.state == 1 && CarCanvas.ready);
        assertEquals(1, CarCanvas.level);
        Game.park();
    }

    @Test
    public void job09ContinueFromMenuPlaysTheNextLevel() throws Exception {
        // A saved level of 3 puts the main menu on screen 15, and going on loads level 4 in mode
        // 1.
        CarGame.level = 3;
        CarGame.unlockMask = 1;
        Game.menu(0);
        assertEquals(15, GameMenu.screen);
        Game.press(-5);
        Game.await("car selection", () -> GameMenu.screen == 6 && GameMenu.cursor == 1 && CarCanvas.ready);
        Game.press(-5);
        Game.await("level 4", () -> CarCanvas.state == 1 && CarCanvas.ready && CarCanvas.loadedLevel == 4);
        assertEquals(1, CarCanvas.mode);
        Game.park();
    }

    @Test
    public void job10OnlineScoresRegisterSignInSubmitAndView() throws Exception {
        int port;
        // Opening and closing a server socket on port 0 yields a free port for the score server.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The score server runs as a single-file Java program in its own process, with the port as
        // its argument.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/ScoreServer.java", "" + port)
            .redirectErrorStream(true).start();
        try {
            CarM.url = "http://localhost:" + port;
            // Plain socket connects are retried until the server accepts one.
            Game.await("the score server", () -> {
                try (java.net.Socket s = new java.net.Socket("localhost", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            // The session flags are cleared so the flow starts signed out. unlockMask 1 leaves bit
            // 0x10 clear, so the sign-in's effect on it can be seen.
            GameMenu.sessionStarted = false;
            GameMenu.sessionVerified = false;
            GameMenu.guestMode = false;
            CarGame.unlockMask = 1;
            CarGame.totalScore = 4321;
            Game.menu(12);
            Game.press(-5);
            assertEquals(17, GameMenu.screen);
            Game.press(-5);
            assertEquals(10, GameMenu.screen);
            Game.press(-5);
            answerDialog("bob");
            Game.press(-2);
            Game.press(-5);
            answerDialog("5551234");
            assertEquals("bob", GameMenu.loginName);
            assertEquals("5551234", GameMenu.phoneNumber);
            Game.press(-6);
            Game.await("registration", () -> GameMenu.screen == 21);
            // Only the digits of the registration reply are kept as the password.
            String password = GameMenu.errorText.replaceAll("\\D", "");
            Game.press(-6);
            assertEquals(11, GameMenu.screen);
            Game.press(-5);
            answerDialog(password);
            Game.press(-6);
            Game.await("sign-in", () -> GameMenu.screen == 12 && GameMenu.sessionVerified);
            assertEquals(0x10, CarGame.unlockMask & 0x10);
            Game.press(-5);
            Game.await("the tables", () -> GameMenu.screen == 14);
            Game.press(-5);
            Game.await("the submitted score", () -> GameMenu.screen == 20);
            Game.press(-6);
            // The table must list bob first with the submitted 4321.
            Game.await("the table", () -> contains(TileMap.buffer, TileMap.encodeText("1. bob 4321")));
        } finally {
            // The server process is killed and awaited even when an assertion fails.
            server.destroyForcibly().waitFor();
        }
        Game.menu(12);
        Game.press(-2);
        Game.press(-5);
        byte[] serverName = TileMap.encodeText("localhost:" + port);
        // With the server gone, the second row's request fails. Screen 13 then shows the host and
        // port from CarM.url, and the waiting flag is down.
        Game.await("no connection", () -> !ServerLink.hasResponse() && GameMenu.screen == 13 && Arrays.equals(serverName, TileMap.buffer));
        Game.press(-7);
        assertEquals(12, GameMenu.screen);
    }

    @Test
    public void job11TouchMenuRowsSoftKeysCarArrowsAndSteering() throws Exception {
        CarGame.level = -1;
        Game.menu(0);
        // Hit area 1 on the main menu is tapped one pixel inside its left edge at mid height,
        // which opens screen 1.
        HitArea help = CarCanvas.hitAreas[1];
        CarCanvas.instance.pointerPressed(help.x + 1, help.y + help.height / 2);
        CarCanvas.instance.pointerReleased(help.x + 1, help.y + help.height / 2);
        Game.await("help", () -> GameMenu.screen == 1);
        // A press in the bottom-right corner goes back before it is even released.
        CarCanvas.instance.pointerPressed(CarCanvas.screenWidth - 2, CarCanvas.screenHeight - 2);
        Game.await("back to the menu", () -> GameMenu.screen == 0);
        CarCanvas.instance.pointerReleased(CarCanvas.screenWidth - 2, CarCanvas.screenHeight - 2);
        Game.menu(7);
        Game.press(-5);
        // The wait holds until hit area 1 has been moved right of x 0, so the tap lands on the car
        // screen's area.
        Game.await("the arrows", () -> GameMenu.screen == 6 && CarCanvas.ready && CarCanvas.hitAreas[1].x > 0);
        HitArea right = CarCanvas.hitAreas[1];
        CarCanvas.instance.pointerPressed(right.x + 1, right.y + right.height / 2);
        CarCanvas.instance.pointerReleased(right.x + 1, right.y + right.height / 2);
        Game.await("the next car", () -> GameMenu.cursor == 2);
        race();
        // A touch at the left edge, an eighth of the screen below the middle, holds KEY_LEFT only
        // until release.
        CarCanvas.instance.pointerPressed(1, CarCanvas.screenHeight / 2 + CarCanvas.screenHeight / 8);
        assertTrue(CarCanvas.keys[CarCanvas.KEY_LEFT]);
        CarCanvas.instance.pointerReleased(1, CarCanvas.screenHeight / 2 + CarCanvas.screenHeight / 8);
        assertFalse(CarCanvas.keys[CarCanvas.KEY_LEFT]);
        Game.park();
    }

    /** A race on the running loop, past its countdown. */
    private static void race() throws Exception {
        Game.loadTrack(0, 0);
        drive();
    }

    /** Lets the canvas loop run the loaded race. */
    private static void drive() {
        // State 1, no menu screen and ready together let the canvas loop run the loaded race.
        CarCanvas.state = 1;
        GameMenu.screen = -1;
        CarCanvas.ready = true;
    }

    /** Types into the text box that is shown and picks its OK command, as the device's keys do. */
    private static void answerDialog(String text) throws Exception {
        Game.await("the dialog", () -> CarM.display.getCurrent() instanceof TextBox);
        TextBox box = (TextBox) CarM.display.getCurrent();
        box.setString(text);
        // The emulator's Displayable keeps its commands and listener behind non-public methods,
        // reached here by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // Each OK command goes to the listener, as when the device's key picks it.
        for (Object command : (Vector<?>) commands.invoke(box)) {
            if (((Command) command).getCommandType() == Command.OK) {
                ((CommandListener) listener.invoke(box)).commandAction((Command) command, box);
            }
        }
        // InputDialog makes CarM.canvas current again, which ends the wait.
        Game.await("the game again", () -> CarM.display.getCurrent() == CarM.canvas);
    }

    static boolean contains(byte[] text, byte[] part) {
        // A null text never matches, and an empty part matches any non-null text at index 0. For
        // text {1,2,3} and part {2,3}, the window at index 1 matches.
        for (int i = 0; text != null && i + part.length <= text.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(text, i, i + part.length), part)) {
                return true;
            }
        }
        return false;
    }
}
