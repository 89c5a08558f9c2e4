/*
 * Checks the main menu and the screens reachable only from it, in one emulator. Tests run in name
 * order, and each starts from the menu entry where the previous test left it, one Right further
 * along each time. Test a checks the logos and that the menu wraps both ways. Tests b and c open
 * Instructions and About. Test d toggles the options and checks that Back saves them as 1 or 0.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start, the main menu and its menu-only screens
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameCanvas world;

    @BeforeClass
    public static void startPhone() {
        world = Phone.start();
    }

    @Test
    public void a_startShowsTheMenuAndArrowsCycleItsEntries() {
        assertNotNull(PowerBabe.logoImage);
        assertNotNull(PowerBabe.logoImage2);
        assertNotNull(PowerBabe.logoImage3);
        assertEquals(0, world.mainMenuIndex);
        Phone.press(Phone.LEFT);
        // Left from the first entry wraps to the last one, Exit.
        assertEquals(GameCanvas.menuExit, world.mainMenuIndex);
        // Seven Rights make a full lap back to Exit, and one more wraps to Start.
        for (int i = 0; i < 7; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(GameCanvas.menuExit, world.mainMenuIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(GameCanvas.menuStart, world.mainMenuIndex);
    }

    @Test
    public void b_instructionsShowTheMoodIconsAndScroll() {
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.stateInstructions, world.state);
        String text = Phone.text();
        assertTrue(text.contains("<IMG HAPPY>") && text.contains("<IMG LEAVING>") && text.contains("<IMG MAD>"));
        // Holding Down scrolls the text up, so the offset goes below zero, and Up moves it back.
        Phone.hold(Phone.DOWN, 600);
        int scrolled = world.textScrollOffset;
        assertTrue(scrolled < 0);
        Phone.hold(Phone.UP, 300);
        assertTrue(world.textScrollOffset > scrolled);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateMain, world.state);
    }

    @Test
    public void c_aboutEndsWithTheManifestVersion() {
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.stateAbout, world.state);
        // The version comes from the manifest, which Phone.start loads as the application's
        // properties.
        assertTrue(Phone.text(), Phone.text().endsWith("1.0.0"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateMain, world.state);
    }

    @Test
    public void d_optionsToggleTheMusicAndAreSavedOnBack() {
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals(GameCanvas.stateOptions, world.state);
        // The music is already playing when Options opens, because the sound flag starts on.
        assertTrue(PowerBabe.stage.playing);
        // Left on the first option turns the sound flag off and stops the music, and Right turns
        // both back on.
        Phone.press(Phone.LEFT);
        assertFalse(PowerBabe.soundFlags[0]);
        assertFalse(PowerBabe.stage.playing);
        Phone.press(Phone.RIGHT);
        assertTrue(PowerBabe.stage.playing);
        // Each Down moves to the next option, and the Right after it turns vibra and then popups
        // off.
        Phone.press(Phone.DOWN, Phone.RIGHT, Phone.DOWN, Phone.RIGHT);
        assertFalse(PowerBabe.soundFlags[1]);
        assertFalse(PowerBabe.soundFlags[2]);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateMain, world.state);
        SaveStore.hasData();
        // Back saves the options as 1 for on and 0 for off.
        assertEquals(1, SaveStore.getInt("sound"));
        assertEquals(0, SaveStore.getInt("vibra"));
        assertEquals(0, SaveStore.getInt("popup"));
    }
}
