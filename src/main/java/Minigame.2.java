import javax.microedition.lcdui.Graphics;

public final class Minigame {
    public byte phase = 1;
    private int isActionDown = 0;
    private int offset = 0;
    private int[] tileData;
    private boolean completed = false;
    private boolean statusVisible = false;
    private boolean cursorVisible = false;
    private boolean panelHidden = false;
    private boolean boardHidden = false;
    private boolean menuVisible = false;
    private boolean isFinished = false;
    private boolean isFlashing = false;
    private boolean blockedFlag = false;
    private boolean editDirty = false;
    private boolean changed = false;
    private boolean canMoveDown = false;
    private boolean canMoveUp = false;
    private boolean canMoveRight = false;
    private boolean canMoveLeft = false;
    private boolean skippable = false;
    private boolean firstRun = true;
    public Menu dialog;
    public Menu statusPanel;
    private byte boardOffset;
    public byte state;
    public byte currentAction;
    public boolean roundFinishedFlag = false;
    private Asset[] sprites;
    private Asset backgroundImage;
    private Asset cursor;
    private Asset gridOverlay;
    /**
     * Fixed when the class is initialised, using the screen width at that moment.
     */
    public static final int panelWidth = Input.screenWidth - 30;
    private int dialogPadding = 20;
    private int validBoardSlotSize;
    private int panelXoffset;

    private static final int cellSize = 20;
    private static final int boardColumns = 8;
    private static final int boardVisibleRows = 7;
    private static final int boardBufferRows = 2;
    /**
     * 7 visible rows plus 2 buffer rows gives 9; the paint loop starts at row 9, so rows 7 to 9
     * are skipped.
     */
    private static final int boardTotalRows = boardVisibleRows + boardBufferRows;
    private static final int boardWidth = boardColumns * cellSize;
    /**
     * Subtraction binds tighter than the shift, so this centres the 160-pixel board; a 240-wide
     * screen gives (80 >> 1) + 1 = 41.
     */
    private static final int boardOffsetX = (Input.screenWidth - boardWidth >> 1) + 1;
    private static final int playfieldY = 40;
    private static final int gValidTilesBaseOffset = 10;

    private static final int COL_BACKGROUND = 0x00FF00; // green

    private boolean buttonPressed = false;
    private boolean keyHeld = false;
    private byte direction = -1;
    private byte lastDirection = -1;
    private int dragStartX = 0;
    private int dragStartY = 0;
    private int verticalBoardSpacing;
    private int hoverTile;
    public byte levelId;
    private int touchStartY;
    private int cursorTile;
    private int[] validTiles;
    private int[] boardTiles;
    private Sprite[] tileSprites;
    private Sprite highlightSprite;
    private Sprite[] markerSprites;

