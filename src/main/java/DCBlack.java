import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet. It holds the state that ScreenController, Game and Achievements share, keeps it in
 * one RecordStore, and carries out the states that ScreenController.update returns. Features are
 * switched on by the app properties Extended-Mode, Help, Extra and Link (value "true").
 */
public final class DCBlack extends MIDlet {
    public static DCBlack instance;
    public static Achievements progress;
    public static Board party;
    public static Game game;
    public static ScreenController sc;
    public static boolean extendedMode;
    public static boolean helpEnabled;
    public static boolean extraEnabled;
    public static boolean linkEnabled;
    /** 1 = offline or guest, 0 = online account. */
    public static int mode = 1;
    public static boolean hasMessage;
    public static String pendingMessage;
    public static Object pendingDialog;
    public static String pendingPlayerName;
    public static boolean needsConfirm;
    /** The framework's own state: 12 help, 5 statistics, 0 otherwise. */
    public static int currentState;
    public static int dayStreak;
    public static boolean redrawAll;
    public static int frameDelta;
    /** The screen that was showing when ScreenController.update returned a state. */
    public static int fromScreen;
    /** The music track chosen on screen 79. */
    public static int musicVolume;
    /** The menu music has been started. */
    public static boolean soundOn;
    public static boolean skipTutorial;
    public static boolean carryScore;
    public static Hashtable statKeys = new Hashtable();
    /** Integer tag -> Vector {String name, Integer icon}. */
    public static Hashtable rewards;
    public static Image[][] rewardIcons;
    /** Level pips (filled and empty) and the level bar of screen 69. */
    public static Sprite font;
    public static Sprite emptyPip;
    public static Sprite barSprite;
    public static Sprite barFill;
    public static int barWidth;
    /** The account's code and how far the account is secured (0..3). */
    public static String code = "";
    public static int phase;
    private static final int[] MUSIC = {131074, 196608, 262144};
    private static final String STORE = "dcblack";

    protected void startApp() throws MIDletStateChangeException {
        if (instance != null) {
            return;
        }
        instance = this;
        extendedMode = flag("Extended-Mode");
        helpEnabled = flag("Help");
        extraEnabled = flag("Extra");
        linkEnabled = flag("Link");
        begin();
        Display.getDisplay(this).setCurrent(GameState.instance());
        new Thread(GameState.instance()).start();
    }

    private boolean flag(String name) {
        return "true".equals(getAppProperty(name));
    }

    /** Creates the module, the figure, the party and the menu shell from what is stored. */
    public static void begin() {
        game = new Game();
        progress = new Achievements("", 0, true);
        party = new Board(progress);
        load();
        rewardIcons = new Image[4][];
        for (int i = 0; i < rewardIcons.length; i++) {
            rewardIcons[i] = new Image[] {Platform.loadImage(655360 + i)};
        }
        ScreenController.pendingTutorial = extendedMode && Profile.playerName == null;
        ScreenController.introPending = true;
        game.runMenuLoadStep(0);
        sc = new ScreenController();
        connect();
    }

    /** Takes the level pips and bar from the menu sprites; called before the last load step. */
    public static void takeSprites() {
        font = ScreenController.cachedSprites[129];
        emptyPip = ScreenController.cachedSprites[130];
        barSprite = ScreenController.cachedSprites[131];
        barFill = ScreenController.cachedSprites[132];
        barWidth = barSprite.getWidth();
    }

    protected void pauseApp() {
        GameState.instance().requestPause();
    }

    protected void destroyApp(boolean unconditional) {
        if (game.isInGame()) {
            game.leaveGame();
        }
        save();
    }

    public static void exit() {
        save();
        instance.notifyDestroyed();
    }

    public static String getCode() {
        return code;
    }

    public static int getPhase() {
        return phase;
    }

    /** Hands a URL to the phone; exits when the phone asks for that. */
    public static void openUrl(String url) {
        try {
            if (instance.platformRequest(url)) {
                exit();
            }
        } catch (Exception e) {
        }
    }

    /** Keeps the chosen menu music playing. */
    public static void playAmbient() {
        if (!soundOn || !Platform.isPlaying()) {
            soundOn = true;
            Platform.playSound(MUSIC[Platform.getMusic()], -1);
        }
    }

    /** Points from a match: the figure progresses toward its rows and the party may level up. */
    public static void addScore(int points) {
        progress.board = party;
        progress.addScore(points);
        party.levelUp();
        party.setPendingSync();
    }

    /** After a match: flags the rows reached, names them to the player and commits. */
    public static void afterMatch() {
        if (progress.hasPending()) {
            progress.markAvailable();
            String[] names = progress.getPendingNames();
            String list = names[0];
            for (int i = 1; i < names.length; i++) {
                list += ", " + names[i];
            }
            tell(Platform.format(Platform.getText(55), new String[] {list}));
        }
        progress.commit();
        save();
    }

