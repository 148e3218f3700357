import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The rules the game rests on, without the MIDlet: the flag bits and the string table.
 */
public class RulesTest {

    @Test
    public void bitsCrossByteBoundariesAndClear() {
        // 137 bits, so 136 is the last index and lies in the 18th byte.
        byte[] flags = Util.createBitArray(137);
        // Bits 7 and 8 are the last of byte 0 and the first of byte 1.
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
        // Byte 0 held only bit 7, so clearing bit 8 left byte 0 untouched.
        assertEquals(0, flags[0]);
    }

    /** Ids 4 apart each read their whole text; a number fills the # of text 1288. */
    @Test
    public void stringsFourApartReadWhole() {
        Game.stringTable = ResourceLoader.loadPack("s.dia", 125);
        // Set here because no Game is running to set it.
        Game.workBuffer = new StringBuffer();
        // 1280 and 1284 are neighbours: neither may run into the other.
        assertEquals("Continue", Game.getString(1280));
        assertEquals("Restart", Game.getString(1284));
        assertEquals("Level 5", Menu.formatText(Game.getString(1288), 5));
    }
}
