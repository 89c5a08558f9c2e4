/*
 * Tests the online highscore and status screens against a highscore server. The server runs as a
 * separate Java process from the source file under stubs, on a port that was free. The tests wait
 * for the server's first output line and then set the HTTP proxy properties so the game's requests
 * reach it. Only after that do they start the emulator. Tests run in name order. Test a gets an id
 * and then a rank, and test b saves the server's table. Test c points the proxy at a closed port,
 * and then at an in-process server whose answer cannot be read.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

// The online highscores and status, through the highscore stand-in in stubs/
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighscoreTest {

    static GameCanvas world;
    static Process server;
    static int port;

    @BeforeClass
    public static void startServerAndPhone() throws Exception {
        port = freePort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java",
                "" + port).redirectErrorStream(true).start();
        // Reading one line blocks until the server has printed something, so the game's first
        // request does not arrive before the server listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The proxy properties are set before Phone.start, so the game's connections use them from
        // the start.
        useProxy(port);
        world = Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick any free port, and that number is then reused for the server
        // or proxy.
        ServerSocket socket = new ServerSocket(0);
        int free = socket.getLocalPort();
        socket.close();
        return free;
    }

    // The game's URL names highscores.example: the proxy setting sends it to this machine
    static void useProxy(int proxyPort) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + proxyPort);
    }

    static String ask(String query) throws Exception {
        // ask goes straight to the server by address and does not use the proxy, so tests can seed
        // and read the table themselves.
        InputStream in = new URL("http://127.0.0.1:" + port + "/highscore.asp?" + query).openStream();
        String answer = new BufferedReader(new InputStreamReader(in)).readLine();
        in.close();
        return answer;
    }

    // Update, and wait until the game loop has run past the request
    static void update() {
        Phone.press(Phone.SOFT_RIGHT);
        // This first wait lasts until the submit and reconnect flags are clear. The second wait
        // then lasts until the loop has drawn two more frames, so the request has been handled by
        // the time the assertions run.
        Phone.waitFor(10000, () -> !world.submitFlag && !world.reconnectFlag);
        final int frame = world.frameCounter;
        Phone.waitFor(30000, () -> world.frameCounter > frame + 1);
        assertTrue(world.loadingHttp);
    }

    @Test
    public void a_statusUpdateGetsAnIdThenARank() throws Exception {
        // A rival with a score of 5000 is seeded before the player's first update.
        assertEquals("1,1", ask("task=100&id=-1&name=RIVAL&score=5000"));
        // Left from Start wraps to Exit, and a second Left reaches Status.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(GameCanvas.stateStatus, world.state);
        update();
        assertEquals(0, world.http.errorCode);
        assertEquals(Strings.get("HttpDone"), world.http.getStatusText());
        // The first update gets id 2 after the rival's entry, and rank 2 below the rival's 5000.
        assertEquals(2, SaveStore.getInt("id"));
        assertEquals(2, SaveStore.getInt("lastrank"));
        Calendar today = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the plus one in the expected day-month-year
        // string.
        assertEquals(today.get(Calendar.DAY_OF_MONTH) + "-" + (today.get(Calendar.MONTH) + 1) + "-"
                + today.get(Calendar.YEAR), SaveStore.getString("lastupdate"));
        Phone.press(Phone.FIRE);
        assertFalse(world.loadingHttp);

        // Later updates send the id and get the rank
        PowerBabe.addScore(6000);
        update();
        assertEquals(2, SaveStore.getInt("id"));
        assertEquals(1, SaveStore.getInt("lastrank"));
        assertEquals("1,PLAYER,6000;2,RIVAL,5000;", ask("task=1&number=10"));
        Phone.press(Phone.FIRE, Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateMain, world.state);
    }

    @Test
    public void b_highscoreUpdateSavesTheServersTable() {
        // From Status, where test a left the menu, two more Lefts reach Highscore.
        Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(GameCanvas.stateHighscore, world.state);
        update();
        assertEquals(0, world.http.errorCode);
        assertEquals("PLAYER", SaveStore.getString("hs-name0"));
        assertEquals("6000", SaveStore.getString("hs-score0"));
        assertEquals("RIVAL", SaveStore.getString("hs-name1"));
        // The table has only two entries, so the third name is saved empty.
        assertEquals("", SaveStore.getString("hs-name2"));
        SaveStore.hasData();
        assertEquals("5000", SaveStore.getString("hs-score1"));
        Phone.press(Phone.FIRE);
        assertFalse(world.loadingHttp);
    }

    @Test
    public void c_serverDownOrAnswerUnreadable() throws Exception {
        // A proxy on a port that nothing listens on makes the connection fail. The table saved by
        // test b stays as it was.
        useProxy(freePort());
        update();
        assertEquals(HttpConnection.errorConnect, world.http.errorCode);
        assertEquals(Strings.get("HttpError1"), world.http.getStatusText());
        assertEquals("RIVAL", SaveStore.getString("hs-name1"));
        Phone.press(Phone.FIRE);
        assertFalse(world.loadingHttp);
        Phone.press(Phone.SOFT_LEFT);

        // Port 0 gives an ephemeral port, and the server answers "rank?" on every path, an answer
        // the game cannot parse.
        HttpServer odd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        odd.createContext("/", exchange -> {
            byte[] body = "rank?".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        odd.start();
        useProxy(odd.getAddress().getPort());
        // Two Rights go back from Highscore to Status.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.stateStatus, world.state);
        update();
        // The server is stopped only after update has waited past the request.
        odd.stop(0);
        assertEquals(HttpConnection.errorAnswer, world.http.errorCode);
        // The failed answer keeps the rank saved in test a.
        assertEquals(1, SaveStore.getInt("lastrank"));
        Phone.press(Phone.FIRE);
        assertFalse(world.loadingHttp);
    }
}
