import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One run of the debug build from the splash to its end: the debug key sequence and the entries
 * of the debug menu, pause and resume by the platform, and Exit.
 */
public class StartTest {

    @Test
    public void startsDebugsPausesAndExits() throws Exception {
        System.setProperty("debug", "true");
        Phone.start();
        assertEquals(Game.getString(909), Game.Instance.mainMenu.items[0]);

        // a wrong key inside the sequence starts it over
        Phone.press('3');
        Phone.press('1');
        Phone.press('1');
        Phone.press('3');
        Phone.press('3');
        Phone.press('7');
        // Still on the main menu: the broken sequence did nothing, and the full one below opens
        // the debug menu.
        assertEquals(4, Game.State);
        openDebugMenu();

        // 1719 sets flag 10 and returns to the main menu.
        Phone.choose(1719);
        Phone.waitFor(4);
        assertTrue(Util.getBit(Game.Instance.flags, 10));

        openDebugMenu();
        // 974 clears flag 10 and stays in the debug menu.
        Phone.choose(974);
        Phone.waitFor(70);
        assertFalse(Util.getBit(Game.Instance.flags, 10));

        Phone.choose(964);
        Phone.waitFor(75);
        openDebugMenu();

        // Set directly: item 5 leads to state 85, where the second entry sets flag 1.
        Game.Instance.mainMenu.selected = 5;
        Phone.press(Phone.FIRE);
        Phone.waitFor(85);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Util.getBit(Game.Instance.flags, 1));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(70);

        // Platform pause clears running, and start sets it again without changing the state.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertFalse(Game.Instance.running);
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(Game.Instance.running);
        assertEquals(70, Game.State);

        Phone.choose(970);
        Phone.waitFor(71);
        Game.Instance.mainMenu.selected = 2;
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        // Jumping to scene 2 fills scene 1's result with 1.
        assertEquals(2, Game.Instance.SceneId);
        assertEquals(1, Story.sceneResults[0]);
    }

    private static void openDebugMenu() {
        // Typed on the main menu, this sequence opens the debug menu (70).
        Phone.press('3');
        Phone.press('1');
        Phone.press('3');
        Phone.press('3');
        Phone.press('7');
        Phone.waitFor(70);
    }
}
