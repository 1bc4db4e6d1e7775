import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one SexdokuCanvas, which runs the whole game.
 */
public final class Sexdoku extends MIDlet {

    public SexdokuCanvas canvas;

    protected final void startApp() {
        // The host may call startApp again after pauseApp; reusing the canvas keeps the game where
        // it was instead of starting over.
        if (canvas == null) {
            canvas = new SexdokuCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }

    /**
     * Called by the canvas once the game is finished.
     */
    public final void exitMIDlet() {
        destroyApp(true);
        notifyDestroyed();
    }
}
