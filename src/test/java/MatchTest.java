/*
 * Tests the match engine two ways. The first tests drive Game with TestSupport keys, soft keys and
 * frames from a fresh program with a fixed seed, following the state numbers TestSupport.gameState
 * reports. The later tests build SaveData directly after setting its static mission settings, step
 * it with advance and tick, and read the returned codes. playUntil keeps static counts of
 * hand-overs and seat turns that enter resets, and leave restores the static settings other tests
 * rely on.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Matches as Game runs them from keys, then the match rules of SaveData. */
public class MatchTest {
    /** Counted by playUntil: hand-over screens and the turns of each seat. */
    private static int handOvers;
    private static int[] seatTurns = new int[6];

    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    /** A fresh program, tutorial done, on Game's main screen; a fixed seed. */
    @Before
    public void enter() {
        // SaveData's settings are static, so they are set before each start; seed 7 makes the same
        // keys yield the same match every run.
        SaveData.soundEnabled = true;
        SaveData.difficulty = 0;
        GameBase.random = new Random(7);
        DCBlack.skipTutorial = true;
        TestSupport.start();
        GameState.instance().enterModule();
        // The 15 frames let the main screen appear before the first key.
        TestSupport.frames(15);
        handOvers = 0;
        seatTurns = new int[6];
    }

    @After
    public void leave() {
        DCBlack.skipTutorial = false;
        GameBase.random = new Random();
        // Unlock flags are static and would otherwise carry into the next test.
        Achievements.clearFlags();
    }

    private static SaveData model() {
        return (SaveData) TestSupport.field(DCBlack.game, "gameState");
    }

    /** The text of the view's box. */
    private static String shown() {
        return (String) TestSupport.field(SaveData.mainMenu, "lastText");
    }

    private static void soft(int side) {
        TestSupport.soft(side);
    }

