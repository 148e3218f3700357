import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * Loads resources by id, shared while in use. Kind 1 is the image "/<id>.png"; any other kind
 * the bytes of "/<id>.bin" as a DataStream.
 */
public final class ResourceLoader {
    /**
     * Assets by id. Loaded assets have ids 0 and up; an asset kept by store() sits under the
     * complement of its key (~0 is -1), so a stored picture and a loaded one never share an id.
     */
    private static final Hashtable cache = new Hashtable();
    /** Id of the assets loadPack makes: they are not cached, and release passes over it. */
    private static final short PACK = Short.MIN_VALUE;

    public static Asset load(short id, int kind) {
        // Short keys match by value, so a new Short for the same id finds the entry.
        Short key = new Short(id);
        Asset asset = (Asset) cache.get(key);
        if (asset == null) {
            asset = new Asset();
            asset.id = id;
            try {
                asset.data = kind == 1 ? Image.createImage("/" + id + ".png") : new DataStream(id + ".bin");
            } catch (Exception exception) {
                throw Util.wrap(exception, "ResourceLoader.load() " + id);
            }
            // Cached before the count rises, so a first load ends at 1 use.
            cache.put(key, asset);
        }
        asset.uses++;
        return asset;
    }

    /** Loads id key>>>16; the low 16 bits are not used. */
    public static Asset loadPacked(int key, int kind) {
        // Example: key 0x00050003 loads id 5.
        return load((short) (key >>> 16), kind);
    }

    /** Loads the resource "/<name>": kind 3 makes a BitmapFont, any other kind a DataStream. */
    public static Asset loadPack(String name, int kind) {
        Asset asset = new Asset();
        // Not put in the cache, so each call reads the resource again.
        asset.id = PACK;
        // The resource is read even for a font, so it must exist; the font does not use its bytes.
        DataStream stream = new DataStream(name);
        asset.data = kind == 3 ? new BitmapFont() : stream;
        return asset;
    }

    /** Drops one use of id and frees the asset at the last one. Returns null. */
    public static Asset release(short id) {
        Short key = new Short(id);
        Asset asset = (Asset) cache.get(key);
        // At the last use the asset leaves the cache, and the next load reads the file again.
        if (asset != null && --asset.uses == 0) {
            cache.remove(key);
        }
        // Always null, so a caller can clear its field with the result.
        return null;
    }

    /**
     * Keeps data under key (null drops what is kept there) and returns its asset, whose id
     * release() takes.
     */
    public static Asset store(Object data, short key) {
        // Example: key 0 goes under -1, key 5 under -6.
        Short slot = new Short((short) ~key);
        if (data == null) {
            // Drops the entry whatever its use count.
            cache.remove(slot);
            return null;
        }
        Asset asset = new Asset();
        // The id is the slot, so release(asset.id) finds this entry.
        asset.id = slot.shortValue();
        asset.data = data;
        asset.uses = 1;
        cache.put(slot, asset);
        return asset;
    }

    /** Returns what store() keeps under key, or null. */
    public static Asset getCached(short key) {
        return (Asset) cache.get(new Short((short) ~key));
    }

    /** Makes room before a run of loads. */
    public static void prepare() {
        // Frees what released assets held before new ones are made.
        System.gc();
    }
}
