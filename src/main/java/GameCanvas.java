/*
 * Runs the whole game screen as one state machine. Key handlers change fields, run() calls
 * update() and asks for a repaint about every 75 ms, and paint() draws the screen that the field
 * state selects. Inside a round, the field phase steps through a scripted intro, free play and the
 * closing lines, and input, update and paint all branch on both fields. Every text panel shares
 * the lines array that wrapText fills, so the screen that wrapped text last owns what is drawn.
 * Slow work is requested by a flag from a key handler and done on the next update, while paint
 * shows a wait or status box.
 */
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws nothing by itself: repaints are requested through PowerBabe.mainScreen, and
 * paint(Graphics) renders whatever state, phase and paused select. All fields are public and are
 * read and written by the key handlers, update() and paint() alike.
 */
public class GameCanvas {

    /**
     * When false, any entry on the boy carousel can start a game. When true, only entries whose
     * index is below the saved lockpoint value can be picked.
     */
    public boolean lockingOn = true;

    // --- Popup box layout (wait and network messages) ---
    public int[] loadingBox = {
        10,
        PowerBabe.screenHeight / 2 - PowerBabe.getPlainMediumFont().getHeight() - 5,
        PowerBabe.screenWidth - 20,
        PowerBabe.getPlainMediumFont().getHeight() * 2 + 10
    };

    // --- Title screen cast art ---
    public int[] imageOffsetX = { -1, 0, 0, 0 };
    /**
     * Per-cast-member pixel offsets that place the bottom outfit image against the lower edge of
     * the body image. paintModifyBabe and paintChoose apply them the same way, indexed by carousel
     * position 0–3.
     */
    public int[] imageOffsetY = { -5, -5, -5, -5 };
    /**
     * Indexed [carousel position][color index], where the color index is bodyColorIndex (0–4).
     * shiftResources nulls both image tables when level art is loaded and rebuilds them on the way
     * back.
     */
    public Image[][] bodyImages = new Image[4][];
    /**
     * Same layout as bodyImages, but the second index is pantsColorIndex.
     */
    public Image[][] bottomImages = new Image[4][];
    /**
     * Shared sprite sets indexed by character type 0–7. setupGame releases the sets of types not
     * in play and points each Character at the set of its type; setCharacterSlot does the same for
     * menu portraits.
     */
    public Sprite[] bodySprites = new Sprite[8];
    public Sprite[] pantsSprites = new Sprite[8];
    public Sprite[] topSprites = new Sprite[8];

    // --- Cast selection ---
    public int babeIndex = 0;
    /**
     * Holds the boy carousel position 0–3 until setupGame overwrites it with the chosen boy's
     * character type. For example, position 0 becomes type 7.
     */
    public int boyIndex = 0;
    public int kitty = 0;
    public int rose = 1;
    public int menuIndex = 2;

    // --- End-of-game scores and review lists ---
    public int scoreA = 0;
    /**
     * scoreA and scoreB are display counters for the won screen. update adds 3 per frame to scoreA
     * until it reaches totalScore * 25, then to scoreB until it reaches roundScore.
     */
    public int scoreB = 0;
    /**
     * Characters who speak in the closing sequence, paired by index with the strings in
     * closingLines. endGame shows pair 0, and each fire press in phaseRoundEnd moves closingIndex
     * to the next pair.
     */
    public Vector closingActors = new Vector();
    public Vector closingLines = new Vector();

    /**
     * Index of the closing pair on screen; once it reaches closingActors.size(), the outro walk
     * starts.
     */
    public int closingIndex = 0;
    /**
     * Set by endGame. When the outro walk ends, true leads to the round screen and false to the
     * lost screen. It also decides whether the HUD shows the game-over caption during the outro.
     */
    public boolean gameWon = false;
    public boolean gameOver = false;
    /**
     * Message shown after the outro walk ends; endGame may append the early-loss text to it.
     */
    public String endingText = "";

    public boolean[] buttonHeld = { true, true, true };

    // --- Options menu ---
    public String onLabel;
    public String offLabel;
    /**
     * Indexed by soundOption, vibrationOption and popupOption, which are also the indexes into
     * PowerBabe.soundFlags, so the three must stay in the same order in both arrays.
     */
    public String[] optionLabels = new String[3];
    public int soundOption = 0;
    public int vibrationOption = 1;
    public int popupOption = 2;
    /**
     * Highlighted options row, kept between 0 and PowerBabe.soundFlags.length - 1 by the up and
     * down handlers.
     */
    public int optionIndex = 0;

    // --- Character menu mode IDs ---
    public int babeMenu = 0;
    /**
     * These mode IDs are passed to paintChoose, paintMenuTitle and refreshPortrait to pick the
     * title, band color, texts and which portrait set is shown.
     */
    public int boyMenu = 1;
    public int unlockedMenu = 2;
    public int wonMenu = 3;
    public int lostMenu = 4;

    // --- Carousel portraits ---
    public Image[] frontImages = new Image[4];
    /**
     * Carousel position 0–3 shared by the babe, boy and unlocked screens. On the name-entry screen
     * it still holds the chosen babe and selects her palettes and preview images.
     */
    public int selectedBabe = 0;

    // --- Carousel slide animation ---
    public final int slideStep = 75;
    /**
     * Horizontal offset each portrait is moving toward. The four values are always a rotation of
     * -75, 0, 75 and 150, and the portrait at 0 is the centered, selected one.
     */
    public int[] slideTargets = { 0, slideStep, 2 * slideStep, -slideStep };
    /**
     * Offset at which each portrait is drawn this frame; update eases it toward slideTargets.
     */
    public int[] slideCurrent = { 0, slideStep, 2 * slideStep, -slideStep };
    public int[][] dayOffsets = new int[4][4];
    public int[][] sceneOffsets = new int[1][3];
    /**
     * Forty entries: A–Z, three symbols, the ten digits, and a last entry. The name strip draws
     * that last entry as an arrow, and firing it deletes a character.
     */
    public String[] alphabet;
    /**
     * Current strip scroll in pixels. update moves it halfway toward nameTargetX each frame, and
     * each left or right press shifts the target by one charWidth.
     */
    public int nameScrollX = 0;
    public int nameTargetX = 0;
    /**
     * Width of one full pass of the strip, charWidth * 40. paintModifyBabe draws letters modulo
     * this width so the strip wraps.
     */
    public int alphabetWidth = 0;
    /**
     * Width of one strip cell: the width of "W" in the medium font plus 10 pixels, so every letter
     * fits its cell.
     */
    public int charWidth = 0;
    /**
     * Strip entry under the cursor, wrapping between 0 and 39 on each step.
     */
    public int alphabetIndex = 0;
    /**
     * Read from the save store when the canvas is built and may be null there. The babe carousel
     * replaces a null with "PLAYER" before name entry.
     */
    public String playerName = SaveStore.getString("name");
    /**
     * Vertical offset added to textRect[1] for the color rows and the preview on the name-entry
     * screen.
     */
    public int topBarY = -8;
    /**
     * Body color index 0–4. The left and right handlers clamp it at both ends instead of wrapping.
     */
    public int bodyColorIndex;
    public int pantsColorIndex;
    /**
     * The three row IDs of the name-entry screen, top to bottom. Up and down keep colorSelectMode
     * between 0 and 2, so these values must stay 0, 1 and 2.
     */
    public int topColorMode = 0;
    public int pantsColorMode = 1;
    public int nameEditMode = 2;
    /**
     * Row of the name-entry screen that left, right and fire act on.
     */
    public int colorSelectMode = topColorMode;
    /**
     * Starts at 50; setupGame sets it to the friend's body sprite height. showMessage and the
     * panel painters place the panel top at screenHeight minus this value, the font height and 10.
     */
    public int bottomMargin = 50;
    /**
     * setupGame sets it to the friend's body sprite width. dialogueRect is built once in the
     * constructor from the starting value 50, so later changes do not move the text column.
     */
    public int textBottom = 50;
    public static final int selectTop = 0;
    public static final int selectPants = 1;
    public static final int selectName = 2;
    /**
     * Where the top of the text panel is heading. screenHeight + 5 puts it just below the screen,
     * which update treats as hidden.
     */
    public int textTargetY;
    /**
     * Current top of the text panel, eased toward textTargetY by update during the intro and
     * outro.
     */
    public int textY = PowerBabe.screenHeight + 5;

    // --- Move-list menu ---
    public String[] moveLabels = new String[13];

    /**
     * Move IDs double as indexes into moveLabels.
     */
    public static final int moveGreet = 0;
    public static final int moveCompliment = 1;
    public static final int moveChat = 2;
    public static final int moveMathMaker = 3;
    public static final int moveDance = 4;
    public static final int moveSeriousTalk = 5;
    public static final int moveSnappyComeback = 6;

    public static final int moveSmackAss = 10;

    // --- Shared RNG and resource-load state ---
    public Random random = new Random();
    /**
     * Reseeded with a constant in buildParticles, so the menu particle layout repeats on every
     * start; random stays unseeded.
     */
    public Random seededRandom = new Random();
    /**
     * Maximum of the loading bar. loadFlag is the current value drawn against it, and a zero
     * maximum would make drawBar divide by zero.
     */
    public int loadProgress = 5;
    public int loadFlag = 0;

    // --- State machine (menu/game/popup) ---
    public static final int stateMain = 0;
    public static final int stateStart = 1;
    public static final int stateInstructions = 2;
    public static final int stateAbout = 3;
    public static final int stateChooseBabe = 4;
    public static final int stateNameEntry = 5;
    public static final int stateHighscore = 6;
    public static final int stateChooseBoy = 7;
    public static final int stateOptions = 8;
    public static final int stateUnlocked = 9;
    /**
     * The state update sees while startGameFlag is set. shiftResources is called with it, so the
     * loading screen stays up while the level is built.
     */
    public static final int stateLoading = 10;
    public static final int stateStatus = 11;
    public static final int stateRound = 12;
    public static final int stateWon = 13;
    public static final int stateLost = 14;
    /**
     * States from statePlay up to 199 count as in-round: update and paint test state >= statePlay
     * && state < 200 to run the scene, the actors and the HUD.
     */
    public static final int statePlay = 100;
    public static final int stateDialogue = 101;
    public static final int stateIntro = 102;
    public static final int stateOutro = 103;

    // --- Active-round sub-phase (intro, ending, review) ---
    public static final int phaseIdle = -200;
    /**
     * The intro phases are consecutive, so fire can advance them with phase++. Each phase's text
     * key is "intro-" followed by its number; for example, phaseIntro2 reads "intro-201".
     */
    public static final int phaseIntro1 = 200;
    public static final int phaseIntro2 = 201;
    public static final int phaseIntro3 = 202;
    public static final int phaseIntro4 = 203;
    public static final int phaseIntro5 = 204;
    public static final int phaseIntro6 = 205;
    public static final int phaseIntro7 = 206;
    public static final int phaseIntro8 = 207;
    public static final int phaseIntro9 = 208;
    public static final int phaseIntro10 = 209;
    /**
     * phaseEnding and phaseReview also fall between phaseIntro1 and phaseRoundEnd, so update's
     * script block handles them too. Fire stops advancing once phaseReview is reached.
     */
    public static final int phaseEnding = 210;
    public static final int phaseReview = 211;
    /**
     * Closing-lines phase: fire steps through closingActors instead of advancing the phase number.
     */
    public static final int phaseRoundEnd = 280;

    /**
     * phaseIdle means free play. Only then do proximity targeting, the move menu and the reaction
     * in showMessage run.
     */
    public int phase = phaseIdle;
    /**
     * True once the current phase has shown its text. Fire only advances a phase while it is set,
     * and update sets it when it shows a phase's message.
     */
    public boolean phaseDone = false;

    /**
     * Replaced with stateMain at the end of the constructor.
     */
    public int state = statePlay;

    // --- Main menu entries ---
    public static final int menuStart = 0;
    /**
     * Entry IDs index menuLabels; left and right on the main menu wrap over all seven entries.
     */
    public static final int menuInstructions = 1;
    public static final int menuAbout = 2;
    public static final int menuHighscore = 3;
    public static final int menuOptions = 4;
    public static final int menuStatus = 5;
    public static final int menuExit = 6;

    public String[] menuLabels = new String[7];
    public int mainMenuIndex = 0;

    // --- Held direction buttons ---
    public static final int buttonLeft = 0;
    public static final int buttonRight = 1;
    public static final int buttonUp = 2;
    public static final int buttonDown = 3;

    /**
     * Set by handleKeyPress and cleared by releaseKey. handleMovement and the text-scroll code in
     * update read them every frame.
     */
    public boolean[] buttonsDown = new boolean[4];

    // --- Core game loop / timing ---
    public boolean running = true;
    /**
     * While true, update only refreshes the scene in paused mode and re-sorts the actors. In-round
     * key presses other than the two soft keys are ignored.
     */
    public boolean paused = false;

    // --- Scene engine / actors / selection ---
    public GameLayer sceneLayer;
    /**
     * In a round, the player's character, steered by handleMovement. In menus, babe, rival, boy
     * and friend are reused as the four portrait slots for carousel positions 0–3.
     */
    public Character babe;
    public Character friend;
    public Character friend2;
    /**
     * The boy chosen for the game. His patience feeds the HUD timer bar, and resetGame refills it
     * to Character.maxPatience.
     */
    public Character boy;
    public Character rival;

    public int bestLastFrame = -1;
    public int lastBest = -1;
    public int lastHint = -1;
    public int lastAim = -1;
    public int lastSpecial = -1;

    // --- Movement-pad directions ---
    public final int dirNone = 0;
    public final int dirUp = 1;
    public final int dirDown = 2;
    public final int dirLeft = 3;
    public final int dirRight = 4;

    public int[] dirCounts = new int[5];

    /**
     * Character being checked by checkProximity, passed through this field rather than as an
     * argument.
     */
    public Character currentActor;
    /**
     * The five in-round characters. sortByDepth reorders them every update, so a position in this
     * vector is not a stable identity.
     */
    public Vector actors = new Vector();
    /**
     * Drives blinking, label scrolling and phase delays. It stands still while paused, and in the
     * intro and outro states when no scripted phase is running.
     */
    public int frameCounter = 0;
    /**
     * Advances on every unpaused update and drives sprite animation and particle stepping.
     */
    public int animFrame = 0;
    /**
     * Recomputed every free-play frame: true when some non-player character is within 30 units of
     * babe on both axes.
     */
    public boolean hasTarget = false;
    /**
     * True while the move menu is open; it keeps targetActor from changing while the player
     * chooses a move.
     */
    public boolean targetLocked = false;

    // --- Dialogue menu ---
    public int[] dialogueOptions;
    /**
     * Highlighted row of the move menu, kept between 0 and dialogueOptions.length - 1.
     */
    public int dialogueIndex = 0;
    /**
     * Horizontal pixel scroll of the highlighted move label when it is wider than the box.
     */
    public int textScrollX = 0;
    /**
     * Vertical pixel scroll of the move list, adjusted so the highlighted row stays inside
     * boxSize[1].
     */
    public int textScrollY = 0;
    /**
     * Frame at which the label scroll last rested; -1 when not scrolling.
     */
    public int scrollStartFrame = -1;
    /**
     * False while a long label slides left; true while it rests at the end or at the start.
     */
    public boolean scrolling = false;
    /**
     * Cleared at the start of each unpaused update. Whenever it is non-null at paint time, the HUD
     * blinks its mood icon.
     */
    public Character highlightActor;
    /**
     * Nearest character in reach of babe, chosen by checkProximity; the move menu lists this
     * character's moves.
     */
    public Character targetActor;
    /**
     * Speaker whose portrait the text panel draws. In free play, showMessage with a message longer
     * than two characters makes this character react, so it must be set then.
     */
    public Character activeActor;

    public boolean instructionsShown = false;

    /**
     * Width and height in pixels of the move menu's list area.
     */
    public int[] boxSize;
    /**
     * Main text area {x, y, width, height}. Its panel, margin included, ends exactly one font line
     * above the bottom, where the soft keys go.
     */
    public int[] textRect;
    /**
     * Text column beside the portrait, {x, y, width, height}, with y relative to the panel top.
     */
    public int[] dialogueRect;
    /**
     * Full-width text area, three medium-font lines tall, used when no portrait is shown.
     */
    public int[] menuRect;

    /**
     * Menu background particles, each an int[4] of {x, y, frame, step}.
     */
    public Vector particles = new Vector();

    // --- Sprites ---
    public Sprite particleSprite;
    public Sprite crowdSprite;
    /**
     * Lock and unlock icons drawn after the name on the boy carousel and the unlocked screen.
     */
    public Sprite lockedSprite;
    public Sprite unlockedSprite;
    /**
     * Squared distance of the nearest candidate so far in the current frame. It is reset to 300000
     * before each scan, far above the largest in-range value 29 * 29 * 2 = 1682.
     */
    public int bestDistance;
    /**
     * 10000 means no timer is running. Otherwise it holds the frameCounter value when a phase step
     * began, which update compares against 30-frame delays.
     */
    public int timerValue = 10000;
    /**
     * Set when the instructions were opened from the round review, so the back soft key returns to
     * play instead of the menu.
     */
    public boolean instructionsFlag = false;

    // --- Misc drawing flags ---
    public volatile boolean painting = false;
    /**
     * True while a highscore request popup is up. It blocks leaving the status and highscore
     * screens, and the soft keys or fire clear it.
     */
    public boolean loadingHttp = false;

    // --- Networking ---
    public HttpConnection http;

    // --- Text area margins ---
    public int margin = 10;

    /**
     * Full text key used by the last showReaction call.
     */
    public String dialogueKey;
    public boolean skipFlag;
    /**
     * Type of the boy from the finished game, or -1 when none is recorded; finishGame compares it
     * with the unlock rules.
     */
    public int lastPicked = -1;

    // --- HUD sprites (arrow, HUD bar, bobble) ---
    public Sprite arrowSprite;
    public Sprite menuBarSprite;
    public static Sprite bobbleSprite;

    public final int dirLeftKey = 0;
    public final int dirRightKey = 1;
    public final int dirUpKey = 2;

    /**
     * Vertical offset of the wrapped text, 0 or negative. wrapText resets it, and update changes
     * it by lineStep while up or down is held.
     */
    public int textScrollOffset;
    /**
     * Pixel height of the wrapped text, used as the lower scroll limit. wrapText sets it to the
     * line count times the font height.
     */
    public int textHeight;
    /**
     * Wrapped lines, at most 170. wrapText nulls every slot before refilling, and painters stop at
     * or skip null slots.
     */
    public String[] lines = new String[170];
    /**
     * Scratch buffer for wrapText's words, at most 510 including newline tokens; it is emptied
     * again after each call.
     */
    public String[] words = new String[510];
    /**
     * Index of the last line produced by wrapText.
     */
    public int lineIndex = 0;
    /**
     * Pixels the text moves per update while up or down is held.
     */
    public int lineStep = 8;

    /**
     * Rectangle that update's text-scroll limit compares against. wrapText and the highscore menu
     * entry set it.
     */
    public int[] textArea;

    // --- Marquee and color picker state ---
    public int colorSwatchX;

    /**
     * Milliseconds the last paint took.
     */
    public long frameTimeMs;

    // --- Score and round counters ---
    public int totalScore = 0;
    /**
     * roundCount is shown as round/maxRounds in the HUD. maxRounds runs from 1 to 4 and is set by
     * setupGame from the chosen boy.
     */
    public int roundCount = 0;
    /**
     * Sum of the per-character average moods added by updateRoundScore. finishGame adds it to
     * totalScore * 25 for the final score.
     */
    public int roundScore = 0;
    public int maxRounds = 1;
    public int roundLimit = 4;
    /**
     * Frame numbers used across the screens: 0 annoyed, 1 bored, 2 content, 3 flirting, 4 happy, 5
     * leaving, 6 mad, following paintInstructions' marker mapping.
     */
    public Sprite moodIcons;
    public Sprite annoyedSprite;
    public Sprite boredSprite;
    public Sprite flirtingSprite;
    public Sprite madSprite;

    // Falling icons: {x, y << 10, speed, kind}
    public Vector clouds = new Vector();

    /**
     * Set by the right soft key on the status screen. The next update clears it and calls
     * submitScore, with full-screen mode off around the request.
     */
    public boolean reconnectFlag = false;
    /**
     * Set by the right soft key on the highscore screen. The next update clears it and calls
     * fetchHighscores.
     */
    public boolean submitFlag = false;

    /**
     * Set when a boy is picked. The next update builds the level, sets up the game and starts the
     * intro.
     */
    public boolean startGameFlag = false;

    /**
     * While set, paint only draws the wait box. The next update calls shiftResources(waitTarget),
     * which clears it and switches to waitTarget.
     */
    public boolean waitFlag = false;
    public int waitTarget = -1;

