import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Free play from Extras as a player meets it: a level from its intro, with the clock and the board
 * rules (the cursor stops at each edge, a swap that lines nothing up is undone, a line clears and
 * scores), and a win over both screens into the high scores, entered once. The loss is in
 * MinigameMenusTest.
 */
public class MinigameTest {

    @Test
    public void freePlayRulesAndWin() {
        Phone.start();
        Util.setBit(Game.Instance.flags, 10, true);
        toFreePlay();
        Phone.choose(915);
        Phone.waitFor(36);
        Minigame game = Game.Instance.minigame;
        assertEquals(0, game.state);
        Phone.press(Phone.FIRE);
        skipTutorial(game);
        int time = game.timeLeft;
        // The clock ticks in whole seconds, and 300 × 10 ms gives it 3 seconds to drop by one.
        for (int i = 0; i < 300 && game.timeLeft == time; i++) {
            Phone.sleep(10);
        }
        assertEquals(time - 1, game.timeLeft);

        // row 0 is drawn at the bottom and column 0 at the right: the cursor stops at each edge
        int hero = game.cursorCell;
        // The hero starts in row 0, which is cells 0..7.
        assertTrue(hero < 8);
        Phone.press(Phone.DOWN);
        assertEquals(hero, game.cursorCell);
        // Eight presses reach the edge from any column, so the extra presses show the stop: right
        // ends at column 0 and left at 7.
        Phone.press(Phone.RIGHT, 8);
        assertEquals(0, game.cursorCell);
        Phone.press(Phone.LEFT, 8);
        assertEquals(7, game.cursorCell);
        // Seven presses up from cell 7 reach row 6: 7 + 6 * 8 = 55, the last of the 56 cells.
        Phone.press(Phone.UP, 7);
        assertEquals(55, game.cursorCell);
        // nor does a swap reach past the edge, and one that lines nothing up is undone
        int[] board = game.board.clone();
        // Fire picks the tile (state 6). Up from the top row cannot swap and drops the pick.
        Phone.press(Phone.FIRE);
        assertEquals(6, game.state);
        Phone.press(Phone.UP);
        assertEquals(1, game.state);
        swap(game, findSwap(game.board, false));
        assertEquals(1, game.state);
        // The undone swap leaves both board and score as they were.
        assertArrayEquals(board, game.board);
        assertEquals(0, game.score);
        // a line clears, and no line is left when the board takes moves again
        swap(game, findSwap(game.board, true));
        waitForPlay(game);
        assertTrue(game.score > 0);
        // Every one of the 7 × 8 cells is checked.
        for (int cell = 0; cell < 56; cell++) {
            assertFalse("line at " + cell, inLine(game.board, cell));
        }

        // the path of each of the two screens uncovered, one more line walks the hero to the top
        uncoverPath(game);
        swap(game, findSwap(game.board, true));
        // State 60 comes between the two screens, and state 64 when the hero reaches the top of
        // the last one.
        waitForMinigame(game, 60);
        waitForPlay(game);
        uncoverPath(game);
        swap(game, findSwap(game.board, true));
        waitForMinigame(game, 64);
        // State 68 ends the won round, and flag 8 is set by then.
        waitForMinigame(game, 68);
        assertTrue(Util.getBit(Game.Instance.flags, 8));
        int score = Game.Instance.highScores[0];
        assertTrue(score > 0);
        // The ended round's dialog shows the score at the end of its first line.
        assertTrue(game.dialog.items[0].endsWith(" " + score));
        // leaving the ended round through the pause menu enters its score no more
        quitRound();
        // Only one entry is made, so the other two slots stay 0.
        assertArrayEquals(new int[]{score, 0, 0}, Game.Instance.highScores);
        assertNull(Game.Instance.minigame);
    }

    /** From the main menu through Extras to the free-play menu. */
    static void toFreePlay() {
        Phone.choose(1691);
        Phone.waitFor(41);
        Phone.choose(1029);
        Phone.waitFor(23);
    }

