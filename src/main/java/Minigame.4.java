import javax.microedition.lcdui.Graphics;

public final class Minigame
{

    /**
     * For example, a 208 px high screen gives 28.
     */
    private static final int bottomBarHeight = Screen.height - 180;
    private int difficultyParams[];
    private int adjacentCount;
    private short shapeCodes[];
    /**
     * The screen width divided by 8, e.g. 22 on a 176 px screen.
     */
    private static final int cellWidth = Screen.width >> 3;
    private int progress;
    public Panel dialog;
    public Panel menuPanel;
    public Panel statusPanel;
    private Sprite activeSprite;
    private Sprite iconImages;
    private Sprite bannerSprite;
    private Sprite cursorImage;
    private Sprite gridImage;
    private Sprite barSprite;
    private Animation leftColumnPanel;
    private Animation animations[];
    private Animation animations2[];
    private int checkerColors[];
    /**
     * 8 columns of 20 px make 160 px. The shift binds looser than the minus, so this is (width -
     * 160) / 2 + 1, e.g. 9 on a 176 px screen.
     */
    private static final int boardOffsetX = (Screen.width - 160 >> 1) + 1;
    private int currentTile;
    private int frameCounter;
    private byte levelIndex;
    private int cursorIndex;
    public byte state;
    private int bonusLevel;
    private int halfWidth;
    private int halfHeight;
    private int dialogFillColor;
    private int dialogBorderColor;
    private int dialogPadding = 20;
    private int scrollOffset;
    private byte lastDirection = -1;
    private byte hoverCol = -1;
    private int menuBarHeight;
    private int bottomBarWidth;
    private boolean confirming;
    private int[] cellHistory;
    private boolean boardDirty;
    private boolean cursorVisible;
    private boolean bonusActive;
    private boolean boardHidden;
    private boolean animFlag;
    private boolean isFinished;
    public byte animState = 1;
    private boolean isFlashing;
    private boolean blockedFlag;
    private boolean editDirty;
    private boolean changed;
    private boolean autoStart;
    private boolean finishPending;
    private int fromCell;
    /**
     * For example, a height of 208 gives 208 - 14 - 10 = 184.
     */
    private static final int barY = Screen.height - (bottomBarHeight >> 1) - 10;
    private static final int bottomY = Screen.height - 23;
    private boolean[] cellAnimating;
    public byte phase;
    /**
     * This equals 20 - bottomBarHeight, e.g. -8 for a 208 px high screen.
     */
    private final int boardBottom = 60 - (bottomBarHeight + 40);
    private boolean canMoveDown;
    private boolean canMoveUp;
    private boolean canMoveRight;
    private boolean canMoveLeft;
    private int cursorCell;
    private boolean autoPlay;
    private int blinkCounter;
    private int[] candidateCells;
    public byte currentAction;
    private int animTimer;
    private int[] markedCells;
    private boolean firstRun = true;
    private byte dialogOpen;
    private int timeLeft;
    private int counterValue;
    public boolean needsRedraw;
    private boolean chronoEnabled;
    private int[] board;

