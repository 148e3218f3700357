import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The save record: a new high score and the story progress survive closing and reopening the
 * game; a record of another version is replaced by an empty one.
 */
public class SaveTest {

    @Test
    public void progressSurvivesReopeningAndWrongVersionStartsEmpty() throws Exception {
        Phone.start();
        Game game = Game.Instance;
        // Gives {450, 0, 0}, which must come back after reopening.
        game.insertHighScore(0, 450);
        game.SceneId = 5;
        Story.sceneResults[0] = 3;
        // Indexes 0 and 17 are the first and last of the 18 results, so the record must hold the
        // whole array.
        Story.sceneResults[17] = 2;
        Util.setBit(game.flags, 10, true);
        Util.setBit(game.flags, 136, true);
        game.saveGame();
        MIDletBridge.getMIDletAccess().pauseApp();

        game = reopen();
        assertArrayEquals(new int[]{450, 0, 0}, game.highScores);
        assertEquals(5, game.SceneId);
        assertEquals(3, Story.sceneResults[0]);
        assertEquals(2, Story.sceneResults[17]);
        assertTrue(Util.getBit(game.flags, 10));
        assertTrue(Util.getBit(game.flags, 136));
        // Item 0 is Continue (1280) once a save exists.
        assertEquals(Game.getString(1280), game.mainMenu.items[0]);

        RecordStore store = RecordStore.openRecordStore("save", false);
        byte[] record = store.getRecord(1);
        // Byte 0 holds the version, and the game writes 72 (checked below), so 71 marks a record
        // of another version.
        record[0] = 71;
        store.setRecord(1, record, 0, record.length);
        store.closeRecordStore();

        game = reopen();
        assertArrayEquals(new int[3], game.highScores);
        assertEquals(0, game.SceneId);
        assertArrayEquals(new int[18], Story.sceneResults);
        assertArrayEquals(new byte[game.flags.length], game.flags);
        store = RecordStore.openRecordStore("save", false);
        record = store.getRecord(1);
        store.closeRecordStore();
        // The rejected record is rewritten with the current version and zeros everywhere after it.
        assertEquals(72, record[0]);
        assertArrayEquals(new byte[record.length - 1], Arrays.copyOfRange(record, 1, record.length));
    }

    /**
     * Opens the game again as a fresh start would, the paused MIDlet's Game set aside: a new Game
     * runs its frames (move, then render) through the splashes, where the save is loaded, to the
     * main menu.
     */
    private static Game reopen() {
        // Both are static, so they are cleared to keep the new Game from seeing the paused one's
        // values. Results must then come from the load.
        Game.Instance = null;
        Story.sceneResults = new int[18];
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        // The new Game is not on the display, so its frames are driven here, drawing into an image
        // the size of the screen.
        Graphics screen = Image.createImage(Input.screenWidth, Input.screenHeight).getGraphics();
        for (int i = 0; i < 2000 && Game.State != 4; i++) {
            game.move();
            Renderer.setGraphics(screen);
            game.render(screen);
            Phone.sleep(10);
        }
        // Fails with the state reached if the main menu never came within the 2000 frames.
        Phone.waitFor(4);
        return game;
    }
}
