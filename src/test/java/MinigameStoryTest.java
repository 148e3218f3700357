import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The story's minigames in a debug build: scene 1's level starts after its briefing (47, 48), its
 * level design menu (19) changes a value and its playfield editor edits the board, and a win leads
 * on to the save prompt (19); scene 2's level is skipped (28) and scene 3's quit (26, 115).
 */
public class MinigameStoryTest {

    /** The left soft key: the star trick, and the level design menu in a debug build. */
    static final int LEFT_SOFT = -6;

    @Test
    public void briefingLevelDesignWinSkipAndQuit() {
        // This is set before start so isDebugBuild sees it. The property stays set for the rest of
        // the JVM.
        System.setProperty("debug", "true");
        Phone.start();
        Phone.choose(909);
        toBriefing();
        // The story plays from scene 1.
        assertEquals(1, Game.Instance.SceneId);
        Phone.press(Phone.FIRE);
        Phone.waitFor(48);
        toMinigameMenu();
        assertArrayEquals(new String[]{Game.getString(915), Game.getString(919), Game.getString(901),
            Game.getString(937)}, Game.Instance.mainMenu.items);
        Phone.choose(915);
        Phone.waitFor(36);
        Minigame game = Game.Instance.minigame;
        assertFalse(game.freePlay);
        // The story's level is not free play and opens on its intro, state 0.
        assertEquals(0, game.state);
        Phone.press(Phone.FIRE);
        MinigameTest.skipTutorial(game);

        // In a debug build the left soft key opens level design, state 19.
        Phone.press(LEFT_SOFT);
        assertEquals(19, game.state);
        int time = game.timeLeft;
        game.dialog.select("Time remaining : " + time);
        Phone.press(Phone.LEFT);
        // Left lowers the time by one, and the item's text follows the change.
        assertEquals(time - 1, game.timeLeft);
        assertEquals("Time remaining : " + (time - 1), game.dialog.items[game.dialog.selected]);
        // the star trick raised past 100 turns infinite, and lowered leaves infinite at its count
        game.dialog.select("Star trick : 0");
        Phone.press(Phone.RIGHT, 101);
        assertEquals("Star trick : INFINITE", game.dialog.items[game.dialog.selected]);
        Phone.press(Phone.LEFT);
        assertEquals("Star trick : 100", game.dialog.items[game.dialog.selected]);
        game.dialog.select("Edit PowerUp/Other");
        Phone.press(Phone.FIRE);
        // the time reel's bonus step rises and falls
        game.dialog.selected = 0;
        String reel = game.dialog.items[0];
        int step = Integer.parseInt(reel.substring(reel.indexOf(": ") + 2));
        Phone.press(Phone.RIGHT);
        assertEquals("TimeReel : " + (step + 1), game.dialog.items[0]);
        Phone.press(Phone.LEFT);
        assertEquals(reel, game.dialog.items[0]);
        game.dialog.select("Edit Playfield");
        Phone.press(Phone.FIRE);
        // the editor's cursor starts on the hero in row 0; up moves it a row, fire turns the tile
        int cell = game.cursorCell + 8;
        int tile = game.board[cell];
        Phone.press(Phone.UP);
        assertEquals(cell, game.cursorCell);
        Phone.press(Phone.FIRE);
        // Fire moves the tile on by one kind.
        assertEquals(tile + 1, game.board[cell]);
        Phone.press(LEFT_SOFT);
        game.dialog.select("Save quit and continue");
        Phone.press(Phone.FIRE);
        assertEquals(1, game.state);
        // Saving keeps the edited time for the round.
        assertEquals(time - 1, game.timeLeft);

        // scene 1's level has one screen: its path uncovered, one line walks the hero to the top
        MinigameTest.uncoverPath(game);
        MinigameTest.swap(game, MinigameTest.findSwap(game.board, true));
        MinigameTest.waitForMinigame(game, 64);
        Phone.waitFor(19);
        // Flag 8 marks the won level, and the story moves on to scene 2.
        assertTrue(Util.getBit(Game.Instance.flags, 8));
        assertEquals(2, Game.Instance.SceneId);

        Phone.choose(850);
        toBriefing();
        toMinigameMenu();
        // Skipping the level also moves the story on, to scene 3.
        Phone.choose(919);
        Phone.waitFor(28);
        Phone.choose(846);
        Phone.waitFor(19);
        assertEquals(3, Game.Instance.SceneId);

        Phone.choose(850);
        toBriefing();
        toMinigameMenu();
        Phone.choose(937);
        Phone.waitFor(26);
        Phone.choose(846);
        Phone.waitFor(115);
        Phone.choose(846);
        Phone.waitFor(4);
        // quitting saves the story at the next scene
        assertEquals(4, Game.Instance.SceneId);
        assertEquals(Game.getString(1280), Game.Instance.mainMenu.items[0]);
    }

    /** Plays the scene with fire (first options), through its result picture to the briefing. */
    private static void toBriefing() {
        // Each fire takes the first option, and 100 presses bound the scene.
        for (int i = 0; i < 100 && Game.State != 47; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(47);
    }

    /** Reads the briefing to its end, into the story's minigame menu. */
    private static void toMinigameMenu() {
        // 20 presses bound the briefing.
        for (int i = 0; i < 20 && Game.State != 23; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(23);
    }
}
