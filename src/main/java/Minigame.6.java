/**
 * Minigame state, together with the handler for its debug and level design menu. The tuning fields
 * below are changed live from that menu.
 */
public final class Minigame {

    public byte phase = 1;
    public boolean needsRedraw;
    private int scrollOffset = 0;
    private boolean cursorVisible = false;
    private boolean endFlag = false;
    public Menu dialog;
    private Asset activeSprite;
    /**
     * Computed once, when the class is initialised, from Input.screenHeight at that moment, so a
     * later change of screen height is not reflected. Example: a height of 320 gives 140.
     */
    private static final int bottomBarHeight = Input.screenHeight - 180;
    private int timeLeft;
    private int starTrickCount;
    public int score;
    private boolean infiniteStar = false;
    private boolean hasShield = false;
    private boolean endingSkipped = false;
    private int fromCell;
    private int cursorCell;
    /**
     * This and the following byte tables are static and edited in place by the menu, so a change
     * affects every Minigame instance. Raising has no upper guard, and byte ++ wraps 127 to -128,
     * after which the > 0 test blocks lowering.
     */
    private static final byte[] scoreStepsA = {1, 2, 3, 5};
    private static final byte[] progressSteps = {7, 8, 10};

    private static final byte[] scoreChainCounts = {2, 3, 4, 5};

    private static final byte[] cumulativeCosts = {3, 8, 15, 24, 35};

    private boolean chronoEnabled = false;

    private int bonusAmount = 35;
    private int bonusStep = 6;
    private int scoreMultiplier = 1;
    private int[] difficultyParams;
    /**
     * This equals 20 - bottomBarHeight, so it is negative whenever bottomBarHeight exceeds 20;
     * with 140 it is -120.
     */
    private final int boardBottom = 60 - (bottomBarHeight + 40);

