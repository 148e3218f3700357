/*
 * Runs the game's top-level state machine on a MIDP device. One Game instance holds a byte State;
 * each frame move() reads Input, acts on that state and switches states through setState(), and
 * render() paints what the state needs. setState() builds the menus, softkey icons and graphics
 * for the state it enters, so move() and render() only read them. Long jobs, such as loading a
 * scene file, a minigame or the scene preview picture, run as numbered steps, one per frame, with
 * a progress bar drawn meanwhile. Progress, high scores and an array of unlock bits are read by
 * loadGame() and written by saveGame() under the name save through DataStream.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class Game {

    /**
     * Singleton set by the constructor. Static helpers such as setRightKey and resetSoftkeys reach
     * the repaint flag through it, so they must not run before a Game exists.
     */
    public static Game Instance;
    public int FrameIndex;
    /**
     * Frame-rate scale in 16.16 fixed point; move() resets it to 65536, which is 1.0, on every
     * frame where Input.targetFps is positive.
     */
    public int FrameScale;
    /**
     * Target frame duration in milliseconds, 16.16 fixed point, computed by move() as 65536000 /
     * Input.targetFps; for 15 fps that is 4369066, which is about 66.67 ms times 65536.
     */
    public int TargetFrameTime;
    public boolean Localized;
    private MIDlet midlet;
    /**
     * Sprite ids indexed by character number. Scene preview records, Story.activeCharacter and the
     * debug NPC fields hold such an index, and getCharacterName switches on the id found here.
     */
    public static short[] characterSprites = {3087, 5128, 4109, 5129, 6154, 3089, 3088, 4110, 4111, 4112, 4113, 5130, 4114};
    /**
     * One lazily loaded font per colour id 0 to 7; getFont fills a slot and releaseFont empties
     * it.
     */
    public Asset[] fonts = new Asset[8];
    /**
     * Digit glyphs passed to Renderer.drawChars one character at a time to number the gallery
     * rows.
     */
    public static final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /**
     * Shared scratch buffer. getString empties it before each read, so text built in it must be
     * copied out with toString() before the next getString call, as the callers in this class do.
     */
    public static StringBuffer workBuffer;
    /**
     * String table loaded in state -2. getString reads from its DataStream, so no text can be
     * fetched before that state has run.
     */
    public static Asset stringTable;
    /**
     * Set by move() for one frame after an interruption. render() then fills the screen black
     * after the state switch and before the shared layers.
     */
    private boolean clearScreen;
    /**
     * Delay counter. startTimer sets timerEnd, and move() adds Util.frameTime each frame and
     * handles no state until timer reaches timerEnd; render() hides the centre softkey meanwhile.
     */
    private int timer = 0;
    private int timerEnd = 0;
    private boolean timerActive = false;
    /**
     * Step counter shared by the scene loader in state 49 and the preview builder in state 50.
     * setState zeroes it on entering either state, each step call adds one, and render() shows it
     * as loading progress.
     */
    public static int loadingStep = 0;
    /**
     * Time of the last accepted scroll step in states 6, 7, 103 and 104; keyRepeatReady accepts a
     * new step only 66 ms after it.
     */
    private long repeatTimer;
    /**
     * False after a scene was reached without saving. When saving is enabled, quitting the scene
     * then goes through the save prompt of state 100 first.
     */
    public boolean progressSaved = true;
    /**
     * Scene number. In startScene, 0 loads Intro.dia, 1 to 8 load lvl1.dia to lvl8.dia, 9 loads
     * Endings.dia and 10 creates a Story with no file. It stays -1 until a save is loaded or a
     * state sets it.
     */
    public byte SceneId = -1;
    private Asset topBar;
    private Asset dialogBox;
    private Asset cursorIcon;
    private Asset selectionMarker;
    private Asset bottomBar;
    /**
     * Animated figure drawn at the right edge of menu screens; loadActorGfx creates or swaps it
     * and releaseGfx disposes it.
     */
    private AnimatedSprite MenuActor;
    /**
     * Top y of MenuActor. loadActorGfx computes it once, while it is still -1 and the screen size
     * is known, and releaseGfx leaves it unchanged.
     */
    private int menuActorY = -1;
    private Asset portraitStrip;
    private Asset galleryFrame;
    private Asset logo;
    /**
     * Reader over esc.b for the gallery in state 43. Each page takes 19 bytes, one leading byte
     * and then nine 16-bit text ids, so page p starts at p * 19.
     */
    private DataStream galleryData;
    // the first two characters of each line give the indent used on the debug screen
    private final String[] debugLabels = {"30DEBUG MODE", "00Arrows to move and edit, Fire To return", "00Return: ", "00Meter",
            "10Outcome 1: ", "10Outcome 2: ", "10Outcome 3: ", "00Minigame: ", "00Characters", "10Speaker: ",
            "10NPC1: ", "10NPC2: ", "00BoxId(offset): ", "00Scene results", "10Scene 1: ", "10Scene 2: ", "10Scene 3: ",
            "10Scene 4: ", "10Scene 5: ", "10Scene 6: ", "10Scene 7", "20Kimberly: ", "20Nate: ", "20Dad: ", "20Mom: ",
            "20Greg: ", "20OVERALL: ", "10Scene 8", "20Sandra: ", "20Stephano: ", "20Dalas: ", "20Amber: ",
            "20Baumberg: ", "20OVERALL: ", "00Curent Beat: ", "00And may the schwartz be with you!"};
    /**
     * One value string per debug line, shown after the label. The indexes line up with the debugLabels
     * array.
     */
    private String[] debugValues = new String[debugLabels.length];
    /**
     * Vertical offset of the debug list. updateDebug changes it as the cursor moves so that the
     * selected row stays on screen.
     */
    private int debugScrollY = 0;
    /**
     * Index of the selected debug row, used in both debugLabels and debugValues.
     */
    private int cursor = 0;
    /**
     * False until updateDebug has filled every value once; while it is false, every block in
     * updateDebug runs whatever the cursor is.
     */
    private boolean debugValuesFilled;
    /**
     * Names shown on the debug screen; getCharacterName picks one by the sprite id of a character
     * index.
     */
    private String lucyName = "LUCY";
    private String sandraName = "SANDRA";
    private String gregName = "GREG";
    private String dallasName = "DALLAS";
    private String amberName = "AMBER";
    private String kimberlyName = "KIMBERLY";
    private String marjorieName = "MARJORIE";
    private String bobName = "BOB";
    private String manyName = "MANY";
    private String paparazziName = "PAPPARAZZI";
    private String stephanoName = "STEPHANO";
    private String nateName = "NATE";
    private String adamName = "ADAM";
    private String noCharacterLabel = "NOT SET";
    private String wonLabel = "WON";
    private String loseLabel = "LOSE";
    /**
     * Label of the last debug menu item. move() matches it by content in state 70 to open the flag
     * editor of state 85.
     */
    private String switchFlagLabel = "Switch Flag";
    private String flagLabel = "FLAG";
    private String valueLabel = "VAlUE";
    private String resetHint = "Press 1 to reset";
    private String unlockHint = "Press 3 to unlock all";
    /**
     * Flag bit edited in state 85, kept within 0 to 136, the range of the 137-bit flags array.
     */
    private int flagIndex = 0;
    /**
     * Item texts of the debug scene list in state 71. The selected index becomes SceneId, so the
     * order must match scene numbers 0 to 9.
     */
    private String[] sceneNames = {"Intro", "Scene 1", "Scene 2", "Scene 3", "Scene 4", "Scene 5", "Scene 6", "Scene 7",
            "Scene 8", "Endings"};
    /**
     * X of the first option column on the scene-select screen, recomputed by setState(44) from the
     * widest row label.
     */
    private short optionColumnX = 30;
    /**
     * Horizontal shift added to menu bounds and to the top and bottom bars; it is 0 unless other
     * code sets it.
     */
    public short MenuOffsetX;
    /**
     * Six choice bytes. On the scene-select screen (44) each entry is the chosen option, 0 to 2,
     * of one row; in the gallery (43) only entry 0 is used, as the page 0 to 10. States 19, 20, 28
     * and 37 also test it for non-null to see whether the scene-select path is active.
     */
    private byte[] selection;
    /**
     * Position reached in the debug key sequence that is handled at the top of move(); an
     * unexpected key puts it back to 0.
     */
    private byte cheatStep = 0;
    /**
     * Set for one frame when the key sequence completes. States 4, 10 and 75 act on it, and move()
     * clears it at its end.
     */
    public boolean debugUnlocked = false;
    /**
     * Frame redraw request. render() returns at once while it is false and clears it after
     * drawing; move() sets it on each frame it runs.
     */
    public boolean repaint = true;
    /**
     * True while the minigame is played as part of the story rather than picked from the extras.
     * It changes which menus states 23, 26, 29, 33 and 37 show and where they lead.
     */
    public boolean storyMode = false;
    /**
     * Current state number, read by render() and move(). It is normally changed through setState,
     * but a few dialog chains assign it directly so that the current menu setup is kept.
     */
    public static byte State;
    /**
     * State before the last setState call; buildScenePreview returns to it when the preview is
     * done.
     */
    private byte preState;
    /**
     * Main list or text panel; setState re-targets its bounds, spacing, title and items for most
     * menu states.
     */
    public Menu mainMenu;
    /**
     * Secondary panel, used for the two-item popups and the first-visit dialogs shown over other
     * screens.
     */
    public Menu dialogMenu;
    /**
     * Option letters drawn one per column on the scene-select rows.
     */
    private final char[] letters = {'A', 'B', 'C'};
    /**
     * Rank labels placed in dialogMenu beside the scores on the high score screen.
     */
    private static final String[] rankLabels = {"1.", "2.", "3."};
    Minigame minigame = null;
    /**
     * Set once the splash fade reaches 0; nothing in this class clears it again.
     */
    private boolean fadeDone;
    /**
     * Splash fade level from 15 down to 0, passed to drawStipple; move() derives it from the time
     * spent in the splash state.
     */
    private int fadeLevel;
    /**
     * True once a save has been read, or written by a save prompt. When it is false, entering the
     * main menu starts at scene 0.
     */
    private boolean gameLoaded = false;
    /**
     * True until a save is read or the no-save dialog is confirmed. While it holds, the logo is
     * drawn over the popup states, and key 97 in state 9 exits instead of returning to the menu.
     */
    private boolean firstRun;
    private Asset splashLogo;
    private Asset splashInfo;
    private static String infoStr;
    private Asset scenePreview;
    /**
     * Start time of the current splash state in currentTime() units. setState sets it to 0 so that
     * the first move() in a state records the start.
     */
    private long splashStart;
    /**
     * Last non-zero pressedKey, shown on the key test screen in state 75.
     */
    private int lastKey;
    /**
     * Set while a state change or a save is in progress. render() uses up one frame clearing it,
     * and move() does nothing until it is false again. setState sets it for states 4 and above and
     * clears it at the end of its switch.
     */
    public static boolean Syncing;
    public boolean running = false;
    /**
     * System time when pause() ran; resume() uses it to shift timeOffset.
     */
    private long pauseTime;
    /**
     * Amount added to System.currentTimeMillis() by currentTime(). resume() subtracts the length
     * of each pause so that splash timings do not count time spent paused.
     */
    private static long timeOffset;
    /**
     * Progress bits, 137 in all, saved with the game. In this class, bits 6 and 7 mark the
     * scene-select and gallery first-visit dialogs as seen, bit 8 is shown as WON or LOSE on the
     * debug screen, and bit 10 marks that the endings were reached. Bits 11 to 28 are the unlocked
     * options, three per scene row; bits 29 to 127 are the unlocked gallery entries, nine per
     * page; bits 128 and 129 are set when a gallery entry starts a replay.
     */
    public byte[] flags = Util.createBitArray(137);
    /**
     * The non-negative values are 29 + 9k for k from 0 to 10, the same page bases the gallery uses
     * to find its bits in flags.
     */
    public static final int[] sceneFlagOffsets = {29, 38, 47, 56, 65, -1, 74, 83, 92, -1, 101, 110, 119, -1, -1};
    /**
     * Top three scores in descending order, kept by insertHighScore and shown in state 88.
     */
    public int[] highScores = new int[3];
    /**
     * Snapshot taken when the gallery (43) or scene select (44) is entered: indexes 0 to 17 hold
     * Story.sceneResults and index 18 holds SceneId. Those screens overwrite sceneResults for
     * replays. Leaving them restores the snapshot, and while it exists saveGame writes it instead
     * of the temporary values.
     */
    private int[] storyBackup;
    /**
     * Screen size, rounded up to an even number by updateScreenSize and never lowered by it; -1
     * until first set.
     */
    public static int ScreenHeight = -1;
    public static int ScreenWidth = -1;
    /**
     * Vertical lift of the small popup box; this class leaves it at 0.
     */
    private static int popupOffset = 0;
    /**
     * Copied before setState(15) in states 16 and 17 and restored after it, so its value survives
     * that state switch.
     */
    private boolean fadeOnReturn = true;
    /**
     * Byte size of the save record. The fields written are one scene byte, three score ints (12
     * bytes), 18 result ints (72 bytes) and the flag bytes.
     */
    private final byte SaveSize = (byte) (105 + flags.length);
    /**
     * False after the player chose in state 9 to go on without saving; most save calls and the
     * save prompts are skipped then.
     */
    boolean saveEnabled = true;
    /**
     * Height of the taller softkey frame minus one, set by loadSoftkeyGfx; layouts subtract it to
     * keep content above the softkeys.
     */
    public static int softkeyHeight;
    /**
     * Frame index plus one of the right softkey icon, with centerKeyIcon the same for the centre
     * key; 0 hides the key. They are set through setRightKey, setCenterKey and resetSoftkeys so
     * that a change requests a repaint.
     */
    public static byte rightKeyIcon;
    public static byte centerKeyIcon;
    private static Asset rightKeyGfx;
    private static Asset centerKeyGfx;
    /**
     * Strip image holding one band 4 pixels high per fade level. It is loaded in state 0, and
     * drawStipple requires it.
     */
    public static Asset stipple;
    /**
     * Fade run by updateFadeLevel: 0 counts 15 down to 0, 1 counts 0 up to 15, 2 counts 31 down to
     * 16, 3 counts 16 up to 31, and -1 is idle.
     */
    public byte fadeMode = -1;
    /**
     * Current fade value; -1 before a fade starts and after a falling fade ends.
     */
    public int fadeValue = -1;
    public int fadeTimer = 0;
    /**
     * Record for the current scene outcome, read from mc.b in preview step 0, used by steps 1 to 7
     * and cleared in step 8.
     */
    private byte[] sceneData;
    private int bgWidth;
    private int bgHeight;
    private int bgX;
    private int bgY;
    /**
     * Offset in sceneData of the 8-byte block after the actor records: a two-byte text id and a
     * one-byte text x in percent, then a 32-bit background id at +4.
     */
    private int textOffset;
    private byte actorCount;
    /**
     * Y at which preview step 6 draws the bottom 14 percent strip of the background; the caption
     * of step 7 starts there.
     */
    private int bottomY;
    /**
     * Off-screen image the preview is painted into, with offscreenGfx as its Graphics; both exist
     * only from preview step 2 to step 8.
     */
    private Image previewImage;
    private Graphics offscreenGfx = null;
    private Asset background;

    public static String getInfoString() {
        return infoStr;
    }

    /**
     * Holds an info text; the shown states only clear it, when leaving state 7 and when a story
     * past the endings finishes.
     */
    public static void setInfoString(String str) {
        infoStr = str;
    }

    /**
     * Only one Game may exist. When a story with loaded resources already exists, the constructor
     * returns before Stage.init and setState and leaves State as it was. Otherwise it enters state
     * 0, whose first move() goes on to the splash state -2.
     */
    public Game(MIDlet midlet) {
        if (Instance != null) {
            throw new RuntimeException("Game.Instance not null.");
        }
        Instance = this;
        workBuffer = new StringBuffer();
        this.midlet = midlet;
        FrameIndex = 0;
        Localized = true;
        // midlet was already assigned above; assigning it again has no effect.
        this.midlet = midlet;
        firstRun = true;
        if (Story.current != null && Story.current.resources != null) {
            return;
        }
        Stage.init(true);
        setState((byte) 0);
    }

    /**
     * Returning from a pause moves timeOffset back by the paused span: a 5000 ms pause lowers it
     * by 5000, so currentTime() continues from where it stopped. The minigame is invalidated and a
     * repaint requested because the screen may have been covered.
     */
    public final void resume() {
        if (!running) {
            Input.setActive(true);
            running = true;
            if (pauseTime != 0L) {
                timeOffset -= System.currentTimeMillis() - pauseTime;
                if (minigame != null) {
                    minigame.invalidate();
                }
                repaint = true;
            }
        }
    }

    /**
     * Stops input and drawing when running. With exit true it also clears the current Displayable,
     * calls notifyDestroyed and marks Input as no longer alive, whether or not the game was
     * running.
     */
    public final void pause(boolean exit) {
        if (running) {
            pauseTime = System.currentTimeMillis();
            running = false;
            repaint = false;
            Input.interrupted = true;
            Input.setActive(false);
        }
        if (exit) {
            Display.getDisplay(midlet).setCurrent(null);
            midlet.notifyDestroyed();
            Input.alive = false;
        }
    }

    /**
     * Wall-clock time with paused spans removed, used for the splash timings.
     */
    private static long currentTime() {
        return System.currentTimeMillis() + timeOffset;
    }

    /**
     * Inserts score into the three-entry table that starts at base, shifting lower entries down,
     * and returns its rank 0 to 2, or -1 when it does not beat the third. Ties do not displace:
     * with 500, 300 and 100 stored, a score of 300 lands at rank 2 and 100 drops out, while a
     * score of 50 returns -1. Only base 0 fits the three-slot array.
     */
    public final int insertHighScore(int base, int score) {
        if (score > highScores[base + 0]) {
            highScores[base + 2] = highScores[base + 1];
            highScores[base + 1] = highScores[base + 0];
            highScores[base + 0] = score;
            return 0;
        }
        if (score > highScores[base + 1]) {
            highScores[base + 2] = highScores[base + 1];
            highScores[base + 1] = score;
            return 1;
        }
        if (score > highScores[base + 2]) {
            highScores[base + 2] = score;
            return 2;
        }
        return -1;
    }

    /**
     * Loads a font on first use. The colour is chosen from the id and set with
     * BitmapFont.setLoadColor, then the shared pack 00.fpak is loaded, so each id gets its own
     * coloured copy. Later calls return the cached font, and an id with no colour case throws.
     */
    public final BitmapFont getFont(int id) {
        if (id > fonts.length) {
            throw new RuntimeException("Game.getFont(): invalid font id");
        }
        if (id < 0) {
            throw new RuntimeException("Game.getFont(): invalid font id");
        }
        if (fonts[id] == null) {
            int red;
            int green;
            int blue;
            switch (id) {
                case 0:
                    red = 0;
                    green = 0;
                    blue = 0;
                    break;
                case 1:
                    red = 255;
                    green = 255;
                    blue = 255;
                    break;
                case 2:
                    red = 1;
                    green = 235;
                    blue = 236;
                    break;
                case 3:
                    red = 234;
                    green = 100;
                    blue = 231;
                    break;
                case 4:
                    red = 255;
                    green = 43;
                    blue = 86;
                    break;
                case 5:
                    red = 255;
                    green = 0;
                    blue = 0;
                    break;
                case 6:
                    red = 150;
                    green = 150;
                    blue = 150;
                    break;
                case 7:
                    red = 2;
                    green = 253;
                    blue = 0;
                    break;
                default:
                    throw new RuntimeException("Game.getFont(): undefined color");
            }
            BitmapFont.setLoadColor(red, green, blue);
            fonts[id] = ResourceLoader.loadPack("00.fpak", 3);
        }
        return (BitmapFont) fonts[id].data;
    }

    /**
     * Starts the delay that move() counts in Util.frameTime units; move() handles no state until
     * it ends.
     */
    private void startTimer(int duration) {
        timer = 0;
        timerEnd = duration;
        timerActive = true;
    }

    /**
     * Clears Renderer's current and alternate fonts before freeing, so no drawing call can reach a
     * released font; a caller must set a font again before drawing text.
     */
    public final void releaseFont(int id) {
        if (id > fonts.length) {
            throw new RuntimeException("Game.releaseFont(): invalid font id");
        }
        if (id < 0) {
            throw new RuntimeException("Game.releaseFont(): invalid font id");
        }
        Renderer.altFont = null;
        Renderer.currentFont = null;
        if (fonts[id] != null) {
            ResourceLoader.release(fonts[id].id);
            fonts[id] = null;
        }
    }

    /**
     * Frees the menu, dialog and actor graphics and all fonts. Callers use it before loading a
     * scene or minigame. menuActorY is not reset, so the actor baseline is computed only once.
     */
    private void releaseGfx() {
        if (logo != null) {
            ResourceLoader.release(logo.id);
            logo = null;
        }
        if (galleryFrame != null) {
            ResourceLoader.release(galleryFrame.id);
            galleryFrame = null;
        }
        if (MenuActor != null) {
            MenuActor.dispose();
            MenuActor = null;
        }
        if (portraitStrip != null) {
            ResourceLoader.release(portraitStrip.id);
            portraitStrip = null;
        }
        if (topBar != null) {
            ResourceLoader.release(topBar.id);
            topBar = null;
        }
        if (dialogBox != null) {
            ResourceLoader.release(dialogBox.id);
            dialogBox = null;
        }
        if (stipple != null) {
            ResourceLoader.release(stipple.id);
            stipple = null;
        }
        if (cursorIcon != null) {
            ResourceLoader.release(cursorIcon.id);
            cursorIcon = null;
        }
        if (selectionMarker != null) {
            ResourceLoader.release(selectionMarker.id);
            selectionMarker = null;
        }
        if (bottomBar != null) {
            ResourceLoader.release(bottomBar.id);
            bottomBar = null;
        }
        // Releases all eight font slots, which also clears Renderer's fonts through releaseFont.
        for (int i = 0; i < fonts.length; i++) {
            releaseFont(i);
        }
    }

    /**
     * Copies the Input size when it grows and rounds odd values up, so the stored size only
     * increases: a reported 175x207 becomes 176x208.
     */
    private static void updateScreenSize() {
        if (Input.screenHeight > ScreenHeight) {
            ScreenHeight = Input.screenHeight;
            if (ScreenHeight % 2 != 0) {
                ScreenHeight++;
            }
        }
        if (Input.screenWidth > ScreenWidth) {
            ScreenWidth = Input.screenWidth;
            if (ScreenWidth % 2 != 0) {
                ScreenWidth++;
            }
        }
    }

    /**
     * Puts the debug screen and the fade back to their start values; setState calls it on entering
     * the main menu.
     */
    private void resetDebugState() {
        debugScrollY = 0;
        cursor = 0;
        debugValuesFilled = false;
        flagIndex = 0;
        fadeMode = -1;
        fadeValue = -1;
        fadeTimer = 0;
    }

    /**
     * Enters a state. It clears the softkeys, marks the frame for redraw and builds the menus,
     * texts, softkey icons and graphics the state needs, and preState keeps the previous state for
     * buildScenePreview. A few cases redirect by calling setState again or by assigning State
     * directly, and any exception is rethrown wrapped with the state number.
     */
    public final void setState(byte state) {
        try {
            if (mainMenu != null && mainMenu.animating) {
                mainMenu.animating = false;
                mainMenu.animTick = 0;
            }
            resetSoftkeys();
            FrameIndex = 0;
            splashStart = 0L;
            // States 4 and above set Syncing, so render() skips drawing while the menus are
            // rebuilt; the flag is cleared after the switch.
            if (state >= 4) {
                Syncing = true;
            }
            repaint = true;
            preState = State;
            State = state;
            switch (state) {
                // First splash: loads the string table that getString depends on, and the first
                // splash image.
                case -2:
                    updateScreenSize();
                    fadeLevel = 15;
                    stringTable = ResourceLoader.loadPack("s.dia", 125);
                    if (splashLogo == null) {
                        splashLogo = ResourceLoader.load((short) 1, 1);
                    }
                    break;
                // Confirmation asked before starting over while saved progress exists; the popup
                // holds two items, texts 850 and 846.
                case -1:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    // The popup is the 90x58 area at 10, 133, the same rectangle render() fills
                    // for its popup shape.
                    dialogMenu.setBounds(10, 133, 90, 58);
                    dialogMenu.setTitle(getString(986), null);
                    dialogMenu.defaultIndex = 0;
                    dialogMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Loads the stipple before any splash fade calls drawStipple; move() then enters
                // state -2.
                case 0:
                    loadStipple();
                    break;
                // Second splash: loads the softkey images once, frees the first splash image and
                // loads the second.
                case 1:
                    loadSoftkeyGfx();
                    updateScreenSize();
                    fadeLevel = 15;
                    if (splashLogo != null) {
                        ResourceLoader.release(splashLogo.id);
                        splashLogo = null;
                    }
                    if (splashInfo == null) {
                        splashInfo = ResourceLoader.load((short) 2, 1);
                    }
                    break;
                // Title screen. The main and dialog menus are created here, so every later state
                // that uses them needs this state to have run first.
                case 2:
                    updateScreenSize();
                    fadeLevel = 15;
                    if (splashInfo != null) {
                        ResourceLoader.release(splashInfo.id);
                        splashInfo = null;
                    }
                    // The dialog menu is built from the main menu's font and selectedFont.
                    mainMenu = new Menu((byte) 2, 0, 0, 0, 0);
                    mainMenu.animating = true;
                    dialogMenu = new Menu(mainMenu.font, mainMenu.selectedFont, MenuOffsetX, 0, 0, 0);
                    mainMenu.setSpacing(1, 1);
                    // The top is the vertical centre minus half a line, so the title line sits at
                    // mid-screen.
                    mainMenu.setBounds(0, ScreenHeight / 2 - Renderer.lineHeight() / 2, ScreenWidth, 50);
                    mainMenu.alignment = 2;
                    mainMenu.setText(getString(835));
                    dialogMenu.setBounds(10, 133, 90, 58);
                    break;
                // Main menu. Without a loaded save the scene resets to 0. A snapshot still pending
                // from the gallery or scene select is restored and dropped here, and any loaded
                // story is unloaded.
                case 4: {
                    mainMenu.animating = true;
                    if (!gameLoaded) {
                        SceneId = 0;
                    }
                    resetDebugState();
                    if (storyBackup != null) {
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            Story.sceneResults[i] = storyBackup[i];
                        }
                        SceneId = (byte) storyBackup[18];
                        storyBackup = null;
                    }
                    // Clearing selection ends the scene-select path that other states test for.
                    selection = null;
                    if (Story.current != null) {
                        Story.unload();
                        Story.current = null;
                    }
                    loadMenuGfx();
                    loadActorGfx((short) 3087, (short) 0);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setBounds(26, 14, 126, 105);
                    mainMenu.alignment = 0;
                    String[] items;
                    // Past the intro, an extra first item with text 1280 resumes at SceneId.
                    // move() matches items by text, not by index, so the extra item does not
                    // change how the others are handled.
                    if (SceneId <= 0) {
                        items = new String[5];
                        items[0] = getString(909);
                        items[1] = getString(901);
                        items[2] = getString(1691);
                        items[3] = getString(905);
                        items[4] = getString(897);
                    } else {
                        items = new String[6];
                        items[0] = getString(1280);
                        items[1] = getString(909);
                        items[2] = getString(901);
                        items[3] = getString(1691);
                        items[4] = getString(905);
                        items[5] = getString(897);
                    }
                    mainMenu.setTitle(null, null);
                    mainMenu.setItems(items);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    setCenterKey((byte) 2);
                    dialogMenu.setTitle(null, null);
                    dialogMenu.showUpArrow = false;
                    dialogMenu.showDownArrow = false;
                    dialogMenu.setText("");
                    break;
                }
                // Scrollable text page with text 3212; move() pages through it and chains on to
                // states 103 and 104.
                case 6:
                    mainMenu.animating = true;
                    setCenterKey((byte) 3);
                    setRightKey((byte) 2);
                    mainMenu.setTitle(null, null);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    mainMenu.setText(getString(3212));
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    break;
                // Second scrollable text page; any cached preview is freed and the scroll position
                // prepared.
                case 7:
                    repeatTimer = System.currentTimeMillis();
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    if (scenePreview != null) {
                        ResourceLoader.release(scenePreview.id);
                        scenePreview = null;
                    }
                    setCenterKey((byte) 3);
                    setRightKey((byte) 2);
                    mainMenu.setTitle(null, null);
                    mainMenu.prepareScroll();
                    loadMenuGfx();
                    break;
                // Exit confirmation. In story mode the question sits in the main menu, otherwise
                // in the popup.
                case 8:
                    if (scenePreview != null) {
                        ResourceLoader.release(scenePreview.id);
                        scenePreview = null;
                    }
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    if (storyMode) {
                        mainMenu.setTitle(getString(871), null);
                        mainMenu.defaultIndex = 0;
                        mainMenu.setItems(new String[]{getString(850), getString(846)});
                        break;
                    }
                    dialogMenu.setBounds(10, 133, 90, 58);
                    dialogMenu.setTitle(getString(871), null);
                    dialogMenu.defaultIndex = 0;
                    dialogMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Shown when no save record can be written. The text panel height is the line
                // count times the line height with zero spacing, centred on y 66: 4 lines of 12
                // pixels give 48, so the panel starts at 42.
                case 9: {
                    mainMenu.animating = true;
                    setCenterKey((byte) 2);
                    loadMenuGfx();
                    loadActorGfx((short) 3087, (short) 0);
                    mainMenu.setWidthRange(26, 126);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setText(getString(997));
                    int height = mainMenu.lineCount * (Instance.getFont(0).height + mainMenu.spacingTop + mainMenu.spacingBottom);
                    mainMenu.setBounds(26, 66 - (height >> 1), 126, height);
                    dialogMenu.defaultIndex = 0;
                    dialogMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                }
                // Story playback. The centre key shows only when the story allows its menu and the
                // scene is not 10; the right key shows icon 1 for scenes 1 to 8 and icon 3 for the
                // intro, the endings and scene 10.
                case 10:
                    if (SceneId != 10 && Story.current != null && !Story.current.menuDisabled) {
                        setCenterKey((byte) 1);
                    }
                    if (SceneId != 0 && SceneId != 9 && SceneId != 10) {
                        setRightKey((byte) 1);
                        break;
                    }
                    setRightKey((byte) 3);
                    break;
                // In-scene pause menu with three items.
                case 11:
                    mainMenu.animating = true;
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    loadGfxDialog();
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(null, null);
                    mainMenu.setItems(new String[]{getString(923), getString(1284), getString(937)});
                    break;
                // Confirmations whose 846 item reloads the scene through state 49.
                case 12:
                case 16:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.animating = true;
                    loadGfxDialog();
                    mainMenu.setTitle(getString(1107), null);
                    mainMenu.defaultIndex = 0;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Quit confirmations: during a scene (13), after it (17) and in a minigame (33).
                case 13:
                case 17:
                case 33:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.animating = true;
                    loadGfxDialog();
                    mainMenu.setTitle(getString(879), null);
                    mainMenu.defaultIndex = 0;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Save prompt after a scene.
                case 19:
                    mainMenu.animating = true;
                    setCenterKey((byte) 2);
                    setRightKey((byte) 0);
                    // With no cached preview, the preview is built first. loadingStep -1 makes the
                    // builder step SceneId back one scene and then forward again.
                    if (scenePreview == null && SceneId <= 8) {
                        // The nested call sets loadingStep to 0, so step -1 has to be set after it
                        // returns.
                        setState((byte) 50);
                        loadingStep = -1;
                        return;
                    }
                    loadGfxDialog();
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(getString(861), null);
                    mainMenu.defaultIndex = 2;
                    mainMenu.setItems(new String[]{getString(846), getString(850)});
                    break;
                // Result preview of the scene just played. With no preview cached it is built
                // first; the timer of 3 units then delays the first build step.
                case 20:
                    setCenterKey((byte) 1);
                    setRightKey((byte) 0);
                    if (SceneId != 0 && SceneId != 9 && scenePreview == null) {
                        setState((byte) 50);
                        startTimer(3);
                    }
                    break;
                case 21:
                    mainMenu.animating = true;
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    loadGfxDialog();
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(getString(919), null);
                    mainMenu.defaultIndex = 2;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Debug editor: makes updateDebug refill every value on its next call.
                case 22:
                    debugValuesFilled = false;
                    break;
                // Minigame menu. In story mode it is a boxed four-item menu over the preview;
                // otherwise it is a list with a blank spacer item that scrollMenu steps over.
                case 23: {
                    setCenterKey((byte) 2);
                    mainMenu.setTitle(null, null);
                    if (storyMode) {
                        loadGfxDialog();
                        String[] items = {getString(915), getString(919), getString(901), getString(937)};
                        mainMenu.setBounds(26, 95, 130, 74);
                        mainMenu.setSpacing(1, 1);
                        mainMenu.setPadding(5, 5);
                        mainMenu.setTitle(null, null);
                        mainMenu.setItems(items);
                        break;
                    }
                    mainMenu.setSpacing(0, 0);
                    loadActorGfx((short) 3087, (short) 0);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    String[] items = {getString(915), getString(1707), getString(901), " ", getString(1683)};
                    mainMenu.setItems(items);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    loadMenuGfx();
                    setRightKey((byte) 2);
                    break;
                }
                // Minigame sub-screen: the minigame is told to return here and is switched to its
                // state 31.
                case 25:
                    setRightKey((byte) 3);
                    minigame.returnState = 25;
                    minigame.setState((byte) 31);
                    break;
                // Quit confirmation for the minigame menu; story mode puts it in the main menu,
                // otherwise in the popup.
                case 26:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.animating = true;
                    if (storyMode) {
                        mainMenu.setTitle(getString(879), null);
                        mainMenu.defaultIndex = 0;
                        mainMenu.setItems(new String[]{getString(850), getString(846)});
                        break;
                    }
                    dialogMenu.setTitle(getString(879), null);
                    dialogMenu.defaultIndex = 0;
                    dialogMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Confirmations reached from the minigame menu (28) and from the minigame pause
                // menu (31).
                case 28:
                case 31: {
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    // Bit 8 is cleared before the confirmation is shown.
                    Util.setBit(Instance.flags, 8, false);
                    loadGfxDialog();
                    int textId;
                    if (minigame != null && minigame.state >= 30 && minigame.state <= 59) {
                        textId = 1099;
                    } else {
                        textId = 1044;
                    }
                    mainMenu.setTitle(getString(textId), null);
                    mainMenu.defaultIndex = 0;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                }
                // Minigame pause menu. Its items depend on the minigame state: states 30 to 59
                // give three items, 60 and above give two, and below 30 gives four in story mode
                // or three otherwise.
                case 29: {
                    loadGfxDialog();
                    setRightKey((byte) 2);
                    setCenterKey((byte) 2);
                    mainMenu.setSpacing(1, 1);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(null, null);
                    String[] items;
                    if (minigame.state >= 30 && minigame.state <= 59) {
                        items = new String[3];
                        items[0] = getString(923);
                        items[1] = getString(919);
                        items[2] = getString(937);
                    } else if (minigame.state >= 60) {
                        items = new String[2];
                        items[0] = getString(923);
                        items[1] = getString(937);
                    } else if (storyMode) {
                        items = new String[4];
                        items[0] = getString(923);
                        items[1] = getString(919);
                        items[2] = getString(901);
                        items[3] = getString(937);
                    } else {
                        items = new String[3];
                        items[0] = getString(923);
                        items[1] = getString(901);
                        items[2] = getString(937);
                    }
                    mainMenu.setItems(items);
                    break;
                }
                // Restart confirmation for the minigame.
                case 30:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    loadGfxDialog();
                    mainMenu.setTitle(getString(1107), null);
                    mainMenu.defaultIndex = 0;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                // Starts a minigame. All menu graphics and the preview are freed, and the minigame
                // is created with the scene number and false in story mode, or with 0 and true
                // otherwise.
                case 35:
                    releaseGfx();
                    if (scenePreview != null) {
                        ResourceLoader.release(scenePreview.id);
                        scenePreview = null;
                    }
                    Syncing = true;
                    minigame = new Minigame(!storyMode ? 0 : SceneId, !storyMode);
                    break;
                // Minigame play; the menu graphics are freed and the minigame repainted in full.
                case 36:
                    setRightKey((byte) 1);
                    minigame.invalidate();
                    releaseGfx();
                    break;
                case 37:
                    setRightKey((byte) 0);
                    break;
                // Extras menu with a blank spacer item before the back item.
                case 41: {
                    loadActorGfx((short) 3087, (short) 0);
                    mainMenu.alignment = 0;
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    String[] items = {getString(1695), getString(1701), getString(1029), " ", getString(1683)};
                    mainMenu.setTitle(null, null);
                    mainMenu.setItems(items);
                    setCenterKey((byte) 1);
                    setRightKey((byte) 2);
                    dialogMenu.showUpArrow = false;
                    dialogMenu.showDownArrow = false;
                    dialogMenu.setText("");
                    dialogMenu.setTitle(null, null);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    break;
                }
                // Gallery. Entering it snapshots the progress into storyBackup, drops the menu
                // actor, opens esc.b and fills page 0 from offset 1, which matches page p at p *
                // 19 plus its leading byte.
                case 43: {
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.setTitle(null, null);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setPadding(1, 1);
                    loadMenuGfx();
                    // The snapshot is taken only once, so going back and forth between replays
                    // keeps the progress from before the first entry.
                    if (storyBackup == null) {
                        storyBackup = new int[19];
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            storyBackup[i] = Story.sceneResults[i];
                        }
                        storyBackup[18] = SceneId;
                    }
                    if (MenuActor != null) {
                        MenuActor.dispose();
                        MenuActor = null;
                    }
                    galleryData = new DataStream("esc.b");
                    if (portraitStrip == null) {
                        portraitStrip = ResourceLoader.load((short) 9, 1);
                    }
                    if (galleryFrame == null) {
                        galleryFrame = ResourceLoader.load((short) 8, 1);
                    }
                    if (selection == null) {
                        selection = new byte[6];
                        for (int i = 0; i < 6; i++) {
                            selection[i] = 0;
                        }
                    }
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 137, 105);
                    String[] items = new String[9];
                    // The page resets to 0 each time the gallery opens.
                    for (int i = 0; i < 6; i++) {
                        selection[i] = 0;
                    }
                    galleryData.seek(1);
                    for (int i = 0; i < 9; i++) {
                        short textId = galleryData.readShort();
                        // locked entries show a placeholder text
                        items[i] = getString(Util.getBit(flags, 29 + selection[0] * 9 + i) ? textId : 1731);
                    }
                    mainMenu.setItems(items);
                    // Until bit 7 is set, the first-visit dialog is shown first by assigning State
                    // 94 directly, which keeps the gallery menu just built behind it.
                    if (!Util.getBit(flags, 7)) {
                        State = 94;
                        // The dialog starts at 15, 45 and is ScreenWidth - 30 wide, leaving 15
                        // pixels on each side.
                        dialogMenu.setBounds(15, 45, ScreenWidth - 20 - 10, 60);
                        dialogMenu.setText(getString(2860));
                        // The centre key shows icon 1 when the text is fully shown and icon 3
                        // while more remains.
                        setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                        setRightKey((byte) 3);
                    }
                    break;
                }
                // Scene select: six rows labelled with text 1715 and a number, then one last item.
                case 44: {
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.setTitle(null, null);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    loadMenuGfx();
                    if (storyBackup == null) {
                        storyBackup = new int[19];
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            storyBackup[i] = Story.sceneResults[i];
                        }
                        storyBackup[18] = SceneId;
                    }
                    if (selectionMarker == null) {
                        selectionMarker = ResourceLoader.load((short) 7, 1);
                    }
                    String[] items = new String[7];
                    String label = getString(1715);
                    workBuffer.delete(0, workBuffer.length());
                    workBuffer.append(label);
                    workBuffer.append(' ');
                    // Each row label appends one digit after the fixed prefix and deletes it
                    // again; length marks where the digit goes, so the prefix is reused for labels
                    // 1 to 6.
                    int length = workBuffer.length();
                    for (int i = 0; i < 6; i++) {
                        workBuffer.append(i + 1);
                        items[i] = workBuffer.toString();
                        workBuffer.deleteCharAt(length);
                    }
                    items[6] = getString(1725);
                    optionColumnX = 0;
                    // optionColumnX becomes the widest row label plus the width of its first
                    // character, then 26 more; the last item is left out.
                    for (int i = 0; i < items.length - 1; i++) {
                        char[] chars = items[i].toCharArray();
                        short width = (short) (Renderer.textWidth(chars, 0, chars.length) + Renderer.textWidth(chars, 0, 1));
                        if (optionColumnX < width) {
                            optionColumnX = width;
                        }
                    }
                    optionColumnX += 26;
                    mainMenu.setItems(items);
                    loadActorGfx((short) 3089, (short) 0);
                    if (selection == null) {
                        selection = new byte[6];
                    }
                    // Each row starts at its first unlocked option: the inner loop stops, by
                    // setting j to 9, at the first set bit among 11 + 3i to 13 + 3i. A row with no
                    // unlocked option stays at 0.
                    for (int i = 0; i < 6; i++) {
                        selection[i] = 0;
                        for (int j = 0; j < 3; j++) {
                            if (Util.getBit(flags, 11 + 3 * i + j)) {
                                selection[i] = (byte) j;
                                j = 9;
                            }
                        }
                    }
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    // Until bit 6 is set, the first-visit dialog chain 96 to 99 is shown first,
                    // entered by assigning State directly.
                    if (!Util.getBit(flags, 6)) {
                        State = 96;
                        // The dialog is 70 pixels tall and ends at ScreenHeight - softkeyHeight,
                        // just above the softkeys.
                        dialogMenu.setBounds(10, ScreenHeight - 70 - softkeyHeight, ScreenWidth - 20, 70);
                        dialogMenu.setText(getString(3018));
                        setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                        setRightKey((byte) 3);
                    }
                    break;
                }
                // Notice in the popup, shown when the extras are chosen before bit 10 is set.
                case 45:
                    dialogMenu.setBounds(10, 133 - popupOffset, 90, 58);
                    dialogMenu.setTitle(null, null);
                    dialogMenu.setText(getString(2405));
                    setRightKey((byte) 2);
                    setCenterKey((byte) 1);
                    break;
                // Save prompt after the endings; move() also sets bit 10 in this state.
                case 46:
                    setCenterKey((byte) 2);
                    setRightKey((byte) 0);
                    mainMenu.animating = true;
                    loadGfxDialog();
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(getString(861), null);
                    mainMenu.defaultIndex = 2;
                    mainMenu.setItems(new String[]{getString(846), getString(850)});
                    break;
                // Text page shown after a story scene, chosen by scene 1 to 7; any other scene
                // clears Syncing and returns without changing the menu.
                case 47: {
                    setCenterKey((byte) 1);
                    setRightKey((byte) 0);
                    loadGfxDialog();
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(null, null);
                    mainMenu.setSpacing(1, 1);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setTitle(null, null);
                    int textId;
                    switch (SceneId) {
                        case 1:
                            textId = 2452;
                            break;
                        case 2:
                            textId = 2467;
                            break;
                        case 3:
                            textId = 2487;
                            break;
                        case 4:
                            textId = 2508;
                            break;
                        case 5:
                            textId = 2529;
                            break;
                        case 6:
                            textId = 2550;
                            break;
                        case 7:
                            textId = 2564;
                            break;
                        default:
                            Syncing = false;
                            return;
                    }
                    mainMenu.setText(getString(textId));
                    break;
                }
                // Second text page, reached from state 47 only for scene 1.
                case 48:
                    setCenterKey((byte) 1);
                    setRightKey((byte) 0);
                    loadGfxDialog();
                    mainMenu.setTitle(null, null);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setSpacing(1, 1);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setTitle(null, null);
                    mainMenu.setText(getString(2583));
                    break;
                // Scene loading: frees the preview and restarts startScene at step 0.
                case 49:
                    if (scenePreview != null) {
                        ResourceLoader.release(scenePreview.id);
                        scenePreview = null;
                    }
                    loadingStep = 0;
                    Syncing = true;
                    break;
                // Preview building restarts at step 0; a caller that needs step -1 sets it after
                // this call.
                case 50:
                    loadingStep = 0;
                    break;
                // Leads to scene 10, which move() loads at once through state 49.
                case 52:
                    SceneId = 10;
                    break;
                // Debug menu.
                case 70: {
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    String[] items = {getString(970), getString(1719), getString(974), getString(958), getString(964), switchFlagLabel};
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setPadding(1, 1);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    mainMenu.setTitle(null, null);
                    mainMenu.setItems(items);
                    setCenterKey((byte) 2);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    break;
                }
                // Debug scene list.
                case 71: {
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setPadding(1, 1);
                    mainMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    mainMenu.setTitle(null, null);
                    mainMenu.setItems(sceneNames);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    break;
                }
                // Debug reset: scene, results, flags and scores are cleared and written to the
                // save at once.
                case 72:
                    SceneId = 0;
                    Story.sceneResults = new int[18];
                    flags = Util.createBitArray(137);
                    highScores = new int[3];
                    saveGame();
                    break;
                // Debug info: the screen size and total memory are written into workBuffer.
                case 73:
                    setCenterKey((byte) 1);
                    setRightKey((byte) 2);
                    workBuffer.delete(0, workBuffer.length());
                    workBuffer.append(ScreenWidth);
                    workBuffer.append("x");
                    workBuffer.append(ScreenHeight);
                    workBuffer.append("\n");
                    workBuffer.append(Runtime.getRuntime().totalMemory());
                    break;
                // Saves when saving is enabled.
                case 77:
                    setCenterKey((byte) 1);
                    if (saveEnabled) {
                        saveGame();
                    }
                    break;
                // Creates a minigame with 0 and true when none exists, for the sub-screen of state
                // 25.
                case 78:
                    releaseGfx();
                    if (minigame == null) {
                        minigame = new Minigame(0, true);
                    }
                    break;
                // High scores. dialogMenu lists the rank labels, and mainMenu, switched to font 5
                // and placed on the right half, lists the three scores.
                case 88: {
                    dialogMenu.setTitle(getString(1707), null);
                    setCenterKey((byte) 0);
                    setRightKey((byte) 2);
                    mainMenu.setSpacing(0, 0);
                    mainMenu.setBounds((Input.screenWidth >> 1) + MenuOffsetX, 14, 126, 105);
                    dialogMenu.setBounds(26 + MenuOffsetX, 14, 126, 105);
                    mainMenu.font = 5;
                    mainMenu.setTitle(null, null);
                    dialogMenu.setItems(rankLabels);
                    // The dialog menu's headerLines decide how many blank lines pad the score
                    // list, so the scores line up with the ranks below the dialog title.
                    String[] items = new String[3 + dialogMenu.headerLines];
                    for (int i = 0; i < dialogMenu.headerLines; i++) {
                        items[i] = " ";
                    }
                    items[dialogMenu.headerLines] = String.valueOf(highScores[0]);
                    items[dialogMenu.headerLines + 1] = String.valueOf(highScores[1]);
                    items[dialogMenu.headerLines + 2] = String.valueOf(highScores[2]);
                    mainMenu.setItems(items);
                    mainMenu.showUpArrow = false;
                    mainMenu.showDownArrow = false;
                    dialogMenu.showUpArrow = false;
                    dialogMenu.showDownArrow = false;
                    loadMenuGfx();
                    break;
                }
                // Ending texts: state 90 opens the box with the first text, and states 91 to 93
                // replace the text.
                case 90:
                    loadGfxDialog();
                    setRightKey((byte) 0);
                    setCenterKey((byte) 3);
                    mainMenu.setTitle(null, null);
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setText(getString(2645));
                    break;
                case 91:
                    setCenterKey((byte) 3);
                    mainMenu.setText(getString(2708));
                    break;
                case 92:
                    setCenterKey((byte) 3);
                    mainMenu.setText(getString(2791));
                    break;
                case 93:
                    mainMenu.setText(getString(2827));
                    break;
                // Second gallery first-visit page, reached from state 94.
                case 95:
                    dialogMenu.setBounds(15, 45, ScreenWidth - 20 - 10, 60);
                    dialogMenu.setText(getString(2975));
                    setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                    setRightKey((byte) 3);
                    break;
                // Scene-select first-visit pages 2 to 4; page 4 also selects the last item of the
                // list.
                case 97:
                    dialogMenu.setBounds(10, ScreenHeight - 70 - softkeyHeight, ScreenWidth - 20, 70);
                    dialogMenu.setText(getString(3064));
                    setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                    setRightKey((byte) 3);
                    break;
                case 98:
                    dialogMenu.setBounds(10, ScreenHeight - 70 - softkeyHeight, ScreenWidth - 20, 70);
                    dialogMenu.setText(getString(3096));
                    setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                    setRightKey((byte) 3);
                    break;
                case 99:
                    dialogMenu.setBounds(10, ScreenHeight - 70 - softkeyHeight, ScreenWidth - 20, 70);
                    dialogMenu.setText(getString(3147));
                    setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                    mainMenu.selected = 6;
                    setRightKey((byte) 3);
                    break;
                // Save prompts: 100 comes from the scene quit dialog, 115 from quitting the
                // minigame menu in story mode, 116 from quitting a story minigame.
                case 100:
                case 115:
                case 116:
                    mainMenu.animating = true;
                    setCenterKey((byte) 2);
                    setRightKey((byte) 2);
                    loadGfxDialog();
                    mainMenu.setSpacing(1, 5);
                    mainMenu.setPadding(5, 5);
                    mainMenu.setBounds(26, 95, 130, 74);
                    mainMenu.setTitle(getString(3202), null);
                    mainMenu.defaultIndex = 2;
                    mainMenu.setItems(new String[]{getString(850), getString(846)});
                    break;
                default:
                    break;
            }
            Syncing = false;
        } catch (Exception exception) {
            throw Util.wrap(exception, new StringBuffer().append("Game.SetState() State=").append(State).toString());
        }
    }

    /**
     * Draws the dialog box image at the origin; loadGfxDialog must have loaded it.
     */
    private void drawTextBox() {
        Renderer.drawImage(dialogBox, 0, 0);
    }

    /**
     * Paints a frame in two passes. The state switch draws content specific to the state and sets
     * flags; then the flagged shared layers are drawn in a fixed order (bars, logo, gallery, text
     * box, main menu, popup, selection rows, popup frame, dialog menu, cursors, actor, softkeys),
     * so later layers cover earlier ones. Nothing is drawn before Input is ready, while Syncing is
     * set or while repaint is false.
     */
    public final void render(Graphics graphics) {
        if (!Input.ready) {
            return;
        }
        boolean drawTopBar = false;
        boolean drawPopupBox = false;
        boolean drawMainMenu = false;
        boolean drawDialogMenu = false;
        boolean drawPopupFrame = false;
        boolean drawBox = false;
        boolean drawBottomBar = false;
        boolean drawCursor = false;
        boolean drawDialogCursor = false;
        boolean drawActor = false;
        boolean drawSelectionRows = false;
        boolean drawGallery = false;
        boolean drawLogo = false;
        boolean drawLoading = false;
        int progress = 0;
        int total = 0;
        try {
            // A pending state change uses up this frame: Syncing is cleared and the minigame
            // invalidated so that its next paint is complete.
            if (Syncing) {
                Syncing = false;
                if (minigame != null) {
                    minigame.invalidate();
                }
                return;
            }
            if (!repaint) {
                return;
            }
            switch (State) {
                case -2: {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    // The splash image is centred vertically; subtraction binds before the shift,
                    // so a 208-pixel screen and a 100-pixel image give (208 - 100) >> 1 = 54.
                    // Anchor 17 is HCENTER | TOP in MIDP Graphics.
                    int top = ScreenHeight - ((Image) splashLogo.data).getHeight() >> 1;
                    graphics.drawImage((Image) splashLogo.data, ScreenWidth >> 1, top, 17);
                    // The stipple darkens the splash while fadeLevel is above 0.
                    if (fadeLevel > 0) {
                        drawStipple(fadeLevel, 0, ScreenHeight);
                    }
                    break;
                }
                case -1:
                case 8:
                case 45:
                    // The logo is drawn over these popups only while firstRun holds.
                    if (firstRun) {
                        drawLogo = true;
                    }
                    drawDialogMenu = true;
                    drawPopupBox = true;
                    drawActor = true;
                    drawBottomBar = true;
                    drawTopBar = true;
                    drawMainMenu = true;
                    break;
                case 1: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    int top = ScreenHeight - ((Image) splashInfo.data).getHeight() >> 1;
                    graphics.drawImage((Image) splashInfo.data, ScreenWidth >> 1, top, 17);
                    if (fadeLevel > 0) {
                        drawStipple(fadeLevel, 0, ScreenHeight);
                    }
                    break;
                }
                case 2:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    mainMenu.draw();
                    if (fadeLevel > 0) {
                        // On the title screen only a 20-pixel band from mid-height down is faded.
                        drawStipple(fadeLevel, ScreenHeight / 2, ScreenHeight / 2 + 20);
                    }
                    break;
                case 4:
                case 41:
                    drawActor = true;
                    drawCursor = true;
                    drawBottomBar = true;
                    drawTopBar = true;
                    drawMainMenu = true;
                    break;
                case 6:
                case 7:
                case 103:
                case 104:
                    drawBottomBar = true;
                    drawTopBar = true;
                    drawMainMenu = true;
                    break;
                case 9:
                    drawDialogMenu = true;
                    drawPopupBox = true;
                    drawActor = true;
                    drawBottomBar = true;
                    drawTopBar = true;
                    drawMainMenu = true;
                    break;
                case 10:
                    if (Story.current != null && !Story.current.finished) {
                        Story.current.draw();
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 21:
                case 77:
                case 100:
                case 115:
                case 28:
                    drawMainMenu = true;
                    drawBox = true;
                    break;
                // Scene preview for any scene except the intro and the endings; states 16 and 17
                // show it too and also reset the centre softkey.
                case 15:
                    if (SceneId == 0 || SceneId == 9) {
                        break;
                    }
                    // fall through
                case 16:
                case 17:
                    if (fadeOnReturn && State != 15) {
                        setCenterKey((byte) 2);
                    }
                    Renderer.drawImage(scenePreview, ScreenWidth - ((Image) scenePreview.data).getWidth() >> 1,
                            ScreenHeight - ((Image) scenePreview.data).getHeight() >> 1);
                    break;
                case 19:
                    Renderer.drawImage(scenePreview, ScreenWidth - ((Image) scenePreview.data).getWidth() >> 1,
                            ScreenHeight - ((Image) scenePreview.data).getHeight() >> 1);
                    drawMainMenu = true;
                    drawBox = true;
                    break;
                case 20:
                    Renderer.drawImage(scenePreview, ScreenWidth - ((Image) scenePreview.data).getWidth() >> 1,
                            ScreenHeight - ((Image) scenePreview.data).getHeight() >> 1);
                    break;
                case 22: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    // The first two characters of each label give its x indent; rows with indent 0
                    // get an extra 10-pixel gap above them, and the cursor row is white while the
                    // others are green.
                    int y = debugScrollY;
                    for (int i = 0; i < debugLabels.length; i++) {
                        int indent = Integer.parseInt(debugLabels[i].substring(0, 2));
                        if (indent == 0) {
                            y += 10;
                        }
                        graphics.setColor(cursor == i ? 16777215 : 65280);
                        graphics.drawString(new StringBuffer().append(debugLabels[i].substring(2)).append(debugValues[i]).toString(),
                                indent, y, 0);
                        y += 10;
                    }
                    break;
                }
                // Outside story mode the quit question appears in the popup over the minigame
                // menu; both modes then share the drawing of states 23, 47 and 48.
                case 26:
                    if (!storyMode) {
                        drawDialogMenu = true;
                        drawPopupBox = true;
                    }
                    // fall through
                case 23:
                case 47:
                case 48:
                    if (storyMode) {
                        drawBox = true;
                        Renderer.drawImage(scenePreview, ScreenWidth - ((Image) scenePreview.data).getWidth() >> 1,
                                ScreenHeight - ((Image) scenePreview.data).getHeight() >> 1);
                    } else {
                        drawBottomBar = true;
                        drawTopBar = true;
                        drawActor = true;
                        drawCursor = true;
                    }
                    drawMainMenu = true;
                    break;
                // The minigame paints itself in these states.
                case 25:
                case 36:
                case 37:
                    minigame.paint(graphics);
                    break;
                // Minigame overlays: the minigame is repainted in full under the box and menu, and
                // clearScreen is cancelled so that the fill after the switch does not blank it.
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    minigame.invalidate();
                    drawMainMenu = true;
                    clearScreen = false;
                    minigame.paint(graphics);
                    drawBox = true;
                    break;
                // Minigame loading shows progress out of 11 steps.
                case 35:
                case 78:
                    setCenterKey((byte) 0);
                    setRightKey((byte) 0);
                    drawLoading = true;
                    progress = minigame.loadProgress;
                    total = 11;
                    break;
                // Gallery first-visit dialogs, drawn in a framed popup over the gallery.
                case 94:
                case 95:
                    drawDialogMenu = true;
                    drawPopupFrame = true;
                    // fall through
                case 43:
                    drawTopBar = true;
                    drawMainMenu = true;
                    drawGallery = true;
                    break;
                // Scene-select first-visit dialogs over the scene list. The cursor shows only for
                // the list and for the last dialog page, and the actor only for the list.
                case 96:
                case 97:
                case 98:
                case 99:
                    drawDialogMenu = true;
                    drawPopupFrame = true;
                    // fall through
                case 44:
                    if (State == 44 || State == 99) {
                        drawCursor = true;
                    }
                    drawBottomBar = true;
                    if (State == 44) {
                        drawActor = true;
                    }
                    drawTopBar = true;
                    drawMainMenu = true;
                    drawSelectionRows = true;
                    break;
                case 46:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    drawMainMenu = true;
                    drawBox = true;
                    break;
                case 49:
                    setCenterKey((byte) 0);
                    setRightKey((byte) 0);
                    drawLoading = true;
                    // Scene loading shows loadingStep out of 9; startScene counts up to 10, and
                    // the clamp below caps it.
                    progress = loadingStep;
                    total = 9;
                    break;
                case 50:
                    setCenterKey((byte) 0);
                    setRightKey((byte) 0);
                    drawLoading = true;
                    // Preview building counts its steps out of 8.
                    progress = loadingStep;
                    total = 8;
                    break;
                case 70:
                case 71:
                    drawMainMenu = true;
                    drawCursor = true;
                    drawTopBar = true;
                    break;
                // Key test screen, showing the last pressed key. Anchor 36 is BOTTOM | LEFT and 65
                // is HCENTER | BASELINE in MIDP Graphics.
                case 75:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    graphics.setColor(16711680);
                    graphics.drawString("Press 31337 to escape!", 0, ScreenHeight, 36);
                    if (lastKey != 0) {
                        graphics.setColor(65280);
                        graphics.drawString(new StringBuffer().append("Key pressed = ").append(lastKey).append("\n")
                                .toString(), ScreenWidth / 2, ScreenHeight / 2, 65);
                    }
                    break;
                // Flag editor: the index and current value of the edited bit, with the key hints.
                case 85:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    graphics.setColor(0, 255, 0);
                    graphics.drawString(flagLabel, 20, 20, 0);
                    graphics.drawString(String.valueOf(flagIndex), 20, 40, 0);
                    graphics.drawString(String.valueOf(Util.getBit(flags, flagIndex)), 70, 40, 0);
                    graphics.drawString(valueLabel, 70, 20, 0);
                    graphics.drawString(resetHint, 20, 100, 0);
                    graphics.drawString(unlockHint, 20, 110, 0);
                    break;
                case 88:
                    drawBottomBar = true;
                    drawTopBar = true;
                    drawMainMenu = true;
                    drawDialogMenu = true;
                    break;
                // The first ending page clears the screen before the shared box and text.
                case 90:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
                    // fall through
                case 91:
                case 92:
                case 93:
                    drawMainMenu = true;
                    drawBox = true;
                    break;
                case 116:
                    drawMainMenu = true;
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
                    drawBox = true;
                    break;
                default:
                    break;
            }
            // Blanks the screen after the state's own drawing and before the shared layers, so
            // after an interruption only those layers are drawn over black.
            if (clearScreen) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
            }
            // Loading screen: text 854 centred above a bar half the screen wide. The bar is a
            // white frame with a black inside 4 pixels narrower, filled in proportion to progress;
            // on a 176-pixel screen the bar is 88 wide, so step 4 of 8 fills 84 * 4 / 8 = 42
            // pixels.
            if (drawLoading) {
                // Progress above total is clamped, so the fill never passes the end of the bar.
                if (progress > total) {
                    progress = total;
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, ScreenWidth, ScreenHeight);
                Renderer.currentFont = Instance.getFont(1);
                Renderer.altFont = Instance.getFont(1);
                char[] chars = getString(854).toCharArray();
                int textWidth = Renderer.textWidth(chars, 0, chars.length);
                int fontHeight = Renderer.currentFont.height;
                Renderer.drawChars(chars, 0, chars.length, (ScreenWidth >> 1) - (textWidth >> 1),
                        (ScreenHeight >> 1) - (fontHeight >> 1) - 3);
                graphics.setColor(16777215);
                int barWidth = ScreenWidth >> 1;
                graphics.fillRect((ScreenWidth >> 1) - (barWidth >> 1), (ScreenHeight >> 1) + (fontHeight >> 1), barWidth,
                        fontHeight);
                graphics.setColor(0);
                graphics.fillRect((ScreenWidth >> 1) - (barWidth >> 1) + 2, (ScreenHeight >> 1) + (fontHeight >> 1) + 2,
                        barWidth - 4, fontHeight - 4);
                graphics.setColor(13311);
                int fillWidth = (barWidth - 4) * progress / total;
                graphics.fillRect((ScreenWidth >> 1) - (barWidth >> 1) + 2, (ScreenHeight >> 1) + (fontHeight >> 1) + 2,
                        fillWidth, fontHeight - 4);
            }
            if (drawBottomBar) {
                // The bottom bar sits on the bottom edge of the screen, shifted by MenuOffsetX.
                Renderer.drawImage(bottomBar, MenuOffsetX, ScreenHeight - ((Image) bottomBar.data).getHeight());
            }
            if (drawTopBar) {
                graphics.setColor(0);
                Renderer.drawImage(topBar, MenuOffsetX, 0);
            }
            if (drawLogo) {
                Renderer.drawImage(logo, ScreenWidth - ((Image) logo.data).getWidth() >> 1, 28);
            }
            // Gallery footer: the current page's portrait on white between the previous and next
            // pages' portraits on a darker fill. The strip holds 54x52 frames side by side, so
            // page p is read from x 54p.
            if (drawGallery) {
                graphics.setColor(8653319);
                // Footer background from y 121 down.
                graphics.fillRect(0, 121, ScreenWidth, ScreenHeight - 121);
                graphics.setColor(16777215);
                graphics.fillRect(ScreenWidth / 2 - 27, 139, 54, 52);
                // Frame of the current page, centred horizontally.
                Renderer.drawRegion(portraitStrip, 54 * selection[0], 0, 54, 52, 0, (ScreenWidth - 54) / 2, 139);
                int previous;
                // Neighbour pages wrap: the page before 0 is 10, and the page after 10 is 0.
                if ((previous = selection[0] - 1) < 0) {
                    previous = 10;
                }
                int next;
                if ((next = selection[0] + 1) >= 11) {
                    next = 0;
                }
                graphics.setColor(10571081);
                graphics.fillRect(ScreenWidth / 2 - 27 - 54, 139, 54, 52);
                graphics.fillRect(ScreenWidth / 2 - 27 + 54, 139, 54, 52);
                Renderer.drawRegion(portraitStrip, 54 * previous, 0, 54, 52, 0, ScreenWidth / 2 - 27 - 54, 139);
                Renderer.drawRegion(portraitStrip, 54 * next, 0, 54, 52, 0, ScreenWidth / 2 - 27 + 54, 139);
                Renderer.drawImage(galleryFrame, 0, 126);
                graphics.setColor(0);
                graphics.drawRect(16, 15, 10, 99);
                graphics.setColor(16711680);
                graphics.fillRect(17, 16, 9, 98);
                Renderer.currentFont = getFont(1);
                // Row numbers beside the visible rows: the first visible row gets digit scrollTop
                // + 1, drawn at that row's y.
                for (int i = mainMenu.scrollTop + 1; i < mainMenu.visibleLines + mainMenu.scrollTop + 1; i++) {
                    Renderer.drawChars(digits, i, 1, 20, 14 + Renderer.lineHeight() * (i - 1 - mainMenu.scrollTop));
                }
            }
            // A box screen with a selected item also gets the box cursor.
            if (drawBox) {
                if (mainMenu.selected != -1) {
                    drawDialogCursor = true;
                }
                drawTextBox();
            }
            if (drawMainMenu) {
                mainMenu.draw();
            }
            // Small popup with a pointer triangle. Black shapes are drawn first, then the same
            // shapes one pixel smaller in the fill colour, which leaves a one-pixel outline.
            if (drawPopupBox) {
                graphics.setColor(0);
                Renderer.fillTriangle(100, 153, 100, 173, 127, 153);
                graphics.fillRect(9, 132 - popupOffset, 92, 60);
                graphics.setColor(204, 204, 102);
                Renderer.fillTriangle(99, 154, 99, 172, 124, 154);
                graphics.fillRect(10, 133 - popupOffset, 90, 58);
            }
            // Scene-select rows. The loop stops before the last item, which has no options. Each
            // row gets the marker under its chosen column and the letters A, B and C, each in font
            // 0 when its flag bit is set.
            if (drawSelectionRows) {
                for (int row = mainMenu.scrollTop; row < mainMenu.visibleLines + mainMenu.scrollTop
                        && row < mainMenu.items.length - 1; row++) {
                    int line = row - mainMenu.scrollTop;
                    // The marker is placed under the selected column. The columns are
                    // ScreenWidth/6 apart, starting at optionColumnX.
                    Renderer.drawImage(selectionMarker, optionColumnX - 4 + selection[row] * ScreenWidth / 6,
                            14 + Renderer.lineHeight() * line);
                    // options not unlocked yet are drawn in grey
                    Renderer.currentFont = getFont(Util.getBit(flags, 11 + row * 3) ? 0 : 6);
                    Renderer.drawChars(letters, 0, 1, optionColumnX, 14 + Renderer.lineHeight() * line);
                    Renderer.currentFont = getFont(Util.getBit(flags, 12 + row * 3) ? 0 : 6);
                    Renderer.drawChars(letters, 1, 1, optionColumnX + ScreenWidth / 6, 14 + Renderer.lineHeight() * line);
                    Renderer.currentFont = getFont(Util.getBit(flags, 13 + row * 3) ? 0 : 6);
                    Renderer.drawChars(letters, 2, 1, optionColumnX + ScreenWidth / 3, 14 + Renderer.lineHeight() * line);
                }
            }
            // Frame for the first-visit dialog: a round rectangle 10 pixels larger than the dialog
            // on each side, with a lighter one 5 pixels larger drawn over it.
            if (drawPopupFrame) {
                graphics.setColor(0);
                graphics.fillRoundRect(dialogMenu.left - 5, dialogMenu.top - 5, dialogMenu.width + 10,
                        dialogMenu.height + 10, 30, 30);
                graphics.setColor(6841778);
                graphics.fillRoundRect(dialogMenu.left - 10, dialogMenu.top - 10, dialogMenu.width + 20,
                        dialogMenu.height + 20, 30, 30);
                graphics.setColor(11974640);
                graphics.fillRoundRect(dialogMenu.left - 5, dialogMenu.top - 5, dialogMenu.width + 10,
                        dialogMenu.height + 10, 30, 30);
            }
            if (drawDialogMenu) {
                dialogMenu.draw();
            }
            // Menu cursor to the left of the list, at the selected row: with line height 12,
            // headerLines 0, selected 3 and scrollTop 1, y is 17 + 2 * 12 = 41.
            if (drawCursor) {
                Renderer.drawImage(cursorIcon, mainMenu.left - ((Image) cursorIcon.data).getWidth(),
                        17 + (mainMenu.selected - mainMenu.scrollTop + mainMenu.headerLines) * Renderer.lineHeight());
            }
            // The box cursor starts at y 98 and counts the header lines only when the menu has a
            // title.
            if (drawDialogCursor) {
                int header = 0;
                if (mainMenu.title != null) {
                    header = mainMenu.headerLines;
                }
                Renderer.drawImage(cursorIcon, mainMenu.left - ((Image) cursorIcon.data).getWidth(),
                        98 + (header + mainMenu.selected - mainMenu.scrollTop) * Renderer.lineHeight());
            }
            if (drawActor) {
                // The actor is drawn flush with the right edge at menuActorY.
                MenuActor.draw(ScreenWidth - MenuActor.getWidth(), menuActorY, false, false);
            }
            // The centre softkey is hidden while the move() timer runs.
            if (!timerActive) {
                drawSoftkey(centerKeyGfx, centerKeyIcon, (byte) 3, 1);
            }
            drawSoftkey(rightKeyGfx, rightKeyIcon, (byte) 3, 8);
            // Cleared only after a complete frame; an exception skips this line, and the wrapped
            // error propagates.
            Instance.repaint = false;
        } catch (Exception exception) {
            throw Util.wrap(exception, new StringBuffer().append("Game.Frame() State=").append(State).toString());
        }
    }

    /**
     * Lets a held scroll key step at most once per 66 ms, and never while Input is locked; a true
     * result restarts the interval.
     */
    private boolean keyRepeatReady() {
        if (!Input.locked && System.currentTimeMillis() - repeatTimer > 66L) {
            repeatTimer = System.currentTimeMillis();
            return true;
        }
        return false;
    }

    /**
     * Runs a frame of logic. It waits out the timer, updates the frame scale, tracks the debug key
     * sequence, turns an interruption into key code Integer.MAX_VALUE and then handles the current
     * state. Most states read Input.pressedKey and Input.keyCode and move on through setState; the
     * keys are cleared at the end except when state 36 is active, which leaves them in place.
     */
    public final void move() {
        try {
            if (!Input.ready) {
                return;
            }
            if (Syncing) {
                return;
            }
            repaint = true;
            // While the timer runs no state is handled, and the early return also skips the key
            // clearing at the end.
            if (timerActive) {
                timer += Util.frameTime;
                if (timer < timerEnd) {
                    return;
                }
                timerActive = false;
            }
            try {
                if (Input.targetFps > 0) {
                    if (TargetFrameTime <= 0) {
                        TargetFrameTime = 65536000 / Input.targetFps;
                    }
                    FrameScale = 65536;
                    int frameTime;
                    if (Util.frameTime > 0 && Util.frameTime >= 1000
                            && (frameTime = 65536000 / Util.frameTime) > TargetFrameTime) {
                        FrameScale = (int) ((long) (frameTime << 32) / TargetFrameTime >> 16);
                    }
                }
                // key sequence that opens the debug menu
                if (Util.isDebugBuild() && Input.pressedKey == 256) {
                    // The sequence is 256, 128, 256, 256 and then 512. Each expected key advances
                    // cheatStep by one, 512 at step 4 unlocks, and any other key resets it. Key
                    // 256 counts only in debug builds; otherwise it resets the sequence through
                    // the last branch.
                    if (cheatStep == 0) {
                        cheatStep++;
                    } else if (cheatStep == 2) {
                        cheatStep++;
                    } else if (cheatStep == 3) {
                        cheatStep++;
                    } else {
                        cheatStep = 0;
                    }
                } else if (Input.pressedKey == 128) {
                    if (cheatStep == 1) {
                        cheatStep++;
                    } else {
                        cheatStep = 0;
                    }
                } else if (Input.pressedKey == 512) {
                    if (cheatStep == 4) {
                        debugUnlocked = true;
                    }
                    cheatStep = 0;
                } else if (Input.pressedKey != 0) {
                    cheatStep = 0;
                }
            } catch (Exception exception) {
                Util.wrap(exception, new StringBuffer().append("Game.Move() - sf : ").append(FrameScale >> 16)
                        .append(", te: ").append(Util.frameTime).append(", tfps : ").append(TargetFrameTime >> 16)
                        .toString());
            }
            clearScreen = false;
            // After an interruption the key code becomes Integer.MAX_VALUE, which many states take
            // as a request to preselect a default item, and the screen is cleared on the next
            // render.
            if (Input.refreshRequested || Input.interrupted) {
                if (Input.interrupted) {
                    Input.keyCode = Integer.MAX_VALUE;
                    clearScreen = true;
                }
                Input.refreshRequested = false;
                Input.interrupted = false;
            }
            switch (State) {
                // Splash and title states share one timer. fadeLevel drops one step every 64 ms:
                // at 320 ms it is 15 - 5 = 10, and it reaches 0 at 960 ms. Once faded, the state
                // moves on after 3000 ms, or on key 64 in debug builds: -2 goes to 1, 1 goes to 2,
                // and 2 reads the save and goes to the main menu, or to state 9 when no save can
                // be made.
                case -2:
                case 1:
                case 2: {
                    if (Input.keyCode == 97) {
                        pause(true);
                    }
                    long elapsed = 0L;
                    // The first frame in a state records the start, so elapsed is 0 on that frame.
                    if (splashStart != 0L) {
                        elapsed = currentTime() - splashStart;
                    } else {
                        splashStart = currentTime();
                    }
                    fadeLevel = 15 - ((int) elapsed >> 6);
                    if (fadeLevel > 15) {
                        fadeLevel = 15;
                    }
                    if (fadeLevel <= 0) {
                        fadeLevel = 0;
                        fadeDone = true;
                    }
                    if (fadeDone && (elapsed >= 3000L || Input.pressedKey == 64 && Util.isDebugBuild())) {
                        if (State == -2) {
                            setState((byte) 1);
                        } else if (State == 1) {
                            setState((byte) 2);
                        } else {
                            releaseGfx();
                            // loadGame returns false only when no save record can be written;
                            // state 9 then offers to go on without saving.
                            if (!loadGame()) {
                                setState((byte) 9);
                            } else {
                                firstRun = false;
                                setState((byte) 4);
                            }
                        }
                    }
                    break;
                }
                // Confirmation before starting over. The 846 item wipes the scene results, resets
                // to scene 0 and saves before loading the intro; the other item, key -7 or key 97
                // goes back to the main menu with its 909 item selected.
                case -1:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        dialogMenu.select(getString(850));
                    }
                    if (Input.pressedKey == 64) {
                        if (dialogMenu.items[dialogMenu.selected].equals(getString(846))) {
                            gameLoaded = false;
                            if (MenuActor != null) {
                                MenuActor.dispose();
                                MenuActor = null;
                            }
                            SceneId = 0;
                            progressSaved = true;
                            Story.sceneResults = new int[18];
                            if (saveEnabled) {
                                saveGame();
                            }
                            setState((byte) 49);
                        } else {
                            setState((byte) 4);
                            mainMenu.select(getString(909));
                        }
                    } else if (Input.keyCode == -7 || Input.keyCode == 97) {
                        setState((byte) 4);
                        mainMenu.select(getString(909));
                    }
                    scrollMenu(dialogMenu);
                    break;
                case 0:
                    setState((byte) -2);
                    break;
                // Main menu: each item is found by comparing its text with the string table, so
                // both layouts built by setState(4) are handled alike.
                case 4:
                    if (debugUnlocked) {
                        setState((byte) 70);
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(897))) {
                            setState((byte) 8);
                        } else if (item.equals(getString(901))) {
                            setState((byte) 6);
                        } else if (item.equals(getString(905))) {
                            setState((byte) 7);
                        } else if (item.equals(getString(1280))) {
                            Util.setBit(flags, 128, false);
                            Util.setBit(flags, 129, true);
                            progressSaved = true;
                            setState((byte) 49);
                        } else if (item.equals(getString(909))) {
                            Util.setBit(flags, 128, false);
                            Util.setBit(flags, 129, true);
                            if (SceneId > 0) {
                                setState((byte) -1);
                            } else {
                                if (MenuActor != null) {
                                    MenuActor.dispose();
                                    MenuActor = null;
                                }
                                SceneId = 0;
                                progressSaved = true;
                                gameLoaded = false;
                                setState((byte) 49);
                            }
                        } else if (item.equals(getString(1691))) {
                            if (Util.getBit(flags, 10)) {
                                setState((byte) 41);
                            } else {
                                setState((byte) 45);
                            }
                        }
                    } else if (Input.keyCode == 97) {
                        pause(true);
                    }
                    scrollMenu(mainMenu);
                    storyMode = false;
                    break;
                // Text pages: keys 16 and 64 page forward until the end and key 8 pages back. At
                // the end, key 64 in state 6 shows the page of 103 and in 103 that of 104, each by
                // assigning State directly, so the text is replaced in place. Key -7 or 97 returns
                // to the main menu.
                case 6:
                case 103:
                case 104:
                    // An interruption clears the key so that the text does not page on its own.
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        Input.pressedKey = 0;
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey != 64 && Input.pressedKey != 16) {
                            if (Input.pressedKey == 8) {
                                if (!keyRepeatReady()) {
                                    return;
                                }
                                mainMenu.previous();
                                repaint = true;
                                setCenterKey((byte) 3);
                                return;
                            }
                            break;
                        }
                        if (!mainMenu.isAtEnd()) {
                            if (!keyRepeatReady()) {
                                return;
                            }
                            mainMenu.next();
                            repaint = true;
                            if (!mainMenu.isAtEnd()) {
                                return;
                            }
                            // On reaching the end the centre key changes: hidden on the last page
                            // (104), icon 1 otherwise.
                            setCenterKey(State == 104 ? (byte) 0 : (byte) 1);
                        } else if (Input.pressedKey == 64) {
                            switch (State) {
                                case 6:
                                    State = 103;
                                    mainMenu.setTitle(getString(3498), null);
                                    mainMenu.setText(getString(3316));
                                    setCenterKey((byte) 3);
                                    break;
                                case 103:
                                    State = 104;
                                    mainMenu.setTitle(getString(3504), null);
                                    mainMenu.setText(getString(3423));
                                    mainMenu.visibleLines = mainMenu.visibleLines - 1;
                                    setCenterKey((byte) 3);
                                    break;
                                default:
                                    break;
                            }
                        }
                        repaint = true;
                        break;
                    }
                    setState((byte) 4);
                    mainMenu.select(getString(901));
                    repaint = true;
                    break;
                // Second text page: the same paging with no follow-up page; leaving also clears
                // the info string.
                case 7:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        Input.pressedKey = 0;
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey != 64 && Input.pressedKey != 16) {
                            if (Input.pressedKey == 8) {
                                if (!keyRepeatReady()) {
                                    return;
                                }
                                mainMenu.previous();
                                repaint = true;
                                setCenterKey((byte) 3);
                                return;
                            }
                            break;
                        }
                        if (!mainMenu.isAtEnd()) {
                            if (!keyRepeatReady()) {
                                return;
                            }
                            mainMenu.next();
                            repaint = true;
                            if (!mainMenu.isAtEnd()) {
                                return;
                            }
                            setCenterKey((byte) 0);
                        }
                        break;
                    }
                    setInfoString(null);
                    setState((byte) 4);
                    mainMenu.select(getString(905));
                    repaint = true;
                    break;
                // Exit confirmation: the 846 item ends the application, and anything else returns
                // to the main menu.
                case 8:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        dialogMenu.select(getString(850));
                    }
                    if (Input.pressedKey == 64) {
                        if (dialogMenu.items[dialogMenu.selected].equals(getString(846))) {
                            pause(true);
                        } else {
                            setState((byte) 4);
                            mainMenu.select(getString(897));
                        }
                        repaint = true;
                    } else if (Input.keyCode == -7 || Input.keyCode == 97) {
                        setState((byte) 4);
                        mainMenu.select(getString(897));
                        repaint = true;
                    }
                    scrollMenu(dialogMenu);
                    break;
                // No-save dialog: the 846 item disables saving for the session and goes to the
                // main menu, and the other item exits. Key 97 exits on the first run and returns
                // to the menu otherwise.
                case 9:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        dialogMenu.select(getString(846));
                    }
                    if (Input.pressedKey == 64) {
                        if (!dialogMenu.items[dialogMenu.selected].equals(getString(846))) {
                            pause(true);
                        } else {
                            saveEnabled = false;
                            firstRun = false;
                            setState((byte) 4);
                        }
                    } else if (Input.keyCode == 97) {
                        if (firstRun) {
                            pause(true);
                        } else {
                            setState((byte) 4);
                        }
                    }
                    scrollMenu(dialogMenu);
                    break;
                // Story playback. A story not yet loaded restarts loading. A finished one is
                // unloaded and the next state depends on the scene: 8 goes to the endings; the
                // endings return to the gallery during a replay (bit 128), go to the save prompt,
                // gallery or scene 10 once bit 10 is set, or else to the ending texts; 10 and
                // above go to the menu; 1 to 7 show the result preview; 0 loads scene 1.
                case 10:
                    if (!Story.current.loaded) {
                        setState((byte) 49);
                        break;
                    }
                    if (Story.current.finished) {
                        Story.unload();
                        releaseGfx();
                        if (SceneId == 8) {
                            SceneId = 9;
                            setState((byte) 49);
                        } else if (SceneId == 9) {
                            if (Util.getBit(flags, 128)) {
                                setState((byte) 43);
                            } else if (Util.getBit(flags, 10)) {
                                if (saveEnabled) {
                                    setState((byte) 46);
                                } else if (storyBackup != null) {
                                    setState((byte) 43);
                                } else {
                                    setState((byte) 52);
                                }
                            } else {
                                Util.setBit(flags, 10, true);
                                setState((byte) 90);
                            }
                        } else if (SceneId >= 10) {
                            setInfoString(null);
                            SceneId = 0;
                            setState((byte) 4);
                        } else if (SceneId > 0) {
                            setState((byte) 20);
                        } else if (SceneId == 0) {
                            SceneId = 1;
                            setState((byte) 49);
                        }
                        repaint = true;
                        break;
                    }
                    // In debug builds the completed key sequence opens the debug editor over the
                    // story.
                    if (debugUnlocked) {
                        setState((byte) 22);
                        repaint = true;
                    }
                    // Key 97 leaves the scene. From the endings it either returns to the gallery
                    // or ends the scene and moves on as for a finished one; from scenes 1 to 8 it
                    // opens the pause menu; from the intro or scene 10 it returns to the main
                    // menu. Other keys go to the story's update.
                    if (Input.keyCode != -7 && Input.keyCode != Integer.MAX_VALUE) {
                        if (Input.keyCode == 97) {
                            if (SceneId != 0 && SceneId != 10) {
                                if (SceneId == 9) {
                                    if (Util.getBit(flags, 128)) {
                                        Story.unload();
                                        setState((byte) 43);
                                    } else {
                                        Util.setBit(flags, 10, true);
                                        Story.current.endScene();
                                        if (saveEnabled) {
                                            Story.unload();
                                            setState((byte) 46);
                                        } else {
                                            setState((byte) 52);
                                        }
                                    }
                                } else if (SceneId == 10) {
                                    SceneId = 0;
                                    setState((byte) 4);
                                } else {
                                    setState((byte) 11);
                                }
                            } else {
                                SceneId = 0;
                                setState((byte) 4);
                            }
                            repaint = true;
                            break;
                        }
                        if (Story.current != null && !Story.current.finished) {
                            Story.current.update();
                        }
                        break;
                    }
                    // Key -7 or an interruption opens the pause menu: the full one for scenes 1 to
                    // 8, and the short one (21) for the intro, the endings and scene 10.
                    if (SceneId != 0 && SceneId != 9 && SceneId != 10) {
                        setState((byte) 11);
                    } else {
                        setState((byte) 21);
                    }
                    repaint = true;
                    break;
                // Pause menus. The 846 item ends the current scene and moves SceneId one ahead,
                // loading the next scene unless that goes past the endings.
                case 11:
                case 21:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode == -7) {
                        setState((byte) 10);
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        // Key 97 in the short menu during the intro returns to the story; during
                        // the endings it ends them as for a finished scene.
                        if (State == 21 && SceneId == 0) {
                            setState((byte) 10);
                        } else if (SceneId == 9) {
                            Story.current.endScene();
                            if (saveEnabled) {
                                Story.unload();
                                setState((byte) 46);
                            } else {
                                setState((byte) 52);
                            }
                        } else {
                            if (SceneId == 10) {
                                SceneId = 0;
                            }
                            setState((byte) 4);
                        }
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(923))) {
                            setState((byte) 10);
                        } else if (item.equals(getString(846))) {
                            Story.current.endScene();
                            if (SceneId != 9) {
                                Story.unload();
                            }
                            SceneId++;
                            if (SceneId > 10) {
                                SceneId = 0;
                                setState((byte) 4);
                            } else if (SceneId > 9) {
                                SceneId = 9;
                                if (Util.getBit(flags, 128)) {
                                    Story.unload();
                                    setState((byte) 43);
                                } else if (SceneId == 10) {
                                    setState((byte) 4);
                                } else if (SceneId == 9) {
                                    setState((byte) 10);
                                } else if (Util.getBit(flags, 10)) {
                                    if (saveEnabled) {
                                        setState((byte) 46);
                                    } else if (storyBackup != null) {
                                        setState((byte) 43);
                                    } else {
                                        setState((byte) 52);
                                    }
                                } else {
                                    setState((byte) 90);
                                }
                            } else {
                                setState((byte) 49);
                            }
                        } else if (item.equals(getString(850))) {
                            setState((byte) 10);
                        } else if (item.equals(getString(1284))) {
                            setState((byte) 12);
                        } else if (item.equals(getString(937))) {
                            setState((byte) 13);
                        }
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Restart confirmation: the 846 item unloads the scene and reloads it through
                // state 49.
                case 12:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                Story.unload();
                                setState((byte) 49);
                            } else {
                                setState((byte) 11);
                                mainMenu.select(getString(1284));
                            }
                            repaint = true;
                        }
                    } else {
                        setState((byte) 11);
                        mainMenu.select(getString(1284));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Quit confirmation: with unsaved progress and saving enabled, the save prompt 100
                // comes first.
                case 13:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                if (!progressSaved && saveEnabled) {
                                    setState((byte) 100);
                                } else {
                                    Story.unload();
                                    setState((byte) 4);
                                }
                            } else {
                                setState((byte) 11);
                                mainMenu.select(getString(937));
                            }
                            repaint = true;
                        }
                    } else {
                        setState((byte) 11);
                        mainMenu.select(getString(937));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Preview after a scene on the story path: switches to the text page of state 47
                // unless the scene is 8.
                case 15:
                    storyMode = true;
                    if (SceneId != 8) {
                        setState((byte) 47);
                        repaint = true;
                    }
                    break;
                case 16:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                setState((byte) 49);
                            } else {
                                boolean keepFade = fadeOnReturn;
                                setState((byte) 15);
                                mainMenu.select(getString(1284));
                                fadeOnReturn = keepFade;
                            }
                            repaint = true;
                        }
                    } else {
                        boolean keepFade = fadeOnReturn;
                        setState((byte) 15);
                        mainMenu.select(getString(1284));
                        fadeOnReturn = keepFade;
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                case 17:
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                setState((byte) 4);
                            } else {
                                boolean keepFade = fadeOnReturn;
                                setState((byte) 15);
                                mainMenu.select(getString(937));
                                fadeOnReturn = keepFade;
                            }
                            repaint = true;
                        }
                    } else {
                        boolean keepFade = fadeOnReturn;
                        setState((byte) 15);
                        mainMenu.select(getString(937));
                        fadeOnReturn = keepFade;
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Save prompt. SceneId is first capped at 9. The 846 item saves and marks the game
                // loaded, and the other item marks progress unsaved. Then scene select reopens
                // when its path is active and the finished scene was not 7 or 8; otherwise the
                // next scene loads.
                case 19:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(846));
                    }
                    if (Input.pressedKey == 64) {
                        if (SceneId > 9) {
                            SceneId = 9;
                        }
                        if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                            gameLoaded = true;
                            progressSaved = true;
                            saveGame();
                        } else {
                            progressSaved = false;
                        }
                        if (selection != null && SceneId - 1 != 7 && SceneId - 1 != 8) {
                            setState((byte) 44);
                        } else {
                            setState((byte) 49);
                        }
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        setState((byte) 4);
                    }
                    scrollMenu(mainMenu);
                    break;
                // Result preview. Input.FIRE continues to the save prompt when saving is on, or
                // else to scene select or the next scene; for scenes 7 and 8, or off the
                // scene-select path, it goes to state 15. Key 97 returns to the gallery on the
                // scene-select path, or otherwise opens the minigame menu in story mode.
                case 20:
                    if (SceneId == 0) {
                        SceneId = 1;
                        setState((byte) 49);
                    } else {
                        if (Input.keyCode == Input.FIRE) {
                            if (selection != null && SceneId != 7 && SceneId != 8) {
                                if (saveEnabled) {
                                    setState((byte) 19);
                                } else if (selection != null && SceneId - 1 != 7 && SceneId - 1 != 8) {
                                    setState((byte) 44);
                                } else {
                                    setState((byte) 49);
                                }
                            } else {
                                setState((byte) 15);
                            }
                            repaint = true;
                        }
                        if (Input.keyCode == 97) {
                            if (selection != null && SceneId != 7 && SceneId != 8) {
                                setState((byte) 43);
                            } else {
                                storyMode = true;
                                setState((byte) 23);
                            }
                            repaint = true;
                        }
                    }
                    repaint = true;
                    break;
                // Debug editor; a repaint is needed only when a key was pressed.
                case 22:
                    updateDebug();
                    repaint = Input.pressedKey != 0;
                    break;
                // Minigame menu. The 915 item starts the minigame (35), 919 opens the confirmation
                // that moves to the next scene (28), 901 opens the minigame sub-screen (78), 937
                // asks to quit (26), 1683 returns to the extras and 1707 shows the high scores.
                case 23:
                    if (Input.keyCode == -7 && !storyMode) {
                        setState((byte) 41);
                        mainMenu.select(getString(1029));
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        if (!storyMode) {
                            setState((byte) 41);
                            mainMenu.select(getString(1029));
                        } else {
                            setState((byte) 4);
                        }
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(915))) {
                            if (MenuActor != null) {
                                MenuActor.dispose();
                                MenuActor = null;
                            }
                            setState((byte) 35);
                        } else if (item.equals(getString(919))) {
                            setState((byte) 28);
                        } else if (item.equals(getString(901))) {
                            setState((byte) 78);
                        } else if (item.equals(getString(937))) {
                            Util.setBit(flags, 8, false);
                            setState((byte) 26);
                        } else if (item.equals(getString(1683))) {
                            setState((byte) 41);
                            mainMenu.select(getString(1029));
                        } else if (item.equals(getString(1707))) {
                            setState((byte) 88);
                        }
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Sub-screen: the minigame updates until it reaches its state 59 or key -7 or 97
                // is pressed; then it is released and the minigame menu returns.
                case 25:
                    if (minigame.state != 59 && Input.keyCode != -7 && Input.keyCode != 97) {
                        minigame.update();
                        break;
                    }
                    minigame.release();
                    minigame = null;
                    setState((byte) 23);
                    break;
                // Quit confirmation; keys 16 and 8 move within whichever menu shows the question.
                // In story mode the 846 item goes to save prompt 115, or to the main menu when
                // saving is off; outside story mode it leads nowhere here.
                case 26:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        dialogMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            Object[] items;
                            Menu menu;
                            if (storyMode) {
                                items = mainMenu.items;
                                menu = mainMenu;
                            } else {
                                items = dialogMenu.items;
                                menu = dialogMenu;
                            }
                            if (items[menu.selected].equals(getString(846))) {
                                if (storyMode) {
                                    if (saveEnabled) {
                                        setState((byte) 115);
                                    } else {
                                        setState((byte) 4);
                                    }
                                }
                            } else {
                                setState((byte) 23);
                                mainMenu.select(getString(937));
                            }
                            repaint = true;
                            break;
                        }
                        if (Input.pressedKey == 16) {
                            if (storyMode) {
                                mainMenu.next();
                            } else {
                                dialogMenu.next();
                            }
                            repaint = true;
                            break;
                        }
                        if (Input.pressedKey == 8) {
                            if (storyMode) {
                                mainMenu.previous();
                            } else {
                                dialogMenu.previous();
                            }
                            repaint = true;
                            break;
                        }
                        break;
                    }
                    setState((byte) 23);
                    mainMenu.select(getString(937));
                    repaint = true;
                    break;
                // Confirmation that passes over the minigame: SceneId moves on and the flow
                // continues as after a finished story minigame.
                case 28:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(846))) {
                            SceneId++;
                            if (saveEnabled) {
                                setState((byte) 19);
                            } else if (selection != null && SceneId - 1 != 7 && SceneId - 1 != 8) {
                                setState((byte) 44);
                            } else {
                                setState((byte) 49);
                            }
                        } else if (item.equals(getString(850))) {
                            setState((byte) 23);
                        }
                        repaint = true;
                    } else if (Input.keyCode == -7 || Input.keyCode == 97) {
                        setState((byte) 23);
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Minigame pause menu. Key -7 resumes; key 97 drops the minigame and returns to
                // the main menu in story mode, or to the minigame menu otherwise. Item 923
                // resumes, 901 shows the minigame's state 31 and returns here, 937 asks to quit,
                // and 919 asks for confirmation in story mode or else sets minigame state 59.
                case 29:
                    if (Input.keyCode == -7) {
                        setState((byte) 36);
                        minigame.invalidate();
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        minigame.release();
                        minigame = null;
                        setState(storyMode ? (byte) 4 : (byte) 23);
                        repaint = true;
                    } else if (Input.keyCode == Integer.MAX_VALUE) {
                        minigame.invalidate();
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(923))) {
                            setState((byte) 36);
                            minigame.invalidate();
                        } else if (item.equals(getString(901))) {
                            minigame.returnState = 29;
                            minigame.previousState = minigame.state;
                            minigame.setState((byte) 31);
                            setState((byte) 36);
                            setRightKey((byte) 3);
                        } else if (item.equals(getString(937))) {
                            setState((byte) 33);
                        } else if (item.equals(getString(919))) {
                            if (storyMode && (minigame.state < 30 || minigame.state > 59)) {
                                setState((byte) 31);
                            } else {
                                minigame.setState((byte) 59);
                            }
                        }
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    // Keys are cleared here too, since after a switch to state 36 the clearing at
                    // the end of move() is skipped.
                    Input.pressedKey = 0;
                    Input.keyCode = 0;
                    break;
                // Restart confirmation: the 846 item resets the minigame and resumes it.
                case 30:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                minigame.reset();
                                setState((byte) 36);
                            } else {
                                setState((byte) 29);
                                mainMenu.select(getString(1284));
                            }
                            repaint = true;
                        }
                    } else {
                        setState((byte) 29);
                        mainMenu.select(getString(1284));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // The 846 item moves the minigame to its state 62 and resumes play.
                case 31:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(846))) {
                            minigame.setState((byte) 62);
                            setState((byte) 36);
                        } else if (item.equals(getString(850))) {
                            setState((byte) 29);
                        }
                        repaint = true;
                    } else if (Input.keyCode == -7 || Input.keyCode == 97) {
                        setState((byte) 29);
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Quit confirmation. Free play records the score, saving only when it placed, and
                // returns to the menu; otherwise, with saving on, save prompt 116 follows, which
                // moves the scene ahead.
                case 33:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(850));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                if (minigame.freePlay) {
                                    if (insertHighScore(0, minigame.score) != -1 && saveEnabled) {
                                        saveGame();
                                    }
                                    minigame.release();
                                    minigame = null;
                                    setState((byte) 4);
                                } else if (saveEnabled) {
                                    setState((byte) 116);
                                } else {
                                    setState((byte) 4);
                                }
                            } else {
                                setState((byte) 29);
                                mainMenu.select(getString(937));
                            }
                            repaint = true;
                        }
                    } else {
                        setState((byte) 29);
                        mainMenu.select(getString(937));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                // Minigame loading: one loadStep per frame until loadProgress passes 11, then play
                // (36), or the sub-screen (25) when coming from state 78.
                case 35:
                case 78:
                    if (minigame.loadProgress > 11) {
                        if (State == 78) {
                            setState((byte) 25);
                        } else {
                            setState((byte) 36);
                        }
                    } else {
                        minigame.loadStep();
                    }
                    repaint = true;
                    break;
                // Play. Key 97 while the minigame is in states 30 to 59 sets flag bits 1, 2, 4 and
                // 5 and moves it to state 59, then opens the pause menu; key -7 or an interruption
                // only pauses. When the minigame reaches its state 63, state 37 follows.
                case 36:
                    if (Input.keyCode != -7 && Input.keyCode != Integer.MAX_VALUE) {
                        if (Input.keyCode == 97) {
                            if (minigame.state >= 30 && minigame.state <= 59) {
                                Util.setBit(flags, 1, true);
                                Util.setBit(flags, 2, true);
                                Util.setBit(flags, 4, true);
                                Util.setBit(flags, 5, true);
                                minigame.setState((byte) 59);
                                repaint = true;
                            }
                            setState((byte) 29);
                            repaint = true;
                            break;
                        }
                        if (minigame.state != 63) {
                            minigame.update();
                            repaint = true;
                            break;
                        }
                        setState((byte) 37);
                        repaint = true;
                        break;
                    }
                    setState((byte) 29);
                    repaint = true;
                    break;
                // After a minigame: in story mode the scene moves ahead and the save prompt, scene
                // select or next scene follows; otherwise the main menu returns. The minigame is
                // released in both cases.
                case 37:
                    if (storyMode) {
                        SceneId++;
                        if (saveEnabled) {
                            setState((byte) 19);
                        } else if (selection != null && SceneId - 1 != 7 && SceneId - 1 != 8) {
                            setState((byte) 44);
                        } else {
                            setState((byte) 49);
                        }
                    } else {
                        setState((byte) 4);
                    }
                    repaint = true;
                    if (minigame != null) {
                        minigame.release();
                        minigame = null;
                    }
                    storyMode = false;
                    break;
                // Extras menu: 1695 opens state 43, 1701 opens state 44, 1029 opens the minigame
                // menu, and 1683, key -7 or key 97 returns to the main menu with 1691 selected.
                case 41:
                    if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(1683))) {
                            setState((byte) 4);
                            mainMenu.select(getString(1691));
                        } else if (item.equals(getString(1695))) {
                            setState((byte) 43);
                        } else if (item.equals(getString(1029))) {
                            setState((byte) 23);
                        } else if (item.equals(getString(1701))) {
                            setState((byte) 44);
                        }
                        repaint = true;
                    } else if (Input.keyCode == -7) {
                        setState((byte) 4);
                        mainMenu.select(getString(1691));
                        repaint = true;
                    }
                    if (Input.keyCode == 97) {
                        setState((byte) 4);
                        mainMenu.select(getString(1691));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    storyMode = false;
                    break;
                // Gallery. Key 97 frees the gallery images and returns to the extras, leaving the
                // snapshot for the main menu to restore; key -7 also restores the saved progress
                // and scene at once.
                case 43:
                    if (Input.keyCode == 97) {
                        selection = null;
                        galleryData = null;
                        if (portraitStrip != null) {
                            portraitStrip = ResourceLoader.release(portraitStrip.id);
                        }
                        if (galleryFrame != null) {
                            galleryFrame = ResourceLoader.release(galleryFrame.id);
                        }
                        setState((byte) 41);
                        repaint = true;
                        return;
                    }
                    // Choosing an unlocked entry replays the endings. The results are zeroed, bit
                    // 128 is set and 129 cleared (page 0 sets it again), and the page decides
                    // which two result slots receive the entry's row and column: entry 5 gives 5 /
                    // 3 + 1 = 2 and 5 % 3 + 1 = 3.
                    if (Input.pressedKey == 64 && !getString(1731).equals(mainMenu.items[mainMenu.selected])) {
                        galleryData = null;
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            Story.sceneResults[i] = 0;
                        }
                        Util.setBit(flags, 128, true);
                        Util.setBit(flags, 129, false);
                        switch (selection[0]) {
                            case 0:
                                Util.setBit(flags, 129, true);
                                Story.sceneResults[6] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[7] = mainMenu.selected % 3 + 1;
                                break;
                            case 1:
                                Story.sceneResults[3] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[10] = mainMenu.selected % 3 + 1;
                                break;
                            case 2:
                                Story.sceneResults[5] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[13] = mainMenu.selected % 3 + 1;
                                break;
                            case 3:
                                Story.sceneResults[1] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[8] = mainMenu.selected % 3 + 1;
                                break;
                            case 4:
                                Story.sceneResults[4] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[9] = mainMenu.selected % 3 + 1;
                                break;
                            case 5:
                                Story.sceneResults[2] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[12] = mainMenu.selected % 3 + 1;
                                break;
                            case 6:
                                Story.sceneResults[2] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[15] = mainMenu.selected % 3 + 1;
                                break;
                            case 7:
                                Story.sceneResults[3] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[16] = mainMenu.selected % 3 + 1;
                                break;
                            case 8:
                                Story.sceneResults[1] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[14] = mainMenu.selected % 3 + 1;
                                break;
                            case 9:
                                Story.sceneResults[3] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[11] = mainMenu.selected % 3 + 1;
                                break;
                            case 10:
                                Story.sceneResults[4] = mainMenu.selected / 3 + 1;
                                Story.sceneResults[17] = mainMenu.selected % 3 + 1;
                                break;
                            default:
                                break;
                        }
                        if (portraitStrip != null) {
                            portraitStrip = ResourceLoader.release(portraitStrip.id);
                        }
                        if (galleryFrame != null) {
                            galleryFrame = ResourceLoader.release(galleryFrame.id);
                        }
                        SceneId = 9;
                        setState((byte) 49);
                        repaint = true;
                    } else if (Input.keyCode == -7) {
                        selection = null;
                        galleryData = null;
                        if (portraitStrip != null) {
                            portraitStrip = ResourceLoader.release(portraitStrip.id);
                        }
                        if (galleryFrame != null) {
                            galleryFrame = ResourceLoader.release(galleryFrame.id);
                        }
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            Story.sceneResults[i] = storyBackup[i];
                        }
                        SceneId = (byte) storyBackup[18];
                        storyBackup = null;
                        setState((byte) 41);
                        repaint = true;
                    } else if (Input.pressedKey == 4) {
                        selection[0]++;
                        if (selection[0] >= 11) {
                            selection[0] = 0;
                        }
                        galleryData.seek(selection[0] * 19);
                        galleryData.readByte();
                        String[] items = new String[9];
                        for (int i = 0; i < 9; i++) {
                            short textId = galleryData.readShort();
                            items[i] = getString(Util.getBit(flags, 29 + selection[0] * 9 + i) ? textId : 1731);
                        }
                        mainMenu.setItems(items);
                        repaint = true;
                    } else if (Input.pressedKey == 2) {
                        selection[0]--;
                        if (selection[0] < 0) {
                            selection[0] = 10;
                        }
                        galleryData.seek(selection[0] * 19);
                        galleryData.readByte();
                        String[] items = new String[9];
                        for (int i = 0; i < 9; i++) {
                            short textId = galleryData.readShort();
                            items[i] = getString(Util.getBit(flags, 29 + selection[0] * 9 + i) ? textId : 1731);
                        }
                        mainMenu.setItems(items);
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    storyMode = false;
                    break;
                // Scene select. Key 64 writes each row's option plus one into the first six
                // results, clears bits 128 and 8 and starts the scene of the selected row. Key -7
                // restores the snapshot and returns to the extras.
                case 44:
                    if (Input.pressedKey == 64) {
                        for (int i = 0; i < selection.length; i++) {
                            Story.sceneResults[i] = selection[i] + 1;
                        }
                        // Row 0 starts scene 1.
                        SceneId = (byte) (mainMenu.selected + 1);
                        Util.setBit(flags, 128, false);
                        Util.setBit(Instance.flags, 8, false);
                        setState((byte) 49);
                        repaint = true;
                    } else if (Input.keyCode == -7) {
                        if (selectionMarker != null) {
                            ResourceLoader.release(selectionMarker.id);
                            selectionMarker = null;
                        }
                        for (int i = 0; i < Story.sceneResults.length; i++) {
                            Story.sceneResults[i] = storyBackup[i];
                        }
                        SceneId = (byte) storyBackup[18];
                        storyBackup = null;
                        selection = null;
                        setState((byte) 41);
                        mainMenu.select(getString(1701));
                        repaint = true;
                    } else if (Input.pressedKey == 4 && mainMenu.selected != 6) {
                        // bit is the flag of the current choice, so bit + 1 and bit + 2 are the
                        // options to its right.
                        int bit = 11 + mainMenu.selected * 3 + selection[mainMenu.selected];
                        if (selection[mainMenu.selected] + 1 < 3 && Util.getBit(flags, bit + 1)) {
                            selection[mainMenu.selected] = (byte) (selection[mainMenu.selected] + 1);
                        } else if (selection[mainMenu.selected] + 2 < 3 && Util.getBit(flags, bit + 2)) {
                            selection[mainMenu.selected] = (byte) (selection[mainMenu.selected] + 2);
                        }
                        repaint = true;
                    } else if (Input.pressedKey == 2 && mainMenu.selected != 6) {
                        int bit = 11 + mainMenu.selected * 3 + selection[mainMenu.selected];
                        if (selection[mainMenu.selected] - 1 >= 0 && Util.getBit(flags, bit - 1)) {
                            selection[mainMenu.selected] = (byte) (selection[mainMenu.selected] - 1);
                        } else if (selection[mainMenu.selected] - 2 >= 0 && Util.getBit(flags, bit - 2)) {
                            selection[mainMenu.selected] = (byte) (selection[mainMenu.selected] - 2);
                        }
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        setState((byte) 41);
                        mainMenu.select(getString(1701));
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    storyMode = false;
                    break;
                // Notice popup: key -7, 64 or 97 returns to the menu, where the 1691 item stays
                // selected.
                case 45:
                    if (Input.keyCode == -7 || Input.pressedKey == 64) {
                        setState((byte) 4);
                        repaint = true;
                    }
                    if (Input.keyCode == 97) {
                        setState((byte) 4);
                        repaint = true;
                    }
                    mainMenu.select(getString(1691));
                    scrollMenu(dialogMenu);
                    break;
                // Save prompt after the endings: bit 10 is set and the scene reset to 0 whatever
                // the answer, and the 846 item also saves. Scene select follows when a snapshot
                // exists, scene 10 otherwise.
                case 46:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(846));
                    }
                    if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        Util.setBit(flags, 10, true);
                        SceneId = 0;
                        if (item.equals(getString(846))) {
                            saveGame();
                        }
                        setState(storyBackup != null ? (byte) 44 : (byte) 52);
                        repaint = true;
                    } else if (Input.keyCode == 97) {
                        if (storyBackup != null) {
                            setState((byte) 43);
                        } else {
                            SceneId = 0;
                            setState((byte) 4);
                        }
                    }
                    scrollMenu(mainMenu);
                    break;
                // Text page after a story scene: key 64 at the end opens page 48 for scene 1 or
                // the minigame menu otherwise, and key 97 skips straight to that menu.
                case 47:
                    if (Input.keyCode == 97) {
                        storyMode = true;
                        setState((byte) 23);
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 64) {
                        if (mainMenu.isAtEnd()) {
                            storyMode = true;
                            setState(SceneId == 1 ? (byte) 48 : (byte) 23);
                        }
                        repaint = true;
                    }
                    break;
                case 48:
                    if (Input.keyCode == 97) {
                        storyMode = true;
                        setState((byte) 23);
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 64) {
                        if (mainMenu.isAtEnd()) {
                            storyMode = true;
                            setState((byte) 23);
                        } else {
                            mainMenu.next();
                            setCenterKey(mainMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                        }
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 8) {
                        mainMenu.previous();
                        setCenterKey((byte) 3);
                        break;
                    }
                    if (Input.pressedKey == 16) {
                        mainMenu.next();
                        if (mainMenu.isAtEnd()) {
                            setCenterKey((byte) 1);
                        } else {
                            setCenterKey((byte) 3);
                        }
                    }
                    break;
                // One loader step per frame.
                case 49:
                    startScene(SceneId);
                    repaint = true;
                    break;
                case 50:
                    buildScenePreview();
                    repaint = true;
                    break;
                case 52:
                    setState((byte) 49);
                    break;
                // Debug menu: 1719 sets bit 10 and returns to the main menu; the other items open
                // the scene list, the flag editor, the reset and the key test.
                case 70:
                    if (Input.keyCode == -7) {
                        setState((byte) 4);
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        Object item = mainMenu.items[mainMenu.selected];
                        if (item.equals(getString(1719))) {
                            Util.setBit(flags, 10, true);
                            setState((byte) 4);
                        }
                        if (item.equals(getString(970))) {
                            setState((byte) 71);
                        } else if (item.equals(switchFlagLabel)) {
                            setState((byte) 85);
                        } else if (item.equals(getString(974))) {
                            setState((byte) 72);
                        } else if (item.equals(getString(964))) {
                            setState((byte) 75);
                        }
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                case 71:
                    if (Input.keyCode == -7) {
                        setState((byte) 70);
                        repaint = true;
                    } else if (Input.pressedKey == 64) {
                        // The selected row number becomes the scene number.
                        SceneId = (byte) mainMenu.selected;
                        // mark every earlier scene as played
                        switch (SceneId) {
                            // The cases fall through: starting scene 5 sets slots 3, 2, 1 and 0,
                            // and scene 8 sets slots 6 and 8 to 12 before the rest, ending with
                            // slots 0 to 12 except 7.
                            case 8:
                                Story.sceneResults[6] = 1;
                                Story.sceneResults[10] = 1;
                                Story.sceneResults[11] = 1;
                                Story.sceneResults[9] = 1;
                                Story.sceneResults[8] = 1;
                                Story.sceneResults[12] = 1;
                            case 7:
                                Story.sceneResults[5] = 1;
                            case 6:
                                Story.sceneResults[4] = 1;
                            case 5:
                                Story.sceneResults[3] = 1;
                            case 4:
                                Story.sceneResults[2] = 1;
                            case 3:
                                Story.sceneResults[1] = 1;
                            case 2:
                                Story.sceneResults[0] = 1;
                                break;
                            default:
                                break;
                        }
                        // Bit 7 is cleared, so the gallery first-visit dialog shows again.
                        Util.setBit(flags, 7, false);
                        setState((byte) 49);
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                case 72:
                    setState((byte) 70);
                    mainMenu.select(getString(974));
                    repaint = true;
                    break;
                case 75:
                    if (debugUnlocked) {
                        setState((byte) 70);
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey != 0) {
                        lastKey = Input.pressedKey;
                        repaint = true;
                    }
                    break;
                // Flag editor keys: 64 toggles the bit, 16 and 8 step the index by one, 2 and 4
                // step it by 50 within 0 to 136, 128 clears all 137 bits and 256 sets them all.
                // From 120, key 4 gives 170, which is clamped to 136.
                case 85:
                    if (Input.keyCode == -7) {
                        setState((byte) 70);
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 64) {
                        Util.setBit(flags, flagIndex, !Util.getBit(flags, flagIndex));
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 16 && flagIndex < 136) {
                        flagIndex++;
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 8 && flagIndex > 0) {
                        flagIndex--;
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 128) {
                        for (int i = 0; i < 137; i++) {
                            Util.setBit(flags, i, false);
                        }
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 256) {
                        for (int i = 0; i < 137; i++) {
                            Util.setBit(flags, i, true);
                        }
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 2) {
                        flagIndex -= 50;
                        if (flagIndex < 0) {
                            flagIndex = 0;
                        }
                        repaint = true;
                        break;
                    }
                    if (Input.pressedKey == 4) {
                        flagIndex += 50;
                        if (flagIndex >= 137) {
                            flagIndex = 136;
                        }
                        repaint = true;
                    }
                    break;
                // High scores: leaving puts mainMenu back on font 0, which this screen had
                // switched to 5.
                case 88:
                    if (Input.keyCode == -7) {
                        mainMenu.font = 0;
                        setState((byte) 23);
                        mainMenu.select(getString(1707));
                        break;
                    }
                    if (Input.keyCode == 97) {
                        mainMenu.font = 0;
                        setState((byte) 23);
                        mainMenu.select(getString(1707));
                    }
                    break;
                // Ending text pages: key 64 at the end steps from 90 towards 93. After 93, as with
                // key 97 on any page, the save prompt, the gallery or scene 10 follows.
                case 90:
                case 91:
                case 92:
                case 93:
                    switch (Input.pressedKey) {
                        case 8:
                            mainMenu.previous();
                            setCenterKey((byte) 3);
                            break;
                        case 16:
                            mainMenu.next();
                            setCenterKey(mainMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                            break;
                        case 64:
                            if (mainMenu.isAtEnd()) {
                                if (State != 93) {
                                    // The pages are consecutive states, so State + 1 is the next
                                    // page.
                                    setState((byte) (State + 1));
                                    break;
                                }
                                if (saveEnabled) {
                                    setState((byte) 46);
                                    break;
                                }
                                if (storyBackup != null) {
                                    setState((byte) 43);
                                    break;
                                }
                                setState((byte) 52);
                                break;
                            }
                            mainMenu.next();
                            setCenterKey(mainMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                            break;
                        default:
                            break;
                    }
                    if (Input.keyCode == 97) {
                        if (saveEnabled) {
                            setState((byte) 46);
                        } else if (storyBackup != null) {
                            setState((byte) 43);
                        } else {
                            setState((byte) 52);
                        }
                    }
                    repaint = true;
                    break;
                // Gallery first-visit dialog: 94 leads to 95, and finishing 95 or pressing key -7
                // or 97 sets bit 7, restores the popup bounds and reopens the gallery.
                case 94:
                case 95: {
                    boolean done = false;
                    switch (Input.pressedKey) {
                        case 8:
                            dialogMenu.previous();
                            if (!dialogMenu.isAtEnd()) {
                                setCenterKey((byte) 3);
                            }
                            break;
                        case 16:
                            dialogMenu.next();
                            if (dialogMenu.isAtEnd()) {
                                setCenterKey((byte) 1);
                            }
                            break;
                        case 64:
                            if (dialogMenu.isAtEnd()) {
                                if (State == 94) {
                                    setState((byte) 95);
                                    break;
                                }
                                done = true;
                                break;
                            }
                            dialogMenu.next();
                            if (dialogMenu.isAtEnd()) {
                                setCenterKey((byte) 1);
                            }
                            break;
                        default:
                            break;
                    }
                    if (done || Input.keyCode == -7 || Input.keyCode == 97) {
                        Util.setBit(flags, 7, true);
                        dialogMenu.setBounds(10, 133, 90, 58);
                        setState((byte) 43);
                    }
                    repaint = true;
                    break;
                }
                // Scene-select first-visit dialogs 96 to 99; finishing 99 or pressing key -7 or 97
                // sets bit 6. The key path assigns State 44 directly and returns, keeping the list
                // built before the dialogs.
                case 96:
                case 97:
                case 98:
                case 99:
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        switch (Input.pressedKey) {
                            case 8:
                                dialogMenu.previous();
                                if (!dialogMenu.isAtEnd()) {
                                    setCenterKey((byte) 3);
                                }
                                break;
                            case 16:
                                dialogMenu.next();
                                setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                                break;
                            case 64:
                                if (dialogMenu.isAtEnd()) {
                                    if (State == 99) {
                                        Util.setBit(flags, 6, true);
                                        dialogMenu.setBounds(10, 133, 90, 58);
                                        setState((byte) 44);
                                    } else {
                                        // The dialog pages are consecutive states, so State + 1 is
                                        // the next page.
                                        setState((byte) (State + 1));
                                    }
                                    break;
                                }
                                dialogMenu.next();
                                setCenterKey(dialogMenu.isAtEnd() ? (byte) 1 : (byte) 3);
                                break;
                            default:
                                break;
                        }
                        repaint = true;
                        break;
                    }
                    Util.setBit(flags, 6, true);
                    dialogMenu.setBounds(10, 133, 90, 58);
                    setRightKey((byte) 2);
                    State = 44;
                    repaint = true;
                    return;
                // Save prompts. Key -7 or 97 goes back: from 115 to the story minigame menu, from
                // 116 to the minigame pause menu, and from 100 to the scene pause menu.
                case 100:
                case 115:
                case 116:
                    if (Input.keyCode == Integer.MAX_VALUE) {
                        mainMenu.select(getString(846));
                    }
                    if (Input.keyCode != -7 && Input.keyCode != 97) {
                        if (Input.pressedKey == 64) {
                            if (mainMenu.items[mainMenu.selected].equals(getString(846))) {
                                // State 100 saves the scene being played, state 115 the next
                                // scene, clamped to 9, and state 116 the next scene after the
                                // minigame.
                                if (State == 115) {
                                    SceneId++;
                                    if (SceneId > 9) {
                                        SceneId = 9;
                                    }
                                } else if (State == 116) {
                                    SceneId++;
                                    minigame.release();
                                    minigame = null;
                                }
                                saveGame();
                                gameLoaded = true;
                                progressSaved = true;
                                if (State == 100) {
                                    progressSaved = true;
                                    Story.unload();
                                }
                            }
                            setState((byte) 4);
                            repaint = true;
                        }
                    } else {
                        if (State == 115) {
                            storyMode = true;
                            setState((byte) 23);
                        } else if (State == 116) {
                            minigame.invalidate();
                            setState((byte) 29);
                        } else {
                            setState((byte) 11);
                            mainMenu.select(getString(State == 100 ? 937 : 897));
                        }
                        repaint = true;
                    }
                    scrollMenu(mainMenu);
                    break;
                default:
                    break;
            }
            // The unlock lasts one frame; the keys are consumed unless state 36 is active.
            debugUnlocked = false;
            if (State != 36) {
                Input.pressedKey = 0;
                Input.keyCode = 0;
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, new StringBuffer().append("Game.Move() State=").append(State).toString());
        }
    }

    /**
     * Moves the given menu on keys 16 and 8, stepping once more past a blank spacer item, and
     * always consumes pressedKey. The main menu's animation tick advances whichever menu is
     * passed.
     */
    private void scrollMenu(Menu menu) {
        if (mainMenu.animating) {
            mainMenu.animTick += 2;
        }
        if (Input.pressedKey == 16) {
            menu.next();
            // skip blank spacer lines
            if (menu.selected != -1 && menu.items[menu.selected].equals(" ")) {
                menu.next();
            }
            Instance.repaint = true;
        } else if (Input.pressedKey == 8) {
            menu.previous();
            if (menu.selected != -1 && menu.items[menu.selected].equals(" ")) {
                menu.previous();
            }
            Instance.repaint = true;
        }
        Input.pressedKey = 0;
    }

    /**
     * Writes the save: the scene, three scores, 18 results and the flag bytes, with version 72
     * under the name save. While a snapshot exists, its scene and results are written instead of
     * the temporary replay values.
     */
    public final void saveGame() {
        try {
            Syncing = true;
            DataStream stream = new DataStream(SaveSize);
            stream.writeByte(storyBackup != null ? (byte) storyBackup[18] : SceneId);
            for (int i = 0; i < highScores.length; i++) {
                stream.writeInt(highScores[i]);
            }
            if (storyBackup != null) {
                for (int i = 0; i < Story.sceneResults.length; i++) {
                    stream.writeInt(storyBackup[i]);
                }
            } else {
                for (int i = 0; i < Story.sceneResults.length; i++) {
                    stream.writeInt(Story.sceneResults[i]);
                }
            }
            stream.writeBytes(flags, 0, flags.length);
            stream.setVersion((byte) 72);
            stream.save("save");
            Syncing = false;
        } catch (Exception exception) {
            throw Util.wrap(exception, "Game.save()");
        }
    }

    /**
     * Reads the save in the order saveGame writes it. With no record of this size and version it
     * first writes an empty one, and returns false only when that write fails. On a read error it
     * sets scene 0 and still returns true.
     */
    private boolean loadGame() {
        try {
            DataStream stream;
            if ((stream = DataStream.open("save", SaveSize, (byte) 72)) == null) {
                stream = new DataStream(SaveSize);
                stream.setVersion((byte) 72);
                if (!stream.save("save")) {
                    return false;
                }
            }
            stream.seek(0);
            SceneId = stream.readByte();
            for (int i = 0; i < highScores.length; i++) {
                highScores[i] = stream.readInt();
            }
            for (int i = 0; i < Story.sceneResults.length; i++) {
                Story.sceneResults[i] = stream.readInt();
            }
            // The flag bytes are read starting at the current position, right after the results.
            flags = stream.readBytes(stream.tell(), flags.length);
            gameLoaded = true;
            return true;
        } catch (Exception exception) {
            SceneId = 0;
            return true;
        }
    }

    /**
     * Hides both softkeys and requests a repaint when either was showing.
     */
    private static void resetSoftkeys() {
        if (centerKeyIcon != 0 || rightKeyIcon != 0) {
            Instance.repaint = true;
        }
        centerKeyIcon = 0;
        rightKeyIcon = 0;
    }

    /**
     * Setting the same icon again does not request a repaint; setCenterKey behaves the same way.
     */
    public static void setRightKey(byte icon) {
        if (rightKeyIcon != icon) {
            Instance.repaint = true;
        }
        rightKeyIcon = icon;
    }

    public static void setCenterKey(byte icon) {
        if (centerKeyIcon != icon) {
            Instance.repaint = true;
        }
        centerKeyIcon = icon;
    }

    /**
     * Draws a softkey from a strip of frames stacked vertically: icons 1 to frames pick frame icon
     * - 1, and 0 draws nothing. The frame sits on the bottom edge, at the right for anchor 8 or
     * centred for anchor 1: a 40-pixel key on a 176-pixel screen lands at x 136 or 68.
     */
    private static void drawSoftkey(Asset gfx, byte icon, byte frames, int anchor) {
        if (icon < 1) {
            return;
        }
        byte frame = (byte) (icon - 1);
        int height = ((Image) gfx.data).getHeight() / frames;
        int width = ((Image) gfx.data).getWidth();
        int top = ScreenHeight - height + 1;
        int left = ScreenWidth - width;
        top--;
        if (anchor == 1) {
            left >>= 1;
        }
        Renderer.drawRegion(gfx, 0, height * frame, width, height, 0, left, top);
    }

    /**
     * Adds the extra sprite layers some characters need, chosen by sprite id. Id 3087 gets its own
     * id as layer 0 with the story's actor animation, or 27 without a story. Ids 6154 and 5130, in
     * scene 0 with a pose other than 24, get layer 0 and a second id's layer 1 in that pose, and
     * the pose is set to 24 so this happens once. Id 4112 fills the story's two extras with sprite
     * 4115.
     */
    public final void applySpriteState(AnimatedSprite sprite) {
        short id;
        if ((id = sprite.data.id) == 3087) {
            sprite.setLayer(0, new AnimatedSprite(id));
            short animation = Story.current != null ? Story.current.actorAnimation : 27;
            sprite.layers[0].setAnimation(animation, false, true);
            return;
        }
        if (id != 3088 && id != 3089) {
            if (id == 6154) {
                if (Story.current != null && Story.current.protagonist != null) {
                    byte pose = Story.current.protagonist.pose;
                    if (SceneId == 0 && pose != 24) {
                        Story.current.protagonist.pose = 24;
                        sprite.setLayer(0, new AnimatedSprite((short) 6154));
                        sprite.layers[0].setAnimation(pose, false, true);
                        sprite.setLayer(1, new AnimatedSprite((short) 5129));
                        sprite.layers[1].setAnimation(pose, false, true);
                        return;
                    }
                }
            } else if (id == 5130) {
                if (Story.current != null && Story.current.protagonist != null) {
                    byte pose = Story.current.protagonist.pose;
                    if (SceneId == 0 && pose != 24) {
                        Story.current.protagonist.pose = 24;
                        sprite.setLayer(0, new AnimatedSprite((short) 5130));
                        sprite.layers[0].setAnimation(pose, false, true);
                        sprite.setLayer(1, new AnimatedSprite((short) 5128));
                        sprite.layers[1].setAnimation(pose, false, true);
                        return;
                    }
                }
            } else if (id == 4112) {
                if (Story.current.extras == null) {
                    Story.current.extras = new AnimatedSprite[2];
                }
                for (int i = 0; i < 2; i++) {
                    Story.current.extras[i] = new AnimatedSprite((short) 4115);
                }
            }
        } else {
            // Ids 3088 and 3089: for the active character whose protagonist mood is not 2, layer 1
            // is removed and layers 0 and 2 show animations 0 and 1 of sprite 3091. In mood 2
            // those two layers are removed instead. For any other character, layer 1 shows
            // animation 24 of its own id and the active character is cleared.
            if (Story.current != null && Story.current.activeCharacter != -1
                    && characterSprites[Story.current.activeCharacter] == id && Story.current.protagonist.mood != 2) {
                if (sprite.layers[1] != null) {
                    sprite.removeLayer(1);
                }
                sprite.setLayer(0, new AnimatedSprite((short) 3091));
                sprite.setLayerAnimation(0, 0, false);
                sprite.setLayer(2, new AnimatedSprite((short) 3091));
                sprite.setLayerAnimation(2, 1, false);
                return;
            }
            if (Story.current != null && Story.current.activeCharacter != -1 && characterSprites[Story.current.activeCharacter] == id) {
                if (sprite.layers[0] != null) {
                    sprite.removeLayer(0);
                    sprite.removeLayer(2);
                }
            } else {
                sprite.setLayer(1, new AnimatedSprite(id));
                sprite.setLayerAnimation(1, 24, false);
                if (Story.current != null) {
                    Story.current.activeCharacter = -1;
                }
            }
        }
    }

    /**
     * Loads a scene across frames while loadingStep counts up. Step 0 frees graphics and falls into
     * step 1, which creates the Story. Steps 2..8 load parts, and step 10 enters play. Level 10
     * loads with no file.
     */
    private void startScene(byte level) {
        try {
            switch (loadingStep) {
                case 0:
                    releaseGfx();
                case 1: {
                    Stage.scrollX = 0;
                    Stage.scrollY = 0;
                    String fileName;
                    if (level == 0) {
                        fileName = "Intro.dia";
                    } else if (level == 9) {
                        fileName = "Endings.dia";
                    } else if (level == 10) {
                        fileName = null;
                    } else {
                        // Scenes 1 to 8 build their file name in workBuffer: level 3 gives
                        // lvl3.dia.
                        workBuffer.delete(0, workBuffer.length());
                        workBuffer.append("lvl");
                        workBuffer.append(level);
                        workBuffer.append(".dia");
                        fileName = workBuffer.toString();
                    }
                    // A story still loaded is unloaded before the new one is created; the later
                    // steps reach the new one through Story.current.
                    if (Story.current != null) {
                        Story.unload();
                    }
                    new Story(fileName);
                    break;
                }
                case 2:
                    Story.current.loadStep(loadingStep);
                    break;
                case 3:
                    Story.current.loadStep(loadingStep);
                    break;
                case 4:
                    Story.current.loadStep(loadingStep);
                    break;
                case 5:
                    Story.current.loadStep(loadingStep);
                    break;
                case 6:
                    Story.current.loadStep(loadingStep);
                    break;
                case 7:
                    Story.current.loadStep(loadingStep);
                    break;
                case 8:
                    Story.current.loadStep(loadingStep);
                    Syncing = false;
                    break;
                case 10:
                    setState((byte) 10);
                    break;
                // Step 9 lands here and does nothing, leaving one idle frame before play starts.
                default:
                    break;
            }
            loadingStep++;
        } catch (Exception exception) {
            throw Util.wrap(exception, "Game.dialogueStartScene()");
        }
    }

    /**
     * Reads string id by seeking to id + 1 in the table's stream and reading one string into
     * workBuffer; the String returned stays valid, but workBuffer is overwritten by the next call.
     */
    public static String getString(int id) {
        ((DataStream) stringTable.data).seek(id + 1);
        workBuffer.delete(0, workBuffer.length());
        return Util.readString((DataStream) stringTable.data, workBuffer).toString();
    }

    /**
     * Loads both softkey strips once. Each holds three frames, and softkeyHeight is the taller
     * frame minus one: frames of 20 and 18 pixels give 19.
     */
    private static void loadSoftkeyGfx() {
        if (centerKeyGfx == null) {
            centerKeyGfx = ResourceLoader.load((short) 3, 1);
            rightKeyGfx = ResourceLoader.load((short) 4, 1);
            int centerHeight = ((Image) centerKeyGfx.data).getHeight() / 3;
            int rightHeight = ((Image) rightKeyGfx.data).getHeight() / 3;
            softkeyHeight = (centerHeight > rightHeight ? centerHeight : rightHeight) - 1;
        }
    }

    /**
     * Each menu image is loaded only when missing, so repeated entries into menu states reuse it
     * until releaseGfx.
     */
    private void loadMenuGfx() {
        if (topBar == null) {
            topBar = ResourceLoader.load((short) 11, 1);
        }
        if (bottomBar == null) {
            bottomBar = ResourceLoader.load((short) 10, 1);
        }
        if (cursorIcon == null) {
            cursorIcon = ResourceLoader.load((short) 6, 1);
        }
        if (logo == null) {
            logo = ResourceLoader.load((short) 6153, 1);
        }
    }

    /**
     * Loads the dialog box and the cursor when they are missing.
     */
    private void loadGfxDialog() {
        if (dialogBox == null) {
            dialogBox = ResourceLoader.load((short) 5, 1);
        }
        if (cursorIcon == null) {
            cursorIcon = ResourceLoader.load((short) 6, 1);
        }
    }

    /**
     * Loads the fade strip once; a null result is turned into a wrapped exception.
     */
    public static void loadStipple() {
        if (stipple != null) {
            return;
        }
        try {
            stipple = ResourceLoader.load((short) 0, 1);
            if (stipple == null) {
                throw Util.wrap(new Exception("stipple image load failed"), "DrawStipple");
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Game.loadStipple()");
        }
    }

    /**
     * Darkens rows from top to bottom by tiling 4-pixel bands across the screen; level picks the
     * band at y level * 4 of the strip, so level 15 uses rows 60 to 63. loadStipple must have run
     * first.
     */
    public static final void drawStipple(int level, int top, int bottom) {
        if (stipple == null) {
            throw new RuntimeException("stipple must be loaded prior to use");
        }
        try {
            int width = ((Image) stipple.data).getWidth();
            for (; top < bottom; top += 4) {
                for (int left = 0; left < ScreenWidth; left += width) {
                    Renderer.drawRegion(stipple, 0, level << 2, width, 4, 0, left, top);
                }
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Game.DrawStipple()");
        }
    }

    /**
     * Advances the fade by elapsed time. fadeTimer keeps growing while a fade runs, so each call
     * moves further: falling fades take fadeTimer >> 9 per call and rising fades fadeTimer >> 7,
     * each clamped to its range. A falling fade turns to -1 and mode -1 on the call after it
     * reaches its floor; a rising fade holds at its top until fadeMode is changed elsewhere.
     */
    public final void updateFadeLevel() {
        try {
            fadeTimer += Util.frameTime;
            switch (fadeMode) {
                case 0:
                    // Starting from idle, a mode sets its first value and restarts the timer.
                    if (fadeValue == -1) {
                        fadeValue = 15;
                        fadeTimer = 0;
                    }
                    if (fadeValue <= 0) {
                        fadeValue = -1;
                        fadeMode = -1;
                        fadeTimer = 0;
                        break;
                    }
                    // With fadeTimer at 1200 the step is 1200 >> 9 = 2; below 512 the value does
                    // not move.
                    fadeValue -= (byte) (fadeTimer >> 9);
                    if (fadeValue < 0) {
                        fadeValue = 0;
                    }
                    break;
                case 1:
                    if (fadeValue == -1) {
                        fadeValue = 0;
                        fadeTimer = 0;
                    }
                    if (fadeValue < 15) {
                        fadeValue += (byte) (fadeTimer >> 7);
                        if (fadeValue > 15) {
                            fadeValue = 15;
                        }
                        break;
                    }
                    // At the top, the timer restarts on each call, so the value holds.
                    fadeTimer = 0;
                    break;
                case 2:
                    if (fadeValue == -1) {
                        fadeValue = 31;
                        fadeTimer = 0;
                    }
                    if (fadeValue <= 16) {
                        fadeValue = -1;
                        fadeMode = -1;
                        fadeTimer = 0;
                        break;
                    }
                    fadeValue -= (byte) (fadeTimer >> 9);
                    if (fadeValue < 16) {
                        fadeValue = 16;
                    }
                    break;
                case 3:
                    if (fadeValue == -1) {
                        fadeValue = 16;
                        fadeTimer = 0;
                    }
                    if (fadeValue < 31) {
                        fadeValue += (byte) (fadeTimer >> 7);
                        if (fadeValue > 31) {
                            fadeValue = 31;
                        }
                        break;
                    }
                    fadeTimer = 0;
                    break;
                default:
                    break;
            }
        } catch (Exception exception) {
            throw Util.wrap(exception, "Game.updateFadeLevel()");
        }
    }

    /**
     * Returns the position of the index-th hotspot in the sprite's current animation, counting
     * parts whose fourth value is -1. The position is packed with x in the high half, and a
     * negative y keeps only its low 16 bits: x 10, y -3 gives 0x000AFFFD. With fewer hotspots it
     * returns 0.
     */
    public static int getHotspotPosition(AnimatedSprite sprite, int index) {
        int result = 0;
        try {
            int found = 0;
            int count = sprite.data.getPartCount(sprite.animation);
            for (int i = 0; i < count; i++) {
                int[] part;
                if ((part = sprite.data.getPart(i, sprite.animation))[3] == -1) {
                    if (found == index) {
                        // x in the high half, y in the low half
                        return (0xffff & part[1]) << 16 | 0xffff & part[2];
                    }
                    found++;
                }
            }
            return result;
        } catch (Exception exception) {
            throw Util.wrap(exception, "getHotspotRelativePosition()");
        }
    }

    /**
     * Creates the menu figure for the sprite id, or replaces it when the id differs, and applies
     * applySpriteState. The first time the screen size is known, y is set to 119 minus the
     * sprite's y offset and pushed down if needed so its bottom reaches the screen bottom: with
     * height 150 on a 208-pixel screen, y is at least 58. Ids 3088 and 3089 cannot be the first
     * figure; that throws.
     */
    private void loadActorGfx(short id, short animation) {
        if (MenuActor == null) {
            MenuActor = new AnimatedSprite(id);
            MenuActor.setAnimation(animation, false, false);
            applySpriteState(MenuActor);
        } else if (MenuActor.data.id != id) {
            MenuActor.dispose();
            MenuActor = new AnimatedSprite(id);
            MenuActor.setAnimation(animation, false, false);
            applySpriteState(MenuActor);
        }
        if (menuActorY == -1 && ScreenHeight != -1) {
            if (id == 3088 || id == 3089) {
                throw new RuntimeException("We can not load greg or many in the menu first... it is against religion");
            }
            menuActorY = 119 - MenuActor.getOffsetY();
            if (menuActorY < ScreenHeight - MenuActor.getHeight()) {
                menuActorY = ScreenHeight - MenuActor.getHeight();
            }
        }
    }

    // builds the scene picture one step per frame
    private void buildScenePreview() {
        // A preview already cached in slot 0 is taken, and the slot is emptied with store(null).
        // Otherwise one numbered step runs per call and loadingStep advances; the steps share
        // sceneData, the background, the off-screen image and its Graphics through fields.
        scenePreview = ResourceLoader.getCached((short) 0);
        if (scenePreview == null) {
            switch (loadingStep) {
                // The -1 entry falls into step 0 with SceneId lowered. After the search SceneId is
                // raised again and loadingStep set to 0, so the increment below leads to step 1.
                case -1:
                    SceneId--;
                case 0: {
                    int result = Story.sceneResults[SceneId - 1];
                    DataStream stream = new DataStream("mc.b");
                    boolean found = false;
                    // mc.b starts with a version byte that must be 1. Each record then starts with
                    // a length byte that counts itself, followed by length - 1 data bytes. Data
                    // byte 1 holds the scene in its high nibble and the outcome in its low nibble,
                    // so 0x32 means scene 3, outcome 2.
                    if (stream.readByte() != 1) {
                        throw new RuntimeException("binary version not supported");
                    }
                    int pos = 0;
                    while (!found && pos < stream.length()) {
                        byte size = stream.readByte();
                        pos = stream.position - stream.start;
                        sceneData = stream.readBytes(pos, size - 1);
                        stream.seek(pos + size);
                        byte scene = (byte) ((sceneData[1] & 0xff) >> 4);
                        byte outcome = (byte) (sceneData[1] & 0xf);
                        if (SceneId == scene && result == outcome) {
                            found = true;
                            continue;
                        }
                        // On a mismatch pos moves past the record and the stream seeks to pos - 1,
                        // the length byte of the next record.
                        pos += size;
                        stream.seek(pos - 1);
                    }
                    if (loadingStep == -1) {
                        SceneId++;
                        loadingStep = 0;
                    }
                    break;
                }
                case 1:
                    // Data byte 0 holds the actor count in its high nibble and the prop count in
                    // its low nibble. Actor records of 5 bytes start at byte 2, so the text block
                    // follows at 5 * count + 2: with two actors it starts at 12, with the
                    // big-endian background id in bytes 16 to 19.
                    actorCount = (byte) (sceneData[0] >> 4);
                    textOffset = 5 * actorCount + 2;
                    background = ResourceLoader.loadPacked((sceneData[textOffset + 4] & 0xff) << 24
                            | (sceneData[textOffset + 5] & 0xff) << 16 | (sceneData[textOffset + 6] & 0xff) << 8
                            | sceneData[textOffset + 7] & 0xff, 1);
                    break;
                case 2:
                    // The off-screen image covers the whole screen and starts black.
                    previewImage = Image.createImage(ScreenWidth, ScreenHeight);
                    offscreenGfx = previewImage.getGraphics();
                    bgWidth = ((Image) background.data).getWidth();
                    bgHeight = ((Image) background.data).getHeight();
                    offscreenGfx.setColor(0);
                    offscreenGfx.fillRect(0, 0, ScreenWidth, ScreenHeight);
                    break;
                case 3: {
                    // The background is centred and its clip stops at the softkey area. Only the
                    // top 86 percent is drawn here, 172 rows of a 200-row image; step 6 draws the
                    // bottom strip after the actors, so that strip covers anything below the 86
                    // percent line.
                    bgX = ScreenWidth - bgWidth >> 1;
                    bgY = ScreenHeight - bgHeight >> 1;
                    int clipHeight = bgHeight;
                    if (bgY + bgHeight > ScreenHeight - softkeyHeight) {
                        clipHeight = ScreenHeight - softkeyHeight - bgY;
                    }
                    offscreenGfx.setClip(bgX, bgY, bgWidth, clipHeight);
                    Renderer.setGraphics(offscreenGfx);
                    Renderer.drawRegion(background, 0, 0, bgWidth, bgHeight * 860 / 1000, 0, bgX, bgY);
                    break;
                }
                case 4: {
                    // Props follow the text block, 4 bytes each: a 16-bit image id, then x and y
                    // in percent of the background, drawn centred (anchor 3 is HCENTER | VCENTER).
                    // Each image is freed right after drawing. x 50 on a 160-pixel background at
                    // bgX 8 gives 88.
                    byte propCount = (byte) (sceneData[0] & 0xf);
                    int offset = 5 * actorCount + 10;
                    for (int i = 0; i < propCount; i++) {
                        Asset prop = ResourceLoader.load(
                                (short) ((sceneData[offset] & 0xff) << 8 | sceneData[offset + 1] & 0xff), 1);
                        offscreenGfx.drawImage((Image) prop.data, sceneData[offset + 2] * bgWidth / 100 + bgX,
                                sceneData[offset + 3] * bgHeight / 100 + bgY, 3);
                        ResourceLoader.release(prop.id);
                        offset += 4;
                    }
                    break;
                }
                case 5: {
                    int offset = 2;
                    Renderer.setGraphics(offscreenGfx);
                    // Each 5-byte actor record holds the character index, an animation number that
                    // is doubled, x and y in percent, and a flip byte, where 0 passes true to
                    // draw. Actors other than indexes 5 and 6 whose bottom ends above the 86
                    // percent line are moved down to stand on it.
                    for (int i = 0; i < actorCount; i++) {
                        AnimatedSprite actor = new AnimatedSprite(characterSprites[sceneData[offset]]);
                        actor.playAnimation(sceneData[offset + 1] << 1, false, false, false);
                        applySpriteState(actor);
                        int actorY = sceneData[offset + 3] * bgHeight / 100 + bgY;
                        if (sceneData[offset] != 6 && sceneData[offset] != 5
                                && actorY + actor.getHeight() < bgY + bgHeight * 860 / 1000) {
                            actorY = bgY + bgHeight * 860 / 1000 - actor.getHeight();
                        }
                        actor.draw(sceneData[offset + 2] * bgWidth / 100 + bgX, actorY, sceneData[offset + 4] == 0, false);
                        actor.dispose();
                        offset += 5;
                    }
                    break;
                }
                case 6:
                    Renderer.setGraphics(offscreenGfx);
                    // The bottom strip normally continues the background at the 86 percent line;
                    // if it would reach into the softkey area, it is moved up to end just above
                    // it.
                    bottomY = bgY + bgHeight * 860 / 1000;
                    if (bottomY + bgHeight * 140 / 1000 > ScreenHeight - softkeyHeight) {
                        bottomY = ScreenHeight - softkeyHeight - bgHeight * 140 / 1000;
                    }
                    Renderer.drawRegion(background, 0, bgHeight * 860 / 1000, bgWidth, bgHeight * 140 / 1000, 0, bgX,
                            bottomY);
                    break;
                case 7: {
                    // The caption box runs from the text x to the same margin on the right,
                    // ScreenWidth - 2 * textX wide, with the strip's height. Text that needs more
                    // lines than fit grows the box upward and keeps its bottom edge.
                    short textId = (short) ((sceneData[textOffset] & 0xff) << 8 | sceneData[textOffset + 1] & 0xff);
                    int textX = sceneData[textOffset + 2] * bgWidth / 100 + bgX;
                    int textHeight = bgHeight - bgHeight * 860 / 1000;
                    Menu caption = new Menu(1, 1, textX, bottomY, ScreenWidth - (textX << 1), textHeight);
                    caption.setText(getString(textId));
                    caption.drawFrame = false;
                    if (caption.visibleLines < caption.lineCount) {
                        int height = (Instance.getFont(caption.font).height + caption.spacingTop + caption.spacingBottom)
                                * caption.lineCount;
                        caption.setVerticalBounds(caption.top + caption.height - height, height);
                        caption.relayout();
                    }
                    Renderer.setGraphics(offscreenGfx);
                    caption.draw();
                    offscreenGfx = Renderer.getGraphics();
                    break;
                }
                case 8:
                    // The finished image is cached in slot 0 as the preview, and the working
                    // fields are cleared.
                    scenePreview = ResourceLoader.store(previewImage, (short) 0);
                    Renderer.setGraphics(offscreenGfx);
                    ResourceLoader.release(background.id);
                    background = null;
                    sceneData = null;
                    previewImage = null;
                    offscreenGfx = null;
                    // Returns to the state that asked for the preview. setState resets loadingStep
                    // for states 49 and 50 only.
                    setState(preState);
                    break;
                default:
                    break;
            }
            loadingStep++;
            return;
        }
        ResourceLoader.store(null, (short) 0);
    }

    /**
     * Debug name of a character index, found through its sprite id; -1 gives the not-set label and
     * an unknown id throws.
     */
    private String getCharacterName(short index) {
        if (index == -1) {
            return noCharacterLabel;
        }
        switch (characterSprites[index]) {
            case -1:
                return noCharacterLabel;
            case 3087:
                return lucyName;
            case 3088:
                return gregName;
            case 3089:
                return manyName;
            case 4109:
                return sandraName;
            case 4110:
                return dallasName;
            case 4111:
                return amberName;
            case 4112:
                return paparazziName;
            case 4113:
                return stephanoName;
            case 4114:
                return adamName;
            case 5128:
                return kimberlyName;
            case 5129:
                return marjorieName;
            case 5130:
                return nateName;
            case 6154:
                return bobName;
            default:
                throw new RuntimeException("getCharacterName : Unknow Chacacter");
        }
    }

    /**
     * Debug editor. The first call, with debugValuesFilled false, fills every value. Later calls change
     * only the line under the cursor, with keys 2 and 4 decreasing and increasing it. Up and down
     * move the cursor and scroll 20 pixels for section lines and 10 for others.
     */
    private void updateDebug() {
        if (Input.pressedKey == 0 && debugValuesFilled) {
            return;
        }
        if (Input.pressedKey == 8 && cursor > 0) {
            if (cursor >= 0) {
                if (Integer.parseInt(debugLabels[cursor].substring(0, 2)) == 0) {
                    debugScrollY += 20;
                } else {
                    debugScrollY += 10;
                }
            }
            cursor--;
            if (cursor == 0) {
                debugScrollY = 0;
            }
            return;
        }
        if (Input.pressedKey == 16 && cursor < debugValues.length - 1) {
            if (cursor < debugLabels.length) {
                if (Integer.parseInt(debugLabels[cursor].substring(0, 2)) == 0) {
                    debugScrollY -= 20;
                } else {
                    debugScrollY -= 10;
                }
            }
            cursor++;
            return;
        }
        // Key 64 returns to the story, ending the scene first when the return row reads End Of
        // Scene, and forces a refill on the next visit.
        if (Input.pressedKey == 64) {
            if (debugValues[2].equals("End Of Scene")) {
                Story.current.endScene();
            }
            setState((byte) 10);
            debugValuesFilled = false;
            return;
        }
        // A first fill starts every value empty, so rows without a block show only their label.
        if (!debugValuesFilled) {
            for (int i = 0; i < debugValues.length; i++) {
                debugValues[i] = "";
            }
        }
        // Keys 2 and 4 switch the return row between its two texts.
        if (cursor == 2 || !debugValuesFilled) {
            if (Input.pressedKey != 2 && Input.pressedKey != 4 || debugValues[2].equals("End Of Scene")) {
                debugValues[2] = "Return To Scene";
            } else {
                debugValues[2] = "End Of Scene";
            }
        }
        // Rows 4 to 6 edit story meters 0 to 2, never below 0, and after each change recompute the
        // meters and, when the story has one, its outcome.
        for (int i = 0; i <= 2; i++) {
            if (cursor == 4 + i || !debugValuesFilled) {
                if (Input.pressedKey == 2 && Story.current.meters[i] > 0) {
                    Story.current.meters[i]--;
                } else if (Input.pressedKey == 4) {
                    Story.current.meters[i]++;
                }
                Story.current.refreshMeters();
                if (Story.current.hasOutcome) {
                    Story.current.evaluateOutcome();
                }
                debugValues[4 + i] = String.valueOf(Story.current.meters[i]);
            }
        }
        // Row 7 toggles bit 8 with either key 2 or key 4.
        if (cursor == 7 || !debugValuesFilled) {
            boolean won = Util.getBit(flags, 8);
            if (Input.pressedKey == 2 || Input.pressedKey == 4) {
                Util.setBit(flags, 8, !won);
            }
            debugValues[7] = Util.getBit(flags, 8) ? wonLabel : loseLabel;
        }
        if (cursor == 9 || !debugValuesFilled) {
            debugValues[9] = getCharacterName(Story.current.speaker);
        }
        // Rows 10 and 11 pick the two extra characters. Key 4 steps the index up past values
        // already taken by the speaker, the other extra or the previous pick, then swaps the new
        // one in or adds it; key 2 steps down the same way, and reaching -1 removes the character.
        if (cursor == 10 || !debugValuesFilled) {
            byte previous = Story.current.npc1;
            if (Input.pressedKey != 2 || Story.current.npc1 <= -1) {
                if (Input.pressedKey == 4 && Story.current.npc1 < characterSprites.length - 1) {
                    while ((Story.current.npc1 == Story.current.speaker || Story.current.npc1 == Story.current.npc2
                            || Story.current.npc1 == previous) && (Story.current.npc1 != -1 || previous == -1)) {
                        Story.current.npc1++;
                    }
                    if (previous != -1) {
                        Story.current.swapCharacter(previous, Story.current.npc1);
                    } else {
                        Story.current.addCharacter(Story.current.npc1);
                    }
                    Story.current.setCharacterAnimation(Story.current.npc1, (byte) 0);
                }
            } else {
                while ((Story.current.npc1 == Story.current.speaker || Story.current.npc1 == Story.current.npc2
                        || Story.current.npc1 == previous) && Story.current.npc1 != -1) {
                    Story.current.npc1--;
                }
                if (Story.current.npc1 == -1) {
                    Story.current.removeCharacter(previous);
                } else {
                    Story.current.swapCharacter(previous, Story.current.npc1);
                    Story.current.setCharacterAnimation(Story.current.npc1, (byte) 0);
                }
            }
            debugValues[10] = getCharacterName(Story.current.npc1);
        }
        if (cursor == 11 || !debugValuesFilled) {
            byte previous = Story.current.npc2;
            if (Input.pressedKey != 2 || Story.current.npc2 <= -1) {
                if (Input.pressedKey == 4 && Story.current.npc2 < characterSprites.length - 1) {
                    while ((Story.current.npc2 == Story.current.speaker || Story.current.npc2 == Story.current.npc1
                            || Story.current.npc2 == previous) && (Story.current.npc2 != -1 || previous == -1)) {
                        Story.current.npc2++;
                    }
                    if (previous != -1) {
                        Story.current.swapCharacter(previous, Story.current.npc2);
                    } else {
                        Story.current.addCharacter(Story.current.npc2);
                    }
                    Story.current.setCharacterAnimation(Story.current.npc2, (byte) 0);
                }
            } else {
                while ((Story.current.npc2 == Story.current.speaker || Story.current.npc2 == Story.current.npc1
                        || Story.current.npc2 == previous) && Story.current.npc2 != -1) {
                    Story.current.npc2--;
                }
                if (Story.current.npc2 == -1) {
                    Story.current.removeCharacter(previous);
                } else {
                    Story.current.swapCharacter(previous, Story.current.npc2);
                    Story.current.setCharacterAnimation(Story.current.npc2, (byte) 0);
                }
            }
            debugValues[11] = getCharacterName(Story.current.npc2);
        }
        if (cursor == 12 || !debugValuesFilled) {
            debugValues[12] = "Doesn't Work!";
        }
        // Rows 14 to 19 edit sceneResults 0 to 5, never below 0. After the first fill, when the
        // story being played is the matching scene 1 to 6, the value is also copied into meter 3.
        if (cursor == 14 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[0] > 0) {
                Story.sceneResults[0]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[0]++;
            }
            if (SceneId == 1 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[0];
            }
            debugValues[14] = String.valueOf(Story.sceneResults[0]);
        }
        if (cursor == 15 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[1] > 0) {
                Story.sceneResults[1]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[1]++;
            }
            if (SceneId == 2 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[1];
            }
            debugValues[15] = String.valueOf(Story.sceneResults[1]);
        }
        if (cursor == 16 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[2] > 0) {
                Story.sceneResults[2]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[2]++;
            }
            if (SceneId == 3 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[2];
            }
            debugValues[16] = String.valueOf(Story.sceneResults[2]);
        }
        if (cursor == 17 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[3] > 0) {
                Story.sceneResults[3]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[3]++;
            }
            if (SceneId == 4 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[3];
            }
            debugValues[17] = String.valueOf(Story.sceneResults[3]);
        }
        if (cursor == 18 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[4] > 0) {
                Story.sceneResults[4]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[4]++;
            }
            if (SceneId == 5 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[4];
            }
            debugValues[18] = String.valueOf(Story.sceneResults[4]);
        }
        if (cursor == 19 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[5] > 0) {
                Story.sceneResults[5]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[5]++;
            }
            if (SceneId == 6 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[5];
            }
            debugValues[19] = String.valueOf(Story.sceneResults[5]);
        }
        // Rows 21 to 26 edit the results scene 7 uses: rows 21 to 25 map to slots 10, 11, 9, 8 and
        // 12, copied into meters 4 to 8, and row 26 maps to slot 6, copied into meter 3.
        if (cursor == 21 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[10] > 0) {
                Story.sceneResults[10]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[10]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[4] = Story.sceneResults[10];
            }
            debugValues[21] = String.valueOf(Story.sceneResults[10]);
        }
        if (cursor == 22 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[11] > 0) {
                Story.sceneResults[11]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[11]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[5] = Story.sceneResults[11];
            }
            debugValues[22] = String.valueOf(Story.sceneResults[11]);
        }
        if (cursor == 23 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[9] > 0) {
                Story.sceneResults[9]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[9]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[6] = Story.sceneResults[9];
            }
            debugValues[23] = String.valueOf(Story.sceneResults[9]);
        }
        if (cursor == 24 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[8] > 0) {
                Story.sceneResults[8]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[8]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[7] = Story.sceneResults[8];
            }
            debugValues[24] = String.valueOf(Story.sceneResults[8]);
        }
        if (cursor == 25 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[12] > 0) {
                Story.sceneResults[12]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[12]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[8] = Story.sceneResults[12];
            }
            debugValues[25] = String.valueOf(Story.sceneResults[12]);
        }
        if (cursor == 26 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[6] > 0) {
                Story.sceneResults[6]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[6]++;
            }
            if (SceneId == 7 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[6];
            }
            debugValues[26] = String.valueOf(Story.sceneResults[6]);
        }
        // Rows 28 to 33 do the same for scene 8: slots 13 to 17 go into meters 4 to 8, and slot 7
        // into meter 3.
        if (cursor == 28 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[13] > 0) {
                Story.sceneResults[13]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[13]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[4] = Story.sceneResults[13];
            }
            debugValues[28] = String.valueOf(Story.sceneResults[13]);
        }
        if (cursor == 29 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[14] > 0) {
                Story.sceneResults[14]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[14]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[5] = Story.sceneResults[14];
            }
            debugValues[29] = String.valueOf(Story.sceneResults[14]);
        }
        if (cursor == 30 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[15] > 0) {
                Story.sceneResults[15]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[15]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[6] = Story.sceneResults[15];
            }
            debugValues[30] = String.valueOf(Story.sceneResults[15]);
        }
        if (cursor == 31 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[16] > 0) {
                Story.sceneResults[16]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[16]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[7] = Story.sceneResults[16];
            }
            debugValues[31] = String.valueOf(Story.sceneResults[16]);
        }
        if (cursor == 32 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[17] > 0) {
                Story.sceneResults[17]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[17]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[8] = Story.sceneResults[17];
            }
            debugValues[32] = String.valueOf(Story.sceneResults[17]);
        }
        if (cursor == 33 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[7] > 0) {
                Story.sceneResults[7]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[7]++;
            }
            if (SceneId == 8 && debugValuesFilled) {
                Story.current.meters[3] = Story.sceneResults[7];
            }
            debugValues[33] = String.valueOf(Story.sceneResults[7]);
        }
        if (cursor == 34 || !debugValuesFilled) {
            if (Input.pressedKey == 2 && Story.sceneResults[7] > 0) {
                Story.sceneResults[7]--;
            } else if (Input.pressedKey == 4) {
                Story.sceneResults[7]++;
            }
            debugValues[33] = String.valueOf(Story.sceneResults[7]);
        }
        // From here on only the cursor row is recomputed.
        debugValuesFilled = true;
    }

    /**
     * Replaces the first ~GAMENAME~ and the first ~GAMEVERSION~ with the MIDlet-Name and
     * MIDlet-Version application properties, or with Undefined and 0.0.0 when they are missing.
     * Play ~GAMENAME~ with the name Foo becomes Play Foo, and any further occurrences stay as they
     * are.
     */
    public static String replaceTokens(String s) {
        int index;
        if ((index = s.indexOf("~GAMENAME~")) >= 0) {
            String value;
            if ((value = Instance.midlet.getAppProperty("MIDlet-Name")) == null) {
                value = "Undefined";
            }
            s = new StringBuffer().append(s.substring(0, index)).append(value)
                    .append(s.substring(index + "~GAMENAME~".length(), s.length())).toString();
        }
        int versionIndex;
        if ((versionIndex = s.indexOf("~GAMEVERSION~")) >= 0) {
            String value;
            if ((value = Instance.midlet.getAppProperty("MIDlet-Version")) == null) {
                value = "0.0.0";
            }
            s = new StringBuffer().append(s.substring(0, versionIndex)).append(value)
                    .append(s.substring(versionIndex + "~GAMEVERSION~".length(), s.length())).toString();
        }
        return s;
    }
}
