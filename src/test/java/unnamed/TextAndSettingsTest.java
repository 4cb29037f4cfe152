/*
 * Checks text handling in TileMap and the saved settings record. The text tests check wrapping
 * into line starts, decoding glyph ids back to text and filling placeholders from live game
 * fields. The settings test sets every saved field, saves, overwrites them, loads and expects the
 * first values back. Game.park sets up the game before each test.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;
import boot.CarM;

import org.junit.Before;
import org.junit.Test;

/** Text wrapping, message lookup and the settings record. */
public class TextAndSettingsTest {
    @Before
    public void park() throws Exception {
        Game.park();
    }

    @Test
    public void wrapsAtSpacesOnceALineIsFullAndAtLineBreaks() {
        // The text is 17 characters long. "aaaa bbbb" fits in 80, so "cccc" starts a new line at
        // 10, and the line break puts "dd" at 15. The array therefore holds each line's start and
        // then the end, 17, with one more entry than there are lines.
        short[] lines = TileMap.wrapText(TileMap.encodeText("aaaa bbbb cccc\ndd"), 80);
        assertArrayEquals(new short[] {0, 10, 15, 17}, lines);
        // "aaaa bbbb" fits on one line, so its array has 2 entries.
        assertEquals(1, TileMap.wrapText(TileMap.encodeText("aaaa bbbb"), 80).length - 1);
    }

    @Test
    public void textDecodesBackFromItsGlyphIdsFromTheCharsetsFirstCharacterOn() {
        // The charset's first character is included to show that glyph id 0 decodes as well.
        String text = TileMap.charset.substring(0, 1) + "1A";
        assertEquals(text, TileMap.decodeText(TileMap.encodeText(text)));
    }

    @Test
    public void messagesFillInTheirPlaceholders() {
        // Messages 12 and 13 show the current volume and the vibration setting.
        GameMenu.volume = 7;
        assertArrayEquals(TileMap.encodeText("Volume 7"), TileMap.getTextById(12));
        GameMenu.soundEnabled = false;
        assertArrayEquals(TileMap.encodeText("Vibration off"), TileMap.getTextById(13));
        String url = CarM.url;
        CarM.url = "http://scores.example:8080/game";
        // Message -13 shows host and port from the URL without the scheme or path.
        assertArrayEquals(TileMap.encodeText("scores.example:8080"), TileMap.getTextById(-13));
        CarM.url = url;
        // A six-letter password is shown as three stars.
        GameMenu.password = "secret";
        assertArrayEquals(TileMap.encodeText("***"), TileMap.getTextById(-10));
        assertTrue(JobsTest.contains(TileMap.getTextById(27), TileMap.encodeText("Version 1.0 ")));
        byte[] offer = TileMap.getTextById(30);
        // Offer text 30 has to hold each of these application properties.
        for (String property : new String[] {"Payment-Text", "Number", "Code"}) {
            assertTrue(property, JobsTest.contains(offer, TileMap.encodeText(CarM.instance.getAppProperty(property))));
        }
    }

    @Test
    public void settingsRecordIsWrittenAndReadBack() {
        // Every field gets a value other than its reset value below, so a field that isn't saved
        // or loaded fails the check. The non-ASCII login and the password "0042" check that the
        // text survives, leading zeros included.
        TileMap.language = 1;
        CarGame.unlockMask = 5;
        CarCanvas.difficulty = 2;
        GameMenu.volume = 3;
        GameMenu.soundEnabled = true;
        CarGame.level = 4;
        CarGame.totalScore = 12345;
        GameMenu.sessionVerified = true;
        GameMenu.sessionStarted = true;
        GameMenu.loginName = "b\u00f6b";
        GameMenu.phoneNumber = "5551234";
        GameMenu.password = "0042";
        TileMap.saveSettings();
        TileMap.language = 0;
        CarGame.unlockMask = 1;
        CarCanvas.difficulty = 0;
        GameMenu.volume = 9;
        GameMenu.soundEnabled = false;
        CarGame.level = -1;
        CarGame.totalScore = 0;
        GameMenu.sessionVerified = false;
        GameMenu.sessionStarted = false;
        GameMenu.loginName = GameMenu.phoneNumber = GameMenu.password = "";
        TileMap.loadSettings();
        assertEquals(1, TileMap.language);
        assertEquals(5, CarGame.unlockMask);
        assertEquals(2, CarCanvas.difficulty);
        assertEquals(3, GameMenu.volume);
        assertTrue(GameMenu.soundEnabled && GameMenu.sessionVerified && GameMenu.sessionStarted);
        assertEquals(4, CarGame.level);
        assertEquals(12345, CarGame.totalScore);
        assertEquals("b\u00f6b 5551234 0042", GameMenu.loginName + " " + GameMenu.phoneNumber + " " + GameMenu.password);
    }
}
