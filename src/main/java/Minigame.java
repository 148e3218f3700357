/*
 * Runs a swap-three tile minigame: the player swaps neighbouring tiles into runs, cleared cells
 * are refilled by tiles sliding in from an edge, and cleared tiles over the path uncover it for
 * the hero to walk, until the last screen or the clock ends the round. After construction,
 * loadStep is called until it returns 12; update then advances the state machine and paint draws
 * from the dirty flags it leaves. setState switches state and runs initState's entry setup. A
 * match flows through trySwap, collectChain and markChainTiles, then updateAnimation's stages,
 * then the hero's steps in states 18, 7 and 61.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile-board minigame. initState runs the entry setup for whatever value state currently holds.
 * The board holds 56 ints, 8 columns by 7 rows, indexed row * 8 + column. The low 4 bits are the
 * tile type, and types 13 and above never match.
 */
public final class Minigame {
    /**
     * Read only by invalidate. In phase 1 invalidate sets oneShotLayers, and several states then
     * clear it again or skip part of their flag setup. In phase 0, states 0, 31, 32 and 35 get
     * their panel bounds, fromCell or cursor flags there instead. The constructor starts it at 1.
     */
    public byte phase;
    /**
     * Number of the next loadStep step. Steps 0 to 11 exist, so the object is ready once loadStep
     * has returned 12. The constructor sets it to 0 only after the level data has been read.
     */
    public byte loadProgress;
    /**
     * Chooses which level file loadLevelData reads and makes the constructor store the level
     * number through loadLevel. It also sends the ending of states 62 and 64 to the high score
     * screen (68) instead of 63, and lets tallyScore enter the score in the high score table.
     */
    public boolean freePlay;
    /**
     * Chains cleared in the current turn. trySwap counts the one or two chains of the swap, and
     * each cascade scan in updateAnimation stage 3 adds its own. Stage 4 turns the total into a
     * gauge and score bonus and sets it back to 0.
     */
    private int chainCount;
    /**
     * Fourteen-slot work list of cell indexes, ended by -1. collectChain and queueCell fill it and
     * markChainTiles consumes it. hasMatchInRow overwrites it through collectChain while probing,
     * so nothing may search for moves between collecting a chain and marking it. startClosing
     * reuses slots 0 to 4 as the edges and end size of the closing triangles.
     */
    private int[] candidateCells;
    /**
     * Shared counter whose meaning depends on the state. In state 7 it is the hero's slide offset,
     * from 20 down to 0 pixels. In state 60 it is the scroll position, from screenHeight down to
     * -boardBottom. In states 62 and 64 it is the leg length of the closing triangles, from 0 up
     * to screenHeight * 2. buildPath also uses it as its run counter and leaves it nonzero.
     */
    private int animTimer;
    /**
     * Vertical offset of the hero during the scroll of state 60. startScroll sets it to
     * screenHeight - 120, update recomputes it from animTimer each frame, and it goes back to 0
     * when the scroll ends. State 68 hands it to the high score dialog as scrollTop.
     */
    private int scrollOffset;
    /**
     * Pixels moved within the current one-cell step of the sliding tiles, 0 to 19. updateAnimation
     * stage 1 adds to it each call. On reaching 20 it lowers every moving tile's distance by one
     * and starts again from 0. paintTiles subtracts it from distance × 20.
     */
    private int fallOffset;
    /**
     * Set by applyFlagBits when any cell carries the cleared flag 0x1000 in bits 12 to 15. Without
     * it updateAnimation skips the slide stage.
     */
    private boolean cellsCleared;
    /**
     * Per cleared cell in applyFlagBits, one entry for each step of stepsVerticalFirst (+8, -8,
     * +1, -1). An entry stays true while no hero or path tile (type 13 or more) lies between the
     * cell and the board edge that way.
     */
    private boolean[] directionOpen;
    /**
     * Scan limits whose slot order follows the step table in use. collectChain pairs them with
     * stepsHorizontalFirst as inclusive limits: [0] the row's last cell, [1] its first, [2] 55 and
     * [3] 0. applyFlagBits pairs them with stepsVerticalFirst as exclusive limits: [0] 56, [1] -1,
     * [2] one past the row and [3] one before it.
     */
    private int[] bounds;
    /**
     * Set when the cursor leaves fromCell. paint then redraws fromCell and its two side neighbours
     * inside the cursor's footprint, wiping the old cursor without repainting the whole board.
     */
    private boolean boardDirty;
    private boolean pickCursorVisible;
    private boolean cursorVisible;
    /**
     * These flags tell paint which layers to draw this frame. backgroundDirty draws the
     * checkerboard, tilesDirty the board tiles and gaugeDirty the star gauge. groundDirty draws
     * the strip above the board and the black bottom bar, and screenDirty a black fill first.
     * setState sets all five, and oneShotLayers clears them after one paint.
     */
    private boolean backgroundDirty;
    private boolean tilesDirty;
    private boolean gaugeDirty;
    /**
     * Makes paint draw tutorialBoard instead of the live board. setState and invalidate clear it,
     * and the tutorial states set it again.
     */
    private boolean tutorialBoardVisible;
    private boolean dialogVisible;
    private boolean groundDirty;
    /**
     * While set, paint stops stepping frameCounter and draws the black corner triangles whose
     * geometry sits in candidateCells. startClosing sets it.
     */
    private boolean closingTransition;
    private boolean screenDirty;
    /**
     * Arrow flags for drawCursor, set per state by initState, invalidate and paintTutorialBoard.
     * Down is the +8 step, drawn above the cell because higher rows sit higher on screen. Up is
     * -8. Right is +1, drawn to the cell's left because columns are mirrored, and left is -1.
     */
    private boolean canMoveDown;
    private boolean canMoveUp;
    private boolean canMoveRight;
    private boolean canMoveLeft;
    /**
     * Power-ups earned by the last swap: a chain of 4 gives reelPending and one of 5 or more gives
     * bulbPending. trySwap clears both before setting one. State 1's setup places them through
     * spawnTile and then clears them.
     */
    private boolean reelPending;
    private boolean bulbPending;
    /**
     * When true at the end of paint, the layer flags are cleared, so those layers are drawn once.
     * initState sets it true on entry. The animated states (2, 7, 17, 20 and most tutorial states)
     * clear it, which leaves their layer flags set so the layers repaint every frame.
     */
    private boolean oneShotLayers;
    /**
     * Draws the clock pie. setState sets it, and the message states 0, 67, 68 and 72 clear it.
     */
    private boolean timerVisible;
    /**
     * Star bonus bar. It is 0 before the gauge fills and becomes 100 when advanceProgress or
     * updateAnimation fill the gauge. State 41 counts it down and pins it at -1 once drained.
     * paintProgress draws a bar bonusLevel pixels wide while it is positive, and paintBottomBar
     * runs only once it is negative with starGauge at 100.
     */
    private int bonusLevel;
    /**
     * -1 means no starGauge is held for state 59 to restore.
     */
    private int savedStarGauge;
    /**
     * The three panels are created in loadStep step 0. dialog holds message text, menu items and
     * the debug menu. statusPanel holds a prompt placed under it. menuPanel is drawn only in state
     * 67.
     */
    public Menu dialog;
    public Menu menuPanel;
    public Menu statusPanel;
    /**
     * Stage of the board rules that updateAnimation runs during state 17. Stage 0 gives cleared
     * cells a slide direction, 1 moves the sliding tiles, 3 scans for cascades and 4 scores the
     * turn's chains. There is no stage 2.
     */
    private byte animState;
    public byte state;
    /**
     * State to come back to after a lesson or message. The exits of states 40, 50, 51 and the
     * plain-break exit pass it to setState, and state 59 passes it too. trySwap stores 17 here,
     * and state 1's setup stores itself before diverting to 41.
     */
    public byte previousState;
    public boolean roundWon;
    /**
     * Tile images indexed by plain type 1 to 5. Slots 0 and 6 stay null, which is why release
     * checks for null.
     */
    private Asset[] sprites;
    /**
     * Picture drawn above the board on the last screen. loadStep step 7 and reset choose it
     * through resourceIds[difficultyParams[10]].
     */
    private Asset levelImage;
    private Asset iconImages;
    private Asset bannerSprite;
    private Asset backgroundSprite;
    private Asset cursorImage;
    private Asset gridImage;
    private Asset barSprite;
    /**
     * The two ARGB colours of the checkerboard, read from the level record. Entry [0] goes to
     * cells whose row plus column is even.
     */
    private int[] checkerColors;
    private int dialogOuterColor;
    private int dialogInnerColor;
    /**
     * Set to screenWidth - 30, so a panel placed at x 15 leaves 15 pixels on either side.
     */
    public static final int panelWidth;
    /**
     * Extra height added below the dialog boxes in paintDialog. setState sets 20 for every state
     * except 67, and states 0 and 72 set 0.
     */
    private int dialogPadding;
    /**
     * menuBarHeight and bottomBarWidth come from barSprite's size in loadStep step 2. halfWidth
     * and halfHeight are half the cursor image's size, from step 3.
     */
    private int menuBarHeight;
    private int bottomBarWidth;
    private int halfWidth;
    private int halfHeight;
    /**
     * Height of the black strip at the bottom of the screen, screenHeight - 180. For a 208-pixel
     * screen that is 28.
     */
    private static final int bottomBarHeight;
    /**
     * Left edge of the board, (screenWidth - 160) / 2 + 1, because the shift binds after the
     * subtraction. A 176-pixel-wide screen gives 9.
     */
    private static final int boardOffsetX;

    private static final int cellSize = 20;
    private static final int boardColumns = 8;
    private static final int boardVisibleRows = 7;
    private static final int boardBufferRows = 2;
    /**
     * Equals 9. paintTutorialBoard starts its row loop here and skips every row past 6.
     */
    private static final int boardTotalRows = boardVisibleRows + boardBufferRows;
    private static final int boardWidth = boardColumns * cellSize;
    private static final int playfieldY = 40;
    private static final int halfCell = 10;

    private static final int COL_BACKGROUND = 0x00FF00; // green

    /**
     * Result of the last search for a possible swap. State 70 repeats its reshuffle until this is
     * true.
     */
    private boolean moveFound;
    private boolean hintVisible;
    /**
     * The two hint fields swap roles. hasMatchInRow leaves hintDirection as the larger cell of the
     * found pair, and hintCell as 1 for a pair 8 apart or 0 for side by side. findMove then swaps
     * them, so paintHover reads hintCell as the cell and hintDirection as the orientation. -1 in
     * both means no hint.
     */
    private byte hintDirection;
    private byte hintCell;
    /**
     * In states 1 and 6 it counts milliseconds without a match, and past 8000 the hint appears. In
     * state 70 it counts how many cells of the new board paint has revealed.
     */
    private int blinkCounter;
    /**
     * Milliseconds the cleared tiles have animated in state 17. At 300 the board rules start.
     */
    private int matchTimer;
    /**
     * Seconds of play left. update counts it down once a second, and reaching 0 leads to state 72.
     */
    int timeLeft;
    private int scrollStep;
    /**
     * Runs from 0 to 7 through tickFrameCounter. Its parity blinks the cursor and the hint, and
     * its value bobs arrows and the bottom bar by up to 7 pixels.
     */
    private int frameCounter;
    private int animCounter;
    private int clockMillis;
    /**
     * Starts at 1 and is raised by startScroll. When it equals difficultyParams[3] the screen is
     * the last one: it shows levelImage, and reaching the top row there wins.
     */
    private byte screenNumber;
    /**
     * Cell of the hero tile, type 13. Each round and each scroll starts it in row 0. It starts at
     * cell 3 when both path limits are 7, and otherwise at RandomUtil.range(0, 7).
     */
    private int heroCell;
    /**
     * Cell the hero left on its last step, so heroCell - lastMoveIndex is that step. Start values
     * make it heroCell - 8, which reads as a +8 step.
     */
    private int lastMoveIndex;
    /**
     * Star gauge, 0 to 100. Only the value 100 lets the left soft key start the star trick (state
     * 20).
     */
    private int starGauge;
    /**
     * Points earned but not yet banked. States 18 and 7 move them into score before each hero
     * step, and tallyScore adds what is left.
     */
    private int pendingPoints;
    public int score;
    private byte clickCount;
    private boolean infiniteStar;
    private boolean noStarTrick;
    private boolean testMode;
    /**
     * Overloaded lesson marker. advanceProgress and updateAnimation set -1 when the gauge first
     * fills while save bit 1 is clear. State 1's setup turns -1 into 0 as it diverts to 41. The
     * lesson states compare it with 0 and 29 to pick their next state and their right key icon.
     */
    public byte returnState;
    /**
     * Hero animation saved by states 31, 41 and 42 before they switch the hero to animation 0.
     * States 38 and 49 resume it.
     */
    private int savedHeroAnimation;
    /**
     * For each cell, its position along the hero's path, from 1 upward, or 0 off the path, as
     * written by buildPath. shapeCodes has 28 entries, so path numbers must stay at or below 27,
     * the ceiling the debug menu keeps on the path limits. During state 60 startScroll reuses the
     * array to hold the board just left.
     */
    int[] cellHistory;
    /**
     * Previous cursor cell, redrawn to erase the cursor when boardDirty is set. In state 6 it
     * becomes the swap partner, and spawnTile tries it as the second place for a power-up.
     */
    private int fromCell;
    /**
     * Selected cell, 0 to 55 in play. State 35 reuses it as a pixel countdown, and state 1's setup
     * puts any value outside the board back on heroCell.
     */
    int cursorCell;
    /**
     * The chain tables are indexed by chain count minus 2 (2 to 5 chains), and the clear tables by
     * run size minus 3. clearGaugeSteps has three entries, so runs of 5 and more share its last
     * one. The debug menu edits all four tables in place.
     */
    private static final byte[] chainGaugeSteps;
    private static final byte[] clearGaugeSteps;
    private static final byte[] chainScores;
    private static final byte[] clearScores;
    /**
     * screenWidth / 8. It is the clock sprite's x, and doubled it places the arrow in state 37.
     */
    private static final int cellWidth;
    /**
     * Top of the star gauge bar: the middle of the bottom strip less 10. On a 208-pixel screen
     * that is 208 - 14 - 10 = 184.
     */
    private static final int barY;
    private static final int bottomY;
    /**
     * Debug option that draws the last three digits of elapsedSeconds at the top right in paint
     * and paintScroll.
     */
    private boolean chronoEnabled;
    private int elapsedSeconds;
    private byte initialDirection;
    /**
     * stepsVerticalFirst lists the steps +8, -8, +1, -1 and stepsHorizontalFirst lists +1, -1, +8,
     * -8. Every per-direction array (directionOpen, bounds, flagMasks, flagBits) is indexed in the
     * order of the table it is used with.
     */
    private static final byte[] stepsVerticalFirst;
    private static final byte[] stepsHorizontalFirst;
    private static final byte[] neighbourOffsets;
    /**
     * Indexed like stepsHorizontalFirst in resolveFlags. Entry dir is the code that applyFlagBits
     * writes for the step -stepsHorizontalFirst[dir]: 0x4000 for -1, 0x3000 for +1, 0x5000 for -8
     * and 0x8000 for +8.
     */
    private static final int[] flagMasks;
    /**
     * One int per cell. Bits 0-3 hold the type: 0 empty, 1-5 plain tiles, 7 flash bulb, 11 film
     * reel, 13 hero, 14 path. Bits 4-7 hold 0xe while a cleared path cell is uncovering. Bits
     * 12-15 hold a flag, 0x1000 for cleared and higher codes for a slide direction. Bits 20-23
     * hold the cells still to slide.
     */
    int[] board;
    private int[] tutorialBoard;
    /**
     * The same four codes as flagMasks, indexed like stepsVerticalFirst for applyFlagBits: +8 maps
     * to 0x8000, -8 to 0x5000, +1 to 0x3000 and -1 to 0x4000. paintTiles turns each code back into
     * a drawing offset.
     */
    private static final int[] flagBits;
    private int flashBulbPoints;
    private int timeReelSeconds;
    private int stageToLoad;
    /**
     * Maps each path number, index 1 to 27, to the one of six animations that draws that path
     * cell. updateShape sets it from the cell's path neighbours, and each new board resets entries
     * 1 to 27 to 1.
     */
    private short[] shapeCodes;
    /**
     * Six sprites built from one resource, entry i set to animation i. A shape code therefore
     * chooses both the entry and the animation.
     */
    private AnimatedSprite[] animations;
    private AnimatedSprite clockSprite;
    private AnimatedSprite exitAnim;
    private AnimatedSprite starTrickSprite;
    /**
     * Entry 0 is the hero. Entries 1 to 5 are indexed by tile type, and drawTile plays them over
     * cells flagged as cleared (0x1000).
     */
    private AnimatedSprite[] tileAnimations;
    /**
     * Level images, chosen by difficultyParams[10], which must therefore lie between 0 and 6.
     */
    private static final short[] resourceIds;
    /**
     * Level settings filled by loadLevelData. [2] is the maximum time, [3] the screen count, [4]
     * and [5] the path length limits and [6] how many tile types are dealt. [9] is the number
     * shown in the intro and stays 0 outside free play. [10] is the level image index. [0], [7]
     * and [8] start as constants, and [1] comes from record byte 23.
     */
    private int[] difficultyParams;
    /**
     * Equals 60 - (bottomBarHeight + 40), which is 200 - screenHeight, for example -8 on a
     * 208-pixel screen. The scroll of state 60 ends once animTimer is no longer above
     * -boardBottom.
     */
    private final int boardBottom;
    public BoardWalker lineWalker;

    // Walks the 8x7 board cell by cell in one of the four directions (-8, -1, 1, 8).
    public final class BoardWalker {
        /**
         * Starts as 8, and the initializer below then places the walker at cell 0.
         */
        public int direction = 8;
        public int col;
        public int row;
        private int savedCol;
        private int savedRow;

        {
            this.reset();
        }

        /**
         * Turns the walker's column and row into a board index.
         */
        public final int index() {
            return this.row * boardColumns + this.col;
        }

        /**
         * Also moves the walker to the first cell of its first line. Lines are columns for ±8 and
         * rows for ±1. resolveFlags calls this before each pass.
         */
        public final void setDirection(int direction) {
            this.direction = direction;
            this.reset();
        }

        // Returns 0 for a plain step, -2 when the walk wrapped to the next line and -1 at the end.
        public final int step() {
            // A walk never runs from one line into the next: at a line's end it jumps to the start
            // of the next line. For direction 8 at col 3 row 6, it moves to col 4 row 0 and
            // returns -2. At col 7 row 6 it stays put and returns -1.
            switch(this.direction) {
                case -8:
                    if (this.row == 0) {
                        if (this.col == 7) {
                            return -1;
                        }

                        this.row = 6;
                        ++this.col;
                        return -2;
                    }

                    --this.row;
                    return 0;
                case -1:
                    if (this.col == 0) {
                        if (this.row == 6) {
                            return -1;
                        }

                        this.col = 7;
                        ++this.row;
                        return -2;
                    }

                    --this.col;
                    return 0;
                case 1:
                    if (this.col == 7) {
                        if (this.row == 6) {
                            return -1;
                        }

                        this.col = 0;
                        ++this.row;
                        return -2;
                    }

                    ++this.col;
                    return 0;
                case 8:
                    if (this.row == 6) {
                        if (this.col == 7) {
                            return -1;
                        }

                        this.row = 0;
                        ++this.col;
                        return -2;
                    }

                    ++this.row;
                    return 0;
                default:
                    return 0;
            }
        }

        /**
         * Holds one position, so resolveFlags can scan ahead along a line and come back. A second
         * save overwrites the first.
         */
        public final void save() {
            this.savedCol = this.col;
            this.savedRow = this.row;
        }

        public final void restore() {
            this.col = this.savedCol;
            this.row = this.savedRow;
        }

        /**
         * First cell of a walk. -8 starts at the top of column 0 (row 6), -1 at the far end of row
         * 0 (col 7), and +1 and +8 at cell 0. Any other direction leaves the position as it is.
         */
        private void reset() {
            switch(this.direction) {
                case -8:
                    this.col = 0;
                    this.row = 6;
                    break;
                case -1:
                    this.col = 7;
                    this.row = 0;
                    break;
                case 1:
                    this.col = 0;
                    this.row = 0;
                    break;
                case 8:
                    this.col = 0;
                    this.row = 0;
                    break;
                default:
                    return;
            }
        }
    }

    // Tests the cell against the board edge on the side of the given step.
    private static boolean atEdge(int cell, byte direction) {
        // Diagonal steps test both axes: -9 needs column and row above 0, and +9 needs column
        // below 7 and row below 6. Any value outside the eight steps throws, so callers pass only
        // entries of stepsVerticalFirst or neighbourOffsets.
        switch(direction) {
            case -9:
                return column(cell) <= 0 || row(cell) <= 0;
            case -8:
                return row(cell) <= 0;
            case -7:
                return columnFromRight(cell) <= 0 || row(cell) <= 0;
            case -1:
                return column(cell) <= 0;
            case 1:
                return columnFromRight(cell) <= 0;
            case 7:
                return column(cell) <= 0 || rowFromBottom(cell) <= 0;
            case 8:
                return rowFromBottom(cell) <= 0;
            case 9:
                return columnFromRight(cell) <= 0 || rowFromBottom(cell) <= 0;
            default:
                throw new RuntimeException("Impossible Edge");
        }
    }

    /**
     * True for type 0 whatever flag bits lie above it, so a cleared cell that applyFlagBits has
     * emptied still counts.
     */
    private static final boolean isEmptyTile(int tile) {
        return (tile & 15) == 0;
    }

    /**
     * Types 1 to 5, the only tiles that can be swapped, matched or queued for clearing. Bits above
     * bit 3 are ignored.
     */
    private static final boolean isPlainTile(int tile) {
        return (tile & 15) > 0 && (tile & 15) <= 5;
    }

    private static final boolean isPlainOrEmpty(int tile) {
        return (tile & 15) <= 5;
    }

    /**
     * The flash bulb (7) and the film reel (11). They never start a chain, and the slide passes
     * step over them.
     */
    private static final boolean isPowerUp(int tile) {
        return (tile & 15) == 7 || (tile & 15) == 11;
    }

    /**
     * Counts the hero (13), a path cell (14) and a path cell still uncovering (0xe in bits 4-7).
     * updateShape and markChainTiles treat all three as parts of the path.
     */
    private static final boolean isPathTile(int tile) {
        return (tile & 15) == 13 || (tile & 15) == 14 || (tile & 240) == 224;
    }

    /**
     * Only reads level data. loadStep must then run steps 0 to 11 before update or paint, because
     * board, sprites, panels and animations are created there.
     */
    public Minigame(int level, boolean freePlay) {
        this.phase = 1;
        this.chainCount = 0;
        this.animTimer = 0;
        this.scrollOffset = 0;
        this.boardDirty = false;
        this.pickCursorVisible = false;
        this.cursorVisible = false;
        this.backgroundDirty = false;
        this.tilesDirty = false;
        this.gaugeDirty = false;
        this.tutorialBoardVisible = false;
        this.dialogVisible = false;
        this.groundDirty = false;
        this.closingTransition = false;
        this.screenDirty = false;
        this.canMoveDown = false;
        this.canMoveUp = false;
        this.canMoveRight = false;
        this.canMoveLeft = false;
        this.reelPending = false;
        this.bulbPending = false;
        this.oneShotLayers = false;
        this.timerVisible = true;
        this.savedStarGauge = -1;
        this.roundWon = false;
        this.dialogPadding = 20;
        this.moveFound = false;
        this.hintVisible = false;
        this.hintDirection = -1;
        this.hintCell = -1;
        this.blinkCounter = 0;
        this.matchTimer = 0;
        this.animCounter = 0;
        this.clockMillis = 0;
        this.infiniteStar = false;
        this.noStarTrick = false;
        this.testMode = false;
        this.chronoEnabled = false;
        this.elapsedSeconds = 0;
        this.initialDirection = 2;
        this.flashBulbPoints = 35;
        this.timeReelSeconds = 6;
        this.stageToLoad = 1;
        // With bottomBarHeight = screenHeight - 180 this works out to 200 - screenHeight.
        this.boardBottom = 60 - (bottomBarHeight + 40);
        this.lineWalker = new BoardWalker();
        this.freePlay = freePlay;
        this.loadLevelData(level);
        // Level data is read once above. With freePlay it is read again through loadLevel,
        // which also falls back to level 0 and stores the level number. Images and sprites come
        // later, one step per loadStep call, starting from loadProgress 0.
        if (this.freePlay) {
            this.loadLevel(level);
        }

        this.loadProgress = 0;
    }

