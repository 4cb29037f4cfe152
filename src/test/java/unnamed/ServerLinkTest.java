/*
 * Runs the game against a local HTTP server whose answers the tests choose. The first test checks
 * how the menu shows server errors 1 and 2. The second checks that Md5.hash agrees with the JDK's
 * MD5, including for a non-ASCII text and for a text longer than one 64-byte block. The server is
 * made before each test and stopped after it. Game.await waits for the answer to reach the screen
 * text.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boot.CarM;

import com.sun.net.httpserver.HttpServer;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** How the menu reads the score server's error codes, and how scores are signed. */
public class ServerLinkTest {
    private HttpServer server;
    /** The answer to each request id. */
    private final Map<String, String> answers = new HashMap<>();

    @Before
    public void serve() throws Exception {
        Game.start();
        // Port 0 lets the system pick a free port, which CarM.url then carries to the game.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answers.get(exchange.getRequestURI().getRawQuery().substring(2, 3)).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CarM.url = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void errorOneShowsTheServersTextAndErrorTwoAddsTheUpdatePrompt() throws Exception {
        // Error 1 must show the server's own text on screen 13.
        answers.put("1", "error='1' error_text='Wrong password'");
        Game.menu(11);
        Game.press(-6);
        Game.await("the error", () -> JobsTest.contains(TileMap.buffer, TileMap.encodeText("Wrong password")));
        assertEquals(13, GameMenu.screen);
        // Error 2 must show message 59 as well as the server's text.
        answers.put("1", "error='2' error_text='Update' url='http://update.example/'");
        Game.menu(11);
        Game.press(-6);
        Game.await("the update prompt", () -> JobsTest.contains(TileMap.buffer, TileMap.getTextById(59)));
        assertTrue(JobsTest.contains(TileMap.buffer, TileMap.encodeText("Update")));
    }

    @Test
    public void signIsTheMd5OfLongAndNonAsciiKeysAlsoWhileAnotherThreadSigns() throws Exception {
        assertEquals(md5("cl\u00e9"), Md5.hash("cl\u00e9"));
        // 66 characters, past the 64 bytes of one MD5 block, so the hash has to process a second
        // block.
        String key = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef70";
        Thread other = new Thread(() -> {
            for (int i = 0; i < 2000; i++) {
                Md5.hash("another key " + i);
            }
        });
        other.start();
        // Hashes the long key over and over while the other thread hashes its keys, so that any
        // state shared between calls would show as a wrong result.
        do {
            assertEquals(md5(key), Md5.hash(key));
        } while (other.isAlive());
    }

    private static String md5(String text) throws Exception {
        // %032x pads with the leading zeros that BigInteger leaves out.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
    }
}