	// Resets the flags and applies those of the current state.
    public final void processState() {
        this.menuVisible = true;
        this.blockedFlag = true;
        this.changed = true;
        this.boardHidden = true;
        this.panelHidden = true;
        this.canMoveLeft = false;
        this.canMoveRight = false;
        this.canMoveUp = false;
        this.canMoveDown = false;
        this.isFlashing = false;
        this.editDirty = false;
        this.cursorVisible = false;
        this.statusVisible = false;
        this.completed = false;
        this.isFinished = false;
        // Skippable is set only in phase 1; in phase 0 it keeps the value from the previous state.
        if (this.phase == 1) {
            this.skippable = true;
        }
        switch (this.state) {
            case 0: {
                this.dialogPadding = 0;
                this.panelHidden = false;
                this.boardHidden = false;
                // Only state 0 clears firstRun here; setState sets it again on every switch.
                this.firstRun = false;
                this.blockedFlag = false;
                this.menuVisible = false;
                if (this.phase == 0) {
                    this.dialog.setBounds(15, 45, Minigame.panelWidth, 80);
                    this.statusPanel.setBounds(0, 115, Input.screenWidth, Input.screenHeight - 115 - Game.titleMargin);
                }
                Game.setFadeIn((byte)1);
                Game.setFadeOut((byte)1);
                break;
            }
            case 1: {
                this.statusVisible = true;
                Game.setFadeIn((byte)0);
                break;
            }
            case 2: {
                if(this.phase==1)
                {
                	this.skippable = false;
                }
                break;
            }
            case 6: {
                // Each move flag is set only when the cursor is not on that edge of the board.
                if (this.row(this.cursorTile) > 0) {
                    this.canMoveUp = true;
                }
                if (this.rowFromBottom(this.cursorTile) > 0) {
                    this.canMoveDown = true;
                }
                if (this.columnFromRight(this.cursorTile) > 0) {
                    this.canMoveRight = true;
                }
                if (this.column(this.cursorTile) > 0) {
                    this.canMoveLeft = true;
                }
                this.cursorVisible = true;
                break;
            }
            case 7:
            {
            	if(this.phase==1)
                {
                	this.skippable = false;
                }
                break;
            }
            case 17: {
            	this.skippable = false;
                this.keyHeld = false;
                this.buttonPressed = false;
                this.direction = -1;
                this.lastDirection = -1;
                this.dragStartY = 0;
                this.dragStartX = 0;
                break;
            }
            case 18: {
                // In phase 1 this returns before anything is set, so all move flags stay false and
                // the cursor stays hidden from the reset above.
                if(phase ==1)
                {
                	return;
                }
                // The bounds test before each && keeps the neighbour index inside the board, so
                // validTiles is read only when a neighbour exists; a move is allowed only when the
                // neighbour's top nibble is 0x1000.
                this.canMoveDown = (this.rowFromBottom(this.hoverTile) > 0) && ((this.validTiles[this.hoverTile + boardColumns] & 0xF000) == 0x1000);
                this.canMoveUp   = (this.row(this.hoverTile) > 0) && ((this.validTiles[this.hoverTile - boardColumns] & 0xF000) == 0x1000);
                this.canMoveRight = (this.columnFromRight(this.hoverTile) > 0) && ((this.validTiles[this.hoverTile + 1] & 0xF000) == 0x1000);
                this.canMoveLeft = (this.column(this.hoverTile) > 0) && ((this.validTiles[this.hoverTile - 1] & 0xF000) == 0x1000);
                if (this.canMoveDown || this.canMoveUp || this.canMoveRight || this.canMoveLeft) {
                    // The cursor moves to the hover tile only when at least one move is possible;
                    // otherwise it keeps its earlier position and stays hidden.
                    this.cursorTile = this.hoverTile; // store starting position
                    this.cursorVisible = true;
                }
                break;
            }
            case 20: {
                this.skippable = false;
                break;
            }
            case 30: {
            	Game.setFadeOut((byte)3);
                this.isFlashing = true;
                if(phase==1)
                {
                	this.menuVisible = false;
                }
                break;
            }
            case 31:
            case 32: {
                Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = false;
                this.isFlashing = true;
                if(phase==0)
                {
                	// In phase 0 touchStartY takes the current cursor tile.
                	this.touchStartY = this.cursorTile;
                }
                break;
            }
            case 33: {
            	Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = false;
                this.isFlashing = false;
                this.statusVisible = true;
                break;
            }
            case 34: {
            	Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = false;
                this.isFlashing = false;
                this.statusVisible = false;
                this.cursorVisible = true;
                break;
            }
            case 35: {
            	Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = false;
                if(phase==0)
                {
                	this.statusVisible = false;
                    this.cursorVisible = true;
                }
                break;
            }
            case 36: {
            	Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = false;
                this.isFlashing = true;
                break;
            }
            case 37: {
            	Game.setFadeOut((byte)3);
                this.statusVisible = false;
                this.isFlashing = true;
                this.skippable = false;
                if (this.levelId != 0) {
                    this.isFinished = true;
                    this.panelHidden = false;
                    this.boardHidden = false;
                    this.changed = true;
                    this.blockedFlag = true;
                    this.menuVisible = false;
                }
                break;
            }
            case 38: {
                break;
            }
            case 40: {
            	Game.setFadeOut((byte)3);
                this.isFlashing = true;
                this.isFinished = true;
                this.boardHidden = true;
                if (this.levelId != 0) {
                    this.changed = true;
                    this.blockedFlag = true;
                    this.menuVisible = true;
                    this.boardHidden = false;
                }
                this.skippable = false;
                break;
            }
            case 41: {
            	// Levels 29 and 0 get fade out 3, all others 2.
            	Game.setFadeOut(
            		    levelId == 29 || levelId == 0
            		        ? (byte)3
            		        : (byte)2
            		);


                this.skippable = false;
                if (this.levelId != 0) {
                    this.isFinished = true;
                    this.panelHidden = false;
                    this.boardHidden = false;
                    this.changed = true;
                    this.blockedFlag = true;
                    this.menuVisible = true;
                }
                this.isFlashing = true;
                break;
            }
            // States 42 to 44 clear skippable and then fall into the 49 setup; 49 alone leaves
            // skippable as it was.
            case 42:
            case 43:
            case 44:
                this.skippable = false;
            case 49:
            	Game.setFadeOut((byte)3);
                this.isFinished = true;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.blockedFlag = true;
                this.menuVisible = true;
                this.isFlashing = false;
                break;
            // 50 sets the fade out and then falls into 51; 51 alone keeps the current fade out.
            case 50:
                Game.setFadeOut((byte)3);
            case 51: {
                this.isFlashing = true;
                if (this.levelId != 0) {
                    this.isFinished = true;
                    this.panelHidden = false;
                    this.boardHidden = false;
                    this.changed = true;
                    this.blockedFlag = true;
                    this.menuVisible = false;
                }
                break;
            }
            case 60:
            case 61:
            case 63:
                break;
            // 64 sets roundFinishedFlag and falls into 62; the state check below means only 62
            // clears it.
            case 64:
                Game.setFadeOut((byte)0);
                Game.setFadeIn((byte)1);
                this.roundFinishedFlag = true;
            case 62: {
                if (this.state == 62) {
                    this.roundFinishedFlag = false;
                }
                Game.setFadeOut((byte)0);
                Game.setFadeIn((byte)1);
                this.editDirty = true;
                break;
            }
            case 67:
            case 68: {
                Game.setFadeOut((byte)1);
                Game.setFadeIn((byte)1);
                this.menuVisible = false;
                this.blockedFlag = false;
                this.panelHidden = false;
                this.boardHidden = false;
                this.changed = true;
                this.isFlashing = true;
                if (this.phase == 1) {
                    this.skippable = false;
                }
                break;
            }
            case 69: {
                this.isFlashing = true;
                break;
            }
            case 70: {
                this.boardHidden = false;
                break;
            }
            case 72: {
                Game.setFadeIn((byte)1);
                this.changed = true;
                this.isFlashing = true;
                break;
            }
            default:
                break;
        }
    }

