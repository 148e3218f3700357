import java.util.Hashtable;

/**
 * A parsed sprite definition "/<id>.bin", shared by every AnimatedSprite of that id while one
 * uses it. The file, big-endian: short image count, then a short image id each (frame images
 * "/<id>.png"); byte animation count, then per animation: byte part count, then 7 shorts a part
 * (image index, x, y, source x or -1 for a hotspot that draws nothing, source y, width, height;
 * x, y from the sprite's origin), then byte frame count and per frame: byte first part, byte part
 * count, short duration in ms. A frame draws a run of its animation's parts.
 */
public final class SpriteData {

    private static Hashtable loaded = new Hashtable();
    public short id;
    public Asset[] images;
    /** parts[animation][index]: image, x, y, source x (-1: hotspot), source y, width, height. */
    public int[][][] parts;
    /** frames[animation]: 7 ints a frame: first part, part count, duration, left, top, right, bottom. */
    public int[][] frames;
    private int uses;

    private SpriteData(short id) {
        this.id = id;
        // The bin is only needed while parsing; the release at the end gives this use back.
        DataStream stream = (DataStream) ResourceLoader.load(id, 2).data;
        images = new Asset[stream.readShort()];
        for (int i = 0; i < images.length; i++) {
            // Each image keeps one use until the last release() of this definition.
            images[i] = ResourceLoader.load(stream.readShort(), 1);
        }
        // Counts are read as signed bytes, so a file holds at most 127 animations, parts per
        // animation or frames.
        parts = new int[stream.readByte()][][];
        frames = new int[parts.length][];
        for (int a = 0; a < parts.length; a++) {
            int[][] p = parts[a] = new int[stream.readByte()][7];
            for (int i = 0; i < p.length; i++) {
                for (int k = 0; k < 7; k++) {
                    p[i][k] = stream.readShort();
                }
            }
            // Room for the 3 stored ints a frame plus 4 for its bounds.
            int[] f = frames[a] = new int[stream.readByte() * 7];
            for (int i = 0; i < f.length; i += 7) {
                f[i] = stream.readByte();
                f[i + 1] = stream.readByte();
                f[i + 2] = stream.readShort();
                // the frame's bounds from the parts it draws
                f[i + 3] = f[i + 4] = Integer.MAX_VALUE;
                f[i + 5] = f[i + 6] = Integer.MIN_VALUE;
                for (int j = f[i]; j < f[i] + f[i + 1]; j++) {
                    // Hotspots do not count toward the bounds.
                    if (p[j][3] != -1) {
                        f[i + 3] = Math.min(f[i + 3], p[j][1]);
                        f[i + 4] = Math.min(f[i + 4], p[j][2]);
                        f[i + 5] = Math.max(f[i + 5], p[j][1] + p[j][5]);
                        f[i + 6] = Math.max(f[i + 6], p[j][2] + p[j][6]);
                    }
                }
            }
        }
        ResourceLoader.release(id);
    }

    /**
     * Returns the definition of id, parsing it on its first use.
     */
    public static SpriteData get(short id) {
        // Kept apart from ResourceLoader's cache, with Integer keys.
        SpriteData data = (SpriteData) loaded.get(new Integer(id));
        if (data == null) {
            // The definition is parsed before put runs, so a failing parse leaves no entry.
            loaded.put(new Integer(id), data = new SpriteData(id));
        }
        data.uses++;
        return data;
    }

    /**
     * Drops one use; the last frees the frame images.
     */
    public void release() {
        // After the last use the next get parses the file again.
        if (--uses == 0) {
            loaded.remove(new Integer(id));
            for (int i = 0; i < images.length; i++) {
                ResourceLoader.release(images[i].id);
            }
        }
    }

    public int getPartCount(int animation) {
        return parts[animation].length;
    }

    /**
     * Index comes before animation, unlike the parts array.
     */
    public int[] getPart(int index, int animation) {
        return parts[animation][index];
    }
}
