/*
 * Entry point that builds the game canvas, runs it on its own thread from the first startApp and
 * shows it on the display; player events are ignored.
 */
import com.siemens.mp.media.Player;
import com.siemens.mp.media.PlayerListener;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet implements PlayerListener {

    static PrinceCanvas game;
    static long seed = 87654321L;
    static CMIDlet instance;
    Thread gameThread;

    public final void playerUpdate(Player player, String event, Object data) {
    }

    /**
     * The canvas is created here, before startApp, and given a static back-reference to this
     * MIDlet.
     */
    public CMIDlet() {
        System.gc();
        instance = this;
        game = new PrinceCanvas();
        PrinceCanvas.midlet = this;
    }

    public final void startApp() {
        // Fonts are loaded before the game thread starts drawing; a resume after a pause keeps
        // the running thread and its screen.
        if (gameThread == null) {
            game.loadFonts();
            gameThread = new Thread(game);
            gameThread.start();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        // Detaches the canvas from the display before reporting destruction.
        Display.getDisplay(this).setCurrent(null);
        notifyDestroyed();
    }
}
