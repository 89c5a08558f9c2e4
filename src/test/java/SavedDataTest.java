/*
 * Starts the MIDlet and checks the defaults written on a first start. It then changes an option,
 * the name and the score, and leaves through Exit. It restarts in the same emulator and checks
 * that the saved values came back.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Exit ends the MIDlet; what was saved is there after a restart
public class SavedDataTest {

    @Test
    public void exitEndsTheMidletAndTheSavedDataSurvivesARestart() throws Exception {
        GameCanvas world = Phone.start();
        // A first start writes the defaults and the ten default highscores
        assertEquals("PLAYER", SaveStore.getString("name"));
        assertEquals("10000", SaveStore.getString("hs-score0"));
        assertEquals("1000", SaveStore.getString("hs-score9"));
        assertEquals(1, SaveStore.getInt("lockpoint"));

        // Four Rights from Start reach Options.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.stateOptions, world.state);
        // These presses change the options, and Soft Left saves them.
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.LEFT, Phone.SOFT_LEFT);
        SaveStore.put("name", "ANNA");
        SaveStore.persist("name");
        PowerBabe.addScore(250);

        // From Options, two Rights reach Exit.
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.menuExit, world.mainMenuIndex);
        // After Exit the emulator is back at its launcher, which shows the MIDlet ended.
        assertTrue(MIDletBridge.getMIDletContext().isLauncher());

        // The values in memory are set so they differ from the saved ones, so the checks after
        // restart show the saved values were read back.
        PowerBabe.soundFlags[0] = true;
        SaveStore.put("name", "X");
        Phone.restart();
        assertFalse(PowerBabe.soundFlags[0]);
        assertTrue(PowerBabe.soundFlags[1]);
        assertFalse(PowerBabe.soundFlags[2]);
        assertEquals("ANNA", SaveStore.getString("name"));
        assertEquals("250", SaveStore.getString("score"));
        assertEquals("10000", SaveStore.getString("hs-score0"));
    }
}
