/**
 * Tile-board minigame. processState runs the entry setup for whatever value state currently holds.
 */
public final class Minigame {
	public byte phase = 1;
	private int adjacentCount = 0;
	private int[] candidateCells;
	private int scrollOffset = 0;
	private int[] bounds;
	private boolean finishPending = false;
	public byte layoutMode;
	private boolean cursorVisible = false;
	private boolean bonusActive = false;
	private boolean boardHidden = false;
	private boolean animFlag = false;
	private boolean isFinished = false;
	private boolean isFlashing = false;
	private boolean blockedFlag = false;
	private boolean changed = false;
	private boolean canMoveDown = false;
	private boolean canMoveUp = false;
	private boolean canMoveRight = false;
	private boolean canMoveLeft = false;
	public boolean needsRedraw;
	private boolean endFlag = false;
	private boolean doneFlag = false;
	private boolean autoPlay = false;
	private boolean firstRun = true;
	private int bonusLevel;
	/**
	 * -1 means no lastMoveIndex is held for state 59 to restore.
	 */
	private int exitTile = -1;
	public Menu dialog;
	public Menu statusPanel;
	private byte animState;
	public byte state;
	public byte currentAction;
	public boolean flashing = false;
	private Asset[] sprites;
	private Asset cursorImage;
	private int dialogFillColor;
	/**
	 * Leaves 15 pixels on either side, matching the x of 15 used for the dialogs.
	 */
	public static final int panelWidth = Input.width - 30;
	private int dialogPadding = 20;
	private boolean dragging = false;
	private boolean confirming = false;
	private byte lastDirection = -1;
	private byte hoverCol = (byte) -1;
	private int blinkCounter = 0;
	private int dragStartY = 0;
	private int timeLeft;
	private int cursorIndex;
	private int lastMoveIndex;
	private boolean infiniteStar = false;
	private boolean hasShield = false;
	private boolean endingSkipped = false;
	public byte levelId;
	private int lives;
	private int fromCell;
	private int cursorCell;
	private boolean chronoEnabled = false;
	/**
	 * Step offsets on a board eight cells wide (56 cells in seven rows): right, left, down and up,
	 * then the four diagonals.
	 */
	private static final byte[] neighbourOffsets = { 1, -1, 8, -8, 9, -7, 7, -9 };
	/**
	 * Holds a value for each of the 56 cells. State 1 keeps only the low four bits of each.
	 */
	private int[] board;
	private int[] boardCells;
	private Sprite[] animations;
	private Sprite altSprite;
	private Sprite[] animations2;
	private int[] difficultyParams;

