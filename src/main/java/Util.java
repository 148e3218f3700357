public final class Util {
    /** Milliseconds the last frame took; the start class sets it every frame. */
    public static int frameTime;

    public static byte[] createBitArray(int bits) {
        // The size rounds up to whole bytes, so 9 bits need 2.
        return new byte[(bits + 7) >> 3];
    }

    public static void setBit(byte[] bits, int index, boolean value) {
        if (value) {
            // index >> 3 picks the byte and index & 7 the bit: bit 19 is byte 2, bit 3.
            bits[index >> 3] |= 1 << (index & 7);
        } else {
            bits[index >> 3] &= ~(1 << (index & 7));
        }
    }

    public static boolean getBit(byte[] bits, int index) {
        return (bits[index >> 3] & 1 << (index & 7)) != 0;
    }

    /**
     * Prints the exception's trace and returns a RuntimeException that names where it was caught,
     * for the caller to throw.
     */
    public static RuntimeException wrap(Exception exception, String where) {
        exception.printStackTrace();
        return new RuntimeException(where + ": " + exception);
    }

    /** True when the system property "debug" is "true" (java -Ddebug=true). */
    public static boolean isDebugBuild() {
        return "true".equals(System.getProperty("debug"));
    }

    /**
     * Reads a string as s.dia stores it: the int at the stream's position is the offset of the
     * text, which is a short character count followed by the characters as shorts. The text is
     * appended to buffer.
     */
    public static StringBuffer readString(DataStream stream, StringBuffer buffer) {
        // The stream is left after the text, not after the offset int.
        stream.seek(stream.readInt());
        // A count of 0 or less appends nothing.
        for (int count = stream.readShort(); count > 0; count--) {
            buffer.append((char) stream.readShort());
        }
        return buffer;
    }
}
