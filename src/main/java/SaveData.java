import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The match model and the persistent progress. A match is a market table: seats (rows) hold cash
 * and goods (columns; good g is seat g's own), prices move each round by the roll's row of
 * moveTable, every seat pays rent. On its turn a seat makes one deal: make its own good for half
 * the price, buy a unit from a rival, or sell a held good to the bank; or it passes. tick reports
 * events to Game as codes (1 summary, 2/3/4 result, 5 not affordable, 6/7/8 offer, 9 turn over,
 * 10 report, 11 score, 12/14 hot-seat hand-over).
 */
public final class SaveData {
    public static int gameMode;
    public static int level;
    public static int chapter;
    public static int unlockedMask;
    public static int completedMask;
    public static boolean allUnlocked;
    public static int points;
    public static int totalPoints;
    public static int bestDays;
    public static int bestTurns;
    public static int progressFlags;
    public static int flags;
    public static int[] stats;
    public static int[] scoreSlots;
    public static int[] bonusSlots;
    public static int[][] moveTable;
    public static int[][] rankTable;
    public static int[][] costTable;
    public static int[][] rewardTable;
    public static int[][] missions;
    public static String[] texts;
    public static int[] counts;
    public static MainMenu mainMenu;
    public static int elapsedMillis;
    public static int currentPlayer;
    public static boolean[] finished;
    public static boolean spectating;
    public static SaveData syncState;
    public static SaveData savedState;
    public static Object syncData;
    public static boolean roundOver;
    public static int lastRound;
    public static int pendingAction;
    public static boolean soundEnabled = true;
    public static int difficulty;
    public int phase = -1;
    public int idleTime;
    public int playerCount;
    public int playerIndex;
    public int activePlayer;
    public int selectedRow;
    public int selectedColumn;
    public int trend;
    public int round;
    public int turns;
    public int remainingTurns;
    public int target;
    public int score;
    public String message;
    /** Mission kind, rounds to play (0 = no limit) and goal parameter of the match. */
    private int kind;
    private int rounds;
    private int param;
    /** Seat p's cash, goods (good g is seat g's own) and worth at the start; the price of each good. */
    private int[] cash;
    private int[][] stock;
    private int[] startWorth;
    private int[] price;
    /** This round's market mood: a row of moveTable. */
    private int roll;
    /** Pending offer (event 6, 7 or 8), and whether tick has reported it. */
    private int offer;
    private boolean announced;
    private boolean turnOver;
    /** Event codes tick reports next. */
    private int[] queue = new int[8];
    private int queued;
    /** The chapter whose missions and texts are loaded (4 = tutorial), -1 none. */
    private static int loadedChapter = -1;

    /** Resets the persistent progress; keeps the sound and difficulty settings. */
    public static void init() {
        chapter = 0;
        unlockedMask = 0;
        completedMask = 0;
        allUnlocked = false;
        points = 0;
        totalPoints = 0;
        bestDays = 0;
        bestTurns = 0;
        progressFlags = 0;
        flags = 0;
        clear(stats);
        clear(scoreSlots);
        clear(bonusSlots);
        if (missions != null) {
            loadChapter(0, true);
        }
    }

    private static void clear(int[] a) {
        for (int i = 0; a != null && i < a.length; i++) {
            a[i] = 0;
        }
    }

    /** Loads the missions, texts and counts of chapter c (4 = tutorial); fresh also makes it the chapter. */
    public static void loadChapter(int c, boolean fresh) {
        missions = (int[][]) Game.loadResource(c < 4 ? 6 + c : 5);
        texts = (String[]) Game.loadResource(c < 4 ? 11 + c : 10);
        counts = Game.unitTable[c];
        loadedChapter = c;
        if (fresh) {
            chapter = c;
        }
    }

    /** True while the tutorial chapter is loaded. */
    public static boolean isOverlayShowing() {
        return loadedChapter == 4;
    }

    public static boolean isAutoAdvance() {
        return false;
    }

    /** Money as digits grouped by three. */
    public static String formatValue(int v) {
        String digits = Integer.toString(Math.abs(v));
        StringBuffer out = new StringBuffer(v < 0 ? "-" : "");
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }
            out.append(digits.charAt(i));
        }
        return out.toString();
    }

    /** Height of the statistics panel's title band. */
    public static int headerHeight() {
        return Renderer.lineHeight + Renderer.gap;
    }

    /** Reads a sent match into into; only a spectating seat receives one. */
    public static void applySync(Object data, SaveData into) {
        if (data instanceof byte[]) {
            try {
                into.read(new DataInputStream(new ByteArrayInputStream((byte[]) data)), 0);
            } catch (IOException e) {
            }
        }
    }

    /** Sets up a match from gameMode and level: a free-play stage, a mission or hot-seat seats. */
    public void start() {
        int cashAtStart;
        if (gameMode == 1) {
            int[] m = missions[level];
            kind = m[0];
            rounds = m[1];
            param = m[2];
            playerCount = m[3];
            cashAtStart = m[4];
        } else if (gameMode == 2) {
            kind = 7;
            rounds = 10;
            param = 0;
            playerCount = level;
            cashAtStart = Game.stageTable[0][5];
        } else {
            int[] s = Game.stageTable[level];
            kind = s[1];
            param = s[2];
            rounds = s[3];
            playerCount = s[4];
            cashAtStart = s[5];
        }
        int goods = costTable.length;
        price = new int[goods];
        for (int g = 0; g < goods; g++) {
            price[g] = costTable[g][0];
        }
        cash = new int[playerCount];
        startWorth = new int[playerCount];
        stock = new int[playerCount][goods];
        for (int p = 0; p < playerCount; p++) {
            cash[p] = cashAtStart;
            stock[p][p] = 2;
            startWorth[p] = totalOf(p);
        }
        target = cashAtStart * (difficulty == 0 ? 2 : 3) / 4;
        round = 1;
        roll = Game.randomBelow(moveTable.length);
        trend = 0;
        turns = 0;
        score = 0;
        message = null;
        queued = 0;
        offer = 0;
        turnOver = false;
        playerIndex = activePlayer = selectedRow = selectedColumn = 0;
        phase = 10;
        countDeals();
        if (gameMode == 2) {
            finished = new boolean[playerCount];
            for (int p = 0; p < playerCount; p++) {
                finished[p] = true;
            }
            currentPlayer = 0;
            savedState = this;
            syncState = null;
            spectating = false;
            roundOver = false;
            push(12);
        } else {
            count(49);
            count(52);
            postEvent(0x1D000000);
        }
    }

    /** One 20 ms step of the match, and of its view (the board's reveal): the next event code, 0 for none. */
    public int tick(int now, int delta) {
        elapsedMillis += delta;
        if (mainMenu != null) {
            mainMenu.tick(delta);
        }
        if (gameMode == 2 && roundOver) {
            spectating = true;
            return 4;
        }
        if (queued > 0) {
            int code = queue[0];
            System.arraycopy(queue, 1, queue, 0, --queued);
            return code;
        }
        if (turnOver) {
            turnOver = false;
            return 9;
        }
        if (offer != 0) {
            if (!announced) {
                announced = true;
                return offer;
            }
            offer = 0;
        }
        return 0;
    }

    /** Fire on the cursor cell: own good makes one, a rival's good buys one, a held good sells; else pass. */
    public void confirm() {
        if (!isPlaying() || offer != 0) {
            return;
        }
        int me = playerIndex;
        if (selectedRow == me && selectedColumn == me) {
            offer = 6;
        } else if (stock[selectedRow][selectedColumn] > 0) {
            offer = selectedRow == me ? 8 : 7;
        } else {
            turnOver = true;
            return;
        }
        announced = false;
    }

    public void moveCursor(int dx, int dy, boolean b) {
        if (offer == 0) {
            selectedRow = Math.max(0, Math.min(playerCount - 1, selectedRow + dy));
            selectedColumn = Math.max(0, Math.min(price.length - 1, selectedColumn + dx));
        }
    }

    /** A held key: the cursor moves on presses only. */
    public void step(int dy) {
    }

    public void answerPayment(boolean yes) {
        int me = playerIndex;
        if (answer(6, yes, price[me] / 2)) {
            stock[me][me]++;
            deal(46);
        }
    }

    public void answerPurchase(boolean yes) {
        int g = selectedColumn;
        if (answer(7, yes, price[g])) {
            cash[selectedRow] += price[g];
            stock[selectedRow][g]--;
            stock[playerIndex][g]++;
            deal(47);
        }
    }

    public void answerExchange(boolean yes) {
        int g = selectedColumn;
        if (answer(8, yes, 0)) {
            cash[playerIndex] += amountAt(playerIndex, g, 0);
            stock[playerIndex][g] = 0;
            deal(48);
        }
    }

    /** Closes offer kind; true when accepted and paid, else an unaffordable deal reports 5. */
    private boolean answer(int kind, boolean yes, int cost) {
        if (offer != kind) {
            return false;
        }
        offer = 0;
        if (yes && cash[playerIndex] < cost) {
            push(5);
            return false;
        }
        cash[playerIndex] -= yes ? cost : 0;
        return yes;
    }

    private void deal(int stat) {
        count(stat);
        turns++;
        countDeals();
        turnOver = true;
    }

    /** Deals still needed: for the goal of a mission, or to beat the free-play record. */
    private void countDeals() {
        remainingTurns = Math.max(0, (gameMode == 0 ? bestTurns + 1 : param) - turns);
    }

    /** The price of good g after k moves of this round's roll. */
    public int priceOf(int seat, int g, int k) {
        int p = price[g];
        for (int i = 0; i < k; i++) {
            p = Math.max(1, p * (100 + moveTable[roll][g]) / 100);
        }
        return p;
    }

    public String nameOf(int seat) {
        if (gameMode == 2) {
            String text = Platform.getText(458799);
            int cut = text.indexOf('%');
            return (cut < 0 ? text : text.substring(0, cut)) + (seat + 1);
        }
        return Game.textTable[13 + seat];
    }

    public int valueAt(int r, int c) {
        return price[c];
    }

    public int amountAt(int r, int c, int k) {
        return stock[r][c] * priceOf(r, c, k);
    }

    public int rollIndex() {
        return roll;
    }

    /** A seat holds the device and its turn is open. */
    public boolean isPlaying() {
        return phase == 10 && activePlayer == playerIndex && !turnOver && queued == 0;
    }

    /** Net worth: cash plus goods at today's prices. */
    public int totalOf(int p) {
        int sum = cash[p];
        for (int g = 0; g < price.length; g++) {
            sum += stock[p][g] * price[g];
        }
        return sum;
    }

    public int changeOf(int p) {
        return totalOf(p) - startWorth[p];
    }

    public int balanceOf(int p) {
        return startWorth[p];
    }

    public int totalBalance() {
        return totalOf(playerIndex);
    }

    public int placeOf(int p) {
        int place = 1;
        for (int q = 0; q < playerCount; q++) {
            if (changeOf(q) > changeOf(p)) {
                place++;
            }
        }
        return place;
    }

    /** The seat whose own good is x. */
    public int ownerOf(int x) {
        return x;
    }

    /** Closes the round: the rivals' turns (modes 0 and 1), prices, rent, the next roll and the end checks. */
    public void advance() {
        StringBuffer report = new StringBuffer();
        for (int p = 1; gameMode != 2 && p < playerCount; p++) {
            rivalTurn(p, report);
        }
        int before = 0;
        int after = 0;
        for (int g = 0; g < price.length; g++) {
            before += price[g];
            price[g] = priceOf(0, g, 1);
            after += price[g];
        }
        trend = (after - before) * 100 / before;
        for (int p = 0; p < playerCount; p++) {
            cash[p] -= costTable[p][1] + round / 4;
        }
        round++;
        roll = Game.randomBelow(moveTable.length);
        activePlayer = playerIndex;
        turnOver = false;
        offer = 0;
        if (gameMode == 2) {
            push(1);
            return;
        }
        message = report.length() > 0 ? report.toString() : null;
        if (message != null) {
            push(10);
        }
        int result = result();
        if (result == 0) {
            push(1);
            postEvent(0x1D000000 | playerIndex);
            return;
        }
        int done = Math.max(4, Math.min(21, round - 1));
        int deals = Math.max(2, Math.min(10, turns));
        score = Math.max(0, totalOf(playerIndex));
        if (count(18)) {
            stats[52]--;
            stats[done - 4]++;
            stats[35 + deals]++;
            stats[54] += elapsedMillis / 1000;
            count(result == 4 ? 50 : 51);
            if (result == 4) {
                stats[15 + done]++;
            } else if (result == 3) {
                stats[53]++;
            }
            push(11);
        }
        push(result);
    }

    /** 4 goal reached, 3 bankrupt, 2 goal missed, 0 play on. */
    private int result() {
        int me = playerIndex;
        if (totalOf(me) < target) {
            return 3;
        }
        if ((kind == 3 || kind == 5 || kind == 8) && changeOf(me) >= param || kind == 6 && gameMode == 1 && turns >= param) {
            return 4;
        }
        if (rounds == 0 || round - 1 < rounds) {
            return 0;
        }
        if (kind == 1 || kind == 2) {
            return placeOf(me) <= param ? 4 : 2;
        }
        if (kind == 4) {
            return changeOf(me) > changeOf(ownerOf(param)) ? 4 : 2;
        }
        if (gameMode == 0) {
            return placeOf(me) == 1 ? 4 : 2;
        }
        return kind == 0 || kind == 7 || kind == 9 ? 4 : 2;
    }

    /** A rival sells a held good that will fall, else buys the good that will rise most, else makes one. */
    private void rivalTurn(int p, StringBuffer report) {
        int[] move = moveTable[roll];
        int best = -1;
        for (int g = 0; g < price.length; g++) {
            if (g != p && stock[p][g] > 0 && move[g] < 0) {
                int units = stock[p][g];
                cash[p] += amountAt(p, g, 0);
                stock[p][g] = 0;
                line(report, 21, p, Integer.toString(units), Integer.toString(units * price[g]));
                return;
            }
            if (g != p && move[g] > 0 && price[g] <= cash[p] && (best < 0 || move[g] > move[best])) {
                best = g;
            }
        }
        for (int q = 0; best >= 0 && q < playerCount; q++) {
            if (q != p && stock[q][best] > 0) {
                cash[p] -= price[best];
                cash[q] += price[best];
                stock[q][best]--;
                stock[p][best]++;
                line(report, q == playerIndex ? 26 : 20, p, nameOf(q), null);
                return;
            }
        }
        if (cash[p] >= price[p] / 2) {
            cash[p] -= price[p] / 2;
            stock[p][p]++;
            line(report, 19, p, null, null);
        }
    }

    private void line(StringBuffer report, int text, int p, String a, String b) {
        if (report.length() > 0) {
            report.append("\\n");
        }
        report.append(Platform.format(Game.textTable[text], new String[] {nameOf(p), a, b}));
    }

    /** Hot-seat: passes the device to the next seat; ignored while the last hand-over is pending. */
    public void finish(int k) {
        for (int i = 0; i < queued; i++) {
            if (queue[i] == 14) {
                return;
            }
        }
        if (syncState == null) {
            syncState = this;
        }
        currentPlayer = playerIndex = activePlayer = selectedRow = selectedColumn = (currentPlayer + 1) % playerCount;
        turnOver = false;
        offer = 0;
        queued = 0;
        push(12);
        push(14);
    }

    /** Totals are derived from cash and goods: nothing to settle. */
    public void settle() {
    }

    /** Event 1: seat's turn begins. */
    public void signal(int event, int seat) {
        if (event == 1) {
            activePlayer = playerIndex = seat;
            selectedRow = selectedColumn = seat;
            turnOver = false;
            offer = 0;
        }
    }

    /** Totals are derived from cash and goods: nothing to resync. */
    public void resync() {
    }

    public void adjust(int seat, int diff) {
        cash[seat] += diff;
    }

    public void postEvent(int e) {
        if (mainMenu != null) {
            mainMenu.sendEvent(e);
        }
    }

    private void push(int code) {
        queue[queued++] = code;
    }

    /** Counts a statistic of a local match (not hot-seat or tutorial); false when not counted. */
    private static boolean count(int i) {
        if (gameMode == 2 || isOverlayShowing()) {
            return false;
        }
        stats[i]++;
        return true;
    }

    /** Kind 1: settings and progress; kind 0: the running match. */
    public void write(DataOutputStream out, int kind) throws IOException {
        if (kind == 1) {
            int[] v = {chapter, unlockedMask, completedMask, allUnlocked ? 1 : 0, points, totalPoints, bestDays, bestTurns,
                       progressFlags, flags, soundEnabled ? 1 : 0, difficulty};
            writeInts(out, v);
            writeInts(out, stats);
            writeInts(out, scoreSlots);
            writeInts(out, bonusSlots);
            return;
        }
        int[] v = {gameMode, level, phase, this.kind, rounds, param, playerCount, playerIndex, activePlayer, selectedRow,
                   selectedColumn, trend, round, turns, remainingTurns, target, score, roll, offer, announced ? 1 : 0,
                   turnOver ? 1 : 0, elapsedMillis};
        writeInts(out, v);
        int[] q = new int[queued];
        System.arraycopy(queue, 0, q, 0, queued);
        writeInts(out, q);
        out.writeBoolean(message != null);
        if (message != null) {
            out.writeUTF(message);
        }
        writeInts(out, price);
        writeInts(out, cash);
        writeInts(out, startWorth);
        for (int p = 0; p < playerCount; p++) {
            writeInts(out, stock[p]);
        }
    }

    /** Reads what write stored; throws IOException when it is missing or short. */
    public void read(DataInputStream in, int kind) throws IOException {
        if (kind == 1) {
            int[] v = readInts(in, 12);
            chapter = v[0];
            unlockedMask = v[1];
            completedMask = v[2];
            allUnlocked = v[3] != 0;
            points = v[4];
            totalPoints = v[5];
            bestDays = v[6];
            bestTurns = v[7];
            progressFlags = v[8];
            flags = v[9];
            soundEnabled = v[10] != 0;
            difficulty = v[11];
            System.arraycopy(readInts(in, stats.length), 0, stats, 0, stats.length);
            System.arraycopy(readInts(in, scoreSlots.length), 0, scoreSlots, 0, scoreSlots.length);
            System.arraycopy(readInts(in, bonusSlots.length), 0, bonusSlots, 0, bonusSlots.length);
            return;
        }
        int[] v = readInts(in, 22);
        gameMode = v[0];
        level = v[1];
        phase = v[2];
        this.kind = v[3];
        rounds = v[4];
        param = v[5];
        playerCount = v[6];
        playerIndex = v[7];
        activePlayer = v[8];
        selectedRow = v[9];
        selectedColumn = v[10];
        trend = v[11];
        round = v[12];
        turns = v[13];
        remainingTurns = v[14];
        target = v[15];
        score = v[16];
        roll = v[17];
        offer = v[18];
        announced = v[19] != 0;
        turnOver = v[20] != 0;
        elapsedMillis = v[21];
        int[] q = readInts(in, -1);
        queued = q.length;
        System.arraycopy(q, 0, queue, 0, queued);
        message = in.readBoolean() ? in.readUTF() : null;
        price = readInts(in, costTable.length);
        cash = readInts(in, playerCount);
        startWorth = readInts(in, playerCount);
        stock = new int[playerCount][];
        for (int p = 0; p < playerCount; p++) {
            stock[p] = readInts(in, price.length);
        }
    }

    private static void writeInts(DataOutputStream out, int[] v) throws IOException {
        out.writeShort(v.length);
        for (int i = 0; i < v.length; i++) {
            out.writeInt(v[i]);
        }
    }

    /** n ints written by writeInts; n -1 takes any count. */
    private static int[] readInts(DataInputStream in, int n) throws IOException {
        int count = in.readShort();
        if (n >= 0 && count != n) {
            throw new IOException("stored data does not fit");
        }
        int[] v = new int[count];
        for (int i = 0; i < count; i++) {
            v[i] = in.readInt();
        }
        return v;
    }
}