    /**
     * Handles a key action in the debug / level design menu: 2 lowers the
     * selected value, 4 raises it, 8 and 16 move the selection, 64 activates it.
     */
    private void onMenuAction(int action) {
        // Menu modes are told apart by reference equality on the first item. Only the string
        // literals placed by setItems in this class match, because literals are interned and so
        // are the same object. Text with equal content built at runtime falls through to the
        // value-editing branch instead.
        if (this.dialog.items[0] == "-------") {
            // With neither a key code nor an action code recorded, the viewer is left as it is.
            if (Input.lastKeyCode == 0 && Input.lastActionCode == 0) {
                return;
            }
            // Rebuilding with three entries drops the layout lines shown on entry to the viewer.
            // They stay visible only until the first refresh with a nonzero code.
            this.dialog.setItems(new String[]{"-------", "KeyPressed : " + Input.lastKeyCode,
                "Key_actionCode : " + Input.lastActionCode});
        } else if (this.dialog.items[0] == "Edit Playfield") {
            // In playfield editing every action goes to handleKeyInput; the action code is not
            // passed on.
            handleKeyInput();
        } else if (this.dialog.items[0] != "-") {
            String option;
            String replacement;
            switch (action) {
                case 2: {
                    option = this.dialog.items[this.dialog.selectedIndex].toString();
                    if (option.startsWith("Star trick")) {
                        // Lowering past zero selects the no-trick state: shield on, infinite off,
                        // count held at 0.
                        if (starTrickCount > 0) {
                            starTrickCount--;
                            this.dialog.replaceItem(option, "Star trick : " + starTrickCount);
                        } else {
                            hasShield = true;
                            infiniteStar = false;
                            starTrickCount = 0;
                            this.dialog.replaceItem(option, "Star trick : NO TRICK");
                        }
                    } else if (option.startsWith("Star trick")) {
                        infiniteStar = false;
                        this.dialog.replaceItem(option, "Star trick : " + starTrickCount);
                    } else if (option.startsWith("Time remaining")) {
                        // Time remaining stops at 0 when lowered; raising has no cap.
                        if (timeLeft > 0) {
                            timeLeft--;
                            this.dialog.replaceItem(option, "Time remaining : " + timeLeft);
                        }
                    } else if (option.startsWith("Number of charac")) {
                        // Together with the raise check, this keeps the character count within
                        // 3..5.
                        if (this.difficultyParams[6] > 3) {
                            this.difficultyParams[6]--;
                            this.dialog.replaceItem(option, "Number of charac : " + this.difficultyParams[6]);
                        }
                    } else if (option.startsWith("Number of screen")) {
                        // The screen count stops at 0 when lowered but has no upper bound when
                        // raised.
                        if (this.difficultyParams[3] > 0) {
                            this.difficultyParams[3]--;
                            this.dialog.replaceItem(option, "Number of screen : " + this.difficultyParams[3]);
                        }
                    } else if (option.startsWith("Change Score")) {
                        // Lowering subtracts 200 from 1000 up, 50 from 100 up, and 10 above 10;
                        // anything else drops to 0. Examples: 1000 gives 800, 100 gives 50, 15
                        // gives 5, 10 gives 0.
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
                        if (cumulativeCosts[0] > 0) {
                            cumulativeCosts[0]--;
                            this.dialog.replaceItem(option, "Score for 3 clear : " + cumulativeCosts[0]);
                        }
                    } else if (option.startsWith("Score for 4 clear")) {
                        if (cumulativeCosts[1] > 0) {
                            cumulativeCosts[1]--;
                            this.dialog.replaceItem(option, "Score for 4 clear : " + cumulativeCosts[1]);
                        }
                    } else if (option.startsWith("Score for 5 clear")) {
                        if (cumulativeCosts[2] > 0) {
                            cumulativeCosts[2]--;
                            this.dialog.replaceItem(option, "Score for 5 clear : " + cumulativeCosts[2]);
                        }
                    } else if (option.startsWith("Score for 6 clear")) {
                        if (cumulativeCosts[3] > 0) {
                            cumulativeCosts[3]--;
                            this.dialog.replaceItem(option, "Score for 6 clear : " + cumulativeCosts[3]);
                        }
                    } else if (option.startsWith("Score for 7+ clear")) {
                        if (cumulativeCosts[4] > 0) {
                            cumulativeCosts[4]--;
                            this.dialog.replaceItem(option, "Score for 7+ clear : " + cumulativeCosts[4]);
                        }
                        return;
                    } else if (option.startsWith("Score for 1 chain")) {
                        if (scoreChainCounts[0] > 0) {
                            scoreChainCounts[0]--;
                            this.dialog.replaceItem(option, "Score for 1 chain : " + scoreChainCounts[0]);
                        }
                    } else if (option.startsWith("Score for 2 chain")) {
                        if (scoreChainCounts[1] > 0) {
                            scoreChainCounts[1]--;
                            this.dialog.replaceItem(option, "Score for 2 chain : " + scoreChainCounts[1]);
                        }
                    } else if (option.startsWith("Score for 3 chain")) {
                        if (scoreChainCounts[2] > 0) {
                            scoreChainCounts[2]--;
                            this.dialog.replaceItem(option, "Score for 3 chain : " + scoreChainCounts[2]);
                        }
                    } else if (option.startsWith("Score for 4+ chain")) {
                        if (scoreChainCounts[3] > 0) {
                            scoreChainCounts[3]--;
                            this.dialog.replaceItem(option, "Score for 4+ chain : " + scoreChainCounts[3]);
                        }
                        return;
                    } else if (option.startsWith("Trick for 3 clear")) {
                        if (progressSteps[0] > 0) {
                            progressSteps[0]--;
                            this.dialog.replaceItem(option, "Trick for 3 clear : " + progressSteps[0]);
                        }
                    } else if (option.startsWith("Trick for 4 clear")) {
                        if (progressSteps[1] > 0) {
                            progressSteps[1]--;
                            this.dialog.replaceItem(option, "Trick for 4 clear : " + progressSteps[1]);
                        }
                    } else if (option.startsWith("Trick for 5+ clear")) {
                        if (progressSteps[2] > 0) {
                            progressSteps[2]--;
                            this.dialog.replaceItem(option, "Trick for 5+ clear : " + progressSteps[2]);
                        }
                        return;
                    } else if (option.startsWith("Trick for 1 chain")) {
                        if (scoreStepsA[0] > 0) {
                            scoreStepsA[0]--;
                            this.dialog.replaceItem(option, "Trick for 1 chain : " + scoreStepsA[0]);
                        }
                    } else if (option.startsWith("Trick for 2 chain")) {
                        if (scoreStepsA[1] > 0) {
                            scoreStepsA[1]--;
                            this.dialog.replaceItem(option, "Trick for 2 chain : " + scoreStepsA[1]);
                        }
                    } else if (option.startsWith("Trick for 3 chain")) {
                        if (scoreStepsA[2] > 0) {
                            scoreStepsA[2]--;
                            this.dialog.replaceItem(option, "Trick for 3 chain : " + scoreStepsA[2]);
                        }
                    } else if (option.startsWith("Trick for 4+ chain")) {
                        if (scoreStepsA[3] > 0) {
                            scoreStepsA[3]--;
                            this.dialog.replaceItem(option, "Trick for 4+ chain : " + scoreStepsA[3]);
                        }
                        return;
                    } else if (option.startsWith("TimeReel")) {
                        // Lowering stops bonusStep and bonusAmount at 0, and Maximum time below
                        // likewise.
                        if (bonusStep > 0) {
                            bonusStep--;
                            this.dialog.replaceItem(option, "TimeReel : " + bonusStep);
                        }
                        return;
                    } else if (option.startsWith("FlashBulb")) {
                        if (bonusAmount > 0) {
                            bonusAmount--;
                            this.dialog.replaceItem(option, "FlashBulb : " + bonusAmount);
                        }
                        return;
                    } else if (option.startsWith("Maximum time")) {
                        if (this.difficultyParams[2] > 0) {
                            this.difficultyParams[2]--;
                            this.dialog.replaceItem(option, "Maximum time : " + this.difficultyParams[2]);
                        }
                        return;
                    } else if (option.startsWith("Number Min Tile")) {
                        // Together with the max-tile checks, these guards keep 7 <= min <= max <=
                        // 27. Min cannot drop below 7 or rise past max or 27, and max cannot drop
                        // below 7 or min, nor rise past 27.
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
                        switch (scoreMultiplier) {
                            // The chain starts 1 and 2 map to themselves, so lowering stops there
                            // and never moves a stage from one chain into the other.
                            case 1:
                                scoreMultiplier = 1;
                                break;
                            case 2:
                                scoreMultiplier = 2;
                                break;
                            case 3:
                                scoreMultiplier = 2;
                                break;
                            case 4:
                                scoreMultiplier = 1;
                                break;
                            case 5:
                                scoreMultiplier = 3;
                                break;
                            case 6:
                                scoreMultiplier = 4;
                                break;
                            case 7:
                                scoreMultiplier = 5;
                                break;
                            case 8:
                                scoreMultiplier = 6;
                                break;
                            case 9:
                                scoreMultiplier = 7;
                                break;
                            case 10:
                                scoreMultiplier = 8;
                                break;
                            case 11:
                                scoreMultiplier = 10;
                                break;
                            case 12:
                                scoreMultiplier = 11;
                                break;
                            case 13:
                                scoreMultiplier = 9;
                                break;
                            case 14:
                                scoreMultiplier = 12;
                                break;
                            case 15:
                                scoreMultiplier = 14;
                                break;
                            case 16:
                                scoreMultiplier = 15;
                                break;
                            case 17:
                                scoreMultiplier = 16;
                                break;
                            case 18:
                                scoreMultiplier = 17;
                                break;
                            case 19:
                                scoreMultiplier = 13;
                                break;
                            case 20:
                                scoreMultiplier = 18;
                                break;
                            case 21:
                                scoreMultiplier = 19;
                                break;
                            default:
                                break;
                        }
                        // This label has no space after the colon, while the PowerUp menu builds
                        // "Load stage : ". Both forms start with "Load stage :", so either one
                        // keeps matching in both directions and on activation.
                        this.dialog.replaceItem(option, "Load stage :" + scoreMultiplier);
                    } else if (option.startsWith("Distance")) {
                        // Index 7 is clamped to 0..7. At 0 the label reads RANDOM, and raising to
                        // 7 adds the "Might crash" warning.
                        this.difficultyParams[7]--;
                        if (this.difficultyParams[7] <= 0) {
                            this.difficultyParams[7] = 0;
                            this.dialog.replaceItem(option, "Distance Goal, Hero : RANDOM");
                        } else {
                            this.dialog.replaceItem(option, "Distance Goal, Hero : " + this.difficultyParams[7]);
                        }
                    } else if (option.startsWith("Nbr unbreakable: ")) {
                        // This item edits the same index 4 as Number Min Tile but clamps it to
                        // 1..10. Its bounds are independent of the 7..27 and max-tile checks
                        // applied by the tile items.
                        this.difficultyParams[4]--;
                        if (this.difficultyParams[4] <= 1) {
                            this.difficultyParams[4] = 1;
                        }
                        this.dialog.replaceItem(option, "Nbr unbreakable: " + this.difficultyParams[4]);
                    }
                    return;
                }
                case 4: {
                    option = this.dialog.items[this.dialog.selectedIndex].toString();
                    if (option.startsWith("Star trick")) {
                        // The count rises to 100; a further raise switches to infinite without
                        // changing the count. Every raise clears the shield.
                        if (starTrickCount < 100) {
                            starTrickCount++;
                            hasShield = false;
                            this.dialog.replaceItem(option, "Star trick : " + starTrickCount);
                        } else {
                            infiniteStar = true;
                            hasShield = false;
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
                        // Raising uses strict bounds, unlike lowering, so the steps differ at the
                        // boundaries. 1000 rises to 1050 but falls to 800, and 100 rises to 110
                        // but falls to 50.
                        if (this.score > 1000) {
                            this.score += 200;
                        } else if (this.score > 100) {
                            this.score += 50;
                        } else {
                            this.score += 10;
                        }
                        this.dialog.replaceItem(option, "Change Score : " + this.score);
                    } else if (option.startsWith("Score for 3 clear")) {
                        cumulativeCosts[0]++;
                        this.dialog.replaceItem(option, "Score for 3 clear : " + cumulativeCosts[0]);
                    } else if (option.startsWith("Score for 4 clear")) {
                        cumulativeCosts[1]++;
                        this.dialog.replaceItem(option, "Score for 4 clear : " + cumulativeCosts[1]);
                    } else if (option.startsWith("Score for 5 clear")) {
                        cumulativeCosts[2]++;
                        this.dialog.replaceItem(option, "Score for 5 clear : " + cumulativeCosts[2]);
                    } else if (option.startsWith("Score for 6 clear")) {
                        cumulativeCosts[3]++;
                        this.dialog.replaceItem(option, "Score for 6 clear : " + cumulativeCosts[3]);
                    } else if (option.startsWith("Score for 7+ clear")) {
                        cumulativeCosts[4]++;
                        this.dialog.replaceItem(option, "Score for 7+ clear : " + cumulativeCosts[4]);
                        return;
                    } else if (option.startsWith("Score for 1 chain")) {
                        scoreChainCounts[0]++;
                        this.dialog.replaceItem(option, "Score for 1 chain : " + scoreChainCounts[0]);
                    } else if (option.startsWith("Score for 2 chain")) {
                        scoreChainCounts[1]++;
                        this.dialog.replaceItem(option, "Score for 2 chain : " + scoreChainCounts[1]);
                    } else if (option.startsWith("Score for 3 chain")) {
                        scoreChainCounts[2]++;
                        this.dialog.replaceItem(option, "Score for 3 chain : " + scoreChainCounts[2]);
                    } else if (option.startsWith("Score for 4+ chain")) {
                        scoreChainCounts[3]++;
                        this.dialog.replaceItem(option, "Score for 4+ chain : " + scoreChainCounts[3]);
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
                        progressSteps[0]++;
                        this.dialog.replaceItem(option, "Trick for 3 clear : " + progressSteps[0]);
                    } else if (option.startsWith("Trick for 4 clear")) {
                        progressSteps[1]++;
                        this.dialog.replaceItem(option, "Trick for 4 clear : " + progressSteps[1]);
                    } else if (option.startsWith("Trick for 5+ clear")) {
                        progressSteps[2]++;
                        this.dialog.replaceItem(option, "Trick for 5+ clear : " + progressSteps[2]);
                    } else if (option.startsWith("Trick for 1 chain")) {
                        scoreStepsA[0]++;
                        this.dialog.replaceItem(option, "Trick for 1 chain : " + scoreStepsA[0]);
                    } else if (option.startsWith("Trick for 2 chain")) {
                        scoreStepsA[1]++;
                        this.dialog.replaceItem(option, "Trick for 2 chain : " + scoreStepsA[1]);
                    } else if (option.startsWith("Trick for 3 chain")) {
                        scoreStepsA[2]++;
                        this.dialog.replaceItem(option, "Trick for 3 chain : " + scoreStepsA[2]);
                    } else if (option.startsWith("Trick for 4+ chain")) {
                        scoreStepsA[3]++;
                        this.dialog.replaceItem(option, "Trick for 4+ chain : " + scoreStepsA[3]);
                    } else if (option.startsWith("FilmReel")) {
                        if (bonusStep < 100) {
                            bonusStep++;
                            this.dialog.replaceItem(option, "FilmReel : " + bonusStep);
                        }
                        return;
                    } else if (option.startsWith("FlashBulb")) {
                        bonusAmount++;
                        this.dialog.replaceItem(option, "FlashBulb : " + bonusAmount);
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
                        // Raising follows two separate chains, 1,4,6,8,10,11,12,14,15,16,17,18,20
                        // and 2,3,5,7,9,13,19,21. 20 and 21 map to themselves, so raising stops at
                        // the end of each chain, and values outside 1..21 stay unchanged.
                        switch (scoreMultiplier) {
                            case 1:
                                scoreMultiplier = 4;
                                break;
                            case 2:
                                scoreMultiplier = 3;
                                break;
                            case 3:
                                scoreMultiplier = 5;
                                break;
                            case 4:
                                scoreMultiplier = 6;
                                break;
                            case 5:
                                scoreMultiplier = 7;
                                break;
                            case 6:
                                scoreMultiplier = 8;
                                break;
                            case 7:
                                scoreMultiplier = 9;
                                break;
                            case 8:
                                scoreMultiplier = 10;
                                break;
                            case 9:
                                scoreMultiplier = 13;
                                break;
                            case 10:
                                scoreMultiplier = 11;
                                break;
                            case 11:
                                scoreMultiplier = 12;
                                break;
                            case 12:
                                scoreMultiplier = 14;
                                break;
                            case 13:
                                scoreMultiplier = 19;
                                break;
                            case 14:
                                scoreMultiplier = 15;
                                break;
                            case 15:
                                scoreMultiplier = 16;
                                break;
                            case 16:
                                scoreMultiplier = 17;
                                break;
                            case 17:
                                scoreMultiplier = 18;
                                break;
                            case 18:
                                scoreMultiplier = 20;
                                break;
                            case 19:
                                scoreMultiplier = 21;
                                break;
                            case 20:
                                scoreMultiplier = 20;
                                break;
                            case 21:
                                scoreMultiplier = 21;
                                break;
                        }
                        this.dialog.replaceItem(option, "Load stage :" + scoreMultiplier);
                    }
                    return;
                }
                case 8: {
                    this.dialog.selectPrevious();
                    if (this.dialog.selectionState == 1) {
                        this.dialog.selectionState = 1;
                        return;
                    }
                    return;
                }
                case 16: {
                    if (this.dialog.selectNext() || this.dialog.selectionState != 1) {
                        return;
                    }
                    this.dialog.selectionState = 2;
                    return;
                }
                case 64: {
                    // Each label is matched by reference against the literals used to build the
                    // menus. A label edited in one place must be changed to identical text in the
                    // other, spelling included, as with "Level Desigh".
                    if ((replacement = this.dialog.items[this.dialog.selectedIndex].toString()) == "Key viewer") {
                        this.dialog.setTitle("Key viewer", null);
                        // The last line always shows 3. Since boardBottom equals 20 -
                        // bottomBarHeight, the sum 40 + bottomBarHeight + boardBottom is 60 for
                        // any screen height, and 60 / 20 is 3.
                        this.dialog.setItems(new String[]{"-------", "KeyPressed : " + Input.lastKeyCode,
                            "Key_actionCode : " + Input.lastActionCode, "m_bottom  : " + bottomBarHeight,
                            "top_screen : " + 40, "TOTAL : " + (40 + bottomBarHeight),
                            "DELTA : " + boardBottom, "IMAGE_HEIGHT : " + 20,
                            "(Total+delta)/IMAGE : " + (40 + bottomBarHeight + boardBottom) / 20});
                        return;
                    } else if (replacement == "Level Desigh") {
                        this.dialog.setTitle("Level Design", null);
                        this.dialog.setMode("-");
                        return;
                    } else if (replacement == "Edit Playfield") {
                        this.dialog.setTitle("Edit Playfield", null);
                        this.dialog.setMode("Edit Playfield");
                        return;
                    } else if (replacement == "Edit Gauge System") {
                        this.dialog.setTitle("Edit Score system", null);
                        this.dialog.setItems(new String[]{"Trick for 3 clear : " + progressSteps[0],
                            "Trick for 4 clear : " + progressSteps[1], "Trick for 5+ clear : " + progressSteps[2],
                            "Trick for 1 chain : " + scoreStepsA[0], "Trick for 2 chain : " + scoreStepsA[1],
                            "Trick for 3 chain : " + scoreStepsA[2], "Trick for 4+ chain : " + scoreStepsA[3],
                            "Back to 1st menu", "Save quit and continue", "Save quit and reset"});
                        return;
                    } else if (replacement == "Edit PowerUp/Other") {
                        this.dialog.setTitle("Edit PowerUp/Other", null);
                        this.dialog.setItems(new String[]{"TimeReel : " + bonusStep, "FlashBulb : " + bonusAmount,
                            endingSkipped ? "Test mode : on" : "Test mode : off",
                            "Number Min Tile : " + this.difficultyParams[4],
                            "Number Max Tile : " + this.difficultyParams[5], "Load stage : " + scoreMultiplier,
                            "Change Score : " + this.score, "No match found", "Edit Playfield", "Back to 1st menu",
                            "Save quit and continue", "Save quit and reset"});
                        return;
                    } else if (replacement == "Win the game") {
                        setState((byte) 64);
                        return;
                    } else if (replacement == "Lose the game") {
                        setState((byte) 62);
                        return;
                    } else if (replacement == "Save quit and reset") {
                        reset();
                        return;
                    } else if (replacement == "Save quit and continue") {
                        setState((byte) 1);
                        return;
                    } else if (replacement == "Back to 1st menu") {
                        setState((byte) 19);
                        return;
                    } else if (replacement == "Test mode : off") {
                        endingSkipped = true;
                        this.dialog.replaceItem("Test mode : off", "Test mode : on");
                        return;
                    } else if (replacement == "Test mode : on") {
                        endingSkipped = false;
                        this.dialog.replaceItem("Test mode : on", "Test mode : off");
                        return;
                    } else if (replacement == "No match found") {
                        setState((byte) 69);
                        return;
                    } else if (replacement.startsWith("Load stage :")) {
                        // The stage is loaded through loadLevelData first, and loadLevel runs only
                        // when that returns false. Test mode is then switched on before reset
                        // runs.
                        if (!loadLevelData(scoreMultiplier)) {
                            loadLevel(scoreMultiplier);
                        }
                        endingSkipped = true;
                        reset();
                        return;
                    } else if (replacement.startsWith("Add chrono ")) {
                        // The new label has two spaces before the colon but still starts with "Add
                        // chrono ", so the item keeps toggling. After this the case runs on into
                        // default, which only breaks.
                        chronoEnabled = !chronoEnabled;
                        this.dialog.replaceItem(replacement, "Add chrono  : " + (chronoEnabled ? "yes" : "NO"));
                    }
                }
                default:
                    break;
            }
        }
    }
}
