/*
 * Drives Game inside the whole program through TestSupport's key presses and frames. It reads
 * Game's private screens, stack and page fields by reflection to see where each step lands. Every
 * test starts from a fresh start of the program. The static skipTutorial flag is cleared after
 * each test so one test's choice does not carry into the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Game module inside the program: its entry and exit, its menus, statistics, settings, bonus. */
public class ModuleTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    @Before
    public void start() {
        TestSupport.start();
    }

    @After
    public void leave() {
        DCBlack.skipTutorial = false;
    }

    /** Game's main screen, the tutorial taken as done. */
    private static void enterGame() {
        // The flag is set before start so the fresh program already treats the tutorial as done
        // when strip entry 0 is picked.
        DCBlack.skipTutorial = true;
        TestSupport.start();
        TestSupport.choose(0);
    }

    private static Menu gameScreen(int state) {
        return ((Menu[]) TestSupport.field(DCBlack.game, "screens"))[state];
    }

    @Test
    public void playRunsTheTutorialFirstThenGamesMenuWhoseBackReturnsToTheStrip() {
        TestSupport.choose(0);
        assertEquals(4, DCBlack.game.mode);
        assertTrue(SaveData.isOverlayShowing());
        // Fire is pressed until Game's top state is 18; the loop does not end if that state is
        // never reached.
        while (TestSupport.gameState() != 18) {
            TestSupport.press(-5);
        }
        TestSupport.soft(1);
        TestSupport.press(-2);
        TestSupport.press(-5);
        // The frames let the change of mode complete before it is checked.
        TestSupport.frames(5);
        assertEquals(2, DCBlack.game.mode);
        assertEquals(0, TestSupport.gameState());
        TestSupport.soft(1);
        TestSupport.frames(20);
        assertEquals(0, DCBlack.game.mode);
        assertEquals(1001, DCBlack.sc.screenId);
    }

    @Test
    public void gamesMenusListStagesMissionsAndPlayerCounts() {
        enterGame();
        assertFalse(DCBlack.game.hasSavedMatch());
        TestSupport.press(-5);
        assertEquals(1, TestSupport.gameState());
        Menu stages = gameScreen(1);
        assertEquals(1, stages.getItemState(4));
        assertEquals(0, stages.getItemState(0));
        assertNotNull(((String[]) TestSupport.field(DCBlack.game, "infoLines"))[2]);
        TestSupport.soft(1);
        TestSupport.press(-2);
        TestSupport.press(-5);
        TestSupport.soft(0);
        TestSupport.soft(0);
        assertEquals(8, TestSupport.gameState());
        assertEquals(1, gameScreen(8).getItemState(1));
        TestSupport.soft(1);
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(12, TestSupport.gameState());
        assertEquals(2, gameScreen(12).getChoice(1));
    }

    @Test
    public void statisticsPagesTurnAndBackReturnsToTheirScreen() {
        // Statistics are read with the progress record enabled; the right soft key then leaves
        // state 5 for state 0 on the same screen 85.
        DCBlack.progress.setEnabled(true);
        TestSupport.choose(4);
        assertEquals(85, DCBlack.sc.screenId);
        TestSupport.press(-5);
        assertEquals(5, DCBlack.currentState);
        TestSupport.press(-4);
        assertEquals(1, ((Integer) TestSupport.field(DCBlack.game, "statsPage")).intValue());
        TestSupport.press(-3);
        TestSupport.press(-3);
        assertEquals(3, ((Integer) TestSupport.field(DCBlack.game, "statsPage")).intValue());
        TestSupport.soft(1);
        assertEquals(0, DCBlack.currentState);
        assertEquals(85, DCBlack.sc.screenId);
    }

    @Test
    public void theSettingsDifficultyRowReachesTheModule() {
        TestSupport.choose(5);
        TestSupport.screen(78).setTopIndex(9);
        TestSupport.press(-4);
        assertEquals(1, SaveData.difficulty);
        TestSupport.soft(1);
        // Restart reloads what was stored, so difficulty 1 afterwards shows the settings row saved
        // it; it is reset because the field is static.
        TestSupport.restart();
        assertEquals(1, SaveData.difficulty);
        SaveData.difficulty = 0;
    }

    @Test
    public void aBonusFromTheModuleBecomesACounterAndAMessage() {
        enterGame();
        // Setting this bit in the saved flags grants bonus 0 on the next frame: counter 0 becomes
        // 1, and the pending message contains the reward's first entry.
        SaveData.progressFlags |= 0x100000;
        TestSupport.frames(1);
        assertEquals(1, DCBlack.progress.getCount(0));
        assertTrue(DCBlack.pendingMessage.indexOf((String) ((java.util.Vector) DCBlack.rewards.get(new Integer(0))).elementAt(0)) > 0);
        // A further frame leaves the count at 1, so the same bonus is not counted twice.
        TestSupport.frames(1);
        assertEquals(1, DCBlack.progress.getCount(0));
    }
}