    private static void press(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            TestSupport.press(keys.charAt(i));
        }
    }

    /** Moves a menu's focus down rows times and picks the row. */
    private static void pick(int rows) {
        // Keeps the last rows characters of five 8s, so rows must be 0 to 5: pick(2) sends 885,
        // and a larger value makes substring throw StringIndexOutOfBoundsException.
        press("88888".substring(5 - rows) + "5");
    }

    private static void freePlay(int stage) {
        pick(0);
        pick(stage);
        untilTurn();
    }

    /** Hot-seat for three players. */
    private static void hotSeat() {
        pick(2);
        press("8425");
    }

    private static void untilTurn() {
        // At most 300 presses; the cap turns a stuck screen into the assertion failure below
        // rather than an endless loop.
        for (int i = 0; i < 300 && !(TestSupport.gameState() == 18 && model().isPlaying()); i++) {
            press("5");
        }
        assertEquals(18, TestSupport.gameState());
    }

    private static void moveTo(int row, int col) {
        while (model().selectedRow != row) {
            press(model().selectedRow < row ? "8" : "2");
        }
        while (model().selectedColumn != col) {
            press(model().selectedColumn < col ? "6" : "4");
        }
    }

    /** Plays by keys until state end: each turn passes, or makes a unit (passing when short of cash). */
    private static void playUntil(int end, boolean make) {
        // The 20000-step cap bounds a match that never reaches end, and the final assertion then
        // reports the state reached.
        for (int i = 0; i < 20000 && TestSupport.gameState() != end; i++) {
            int s = TestSupport.gameState();
            int me = model().playerIndex;
            if (s == 18 && model().isPlaying()) {
                // The turn is counted before any key, so it counts even when the pick falls back
                // to column me + 1.
                seatTurns[me]++;
                moveTo(me, make ? me : me + 1);
                press("5");
                // If the pick leads to state 21, soft(0) confirms it; if that leads to state 20,
                // the turn is finished on column me + 1, as a turn without make does.
                if (TestSupport.gameState() == 21) {
                    soft(0);
                    if (TestSupport.gameState() == 20) {
                        press("5");
                        moveTo(me, me + 1);
                        press("5");
                    }
                }
            } else if (s == 15 || s == 16 || s == 17 || s == 24 || s == 25 || s == 26 || s == 34) {
                // These states need only 5 to move on; state 34 is the one counted as a hand-over.
                handOvers += s == 34 ? 1 : 0;
                press("5");
            } else {
                TestSupport.frames(1);
            }
        }
        assertEquals(end, TestSupport.gameState());
    }

    @Test
    public void freePlayRunsAStageToItsResultsAndRecord() {
        freePlay(2);
        playUntil(19, false);
        int days = model().round - 1;
        assertTrue(days > 1);
        assertEquals(days, SaveData.bestDays);
        // The expected text joins its parts with a backslash and n, two characters, not a line
        // break.
        assertTrue(shown().startsWith(Platform.getText(655399) + "\\n" + Game.formatOneText(655400, "" + days)));
        press("5");
        assertEquals(0, TestSupport.gameState());
    }

    @Test
    public void campaignMissionUnlocksTheNextAndAFailureSaysWhy() {
        // State 6, then two soft-key presses, reach the mission list in state 8, where pick(0)
        // shows SaveData.texts[4].
        pick(1);
        assertEquals(6, TestSupport.gameState());
        soft(0);
        soft(0);
        assertEquals(8, TestSupport.gameState());
        pick(0);
        assertEquals(SaveData.texts[4], shown());
        playUntil(19, true);
        assertEquals(6, model().round);
        // Winning the first mission sets unlockedMask to 3 (bits 0 and 1) and completedMask to 1.
        assertEquals(3, SaveData.unlockedMask);
        assertEquals(1, SaveData.completedMask);
        assertEquals(20, SaveData.points);
        assertTrue(shown().indexOf(Platform.getText(458777)) > 0);
        press("55");
        assertEquals(8, TestSupport.gameState());
        pick(0);
        untilTurn();
        // Taking 1000 from seat 0 and then only passing makes the replay fail, and unlockedMask
        // must stay 3.
        model().adjust(0, -1000);
        playUntil(19, false);
        assertEquals(Platform.getText(655398) + "\\n" + Game.textTable[44], shown());
        assertEquals(3, SaveData.unlockedMask);
    }

    @Test
    public void hotSeatHandsTheDeviceOverForTenRounds() {
        hotSeat();
        assertEquals(34, TestSupport.gameState());
        assertEquals(3, model().playerCount);
        playUntil(19, true);
        // Three seats over ten rounds give 30 turns, 10 of them for seat 2, and 4 hand-over
        // screens.
        assertEquals(4, handOvers);
        assertEquals(10, model().round);
        assertEquals(30, seatTurns[0] + seatTurns[1] + seatTurns[2]);
        assertEquals(10, seatTurns[2]);
        assertTrue(shown().startsWith(Platform.getText(458800) + "\\n1. Player "));
    }

    @Test
    public void turnActionsOpenTheirDialogsAndPages() {
        freePlay(0);
        // Moving focus and confirming opens state 22, whose text is formatted with the other
        // seat's name and valueAt(1, 1).
        press("865");
        assertEquals(22, TestSupport.gameState());
        assertEquals(Game.formatText(458764, new String[] {"Rita", "" + model().valueAt(1, 1)}), shown());
        assertEquals(2, Platform.softKeys[0]);
        assertEquals(7, Platform.softKeys[1]);
        soft(1);
        assertTrue(model().isPlaying());
        int rita = model().totalOf(1);
        press("5");
        soft(0);
        assertEquals(24, TestSupport.gameState());
        assertEquals(model().valueAt(0, 1), model().amountAt(0, 1, 0));
        assertEquals(rita, model().totalOf(1));
        boolean report = false;
        // Presses through up to 200 screens until seat 0 plays again, noting whether any state-25
        // report names the other seat.
        for (int i = 0; i < 200 && !(TestSupport.gameState() == 18 && model().isPlaying()); i++) {
            report |= TestSupport.gameState() == 25 && shown().indexOf("Rita") >= 0;
            press("5");
        }
        assertTrue(report);
        press("25");
        assertEquals(23, TestSupport.gameState());
        soft(0);
        assertEquals(0, model().amountAt(0, 1, 0));
        untilTurn();
        moveTo(0, 0);
        model().adjust(0, -1000);
        press("5");
        // With seat 0 short of cash, the message quotes half of valueAt(0, 0), rounded down by
        // integer division, so a value of 75 shows 37.
        assertEquals(Game.formatOneText(458763, "" + model().valueAt(0, 0) / 2), shown());
        soft(0);
        assertEquals(20, TestSupport.gameState());
        press("51");
        assertEquals(28, TestSupport.gameState());
        press("17");
        assertEquals(30, TestSupport.gameState());
        press("7");
        soft(0);
        assertEquals(27, TestSupport.gameState());
        // Each row of the state-27 menu opens its own page state, and soft(0) returns to the menu
        // before the next pick.
        int[] pages = {28, 30, 31, 32, 33};
        for (int row = 0; row < pages.length; row++) {
            pick(row);
            assertEquals(pages[row], TestSupport.gameState());
            soft(0);
        }
        soft(1);
        assertEquals(18, TestSupport.gameState());
    }

    @Test
    public void theMatchClockFollowsFrameTime() {
        freePlay(0);
        int before = SaveData.elapsedMillis;
        TestSupport.frames(25);
        // 25 frames add exactly 1000 ms, so each frame counts as 40 ms of match time.
        assertEquals(before + 1000, SaveData.elapsedMillis);
    }

    @Test
    public void eachScreenOffersOnlyItsOwnSoftKeys() {
        hotSeat();
        assertEquals(34, TestSupport.gameState());
        soft(1);
        assertTrue(DCBlack.game.visible);
        soft(1);
        assertFalse(DCBlack.game.visible);
        assertEquals(1, Platform.softKeys[0]);
        assertEquals(9, Platform.softKeys[1]);
        soft(1);
        press("85");
        assertEquals(19, TestSupport.gameState());
        // On the results screen both soft keys read -1, so the next soft(1) leaves state 19 as it
        // is.
        assertEquals(-1, Platform.softKeys[0]);
        assertEquals(-1, Platform.softKeys[1]);
        soft(1);
        assertEquals(19, TestSupport.gameState());
    }

    @Test
    public void pauseMenuSwitchesSoundAndQuitsAndIdlingPauses() {
        freePlay(0);
        soft(1);
        assertTrue(DCBlack.game.visible);
        soft(1);
        assertFalse(DCBlack.game.visible);
        // Idling for 1510 frames, 60.4 s at 40 ms each, brings the pause view back without any
        // key.
        TestSupport.frames(1510);
        assertTrue(DCBlack.game.visible);
        press("6");
        assertFalse(SaveData.soundEnabled);
        press("85");
        assertEquals(19, TestSupport.gameState());
        assertEquals(15, model().phase);
        // Quitting from the pause menu counts in stats[52], which must stay 0 after a match played
        // to its end.
        assertEquals(1, SaveData.stats[52]);
    }

    @Test
    public void leavingARunningMatchSavesItAndContinueResumesIt() {
        freePlay(0);
        playUntil(16, true);
        int worth = model().totalOf(0);
        // destroyApp(true), then restart and enterModule, gives a fresh program that must find the
        // stored match.
        DCBlack.instance.destroyApp(true);
        TestSupport.restart();
        GameState.instance().enterModule();
        TestSupport.frames(15);
        pick(0);
        assertEquals(16, TestSupport.gameState());
        assertEquals(2, model().round);
        assertEquals(worth, model().totalOf(0));
        untilTurn();
        assertNull(DCBlack.game.progressBytes);
    }

    @Test
    public void statisticsCountAMatchAndItsScoreReachesTheFigure() {
        int points = DCBlack.progress.getTotal();
        freePlay(3);
        model().adjust(0, 500);
        playUntil(19, true);
        SaveData m = model();
        assertTrue(m.turns > 1);
        assertEquals(m.turns, SaveData.bestTurns);
        assertEquals(m.turns, SaveData.stats[46]);
        // Each listed counter must read 1 after one match; 35 + min(10, turns) buckets the turn
        // count, so 7 turns count at index 42 and 14 turns at 45.
        int[] counted = {6, 18, 25, 35 + Math.min(10, m.turns), 49, 50};
        for (int i = 0; i < counted.length; i++) {
            assertEquals(1, SaveData.stats[counted[i]]);
        }
        assertEquals(0, SaveData.stats[52]);
        assertTrue(m.score > 0);
        assertEquals(points + m.score, DCBlack.progress.getTotal());
    }

    /** A mission of kind for three seats, started. */
    private static SaveData mission(int kind, int rounds, int param) {
        SaveData.gameMode = 1;
        SaveData.level = 0;
        // One mission row for level 0, holding kind, rounds, param and then 3 for three seats;
        // these statics are set before the SaveData is built and started.
        SaveData.missions = new int[][] {{kind, rounds, param, 3, 100, 0, 0}};
        SaveData s = new SaveData();
        s.start();
        return s;
    }

    /** Closes up to n rounds: the result code (2, 3 or 4) when the match ends, else 0. */
    private static int play(SaveData s, int n) {
        for (int i = 0; i < n; i++) {
            // advance opens each round, then tick runs until it returns 0; codes outside 2 to 4
            // are passed over.
            s.advance();
            for (int code = s.tick(0, 20); code != 0; code = s.tick(0, 20)) {
                if (code >= 2 && code <= 4) {
                    return code;
                }
            }
        }
        return 0;
    }

    /** A mission whose seat gets 500, played for up to n rounds. */
    private static int play(int kind, int param, int seat, int n) {
        SaveData s = mission(kind, 3, param);
        s.adjust(seat, 500);
        return play(s, n);
    }

    @Test
    public void eachMissionKindEndsByItsOwnGoal() {
        // In these cases 4 follows when seat 0 is given the lead and 2 when another seat is.
        assertEquals(4, play(3, 30, 0, 1));
        assertEquals(2, play(3, 30, 1, 3));
        assertEquals(4, play(1, 1, 0, 3));
        assertEquals(2, play(1, 1, 1, 3));
        assertEquals(4, play(4, 2, 0, 3));
        assertEquals(2, play(4, 2, 2, 3));
        // Kind 6 is lost without action; after confirm, tick returns 6, answerPayment(true) turns
        // the next code to 9, and one round then wins.
        assertEquals(2, play(6, 1, 0, 3));
        SaveData s = mission(6, 3, 1);
        s.confirm();
        assertEquals(6, s.tick(0, 20));
        s.answerPayment(true);
        assertEquals(9, s.tick(0, 20));
        assertEquals(4, play(s, 1));
        // Kind 0 ends by rounds: with rounds 2 it gives 0 after the first round and 4 after the
        // second.
        s = mission(0, 2, 0);
        assertEquals(0, play(s, 1));
        assertEquals(4, play(s, 1));
    }

    @Test
    public void aFreePlayMatchIsWonInFirstPlaceOnly() {
        SaveData.gameMode = 0;
        SaveData.level = 0;
        for (int seat = 1; seat >= 0; seat--) {
            SaveData s = new SaveData();
            s.start();
            s.adjust(seat, 500);
            assertEquals(seat == 0 ? 4 : 2, play(s, 10));
        }
    }

    @Test
    public void onlyTheLocalSeatGoingBankruptEndsTheMatchAsLost() {
        SaveData s = mission(7, 5, 0);
        s.adjust(1, -1000);
        assertEquals(0, play(s, 1));
        s.adjust(0, -1000);
        s.advance();
        int code = s.tick(0, 20);
        // Code 10 may come before 11 and is skipped when present; 3 then ends the match with score
        // 0 and counts stats[51] and stats[53].
        assertEquals(11, code == 10 ? s.tick(0, 20) : code);
        assertEquals(3, s.tick(0, 20));
        assertEquals(0, s.score);
        assertEquals(1, SaveData.stats[51]);
        assertEquals(1, SaveData.stats[53]);
    }

    @Test
    public void aBankruptHotSeatIsSkippedAndTheLastOneLeftWins() {
        hotSeat();
        untilTurn();
        // Seat 1 is emptied and turns run to state 24; seat 1 is then skipped, so seat 2 plays
        // next.
        model().adjust(1, -1000);
        playUntil(24, false);
        untilTurn();
        assertEquals(2, model().playerIndex);
        model().adjust(0, -1000);
        playUntil(19, false);
        assertEquals(1, model().round);
        assertEquals(0, seatTurns[1]);
        // The match ends in round 1 with seat 1 never playing, neither seat 0 nor seat 1 marked
        // finished, and seat 2 listed first as Player 3.
        assertFalse(SaveData.finished[0] || SaveData.finished[1]);
        assertTrue(shown().startsWith(Platform.getText(458800) + "\\n1. Player 3"));
    }

    @Test
    public void aStoredMatchReadsBackAsItWas() throws IOException {
        SaveData s = mission(6, 5, 3);
        s.confirm();
        s.tick(0, 20);
        s.answerPayment(true);
        s.advance();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Mode 0 is written, and gameMode is reset before reading to show that the static gameMode
        // travels in the bytes.
        s.write(new DataOutputStream(bytes), 0);
        SaveData.gameMode = 0;
        SaveData copy = new SaveData();
        copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0);
        assertEquals(1, SaveData.gameMode);
        assertEquals(2, copy.remainingTurns);
        for (int p = 0; p < 3; p++) {
            assertEquals(s.amountAt(p, p, 2), copy.amountAt(p, p, 2));
            assertEquals(s.totalOf(p), copy.totalOf(p));
        }
        // The stored match and its copy must return the same codes until the stored one yields 0.
        for (int code = s.tick(0, 20); code != 0; code = s.tick(0, 20)) {
            assertEquals(code, copy.tick(0, 20));
        }
        assertEquals(0, copy.tick(0, 20));
        SaveData.points = 42;
        bytes.reset();
        // Mode 1 carries the static points; SaveData.init runs before the read, so 42 must come
        // from the bytes.
        s.write(new DataOutputStream(bytes), 1);
        SaveData.init();
        copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 1);
        assertEquals(42, SaveData.points);
        try {
            // Only the first 20 bytes are offered, so reading must fail with an IOException, such
            // as an EOFException from DataInputStream.
            copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray(), 0, 20)), 1);
            fail();
        } catch (IOException expected) {
        }
    }
}
