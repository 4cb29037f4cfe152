/*
 * Checks level rules by setting the static game state directly and then running one frame of
 * CarGame.update. The three tests cover checkpoints (score by difficulty, timer reset, hint),
 * running out of time (with and without the cheat flag) and passing the last checkpoint of level
 * 11. loadTrack reloads track 0 before each test, puts CarCanvas.state at 1 and zeroes the total
 * score, so no test depends on another's leftovers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;

import org.junit.Before;
import org.junit.Test;

/** Checkpoints, the time limit and the ends of levels and of the game. */
public class LevelRulesTest {
    @Before
    public void loadTrack() throws Exception {
        Game.loadTrack(0, 0);
        CarCanvas.state = 1;
        CarGame.totalScore = 0;
    }

    @Test
    public void checkpointScoresByDifficultyAndRefillsTheTime() {
        int[] scores = new int[3];
        // levelScore is zeroed each pass, so scores[d] holds only the checkpoint score of
        // difficulty d. The timer is expected to read 30000 afterwards, starting from 20000.
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            CarCanvas.difficulty = difficulty;
            CarGame.levelScore = 0;
            CarGame.time = 20000;
            passCheckpoint(1);
            assertEquals(2, CarGame.nextCheckpoint);
            assertEquals(48, CarGame.hintCode);
            assertEquals(30000, CarGame.time);
            scores[difficulty] = CarGame.levelScore;
        }
        // The delta of 3 allows for rounding. For example, a difficulty-0 score of 100 expects 150
        // at difficulty 1 and 200 at difficulty 2, each within 3.
        assertEquals(scores[0] * 3 / 2, scores[1], 3);
        assertEquals(scores[0] * 2, scores[2], 3);
        // With only 500 left the same kind of pass is expected to give hint 54 rather than 48, so
        // the hint depends on the time left.
        CarGame.time = 500;
        passCheckpoint(2);
        assertEquals(54, CarGame.hintCode);
    }

    @Test
    public void timeOutShowsTimeIsUpUnlessTheLimitIsLifted() {
        // secondCheat holds the race at state 1 even with the timer below zero.
        CarCanvas.secondCheat = true;
        CarGame.time = -100;
        CarGame.update();
        assertEquals(1, CarCanvas.state);
        CarCanvas.secondCheat = false;
        // Without the cheat the same frame leaves the race: state 0, menu screen 9 and message 33.
        // The timer is expected to read 45000 afterwards.
        CarGame.update();
        assertEquals(0, CarCanvas.state);
        assertEquals(9, GameMenu.screen);
        assertTrue(JobsTest.contains(TileMap.buffer, TileMap.getTextById(33)));
        assertEquals(45000, CarGame.time);
    }

    @Test
    public void lastLevelEndsTheGameAndUnlocksTheCarOfItsDifficulty() {
        // On level 11 at difficulty 2 the last checkpoint ends the game (level -1) and adds bit 8
        // to the unlock mask, 1 | 8 = 9.
        CarCanvas.difficulty = 2;
        CarCanvas.level = 11;
        CarGame.unlockMask = 1;
        passCheckpoint(CarGame.checkpointDistances.length - 1);
        assertEquals(-1, CarGame.level);
        assertEquals(1 | 8, CarGame.unlockMask);
        assertTrue(JobsTest.contains(TileMap.buffer, TileMap.getTextById(44)));
        // After scribbling over the mask and level, loadSettings must bring back 9 and -1, which
        // shows the game end was saved.
        CarGame.unlockMask = 1;
        CarGame.level = 7;
        TileMap.loadSettings();
        assertEquals(1 | 8, CarGame.unlockMask);
        assertEquals(-1, CarGame.level);
    }

    /**
     * Puts the car half a unit past the checkpoint and runs one frame. lastFrameTime 0 fixes the
     * frame length, as in RaceRulesTest.update.
     */
    private static void passCheckpoint(int index) {
        CarGame.nextCheckpoint = index;
        CarGame.distance = CarGame.checkpointDistances[index] + 0.5F;
        CarGame.lastFrameTime = 0;
        CarGame.update();
    }
}