	private boolean paintPlayfieldFrame(Graphics graphics) {
		// Any other title fills the screen with the backdrop colour, draws the dialog and returns
		// true. These two titles instead hide the board and panel, show the status and return
		// false.
		if (this.dialog.items[0] != "-" && this.dialog.items[0] != "Edit Playfield") {
			graphics.setColor(COL_BACKGROUND);
			graphics.fillRect(0, 0, Input.screenWidth, Input.screenHeight);
			this.dialog.render();
			return true;
		}
		this.changed = true;
		this.panelHidden = true;
		this.boardHidden = true;
		this.statusVisible = true;
		
		return false;
	}
    
	private final void paintBoard(Graphics graphics) {
		int specialTile = 0; // This holds the index of the block whose value is 13

		if (!this.boardHidden) {
			paintBackground(graphics, 0);
			for (int row = boardTotalRows; row >= 0; row--) {
				// Runs from one column past the board down to -1; out-of-range columns are skipped
				for (int col = boardColumns; col >= -1; col--) {
					// The index can fall outside the board here, but it is used only after the
					// range check below.
					int index = row * boardColumns + col;
					// Only draw tiles within the boardColumns range and within inner rows.
					if (col < 0 || col >= boardColumns || row < 0 || row >= boardVisibleRows) {
						continue;
					}
					// Columns are drawn mirrored, rows from the bottom up
					if (isInnerLeft(this.boardTiles[index])) {

						if (this.state != 43) {
							// Sprites are chosen by the low nibble, so the sprites array needs an
							// entry for every value from 0 to 15 that the board holds. With col 0
							// and row 0, x = boardOffsetX + 140 and y = 40 + 120 - 10.
							Renderer.drawImage(this.sprites[this.boardTiles[index] & 0xF],
									boardOffsetX + cellSize * (boardColumns - 1 - col),
									playfieldY + (cellSize * (boardVisibleRows - 1 - row) - gValidTilesBaseOffset));
						} else {
							this.markerSprites[this.boardTiles[index] & 0xF].draw(boardOffsetX + cellSize * (boardColumns - 1 - col) + gValidTilesBaseOffset,
									playfieldY + cellSize * (boardVisibleRows - 1 - row), false, false);
						}

					} else if ((this.boardTiles[index] & 0xF) != 0) {
						// Tile sprite 1 is used for states above 40, or for state 37 on a nonzero
						// level; otherwise sprite 0.
						int btoi = (this.state > 40 || (this.levelId != 0 && this.state == 37)) ? 1 : 0;
						this.tileSprites[btoi].draw(boardOffsetX + cellSize * (boardColumns - 1 - col) + gValidTilesBaseOffset,
								playfieldY + cellSize * (boardVisibleRows - 1 - row) + gValidTilesBaseOffset, false,
								false);
						
						// The indices are visited in falling order, so the smallest index holding
						// 13 wins. If no tile holds 13, the marker goes to tile 0.
						if ((this.boardTiles[index] & 0xF) == 13) {
							specialTile = index;
						}
					}
				}
			}
		}

		int offset = 0;
		switch (this.state) {
			case 33:
				// Two overlay slices 20 pixels apart, each centred on x + 90 and x + 110 by half
				// the slot size, less 2.
				Renderer.drawRegion(this.gridOverlay, this.validBoardSlotSize, 0, this.panelXoffset,
						this.validBoardSlotSize, 0,
						boardOffsetX + 80 + gValidTilesBaseOffset - this.validBoardSlotSize / 2 - 2,
						140 + this.verticalBoardSpacing);
				Renderer.drawRegion(this.gridOverlay, this.validBoardSlotSize, 0, this.panelXoffset,
						this.validBoardSlotSize, 0,
						boardOffsetX + 100 + gValidTilesBaseOffset - this.validBoardSlotSize / 2 - 2,
						140 + this.verticalBoardSpacing);
				break;
			case 34:
				// Painting in state 34 sets a move flag and shows the cursor; these stay set until
				// the next state reset.
				if (column(this.cursorTile) == 3) {
					this.canMoveLeft = true;
				} else {
					this.canMoveRight = true;
				}
				this.cursorVisible = true;
				break;
			case 35:
				// In state 35 the marker is shifted left by cursorTile pixels.
				offset = this.cursorTile;
				break;
			default:
				break;
		}

		// Draw the marker over the tile that holds 13.
		if (!this.boardHidden) {

			Sprite s = (state == 42 ? this.highlightSprite :
		        this.markerSprites[0]);
		    s.draw(boardOffsetX + cellSize * columnFromRight(specialTile) + gValidTilesBaseOffset - offset,
		        playfieldY + cellSize * rowFromBottom(specialTile),
		        false, false);
		    
		}
	}
	
