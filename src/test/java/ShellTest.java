/*
 * Drives the menu shell from the strip of a freshly started program, checking which screen each
 * key leads to and what the settings store. The strip cursor is read from ScreenController's
 * private cursorPos. The tests that change GameState's flags put them back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu shell from the menu strip: start, exit question, settings, info, help, share, link, pause. */
public class ShellTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    @Before
    public void start() {
        TestSupport.start();
    }

    private static int cursor() {
        return ((Integer) TestSupport.field(DCBlack.sc, "cursorPos")).intValue();
    }

    @Test
    public void startShowsTheStripWhereBackAsksBeforeQuitting() {
        assertEquals(1001, TestSupport.screenId());
        int first = cursor();
        TestSupport.press(-2);
        // Down moves the strip cursor by one, and up moves it back.
        assertEquals(first + 1, cursor());
        TestSupport.press(-1);
        assertEquals(first, cursor());
        TestSupport.soft(1);
        assertEquals(46, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
        // Right then left soft key from the strip sets pendingBack; it is cleared because
        // GameState's instance outlives the test.
        TestSupport.soft(1);
        TestSupport.soft(0);
        assertTrue(GameState.instance().pendingBack);
        GameState.instance().pendingBack = false;
    }

    @Test
    public void settingsSwitchSoundAndMusicAndKeepThem() {
        TestSupport.choose(5);
        assertEquals(78, TestSupport.screenId());
        // start set music state 3, so the first right press turns it to 0 and the second back to
        // 3.
        TestSupport.press(-4);
        assertEquals(0, Platform.getMusicState());
        TestSupport.press(-4);
        assertEquals(3, Platform.getMusicState());
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(79, TestSupport.screenId());
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(78, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
        // The live state is changed before restart, so reading 3 and volume 1 after it shows both
        // were stored.
        Platform.setMusicState(0);
        TestSupport.restart();
        assertEquals(1, DCBlack.musicVolume);
        assertEquals(3, Platform.getMusicState());
    }

    @Test
    public void resetAllDataStartsAfresh() {
        DCBlack.progress.setEnabled(true);
        // Non-default values are saved first so the reset has something to undo: afterwards
        // progress is disabled and depth is back at 1.
        DCBlack.party.depth = 3;
        DCBlack.save();
        TestSupport.choose(5);
        // Row 8 is focused directly, fire opens screen 37, and the left soft key confirms; the 20
        // frames let the restart finish.
        TestSupport.screen(78).setTopIndex(8);
        TestSupport.press(-5);
        assertEquals(37, TestSupport.screenId());
        TestSupport.soft(0);
        TestSupport.frames(20);
        assertEquals(1001, TestSupport.screenId());
        assertFalse(DCBlack.progress.isEnabled());
        assertEquals(1, DCBlack.party.depth);
    }

    @Test
    public void infoRowsOpenTheirPagesAndAboutShowsItsText() {
        TestSupport.choose(6);
        assertEquals(75, TestSupport.screenId());
        TestSupport.press(-5);
        assertEquals(26, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(75, TestSupport.screenId());
        TestSupport.soft(1);
        TestSupport.choose(7);
        assertEquals(17, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
    }

    @Test
    public void helpAndShareShowTheirOwnScreenAndReturn() {
        TestSupport.choose(8);
        assertEquals(12, DCBlack.currentState);
        TestSupport.soft(1);
        assertEquals(0, DCBlack.currentState);
        assertEquals(1001, TestSupport.screenId());
        TestSupport.choose(10);
        // Share is checked by the text it puts in Preferences.key and the left soft key it sets.
        assertEquals(Platform.getText(30), Preferences.key);
        assertEquals(21, Platform.softKeys[0]);
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
    }

    @Test
    public void linkScreenOffersTheAddress() {
        TestSupport.choose(9);
        assertEquals(70, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(70, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
    }

    @Test
    public void hidingTheProgramPausesAndContinueReturns() {
        TestSupport.choose(7);
        // requestPause pauses the program; two frames bring up screen 99, and the left soft key
        // returns to screen 17, which was open before.
        GameState.instance().requestPause();
        TestSupport.frames(2);
        assertEquals(99, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(17, TestSupport.screenId());
    }

    @Test
    public void aLaterDayShowsTheWelcomeBackTip() {
        DCBlack.progress.setEnabled(true);
        // Milliseconds divided by 86400000 give whole days since 1970, so the stamp is three days
        // ago, and leaving screen 17 shows tip screen 65.
        DCBlack.progress.lastDayStamp = (int) (System.currentTimeMillis() / 86400000L) - 3;
        TestSupport.choose(7);
        TestSupport.soft(1);
        assertEquals(65, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(1001, TestSupport.screenId());
    }

    @Test
    public void theStartShowsAQueuedMessage() {
        DCBlack.tell("Hello");
        // A new ScreenController and startLoading run the loading again without start, and the
        // queued Hello is shown on screen 100 before the strip.
        DCBlack.sc = new ScreenController();
        GameState.instance().startLoading();
        TestSupport.frames(40);
        assertEquals(100, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(1001, TestSupport.screenId());
    }
}
