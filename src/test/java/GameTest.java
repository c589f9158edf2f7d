/*
 * Plays whole games through the Phone helpers and checks the shared game state. Each test starts
 * fresh in a language, names two teams and plays into the first round through play and titleShown,
 * which set the scene and o fields the tests then read. The tests cover a drawn and guessed round,
 * pausing, and a timed-out round that ends the game in the top ten.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameTest {
    GameScreen scene;
    Opponent o;

    /**
     * A first start in the language with two named teams, A and B, then Play up to the end of the
     * first round's title.
     */
    void play(int language, String names, String play) throws Exception {
        Phone.fresh(language, Phone.JAD);
        scene = PictoCanvas.scene;
        o = PictoCanvas.opponent;
        Phone.choose(names);
        // The typed key replaces the preset name, and the left soft key stores the row and opens
        // the next one.
        Phone.type("2");
        Phone.press(Phone.LEFT_SOFT);
        Phone.type("22");
        Phone.press(Phone.LEFT_SOFT);
        // The right soft key ends the entry; playNext is false, as NAMES sets it, so endEntry
        // shows the main menu with PLAY on its first row.
        Phone.press(Phone.RIGHT_SOFT);
        // The round's title keeps the game busy, so this key is not waited for
        assertEquals(play, Phone.rows()[0]);
        // FIRE chooses the cursor's row 0, PLAY, which starts the game and its first turn.
        Phone.hold(PictoMIDlet.canvas.getKeyCode(Canvas.FIRE), 0);
        titleShown();
    }

    void titleShown() {
        // ready with idle false is the round under way while its title still shows; the left soft
        // key in playKey then sets idle.
        Phone.await(() -> o.ready && !PictoCanvas.idle, 10000);
    }

    ScoreEntry team() {
        return (ScoreEntry) PictoCanvas.candidates.elementAt(o.team);
    }

    @Test
    public void aRoundIsDrawnWithHeldKeysAndGuessed() throws Exception {
        play(1, "Noms", "Jouer");
        assertEquals("Manche 1 : " + team().name, PictoCanvas.roundTitle);
        assertEquals(73500, scene.roundTime);
        // With t = 73500 the clock bar is (63500 + 1670) / 1671 = 39 pixels wide, filling its
        // outline.
        assertEquals(1671, scene.stepTime);
        Phone.press(Phone.LEFT_SOFT);

        // The word in the chosen language, upper-cased; pictograms without one are skipped
        assertEquals("BONHOMME DE NEIGE", o.describe(40, true));
        assertEquals("v\u00e9lo", o.describe(53, false));
        assertEquals("V\u00c9LO", o.describe(53, true));
        assertNull(o.describe(47, true));
        String word = scene.banner.word;
        assertFalse(o.started);

        int x = o.x;
        // '5' lowers the pen; each '6' moves it 4 pixels right, drawing all the way, so x + 8 lies
        // on the stroke over the white pad.
        Phone.press('5');
        Phone.hold('6', 1000);
        assertTrue(o.started);
        assertTrue(o.x >= x + 16);
        int[] pixel = new int[1];
        o.pad.getRGB(pixel, 0, 1, x + 8, o.y, 1, 1);
        assertEquals(0, pixel[0] & 0xffffff);
        assertEquals("scratch", SoundCanvas.currentSound);

        // The left soft key while ready and idle means guessed; for example 10000 ms elapsed
        // scores (73500 - 10000) / 1000 = 63.
        Phone.press(Phone.LEFT_SOFT);
        assertSame(scene.resultScreen, Phone.screen());
        assertEquals("Trouv\u00e9 !", scene.resultScreen.heading);
        assertEquals(word, Phone.rows()[0]);
        int left = (scene.roundTime - scene.elapsed) / 1000;
        assertEquals(left, team().score);
        assertTrue(left > 60);

        // The pictogram queue goes on where it was after a restart
        int index = PictoCanvas.pictureQueueIndex;
        Vector order = (Vector) PictoCanvas.shuffledPics.clone();
        Phone.restart();
        assertEquals(index, PictoCanvas.pictureQueueIndex);
        assertEquals(order, PictoCanvas.shuffledPics);
    }

    @Test
    public void pauseStopsTheClockUntilResumedAndCanEndTheGame() throws Exception {
        play(0, "Names", "Play");
        Phone.press(Phone.LEFT_SOFT);
        // The right soft key pauses, and paint adds to elapsed only while o.ready is set.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(o.ready);
        assertSame(scene.playScreen, Phone.screen());
        int elapsed = scene.elapsed;
        Phone.sleep(2000);
        assertEquals(elapsed, scene.elapsed);

        // Resuming also sets lastFrameTime to now, so the two paused seconds are not added to
        // elapsed.
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(o.ready);
        Phone.sleep(1000);
        assertTrue(scene.elapsed > elapsed + 900);
        assertTrue(scene.elapsed < elapsed + 2500);

        // Hiding the game pauses the round too
        PictoMIDlet.canvas.hideNotify();
        PictoMIDlet.canvas.showNotify();
        Phone.await(() -> !o.ready, 5000);
        Phone.await(Phone::settled, 5000);
        // While paused the right soft key ends the game through endGame.
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(scene.menuHighScores, Phone.screen());
        assertEquals(-1, PictoCanvas.stage);
        assertFalse(PictoCanvas.aiEnabled);
    }

    @Test
    public void aTimedOutRoundAndTheEndOfTheGameFillTheTopTen() throws Exception {
        Vector top = new Vector();
        for (int i = 1; i <= 10; i++) {
            ScoreEntry e = new ScoreEntry("P" + i);
            e.score = i * 10;
            top.addElement(e);
        }
        play(0, "Names", "Play");
        // Saved under stage 5, the stage startPlay sets, so endGame merges the teams into this
        // list.
        PictoCanvas.saveTopTen(top, 5);
        Phone.press(Phone.LEFT_SOFT);
        int first = o.team;
        Phone.press(Phone.LEFT_SOFT);
        int score = team().score;

        // The result screen takes the next turn only after a second
        Phone.sleep(1000);
        // The left soft key on the result screen counts only after the second past timerEnd.
        Phone.hold(Phone.LEFT_SOFT, 0);
        titleShown();
        assertNotEquals(first, o.team);
        assertEquals("Round 2: " + team().name, PictoCanvas.roundTitle);
        assertEquals(72000, scene.roundTime);
        Phone.press(Phone.LEFT_SOFT);

        // The clock jumps to the hurry-up notice, which stays on show, then to the end
        Phone.await(() -> {
            // Raising elapsed to the delay makes paint set hurried and post the notice.
            scene.elapsed = Math.max(scene.elapsed, o.delay);
            return PictoCanvas.messages != null && PictoCanvas.messages.size() > 0;
        }, 5000);
        Phone.sleep(500);
        assertEquals("Hurry up!", PictoCanvas.messages.firstElement());
        Phone.await(() -> {
            // elapsed reaching roundTime ends the round unguessed, adding no points.
            scene.elapsed = Math.max(scene.elapsed, scene.roundTime);
            return Phone.screen() == scene.resultScreen;
        }, 5000);
        Phone.await(Phone::settled, 5000);
        assertEquals("Time up!", scene.resultScreen.heading);
        assertEquals(0, team().score);

        Phone.press(Phone.RIGHT_SOFT);
        assertSame(scene.menuHighScores, Phone.screen());
        String[] rows = Phone.rows();
        // Twelve entries sort to ten: P1 with 10 and the team with 0 drop, while the first team's
        // guessed score stays above P2's 20.
        assertEquals(10, rows.length);
        assertEquals("1. P10  100", rows[0]);
        assertEquals("10. P2  20", rows[9]);
        assertTrue(String.join(",", rows).indexOf(". " + ((ScoreEntry) PictoCanvas.candidates
                .elementAt(first)).name + "  " + score) > 0);
        assertEquals("theme", SoundCanvas.currentSound);
    }
}
