/*
 * Calls PictoCanvas's static helpers directly, with no emulator running. It checks how
 * pickFreeSlot cycles through eligible candidates and how sortByScore orders entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.Vector;

import org.junit.Test;

public class RulesTest {
    /**
     * Builds a ScoreEntry with the score and eligibility a rule test needs.
     */
    static ScoreEntry entry(String name, int score, boolean eligible) {
        ScoreEntry e = new ScoreEntry(name);
        e.score = score;
        e.eligible = eligible;
        return e;
    }

    @Test
    public void everyEligibleTeamDrawsOncePerCycleAndTheFirstOpensTheNext() {
        // B at index 1 is not eligible, so picks must come from indices 0, 2 and 3.
        PictoCanvas.candidates = new Vector();
        PictoCanvas.candidates.addElement(entry("A", 0, true));
        PictoCanvas.candidates.addElement(entry("B", 0, false));
        PictoCanvas.candidates.addElement(entry("C", 0, true));
        PictoCanvas.candidates.addElement(entry("D", 0, true));
        int a = PictoCanvas.pickFreeSlot(), b = PictoCanvas.pickFreeSlot(), c = PictoCanvas.pickFreeSlot();
        // The sum of 5 with neighbours unequal means the first cycle drew 0, 2 and 3 once each.
        assertEquals(0 + 2 + 3, a + b + c);
        assertNotEquals(a, b);
        assertNotEquals(b, c);
        // The first pick of a cycle also opens the next one.
        assertEquals(a, PictoCanvas.pickFreeSlot());
        int d = PictoCanvas.pickFreeSlot(), e = PictoCanvas.pickFreeSlot();
        // The rest of the second cycle draws the other two, in either order.
        assertEquals(b + c, d + e);
        assertNotEquals(d, e);
    }

    @Test
    public void scoresSortHighestFirstAndTiesKeepTheirOrder() {
        Vector v = new Vector();
        // x and z tie at 5 and y leads with 9, so the expected order is y, x, z.
        ScoreEntry x = entry("x", 5, true), y = entry("y", 9, true), z = entry("z", 5, true);
        v.addElement(x);
        v.addElement(y);
        v.addElement(z);
        Vector sorted = PictoCanvas.sortByScore(v);
        assertSame(y, sorted.elementAt(0));
        assertSame(x, sorted.elementAt(1));
        assertSame(z, sorted.elementAt(2));
        // The input vector keeps its order, so the sort returns a new Vector.
        assertSame(x, v.elementAt(0));
    }
}
