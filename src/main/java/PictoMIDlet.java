/*
 * Entry point of the MIDlet: the first startApp builds the single PictoCanvas, shows it and runs
 * it on its own thread; later startApp calls only show it again, and destroyApp clears the shared
 * running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PictoMIDlet extends MIDlet {
    public static PictoCanvas canvas;
    public static PictoMIDlet instance;
    public static int displayWidth, displayHeight, playHeight;

    public PictoMIDlet() {
        instance = this;
    }

    protected void startApp() {
        // canvas is static, so a startApp after pauseApp reuses the canvas and its running thread
        // rather than starting a second one.
        if (canvas == null) {
            canvas = new PictoCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        PictoCanvas.running = false;
    }

    public void vibrate(int ms) {
        Display.getDisplay(this).vibrate(ms);
    }
}
