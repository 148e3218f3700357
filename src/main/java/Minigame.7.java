public final class Minigame {
    public byte phase = 1;
    private int adjacentCount = 0;
    private int[] candidateCells;
    private int animTimer = 0;
    private int scrollOffset = 0;
    private int currentTile;
    private boolean autoStart;
    private boolean boardDirty = false;
    private boolean animFlag = false;
    private boolean isFlashing = false;
    private boolean blockedFlag = false;
    private boolean changed = false;
    private boolean canMoveLeft = false;
    private boolean endFlag = false;
    /**
     * 0 means not armed, 100 is set on arming, and -1 means drained.
     */
    private int bonusLevel;
    public Menu dialog;
    public Menu menuPanel;
    public Menu statusPanel;
    private byte animState;
    public byte state;
    public byte currentAction;
    private Asset[] sprites;
    private Asset cursorImage;
    private int progress;
    private int accumulator;
    public byte levelId;
    private int cursorCell;
    /**
     * Indexed by adjacentCount - 2 after adjacentCount is clamped to 2..5.
     */
    private static final byte[] scoreStepsA = {1, 2, 3, 5};
    private static final byte[] scoreChainCounts = {2, 3, 4, 5};
    /**
     * 56 cells in groups of 8. Bits 20-23 hold a countdown, and bits 12-15 and the low nibble are
     * tested with it.
     */
    private int[] board;
    private Sprite altSprite;
    private Sprite[] animations2;

    /**
     * Runs one step of the state machine per call. In the dialog states, 64 confirms and 8 and 16
     * call moveUp and moveDown on the dialog.
     */
    private final void processStateInput() {
        // A plain break leaves the switch and picks the follow-up state; "break handled" skips that step.
        handled: {
            switch (this.state) {
                case 30:
                    if (Input.keys == 64) {
                        // A selectedIndex of -1 means no item is chosen, and it returns to state
                        // 1.
                        if (this.dialog.selectedIndex == -1) {
                            setState((byte) 1);
                            break handled;
                        } else if (this.dialog.items[this.dialog.selectedIndex].equals(Game.getText(850))) {
                            setState((byte) 31);
                            break handled;
                        } else if (this.dialog.items[this.dialog.selectedIndex].equals(Game.getText(846))) {
                            this.dialog.setLabels((String) null, (String) null);
                            Util.setBit(Game.instance.saveBits, 1, true);
                            Util.setBit(Game.instance.saveBits, 2, true);
                            Util.setBit(Game.instance.saveBits, 4, true);
                            Util.setBit(Game.instance.saveBits, 5, true);
                            this.dialog.setHeader(Game.getText(2434));
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                case 31:
                    setState((byte) 32);
                    break handled;
                case 32:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            setState((byte) 33);
                            break handled;
                        } else {
                            this.dialog.moveDown();
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                case 33:
                    switch (Input.keys) {
                        case 2:
                            // Each move is guarded by the distance to the edge, so cursorCell
                            // stays on the board. Steps of ±1 move within a group of 8, and steps
                            // of ±8 move between groups.
                            if (columnFromRight(this.cursorCell) > 0) {
                                this.cursorCell++;
                                this.changed = true;
                                this.blockedFlag = true;
                                break;
                            }
                            break;
                        case 4:
                            if (column(this.cursorCell) > 0) {
                                this.cursorCell--;
                                this.changed = true;
                                this.blockedFlag = true;
                                break;
                            }
                            break;
                        case 8:
                            if (rowFromBottom(this.cursorCell) > 0) {
                                this.cursorCell += 8;
                                this.changed = true;
                                this.blockedFlag = true;
                                break;
                            }
                            break;
                        case 16:
                            if (row(this.cursorCell) > 0) {
                                this.cursorCell -= 8;
                                this.changed = true;
                                this.blockedFlag = true;
                                break;
                            }
                            break;
                        case 64:
                            // Confirm only acts on cells 2 and 3.
                            if (this.cursorCell == 3 || this.cursorCell == 2) {
                                setState((byte) 34);
                                break;
                            }
                            break;
                    }
                    break handled;
                case 34:
                    switch (Input.keys) {
                        // Leaving state 34 needs key 2 on cell 2 or key 4 on cell 3. Any other key
                        // keeps the state.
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
                    // at timeStep 40), so the animation always ends, leaving cursorCell at 0 or
                    // below.
                    this.cursorCell -= (Util.timeStep / 40) + 2;
                    if (this.cursorCell > 0) {
                        this.animations2[0].advance();
                        break handled;
                    } else {
                        this.animations2[0].moveTo(0, false, false);
                        setState((byte) 36);
                        break handled;
                    }
                case 36:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            if (this.levelId == 0) {
                                setState((byte) 37);
                                break handled;
                            } else {
                                setState((byte) 40);
                                break handled;
                            }
                        } else {
                            this.dialog.moveDown();
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                case 37:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            // A finished dialog takes the shared follow-up below, as state 38
                            // does.
                            break;
                        } else {
                            this.isFlashing = true;
                            this.dialog.moveDown();
                            return;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        return;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        return;
                    } else {
                        return;
                    }
                case 38:
                    break;
                case 40:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            if (this.levelId == 0) {
                                setState(this.currentAction);
                                break handled;
                            } else {
                                setState((byte) 41);
                                break handled;
                            }
                        } else {
                            this.dialog.moveDown();
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                case 41:
                    if (this.bonusLevel > 0) {
                        // The bonus drains like the countdown in state 35, so a full 100 takes 34
                        // calls at timeStep 40. Pinning the result to -1 stops this block and
                        // tells the key -6 check that the bonus is drained rather than unarmed.
                        this.bonusLevel -= (Util.timeStep / 40) + 2;
                        updateForState();
                        if (this.bonusLevel <= 0) {
                            this.bonusLevel = -1;
                        }
                        this.animFlag = true;
                    }
                    if (Input.keyCode == -6) {
                        // With levelId 0, key -6 goes to state 20 at once. Otherwise it leads to
                        // state 42 only after the bonus has drained, and it is ignored while the
                        // bonus drains.
                        if (this.levelId == 0 || this.bonusLevel != -1) {
                            if (this.levelId == 0) {
                                setState((byte) 20);
                                break handled;
                            }
                        } else {
                            setState((byte) 42);
                            break handled;
                        }
                    } else if (Input.keys == 64 && !this.dialog.isFinished()) {
                        this.dialog.moveDown();
                        if (this.dialog.isFinished()) {
                            this.statusPanel.setHeader(Game.getText(1475));
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        if (this.dialog.isFinished()) {
                            this.statusPanel.setHeader(Game.getText(1475));
                            break handled;
                        }
                    }
                    break handled;
                case 42:
                    // altSprite is advanced every call until it reports active.
                    if (!this.altSprite.active) {
                        this.altSprite.advance();
                        break handled;
                    } else {
                        setState((byte) 43);
                        break handled;
                    }
                case 43:
                    // All five are advanced together until any one becomes active. Then all five
                    // are stopped at once and save bit 1 is recorded.
                    if (!this.animations2[1].active && !this.animations2[5].active && !this.animations2[2].active && !this.animations2[3].active && !this.animations2[4].active) {
                        this.animations2[1].advance();
                        this.animations2[5].advance();
                        this.animations2[2].advance();
                        this.animations2[3].advance();
                        this.animations2[4].advance();
                        break handled;
                    } else {
                        this.animations2[1].stop();
                        this.animations2[5].stop();
                        this.animations2[2].stop();
                        this.animations2[3].stop();
                        this.animations2[4].stop();
                        Util.setBit(Game.instance.saveBits, 1, true);
                        setState((byte) 44);
                        break handled;
                    }
                case 44:
                    setState((byte) 49);
                    break handled;
                case 49:
                    // progress starts again from zero before state 50.
                    this.progress = 0;
                    setState((byte) 50);
                    break handled;
                case 50:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            if (this.levelId == 0) {
                                setState(this.currentAction);
                                break handled;
                            } else {
                                setState((byte) 51);
                                break handled;
                            }
                        } else {
                            this.dialog.moveDown();
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                case 51:
                    if (Input.keys == 64) {
                        if (this.dialog.isFinished()) {
                            if (this.levelId == 0) {
                                setState(this.currentAction);
                                break handled;
                            } else {
                                setState((byte) 37);
                                break handled;
                            }
                        } else {
                            this.dialog.moveDown();
                            break handled;
                        }
                    } else if (Input.keys == 8) {
                        this.isFlashing = true;
                        this.dialog.moveUp();
                        break handled;
                    } else if (Input.keys == 16) {
                        this.isFlashing = true;
                        this.dialog.moveDown();
                        break handled;
                    }
                    break handled;
                default:
                    break handled;
            }
            // This is reached only by a plain break, from states 37 and 38. levelId 0 returns to
            // currentAction, and any other value goes to 59.
            if (this.levelId == 0) {
                setState(this.currentAction);
            } else {
                setState((byte) 59);
            }
        }
        // Clearing the key means one press is handled once. The early returns in state 37 skip
        // this, so Input.keys keeps its value into the next call.
        Input.keys = 0;
    }

    private final void updateAnimation() {
        switch (this.animState) {
            case 0:
                applyFlagBits();
                // Without autoStart the countdown phase is skipped and the board goes straight to
                // the chain scan.
                if (this.autoStart) {
                    this.animState = (byte) 1;
                    resolveFlags();
                    this.currentTile = 0;
                    this.animTimer = 0;
                    return;
                }
                this.animState = (byte) 3;
                return;
            case 1:
                // The step is at least 1 even when timeStep is under 10. At timeStep 40 it is 5,
                // so one counter step happens every 4 calls.
                this.currentTile += (Util.timeStep / 10) + 1;
                if (this.currentTile >= 20) {
                    boolean hasMarked = false;
                    for (int col = 0; col < 7; col++) {
                        for (int row = 7; row >= 0; row--) {
                            // Cells come in groups of 8, so col * 8 + row covers 0..55 over 7
                            // groups. The cursor moves by 8 for the same reason.
                            int index = (col * 8) + row;
                            // Step down the counter held in bits 20-23 of each marked cell.
                            if ((this.board[index] & 15728640) != 0 && (this.board[index] & 0xf000) != 0 && (this.board[index] & 15) != 0) {
                                // 1048576 is 1 << 20, one unit of that counter. When the counter
                                // reaches zero the cell is cut to its low 8 bits, which clears the
                                // 0xf000 bits as well.
                                this.board[index] = this.board[index] - 1048576;
                                if ((this.board[index] & 15728640) != 0) {
                                    hasMarked = true;
                                } else {
                                    this.board[index] = this.board[index] & 0xff;
                                }
                            }
                        }
                    }
                    this.currentTile = 0;
                    if (!hasMarked) {
                        // When no cell is still counting down, every cell is cut to its low 8
                        // bits, not just the marked ones, before the chain scan.
                        for (int cell = 0; cell < 56; cell++) {
                            this.board[cell] = this.board[cell] & 0xff;
                        }
                        this.animState = (byte) 3;
                        return;
                    }
                    return;
                }
                return;
            case 3:
                boolean found = false;
                int points = 0;
                for (int cell = 0; cell < 56; cell++) {
                    if (!isSpecialColumn(this.board[cell])) {
                        points += collectChain(cell);
                        // collectChain fills candidateCells. A first entry other than -1 is taken
                        // as a chain to mark.
                        if (this.candidateCells[0] != -1) {
                            markChainTiles();
                            // adjacentCount keeps growing until state 4 resets it, so it totals
                            // the chains over every scan in between.
                            this.adjacentCount++;
                            found = true;
                        }
                    }
                }
                // Points from every chain in this pass go to advanceProgress in a single call.
                if (found) {
                    this.animTimer = 0;
                    advanceProgress(points);
                    setState((byte) 17);
                    return;
                }
                this.animState = (byte) 4;
                return;
            case 4:
                this.animTimer = 0;
                // Clamping keeps adjacentCount - 2 within 0..3, the length of both score tables.
                // For example, 3 chains add 2 to progress and 3 to accumulator, and 6 chains count
                // as 5 (+5, +5).
                if (this.adjacentCount > 5) {
                    this.adjacentCount = 5;
                }
                if (this.adjacentCount >= 2) {
                    this.progress += scoreStepsA[this.adjacentCount - 2];
                    this.accumulator += scoreChainCounts[this.adjacentCount - 2];
                } else {
                    // Zero or one chain still earns one progress point.
                    this.progress++;
                }
                // Progress of 95 or more is treated as full and snapped to 100.
                if (this.progress + 5 >= 100) {
                    this.progress = 100;
                    // levelId becomes -1 only while save bit 1 is clear. State 43 is where this
                    // class sets that bit.
                    if (!Util.getBit(Game.instance.saveBits, 1)) {
                        this.levelId = (byte) -1;
                    }
                    // Only an unarmed bonus (0) is armed. The drained marker -1 from state 41 is
                    // left alone.
                    if (this.bonusLevel == 0) {
                        this.bonusLevel = 100;
                    }
                }
                setState((byte) 18);
                // This reset lets the next turn's chain count start from zero.
                this.adjacentCount = 0;
                return;
            default:
                return;
        }
    }
}
