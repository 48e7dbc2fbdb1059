/*
 * MIDlet entry point that shows the game canvas and runs it on a thread of its own.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
    private static GameCanvas canvas;
    public static Midlet instance;

    public Midlet() {
        instance = this;
        Display.getDisplay(this);
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        this.notifyDestroyed();
    }

    protected void pauseApp() {
        this.notifyPaused();
    }

    protected void startApp() {
        // startApp runs again after each resume, so the canvas and its thread are made only once.
        if(canvas == null) {
            canvas = GameCanvas.getInstance();
            Display.getDisplay(this).setCurrent(canvas);
            (new Thread(canvas)).start();
        }

    }
}