    /**
     * While set, paint only draws the wait box. The next update calls finishGame, which clears it.
     */
    public boolean resetFlag = false;

    /**
     * Set for the duration of wrapText. paint returns at once while it is set, so it never draws
     * half-rebuilt lines.
     */
    public boolean loadingFlag = false;
    /**
     * Marquee offset for drawCenteredText, shared by every text too wide to center.
     */
    public int scrollPixel;

    /**
     * Moves every falling icon down by its speed in 10-bit fixed point. Once its whole-pixel y
     * passes 115, the icon restarts at -10240, which is -10 pixels. At speed 2000 an icon moves
     * about 1.95 pixels per frame, so a full fall takes about 65 frames.
     */
    private void updateClouds() {
        for (int i = 0; i < clouds.size(); i++) {
            int[] cloud = (int[]) clouds.elementAt(i);
            cloud[1] += cloud[2];
            if (cloud[1] >> 10 > 115) {
                cloud[1] = -10240;
            }
        }
    }

    /**
     * Draws every icon offset by (x, y): kind 0 uses the flirting particle sprite, and any other
     * kind uses mood frame 3. paintChoose calls it only for the unlocked screen, with a clip that
     * keeps it inside the header band.
     */
    private void drawClouds(Graphics g, int x, int y) {
        for (int i = 0; i < clouds.size(); i++) {
            int[] cloud = (int[]) clouds.elementAt(i);
            if (cloud[3] == 0) {
                flirtingSprite.setPosition(cloud[0] + x, y + (cloud[1] >> 10));
                flirtingSprite.paint(g);
            } else {
                moodIcons.setFrame(3);
                moodIcons.setPosition(cloud[0] + x, y + (cloud[1] >> 10));
                moodIcons.paint(g);
            }
        }
    }

