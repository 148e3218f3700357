import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * A scene's menus in a debug build: skipping the intro, the pause menu's resume, restart and quit
 * with its save, and the debug editor; then a gallery replay, scene select, and Continue after
 * the phone restarts the game.
 */
public class SceneMenuTest {

    @Test
    public void pausesEditsQuitsAndContinues() {
        // Must be set before start for the game to run as the debug build.
        System.setProperty("debug", "true");
        Phone.start();
        // 909 is New game, the first item on an empty save.
        Phone.choose(909);
        Phone.waitFor(10);
        // Skips the intro.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(21);
        Phone.choose(846);
        Phone.waitFor(10);
        assertEquals(1, Game.Instance.SceneId);

        Story story = Story.current;
        // Resume (923) keeps the same Story object.
        pause(923);
        Phone.waitFor(10);
        assertSame(story, Story.current);
        // Restart (1284) builds a new Story for the same scene.
        pause(1284);
        Phone.waitFor(12);
        Phone.choose(846);
        Phone.waitFor(10);
        assertNotSame(story, Story.current);
        assertEquals(1, Game.Instance.SceneId);

        // the debug editor: outcome 3's meter up twice, the first NPC on to the next character,
        // then "End Of Scene"
        Phone.press('3');
        Phone.press('1');
        Phone.press('3');
        Phone.press('3');
        Phone.press('7');
        Phone.waitFor(22);
        story = Story.current;
        Phone.press(Phone.DOWN, 6);
        Phone.press(Phone.RIGHT, 2);
        assertEquals(2, story.meters[2]);
        assertEquals(3, story.meters[3]);
        Phone.press(Phone.DOWN, 4);
        assertEquals(2, story.npc1);
        Phone.press(Phone.RIGHT);
        assertEquals(3, story.npc1);
        // Moving npc1 from 2 to 3 drops character 2's resource and loads 3's.
        assertNull(story.resources[2]);
        assertNotNull(story.resources[3]);
        Phone.press(Phone.UP, 8);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor(20);
        // A scene's result is stored at its id minus 1.
        assertEquals(3, Story.sceneResults[0]);

        // with the save after the minigame declined, quitting scene 2 offers it (100)
        Phone.press(Phone.BACK);
        Phone.waitFor(23);
        // 919 skips the minigame (28), 846 reaches the save question (19), and 850 declines it, so
        // scene 2 starts unsaved.
        Phone.choose(919);
        Phone.waitFor(28);
        Phone.choose(846);
        Phone.waitFor(19);
        Phone.choose(850);
        Phone.waitFor(10);
        assertEquals(2, Game.Instance.SceneId);
        pause(937);
        Phone.waitFor(13);
        Phone.choose(846);
        // The unsaved progress is what brings the save offer (100) when quitting.
        Phone.waitFor(100);
        Phone.choose(846);
        Phone.waitFor(4);

        // the gallery replays the chosen ending only; page 3 item 8 stands for scene 2 and Mom at 3
        Util.setBit(Game.Instance.flags, 10, true);
        // Gallery bits start at 29, 9 per page: page 3 item 8 is bit 29 + 27 + 8 = 64.
        Util.setBit(Game.Instance.flags, 29 + 3 * 9 + 8, true);
        Phone.choose(1691);
        Phone.waitFor(41);
        Phone.choose(1695);
        // Up to 20 fire presses through what comes before the gallery (43).
        for (int i = 0; i < 20 && Game.State != 43; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(43);
        // Three pages right, to page 3.
        Phone.press(Phone.RIGHT, 3);
        moveTo(8);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        assertEquals(9, Game.Instance.SceneId);
        assertTrue(Util.getBit(Game.Instance.flags, 128));
        assertFalse(Util.getBit(Game.Instance.flags, 129));
        // The replay sets only scene 2 (index 1) and Mom (index 8) to 3. Scene 1's result comes
        // back after leaving the gallery.
        for (int i = 0; i < 18; i++) {
            assertEquals(i == 1 || i == 8 ? 3 : 0, Story.sceneResults[i]);
        }
        // Waits at most 2 s for the fade to end before reading the scene's state.
        for (int i = 0; i < 200 && Game.Instance.fadeMode != -1; i++) {
            Phone.sleep(10);
        }
        Phone.sleep(100);
        assertEquals(3, Story.current.npc1);
        assertEquals(1, Game.centerKeyIcon);
        Phone.press(Phone.FIRE);
        Phone.waitFor(43);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(41);
        assertEquals(3, Story.sceneResults[0]);

        // scene select keeps scene 1 at its reached result 3 and starts scene 2 with it
        Phone.choose(1701);
        for (int i = 0; i < 20 && Game.State != 44; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(44);
        moveTo(0);
        Phone.press(Phone.LEFT);
        moveTo(1);
        Phone.press(Phone.FIRE);
        Phone.waitFor(10);
        assertEquals(2, Game.Instance.SceneId);
        assertEquals(3, Story.sceneResults[0]);
        pause(937);
        Phone.waitFor(13);
        Phone.choose(846);
        Phone.waitFor(4);

        // the phone restarts the game: the title loads the save, and Continue plays scene 2 again
        synchronized (Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) {
            Game.Instance.SceneId = 0;
            Story.sceneResults = new int[18];
            // State 2 is a splash: loading the save there must restore what was just zeroed.
            Game.Instance.setState((byte) 2);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(4);
        assertEquals(3, Story.sceneResults[0]);
        Phone.choose(1280);
        Phone.waitFor(10);
        assertEquals(2, Game.Instance.SceneId);
    }

    /** Opens the pause menu of the scene and picks the item with text id. */
    private static void pause(int textId) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(11);
        Phone.choose(textId);
    }

    /** Moves the selection of the main menu to item with the up and down keys. */
    private static void moveTo(int item) {
        Menu menu = Game.Instance.mainMenu;
        // At most 12 presses; the assert below fails if the item is not reached.
        for (int i = 0; i < 12 && menu.selected != item; i++) {
            Phone.press(menu.selected < item ? Phone.DOWN : Phone.UP);
        }
        assertEquals(item, menu.selected);
    }
}
