import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstStartAsksTheLanguageAndTheNextOneRemembersIt() throws Exception {
        File home = Files.createTempDirectory("picto").toFile();
        Phone.start(home);
        GameScreen scene = PictoCanvas.scene;
        assertSame(scene.menuHighScores, Phone.screen());
        assertArrayEquals(new String[] {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"},
                Phone.rows());

        Phone.down(1);
        Phone.press(Phone.LEFT_SOFT);
        // The first start goes on to the name entry; the right soft key leaves it for the menu
        assertSame(scene.entryScreen, Phone.screen());
        assertEquals("Nom de l'\u00e9quipe 1", scene.entryScreen.heading);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(scene.menuScreen, Phone.screen());
        assertEquals("Menu principal", scene.menuScreen.heading);
        assertEquals("Jouer", Phone.rows()[0]);

        // Exit stops the run loop
        Phone.down(Phone.rows().length - 1);
        assertEquals("Quitter", Phone.rows()[scene.cursor]);
        Phone.press(Phone.LEFT_SOFT);
        Phone.await(() -> !PictoCanvas.running, 5000);

        Phone.start(home);
        assertSame(PictoCanvas.scene.menuScreen, Phone.screen());
        assertEquals("Menu principal", Phone.screen().heading);
    }
}