    /**
     * Loads the menu art, strings and sprites and lays out the text areas. It ends in stateMain
     * with the menu particles built, so paint can draw the main menu straight away.
     */
    public GameCanvas() {
        // The gc calls and printed heap figures track memory use between loading steps.
        System.gc();
        System.out.println("start create game: "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        http = new HttpConnection(20000L, 1024);
        // loadIndex is stepped from 0 to 3 between the four cast members and reset to 0
        // afterwards; shiftResources repeats exactly this sequence when going back to the menu.
        bodyImages[0] = ScreenHelper.loadOutfitImages("milla", 0);
        bottomImages[0] = ScreenHelper.loadOutfitImages("milla", 1);
        ScreenHelper.loadIndex++;
        bodyImages[1] = ScreenHelper.loadOutfitImages("anna", 0);
        bottomImages[1] = ScreenHelper.loadOutfitImages("anna", 1);
        ScreenHelper.loadIndex++;
        bodyImages[2] = ScreenHelper.loadOutfitImages("kitty", 0);
        bottomImages[2] = ScreenHelper.loadOutfitImages("kitty", 1);
        ScreenHelper.loadIndex++;
        bodyImages[3] = ScreenHelper.loadOutfitImages("rose", 0);
        bottomImages[3] = ScreenHelper.loadOutfitImages("rose", 1);
        ScreenHelper.loadIndex = 0;
        System.gc();
        System.out.println("bottoms/tops created: "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));

        onLabel = Strings.get("On");
        offLabel = Strings.get("Off");
        optionLabels[soundOption] = Strings.get("Sound");
        optionLabels[vibrationOption] = Strings.get("Vibration");
        optionLabels[popupOption] = Strings.get("Popups");

        // Fifteen slow icons of kind 0 (speed 2000) and fifteen faster ones of kind 1 (speed
        // 3400). Each gets a random x inside the screen width and a random start y of 0–104
        // pixels, shifted into fixed point. Math.abs keeps the remainders non-negative.
        for (int i = 0; i < 15; i++) {
            int[] cloud = new int[4];
            cloud[0] = Math.abs(PowerBabe.random.nextInt() % PowerBabe.screenWidth);
            cloud[1] = Math.abs(PowerBabe.random.nextInt() % 105) << 10;
            cloud[2] = 2000;
            cloud[3] = 0;
            clouds.addElement(cloud);
        }
        for (int i = 0; i < 15; i++) {
            int[] cloud = new int[4];
            cloud[0] = Math.abs(PowerBabe.random.nextInt() % PowerBabe.screenWidth);
            cloud[1] = Math.abs(PowerBabe.random.nextInt() % 105) << 10;
            cloud[2] = 3400;
            cloud[3] = 1;
            clouds.addElement(cloud);
        }

        // A failed read is only printed, leaving the remaining front images null.
        try {
            DataInputStream stream = ScreenHelper.openResource("joeFront.psp");
            frontImages[0] = ScreenHelper.readImage(stream, false);
            stream.close();
            stream = ScreenHelper.openResource("peterFront.psp");
            frontImages[1] = ScreenHelper.readImage(stream, false);
            stream.close();
            stream = ScreenHelper.openResource("robertFront.psp");
            frontImages[2] = ScreenHelper.readImage(stream, false);
            stream.close();
            stream = ScreenHelper.openResource("tbearFront.psp");
            frontImages[3] = ScreenHelper.readImage(stream, false);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        alphabet = new String[40];
        // The loop fills upward from 'A', but only entries 0–25 (A–Z) keep their letters; entries
        // 26–39 are overwritten below.
        for (int i = 0; i < alphabet.length; i++) {
            alphabet[i] = "" + (char) (65 + i);
        }
        alphabet[26] = "*";
        alphabet[27] = "_";
        alphabet[28] = "!";
        alphabet[29] = "0";
        alphabet[30] = "1";
        alphabet[31] = "2";
        alphabet[32] = "3";
        alphabet[33] = "4";
        alphabet[34] = "5";
        alphabet[35] = "6";
        alphabet[36] = "7";
        alphabet[37] = "8";
        alphabet[38] = "9";
        // Must stay last: paintModifyBabe draws the final entry as an arrow, and the fire handler
        // treats it as delete.
        alphabet[39] = "BACKSPACE";
        charWidth = PowerBabe.getPlainMediumFont().stringWidth("W") + 10;
        alphabetWidth = charWidth * alphabet.length;
        alphabetIndex = 0;
        // The strip starts scrolled by five cells, while the cursor index starts at 0.
        nameScrollX = 5 * charWidth;
        nameTargetX = 5 * charWidth;

        boxSize = new int[] { 50, 60 };
        textRect = new int[] { margin, 30 + margin, PowerBabe.screenWidth - 2 * margin,
                PowerBabe.screenHeight - 5 - 25 - PowerBabe.getPlainMediumFont().getHeight() - 2 * margin };
        // An x of 10 + textBottom (60) leaves room for the portrait, and the height is
        // bottomMargin - 9 (41). Both come from the starting values, since setupGame changes the
        // fields later.
        dialogueRect = new int[] { 10 + textBottom, 5, PowerBabe.screenWidth - (10 + textBottom), bottomMargin - 9 };
        menuRect = new int[] { 5, 0, PowerBabe.screenWidth - 10, PowerBabe.getPlainMediumFont().getHeight() * 3 };
        dayOffsets[0] = new int[] { 40, 50, 50, 40 };
        dayOffsets[1] = new int[] { 30, 40, 40, 30 };
        dayOffsets[2] = new int[] { 25, 30, 30, 25 };
        dayOffsets[3] = new int[] { 0, 25, 25, 0 };
        sceneOffsets[0] = new int[] { PowerBabe.screenHeight / 2 - 60, PowerBabe.screenHeight / 2 - 60,
                PowerBabe.screenHeight / 2 + 20, PowerBabe.screenHeight / 2 + 20 };

        // Each label is stored at the index equal to its move ID, so
        // moveLabels[dialogueOptions[i]] finds it; index 12 holds the cancel label.
        moveLabels[9] = Strings.get("MOVE_ADJUST_BRA");
        moveLabels[7] = Strings.get("MOVE_BUY_DRINK");
        moveLabels[2] = Strings.get("MOVE_CHAT");
        moveLabels[1] = Strings.get("MOVE_COMPLIMENT");
        moveLabels[4] = Strings.get("MOVE_DANCE");
        moveLabels[0] = Strings.get("MOVE_GREET");
        moveLabels[3] = Strings.get("MOVE_MATH_MAKER");
        moveLabels[5] = Strings.get("MOVE_SERIOUS_TALK");
        moveLabels[11] = Strings.get("MOVE_SEXY_POUT");
        moveLabels[10] = Strings.get("MOVE_SMACK_ASS");
        moveLabels[6] = Strings.get("MOVE_SNAPPY_COMEBACK");
        moveLabels[8] = Strings.get("MOVE_TOSS_HAIR");
        moveLabels[12] = Strings.get("MOVE_CANCEL");

        menuLabels[menuStart] = Strings.get("MenuStart");
        menuLabels[menuInstructions] = Strings.get("MenuInstructions");
        menuLabels[menuAbout] = Strings.get("MenuAbout");
        menuLabels[menuHighscore] = Strings.get("MenuHighscore");
        menuLabels[menuOptions] = Strings.get("MenuOptions");
        menuLabels[menuStatus] = Strings.get("MenuStatus");
        menuLabels[menuExit] = Strings.get("MenuExit");

        sceneLayer = new GameLayer();
        System.gc();
        System.out.println("before kspr: "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        particleSprite = ScreenHelper.loadSprite("menueffect.kspr");
        crowdSprite = ScreenHelper.loadSprite("crowd.kspr");
        lockedSprite = ScreenHelper.loadSprite("locked.kspr");
        unlockedSprite = ScreenHelper.loadSprite("unlocked.kspr");
        arrowSprite = ScreenHelper.loadSprite("arrow.kspr");
        menuBarSprite = ScreenHelper.loadSprite("menuBar.kspr");
        bobbleSprite = ScreenHelper.loadSprite("bobble.kspr");
        moodIcons = ScreenHelper.loadSprite("mood.kspr");
        annoyedSprite = ScreenHelper.loadSprite("particleAnnoyed.kspr");
        boredSprite = ScreenHelper.loadSprite("particleBored.kspr");
        flirtingSprite = ScreenHelper.loadSprite("particleFlirting.kspr");
        madSprite = ScreenHelper.loadSprite("particleMad.kspr");
        System.gc();
        System.out.println("after kspr: "
                + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
        // buildParticles comes last because it lays out particles by particleSprite's width and
        // height.
        state = stateMain;
        buildParticles();
    }

    /**
     * Turns the two carousel choices into the five characters of a game: the chosen babe and boy,
     * plus two other babes and one other boy picked at random. boyIndex and babeIndex must hold
     * positions 0–3 when this runs, and both are overwritten with character types.
     */
    private void setupGame() {
        actors.removeAllElements();
        targetActor = null;
        activeActor = null;
        highlightActor = null;
        String name = "";
        int type = 0;
        // Boy positions 0–3 map to types 7 down to 4 and to 1–4 rounds, so position 3 gives the
        // longest game.
        if (boyIndex == 0) {
            type = 7;
            name = "joe";
            maxRounds = 1;
        }
        if (boyIndex == 1) {
            type = 6;
            name = "peter";
            maxRounds = 2;
        }
        if (boyIndex == 2) {
            type = 5;
            name = "robert";
            maxRounds = 3;
        }
        if (boyIndex == 3) {
            type = 4;
            name = "tbear";
            maxRounds = 4;
        }
        boyIndex = type;
        boy = new Character(false, type, name, Character.boyStart[0][0], Character.boyStart[0][1]);
        // A babe's position equals her type, 0–3.
        if (babeIndex == 0) {
            type = 0;
            name = "milla";
        }
        if (babeIndex == 1) {
            type = 1;
            name = "anna";
        }
        if (babeIndex == 2) {
            type = 2;
            name = "kitty";
        }
        if (babeIndex == 3) {
            type = 3;
            name = "rose";
        }
        babeIndex = type;
        babe = new Character(true, type, name, Character.babeStart[0][0], Character.babeStart[0][1]);

        // Pick two other babes and another boy, all different from the chosen pair
        int friendType = babe.type;
        int friend2Type = babe.type;
        int rivalType = boy.type;
        // Each loop starts on a value it must reject, so it draws at least once. The friends end
        // up as two distinct babe types other than the player's, and the rival as a boy type (4–7)
        // other than the chosen boy's.
        for (; friendType == babe.type; friendType = Math.abs(random.nextInt()) % 4) {
        }
        for (; friend2Type == babe.type || friendType == friend2Type;
                friend2Type = Math.abs(random.nextInt()) % 4) {
        }
        for (; rivalType == boy.type; rivalType = 4 + Math.abs(random.nextInt()) % 4) {
        }
        friend = new Character(false, friendType, "anna", Character.babeStart[0][0] - 16, Character.babeStart[0][1]);
        friend2 = new Character(false, friend2Type, "rose", Character.babeStart[0][0] + 16, Character.babeStart[0][1]);
        boy.chosen = true;
        rival = new Character(false, rivalType, "peter", Character.rivalStart[0][0], Character.rivalStart[0][1]);

        // Free the sprites of every type that takes no part in this game
        for (int i = 0; i < bodySprites.length; i++) {
            int unused = ScreenHelper.characterOrder[i];
            if (unused != friendType && unused != friend2Type && unused != rivalType && unused != boyIndex
                    && unused != babeIndex) {
                for (int j = 0; j < bodySprites[unused].frames.length; j++) {
                    bodySprites[unused].frames[j] = null;
                }
                bodySprites[unused] = null;
                for (int j = 0; j < topSprites[unused].frames.length; j++) {
                    topSprites[unused].frames[j] = null;
                }
                topSprites[unused] = null;
                for (int j = 0; j < pantsSprites[unused].frames.length; j++) {
                    pantsSprites[unused].frames[j] = null;
                }
                pantsSprites[unused] = null;
                System.out.println("DELETE-------------: " + Character.typeNames[unused]);
            }
        }
        System.gc();
        actors.addElement(babe);
        actors.addElement(friend);
        actors.addElement(friend2);
        actors.addElement(boy);
        actors.addElement(rival);
        // Each character loads its own parts, then points at the shared body, pants and top sets
        // of its type; the cache capacities are reserved up front.
        for (int i = 0; i < actors.size(); i++) {
            Character character = (Character) actors.elementAt(i);
            ScreenHelper.loadCharacter(character, character.name);
            System.gc();
            System.out.println("after loadCharacter: "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            character.bodySprite = bodySprites[character.type];
            character.pantsSprite = pantsSprites[character.type];
            character.topSprite = topSprites[character.type];
            character.bodyCache.ensureCapacity(50);
            character.outfitCache.ensureCapacity(60);
        }
        // The text panel's height and the text column offset follow the size of the friend's body
        // sprite.
        bottomMargin = friend.bodySprite.height;
        textBottom = friend.bodySprite.width;
    }

    /**
     * Downloads the top-ten list and stores it through parseHighscores. Setting loadingHttp and
     * then spinning until painting goes false puts the status popup on screen before the blocking
     * read starts.
     */
    private void fetchHighscores() {
        loadingHttp = true;
        PowerBabe.mainScreen.serviceRepaints();
        while (painting) {
        }
        if (http.open("http://highscores.example/highscore.asp?task=1&number=10")) {
            StringBuffer buffer = new StringBuffer();
            // Bytes are read until -1, and each is cast to a char, so the reply is treated as
            // single-byte text. Any parse exception marks the connection with errorAnswer, and
            // loadingHttp stays set until the player dismisses the popup.
            while (true) {
                int ch = http.read();
                if (ch == -1) {
                    String response = buffer.toString().trim();
                    try {
                        parseHighscores(response);
                        break;
                    } catch (Exception e) {
                        http.errorCode = HttpConnection.errorAnswer;
                        break;
                    }
                }
                buffer.append((char) ch);
            }
        }
        http.close();
    }

    // Entries look like "rank,name,score;"
    private void parseHighscores(String response) {
        // Walks the reply with a column state: column 0 collects the rank until ',', column 1 the
        // name until ',', and column 2 the score until ';', which starts the next entry. For
        // "1,AAA,300;2,BBB,250;" this gives names AAA and BBB with scores 300 and 250.
        String[] ranks = new String[10];
        String[] names = new String[10];
        String[] scores = new String[10];
        ranks[0] = "";
        int entry = 0;
        int column = 0;
        for (int i = 0; i < response.length(); i++) {
            if (column == 0) {
                if (response.charAt(i) != ',') {
                    ranks[entry] = ranks[entry] + response.charAt(i);
                } else {
                    names[entry] = "";
                    column = 1;
                }
            } else if (column == 1) {
                if (response.charAt(i) != ',') {
                    names[entry] = names[entry] + response.charAt(i);
                } else {
                    scores[entry] = "";
                    column = 2;
                }
            } else if (column == 2) {
                if (response.charAt(i) != ';') {
                    scores[entry] = scores[entry] + response.charAt(i);
                } else {
                    column = 0;
                    // After the tenth entry no new rank slot is opened. Any further character
                    // would index past the arrays and throw, which fetchHighscores reports as an
                    // answer error.
                    if (++entry < 10) {
                        ranks[entry] = "";
                    }
                }
            }
        }
        // All ten slots are written, so entries missing from the reply are passed to SaveStore.put
        // as null; the store is saved once at the end.
        for (int i = 0; i < 10; i++) {
            SaveStore.put("hs-name" + i, names[i]);
            SaveStore.put("hs-score" + i, scores[i]);
        }
        SaveStore.save();
    }

    /**
     * Sends the saved name and score and records the rank the server returns. A saved id of -1
     * means no server id yet: the request then uses task 100 and expects "rank,id"; otherwise it
     * uses task 0 and expects just the rank.
     */
    private void submitScore() {
        String idText = "";
        String rankText = "";
        loadingHttp = true;
        boolean isNew = false;
        String url;
        if (SaveStore.getInt("id") == -1) {
            isNew = true;
            url = "http://highscores.example/highscore.asp?task=100&id=" + SaveStore.getInt("id")
                    + "&name=" + playerName + "&score=" + SaveStore.getString("score");
        } else {
            url = "http://highscores.example/highscore.asp?task=0&id=" + SaveStore.getInt("id")
                    + "&name=" + playerName + "&score=" + SaveStore.getString("score");
        }
        if (http.open(url)) {
            StringBuffer buffer = new StringBuffer();
            while (true) {
                int ch = http.read();
                if (ch == -1) {
                    String response = buffer.toString().trim();
                    int pos = 0;
                    try {
                        // The rank is every character before the first comma. For a new player the
                        // id is everything after it, so "12,345" stores rank 12 and id 345.
                        for (; pos < response.length() && response.charAt(pos) != ','; pos++) {
                            rankText = rankText + response.charAt(pos);
                        }
                        if (isNew) {
                            pos++;
                            for (; pos < response.length(); pos++) {
                                idText = idText + response.charAt(pos);
                            }
                        }
                        // Integer.valueOf throws on an empty or non-numeric part. The catch then
                        // sets errorAnswer, and SaveStore.save is skipped.
                        SaveStore.put("lastrank", Integer.valueOf(rankText).intValue());
                        if (isNew) {
                            SaveStore.put("id", Integer.valueOf(idText).intValue());
                        }
                        // The date is stored as day-month-year, adding 1 to the month because
                        // Calendar.MONTH counts from 0.
                        Calendar calendar = Calendar.getInstance();
                        SaveStore.put("lastupdate", "" + calendar.get(Calendar.DAY_OF_MONTH) + "-"
                                + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.YEAR));
                        SaveStore.save();
                        break;
                    } catch (Exception e) {
                        http.errorCode = HttpConnection.errorAnswer;
                        break;
                    }
                }
                buffer.append((char) ch);
            }
        }
        http.close();
    }

    /**
     * Returns a set-up game to its starting positions and clears every per-game counter; setupGame
     * must have created the five characters first.
     */
    private void resetGame() {
        instructionsFlag = false;
        timerValue = 10000;
        closingActors.removeAllElements();
        closingLines.removeAllElements();
        closingIndex = 0;
        scoreA = 0;
        scoreB = 0;
        hasTarget = false;
        targetLocked = false;
        sceneLayer.focusX = Character.babeStart[0][0];
        sceneLayer.focusY = Character.babeStart[0][1];
        babe.posX = Character.babeStart[0][0];
        babe.posY = Character.babeStart[0][1];
        // friend goes 16 units right of the start and friend2 16 units left. The rival stands 32
        // units left of the boy, and both stand 8 units above rivalStart.
        friend.posX = Character.babeStart[0][0] + 16;
        friend.posY = Character.babeStart[0][1];
        friend2.posX = Character.babeStart[0][0] - 16;
        friend2.posY = Character.babeStart[0][1];
        rival.posX = Character.rivalStart[0][0] - 32;
        rival.posY = Character.rivalStart[0][1] - 8;
        boy.posX = Character.rivalStart[0][0];
        boy.posY = Character.rivalStart[0][1] - 8;
        // Every character's move, partner, mood averages and flags are cleared, and setupType
        // re-applies its type settings.
        for (int i = 0; i < actors.size(); i++) {
            Character character = (Character) actors.elementAt(i);
            character.action = -1;
            character.resetState();
            character.partner = null;
            character.moodSamples = 0;
            character.moodSum = 0;
            character.busy = false;
            character.waiting = false;
            character.lastMove = -1;
            character.lastReaction = -1;
            character.setupType(character.type);
        }
        boy.patience = Character.maxPatience;
        roundCount = 0;
        totalScore = 0;
        roundScore = 0;
    }

    // Each particle: {x, y, frame, step}
    private void addParticle(int x, int y, int frame) {
        // Frames 5 and up are dropped, so with frames drawn from 0–7 about three cells in eight
        // stay empty. Frames 0–2 start counting up and frames 3–4 counting down, so neighboring
        // particles pulse out of step.
        if (frame >= 5) {
            return;
        }
        int[] particle = new int[4];
        particle[0] = x;
        particle[1] = y;
        particle[2] = frame;
        particle[3] = -1;
        if (particle[2] <= 2) {
            particle[3] = 1;
        }
        particles.addElement(particle);
    }

    /**
     * Lays out the main-menu particles as four grids of sprite-sized cells at fixed screen
     * positions. Each cell gets one seeded frame, and addParticle discards some of them.
     */
    private void buildParticles() {
        int[] rolls = new int[10];
        for (int i = 0; i < rolls.length; i++) {
            rolls[i] = Math.abs(seededRandom.nextInt() % 10);
        }
        // Fixed seed so the menu pattern is the same on every start
        seededRandom.setSeed(7534L);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                // Row j keeps the first 10 - j columns, giving 10, 9, 8 and 7 cells: a triangle
                // whose right edge moves left toward the bottom.
                if (i < 10 - j) {
                    addParticle(10 + i * particleSprite.width, 5 + j * particleSprite.height,
                            Math.abs(seededRandom.nextInt() % 8));
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                // Column i is kept when i > |j - 3|, so the top row starts at column 4 and the
                // bottom row at column 1: a triangle widening downward.
                if (i > Math.abs(j - 3)) {
                    addParticle(106 + i * particleSprite.width, 41 + j * particleSprite.height,
                            Math.abs(seededRandom.nextInt() % 8));
                }
            }
        }
        // A full block of 6 by 4 cells.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                addParticle(0 + i * particleSprite.width, 110 + j * particleSprite.height,
                        Math.abs(seededRandom.nextInt() % 8));
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 4; j++) {
                // Same rule as the second block over five columns: 1, 2, 3 and 4 cells from top to
                // bottom.
                if (i > Math.abs(j - 3)) {
                    addParticle(134 + i * particleSprite.width, 121 + j * particleSprite.height,
                            Math.abs(seededRandom.nextInt() % 8));
                }
            }
        }
    }

    /**
     * On every second animFrame, each particle steps its frame and reverses direction at frame 0
     * or at the sprite's last frame. A particle at frame 4 stepping down goes 3, 2, 1, 0, then
     * turns and climbs again.
     */
    private void animateParticles() {
        if (animFrame % 2 == 0) {
            for (int i = 0; i < particles.size(); i++) {
                int[] particle = (int[]) particles.elementAt(i);
                particle[2] += particle[3];
                if (particle[2] == 0 || particle[2] == particleSprite.frameCount - 1) {
                    particle[3] *= -1;
                }
            }
        }
    }

    /**
     * Applies left and right on the name-entry screen. In the name row, the strip target moves one
     * cell and the cursor index wraps between 0 and 39; in the color rows, the index moves but
     * stays within 0–4. It repeats the name-entry left and right branch of handleKeyPress.
     */
    public void handleNavigation(int keyCode) {
        if (state == stateNameEntry) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
                if (colorSelectMode == nameEditMode) {

                    // Moving left shifts the strip right, so the previous letter slides under the
                    // cursor.
                    nameTargetX += charWidth;
                    alphabetIndex--;
                    if (alphabetIndex < 0) {
                        alphabetIndex = alphabet.length - 1;
                    }

                }
                if (colorSelectMode == pantsColorMode) {
                    if (pantsColorIndex > 0) {
                        pantsColorIndex--;
                    }

                }
                if (colorSelectMode == topColorMode) {
                    if (bodyColorIndex > 0) {
                        bodyColorIndex--;
                    }
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
                if (colorSelectMode == nameEditMode) {

                    nameTargetX -= charWidth;
                    alphabetIndex++;
                    alphabetIndex %= alphabet.length;

                }
                if (colorSelectMode == pantsColorMode) {
                    if (pantsColorIndex < 4) {
                        pantsColorIndex++;
                    }

                }
                if (colorSelectMode == topColorMode) {
                    if (bodyColorIndex < 4) {
                        bodyColorIndex++;
                    }
                }
            }

        }
    }

    /**
     * Dispatches one key press. In-round pause handling comes first, then the held-direction flags
     * for every state, then the branch for the current state. Work that blocks or swaps art is not
     * done here; it is requested through waitFlag, resetFlag, startGameFlag, reconnectFlag or
     * submitFlag for update to carry out.
     */
    public void handleKeyPress(int keyCode) {

        boolean rightSoft = PowerBabe.contains(keyCode, PowerBabe.keySoftRight);

        // In a round with no scripted phase running, the right soft key toggles pause. While
        // paused, the left soft key asks update to swap back to menu art and show the main menu.
        if (state >= statePlay && state < 200) {
            if (phase == phaseIdle) {
                if (rightSoft) {
                    if (!paused) {
                        if (phase == phaseReview) {
                            phase = phaseIdle;
                            state = statePlay;
                        } else {
                            paused = true;
                        }
                    } else {

                        paused = false;

                    }
                }
                if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                    if (paused) {
                        waitFlag = true;
                        waitTarget = stateMain;
                    }
                }
                // While paused, every other key is ignored, including the direction keys.
                if (paused) {
                    return;
                }

            }
        }

        // Held-direction flags are set in every state; releaseKey clears them.
        if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
            buttonsDown[buttonLeft] = true;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
            buttonsDown[buttonRight] = true;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyUp)) {
            buttonsDown[buttonUp] = true;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyDown)) {
            buttonsDown[buttonDown] = true;
        }

        // Fire opens the move menu only in free play, when a target is in reach, no menu is
        // already open and neither babe nor the target is busy. The list's scroll and highlight
        // start at the top.
        if (state == statePlay) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                if (hasTarget) {
                    if (!targetLocked && !babe.animating) {
                        if (targetActor.action == -1 && !targetActor.animating) {
                            if (phase == phaseIdle) {
                                textScrollX = 0;
                                textScrollY = 0;
                                dialogueIndex = 0;
                                targetLocked = true;
                                state = stateDialogue;
                            }
                        }
                    }
                }
                // In intro phases 5, 8 and 10 the script waits for the player. Once the phase has
                // been shown, fire hides the panel, moves to the next phase and stamps timerValue,
                // so update can time later steps from this frame.
                if (phase == phaseIntro5) {
                    if (phaseDone) {
                        timerValue = frameCounter;
                        phaseDone = false;
                        textTargetY = PowerBabe.screenHeight + 5;
                        phase++;
                    }
                } else if (phase == phaseIntro8) {
                    if (phaseDone) {
                        timerValue = frameCounter;
                        phaseDone = false;
                        // Leaving phase 8 also drops the boy, whom paint set as target for the
                        // scripted menu, so free play starts with no target.
                        targetActor = null;
                        activeActor = null;
                        targetLocked = false;
                        textTargetY = PowerBabe.screenHeight + 5;
                        phase++;
                    }
                } else if (phase == phaseIntro10) {
                    if (phaseDone) {
                        timerValue = frameCounter;
                        phaseDone = false;
                        textTargetY = PowerBabe.screenHeight + 5;
                        phase++;
                    }
                }

            }
            // The right soft key in those phases skips the intro through resetRound.
            if (rightSoft) {
                if (phase == phaseIntro10 || phase == phaseIntro8 || phase == phaseIntro5) {
                    resetRound();
                }
            }
        } else if (state == stateDialogue) {
            // No menu input is taken while either side is animating or babe is still walking.
            if (babe.animating) {
                return;
            }
            if (targetActor.animating) {
                return;
            }
            if (babe.walkState != -1) {
                return;
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyUp)) {
                if (dialogueIndex > 0) {
                    dialogueIndex--;
                }
                textScrollX = 0;

                // Up scrolls so the highlighted row is never above the top of the list. With a
                // 12-pixel font, index 1 and textScrollY 24, 12 - 24 is negative, so textScrollY
                // becomes 12.
                if (dialogueIndex * PowerBabe.getPlainMediumFont().getHeight() - textScrollY < 0) {
                    textScrollY += dialogueIndex * PowerBabe.getPlainMediumFont().getHeight() - textScrollY;
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyDown)) {
                if (dialogueIndex < dialogueOptions.length - 1) {
                    dialogueIndex++;
                }
                textScrollX = 0;
                // Down scrolls so the row after the highlighted one still fits the 60-pixel list.
                // With a 12-pixel font at index 4, (4 + 2) * 12 = 72 exceeds 60, so textScrollY
                // grows by 12.
                if ((dialogueIndex + 2) * PowerBabe.getPlainMediumFont().getHeight() - textScrollY > boxSize[1]) {
                    textScrollY += (dialogueIndex + 2) * PowerBabe.getPlainMediumFont().getHeight() - textScrollY
                            - boxSize[1];
                }
            }

            // The move runs only when both babe and the target are idle. showMessage("") clears
            // the panel without a reaction, because the message is shorter than three characters,
            // and the target becomes the speaker.
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                if (targetActor.action == -1 && babe.action == -1) {
                    showMessage("");
                    targetLocked = false;
                    activeActor = targetActor;

                    targetActor.performMove(dialogueOptions[dialogueIndex]);

                    scrolling = false;
                    scrollStartFrame = -1;
                }
            }
        } else if (state == stateRound) {
            // Fire on the round screen moves on to the won screen, where update counts the scores
            // up.
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                state = stateWon;
            }
        } else if (state == stateWon || state == stateUnlocked) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {

                if (state == stateWon) {
                    resetFlag = true;
                } else {
                    lastPicked = -1;
                    resetSlide();

                    selectedBabe = 0;
                    PowerBabe.addScore(totalScore * 25 + roundScore);
                    resetGame();
                    state = stateMain;
                }

            }
        } else if (state == stateLost) {
            // After a loss, the game is reset and update is asked to swap back to menu art and
            // show the main menu.
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {

                resetGame();

                waitFlag = true;
                waitTarget = stateMain;

            }
        } else if (state == stateStatus) {
            // Leaving is blocked while the request popup is up. The right soft key starts a score
            // submission when idle and closes the popup when busy; fire also closes it.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {

                if (!loadingHttp) {

                    goMenu();

                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight)) {
                if (!loadingHttp) {

                    reconnectFlag = true;
                } else {
                    loadingHttp = false;
                }

            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                if (loadingHttp) {
                    loadingHttp = false;
                }
            }
        } else if (state == stateIntro) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {

                skipFlag = false;

                // Within the intro, fire only advances once the current message has been shown,
                // and never past phaseReview. In any other phase it just hides the panel.
                if (phase >= phaseIntro1 && phase < phaseRoundEnd) {
                    if (phaseDone && phase < phaseReview) {
                        phaseDone = false;
                        textTargetY = PowerBabe.screenHeight + 5;
                        phase++;
                    }
                } else if (phase == phaseRoundEnd) {
                    // In the closing phase, fire shows the next speaker and line. After the last
                    // one, the state turns to outro and every closing speaker walks toward
                    // (scale(178), scale(500)); update waits for them before showing the result.
                    closingIndex = closingIndex + 1;
                    if (closingIndex >= closingActors.size()) {
                        textTargetY = PowerBabe.screenHeight + 5;
                        state = stateOutro;
                        for (int i = 0; i < closingActors.size(); i++) {
                            Character character = (Character) closingActors.elementAt(i);
                            character.walkTo(
                                    new int[] {
                                            PowerBabe.scale(178),
                                            PowerBabe.scale(500)
                                    }, 0, true);
                        }
                        gameOver = true;

                    } else {
                        activeActor = (Character) closingActors.elementAt(closingIndex);

                        showMessage((String) closingLines.elementAt(closingIndex));
                    }
                } else {
                    textTargetY = PowerBabe.screenHeight + 5;
                }
            }
            // The right soft key skips the rest of the script from any intro phase.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight) && phase >= phaseIntro1 && phase < phaseRoundEnd) {
                resetRound();

            }
            // From the review phase, the left soft key opens the instructions in a mode that
            // returns to play. It hides the panel at once instead of easing it and gives the scene
            // the full screen height.
            if (phase == phaseReview) {
                if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft) && phase == phaseReview) {
                    instructionsFlag = true;
                    showInstructions();

                    textTargetY = PowerBabe.screenHeight + 5;

                    sceneLayer.view.height = PowerBabe.screenHeight;
                    textY = PowerBabe.screenHeight + 5;

                }
            }
        } else if (state == stateMain) {
            // Left and right wrap around the seven menu entries.
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
                mainMenuIndex--;
                if (mainMenuIndex < 0) {
                    mainMenuIndex = menuLabels.length - 1;
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
                mainMenuIndex++;
                mainMenuIndex %= menuLabels.length;
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                // Starting resets the carousel and both color indexes, then loads the four babe
                // types into the portrait slots before the babe carousel opens.
                if (mainMenuIndex == menuStart) {
                    resetSlide();

                    selectedBabe = 0;
                    bodyColorIndex = 0;
                    pantsColorIndex = 0;
                    setCharacters();
                    refreshPortrait(babeMenu);
                    state = stateChooseBabe;

                }
                if (mainMenuIndex == menuInstructions) {
                    showInstructions();
                }
                if (mainMenuIndex == menuAbout) {
                    // The MIDlet-Version property from the application descriptor is appended to
                    // the about text.
                    String s = Strings.get("MenuAboutText")
                            + " " + PowerBabe.instance.getAppProperty("MIDlet-Version");
                    wrapText(s, PowerBabe.getPlainMediumFont(), textRect);

                    state = stateAbout;
                }
                if (mainMenuIndex == menuHighscore) {
                    // The highscore list is not wrapped text, so the scroll area and a fixed
                    // height of 26 * 15 = 390 pixels are set here for update's scroll limit.
                    textArea = textRect;
                    textScrollOffset = 0;
                    textHeight = 26 * 15;

                    state = stateHighscore;

                }
                if (mainMenuIndex == menuOptions) {
                    state = stateOptions;
                }

                if (mainMenuIndex == menuStatus) {
                    state = stateStatus;
                }

                if (mainMenuIndex == menuExit) {
                    // destroyApp(true) ends the application.
                    PowerBabe.instance.destroyApp(true);

                }

            }
        } else if (state == stateInstructions) {
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                // Instructions opened from the round review return to free play; otherwise back
                // returns to the menu.
                if (instructionsFlag) {
                    phase = phaseIdle;
                    state = statePlay;
                    instructionsFlag = false;
                } else {
                    goMenu();
                }
            }

        } else if (state == stateHighscore) {
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                if (!loadingHttp) {
                    goMenu();
                }
            }
            // The right soft key requests a list download when idle and closes the popup when
            // busy.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight)) {

                if (!loadingHttp) {

                    submitFlag = true;
                } else {
                    loadingHttp = false;
                }
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                if (loadingHttp) {

                    loadingHttp = false;
                }
                // The popup wraps its own text through wrapText, which overwrites textHeight, so
                // fire restores the list height.
                textHeight = 26 * 15;
            }
        } else if (state == stateAbout) {
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                goMenu();
            }
        } else if (state == stateChooseBabe) {
            // Right selects the next babe, wrapping to 0, and every portrait slides one step left;
            // one that would pass -75 wraps to 150. From {0, 75, 150, -75} the targets become
            // {-75, 0, 75, 150}, centering entry 1.
            if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
                selectedBabe++;
                selectedBabe %= frontImages.length;
                for (int i = 0; i < slideTargets.length; i++) {
                    // slideCurrent jumps to the old targets, so each slide starts from a settled
                    // position even if the previous slide was still easing.
                    slideCurrent[i] = slideTargets[i];
                    slideTargets[i] -= slideStep;
                    if (slideTargets[i] < -slideStep) {
                        slideTargets[i] = 2 * slideStep;
                    }
                }
                refreshPortrait(babeMenu);
                Thread.yield();

            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {

                selectedBabe--;
                if (selectedBabe < 0) {
                    selectedBabe = frontImages.length - 1;
                }
                // Left mirrors right: targets move one step right, and a value past 150 wraps to
                // -75.
                for (int i = 0; i < slideTargets.length; i++) {
                    slideCurrent[i] = slideTargets[i];
                    slideTargets[i] += slideStep;
                    if (slideTargets[i] > 2 * slideStep) {
                        slideTargets[i] = -slideStep;
                    }
                }
                refreshPortrait(babeMenu);

                Thread.yield();

            }

            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                goMenu();
            }

            // The shown babe becomes the player's choice, and the name-entry screen opens on the
            // top color row.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight)) {
                colorSelectMode = topColorMode;
                babeIndex = selectedBabe;
                playerName = SaveStore.getString("name");
                if (playerName == null) {
                    playerName = "PLAYER";
                }
                state = stateNameEntry;

            }

        } else if (state == stateOptions) {

            // Left or right flips the highlighted option and rewrites all three settings as 1 or 0
            // in the save store. SaveStore.persist is called for them only when leaving the
            // screen.
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft) || PowerBabe.contains(keyCode, PowerBabe.keyRight)) {

                PowerBabe.soundFlags[optionIndex] = !PowerBabe.soundFlags[optionIndex];
                if (PowerBabe.soundFlags[soundOption]) {
                    SaveStore.put("sound", 1);
                } else {
                    SaveStore.put("sound", 0);
                }
                if (PowerBabe.soundFlags[vibrationOption]) {
                    SaveStore.put("vibra", 1);
                } else {
                    SaveStore.put("vibra", 0);
                }
                if (PowerBabe.soundFlags[popupOption]) {
                    SaveStore.put("popup", 1);
                } else {
                    SaveStore.put("popup", 0);
                }

                // Switching sound starts or stops the music at once, and switching vibration on
                // gives a 200 ms test pulse.
                if (optionIndex == soundOption) {
                    if (!PowerBabe.soundFlags[optionIndex]) {
                        PowerBabe.stage.stop();
                    } else {
                        PowerBabe.stage.play(0);
                    }
                }

                if (optionIndex == vibrationOption) {
                    if (PowerBabe.soundFlags[optionIndex]) {
                        ScreenHelper.vibrate(200);
                    }
                }

            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyUp)) {
                if (optionIndex > 0) {
                    optionIndex--;
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyDown)) {
                if (optionIndex < PowerBabe.soundFlags.length - 1) {
                    optionIndex++;
                }
            }
            // Leaving the screen persists the three settings before returning to the menu.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {

                SaveStore.persist("sound");
                SaveStore.persist("vibra");
                SaveStore.persist("popup");

                goMenu();
            }
        } else if (state == stateNameEntry) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
                if (colorSelectMode == nameEditMode) {

                    nameTargetX += charWidth;
                    alphabetIndex--;
                    if (alphabetIndex < 0) {
                        alphabetIndex = alphabet.length - 1;
                    }

                }
                if (colorSelectMode == pantsColorMode) {
                    if (pantsColorIndex > 0) {
                        pantsColorIndex--;
                    }

                }
                if (colorSelectMode == topColorMode) {
                    if (bodyColorIndex > 0) {
                        bodyColorIndex--;
                    }
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
                if (colorSelectMode == nameEditMode) {

                    nameTargetX -= charWidth;
                    alphabetIndex++;
                    alphabetIndex %= alphabet.length;

                }
                if (colorSelectMode == pantsColorMode) {
                    if (pantsColorIndex < 4) {
                        pantsColorIndex++;
                    }

                }
                if (colorSelectMode == topColorMode) {
                    if (bodyColorIndex < 4) {
                        bodyColorIndex++;
                    }
                }
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyUp)) {
                if (colorSelectMode > 0) {
                    colorSelectMode--;
                }
            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyDown)) {
                if (colorSelectMode < 2) {
                    colorSelectMode++;
                }
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keyFire)) {
                if (colorSelectMode == nameEditMode) {
                    // In the name row, fire appends the letter under the cursor while the name has
                    // fewer than 8 characters; on the last strip entry it deletes the final
                    // character instead. "PLAYER" plus fire on A gives "PLAYERA", and at 8
                    // characters only deleting works.
                    if (playerName.length() < 8) {
                        if (alphabetIndex < alphabet.length - 1) {
                            playerName = playerName + alphabet[alphabetIndex];
                        }
                    }
                    if (alphabetIndex == alphabet.length - 1) {
                        if (playerName.length() > 0) {

                            playerName = playerName.substring(0, playerName.length() - 1);
                        }
                    }
                }
            }

            // Back stores the name and returns to the babe carousel, reloading the babe portraits.
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {
                SaveStore.put("name", playerName);
                SaveStore.persist("name");

                resetSlide();

                selectedBabe = 0;
                setCharacters();
                refreshPortrait(babeMenu);
                state = stateChooseBabe;
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight)) {
                // Next passes the babe and both color choices to ScreenHelper.applyColors, stores
                // the name, and opens the boy carousel with the boy types loaded into the portrait
                // slots.
                ScreenHelper.applyColors(babeIndex, bodyColorIndex, pantsColorIndex);
                resetSlide();

                selectedBabe = 0;

                SaveStore.put("name", playerName);
                SaveStore.persist("name");
                setBoyCharacters();
                refreshPortrait(boyMenu);
                state = stateChooseBoy;
            }
        } else if (state == stateChooseBoy) {
            if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
                selectedBabe++;
                if (selectedBabe > frontImages.length - 1) {
                    selectedBabe = 0;
                }

                for (int i = 0; i < slideTargets.length; i++) {
                    slideCurrent[i] = slideTargets[i];
                    slideTargets[i] -= slideStep;
                    if (slideTargets[i] < -slideStep) {
                        slideTargets[i] = 2 * slideStep;
                    }
                }
                refreshPortrait(boyMenu);

            }
            if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
                selectedBabe--;
                if (selectedBabe < 0) {
                    selectedBabe = frontImages.length - 1;
                }
                for (int i = 0; i < slideTargets.length; i++) {
                    slideCurrent[i] = slideTargets[i];
                    slideTargets[i] += slideStep;
                    if (slideTargets[i] > 2 * slideStep) {
                        slideTargets[i] = -slideStep;
                    }
                }
                refreshPortrait(boyMenu);

            }
            if (PowerBabe.contains(keyCode, PowerBabe.keySoftLeft)) {

                resetSlide();

                // Going back restores selectedBabe to the chosen babe, because the name-entry
                // screen indexes palettes and previews by it.
                selectedBabe = babeIndex;
                state = stateNameEntry;
            }

            if (PowerBabe.contains(keyCode, PowerBabe.keySoftRight)) {
                // A boy can start a game when his position is below the saved lockpoint or locking
                // is off; with lockpoint 1, only position 0 is allowed.
                if ((SaveStore.getInt("lockpoint") > selectedBabe) || !lockingOn) {
                    // The actual start happens on the next update, which sees startGameFlag while
                    // stateLoading is on screen.
                    loadFlag = 0;
                    boyIndex = selectedBabe;

                    state = stateLoading;
                    startGameFlag = true;
                }
            }

        }

    }

    /**
     * Loads babe types 0–3 into the four portrait slots: babe, rival, boy and friend, in that
     * order. The four Character objects are created on first use; after that, their sprites are
     * reloaded and their neutral expression and pose restored.
     */
    private void setCharacters() {
        if (babe == null) {
            babe = new Character(true, 0, "milla", Character.babeStart[0][0], Character.babeStart[0][1]);
            rival = new Character(true, 1, "anna", Character.babeStart[0][0], Character.babeStart[0][1]);
            boy = new Character(true, 2, "kitty", Character.babeStart[0][0], Character.babeStart[0][1]);
            friend = new Character(true, 3, "rose", Character.babeStart[0][0], Character.babeStart[0][1]);

        } else {
            babe.type = 0;
            rival.type = 1;
            boy.type = 2;
            friend.type = 3;
            babe.name = "milla";
            rival.name = "anna";
            boy.name = "kitty";
            friend.name = "rose";
            babe.reloadSprites();
            rival.reloadSprites();
            boy.reloadSprites();
            friend.reloadSprites();

            babe.expression = babe.neutralExpression;
            rival.expression = rival.neutralExpression;
            boy.expression = boy.neutralExpression;
            friend.expression = friend.neutralExpression;
            babe.pose = babe.neutralPose;
            rival.pose = rival.neutralPose;
            boy.pose = boy.neutralPose;
            friend.pose = friend.neutralPose;

        }

    }

    /**
     * Loads boy types 7 down to 4 into the same four slots, matching the boy carousel, where
     * position 0 is type 7. Only type, name and sprites change; expression and pose are left as
     * they were.
     */
    private void setBoyCharacters() {
        babe.type = 7;
        rival.type = 6;
        boy.type = 5;
        friend.type = 4;
        babe.name = "joe";
        rival.name = "peter";
        boy.name = "robert";
        friend.name = "tbear";

        babe.reloadSprites();
        rival.reloadSprites();
        boy.reloadSprites();
        friend.reloadSprites();

    }

    /**
     * Skips the rest of the intro. It clears what babe and her two friends are doing, places them
     * at the meeting point with the friends 16 units to either side, and drops straight into free
     * play. textY is set along with textTargetY, so the panel vanishes at once rather than easing
     * away.
     */
    private void resetRound() {

        for (int i = 0; i < 3; i++) {
            Character character = null;
            if (i == 0) {
                character = babe;
            }
            if (i == 1) {
                character = friend;
            }

            if (i == 2) {
                character = friend2;
            }

            character.action = -1;

            character.animating = false;
            character.moveQueue.removeAllElements();
            character.moveQueue.ensureCapacity(50);

            character.walkTarget = null;

            character.posY = Character.meetPoint[0][1];
        }

        babe.posX = Character.meetPoint[0][0];
        friend.posX = Character.meetPoint[0][0] + 16;
        friend2.posX = Character.meetPoint[0][0] - 16;

        phase = phaseIdle;

        state = statePlay;

        textTargetY = PowerBabe.screenHeight + 5;
        textY = PowerBabe.screenHeight + 5;
        sceneLayer.view.height = textY;

        scrolling = false;
        scrollStartFrame = -1;
    }

    /**
     * Builds the instructions text with "<IMG ...>" marker lines. Each marker has a newline on
     * both sides, so wrapText gives it a line of its own, which paintInstructions replaces with a
     * mood icon.
     */
    private void showInstructions() {
        String tmp = Strings.get("MenuInstructionsText")
                + "\n<IMG HAPPY>\n" + Strings.get("InstHappy")
                + "\n<IMG CONTENT>\n" + Strings.get("InstContent")
                + "\n<IMG BORED>\n" + Strings.get("InstBored")
                + "\n<IMG ANNOYED>\n" + Strings.get("InstAnnoyed")
                + "\n<IMG FLIRTING>\n" + Strings.get("InstFlirting")
                + "\n<IMG MAD>\n" + Strings.get("InstMad")
                + "\n<IMG LEAVING>\n" + Strings.get("InstLeaving")
                + "\n\n" + Strings.get("InstTopBar");

        wrapText(tmp, PowerBabe.getPlainMediumFont(), textRect);

        state = stateInstructions;
    }

    /**
     * Wraps a message into the text panel and sends the panel up to its shown position. In free
     * play, a message longer than two characters also makes activeActor react and vibrates the
     * device, so activeActor must be set; shorter messages such as "" only clear the text.
     */
    public void showMessage(String message) {

        textScrollX = 0;
        if (phase == phaseIdle) {
            if (message.length() > 2) {
                activeActor.react();
                ScreenHelper.vibrate(200);
            }
        }
        // The opening line, the review, and the round and lost screens show no portrait, so they
        // wrap to the full-width menuRect; everything else wraps beside the portrait.
        if (phase == phaseIntro1 || phase == phaseReview || state == stateRound || state == stateLost) {
            wrapText(message, PowerBabe.getPlainMediumFont(), menuRect);
        } else {
            wrapText(message, PowerBabe.getPlainMediumFont(), dialogueRect);
        }
        // For example, with a 208-pixel screen, bottomMargin 50 and a 14-pixel font, the panel top
        // settles at 208 - 74 = 134.
        textTargetY = PowerBabe.screenHeight
                - (bottomMargin + PowerBabe.getPlainMediumFont().getHeight() + 10);
    }

    /**
     * Shows the carousel entry under selectedBabe. It attaches that type's sprite set to the
     * matching slot character, makes that character the speaker, and wraps its description. On the
     * boy menu, a locked entry gets the locked text and skips the description, so that text stays.
     */
    private void refreshPortrait(int menuId) {
        activeActor = babe;

        if (menuId == babeMenu) {

            // Babe positions map straight to slots: 0 to babe, 1 to rival, 2 to boy, 3 to friend.
            if (selectedBabe == 3) {
                setCharacterSlot(3, friend);

                wrapText(Strings.get("AboutRose"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }

            if (selectedBabe == 0) {
                setCharacterSlot(0, babe);

                wrapText(Strings.get("AboutMilla"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }

            if (selectedBabe == 1) {
                setCharacterSlot(1, rival);

                wrapText(Strings.get("AboutAnna"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }

            if (selectedBabe == 2) {
                setCharacterSlot(2, boy);

                wrapText(Strings.get("AboutKitty"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }

        } else {
            boolean locked = false;

            // An entry is locked when its position is not below the saved lockpoint; with
            // lockpoint 2, positions 2 and 3 are locked.
            if (SaveStore.getInt("lockpoint") <= selectedBabe) {
                wrapText(Strings.get("Locked"), PowerBabe.getPlainMediumFont(), dialogueRect);

                locked = true;
            }

            if (selectedBabe == 0) {
                setCharacterSlot(7, babe);

                if (!locked) {
                    wrapText(
                            Strings.get("AboutJoe") + "\n"
                                    + replaceText(Strings.get("HotIcon"), "%name%", "Joe"),
                            PowerBabe.getPlainMediumFont(), dialogueRect);
                }

            }

            if (selectedBabe == 1) {
                setCharacterSlot(6, rival);
                if (!locked) {
                    wrapText(Strings.get("AboutPeter") + "\n"
                            + replaceText(Strings.get("HotIcon"), "%name%", "Peter"),
                            PowerBabe.getPlainMediumFont(), dialogueRect);
                }
            }

            if (selectedBabe == 2) {
                setCharacterSlot(5, boy);

                if (!locked) {
                    wrapText(Strings.get("AboutRobert") + "\n"
                            + replaceText(Strings.get("HotIcon"), "%name%", "Robert"),
                            PowerBabe.getPlainMediumFont(), dialogueRect);
                }
            }

            if (selectedBabe == 3) {
                setCharacterSlot(4, friend);

                if (!locked) {

                    wrapText(Strings.get("AboutT-Bear") + "\n"
                            + replaceText(Strings.get("HotIcon"), "%name%", "T-Bear"),
                            PowerBabe.getPlainMediumFont(), dialogueRect);
                }
            }
        }
    }

    /**
     * Replaces the first occurrence of placeholder with value: "Hi %name%!" with "Joe" gives "Hi
     * Joe!". The placeholder must be present, since indexOf returning -1 would make the substring
     * calls throw.
     */
    private String replaceText(String text, String placeholder, String value) {
        String after = text.substring(text.indexOf(placeholder) + placeholder.length(), text.length());
        String before = text.substring(0, text.indexOf(placeholder));

        return before + value + after;

    }

    /**
     * Points the character at the shared sprite set of the given type and makes it the speaker.
     */
    private void setCharacterSlot(int dataIndex, Character character) {
        character.bodySprite = bodySprites[dataIndex];
        character.pantsSprite = pantsSprites[dataIndex];
        character.topSprite = topSprites[dataIndex];
        activeActor = character;
    }

    /**
     * Greedy word wrap of input into lines no wider than rect[2]. Words split on spaces and
     * newlines, and each newline becomes a token that forces a new line. A word joins the current
     * line while line plus word plus a space stays narrower than the width; otherwise it starts
     * the next line, even if it alone is wider. The call also makes rect the scroll area, resets
     * the scroll and sets textHeight.
     */
    private void wrapText(String input, Font font, int[] rect) {
        // paint skips drawing while this is set, because the lines array is cleared and refilled
        // below.
        loadingFlag = true;
        textArea = rect;
        textScrollOffset = 0;

        int wordNum = 0;
        int lineNum = 0;
        String temp = "";

        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        for (int i = 0; i < words.length; i++) {
            words[i] = null;
        }

        for (int i = 0; i < input.length(); i++) {
            if (input.charAt(i) != ' ' && input.charAt(i) != '\n') {
                temp += input.charAt(i);
            } else {
                // Consecutive separators produce empty words, which are kept and add an extra
                // space to the line.
                words[wordNum] = temp;
                temp = "";
                wordNum++;

                if (input.charAt(i) == '\n') {
                    words[wordNum] = "\n";
                    wordNum++;
                }
            }
        }

        // The last word has no separator after it, so it is stored after the loop. More than 510
        // words or 170 lines would run past the arrays and throw.
        words[wordNum] = temp;
        for (int i = 0; i <= wordNum; i++) {

            if (lines[lineNum] == null) {
                lines[lineNum] = "";
            }
            if (words[i].equals("\n")) {
                lineNum++;
                if (lines[lineNum] == null) {
                    lines[lineNum] = "";
                }
            } else if (font
                    .stringWidth(lines[lineNum] + words[i] + " ")
                    < textArea[2]) {

                lines[lineNum] += words[i] + " ";
            } else {
                lineNum++;
                if (lines[lineNum] == null) {
                    lines[lineNum] = "";
                }

                lines[lineNum] += words[i] + " ";
            }
        }

        lineIndex = lineNum;
        // For example, three lines in a 12-pixel font give a textHeight of 36.
        textHeight = (lineIndex + 1) * font.getHeight();

        for (int i = 0; i < words.length; i++) {
            words[i] = null;
        }

        loadingFlag = false;
    }

    /**
     * Clears the held-direction flag for a released key, ending walking or text scrolling in that
     * direction.
     */
    public void releaseKey(int keyCode) {
        if (PowerBabe.contains(keyCode, PowerBabe.keyLeft)) {
            buttonsDown[buttonLeft] = false;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyRight)) {
            buttonsDown[buttonRight] = false;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyUp)) {
            buttonsDown[buttonUp] = false;
        }
        if (PowerBabe.contains(keyCode, PowerBabe.keyDown)) {
            buttonsDown[buttonDown] = false;
        }
    }

    /**
     * Draws the move menu for targetActor next to (x, y). It shows a header with the target's
     * name, the list of its moves clipped to boxSize and scrolled by textScrollY, the highlighted
     * row with its sliding label, and two arrow sprites below. It also refreshes dialogueOptions,
     * so the key handler always works on the list drawn last.
     */
    public void paintScene(Graphics g, int x, int y) {
        g.setFont(PowerBabe.getPlainMediumFont());

        dialogueOptions = targetActor.getMoves();

        // Moves the box left to keep it on screen. On a 176-pixel screen with x at 150, the right
        // edge 150 - 5 + 60 = 205 is 29 pixels too far, so x becomes 121.
        if (x - 5 + boxSize[0] + 10 > PowerBabe.screenWidth) {
            x -= (x - 5 + boxSize[0] + 10) - PowerBabe.screenWidth;
        }

        g.setColor(16775142);
        g.fillRect(x - 5, y - 2,
                boxSize[0] + 10, boxSize[1] + 4 + arrowSprite.height);

        g.setColor(14865322);
        g.fillRect(x + 2 - 5, y,
                boxSize[0] - 4 + 10, g.getFont().getHeight());

        g.setColor(10127976);
        g.setFont(PowerBabe.getBoldMediumFont());
        g.drawString(targetActor.displayName, x, y, 0);

        g.setClip(x, y + g.getFont().getHeight(), boxSize[0],
                boxSize[1]);

        g.setFont(PowerBabe.getPlainMediumFont());

        for (int i = 0; i < dialogueOptions.length; i++) {
            g.setColor(10127976);
            g.setClip(x - 5, y - 5, boxSize[0] + 10,
                    boxSize[1] + 10);
            // The highlight bar is drawn under a clip that excludes the header; then the label is
            // clipped to the list width, so a sliding label is cut at the box edge.
            if (i == dialogueIndex) {
                g.setClip(x - 5, y + g.getFont().getHeight(),
                        boxSize[0] + 10,
                        boxSize[1] - g.getFont().getHeight());
                g.setColor(15918010);
                g.fillRect(x + 2 - 5,
                        y + (1 + i) * g.getFont().getHeight() - 1 - textScrollY,
                        boxSize[0] - 4 + 10, g.getFont().getHeight() + 1);
                drawScrollBack(g, i);

                g.setClip(x, y + g.getFont().getHeight(),
                        boxSize[0],
                        boxSize[1] - g.getFont().getHeight());
                g.setColor(10127976);
                // The cancel entry uses a different color from the moves.
                if (dialogueOptions[i] == Character.moveCancel) {
                    g.setColor(12334954);
                }
                g.drawString(moveLabels[dialogueOptions[i]],
                        x - textScrollX,
                        y + (1 + i) * g.getFont().getHeight() - textScrollY, 0);

            } else {
                g.setClip(x, y + g.getFont().getHeight(),
                        boxSize[0],
                        boxSize[1] - g.getFont().getHeight());

                if (dialogueOptions[i] == Character.moveCancel) {
                    g.setColor(12334954);
                }
                g.drawString(moveLabels[dialogueOptions[i]],
                        x,
                        y + (1 + i) * g.getFont().getHeight() - textScrollY, 0);

            }
        }

        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        // Transforms 7 and 4 draw the same arrow sprite in two orientations for the pair below the
        // box.
        arrowSprite.transform = 7;

        arrowSprite.setPosition(x + 3 + boxSize[0] - arrowSprite.width * 3,
                y + boxSize[1] + 3 - 5);
        arrowSprite.paint(g);

        arrowSprite.transform = 4;
        arrowSprite.setPosition(x + 3 + boxSize[0] - arrowSprite.width * 2,
                y + boxSize[1] + 3);
        arrowSprite.paint(g);

    }

    // Scrolls the selected move label back and forth when it is wider than the box
    private void drawScrollBack(Graphics g, int i) {
        // The label moves one pixel per paint until its end is visible, rests for 10 frames, jumps
        // back to the start, rests another 10 frames, then slides again. Labels that fit never
        // move, and nothing moves while paused.
        if (paused) {
            return;
        }

        if (g.getFont().stringWidth(moveLabels[dialogueOptions[i]])
                > boxSize[0]) {
            if (scrolling == false) {
                textScrollX++;
                if (textScrollX > g.getFont()
                        .stringWidth(moveLabels[dialogueOptions[i]])
                                - boxSize[0]) {
                    scrolling = true;
                    scrollStartFrame = frameCounter;
                }

            } else {
                if (frameCounter - scrollStartFrame > 10) {
                    if (textScrollX != 0) {
                        textScrollX = 0;
                        scrollStartFrame = frameCounter;
                    } else {
                        scrolling = false;
                    }
                }

            }
        }
    }

    /**
     * Draws the main menu: background and particles, the crowd sprite resting on the menu bar with
     * the logo above it when loaded, then the current entry centered in the bar between two
     * arrows.
     */
    public void paintMainMenu(Graphics g) {
        paintBackground(g);
        g.setFont(PowerBabe.getBoldSmallFont());
        int margin2 = 4;
        // The bar is one bold small line plus 2 * 4 pixels tall and ends 10 pixels above the
        // bottom of the screen.
        int y = PowerBabe.screenHeight - 10 - g.getFont().getHeight() - 2 * margin2;
        if (crowdSprite != null) {
            crowdSprite.setPosition(PowerBabe.screenWidth / 2 - crowdSprite.width / 2,
                    y - crowdSprite.height);
            crowdSprite.paint(g);
            if (PowerBabe.logoImage != null) {
                g.drawImage(PowerBabe.logoImage,
                        PowerBabe.screenWidth / 2
                                - PowerBabe.logoImage.getWidth() / 2,
                        crowdSprite.y - 10
                                - PowerBabe.logoImage.getHeight(),
                        0);
            }
        }

        drawMenuBar(g, y, margin2);

        g.setColor(10127976);
        drawCenteredText(g, menuLabels[mainMenuIndex], y + margin2);

        arrowSprite.setPosition(20, y + margin2
                + g.getFont().getHeight() / 2 - arrowSprite.height / 2);
        arrowSprite.transform = 0;
        arrowSprite.paint(g);

        arrowSprite.setPosition(PowerBabe.screenWidth - 20 - arrowSprite.width,
                y + margin2
                        + g.getFont().getHeight() / 2 - arrowSprite.height / 2);
        arrowSprite.transform = 2;
        arrowSprite.paint(g);
    }

    /**
     * Fills a bar one font line plus 2 * margin2 tall at y, using the current font's height, and
     * edges it with two-pixel lines at top and bottom.
     */
    private void drawMenuBar(Graphics g, int y, int margin2) {
        g.setColor(15918010);
        g.fillRect(0, y, PowerBabe.screenWidth,
                g.getFont().getHeight() + 2 * margin2);
        g.setColor(16775142);
        g.drawLine(0, y, PowerBabe.screenWidth, y);
        g.drawLine(0, y + 1, PowerBabe.screenWidth,
                y + 1);
        g.drawLine(0, y
                + g.getFont().getHeight() + 2 * margin2, PowerBabe.screenWidth,
                y
                        + g.getFont().getHeight() + 2 * margin2);
        g.drawLine(0, y
                + g.getFont().getHeight() + 2 * margin2 - 1,
                PowerBabe.screenWidth,
                y
                        + g.getFont().getHeight() + 2 * margin2 - 1);
    }

    /**
     * Clears the screen to the background color; particles are added only on the main menu.
     */
    private void paintBackground(Graphics g) {
        g.setColor(15153275);
        g.fillRect(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        if (state == stateMain) {
            paintParticles(g);
        }

    }

    /**
     * Centers text that fits the screen width. Wider text becomes a marquee: it is drawn twice
     * back to back and shifted one pixel per call, wrapping once it has moved the width of the
     * text plus a space. scrollPixel is shared, so two wide texts on one screen advance it twice
     * per frame.
     */
    public void drawCenteredText(Graphics g, String text, int startY) {
        if (g.getFont().stringWidth(text) < PowerBabe.screenWidth) {
            g.drawString(text, PowerBabe.screenWidth / 2
                    - g.getFont().stringWidth(text) / 2, startY, 0);
        } else {

            String tmp = text + " ";

            g.drawString(tmp, -scrollPixel, startY, 0);
            g.drawString(tmp, -scrollPixel + g.getFont().stringWidth(tmp), startY, 0);

            scrollPixel++;
            scrollPixel %= g.getFont().stringWidth(tmp);

        }
    }

    /**
     * Draws a titled panel with the wrapped lines inside textRect, shifted by textScrollOffset and
     * stopping at the first empty slot, then the arrow pair at the lower right.
     */
    public void drawTextPanel(Graphics g, String title) {
        drawTitledPanel(g, title, true);

        g.setFont(PowerBabe.getPlainMediumFont());
        g.setClip(textRect[0] - margin,
                textRect[1], textRect[2] + margin * 2, textRect[3]);
        for (int i = 0; i < lines.length && lines[i] != null; i++) {

            g.drawString(lines[i], textRect[0],
                    textRect[1] + i * g.getFont().getHeight()
                            + textScrollOffset,
                    0);

        }

        drawPortraitFrame(0, g, textRect);
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }

    /**
     * Fills the panel area around textRect, with margin on every side, and draws the title bar
     * above it. alignBottom only picks the bold small font over the bold medium one; both branches
     * use the same position formula.
     */
    private void drawTitledPanel(Graphics g, String title, boolean alignBottom) {
        g.setColor(16775142);
        g.fillRect(textRect[0] - margin, textRect[1] - margin,
                textRect[2] + margin * 2, textRect[3] + 2 * margin);

        drawMenuBar(g, textRect[1] - g.getFont().getHeight() - 9 - margin,
                4);
        g.setColor(10127976);

        if (alignBottom) {
            g.setFont(PowerBabe.getBoldSmallFont());
            drawCenteredText(g, title,
                    textRect[1] - g.getFont().getHeight() - 4 - margin);
        } else {
            g.setFont(PowerBabe.getBoldMediumFont());
            drawCenteredText(g, title,
                    textRect[1] - g.getFont().getHeight() - 4 - margin);
        }

    }

    /**
     * Draws the main menu with the loading bar over its menu bar, filled to loadFlag out of
     * loadProgress. Without the logo, the clip leaves the top 70 pixels unpainted.
     */
    public void loadingScreen(Graphics g) {
        if (PowerBabe.logoImage == null) {
            g.setClip(0, 70, PowerBabe.screenWidth,
                    PowerBabe.screenHeight - 70);
        }
        paintMainMenu(g);

        int margin2 = 4;
        int y = PowerBabe.screenHeight - 10 - g.getFont().getHeight() - 2 * margin2;
        drawMenuBar(g, y, margin2);

        g.setColor(10127976);
        drawBar(g, (PowerBabe.screenWidth - 122) / 2,
                y + margin2 + 3, 122, 9, loadFlag, loadProgress);
    }

    /**
     * Draws the instructions with mood icons. A marker line sets the icon frame and takes the
     * icon's height instead of a text line, and a text line takes one font line. Rows outside the
     * visible area are skipped but still counted, so scrolling stays correct.
     */
    public void paintInstructions(Graphics g) {
        paintBackground(g);
        drawTitledPanel(g, Strings.get("MenuInstructions"), true);

        int count = 0;

        g.setFont(PowerBabe.getPlainMediumFont());
        g.setClip(textRect[0], textRect[1],
                textRect[2], textRect[3]);
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] != null) {
                if (lines[i].startsWith("<IMG HAPPY>")) {
                    moodIcons.setFrame(4);
                } else if (lines[i].startsWith("<IMG CONTENT>")) {
                    moodIcons.setFrame(2);
                } else if (lines[i].startsWith("<IMG BORED>")) {
                    moodIcons.setFrame(1);
                } else if (lines[i].startsWith("<IMG ANNOYED>")) {
                    moodIcons.setFrame(0);
                } else if (lines[i].startsWith("<IMG FLIRTING>")) {
                    moodIcons.setFrame(3);
                } else if (lines[i].startsWith("<IMG MAD>")) {
                    moodIcons.setFrame(6);
                } else if (lines[i].startsWith("<IMG LEAVING>")) {
                    moodIcons.setFrame(5);
                } else {
                    if (textRect[1] + count + textScrollOffset > textRect[1] - g.getFont().getHeight()
                            && textRect[1] + count
                                    + textScrollOffset < textRect[1] + textRect[3]) {
                        g.drawString(lines[i], textRect[0],
                                textRect[1] + count + textScrollOffset, 0);
                    }

                    count += g.getFont().getHeight();
                }

                // Every line starting with "<", except one excluded marker, is treated as an icon
                // row and advances by the icon height, using the frame the chain above set.
                if (lines[i].startsWith("<")
                        && !lines[i].startsWith("<IMG ING-BAR>")) {
                    if (textRect[1] + count + textScrollOffset > textRect[1] - moodIcons.height
                            && textRect[1] + count
                                    + textScrollOffset < textRect[1] + textRect[3]) {
                        moodIcons.setPosition(PowerBabe.screenWidth / 2 - moodIcons.width / 2,
                                textRect[1] + count + textScrollOffset);
                        moodIcons.paint(g);

                    }
                    count += moodIcons.height;
                }
            }
        }

        drawPortraitFrame(0, g, textRect);
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(),
                PowerBabe.screenWidth, g.getFont().getHeight());

        // The left soft key reads as start when the instructions came from the round review, since
        // it then returns to play.
        if (instructionsFlag) {
            drawSoftKey(g, Strings.get("MenuStart"), 0);
        } else {
            drawSoftKey(g, Strings.get("Back"), 0);
        }

    }

    /**
     * Draws the wrapped about text in a titled panel with a back key.
     */
    public void paintAbout(Graphics g) {
        paintBackground(g);
        drawTextPanel(g, Strings.get("MenuAbout"));
        drawSoftKey(g, Strings.get("Back"), 0);

    }

    /**
     * Lists the player's stored status, with labels on the left and values right-aligned, on
     * bold-font rows 1, 3, 5 and 7. Then it draws the request popup or the soft keys.
     */
    public void paintStatus(Graphics g) {
        paintBackground(g);

        drawTitledPanel(g, Strings.get("MenuStatus"), true);

        g.setColor(10127976);

        g.setFont(PowerBabe.getBoldMediumFont());

        g.drawString(Strings.get("LastUpdate"),
                textRect[0],
                textRect[1]
                        + 1 * g.getFont().getHeight(),
                0);

        g.drawString(Strings.get("Name"), textRect[0],
                textRect[1] + 3 * g.getFont().getHeight(), 0);
        g.drawString(Strings.get("Score"),
                textRect[0],
                textRect[1] + 5
                        * g.getFont().getHeight(),
                0);
        g.drawString(Strings.get("Rank"),
                textRect[0],
                textRect[1] + 7
                        * g.getFont().getHeight(),
                0);

        g.setFont(PowerBabe.getPlainMediumFont());
        g.drawString(SaveStore.getString("lastupdate"),
                textRect[0]
                        + textRect[2]
                        - g.getFont().stringWidth(SaveStore.getString("lastupdate")),
                textRect[1] + 1
                        * g.getFont().getHeight(),
                0);
        g.drawString(SaveStore.getString("name"),
                textRect[0] + textRect[2]
                        - g.getFont().stringWidth(SaveStore.getString("name")),
                textRect[1] + 3
                        * g.getFont().getHeight(),
                0);
        g.drawString(SaveStore.getString("score"),
                textRect[0] + textRect[2]
                        - g.getFont().stringWidth(SaveStore.getString("score")),
                textRect[1] + 5
                        * g.getFont().getHeight(),
                0);
        g.drawString(
                "" + SaveStore.getInt("lastrank"),
                textRect[0]
                        + textRect[2]
                        - g
                                .getFont()
                                .stringWidth(
                                        "" + SaveStore.getInt("lastrank")),
                textRect[1] + 7
                        * g.getFont().getHeight(),
                0);

        paintHttpStatus(g);

    }

    /**
     * Overlays the paused caption and the two pause soft keys, resume on the right and exit on the
     * left, as handled in handleKeyPress.
     */
    public void paintPaused(Graphics g) {
        g.setColor(16777215);
        g.setFont(PowerBabe.getBoldSmallFont());

        drawCenteredText(g, Strings.get("Paused"),
                PowerBabe.screenHeight / 2 - g.getFont().getHeight() / 2);

        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(),
                PowerBabe.screenWidth, g.getFont().getHeight());

        drawSoftKey(g, Strings.get("PauseBack"), 2);
        drawSoftKey(g, Strings.get("PauseExit"), 0);

    }

    /**
     * Draws the name-entry screen: two color rows for the chosen babe, a preview with both color
     * choices, the wrapping letter strip with its cursor, and the name so far.
     */
    public void paintModifyBabe(Graphics g) {
        // listY is the top of the letter strip, and listH its height: one font line plus 16
        // pixels.
        int listY = textRect[1] + 100 - margin;
        int listH = PowerBabe.getPlainMediumFont().getHeight() + 16;

        paintBackground(g);
        drawTitledPanel(g, Strings.get("MenuModifyBabe"), false);

        g.setColor(8994378);
        g.fillRect(0, textRect[1]
                - margin, PowerBabe.screenWidth, 74);

        int hy = 5;

        g.setFont(PowerBabe.getPlainMediumFont());
        g.setColor(16775142);
        g.drawString(Strings.get("TopColor"), menuRect[0], textRect[1]
                + topBarY, 0);
        g.drawString(Strings.get("PantsColor"), menuRect[0], textRect[1]
                + topBarY + 18 + g.getFont().getHeight()
                + hy, 0);

        // Palette entries are stored as separate R, G, B bytes
        int topRow = 27;
        int bottomRow = 33;
        // One swatch per color choice 0–4, taken from the chosen babe's palettes.
        int[] topColor = {
            (ScreenHelper.topPalettes[selectedBabe][0][topRow + 2]
                    + (ScreenHelper.topPalettes[selectedBabe][0][topRow + 1] << 8)
                    + (ScreenHelper.topPalettes[selectedBabe][0][topRow] << 16)),
            (ScreenHelper.topPalettes[selectedBabe][1][topRow + 2]
                    + (ScreenHelper.topPalettes[selectedBabe][1][topRow + 1] << 8)
                    + (ScreenHelper.topPalettes[selectedBabe][1][topRow] << 16)),
            (ScreenHelper.topPalettes[selectedBabe][2][topRow + 2]
                    + (ScreenHelper.topPalettes[selectedBabe][2][topRow + 1] << 8)
                    + (ScreenHelper.topPalettes[selectedBabe][2][topRow] << 16)),
            (ScreenHelper.topPalettes[selectedBabe][3][topRow + 2]
                    + (ScreenHelper.topPalettes[selectedBabe][3][topRow + 1] << 8)
                    + (ScreenHelper.topPalettes[selectedBabe][3][topRow] << 16)),
            (ScreenHelper.topPalettes[selectedBabe][4][topRow + 2]
                    + (ScreenHelper.topPalettes[selectedBabe][4][topRow + 1] << 8)
                    + (ScreenHelper.topPalettes[selectedBabe][4][topRow] << 16))
        };

        int[] bottomColor = {
            (ScreenHelper.pantsPalettes[selectedBabe][0][bottomRow + 2]
                    + (ScreenHelper.pantsPalettes[selectedBabe][0][bottomRow + 1] << 8)
                    + (ScreenHelper.pantsPalettes[selectedBabe][0][bottomRow] << 16)),
            (ScreenHelper.pantsPalettes[selectedBabe][1][bottomRow + 2]
                    + (ScreenHelper.pantsPalettes[selectedBabe][1][bottomRow + 1] << 8)
                    + (ScreenHelper.pantsPalettes[selectedBabe][1][bottomRow] << 16)),
            (ScreenHelper.pantsPalettes[selectedBabe][2][bottomRow + 2]
                    + (ScreenHelper.pantsPalettes[selectedBabe][2][bottomRow + 1] << 8)
                    + (ScreenHelper.pantsPalettes[selectedBabe][2][bottomRow] << 16)),
            (ScreenHelper.pantsPalettes[selectedBabe][3][bottomRow + 2]
                    + (ScreenHelper.pantsPalettes[selectedBabe][3][bottomRow + 1] << 8)
                    + (ScreenHelper.pantsPalettes[selectedBabe][3][bottomRow] << 16)),
            (ScreenHelper.pantsPalettes[selectedBabe][4][bottomRow + 2]
                    + (ScreenHelper.pantsPalettes[selectedBabe][4][bottomRow + 1] << 8)
                    + (ScreenHelper.pantsPalettes[selectedBabe][4][bottomRow] << 16))
        };

        drawColorPicker(g, menuRect[0],
                textRect[1] + topBarY
                        + g.getFont().getHeight(),
                topColor, topColorMode);
        drawColorPicker(g, menuRect[0], textRect[1] + topBarY + 18
                + g.getFont().getHeight() * 2 + hy,
                bottomColor, pantsColorMode);

        // The arrows mark the color row that left and right currently change.
        if (colorSelectMode == topColorMode) {
            arrowSprite.setPosition(menuRect[0] - 10,
                    textRect[1] + topBarY + g.getFont().getHeight() + 4);
            arrowSprite.transform = 2;
            arrowSprite.paint(g);

            arrowSprite.setPosition(menuRect[0] + 86 - arrowSprite.width,
                    textRect[1] + topBarY + g.getFont().getHeight() + 4);
            arrowSprite.transform = 0;
            arrowSprite.paint(g);

        }

        if (colorSelectMode == pantsColorMode) {
            arrowSprite.setPosition(menuRect[0] - 10,
                    textRect[1] + topBarY + 18 + g.getFont().getHeight() * 2 + hy + 4);
            arrowSprite.transform = 2;
            arrowSprite.paint(g);

            arrowSprite.setPosition(menuRect[0] + 86 - arrowSprite.width,
                    textRect[1] + topBarY + 18 + g.getFont().getHeight() * 2 + hy + 4);
            arrowSprite.transform = 0;
            arrowSprite.paint(g);

        }

        // The preview stands 20 pixels from the right edge, with a shadow ellipse under its feet.
        int tx = PowerBabe.screenWidth - bodyImages[selectedBabe][bodyColorIndex].getWidth() - 20;
        int ty = textRect[1] + topBarY + 10;
        g.setColor(6435898);
        g.fillArc(
                tx + bodyImages[selectedBabe][bodyColorIndex]
                        .getWidth()
                        - bodyImages[selectedBabe][bodyColorIndex]
                                .getWidth() / 2 - 15,
                ty + bodyImages[selectedBabe][bodyColorIndex]
                        .getHeight()
                        + bottomImages[selectedBabe][pantsColorIndex]
                                .getHeight() - 10,
                30, 8, 0, 360);
        g.drawImage(bodyImages[selectedBabe][bodyColorIndex],
                tx, ty, 0);
        g.drawImage(bottomImages[selectedBabe][pantsColorIndex],
                tx + imageOffsetX[selectedBabe],
                ty
                        + bodyImages[selectedBabe][bodyColorIndex].getHeight()
                        + imageOffsetY[selectedBabe], 0);

        g.setColor(15918010);
        g.fillRect(0, listY, PowerBabe.screenWidth, listH);
        g.setFont(PowerBabe.getPlainMediumFont());

        g.setColor(255, 255, 255);
        // The cursor cell is filled on 5 of every 10 frames while the name row is active, and
        // steadily otherwise.
        if ((frameCounter % 10) >= 5 || colorSelectMode != nameEditMode) {
            g.fillRect(PowerBabe.screenWidth / 2 - charWidth / 2,
                    listY + 4, charWidth, listH - 9);

        }

        final int offset = -32;
        g.setColor(9996391);
        g.drawRect(
                PowerBabe.screenWidth / 2 - charWidth / 2,
                listY + 4,
                charWidth, listH - 9);
        // The letter strip wraps around, so each letter may be drawn up to three times
        for (int i = 0; i < alphabet.length; i++) {
            arrowSprite.transform = 0;
            // Java's % keeps the sign, so after scrolling the other way the remainder is negative.
            // Drawing each letter at c - alphabetWidth, c and c + alphabetWidth covers both cases
            // and makes the strip wrap without a gap.
            int c = i * charWidth + (nameScrollX % alphabetWidth) + offset;
            if (c - alphabetWidth > -charWidth
                    && c - alphabetWidth < PowerBabe.screenWidth) {
                // The last entry is shown as the arrow sprite instead of as text.
                if (i < alphabet.length - 1) {
                    g.drawString(alphabet[i],
                            c - alphabetWidth,
                            listY + 8, 0);
                } else {
                    arrowSprite.setPosition(c - alphabetWidth, listY + 8);
                    arrowSprite.paint(g);

                }
            }

            if (c > -charWidth && c < PowerBabe.screenWidth) {
                if (i < alphabet.length - 1) {
                    g.drawString(alphabet[i], c,
                            listY + 8, 0);
                } else {
                    arrowSprite.setPosition(c, listY + 8);
                    arrowSprite.paint(g);

                }

            }
            if (c + alphabetWidth > -charWidth
                    && c + alphabetWidth < PowerBabe.screenWidth) {
                if (i < alphabet.length - 1) {
                    g.drawString(alphabet[i],
                            c + alphabetWidth,
                            listY + 8, 0);
                } else {
                    arrowSprite.setPosition(c + alphabetWidth, listY + 8);
                    arrowSprite.paint(g);

                }
            }
        }

        if (colorSelectMode == nameEditMode) {
            arrowSprite.setPosition(PowerBabe.screenWidth / 2 - arrowSprite.width / 2,
                    listY - arrowSprite.height);
            arrowSprite.transform = 7;
            arrowSprite.paint(g);

            arrowSprite.setPosition(PowerBabe.screenWidth / 2 - arrowSprite.width / 2,
                    listY + listH + 3);
            arrowSprite.transform = 4;
            arrowSprite.paint(g);

        }

        if (playerName != null) {
            g.drawString(playerName, menuRect[0],
                    PowerBabe.screenHeight - g.getFont().getHeight() * 2
                            - 40 - 2,
                    0);

        }

        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(),
                PowerBabe.screenWidth, g.getFont().getHeight());

        drawSoftKey(g, Strings.get("Back"), 0);
        drawSoftKey(g, Strings.get("Next"), 2);

    }

    // The highlight uses the swatch position stored by the previous call
    public void drawColorPicker(Graphics g, int x, int y, int[] colorValues,
            int mode) {
        // Each row reads the other row's index here. Since the box position comes from the
        // preceding call, which belongs to the other row, the swap cancels out when rows are drawn
        // top then pants: the top box lands at bodyColorIndex and the pants box at
        // pantsColorIndex.
        int selectedIndex = 0;
        int[] pickerPos = new int[2];

        if (mode == topColorMode) {
            selectedIndex = pantsColorIndex;
        }
        if (mode == pantsColorMode) {
            selectedIndex = bodyColorIndex;
        }

        int step = 10;
        int half = 4;

        g.setColor(255, 255, 255);
        g.fillRect(x, y, colorValues.length * step
                + (colorValues.length + 1) * half,
                step + 2 * half);

        g.setColor(15918010);
        // The box is drawn steadily on the inactive row and on 5 of every 10 frames on the active
        // one. When it is skipped, pickerPos stays {0, 0}, but its outline is skipped by the same
        // test.
        if ((frameCounter % 10) >= 5 || mode != colorSelectMode) {
            g.fillRect(colorSwatchX, y, step + 2 * half, step + 2 * half);
            pickerPos[0] = colorSwatchX;
            pickerPos[1] = y;
        }

        g.setColor(9996391);
        g.drawRect(x, y, colorValues.length * step
                + (colorValues.length + 1) * half, step + 2 * half);

        // Swatch i starts at x + 4 + 14 * i, 10 pixels wide with 4-pixel gaps, and colorSwatchX is
        // 4 pixels to its left, so the 18-pixel box frames the swatch. The whole frame is 5 * 10 +
        // 6 * 4 = 74 pixels wide.
        int ox = x + half;
        colorSwatchX = 0;
        for (int i = 0; i < colorValues.length; i++) {
            g.setColor(colorValues[i]);
            g.fillRect(ox + i * step, y
                    + half, step, step);
            if (selectedIndex == i) {
                colorSwatchX = (ox) + i * step - half;
            }
            ox += half;
        }

        if ((frameCounter % 10) >= 5 || mode != colorSelectMode) {
            g.setColor(9996391);
            g.drawRect(pickerPos[0], pickerPos[1],
                    step + 2 * half, step + 2 * half);
        }
    }

    /**
     * Draws the three options as stacked 42-pixel bands, each with its label above its on or off
     * state, and arrows on either side of the highlighted state.
     */
    private void paintOptions(Graphics g) {
        String[] stateLabels = new String[3];

        if (PowerBabe.soundFlags[soundOption]) {
            stateLabels[soundOption] = onLabel;
        } else {
            stateLabels[soundOption] = offLabel;
        }

        if (PowerBabe.soundFlags[vibrationOption]) {
            stateLabels[vibrationOption] = onLabel;
        } else {
            stateLabels[vibrationOption] = offLabel;
        }

        if (PowerBabe.soundFlags[popupOption]) {
            stateLabels[popupOption] = onLabel;
        } else {
            stateLabels[popupOption] = offLabel;
        }

        int[] rows = new int[3];
        int[] columns = new int[3];
        int[] textY = new int[3];
        int part = 42;
        // The bands are 2 pixels apart, and the middle band is one pixel taller.
        rows[0] = textRect[1]
                - margin;
        rows[1] = rows[0]
                + 2 + part;
        rows[2] = rows[1]
                + 2 + part + 1;

        columns[0] = PowerBabe.screenWidth / 2;
        columns[1] = columns[0];
        columns[2] = columns[0];

        textY[0] = textRect[1] + part / 2 - 8;
        textY[1] = textRect[1] + part / 2 + part + 2 - 8;
        textY[2] = textRect[1] + part / 2 + 2 * (part + 2) - 8;

        paintBackground(g);

        drawTitledPanel(g, menuLabels[menuOptions], true);

        g.setFont(PowerBabe.getBoldMediumFont());

        g.setClip(0, rows[0], PowerBabe.screenWidth, part);
        g.setColor(10127976);
        g.fillRect(0, rows[0], PowerBabe.screenWidth, part);
        g.setColor(7365458);

        g.setClip(0, rows[1], PowerBabe.screenWidth, part + 1);
        g.fillRect(0, rows[1], PowerBabe.screenWidth, part + 1);

        g.setColor(10127976);
        g.setClip(0, rows[2], PowerBabe.screenWidth, part);
        g.fillRect(0, rows[2], PowerBabe.screenWidth, part);

        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        for (int i = 0; i < 3; i++) {
            g.setColor(16775142);
            g.drawString(optionLabels[i],
                    columns[i] - g.getFont().stringWidth(optionLabels[i]) / 2,
                    textY[i] - g.getFont().getHeight(), 0);

            g.drawString(stateLabels[i],
                    columns[i] - g.getFont().stringWidth(stateLabels[i]) / 2,
                    textY[i], 0);

            if (i == optionIndex) {
                arrowSprite.transform = 0;

                // The arrows are spaced by the width of the off label rather than the state shown,
                // so they stay put when the value toggles.
                arrowSprite.setPosition(
                        columns[i] - g.getFont().stringWidth(offLabel) / 2 - arrowSprite.width - 10,
                        textY[i] + (g.getFont().getHeight() / 2 - arrowSprite.height / 2));
                arrowSprite.paint(g);

                arrowSprite.transform = 2;
                arrowSprite.setPosition(
                        columns[i]
                                + g.getFont().stringWidth(offLabel) / 2 + 10,
                        textY[i] + (g.getFont().getHeight() / 2 - arrowSprite.height / 2));

                arrowSprite.paint(g);
            }
        }

        drawSoftKey(g, Strings.get("Back"), 0);
    }

    /**
     * Draws a carousel screen: the title band, and the four portraits offset by slideCurrent but
     * clipped to a window around the center, so only the centered one shows in full. It then adds
     * the entry's name, the status icon, and the text panel with the description.
     */
    public void paintChoose(Graphics g, int menuType) {
        Image[] frames = null;
        if (menuType == babeMenu) {
            frames = frontImages;
        }
        if (menuType == boyMenu) {
            frames = frontImages;
        }

        if (menuType == unlockedMenu) {
            frames = frontImages;
        }

        paintBackground(g);

        paintMenuTitle(menuType, g);

        if (menuType != unlockedMenu) {
            arrowSprite.transform = 0;
            arrowSprite.setPosition(
                    PowerBabe.screenWidth / 2 - 40 - arrowSprite.width,
                    PowerBabe.screenHeight / 2
                            - arrowSprite.height / 2 - 20);
            arrowSprite.paint(g);

            arrowSprite.transform = 2;
            arrowSprite.setPosition(PowerBabe.screenWidth / 2 - 40 + 80,
                    PowerBabe.screenHeight / 2
                            - arrowSprite.height / 2 - 20);
            arrowSprite.paint(g);

        }

        String text = "";
        // Names are looked up by position, babe and boy positions 0–3 in the same orders
        // refreshPortrait uses.
        if (menuType == babeMenu) {
            if (selectedBabe == 3) {
                text = "Rose";
            }
            if (selectedBabe == 0) {
                text = "Milla";
            }

            if (selectedBabe == 1) {
                text = "Anna";
            }

            if (selectedBabe == 2) {
                text = "Kitty";
            }
        } else {
            if (selectedBabe == 0) {
                text = "Joe";
            }
            if (selectedBabe == 1) {
                text = "Peter";
            }
            if (selectedBabe == 2) {
                text = "Robert";
            }
            if (selectedBabe == 3) {
                text = "T-Bear";
            }

        }

        g.setColor(16775142);

        g.setFont(PowerBabe.getPlainMediumFont());

        g.drawString(text, menuRect[0], PowerBabe.screenHeight / 2
                - 40 - 10 - 1, 0);

        g.setClip(PowerBabe.screenWidth / 2 - 40,
                PowerBabe.screenHeight / 2 - 40 - 20, 60, 90);

        int shadowY = PowerBabe.screenHeight / 2 + 4;
        if (menuType == babeMenu) {
            g.setColor(6435898);
        } else {
            g.setColor(3301505);
        }
        g.fillArc(PowerBabe.screenWidth / 2 - 15,
                shadowY, 30, 8, 0, 360);

        for (int i = 0; i < frames.length; i++) {
            int x = PowerBabe.screenWidth / 2 - bodyImages[i][bodyColorIndex].getWidth()
                    / 2 + slideCurrent[i];
            int y = PowerBabe.screenHeight
                    / 2
                    - bodyImages[i][bodyColorIndex].getHeight()
                    / 2 - 27;

            // The babe carousel draws the body and bottom outfit images in the current colors; the
            // boy and unlocked screens draw the front images instead.
            if (menuType == babeMenu) {
                g.drawImage(bodyImages[i][bodyColorIndex], x, y, 0);
                g.drawImage(bottomImages[i][pantsColorIndex],
                        x + imageOffsetX[i],
                        y
                                + bodyImages[i][bodyColorIndex].getHeight()
                                + imageOffsetY[i], 0);
            } else {
                g.drawImage(frames[i],
                        PowerBabe.screenWidth
                                / 2 - frames[i].getWidth() / 2
                                + slideCurrent[i],
                        PowerBabe.screenHeight / 2
                                - frames[i].getHeight() / 2 - 17,
                        0);

                g.setFont(PowerBabe.getPlainMediumFont());
                g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
                // On the boy and unlocked screens, the icon after the name shows locked when the
                // position is not below lockpoint, and unlocked on the unlocked screen. Otherwise
                // it shows a mood frame: 2 by default, 1 for position 1, 5 for position 3, and 4
                // when the position equals babeIndex.
                if (selectedBabe >= SaveStore.getInt("lockpoint")) {
                    lockedSprite.setPosition(menuRect[0]
                            + g.getFont().stringWidth(text) + 3,
                            PowerBabe.screenHeight / 2
                                    - 40 - 10 - 1);
                    lockedSprite.paint(g);
                } else if (menuType == unlockedMenu) {
                    unlockedSprite.setPosition(menuRect[0]
                            + g.getFont().stringWidth(text) + 3,
                            PowerBabe.screenHeight / 2
                                    - 40 - 10 - 1);
                    unlockedSprite.paint(g);

                } else {
                    moodIcons.setFrame(2);
                    if (selectedBabe == 1) {
                        moodIcons.setFrame(1);
                    }
                    if (selectedBabe == 3) {
                        moodIcons.setFrame(5);
                    }

                    if (babeIndex == selectedBabe) {
                        moodIcons.setFrame(4);
                    }

                    moodIcons.setPosition(menuRect[0]
                            + g.getFont().stringWidth(text) + 3,
                            PowerBabe.screenHeight / 2
                                    - 40 - 10 - 1);
                    moodIcons.paint(g);

                }

                g.setClip(PowerBabe.screenWidth / 2 - 40 - 10,
                        PowerBabe.screenHeight / 2 - 40 - 20,
                        100,
                        90);

            }
        }

        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        // Only the unlocked screen shows the falling icons, clipped to the header band.
        if (menuType == unlockedMenu) {
            g.setClip(0, textRect[1] - margin,
                    PowerBabe.screenWidth, 105);
            drawClouds(g, 0, textRect[1] - margin);

            g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        }

        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(),
                PowerBabe.screenWidth, g.getFont().getHeight());

        if (menuType != unlockedMenu) {
            drawSoftKey(g, Strings.get("Back"), 0);
            drawSoftKey(g, Strings.get("Next"), 2);
        } else {
            drawSoftKey(g, Strings.get("Ok"), 1);
        }
        // The panel is placed where showMessage sends it, so the description sits at the same
        // height as in-game text.
        paintDialogue(g, PowerBabe.screenHeight
                - (bottomMargin + PowerBabe.getPlainMediumFont().getHeight() + 10), true);

        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
    }

    /**
     * Draws the arrow pair at the lower right corner of rect, with y added to the rectangle's
     * vertical position.
     */
    private void drawPortraitFrame(int y, Graphics g, int[] rect) {
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);

        arrowSprite.transform = 7;

        arrowSprite.setPosition(rect[0] + rect[2]
                - arrowSprite.width * 3,
                y + rect[1] + rect[3] + 4 - 5);
        arrowSprite.paint(g);

        arrowSprite.transform = 4;
        arrowSprite.setPosition(rect[0] + rect[2]
                - arrowSprite.width * 2,
                y + rect[1] + rect[3] + 4);
        arrowSprite.paint(g);
    }

    /**
     * Draws the title panel for the given mode and a 74-pixel colored band under the title, its
     * color picked by mode. In won mode it also draws the particles shifted 35 pixels down inside
     * the band, and a 45-pixel strip starting 39 pixels into it.
     */
    private void paintMenuTitle(int menuType, Graphics g) {
        if (menuType == babeMenu) {
            drawTitledPanel(g, Strings.get("MenuChooseBabe"), false);
        }
        if (menuType == boyMenu) {
            drawTitledPanel(g, Strings.get("MenuChooseBoy"), false);
        }
        if (menuType == unlockedMenu) {
            drawTitledPanel(g, Strings.get("MenuUnlocked"), true);
        }
        if (menuType == wonMenu) {
            drawTitledPanel(g, Strings.get("GameWon"), true);
        }

        if (menuType == babeMenu) {
            g.setColor(8994378);
        } else {
            if (menuType == wonMenu) {
                g.setColor(15153275);
            } else if (menuType == lostMenu) {
                g.setColor(4534088);

            } else {
                g.setColor(4554658);
            }
        }
        g.fillRect(0, textRect[1] - margin,
                PowerBabe.screenWidth, 74);

        if (menuType == wonMenu) {
            g.setClip(0, textRect[1] - margin,
                    PowerBabe.screenWidth, 74);
            g.translate(0, 35);
            paintParticles(g);
            g.translate(0, -35);

            g.setColor(12334954);
            g.fillRect(0, textRect[1] - margin
                    + 80 - 41, PowerBabe.screenWidth, 45);

            g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        }
    }

    /**
     * Draws a caption on the bottom line: alignment 0 is left, 1 centered and 2 right; other
     * values draw nothing.
     */
    public void drawSoftKey(Graphics g, String caption, int alignment) {
        g.setColor(255, 255, 255);
        g.setFont(PowerBabe.getPlainMediumFont());
        if (alignment == 0) {
            g.drawString(caption, 2,
                    PowerBabe.screenHeight - g.getFont().getHeight(), 0);
        }

        if (alignment == 1) {
            g.drawString(caption, PowerBabe.screenWidth
                    / 2 - g.getFont().stringWidth(caption) / 2,
                    PowerBabe.screenHeight - g.getFont().getHeight(), 0);
        }

        if (alignment == 2) {
            g.drawString(caption, PowerBabe.screenWidth
                    - 2 - g.getFont().stringWidth(caption),
                    PowerBabe.screenHeight - g.getFont().getHeight(), 0);
        }
    }

    // --- Sub-screen renderers ---

    private void paintHighscore(Graphics g) {
        // Draws the ten stored entries, each as a numbered name line with its score right-aligned
        // on the line below and a separator under it. An entry takes spacing plus two font lines,
        // so with a 12-pixel font entry i starts 8 + 32 * i pixels below the text area top,
        // shifted by textScrollOffset.
        paintBackground(g);
        g.setColor(10127976);

        drawTitledPanel(g, Strings.get("MenuHighscore"), true);

        int spacing = 8;

        g.setFont(PowerBabe.getPlainMediumFont());
        g.setClip(textRect[0],
                textRect[1],
                textRect[2],
                textRect[3]);
        for (int i = 0; i < 10; i++) {
            g.setColor(10127976);
            g.drawString(
                    (i + 1) + ". "
                            + SaveStore.getString("hs-name" + i),
                    textRect[0],
                    spacing + textRect[1]
                            + i
                            * (spacing + g.getFont().getHeight() * 2)
                            + (textScrollOffset),
                    0);

            g.drawString(
                    SaveStore.getString("hs-score" + i),
                    textRect[0]
                            + textRect[2]
                            - g
                                    .getFont()
                                    .stringWidth(
                                            SaveStore.getString("hs-score"
                                                    + i)),
                    spacing + textRect[1]
                            + i
                            * (spacing + g.getFont().getHeight() * 2)
                            + textScrollOffset
                            + g.getFont().getHeight(),
                    0);

            g.setColor(15918010);
            g.drawLine(5, 3
                    + spacing + g.getFont().getHeight()
                    + textRect[1]
                    + i
                    * (spacing + g.getFont().getHeight() * 2)
                    + textScrollOffset + g.getFont().getHeight(),
                    PowerBabe.screenWidth - 5, 3
                            + spacing
                            + g.getFont().getHeight()
                            + textRect[1]
                            + i
                            * (spacing + g.getFont().getHeight() * 2)
                            + textScrollOffset
                            + g.getFont().getHeight());

        }

        drawPortraitFrame(0, g, textRect);
        g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
        paintHttpStatus(g);

    }

    /**
     * While a request is up, draws the popup with the connection's wrapped status text, adding OK
     * once the request is done or has failed. The wrap replaces the shared lines and scroll area,
     * which the highscore screen's fire handler repairs. Otherwise it draws the back and update
     * soft keys.
     */
    private void paintHttpStatus(Graphics g) {
        if (loadingHttp) {
            if (http != null) {
                g.setColor(255, 255, 255);
                g.fillRect(loadingBox[0], loadingBox[1], loadingBox[2], loadingBox[3]);
                g.setColor(0, 0, 0);
                g.drawRect(loadingBox[0], loadingBox[1],
                        loadingBox[2], loadingBox[3]);

                wrapText("" + http.getStatusText(),
                        g.getFont(), loadingBox);

                for (int i = 0; i < lines.length; i++) {
                    if (lines[i] != null) {

                        g.drawString(lines[i],
                                loadingBox[0] + 5,
                                loadingBox[1]
                                        + i * g.getFont().getHeight()
                                        + 5,
                                0);
                    }
                }
                // While the request is still running without error, the OK key is not drawn.
                if (http.progress != HttpConnection.progressDone && http.errorCode == HttpConnection.errorNone) {
                    return;
                }
                g.setColor(15153275);
                g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(),
                        PowerBabe.screenWidth, g.getFont().getHeight());

                drawSoftKey(g, Strings.get("Ok"), 1);
            }
        } else {
            drawSoftKey(g, Strings.get("Back"), 0);
            drawSoftKey(g, Strings.get("Update"), 2);
        }

    }

    // --- Main paint dispatch ---

    public void paint(Graphics g) {
        // Draws one frame for the current state. Nothing is drawn while wrapText is rebuilding the
        // lines.
        if (loadingFlag) {
            return;
        }

        // A pending finish or resource swap shows only the wait box, since the data behind the
        // normal screens is about to change.
        if (waitFlag || resetFlag) {
            System.out.println("paint WAIT");
            g.setColor(255, 255, 255);
            g.fillRect(loadingBox[0], loadingBox[1],
                    loadingBox[2], loadingBox[3]);
            g.setColor(0, 0, 0);
            g.drawRect(loadingBox[0], loadingBox[1],
                    loadingBox[2], loadingBox[3]);

            g.drawString(Strings.get("PleaseWait"), loadingBox[0] + 5,
                    loadingBox[1] + 5, 0);
            return;
        }

        // painting stays true until the end of this method; update, run and the network calls spin
        // on it to wait for the frame to finish.
        painting = true;
        long time = System.currentTimeMillis();

        if (state == stateMain) {
            paintMainMenu(g);
        }

        if (state == stateInstructions) {
            paintInstructions(g);
        }

        if (state == stateAbout) {
            paintAbout(g);
        }
        if (state == stateChooseBabe) {
            paintChoose(g, babeMenu);
        }

        if (state == stateChooseBoy) {
            paintChoose(g, boyMenu);
        }

        if (state == stateNameEntry) {
            paintModifyBabe(g);
        }

        if (state == stateHighscore) {
            paintHighscore(g);
        }

        if (state == stateOptions) {
            paintOptions(g);
        }

        if (state == stateUnlocked) {
            paintChoose(g, unlockedMenu);
        }

        if (state == stateLoading) {
            loadingScreen(g);
        }

        if (state == stateLost) {
            paintLost(g);
        }

        if (state == stateRound) {
            paintRound(g);
        }

        if (state == stateWon) {
            paintWon(g);
        }

        if (state == stateStatus) {
            paintStatus(g);
        }

        // Round states draw the scene, then the hint or move menu, the scripted menu, the text
        // panel, and the HUD on top.
        if (state >= statePlay && state < 200) {
            sceneLayer.paint(g);

            // The hint over the target shows only in free play, when both sides are idle and no
            // menu is open.
            if (hasTarget) {
                if (!targetLocked) {

                    if (targetActor.action == -1) {
                        if (targetActor.animating == false) {
                            if (phase == phaseIdle) {
                                if (babe.action == -1) {
                                    if (babe.walkState == -1) {
                                        targetActor.paintHint(g);

                                    }
                                }
                            }
                        }
                    }

                }

                if (targetLocked) {
                    if (phase == phaseIdle) {
                        paintScene(g, babe.screenX,
                                babe.screenY);

                    }
                }
            }
            if (phase != phaseIdle) {

                // During phaseIntro8, the boy's move menu is drawn 30 pixels to his right as part
                // of the script. Making him the target here is what handleKeyPress undoes when
                // leaving the phase.
                if (phase == phaseIntro8) {
                    targetActor = boy;

                    paintScene(g, boy.screenX + 30,
                            boy.screenY);
                }
                if (phase == phaseIntro8 || phase == phaseIntro10
                        || phase == phaseIntro5 || phase == phaseReview) {
                    paintButtons(g);
                }
            }

            // The opening line and the review are drawn without a portrait, matching showMessage's
            // use of menuRect for those phases.
            if (state == stateIntro) {
                if (phase != phaseIntro1 && phase != phaseReview) {
                    paintDialogue(g, textY, true);
                } else {
                    paintDialogue(g, textY, false);

                }
            }
            paintHud(g, 0, 0);
        }

        // The pause overlay is drawn last so it covers everything else.
        if (paused) {
            paintPaused(g);
        }

        painting = false;
        frameTimeMs = System.currentTimeMillis() - time;
    }

    /**
     * Draws the round result: two podiums on either side of center with shadow ellipses, and babe
     * between them playing her animation under mood frame 3, above a text panel without a
     * portrait.
     */
    private void paintRound(Graphics g) {
        int groundY = 60
                + babe.podiumSprite.height - 15;
        int labelW = babe.podiumSprite.width;
        int ground = groundY - 6;
        int railLeft = 15;
        int railW = labelW;

        paintBackground(g);

        paintMenuTitle(wonMenu, g);

        g.setColor(8856907);
        g.fillArc(
                PowerBabe.screenWidth / 2 - railW / 2 - railLeft
                        - railLeft,
                ground, railLeft * 2, 8, 0, 360);
        g.fillArc(
                PowerBabe.screenWidth / 2 + railLeft
                        + railW / 2 - railLeft,
                ground, railLeft * 2, 8, 0, 360);
        babe.podiumSprite.setPosition(
                PowerBabe.screenWidth / 2 - labelW
                        - 3 * 5, groundY
                        - babe.podiumSprite.height);
        boy.podiumSprite.setPosition(PowerBabe.screenWidth
                / 2 + 3 * 5, groundY
                - boy.podiumSprite.height);

        babe.moodSprite.setFrame(3);
        babe.moodSprite.setPosition(PowerBabe.screenWidth / 2
                - babe.moodSprite.width / 2, groundY
                - 5
                - babe.podiumSprite.height);
        babe.animate(animFrame);
        babe.paintAt(g, PowerBabe.screenWidth / 2,
                groundY - 5 - babe.podiumSprite.height);

        babe.moodSprite.paint(g);

        babe.podiumSprite.paint(g);
        boy.podiumSprite.paint(g);

        drawSoftKey(g, Strings.get("Ok"), 1);

        g.setColor(10127976);

        paintDialogue(g, PowerBabe.screenHeight
                - (bottomMargin + PowerBabe.getPlainMediumFont().getHeight() + 10), false);
    }

    /**
     * Draws the lost screen: babe's portrait in her sad expression and pose, framed by a
     * rectangle, the ToBad text with the player's name, and the full-width text panel.
     */
    private void paintLost(Graphics g) {
        paintBackground(g);
        drawTitledPanel(g, Strings.get("GameLost"), true);

        activeActor = babe;
        if (activeActor != null) {
            babe.expression = babe.sadExpression;
            babe.pose = babe.sadPose;
        }

        paintMenuTitle(lostMenu, g);

        babe.paintPortrait(animFrame, g,
                PowerBabe.screenWidth / 2
                        - babe.bodySprite.width / 2, 42);
        g.setColor(16775142);
        g.drawRect(PowerBabe.screenWidth / 2
                - babe.bodySprite.width / 2 - 1, 42 - 1,
                babe.bodySprite.width + 1, babe.bodySprite.height + 1);

        babe.paintPortraitOverlay(g,
                PowerBabe.screenWidth / 2
                        - babe.bodySprite.width / 2, 42,
                animFrame);
        g.setFont(PowerBabe.getPlainMediumFont());
        g.setColor(16775142);

        g.drawString(
                Strings.get("ToBad") + " " + playerName,
                PowerBabe.screenWidth / 2
                        - g.getFont()
                                .stringWidth(
                                        Strings.get("ToBad") + " " + playerName)
                        / 2,
                50 + babe.bodySprite.height
                        + g.getFont().getHeight(),
                0);

        paintDialogue(g, PowerBabe.screenHeight
                - (bottomMargin + PowerBabe.getPlainMediumFont().getHeight() + 10), false);

    }

    /**
     * Draws the won screen: two vertical bars filled by the counting scores, the left out of
     * totalScore * 25 and the right out of 180. The total appears between them, and an icon
     * appears under each bar.
     */
    private void paintWon(Graphics g) {
        int marginA = 20;
        int marginB = PowerBabe.screenWidth - marginA - 24;
        int scoreTop = 50;
        int boxSize = 70;
        int boxPad = 22;

        paintBackground(g);

        drawTitledPanel(g, Strings.get("GameWon"), true);

        g.setFont(PowerBabe.getPlainMediumFont());

        String s = "" + scoreA;
        g.drawString(s, marginA + boxPad / 2 - g.getFont().stringWidth(s) / 2,
                scoreTop - g.getFont().getHeight(), 0);

        s = "" + scoreB;
        g.drawString(s, marginB + boxPad / 2 - g.getFont().stringWidth(s) / 2,
                scoreTop - g.getFont().getHeight(), 0);

        s = "" + (scoreA + scoreB);
        g.drawString(s,
                PowerBabe.screenWidth / 2 - g.getFont().stringWidth(s) / 2,
                scoreTop + g.getFont().getHeight(), 0);

        s = Strings.get("Total") + ":";
        g.drawString(s,
                PowerBabe.screenWidth / 2 - g.getFont().stringWidth(s) / 2,
                scoreTop, 0);

        drawScoreBar(g, marginA, scoreTop, boxSize, scoreA, totalScore * 25);
        drawScoreBar(g, marginB, scoreTop, boxSize, scoreB, 180);

        menuBarSprite.setFrame(2);
        menuBarSprite.setPosition(marginA
                + boxPad / 2 - menuBarSprite.frames[menuBarSprite.currentFrame].getWidth() / 2,
                scoreTop + boxSize + 7);

        menuBarSprite.paint(g);

        g.setColor(8726603);
        g.fillRoundRect(marginB
                + boxPad / 2 - babe.moodSprite.width / 2 - 1,
                scoreTop + boxSize + 7 - 1, babe.moodSprite.height + 2,
                babe.moodSprite.width + 2, 6, 6);

        // The right icon follows scoreB: frame 6 up to 40, then 0 above 40, 1 above 80, 2 above
        // 120 and 4 above 160. A scoreB of 100 shows frame 1.
        babe.moodSprite.setFrame(6);
        if (scoreB > 40) {
            babe.moodSprite.setFrame(0);
        }

        if (scoreB > 80) {
            babe.moodSprite.setFrame(1);
        }

        if (scoreB > 120) {
            babe.moodSprite.setFrame(2);
        }
        if (scoreB > 160) {
            babe.moodSprite.setFrame(4);
        }

        babe.moodSprite.setPosition(marginB
                + boxPad / 2 - babe.moodSprite.frames[babe.moodSprite.currentFrame].getWidth() / 2,
                scoreTop + boxSize + 7);
        babe.moodSprite.paint(g);

        drawSoftKey(g, Strings.get("Ok"), 1);

    }

    /**
     * Adds each present character's average mood, moodSum / moodSamples truncated, to roundScore.
     * Every character that has not left must have at least one sample, or the division throws.
     */
    public void updateRoundScore() {
        for (int i = 0; i < actors.size(); i++) {
            Character character = (Character) actors.elementAt(i);

            if (!character.hasLeft) {
                roundScore += (character.moodSum / character.moodSamples);
            }
        }

    }

    /**
     * Draws the top bar. After a lost game it shows only the game-over caption. Otherwise it shows
     * the highlighted character's blinking mood icon, the patience icon and bar, the round counter
     * and the score. Warning icons blink on 4 of every 8 frames.
     */
    private void paintHud(Graphics g, int x, int y) {
        int barWidth = 30;
        int margin = 2;

        g.setColor(12334954);
        g.fillRect(0 + x, 0 + y, PowerBabe.screenWidth, menuBarSprite.height + 2 * margin);
        g.setColor(8726603);
        g.drawLine(0 + x, 0 + y, PowerBabe.screenWidth + x, 0 + y);
        g.drawLine(0 + x, 1 + y, PowerBabe.screenWidth + x, 1 + y);

        g.drawLine(0 + x, 0 + menuBarSprite.height + 2 * margin + y,
                PowerBabe.screenWidth + x, 0 + menuBarSprite.height + 2 * margin + y);
        g.drawLine(0 + x, 0 + menuBarSprite.height + 2 * margin
                - 1 + y, PowerBabe.screenWidth + x, 0 + menuBarSprite.height + 2 * margin
                        - 1 + y);

        if (state == stateOutro && !gameWon) {
            if (gameWon == false) {
                g.setColor(16777215);
                g.setFont(PowerBabe.getBoldSmallFont());

                drawCenteredText(g, Strings.get("GameOver"),
                        margin + y);

            }
        } else {

            g.setColor(8726603);
            g.fillRoundRect(2 + x, margin + 1 + y,
                    babe.moodSprite.height + 2, babe.moodSprite.width + 2, 6, 6);

            if (highlightActor != null) {
                if (frameCounter % 8 < 4) {
                    highlightActor.moodSprite.setPosition(3 + x,
                            margin + 2 + y);

                    highlightActor.moodSprite.paint(g);
                }
            }

            menuBarSprite.setFrame(0);
            menuBarSprite.setPosition(friend.moodSprite.width + 8 + x,
                    margin + 1 + y);

            // Icons blink when their value gets low
            if (boy.patience > 10) {
                menuBarSprite.paint(g);
            } else if (boy.patience <= 10) {
                if (frameCounter % 8 < 4) {
                    menuBarSprite.paint(g);
                }
            }
            drawTimerBar(g, menuBarSprite.x + menuBarSprite.width + 4 + x, 7 + y,
                    barWidth, boy.patience, Character.maxPatience);

            menuBarSprite.setFrame(1);
            menuBarSprite.setPosition(friend.moodSprite.width + 28 + barWidth + x,
                    margin + 1 + y);
            menuBarSprite.paint(g);

            g.setFont(PowerBabe.getPlainMediumFont());

            g.setColor(16775142);

            g.drawString(roundCount + "/" + maxRounds,
                    friend.moodSprite.width + 28 + barWidth + 2
                            + menuBarSprite.frames[1].getWidth() + x,
                    margin + y + 3, 0);

            menuBarSprite.setFrame(2);
            menuBarSprite.setPosition(PowerBabe.screenWidth
                    - menuBarSprite.width - 6 + x,
                    margin + 1 + y);

            // The score icon blinks while at most 5 patience points have been used and the score
            // is not 0.
            if (Character.maxPatience - boy.patience > 5 || totalScore == 0) {
                menuBarSprite.paint(g);
            } else if (Character.maxPatience - boy.patience <= 5) {
                if (frameCounter % 8 < 4) {
                    menuBarSprite.paint(g);
                }

            }

            g.setColor(16775142);

            g.drawString("" + totalScore, PowerBabe.screenWidth
                    - menuBarSprite.width - 4
                    - g.getFont().stringWidth("" + totalScore) + x,
                    margin + y + 3, 0);

        }
    }

    // Bars scale value/max to the bar length in 16.16 fixed point
    public void drawScoreBar(Graphics g, int x, int y, int h, int value, int max) {
        // Fills from the bottom. A value of 90 out of 180 in a 70-pixel bar gives (90 << 16) /
        // ((180 << 16) / 70) = 35 pixels. value and max must stay below 32768 to survive the
        // shift, and max must not be 0.
        int adjustedValue = (value << 16);
        int adjustedMax = ((max << 16)) / h;
        int scaledValue = (adjustedValue / adjustedMax);

        g.setColor(10127976);
        g.fillRect(x - 1, y, 24, h + 2);
        g.setColor(15918010);
        g.fillRect(x, y + 1, 22, h);
        g.setColor(12334954);
        g.fillRect(x, y + (h + 1) - scaledValue,
                22, scaledValue);
    }

    /**
     * Horizontal version of the same scaling: a 6-pixel-high frame w + 2 pixels wide, with a
     * 4-pixel fill showing value out of max.
     */
    public void drawMoodBar(Graphics g, int x, int y, int w, int value, int max) {
        int adjustedValue = (value << 16);
        int adjustedMax = ((max << 16)) / w;
        int scaledValue = (adjustedValue / adjustedMax);

        g.setColor(16775142);
        g.fillRect(x - 1, y, w + 2, 6);
        g.setColor(10127976);
        g.fillRect(x, y + 1, scaledValue, 4);
    }

    /**
     * Same as drawMoodBar in the HUD colors; paintHud uses it for the boy's patience out of
     * Character.maxPatience.
     */
    public void drawTimerBar(Graphics g, int x, int y, int w, int value, int max) {
        int adjustedValue = (value << 16);
        int adjustedMax = ((max << 16)) / w;
        int scaledValue = (adjustedValue / adjustedMax);

        g.setColor(8726603);
        g.fillRect(x - 1, y, w + 2, 6);
        g.setColor(16775142);
        g.fillRect(x, y + 1, scaledValue, 4);
    }

    /**
     * Horizontal bar of height h for the loading screen. A loadFlag of 5 out of 5 over 122 pixels
     * fills (5 << 16) / ((5 << 16) / 122) = 122 pixels.
     */
    public void drawBar(Graphics g, int x, int y, int w, int h, int value, int max) {
        int adjustedValue = (value << 16);
        int adjustedMax = ((max << 16)) / w;
        int scaledValue = (adjustedValue / adjustedMax);

        g.setColor(16775142);
        g.fillRect(x - 1, y, w + 2, h);
        g.setColor(10127976);
        g.fillRect(x, y + 1, scaledValue, h - 2);
    }

    /**
     * Draws each particle's current frame at its fixed position.
     */
    private void paintParticles(Graphics g) {
        for (int i = 0; i < particles.size(); i++) {
            int[] particle = (int[]) particles.elementAt(i);
            particleSprite.setFrame(particle[2]);

            particleSprite.setPosition(particle[0], particle[1]);
            particleSprite.paint(g);
        }
    }

    /**
     * Game loop: update, request a repaint, sleep 75 ms, then spin until the paint finishes, so
     * the next update never changes data mid-frame. It never returns. Only the sleep and spin are
     * guarded; an exception there is printed and the loop continues.
     */
    public void run() {
        running = true;
        while (true) {
            update();
            PowerBabe.mainScreen.repaint();
            try {
                Thread.sleep(75L);
                while (painting) {
                }
            } catch (Exception e) {
                System.out.println("ERROR while executing run()");
                e.printStackTrace();
            }
        }
    }

    /**
     * Advances one frame. Pending requests run first (finishing a game, a resource swap, a game
     * start), then music control, the round logic, text scrolling, carousel, strip and panel
     * easing, the won count-up, and finally any network request.
     */
    public void update() {
        if (resetFlag) {
            finishGame();
        }
        if (waitFlag) {
            shiftResources(waitTarget);
        }
        // Each repaint is followed by a spin until painting ends, so the loading screen is drawn
        // before the blocking work below.
        if (startGameFlag) {
            PowerBabe.mainScreen.repaint();
            while (painting) {
            }
            PowerBabe.mainScreen.repaint();
            while (painting) {
            }
            PowerBabe.mainScreen.repaint();
            while (painting) {
            }
            PowerBabe.mainScreen.repaint();
            while (painting) {
            }
            System.gc();
            System.out.println("before shiftResources: "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            // Passing the current state, stateLoading, keeps the loading screen up through the
            // swap to level art.
            shiftResources(state);
            System.gc();
            System.out.println("after shiftResources: "
                    + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
            setupGame();
            resetGame();
            PowerBabe.mainScreen.repaint();
            while (painting) {
            }
            try {
                Thread.sleep(150L);
            } catch (Exception e) {
            }
            // The intro starts with phaseDone true, so the opening line can be advanced at once.
            phaseDone = true;
            frameCounter = 0;
            animFrame = 0;
            startGameFlag = false;
            phase = phaseIntro1;
            showMessage(Strings.get("intro-" + phase));
            state = stateIntro;
        }
        // Music plays in every menu state below stateLost and stops on the lost screen and in
        // every round state, whose values start at 100.
        if (state < stateLost) {
            PowerBabe.stage.play(0);
        } else {
            PowerBabe.stage.stop();
        }
        // While paused, only the scene's paused update and the depth sort run; counters and actors
        // are frozen.
        if (paused) {
            sceneLayer.updatePaused();
            sortByDepth(actors);
            return;
        }
        highlightActor = null;
        // frameCounter advances in menus, in free play and the move menu, and during any scripted
        // phase. It stands still only in the intro and outro states when no phase is running.
        if (!paused && (state == statePlay || state == stateDialogue || phase != phaseIdle || state < statePlay)) {
            frameCounter++;
        }
        animFrame++;
        updateClouds();
        if (state >= statePlay && state < 200) {
            lastSpecial = -1;
            lastAim = -1;
            lastBest = -1;
            lastHint = -1;
            bestLastFrame = -1;
            if (state == statePlay) {
                handleMovement();
            }
            // The outro ends when every closing speaker has walked below scale(480), short of the
            // walk target at scale(500). Then the lost screen or the round screen shows
            // endingText.
            if (state == stateOutro) {
                boolean allGone = true;
                for (int i = 0; i < closingActors.size(); i++) {
                    if (((Character) closingActors.elementAt(i)).posY <= PowerBabe.scale(480)) {
                        allGone = false;
                    }
                }
                if (allGone) {
                    if (!gameWon) {
                        showLost(endingText);
                    } else {
                        state = stateRound;
                        showMessage(endingText);
                    }
                }
            }
            // Characters update after the scene, and babe's updatePlayer runs last, so it sees her
            // state after her own update.
            sceneLayer.update(animFrame);
            rival.update(frameCounter);
            boy.update(frameCounter);
            friend.update(frameCounter);
            friend2.update(frameCounter);
            babe.update(frameCounter);
            babe.updatePlayer();
            // In free play, the target is recomputed from scratch every frame unless the open menu
            // has locked it.
            if (phase == phaseIdle) {
                hasTarget = false;
                if (!targetLocked) {
                    targetActor = null;
                }
                bestDistance = 300000;
                for (int i = 0; i < actors.size(); i++) {
                    currentActor = (Character) actors.elementAt(i);
                    checkProximity();
                }
            }
            sortByDepth(actors);
            // The script block sets the speaker for each phase and shows each phase's "intro-"
            // text once, guarded by phaseDone. Phases without text only mark themselves done.
            if (phase >= phaseIntro1 && phase < phaseRoundEnd) {
                activeActor = babe;
                if (phase == phaseIntro2) {
                    activeActor = friend;
                    if (!phaseDone) {
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                    }
                }
                if (phase == phaseIntro3) {
                    activeActor = friend2;
                    if (!phaseDone) {
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                    }
                }
                // Intro step 4 walks the trio to the meeting point. When friend2 has no steps
                // left, timerValue is stamped, and 30 frames later the phase's message shows. If
                // friend2 arrives at frame 120, the message appears at frame 151.
                if (phase == phaseIntro4) {
                    if (friend2.stepsLeft == 0 && timerValue == 10000) {
                        timerValue = frameCounter;
                    }
                    if (!babe.animating && !phaseDone && timerValue == 10000) {
                        activeActor = babe;
                        babe.walkTo(Character.meetPoint[0], 0, true);
                        friend.walkTo(Character.meetPoint[0], 1, true);
                        friend2.walkTo(Character.meetPoint[0], -1, true);
                        babe.walkState = 2;
                        friend.walkState = 2;
                        friend2.walkState = 2;
                        textTargetY = PowerBabe.screenHeight + 5;
                    } else if (!phaseDone && frameCounter - timerValue > 30) {
                        activeActor = friend;
                        state = stateIntro;
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                    }
                    if (phaseDone) {
                        activeActor = friend;
                    }
                }
                if (phase == phaseIntro5) {
                    activeActor = boy;
                    if (!phaseDone) {
                        phaseDone = true;
                    }
                }
                // The step after intro 5 waits 30 frames from the fire press that entered it, then
                // clears the trio's actions and shows its text.
                if (phase == phaseIntro6 && !phaseDone && frameCounter - timerValue > 30) {
                    babe.action = -1;
                    friend.action = -1;
                    friend2.action = -1;
                    state = stateIntro;
                    showMessage(Strings.get("intro-" + phase));
                    phaseDone = true;
                }
                if (phase == phaseIntro7) {
                    activeActor = friend2;
                    if (!phaseDone) {
                        state = stateIntro;
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                    }
                }
                if (phase == phaseIntro8) {
                    activeActor = boy;
                    if (!phaseDone) {
                        phaseDone = true;
                    }
                }
                if (phase == phaseIntro9) {
                    scrolling = false;
                    scrollStartFrame = -1;
                    activeActor = friend;
                    if (!phaseDone) {
                        state = stateIntro;
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                    }
                }
                if (phase == phaseIntro10) {
                    activeActor = rival;
                    if (!phaseDone) {
                        phaseDone = true;
                    }
                }
                if (phase == phaseEnding) {
                    activeActor = friend2;
                    if (!phaseDone) {
                        state = stateIntro;
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                        targetLocked = false;
                    }
                }
                if (phase == phaseReview) {
                    activeActor = friend2;
                    if (!phaseDone) {
                        state = stateIntro;
                        showMessage(Strings.get("intro-" + phase));
                        phaseDone = true;
                        targetLocked = false;
                    }
                }
            } else if (phase == phaseRoundEnd) {
                if (closingIndex < closingActors.size()) {
                    activeActor = (Character) closingActors.elementAt(closingIndex);
                } else {
                    activeActor = babe;
                }
            }
        }
        if (state == stateMain || state == stateRound) {
            animateParticles();
        }
        if (state == stateInstructions || state == stateAbout || state == stateIntro || state == stateChooseBabe
                || state == stateChooseBoy || state == stateHighscore || state == stateUnlocked
                || state == stateLost || state == stateRound) {
            // Held down scrolls 8 pixels per frame while text still extends below the area, and
            // held up scrolls back until 0. With textHeight 390 in a 150-pixel area, the offset
            // stops at -240.
            if (buttonsDown[buttonDown] && textHeight + textScrollOffset > textArea[3]) {
                textScrollOffset -= lineStep;
            }
            if (buttonsDown[buttonUp] && textScrollOffset < 0) {
                textScrollOffset += lineStep;
            }
        }
        if (state == stateChooseBabe || state == stateChooseBoy) {
            // Ease each portrait halfway to its target; jump across when wrapping around
            for (int i = 0; i < slideTargets.length; i++) {
                if (slideTargets[i] != slideCurrent[i]) {
                    // With the target at 0 and the portrait at 75, the gap shrinks 75, 37, 18, 9,
                    // 4, 2, 1, 0. A gap of 80 or more means the portrait wrapped, so it jumps to
                    // 37 pixels past the target on the far side and eases in from there.
                    int diff = slideTargets[i] - slideCurrent[i];
                    if (Math.abs(diff) < 80) {
                        slideCurrent[i] += slideTargets[i] - slideCurrent[i] >> 1;
                    } else if (diff < 0) {
                        slideCurrent[i] = slideTargets[i] - 37;
                    } else {
                        slideCurrent[i] = slideTargets[i] + 37;
                    }
                }
            }
        }
        if (state == stateNameEntry) {
            // Moves the strip halfway toward its target each frame and snaps the last pixel, which
            // a shift alone never closes for a gap of 1. A gap of 20 shrinks 10, 5, 3, 2, 1, 0.
            int diff = nameTargetX - nameScrollX;
            nameScrollX += diff >> 1;
            if (diff != 0 && diff >> 1 == 0) {
                nameScrollX += diff;
            }
        }
        if (state == stateIntro || state == stateOutro) {
            // The panel eases the same way, and the scene view ends at the panel top, so the scene
            // is not drawn under it.
            int diff = textTargetY - textY;
            textY += diff >> 1;
            if (diff != 0 && diff >> 1 == 0) {
                textY += diff;
            }
            if (textY <= PowerBabe.screenHeight) {
                sceneLayer.view.height = textY;
            } else {
                sceneLayer.view.height = PowerBabe.screenHeight;
            }
            // Once the panel is below the screen and not moving up, the intro or outro hands back
            // to free play, except in the closing phase.
            if (textY > PowerBabe.screenHeight && diff >= 0 && phase != phaseRoundEnd) {
                state = statePlay;
                activeActor = null;
            }
        }
        if (state == stateWon) {
            // Count the two scores up one after the other
            if (scoreA < totalScore * 25) {
                scoreA += 3;
                // Each counter is clamped, so it stops exactly on its target even though it counts
                // in steps of 3.
                if (scoreA > totalScore * 25) {
                    scoreA = totalScore * 25;
                }
            } else if (scoreB < roundScore) {
                scoreB += 3;
                if (scoreB > roundScore) {
                    scoreB = roundScore;
                }
            }
        }
        // Full-screen mode is turned off around each blocking request and turned back on
        // afterwards.
        if (reconnectFlag) {
            PowerBabe.mainScreen.setFullScreenMode(false);
            reconnectFlag = false;
            submitScore();
            PowerBabe.mainScreen.setFullScreenMode(true);
        }
        if (submitFlag) {
            PowerBabe.mainScreen.setFullScreenMode(false);
            submitFlag = false;
            fetchHighscores();
            PowerBabe.mainScreen.setFullScreenMode(true);
        }
    }

    // Remembers the nearest actor within reach of the player
    private void checkProximity() {
        // Reach means less than 30 units on both axes. Any character in reach sets hasTarget, even
        // one that is not the nearest, and a locked target is kept while bestDistance still
        // updates.
        if (currentActor == babe) {
            return;
        }
        if (Math.abs(currentActor.posX - babe.posX) < 30 && Math.abs(currentActor.posY - babe.posY) < 30) {
            hasTarget = true;
            int distance = distanceSquared(Math.abs(babe.posX - currentActor.posX),
                    Math.abs(babe.posY - currentActor.posY));
            if (distance < bestDistance) {
                if (!targetLocked) {
                    targetActor = currentActor;
                }
                bestDistance = distance;
            }
        }
    }

    /**
     * Passes at most one held direction to babe.steer per frame, checking left, then right, then
     * up, then down. With none held, it still calls steer with -100 for both values.
     */
    private void handleMovement() {
        if (buttonsDown[buttonLeft]) {
            babe.steer(-1, -100);
        } else if (buttonsDown[buttonRight]) {
            babe.steer(1, -100);
        } else if (buttonsDown[buttonUp]) {
            babe.steer(-100, 0);
        } else if (buttonsDown[buttonDown]) {
            babe.steer(-100, 2);
        } else {
            babe.steer(-100, -100);
        }
    }

    // Insertion sort by y position, highest first
    public void sortByDepth(Vector vector) {
        // Highest means largest posY first, and equal values keep their order: [10, 30, 20]
        // becomes [30, 20, 10].
        for (int i = 0; i <= vector.size() - 1; i++) {
            int j = i - 1;
            Character character = (Character) vector.elementAt(i);
            int posY = character.posY;
            for (; j >= 0 && ((Character) vector.elementAt(j)).posY < posY; j--) {
                vector.setElementAt(vector.elementAt(j), j + 1);
            }
            vector.setElementAt(character, j + 1);
        }
    }

    /**
     * Draws the text panel from y to the bottom of the screen. With a portrait, activeActor's
     * portrait is at the left and the lines sit in dialogueRect beside it; without one, the lines
     * span menuRect's width. Both offset the lines by textScrollOffset and add the arrow pair and
     * the soft keys.
     */
    public void paintDialogue(Graphics g, int y, boolean withPortrait) {
        g.setFont(PowerBabe.getPlainMediumFont());
        g.setColor(16775142);
        g.fillRect(0, y, PowerBabe.screenWidth, PowerBabe.screenHeight - y);
        g.setColor(10127976);
        if (withPortrait) {
            if (activeActor != null) {
                activeActor.paintPortrait(animFrame, g, 5, y + 5);
                // On the lost screen the portrait also gets its overlay.
                if (state == stateLost) {
                    activeActor.paintPortraitOverlay(g, 5, y + 5, frameCounter);
                }
            }
            g.setColor(10127976);
            g.setClip(dialogueRect[0], y + dialogueRect[1], dialogueRect[2], dialogueRect[3]);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line != null) {
                    g.drawString(line, dialogueRect[0],
                            y + dialogueRect[1] + i * g.getFont().getHeight() + textScrollOffset, 0);
                }
            }
            g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
            drawPortraitFrame(y, g, dialogueRect);
        } else {
            g.setClip(menuRect[0], y + dialogueRect[1], menuRect[2], dialogueRect[3]);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (line != null) {
                    g.drawString(line, menuRect[0],
                            y + dialogueRect[1] + i * g.getFont().getHeight() + textScrollOffset, 0);
                }
            }
            g.setClip(0, 0, PowerBabe.screenWidth, PowerBabe.screenHeight);
            drawPortraitFrame(y, g, dialogueRect);
        }
        paintButtons(g);
        if (state == stateChooseBabe || state == stateChooseBoy) {
            drawSoftKey(g, Strings.get("Back"), 0);
            drawSoftKey(g, Strings.get("Next"), 2);
        }
    }

    /**
     * Redraws the soft-key line for the text panel: OK in the center except on the carousels and
     * the review, Skip on the right during scripted phases, and Start and Instructions on the
     * review. These match the keys handleKeyPress accepts there.
     */
    private void paintButtons(Graphics g) {
        g.setColor(15153275);
        g.fillRect(0, PowerBabe.screenHeight - g.getFont().getHeight(), PowerBabe.screenWidth,
                g.getFont().getHeight());
        g.setColor(255, 255, 255);
        if (state != stateChooseBabe && phase != phaseReview && state != stateChooseBoy) {
            drawSoftKey(g, Strings.get("Ok"), 1);
        }
        if (phase != phaseIdle && phase != phaseRoundEnd && phase != phaseReview && state != stateChooseBabe
                && state != stateChooseBoy && state != stateOutro) {
            drawSoftKey(g, Strings.get("Skip"), 2);
        } else if (phase == phaseReview) {
            drawSoftKey(g, Strings.get("MenuStart"), 2);
            drawSoftKey(g, Strings.get("MenuInstructions"), 0);
        }
    }

    /**
     * Returns to the main menu without swapping art; every caller is a menu screen, which already
     * has menu art loaded.
     */
    private void goMenu() {
        state = stateMain;
    }

    // Text keys look like "[0-|1-]name-move-result"
    public void showReaction(boolean success, int move) {
        // Babe types 0–3 use "name-move-result". Boys get "1-" in front when chosen and "0-"
        // otherwise, and result is 1 for success or 0 for failure. A chosen boy named joe failing
        // move 2 gives "1-joe-2-0".
        dialogueKey = "" + activeActor.name + "-" + move + "-";
        if (activeActor.type < 4) {
            if (success) {
                wrapText(Strings.get(dialogueKey = dialogueKey + "1"), PowerBabe.getPlainMediumFont(), dialogueRect);
            } else {
                wrapText(Strings.get(dialogueKey = dialogueKey + "0"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }
        } else if (activeActor.chosen) {
            dialogueKey = "1-" + dialogueKey;
            if (success) {
                wrapText(Strings.get(dialogueKey = dialogueKey + "1"), PowerBabe.getPlainMediumFont(), dialogueRect);
            } else {
                wrapText(Strings.get(dialogueKey = dialogueKey + "0"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }
        } else {
            dialogueKey = "0-" + dialogueKey;
            if (success) {
                wrapText(Strings.get(dialogueKey = dialogueKey + "1"), PowerBabe.getPlainMediumFont(), dialogueRect);
            } else {
                wrapText(Strings.get(dialogueKey = dialogueKey + "0"), PowerBabe.getPlainMediumFont(), dialogueRect);
            }
        }
    }

    /**
     * Squared distance is enough for comparing, so no square root is needed.
     */
    private int distanceSquared(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /**
     * Switches to the lost screen before showMessage, so the text wraps full width.
     */
    public void showLost(String message) {
        state = stateLost;
        showMessage(message);
    }

    /**
     * Starts the closing sequence. It freezes babe and every closing speaker after one reaction,
     * records the outcome, switches babe to her victory animation on a win, and shows the first
     * closing line. closingActors must not be empty, and fire steps the lines only while phase is
     * phaseRoundEnd.
     */
    public void endGame(boolean won) {
        // A loss with a saved score below 1500 adds the early-loss text. The saved score must be
        // numeric, or parseLong throws.
        if (Long.parseLong(SaveStore.getString("score")) < 1500L && !won) {
            endingText = endingText + "\n\n" + Strings.get("EarlyLost");
        }
        babe.active = false;
        babe.react();
        babe.action = -1;
        babe.walkState = -1;
        for (int i = 0; i < closingActors.size(); i++) {
            Character character = (Character) closingActors.elementAt(i);
            character.react();
            character.active = false;
            character.action = -1;
            character.walkState = -1;
        }
        gameWon = won;
        if (won) {
            babe.idleAnim = babe.victoryAnim;
            babe.restartAnim();
        }
        activeActor = (Character) closingActors.elementAt(0);
        showMessage((String) closingLines.elementAt(0));
        state = stateIntro;
    }

    /**
     * Runs after the won screen. It waits for the frame to finish and makes sure menu art is back,
     * then either unlocks the next boy or books the score and returns to the main menu.
     */
    public void finishGame() {
        PowerBabe.mainScreen.repaint();
        while (painting) {
        }
        // lastPicked keeps the boy type across the unlock screen; that screen's fire handler
        // clears it.
        if (lastPicked == -1) {
            lastPicked = boy.type;
        }
        // Missing front images mean level art is still loaded, so the art is swapped back while
        // the current state is kept.
        if (frontImages[0] == null) {
            shiftResources(state);
        }
        // Unlocks come in order. A final score above 190 after playing type 7 at lockpoint 1 opens
        // position 1; above 210 after type 6 at lockpoint 2 opens position 2; above 230 after type
        // 5 at lockpoint 3 opens position 3. totalScore 7 and roundScore 30 give 205, enough for
        // the first.
        if (totalScore * 25 + roundScore > 190 && SaveStore.getInt("lockpoint") == 1 && lastPicked == 7) {
            // The preset offsets put the unlocked position at 0, so it is centered without
            // sliding.
            slideTargets = new int[] { -75, 0, 75, 150 };
            slideCurrent = new int[] { -75, 0, 75, 150 };
            rival.type = 6;
            rival.name = "peter";
            rival.reloadSprites();
            rival.expression = rival.happyExpression;
            rival.pose = rival.happyPose;
            selectedBabe = 1;
            refreshPortrait(boyMenu);
            // The score itself is added later, when fire leaves the unlocked screen.
            SaveStore.put("lockpoint", SaveStore.getInt("lockpoint") + 1);
            SaveStore.persist("lockpoint");
            wrapText(Strings.get("Unlocked"), PowerBabe.getPlainMediumFont(), dialogueRect);
            resetFlag = false;
            state = stateUnlocked;
            return;
        }
        if (totalScore * 25 + roundScore > 210 && SaveStore.getInt("lockpoint") == 2 && lastPicked == 6) {
            slideTargets = new int[] { 150, -75, 0, 75 };
            slideCurrent = new int[] { 150, -75, 0, 75 };
            boy.type = 5;
            boy.name = "robert";
            boy.reloadSprites();
            boy.expression = boy.happyExpression;
            boy.pose = boy.happyPose;
            selectedBabe = 2;
            refreshPortrait(boyMenu);
            SaveStore.put("lockpoint", SaveStore.getInt("lockpoint") + 1);
            SaveStore.persist("lockpoint");
            wrapText(Strings.get("Unlocked"), PowerBabe.getPlainMediumFont(), dialogueRect);
            resetFlag = false;
            state = stateUnlocked;
            return;
        }
        if (totalScore * 25 + roundScore > 230 && SaveStore.getInt("lockpoint") == 3 && lastPicked == 5) {
            slideTargets = new int[] { 75, 150, -75, 0 };
            slideCurrent = new int[] { 75, 150, -75, 0 };
            friend.type = 4;
            friend.name = "tbear";
            friend.reloadSprites();
            friend.expression = friend.happyExpression;
            friend.pose = friend.happyPose;
            selectedBabe = 3;
            refreshPortrait(boyMenu);
            SaveStore.put("lockpoint", SaveStore.getInt("lockpoint") + 1);
            SaveStore.persist("lockpoint");
            wrapText(Strings.get("Unlocked"), PowerBabe.getPlainMediumFont(), dialogueRect);
            resetFlag = false;
            state = stateUnlocked;
            return;
        }
        // Without an unlock, the score is added, the game reset and the main menu shown.
        lastPicked = -1;
        resetSlide();
        selectedBabe = 0;
        PowerBabe.addScore(totalScore * 25 + roundScore);
        resetGame();
        resetFlag = false;
        state = stateMain;
    }

    /**
     * Puts the carousel back with position 0 centered and no slide in progress.
     */
    private void resetSlide() {
        slideTargets = new int[] { 0, 75, 150, -75 };
        slideCurrent = new int[] { 0, 75, 150, -75 };
    }

    // Swaps between menu graphics and in-game graphics, then switches to the given state
    public void shiftResources(int newState) {
        // Waits for the frame, then uses the logo as the marker of which art set is loaded. With
        // the logo, menu images and character caches are dropped and level 9 with its tiles is
        // loaded. Without it, tiles and character part frames are dropped and the logo, front and
        // outfit images are reloaded. Clearing paused and waitFlag at the end removes the wait
        // box.
        System.out.println("shift resources repaint");
        PowerBabe.mainScreen.repaint();
        while (painting) {
        }
        System.gc();
        if (PowerBabe.logoImage != null) {
            PowerBabe.logoImage = null;
            for (int i = 0; i < frontImages.length; i++) {
                frontImages[i] = null;
                bodyImages[i] = null;
                bottomImages[i] = null;
            }
            System.gc();
            for (int i = 0; i < actors.size(); i++) {
                Character character = (Character) actors.elementAt(i);
                character.bodyCache.removeAllElements();
                character.outfitCache.removeAllElements();
            }
            System.gc();
            ScreenHelper.prepareLevel(9);
            sceneLayer.tiles = ScreenHelper.loadSprite("tiles.kspr");
            sceneLayer.initTiles();
        } else {
            try {
                for (int i = 0; i < sceneLayer.tiles.frames.length; i++) {
                    sceneLayer.tiles.frames[i] = null;
                }
                sceneLayer.tiles = null;
                System.gc();
                for (int i = 0; i < actors.size(); i++) {
                    Character character = (Character) actors.elementAt(i);
                    for (int j = 0; j < character.parts.length; j++) {
                        if (character.parts[j] != null) {
                            for (int k = 0; k < character.parts[j].frames.length; k++) {
                                character.parts[j].frames[k] = null;
                            }
                        }
                    }
                    character.faceSprite.frames = null;
                    character.hairSprite.frames = null;
                    character.handSprite.frames = null;
                }
                System.gc();
                // An exception during the reload is printed and the state still switches, leaving
                // the images after the failing step unloaded.
                PowerBabe.logoImage = Image.createImage("/res/logo.png");
                DataInputStream stream = ScreenHelper.openResource("joeFront.psp");
                frontImages[0] = ScreenHelper.readImage(stream, false);
                stream.close();
                stream = ScreenHelper.openResource("peterFront.psp");
                frontImages[1] = ScreenHelper.readImage(stream, false);
                stream.close();
                stream = ScreenHelper.openResource("robertFront.psp");
                frontImages[2] = ScreenHelper.readImage(stream, false);
                stream.close();
                stream = ScreenHelper.openResource("tbearFront.psp");
                frontImages[3] = ScreenHelper.readImage(stream, false);
                stream.close();
                bodyImages[0] = ScreenHelper.loadOutfitImages("milla", 0);
                bottomImages[0] = ScreenHelper.loadOutfitImages("milla", 1);
                ScreenHelper.loadIndex++;
                bodyImages[1] = ScreenHelper.loadOutfitImages("anna", 0);
                bottomImages[1] = ScreenHelper.loadOutfitImages("anna", 1);
                ScreenHelper.loadIndex++;
                bodyImages[2] = ScreenHelper.loadOutfitImages("kitty", 0);
                bottomImages[2] = ScreenHelper.loadOutfitImages("kitty", 1);
                ScreenHelper.loadIndex++;
                bodyImages[3] = ScreenHelper.loadOutfitImages("rose", 0);
                bottomImages[3] = ScreenHelper.loadOutfitImages("rose", 1);
                ScreenHelper.loadIndex = 0;
                ScreenHelper.finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        paused = false;
        waitFlag = false;
        this.state = newState;
    }
}