    /**
     * Searches the level file for the record of level and copies its settings. It returns whether
     * one was found. Calling it again reuses difficultyParams.
     */
    private boolean loadLevelData(int level) {
        if (this.difficultyParams == null) {
            this.difficultyParams = new int[11];
        }

        DataStream reader;
        // freePlay selects which of the two level files is read.
        if (this.freePlay) {
            reader = new DataStream("rcup.b");
        } else {
            reader = new DataStream("rc.b");
        }

        boolean found = false;
        int offset = 0;

        // If no record matches, found stays false and difficultyParams keeps its earlier values.
        // loadLevel answers that by loading level 0.
        while(!found && offset < reader.length()) {
            byte recordLength = reader.readByte();
            offset = reader.position - reader.start;
            // The record array starts after the length byte and omits it, so record[0] is the
            // level number that is compared.
            byte[] record = reader.readBytes(offset, recordLength - 1);
            reader.seek(offset + recordLength);
            if (level == record[0]) {
                found = true;
                // Four bytes per colour, most significant first. Each byte is masked to 0-255 so
                // the sign of a Java byte does not spill into the higher bits.
                this.dialogOuterColor = (record[15] & 255) << 24 | (record[16] & 255) << 16 | (record[17] & 255) << 8 | record[18] & 255;
                this.dialogInnerColor = (record[19] & 255) << 24 | (record[20] & 255) << 16 | (record[21] & 255) << 8 | record[22] & 255;
                this.heroCell = record[24];
                // byte 28 holds the length of a variable-sized block; the last three values follow it
                int tail = 28 + record[28] + 1;
                this.difficultyParams[0] = 0;
                this.difficultyParams[1] = record[23];
                this.difficultyParams[2] = (record[2] & 255) << 24 | (record[3] & 255) << 16 | (record[4] & 255) << 8 | record[5] & 255;
                // Single bytes are stored signed, so values above 127 read as negative. State 60
                // tests difficultyParams[3] < 0.
                this.difficultyParams[3] = record[6];
                // For example, if byte 28 is 3, the block takes bytes 29 to 31, and the minimum,
                // maximum and image index sit at 32, 33 and 34.
                this.difficultyParams[4] = record[tail];
                this.difficultyParams[5] = record[tail + 1];
                this.difficultyParams[6] = record[27];
                this.difficultyParams[7] = 0;
                this.difficultyParams[8] = 1;
                this.difficultyParams[9] = 0;
                this.difficultyParams[10] = record[tail + 2];
                this.checkerColors = new int[]{(record[7] & 255) << 24 | (record[8] & 255) << 16 | (record[9] & 255) << 8 | record[10] & 255, (record[11] & 255) << 24 | (record[12] & 255) << 16 | (record[13] & 255) << 8 | record[14] & 255};
            } else {
                // recordLength counts its own length byte. A record of length 30 read at offset 1
                // ends at byte 29, and the next length byte sits at 30, which is offset +
                // recordLength - 1.
                offset += recordLength;
                reader.seek(offset - 1);
            }
        }

        return found;
    }

