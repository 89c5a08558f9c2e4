/*
 * Stand-in for the Power Babe highscore server (highscores.example/highscore.asp),
 * which can't be had: a plain local replacement for trying and testing the game.
 * Not part of the game.
 *
 * Start it (Java 17+):   java stubs/HighscoreServer.java PORT
 * then point the game's HTTP proxy setting at 127.0.0.1:PORT.
 *
 *   task=1&number=N                 -> "rank,name,score;" for the top N
 *   task=100&id=-1&name=X&score=Y   -> registers a new player, answers "rank,id"
 *   task=0&id=I&name=X&score=Y      -> updates player I, answers "rank"
 *   anything else                   -> 400, empty body
 * Players are held in memory only.
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class HighscoreServer {
    record Player(long id, String name, long score) {}

    // Insertion order = registration order, which breaks ties in the ranking.
    static final Map<Long, Player> players = new LinkedHashMap<>();
    static long nextId = 1;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", HighscoreServer::handle);
        server.start();
        System.out.println("Highscore stand-in listening on 127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String body;
        try { body = answer(parse(ex.getRequestURI().getRawQuery())); } catch (RuntimeException e) { body = null; }
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "text/plain");
        ex.sendResponseHeaders(body == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                       URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Returns the response body, or null for a bad request. */
    static String answer(Map<String, String> p) {
        switch (Objects.requireNonNull(p.get("task"))) {
            case "1": {
                List<Player> ranked = ranking();
                int n = (int) Math.min(Long.parseLong(p.get("number")), ranked.size());
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    Player pl = ranked.get(i);
                    sb.append(i + 1).append(',').append(pl.name()).append(',').append(pl.score()).append(';');
                }
                return sb.toString();
            }
            case "100":
            case "0": {
                boolean isNew = p.get("task").equals("100");
                long id = isNew ? nextId : Long.parseLong(p.get("id"));
                players.put(id, new Player(id, Objects.requireNonNull(p.get("name")), Long.parseLong(p.get("score"))));
                nextId = Math.max(nextId, id + 1);
                return isNew ? rankOf(id) + "," + id : String.valueOf(rankOf(id));
            }
            default: return null;
        }
    }

    static List<Player> ranking() {
        List<Player> list = new ArrayList<>(players.values());
        list.sort(Comparator.comparingLong(Player::score).reversed()); // stable: ties keep order
        return list;
    }

    static int rankOf(long id) {
        List<Player> ranked = ranking();
        for (int i = 0; i < ranked.size(); i++) if (ranked.get(i).id() == id) return i + 1;
        return -1;
    }
}
