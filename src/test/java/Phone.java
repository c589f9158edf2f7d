import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts PictoMIDlet in the emulator without a window, as the phone does, and presses its keys.
 */
final class Phone {
    // Key codes as the phone sends them; PictoCanvas swaps the soft keys
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final File JAD = new File("target/picto.jad");

    /**
     * The emulator keeps its record stores below the home folder it first sees, one per JVM.
     */
    static File home;

    /**
     * Starts the MIDlet anew, as after switching the phone off, and waits for its first screen.
     */
    static void start(File jad) throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("picto").toFile();
            System.setProperty("user.home", home.getPath());
        }
        stop();
        PictoMIDlet.canvas = null;
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "PictoMIDlet",
                "--propertiesjad", jad.getAbsolutePath()});
        await(() -> PictoCanvas.running && settled(), 60000);
    }

    /**
     * Ends the run loop of an earlier start, as switching the phone off would.
     */
    static void stop() {
        if (PictoCanvas.running) {
            PictoCanvas.running = false;
            sleep(500);
        }
    }

    static void restart() throws Exception {
        start(JAD);
    }

    /**
     * A first start on an empty record store: chooses the language (0 English ... 4 Spanish) and
     * leaves the first name entry for the main menu.
     */
    static void fresh(int language, File jad) throws Exception {
        stop();
        if (home != null)
            Files.walk(home.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).forEach(File::delete);
        start(jad);
        down(language);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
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
     * Presses and releases a key, then waits until the game has handled it and the page has
     * turned.
     */
    static void press(int key) {
        hold(key, 0);
        // settled must last a whole pass of the run loop: a key pressed while the loop is still in
        // handleKey would be taken as a repeat and dropped
        do {
            await(Phone::settled, 20000);
            sleep(300);
        } while (!settled());
    }

    static void hold(int key, long ms) {
        PictoMIDlet.canvas.keyPressed(key);
        sleep(ms);
        PictoMIDlet.canvas.keyReleased(key);
        sleep(400);
    }

    static void pressAction(int gameAction) {
        press(PictoMIDlet.canvas.getKeyCode(gameAction));
    }

    static void type(String keys) {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    static void down(int times) {
        for (int i = 0; i < times; i++)
            pressAction(Canvas.DOWN);
    }

    /**
     * Moves to the menu row with this label and selects it.
     */
    static void choose(String label) {
        for (int i = 0; !label.equals(rows()[PictoCanvas.scene.cursor]); i++) {
            if (i > rows().length)
                throw new AssertionError("no row " + label);
            down(1);
        }
        pressAction(Canvas.FIRE);
    }

    static String[] rows() {
        return PictoCanvas.scene.rows;
    }

    static Menu screen() {
        return PictoCanvas.scene.currentScreen;
    }
}