    /**
     * Draws one cell of tiles at its mirrored screen position, with column 0 at the right and row
     * 0 at the bottom. The array is board, or in paintScroll also cellHistory. offsetY shifts
     * sprites for sliding and scrolling, and offsetX shifts plain tiles and the sliding hero.
     * clearBackground first repaints the checker square, and drawCovered also draws bare path
     * cells (14). Any failure is caught and logged with the whole array, so the frame carries on.
     */
    private void drawTile(int[] tiles, int cell, int offsetX, int offsetY, boolean clearBackground, boolean drawCovered) {
        try {
            // A negative cell value is rejected as well as an index outside 0 to 55.
            if (cell >= 56 || cell <= -1 || tiles[cell] < 0) {
                throw new RuntimeException("Invalid tile position");
            }

            int tileX = boardOffsetX + cellSize * columnFromRight(cell);
            int tileY = playfieldY + cellSize * rowFromBottom(cell);
            if (clearBackground) {
                Graphics graphics = Renderer.getGraphics();
                if ((column(cell) + row(cell)) % 2 == 0) {
                    graphics.setColor(this.checkerColors[0]);
                } else {
                    graphics.setColor(this.checkerColors[1]);
                }

                graphics.fillRect(tileX, tileY, cellSize, cellSize);
            }

            // Only when bits 12..15 equal exactly 1 is the tile an overlay. Its low four bits pick
            // one of the six tileAnimations entries, 0 draws nothing, and none of the kind drawing
            // below runs.
            if ((tiles[cell] & 0xf000) == 4096) {
                if ((tiles[cell] & 15) != 0) {
                    this.tileAnimations[tiles[cell] & 15].draw(tileX + 10, tileY + offsetY, false, false);
                }

                return;
            }

            switch(tiles[cell] & 15) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Plain tiles are drawn from 10 pixels above the cell, so they overlap the row
                    // above on screen. The board loops therefore draw row 6, the top, first and
                    // row 0 last.
                    Renderer.drawImage(this.sprites[tiles[cell] & 15], offsetX + tileX, offsetY + tileY - 10);
                    break;
                case 7:
                    Renderer.drawRegion(this.iconImages, 0, 0, 17, 25, 0, tileX, offsetY + tileY - 10);
                    break;
                case 11:
                    Renderer.drawRegion(this.iconImages, 17, 0, 11, 20, 0, tileX, offsetY + tileY);
                    // The film reel is the same 11-pixel-wide region drawn twice side by side, the
                    // second copy with transform 2.
                    Renderer.drawRegion(this.iconImages, 17, 0, 11, 20, 2, tileX + 11, offsetY + tileY);
                    break;
                case 13:
                    // The hero cell first draws the path piece stored for its path number, then
                    // the hero on top of it.
                    this.animations[this.shapeCodes[this.cellHistory[cell]]].draw(10 + boardOffsetX + 20 * columnFromRight(cell), 50 + 20 * rowFromBottom(cell), false, false);
                    switch(this.state) {
                        case 7:
                            int shiftX = 0;
                            int shiftY = 0;
                            // After a +1 step, which is drawn 20 pixels to the left, shiftX =
                            // animTimer pushes the hero back right toward the cell it left. It
                            // reaches its own cell as animTimer falls to 0. A +8 step shifts it
                            // down on screen in the same way.
                            switch(this.heroCell - this.lastMoveIndex) {
                                case -8:
                                    shiftY = -this.animTimer;
                                    break;
                                case -1:
                                    shiftX = -this.animTimer;
                                    break;
                                case 1:
                                    shiftX = this.animTimer;
                                    break;
                                case 8:
                                    shiftY = this.animTimer;
                                    break;
                                default:
                                    break;
                            }

                            this.tileAnimations[0].draw(shiftX + tileX + 10 + offsetX, shiftY + tileY + 10 + offsetY - 4, false, false);
                            break;
                        case 20:
                            this.starTrickSprite.draw(tileX + 10, tileY + offsetY + 10 - 4, false, false);
                            break;
                        default:
                            this.tileAnimations[0].draw(tileX + 10, tileY + 10 + offsetY - 4, false, false);
                    }
                    break;
                case 14:
                    if (drawCovered) {
                        this.animations[this.shapeCodes[this.cellHistory[cell]]].draw(10 + boardOffsetX + 20 * columnFromRight(cell), 50 + 20 * rowFromBottom(cell), false, false);
                    }
                    return;
                default:
                    return;
            }
        } catch (Exception exception) {
            System.out.println("-----CRASH IN RC drawTile-----");
            System.out.println("tilepos    " + cell);

            for(int i = 0; i < 56; ++i) {
                if (i % 8 == 0 && i != 0) {
                    System.out.println("|" + tiles[i]);
                } else {
                    System.out.print("|" + tiles[i]);
                }
            }

            System.out.println("-------------------");
        }

    }

    /**
     * Needs every loading step of loadStep to have run first. Slots 0 and 6 of sprites are
     * never filled, hence the null check.
     */
    public final void release() {
        ResourceLoader.release(this.backgroundSprite.id);
        ResourceLoader.release(this.iconImages.id);
        this.menuPanel = null;
        this.dialog = null;
        this.statusPanel = null;
        ResourceLoader.release(this.cursorImage.id);
        ResourceLoader.release(this.gridImage.id);
        ResourceLoader.release(this.barSprite.id);
        ResourceLoader.release(this.bannerSprite.id);

        int i;
        for(i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
                ResourceLoader.release(this.sprites[i].id);
            }
        }

        for(i = 0; i < this.tileAnimations.length; ++i) {
            this.tileAnimations[i].dispose();
        }

        for(i = 0; i < this.animations.length; ++i) {
            this.animations[i].dispose();
        }

        this.clockSprite.dispose();
        this.exitAnim.dispose();
        ResourceLoader.release(this.levelImage.id);
        this.levelImage = null;
        this.starTrickSprite.dispose();
        this.starTrickSprite = null;
        // board and cellHistory are dropped, so loadStep has to run again before another round can
        // be played.
        this.sprites = null;
        this.candidateCells = null;
        this.board = null;
        this.cellHistory = null;
    }

    /**
     * Falls back to level 0 when level has no record. It stores the level number plus one in
     * difficultyParams[9], the number the intro of state 0 shows, so the fallback shows 1.
     */
    private void loadLevel(int level) {
        if (!this.loadLevelData(level)) {
            level = 0;
            this.loadLevelData(0);
        }

        this.difficultyParams[9] = level + 1;
    }

    // Runs one loading step per call and returns the number of the next step.
    public final byte loadStep() {
        // The order of steps matters. Step 8 needs board from step 4 and difficultyParams. Step 9
        // needs the sprites of step 6. Step 11 enters state 0, whose setup uses the panels from
        // step 0 and tileAnimations.
        switch(this.loadProgress) {
            case 0:
                this.directionOpen = new boolean[4];
                this.bounds = new int[4];
                if (this.candidateCells == null) {
                    this.candidateCells = new int[14];
                }

                this.menuPanel = new Menu((byte)0, 15, 45, panelWidth >> 1, 80);
                this.roundWon = false;
                this.bonusLevel = 0;
                this.dialog = new Menu((byte)0, 15, 45, panelWidth, Input.screenHeight);
                // statusPanel sits one text line below the dialog, at the same x and width, and is
                // three lines tall.
                this.statusPanel = new Menu((byte)2, this.dialog.left, this.dialog.top + this.dialog.height + Renderer.lineHeight(), panelWidth, Renderer.lineHeight() * 3);
                ResourceLoader.prepare();
                break;
            case 1:
                this.backgroundSprite = ResourceLoader.load((short)1036, 1);
                break;
            case 2:
                this.barSprite = ResourceLoader.load((short)1042, 1);
                this.menuBarHeight = ((Image)this.barSprite.data).getHeight();
                this.bottomBarWidth = ((Image)this.barSprite.data).getWidth();
                this.iconImages = ResourceLoader.load((short)1035, 1);
                break;
            case 3:
                this.cursorImage = ResourceLoader.loadPacked(68818950, 1);
                this.halfWidth = ((Image)this.cursorImage.data).getWidth() >> 1;
                this.halfHeight = ((Image)this.cursorImage.data).getHeight() >> 1;
                this.gridImage = ResourceLoader.loadPacked(68884486, 1);
                // drawCursor draws cursorImage and gridImage in turn through the same halfWidth
                // and halfHeight regions, so both images must have equal halves.
                if (this.halfWidth != ((Image)this.gridImage.data).getWidth() >> 1) {
                    throw new RuntimeException("mismatch in image width");
                }

                if (this.halfHeight != ((Image)this.gridImage.data).getHeight() >> 1) {
                    throw new RuntimeException("mismatch in image height");
                }
                break;
            case 4:
                this.starTrickSprite = new AnimatedSprite((short)1054);
                this.starTrickSprite.setAnimation(0, false, false);
                this.board = new int[56];
                this.cellHistory = new int[56];
                break;
            case 5:
                this.bannerSprite = ResourceLoader.load((short)1034, 1);
                break;
            case 6:
                this.clockSprite = new AnimatedSprite((short)1055);
                this.exitAnim = new AnimatedSprite((short)1056);
                this.exitAnim.visible = false;
                this.tileAnimations = new AnimatedSprite[6];
                this.tileAnimations[0] = new AnimatedSprite((short)1053);
                this.tileAnimations[1] = new AnimatedSprite((short)1059);
                this.tileAnimations[5] = new AnimatedSprite((short)1058);
                this.tileAnimations[2] = new AnimatedSprite((short)1061);
                this.tileAnimations[3] = new AnimatedSprite((short)1057);
                this.tileAnimations[4] = new AnimatedSprite((short)1060);
                this.animations = new AnimatedSprite[6];
                // One entry per path number. Index 0 is never a path number, and 27 is the longest
                // path the limits allow.
                this.shapeCodes = new short[28];

                for(int i = 0; i < 6; ++i) {
                    this.animations[i] = new AnimatedSprite((short)1052);
                    this.animations[i].setAnimation(i, true, true);
                }

                this.sprites = new Asset[7];
                this.sprites[1] = ResourceLoader.load((short)1039, 1);
                this.sprites[5] = ResourceLoader.load((short)1038, 1);
                this.sprites[2] = ResourceLoader.load((short)1041, 1);
                this.sprites[3] = ResourceLoader.load((short)1037, 1);
                this.sprites[4] = ResourceLoader.load((short)1040, 1);
                break;
            case 7:
                this.returnState = 0;
                this.levelImage = ResourceLoader.load(resourceIds[this.difficultyParams[10]], 1);
                this.pendingPoints = 0;
                this.fromCell = 0;
                this.cursorCell = 0;
                this.screenNumber = 1;
                break;
            case 8:
                this.randomizeBoard();
                this.stageToLoad = 2;
                if (this.difficultyParams[4] == 7 && this.difficultyParams[5] == 7) {
                    this.heroCell = 3;
                } else {
                    this.heroCell = RandomUtil.range(0, 7);
                }

                // buildPath gives heroCell path number 1, and tryMoveAdjacent follows the numbers
                // one by one from there.
                this.board[this.heroCell] = 13;

                // repeat until the value for the start cell lies within the level's limits
                for(int pathLength = this.buildPath(this.heroCell); pathLength < this.difficultyParams[4] || pathLength > this.difficultyParams[5]; pathLength = this.buildPath(this.heroCell)) {
                }
                break;
            case 9:
                // heroCell - 8 makes the first turn of applyFlagBits treat the hero as having just
                // made a +8 step.
                this.lastMoveIndex = this.heroCell - 8;
                this.starGauge = 0;
                this.timeLeft = this.difficultyParams[2];
                this.scrollStep = 0;
                this.clockMillis = 0;
                this.animCounter = 0;
                this.frameCounter = 0;
                this.clockSprite.setAnimation(1, true, true);
                this.exitAnim.setAnimation(0, true, true);
                this.clockSprite.reset();
                this.tileAnimations[0].setAnimation(0, true, true);
                break;
            case 10:
                this.tileAnimations[1].setAnimation(0, false, true);
                this.tileAnimations[5].setAnimation(0, false, true);
                this.tileAnimations[2].setAnimation(0, false, true);
                this.tileAnimations[3].setAnimation(0, false, true);
                this.tileAnimations[4].setAnimation(0, false, true);
                this.clickCount = 0;
                break;
            case 11:
                this.score = 0;

                // Entry 0 is skipped because path numbers start at 1. Shape 1 is the piece
                // updateShape gives a cell with path neighbours 8 apart.
                for(int i = 1; i < 28; ++i) {
                    this.shapeCodes[i] = 1;
                }

                this.setState((byte)0);
                this.oneShotLayers = false;
                this.moveFound = false;
                this.hintVisible = false;
                this.hintDirection = -1;
                this.hintCell = -1;
                this.matchTimer = 0;
                this.blinkCounter = 0;
                this.fromCell = this.heroCell;
                this.cursorCell = this.heroCell;
        }

        // After step 11 this returns 12. Later calls run no step but still raise loadProgress.
        this.loadProgress = (byte)(this.loadProgress + 1);
        return this.loadProgress;
    }

    /**
     * Starts a new round with the loaded assets. Unlike the loading steps, score and
     * stageToLoad are kept, and starGauge starts at 100 when infiniteStar is set.
     */
    public final void reset() {
        this.oneShotLayers = false;
        this.moveFound = false;
        this.hintVisible = false;
        this.hintDirection = -1;
        this.hintCell = -1;
        this.matchTimer = 0;
        this.blinkCounter = 0;
        if (this.levelImage != null) {
            // The old level image is released before the new one is loaded, because
            // difficultyParams[10] may have changed through the debug stage loader.
            this.levelImage = ResourceLoader.release(this.levelImage.id);
        }

        this.levelImage = ResourceLoader.load(resourceIds[this.difficultyParams[10]], 1);
        this.pendingPoints = 0;
        this.fromCell = 0;
        this.cursorCell = 0;
        this.roundWon = false;
        this.screenNumber = 1;
        this.randomizeBoard();
        if (this.difficultyParams[4] == 7 && this.difficultyParams[5] == 7) {
            this.heroCell = 3;
        } else {
            this.heroCell = RandomUtil.range(0, 7);
        }

        this.board[this.heroCell] = 13;

        for(int pathLength = this.buildPath(this.heroCell); pathLength < this.difficultyParams[4] || pathLength > this.difficultyParams[5]; pathLength = this.buildPath(this.heroCell)) {
        }

        this.lastMoveIndex = this.heroCell - 8;
        this.starGauge = 0;
        // infiniteStar is a debug option and starts every round with a full gauge.
        if (this.infiniteStar) {
            this.starGauge = 100;
        }

        this.bonusLevel = 0;
        this.timeLeft = this.difficultyParams[2];
        this.elapsedSeconds = 0;
        this.scrollStep = 0;
        this.clockMillis = 0;
        this.animCounter = 0;
        this.frameCounter = 0;
        this.clockSprite.setAnimation(1, true, true);
        this.exitAnim.setAnimation(0, true, true);
        this.clockSprite.reset();
        this.tileAnimations[0].setAnimation(0, true, true);
        this.tileAnimations[1].setAnimation(0, false, true);
        this.tileAnimations[5].setAnimation(0, false, true);
        this.tileAnimations[2].setAnimation(0, false, true);
        this.tileAnimations[3].setAnimation(0, false, true);
        this.tileAnimations[4].setAnimation(0, false, true);
        this.clickCount = 0;
        this.reelPending = false;
        this.bulbPending = false;

        for(int i = 1; i < 28; ++i) {
            this.shapeCodes[i] = 1;
        }

        this.fromCell = this.heroCell;
        this.cursorCell = this.heroCell;
        this.setState((byte)0);
    }

	// Resets the flags and applies those of the current state.
    public final void invalidate() {
        // Unlike setState, this does not reset timerVisible, dialogPadding or the idle counters
        // (except in state 17), and it sets no panel text. It only recomputes which layers, panels
        // and cursor arrows the current state shows.
        this.gaugeDirty = true;
        this.groundDirty = true;
        this.screenDirty = true;
        this.tilesDirty = true;
        this.backgroundDirty = true;
        this.canMoveLeft = false;
        this.canMoveRight = false;
        this.canMoveUp = false;
        this.canMoveDown = false;
        this.dialogVisible = false;
        this.closingTransition = false;
        this.cursorVisible = false;
        this.pickCursorVisible = false;
        this.boardDirty = false;
        this.tutorialBoardVisible = false;
        // oneShotLayers is set only in phase 1; in phase 0 it keeps the value from the previous state.
        if (this.phase == 1) {
            this.oneShotLayers = true;
        }
        switch (this.state) {
            case 0: {
                this.dialogPadding = 0;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                // Only state 0 clears timerVisible here; setState sets it again on every switch.
                this.timerVisible = false;
                this.groundDirty = false;
                this.gaugeDirty = false;
                if (this.phase == 0) {
                    this.dialog.setBounds(15, 45, Minigame.panelWidth, 80);
                    this.statusPanel.setBounds(0, 115, Input.screenWidth, Input.screenHeight - 115 - Game.softkeyHeight);
                }
                Game.setCenterKey((byte)1);
                Game.setRightKey((byte)1);
                break;
            }
            case 1: {
                this.pickCursorVisible = true;
                Game.setCenterKey((byte)0);
                break;
            }
            case 2: {
                if(this.phase==1)
                {
                	this.oneShotLayers = false;
                }
                break;
            }
            case 6: {
                if (this.row(this.cursorCell) > 0) {
                    this.canMoveUp = true;
                }
                if (this.rowFromBottom(this.cursorCell) > 0) {
                    this.canMoveDown = true;
                }
                if (this.columnFromRight(this.cursorCell) > 0) {
                    this.canMoveRight = true;
                }
                if (this.column(this.cursorCell) > 0) {
                    this.canMoveLeft = true;
                }
                this.cursorVisible = true;
                break;
            }
            case 7:
            {
            	if(this.phase==1)
                {
                	this.oneShotLayers = false;
                }
                break;
            }
            case 17: {
            	this.oneShotLayers = false;
                this.hintVisible = false;
                this.moveFound = false;
                this.hintDirection = -1;
                this.hintCell = -1;
                this.matchTimer = 0;
                this.blinkCounter = 0;
                break;
            }
            case 18: {
                if(phase ==1)
                {
                	return;
                }
                // The bounds test before each && keeps the neighbour index inside the board, so
                // board is read only when a neighbour exists; a move is allowed only when the
                // neighbour's top nibble is 0x1000.
                this.canMoveDown = (this.rowFromBottom(this.heroCell) > 0) && ((this.board[this.heroCell + boardColumns] & 0xF000) == 0x1000);
                this.canMoveUp   = (this.row(this.heroCell) > 0) && ((this.board[this.heroCell - boardColumns] & 0xF000) == 0x1000);
                this.canMoveRight = (this.columnFromRight(this.heroCell) > 0) && ((this.board[this.heroCell + 1] & 0xF000) == 0x1000);
                this.canMoveLeft = (this.column(this.heroCell) > 0) && ((this.board[this.heroCell - 1] & 0xF000) == 0x1000);
                // The move cursor appears on the hero only if at least one neighbour carries the
                // cleared flag.
                if (this.canMoveDown || this.canMoveUp || this.canMoveRight || this.canMoveLeft) {
                    this.cursorCell = this.heroCell; // store starting position
                    this.cursorVisible = true;
                }
                break;
            }
            case 20: {
                this.oneShotLayers = false;
                break;
            }
            case 30: {
            	Game.setRightKey((byte)3);
                this.dialogVisible = true;
                if(phase==1)
                {
                	this.gaugeDirty = false;
                }
                break;
            }
            case 31:
            case 32: {
                Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = false;
                this.dialogVisible = true;
                if(phase==0)
                {
                	// In phase 0 fromCell takes the current cursor tile.
                	this.fromCell = this.cursorCell;
                }
                break;
            }
            case 33: {
            	Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = false;
                this.dialogVisible = false;
                this.pickCursorVisible = true;
                break;
            }
            case 34: {
            	Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = false;
                this.dialogVisible = false;
                this.pickCursorVisible = false;
                this.cursorVisible = true;
                break;
            }
            case 35: {
            	Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = false;
                if(phase==0)
                {
                	this.pickCursorVisible = false;
                    this.cursorVisible = true;
                }
                break;
            }
            case 36: {
            	Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = false;
                this.dialogVisible = true;
                break;
            }
            case 37: {
            	Game.setRightKey((byte)3);
                this.pickCursorVisible = false;
                this.dialogVisible = true;
                this.oneShotLayers = false;
                if (this.returnState != 0) {
                    this.tutorialBoardVisible = true;
                    this.backgroundDirty = false;
                    this.tilesDirty = false;
                    this.screenDirty = true;
                    this.groundDirty = true;
                    this.gaugeDirty = false;
                }
                break;
            }
            case 38: {
                break;
            }
            case 40: {
            	Game.setRightKey((byte)3);
                this.dialogVisible = true;
                this.tutorialBoardVisible = true;
                this.tilesDirty = true;
                if (this.returnState != 0) {
                    this.screenDirty = true;
                    this.groundDirty = true;
                    this.gaugeDirty = true;
                    this.tilesDirty = false;
                }
                this.oneShotLayers = false;
                break;
            }
            case 41: {
            	// returnState 29 and 0 get right key icon 3, all others 2.
            	Game.setRightKey(
            		    returnState == 29 || returnState == 0
            		        ? (byte)3
            		        : (byte)2
            		);


                this.oneShotLayers = false;
                if (this.returnState != 0) {
                    this.tutorialBoardVisible = true;
                    this.backgroundDirty = false;
                    this.tilesDirty = false;
                    this.screenDirty = true;
                    this.groundDirty = true;
                    this.gaugeDirty = true;
                }
                this.dialogVisible = true;
                break;
            }
            // States 42 to 44 clear oneShotLayers and then fall into the 49 setup; 49 alone leaves
            // oneShotLayers as it was.
            case 42:
            case 43:
            case 44:
                this.oneShotLayers = false;
            case 49:
            	Game.setRightKey((byte)3);
                this.tutorialBoardVisible = true;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.groundDirty = true;
                this.gaugeDirty = true;
                this.dialogVisible = false;
                break;
            // 50 sets the right key icon and then falls into 51; 51 alone keeps the current icon.
            case 50:
                Game.setRightKey((byte)3);
            case 51: {
                this.dialogVisible = true;
                if (this.returnState != 0) {
                    this.tutorialBoardVisible = true;
                    this.backgroundDirty = false;
                    this.tilesDirty = false;
                    this.screenDirty = true;
                    this.groundDirty = true;
                    this.gaugeDirty = false;
                }
                break;
            }
            case 60:
            case 61:
            case 63:
                break;
            // 64 sets roundWon and falls into 62; the state check below means only 62
            // clears it.
            case 64:
                Game.setRightKey((byte)0);
                Game.setCenterKey((byte)1);
                this.roundWon = true;
            case 62: {
                if (this.state == 62) {
                    this.roundWon = false;
                }
                Game.setRightKey((byte)0);
                Game.setCenterKey((byte)1);
                this.closingTransition = true;
                break;
            }
            case 67:
            case 68: {
                Game.setRightKey((byte)1);
                Game.setCenterKey((byte)1);
                this.gaugeDirty = false;
                this.groundDirty = false;
                this.backgroundDirty = false;
                this.tilesDirty = false;
                this.screenDirty = true;
                this.dialogVisible = true;
                if (this.phase == 1) {
                    this.oneShotLayers = false;
                }
                break;
            }
            case 69: {
                this.dialogVisible = true;
                break;
            }
            case 70: {
                this.tilesDirty = false;
                break;
            }
            case 72: {
                Game.setCenterKey((byte)1);
                this.screenDirty = true;
                this.dialogVisible = true;
                break;
            }
            default:
                break;
        }
    }

	/**
	 * Draws the debug menu over a full-screen fill and returns true, so paint stops there. On the
	 * Edit Playfield and level design pages, whose first items are "Edit Playfield" or "-", it
	 * instead marks the board layers and the pick cursor, so the live board is painted under the
	 * editing keys.
	 */
	private boolean paintDebugMenu(Graphics graphics) {
		if (this.dialog.items[0] != "-" && this.dialog.items[0] != "Edit Playfield") {
			graphics.setColor(COL_BACKGROUND);
			graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
			this.dialog.draw();
			return true;
		}
		this.screenDirty = true;
		this.backgroundDirty = true;
		this.tilesDirty = true;
		this.pickCursorVisible = true;
		
		return false;
	}
    
	/**
	 * Draws tutorialBoard in place of the live board. The checkerboard and tiles are drawn only
	 * while tilesDirty is false, then each state adds its extras, and then the hero marker goes on
	 * the cell holding 13. With no such cell the marker falls on cell 0.
	 */
	private final void paintTutorialBoard(Graphics graphics) {
		int specialTile = 0; // This holds the index of the block whose value is 13

		if (!this.tilesDirty) {
			paintBackground(graphics, 0);
			for (int row = boardTotalRows; row >= 0; row--) {
				// Runs from one column past the board down to -1; out-of-range columns are skipped
				for (int col = boardColumns; col >= -1; col--) {
					int index = row * boardColumns + col;
					// Only draw tiles within the boardColumns range and within inner rows.
					if (col < 0 || col >= boardColumns || row < 0 || row >= boardVisibleRows) {
						continue;
					}
					// Columns are drawn mirrored, rows from the bottom up
					if (isPlainTile(this.tutorialBoard[index])) {

						// State 43 plays each plain tile's clearing animation in place of its
						// image.
						if (this.state != 43) {
							Renderer.drawImage(this.sprites[this.tutorialBoard[index] & 0xF],
									boardOffsetX + cellSize * (boardColumns - 1 - col),
									playfieldY + (cellSize * (boardVisibleRows - 1 - row) - halfCell));
						} else {
							this.tileAnimations[this.tutorialBoard[index] & 0xF].draw(boardOffsetX + cellSize * (boardColumns - 1 - col) + halfCell,
									playfieldY + cellSize * (boardVisibleRows - 1 - row), false, false);
						}

					} else if ((this.tutorialBoard[index] & 0xF) != 0) {
						// Shape 0 is the piece updateShape gives a cell with sideways neighbours,
						// and shape 1 one with neighbours 8 apart. State 44's path, cells 3 and
						// 11, forms such a column.
						int shapeIndex = (this.state > 40 || (this.returnState != 0 && this.state == 37)) ? 1 : 0;
						this.animations[shapeIndex].draw(boardOffsetX + cellSize * (boardColumns - 1 - col) + halfCell,
								playfieldY + cellSize * (boardVisibleRows - 1 - row) + halfCell, false,
								false);
						
						if ((this.tutorialBoard[index] & 0xF) == 13) {
							specialTile = index;
						}
					}
				}
			}
		}

		int offset = 0;
		switch (this.state) {
			case 33:
				// The two arrows sit over the screen columns of cells 3 and 2 and bob with
				// frameCounter. These are the cells that fire accepts in state 33.
				Renderer.drawRegion(this.gridImage, this.halfWidth, 0, this.halfHeight,
						this.halfWidth, 0,
						boardOffsetX + 80 + halfCell - this.halfWidth / 2 - 2,
						140 + this.frameCounter);
				Renderer.drawRegion(this.gridImage, this.halfWidth, 0, this.halfHeight,
						this.halfWidth, 0,
						boardOffsetX + 100 + halfCell - this.halfWidth / 2 - 2,
						140 + this.frameCounter);
				break;
			case 34:
				// The arrow points from the cursor to its swap partner: from cell 3 toward -1, and
				// from cell 2 toward +1. These are the keys state 34 accepts.
				if (column(this.cursorCell) == 3) {
					this.canMoveLeft = true;
				} else {
					this.canMoveRight = true;
				}
				this.cursorVisible = true;
				break;
			case 35:
				// In state 35 the marker is shifted left by cursorCell pixels.
				offset = this.cursorCell;
				break;
			default:
				break;
		}

		// Draw the marker over the tile that holds 13.
		if (!this.tilesDirty) {

			AnimatedSprite marker = (state == 42 ? this.starTrickSprite :
		        this.tileAnimations[0]);
		    // The marker is drawn at the cell's column centre and at the row's top, like the hero
		    // in drawTile.
		    marker.draw(boardOffsetX + cellSize * columnFromRight(specialTile) + halfCell - offset,
		        playfieldY + cellSize * rowFromBottom(specialTile),
		        false, false);
		    
		}
	}
	
	/**
	 * Fills one 18-pixel strip at stripeY across the screen, starting one cell left of the board.
	 * It alternates two 20-pixel source blocks at x 22 and 0. paint uses it above the board on
	 * every screen except the last.
	 */
	private void paintGridRowStripes(int stripeY) {
		int col = boardOffsetX - cellSize;
		int index = -1;
		// Alternate between the two background blocks, starting one cell left of the board.
		while (col < Input.screenWidth) {
			int srcX = (index % 2 == 0) ? 0 : 22;
			Renderer.drawRegion(this.backgroundSprite, srcX, 0, cellSize, 18, 0, col, stripeY);
			col += cellSize;
			index++;
		}
	}

	/**
	 * paintBackdrop – renders a background stripe with a divider.
	 * The column pair that contains dividerColumn gets the wide divider block in its
	 * first column and the narrow one at the right edge of its second column;
	 * all other columns alternate between the two normal background blocks.
	 *
	 * @param y        the y position of the stripe
	 * @param dividerColumn the column index that selects the divider pair
	 */
	private void paintBackdrop(int y, int dividerColumn) {
		// Rounds dividerColumn down to an even number for non-negative values, so 5 gives the pair
		// 4 and 5. colIndex 0 is the board's left screen column, matching the columnFromRight
		// value that paintScroll passes in.
		int pairColumn = dividerColumn - (dividerColumn % 2 == 0 ? 0 : 1);
		int nextColumn = pairColumn + 1;
		// Starting column index (negative allows drawing one block off‑screen)
		int x = boardOffsetX - cellSize;
		int colIndex = -1;
		// Draw from starting x until off screen
		while (x < Input.screenWidth) {
			int srcX, srcY = 0;
			int w, h, transform = 0;
			int dx = x, dy = y;
			if (colIndex == pairColumn) {
				srcX = 42;
				srcY = 0;
				w = 24;
				h = 18;
			} else if (colIndex == nextColumn) {
				// Narrow divider, aligned to the right edge of the cell
				srcX = 66;
				srcY = 0;
				w = 4;
				h = 18;
				dx = x + cellSize - w;
			} else {
				// Otherwise, choose a normal background block (alternate by column).
				srcX = (colIndex % 2 == 0) ? 0 : 22;
				srcY = 0;
				w = cellSize;
				h = 18;
			}
			Renderer.drawRegion(this.backgroundSprite, srcX, srcY, w, h, transform, dx, dy);
			x += cellSize;
			colIndex++;
		}
	}

	// Sets the soft key icons for the current state.
	private void applySoftKeys() {
		byte rightIcon = 0;
		// setState later applies icon 1 if the right key icon is still 0, so the states that
		// return early still end up with that default.
		switch (this.state) {
			case 0:
			case 62:
			case 64:
			case 67:
			case 68:
			case 72:
				Game.setCenterKey((byte) 1);
				rightIcon = 1;
				break;
			case 1:
				Game.setCenterKey((byte) 0);
				// State 1 and states not listed return without touching the right key icon.
				return;
			case 30:
				Game.setCenterKey((byte) 0);
				rightIcon = 1;
				break;
			case 31:
			case 33:
			case 34:
			case 35:
			case 36:
				Game.setCenterKey((byte) 0);
				// returnState 29 gets right key icon 3 in these states, every other value 2.
				rightIcon = (this.returnState == 29) ? (byte) 3 : (byte) 2;
				break;
			default:
				return;
		}
		Game.setRightKey(rightIcon);

	}

	// Switches to a new state, resets the flags and runs the state's setup.
	public final void setState(byte state) {

		this.state = state;
		this.gaugeDirty = true;
		this.groundDirty = true;
		this.screenDirty = true;
		// Unlike invalidate, a state switch always marks a first run.
		this.timerVisible = true;
		this.tilesDirty = true;
		this.backgroundDirty = true;
		this.canMoveLeft = false;
		this.canMoveRight = false;
		this.canMoveUp = false;
		this.canMoveDown = false;
		this.dialogVisible = false;
		this.closingTransition = false;
		this.cursorVisible = false;
		this.pickCursorVisible = false;
		this.boardDirty = false;
		this.tutorialBoardVisible = false;
		
		// States 1 and 6 keep blinkCounter, moveFound and matchTimer, so the idle time carries over into them.
		if (this.state != 1 && this.state != 6) {
			this.blinkCounter = 0;
			this.moveFound = false;
			this.matchTimer = 0;
		}
		if (this.state != 67) {
			this.dialogPadding = 20;
		}
		// initState may call setState again (state 59 does, and state 1 does through spawnTile),
		// so when it returns this.state can differ from the argument.
		initState();
		// The default right key icon 1 is applied only if the state setup left the icon at 0.
		if (Game.rightKeyIcon == 0) {
			Game.setRightKey((byte) 1);
		}
	}

	private void initState() {
		// Every case that returns keeps oneShotLayers true unless it clears it itself. Only the cases
		// that break (17, 7 and 2) reach the reset after the switch.
		this.oneShotLayers = true;
		switch (this.state) {
			case 17 : {
				this.moveFound = false;
				this.hintVisible = false;
				this.hintDirection = -1;
				this.hintCell = -1;
				this.blinkCounter = this.matchTimer = 0;
				break;
			}
	
			case 0 : {
				this.tileAnimations[0].setAnimation(0, false, false);
				this.dialog.setPadding(1, 1);
				this.statusPanel.setPadding(1,1);
				// difficultyParams[9] is nonzero only after loadLevel, that is in free play.
				// Elsewhere the scene number is shown.
				int number = (this.difficultyParams[9]
						!= 0) ? this.difficultyParams[9]
							  : Game.Instance.SceneId;
				this.dialogPadding = 0;
				this.tilesDirty = this.backgroundDirty
						= this.timerVisible = this.gaugeDirty = this.groundDirty
						= false;
				String string = Menu.formatText(Game.getString(1288), number);
				Game.Instance.getFont(this.dialog.font);
				string.toCharArray();
				// The intro panel is 80 high at y 45. The status panel below it spans the full
				// width from y 115 down to the soft key area.
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.statusPanel.setBounds(
						-1, 115,
						Input.screenWidth, Input.screenHeight - 115 - Game.softkeyHeight
				);
				this.statusPanel.setText(Menu.formatText(Game.getString(3520),
							  this.difficultyParams[2]
						   ));
				this.dialog.setText(string);
				this.dialog.setTitle(null, null);
				this.dialog.alignment = 2;
				applySoftKeys();
				return;
			}
	
			case 50 : {
				// Bit 4 records that the film reel lesson has been shown. spawnTile enters state
				// 50 only while it is clear, and state 51 does the same with bit 5 for the flash
				// bulb.
				Util.setBit(Game.Instance.flags, 4, true);
				Game.setCenterKey((byte) 0);
				// The right key icon is 3 for returnState 29 or 0 and 2 otherwise. The same choice recurs
				// in most of the end states below.
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.dialogVisible = true;
				if (this.returnState != 0) {
					this.tutorialBoardVisible = this.screenDirty = this.groundDirty = true;
					this.backgroundDirty = this.tilesDirty
							= this.gaugeDirty = false;
				}
				this.dialog.setBounds(15, 65, panelWidth, 60);
				this.dialog.setText(Game.getString(1375));
				this.dialog.setTitle(null, null);
				this.statusPanel.setText(Game.getString(1327));
				return;
			}
	
			case 31 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey((byte) 0);
				// Bit 0 records that the tutorial has started. The intro's fire checks it and then
				// skips the offer of state 30.
				Util.setBit(Game.Instance.flags, 0, true);
				// savedStarGauge keeps the previous starGauge. State 59 restores it and resets
				// savedStarGauge to -1, the no-value marker.
				this.savedStarGauge = this.starGauge;
				this.starGauge = 0;
				this.fromCell = (this.cursorCell = 2);
				// Only row 0 is used: the hero sits at cell 6 and tiles 2, 2, 3, 2 fill cells 5 to
				// 2. Swapping cells 3 and 2 lines up three 2s at cells 3 to 5, and that is the one
				// swap states 33 and 34 accept.
				this.tutorialBoard = new int[56];
				this.tutorialBoard[6] = 13;
				this.tutorialBoard[5] = 2;
				this.tutorialBoard[4] = 2;
				this.tutorialBoard[3] = 3;
				this.tutorialBoard[2] = 2;
				// savedHeroAnimation holds the animation that was playing, so that states 38 and 49 can resume
				// it with setAnimation(savedHeroAnimation, ...).
				this.savedHeroAnimation = this.tileAnimations[0].animation;
				this.tileAnimations[0].setAnimation(0, true, true);
				this.dialog.setPadding(0, 0);
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getString(854));
				this.dialog.setTitle(null, null);
				this.statusPanel.setPadding(0, 0);
				this.statusPanel.setBounds(this.dialog.left,
						     (this.dialog.top + this.dialog.height
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				this.statusPanel.setText("");
				this.dialogVisible = true;
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				this.fromCell = this.cursorCell;
				return;
			}
	
			case 72 : {
				this.screenDirty = true;
				this.groundDirty = false;
				this.tilesDirty = this.backgroundDirty = this.gaugeDirty
						= false;
				this.dialogVisible = true;
				this.timerVisible = false;
				this.dialogPadding = 0;
				String text = Game.getString(3514);
				int width = Menu.textWidth(Game.Instance.getFont(this.dialog.font),
							 text.toCharArray());
				// The box is centred: it starts width to the left of the middle, is twice the text
				// width wide and one line tall around y 85.
				this.dialog.setBounds((Input.screenWidth >> 1) - width, 85 - Renderer.lineHeight() / 2, width * 2, Renderer.lineHeight());
				this.dialog.setText(text);
				this.dialog.alignment = 2;
				this.dialog.setTitle(null, null);
				this.statusPanel.setText(" ");
				applySoftKeys();
				return;
			}
	
			case 33 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				this.dialogVisible = false;
				this.pickCursorVisible = true;
				return;
			}
	
			case 7 :
			case 2 : {
				break;
			}
	
			case 6 : {
				if (stepsUp(this.cursorCell) > 0)
					this.canMoveUp = true;
				if (stepsDown(this.cursorCell) > 0)
					this.canMoveDown = true;
				if (stepsRight(this.cursorCell) > 0)
					this.canMoveRight = true;
				if (stepsLeft(this.cursorCell) > 0)
					this.canMoveLeft = true;
				this.cursorVisible = true;
				return;
			}
	
			case 61 : {
				return;
			}
	
			case 68 : {
				this.screenDirty = true;
				this.groundDirty = this.tilesDirty = this.backgroundDirty
						= this.gaugeDirty = false;
				this.dialogVisible = true;
				this.timerVisible = false;
				this.dialog.setTitle(Game.getString(1302), null);
				this.dialog.setSpacing(5, 5);
				this.dialog.setBounds(15, 45, panelWidth, 80);
				int savedOffset = this.scrollOffset;
				String[] texts = new String[3];
				texts[0] = "1.";
				int[] textWidths = new int[3];
				textWidths[0]
					= Menu.textWidth(Game.Instance.getFont(this.dialog.font),
					    texts[0].toCharArray());
				int maxWidth = textWidths[0];
				texts[1] = "2.";
				textWidths[1]
					= Menu.textWidth(Game.Instance.getFont(this.dialog.font),
					    texts[1].toCharArray());
				if (textWidths[1] > maxWidth)
					maxWidth = textWidths[1];
				texts[2] = "3.";
				textWidths[2]
					= Menu.textWidth(Game.Instance.getFont(this.dialog.font),
					    texts[2].toCharArray());
				if (textWidths[2] > maxWidth)
					maxWidth = textWidths[2];
				int spaceWidth
					= Menu.textWidth(Game.Instance.getFont(this.dialog.font),
					   " ".toCharArray());
				// pad each rank label with spaces so the scores line up
				for (int row = 0; row < 3; row++) {
					Game.workBuffer.delete(0,
							     Game.workBuffer
								 .length());
					Game.workBuffer.insert(0, texts[row]);
					// Spaces are appended until the running width reaches half the panel width
					// plus the gap between this label and the widest one.
					for (int padded = textWidths[row];
					     padded < (panelWidth / 2
						      + (maxWidth
							 - textWidths[row]));
					     padded += spaceWidth)
						Game.workBuffer.append(" ");
					switch (row) {
						case 0 : {
							Game.workBuffer.append
								(Game.Instance
								     .highScores
								 [0]);
							break;
						}
			
						case 1 : {
							Game.workBuffer.append
								(Game.Instance
								     .highScores
								 [1]);
							break;
						}
			
						case 2 : {
							Game.workBuffer.append
								(Game.Instance
								     .highScores
								 [2]);
							break;
						}
					}
					texts[row]
						= Game.workBuffer.toString();
				}
				this.dialog.setItems(texts);
				this.dialog.scrollTop = savedOffset;
				this.dialog.selectable = false;
				this.dialog.listOnly = true;
				applySoftKeys();
				// continues into the shared setup of state 67
			}
	
			case 67 : {
				this.screenDirty = true;
				this.tilesDirty = false;
				this.groundDirty = this.gaugeDirty = this.backgroundDirty
						= false;
				this.dialogVisible = true;
				this.timerVisible = false;
				applySoftKeys();
				return;
			}
	
			case 38 : {
				Game.setCenterKey((byte) 0);
				// Puts back the cursor kept in fromCell and the hero animation saved by state 31,
				// 41 or 42.
				this.cursorCell = this.fromCell;
				Util.setBit(Game.Instance.flags, 0, true);
				this.tileAnimations[0].setAnimation(this.savedHeroAnimation, true, true);
				return;
			}
	
			case 18 : {
				return;
			}
	
			case 49 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = true;
				this.dialogVisible = false;
				this.tileAnimations[0].setAnimation(this.savedHeroAnimation, true, true);
				return;
			}
	
			case 36 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				this.dialogVisible = true;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getString(1172));
				this.dialog.setTitle(null, null);
				return;
			}
	
			case 44 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.oneShotLayers = false;
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = true;
				this.dialogVisible = false;
				// Rows 0 and 1 are emptied except for the hero at 3 and a path cell at 11 just
				// above it. This replaces the tiles that state 43 animated.
				this.tutorialBoard[7] = 0;
				this.tutorialBoard[6] = 0;
				this.tutorialBoard[5] = 0;
				this.tutorialBoard[4] = 0;
				this.tutorialBoard[3] = 13;
				this.tutorialBoard[2] = 0;
				this.tutorialBoard[1] = 0;
				this.tutorialBoard[0] = 0;
				this.tutorialBoard[15] = 0;
				this.tutorialBoard[14] = 0;
				this.tutorialBoard[13] = 0;
				this.tutorialBoard[12] = 0;
				this.tutorialBoard[11] = 14;
				this.tutorialBoard[10] = 0;
				this.tutorialBoard[9] = 0;
				this.tutorialBoard[8] = 0;
				this.tileAnimations[1].reset();
				this.tileAnimations[5].reset();
				this.tileAnimations[2].reset();
				this.tileAnimations[3].reset();
				this.tileAnimations[4].reset();
				return;
			}
	
			case 20 : {
				this.oneShotLayers = false;
				this.starTrickSprite.reset();
				return;
			}
	
			case 1 : {
				// Any cursorCell outside 0..55, such as the 60 that state 35 sets, falls back to
				// heroCell.
				if (this.cursorCell < 0 || this.cursorCell >= 56)
					this.cursorCell = this.heroCell;
				if (this.reelPending || this.bulbPending) {
					spawnTile();
					this.reelPending = false;
					this.bulbPending = false;
				}
				Game.setCenterKey((byte) 0);
				this.dialog.alignment = 0;
				// Drops everything above bit 3 on every cell, so no flag, path mark or slide
				// distance survives into play.
				for (int cell = 0; cell < 56; cell++)
					this.board[cell] = this.board[cell] & 15;
				// Level -1 with starGauge equal to 100, the value state 41 stores, is diverted
				// into state 41. The current state is kept in previousState, which state 59 passes
				// back to setState.
				if (this.returnState == -1 && this.starGauge == 100) {
					this.returnState = 0;
					this.dialogVisible = true;
					this.previousState = this.state;
					this.state = 41;
					this.dialog.setBounds(15, 45, panelWidth, 80);
					this.dialog.setText(Game.getString(1335));
					this.statusPanel.setBounds(this.dialog.left,
							     (this.dialog.top + this.dialog.height
							      + Renderer.lineHeight()),
							     panelWidth,
							     3 * Renderer.lineHeight());
					this.dialog.setTitle(null, null);
					this.statusPanel.setText((this.dialog.isAtEnd() ? Game.getString(1475)
							    : Game.getString(1327)));
					Game.setRightKey((byte) 3);
				} else {
					Game.setRightKey((byte) 1);
					this.pickCursorVisible = true;
				}
				return;
			}
	
			case 40 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.dialogVisible = true;
				// tilesDirty stays true only for returnState 0, because the branch below clears it
				// for every other level.
				this.tutorialBoardVisible = this.tilesDirty = true;
				if (this.returnState != 0) {
					this.screenDirty = true;
					this.groundDirty = true;
					this.gaugeDirty = true;
					this.tilesDirty = false;
					// A lesson entered with returnState not 0 shows the gauge partly filled, at
					// 20.
					this.starGauge = 20;
				}
				Util.setBit(Game.Instance.flags, 2, true);
				this.oneShotLayers = false;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getString(1239));
				this.statusPanel
					.setBounds(this.dialog.left,
					 this.dialog.top + this.dialog.height + Renderer.lineHeight(),
					 panelWidth, 3 * Renderer.lineHeight());
				this.dialog.setTitle(null, null);
				this.statusPanel.setText(Game.getString(1327));
				return;
			}
	
			case 42 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.oneShotLayers = false;
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = true;
				this.dialogVisible = false;
				this.starTrickSprite.reset();
				// Stores the running animation in savedHeroAnimation before switching to animation 0.
				this.savedHeroAnimation = this.tileAnimations[0].animation;
				this.tileAnimations[0].setAnimation(0, false, false);
				return;
			}
	
			case 62 : {
				// Losing resets the round's counters and returnState, so nothing leftover is shown
				// or diverts once the closing ends. difficultyParams[9] returns to 0.
				this.returnState = 0;
				this.roundWon = false;
				// flags bit 8 mirrors roundWon, and state 64 sets both to true.
				Util.setBit(Game.Instance.flags, 8, this.roundWon);
				tallyScore(0);
				this.starGauge = 0;
				this.timeLeft = 0;
				this.difficultyParams[9] = 0;
				startClosing();
				applySoftKeys();
				return;
			}
	
			case 63 : {
				return;
			}
	
			case 64 : {
				this.returnState = 0;
				this.roundWon = true;
				Util.setBit(Game.Instance.flags, 8, this.roundWon);
				tallyScore(0);
				startClosing();
				applySoftKeys();
				return;
			}
	
			case 35 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				// This is the lesson board after the swap, with the run at cells 3 to 5 turned
				// into path and the hero at 3. cursorCell 60 equals the three 20-pixel cells
				// between cell 6 and cell 3, so the marker that paintTutorialBoard shifts left by
				// cursorCell starts at cell 6. It walks to cell 3 as state 35 counts down.
				this.tutorialBoard[2] = 3;
				this.tutorialBoard[3] = 13;
				this.tutorialBoard[4] = 14;
				this.tutorialBoard[5] = 14;
				this.tutorialBoard[6] = 14;
				this.tutorialBoard[7] = 0;
				// 60 lies past the last of the 56 cells, and state 1 later replaces it with
				// heroCell.
				this.cursorCell = 60;
				// Animation 6 is the one tryMoveAdjacent plays for -1 steps, and the walk here
				// from cell 6 to cell 3 is made of three such steps.
				this.tileAnimations[0].setAnimation(6, true, true);
				return;
			}
	
			case 34 : {
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				this.dialogVisible = false;
				this.pickCursorVisible = false;
				this.cursorVisible = true;
				return;
			}
	
			case 30 : {
				Util.setBit(Game.Instance.flags, 0, true);
				this.dialog.setPadding(0, 0);
				this.statusPanel.setPadding(0, 0);
				this.dialogVisible = true;
				this.gaugeDirty = false;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.statusPanel
					.setBounds(this.dialog.left, (this.dialog.top + this.dialog.height
						       + Renderer.lineHeight()),
					 panelWidth, 3 * Renderer.lineHeight());
				this.dialog.setTitle(Game.getString(2421), null);
				// Choosing item 850 starts the tutorial (31). Choosing item 846 sets save bits 1,
				// 2, 4 and 5, and these bits stop the gauge lesson, the first-match lesson (40)
				// and both power-up lessons from appearing later.
				String[] strings = { Game.getString(850), Game.getString(846) };
				this.dialog.setItems(strings);
				this.statusPanel.setText(Game.getString(1327));
				applySoftKeys();
				return;
			}
	
			case 69 : {
				this.dialogVisible = true;
				if (this.testMode)
					this.dialogVisible = false;
				this.dialog.setBounds(15, 65, panelWidth, 60);
				String string = Game.getString(2637);
				this.dialog.setText(string);
				this.dialog.setTitle(null, null);
				string = Game.getString(1327);
				this.statusPanel.setText(string);
				this.statusPanel.setBounds(this.dialog.left,
						     ((this.dialog.top + this.dialog.height)
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				return;
			}
	
			case 37 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.pickCursorVisible = false;
				this.dialogVisible = true;
				this.oneShotLayers = false;
				if (this.returnState != 0) {
					this.tutorialBoardVisible = true;
					this.backgroundDirty = this.tilesDirty = false;
					this.screenDirty = true;
					this.groundDirty = true;
					this.gaugeDirty = false;
				}
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getString(1209));
				this.dialog.setTitle(null, null);
				return;
			}
	
			case 32 : {
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.dialog.setPadding(0, 0);
				this.dialog.setText(Game.getString(1125));
				this.statusPanel.setText(Game.getString(1327));
				this.dialogVisible = true;
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = false;
				return;
			}
	
			case 60 : {
				// A negative screen count also grants 20 extra seconds at the start of every
				// scroll.
				if (this.difficultyParams[3] < 0)
					this.timeLeft += 20;
				return;
			}
	
			case 59 : {
				Util.setBit(Game.Instance.flags, 1, true);
				Util.setBit(Game.Instance.flags, 2, true);
				Util.setBit(Game.Instance.flags, 4, true);
				Util.setBit(Game.Instance.flags, 5, true);
				// The gauge saved by state 31 is restored only once, because the marker is reset
				// to -1.
				if (this.savedStarGauge != -1) {
					this.starGauge = this.savedStarGauge;
					this.savedStarGauge = -1;
				}
				// For returnState 29, this object's state is set before the game's state. For returnState
				// 0, the game switches to 36 first.
				if (this.returnState == 29) {
					setState(this.previousState);
					Game.Instance.setState(this.returnState);
				} else if (this.returnState == 0) {
					Game.Instance.setState((byte) 36);
					setState(this.previousState);
				}
				return;
			}
			case 41 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.oneShotLayers = false;
				if (this.returnState != 0) {
					this.starGauge = 100;
					this.bonusLevel = 100;
					this.savedHeroAnimation = this.tileAnimations[0].animation;
					this.tileAnimations[0].setAnimation(0, true, true);
					for (int cell = 0; cell < 56; cell++)
						this.tutorialBoard[cell] = 0;
					this.tutorialBoard[12] = 3;
					this.tutorialBoard[11] = 1;
					this.tutorialBoard[10] = 1;
					this.tutorialBoard[4] = 2;
					this.tutorialBoard[3] = 13;
					this.tutorialBoard[2] = 4;
					this.tutorialBoardVisible = true;
					this.backgroundDirty = this.tilesDirty = false;
					this.screenDirty = true;
					this.groundDirty = true;
					this.gaugeDirty = false;
				}
				this.dialogVisible = true;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getString(1436));
				this.dialog.setTitle(null, null);
				this.statusPanel.setBounds(this.dialog.left,
						     (this.dialog.top + this.dialog.height
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				this.statusPanel.setText(Game.getString(1475));
				return;
			}
	
			case 43 : {
				Game.setCenterKey((byte) 0);
				Game.setRightKey
						((this.returnState == 29 || this.returnState == 0) ? (byte) 3
						 : (byte) 2);
				this.oneShotLayers = false;
				this.tutorialBoardVisible = true;
				this.backgroundDirty = this.tilesDirty = false;
				this.screenDirty = true;
				this.groundDirty = true;
				this.gaugeDirty = true;
				this.dialogVisible = false;
				this.tileAnimations[1].reset();
				this.tileAnimations[5].reset();
				this.tileAnimations[2].reset();
				this.tileAnimations[3].reset();
				this.tileAnimations[4].reset();
				return;
			}
	
			case 51 : {
				Util.setBit(Game.Instance.flags, 5, true);
				Game.setCenterKey((byte) 0);
				this.dialogVisible = true;
				if (this.returnState != 0) {
					this.tutorialBoardVisible = this.screenDirty = this.groundDirty = true;
					this.backgroundDirty = this.tilesDirty
							= this.gaugeDirty = false;
				}
				this.dialog.setBounds(15, 65, panelWidth, 60);
				this.dialog.setText(Game.getString(1404));
				this.dialog.setTitle(null, null);
				this.statusPanel.setText(Game.getString(1327));
				return;
			}
	
			case 70 : {
				// refill the flagged cells until at least one row offers a match
				do {
					// A cell that passes isPlainOrEmpty is redrawn from RandomUtil.range(1,
					// difficultyParams[6]). The redraw repeats until formsTriple is false for that
					// cell.
					for (int cell = 0; cell < 56; cell++) {
						if (isPlainOrEmpty(this.board[cell]))
							do
								this.board[cell]
									= RandomUtil
										  .range(1,
										     this.difficultyParams[6]);
							while (formsTriple(cell));
					}
					// moveFound is set by the row scan. The outer loop only ends when it
					// is true, so it is still true when this case returns.
					int row = 0;
					for (/**/; row < 7; row++)
						if (this.moveFound = hasMatchInRow(row))
							break;
				} while (!this.moveFound);
				this.tilesDirty = false;
				this.matchTimer = this.blinkCounter = 0;
				return;
			}
	
			case 19 : {
				this.dialog.setBounds(0, 0, Input.screenWidth, Input.screenHeight);
				this.dialog.setTitle("Debug Mode 2.0", null);
				String[] strings = new String[13];
				// The star line shows INFINITE first, then NO TRICK, and otherwise the raw
				// starGauge.
				if (this.infiniteStar)
					strings[0] = "Star trick : INFINITE";
				else if (this.noStarTrick)
					strings[0] = "Star trick : NO TRICK";
				else
					strings[0] = ("Star trick : "
						      + this.starGauge);
				strings[1] = "Time remaining : " + this.timeLeft;
				strings[5]
					= "Number of charac : " + this.difficultyParams[6];
				strings[4]
					= "Number of screen : " + this.difficultyParams[3];
				strings[2]
					= "Maximum time : " + this.difficultyParams[2];
				strings[3] = ("Add chrono  : " + (this.chronoEnabled
								? "yes" : "NO"));
				strings[6] = "Key viewer";
				strings[7] = "Edit Gauge system";
				strings[8] = "Edit PowerUp/Other";
				strings[9] = "Win the game";
				strings[10] = "Lose the game";
				strings[12] = "Save quit and reset";
				strings[11] = "Save quit and continue";
				this.dialog.setItems(strings);
				return;
			}
	
			default : {
				return;
			}
		}
		this.oneShotLayers = false;
	}

    /**
     * Paints one frame. Full-screen states (63, 59, the debug menu, the scroll of 60) return
     * early. Otherwise the layers are drawn in a fixed order: black fill, background, ground,
     * tiles, the lesson board, the cursor erase, the hint, gauge, timer, cursor, closing triangles
     * and dialog. Later layers cover earlier ones.
     */
    public final void paint(Graphics graphics)
    {
        // While closingTransition is set the state is frozen, so the closing transition plays over a still
        // picture.
        if(!closingTransition)
            tickFrameCounter();
        if(state == 63 || state == 59)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
            return;
        }
        if(screenDirty)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
        }
        if(state == 19 && paintDebugMenu(graphics))
            return;
        if(state == 60)
        {
            paintScroll(graphics);
            return;
        }
        if(backgroundDirty)
            paintBackground(graphics, 0);
        if(groundDirty)
        {
            // The last screen shows the level image above the board, and every other screen shows
            // the plain strip.
            if(screenNumber == difficultyParams[3])
                drawLevelImage(0);
            else
                paintGridRowStripes(18);
            graphics.setColor(0);
            graphics.fillRect(0, Input.screenHeight - bottomBarHeight, Input.screenWidth, bottomBarHeight);
        }
        if(tilesDirty)
        {
            // Path pieces are drawn before the tiles, so tiles that cover the path hide them.
            paintTileSprites();
            paintTiles();
        }
        if(state == 70)
        {
            // The reveal keeps the hero and path visible from the start, because paintTileSprites
            // draws them, and only the tiles appear one by one.
            paintTileSprites();
            // revealLeft counts down once per cell visited, because revealLeft-- is evaluated before the || test.
            // The first blinkCounter cells in this order are always drawn; after that, only tiles
            // equal to 13. Rows go from 6 down to 0, with even rows scanned right to left and odd
            // rows left to right, so the reveal snakes across the board.
            for(int revealLeft = blinkCounter, row = 6; row >= 0; row--)
                if(row % 2 == 0)
                {
                    for(int col = 7; col >= 0; col--)
                    {
                        int cell = row * boardColumns + col;
                        if(revealLeft-- > 0 || board[cell] == 13)
                            drawTile(board, cell, 0, 0, false, false);
                    }

                } else
                {
                    for(int col = 0; col < 8; col++)
                    {
                        int cell = row * boardColumns + col;
                        if(revealLeft-- > 0 || board[cell] == 13)
                            drawTile(board, cell, 0, 0, false, false);
                    }

                }

        }
        if(tutorialBoardVisible)
            paintTutorialBoard(graphics);
        if(boardDirty)
        {
            // The clip covers the old cursor exactly: halfWidth left of the cell, the cell itself
            // and halfWidth right, halfHeight tall at the y drawCursor uses. Neighbours are
            // redrawn with clearBackground, so their checker squares are restored too.
            graphics.setClip(boardOffsetX + cellSize * columnFromRight(fromCell) - halfWidth, playfieldY + cellSize * rowFromBottom(fromCell) - halfHeight + halfCell + 0, halfWidth * 2 + cellSize, halfHeight);
            // At a board edge there is no neighbour to redraw. The strip is filled with the colour
            // of the opposite parity, which is the colour the square beyond the edge would have.
            int edgeColor = (column(fromCell) + row(fromCell)) % 2 != 0 ? checkerColors[0] : checkerColors[1];
            if(columnFromRight(fromCell) > 0)
                drawTile(board, fromCell + 1, 0, 0, true, true);
            else
            {
                graphics.setColor(edgeColor);
                graphics.fillRect(boardOffsetX + cellSize * columnFromRight(fromCell) - halfWidth, playfieldY + cellSize * rowFromBottom(fromCell) - halfHeight + halfCell + 0, halfWidth, halfHeight);
            }
            if(column(fromCell) > 0)
                drawTile(board, fromCell - 1, 0, 0, true, true);
            else
            {
                graphics.setColor(edgeColor);
                graphics.fillRect(boardOffsetX + cellSize * columnFromRight(fromCell) + cellSize, playfieldY + cellSize * rowFromBottom(fromCell) - halfHeight + halfCell + 0, halfWidth, halfHeight);
            }
            drawTile(board, fromCell, 0, 0, true, true);
            graphics.setClip(0, 0, Input.screenWidth, Input.screenHeight);
        }
        if(hintVisible && !tutorialBoardVisible)
            paintHover(graphics);
        if(gaugeDirty)
            paintProgress(graphics);
        // The bottom bar animates only after the bonus has drained, that is with a full gauge and
        // bonusLevel at -1.
        if(starGauge == 100 && state != 67 && bonusLevel < 0)
            paintBottomBar(graphics);
        if(timerVisible)
            paintTimer(graphics);
        drawCursor();
        if(closingTransition)
        {
            hintVisible = false;
            // The four triangles grow from the corners of the box held in candidateCells, left 0,
            // top 0, right screenWidth and bottom screenHeight. They stop growing at
            // candidateCells[4]. From screenHeight * 2 on, the whole screen is filled black.
            if(animTimer < candidateCells[4])
            {
                graphics.setColor(0);
                Renderer.fillTriangle(candidateCells[0], candidateCells[1], candidateCells[0] + animTimer, candidateCells[1], candidateCells[0], candidateCells[1] + animTimer);
                Renderer.fillTriangle(candidateCells[2], candidateCells[1], candidateCells[2] - animTimer, candidateCells[1], candidateCells[2], candidateCells[1] + animTimer);
                Renderer.fillTriangle(candidateCells[0], candidateCells[3], candidateCells[0] + animTimer, candidateCells[3], candidateCells[0], candidateCells[3] - animTimer);
                Renderer.fillTriangle(candidateCells[2], candidateCells[3], candidateCells[2] - animTimer, candidateCells[3], candidateCells[2], candidateCells[3] - animTimer);
            }
            if(animTimer >= Input.screenHeight * 2)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
            }
        }
        if(dialogVisible)
            paintDialog(graphics);
        // The intro draws five horizontal path pieces across the middle at y 85, 20 pixels apart,
        // with the hero on the leftmost one.
        if(state == 0)
        {
            dialog.draw();
            statusPanel.draw();
            animations[0].draw(Input.screenWidth >> 1, 85, false, false);
            animations[0].draw((Input.screenWidth >> 1) - 20, 85, false, false);
            animations[0].draw((Input.screenWidth >> 1) - 40, 85, false, false);
            animations[0].draw((Input.screenWidth >> 1) + 20, 85, false, false);
            animations[0].draw((Input.screenWidth >> 1) + 40, 85, false, false);
            tileAnimations[0].draw((Input.screenWidth >> 1) - 40, 85, false, false);
        }
        // The arrow of the first-match lesson bobs sideways with frameCounter beside the gauge.
        if(state == 40)
            Renderer.drawRegion(gridImage, 0, halfHeight, halfWidth, halfHeight, 0, 140 + frameCounter, barY);
        // With oneShotLayers these one-shot layers are cleared after drawing, so each is painted at
        // most once until something sets it again.
        if(oneShotLayers)
        {
            backgroundDirty = false;
            tilesDirty = false;
            gaugeDirty = false;
            groundDirty = false;
            screenDirty = false;
            boardDirty = false;
        }
        if(chronoEnabled)
        {
            graphics.setColor(0);
            graphics.fillRect(Input.screenWidth - 50, 0, 50, 20);
            graphics.setColor(0xffffff);
            // Only the last three digits show, e.g. 1234 is drawn as 234. elapsedSeconds must not be
            // negative, or the index into Game.digits goes below 0.
            graphics.drawChar(Game.digits[elapsedSeconds % 10], Input.screenWidth - 10, 0, 0);
            graphics.drawChar(Game.digits[(elapsedSeconds / 10) % 10], Input.screenWidth - 20, 0, 0);
            graphics.drawChar(Game.digits[(elapsedSeconds / 100) % 10], Input.screenWidth - 30, 0, 0);
        }
    }

    /**
     * Draws the scroll between screens. The old board, kept in cellHistory by startScroll, slides
     * down off the screen while the new board in board comes down from above, both offset by
     * animTimer. The hero is drawn apart from both at scrollOffset, over a column of path pieces
     * that bridges the gap in its column.
     */
    private final void paintScroll(Graphics graphics)
    {
        int cellCol = columnFromRight(heroCell);
        // The checkerboard repeats every 40 pixels, so only the scroll distance modulo 40 matters.
        // With animTimer at screenHeight - 55 the offset is 15.
        paintBackground(graphics, -(-(Input.screenHeight - animTimer) % 40));
        if(screenNumber == difficultyParams[3])
            drawLevelImage(-animTimer - boardBottom);
        for(int x = boardOffsetX + 10 + 20 * cellCol, y = 40 + 121 - boardBottom; y < Input.screenHeight + 40; y += 20)
            animations[1].draw(x, 10 + y - animTimer, false, false);

        paintBackdrop(Input.screenHeight - animTimer - bottomBarHeight - boardBottom, cellCol);
        paintBackdrop(Input.screenHeight - animTimer + 18, cellCol);
        for(int row = 6; row >= 0; row--)
        {
            for(int col = 7; col >= 0; col--)
            {
                int cell = row * boardColumns + col;
                drawTile(board, cell, 0, -animTimer - boardBottom, false, false);
                // Old path cells are packed as number << 4 | 14, and masking with 0xff0 then
                // dividing by 16 recovers the number. For number 5, the packed value is 94, 94 &
                // 0xff0 is 80 and 80 / 16 is 5.
                if((cellHistory[cell] & 0xf) == 14)
                    animations[shapeCodes[(cellHistory[cell] & 0xff0) / 16]].draw(boardOffsetX + 20 * (7 - col) + 10, 40 + 20 * (6 - row) + 8 - animTimer + Input.screenHeight, false, false);
                else
                    drawTile(cellHistory, cell, 0, -animTimer + Input.screenHeight, false, false);
            }

        }

        // At the scroll's start scrollOffset is screenHeight - 120 and animTimer is screenHeight,
        // so the hero's y is 50, the centre of row 6 where the old board ended.
        tileAnimations[0].draw(boardOffsetX + 10 + 20 * cellCol, 40 + 120 + 10 - animTimer + scrollOffset, false, false);
        if(chronoEnabled)
        {
            graphics.setColor(0);
            graphics.fillRect(Input.screenWidth - 50, 0, 50, 20);
            graphics.setColor(0xffffff);
            graphics.drawChar(Game.digits[elapsedSeconds % 10], Input.screenWidth - 10, 0, 0);
            graphics.drawChar(Game.digits[(elapsedSeconds / 10) % 10], Input.screenWidth - 20, 0, 0);
            graphics.drawChar(Game.digits[(elapsedSeconds / 100) % 10], Input.screenWidth - 30, 0, 0);
        }
    }

    /**
     * Blinks the suggested swap. On odd frames it repaints the background inside a clip around the
     * two cells, and on even frames it draws them. In both cases it redraws the neighbouring cells
     * whose sprites overlap the clip.
     */
    private final void paintHover(Graphics graphics)
    {
        if(hintCell == -1)
            return;
        // hintCell == -1 means there is no hint.
        int x = boardOffsetX + cellSize * columnFromRight(hintCell);
        int y = playfieldY + cellSize * rowFromBottom(hintCell);
        // hintDirection 0 is a side-by-side pair, hintCell and hintCell - 1, drawn 20 pixels apart
        // in a 40 × 40 clip. Otherwise the pair is hintCell and hintCell - 8 in a 20 × 60 clip.
        if(hintDirection == 0)
        {
            graphics.setClip(x, y - 20, 40, 40);
            if(frameCounter % 2 != 0)
                paintBackground(graphics, 0);
            if(rowFromBottom(hintCell) == 0)
            {
                if(screenNumber == difficultyParams[3])
                    drawLevelImage(0);
                else
                    paintGridRowStripes(18);
            } else
            {
                // The row at +8 lies above on screen and is drawn first. The hinted cells follow,
                // and the row at -8, whose sprites reach up into them, is drawn last, keeping the
                // top-to-bottom overlap order of paintTiles.
                drawTile(board, hintCell + 8, 0, 0, false, true);
                drawTile(board, hintCell + 8 - 1, 0, 0, false, true);
            }
            if(frameCounter % 2 == 0)
            {
                drawTile(board, hintCell, 0, 0, false, true);
                drawTile(board, hintCell - 1, 0, 0, false, true);
            }
            // row() > 0 keeps hintCell - 8 from going below index 0; the row() >= 2 check further
            // down does the same for hintCell - 16.
            if(row(hintCell) > 0)
            {
                drawTile(board, hintCell - 8, 0, 0, false, true);
                drawTile(board, hintCell - 8 - 1, 0, 0, false, true);
            }
        } else
        {
            graphics.setClip(x, y - 20, 20, 60);
            if(frameCounter % 2 != 0)
                paintBackground(graphics, 0);
            if(rowFromBottom(hintCell) == 0)
            {
                if(screenNumber == difficultyParams[3])
                    drawLevelImage(0);
                else
                    paintGridRowStripes(18);
            } else
            {
                drawTile(board, hintCell + 8, 0, 0, false, true);
            }
            if(frameCounter % 2 == 0)
            {
                drawTile(board, hintCell, 0, 0, false, true);
                drawTile(board, hintCell - 8, 0, 0, false, true);
            }
            if(row(hintCell) >= 2)
                drawTile(board, hintCell - 8 - 8, 0, 0, false, true);
        }
        graphics.setClip(0, 0, Input.screenWidth, Input.screenHeight);
    }

    /**
     * Draws the star gauge in the bottom strip. Below 100 it shows the bar frame and a fill that
     * grows leftward from x 136. With a full gauge it shows the draining bonus bar while
     * bonusLevel is positive, and otherwise a cleared bar area with the full-gauge icon.
     */
    private final void paintProgress(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, Input.screenHeight - bottomBarHeight, Input.screenWidth, bottomBarHeight);
        if(100 != starGauge)
        {
            graphics.setColor(0x4a73ad);
            graphics.drawLine(39, barY, 130, barY);
            graphics.drawLine(39, barY + 11 + 5, 130, barY + 11 + 5);
            graphics.setColor(0x214a84);
            graphics.drawLine(39, barY + 1, 130, barY + 1);
            graphics.drawLine(39, barY + 11 + 4, 130, barY + 11 + 4);
            graphics.setColor(0xb5ceff);
            graphics.drawLine(39, barY + 2, 130, barY + 2);
            graphics.drawLine(39, barY + 11 + 3, 130, barY + 11 + 3);
            int filled;
            // starGauge * 100 / 100 equals starGauge. For a gauge of 30, source x 70 to 99 is
            // drawn at 106 to 135, so the fill stays right-aligned.
            if((filled = (starGauge * 100) / 100) != 0)
                Renderer.drawRegion(bannerSprite, 100 - filled, 0, filled, 11, 0, 136 - filled, barY + 3);
            Renderer.drawRegion(bannerSprite, 0, 11, 6, 18, 0, 33, barY);
            Renderer.drawRegion(bannerSprite, 6, 11, 6, 18, 0, 131, barY);
            Renderer.drawRegion(bannerSprite, 12, 11, 24, 23, 0, 14, bottomY);
        } else
        {
            if(bonusLevel > 0)
            {
                graphics.setColor(0x4a73ad);
                graphics.drawLine(39, barY, 39 + bonusLevel - 12 + 3, barY);
                graphics.drawLine(39, barY + 11 + 5, 39 + bonusLevel - 12 + 3, barY + 11 + 5);
                graphics.setColor(0x214a84);
                graphics.drawLine(39, barY + 1, 39 + bonusLevel - 12 + 3, barY + 1);
                graphics.drawLine(39, barY + 11 + 4, 39 + bonusLevel - 12 + 3, barY + 11 + 4);
                graphics.setColor(0xb5ceff);
                graphics.drawLine(39, barY + 2, 39 + bonusLevel - 12 + 3, barY + 2);
                graphics.drawLine(39, barY + 11 + 3, 39 + bonusLevel - 12 + 3, barY + 11 + 3);
                Renderer.drawRegion(bannerSprite, 0, 0, bonusLevel, 11, 0, 36, barY + 3);
                Renderer.drawRegion(bannerSprite, 0, 11, 6, 18, 0, 33, barY);
                Renderer.drawRegion(bannerSprite, 6, 11, 6, 18, 0, 33 + bonusLevel - 2, barY);
                Renderer.drawRegion(bannerSprite, 12, 11, 24, 23, 0, 14, bottomY);
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(33, barY, 50, 17);
            Renderer.drawRegion(bannerSprite, 12, 11, 24, 23, 0, 14, bottomY);
            Renderer.drawRegion(bannerSprite, 37, 11, 18, 16, 0, 18, bottomY + 3);
        }
    }

    /**
     * Draws a clock face with a pie that sweeps clockwise from the top by the share of time used.
     * The pie is drawn only while more than 10 seconds remain.
     */
    private final void paintTimer(Graphics graphics)
    {
        graphics.setColor(0xf0);
        graphics.fillArc(7, 5, 30, 30, 0, 360);
        if(timeLeft > 10)
        {
            graphics.setColor(timeLeft < difficultyParams[2] ? 0xdedffe : 0xfda2bc);
            // The negative angle sweeps clockwise. With a maximum of 60 and 45 seconds left, it is
            // -(15 × 360) / 60 = -90, a quarter.
            graphics.fillArc(12, 10, 21, 21, 90, -((difficultyParams[2] - timeLeft) * 360) / difficultyParams[2]);
        }
        clockSprite.draw(cellWidth, 20, false, false);
    }

    /**
     * Draws either the pick cursor, two brackets at the cell's sides that blink on one frame in
     * four, or the move arrows, which alternate images every frame. Both use the halves of the two
     * same-sized cursor images.
     */
    private final void drawCursor()
    {
        if(pickCursorVisible || state == 1)
        {
            Asset cSprite = frameCounter % 4 != 0 ? gridImage : cursorImage;
            Renderer.drawRegion(cSprite, halfWidth, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + cellSize * columnFromRight(cursorCell) - halfWidth, playfieldY + cellSize * rowFromBottom(cursorCell) + halfCell - halfHeight + 0);
            Renderer.drawRegion(cSprite, 0 + 0, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + cellSize * columnFromRight(cursorCell) + cellSize, playfieldY + cellSize * rowFromBottom(cursorCell) + halfCell - halfHeight + 0);
            return;
        }
        if(cursorVisible)
        {
            Asset cSprite = frameCounter % 2 == 0 ? cursorImage : gridImage;
            if(canMoveDown)
                Renderer.drawRegion(cSprite, 0, 0, halfWidth, halfHeight, 0, (boardOffsetX + cellSize * columnFromRight(cursorCell) + halfCell) - halfWidth / 2 - 2, playfieldY + cellSize * rowFromBottom(cursorCell) - 15);
            if(canMoveUp)
                Renderer.drawRegion(cSprite, halfWidth, 0, halfWidth, halfHeight, 0, (boardOffsetX + cellSize * columnFromRight(cursorCell) + halfCell) - halfWidth / 2 - 2, playfieldY + cellSize * rowFromBottom(cursorCell) + 15);
            if(canMoveRight)
                Renderer.drawRegion(cSprite, 0, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + cellSize * columnFromRight(cursorCell) - halfWidth, playfieldY + cellSize * rowFromBottom(cursorCell) + halfCell - halfHeight + 0);
            if(canMoveLeft)
                Renderer.drawRegion(cSprite, 0 + halfWidth, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + cellSize * columnFromRight(cursorCell) + cellSize, playfieldY + cellSize * rowFromBottom(cursorCell) + halfCell - halfHeight + 0);
        }
    }

    private final void paintDialog(Graphics graphics)
    {
        int iconSpace;
        if(state == 50)
            iconSpace = 20;
        else if(state == 51)
            iconSpace = 25;
        else
            iconSpace = 0;
        graphics.setColor(0);
        // Three stacked rounded boxes: a black one offset 5 px, then the outer colour, then a smaller
        // inner-colour box on top. Their drawing order gives the outline.
        graphics.fillRoundRect(dialog.left - 5, dialog.top - 5 - iconSpace, dialog.width + 20, dialog.height + 20 + dialogPadding + iconSpace, 30, 30);
        graphics.setColor(dialogOuterColor);
        graphics.fillRoundRect(dialog.left - 10, dialog.top - 10 - iconSpace, dialog.width + 20, dialog.height + 20 + dialogPadding + iconSpace, 30, 30);
        graphics.setColor(dialogInnerColor);
        graphics.fillRoundRect(dialog.left - 5, dialog.top - 5 - iconSpace, dialog.width + 10, dialog.height + 10 + dialogPadding + iconSpace, 30, 30);
        if(state == 50)
        {
            Renderer.drawRegion(iconImages, 17, 0, 11, 20, 0, (Input.screenWidth >> 1) - 5, dialog.top - iconSpace);
            Renderer.drawRegion(iconImages, 17, 0, 11, 20, 2, (Input.screenWidth >> 1) + 5, dialog.top - iconSpace);
        } else if(state == 51)
            Renderer.drawRegion(iconImages, 0, 0, 17, 25, 0, (Input.screenWidth >> 1) - 8, dialog.top - iconSpace);
        else if(state == 37)
            Renderer.drawRegion(gridImage, 0, halfHeight, halfWidth, halfHeight, 0, cellWidth * 2 - frameCounter, 20);
        dialog.draw();
        if(state == 67)
            menuPanel.draw();
        statusPanel.draw();
    }

    /**
     * Clears the bar area inside a temporary clip, then restores the clip and draws the bar sprite
     * bobbing down by frameCounter pixels.
     */
    private final void paintBottomBar(Graphics graphics)
    {
        int clipx = graphics.getClipX();
        int clipy = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(1, Input.screenHeight - menuBarHeight * 2, bottomBarWidth, menuBarHeight * 2);
        graphics.setColor(0);
        graphics.fillRect(1, Input.screenHeight - menuBarHeight * 2, bottomBarWidth, menuBarHeight * 2 + frameCounter);
        graphics.setClip(clipx, clipy, clipWidth, clipHeight);
        Renderer.drawImage(barSprite, 1, Input.screenHeight - menuBarHeight * 2 + frameCounter);
    }

    /**
     * Paints the checkerboard from two rows below row 0 up past row 6, and one column beyond each
     * side of the board. A nonzero offsetY adds a fourth extra row, so the scrolled pattern leaves
     * no gap.
     */
    private void paintBackground(Graphics g, int offsetY)
    {
        int extraRows;
        if(offsetY != 0)
            extraRows = 4;
        else
            extraRows = 3;
        g.setColor(checkerColors[1]);
        g.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
        g.setColor(checkerColors[0]);
        for(int row = -2; row < 7 + extraRows; row++)
        {
            // Odd rows start one column earlier, which makes the checker. Math.abs keeps that true
            // for the negative rows, where row % 2 is -1.
            for(int col = -Math.abs(row % 2); col < 9; col += 2)
                g.fillRect(boardOffsetX + cellSize * (boardColumns - col - 1), playfieldY + cellSize * (boardVisibleRows - row - 1) + offsetY, cellSize, cellSize);

        }

    }

    /**
     * Draws the path piece of every hero and path cell, centred in its cell, so paintTiles can
     * draw tiles over them.
     */
    private void paintTileSprites()
    {
        for(int i = 0; i < 56; i++)
        {
            int tile;
            if(((tile = board[i]) & 0xf) == 14 || (tile & 0xf) == 13)
                animations[shapeCodes[cellHistory[i]]].draw(boardOffsetX + halfCell + cellSize * columnFromRight(i), playfieldY + halfCell + cellSize * rowFromBottom(i), false, false);
        }

    }

    /**
     * Draws every cell top row first. Cells with a slide code above 0x2000 in bits 12-15, or a
     * distance in bits 20-23, are offset by the distance still to go.
     */
    private final void paintTiles()
    {
        for(int row = 6; row >= 0; row--)
        {
            for(int col = 7; col >= 0; col--)
            {
                int cell = row * boardColumns + col;
                int tile = board[cell];
                // The cleared flag 0x1000 is not above 0x2000, so cleared cells are drawn in place
                // with their clearing animation.
                if((tile & 0xf000) > 8192 || (tile & 0xf00000) != 0)
                {
                    // moving tile: direction code in bits 12-15, distance in cells from bit 20 up
                    int xOff = 0;
                    int yOff = 0;
                    switch(tile & 0xf000)
                    {
                    case 20480:
                        // The offset is distance × 20 minus fallOffset, so the tile starts that
                        // many cells away and reaches its cell when fallOffset equals distance ×
                        // 20. For example, distance 2 with fallOffset 15 gives 25.
                        yOff = ((tile / 0x100000) * 20) - fallOffset;
                        break;

                    // The codes 0x6000, 0x7000, 0x9000 and 0xA000 move on both axes at once. For
                    // example, distance 1 with fallOffset 5 puts a 0x6000 tile 15 pixels right of
                    // and 15 below its cell.
                    case 24576:
                        xOff = ((tile / 0x100000) * 20) - fallOffset;
                        yOff = (((tile / 0x100000) * 20) - fallOffset);
                        break;

                    case 28672:
                        xOff = -((tile / 0x100000) * 20) + fallOffset;
                        yOff = (((tile / 0x100000) * 20) - fallOffset);
                        break;

                    case 16384:
                        xOff = ((tile / 0x100000) * 20) - fallOffset;
                        break;

                    case 12288:
                        xOff = -((tile / 0x100000) * 20) + fallOffset;
                        break;

                    case 32768:
                        yOff = -((tile / 0x100000) * 20) + fallOffset;
                        break;

                    case 36864:
                        xOff = ((tile / 0x100000) * 20) - fallOffset;
                        yOff = (-((tile / 0x100000) * 20) + fallOffset);
                        break;

                    case 40960:
                        xOff = -((tile / 0x100000) * 20) + fallOffset;
                        yOff = (-((tile / 0x100000) * 20) + fallOffset);
                        break;
                    }
                    drawTile(board, cell, xOff, yOff, false, false);
                } else
                {
                    drawTile(board, cell, 0, 0, false, false);
                }
            }

        }

    }

	/**
	 * A level image taller than 40 pixels is raised by the excess, so its bottom edge stays at dy
	 * + 40. With a height of 55 and dy 0, it is drawn at -15 and ends at 40, the top of the board.
	 */
	final private void drawLevelImage( int dy ) {

		int overflow;
		if( ( overflow = ((Image) levelImage.data).getHeight() - 40 ) > 0 )
			dy -= overflow;

		Renderer.drawImage( levelImage , 0 , dy );
	}
	
	final private void spawnTile() {
	       
	    // Until save bit 4 or 5 is set, a pending flag first switches to state 50 or 51, keeping
	    // the old state in previousState.
	    if( reelPending && !Util.getBit( Game.Instance.flags , 4 ) ) { previousState = state; setState( (byte) 50 ); }
		if( bulbPending && !Util.getBit( Game.Instance.flags , 5 ) ) { previousState = state; setState( (byte) 51 ); }
	    
		int rndTile;
		
	    // The cursor cell is tried first, then the previous cursor cell. A set bulbPending places
	    // 7 before reelPending's 11, and the method returns once both are placed.
	    if( ( board[cursorCell] & 15 ) <= 5 && cellHistory[cursorCell] == 0 ) {
	    	if( bulbPending ) {
	    		board[cursorCell] = 7;
	    		bulbPending = false;
	    	} else {
	    		board[cursorCell] = 11;
	    		reelPending = false;
	    	}
	    	if( !bulbPending && !reelPending )
	    		return;
	    }
	    if( ( board[fromCell] & 15 ) <= 5 && cellHistory[fromCell] == 0 ) {
	    	if( bulbPending ) {
	    		board[fromCell] = 7;
	    		bulbPending = false;
	    	} else {
	    		board[fromCell] = 11;
	    		reelPending = false;
	    	}
	    	if( !bulbPending && !reelPending ) 
	    		return;
	    }

	    // Draws cells until one holds a whole value below 7, meaning an empty or plain tile with
	    // no bits set above the type, and whose cellHistory is not 14.
	    do { 
	    	rndTile = RandomUtil.range( 0 , 56 - 1 );
	    } while( board[rndTile] >= 7 || cellHistory[rndTile] == 14 );
	    	
	    if( bulbPending ) {
	    	board[rndTile] = 7;
	    	bulbPending = false;
	    } else {
	    	board[rndTile] = 11;
	    	reelPending = false;
			}
	}
	
	/**
	 * Deals every cell a random type from RandomUtil.range(1, difficultyParams[6]). A cell is
	 * redrawn while it would complete three equal values with the cells dealt before it, so no row
	 * or column of three is dealt.
	 */
	private void randomizeBoard() {
		
		for( int i = 0; i < 56; ++i ) {
			do {
				board[i] = RandomUtil.range( 1 , difficultyParams[6] );
			} while( formsTriple( i ) );
		}	
	}
	
	/**
	 * Looks only toward lower indexes, two cells toward column 0 and two toward row 0. Those are
	 * the cells dealt earlier in index order. Values are compared whole, flags included, and a
	 * cell holding exactly 14 never counts.
	 */
	private boolean formsTriple( int cell ) {

		int cnt = 1;
		int probe = cell;
		
		if( board[cell] == 14 )
			return false;
		
		while( column( probe ) > 0 ) {
			if( board[cell] == board[--probe] ) {
				if( ++cnt == 3 )
					return true;
			} else {
				cnt = 1;
				break;
			}
		}
		cnt = 1;
		
		// Walks down by 8 while each cell equals the one below it, moving cell along as it goes.
		// For cells 17, 9 and 1 all holding 4, cnt reaches 3 and the loop stops with true.
		while( (probe = cell) - 8 >= 0 && (board[cell] == board[probe-8]) && ++cnt != 3 )
			cell = probe - 8;

		return cnt == 3;
	}
	
	/**
	 * Swaps the two cells and keeps the swap only if either cell now lies in a chain; otherwise it
	 * swaps back. A kept swap marks both chains and arms a power-up by the longer chain. It then
	 * enters state 17, or the first-match lesson (40) while save bit 2 is clear, and adds progress
	 * for both sizes together.
	 */
	private void trySwap( int cellA , int cellB ) {
		
		int tileA = board[cellA];
		board[cellA] = board[cellB];
		board[cellB] = tileA;
		int chainA, chainB;
		
		chainCount = 0;
		chainA = collectChain( cellA );
		if( candidateCells[0] != -1 ) {
			++chainCount;
			markChainTiles();
		} else
			chainA = 0;
		
		// markChainTiles must already have run for cellA, because this call overwrites
		// candidateCells.
		chainB = collectChain( cellB );
		if( candidateCells[0] != -1 ) {
			++chainCount;
			markChainTiles();
		} else
			chainB = 0;
		
		// The larger chain goes first. 5 or more sets bulbPending, exactly 4 sets reelPending.
		if( chainA < chainB ) {
			int swap = chainA;
			chainA = chainB;
			chainB = swap;
		}
		
		// For chains of 5 and 3: bulbPending is set, and advanceProgress(8) clamps 8 - 3 to 4,
		// adding 10 to the gauge and 35 points.
		if( chainA != 0 ) { // Match happened
			
			bulbPending = reelPending = false;
			if( chainA >= 4 ) {
				if( chainA >= 5 )
					bulbPending = true;
				else
					reelPending = true;
			}

			animTimer = 0;
			if( !Util.getBit( Game.Instance.flags , 2 ) ) {
				returnState = 0;
				previousState = 17;
				setState( (byte) 40 );
			} else
				setState( (byte) 17 );
			advanceProgress( chainA + chainB );

		} else { // No match, revert board
			
			int tile = board[cellA];
			board[cellA] = board[cellB];
			board[cellB] = tile;	
		}
	}
	
	/**
	 * A total of 6 becomes 3, adding 10 to progress and 24 to pendingPoints. Totals of 3 or less add
	 * 7 and 3. Progress within 5 of 100 snaps to 100.
	 */
	private void advanceProgress( int matched ) {
		
		matched -= 3;
		
		if( matched < 0 )
			matched = 0;
		else if( matched > 4 )
			matched = 4;
		
		// A total of 4 gives index 1 in both tables: +8 gauge and +8 points. Totals of 3 or less
		// give index 0: +7 and +3.
		starGauge += ( matched >= 2 ? clearGaugeSteps[2] : clearGaugeSteps[matched] );
		pendingPoints += clearScores[matched];
	
		// The 5-point margin fills the gauge from 95 up. For example, 88 + 7 = 95 already snaps to
		// 100.
		if( starGauge + 5 >= 100 ) {
			starGauge = 100;
			if( !Util.getBit( Game.Instance.flags , 1 ) ) returnState = -1;
			if( bonusLevel == 0 ) bonusLevel = 100;
		}
	}
	
	/**
	 * Numbers a path in cellHistory from 1 upward, starting at startCell. It takes seven downward
	 * steps plus sideways detours paid from detourBudget, and returns the last number used, which is
	 * the path length.
	 */
	private int buildPath( int startCell ) {
		
		int detourBudget, runLength, runCount = 0, pathCell = startCell, cnt = 1;
		animTimer = 0;
		
		for( int i = 0; i < 56; ++i )
			cellHistory[i] = 0;
		
		// A narrow range at the top is widened for good: maximum 24 with minimum 22 makes the
		// minimum 19. This gives the caller's retry loop more lengths to hit.
		if( difficultyParams[5] > 20 && ( difficultyParams[5] - difficultyParams[4] < 3 ) )
			difficultyParams[4] = difficultyParams[5] - 5;
		
		// The budget is the number of sideways cells allowed. With limits 10 and 12 and a draw of
		// 11, four detour cells can be added to the seven downward ones.
		detourBudget = RandomUtil.range( 
				difficultyParams[4] , 
				difficultyParams[5]
						) - 7;
		
		while( runCount < 7 ) {
			// The first run may be empty. Later runs are longer while four or more rows remain and
			// the budget is small, and the last rows go one at a time, so runCount ends exactly at
			// 7.
			if( 7 - runCount > 3 && detourBudget < 8 )
				if( animTimer == 0 )
					runLength = RandomUtil.range( 0 , 2 );
				else 
					runLength = RandomUtil.range( 2 , 3 );
			else if( 7 - runCount > 2 )
				if( animTimer == 0 )
					runLength = RandomUtil.range( 1 , 2 );
				else
					runLength = 2;
			else
				runLength = 1;
				
			++animTimer;

			// Walk down
			while( runLength-- != 0 ) 	{
				// Each downward step numbers the cell it leaves, so the seven steps number one
				// cell in each of rows 0 to 6.
				cellHistory[pathCell] = cnt++;
				pathCell += 8;
				++runCount;
			}
			// The sideways target is drawn from row runCount, which is pathCell's row only when
			// startCell is in row 0. There is no detour on the last row or once the budget is
			// spent.
			if( rowFromBottom(pathCell) > 0 && detourBudget > 0 ) {
				// Walk sideways within the current row
				int next;
				do { 
					next = RandomUtil.range( runCount * 8 , runCount * 8 + 8 - 1 );
				} while( next == pathCell );
				
				if( next > pathCell ) 
					for( ; next > pathCell && detourBudget > 0; ++pathCell, --detourBudget ) cellHistory[pathCell] = cnt++;
				else
					for( ; pathCell > next && detourBudget > 0; --pathCell, --detourBudget ) cellHistory[pathCell] = cnt++;
			}
		}
	
		// cnt is one past the last number used, so the decrement returns the path length.
		return --cnt;
	}	
	
	/**
	 * Tests each cell of the row as a pivot. A plain pivot is swapped in place with the cell 8
	 * below in index (not on row 0) and, if that finds nothing, with the cell one higher (not at
	 * column 7). collectChain judges each trial before it is undone. A power-up pivot counts as a
	 * move by itself. The scan stops at the first hit, and every collectChain call overwrites
	 * candidateCells.
	 */
	private boolean hasMatchInRow( int row ) {
		
		boolean match = false;
		int up, right, pivotTile, other;

		for( int i = 0; i < 8; ++i ) {
			// Pivot and partner go to hintDirection and hintCell. After the scan, hintDirection
			// holds the larger index and hintCell is 1 for vertical, 0 for horizontal, or -1 for
			// none.
			hintDirection = (byte)( up = ( row * 8 ) + i ); // pivot
			right = up + 1;
			up -= 8;
			
			if( isPlainTile( pivotTile = board[up+8] ) ) {
				
				// row != 0 keeps up inside the board, and i < 7 below keeps right in the same row.
				if( row != 0 ) {
					if( isPlainTile( other = board[hintCell = (byte)up] ) ) {
						
						board[up+8]  = other;
						board[up] = pivotTile;
						
						if( collectChain( up + 8 ) + collectChain( up ) > 0 )
							match = true;
						
						board[up+8] = pivotTile;
						board[up] = other;
					}
				}

				if( !match && i < 7 ) {
					
					if( isPlainTile( other = board[hintCell = (byte)right] ) ) {
						
						board[up+8]  = other;
						board[right] = pivotTile;
						
						if( collectChain( up + 8 ) + collectChain( right ) > 0 )
							match = true;
						
						board[up+8] = pivotTile;
						board[right] = other;
					}											
				}
			} else if( isPowerUp( pivotTile ) ) {
				match = true;
				hintDirection = -1;
				hintCell = -1;
			}

			if( match )
				break;
		}

		if( match ) {
			if( hintDirection == -1 )
				return match;
			if( hintDirection < hintCell ) {
				pivotTile = hintDirection;
				hintDirection = hintCell;
				hintCell = (byte)pivotTile;
			}
			if( hintDirection - 8 == hintCell )
				hintCell = 1; // Vertical exchange
			else
				hintCell = 0;
		} else {
			hintDirection = hintCell = -1;
		}
	
		return match;
	}

	/**
	 * Gathers the run through seed into candidateCells, with the seed at [0], and returns its size;
	 * 0 means no match. A row needs two same-type neighbours beside the seed and a column two
	 * above or below, so 14 slots fit a full row plus a full column: 1 + 7 + 6.
	 */
	private int collectChain( int seed ) {
		
		int cnt;
		int verticalRun = 0;

		candidateCells[0] = seed;
		for( int i = 1; i < 14; ++i )
			candidateCells[i] = -1;

		// These limits keep the sideways scans inside the seed's row and the vertical scans inside
		// 0 to 55.
		bounds[3] = 0;
		bounds[2] = 55;
		bounds[1] = seed / 8 * 8;
		bounds[0] = bounds[1] + 7;

		if( ( board[seed] & 15 ) >= 13 ) // special block types don't match
			candidateCells[cnt = 0] = -1;
		else {
			
			candidateCells[cnt = 1] = seed;
			
			for( int dir = 0 ; dir < stepsHorizontalFirst.length ; ++dir ) {
				
				// A lone horizontal neighbour is dropped here: its slot is freed and cnt goes back
				// to 1, so vertical matches are written from slot 1. Two or more horizontal
				// neighbours stay as a run.
				if( dir == 2 ) { // finished checking horizontally
					if( candidateCells[2] == -1 ) {
						candidateCells[1] = -1;
						cnt = 1;
					}
					verticalRun = 0;					
				}

				// Each direction walks away from the seed until the limit or the first cell that
				// differs in type or is not a plain tile.
				for( int cell = seed;
						stepsHorizontalFirst[dir] < 0 ? 
								( cell += stepsHorizontalFirst[dir]) >= bounds[dir] : 
									( cell += stepsHorizontalFirst[dir] ) <= bounds[dir] ; 
											) {
										// Same type as the seed cell
					if( ( board[cell] & 15 ) == ( board[seed] & 15 ) && isPlainTile( board[cell] ) ) {
						candidateCells[cnt] = cell;
						++cnt;
						++verticalRun;
					} else
						break;
				}
			}
			
			// For example, with the seed's sideways neighbours and one cell above all matching,
			// the lone vertical cell is removed here and the chain counts 3.
			if( verticalRun == 1 ) // A single vertical neighbour is no match
				candidateCells[--cnt] = -1;
			
			if( candidateCells[2] == -1 ) { // Fewer than three cells
				candidateCells[0] = candidateCells[1] = -1;
				cnt = 0;
			} else 
				for( int i = cnt; i < 14; ++i )
					candidateCells[i] = -1;
		}

		return cnt;
	}
	
	/**
	 * Picks the path piece for cell from at most its first two path neighbours, found in the order
	 * +8, -8, +1, -1, and stores it under the cell's path number. 8 and -8 (or 1 and -1) would
	 * cancel, so the second is skipped, leaving a straight piece. A bend gives ±7 or ±9. The first
	 * path cell acts as if it had a neighbour at -8: a first cell turning to +1 gives -7, piece 3.
	 * Sums that match no case, such as 0 for a cell without neighbours, change nothing.
	 */
	private void updateShape( int cell ) {
		
		byte sum = 0;
		short shape = 0;

		for( byte i = 0, touches = 0; i < stepsVerticalFirst.length ; ++i )
			if( !atEdge( cell , stepsVerticalFirst[i] ) && 
				((( board[cell + stepsVerticalFirst[i]] & 15 ) == 13 ) || ( ( board[cell + stepsVerticalFirst[i]] & 15 ) == 14 ) || ( board[cell + stepsVerticalFirst[i]] & 0xf0 ) == 0xe0 ) ){

				if( sum + stepsVerticalFirst[i] != 0 )
					sum += stepsVerticalFirst[i];
				if( ++touches >= 2 )
					break;
			}
		
		if( cellHistory[cell] == 1 ) // First cell of the path
			if( sum != -8 && sum != 8 )
				sum -= 8;
		
		switch( sum ) {
		
			case -1:
			case 1:
				shape = 0;
				break;
			case -8:
			case 8:
				shape = 1;
				break;
			case -9:
				shape = 2;
				break;
			case -7:
				shape = 3;
				break;
			case 9:
				shape = 4;
				break;
			case 7:
				shape = 5;
				break;
			default:
				return;
		}
		
		shapeCodes[cellHistory[cell]] = shape;
	}
	
	/**
	 * Marks every cell in candidateCells up to the first -1. A path cell (cellHistory above 0)
	 * gets 0xe0 added as its uncovering mark plus the cleared flag, and the path pieces of it and
	 * its path neighbours are recomputed. Any other cell just gets the cleared flag on top of its
	 * type. If no cell off the path was marked, slot 0 becomes -1. It returns false in every case.
	 */
	private boolean markChainTiles() {
		
		int cell = 0, candidate = 0;
		int marked = 0;
		int dir = 0;
		
		for( ; candidate < candidateCells.length && (cell = candidateCells[candidate]) != -1; ++candidate ) {
			
			if( cellHistory[cell] > 0 ) {
				
				// The check stops a cell that is listed twice, or already uncovering, from having
				// 0xe0 added a second time.
				if( ( board[cell] & 0xf0 ) != 0xe0 )
					board[cell] = ( board[cell] + 0xe0) | 0x1000;
				
				updateShape( cell );
				for( dir = 0 ; dir < stepsVerticalFirst.length ; ++dir )
					if( !atEdge( cell , stepsVerticalFirst[dir] ) && isPathTile( board[cell+stepsVerticalFirst[dir]] ) )
						updateShape( cell+stepsVerticalFirst[dir] );
			} else if( cellHistory[cell] == 0 ) {
				board[cell] |= 0x1000;
				++marked;
			} else 
				break;
		}
		
		if( marked == 0 )
			candidateCells[0] = -1;
		
		return false;
	}
	
	/**
	 * Turns the slide flags of applyFlagBits into moves, in two passes per flag code. The first
	 * pass walks each line toward the flagged edge. At each empty flagged cell it scans on and
	 * pulls in the first flagged tile, recording in bits 20-23 how many cells it travels. The
	 * second pass counts the cells still empty, plus power-ups, in each line and fills every empty
	 * flagged cell with a random tile that slides in by that count.
	 */
	private void resolveFlags() {

		byte dir = 0;
		int offs;
		int flag, fallDistance , flag1 , center;
		
		// First pass
		for( ; dir < stepsHorizontalFirst.length ; ++dir ) {
			lineWalker.setDirection( -stepsHorizontalFirst[dir] );
			flag = flagMasks[dir];
			do {
				center = lineWalker.index();
				
				// For example, with flag 0x4000 on cell 3 (empty) and cell 2 (tile 4), the walk
				// toward column 0 pulls cell 2 in. Cell 3 becomes 4 + 0x4000 + 0x100000 and cell 2
				// keeps only 0x4000. The tiles beyond it move up the same way, so the gap ends up
				// at the edge.
				if( isEmptyTile( board[center] ) && ( board[center] & 0xf000 ) == flag ) {
					lineWalker.save();
					offs = 0;
					do {
						flag1 = lineWalker.index();
						if( ( board[flag1] & 15 ) >= 13 )
							offs = 0;
						else if( isPowerUp( board[flag1] ) )
							++offs;
						else if( ( board[flag1] & 0xf000 ) == flag ) {
							if( !isEmptyTile( board[flag1] ) ) {
								// Moves the first same-flag cell that fails isEmptyTile into
								// center, adding 0x100000 per cell passed, and leaves only the
								// flag behind.
								board[center] = board[flag1] + 0x100000 * offs;
								board[flag1] = flag;
								break;
							}
							++offs;
						}
					} while( lineWalker.step() >= 0 );
					lineWalker.restore();
				}
			} while( lineWalker.step() != -1 );
		}

		// Second pass
		for( dir = 0 ; dir < stepsHorizontalFirst.length ; ++dir ) {
			
			lineWalker.setDirection( stepsHorizontalFirst[dir] );
			flag = flagMasks[dir];
			
			do {
				lineWalker.save();
				fallDistance = 0;
				do {
					center = lineWalker.index();
					fallDistance = ( isEmptyTile( board[center] ) && ( board[center] & 0xf000 ) == flag ) ||	isPowerUp( board[center] ) ? fallDistance + 1 : fallDistance ;
				} while( lineWalker.step() >= 0 );
				lineWalker.restore();
				do {
					center = lineWalker.index();
					if( isEmptyTile( board[center] ) && ( board[center] & 0xf000 ) == flag ) {
						board[center] = RandomUtil.range( 1 , difficultyParams[6] ) + flag + 0x100000 * fallDistance;
					}  else if( isPowerUp( board[center] ) && fallDistance > 0 ) {
						--fallDistance;
					}
				} while( ( flag1 = lineWalker.step() ) >= 0 );
			} while( flag1 != -1 );
		}
	}
	
	/**
	 * For each cell flagged as cleared, picks the edge its gap is refilled from. A direction is
	 * open when no hero or path tile lies between the cell and that edge. The order of directions
	 * depends on the hero's last step and on where the cell lies relative to the hero. The cell
	 * becomes that direction's flag with type 0, and each tile of type 1 to 6 out to the edge is
	 * flagged to slide.
	 */
	private void applyFlagBits() {
		
		int cell = 0, dir = 0, moveDelta;
		// After a +8 step this picks which side is tried first: +1 when the hero is in columns 4
		// to 7, and -1 otherwise.
		boolean preferHorizontal = column( heroCell ) >= 4;
		boolean directionHorizontal = true;
		
		cellsCleared = false;
		bounds[0] = 56;
		bounds[1] = -1;
		
		// tryMoveAdjacent moves the hero only by +1, -1 or +8, and start values give +8, so these
		// three cases cover the deltas the hero's moves produce.
		if( ( moveDelta = heroCell - lastMoveIndex ) > 8 ) moveDelta = 8;
		for( int i = 0; i < 56; ++i ) {
			// The open flags are reset for each cell, and the row limits are recomputed for that
			// cell's row.
			directionOpen [0] = directionOpen[1] = directionOpen[2] = directionOpen[3] = true;
			bounds[2] = (i/8)*8+8;
			bounds[3] = (i/8)*8-1;
			
			if( ( board[i] & 0xf000 ) == 0x1000 ) {
				cellsCleared = true;
				// A direction stays open while its path to the edge is free
				for( dir = 0; dir < 4 ; ++dir ) 
					for( cell = i + stepsVerticalFirst[dir] ; directionOpen[dir] && ( stepsVerticalFirst[dir] < 0 ? cell > bounds[dir] : cell < bounds[dir] ) ; cell += stepsVerticalFirst[dir] )
						if( ( board[cell] & 15 ) >= 13 )
							directionOpen[dir] = false;

				// Test hint direction
				if( directionHorizontal ) {
					switch( moveDelta ) {
						case -1:
							if( i - i/8*8 > heroCell - heroCell / 8 * 8 )
								directionHorizontal = false;
							break;
						case 1:
							if( i / 8 * 8 + 8 - i > heroCell / 8 * 8 + 8 - heroCell )
								directionHorizontal = false;
							break;
						case 8:
							if( i /8 < heroCell / 8 )
								directionHorizontal = false;
							break;
					}
				}
				
				boolean down = directionOpen[0], up = directionOpen[1], right = directionOpen[2], left = directionOpen[3];
				dir = -1;
				// While directionHorizontal holds, -8 is tried first after a sideways step, and
				// after a +8 step the ±1 side chosen by preferHorizontal. Once it is false, the
				// step the hero just took comes first. The remaining directions follow as listed.
				switch( moveDelta ) {
				
					case -1:
						if( directionHorizontal ) {
							if( up ) 	     	 dir = 1;
							else if( down )  	 dir = 0;
							else if( left )  	 dir = 3;
							else if( right ) 	 dir = 2;
						} else {
							if( left )     		 dir = 3;
							else if( down )  	 dir = 0;
							else if( right ) 	 dir = 2;
							else if( up ) 	 	 dir = 1;
						}
						break;
					case 1:
						if( directionHorizontal ) {			
							if( up ) 	   		 dir = 1;
							else if( down )  	 dir = 0;
							else if( right ) 	 dir = 2;
							else if( left )  	 dir = 3;
						} else {
							if( right )     	 dir = 2;
							else if( down )  	 dir = 0;
							else if( left )  	 dir = 3;
							else if( up ) 	 	 dir = 1;
						}
						break;
					case 8:
						if( directionHorizontal ) {
							if( preferHorizontal && right )        dir = 2;
							else if( !preferHorizontal && left )   dir = 3;
							else if( right ) 	 dir = 2;
							else if( left )  	 dir = 3;
							else if( down )  	 dir = 0;
							else if( up ) 	 	 dir = 1;
						} else {
							if( down )        	 dir = 0;
							else if( right )  	 dir = 2;
							else if( left )   	 dir = 3;
							else if( up ) 	 	 dir = 1;
						}
						break;
				}
				// With no open direction, dir stays -1 and the cell keeps its 0x1000 flag.
				if( dir != -1 ) {
					board[cell = i] = flagBits[dir];
					// The loop starts at the cell itself, whose type is now 0, and flags only
					// types 1 to 6 on the way to the edge. Power-ups stay unflagged, and the slide
					// passes step over them.
					while( (stepsVerticalFirst[dir] < 0 ? cell > bounds[dir] : cell < bounds[dir]) ) {
						if( ( board[cell] & 15 ) != 0 && (board[cell] & 15) < 7 )
							board[cell] = board[cell] | flagBits[dir];
						cell += stepsVerticalFirst[dir];
					} 	
				}
			}
		}
	}

	/**
	 * Moves the hero one cell along the path when the next path number lies at +1, -1 or +8,
	 * checked in that order. The hero tile (13) and the path tile (14) trade places, lastMoveIndex
	 * records the old cell, and state 7 plays the slide. State 61 is set first, so with no next
	 * cell the hero stays and 61 decides what follows.
	 */
	private void tryMoveAdjacent() {
		
		// Advance the cursor to the next cell of its path
		
		setState( (byte) 61 ); 
		
		// First, check the cell to the right
		if( columnFromRight( heroCell ) > 0 && ( board[heroCell+1] & 15 ) == 14 && 
				cellHistory[heroCell] + 1 == cellHistory[heroCell+1] ) {
			// The walk animations are 7 for +1, 6 for -1 and 5 for +8. Each is set only when the
			// hero is not already playing it.
			if( tileAnimations[0].animation != 7 )
				tileAnimations[0].setAnimation( 7 , true , true );
			board[heroCell+1] = 13;
			board[heroCell] = 14;
			lastMoveIndex = heroCell;
			++heroCell;
			animTimer = 0;
			
			setState( (byte) 7 );
			
		} else if( column( heroCell ) > 0 && ( board[heroCell-1] & 15 ) == 14 && 
				cellHistory[heroCell] + 1 == cellHistory[heroCell-1] ) {
			if( tileAnimations[0].animation != 6 )
				tileAnimations[0].setAnimation( 6 , true , true );
			board[heroCell-1] = 13;
			board[heroCell] = 14;
			lastMoveIndex = heroCell;
			--heroCell;
			animTimer = 0;
			setState( (byte) 7 );
			
		} else if( heroCell + 8 < 56 && ( board[heroCell+8] & 15 ) == 14 && 
				cellHistory[heroCell] + 1 == cellHistory[heroCell+8] ) {
			if( tileAnimations[0].animation != 5 )
				tileAnimations[0].setAnimation( 5 , true , true );
			board[heroCell+8] = 13;
			board[heroCell] = 14;
			lastMoveIndex = heroCell;
			heroCell += 8;
			animTimer = 0;
			setState( (byte) 7 );
		}
	}
	
	/**
	 * Keys of the Edit Playfield page. The arrows move the cursor and wrap to the opposite end of
	 * the same row or column. Key 64 steps the cell's type by one, wrapping from 15 to 0, and
	 * drops any flags.
	 */
	private void handleKeyInput() {
		
		if( Input.keyCode == -6 ) {
			setState( (byte) 19 );
			return;
		}
		
		switch( Input.pressedKey ) {
			case 16: /* up */    if( row( cursorCell ) - 1 > -1 ) { fromCell = cursorCell; cursorCell -= 8; boardDirty =  true; } else { fromCell = cursorCell; cursorCell = 6 * 8 + column( cursorCell );  boardDirty =  true; } break;
			case 8:  /* down */  if( row( cursorCell ) + 1 < 7 ) { fromCell = cursorCell; cursorCell += 8; boardDirty =  true; } else { fromCell = cursorCell; cursorCell = column( cursorCell ); boardDirty =  true; } break;
			case 4:  /* left */  if( column( cursorCell ) - 1 > -1 ) { fromCell = cursorCell; --cursorCell; boardDirty =  true; } else {  fromCell = cursorCell; cursorCell = cursorCell + 8 - 1; boardDirty =  true; }  break;
			case 2:  /* right */ if( column( cursorCell ) + 1 < 8 ) { fromCell = cursorCell; ++cursorCell; boardDirty =  true; } else {  fromCell = cursorCell; cursorCell = cursorCell - 8 + 1;  boardDirty =  true; } break;
			case 64: ++board[cursorCell]; board[cursorCell] &= 15; break;
		}
	}	

    /**
     * Handles a key action in the debug / level design menu: 2 lowers the
     * selected value, 4 raises it, 8 and 16 move the selection, 64 activates it.
     */
    private void onMenuAction(int action) {
        // Pages are told apart by their first item. "-------" is the key viewer, refreshed with
        // the last key codes. "Edit Playfield" passes keys to handleKeyInput. "-" (level design)
        // takes no action. Any other page edits the selected line.
        if (this.dialog.items[0] == "-------") {
            if (Input.lastKeyCode == 0 && Input.lastActionCode == 0) {
                return;
            }
            this.dialog.setItems(new String[]{"-------", "KeyPressed : " + Input.lastKeyCode,
                "Key_actionCode : " + Input.lastActionCode});
        } else if (this.dialog.items[0] == "Edit Playfield") {
            handleKeyInput();
        } else if (this.dialog.items[0] != "-") {
            String option;
            String label;
            switch (action) {
                case 2: {
                    option = this.dialog.items[this.dialog.selected].toString();
                    // Lowering at 0 switches to NO TRICK, and raising at 100 switches to INFINITE.
                    // Either choice is cleared by moving back the other way.
                    if (option.startsWith("Star trick") && !infiniteStar) {
                        if (starGauge > 0) {
                            starGauge--;
                            this.dialog.replaceItem(option, "Star trick : " + starGauge);
                        } else {
                            noStarTrick = true;
                            infiniteStar = false;
                            starGauge = 0;
                            this.dialog.replaceItem(option, "Star trick : NO TRICK");
                        }
                    } else if (option.startsWith("Star trick")) {
                        infiniteStar = false;
                        this.dialog.replaceItem(option, "Star trick : " + starGauge);
                    } else if (option.startsWith("Time remaining")) {
                        if (timeLeft > 0) {
                            timeLeft--;
                            this.dialog.replaceItem(option, "Time remaining : " + timeLeft);
                        }
                    } else if (option.startsWith("Number of charac")) {
                        if (this.difficultyParams[6] > 3) {
                            this.difficultyParams[6]--;
                            this.dialog.replaceItem(option, "Number of charac : " + this.difficultyParams[6]);
                        }
                    } else if (option.startsWith("Number of screen")) {
                        if (this.difficultyParams[3] > 0) {
                            this.difficultyParams[3]--;
                            this.dialog.replaceItem(option, "Number of screen : " + this.difficultyParams[3]);
                        }
                    } else if (option.startsWith("Change Score")) {
                        // The score steps by 200 from 1000 up, by 50 from 100 up and by 10 above
                        // 10. At 10 or less it drops straight to 0.
                        if (this.score >= 1000) {
                            this.score -= 200;
                        } else if (this.score >= 100) {
                            this.score -= 50;
                        } else if (this.score > 10) {
                            this.score -= 10;
                        } else {
                            this.score = 0;
                        }
                        this.dialog.replaceItem(option, "Change Score : " + this.score);
                    } else if (option.startsWith("Score for 3 clear")) {
                        if (clearScores[0] > 0) {
                            clearScores[0]--;
                            this.dialog.replaceItem(option, "Score for 3 clear : " + clearScores[0]);
                        }
                    } else if (option.startsWith("Score for 4 clear")) {
                        if (clearScores[1] > 0) {
                            clearScores[1]--;
                            this.dialog.replaceItem(option, "Score for 4 clear : " + clearScores[1]);
                        }
                    } else if (option.startsWith("Score for 5 clear")) {
                        if (clearScores[2] > 0) {
                            clearScores[2]--;
                            this.dialog.replaceItem(option, "Score for 5 clear : " + clearScores[2]);
                        }
                    } else if (option.startsWith("Score for 6 clear")) {
                        if (clearScores[3] > 0) {
                            clearScores[3]--;
                            this.dialog.replaceItem(option, "Score for 6 clear : " + clearScores[3]);
                        }
                    } else if (option.startsWith("Score for 7+ clear")) {
                        if (clearScores[4] > 0) {
                            clearScores[4]--;
                            this.dialog.replaceItem(option, "Score for 7+ clear : " + clearScores[4]);
                        }
                        return;
                    } else if (option.startsWith("Score for 1 chain")) {
                        if (chainScores[0] > 0) {
                            chainScores[0]--;
                            this.dialog.replaceItem(option, "Score for 1 chain : " + chainScores[0]);
                        }
                    } else if (option.startsWith("Score for 2 chain")) {
                        if (chainScores[1] > 0) {
                            chainScores[1]--;
                            this.dialog.replaceItem(option, "Score for 2 chain : " + chainScores[1]);
                        }
                    } else if (option.startsWith("Score for 3 chain")) {
                        if (chainScores[2] > 0) {
                            chainScores[2]--;
                            this.dialog.replaceItem(option, "Score for 3 chain : " + chainScores[2]);
                        }
                    } else if (option.startsWith("Score for 4+ chain")) {
                        if (chainScores[3] > 0) {
                            chainScores[3]--;
                            this.dialog.replaceItem(option, "Score for 4+ chain : " + chainScores[3]);
                        }
                        return;
                    } else if (option.startsWith("Trick for 3 clear")) {
                        if (clearGaugeSteps[0] > 0) {
                            clearGaugeSteps[0]--;
                            this.dialog.replaceItem(option, "Trick for 3 clear : " + clearGaugeSteps[0]);
                        }
                    } else if (option.startsWith("Trick for 4 clear")) {
                        if (clearGaugeSteps[1] > 0) {
                            clearGaugeSteps[1]--;
                            this.dialog.replaceItem(option, "Trick for 4 clear : " + clearGaugeSteps[1]);
                        }
                    } else if (option.startsWith("Trick for 5+ clear")) {
                        if (clearGaugeSteps[2] > 0) {
                            clearGaugeSteps[2]--;
                            this.dialog.replaceItem(option, "Trick for 5+ clear : " + clearGaugeSteps[2]);
                        }
                        return;
                    } else if (option.startsWith("Trick for 1 chain")) {
                        if (chainGaugeSteps[0] > 0) {
                            chainGaugeSteps[0]--;
                            this.dialog.replaceItem(option, "Trick for 1 chain : " + chainGaugeSteps[0]);
                        }
                    } else if (option.startsWith("Trick for 2 chain")) {
                        if (chainGaugeSteps[1] > 0) {
                            chainGaugeSteps[1]--;
                            this.dialog.replaceItem(option, "Trick for 2 chain : " + chainGaugeSteps[1]);
                        }
                    } else if (option.startsWith("Trick for 3 chain")) {
                        if (chainGaugeSteps[2] > 0) {
                            chainGaugeSteps[2]--;
                            this.dialog.replaceItem(option, "Trick for 3 chain : " + chainGaugeSteps[2]);
                        }
                    } else if (option.startsWith("Trick for 4+ chain")) {
                        if (chainGaugeSteps[3] > 0) {
                            chainGaugeSteps[3]--;
                            this.dialog.replaceItem(option, "Trick for 4+ chain : " + chainGaugeSteps[3]);
                        }
                        return;
                    } else if (option.startsWith("TimeReel")) {
                        // Lowering stops timeReelSeconds and flashBulbPoints at 0, and Maximum time below
                        // likewise.
                        if (timeReelSeconds > 0) {
                            timeReelSeconds--;
                            this.dialog.replaceItem(option, "TimeReel : " + timeReelSeconds);
                        }
                        return;
                    } else if (option.startsWith("FlashBulb")) {
                        if (flashBulbPoints > 0) {
                            flashBulbPoints--;
                            this.dialog.replaceItem(option, "FlashBulb : " + flashBulbPoints);
                        }
                        return;
                    } else if (option.startsWith("Maximum time")) {
                        if (this.difficultyParams[2] > 0) {
                            this.difficultyParams[2]--;
                            this.dialog.replaceItem(option, "Maximum time : " + this.difficultyParams[2]);
                        }
                        return;
                    } else if (option.startsWith("Number Min Tile")) {
                        if (this.difficultyParams[4] > 7) {
                            this.difficultyParams[4]--;
                            this.dialog.replaceItem(option, "Number Min Tile : " + this.difficultyParams[4]);
                        }
                    } else if (option.startsWith("Number Max Tile")) {
                        if (this.difficultyParams[5] > 7 && this.difficultyParams[5] > this.difficultyParams[4]) {
                            this.difficultyParams[5]--;
                            this.dialog.replaceItem(option, "Number Max Tile : " + this.difficultyParams[5]);
                        }
                    } else if (option.startsWith("Load stage :")) {
                        // Steps back through the stage order used when raising the stage
                        switch (stageToLoad) {
                            case 1:
                                stageToLoad = 1;
                                break;
                            case 2:
                                stageToLoad = 2;
                                break;
                            case 3:
                                stageToLoad = 2;
                                break;
                            case 4:
                                stageToLoad = 1;
                                break;
                            case 5:
                                stageToLoad = 3;
                                break;
                            case 6:
                                stageToLoad = 4;
                                break;
                            case 7:
                                stageToLoad = 5;
                                break;
                            case 8:
                                stageToLoad = 6;
                                break;
                            case 9:
                                stageToLoad = 7;
                                break;
                            case 10:
                                stageToLoad = 8;
                                break;
                            case 11:
                                stageToLoad = 10;
                                break;
                            case 12:
                                stageToLoad = 11;
                                break;
                            case 13:
                                stageToLoad = 9;
                                break;
                            case 14:
                                stageToLoad = 12;
                                break;
                            case 15:
                                stageToLoad = 14;
                                break;
                            case 16:
                                stageToLoad = 15;
                                break;
                            case 17:
                                stageToLoad = 16;
                                break;
                            case 18:
                                stageToLoad = 17;
                                break;
                            case 19:
                                stageToLoad = 13;
                                break;
                            case 20:
                                stageToLoad = 18;
                                break;
                            case 21:
                                stageToLoad = 19;
                                break;
                            default:
                                break;
                        }
                        this.dialog.replaceItem(option, "Load stage :" + stageToLoad);
                    } else if (option.startsWith("Distance")) {
                        // A distance of 0 or less is pinned to 0 and shown as RANDOM.
                        this.difficultyParams[7]--;
                        if (this.difficultyParams[7] <= 0) {
                            this.difficultyParams[7] = 0;
                            this.dialog.replaceItem(option, "Distance Goal, Hero : RANDOM");
                        } else {
                            this.dialog.replaceItem(option, "Distance Goal, Hero : " + this.difficultyParams[7]);
                        }
                    } else if (option.startsWith("Nbr unbreakable: ")) {
                        this.difficultyParams[4]--;
                        if (this.difficultyParams[4] <= 1) {
                            this.difficultyParams[4] = 1;
                        }
                        this.dialog.replaceItem(option, "Nbr unbreakable: " + this.difficultyParams[4]);
                    }
                    return;
                }
                case 4: {
                    option = this.dialog.items[this.dialog.selected].toString();
                    if (option.startsWith("Star trick")) {
                        if (starGauge < 100) {
                            starGauge++;
                            noStarTrick = false;
                            this.dialog.replaceItem(option, "Star trick : " + starGauge);
                        } else {
                            infiniteStar = true;
                            noStarTrick = false;
                            this.dialog.replaceItem(option, "Star trick : INFINITE");
                        }
                    } else if (option.startsWith("Time remaining")) {
                        timeLeft++;
                        this.dialog.replaceItem(option, "Time remaining : " + timeLeft);
                    } else if (option.startsWith("Number of charac")) {
                        if (this.difficultyParams[6] < 5) {
                            this.difficultyParams[6]++;
                            this.dialog.replaceItem(option, "Number of charac : " + this.difficultyParams[6]);
                        }
                    } else if (option.startsWith("Number of screen")) {
                        this.difficultyParams[3]++;
                        this.dialog.replaceItem(option, "Number of screen : " + this.difficultyParams[3]);
                    } else if (option.startsWith("Change Score")) {
                        if (this.score > 1000) {
                            this.score += 200;
                        } else if (this.score > 100) {
                            this.score += 50;
                        } else {
                            this.score += 10;
                        }
                        this.dialog.replaceItem(option, "Change Score : " + this.score);
                    } else if (option.startsWith("Score for 3 clear")) {
                        clearScores[0]++;
                        this.dialog.replaceItem(option, "Score for 3 clear : " + clearScores[0]);
                    } else if (option.startsWith("Score for 4 clear")) {
                        clearScores[1]++;
                        this.dialog.replaceItem(option, "Score for 4 clear : " + clearScores[1]);
                    } else if (option.startsWith("Score for 5 clear")) {
                        clearScores[2]++;
                        this.dialog.replaceItem(option, "Score for 5 clear : " + clearScores[2]);
                    } else if (option.startsWith("Score for 6 clear")) {
                        clearScores[3]++;
                        this.dialog.replaceItem(option, "Score for 6 clear : " + clearScores[3]);
                    } else if (option.startsWith("Score for 7+ clear")) {
                        clearScores[4]++;
                        this.dialog.replaceItem(option, "Score for 7+ clear : " + clearScores[4]);
                        return;
                    } else if (option.startsWith("Score for 1 chain")) {
                        chainScores[0]++;
                        this.dialog.replaceItem(option, "Score for 1 chain : " + chainScores[0]);
                    } else if (option.startsWith("Score for 2 chain")) {
                        chainScores[1]++;
                        this.dialog.replaceItem(option, "Score for 2 chain : " + chainScores[1]);
                    } else if (option.startsWith("Score for 3 chain")) {
                        chainScores[2]++;
                        this.dialog.replaceItem(option, "Score for 3 chain : " + chainScores[2]);
                    } else if (option.startsWith("Score for 4+ chain")) {
                        chainScores[3]++;
                        this.dialog.replaceItem(option, "Score for 4+ chain : " + chainScores[3]);
                    } else if (option.startsWith("Distance")) {
                        this.difficultyParams[7]++;
                        if (this.difficultyParams[7] >= 7) {
                            this.difficultyParams[7] = 7;
                            this.dialog.replaceItem(option, "Distance Goal, Hero : " + this.difficultyParams[7] + " Might crash");
                        } else {
                            this.dialog.replaceItem(option, "Distance Goal, Hero : " + this.difficultyParams[7]);
                        }
                        return;
                    } else if (option.startsWith("Nbr unbreakable: ")) {
                        this.difficultyParams[4]++;
                        if (this.difficultyParams[4] >= 10) {
                            this.difficultyParams[4] = 10;
                            this.dialog.replaceItem(option, "Nbr unbreakable: " + this.difficultyParams[4] + " Might crash");
                        } else {
                            this.dialog.replaceItem(option, "Nbr unbreakable: " + this.difficultyParams[4]);
                        }
                    } else if (option.startsWith("Trick for 3 clear")) {
                        clearGaugeSteps[0]++;
                        this.dialog.replaceItem(option, "Trick for 3 clear : " + clearGaugeSteps[0]);
                    } else if (option.startsWith("Trick for 4 clear")) {
                        clearGaugeSteps[1]++;
                        this.dialog.replaceItem(option, "Trick for 4 clear : " + clearGaugeSteps[1]);
                    } else if (option.startsWith("Trick for 5+ clear")) {
                        clearGaugeSteps[2]++;
                        this.dialog.replaceItem(option, "Trick for 5+ clear : " + clearGaugeSteps[2]);
                    } else if (option.startsWith("Trick for 1 chain")) {
                        chainGaugeSteps[0]++;
                        this.dialog.replaceItem(option, "Trick for 1 chain : " + chainGaugeSteps[0]);
                    } else if (option.startsWith("Trick for 2 chain")) {
                        chainGaugeSteps[1]++;
                        this.dialog.replaceItem(option, "Trick for 2 chain : " + chainGaugeSteps[1]);
                    } else if (option.startsWith("Trick for 3 chain")) {
                        chainGaugeSteps[2]++;
                        this.dialog.replaceItem(option, "Trick for 3 chain : " + chainGaugeSteps[2]);
                    } else if (option.startsWith("Trick for 4+ chain")) {
                        chainGaugeSteps[3]++;
                        this.dialog.replaceItem(option, "Trick for 4+ chain : " + chainGaugeSteps[3]);
                    } else if (option.startsWith("TimeReel")) {
                        if (timeReelSeconds < 100) {
                            timeReelSeconds++;
                            this.dialog.replaceItem(option, "TimeReel : " + timeReelSeconds);
                        }
                        return;
                    } else if (option.startsWith("FlashBulb")) {
                        flashBulbPoints++;
                        this.dialog.replaceItem(option, "FlashBulb : " + flashBulbPoints);
                    } else if (option.startsWith("Maximum time")) {
                        this.difficultyParams[2]++;
                        this.dialog.replaceItem(option, "Maximum time : " + this.difficultyParams[2]);
                    } else if (option.startsWith("Number Min Tile")) {
                        if (this.difficultyParams[4] < this.difficultyParams[5] && this.difficultyParams[4] < 27) {
                            this.difficultyParams[4]++;
                            this.dialog.replaceItem(option, "Number Min Tile : " + this.difficultyParams[4]);
                        }
                    } else if (option.startsWith("Number Max Tile")) {
                        if (this.difficultyParams[5] < 27) {
                            this.difficultyParams[5]++;
                            this.dialog.replaceItem(option, "Number Max Tile : " + this.difficultyParams[5]);
                            return;
                        }
                    } else if (option.startsWith("Load stage :")) {
                        // Raising follows two separate orders: 1, 4, 6, 8, 10, 11, 12, 14 to 18,
                        // 20, and 2, 3, 5, 7, 9, 13, 19, 21. Stages 20 and 21 stay put at the
                        // ends, as 1 and 2 do when lowering.
                        switch (stageToLoad) {
                            case 1:
                                stageToLoad = 4;
                                break;
                            case 2:
                                stageToLoad = 3;
                                break;
                            case 3:
                                stageToLoad = 5;
                                break;
                            case 4:
                                stageToLoad = 6;
                                break;
                            case 5:
                                stageToLoad = 7;
                                break;
                            case 6:
                                stageToLoad = 8;
                                break;
                            case 7:
                                stageToLoad = 9;
                                break;
                            case 8:
                                stageToLoad = 10;
                                break;
                            case 9:
                                stageToLoad = 13;
                                break;
                            case 10:
                                stageToLoad = 11;
                                break;
                            case 11:
                                stageToLoad = 12;
                                break;
                            case 12:
                                stageToLoad = 14;
                                break;
                            case 13:
                                stageToLoad = 19;
                                break;
                            case 14:
                                stageToLoad = 15;
                                break;
                            case 15:
                                stageToLoad = 16;
                                break;
                            case 16:
                                stageToLoad = 17;
                                break;
                            case 17:
                                stageToLoad = 18;
                                break;
                            case 18:
                                stageToLoad = 20;
                                break;
                            case 19:
                                stageToLoad = 21;
                                break;
                            case 20:
                                stageToLoad = 20;
                                break;
                            case 21:
                                stageToLoad = 21;
                                break;
                        }
                        this.dialog.replaceItem(option, "Load stage :" + stageToLoad);
                    }
                    return;
                }
                case 8: {
                    this.dialog.previous();
                    if (this.dialog.selectionState == 1) {
                        this.dialog.selectionState = 1;
                        return;
                    }
                    return;
                }
                case 16: {
                    if (this.dialog.next() || this.dialog.selectionState != 1) {
                        return;
                    }
                    this.dialog.selectionState = 2;
                    return;
                }
                case 64: {
                    if ((label = this.dialog.items[this.dialog.selected].toString()) == "Key viewer") {
                        this.dialog.setTitle("Key viewer", null);
                        this.dialog.setItems(new String[]{"-------", "KeyPressed : " + Input.lastKeyCode,
                            "Key_actionCode : " + Input.lastActionCode, "m_bottom  : " + bottomBarHeight,
                            "top_screen : " + 40, "TOTAL : " + (40 + bottomBarHeight),
                            "DELTA : " + boardBottom, "IMAGE_HEIGHT : " + 20,
                            "(Total+delta)/IMAGE : " + (40 + bottomBarHeight + boardBottom) / 20});
                        return;
                    } else if (label == "Level Desigh") {
                        this.dialog.setTitle("Level Design", null);
                        this.dialog.setMode("-");
                        return;
                    } else if (label == "Edit Playfield") {
                        this.dialog.setTitle("Edit Playfield", null);
                        this.dialog.setMode("Edit Playfield");
                        return;
                    } else if (label == "Edit Gauge system") {
                        this.dialog.setTitle("Edit Score system", null);
                        this.dialog.setItems(new String[]{"Trick for 3 clear : " + clearGaugeSteps[0],
                            "Trick for 4 clear : " + clearGaugeSteps[1], "Trick for 5+ clear : " + clearGaugeSteps[2],
                            "Trick for 1 chain : " + chainGaugeSteps[0], "Trick for 2 chain : " + chainGaugeSteps[1],
                            "Trick for 3 chain : " + chainGaugeSteps[2], "Trick for 4+ chain : " + chainGaugeSteps[3],
                            "Back to 1st menu", "Save quit and continue", "Save quit and reset"});
                        return;
                    } else if (label == "Edit PowerUp/Other") {
                        this.dialog.setTitle("Edit PowerUp/Other", null);
                        this.dialog.setItems(new String[]{"TimeReel : " + timeReelSeconds, "FlashBulb : " + flashBulbPoints,
                            testMode ? "Test mode : on" : "Test mode : off",
                            "Number Min Tile : " + this.difficultyParams[4],
                            "Number Max Tile : " + this.difficultyParams[5], "Load stage : " + stageToLoad,
                            "Change Score : " + this.score, "No match found", "Edit Playfield", "Back to 1st menu",
                            "Save quit and continue", "Save quit and reset"});
                        return;
                    } else if (label == "Win the game") {
                        setState((byte) 64);
                        return;
                    } else if (label == "Lose the game") {
                        setState((byte) 62);
                        return;
                    } else if (label == "Save quit and reset") {
                        reset();
                        return;
                    } else if (label == "Save quit and continue") {
                        setState((byte) 1);
                        return;
                    } else if (label == "Back to 1st menu") {
                        setState((byte) 19);
                        return;
                    } else if (label == "Test mode : off") {
                        testMode = true;
                        this.dialog.replaceItem("Test mode : off", "Test mode : on");
                        return;
                    } else if (label == "Test mode : on") {
                        testMode = false;
                        this.dialog.replaceItem("Test mode : on", "Test mode : off");
                        return;
                    } else if (label == "No match found") {
                        setState((byte) 69);
                        return;
                    } else if (label.startsWith("Load stage :")) {
                        // A stage without a record falls back to level 0 through loadLevel. Test
                        // mode is then switched on and a new round starts with the loaded
                        // settings.
                        if (!loadLevelData(stageToLoad)) {
                            loadLevel(stageToLoad);
                        }
                        testMode = true;
                        reset();
                        return;
                    } else if (label.startsWith("Add chrono ")) {
                        chronoEnabled = !chronoEnabled;
                        this.dialog.replaceItem(label, "Add chrono  : " + (chronoEnabled ? "yes" : "NO"));
                    }
                }
                default:
                    break;
            }
        }
    }

    /**
     * Runs one step of the state machine per call. In the dialog states, 64 confirms and 8 and 16
     * call previous and next on the dialog.
     */
    private final void processStateInput() {
        // A plain break leaves the switch and picks the follow-up state; "break handled" skips that step.
        handled: {
            switch (this.state) {
                case 30:
                    if (Input.pressedKey == 64) {
                        // A selected of -1 means no item is chosen, and it returns to state
                        // 1.
                        if (this.dialog.selected == -1) {
                            setState((byte) 1);
                            break handled;
                        } else if (this.dialog.items[this.dialog.selected].equals(Game.getString(850))) {
                            setState((byte) 31);
                            break handled;
                        } else if (this.dialog.items[this.dialog.selected].equals(Game.getString(846))) {
                            this.dialog.setTitle(null, null);
                            Util.setBit(Game.Instance.flags, 1, true);
                            Util.setBit(Game.Instance.flags, 2, true);
                            Util.setBit(Game.Instance.flags, 4, true);
                            Util.setBit(Game.Instance.flags, 5, true);
                            this.dialog.setText(Game.getString(2434));
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                // State 31 only sets up the lesson board. Its first update moves on to 32, whose
                // text continues the lesson on the same board.
                case 31:
                    setState((byte) 32);
                    break handled;
                case 32:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            setState((byte) 33);
                            break handled;
                        } else {
                            this.dialog.next();
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                // In state 33 the cursor moves without wrapping and stops at the board's edges.
                case 33:
                    switch (Input.pressedKey) {
                        case 2:
                            if (columnFromRight(this.cursorCell) > 0) {
                                this.cursorCell++;
                                this.screenDirty = true;
                                this.groundDirty = true;
                                break;
                            }
                            break;
                        case 4:
                            if (column(this.cursorCell) > 0) {
                                this.cursorCell--;
                                this.screenDirty = true;
                                this.groundDirty = true;
                                break;
                            }
                            break;
                        case 8:
                            if (rowFromBottom(this.cursorCell) > 0) {
                                this.cursorCell += 8;
                                this.screenDirty = true;
                                this.groundDirty = true;
                                break;
                            }
                            break;
                        case 16:
                            if (row(this.cursorCell) > 0) {
                                this.cursorCell -= 8;
                                this.screenDirty = true;
                                this.groundDirty = true;
                                break;
                            }
                            break;
                        case 64:
                            // Only cells 3 and 2, the two tiles of the lesson swap, can be picked.
                            if (this.cursorCell == 3 || this.cursorCell == 2) {
                                setState((byte) 34);
                                break;
                            }
                            break;
                    }
                    break handled;
                case 34:
                    switch (Input.pressedKey) {
                        case 2:
                            if (this.cursorCell != 2) {
                                break handled;
                            } else {
                                setState((byte) 35);
                                break;
                            }
                        case 4:
                            if (this.cursorCell != 3) {
                                break handled;
                            } else {
                                setState((byte) 35);
                                break;
                            }
                    }
                    break handled;
                case 35:
                    // cursorCell is reused here as a countdown. It falls by at least 2 per call (3
                    // at frameTime 40), so the animation always ends, leaving cursorCell at 0 or
                    // below.
                    this.cursorCell -= (Util.frameTime / 40) + 2;
                    if (this.cursorCell > 0) {
                        this.tileAnimations[0].advance();
                        break handled;
                    } else {
                        this.tileAnimations[0].setAnimation(0, false, false);
                        setState((byte) 36);
                        break handled;
                    }
                case 36:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            if (this.returnState == 0) {
                                setState((byte) 37);
                                break handled;
                            } else {
                                setState((byte) 40);
                                break handled;
                            }
                        } else {
                            this.dialog.next();
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                case 37:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            break;
                        } else {
                            this.dialogVisible = true;
                            this.dialog.next();
                            return;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        return;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        return;
                    } else {
                        return;
                    }
                case 38:
                    break;
                case 40:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            if (this.returnState == 0) {
                                setState(this.previousState);
                                break handled;
                            } else {
                                setState((byte) 41);
                                break handled;
                            }
                        } else {
                            this.dialog.next();
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                case 41:
                    if (this.bonusLevel > 0) {
                        // The bonus drains like the countdown in state 35, so a full 100 takes 34
                        // calls at frameTime 40. Pinning the result to -1 stops this block and
                        // tells the key -6 check that the bonus is drained rather than unarmed.
                        this.bonusLevel -= (Util.frameTime / 40) + 2;
                        tickFrameCounter();
                        if (this.bonusLevel <= 0) {
                            this.bonusLevel = -1;
                        }
                        this.gaugeDirty = true;
                    }
                    if (Input.keyCode == -6) {
                        // With returnState 0, key -6 goes to state 20 at once. Otherwise it leads to
                        // state 42 only after the bonus has drained, and it is ignored while the
                        // bonus drains.
                        if (this.returnState == 0 || this.bonusLevel != -1) {
                            if (this.returnState == 0) {
                                setState((byte) 20);
                                break handled;
                            }
                        } else {
                            setState((byte) 42);
                            break handled;
                        }
                    } else if (Input.pressedKey == 64 && !this.dialog.isAtEnd()) {
                        this.dialog.next();
                        if (this.dialog.isAtEnd()) {
                            this.statusPanel.setText(Game.getString(1475));
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        if (this.dialog.isAtEnd()) {
                            this.statusPanel.setText(Game.getString(1475));
                            break handled;
                        }
                    }
                    break handled;
                case 42:
                    // starTrickSprite is advanced every call until it reports active.
                    if (!this.starTrickSprite.finished) {
                        this.starTrickSprite.advance();
                        break handled;
                    } else {
                        setState((byte) 43);
                        break handled;
                    }
                case 43:
                    // Advances the five clearing animations together until any one reports
                    // finished, then stops all five. It then sets save bit 1, after which a full
                    // gauge no longer sets returnState to -1.
                    if (!this.tileAnimations[1].finished && !this.tileAnimations[5].finished && !this.tileAnimations[2].finished && !this.tileAnimations[3].finished && !this.tileAnimations[4].finished) {
                        this.tileAnimations[1].advance();
                        this.tileAnimations[5].advance();
                        this.tileAnimations[2].advance();
                        this.tileAnimations[3].advance();
                        this.tileAnimations[4].advance();
                        break handled;
                    } else {
                        this.tileAnimations[1].stop();
                        this.tileAnimations[5].stop();
                        this.tileAnimations[2].stop();
                        this.tileAnimations[3].stop();
                        this.tileAnimations[4].stop();
                        Util.setBit(Game.Instance.flags, 1, true);
                        setState((byte) 44);
                        break handled;
                    }
                case 44:
                    setState((byte) 49);
                    break handled;
                case 49:
                    // The gauge spent in the lesson is emptied before the film reel lesson.
                    this.starGauge = 0;
                    setState((byte) 50);
                    break handled;
                case 50:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            if (this.returnState == 0) {
                                setState(this.previousState);
                                break handled;
                            } else {
                                setState((byte) 51);
                                break handled;
                            }
                        } else {
                            this.dialog.next();
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                case 51:
                    if (Input.pressedKey == 64) {
                        if (this.dialog.isAtEnd()) {
                            if (this.returnState == 0) {
                                setState(this.previousState);
                                break handled;
                            } else {
                                setState((byte) 37);
                                break handled;
                            }
                        } else {
                            this.dialog.next();
                            break handled;
                        }
                    } else if (Input.pressedKey == 8) {
                        this.dialogVisible = true;
                        this.dialog.previous();
                        break handled;
                    } else if (Input.pressedKey == 16) {
                        this.dialogVisible = true;
                        this.dialog.next();
                        break handled;
                    }
                    break handled;
                default:
                    break handled;
            }
            // This is reached only by a plain break, from states 37 and 38. returnState 0 returns to
            // previousState, and any other value goes to 59.
            if (this.returnState == 0) {
                setState(this.previousState);
            } else {
                setState((byte) 59);
            }
        }
        // Clearing the key means one press is handled once. The early returns in state 37 skip
        // this, so Input.pressedKey keeps its value until update clears it.
        Input.pressedKey = 0;
    }

    private final void updateAnimation() {
        // Runs the board rules of state 17 one stage per call. update sets stage 0 once the match
        // animation has run for 300 ms.
        switch (this.animState) {
            case 0:
                applyFlagBits();
                // Without cellsCleared the countdown phase is skipped and the board goes straight to
                // the chain scan.
                if (this.cellsCleared) {
                    this.animState = 1;
                    resolveFlags();
                    this.fallOffset = 0;
                    this.animTimer = 0;
                    return;
                }
                this.animState = 3;
                return;
            case 1:
                // The step is at least 1 even when frameTime is under 10. At frameTime 40 it is 5,
                // so one counter step happens every 4 calls.
                this.fallOffset += (Util.frameTime / 10) + 1;
                if (this.fallOffset >= 20) {
                    boolean hasMarked = false;
                    for (int row = 0; row < 7; row++) {
                        for (int col = 7; col >= 0; col--) {
                            // Cells come in groups of 8, so row * 8 + col covers 0..55 over 7
                            // groups. The cursor moves by 8 for the same reason.
                            int index = (row * 8) + col;
                            // Step down the counter held in bits 20-23 of each marked cell.
                            if ((this.board[index] & 15728640) != 0 && (this.board[index] & 0xf000) != 0 && (this.board[index] & 15) != 0) {
                                // One step, 0x100000, is taken off the distance. A tile that
                                // arrives loses its flags but keeps bits 4-7.
                                this.board[index] = this.board[index] - 1048576;
                                if ((this.board[index] & 15728640) != 0) {
                                    hasMarked = true;
                                } else {
                                    this.board[index] = this.board[index] & 0xff;
                                }
                            }
                        }
                    }
                    this.fallOffset = 0;
                    // When no tile is still moving, every cell is cleaned to its low byte and the
                    // board is scanned for cascades.
                    if (!hasMarked) {
                        for (int cell = 0; cell < 56; cell++) {
                            this.board[cell] = this.board[cell] & 0xff;
                        }
                        this.animState = 3;
                        return;
                    }
                    return;
                }
                return;
            case 3:
                boolean found = false;
                int points = 0;
                for (int cell = 0; cell < 56; cell++) {
                    // Power-ups are skipped as seeds. points sums the sizes of every chain found
                    // in this scan.
                    if (!isPowerUp(this.board[cell])) {
                        points += collectChain(cell);
                        if (this.candidateCells[0] != -1) {
                            markChainTiles();
                            // chainCount keeps growing until state 4 resets it, so it totals
                            // the chains over every scan in between.
                            this.chainCount++;
                            found = true;
                        }
                    }
                }
                // A cascade goes back to state 17, which replays the match animation and then
                // restarts the rules at stage 0.
                if (found) {
                    this.animTimer = 0;
                    advanceProgress(points);
                    setState((byte) 17);
                    return;
                }
                this.animState = 4;
                return;
            case 4:
                this.animTimer = 0;
                // Clamping keeps chainCount - 2 within 0..3, the length of both score tables.
                // For example, 3 chains add 2 to progress and 3 to pendingPoints, and 6 chains count
                // as 5 (+5, +5).
                if (this.chainCount > 5) {
                    this.chainCount = 5;
                }
                if (this.chainCount >= 2) {
                    this.starGauge += chainGaugeSteps[this.chainCount - 2];
                    this.pendingPoints += chainScores[this.chainCount - 2];
                } else {
                    this.starGauge++;
                }
                if (this.starGauge + 5 >= 100) {
                    this.starGauge = 100;
                    // returnState becomes -1 only while save bit 1 is clear. State 43 is where this
                    // class sets that bit.
                    if (!Util.getBit(Game.Instance.flags, 1)) {
                        this.returnState = -1;
                    }
                    if (this.bonusLevel == 0) {
                        this.bonusLevel = 100;
                    }
                }
                // State 18 banks the points and lets the hero walk on any path just uncovered.
                setState((byte) 18);
                this.chainCount = 0;
                return;
            default:
                return;
        }
    }

    /**
     * One step of the minigame per frame. Game calls it in states 25 and 36 and leaves the keys
     * to it, so they are cleared at the end.
     */
    public final void update() {
        // The clock runs only while the board is in play, one unit of timeLeft a second.
        if (this.state == 1 || this.state == 6 || this.state == 7 || this.state == 17) {
            // Whole seconds carry over: 1040 ms leave 40 toward the next second.
            this.clockMillis += Util.frameTime;
            if (this.clockMillis >= 1000) {
                this.clockMillis -= 1000;
                this.elapsedSeconds++;
                if (--this.timeLeft <= 0) {
                    setState((byte) 72);
                }
            }
        }

        switch (this.state) {
            case 0:
                // The level intro stands in the dialog box. Fire starts the round; the first round
                // ever offers the tutorial (30) first.
                this.dialogVisible = true;
                if (Input.pressedKey == 64) {
                    findMove();
                    this.previousState = 1;
                    setState(Util.getBit(Game.Instance.flags, 0) ? (byte) 1 : (byte) 30);
                }
                break;
            case 1:
                // The left soft key plays the star trick once the gauge is full; in a debug build it
                // opens the level design menu otherwise.
                if (Input.keyCode == -6) {
                    if (this.starGauge == 100 && !this.noStarTrick) {
                        setState((byte) 20);
                    } else if (Util.isDebugBuild()) {
                        setState((byte) 19);
                    }
                } else if (Input.pressedKey == 64) {
                    pickTile();
                } else if (keyStep(Input.pressedKey) != 0) {
                    // keyStep has already checked the board edge, so the new cursor stays within 0
                    // to 55.
                    this.fromCell = this.cursorCell;
                    this.cursorCell += keyStep(Input.pressedKey);
                    this.boardDirty = true;
                }
                // After eight idle seconds paintHover shows the swap findMove found.
                if ((this.blinkCounter += Util.frameTime) > 8000) {
                    this.hintVisible = true;
                }
                break;
            case 6: {
                // An arrow swaps the picked tile with that neighbour; a swap that lines up nothing is
                // undone by trySwap, and it and any other key go back to state 1.
                int step = keyStep(Input.pressedKey);
                // keyStep returns 0 at the board's edges, so the neighbour index is on the board,
                // and only a plain tile can be swapped.
                if (step != 0 && isPlainTile(this.board[this.cursorCell + step])) {
                    this.fromCell = this.cursorCell + step;
                    trySwap(this.cursorCell, this.fromCell);
                }
                // trySwap may already have moved on to 17 or 40. Checking the state keeps such a
                // move from being overwritten with 1.
                if (Input.pressedKey != 0 && this.state == 6) {
                    setState((byte) 1);
                }
                break;
            }
            case 7:
                // At frameTime 40 the slide loses 2 per call, so 20 pixels take 10 calls. Once it
                // reaches 0 the case falls into 18 to take the next step at once.
                this.animTimer -= Util.frameTime / 25 + 1;
                if (this.animTimer > 0) {
                    break;
                }
            case 18:
                // The turn's points go to score. The hero walks on while the path does: each step
                // slides it from the cell it left (animTimer 20) onto the next (0). With no step
                // left tryMoveAdjacent leaves 61.
                this.score += this.pendingPoints;
                this.pendingPoints = 0;
                tryMoveAdjacent();
                this.animTimer = 20;
                break;
            case 17:
                // Each entry clears matchTimer: the matched tiles play their animation for 300 ms,
                // then the board rules (updateAnimation) run until they pick the next state.
                if (this.matchTimer < 300) {
                    if (this.matchTimer == 0) {
                        for (int i = 1; i < 6; i++) {
                            this.tileAnimations[i].reset();
                        }
                    }
                    // The +1 makes the timer advance even with a frameTime of 0.
                    this.matchTimer += Util.frameTime + 1;
                    if (this.matchTimer >= 300) {
                        // Uncovered path cells turn into path (14). A fall under way (animState 1),
                        // as after a pause, goes on.
                        for (int cell = 0; cell < 56; cell++) {
                            if ((this.board[cell] & 0xf0) == 0xe0) {
                                this.board[cell] = 14;
                            }
                        }
                        if (this.animState != 1) {
                            this.animState = 0;
                        }
                    }
                    break;
                }
                updateAnimation();
                break;
            case 19:
                // The key viewer has no item to leave by, so there the left soft key goes back.
                if (Input.keyCode == -6 && this.dialog.items[0] == "-------") {
                    setState((byte) 19);
                } else {
                    onMenuAction(Input.pressedKey);
                }
                break;
            case 20:
                // The star trick: the hero's animation plays out, then the plain tiles of its row and
                // of the row it walks to next clear as a match would.
                this.starTrickSprite.advance();
                if (this.starTrickSprite.finished) {
                    // The hero's row and the row above it are cleared, except when the hero is on
                    // row 6, the last one.
                    for (int row = row(this.heroCell); row <= row(this.heroCell) + 1 && row < 7; row++) {
                        int count = 0;
                        for (int cell = row * 8; cell < row * 8 + 8; cell++) {
                            count = queueCell(count, cell);
                        }
                        clearQueued(count);
                    }
                    if (!this.infiniteStar) {
                        this.starGauge = 0;
                    }
                    this.bonusLevel = 0;
                    setState((byte) 17);
                }
                break;
            case 60:
                // The view climbs over the board and the 60 px gap above it while the hero crosses the
                // gap from the old top row to the new bottom row (see paintScroll).
                this.animTimer -= Util.frameTime / 5 + 1;
                // At frameTime 40 each call scrolls 9 pixels. On a 208-pixel screen the scroll
                // runs from 208 until it is no longer above 8, about 23 calls.
                if (this.animTimer > -this.boardBottom) {
                    this.scrollOffset = Input.screenHeight - 120 - (Input.screenHeight - this.animTimer) * 2 / 5;
                    break;
                }
                this.scrollOffset = 0;
                // The hero drops to row 0 of the new board, in the same column.
                this.heroCell = column(this.heroCell);
                this.board[this.heroCell] = 13;

                for(int pathLength = this.buildPath(this.heroCell); pathLength < this.difficultyParams[4] || pathLength > this.difficultyParams[5]; pathLength = this.buildPath(this.heroCell)) {
                }

                for (int i = 1; i < 28; i++) {
                    this.shapeCodes[i] = 1;
                }
                this.lastMoveIndex = this.heroCell - 8;
                this.fromCell = this.heroCell;
                this.cursorCell = this.heroCell;
                setState((byte) 18);
                break;
            case 61:
                // The hero has stopped. On the top row the screen is done: the last screen wins and
                // any other scrolls on (60). Elsewhere play goes on, or the board is dealt again (69).
                this.tileAnimations[0].setAnimation(0, true, true);
                this.hintVisible = false;
                if (stepsDown(this.heroCell) > 0) {
                    setState(findMove() ? (byte) 1 : (byte) 69);
                } else if (this.screenNumber == this.difficultyParams[3]) {
                    setState((byte) 64);
                } else {
                    startScroll();
                }
                break;
            case 62:
            case 64:
                // The picture stays frozen while black triangles close over it (see paint); free
                // play then shows the high scores.
                this.animTimer += Util.frameTime / 4 + 1;
                if (this.animTimer >= Input.screenHeight * 2) {
                    this.statusPanel.setText(Game.getString(1327));
                    setState(this.freePlay ? (byte) 68 : (byte) 63);
                }
                break;
            case 67:
            case 68:
                if (Input.pressedKey == 64) {
                    setState((byte) 63);
                }
                break;
            case 69:
                // Test mode shows no message.
                if (Input.pressedKey == 64 || this.testMode) {
                    setState((byte) 70);
                }
                break;
            case 70:
                // paint reveals the new board cell by cell as blinkCounter grows.
                this.blinkCounter += Util.frameTime / 25 + 1;
                if (this.blinkCounter >= 56) {
                    findMove();
                    setState((byte) 1);
                }
                break;
            case 72:
                if (Input.pressedKey == 64) {
                    setState((byte) 62);
                }
                break;
            default:
                processStateInput();
        }
        Input.pressedKey = 0;
        Input.keyCode = 0;
    }

    /**
     * Board step of an arrow key for the cursor, or 0 where the board ends. The board is drawn
     * mirrored, so left is +1 and up +8.
     */
    private int keyStep(int key) {
        switch (key) {
            case 2:
                return stepsRight(this.cursorCell) > 0 ? 1 : 0;
            case 4:
                return stepsLeft(this.cursorCell) > 0 ? -1 : 0;
            case 8:
                return stepsDown(this.cursorCell) > 0 ? 8 : 0;
            case 16:
                return stepsUp(this.cursorCell) > 0 ? -8 : 0;
            default:
                return 0;
        }
    }

    /**
     * Fire in play. A plain tile is picked for a swap (state 6). A film reel (11) adds timeReelSeconds
     * to timeLeft and a flash bulb (7) clears its eight neighbours for flashBulbPoints points; either
     * is used up.
     */
    private void pickTile() {
        int kind = this.board[this.cursorCell] & 15;
        if (isPlainTile(kind)) {
            setState((byte) 6);
        } else if (isPowerUp(kind)) {
            int count = 0;
            if (kind == 7) {
                // Only plain tiles among the eight neighbours are queued, and cells off the board
                // are skipped through atEdge.
                for (int i = 0; i < 8; i++) {
                    if (!atEdge(this.cursorCell, neighbourOffsets[i])) {
                        count = queueCell(count, this.cursorCell + neighbourOffsets[i]);
                    }
                }
                this.pendingPoints += this.flashBulbPoints;
            } else {
                this.timeLeft += this.timeReelSeconds;
            }
            clearQueued(count);
            // The used power-up becomes an empty cleared cell (type 0, flag 0x1000), so the board
            // rules refill it like a matched tile.
            this.board[this.cursorCell] = 0x1000;
            setState((byte) 17);
        }
    }

    // Adds the cell to candidateCells at count when it holds a plain tile; returns the new count.
    private int queueCell(int count, int cell) {
        if (isPlainTile(this.board[cell])) {
            this.candidateCells[count++] = cell;
        }
        return count;
    }

    // Marks the queued cells as markChainTiles marks a chain: path cells are uncovered, the others
    // emptied.
    private void clearQueued(int count) {
        // At most 8 cells are queued here, so the -1 end mark fits in the 14 slots.
        this.candidateCells[count] = -1;
        markChainTiles();
    }

    /**
     * Looks for a swap that lines something up (moveFound tells whether there is one) and turns
     * hasMatchInRow's answer round for paintHover: hintCell the cell, hintDirection 1 for an
     * upright pair and 0 for a level one.
     */
    private boolean findMove() {
        for (int row = 0; row < 7; row++) {
            if (this.moveFound = hasMatchInRow(row)) {
                break;
            }
        }
        // hasMatchInRow leaves the cell in hintDirection and the orientation in hintCell; swapping
        // them puts each where paintHover reads it.
        byte cell = this.hintDirection;
        this.hintDirection = this.hintCell;
        this.hintCell = cell;
        return this.moveFound;
    }

    /**
     * Starts the scroll to the next screen (60). The board just played moves to cellHistory, its
     * path cells as history << 4 | 14 for paintScroll, and a new board is dealt above it.
     */
    private void startScroll() {
        for (int cell = 0; cell < 56; cell++) {
            this.cellHistory[cell] = (this.board[cell] & 15) >= 13 ? this.cellHistory[cell] << 4 | 14 : this.board[cell];
        }
        this.randomizeBoard();
        this.screenNumber++;
        // The scroll starts a full screen height up. state 60's update counts this down and
        // paintScroll draws from it.
        this.animTimer = Input.screenHeight;
        this.scrollOffset = Input.screenHeight - 120;
        setState((byte) 60);
    }

    /**
     * Moves on the frame counter that blinks the cursor and the hint and rocks the tutorial
     * arrows and the soft key prompt.
     */
    private void tickFrameCounter() {
        this.frameCounter = (this.frameCounter + 1) % 8;
    }

    /**
     * Adds the last points to score. In free play the score then goes into the high score table
     * from slot base on, and the save is written when it got in, as Game does on quitting; the
     * score is then spent, so that quitting the ended round enters nothing more.
     */
    private void tallyScore(int base) {
        this.score += this.pendingPoints;
        this.pendingPoints = 0;
        if (this.freePlay) {
            if (Game.Instance.insertHighScore(base, this.score) != -1 && Game.Instance.saveEnabled) {
                Game.Instance.saveGame();
            }
            this.score = 0;
        }
    }

    /**
     * Freezes the picture for the closing of states 62 and 64: black triangles grow from the
     * screen's corners (edges in candidateCells[0..3]) until the screen is filled black.
     */
    private void startClosing() {
        this.candidateCells[0] = 0;
        this.candidateCells[1] = 0;
        this.candidateCells[2] = Input.screenWidth;
        this.candidateCells[3] = Input.screenHeight;
        this.candidateCells[4] = Input.screenHeight * 2;
        this.animTimer = 0;
        this.closingTransition = true;
    }

    /**
     * Row 0 (cells 0..7) is drawn at the bottom of the board and row 6 at the top.
     */
    private static int row(int cell) {
        return cell >> 3;
    }

    /**
     * Column 0 is drawn at the right edge of the board.
     */
    private static int column(int cell) {
        return cell & 7;
    }

    // Rows between the cell and row 6.
    private static int rowFromBottom(int cell) {
        return 6 - row(cell);
    }

    // Columns between the cell and column 7.
    private static int columnFromRight(int cell) {
        return 7 - column(cell);
    }

    // Cells the cursor can move from the cell before the board ends, as the arrows of state 6
    // name the ways: up is -8, down +8, left -1 and right +1.
    private static int stepsUp(int cell) {
        return row(cell);
    }

    private static int stepsDown(int cell) {
        return rowFromBottom(cell);
    }

    private static int stepsLeft(int cell) {
        return column(cell);
    }

    private static int stepsRight(int cell) {
        return columnFromRight(cell);
    }

    static {
        panelWidth = Input.screenWidth - 30;
        bottomBarHeight = Input.screenHeight - 180;
        boardOffsetX = (Input.screenWidth - boardWidth >> 1) + 1;
        // Gauge gains for 2, 3, 4 and 5 chains in one turn.
        chainGaugeSteps = new byte[]{1, 2, 3, 5};
        // Gauge gains for runs of 3, 4, and 5 or more tiles.
        clearGaugeSteps = new byte[]{7, 8, 10};
        chainScores = new byte[]{2, 3, 4, 5};
        // Entry k is k * (k + 2) for k = 1..5, so the steps grow by 5, 7, 9 and 11. The last
        // equals the initial flashBulbPoints.
        clearScores = new byte[]{3, 8, 15, 24, 35};
        cellWidth = Input.screenWidth >> 3;
        // For a 208-pixel screen, bottomBarHeight is 28, so barY is 208 - 14 - 10 = 184 and
        // bottomY is 185.
        barY = Input.screenHeight - (bottomBarHeight >> 1) - 10;
        bottomY = Input.screenHeight - 23;
        stepsVerticalFirst = new byte[]{8, -8, 1, -1};
        stepsHorizontalFirst = new byte[]{1, -1, 8, -8};
        // Offsets to the eight neighbours on an 8-wide board, in opposite pairs. atEdge
        // accepts exactly these values.
        neighbourOffsets = new byte[]{1, -1, 8, -8, 9, -7, 7, -9};
        // Listed in stepsHorizontalFirst order, so entry dir is the code of the cells lying toward
        // -stepsHorizontalFirst[dir].
        flagMasks = new int[]{16384, 12288, 20480, 32768};
        flagBits = new int[]{32768, 20480, 12288, 16384};
        resourceIds = new short[]{1049, 1044, 1045, 1046, 1047, 1043, 1048};
    }
}
