/*
 * Sends one score-server request on a background thread and leaves its outcome in static fields
 * for polling. send resets those fields, raises the waiting flag and starts run. run builds a GET
 * URL from the GameMenu account fields, the picked table and the total score, reads the whole body
 * and sets ok. Its finally sets complete whether the request worked or threw. The caller waits for
 * isComplete, reads isOk and getResponseText, then calls consumeResponse to lower the waiting
 * flag.
 */
package unnamed;

import boot.CarM;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request at a time to the score server at CarM.url, made on its own thread; GameMenu.update
 * polls for the answer.
 */
public final class ServerLink implements Runnable {
    private static int resultCode;
    private static String responseText = "";
    private static volatile boolean waiting = false;
    private static volatile boolean complete = false;
    private static boolean ok = false;

    /** The host and port of the server's address. */
    public static String getServerName() {
        String name = CarM.url.substring(CarM.url.indexOf("://") + 3);
        int slash = name.indexOf('/');
        return slash == -1 ? name : name.substring(0, slash);
    }

    /**
     * The id is not an HTTP status: it goes out as the r parameter and is what getResultCode
     * returns.
     */
    public static void send(int id) {
        resultCode = id;
        responseText = "";
        ok = false;
        // complete is cleared before the thread starts, so a poll cannot see the previous
        // request's completion.
        complete = false;
        waiting = true;
        new Thread(new ServerLink()).start();
    }

    public static boolean hasResponse() {
        return waiting;
    }

    public static boolean isComplete() {
        return complete;
    }

    public static void consumeResponse() {
        waiting = false;
    }

    public static boolean isOk() {
        return ok;
    }

    public static int getResultCode() {
        return resultCode;
    }

    public static String getResponseText() {
        return responseText;
    }

    public final void run() {
        HttpConnection connection = null;
        InputStream input = null;
        try {
            // Without a player list the table parameter is empty; otherwise the entry at
            // GameMenu.selectedIndex is sent.
            String table = GameMenu.playerIds == null ? "" : GameMenu.playerIds[GameMenu.selectedIndex];
            String request = CarM.url + "/?r=" + resultCode + "&login=" + encode(GameMenu.loginName)
                + "&number=" + encode(GameMenu.phoneNumber) + "&password=" + encode(GameMenu.password)
                + "&table=" + encode(table) + "&score=" + CarGame.totalScore
                + "&sign=" + Md5.hash(GameMenu.scoreKey + CarGame.totalScore);
            connection = (HttpConnection) Connector.open(request);
            int status = connection.getResponseCode();
            input = connection.openInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b = input.read(); b != -1; b = input.read()) {
                body.write(b);
            }
            responseText = new String(body.toByteArray(), "UTF-8");
            // ok needs both status 200 and a non-empty body.
            ok = status == HttpConnection.HTTP_OK && responseText.length() > 0;
        } catch (Exception e) {
            // A failed connection or read leaves ok false, as send set it.
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
            }
            // complete is set last, after the streams are closed, so it also marks a failed
            // request.
            complete = true;
        }
    }

    /** Percent-encodes every UTF-8 byte but letters, digits and - _ . ~ */
    private static String encode(String value) throws Exception {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 turns the signed byte into 0 to 255, so c >> 4 and c & 15 index the
            // hex digits. A space becomes %20, and é, whose UTF-8 bytes are C3 A9, becomes %C3%A9.
            char c = (char) (bytes[i] & 255);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) != -1) {
                result.append(c);
            } else {
                result.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return result.toString();
    }
}
