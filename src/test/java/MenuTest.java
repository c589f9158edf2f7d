/*
 * Tests the game's menus by driving the whole MIDlet through Phone key presses and reading
 * PictoCanvas's static state and the current scene's screens and rows. Each test begins with
 * Phone.fresh, which empties the record store, picks English and leaves the first name entry. From
 * there it presses keys until the screen settles. Several tests call Phone.restart to show that
 * names and settings persisted in the record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.nokia.mid.sound.Sound;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class MenuTest {
    @Test
    public void namesAreTypedInThreeModesAndSurviveARestart() throws Exception {
        Phone.fresh(0, Phone.JAD);
        Phone.choose("Names");
        GameScreen scene = PictoCanvas.scene;
        assertSame(scene.entryScreen, Phone.screen());
        assertEquals("Name of team 1", scene.entryScreen.heading);
        assertEquals("Player 1", scene.input.text);

        // Multitap: the first key replaces the preset name, a repeat steps through the key's letters
        Phone.type("22666");
        Phone.pressAction(Canvas.RIGHT);
        // T9-style steps over the '.' of key 1, numeric types digits, LEFT deletes
        Phone.press('#');
        Phone.type("1");
        Phone.pressAction(Canvas.RIGHT);
        Phone.press('#');
        Phone.type("78");
        Phone.pressAction(Canvas.LEFT);
        // Traced: "BO", then ',' from key 1, then "78" in numeric mode, and LEFT removes the 8.
        assertEquals("BO,7", scene.input.text);
        // Accepts the name and moves on to the next team's entry.
        Phone.press(Phone.LEFT_SOFT);

        assertEquals("Name of team 2", scene.entryScreen.heading);
        // Numeric mode carries over from team 1, so this key gives the digit 5 rather than a
        // letter.
        Phone.type("5");
        Phone.press(Phone.LEFT_SOFT);
        // An emptied row ends the session
        for (int i = 0; i < "Player 3".length(); i++)
            Phone.pressAction(Canvas.LEFT);
        Phone.press(Phone.LEFT_SOFT);
        assertSame(scene.menuScreen, Phone.screen());

        // The names are read back from the record store, not from the screen.
        Phone.restart();
        assertEquals("BO,7", PictoCanvas.readRow(0));
        assertEquals("5", PictoCanvas.readRow(1));
        assertEquals("", PictoCanvas.readRow(2));
    }

    @Test
    public void soundAndVibrationAreSavedAndTheThemeFollowsSound() throws Exception {
        Phone.fresh(0, Phone.JAD);
        assertEquals("theme", SoundCanvas.currentSound);
        // The tune is private to SoundCanvas, so reflection fetches it to read the Sound object's
        // playing flag.
        Field notes = SoundCanvas.class.getDeclaredField("notes");
        notes.setAccessible(true);
        Sound tune = (Sound) notes.get(null);
        assertTrue(tune.playing);
        Phone.choose("Sound: on");
        // The cursor stays on the toggled row, whose label now shows the new state.
        assertEquals("Sound: off", Phone.rows()[PictoCanvas.scene.cursor]);
        assertFalse(SoundCanvas.playing);
        // The looping tune itself stops too
        assertFalse(tune.playing);
        Phone.choose("Sound: off");
        assertTrue(SoundCanvas.playing);
        Phone.choose("Vibration: on");
        assertFalse(PictoCanvas.vibrationOn);

        // The theme comes back, still looping, when the game is shown again
        PictoMIDlet.canvas.hideNotify();
        assertFalse(SoundCanvas.playing);
        PictoMIDlet.canvas.showNotify();
        // The tune restarts after showNotify returns, so the test polls for up to five seconds.
        Phone.await(() -> SoundCanvas.playing, 5000);
        assertEquals("theme", SoundCanvas.currentSound);
        assertTrue(SoundCanvas.looping);

        // Sound was switched back on and vibration off, and both are read again from storage.
        Phone.restart();
        assertTrue(PictoCanvas.soundOn);
        assertFalse(PictoCanvas.vibrationOn);
        assertTrue(Phone.rows()[4].equals("Vibration: off"));
    }

    @Test
    public void resetClearsTheNamesAndTheTopTen() throws Exception {
        Phone.fresh(0, Phone.JAD);
        Phone.choose("Names");
        // The left soft key accepts the preset "Player 1" and the right soft key leaves for the
        // menu, so row 0 is stored.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals("Player 1", PictoCanvas.readRow(0));
        Vector top = new Vector();
        top.addElement(new ScoreEntry("X"));
        // Stores a one-entry top ten so that Reset has a score to clear.
        PictoCanvas.saveTopTen(top, 5);

        Phone.choose("Reset");
        assertEquals("", PictoCanvas.readRow(0));
        Phone.choose("High scores");
        assertEquals(0, Phone.rows().length);
        // With no names, Play asks for them first
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose("Play");
        assertSame(PictoCanvas.scene.entryScreen, Phone.screen());
    }

    @Test
    public void helpEndsWithTheVersionLine() throws Exception {
        Phone.fresh(0, Phone.JAD);
        Phone.choose("Help");
        assertEquals("Help", Phone.screen().heading);
        String[] rows = Phone.rows();
        assertEquals("Version 1.0.0", rows[rows.length - 1]);
        // The right soft key returns from Help to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(PictoCanvas.scene.menuScreen, Phone.screen());
    }

    @Test
    public void moreGamesAndBuyOpenTheirLinks() throws Exception {
        Vector requests = new Vector();
        // Every emulator message's text is collected, so the test can find the links that were
        // opened.
        Message.addListener((level, title, text, e) -> requests.addElement(text));
        Phone.fresh(0, Phone.JAD);
        Phone.choose("More games");
        Phone.choose("Buy");
        // Both requests arrive after the key handling, hence the wait.
        Phone.await(() -> requests.size() >= 2, 5000);
        assertTrue(requests.toString().indexOf("http://localhost/games") > 0);
        assertTrue(requests.toString().indexOf("http://localhost/buy") > 0);
    }

    @Test
    public void staticMoreGamesIsAPageAndBuyNeedsItsLink() throws Exception {
        File jad = File.createTempFile("static", ".jad");
        // ISO-8859-1 maps each byte to one char, so the JAD's other bytes are written back
        // unchanged.
        String text = new String(Files.readAllBytes(Phone.JAD.toPath()), "ISO-8859-1");
        // The regex drops each whole BUY_URI line including its newline.
        text = text.replace("MoreGames_Impl: wapstatic", "MoreGames_Impl: static").replaceAll("BUY_URI.*\n", "");
        Files.write(jad.toPath(), text.getBytes("ISO-8859-1"));
        Phone.fresh(0, jad);
        for (int i = 0; i < Phone.rows().length; i++)
            assertFalse(Phone.rows()[i].equals("Buy"));
        Phone.choose("More games");
        assertSame(PictoCanvas.scene.textScreen, Phone.screen());
        // The text screen's rows are joined with spaces to compare the whole message.
        assertEquals("Find more games on your phone's games portal.", String.join(" ", Phone.rows()));
    }
}
