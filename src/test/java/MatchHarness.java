import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's device as its Headless launcher does, then stops the
 * game's own loop so that a test drives the ticks itself.
 */
public class MatchHarness {
    /**
     * Guards the single launch. The emulator starts once per JVM, and later calls reuse the same
     * MIDlet and Game.
     */
    private static boolean started;

    public static synchronized Game start() throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "CMIDlet"});
            // Polls for up to 200 × 50 ms = 10 s until the MIDlet, its game and the game's thread
            // all exist.
            for (int i = 0; i < 200 && (CMIDlet.midlet == null || CMIDlet.midlet.game == null
                    || CMIDlet.midlet.game.thread == null); i++) Thread.sleep(50);
        }
        Game game = CMIDlet.midlet.game;
        // Runs on every call, so each test owns the ticks. The join waits at most 2 s for the
        // game's own loop to end.
        game.stop();
        game.thread.join(2000);
        return game;
    }

    /** A fresh match, loop stopped, no keys held. */
    public static Game newMatch() throws Exception {
        Game game = start();
        // Clears held and latched bits alike, so a press from an earlier test cannot reach this
        // match.
        Game.keys = Game.keysLatched = 0;
        // As the MIDlet starts a match: the settings (defaults here), then the setup
        Game.readSettings();
        game.init();
        return game;
    }

    public static javax.microedition.lcdui.Image frame;

    /** n turns of the game's loop: a tick, then the frame painted (which advances animations). */
    public static void ticks(Game game, int n) {
        // One 176x220 image is shared by every call. After a run it holds the last painted frame.
        if (frame == null) frame = javax.microedition.lcdui.Image.createImage(176, 220);
        for (int i = 0; i < n; i++) {
            game.tick();
            game.paint(frame.getGraphics());
        }
    }
}
