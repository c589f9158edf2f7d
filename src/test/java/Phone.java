import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts PictoMIDlet in the emulator without a window, as the phone does, and presses its keys.
 */
final class Phone {
    // Key codes as the phone sends them; PictoCanvas swaps the soft keys
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Starts the MIDlet anew, as after switching the phone off, on the record store in folder
     * home, and waits for its first screen.
     */
    static void start(File home) {
        System.setProperty("user.home", home.getPath());
        PictoMIDlet.canvas = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "PictoMIDlet",
                "--propertiesjad", new File("target/picto.jad").getAbsolutePath()});
        await(() -> PictoCanvas.running && settled(), 60000);
    }

    static boolean settled() {
        return PictoCanvas.idle && PictoCanvas.pendingAction == 0 && !PictoCanvas.pendingStart
                && !PictoCanvas.scene.transitioning;
    }

    static void await(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Presses and releases a key, then waits until the game has handled it.
     */
    static void press(int key) {
        PictoMIDlet.canvas.keyPressed(key);
        PictoMIDlet.canvas.keyReleased(key);
        sleep(400);
        await(Phone::settled, 20000);
    }

    static void pressAction(int gameAction) {
        press(PictoMIDlet.canvas.getKeyCode(gameAction));
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    static String[] rows() {
        return PictoCanvas.scene.rows;
    }

    static Menu screen() {
        return PictoCanvas.scene.currentScreen;
    }

    static void down(int times) {
        for (int i = 0; i < times; i++)
            pressAction(Canvas.DOWN);
    }
}
