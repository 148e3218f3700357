/**
 * The backdrop a scene plays on and the view's scroll over it. Story places its characters on
 * the stage and draws everything shifted by the scroll.
 */
public final class Stage {

    public static int scrollX;
    public static int scrollY;
    /**
     * Backdrop image of the current scene, or null for a black stage.
     */
    public static Asset backdrop;

    /**
     * Puts the view back at the stage's origin. With release the backdrop is freed too.
     */
    public static void init(boolean release) {
        // This runs on every call, so a scene opens at the origin whether or not release is set.
        scrollX = 0;
        scrollY = 0;
        // Without release the backdrop stays, and only the view resets.
        if (release && backdrop != null) {
            backdrop = ResourceLoader.release(backdrop.id);
        }
    }
}