    /** Leaves the round through the pause menu's Quit and Yes, to the main menu. */
    static void quitRound() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        Phone.choose(937);
        Phone.waitFor(33);
        Phone.choose(846);
        Phone.waitFor(4);
    }

    /** Answers the first round's offer of the tutorial (30): skip it, and play. */
    static void skipTutorial(Minigame game) {
        assertEquals(30, game.state);
        game.dialog.select(Game.getString(846));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, game.state);
    }

    /** Waits up to 20 seconds for the minigame to enter state, and for the frame to end. */
    static void waitForMinigame(Minigame game, int state) {
        for (int i = 0; i < 2000 && game.state != state; i++) {
            Phone.sleep(10);
        }
        assertEquals(state, game.state);
        // The 50 ms wait lets the frame that changed the state finish.
        Phone.sleep(50);
    }

    /** Waits for the board to take moves again, going on through the refill when none is left. */
    static void waitForPlay(Minigame game) {
        for (int i = 0; i < 2000 && game.state != 1; i++) {
            // State 69 waits for fire when no move is left and the board refills.
            if (game.state == 69) {
                Phone.press(Phone.FIRE);
            }
            Phone.sleep(10);
        }
        assertEquals(1, game.state);
        Phone.sleep(50);
    }

    /** Uncovers the rest of the hero's path on this screen, as lines through it do one by one. */
    static void uncoverPath(Minigame game) {
        for (int cell = 0; cell < 56; cell++) {
            // cellHistory > 0 marks the hero's path. Cells holding 13 stay as they are, and the
            // rest turn to 14.
            if (game.cellHistory[cell] > 0 && game.board[cell] != 13) {
                game.board[cell] = 14;
            }
        }
    }

    /** Picks the tile at move[0] and swaps it with the one move[1] cells on (1 left, 8 up). */
    static void swap(Minigame game, int[] move) {
        // The target is at most 7 columns and 6 rows away, 13 moves, so 14 presses bound the walk.
        for (int i = 0; i < 14 && game.cursorCell != move[0]; i++) {
            // Column 0 is at the right, so a higher target column means LEFT, and a higher row
            // means UP.
            int column = move[0] % 8 - game.cursorCell % 8;
            int row = move[0] / 8 - game.cursorCell / 8;
            Phone.press(column > 0 ? Phone.LEFT : column < 0 ? Phone.RIGHT : row > 0 ? Phone.UP : Phone.DOWN);
        }
        assertEquals(move[0], game.cursorCell);
        Phone.press(Phone.FIRE);
        assertEquals(6, game.state);
        // Step 1 is the neighbour to the left, and step 8 the one above.
        Phone.press(move[1] == 1 ? Phone.LEFT : Phone.UP);
    }

    /**
     * The first swap of two unlike plain tiles (kinds 1..5) with a neighbour 1 or 8 cells on that
     * lines up three alike, or with lines false that lines up nothing: {cell, 1 or 8}.
     */
    static int[] findSwap(int[] board, boolean lines) {
        for (int cell = 0; cell < 56; cell++) {
            // step takes the value 1, then 8.
            for (int step = 1; step <= 8; step += 7) {
                int other = cell + step;
                // From column 7 a step of 1 would wrap into the next row, and anything past cell
                // 55 is off the board.
                if (other >= 56 || step == 1 && cell % 8 == 7 || !plain(board[cell]) || !plain(board[other])
                        || board[cell] == board[other]) {
                    continue;
                }
                int[] swapped = board.clone();
                swapped[cell] = board[other];
                swapped[other] = board[cell];
                // With lines false, neither swapped cell may stand in a line.
                if ((inLine(swapped, cell) || inLine(swapped, other)) == lines) {
                    return new int[]{cell, step};
                }
            }
        }
        throw new AssertionError("no swap that lines " + (lines ? "up three" : "up nothing"));
    }

    /** True when the plain tile at cell stands in a row or column of three or more alike. */
    static boolean inLine(int[] board, int cell) {
        if (!plain(board[cell])) {
            return false;
        }
        int across = 1;
        int down = 1;
        // The row bounds come from cell / 8 * 8, so for cell 13 the count stays within cells
        // 8..15.
        for (int other = cell - 1; other >= cell / 8 * 8 && board[other] == board[cell]; other--) {
            across++;
        }
        for (int other = cell + 1; other < cell / 8 * 8 + 8 && board[other] == board[cell]; other++) {
            across++;
        }
        for (int other = cell - 8; other >= 0 && board[other] == board[cell]; other -= 8) {
            down++;
        }
        for (int other = cell + 8; other < 56 && board[other] == board[cell]; other += 8) {
            down++;
        }
        return across >= 3 || down >= 3;
    }

    private static boolean plain(int tile) {
        return tile >= 1 && tile <= 5;
    }
}
