/*
 * MIDlet entry point: the constructor keeps a static instance so exitApp can end the app from any
 * class, and startApp builds the canvas, shows it and starts it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Snatch extends MIDlet {

    private static Snatch instance = null;
    private SnatchCanvas canvas = null;

    public Snatch() {
        instance = this;
    }

    public void startApp() {
        canvas = new SnatchCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        canvas.start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    public static void exitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