    /**
     * Order matters: each layer below paints over the previous one, so moving a block changes what
     * ends up on top.
     */
    public final void paint(Graphics graphics)
    {
        // While editDirty is set the state is frozen, so the closing transition plays over a still
        // picture.
        if(!editDirty)
            updateForState();
        // States 63 and 59 show only a black screen; nothing after this point is drawn.
        if(state == 63 || state == 59)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width, Screen.height);
            return;
        }
        if(changed)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen.width, Screen.height);
        }
        if(state == 19 && paintPlayfieldFrame(graphics))
            return;
        if(state == 60)
        {
            paintBoard2(graphics);
            return;
        }
        if(bonusActive)
            paintBackground(graphics, 0);
        if(blockedFlag)
        {
            if(levelIndex == difficultyParams[3])
                scrollView(0);
            else
                paintGridRowStripes(18);
            graphics.setColor(0);
            graphics.fillRect(0, Screen.height - bottomBarHeight, Screen.width, bottomBarHeight);
        }
        if(boardHidden)
        {
            paintTileSprites();
            paintTiles();
        }
        if(state == 70)
        {
            paintTileSprites();
            // i counts down once per cell visited, because i-- is evaluated before the || test.
            // The first blinkCounter cells in this order are always drawn; after that, only tiles
            // equal to 13. Rows go from 6 down to 0, with even rows scanned right to left and odd
            // rows left to right, so the reveal snakes across the board.
            for(int i = blinkCounter, j = 6; j >= 0; j--)
                if(j % 2 == 0)
                {
                    for(int k = 7; k >= 0; k--)
                    {
                        int i1 = j * 8 + k;
                        if(i-- > 0 || board[i1] == 13)
                            drawTile(board, i1, 0, 0, false, false);
                    }

                } else
                {
                    for(int l = 0; l < 8; l++)
                    {
                        int j1 = j * 8 + l;
                        if(i-- > 0 || board[j1] == 13)
                            drawTile(board, j1, 0, 0, false, false);
                    }

                }

        }
        if(isFinished)
            paintBoard(graphics);
        if(boardDirty)
        {
            // Limit repainting to a strip around fromCell: the cell and half a tile on each side.
            // The clip is reset to the full screen at the end.
            graphics.setClip(boardOffsetX + 20 * columnFromRight(fromCell) - halfWidth, 40 + 20 * rowFromBottom(fromCell) - halfHeight + 10 + 0, halfWidth * 2 + 20, halfHeight);
            // Checker parity: an odd column+row sum uses checkerColors[0], an even sum
            // checkerColors[1], matching paintBackground.
            int drawColor2 = (column(fromCell) + row(fromCell)) % 2 != 0 ? checkerColors[0] : checkerColors[1];
            // A neighbour tile is drawn only when the column test allows it. At the board edge the
            // half-width gap is filled with the square's checker colour instead.
            if(columnFromRight(fromCell) > 0)
                drawTile(board, fromCell + 1, 0, 0, true, true);
            else
            {
                graphics.setColor(drawColor2);
                graphics.fillRect(boardOffsetX + 20 * columnFromRight(fromCell) - halfWidth, 40 + 20 * rowFromBottom(fromCell) - halfHeight + 10 + 0, halfWidth, halfHeight);
            }
            if(column(fromCell) > 0)
                drawTile(board, fromCell - 1, 0, 0, true, true);
            else
            {
                graphics.setColor(drawColor2);
                graphics.fillRect(boardOffsetX + 20 * columnFromRight(fromCell) + 20, 40 + 20 * rowFromBottom(fromCell) - halfHeight + 10 + 0, halfWidth, halfHeight);
            }
            drawTile(board, fromCell, 0, 0, true, true);
            graphics.setClip(0, 0, Screen.width, Screen.height);
        }
        if(confirming && !isFinished)
            paintHover(graphics);
        if(animFlag)
            paintProgress(graphics);
        if(progress == 100 && state != 67 && bonusLevel < 0)
            paintBottomBar(graphics);
        if(firstRun)
            paintTimer(graphics);
        drawCursor();
        if(editDirty)
        {
            confirming = false;
            // candidateCells[0..3] hold the left, top, right and bottom edges, and
            // candidateCells[4] is the largest leg. Each corner gets a black right triangle with
            // legs of animTimer pixels.
            if(animTimer < candidateCells[4])
            {
                graphics.setColor(0);
                Renderer.fillTriangle(candidateCells[0], candidateCells[1], candidateCells[0] + animTimer, candidateCells[1], candidateCells[0], candidateCells[1] + animTimer);
                Renderer.fillTriangle(candidateCells[2], candidateCells[1], candidateCells[2] - animTimer, candidateCells[1], candidateCells[2], candidateCells[1] + animTimer);
                Renderer.fillTriangle(candidateCells[0], candidateCells[3], candidateCells[0] + animTimer, candidateCells[3], candidateCells[0], candidateCells[3] - animTimer);
                Renderer.fillTriangle(candidateCells[2], candidateCells[3], candidateCells[2] - animTimer, candidateCells[3], candidateCells[2], candidateCells[3] - animTimer);
            }
            // After animTimer reaches twice the screen height the whole screen is black.
            if(animTimer >= Screen.height * 2)
            {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Screen.width, Screen.height);
            }
        }
        if(isFlashing)
            paintDialog(graphics);
        if(state == 0)
        {
            dialog.refresh();
            statusPanel.refresh();
            animations[0].draw(Screen.width >> 1, 85, false, false);
            animations[0].draw((Screen.width >> 1) - 20, 85, false, false);
            animations[0].draw((Screen.width >> 1) - 40, 85, false, false);
            animations[0].draw((Screen.width >> 1) + 20, 85, false, false);
            animations[0].draw((Screen.width >> 1) + 40, 85, false, false);
            animations2[0].draw((Screen.width >> 1) - 40, 85, false, false);
        }
        if(state == 40)
            Renderer.drawRegion(gridImage, 0, halfHeight, halfWidth, halfHeight, 0, 140 + frameCounter, barY);
        // With autoPlay these one-shot layers are cleared after drawing, so each is painted at
        // most once until something sets it again.
        if(autoPlay)
        {
            bonusActive = false;
            boardHidden = false;
            animFlag = false;
            blockedFlag = false;
            changed = false;
            boardDirty = false;
        }
        if(chronoEnabled)
        {
            graphics.setColor(0);
            graphics.fillRect(Screen.width - 50, 0, 50, 20);
            graphics.setColor(0xffffff);
            // Only the last three digits show, e.g. 1234 is drawn as 234. counterValue must not be
            // negative, or the index into Game.digits goes below 0.
            graphics.drawChar(Game.digits[counterValue % 10], Screen.width - 10, 0, 0);
            graphics.drawChar(Game.digits[(counterValue / 10) % 10], Screen.width - 20, 0, 0);
            graphics.drawChar(Game.digits[(counterValue / 100) % 10], Screen.width - 30, 0, 0);
        }
    }

    private final void paintBoard2(Graphics graphics)
    {
        int cellCol = columnFromRight(cursorIndex);
        // In Java, -(-x % 40) equals x % 40, so the checker pattern repeats every 40 px (two
        // rows). For example, height 208 and animTimer 0 give an offset of 8.
        paintBackground(graphics, -(-(Screen.height - animTimer) % 40));
        if(levelIndex == difficultyParams[3])
            scrollView(-animTimer - boardBottom);
        for(int i = boardOffsetX + 10 + 20 * cellCol, j = 40 + 121 - boardBottom; j < Screen.height + 40; j += 20)
            animations[1].draw(i, 10 + j - animTimer, false, false);

        // The current board slides up by animTimer; the cellHistory board is drawn one screen
        // height lower and scrolls in behind it.
        drawRows(Screen.height - animTimer - bottomBarHeight - boardBottom, cellCol);
        drawRows(Screen.height - animTimer + 18, cellCol);
        for(int k = 6; k >= 0; k--)
        {
            for(int l = 7; l >= 0; l--)
            {
                int i1 = k * 8 + l;
                drawTile(board, i1, 0, -animTimer - boardBottom, false, false);
                // Bits 4-11 of such a cell pick the entry in shapeCodes. For example, 0x0A3E uses
                // shapeCodes[0xA3].
                if((cellHistory[i1] & 0xf) == 14)
                    animations[shapeCodes[(cellHistory[i1] & 0xff0) / 16]].draw(boardOffsetX + 20 * (7 - l) + 10, 40 + 20 * (6 - k) + 8 - animTimer + Screen.height, false, false);
                else
                    drawTile(cellHistory, i1, 0, -animTimer + Screen.height, false, false);
            }

        }

        animations2[0].draw(boardOffsetX + 10 + 20 * cellCol, 40 + 120 + 10 - animTimer + scrollOffset, false, false);
        if(chronoEnabled)
        {
            graphics.setColor(0);
            graphics.fillRect(Screen.width - 50, 0, 50, 20);
            graphics.setColor(0xffffff);
            graphics.drawChar(Game.digits[counterValue % 10], Screen.width - 10, 0, 0);
            graphics.drawChar(Game.digits[(counterValue / 10) % 10], Screen.width - 20, 0, 0);
            graphics.drawChar(Game.digits[(counterValue / 100) % 10], Screen.width - 30, 0, 0);
        }
    }

    private final void paintHover(Graphics graphics)
    {
        if(hoverCol == -1)
            return;
        // hoverCol == -1 means nothing is hovered.
        int x = boardOffsetX + 20 * columnFromRight(hoverCol);
        int y = 40 + 20 * rowFromBottom(hoverCol);
        // Direction 0 repaints a 40×40 area (the cell and the one before it, over three rows). Any
        // other direction repaints a 20×60 single column.
        if(lastDirection == 0)
        {
            graphics.setClip(x, y - 20, 40, 40);
            // On odd frames the background covers the hovered tiles and on even frames they are
            // drawn again, so they blink.
            if(frameCounter % 2 != 0)
                paintBackground(graphics, 0);
            // The bottom row has no row beneath it, so the ground strip is drawn there instead.
            if(rowFromBottom(hoverCol) == 0)
            {
                if(levelIndex == difficultyParams[3])
                    scrollView(0);
                else
                    paintGridRowStripes(18);
            } else
            {
                drawTile(board, hoverCol + 8, 0, 0, false, true);
                drawTile(board, hoverCol + 8 - 1, 0, 0, false, true);
            }
            if(frameCounter % 2 == 0)
            {
                drawTile(board, hoverCol, 0, 0, false, true);
                drawTile(board, hoverCol - 1, 0, 0, false, true);
            }
            // row() > 0 keeps hoverCol - 8 from going below index 0; the row() >= 2 check further
            // down does the same for hoverCol - 16.
            if(row(hoverCol) > 0)
            {
                drawTile(board, hoverCol - 8, 0, 0, false, true);
                drawTile(board, hoverCol - 8 - 1, 0, 0, false, true);
            }
        } else
        {
            graphics.setClip(x, y - 20, 20, 60);
            if(frameCounter % 2 != 0)
                paintBackground(graphics, 0);
            if(rowFromBottom(hoverCol) == 0)
            {
                if(levelIndex == difficultyParams[3])
                    scrollView(0);
                else
                    paintGridRowStripes(18);
            } else
            {
                drawTile(board, hoverCol + 8, 0, 0, false, true);
            }
            if(frameCounter % 2 == 0)
            {
                drawTile(board, hoverCol, 0, 0, false, true);
                drawTile(board, hoverCol - 8, 0, 0, false, true);
            }
            if(row(hoverCol) >= 2)
                drawTile(board, hoverCol - 8 - 8, 0, 0, false, true);
        }
        graphics.setClip(0, 0, Screen.width, Screen.height);
    }

    private final void paintProgress(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, Screen.height - bottomBarHeight, Screen.width, bottomBarHeight);
        if(100 != progress)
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
            int l;
            // (progress * 100) / 100 equals progress. The filled part is taken from the right end
            // of the banner and ends at x 136, so it grows leftward. For example, progress 40
            // copies source x 60..99 to x 96.
            if((l = (progress * 100) / 100) != 0)
                Renderer.drawRegion(bannerSprite, 100 - l, 0, l, 11, 0, 136 - l, barY + 3);
            Renderer.drawRegion(bannerSprite, 0, 11, 6, 18, 0, 33, barY);
            Renderer.drawRegion(bannerSprite, 6, 11, 6, 18, 0, 131, barY);
            Renderer.drawRegion(bannerSprite, 12, 11, 24, 23, 0, 14, bottomY);
        } else
        {
            // When progress is 100, a positive bonusLevel draws a bar bonusLevel pixels wide from
            // the left, with the end cap following its width.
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

    private final void paintTimer(Graphics graphics)
    {
        graphics.setColor(0xf0);
        graphics.fillArc(7, 5, 30, 30, 0, 360);
        // The arc starts at 12 o'clock and its negative angle sweeps clockwise over the elapsed
        // share. For example, a limit of 300 with timeLeft 150 gives -180, a half circle.
        // difficultyParams[2] must not be 0.
        if(timeLeft > 10)
        {
            // The colour switches once timeLeft is at or above the limit in difficultyParams[2].
            graphics.setColor(timeLeft < difficultyParams[2] ? 0xdedffe : 0xfda2bc);
            graphics.fillArc(12, 10, 21, 21, 90, -((difficultyParams[2] - timeLeft) * 360) / difficultyParams[2]);
        }
        leftColumnPanel.draw(cellWidth, 20, false, false);
    }

    private final void drawCursor()
    {
        if(finishPending || state == 1)
        {
            // Here the cursor shows cursorImage only one frame in four; the cursorVisible case
            // below alternates every frame.
            Sprite cSprite = frameCounter % 4 != 0 ? gridImage : cursorImage;
            Renderer.drawRegion(cSprite, halfWidth, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + 20 * columnFromRight(cursorCell) - halfWidth, 40 + 20 * rowFromBottom(cursorCell) + 10 - halfHeight + 0);
            Renderer.drawRegion(cSprite, 0 + 0, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + 20 * columnFromRight(cursorCell) + 20, 40 + 20 * rowFromBottom(cursorCell) + 10 - halfHeight + 0);
            return;
        }
        if(cursorVisible)
        {
            Sprite cSprite = frameCounter % 2 == 0 ? cursorImage : gridImage;
            if(canMoveDown)
                Renderer.drawRegion(cSprite, 0, 0, halfWidth, halfHeight, 0, (boardOffsetX + 20 * columnFromRight(cursorCell) + 10) - halfWidth / 2 - 2, 40 + 20 * rowFromBottom(cursorCell) - 15);
            if(canMoveUp)
                Renderer.drawRegion(cSprite, halfWidth, 0, halfHeight, halfWidth, 0, (boardOffsetX + 20 * columnFromRight(cursorCell) + 10) - halfWidth / 2 - 2, 40 + 20 * rowFromBottom(cursorCell) + 15);
            if(canMoveRight)
                Renderer.drawRegion(cSprite, 0, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + 20 * columnFromRight(cursorCell) - halfWidth, 40 + 20 * rowFromBottom(cursorCell) + 10 - halfHeight + 0);
            if(canMoveLeft)
                Renderer.drawRegion(cSprite, 0 + halfWidth, halfHeight, halfWidth, halfHeight, 0, boardOffsetX + 20 * columnFromRight(cursorCell) + 20, 40 + 20 * rowFromBottom(cursorCell) + 10 - halfHeight + 0);
        }
    }

    private final void paintDialog(Graphics graphics)
    {
        int i_way;
        // States 50 and 51 extend the box upward by 20 or 25 px to make room for their icon.
        if(state == 50)
            i_way = 20;
        else if(state == 51)
            i_way = 25;
        else
            i_way = 0;
        graphics.setColor(0);
        // Three stacked rounded boxes: a black one offset 5 px, then the fill, then a smaller
        // border box on top. Their drawing order gives the outline.
        graphics.fillRoundRect(dialog.x - 5, dialog.y - 5 - i_way, dialog.width + 20, dialog.height + 20 + dialogPadding + i_way, 30, 30);
        graphics.setColor(dialogFillColor);
        graphics.fillRoundRect(dialog.x - 10, dialog.y - 10 - i_way, dialog.width + 20, dialog.height + 20 + dialogPadding + i_way, 30, 30);
        graphics.setColor(dialogBorderColor);
        graphics.fillRoundRect(dialog.x - 5, dialog.y - 5 - i_way, dialog.width + 10, dialog.height + 10 + dialogPadding + i_way, 30, 30);
        if(state == 50)
        {
            Renderer.drawRegion(iconImages, 17, 0, 11, 20, 0, (Screen.width >> 1) - 5, dialog.y - i_way);
            Renderer.drawRegion(iconImages, 17, 0, 11, 20, 2, (Screen.width >> 1) + 5, dialog.y - i_way);
        } else if(state == 51)
            Renderer.drawRegion(iconImages, 0, 0, 17, 25, 0, (Screen.width >> 1) - 8, dialog.y - i_way);
        else if(state == 37)
            Renderer.drawRegion(gridImage, 0, halfHeight, halfWidth, halfHeight, 0, cellWidth * 2 - frameCounter, 20);
        dialog.refresh();
        if(state == 67)
            menuPanel.refresh();
        statusPanel.refresh();
    }

    private final void paintBottomBar(Graphics graphics)
    {
        // The caller's clip is saved and restored so the narrow bar clip does not leak into later
        // drawing.
        int clipx = graphics.getClipX();
        int clipy = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(1, Screen.height - menuBarHeight * 2, bottomBarWidth, menuBarHeight * 2);
        graphics.setColor(0);
        graphics.fillRect(1, Screen.height - menuBarHeight * 2, bottomBarWidth, menuBarHeight * 2 + frameCounter);
        graphics.setClip(clipx, clipy, clipWidth, clipHeight);
        // The bar moves down by frameCounter pixels while the clipped black fill hides what it
        // leaves behind.
        Renderer.drawAt(barSprite, 1, Screen.height - menuBarHeight * 2 + frameCounter);
    }

    private void paintBackground(Graphics g, int i)
    {
        int l;
        // A non-zero vertical offset needs one extra row so no gap shows at the bottom.
        if(i != 0)
            l = 4;
        else
            l = 3;
        g.setColor(checkerColors[1]);
        g.fillRect(0, 0, Screen.width, Screen.height);
        g.setColor(checkerColors[0]);
        for(int l1 = -2; l1 < 7 + l; l1++)
        {
            // Stepping by 2 columns paints every other square, producing the checker pattern.
            for(int i2 = -RandomUtil.next(l1 % 2); i2 < 9; i2 += 2)
                g.fillRect(boardOffsetX + 20 * (8 - i2 - 1), 40 + 20 * (7 - l1 - 1) + i, 20, 20);

        }

    }

    private void paintTileSprites()
    {
        for(int i = 0; i < 56; i++)
        {
            int k;
            // Cells whose low 4 bits are 13 or 14 get an animated sprite.
            if(((k = board[i]) & 0xf) == 14 || (k & 0xf) == 13)
                animations[shapeCodes[cellHistory[i]]].draw(boardOffsetX + 10 + 20 * columnFromRight(i), 40 + 10 + 20 * rowFromBottom(i), false, false);
        }

    }

    private final void paintTiles()
    {
        for(int i = 6; i >= 0; i--)
        {
            for(int j = 7; j >= 0; j--)
            {
                int cell = i * 8 + j;
                int color = board[cell];
                // The tile is moving if its direction code is above 2 (over 0x2000) or it has a
                // non-zero distance.
                if((color & 0xf000) > 8192 || (color & 0xf00000) != 0)
                {
                    // moving tile: direction code in bits 12-15, distance in cells from bit 20 up
                    int xOff = 0;
                    int yOff = 0;
                    switch(color & 0xf000)
                    {
                    case 20480:
                        // The offset is distance × 20 minus currentTile, so the tile starts that
                        // many cells away and reaches its cell when currentTile equals distance ×
                        // 20. For example, distance 2 with currentTile 15 gives 25.
                        yOff = ((color / 0x100000) * 20) - currentTile;
                        break;

                    case 24576:
                        xOff = ((color / 0x100000) * 20) - currentTile;
                        yOff = (((color / 0x100000) * 20) - currentTile);
                        break;

                    case 28672:
                        xOff = -((color / 0x100000) * 20) + currentTile;
                        yOff = (((color / 0x100000) * 20) - currentTile);
                        break;

                    case 16384:
                        xOff = ((color / 0x100000) * 20) - currentTile;
                        break;

                    case 12288:
                        xOff = -((color / 0x100000) * 20) + currentTile;
                        break;

                    case 32768:
                        yOff = -((color / 0x100000) * 20) + currentTile;
                        break;

                    case 36864:
                        xOff = ((color / 0x100000) * 20) - currentTile;
                        yOff = (-((color / 0x100000) * 20) + currentTile);
                        break;

                    case 40960:
                        xOff = -((color / 0x100000) * 20) + currentTile;
                        yOff = (-((color / 0x100000) * 20) + currentTile);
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

}
