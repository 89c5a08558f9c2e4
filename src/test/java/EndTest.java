/*
 * Plays whole nights in one emulator, with the tests run in name order, because each test builds
 * on the saved data the one before it leaves. Test a fails the boy three times until his patience
 * is gone, and checks the lost screen and the saved score of 0. Test b raises both friends first
 * and then wins with the boy's moves 0 to 2. It follows the win screen, the score tally and the
 * unlock that raises lockpoint to 2. Test c needs that unlock to choose peter, and checks that his
 * night takes two rounds.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A lost night, a won night with its unlock, and rounds
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {

    static GameCanvas world;

    /**
     * The emulator starts once for the class, and its record stores carry over from test to test.
     */
    @BeforeClass
    public static void startPhone() {
        world = Phone.start();
    }

    // The closing lines, one Fire each, then everyone still there walks out
    static void review(final int endState) {
        assertEquals(GameCanvas.phaseRoundEnd, world.phase);
        assertEquals(GameCanvas.stateIntro, world.state);
        // closingActors and closingLines are parallel lists: entry i of one is the line spoken by
        // entry i of the other.
        int lines = world.closingActors.size();
        assertEquals(lines, world.closingLines.size());
        assertTrue(world.closingActors.contains(world.boy));
        // Each closing line has to be on screen before its Fire press moves to the next one.
        for (int i = 0; i < lines; i++) {
            assertEquals(world.closingLines.elementAt(i), Phone.text());
            Phone.press(Phone.FIRE);
        }
        assertEquals(GameCanvas.stateOutro, world.state);
        // After the last line, the outro runs on its own until it reaches the expected end state.
        Phone.waitFor(30000, () -> world.state == endState);
    }

    @Test
    public void a_theBoyLosesHisPatienceAndTheNightIsLost() {
        Club.newGame(0);
        Club.skipIntro();
        Character joe = world.boy;
        for (int move = 8; move <= 10; move++) {
            Club.talkTo(joe, move);
            // The key ends in 0 for a failed reply and in 1 for a successful one.
            assertEquals("1-joe-" + move + "-0", world.dialogueKey);
            Club.closeText();
        }
        // Three failed moves use up all of joe's patience.
        assertEquals(0, joe.patience);
        Phone.waitFor(5000, () -> world.phase == GameCanvas.phaseRoundEnd);
        assertEquals(Strings.get("1-joe-end-0"), world.closingLines.elementAt(world.closingActors.indexOf(world.boy)));
        review(GameCanvas.stateLost);
        assertTrue(Phone.text().startsWith(Strings.get("EndLost")));
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, () -> world.state == GameCanvas.stateMain && !world.waitFlag);
        // A lost night saves a score of 0 and leaves lockpoint at 1.
        assertEquals("0", SaveStore.getString("score"));
        assertEquals(1, SaveStore.getInt("lockpoint"));
    }

    @Test
    public void b_joeWonWithEnoughPointsUnlocksPeter() {
        Club.newGame(0);
        Club.skipIntro();
        // Two passes of a good move on each friend come first, so the later total score reaches 7.
        for (int i = 0; i < 2; i++) {
            Club.talkTo(world.friend, Club.goodMove(world.friend));
            Club.closeText();
            Club.talkTo(world.friend2, Club.goodMove(world.friend2));
            Club.closeText();
        }
        Character joe = world.boy;
        for (int move = 0; move <= 2; move++) {
            Club.talkTo(joe, move);
            assertEquals("1-joe-" + move + "-1", world.dialogueKey);
            Club.closeText();
        }
        assertEquals(1, world.roundCount);
        Phone.waitFor(5000, () -> world.phase == GameCanvas.phaseRoundEnd);
        review(GameCanvas.stateRound);
        assertEquals(Strings.get("EndWon"), Phone.text());
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.stateWon, world.state);
        // With totalScore 7 this is 175 plus roundScore, so the check below needs a roundScore
        // above 15.
        final int points = world.totalScore * 25 + world.roundScore;
        assertEquals(7, world.totalScore);
        assertTrue(points > 190);
        // The tally counts scoreA plus scoreB up until it equals the total points.
        Phone.waitFor(20000, () -> world.scoreA + world.scoreB == points);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5000, () -> world.state == GameCanvas.stateUnlocked);
        // A lockpoint of 2 makes peter choosable, and test c depends on that.
        assertEquals(2, SaveStore.getInt("lockpoint"));
        assertEquals(Strings.get("Unlocked"), Phone.text());
        Phone.press(Phone.FIRE);
        assertEquals(GameCanvas.stateMain, world.state);
        assertEquals("" + points, SaveStore.getString("score"));
    }

    @Test
    public void c_peterNeedsTwoRounds() {
        // One Right step from the first boy picks peter, which works only after test b's unlock.
        Club.newGame(1);
        assertEquals("peter", world.boy.name);
        Club.skipIntro();
        Character peter = world.boy;
        int[] moves = { 2, 0, 1 };
        for (int round = 1; round <= 2; round++) {
            for (int i = 0; i < moves.length; i++) {
                Club.talkTo(peter, moves[i]);
                Club.closeText();
            }
            assertEquals(round, world.roundCount);
            // The boy's mood goes back to moodStart after each round.
            assertEquals(Character.moodStart, peter.mood);
            if (round == 1) {
                assertEquals(GameCanvas.phaseIdle, world.phase);
                // After the first round the night is still going, and his patience has dropped by
                // less than 5.
                assertTrue(peter.patience > Character.maxPatience - 5);
            }
        }
        Phone.waitFor(5000, () -> world.phase == GameCanvas.phaseRoundEnd);
        assertTrue(world.gameWon);
    }
}
