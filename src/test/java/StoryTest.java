import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One whole story as a new player plays it: New game, the intro, scenes 1..8 with their choices,
 * result pictures and skipped minigames, the endings, the closing texts and the final save; then
 * Extras and the gallery with the ending that played.
 */
public class StoryTest {

    @Test
    public void playsTheWholeStory() {
        Phone.start();
        Phone.choose(909);
        Phone.waitFor(10);
        assertEquals(0, Game.Instance.SceneId);
        play();

        Phone.waitFor(10);
        assertEquals(1, Game.Instance.SceneId);
        Story story = Story.current;
        // Resources are indexed by character id: the speaker and both NPCs must be loaded.
        assertNotNull(story.resources[story.speaker]);
        assertNotNull(story.resources[story.npc1]);
        assertNotNull(story.resources[story.npc2]);
        // Option 1 in scene 1's one choice gives result 2. Results are the option index plus 1.
        play(1);
        resultPicture(1, 2);
        // fire (keyCode 8) leaves the picture for the briefing, which leads to the minigame menu
        tap(Phone.FIRE);
        Phone.waitFor(47);
        // Up to 20 fire presses until the minigame menu (23).
        for (int i = 0; i < 20 && Game.State != 23; i++) {
            tap(Phone.FIRE);
        }
        skipMinigame(1);

        // Options for scenes 2..6, one choice each. For example, option 2 in scene 2 gives result
        // 3.
        int[] picks = {2, 0, 1, 2, 0};
        for (int scene = 2; scene <= 6; scene++) {
            play(picks[scene - 2]);
            resultPicture(scene, picks[scene - 2] + 1);
            // BACK leaves the picture straight for the minigame menu, past the briefing.
            tap(Phone.BACK);
            skipMinigame(scene);
        }
        // Scene 7 has two choices.
        play(2, 0);
        resultPicture(7, 3);
        // scene 7's people: Kimberly, Nate, Dad, Mom, Greg
        assertEquals(3, Story.sceneResults[10]);
        assertEquals(1, Story.sceneResults[11]);
        assertEquals(3, Story.sceneResults[9]);
        assertEquals(3, Story.sceneResults[8]);
        assertEquals(1, Story.sceneResults[12]);
        tap(Phone.BACK);
        skipMinigame(7);
        play(1, 2);
        assertEquals(2, Story.sceneResults[7]);
        // scene 8's people: Sandra, Stephano, Dallas, Amber, Baumberg
        assertEquals(2, Story.sceneResults[13]);
        assertEquals(3, Story.sceneResults[16]);
        assertEquals(3, Story.sceneResults[17]);

        Phone.waitFor(10);
        // Scene 9 plays the endings and leads to state 90.
        assertEquals(9, Game.Instance.SceneId);
        play();
        Phone.waitFor(90);
        // every gallery page has the one ending its two results chose
        for (int page = 0; page < 11; page++) {
            int unlocked = 0;
            for (int i = 0; i < 9; i++) {
                unlocked += Util.getBit(Game.Instance.flags, 29 + page * 9 + i) ? 1 : 0;
            }
            assertEquals(1, unlocked);
        }
        // Up to 40 fire presses through the endings to state 46.
        for (int i = 0; i < 40 && Game.State != 46; i++) {
            tap(Phone.FIRE);
        }
        assertEquals(46, Game.State);
        choose(846);
        Phone.waitFor(10);
        assertEquals(10, Game.Instance.SceneId);
        play();
        Phone.waitFor(4);
        assertTrue(Util.getBit(Game.Instance.flags, 10));

        // Extras open; the gallery's page 3 pairs scene 2 (result 3) with Mom (3): its item 8 played
        choose(1691);
        assertEquals(41, Game.State);
        choose(1695);
        for (int i = 0; i < 20 && Game.State != 43; i++) {
            tap(Phone.FIRE);
        }
        for (int i = 0; i < 3; i++) {
            tap(Phone.RIGHT);
        }
        Menu menu = Game.Instance.mainMenu;
        for (int i = 0; i < 9; i++) {
            // Every item but 8 shows text 1731.
            assertEquals(i != 8, Game.getString(1731).equals(menu.items[i]));
        }
    }

    /**
     * Plays the current scene to its end, picking the given options in its choices in turn.
     */
    private static void play(int... picks) {
        Phone.waitFor(10);
        int scene = Game.Instance.SceneId;
        int choice = 0;
        // Scene states are 10 and 49. The loop ends when the scene id changes or another state
        // comes.
        while ((Game.State == 10 || Game.State == 49) && Game.Instance.SceneId == scene) {
            // Keys are sent only while the scene is in state 10, loaded and not fading.
            if (Game.State != 10 || !Story.current.loaded || Game.Instance.fadeMode != -1) {
                Phone.sleep(10);
            } else if (Game.centerKeyIcon == 2) {
                for (int i = picks[choice++]; i > 0; i--) {
                    tap(Phone.DOWN);
                }
                tap(Phone.FIRE);
            } else {
                tap(Phone.FIRE);
            }
        }
        assertEquals(picks.length, choice);
    }

    /** Checks the result picture of scene, which ended with result. */
    private static void resultPicture(int scene, int result) {
        Phone.waitFor(20);
        assertEquals(scene, Game.Instance.SceneId);
        assertEquals(result, Story.sceneResults[scene - 1]);
        // src/data/pictures.py marks results 1 and 2 with a green and a yellow prop at 90%, 12%
        Image picture = (Image) ResourceLoader.getCached((short) 0).data;
        int[] pixel = new int[1];
        picture.getRGB(pixel, 0, 1, 158, 35, 1, 1);
        // getRGB gives ARGB, so alpha is masked off before comparing colours.
        int mark = pixel[0] & 0xffffff;
        // Result 3 has neither mark.
        assertEquals(result == 1, mark == 0x00dc00);
        assertEquals(result == 2, mark == 0xe6dc00);
    }

    /** From the minigame menu of scene, skips the minigame and saves. */
    private static void skipMinigame(int scene) {
        assertEquals(23, Game.State);
        choose(919);
        assertEquals(28, Game.State);
        choose(846);
        assertEquals(19, Game.State);
        // Skipping already moves to the next scene before the save question.
        assertEquals(scene + 1, Game.Instance.SceneId);
        choose(846);
    }

    /** Phone.choose by tap. */
    private static void choose(int textId) {
        Game.Instance.mainMenu.select(Game.getString(textId));
        tap(Phone.FIRE);
    }

    /** Phone.press without its pause after the frame: a whole story takes many keys. */
    private static void tap(int code) {
        ((Input) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()).keyPressed(code);
        // Waits at most 500 x 5 ms = 2.5 s.
        for (int i = 0; i < 500 && (Input.keyCode != 0 || Input.pressedKey != 0); i++) {
            Phone.sleep(5);
        }
    }
}
