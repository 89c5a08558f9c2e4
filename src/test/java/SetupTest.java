import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Start, the babe, her colours and the name, the boy, the loading bar
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SetupTest {

    static GameCanvas world;

    @BeforeClass
    public static void startPhone() {
        world = Phone.start();
    }

    /**
     * Alpha is masked off, so only the RGB value is compared.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void a_theLetterStripColoursLocksAndBack() {
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.stateNameEntry, world.state);
        // Colour indexes stay in 0..4
        Phone.press(Phone.LEFT);
        assertEquals(0, world.bodyColorIndex);
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(4, world.bodyColorIndex);
        // The strip wraps both ways; a name has eight letters at most
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT);
        assertEquals(world.alphabet.length - 1, world.alphabetIndex);
        Phone.press(Phone.RIGHT);
        assertEquals(0, world.alphabetIndex);
        // PLAYER has six letters, so two Fires fill it to eight and the third adds nothing.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals("PLAYERAA", world.playerName);
        // Back saves the name and returns to the babes
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateChooseBabe, world.state);
        // The name is saved on Back as well as on Next.
        assertEquals("PLAYERAA", SaveStore.getString("name"));
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.stateChooseBoy, world.state);
        // Peter is locked: Next does nothing, the text says so
        Phone.press(Phone.RIGHT, Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.stateChooseBoy, world.state);
        assertEquals(Strings.get("Locked"), Phone.text());
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateNameEntry, world.state);
        Phone.press(Phone.SOFT_LEFT, Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateMain, world.state);
    }

    @Test
    public void b_newGameSetupFromBabeToLoading() {
        Phone.press(Phone.FIRE, Phone.RIGHT);
        assertEquals(GameCanvas.stateChooseBabe, world.state);
        assertEquals(Strings.get("AboutAnna"), Phone.text());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.stateNameEntry, world.state);
        // Top colour 1 (blue), pants colour 2 (near-black), the name: backspace, then "AB"
        Phone.press(Phone.RIGHT, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
        Phone.press(Phone.LEFT, Phone.FIRE, Phone.FIRE, Phone.RIGHT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("PLAYERAB", world.playerName);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.stateChooseBoy, world.state);
        assertEquals("PLAYERAB", SaveStore.getString("name"));
        // Anna's portrait top and pants now have the chosen colours
        assertEquals(0x2850DC, pixel(world.topSprites[1].frames[0], 20, 35));
        assertEquals(0x1E1E1E, pixel(world.pantsSprites[1].frames[0], 20, 45));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor(10000, () -> world.state == GameCanvas.stateIntro);
        // Loading is done once progress has reached the target in loadFlag.
        assertEquals(world.loadProgress, world.loadFlag);
        assertEquals(GameCanvas.phaseIntro1, world.phase);
        assertEquals("anna", world.babe.name);
        assertEquals("joe", world.boy.name);
        assertTrue(world.boy.chosen);
        // In the club she wears them too
        assertEquals(0x2850DC, pixel(world.babe.parts[1].frames[0], 5, 5));
    }
}
