/*
 * Runs the online features of the client against GameServer, whose data lives in the record store
 * named gameserver. emptyServer deletes that store before each test, while phone restarts only the
 * program. So several phones in one test share one server and see each other's accounts and
 * parties. The helpers put a state's arguments where the program reads them, read screen texts by
 * reflection, and return an account's code for later logins, joins and syncs.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online features: DCBlack's client code against the stand-in GameServer, each phone a fresh start. */
public class OnlineTest {
    @BeforeClass
    public static void setUp() {
        TestSupport.init();
    }

    @Before
    public void emptyServer() {
        try {
            // Deleting a store that does not exist throws, and that is ignored so the first test
            // starts the same way as the rest.
            RecordStore.deleteRecordStore("gameserver");
        } catch (Exception e) {
        }
    }

    /** A phone of its own, as first installed, with a figure of that name (none for null). */
    private static void phone(String name) {
        TestSupport.start();
        if (name != null) {
            DCBlack.progress.setEnabled(true);
            DCBlack.progress.label = name;
        }
    }

    /** A state as ScreenController returns it, with its arguments. */
    private static void state(int state, String arg0, String arg1) {
        // The arguments must be in textArgs before handleState runs, and the three frames let the
        // resulting screen appear.
        DCBlack.sc.textArgs[0] = arg0;
        DCBlack.sc.textArgs[1] = arg1;
        DCBlack.handleState(state);
        TestSupport.frames(3);
    }

    /** A phone whose figure went online (state 6); answers the account's code. */
    private static String account(String name) {
        phone(name);
        state(6, null, null);
        // This is the code issued at registration, needed for any later login or sync of this
        // account.
        return DCBlack.code;
    }

    private static String shown(int screen) {
        String[] texts = (String[]) TestSupport.field(TestSupport.screen(screen), "texts");
        String all = "";
        for (int i = 0; i < texts.length; i++) {
            // Joining each text with a bar lets a test match an ordered run of lines with
            // startsWith or indexOf.
            all += texts[i] + "|";
        }
        return all;
    }

    @Test
    public void registeringGivesACodeThatLoginNeedsAndAFigureMadeAfterLoginIsUploaded() {
        String pin = account("Ann");
        assertEquals(68, TestSupport.screenId());
        assertEquals(0, DCBlack.mode);
        assertEquals("Ann", Profile.playerName);
        assertEquals(4, pin.length());
        phone(null);
        // The wrong code is whichever of 1234 and 4321 differs from the real one, so the login
        // fails whatever code was issued.
        state(7, "Ann", pin.equals("1234") ? "4321" : "1234");
        assertEquals(100, TestSupport.screenId());
        assertTrue(DCBlack.pendingMessage.indexOf("Wrong code") >= 0);
        state(7, "Ann", pin);
        assertEquals(16, TestSupport.screenId());
        TestSupport.press(-4);
        TestSupport.soft(1);
        assertEquals(1001, TestSupport.screenId());
        assertEquals("Ann", DCBlack.progress.label);
        // Logging in on the server directly shows that the figure made after login was uploaded
        // with the local generation.
        Hashtable figure = (Hashtable) GameServer.login("Ann", pin).get("fig");
        assertEquals(new Integer(DCBlack.progress.generation), figure.get("gen"));
    }

    @Test
    public void aTakenNameLeavesTheAccountToConfirmAndTheConfirmationRegistersANewName() {
        // A second phone whose figure has the taken name Ann tries to register, fails, and is left
        // needing confirmation until a new name is entered.
        account("Ann");
        phone("Ann");
        TestSupport.choose(3);
        TestSupport.press(-5);
        assertEquals(41, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(100, TestSupport.screenId());
        assertTrue(DCBlack.pendingMessage.indexOf("taken") >= 0);
        assertTrue(DCBlack.needsConfirm);
        TestSupport.soft(0);
        TestSupport.choose(3);
        assertEquals(76, TestSupport.screenId());
        TestSupport.soft(0);
        TestSupport.type("Zoe");
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(101, TestSupport.screenId());
        TestSupport.soft(0);
        assertEquals(68, TestSupport.screenId());
        assertEquals("Zoe", Profile.playerName);
        assertFalse(DCBlack.needsConfirm);
    }

    @Test
    public void theAccountIsSecuredByAnEmailAddressAndThenANewCode() {
        account("Ann");
        TestSupport.press(-5);
        assertEquals(82, TestSupport.screenId());
        TestSupport.soft(0);
        TestSupport.type("ann@mail.org");
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(94, TestSupport.screenId());
        assertEquals(2, DCBlack.getPhase());
        TestSupport.soft(0);
        TestSupport.choose(3);
        TestSupport.soft(0);
        assertEquals(68, TestSupport.screenId());
        TestSupport.press(-5);
        TestSupport.soft(0);
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(96, TestSupport.screenId());
        TestSupport.type("4321");
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(95, TestSupport.screenId());
        assertEquals(3, DCBlack.getPhase());
        assertEquals("4321", DCBlack.getCode());
    }

    @Test
    public void aPartyIsCreatedThenJoinedFromTheListByNameAndByItsCode() {
        account("Bob");
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(67, TestSupport.screenId());
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(69, TestSupport.screenId());
        assertEquals("Bob's party", DCBlack.party.name);
        account("Ann");
        assertEquals("Bob's party", DCBlack.sc.options[0]);
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-5);
        TestSupport.press(-5);
        assertEquals(69, TestSupport.screenId());
        assertEquals("Bob's party", DCBlack.party.name);
        assertEquals("Bob", DCBlack.party.leaderName);
        // After joining, the right soft key and fire put text 196622, filled with the leader's
        // name, into Preferences.value.
        TestSupport.soft(1);
        TestSupport.press(-5);
        assertEquals(Platform.format(Platform.getText(196622), new String[] {"Bob"}), Preferences.value);
        account("Cid");
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(66, TestSupport.screenId());
        TestSupport.type("Bob");
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(69, TestSupport.screenId());
        assertEquals("Bob's party", DCBlack.party.name);
        // Joining with an unknown code shows a message and leaves the current party as it was.
        state(8, "Ann", null);
        assertEquals(100, TestSupport.screenId());
        assertTrue(DCBlack.pendingMessage.indexOf("No party has the code Ann") >= 0);
        assertEquals("Bob's party", DCBlack.party.name);
    }