    /** A bonus from the module becomes a counter on the figure and a message. */
    public static void grantBonus(int bonus) {
        progress.incrementCount(bonus);
        String name = rewards == null || rewards.get(new Integer(bonus)) == null ? ""
                      : (String) ((Vector) rewards.get(new Integer(bonus))).elementAt(0);
        tell(Platform.format(Platform.getText(56), new String[] {name}));
        save();
    }

    /** Queues a message for the start screen. */
    public static void tell(String message) {
        pendingMessage = hasMessage ? pendingMessage + "\\n" + message : message;
        hasMessage = true;
    }

    /** Carries out a state that ScreenController.update returned. */
    public static void handleState(int state) {
        GameState loop = GameState.instance();
        switch (state) {
            case 1:
                loop.enterModule();
                break;
            case 2:
                loop.showText(2);
                break;
            case 3:
                loop.showText(3);
                break;
            case 4:
                resetAll();
                break;
            case 17:
                loop.enterStats();
                break;
            case 20:
                party.setPendingSync();
                save();
                break;
            case 19:
            case 21:
                save();
                break;
            case 31:
                sc.nextScreenId = 70;
                break;
            default:
                online(state);
                break;
        }
    }

    /** Every saved thing back to a first start, then the loading screen. */
    private static void resetAll() {
        try {
            RecordStore.deleteRecordStore(STORE);
        } catch (Exception e) {
        }
        mode = 1;
        needsConfirm = false;
        Profile.playerName = null;
        pendingPlayerName = null;
        code = "";
        phase = 0;
        dayStreak = 0;
        musicVolume = 0;
        Platform.setMusic(0);
        hasMessage = false;
        Achievements.clearFlags();
        Platform.setMusicState(0);
        begin();
        game.reset();
        GameState.instance().startLoading();
    }

    /** Writes everything that survives a restart into the one record of the store. */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(mode);
            out.writeBoolean(needsConfirm);
            writeText(out, Profile.playerName);
            writeText(out, pendingPlayerName);
            out.writeUTF(code);
            out.writeInt(phase);
            out.writeInt(dayStreak);
            out.writeInt(musicVolume);
            out.writeInt(Platform.getMusicState());
            writeBytes(out, game.stateBytes);
            writeBytes(out, game.progressBytes);
            progress.save(out);
            out.writeInt(progress.lastDayStamp);
            for (int i = 0; i < Achievements.getRowCount(); i++) {
                out.writeBoolean(Achievements.isFlagged(i));
            }
            party.save(out);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    private static void load() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (record == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            mode = in.readInt();
            needsConfirm = in.readBoolean();
            Profile.playerName = readText(in);
            pendingPlayerName = readText(in);
            code = in.readUTF();
            phase = in.readInt();
            dayStreak = in.readInt();
            musicVolume = in.readInt();
            Platform.setMusic(musicVolume);
            Platform.setMusicState(in.readInt());
            game.stateBytes = readBytes(in);
            game.progressBytes = readBytes(in);
            progress.load(in);
            progress.lastDayStamp = in.readInt();
            for (int i = 0; i < Achievements.getRowCount(); i++) {
                Achievements.setFlag(i, in.readBoolean());
            }
            party.load(in);
        } catch (Exception e) {
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        out.writeBoolean(text != null);
        if (text != null) {
            out.writeUTF(text);
        }
    }

