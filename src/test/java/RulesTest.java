import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the jobs rest on, without the MIDlet: the flag bits, the scan of mc.b for a result
 * picture, and the string table.
 */
public class RulesTest {

    @Test
    public void bitsCrossByteBoundariesAndClear() {
        byte[] flags = Util.createBitArray(137);
        Util.setBit(flags, 7, true);
        Util.setBit(flags, 8, true);
        Util.setBit(flags, 136, true);
        assertFalse(Util.getBit(flags, 6));
        assertTrue(Util.getBit(flags, 7));
        assertTrue(Util.getBit(flags, 8));
        assertFalse(Util.getBit(flags, 9));
        assertFalse(Util.getBit(flags, 135));
        assertTrue(Util.getBit(flags, 136));

        Util.setBit(flags, 8, false);
        assertFalse(Util.getBit(flags, 8));
        assertTrue(Util.getBit(flags, 7));
        Util.setBit(flags, 7, false);
        assertEquals(0, flags[0]);
    }

    /** Every scene 1..8 has a picture for each outcome 1..3 (scene 8's byte is negative). */
    @Test
    public void everyResultPictureIsFound() {
        for (int scene = 1; scene <= 8; scene++) {
            for (int outcome = 1; outcome <= 3; outcome++) {
                byte[] data = findPicture(scene, outcome);
                assertNotNull("scene " + scene + " outcome " + outcome, data);
                // 2 header bytes, 5 per actor, 8 of caption and background, 4 per prop
                assertEquals(2 + 5 * (data[0] >> 4) + 8 + 4 * (data[0] & 0xf), data.length);
            }
        }
    }

    /** Ids 4 apart each read their whole text; a number fills the # of text 1288. */
    @Test
    public void stringsFourApartReadWhole() {
        Game.sb = ResourceLoader.loadPack("s.dia", 125);
        Game.workBuffer = new StringBuffer();
        assertEquals("Continue", Game.getString(1280));
        assertEquals("Restart", Game.getString(1284));
        assertEquals("Level 5", Menu.formatText(Game.getString(1288), 5));
    }

    /** The scan of Game.buildScenePreview (msgState 0); the record's data, or null. */
    private static byte[] findPicture(int sceneId, int result) {
        DataStream stream = new DataStream("mc.b");
        assertEquals(1, stream.readByte());
        int pos = 0;
        while (pos < stream.length()) {
            byte size = stream.readByte();
            pos = stream.position - stream.start;
            byte[] sceneData = stream.readBytes(pos, size - 1);
            stream.seek(pos + size);
            if (sceneId == (sceneData[1] & 0xff) >> 4 && result == (sceneData[1] & 0xf)) {
                return sceneData;
            }
            pos += size;
            stream.seek(pos - 1);
        }
        return null;
    }
}
