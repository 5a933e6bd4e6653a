/*
 * Creates the match once, on the first start, reading the MIDlet's properties before Game.init;
 * then it shows the match's view and starts the tick thread, and pausing or closing clears the
 * loop's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: starts the match full screen and stops its loop when paused or closed. */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    public Game game;

    public CMIDlet() {
        midlet = this;
    }

    protected void startApp() {
        // A later startApp, after pauseApp, reuses the same match and only starts a new tick
        // thread.
        if (game == null) {
            game = new Game();
            Game.readSettings();
            try {
                game.init();
            } catch (Exception ex) {
                ex.printStackTrace();
                notifyDestroyed();
                return;
            }
        }
        Display.getDisplay(this).setCurrent(game.view);
        game.start();
    }

    protected void pauseApp() {
        if (game != null) game.stop();
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) game.stop();
    }
}
