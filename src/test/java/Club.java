import static org.junit.Assert.*;

// Plays the game through its keys: starts a night, talks to the cast
public class Club {

    static GameCanvas world() {
        return PowerBabe.world;
    }

    // From the main menu: Start, the shown babe, her colours, the shown boy (boyIndex steps right)
    static void newGame(int boySteps) {
        // This goes through Start, the shown babe and her colours.
        Phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
        for (int i = 0; i < boySteps; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.SOFT_RIGHT);
        // Waits up to 10 seconds for the night's intro.
        Phone.waitFor(10000, () -> world().state == GameCanvas.stateIntro);
    }

    static void skipIntro() {
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(GameCanvas.statePlay, world().state);
        assertEquals(GameCanvas.phaseIdle, world().phase);
    }

    // The first move on offer that the character's taste and mood make work
    static int goodMove(Character character) {
        int[] moves = character.getMoves();
        // Stops before the last entry, which is always Cancel. This uses the same success rule as
        // performMove.
        for (int i = 0; i < moves.length - 1; i++) {
            if (Character.taste[character.type][moves[i]] + character.mood >= Character.successNeeded
                    && moves[i] != character.lastMove) {
                return moves[i];
            }
        }
        throw new AssertionError("no good move");
    }

    // Stands below the character, opens its move menu and picks the move; the reply shows
    static void talkTo(final Character character, int move) {
        final GameCanvas world = world();
        // The babe stands 10 pixels below the character so it becomes the target.
        world.babe.posX = character.posX;
        world.babe.posY = character.posY + 10;
        // FIRE opens the menu only once no one is acting.
        Phone.waitFor(5000, () -> world.targetActor == character && !character.animating && !world.babe.animating
                && world.babe.action == -1);
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.stateDialogue, world.state);
        int[] moves = character.getMoves();
        // DOWN is pressed once per entry above the move. A move not in the menu runs past the end
        // of the array.
        for (int i = 0; moves[i] != move; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    static void closeText() {
        Phone.press(Phone.FIRE);
        // Waits until the reply in stateIntro has closed.
        Phone.waitFor(5000, () -> world().state != GameCanvas.stateIntro);
    }
}
