import javax.microedition.lcdui.Display;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host, on a 176x208 screen, and presses its keys as
 * the device sends them.
 */
final class Phone {
    /**
     * Negative codes are the ones the device sends for the fire, arrow and soft keys.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int RIGHT_SOFT = -7;
    static final int BACK = 97;

    private static Input input;

    /** Starts the game and waits for the main menu; the save store starts empty. */
    static void start() {
        // With the system class loader the MIDlet runs on the same classes this test reads, so
        // Game.State and Input.keyCode are the statics the game itself sets.
        Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", "176", "208", "GameMIDlet"});
        // the canvas becomes current once the MIDlet has started
        waitFor(4);
        // Once state 4 is reached, the current displayable is the game canvas, so every later key
        // goes to it.
        input = (Input) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses a key and waits until a frame has taken it. */
    static void press(int code) {
        input.keyPressed(code);
        // A frame clears keyCode and pressedKey when it takes the key. Waits at most 500 x 10 ms =
        // 5 s and does not fail, and the extra 100 ms lets that frame finish.
        for (int i = 0; i < 500 && (Input.keyCode != 0 || Input.pressedKey != 0); i++) {
            sleep(10);
        }
        sleep(100);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Waits up to 20 seconds for Game to enter state; fails when it does not. */
    static void waitFor(int state) {
        // 2000 x 10 ms = 20 s.
        for (int i = 0; i < 2000 && Game.State != state; i++) {
            sleep(10);
        }
        if (Game.State != state) {
            throw new AssertionError("state " + Game.State + ", expected " + state);
        }
        sleep(100);
    }

    /** Selects the item with text id in the main menu and confirms it. */
    static void choose(int textId) {
        // Selects by text, so the item must be in the main menu as it is shown now.
        Game.Instance.mainMenu.select(Game.getString(textId));
        press(FIRE);
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }
}