    private static String readText(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            return null;
        }
        byte[] data = new byte[length];
        in.readFully(data);
        return data;
    }

    /** The online states 5 to 14, 18, 22 and 23, carried out against the stand-in GameServer. */
    private static void online(int state) {
        String[] args = sc.textArgs;
        String name = Profile.playerName;
        Hashtable answer;
        int next = 69;
        switch (state) {
            case 5:
                next = fromScreen == 69 ? 69 : 1001;
                answer = upload();
                break;
            case 18:
                // The screen the finished figure creation chose.
                next = sc.nextScreenId == -1 ? 1001 : sc.nextScreenId;
                answer = upload();
                break;
            case 6:
            case 22:
                register();
                return;
            case 7:
                login(args[0], args[1]);
                return;
            case 8:
                answer = GameServer.joinByCode(name, code, args[0]);
                break;
            case 9:
                answer = GameServer.joinByName(name, code, args[0]);
                break;
            case 10:
                answer = GameServer.create(name, code, Platform.format(Platform.getText(2752512), new String[] {name}));
                break;
            case 11:
                answer = GameServer.setEmail(name, code, args[0]);
                next = 94;
                break;
            case 14:
                answer = GameServer.setCode(args[0], code, args[1]);
                next = 95;
                break;
            case 12:
                answer = GameServer.rankings(name, code);
                if (ok(answer)) {
                    ranks = answer;
                    sc.buildRankingScreen((Hashtable) ranks.get("params"), (Hashtable) ranks.get("keys"));
                    sc.nextScreenId = 91;
                }
                return;
            case 13:
                String table = (String) ((Hashtable) ranks.get("keys")).get(args[0]);
                sc.buildDetailScreen((Hashtable) ranks.get("params"), table);
                sc.nextScreenId = 92;
                return;
            case 23:
                ranks = null;
                return;
            default:
                sc.nextScreenId = 1001;
                return;
        }
        if (ok(answer)) {
            if (state == 5 || state == 18) {
                merge(answer);
            }
            account(name, answer);
            refresh(answer);
            sc.nextScreenId = next;
        }
    }

    /** The ranking tables of the last state 12; state 23 drops them. */
    private static Hashtable ranks;

    /** Loads the reward catalogue, whose tags are also the counters a sync merges, and the party list. */
    private static void connect() {
        Hashtable list = GameServer.catalogue();
        if (list.get("error") == null) {
            rewards = list;
            statKeys = list;
        }
        listParties();
    }

    /** The party names that screen 67 lists and that state 9 sends. */
    private static void listParties() {
        Vector names = (Vector) GameServer.parties().get("list");
        if (names != null) {
            sc.options = new String[names.size()];
            names.copyInto(sc.options);
            sc.optionValues = sc.options;
        }
    }

    /** A refusal is told to the player on the start screen's message. */
    private static boolean ok(Hashtable answer) {
        String error = (String) answer.get("error");
        if (error != null) {
            tell(error);
            sc.nextScreenId = 1000;
        }
        return error == null;
    }

    /** The name typed on screen 77, otherwise the figure's; a refusal without a typed name leaves the account to confirm. */
    private static void register() {
        String name = ScreenController.playerName;
        boolean typed = name != null;
        ScreenController.playerName = null;
        // Going online with an account this phone already has only fetches that account.
        boolean known = !typed && Profile.playerName != null && Profile.playerName.length() > 0;
        name = typed ? name : known ? Profile.playerName : progress.label;
        Hashtable answer = known ? GameServer.login(name, code) : GameServer.register(name);
        if (ok(answer)) {
            account(name, answer);
            progress.label = name;
            refresh(answer);
            sc.nextScreenId = 68;
        } else if (!typed) {
            // Still no account: the next online request asks first (101, then 22), and the next
            // visit to the party menu offers a name of the player's choice (76, 77).
            needsConfirm = true;
            ScreenController.pendingTutorial = true;
            save();
        }
    }

    /** Restores the account's figure and party; an account without a figure gets one made on screen 16. */
    private static void login(String name, String pin) {
        Hashtable answer = GameServer.login(name, pin);
        if (!ok(answer)) {
            return;
        }
        account(name, answer);
        progress.label = name;
        if (answer.get("fig") == null) {
            pendingPlayerName = name;
        } else {
            carryScore = true;
            restore(progress, answer);
            carryScore = false;
            progress.setEnabled(true);
        }
        refresh(answer);
        sc.nextScreenId = progress.isEnabled() ? 1001 : 16;
    }

    private static void account(String name, Hashtable answer) {
        mode = 0;
        needsConfirm = false;
        ScreenController.pendingTutorial = false;
        Profile.playerName = name;
        code = (String) answer.get("code");
        phase = ((Integer) answer.get("phase")).intValue();
    }

    /** Uploads the figure, its counts and its total. */
    private static Hashtable upload() {
        Hashtable table = new Hashtable();
        progress.saveState(table, true);
        Vector counts = new Vector();
        progress.collectCounts(counts);
        return GameServer.sync(Profile.playerName, code, table, counts, progress.getTotal());
    }

    /** Takes the confirmed figure: further progress and larger counts win, the total becomes the score. */
    private static void merge(Hashtable answer) {
        Achievements copy = restore(new Achievements(progress.label, 0, false), answer);
        progress.mergeCounts(copy);
        progress.syncScore(copy);
        progress.points = 0;
        progress.commit();
        party.setActive(false);
    }

    private static Achievements restore(Achievements figure, Hashtable entry) {
        figure.restoreState((Hashtable) entry.get("fig"), (Vector) entry.get("cnt"), true);
        return figure;
    }

    /** The party from the answer: member 0 is the player, then the other members with a figure. */
    private static void refresh(Hashtable answer) {
        Hashtable p = (Hashtable) answer.get("party");
        Vector others = p == null ? new Vector() : (Vector) p.get("mem");
        Achievements[] members = new Achievements[others.size() + 1];
        members[0] = progress;
        for (int i = 1; i < members.length; i++) {
            Hashtable entry = (Hashtable) others.elementAt(i - 1);
            members[i] = restore(new Achievements((String) entry.get("name"), 0, false), entry);
        }
        party.setMembers(members);
        party.setSprites(ScreenController.cachedSprites);
        party.name = p == null ? null : (String) p.get("name");
        if (p != null) {
            party.leaderName = (String) p.get("lead");
            party.depth = ((Integer) p.get("lvl")).intValue();
            party.pointsSpent = ((Integer) p.get("spent")).intValue();
        }
        listParties();
        sc.rebuildScreens(-1);
        sc.buildResultsScreen();
        sc.createOverlay();
        save();
    }
}
