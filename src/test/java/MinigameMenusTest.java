import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;

/**
 * The free-play help (78, 25) runs through the tutorial; the pause menu (29) resumes and shows the
 * same tutorial over a round in progress; the round is lost when its time runs out; and the pause
 * menu quits.
 */
public class MinigameMenusTest {

    /** The states in which the tutorial waits for the player: each of its lessons. */
    private static final List<Integer> LESSONS = Arrays.asList(32, 33, 34, 36, 40, 41, 50, 51, 37);

    @Test
    public void helpPauseLossAndQuit() {
        Phone.start();
        // Flag 10 opens Extras.
        Util.setBit(Game.Instance.flags, 10, true);
        MinigameTest.toFreePlay();
        Phone.choose(901);
        Phone.waitFor(25);
        // Help from the free-play menu runs the tutorial and comes back to that menu, state 23.
        Set<Integer> lessons = tutorial(Game.Instance.minigame, 23);
        assertTrue(lessons.toString(), lessons.containsAll(LESSONS));

        // the tutorial has been seen, so fire on the level intro starts the round
        Phone.choose(915);
        Phone.waitFor(36);
        Minigame game = Game.Instance.minigame;
        Phone.press(Phone.FIRE);
        // There is no tutorial offer (30) now, so fire starts play at state 1.
        assertEquals(1, game.state);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        // The pause menu offers resume, help and quit, in that order.
        assertArrayEquals(new String[]{Game.getString(923), Game.getString(901), Game.getString(937)},
                Game.Instance.mainMenu.items);
        Phone.choose(923);
        Phone.waitFor(36);
        assertEquals(1, game.state);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(29);
        // The tutorial shown over a round in progress must leave that round's board as it was.
        int[] board = game.board.clone();
        Phone.choose(901);
        Phone.waitFor(36);
        lessons = tutorial(game, 29);
        assertTrue(lessons.toString(), lessons.containsAll(LESSONS));
        assertEquals(1, game.state);
        assertArrayEquals(board, game.board);

        // a loss: the level's 120 s cut to 1 while the pause menu stops the clock
        game.timeLeft = 1;
        Phone.choose(923);
        Phone.waitFor(36);
        // State 72 follows the clock running out, and fire leads on to 62.
        MinigameTest.waitForMinigame(game, 72);
        Phone.press(Phone.FIRE);
        assertEquals(62, game.state);
        // Flag 8 stays unset after a loss.
        assertFalse(Util.getBit(Game.Instance.flags, 8));
        MinigameTest.waitForMinigame(game, 68);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);

        MinigameTest.toFreePlay();
        Phone.choose(915);
        Phone.waitFor(36);
        Phone.press(Phone.FIRE);
        MinigameTest.quitRound();
        assertNull(Game.Instance.minigame);
    }

    /**
     * Does what each lesson of the tutorial asks until Game reaches state end, and returns the
     * minigame states met on the way.
     */
    private static Set<Integer> tutorial(Minigame game, int end) {
        Set<Integer> states = new HashSet<Integer>();
        // The loop stops at 150 presses so that a lesson that never ends fails at waitFor.
        for (int i = 0; i < 150 && Game.State != end; i++) {
            int state = game.state;
            states.add(state);
            // the swap lesson (34) wants the picked tile moved left, the star lesson (41) the left
            // soft key once its gauge has drained
            Phone.press(state == 34 ? Phone.LEFT : state == 41 ? MinigameStoryTest.LEFT_SOFT : Phone.FIRE);
        }
        Phone.waitFor(end);
        return states;
    }
}