	private void paintGridRowStripes(int stripeY) {
		int col = boardOffsetX - cellSize;
		int index = -1;
		// Alternate between the two background blocks, starting one cell left of the board.
		while (col < Input.screenWidth) {
			// Java's -1 % 2 is -1, so the first block drawn, left of the board, uses srcX 22 and
			// the blocks then alternate.
			int srcX = (index % 2 == 0) ? 0 : 22;
			Renderer.drawRegion(this.backgroundImage, srcX, 0, cellSize, 18, 0, col, stripeY);
			col += cellSize;
			index++;
		}
	}

	/**
	 * paintBackdrop – renders a background stripe with a divider.
	 * The column pair that contains rowIndex gets the wide divider block in its
	 * first column and the narrow one at the right edge of its second column;
	 * all other columns alternate between the two normal background blocks.
	 *
	 * @param y        the y position of the stripe
	 * @param rowIndex the column index that selects the divider pair
	 */
	private void paintBackdrop(int y, int rowIndex) {
		// Rounds down to an even column, so 4 and 5 both give the pair 4 and 5; -1 gives -2.
		int pairRow = rowIndex - (rowIndex % 2 == 0 ? 0 : 1);
		int nextRow = pairRow + 1;
		// Starting column index (negative allows drawing one block off‑screen)
		int x = boardOffsetX - cellSize;
		int colIndex = -1;
		// Draw from starting x until off screen
		while (x < Input.screenWidth) {
			int srcX, srcY = 0;
			int w, h, transform = 0;
			int dx = x, dy = y;
			if (colIndex == pairRow) {
				srcX = 42;
				srcY = 0;
				w = 24;
				h = 18;
			} else if (colIndex == nextRow) {
				// Narrow divider, aligned to the right edge of the cell
				srcX = 66;
				srcY = 0;
				w = 4;
				h = 18;
				// Right-aligned in the cell: x + 20 - 4 = x + 16.
				dx = x + cellSize - w;
			} else {
				// Otherwise, choose a normal background block (alternate by column).
				srcX = (colIndex % 2 == 0) ? 0 : 22;
				srcY = 0;
				w = cellSize;
				h = 18;
			}
			Renderer.drawRegion(this.backgroundImage, srcX, srcY, w, h, transform, dx, dy);
			x += cellSize;
			colIndex++;
		}
	}

