import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Minigame {
    public byte phase;
    public byte layoutMode;
    public boolean needsRedraw;
    private int adjacentCount;
    private int[] candidateCells;
    private int animTimer;
    private int scrollOffset;
    private int currentTile;
    private boolean autoStart;
    private boolean[] cellAnimating;
    private int[] bounds;
    private boolean boardDirty;
    private boolean finishPending;
    private boolean cursorVisible;
    private boolean bonusActive;
    private boolean boardHidden;
    private boolean animFlag;
    private boolean isFinished;
    private boolean isFlashing;
    private boolean blockedFlag;
    private boolean editDirty;
    private boolean changed;
    private boolean canMoveDown;
    private boolean canMoveUp;
    private boolean canMoveRight;
    private boolean canMoveLeft;
    private boolean endFlag;
    private boolean doneFlag;
    private boolean autoPlay;
    private boolean firstRun;
    private int bonusLevel;
    private int exitTile;
    public Menu dialog;
    public Menu menuPanel;
    public Menu statusPanel;
    private byte animState;
    public byte state;
    public byte currentAction;
    public boolean flashing;
    private Asset[] sprites;
    private Asset activeSprite;
    private Asset iconImages;
    private Asset bannerSprite;
    private Asset backgroundSprite;
    private Asset cursorImage;
    private Asset gridImage;
    private Asset barSprite;
    private int[] checkerColors;
    private int dialogFillColor;
    private int dialogBorderColor;
    public static final int panelWidth;
    private int dialogPadding;
    private int menuBarHeight;
    private int bottomBarWidth;
    private int halfWidth;
    private int halfHeight;
    private static final int bottomBarHeight;
    private static final int boardOffsetX;
    private boolean dragging;
    private boolean confirming;
    private byte lastDirection;
    private byte hoverCol;
    private int blinkCounter;
    private int dragStartY;
    private int timeLeft;
    private int scrollStep;
    private int frameCounter;
    private int animCounter;
    private int frameCounter2;
    private byte levelIndex;
    private int cursorIndex;
    private int lastMoveIndex;
    private int bonusTimer;
    private int accumulator;
    public int score;
    private byte clickCount;
    private boolean infiniteStar;
    private boolean hasShield;
    private boolean endingSkipped;
    public byte levelId;
    private int lives;
    private int[] cellHistory;
    private int fromCell;
    private int cursorCell;
    private static final byte[] scoreStepsA;
    private static final byte[] progressSteps;
    private static final byte[] scoreChainCounts;
    private static final byte[] cumulativeCosts;
    private static final int cellWidth;
    private static final int barY;
    private static final int bottomY;
    private boolean chronoEnabled;
    private int counterValue;
    private byte initialDirection;
    private static final byte[] dirDeltaX;
    private static final byte[] dirDeltaY;
    private static final byte[] neighbourOffsets;
    private static final int[] flagMasks;
    /**
     * 56 cells, 8 columns by 7 rows, indexed row * 8 + column. The low four bits hold the tile
     * kind.
     */
    private int[] board;
    private int[] boardCells;
    private static final int[] flagBits;
    private int bonusAmount;
    private int bonusStep;
    private int scoreMultiplier;
    private short[] shapeCodes;
    private Sprite[] animations;
    private Sprite leftColumnPanel;
    private Sprite exitAnim;
    private Sprite altSprite;
    private Sprite[] animations2;
    private static final short[] resourceIds;
    private int[] difficultyParams;
    private final int boardBottom;
    public BoardWalker pathFinder;

    // Walks the 8x7 board cell by cell in one of the four directions (-8, -1, 1, 8).
    public final class BoardWalker {
        public int direction = 8;
        public int col;
        public int row;
        private int savedCol;
        private int savedRow;

        {
            // Field initialisers run before this block, so the first reset already sees direction
            // 8 and starts at cell 0.
            this.reset();
        }

        /**
         * Rows 0..6 and columns 0..7 give 0..55.
         */
        public final int index() {
            return this.row * 8 + this.col;
        }

        /**
         * Moves to the first cell of a sweep in the new direction. Any other value keeps the
         * current position.
         */
        public final void setDirection(int direction) {
            this.direction = direction;
            this.reset();
        }

        // Returns 0 for a plain step, -2 when the walk wrapped to the next line and -1 at the end.
        public final int step() {
            // 8 and -8 sweep column by column, and 1 and -1 row by row. Any other direction
            // returns 0 without moving.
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
         * One slot only, so a second save overwrites the first.
         */
        public final void save() {
            this.savedCol = this.col;
            this.savedRow = this.row;
        }

        public final void restore() {
            this.col = this.savedCol;
            this.row = this.savedRow;
        }

        private void reset() {
            // Each start cell begins a full sweep, so 55 steps cover the board and the 56th call
            // returns -1.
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
    private static boolean canCrossEdge(int cell, byte direction) {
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
     * Tile kind lives in the low four bits; this is true only for kind 0.
     */
    private static final boolean isLeftColumn(int tile) {
        return (tile & 15) == 0;
    }

    /**
     * True for kinds 1 to 5, the ones drawTile takes from sprites.
     */
    private static final boolean isInnerLeft(int tile) {
        return (tile & 15) > 0 && (tile & 15) <= 5;
    }

    /**
     * True for kinds 0 to 5.
     */
    private static final boolean isInLeftHalf(int tile) {
        return (tile & 15) <= 5;
    }

    /**
     * True for kinds 7 and 11.
     */
    private static final boolean isSpecialColumn(int tile) {
        return (tile & 15) == 7 || (tile & 15) == 11;
    }

    /**
     * True for kinds 13 and 14, or when bits 4..7 equal 14.
     */
    private static final boolean isSpecialTile(int tile) {
        return (tile & 15) == 13 || (tile & 15) == 14 || (tile & 240) == 224;
    }

    public Minigame(int level, boolean needsRedraw) {
        this.phase = 1;
        this.adjacentCount = 0;
        this.animTimer = 0;
        this.scrollOffset = 0;
        this.boardDirty = false;
        this.finishPending = false;
        this.cursorVisible = false;
        this.bonusActive = false;
        this.boardHidden = false;
        this.animFlag = false;
        this.isFinished = false;
        this.isFlashing = false;
        this.blockedFlag = false;
        this.editDirty = false;
        this.changed = false;
        this.canMoveDown = false;
        this.canMoveUp = false;
        this.canMoveRight = false;
        this.canMoveLeft = false;
        this.endFlag = false;
        this.doneFlag = false;
        this.autoPlay = false;
        this.firstRun = true;
        this.exitTile = -1;
        this.flashing = false;
        this.dialogPadding = 20;
        this.dragging = false;
        this.confirming = false;
        this.lastDirection = -1;
        this.hoverCol = -1;
        this.blinkCounter = 0;
        this.dragStartY = 0;
        this.animCounter = 0;
        this.frameCounter2 = 0;
        this.infiniteStar = false;
        this.hasShield = false;
        this.endingSkipped = false;
        this.chronoEnabled = false;
        this.counterValue = 0;
        this.initialDirection = 2;
        this.bonusAmount = 35;
        this.bonusStep = 6;
        this.scoreMultiplier = 1;
        this.boardBottom = 60 - (bottomBarHeight + 40);
        this.pathFinder = new BoardWalker();
        this.needsRedraw = needsRedraw;
        this.loadLevelData(level);
        // Level data is read once above. With needsRedraw it is read again through loadLevel,
        // which also falls back to level 0 and stores the level number. Images and sprites come
        // later, one step per advancePhase call, starting from layoutMode 0.
        if (this.needsRedraw) {
            this.loadLevel(level);
        }

        this.layoutMode = 0;
    }

    private boolean loadLevelData(int level) {
        if (this.difficultyParams == null) {
            this.difficultyParams = new int[11];
        }

        DataReader reader;
        if (this.needsRedraw) {
            reader = new DataReader("rcup.b");
        } else {
            reader = new DataReader("rc.b");
        }

        boolean found = false;
        int offset = 0;

        // Records are scanned in file order and the first matching id wins. When none matches,
        // false is returned and no field is changed.
        while(!found && offset < reader.length()) {
            // The length byte counts itself. A value of 40 means 39 body bytes follow, so the next
            // record's length byte sits at offset + 39.
            byte recordLength = reader.readByte();
            offset = reader.position - reader.start;
            byte[] record = reader.read(offset, recordLength - 1);
            reader.seek(offset + recordLength);
            if (level == record[0]) {
                found = true;
                // Colours are four bytes, most significant first. Graphics.setColor ignores the
                // top byte.
                this.dialogFillColor = (record[15] & 255) << 24 | (record[16] & 255) << 16 | (record[17] & 255) << 8 | record[18] & 255;
                this.dialogBorderColor = (record[19] & 255) << 24 | (record[20] & 255) << 16 | (record[21] & 255) << 8 | record[22] & 255;
                this.cursorIndex = record[24];
                // byte 28 holds the length of a variable-sized block; the last three values follow it
                int tail = 28 + record[28] + 1;
                // Example: record[28] = 3 gives tail 32, so params 4, 5 and 10 come from bytes 32,
                // 33 and 34. The record must reach tail + 2.
                this.difficultyParams[0] = 0;
                // Single bytes are signed, so stored values above 127 come out negative.
                this.difficultyParams[1] = record[23];
                // Four bytes, most significant first. This becomes timeLeft at the start of each
                // round.
                this.difficultyParams[2] = (record[2] & 255) << 24 | (record[3] & 255) << 16 | (record[4] & 255) << 8 | record[5] & 255;
                this.difficultyParams[3] = record[6];
                // Params 4 and 5 bound the run length built for the start cell. The pair 7 and 7
                // also pins the start to cell 3.
                this.difficultyParams[4] = record[tail];
                this.difficultyParams[5] = record[tail + 1];
                this.difficultyParams[6] = record[27];
                this.difficultyParams[7] = 0;
                this.difficultyParams[8] = 1;
                this.difficultyParams[9] = 0;
                // Must be 0..6, since it indexes the seven resourceIds.
                this.difficultyParams[10] = record[tail + 2];
                this.checkerColors = new int[]{(record[7] & 255) << 24 | (record[8] & 255) << 16 | (record[9] & 255) << 8 | record[10] & 255, (record[11] & 255) << 24 | (record[12] & 255) << 16 | (record[13] & 255) << 8 | record[14] & 255};
            } else {
                offset += recordLength;
                // The seek above went one byte past the next length byte, and offset +
                // recordLength - 1 lands back on it.
                reader.seek(offset - 1);
            }
        }

        return found;
    }

    private void drawTile(int[] tiles, int cell, int offsetX, int offsetY, boolean clearBackground, boolean drawCovered) {
        try {
            // A cell outside 0..55 or a negative tile value raises here. The catch below then logs
            // the board instead of drawing, so no exception leaves this method.
            if (cell >= 56 || cell <= -1 || tiles[cell] < 0) {
                throw new RuntimeException("Invalid tile position");
            }

            // Cells are 20 px square, and boardOffsetX centres the 160 px wide board. For example,
            // screen width 240 gives 41.
            int tileX = boardOffsetX + 20 * columnFromRight(cell);
            int tileY = 40 + 20 * rowFromBottom(cell);
            if (clearBackground) {
                Graphics graphics = Renderer.getGraphics();
                // Column plus row parity gives the checker pattern.
                if ((column(cell) + row(cell)) % 2 == 0) {
                    graphics.setColor(this.checkerColors[0]);
                } else {
                    graphics.setColor(this.checkerColors[1]);
                }

                graphics.fillRect(tileX, tileY, 20, 20);
            }

            // Only when bits 12..15 equal exactly 1 is the tile an overlay. Its low four bits pick
            // one of the six animations2 entries, 0 draws nothing, and none of the kind drawing
            // below runs.
            if ((tiles[cell] & 0xf000) == 4096) {
                if ((tiles[cell] & 15) != 0) {
                    this.animations2[tiles[cell] & 15].paint(tileX + 10, tileY + offsetY, false, false);
                }

                return;
            }

            switch(tiles[cell] & 15) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    // Kinds 1 to 5 index sprites directly. They are drawn 10 px above the cell
                    // top, so tall pieces overlap the row above.
                    Renderer.drawImage(this.sprites[tiles[cell] & 15], offsetX + tileX, offsetY + tileY - 10);
                    break;
                case 7:
                    Renderer.drawRegion(this.iconImages, 0, 0, 17, 25, 0, tileX, offsetY + tileY - 10);
                    break;
                case 11:
                    Renderer.drawRegion(this.iconImages, 17, 0, 11, 20, 0, tileX, offsetY + tileY);
                    // The same 11 px strip is drawn again with transform 2, the MIDP mirror, 11 px
                    // to the right, forming a 22 px piece.
                    Renderer.drawRegion(this.iconImages, 17, 0, 11, 20, 2, tileX + 11, offsetY + tileY);
                    break;
                case 13:
                    // shapeCodes has 28 entries and animations six, so cellHistory values must
                    // stay in 0..27 and shape codes in 0..5. This base layer ignores offsetX and
                    // offsetY.
                    this.animations[this.shapeCodes[this.cellHistory[cell]]].paint(10 + boardOffsetX + 20 * columnFromRight(cell), 50 + 20 * rowFromBottom(cell), false, false);
                    switch(this.state) {
                        case 7:
                            int shiftX = 0;
                            int shiftY = 0;
                            // The difference is the step just taken: -8 up, -1 left, 1 right, 8
                            // down. The overlay slides by animTimer along it.
                            switch(this.cursorIndex - this.lastMoveIndex) {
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

                            this.animations2[0].paint(shiftX + tileX + 10 + offsetX, shiftY + tileY + 10 + offsetY - 4, false, false);
                            break;
                        case 20:
                            this.altSprite.paint(tileX + 10, tileY + offsetY + 10 - 4, false, false);
                            break;
                        default:
                            this.animations2[0].paint(tileX + 10, tileY + 10 + offsetY - 4, false, false);
                    }
                    break;
                case 14:
                    // Kind 14 is drawn only when the caller asks for covered cells.
                    if (drawCovered) {
                        this.animations[this.shapeCodes[this.cellHistory[cell]]].paint(10 + boardOffsetX + 20 * columnFromRight(cell), 50 + 20 * rowFromBottom(cell), false, false);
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
     * Needs every loading step of advancePhase to have run first. Slots 0 and 6 of sprites are
     * never filled, hence the null check.
     */
    public final void release() {
        ResourceLoader.unload(this.backgroundSprite.id);
        ResourceLoader.unload(this.iconImages.id);
        this.menuPanel = null;
        this.dialog = null;
        this.statusPanel = null;
        ResourceLoader.unload(this.cursorImage.id);
        ResourceLoader.unload(this.gridImage.id);
        ResourceLoader.unload(this.barSprite.id);
        ResourceLoader.unload(this.bannerSprite.id);

        int i;
        for(i = 0; i < this.sprites.length; ++i) {
            if (this.sprites[i] != null) {
                ResourceLoader.unload(this.sprites[i].id);
            }
        }

        for(i = 0; i < this.animations2.length; ++i) {
            this.animations2[i].release();
        }

        for(i = 0; i < this.animations.length; ++i) {
            this.animations[i].release();
        }

        this.leftColumnPanel.release();
        this.exitAnim.release();
        ResourceLoader.unload(this.activeSprite.id);
        this.activeSprite = null;
        this.altSprite.release();
        this.altSprite = null;
        this.sprites = null;
        this.candidateCells = null;
        this.board = null;
        this.cellHistory = null;
    }

    private void loadLevel(int level) {
        if (!this.loadLevelData(level)) {
            level = 0;
            this.loadLevelData(0);
        }

        // One-based level number: level 4 gives 5, and a missing level falls back to 0 and gives
        // 1.
        this.difficultyParams[9] = level + 1;
    }

    // Runs one loading step per call and returns the number of the next step.
    public final byte advancePhase() {
        switch(this.layoutMode) {
            case 0:
                this.cellAnimating = new boolean[4];
                this.bounds = new int[4];
                if (this.candidateCells == null) {
                    this.candidateCells = new int[14];
                }

                this.menuPanel = new Menu((byte)0, 15, 45, panelWidth >> 1, 80);
                this.flashing = false;
                this.bonusLevel = 0;
                this.dialog = new Menu((byte)0, 15, 45, panelWidth, Input.screenHeight);
                this.statusPanel = new Menu((byte)2, this.dialog.x, this.dialog.y + this.dialog.height + Renderer.fontHeight(), panelWidth, Renderer.fontHeight() * 3);
                ResourceLoader.prepare();
                break;
            case 1:
                // Steps must run in order. Step 2 reads the bar size, step 4 allocates the board
                // that step 8 fills, and step 6 creates the sprites that steps 9 and 10 configure.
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
                // Only halved sizes are compared, so widths 20 and 21 both count as 10.
                if (this.halfWidth != ((Image)this.gridImage.data).getWidth() >> 1) {
                    throw new RuntimeException("mismatch in image width");
                }

                if (this.halfHeight != ((Image)this.gridImage.data).getHeight() >> 1) {
                    throw new RuntimeException("mismatch in image height");
                }
                break;
            case 4:
                this.altSprite = new Sprite((short)1054);
                this.altSprite.setAnimation(0, false, false);
                this.board = new int[56];
                this.cellHistory = new int[56];
                break;
            case 5:
                this.bannerSprite = ResourceLoader.load((short)1034, 1);
                break;
            case 6:
                this.leftColumnPanel = new Sprite((short)1055);
                this.exitAnim = new Sprite((short)1056);
                this.exitAnim.visible = false;
                this.animations2 = new Sprite[6];
                this.animations2[0] = new Sprite((short)1053);
                this.animations2[1] = new Sprite((short)1059);
                this.animations2[5] = new Sprite((short)1058);
                this.animations2[2] = new Sprite((short)1061);
                this.animations2[3] = new Sprite((short)1057);
                this.animations2[4] = new Sprite((short)1060);
                this.animations = new Sprite[6];
                this.shapeCodes = new short[28];

                for(int i = 0; i < 6; ++i) {
                    this.animations[i] = new Sprite((short)1052);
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
                this.levelId = 0;
                // difficultyParams[10] comes from the level record.
                this.activeSprite = ResourceLoader.load(resourceIds[this.difficultyParams[10]], 1);
                this.accumulator = 0;
                this.fromCell = 0;
                this.cursorCell = 0;
                this.levelIndex = 1;
                break;
            case 8:
                this.randomizeBoard();
                this.scoreMultiplier = 2;
                // A run-length range of exactly 7 to 7 fixes the start at cell 3. Otherwise the
                // start is a cell of the first row, since indices 0..7 are row 0.
                if (this.difficultyParams[4] == 7 && this.difficultyParams[5] == 7) {
                    this.cursorIndex = 3;
                } else {
                    this.cursorIndex = RandomUtil.range(0, 7);
                }

                // Marked as kind 13 before the run lengths are built, so the count starts from
                // this cell.
                this.board[this.cursorIndex] = 13;

                // repeat until the value for the start cell lies within the level's limits
                for(int runLength = this.buildRunLengths(this.cursorIndex); runLength < this.difficultyParams[4] || runLength > this.difficultyParams[5]; runLength = this.buildRunLengths(this.cursorIndex)) {
                }
                break;
            case 9:
                // Points one row above the start, off the board, so the first move reads as a
                // downward step (difference 8) in drawTile.
                this.lastMoveIndex = this.cursorIndex - 8;
                this.bonusTimer = 0;
                this.timeLeft = this.difficultyParams[2];
                this.scrollStep = 0;
                this.frameCounter2 = 0;
                this.animCounter = 0;
                this.frameCounter = 0;
                this.leftColumnPanel.setAnimation(1, true, true);
                this.exitAnim.setAnimation(0, true, true);
                this.leftColumnPanel.restart();
                this.animations2[0].setAnimation(0, true, true);
                break;
            case 10:
                this.animations2[1].setAnimation(0, false, true);
                this.animations2[5].setAnimation(0, false, true);
                this.animations2[2].setAnimation(0, false, true);
                this.animations2[3].setAnimation(0, false, true);
                this.animations2[4].setAnimation(0, false, true);
                this.clickCount = 0;
                break;
            case 11:
                this.score = 0;

                // Entry 0 keeps its allocated value 0; only entries 1..27 start at 1.
                for(int i = 1; i < 28; ++i) {
                    this.shapeCodes[i] = 1;
                }

                this.setState((byte)0);
                this.autoPlay = false;
                this.dragging = false;
                this.confirming = false;
                this.lastDirection = -1;
                this.hoverCol = -1;
                this.dragStartY = 0;
                this.blinkCounter = 0;
                this.fromCell = this.cursorIndex;
                this.cursorCell = this.cursorIndex;
        }

        // After step 11 this returns 12. Later calls run no step but still raise layoutMode.
        this.layoutMode = (byte)(this.layoutMode + 1);
        return this.layoutMode;
    }

    /**
     * Starts a new round with the loaded assets. Unlike the loading steps, score and
     * scoreMultiplier are kept, and bonusTimer starts at 100 when infiniteStar is set.
     */
    public final void reset() {
        this.autoPlay = false;
        this.dragging = false;
        this.confirming = false;
        this.lastDirection = -1;
        this.hoverCol = -1;
        this.dragStartY = 0;
        this.blinkCounter = 0;
        if (this.activeSprite != null) {
            this.activeSprite = ResourceLoader.unload(this.activeSprite.id);
        }

        // The level sprite is reloaded because difficultyParams[10] picks it.
        this.activeSprite = ResourceLoader.load(resourceIds[this.difficultyParams[10]], 1);
        this.accumulator = 0;
        this.fromCell = 0;
        this.cursorCell = 0;
        this.flashing = false;
        this.levelIndex = 1;
        this.randomizeBoard();
        if (this.difficultyParams[4] == 7 && this.difficultyParams[5] == 7) {
            this.cursorIndex = 3;
        } else {
            this.cursorIndex = RandomUtil.range(0, 7);
        }

        this.board[this.cursorIndex] = 13;

        for(int runLength = this.buildRunLengths(this.cursorIndex); runLength < this.difficultyParams[4] || runLength > this.difficultyParams[5]; runLength = this.buildRunLengths(this.cursorIndex)) {
        }

        this.lastMoveIndex = this.cursorIndex - 8;
        this.bonusTimer = 0;
        if (this.infiniteStar) {
            this.bonusTimer = 100;
        }

        this.bonusLevel = 0;
        this.timeLeft = this.difficultyParams[2];
        this.counterValue = 0;
        this.scrollStep = 0;
        this.frameCounter2 = 0;
        this.animCounter = 0;
        this.frameCounter = 0;
        this.leftColumnPanel.setAnimation(1, true, true);
        this.exitAnim.setAnimation(0, true, true);
        this.leftColumnPanel.restart();
        this.animations2[0].setAnimation(0, true, true);
        this.animations2[1].setAnimation(0, false, true);
        this.animations2[5].setAnimation(0, false, true);
        this.animations2[2].setAnimation(0, false, true);
        this.animations2[3].setAnimation(0, false, true);
        this.animations2[4].setAnimation(0, false, true);
        this.clickCount = 0;
        this.endFlag = false;
        this.doneFlag = false;

        for(int i = 1; i < 28; ++i) {
            this.shapeCodes[i] = 1;
        }

        this.fromCell = this.cursorIndex;
        this.cursorCell = this.cursorIndex;
        this.setState((byte)0);
    }

    static {
        // These sizes are fixed when the class is first used, so Input.screenWidth and
        // screenHeight must be set before then. Panels start at x 15, leaving 15 px on each side.
        panelWidth = Input.screenWidth - 30;
        // The board area ends at y 180 (top 40 plus 7 rows of 20 px), and this is the height left
        // below it. Screen height 320 gives 140, barY 240 and boardBottom -120.
        bottomBarHeight = Input.screenHeight - 180;
        boardOffsetX = (Input.screenWidth - 160 >> 1) + 1;
        scoreStepsA = new byte[]{1, 2, 3, 5};
        progressSteps = new byte[]{7, 8, 10};
        scoreChainCounts = new byte[]{2, 3, 4, 5};
        // Entry k is k * (k + 2) for k = 1..5, so the steps grow by 5, 7, 9 and 11. The last
        // equals the initial bonusAmount.
        cumulativeCosts = new byte[]{3, 8, 15, 24, 35};
        cellWidth = Input.screenWidth >> 3;
        barY = Input.screenHeight - (bottomBarHeight >> 1) - 10;
        bottomY = Input.screenHeight - 23;
        // Both tables hold the same four board steps, with the row and column moves swapped at
        // each index.
        dirDeltaX = new byte[]{8, -8, 1, -1};
        dirDeltaY = new byte[]{1, -1, 8, -8};
        // Offsets to the eight neighbours on an 8-wide board, in opposite pairs. canCrossEdge
        // accepts exactly these values.
        neighbourOffsets = new byte[]{1, -1, 8, -8, 9, -7, 7, -9};
        // The same four bits 12..15 values as flagBits, in reverse order. They share the field
        // drawTile tests for exactly 1.
        flagMasks = new int[]{16384, 12288, 20480, 32768};
        flagBits = new int[]{32768, 20480, 12288, 16384};
        resourceIds = new short[]{1049, 1044, 1045, 1046, 1047, 1043, 1048};
    }
}
