import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.rms.RecordStore;

/**
 * Big-endian reader and writer over a byte buffer. position is the index of the next byte in the
 * buffer and start the index of the first data byte; seek, tell, readBytes and length count from
 * start. A save record keeps its version in byte 0, so its data starts at 1.
 */
public final class DataStream {
    public int position;
    public int start;
    private byte[] buffer;

    /** Reads the whole resource "/<resource>". */
    public DataStream(String resource) {
        try {
            InputStream in = getClass().getResourceAsStream("/" + resource);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            // read returns -1 at the end of the resource.
            for (int count; (count = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, count);
            }
            in.close();
            buffer = out.toByteArray();
        } catch (Exception exception) {
            throw Util.wrap(exception, "DataStream() " + resource);
        }
    }

    /** An empty save record of size data bytes. */
    public DataStream(int size) {
        // One byte more for the version in byte 0.
        buffer = new byte[size + 1];
        // Starting at 1 makes seek(0) and tell() count from the first data byte.
        start = position = 1;
    }

    /**
     * Reads the first record of RecordStore name into a stream of size data bytes. Returns null
     * when the record is missing, too long or of another version.
     */
    public static DataStream open(String name, int size, byte version) {
        try {
            DataStream stream = new DataStream(size);
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Copies the record from byte 0, so its version lands in byte 0. A record longer than
            // size + 1 bytes throws and gives null; a shorter one leaves the rest zero.
            store.getRecord(1, stream.buffer, 0);
            store.closeRecordStore();
            return stream.buffer[0] == version ? stream : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /** Writes the record as the first record of RecordStore name; false when it cannot. */
    public boolean save(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // A new store has no record; the first one added gets id 1, which later saves
            // overwrite.
            if (store.getNumRecords() == 0) {
                store.addRecord(buffer, 0, buffer.length);
            } else {
                // The whole buffer is written, version byte included.
                store.setRecord(1, buffer, 0, buffer.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    public void setVersion(byte version) {
        buffer[0] = version;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public short readShort() {
        // The & 0xff stops the sign of the low byte spreading. Example: bytes 0x01, 0xFF give 511,
        // not -1. Java evaluates the left readByte first, so it is the high byte.
        return (short) (readByte() << 8 | readByte() & 0xff);
    }

    public int readInt() {
        // The & 0xffff does the same for the low short.
        return readShort() << 16 | readShort() & 0xffff;
    }

    /** Returns a copy of len bytes at pos; the position is left as it was. */
    public byte[] readBytes(int pos, int len) {
        byte[] bytes = new byte[len];
        // pos counts from start, not from the buffer's first byte.
        System.arraycopy(buffer, start + pos, bytes, 0, len);
        return bytes;
    }

    public void seek(int pos) {
        position = start + pos;
    }

    public int tell() {
        return position - start;
    }

    public int length() {
        return buffer.length - start;
    }

    public void writeByte(byte value) {
        buffer[position++] = value;
    }

    public void writeInt(int value) {
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 8));
        writeByte((byte) value);
    }

    public void writeBytes(byte[] bytes, int offset, int len) {
        // Copies to the raw buffer index position, not relative to start.
        System.arraycopy(bytes, offset, buffer, position, len);
        position += len;
    }
}
