/*
 * Plays through one night with joe in one emulator, with the game started in setup. The tests run
 * in name order, and they depend on the state each one leaves behind. That state includes the
 * total score, the friends' moods and last moves, and the boy's patience. The tests cover the
 * intro phases and the review page, walking and talking, how taste, mood and a repeated move
 * decide success, and how patience drains. They also cover a friend leaving at mood 0, and pausing
 * and exiting to the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The intro, walking, talking, moods and patience; pause
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    static GameCanvas world;

    @BeforeClass
    public static void startPhone() {
        world = Phone.start();
        // The new night is started before any test, so test a begins on the first intro text.
        Club.newGame(0);
    }

    @Test
    public void a_introWalkThenPlayAndTalk() {
        assertEquals(Strings.get("intro-200"), Phone.text());
        // Three Fire presses step through the first intro texts to phaseIntro4.
        Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertEquals(GameCanvas.phaseIntro4, world.phase);
        // The girls walk to the meeting point before the text
        Phone.waitFor(20000, () -> world.phaseDone);
        assertEquals(Strings.get("intro-203"), Phone.text());
        assertEquals(0, world.friend2.stepsLeft);
        assertEquals(Character.meetPoint[0][0], world.babe.posX);
        assertEquals(Character.meetPoint[0][1], world.babe.posY);
        // Each Fire is pressed only after the current phase is done, until the review phase is
        // reached.
        while (world.phase != GameCanvas.phaseReview) {
            Phone.waitFor(10000, () -> world.phaseDone);
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(10000, () -> world.phaseDone);
        assertEquals(Strings.get("intro-211"), Phone.text());
        // Fire does not go past the review page: only its soft keys act there
        Phone.press(Phone.FIRE);
        Phone.sleep(1000);
        assertEquals(GameCanvas.stateIntro, world.state);
        assertEquals(GameCanvas.phaseReview, world.phase);
        // Soft Left on the review page opens the instructions, and Soft Left there starts play.
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.stateInstructions, world.state);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(GameCanvas.statePlay, world.state);
        assertEquals(GameCanvas.phaseIdle, world.phase);

        int x = world.babe.posX;
        Phone.hold(Phone.LEFT, 500);
        assertTrue(world.babe.posX < x);

        Character friend = world.friend;
        // goodMove picks a move that succeeds, so the key ends in 1, the mood rises by one
        // moodStep and the score becomes 1.
        int move = Club.goodMove(friend);
        Club.talkTo(friend, move);
        assertEquals(GameCanvas.stateIntro, world.state);
        assertEquals(friend.name + "-" + move + "-1", world.dialogueKey);
        assertEquals(Strings.get(world.dialogueKey), Phone.text());
        assertEquals(Character.moodStart + Character.moodStep, friend.mood);
        assertEquals(1, world.totalScore);
        // Popups on: her mood particle shows and her icon is in the top bar
        assertSame(friend, world.highlightActor);
        // The private particle field is read by reflection, and on a success it holds the flirting
        // sprite.
        assertSame(world.flirtingSprite, friendParticle(friend));
        Club.closeText();
        assertEquals(GameCanvas.statePlay, world.state);
    }

    @Test
    public void b_movesWorkByTasteAndMoodAndNotTwice() {
        Character friend = world.friend2;
        int weak = -1;
        // The moves are scanned in order for the first one whose taste plus mood is below
        // successNeeded.
        for (int i = 0; weak == -1; i++) {
            int move = friend.getMoves()[i];
            if (Character.taste[friend.type][move] + friend.mood < Character.successNeeded) {
                weak = move;
            }
        }
        Club.talkTo(friend, weak);
        assertEquals(friend.name + "-" + weak + "-0", world.dialogueKey);
        // A failed move lowers the mood by one moodStep and adds nothing to the score.
        assertEquals(Character.moodStart - Character.moodStep, friend.mood);
        assertEquals(1, world.totalScore);
        assertNotSame(world.flirtingSprite, friendParticle(friend));
        Club.closeText();

        int good = Club.goodMove(friend);
        Club.talkTo(friend, good);
        assertEquals(friend.name + "-" + good + "-1", world.dialogueKey);
        Club.closeText();
        // The same move again fails, whatever her taste
        assertTrue(Character.taste[friend.type][good] + friend.mood >= Character.successNeeded);
        Club.talkTo(friend, good);
        assertEquals(friend.name + "-" + good + "-0", world.dialogueKey);
        Club.closeText();
        // Only the successful move in this test adds to the score, so the total goes from 1 to 2.
        assertEquals(2, world.totalScore);
    }

    @Test
    public void c_theBoysPatienceRunsDownAndFailsCostMore() {
        Character boy = world.boy;
        int before = boy.patience;
        // Patience goes down over time even with no key pressed.
        Phone.sleep(2000);
        assertTrue(boy.patience < before);
        before = boy.patience;
        Club.talkTo(boy, 8);
        assertEquals("1-joe-8-0", world.dialogueKey);
        // A failed move costs at least patienceFail, on top of the loss over time.
        assertTrue(before - boy.patience >= Character.patienceFail);
        Club.closeText();
    }

    @Test
    public void d_aFriendWhoseMoodHitsTheBottomLeaves() {
        Character friend = world.friend;
        // Repeating lastMove always fails, so each pass lowers her mood until it reaches 0.
        while (friend.mood > 0) {
            assertFalse(friend.hasLeft);
            Club.talkTo(friend, friend.lastMove);
            Club.closeText();
        }
        assertTrue(friend.hasLeft);
        // Leaving sets her walk target's y to the exit point.
        assertEquals(Character.exitPoint[1], friend.walkTarget[1]);
    }

    @Test
    public void e_pauseResumeAndExitToTheMenu() {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(world.paused);
        int patience = world.boy.patience;
        Phone.sleep(1000);
        // While paused, the boy's patience stays where it was.
        assertEquals(patience, world.boy.patience);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(world.paused);
        assertEquals(GameCanvas.statePlay, world.state);
        // Soft Right pauses and Soft Left then exits. The wait lasts until waitFlag clears and the
        // menu is fully back.
        Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_LEFT);
        Phone.waitFor(5000, () -> world.state == GameCanvas.stateMain && !world.waitFlag);
        assertFalse(world.paused);
        assertNotNull(PowerBabe.logoImage);
        // Leaving the club frees the scene's tiles.
        assertNull(world.sceneLayer.tiles);
        // The portraits the game freed are back for the carousels
        for (int type = 0; type < world.bodySprites.length; type++) {
            assertNotNull(world.bodySprites[type]);
        }
    }

    static Sprite friendParticle(Character character) {
        try {
            // particle is not accessible from here, so reflection with setAccessible reads it.
            java.lang.reflect.Field field = Character.class.getDeclaredField("particle");
            field.setAccessible(true);
            return (Sprite) field.get(character);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
