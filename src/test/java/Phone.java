import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Runs the real MIDlet in MicroEmulator with no window (RMS in memory) and presses its keys
// as the device profile sends them.
public class Phone {

    public static final int LEFT = -61;
    public static final int RIGHT = -62;
    public static final int UP = -59;
    public static final int DOWN = -60;
    public static final int FIRE = -26;
    public static final int SOFT_LEFT = -1;
    public static final int SOFT_RIGHT = -4;

    public interface Condition {
        boolean holds();
    }

    public static GameCanvas start() {
        // The system class loader makes the MIDlet's statics, such as PowerBabe.world, the same
        // ones the tests read.
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--propertiesjad",
                "target/classes/META-INF/MANIFEST.MF", "PowerBabe" });
        return waitForMenu();
    }

    // Starts the MIDlet again in the same emulator (same record stores), as after an Exit
    public static GameCanvas restart() throws Exception {
        // This is cleared first, so waitForMenu waits for the new start rather than seeing the old
        // one.
        PowerBabe.started = false;
        Object emulator = MIDletBridge.getMicroEmulator();
        // startMidlet is called by reflection with the current MIDlet access, keeping the same
        // emulator and its stores.
        Method startMidlet = emulator.getClass().getDeclaredMethod("startMidlet", Class.class,
                Class.forName("org.microemu.MIDletAccess"));
        startMidlet.setAccessible(true);
        startMidlet.invoke(emulator, PowerBabe.class, MIDletBridge.getMIDletAccess());
        return waitForMenu();
    }

    private static GameCanvas waitForMenu() {
        // The menu counts as ready only when no scene is set and the main menu is the state.
        waitFor(20000, () -> PowerBabe.started && PowerBabe.world != null && PowerBabe.scene == null
                && PowerBabe.world.state == GameCanvas.stateMain);
        return PowerBabe.world;
    }

    public static void waitFor(long ms, Condition condition) {
        long end = System.currentTimeMillis() + ms;
        // This polls every 20 ms. On timeout it throws an AssertionError, so the test fails
        // instead of hanging.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // Presses and releases the key, then lets the game run a few frames
    public static void press(int... keys) {
        for (int key : keys) {
            // Keys go straight to the canvas from the test thread. The 200 ms pause lets the game
            // react before the next key.
            PowerBabe.mainScreen.keyPressed(key);
            PowerBabe.mainScreen.keyReleased(key);
            sleep(200);
        }
    }

    public static void hold(int key, long ms) {
        PowerBabe.mainScreen.keyPressed(key);
        sleep(ms);
        PowerBabe.mainScreen.keyReleased(key);
        sleep(100);
    }

    // The text the screen's text box shows
    public static String text() {
        StringBuffer text = new StringBuffer();
        // This stops at the first empty slot. Lines are joined with no separator and the ends
        // trimmed.
        for (int i = 0; i < PowerBabe.world.lines.length && PowerBabe.world.lines[i] != null; i++) {
            text.append(PowerBabe.world.lines[i]);
        }
        return text.toString().trim();
    }
}
