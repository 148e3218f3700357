import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. Key events are kept in static fields that Game and Minigame read once per
 * frame; Game clears pressedKey and keyCode at the end of each move.
 */
public final class Input extends Canvas {

    /**
     * The last key as one bit: 2 left, 4 right, 8 up, 16 down, 64 fire, 128 key 1, 256 key 3 and
     * 512 key 7.
     */
    public static int pressedKey;
    /**
     * The code of the last key, or Integer.MAX_VALUE after an interruption. The fire key reads as
     * its game action, FIRE (8).
     */
    public static int keyCode;
    public static int lastKeyCode;
    public static int lastActionCode;
    public static int screenWidth;
    public static int screenHeight;
    public static int targetFps = 20;
    public static boolean interrupted;
    public static boolean refreshRequested;
    public static boolean ready;
    public static boolean alive = true;
    public static boolean locked;
    /**
     * While false, keyPressed drops keys.
     */
    private static boolean active;

    public Input() {
        setFullScreenMode(true);
        // Read after setFullScreenMode, so the full-screen size is stored; sizeChanged keeps it
        // current.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /**
     * Keys are taken only while the game runs.
     */
    public static void setActive(boolean value) {
        active = value;
    }

    /**
     * The canvas is the same lock GameMIDlet.run holds for Game.move, so Game.render never meets a
     * half-done move.
     */
    protected synchronized void paint(Graphics graphics) {
        Renderer.setGraphics(graphics);
        Game.Instance.render(graphics);
    }

    /**
     * Waits for a move in progress, which would clear the key at its end unread.
     */
    protected synchronized void keyPressed(int code) {
        if (!active) {
            return;
        }
        int action = getGameAction(code);
        lastKeyCode = code;
        lastActionCode = action;
        // Every key the device maps to fire gives the same code, so callers test FIRE alone.
        keyCode = action == FIRE ? FIRE : code;
        // Keys 1, 3 and 7 return here, so any game action the device gives them does not overwrite
        // their bit.
        switch (code) {
            case KEY_NUM1:
                pressedKey = 128;
                return;
            case KEY_NUM3:
                pressedKey = 256;
                return;
            case KEY_NUM7:
                pressedKey = 512;
                return;
            default:
                break;
        }
        // A key with no game action here leaves pressedKey as it was but still sets keyCode.
        switch (action) {
            case LEFT:
                pressedKey = 2;
                break;
            case RIGHT:
                pressedKey = 4;
                break;
            case UP:
                pressedKey = 8;
                break;
            case DOWN:
                pressedKey = 16;
                break;
            case FIRE:
                pressedKey = 64;
                break;
            default:
                break;
        }
    }

    protected void keyRepeated(int code) {
        // A held key repeats as a fresh press.
        keyPressed(code);
    }

    protected void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }

    protected void showNotify() {
        ready = true;
        // Sets ready and refreshRequested for the game to act on.
        refreshRequested = true;
    }

    protected void hideNotify() {
        // The flag is left set for the game to act on; nothing here clears it.
        interrupted = true;
    }
}
