// Stand-in for the game's online score server, which cannot be had: a plain in-memory server on
// localhost that answers the game's requests in its name='value' text. Accounts get a generated
// password (returned in error_text, in place of the SMS that would carry it), scores are signed
// with a per-login key and kept in one table per difficulty. Nothing is stored on disk.
// Run: java stubs/server/ScoreServer.java <port>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    static final String[] TABLES = {"Easy", "Normal", "Hard"};
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> accounts = new HashMap<>(); // login -> number, password, key
    static final List<List<Object[]>> scores = new ArrayList<>(); // per table: login, score

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < TABLES.length; i++) {
            scores.add(new ArrayList<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on http://localhost:" + args[0]);
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String answer;
        synchronized (accounts) {
            try {
                answer = answer(query(exchange.getRequestURI().getRawQuery()));
            } catch (Exception e) {
                throw new java.io.IOException(e);
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).replace("'", ""));
            }
        }
        return values;
    }

    static String answer(Map<String, String> q) throws Exception {
        String login = q.getOrDefault("login", "");
        String[] account = accounts.get(login);
        switch (q.getOrDefault("r", "")) {
            case "0":
                if (login.isEmpty()) {
                    return error("1", "Type a login first.");
                }
                String password = String.valueOf(1000 + random.nextInt(9000));
                accounts.put(login, new String[] {q.getOrDefault("number", ""), password, null});
                return error("0", "Registered. Your password: " + password);
            case "1":
                if (account == null || !account[1].equals(q.get("password"))) {
                    return error("1", "Wrong login or password.");
                }
                return error("0", "Signed in.");
            case "2":
                if (account == null) {
                    return error("1", "Unknown login.");
                }
                account[2] = Long.toHexString(random.nextLong());
                return error("0", "") + " key='" + account[2] + "'";
            case "3":
                StringBuilder list = new StringBuilder(error("0", ""));
                for (int i = 0; i < TABLES.length; i++) {
                    list.append(" score_table").append(i).append("='' id='").append(i + 1).append("' name='").append(TABLES[i]).append("'");
                }
                return list.toString();
            case "4":
                List<Object[]> table = table(q);
                String score = q.getOrDefault("score", "");
                if (account == null || account[2] == null || table == null || !score.matches("\\d+")
                        || !md5(account[2] + score).equals(q.get("sign"))) {
                    return error("1", "The score is not signed right.");
                }
                account[2] = null;
                int place = 0;
                while (place < table.size() && (Integer) table.get(place)[1] >= Integer.parseInt(score)) {
                    place++;
                }
                table.add(place, new Object[] {login, Integer.valueOf(score)});
                return error("0", "Your score " + score + " takes place " + (place + 1) + ".");
            case "5":
                List<Object[]> shown = table(q);
                if (shown == null) {
                    return error("1", "Unknown table.");
                }
                StringBuilder items = new StringBuilder(error("0", ""));
                if (!shown.isEmpty()) {
                    items.append(" item0=''");
                }
                for (int i = 0; i < shown.size(); i++) {
                    items.append(" position='").append(i + 1).append("' user_name='").append(shown.get(i)[0])
                        .append("' score='").append(shown.get(i)[1]).append("'");
                }
                return items.toString();
            default:
                return error("2", "Please update the game.") + " url='http://localhost/update'";
        }
    }

    static List<Object[]> table(Map<String, String> q) {
        String id = q.getOrDefault("table", "");
        return id.matches("[1-3]") ? scores.get(Integer.parseInt(id) - 1) : null;
    }

    static String error(String code, String text) {
        return "error='" + code + "' error_text='" + text + "'";
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
