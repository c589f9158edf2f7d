/*
 * Starts the MIDlet without clearing storage and walks the first-start path: choosing the
 * language, skipping the name entry and exiting. A restart then checks that the chosen language is
 * remembered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksTheLanguageAndTheNextOneRemembersIt() throws Exception {
        Phone.start(Phone.JAD);
        GameScreen scene = PictoCanvas.scene;
        // On a first start the language list is shown on the menuHighScores screen.
        assertSame(scene.menuHighScores, Phone.screen());
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"},
                Phone.rows());

        // One step down selects the second row, Français.
        Phone.down(1);
        Phone.press(Phone.LEFT_SOFT);
        // The first start goes on to the name entry; the right soft key leaves it for the menu
        assertSame(scene.entryScreen, Phone.screen());
        assertEquals("Nom de l'\u00e9quipe 1", scene.entryScreen.heading);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(scene.menuScreen, Phone.screen());
        assertEquals("Menu principal", scene.menuScreen.heading);

        // Exit stops the run loop
        Phone.choose("Quitter");
        Phone.await(() -> !PictoCanvas.running, 5000);

        // With the language saved, the restart goes straight to the main menu, in French.
        Phone.restart();
        assertSame(PictoCanvas.scene.menuScreen, Phone.screen());
        assertEquals("Jouer", Phone.rows()[0]);
    }
}