	// Applies the fade settings for the current state.
	private void playStateSound() {
		byte fadeType = 0;
		switch (this.state) {
			case 0:
			case 62:
			case 64:
			case 67:
			case 68:
			case 72:
				Game.setFadeIn((byte) 1);
				fadeType = 1;
				break;
			case 1:
				Game.setFadeIn((byte) 0);
				// State 1 and states not listed return without touching the fade out.
				return;
			case 30:
				Game.setFadeIn((byte) 0);
				fadeType = 1;
				break;
			case 31:
			case 33:
			case 34:
			case 35:
			case 36:
				Game.setFadeIn((byte) 0);
				// Level 29 gets fade out 3 in these states, every other level 2.
				fadeType = (this.levelId == 29) ? (byte) 3 : (byte) 2;
				break;
			default:
				return;
		}
		Game.setFadeOut((byte) fadeType);

	}

	// Switches to a new state, resets the flags and runs the state's setup.
	public final void setState(byte state) {

		this.state = state;
		this.menuVisible = true;
		this.blockedFlag = true;
		this.changed = true;
		// Unlike processState, a state switch always marks a first run.
		this.firstRun = true;
		this.boardHidden = true;
		this.panelHidden = true;
		this.canMoveLeft = false;
		this.canMoveRight = false;
		this.canMoveUp = false;
		this.canMoveDown = false;
		this.isFlashing = false;
		this.editDirty = false;
		this.cursorVisible = false;
		this.statusVisible = false;
		this.completed = false;
		this.isFinished = false;
		
		// States 1 and 6 keep the drag start and button state, so a drag carries over into them.
		if (this.state != 1 && this.state != 6) {
			this.dragStartX = 0;
			this.buttonPressed = false;
			this.dragStartY = 0;
		}
		// State 67 keeps the current padding; every other state resets it to 20.
		if (this.state != 67) {
			this.dialogPadding = 20;
		}
		initState();
		// The default fade out of 1 is applied only if the state setup left the target at 0.
		if (Game.fadeOutTarget == 0) {
			Game.setFadeOut((byte) 1);
		}
	}
    
}
