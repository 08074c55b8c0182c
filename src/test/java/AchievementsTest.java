/*
 * Tests Achievements directly: each figure gets a fresh Board whose depth is set as the party
 * level, then checks how addScore charges points toward the next row, how markAvailable flags
 * reached rows, and how restoreState folds an uncovered bonus into points. Flags are static, so
 * the test that reads them clears them first and last.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class AchievementsTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /**
     * Only depth varies between the figures these tests build.
     */
    private static Achievements figure(int depth) {
        Achievements figure = new Achievements("Ann", 0, false);
        figure.board = new Board(figure);
        figure.board.depth = depth;
        return figure;
    }

    /** Row 6 (tier 1, cost 315) is the first target of a new figure. */
    @Test
    public void addScoreChargesPointsByTheRowsTierAgainstThePartyLevel() {
        // At depth 1, the 400 points cover row 6's 315, and the remaining 85 leave 315 - 85 = 230
        // toward the next row.
        Achievements same = figure(1);
        same.addScore(400);
        assertEquals(400, same.points);
        assertEquals(230, same.stepsToNext);
        assertArrayEquals(new String[] {same.getEntryName(6)}, same.getPendingNames());

        // At depth 2, only 2 * 43 = 86 of the 200 points count toward row 6, while points still
        // records the full 200.
        Achievements above = figure(2);
        above.addScore(200);
        assertEquals(200, above.points);
        assertEquals(315 - 2 * 43, above.stepsToNext);
        assertTrue(above.hasPending());

        // At depth 0, none of the 1000 points is charged, so stepsToNext stays 315 and nothing is
        // pending.
        Achievements below = figure(0);
        below.addScore(1000);
        assertEquals(1000, below.points);
        assertEquals(315, below.stepsToNext);
        assertFalse(below.hasPending());
    }

    /** Rows 6 to 8 are reached; rows 9 to 12 have no name, so the next target is row 13. */
    @Test
    public void markAvailableFlagsTheRowsThatAreNamedAsReached() {
        Achievements.clearFlags();
        Achievements figure = figure(1);
        figure.addScore(315 + 315 + 400);
        figure.markAvailable();
        assertArrayEquals(new String[] {figure.getEntryName(8), figure.getEntryName(7), figure.getEntryName(6)},
                          figure.getPendingNames());
        // Row 5, below the first target, and row 13, the next target, must both stay unflagged.
        for (int row = 5; row <= 13; row++) {
            assertEquals(row >= 6 && row <= 8, Achievements.isFlagged(row));
        }
        Achievements.clearFlags();
    }

    /** A bonus that the incoming score does not cover is moved into points, and counted once. */
    @Test
    public void restoreStateWithCarryOverCountsAnUncoveredBonusOnce() {
        Achievements figure = figure(1);
        java.util.Hashtable table = new java.util.Hashtable();
        figure.saveState(table, false);
        table.put("scr", new Integer(30));
        figure.bonus = 50;
        // carryScore is static and is reset right after the call so it does not reach other tests;
        // the expected total of 80 is the table's 30 plus the 50 bonus.
        DCBlack.carryScore = true;
        figure.restoreState(table, new java.util.Vector(), false);
        DCBlack.carryScore = false;
        assertEquals(50, figure.points);
        assertEquals(80, figure.getTotal());
    }
}
