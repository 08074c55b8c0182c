/*
 * Drives the whole program through TestSupport presses, soft keys and typing to check the figure
 * end to end: creating it, equipping rows, unlocking rows with match points, and raising the party
 * level. Each test starts a fresh program, and several restart it to show state is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The player's figure: creation, wardrobe, unlocks from points, party level, persistence. */
public class FigureTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    @Before
    public void start() {
        TestSupport.start();
    }

    /**
     * Walks from the start screen to name entry (screen 90); confirming after only two characters
     * keeps screen 90 up, and the typed text accumulates, so the label ends as A5nn.
     */
    private static void createFigure() {
        TestSupport.choose(2);
        assertEquals(36, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(80, TestSupport.screenId());
        TestSupport.press(-5);
        assertEquals(16, TestSupport.screenId());
        TestSupport.press(-4);
        TestSupport.soft(1);
        assertEquals(90, TestSupport.screenId());
        TestSupport.type("A5");
        TestSupport.soft(0);
        assertEquals(90, TestSupport.screenId());
        TestSupport.type("nn");
        TestSupport.soft(0);
    }

    @Test
    public void theFirstVisitCreatesTheFigureThenOpensTheWardrobe() {
        createFigure();
        assertTrue(DCBlack.progress.isEnabled());
        assertEquals("A5nn", DCBlack.progress.label);
        assertEquals(1, DCBlack.progress.generation);
        assertEquals(11, TestSupport.screenId());
    }

    @Test
    public void theWardrobeEquipsUnlockedRowsOnlyAndKeepsThemAfterARestart() {
        createFigure();
        TestSupport.press(-2);
        TestSupport.press(-5);
        int equipped = DCBlack.progress.getSlot(0);
        // The first slot may only hold a row at or below getPrevIndex.
        assertTrue(equipped <= DCBlack.progress.getPrevIndex());
        TestSupport.press(-4);
        assertEquals(12, TestSupport.screenId());
        TestSupport.press(-3);
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
        TestSupport.restart();
        assertEquals(equipped, DCBlack.progress.getSlot(0));
        assertEquals("A5nn", DCBlack.progress.label);
    }

    @Test
    public void pointsFromAMatchUnlockRowsThatBecomeEquippable() {
        createFigure();
        TestSupport.soft(1);
        // Finds the first row past getPrevIndex that has a name, skipping row 0 and nameless rows.
        int row = DCBlack.progress.getPrevIndex() + 1;
        while (DCBlack.progress.getEntryName(row).length() == 0 || row == 0) {
            row++;
        }
        DCBlack.game.submitScore(400, true);
        DCBlack.afterMatch();
        assertTrue(Achievements.isFlagged(row));
        assertTrue(DCBlack.pendingMessage.indexOf(DCBlack.progress.getEntryName(row)) >= 0);
        assertTrue(row <= DCBlack.progress.getPrevIndex());
        TestSupport.choose(2);
        // Wardrobe screens are numbered 11 plus the row's entry value, so -4 cycles screens until
        // that group's screen shows.
        int group = 11 + DCBlack.progress.getEntryValue(row);
        while (TestSupport.screenId() != group) {
            TestSupport.press(-4);
        }
        Menu menu = TestSupport.screen(group);
        // Steps focus and picks until the group's slot holds the new row; the selected item is
        // then expected in state 0.
        while (DCBlack.progress.getSlot(group - 11) != row) {
            TestSupport.press(-2);
            TestSupport.press(-5);
        }
        assertEquals(0, menu.getItemState(menu.selected));
    }

    @Test
    public void thePartyLevelRisesWithPointsShowsOnTheStatusScreenAndIsKept() {
        createFigure();
        TestSupport.soft(1);
        DCBlack.game.submitScore(ScreenController.soloThresholds[1] + 10, true);
        assertEquals(2, DCBlack.party.depth);
        // Only the threshold itself is spent; the 10 extra points stay unspent.
        assertEquals(ScreenController.soloThresholds[1], DCBlack.party.pointsSpent);
        TestSupport.choose(3);
        assertEquals(68, TestSupport.screenId());
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(69, TestSupport.screenId());
        // Saving before restart makes the check read the stored depth rather than the in-memory
        // one.
        DCBlack.save();
        TestSupport.restart();
        assertEquals(2, DCBlack.party.depth);
    }
}