    @Test
    public void aSignedInPlayerWithoutAPartyIsOfferedToGoOnlineAtStart() {
        account("Ann");
        // nextInt is fixed at 4 for the restart only, so its random pick is repeatable; a real
        // generator is put back right after.
        GameBase.random = new Random() {
            public int nextInt() {
                return 4;
            }
        };
        TestSupport.restart();
        GameBase.random = new Random();
        assertEquals(100, TestSupport.screenId());
        assertTrue(shown(100).startsWith(Platform.getText(196636)));
        TestSupport.soft(0);
        assertEquals(68, TestSupport.screenId());
        assertEquals("Ann", Profile.playerName);
    }

    @Test
    public void aSyncFromTheStatusScreenMergesFigureAndCountsAndRaisesThePartyLevel() {
        String bob = account("Bob");
        state(10, null, null);
        account("Ann");
        // Ann joins by the party code Bob; grantBonus and addScore give her counter 0 of 1 and a
        // total of 10000 before the sync.
        state(8, "Bob", null);
        DCBlack.grantBonus(0);
        DCBlack.addScore(10000);
        assertEquals(1, DCBlack.party.depth);
        // Meanwhile Bob plays on his own phone and syncs.
        Achievements other = new Achievements("Bob", 1, false);
        // Bob's own phone is modelled by a separate Achievements with counter 1 raised once. sync
        // uploads it with a total of 20000 under his code.
        other.incrementCount(1);
        Hashtable table = new Hashtable();
        other.saveState(table, true);
        Vector counts = new Vector();
        other.collectCounts(counts);
        GameServer.sync("Bob", bob, table, counts, 20000);
        assertEquals(69, TestSupport.screenId());
        // The left soft key on screen 69 syncs: the party goes to depth 2, spending exactly the
        // second threshold, and Bob joins as the second member with his total and counter.
        TestSupport.soft(0);
        assertEquals(69, TestSupport.screenId());
        assertEquals(2, DCBlack.party.depth);
        assertEquals(ScreenController.partyThresholds[1], DCBlack.party.pointsSpent);
        assertEquals(2, DCBlack.party.memberCount);
        Achievements member = DCBlack.party.getMember(1);
        assertEquals("Bob", member.label);
        assertEquals(20000, member.getTotal());
        assertEquals(1, member.getCount(1));
        assertEquals(1, DCBlack.progress.getCount(0));
        assertEquals(0, DCBlack.progress.points);
        assertEquals(10000, DCBlack.progress.getTotal());
        assertFalse(DCBlack.party.hasPendingSync(false));
    }

    @Test
    public void rankingsListTheLeadersThenDotsBeforeTheOwnRank() {
        String[] names = {"Bob", "Cid", "Dan", "Eve", "Ann"};
        for (int i = 0; i < names.length; i++) {
            account(names[i]);
            state(10, null, null);
            // Scores are 500, 400, 300, 200 and 100 from Bob to Ann. Ann's phone is the last one
            // started, so her own rank is 5.
            DCBlack.addScore(500 - 100 * i);
            state(5, null, null);
        }
        // Two right soft keys lead back to the strip before entry 4 is picked.
        TestSupport.soft(1);
        TestSupport.soft(1);
        TestSupport.choose(4);
        TestSupport.press(-2);
        TestSupport.press(-2);
        TestSupport.press(-5);
        assertEquals(91, TestSupport.screenId());
        TestSupport.press(-5);
        assertEquals(92, TestSupport.screenId());
        // Only the top three are listed, then a row of dots and Ann's own rank; Eve at rank 4 is
        // left out.
        assertTrue(shown(92).startsWith("1. Bob: 500|2. Cid: 400|3. Dan: 300|...|5. Ann: 100|"));
        TestSupport.soft(1);
        assertEquals(91, TestSupport.screenId());
        TestSupport.soft(1);
        assertEquals(85, TestSupport.screenId());
    }

    @Test
    public void theRewardsScreenNamesEachCounterFromTheCatalogue() {
        phone("Ann");
        // Bonus 0 granted twice and bonus 1 once give counts of 2 and 1, each named by its
        // catalogue entry.
        DCBlack.grantBonus(0);
        DCBlack.grantBonus(0);
        DCBlack.grantBonus(1);
        TestSupport.choose(4);
        TestSupport.press(-2);
        TestSupport.press(-5);
        TestSupport.press(-5);
        assertEquals(48, TestSupport.screenId());
        assertTrue(shown(48).indexOf("Rising trader: 2") >= 0);
        assertTrue(shown(48).indexOf("Master trader: 1") >= 0);
    }
}