	private void processState() {
		// Every case that returns keeps autoPlay true unless it clears it itself. Only the cases
		// that break (17, 7 and 2) reach the reset after the switch.
		this.autoPlay = true;
		switch (this.state) {
			case 17 : {
				this.dragging = false;
				this.confirming = false;
				this.lastDirection = -1;
				this.hoverCol = -1;
				this.blinkCounter = this.dragStartY = 0;
				break;
			}
	
			case 0 : {
				this.animations2[0].setAnimation(0, false, false);
				this.dialog.setOffset(1, 1);
				this.statusPanel.setOffset(1,1);
				// A non-zero difficultyParams[9] overrides the scene number. State 62 sets it to
				// zero, which brings back currentScene.
				int number = (this.difficultyParams[9]
						!= 0) ? this.difficultyParams[9]
							  : Game.instance.currentScene;
				this.dialogPadding = 0;
				this.boardHidden = this.bonusActive
						= this.firstRun = this.animFlag = this.blockedFlag
						= false;
				String string = Menu.formatText(Game.getText(1288), number);
				Game.instance.getFont(this.dialog.textFont);
				string.toCharArray();
				this.dialog.setBounds(15, 45, panelWidth, 80);
				// The panel is full width starting at x = -1. It runs from y = 115 down to
				// titleMargin above the bottom edge.
				this.statusPanel.setBounds(
						-1, 115,
						Input.width, Input.height - 115 - Game.titleMargin
				);
				this.statusPanel.setText(Menu.formatText(Game.getText(3520),
							  this.difficultyParams[2]
						   ));
				this.dialog.setText(string);
				this.dialog.setHeader(null, null);
				this.dialog.textAlign = 2;
				playStateSound();
				return;
			}
	
			case 50 : {
				Util.setBit(Game.instance.saveBits, 4, true);
				Game.setFadeIn((byte) 0);
				// Fade-out mode is 3 for levelId 29 or 0 and 2 otherwise. The same choice recurs
				// in most of the end states below.
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFlashing = true;
				if (this.levelId != 0) {
					this.isFinished = this.changed = this.blockedFlag = true;
					this.bonusActive = this.boardHidden
							= this.animFlag = false;
				}
				this.dialog.setBounds(15, 65, panelWidth, 60);
				this.dialog.setText(Game.getText(1375));
				this.dialog.setHeader(null, null);
				this.statusPanel.setText(Game.getText(1327));
				return;
			}
	
			case 31 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut((byte) 0);
				Util.setBit(Game.instance.saveBits, 0, true);
				// exitTile keeps the previous lastMoveIndex. State 59 restores it and resets
				// exitTile to -1, the no-value marker.
				this.exitTile = this.lastMoveIndex;
				this.lastMoveIndex = 0;
				this.fromCell = (this.cursorCell = 2);
				this.boardCells = new int[56];
				this.boardCells[6] = 13;
				this.boardCells[5] = 2;
				this.boardCells[4] = 2;
				this.boardCells[3] = 3;
				this.boardCells[2] = 2;
				// lives holds the animation that was playing, so that states 38 and 49 can resume
				// it with setAnimation(lives, ...).
				this.lives = this.animations2[0].animation;
				this.animations2[0].setAnimation(0, true, true);
				this.dialog.setOffset(0, 0);
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getText(854));
				this.dialog.setHeader(null, null);
				this.statusPanel.setOffset(0, 0);
				// The panel sits one line below the dialog and is three lines tall. With
				// lineHeight 12 and the dialog at y 45 with height 80, it starts at 137 and is 36
				// high.
				this.statusPanel.setBounds(this.dialog.x,
						     (this.dialog.y + this.dialog.height
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				this.statusPanel.setText("");
				this.isFlashing = true;
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				this.fromCell = this.cursorCell;
				return;
			}
	
			case 72 : {
				this.changed = true;
				this.blockedFlag = false;
				this.boardHidden = this.bonusActive = this.animFlag
						= false;
				this.isFlashing = true;
				this.firstRun = false;
				this.dialogPadding = 0;
				String text = Game.getText(3514);
				int width = Menu.textWidth(Game.instance.getFont(this.dialog.textFont),
							 text.toCharArray());
				// Centres a box twice the text width on the screen. With Input.width 240 and text
				// 60 wide, x is 60 and the box spans 60 to 180. The y offset centres one line on y
				// = 85.
				int width2 = (Input.width >> 1) - width;
				this.dialog.setBounds(width2, 85 - Renderer.lineHeight() / 2, width * 2, Renderer.lineHeight());
				this.dialog.setText(text);
				this.dialog.textAlign = 2;
				this.dialog.setHeader(null, null);
				this.statusPanel.setText(" ");
				playStateSound();
				return;
			}
	
			case 33 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				this.isFlashing = false;
				this.finishPending = true;
				return;
			}
	
			case 7 :
			case 2 : {
				break;
			}
	
			case 6 : {
				// A flag is only ever raised here. A zero step count leaves it as it was.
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
				this.changed = true;
				this.blockedFlag = this.boardHidden = this.bonusActive
						= this.animFlag = false;
				this.isFlashing = true;
				this.firstRun = false;
				this.dialog.setHeader(Game.getText(1302), null);
				this.dialog.setSpacing(5, 5);
				this.dialog.setBounds(15, 45, panelWidth, 80);
				// After setItems, dialog.scrollOffset is set from this saved value.
				int savedOffset = this.scrollOffset;
				String[] texts = new String[3];
				texts[0] = "1.";
				int[] textWidths = new int[3];
				textWidths[0]
					= Menu.textWidth(Game.instance.getFont(this.dialog.itemFont),
					    texts[0].toCharArray());
				int maxWidth = textWidths[0];
				texts[1] = "2.";
				textWidths[1]
					= Menu.textWidth(Game.instance.getFont(this.dialog.itemFont),
					    texts[1].toCharArray());
				if (textWidths[1] > maxWidth)
					maxWidth = textWidths[1];
				texts[2] = "3.";
				textWidths[2]
					= Menu.textWidth(Game.instance.getFont(this.dialog.itemFont),
					    texts[2].toCharArray());
				if (textWidths[2] > maxWidth)
					maxWidth = textWidths[2];
				int spaceWidth
					= Menu.textWidth(Game.instance.getFont(this.dialog.itemFont),
					   " ".toCharArray());
				// pad each rank label with spaces so the scores line up
				for (int row = 0; row < 3; row++) {
					Game.textBuffer.delete(0,
							     Game.textBuffer
								 .length());
					Game.textBuffer.insert(0, texts[row]);
					// Each label is padded until it reaches half the panel plus its shortfall from
					// the widest label. For example, with half the panel 105, this label 12 wide,
					// the widest 14 and a space 4 wide, padded runs 12, 16 … 104, which appends 24
					// spaces.
					for (int padded = textWidths[row];
					     padded < (panelWidth / 2
						      + (maxWidth
							 - textWidths[row]));
					     padded += spaceWidth)
						Game.textBuffer.append(" ");
					switch (row) {
						case 0 : {
							Game.textBuffer.append
								(Game.instance
								     .topScores
								 [0]);
							break;
						}
			
						case 1 : {
							Game.textBuffer.append
								(Game.instance
								     .topScores
								 [1]);
							break;
						}
			
						case 2 : {
							Game.textBuffer.append
								(Game.instance
								     .topScores
								 [2]);
							break;
						}
					}
					texts[row]
						= Game.textBuffer.toString();
				}
				this.dialog.setItems(texts);
				this.dialog.scrollOffset = savedOffset;
				this.dialog.selectable = false;
				this.dialog.listOnly = true;
				playStateSound();
				// continues into the shared setup of state 67
			}
	
			case 67 : {
				this.changed = true;
				this.boardHidden = false;
				this.blockedFlag = this.animFlag = this.bonusActive
						= false;
				this.isFlashing = true;
				this.firstRun = false;
				playStateSound();
				return;
			}
	
			case 38 : {
				Game.setFadeIn((byte) 0);
				// Puts the cursor back on the cell that state 31 saved in fromCell.
				this.cursorCell = this.fromCell;
				Util.setBit(Game.instance.saveBits, 0, true);
				this.animations2[0].setAnimation(this.lives, true, true);
				return;
			}
	
			case 18 : {
				return;
			}
	
			case 49 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = true;
				this.isFlashing = false;
				this.animations2[0].setAnimation(this.lives, true, true);
				return;
			}
	
