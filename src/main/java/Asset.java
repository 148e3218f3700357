/**
 * A loaded resource: its id and what was made from it (an Image, a DataStream or a BitmapFont).
 */
public final class Asset {
    /**
     * Ids below 0 come from store or loadPack, not from a file id.
     */
    public short id;
    public Object data;
    /** Use count, kept by ResourceLoader. */
    int uses;
}
