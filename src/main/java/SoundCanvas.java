/*
 * Static sound state shared by every subclass of this abstract full-screen canvas. playSound first
 * stops whatever is playing, returns if PictoCanvas.soundOn is off, then reads the named .ott
 * resource into one reused Nokia Sound and plays it once or endlessly, recording the name, loop
 * flag and start time. restoreSound stops playback but keeps the name of a sound that was playing,
 * so replaySound can restart it with its old loop flag. setMuted and stopSound adjust the separate
 * VolumeControl and Player fields.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundCanvas extends FullCanvas implements Constants, Theme, Runnable {
    public static int volumeLevel;

    public static String currentSound = "";
    public static boolean playing = false, muted = false;
    public static long startTime;
    public static Player player;
    public static VolumeControl volumeControl;

    /**
     * A single tune object that each playSound call re-initialises with new data.
     */
    private static final Sound notes = new Sound(0, 1);
    public static boolean looping;

    public void run() {}

    public static void vibrate(int ms) {
        PictoMIDlet.instance.vibrate(ms);
    }

    /**
     * Stopping comes before the soundOn check, so a call made with sound off still silences the
     * previous tune.
     */
    public static void playSound(String name, boolean loop) {
        stopSound();

        if (!PictoCanvas.soundOn)
            return;

        try {
            InputStream in = PictoCanvas.midlet.getClass().getResourceAsStream("/" + name + ".ott");
            byte[] data = new byte[50], clippedData;
            int c = 0, i = 0;

            // Reads the resource byte by byte into a 50-byte buffer, doubled when full, until the
            // end of the stream.
            while (c != -1) {
                if ((c = in.read()) != -1) {
                    if (i == data.length) {
                        clippedData = new byte[i * 2];
                        System.arraycopy(data, 0, clippedData, 0, i);
                        data = clippedData;
                    }
                    data[i] = (byte) c;
                    i++;
                }
            }
            in.close();

            // Trims the buffer to the bytes actually read: 60 bytes read into a 100-byte buffer
            // give a 60-byte array for init.
            clippedData = new byte[i];
            System.arraycopy(data, 0, clippedData, 0, i);
            notes.init(clippedData, 1);
            notes.setGain(200);
            // 0 repeats the tune endlessly
            notes.play(loop ? 0 : 1);
            currentSound = name;
            looping = loop;
            playing = true;
            startTime = System.currentTimeMillis();

        } catch (Exception e) {
            // On a missing resource or failed playback, currentSound stays empty from the earlier
            // stopSound.
            playing = false;
        }
    }

    /**
     * Only the playing flag changes here, and only for "scratch" after 500 ms.
     */
    public static void stopTimedSound() {
        // certain sounds should stop after a period of time
        if (playing && currentSound.equals("scratch"))
            if (System.currentTimeMillis() > startTime + 500)
                playing = false;
    }

    public static void restoreSound() {
        String sound = currentSound;
        // Copied before stopSound clears the field.
        boolean playing = SoundCanvas.playing;
        stopSound();
        // keep the name of a sound that was playing so it can be replayed
        if (playing)
            currentSound = sound;
    }

    public static void replaySound() {
        if (!currentSound.equals(""))
            playSound(currentSound, looping);
    }

    /**
     * The muted flag makes repeated calls with the same value do nothing.
     */
    public static void setMuted(boolean muting) {
        if (!PictoCanvas.soundOn || volumeControl == null)
            return;
        if (muting && !muted) {
            volumeControl.setLevel(0);
            muted = true;
        }
        else if (!muting && muted) {
            volumeControl.setLevel(volumeLevel);
            muted = false;
        }
    }

    public static void stopSound() {
        playing = false;
        currentSound = "";
        // Restores the saved volume so a muted state does not carry over.
        setMuted(false);
        notes.stop();

        // With no player, player.stop() throws and the catch skips the rest.
        try {
            player.stop();
            player.close();
            player = null;
        } catch (Exception e) {}
    }
}
