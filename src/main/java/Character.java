/*
 * Holds the rules' numbers and each actor's state for the night, and runs one character from move
 * to reaction. performMove scores the player's move against this character's taste and mood, then
 * changes mood, patience, score and round count through the shared PowerBabe.world. update runs
 * once a frame, in this order: it steps along the walk queue built by walkTo, ends timed actions,
 * picks the mood icon, samples mood, drains the chosen boy's patience, and ends the night when
 * rounds or patience run out. paintAt, paintHint and the portrait methods then draw the figure,
 * using the frame that animate chose.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The cast: the player's babe, her two friends, the boy she came for and the other boy,
// and the rules of the night (moods, moves, patience, rounds). The numbers are all here.
public class Character {

    // --- The rules' numbers ---
    public static final int moodMax = 40;
    /**
     * Start halfway; with moodStep 8, three successes from the start reach the cap (20 + 24 = 44,
     * clamped to 40).
     */
    public static final int moodStart = 20;
    public static final int moodStep = 8;
    // A move works when the target's taste for it plus its mood reaches this
    public static final int successNeeded = 80;
    /**
     * A failed move costs the chosen boy 15 patience, and playing time costs 1 point per 8
     * updates, so a full 100 lasts 800 updates with no failures.
     */
    public static final int maxPatience = 100;
    // Patience the chosen boy loses on a failed move at him
    public static final int patienceFail = 15;
    // Updates per point of patience while playing, between mood samples, of a move or reaction
    public static final int patienceTicks = 8;
    /**
     * Mood is added to moodSum every 10 updates; an action or reaction lasts 12 updates; a mood
     * particle shows for 20 updates and rises one pixel each update.
     */
    public static final int sampleTicks = 10;
    public static final int reactTicks = 12;
    public static final int particleTicks = 20;
    // Pixels an update
    public static final int speed = 2;

    /**
     * Cancel lies past the taste columns 0..11, and performMove returns before likes is read, so
     * it never indexes the table.
     */
    public static final int moveCancel = 12;
    // The move menus: the babes', the boys'; Cancel last
    public static final int[] babeMoves = { 0, 1, 2, 3, 4, 5, 6, 7, moveCancel };
    /**
     * The boys' menu leaves out 3 and 5, the moves their taste rows hold at 0, and adds 8..11,
     * which the babes' rows hold at 0.
     */
    public static final int[] boyMoves = { 0, 1, 2, 4, 6, 7, 8, 9, 10, 11, moveCancel };
    // Each type's taste for the moves 0..11: 80 loved, 70 liked, 50 works on a good mood, 30 never
    public static final int[][] taste = {
        { 70, 50, 70, 30, 80, 30, 70, 50, 0, 0, 0, 0 }, // milla: sporty
        { 70, 80, 70, 50, 30, 70, 30, 50, 0, 0, 0, 0 }, // anna: shy bookworm
        { 50, 50, 30, 70, 80, 30, 70, 80, 0, 0, 0, 0 }, // kitty: party girl
        { 70, 80, 50, 50, 50, 70, 30, 70, 0, 0, 0, 0 }, // rose: elegant
        { 50, 30, 50, 0, 80, 0, 70, 70, 70, 50, 50, 80 }, // tbear: rock star
        { 70, 80, 70, 0, 30, 0, 50, 70, 30, 50, 30, 50 }, // robert: businessman
        { 70, 70, 80, 0, 30, 0, 50, 50, 70, 50, 30, 30 }, // peter: nerd
        { 80, 70, 70, 0, 70, 0, 70, 70, 50, 50, 50, 50 } // joe: easy-going
    };

    /**
     * The index is the type: 0..3 are babes and 4..7 boys, as the type < 4 checks assume; the
     * names also start resource files and text keys.
     */
    public static final String[] typeNames = { "milla", "anna", "kitty", "rose", "tbear", "robert", "peter", "joe" };
    public static final String[] displayNames = { "Milla", "Anna", "Kitty", "Rose", "T-Bear", "Robert", "Peter",
            "Joe" };

    // --- The club's places, [level][x, y] in world coordinates ---
    public static int[][] babeStart = { { PowerBabe.scale(130), PowerBabe.scale(420) } };
    /**
     * Each array is indexed by level and holds one level; the other boy starts 10 pixels below the
     * chosen one.
     */
    public static int[][] boyStart = { { PowerBabe.scale(200), PowerBabe.scale(120) } };
    public static int[][] rivalStart = { { PowerBabe.scale(200), PowerBabe.scale(130) } };
    public static int[][] meetPoint = { { PowerBabe.scale(130), PowerBabe.scale(230) } };
    // Below the club's door: where a character who leaves goes
    public static int[] exitPoint = { PowerBabe.scale(178), PowerBabe.scale(560) };

    // Mood icon frames of mood.kspr, from mad to flirting; 5 is leaving
    public static final int[] moodFrames = { 6, 0, 1, 2, 4, 3 };
    /**
     * Shown in place of any mood frame once the character has left.
     */
    public static final int leavingFrame = 5;

    // Figure frames: idle, walk, reaction, victory
    public int[] idleAnim = { 0 };
    /**
     * Entries are figure frames; animate moves on one entry every 3 frames, and paintPart wraps
     * them by each part's frame count.
     */
    public int[] walkAnim = { 0, 1 };
    public int[] reactAnim = { 2 };
    public int[] victoryAnim = { 3, 0 };

    /**
     * The expression selects the body frame of the portrait and the pose selects the top and pants
     * frames.
     */
    public final int neutralExpression = 0;
    public final int happyExpression = 1;
    public final int sadExpression = 2;
    public final int neutralPose = 0;
    public final int happyPose = 1;
    public final int sadPose = 2;

    /**
     * Shared by every character and loaded by the first constructor; each character wraps the same
     * frames in its own Sprite.
     */
    private static Sprite podium;

    public boolean player;
    public int type;
    public String name;
    public String displayName;
    public int[] likes;

    public int posX;
    public int posY;
    public int screenX;
    public int screenY;

    /**
     * The move the babe is acting out, or -1; cleared when the action's ticks run out.
     */
    public int action = -1;
    public boolean animating = false;
    /**
     * -1 idle, 1 following moveQueue.
     */
    public int walkState = -1;
    public int[] walkTarget;
    public Vector moveQueue = new Vector();
    public int stepsLeft = -1;
    /**
     * Only active characters sample mood and lose patience; leave clears this.
     */
    public boolean active = true;
    public boolean chosen = false;
    /**
     * Set by walkTo and cleared on arrival.
     */
    public boolean busy = false;
    public boolean waiting = false;
    public boolean hasLeft = false;
    /**
     * performMove links the target and the babe to each other.
     */
    public Character partner;
    /**
     * The same move twice in a row on one character always fails.
     */
    public int lastMove = -1;
    /**
     * 1 success, 0 failure, -1 none yet; react changes the face only for 0 or 1.
     */
    public int lastReaction = -1;

    public int mood = moodStart;
    /**
     * Summed every sampleTicks updates and once more at the night's end.
     */
    public int moodSum = 0;
    public int moodSamples = 0;
    public int patience = maxPatience;

    public int expression = neutralExpression;
    public int pose = neutralPose;

    // Portrait
    public Sprite bodySprite;
    public Sprite topSprite;
    public Sprite pantsSprite;
    public Sprite moodSprite;
    public Sprite podiumSprite;
    // Figure in the club: parts are body, top, pants
    public Sprite[] parts;
    public Sprite faceSprite;
    public Sprite hairSprite;
    public Sprite handSprite;
    public Vector bodyCache = new Vector();
    public Vector outfitCache = new Vector();

    private int[] anim = idleAnim;
    /**
     * Below 0 means the next animate restarts the cycle at that frame.
     */
    private int animStart = -1;
    private int figureFrame = 0;
    private boolean facingLeft = false;
    /**
     * Set by steer; dirY -1 is up.
     */
    private int dirX = 0;
    private int dirY = 0;
    private int actionTicks = 0;
    private int patienceTick = 0;
    private int sampleTick = 0;
    private Sprite particle;
    private int particleLeft = 0;

    /**
     * The world's mood icons must be loaded first. The name argument is replaced by
     * typeNames[type] in setupType.
     */
    public Character(boolean player, int type, String name, int x, int y) {
        this.player = player;
        this.type = type;
        this.name = name;
        posX = x;
        posY = y;
        moodSprite = new Sprite(PowerBabe.world.moodIcons.frames);
        if (podium == null) {
            podium = ScreenHelper.loadSprite("podium.kspr");
        }
        podiumSprite = new Sprite(podium.frames);
        setupType(type);
    }

    /**
     * likes is the type's own row of taste, not a copy.
     */
    public void setupType(int type) {
        this.type = type;
        name = typeNames[type];
        displayName = displayNames[type];
        likes = taste[type];
    }

    /**
     * Takes the portrait sprites from the world's arrays, so the call must follow their loading or
     * recolouring.
     */
    public void reloadSprites() {
        setupType(type);
        bodySprite = PowerBabe.world.bodySprites[type];
        topSprite = PowerBabe.world.topSprites[type];
        pantsSprite = PowerBabe.world.pantsSprites[type];
    }

    /**
     * Back to standing idle at the starting mood; patience, chosen, lastMove and the mood samples
     * keep their values.
     */
    public void resetState() {
        animating = false;
        actionTicks = 0;
        walkState = -1;
        walkTarget = null;
        moveQueue.removeAllElements();
        stepsLeft = -1;
        busy = false;
        hasLeft = false;
        active = true;
        mood = moodStart;
        expression = neutralExpression;
        pose = neutralPose;
        particleLeft = 0;
        dirX = 0;
        dirY = 0;
        anim = idleAnim;
        restartAnim();
    }

    public int[] getMoves() {
        if (type < 4) {
            return babeMoves;
        }
        return boyMoves;
    }

    // The player used a move on this character
    public void performMove(int move) {
        // Example: Milla (type 0) at mood 20 and move 4 gives 80 + 20 = 100 >= 80, a success, and
        // mood rises to 28. Move 3 gives 30 + 20 = 50, a failure, and mood drops to 12. Cancel
        // hides the text box below the screen and goes back to play.
        GameCanvas world = PowerBabe.world;
        if (move == moveCancel) {
            world.textTargetY = PowerBabe.screenHeight + 5;
            world.state = GameCanvas.statePlay;
            return;
        }
        Character babe = world.babe;
        boolean success = move != lastMove && likes[move] + mood >= successNeeded;
        lastMove = move;
        lastReaction = success ? 1 : 0;
        // The babe acts out the move with her walk frames while this character reacts.
        partner = babe;
        babe.partner = this;
        babe.action = move;
        babe.lastReaction = lastReaction;
        babe.startAction(babe.walkAnim);
        changeMood(success ? moodStep : -moodStep);
        if (success) {
            world.totalScore++;
        }
        // For the chosen boy, a failure costs patience, and a success that fills mood wins the
        // round, restoring patience and mood. Mood at 0 empties patience, so the next update in
        // play ends the night as lost. Any other character leaves at mood 0.
        if (chosen) {
            if (!success) {
                patience = Math.max(0, patience - patienceFail);
            } else if (mood >= moodMax) {
                // Won for this round
                world.roundCount++;
                patience = maxPatience;
                mood = moodStart;
            }
            if (mood <= 0) {
                patience = 0;
            }
        } else if (mood <= 0) {
            leave();
        }
        world.showReaction(success, move);
        react();
        world.state = GameCanvas.stateIntro;
    }

    /**
     * Mood is clamped to 0..40. A rise always shows flirting; a fall shows mad, annoyed or bored
     * by the new level, e.g. mood 12 gives level 1, annoyed.
     */
    private void changeMood(int change) {
        mood = Math.max(0, Math.min(moodMax, mood + change));
        int level = moodLevel();
        if (change > 0) {
            particle = PowerBabe.world.flirtingSprite;
        } else if (level == 0) {
            particle = PowerBabe.world.madSprite;
        } else if (level == 1) {
            particle = PowerBabe.world.annoyedSprite;
        } else {
            particle = PowerBabe.world.boredSprite;
        }
        particleLeft = particleTicks;
    }

    /**
     * Maps 0..40 onto moodFrames 0..5: 20 gives 2, 39 gives 4, and only 40 gives 5.
     */
    private int moodLevel() {
        return mood * (moodFrames.length - 1) / moodMax;
    }

    /**
     * A character who has left walks to the exit and stops sampling; the leaving icon replaces the
     * mood.
     */
    private void leave() {
        hasLeft = true;
        active = false;
        walkTo(exitPoint, 0, true);
    }

    // Shows the answer to the last move: happy or sad
    public void react() {
        if (lastReaction == 1) {
            expression = happyExpression;
            pose = happyPose;
        } else if (lastReaction == 0) {
            expression = sadExpression;
            pose = sadPose;
        }
        startAction(reactAnim);
    }

    /**
     * The action ends after reactTicks updates, when update clears action and sets the idle
     * frames.
     */
    private void startAction(int[] actionAnim) {
        animating = true;
        actionTicks = reactTicks;
        setAnim(actionAnim);
    }

    // Walks to the point; slot -1, 0, 1 stands left of, at or right of it
    public void walkTo(int[] point, int slot, boolean busy) {
        // Slots stand 16 pixels apart.
        walkTarget = new int[] { point[0] + slot * 16, point[1] };
        moveQueue.removeAllElements();
        // The step count is the larger distance over speed, and each point is start + d * i /
        // steps, so the last point is exactly the target. Example: dx 30 and dy -10 give 15 steps
        // of 2 in x. Under 2 pixels there are no steps, and the next update ends the walk where it
        // stands.
        int dx = walkTarget[0] - posX;
        int dy = walkTarget[1] - posY;
        int steps = Math.max(Math.abs(dx), Math.abs(dy)) / speed;
        for (int i = 1; i <= steps; i++) {
            moveQueue.addElement(new int[] { posX + dx * i / steps, posY + dy * i / steps });
        }
        stepsLeft = moveQueue.size();
        walkState = 1;
        this.busy = busy;
        setAnim(walkAnim);
    }

    // The player's direction: h -1 left, 1 right; v 0 up, 2 down; -100 none
    public void steer(int h, int v) {
        dirX = h == -100 ? 0 : h;
        dirY = v == -100 ? 0 : v - 1;
    }

    /**
     * Free steering works only when no walk or action is running and the game is in play. A
     * 2-pixel step is taken only onto floor, though the figure still turns.
     */
    public void updatePlayer() {
        GameCanvas world = PowerBabe.world;
        if (walkState == -1 && !animating) {
            if ((dirX != 0 || dirY != 0) && world.state == GameCanvas.statePlay) {
                int x = posX + dirX * speed;
                int y = posY + dirY * speed;
                if (world.sceneLayer.isFloor(x, y)) {
                    posX = x;
                    posY = y;
                }
                face(dirX);
                setAnim(walkAnim);
            } else {
                setAnim(idleAnim);
            }
        }
        // The intro and the review look at who speaks
        Character focus = this;
        if (world.phase != GameCanvas.phaseIdle && world.activeActor != null) {
            focus = world.activeActor;
        }
        world.sceneLayer.focusX = focus.posX;
        world.sceneLayer.focusY = focus.posY;
    }

    /**
     * The walk comes first, so a step's position is set before the action timer and the animation
     * frame.
     */
    public void update(int frame) {
        GameCanvas world = PowerBabe.world;
        if (walkState != -1) {
            if (!moveQueue.isEmpty()) {
                int[] step = (int[]) moveQueue.elementAt(0);
                moveQueue.removeElementAt(0);
                face(step[0] - posX);
                posX = step[0];
                posY = step[1];
            }
            // The walk ends on the update that takes the last step.
            stepsLeft = moveQueue.size();
            if (stepsLeft == 0) {
                walkState = -1;
                walkTarget = null;
                busy = false;
                setAnim(idleAnim);
            }
        }
        if (animating && --actionTicks <= 0) {
            animating = false;
            action = -1;
            setAnim(idleAnim);
        }
        // While a particle shows, this character is the world's highlighted actor.
        if (particleLeft > 0) {
            particleLeft--;
            world.highlightActor = this;
        }
        moodSprite.setFrame(hasLeft ? leavingFrame : moodFrames[moodLevel()]);
        // Mood is sampled and patience counted only in the idle phase.
        if (active && world.phase == GameCanvas.phaseIdle) {
            if (++sampleTick >= sampleTicks) {
                sampleTick = 0;
                sample();
            }
            if (chosen) {
                // Patience drains in play and dialogue, but the night can end only in play. Rounds
                // are checked first, so the last round won ends the night as won even at zero
                // patience.
                if ((world.state == GameCanvas.statePlay || world.state == GameCanvas.stateDialogue)
                        && ++patienceTick >= patienceTicks) {
                    patienceTick = 0;
                    patience = Math.max(0, patience - 1);
                }
                if (world.state == GameCanvas.statePlay) {
                    if (world.roundCount >= world.maxRounds) {
                        endNight(true);
                    } else if (patience == 0) {
                        endNight(false);
                    }
                }
            }
        }
        animate(frame);
    }

    private void sample() {
        moodSum += mood;
        moodSamples++;
    }

    // The chosen boy is won or gone: everyone still there says a closing line
    private void endNight(boolean won) {
        GameCanvas world = PowerBabe.world;
        world.closingActors.removeAllElements();
        world.closingLines.removeAllElements();
        for (int i = 0; i < world.actors.size(); i++) {
            Character character = (Character) world.actors.elementAt(i);
            character.sample();
            if (character != world.babe && !character.hasLeft) {
                world.closingActors.addElement(character);
                world.closingLines.addElement(Strings.get(character.textKey() + "end-" + (won ? 1 : 0)));
            }
        }
        world.updateRoundScore();
        world.endingText = Strings.get(won ? "EndWon" : "EndLost");
        world.phase = GameCanvas.phaseRoundEnd;
        world.endGame(won);
    }

    // The start of this character's text keys, as showReaction builds them
    private String textKey() {
        // Babes' keys start with the name; boys' start with "1-" when chosen and "0-" otherwise.
        if (type < 4) {
            return name + "-";
        }
        return (chosen ? "1-" : "0-") + name + "-";
    }

    /**
     * A zero change keeps the last facing.
     */
    private void face(int dx) {
        if (dx != 0) {
            facingLeft = dx < 0;
        }
    }

    /**
     * Passing the running array keeps its cycle going; only a change restarts it.
     */
    private void setAnim(int[] newAnim) {
        if (anim != newAnim) {
            anim = newAnim;
            restartAnim();
        }
    }

    public void restartAnim() {
        animStart = -1;
    }

    /**
     * animStart also resets when the frame counter goes back. walkAnim {0, 1} thus switches every
     * 3 frames.
     */
    public void animate(int frame) {
        if (animStart < 0 || frame < animStart) {
            animStart = frame;
        }
        figureFrame = anim[(frame - animStart) / 3 % anim.length];
    }

    /**
     * The face overlaps the body by 2 pixels.
     */
    private int figureHeight() {
        return parts[0].height + faceSprite.height - 2;
    }

    // The figure, standing with its feet at (x, y)
    public void paintAt(Graphics g, int x, int y) {
        // The top is drawn 2 and the pants 9 pixels below the body's top; the hand goes on the
        // side the figure faces. The particle rises one pixel per update above the head, only
        // while soundFlags[2] is set.
        int top = y - parts[0].height;
        paintPart(g, parts[0], x - parts[0].width / 2, top);
        paintPart(g, parts[1], x - parts[1].width / 2, top + 2);
        paintPart(g, parts[2], x - parts[2].width / 2, top + 9);
        paintPart(g, handSprite, facingLeft ? x - parts[0].width / 2 - handSprite.width : x + parts[0].width / 2,
                top + 8);
        paintPart(g, faceSprite, x - faceSprite.width / 2, top - faceSprite.height + 2);
        paintPart(g, hairSprite, x - hairSprite.width / 2, top - faceSprite.height);
        if (particleLeft > 0 && PowerBabe.soundFlags[2]) {
            particle.setPosition(x - particle.width / 2,
                    y - figureHeight() - particle.height - (particleTicks - particleLeft));
            particle.paint(g);
        }
    }

    private void paintPart(Graphics g, Sprite part, int x, int y) {
        // Parts with fewer frames repeat theirs.
        part.setFrame(figureFrame % part.frameCount);
        part.transform = facingLeft ? 2 : 0;
        part.setPosition(x, y);
        part.paint(g);
    }

    // Over the character the player can talk to: the bobble and the mood bar
    public void paintHint(Graphics g) {
        // Uses screenX and screenY, which are set when the club is painted.
        int top = screenY - figureHeight();
        GameCanvas.bobbleSprite.setPosition(screenX - GameCanvas.bobbleSprite.width / 2,
                top - GameCanvas.bobbleSprite.height - 9);
        GameCanvas.bobbleSprite.paint(g);
        PowerBabe.world.drawMoodBar(g, screenX - 10, top - 7, 20, mood, moodMax);
    }

    // The portrait; it bobs while the character reacts
    public void paintPortrait(int frame, Graphics g, int x, int y) {
        // While reacting, the portrait is 1 pixel higher for two of every four frames. Body, pants
        // and top are drawn in that order, so the top covers the pants.
        if (animating && frame % 4 < 2) {
            y--;
        }
        bodySprite.setFrame(expression);
        bodySprite.setPosition(x, y);
        bodySprite.paint(g);
        pantsSprite.setFrame(pose);
        pantsSprite.setPosition(x, y);
        pantsSprite.paint(g);
        topSprite.setFrame(pose);
        topSprite.setPosition(x, y);
        topSprite.paint(g);
    }

    // Tears falling over the portrait (the lost screen)
    public void paintPortraitOverlay(Graphics g, int x, int y, int frame) {
        // Three tears 13 pixels apart, each falling 2 pixels per frame from 17-pixel offsets and
        // wrapping inside the portrait's height. The clip keeps them in the portrait and is then
        // reset to the whole screen.
        Sprite tear = PowerBabe.world.boredSprite;
        g.setClip(x, y, bodySprite.width, bodySprite.height);
        for (int i = 0; i < 3; i++) {
            tear.setPosition(x + 10 + i * 13, y + (frame * 2 + i * 17) % bodySprite.height);
            tear.paint(g);
        }
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }
}
