/*
 * Drives the game through a simulated phone from its start, checking the main menu's entries in
 * turn: Help's pages, About, Extras while locked and again once unlocked, the high scores, and
 * Exit. Each step presses a key or chooses an item by its string id, then waits for the game state
 * that should follow, so each later step relies on the earlier ones having come back to state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The main menu as a new player meets it: Help's three pages, About, the locked Extras, the
 * high scores, and Exit.
 */
public class MenuTest {

    @Test
    public void helpAboutExtrasScoresAndExit() {
        Phone.start();
        Menu menu = Game.Instance.mainMenu;
        assertEquals(0, menu.selected);
        Phone.press(Phone.DOWN);
        // One press of down moves the selection from item 0 to Help.
        assertEquals(Game.getString(901), menu.items[menu.selected]);

        Phone.press(Phone.FIRE);
        Phone.waitFor(6);
        readToNextPage(103);
        assertEquals(Game.getString(3498), menu.title);
        readToNextPage(104);
        assertEquals(Game.getString(3504), menu.title);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(4);

        Phone.choose(905);
        Phone.waitFor(7);
        assertTrue(Game.getInfoString().length() > 0);
        // The About text must be non-empty and contain no '~' character.
        assertEquals(-1, Game.getInfoString().indexOf('~'));
        Phone.press(Phone.BACK);
        Phone.waitFor(4);
        assertEquals(null, Game.getInfoString());

        Phone.choose(1691);
        Phone.waitFor(45);
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);

        Game.Instance.highScores = new int[]{300, 200, 100};
        // With flag 10 set, the same choice reaches state 41 instead of 45.
        Util.setBit(Game.Instance.flags, 10, true);
        Phone.choose(1691);
        Phone.waitFor(41);
        Phone.choose(1029);
        Phone.waitFor(23);
        Phone.choose(1707);
        Phone.waitFor(88);
        // The score rows follow the dialog's header lines, so 300 comes first and 100 two rows
        // below it.
        int first = Game.Instance.dialogMenu.headerLines;
        assertEquals("300", menu.items[first]);
        assertEquals("100", menu.items[first + 2]);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(23);
        Phone.choose(1683);
        Phone.waitFor(41);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(4);

        Phone.choose(897);
        Phone.waitFor(8);
        Game.Instance.dialogMenu.select(Game.getString(846));
        Phone.press(Phone.FIRE);
        // Polls at most 100 times, 10 ms apart, for Input.alive to drop.
        for (int i = 0; i < 100 && Input.alive; i++) {
            Phone.sleep(10);
        }
        assertFalse(Input.alive);
    }

    /** Pages through the help text with fire until the next page opens. */
    private static void readToNextPage(int state) {
        // Caps the presses at 40, so the loop ends even if the state never comes.
        for (int i = 0; i < 40 && Game.State != state; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(state);
    }
}
