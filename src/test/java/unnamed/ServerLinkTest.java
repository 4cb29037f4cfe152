package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import boot.CarCanvas;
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

/** How the menu reads the score server's answers: error codes, tables, the signed score. */
public class ServerLinkTest {
    private HttpServer server;
    /** The answer to each request id, and the query of the last request. */
    private final Map<String, String> answers = new HashMap<>();
    private volatile String lastQuery;

    @Before
    public void serve() throws Exception {
        Game.start();
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            lastQuery = exchange.getRequestURI().getRawQuery();
            byte[] body = answers.get(lastQuery.substring(2, 3)).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        CarM.url = "http://localhost:" + server.getAddress().getPort();
        GameMenu.sessionStarted = GameMenu.sessionVerified = true;
        GameMenu.guestMode = false;
    }

    @After
    public void stop() {
        server.stop(0);
    }

    @Test
    public void errorOneShowsTheServersTextAndErrorTwoAddsTheUpdatePrompt() throws Exception {
        answers.put("1", "error='1' error_text='Wrong password'");
        Game.menu(11);
        Game.press(-6);
        Game.await("the error", () -> JobsTest.contains(TileMap.buffer, TileMap.encodeText("Wrong password")));
        assertEquals(13, GameMenu.screen);
        answers.put("1", "error='2' error_text='Update' url='http://update.example/'");
        Game.menu(11);
        Game.press(-6);
        Game.await("the update prompt", () -> JobsTest.contains(TileMap.buffer, TileMap.getTextById(59)));
        assertTrue(JobsTest.contains(TileMap.buffer, TileMap.encodeText("Update")));
    }

    @Test
    public void tablesAreListedTheScoreIsSignedWithTheKeyAndATableIsShown() throws Exception {
        answers.put("3", "error='0' error_text='' score_table0='' id='7' name='Easy' score_table1='' id='9' name='Hard'");
        answers.put("2", "error='0' error_text='' key='k3y'");
        answers.put("4", "error='0' error_text='Place 2'");
        answers.put("5", "error='0' error_text='' item0='' position='1' user_name='ann' score='900' position='2' user_name='bob' score='55'");
        CarGame.totalScore = 55;
        Game.menu(12);
        Game.press(-5);
        Game.await("the tables", () -> GameMenu.screen == 14);
        assertEquals(4, GameMenu.screenItems[14].length);
        Game.press(-2);
        Game.press(-5);
        Game.await("the submitted score", () -> GameMenu.screen == 20);
        String sign = new BigInteger(1, MessageDigest.getInstance("MD5").digest("k3y55".getBytes("UTF-8"))).toString(16);
        assertTrue(lastQuery, lastQuery.startsWith("r=4&") && lastQuery.contains("&table=9&score=55&sign=" + sign));
        assertArrayEquals(TileMap.encodeText("Place 2"), TileMap.getTextById(-14));
        Game.press(-6);
        Game.await("the table", () -> !ServerLink.hasResponse() && lastQuery.startsWith("r=5"));
        Game.await("its text", () -> JobsTest.contains(TileMap.buffer, TileMap.encodeText("Hard")));
        assertTrue(JobsTest.contains(TileMap.buffer, TileMap.encodeText("1. ann 900\n2. bob 55")));
        assertEquals(0, CarCanvas.state);
    }
}