			case 36 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				this.isFlashing = true;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getText(1172));
				this.dialog.setHeader(null, null);
				return;
			}
	
			case 44 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.autoPlay = false;
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = true;
				this.isFlashing = false;
				// Clears cells 0 to 15, the first two rows, except column 3, which gets 13 and
				// then 14.
				this.boardCells[7] = 0;
				this.boardCells[6] = 0;
				this.boardCells[5] = 0;
				this.boardCells[4] = 0;
				this.boardCells[3] = 13;
				this.boardCells[2] = 0;
				this.boardCells[1] = 0;
				this.boardCells[0] = 0;
				this.boardCells[15] = 0;
				this.boardCells[14] = 0;
				this.boardCells[13] = 0;
				this.boardCells[12] = 0;
				this.boardCells[11] = 14;
				this.boardCells[10] = 0;
				this.boardCells[9] = 0;
				this.boardCells[8] = 0;
				this.animations2[1].reset();
				this.animations2[5].reset();
				this.animations2[2].reset();
				this.animations2[3].reset();
				this.animations2[4].reset();
				return;
			}
	
			case 20 : {
				this.autoPlay = false;
				this.altSprite.reset();
				return;
			}
	
			case 1 : {
				// Any cursorCell outside 0..55, such as the 60 that state 35 sets, falls back to
				// cursorIndex.
				if (this.cursorCell < 0 || this.cursorCell >= 56)
					this.cursorCell = this.cursorIndex;
				// Either flag spawns a single tile, and then both flags are cleared.
				if (this.endFlag || this.doneFlag) {
					spawnTile();
					this.endFlag = false;
					this.doneFlag = false;
				}
				Game.setFadeIn((byte) 0);
				this.dialog.textAlign = 0;
				// Keeps only the low four bits of each cell and drops any higher marks, so 43
				// becomes 11.
				for (int cell = 0; cell < 56; cell++)
					this.board[cell] = this.board[cell] & 15;
				// Level -1 with lastMoveIndex equal to 100, the value state 41 stores, is diverted
				// into state 41. The current state is kept in currentAction, which state 59 passes
				// back to setState.
				if (this.levelId == -1 && this.lastMoveIndex == 100) {
					this.levelId = 0;
					this.isFlashing = true;
					this.currentAction = this.state;
					this.state = (byte) 41;
					this.dialog.setBounds(15, 45, panelWidth, 80);
					this.dialog.setText(Game.getText(1335));
					this.statusPanel.setBounds(this.dialog.x,
							     (this.dialog.y + this.dialog.height
							      + Renderer.lineHeight()),
							     panelWidth,
							     3 * Renderer.lineHeight());
					this.dialog.setHeader(null, null);
					this.statusPanel.setText((this.dialog.hasMorePages() ? Game.getText(1475)
							    : Game.getText(1327)));
					Game.setFadeOut((byte) 3);
				} else {
					Game.setFadeOut((byte) 1);
					this.finishPending = true;
				}
				return;
			}
	
			case 40 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFlashing = true;
				// boardHidden stays true only for levelId 0, because the branch below clears it
				// for every other level.
				this.isFinished = this.boardHidden = true;
				if (this.levelId != 0) {
					this.changed = true;
					this.blockedFlag = true;
					this.animFlag = true;
					this.boardHidden = false;
					this.lastMoveIndex = 20;
				}
				Util.setBit(Game.instance.saveBits, 2, true);
				this.autoPlay = false;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getText(1239));
				this.statusPanel
					.setBounds(this.dialog.x,
					 this.dialog.y + this.dialog.height + Renderer.lineHeight(),
					 panelWidth, 3 * Renderer.lineHeight());
				this.dialog.setHeader(null, null);
				this.statusPanel.setText(Game.getText(1327));
				return;
			}
	
			case 42 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.autoPlay = false;
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = true;
				this.isFlashing = false;
				this.altSprite.reset();
				// Stores the running animation in lives before switching to animation 0.
				this.lives = this.animations2[0].animation;
				this.animations2[0].setAnimation(0, false, false);
				return;
			}
	
			case 62 : {
				this.levelId = (byte) 0;
				this.flashing = false;
				// saveBits bit 8 mirrors flashing, and state 64 sets both to true.
				Util.setBit(Game.instance.saveBits, 8, this.flashing);
				tallyScore(0);
				this.lastMoveIndex = 0;
				this.timeLeft = 0;
				this.difficultyParams[9] = 0;
				layoutSprites();
				playStateSound();
				return;
			}
	
			case 63 : {
				return;
			}
	
			case 64 : {
				this.levelId = (byte) 0;
				this.flashing = true;
				Util.setBit(Game.instance.saveBits, 8, this.flashing);
				tallyScore(0);
				layoutSprites();
				playStateSound();
				return;
			}
	
			case 35 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				this.boardCells[2] = 3;
				this.boardCells[3] = 13;
				this.boardCells[4] = 14;
				this.boardCells[5] = 14;
				this.boardCells[6] = 14;
				this.boardCells[7] = 0;
				// 60 lies past the last of the 56 cells, and state 1 later replaces it with
				// cursorIndex.
				this.cursorCell = 60;
				this.animations2[0].setAnimation(6, true, true);
				return;
			}
	
			case 34 : {
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				this.isFlashing = false;
				this.finishPending = false;
				this.cursorVisible = true;
				return;
			}
	
			case 30 : {
				Util.setBit(Game.instance.saveBits, 0, true);
				this.dialog.setOffset(0, 0);
				this.statusPanel.setOffset(0, 0);
				this.isFlashing = true;
				this.animFlag = false;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.statusPanel
					.setBounds(this.dialog.x, (this.dialog.y + this.dialog.height
						       + Renderer.lineHeight()),
					 panelWidth, 3 * Renderer.lineHeight());
				this.dialog.setHeader(Game.getText(2421), null);
				String[] strings = { Game.getText(850), Game.getText(846) };
				this.dialog.setItems(strings);
				String string = Game.getText(1327);
				this.statusPanel.setText(string);
				playStateSound();
				return;
			}
	
			case 69 : {
				this.isFlashing = true;
				if (this.endingSkipped)
					this.isFlashing = false;
				this.dialog.setBounds(15, 65, panelWidth, 60);
				String string = Game.getText(2637);
				this.dialog.setText(string);
				this.dialog.setHeader(null, null);
				string = Game.getText(1327);
				this.statusPanel.setText(string);
				this.statusPanel.setBounds(this.dialog.x,
						     ((this.dialog.y + this.dialog.height)
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				return;
			}
	
			case 37 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.finishPending = false;
				this.isFlashing = true;
				this.autoPlay = false;
				if (this.levelId != 0) {
					this.isFinished = true;
					this.bonusActive = this.boardHidden = false;
					this.changed = true;
					this.blockedFlag = true;
					this.animFlag = false;
				}
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getText(1209));
				this.dialog.setHeader(null, null);
				return;
			}
	
			case 32 : {
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.dialog.setOffset(0, 0);
				String string = Game.getText(1125);
				this.dialog.setText(string);
				this.statusPanel.setText(Game.getText(1327));
				this.isFlashing = true;
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = false;
				return;
			}
	
			case 60 : {
				// Time is added only while difficultyParams[3] is negative.
				if (this.difficultyParams[3] < 0)
					this.timeLeft += 20;
				return;
			}
	
			case 59 : {
				Util.setBit(Game.instance.saveBits, 1, true);
				Util.setBit(Game.instance.saveBits, 2, true);
				Util.setBit(Game.instance.saveBits, 4, true);
				Util.setBit(Game.instance.saveBits, 5, true);
				if (this.exitTile != -1) {
					this.lastMoveIndex = this.exitTile;
					this.exitTile = -1;
				}
				// For levelId 29, this object's state is set before the game's state. For levelId
				// 0, the game switches to 36 first.
				if (this.levelId == 29) {
					setState(this.currentAction);
					Game.instance.setState(this.levelId);
				} else if (this.levelId == 0) {
					Game.instance.setState((byte) 36);
					setState(this.currentAction);
				}
				return;
			}
			case 41 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.autoPlay = false;
				if (this.levelId != 0) {
					this.lastMoveIndex = 100;
					this.bonusLevel = 100;
					this.lives = this.animations2[0].animation;
					this.animations2[0].setAnimation(0, true, true);
					for (int cell = 0; cell < 56; cell++)
						this.boardCells[cell] = 0;
					this.boardCells[12] = 3;
					this.boardCells[11] = 1;
					this.boardCells[10] = 1;
					this.boardCells[4] = 2;
					this.boardCells[3] = 13;
					this.boardCells[2] = 4;
					this.isFinished = true;
					this.bonusActive = this.boardHidden = false;
					this.changed = true;
					this.blockedFlag = true;
					this.animFlag = false;
				}
				this.isFlashing = true;
				this.dialog.setBounds(15, 45, panelWidth, 80);
				this.dialog.setText(Game.getText(1436));
				this.dialog.setHeader(null, null);
				this.statusPanel.setBounds(this.dialog.x,
						     (this.dialog.y + this.dialog.height
						      + Renderer.lineHeight()),
						     panelWidth, 3 * Renderer.lineHeight());
				this.statusPanel.setText(Game.getText(1475));
				return;
			}
	
			case 43 : {
				Game.setFadeIn((byte) 0);
				Game.setFadeOut
						((this.levelId == 29 || this.levelId == 0) ? (byte) 3
						 : (byte) 2);
				this.autoPlay = false;
				this.isFinished = true;
				this.bonusActive = this.boardHidden = false;
				this.changed = true;
				this.blockedFlag = true;
				this.animFlag = true;
				this.isFlashing = false;
				this.animations2[1].reset();
				this.animations2[5].reset();
				this.animations2[2].reset();
				this.animations2[3].reset();
				this.animations2[4].reset();
				return;
			}
	
			case 51 : {
				Util.setBit(Game.instance.saveBits, 5, true);
				Game.setFadeIn((byte) 0);
				this.isFlashing = true;
				if (this.levelId != 0) {
					this.isFinished = this.changed = this.blockedFlag = true;
					this.bonusActive = this.boardHidden
							= this.animFlag = false;
				}
				this.dialog.setBounds(15, 65, panelWidth, 60);
				this.dialog.setText(Game.getText(1404));
				this.dialog.setHeader(null, null);
				this.statusPanel.setText(Game.getText(1327));
				return;
			}
	
			case 70 : {
				// refill the flagged cells until at least one row offers a match
				do {
					// A cell that passes isInLeftHalf is redrawn from RandomUtil.range(1,
					// difficultyParams[6]). The redraw repeats until formsTriple is false for that
					// cell.
					for (int cell = 0; cell < 56; cell++) {
						if (isInLeftHalf(this.board[cell]))
							do
								this.board[cell]
									= RandomUtil
										  .range(1,
										     this.difficultyParams[6]);
							while (formsTriple(cell));
					}
					// dragging doubles as the match-found flag. The outer loop only ends when it
					// is true, so it is still true when this case returns.
					int row = 0;
					for (/**/; row < 7; row++)
						if (this.dragging = hasMatchInRow(row))
							break;
				} while (!this.dragging);
				this.boardHidden = false;
				this.dragStartY = this.blinkCounter = 0;
				return;
			}
	
			case 19 : {
				this.dialog.setBounds(0, 0, Input.width, Input.height);
				this.dialog.setHeader("Debug Mode 2.0", null);
				String[] strings = new String[13];
				// The star line shows INFINITE first, then NO TRICK, and otherwise the raw
				// lastMoveIndex.
				if (this.infiniteStar)
					strings[0] = "Star trick : INFINITE";
				else if (this.hasShield)
					strings[0] = "Star trick : NO TRICK";
				else
					strings[0] = ("Star trick : "
						      + this.lastMoveIndex);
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
		// Only states 17, 7 and 2 get here, because every other case returns first.
		this.autoPlay = false;
	}

}
