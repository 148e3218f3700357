import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Start class: shows the canvas, runs the frame loop and passes the platform's start, pause and
 * destroy on to Game.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
    private Input input;
    private Game game;

    protected void startApp() {
        // startApp runs again after every pause; only the first call makes the canvas, the game
        // and the thread.
        if (game == null) {
            input = new Input();
            Display.getDisplay(this).setCurrent(input);
            game = new Game(this);
            new Thread(this).start();
        }
        game.resume();
    }

    protected void pauseApp() {
        game.pause(false);
    }

    protected void destroyApp(boolean unconditional) {
        game.pause(true);
    }

    /**
     * One frame: the time since the last one goes to Util.frameTime, Game moves, and the canvas
     * paints through Game.render.
     */
    public void run() {
        long last = System.currentTimeMillis();
        // The loop and the thread end when Input.alive is cleared.
        while (Input.alive) {
            long now = System.currentTimeMillis();
            Util.frameTime = (int) (now - last);
            last = now;
            if (game.running) {
                // Paints and keys come on the platform's thread; neither meets a half-done move.
                synchronized (input) {
                    game.move();
                }
                input.repaint();
                input.serviceRepaints();
            }
            // Sleeps what is left of the frame. Example: 20 fps gives 50 ms a frame; a 30 ms move
            // leaves 20 ms. At least 1 ms is slept so other threads get a turn.
            long wait = 1000 / Input.targetFps - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException exception) {
                throw Util.wrap(exception, "GameMIDlet.run()");
            }
        }
    }
}
