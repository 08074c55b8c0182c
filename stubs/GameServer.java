import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * A STAND-IN for the game's online server, not the real server: called in-process instead of
 * over the network, it does the work on data kept in its own RecordStore "gameserver" (read at
 * the start of each call, written at its end): accounts and parties by name, and the reward
 * catalogue, Integer tag -> Vector {name, icon}, where tags 0 and 1 are the Game module's two
 * bonuses. A refused call answers {"error": an English message}.
 */
public final class GameServer {
    /** Ranking tables list this many leaders, then the asking player's own row. */
    private static final int TOP = 3;
    /** What call does. */
    private static final int REGISTER = 0, LOGIN = 1, SYNC = 2, BY_CODE = 3, BY_NAME = 4, CREATE = 5, MAIL = 6,
                             CODE = 7, RANKS = 8, PARTIES = 9, CATALOGUE = 10;
    private static final Random RANDOM = new Random();
    private static Hashtable accounts;
    private static Hashtable parties;

    public static Hashtable register(String name) {
        return call(REGISTER, name, null, null, null, 0);
    }

    /** The account, as every account call answers it (see account). */
    public static Hashtable login(String name, String code) {
        return call(LOGIN, name, code, null, null, 0);
    }

    /** Stores the figure with "scr" = total and the larger of each count; answers the account. */
    public static Hashtable sync(String name, String code, Hashtable figure, Vector counts, int total) {
        return call(SYNC, name, code, figure, counts, total);
    }

    public static Hashtable joinByCode(String name, String code, String joinCode) {
        return call(BY_CODE, name, code, joinCode, null, 0);
    }

    public static Hashtable joinByName(String name, String code, String party) {
        return call(BY_NAME, name, code, party, null, 0);
    }

    public static Hashtable create(String name, String code, String party) {
        return call(CREATE, name, code, party, null, 0);
    }

    public static Hashtable setEmail(String name, String code, String mail) {
        return call(MAIL, name, code, mail, null, 0);
    }

    public static Hashtable setCode(String name, String code, String newCode) {
        return call(CODE, name, code, newCode, null, 0);
    }

    /** "keys" {"0": k0, "1": k1} and "params" {k: {"tl": title, "td": rows}}, row 0 the column names. */
    public static Hashtable rankings(String name, String code) {
        return call(RANKS, name, code, null, null, 0);
    }

    public static Hashtable parties() {
        return call(PARTIES, null, null, null, null, 0);
    }

    public static Hashtable catalogue() {
        return call(CATALOGUE, null, null, null, null, 0);
    }

    private static synchronized Hashtable call(int op, String name, String code, Object x, Object y, int n) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("gameserver", true);
            Hashtable data;
            if (store.getNumRecords() == 0) {
                Hashtable rewards = new Hashtable();
                String[] names = {"Rising trader", "Master trader"};
                for (int i = 0; i < names.length; i++) {
                    Vector reward = new Vector();
                    reward.addElement(names[i]);
                    reward.addElement(new Integer(i));
                    rewards.put(new Integer(i), reward);
                }
                data = pair("r", rewards);
                data.put("a", new Hashtable());
                data.put("p", new Hashtable());
                store.addRecord(null, 0, 0);
            } else {
                data = (Hashtable) decode(new DataInputStream(new ByteArrayInputStream(store.getRecord(1))));
            }
            accounts = (Hashtable) data.get("a");
            parties = (Hashtable) data.get("p");
            String refusal = op < PARTIES ? change(op, name, code, x, y, n) : null;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            encode(new DataOutputStream(bytes), data);
            store.setRecord(1, bytes.toByteArray(), 0, bytes.size());
            // The stored records now serve as the answer.
            return refusal != null ? pair("error", refusal) : op == CATALOGUE ? (Hashtable) data.get("r")
                   : op == PARTIES ? pair("list", keys(parties)) : op == RANKS ? rankings(name) : account(name);
        } catch (Exception e) {
            return pair("error", "The server could not be reached.");
        } finally {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** Carries out the call on the stored data; answers the reason of a refusal, otherwise null. */
    private static String change(int op, String name, String code, Object x, Object y, int total) {
        Hashtable a = (Hashtable) accounts.get(name);
        if (op == REGISTER) {
            if (name.length() < 3 || name.length() > 12) {
                return "A name needs 3 to 12 characters.";
            }
            if (a != null) {
                return "The name " + name + " is already taken.";
            }
            // "fig" will be the Achievements.saveState table plus "scr" = the uploaded total, "cnt"
            // the Achievements.collectCounts entries, "phase" 0..3 how far the account is secured.
            a = pair("code", digits(4));
            a.put("phase", new Integer(0));
            a.put("party", "");
            a.put("cnt", new Vector());
            accounts.put(name, a);
        } else if (a == null) {
            return "There is no account called " + name + ".";
        } else if (!a.get("code").equals(code)) {
            return "Wrong code for " + name + ".";
        } else if (op == SYNC) {
            ((Hashtable) x).put("scr", new Integer(total));
            a.put("fig", x);
            Vector kept = (Vector) a.get("cnt");
            for (int i = 0; i < ((Vector) y).size(); i++) {
                Hashtable c = (Hashtable) ((Vector) y).elementAt(i);
                int j = kept.size() - 1;
                while (j >= 0 && !c.get("tag").equals(((Hashtable) kept.elementAt(j)).get("tag"))) {
                    j--;
                }
                if (j < 0) {
                    kept.addElement(c);
                } else if (num((Hashtable) kept.elementAt(j), "count") < num(c, "count")) {
                    kept.setElementAt(c, j);
                }
            }
        } else if (op == MAIL) {
            int at = ((String) x).indexOf('@');
            if (at < 1 || ((String) x).indexOf('.', at) < at + 2 || ((String) x).endsWith(".")) {
                return "Please enter a valid e-mail address.";
            }
            a.put("mail", x);
            // Phase 1: an address is on record; 2: it is confirmed. The stand-in sends no mail,
            // so it confirms the address at once.
            a.put("phase", new Integer(Math.max(2, num(a, "phase"))));
        } else if (op == CODE) {
            if (num(a, "phase") < 2) {
                return "Please add your e-mail address first.";
            }
            if (!fourDigits((String) x)) {
                return "The code needs 4 digits.";
            }
            a.put("code", x);
            a.put("phase", new Integer(3));
        } else if (op == BY_CODE || op == BY_NAME || op == CREATE) {
            // A party's join code is its leader's name, which the invitation hands on.
            Hashtable p = op == BY_CODE ? ledBy(x) : (Hashtable) parties.get(x);
            if (op == CREATE) {
                if (p != null) {
                    return "There is already a party called " + x + ".";
                }
                p = pair("name", x);
                p.put("lead", name);
                p.put("mem", new Vector());
                p.put("lvl", new Integer(1));
                p.put("spent", new Integer(0));
                parties.put(x, p);
            } else if (p == null) {
                return "No party " + (op == BY_CODE ? "has the code " : "is called ") + x + ".";
            }
            Hashtable old = (Hashtable) parties.get(a.get("party"));
            if (old != p) {
                if (old != null) {
                    // An empty party closes; one that loses its leader gets a new one.
                    Vector members = (Vector) old.get("mem");
                    members.removeElement(name);
                    if (members.isEmpty()) {
                        parties.remove(old.get("name"));
                    } else if (name.equals(old.get("lead"))) {
                        old.put("lead", members.elementAt(0));
                    }
                }
                ((Vector) p.get("mem")).addElement(name);
                a.put("party", p.get("name"));
            }
        }
        // The party's level rises while its unspent points reach the game's online gauge.
        Hashtable p = (Hashtable) parties.get(a.get("party"));
        for (int level = p == null ? 5 : num(p, "lvl"); level < 5; level++) {
            int spent = num(p, "spent") + ScreenController.partyThresholds[level];
            if (points(p) < spent) {
                break;
            }
            p.put("spent", new Integer(spent));
            p.put("lvl", new Integer(level + 1));
        }
        return null;
    }

    /**
     * The account record, its "party" replaced by the party record ("name", "lead",
     * "lvl" 1..5, "spent" on levels) with "mem" the other members' {"name", "fig", "cnt"}.
     */
    private static Hashtable account(String name) {
        Hashtable a = (Hashtable) accounts.get(name);
        Hashtable p = (Hashtable) parties.get(a.remove("party"));
        if (p != null) {
            Vector members = (Vector) p.get("mem");
            Vector others = new Vector();
            for (int i = 0; i < members.size(); i++) {
                Hashtable m = (Hashtable) accounts.get(members.elementAt(i));
                if (m != a && m.get("fig") != null) {
                    Hashtable entry = pair("name", members.elementAt(i));
                    entry.put("fig", m.get("fig"));
                    entry.put("cnt", m.get("cnt"));
                    others.addElement(entry);
                }
            }
            p.put("mem", others);
            a.put("party", p);
        }
        return a;
    }

    private static int points(Hashtable p) {
        int points = 0;
        Vector members = (Vector) p.get("mem");
        for (int i = 0; i < members.size(); i++) {
            points += Math.max(0, score(members.elementAt(i)));
        }
        return points;
    }

    /** -1 before the first upload. */
    private static int score(Object name) {
        Hashtable figure = (Hashtable) ((Hashtable) accounts.get(name)).get("fig");
        return figure == null ? -1 : num(figure, "scr");
    }

    /** Players by uploaded total and parties by points. */
    private static Hashtable rankings(String name) {
        Hashtable keys = new Hashtable();
        Hashtable params = new Hashtable();
        for (int t = 0; t < 2; t++) {
            Hashtable from = t == 0 ? accounts : parties;
            Vector rows = new Vector();
            rows.addElement(new String[] {"rank", "name", "points"});
            for (Enumeration e = from.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                int points = t == 0 ? score(key) : points((Hashtable) from.get(key));
                int at = 1;
                while (at < rows.size() && Integer.parseInt(((String[]) rows.elementAt(at))[2]) >= points) {
                    at++;
                }
                if (points >= 0) {
                    rows.insertElementAt(new String[] {"", (String) key, "" + points}, at);
                }
            }
            Object own = t == 0 ? name : ((Hashtable) accounts.get(name)).get("party");
            for (int i = rows.size() - 1; i > 0; i--) {
                String[] row = (String[]) rows.elementAt(i);
                row[0] = "" + i;
                if (i > TOP && !row[1].equals(own)) {
                    rows.removeElementAt(i);
                }
            }
            String[][] td = new String[rows.size()][];
            rows.copyInto(td);
            String title = t == 0 ? "Top players" : "Top parties";
            Hashtable table = pair("tl", title);
            table.put("td", td);
            params.put(title, table);
            keys.put("" + t, title);
        }
        Hashtable tables = pair("keys", keys);
        tables.put("params", params);
        return tables;
    }

    private static Hashtable ledBy(Object leader) {
        for (Enumeration e = parties.elements(); e.hasMoreElements();) {
            Hashtable p = (Hashtable) e.nextElement();
            if (p.get("lead").equals(leader)) {
                return p;
            }
        }
        return null;
    }

    private static Vector keys(Hashtable h) {
        Vector v = new Vector();
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            v.addElement(e.nextElement());
        }
        return v;
    }

    private static Hashtable pair(String key, Object value) {
        Hashtable h = new Hashtable();
        h.put(key, value);
        return h;
    }

    private static int num(Hashtable h, String key) {
        return ((Integer) h.get(key)).intValue();
    }

    private static String digits(int n) {
        String s = "";
        while (s.length() < n) {
            s += RANDOM.nextInt(10);
        }
        return s;
    }

    private static boolean fourDigits(String s) {
        boolean ok = s.length() == 4;
        for (int i = 0; i < s.length(); i++) {
            ok &= s.charAt(i) >= '0' && s.charAt(i) <= '9';
        }
        return ok;
    }

    /** Strings, Integers, Vectors and Hashtables of them as bytes; a Hashtable as its key, value pairs. */
    private static void encode(DataOutputStream out, Object o) throws IOException {
        if (o instanceof String) {
            out.writeByte(0);
            out.writeUTF((String) o);
        } else if (o instanceof Integer) {
            out.writeByte(1);
            out.writeInt(((Integer) o).intValue());
        } else {
            Vector v = o instanceof Vector ? (Vector) o : keys((Hashtable) o);
            out.writeByte(o instanceof Vector ? 2 : 3);
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                encode(out, v.elementAt(i));
                if (o instanceof Hashtable) {
                    encode(out, ((Hashtable) o).get(v.elementAt(i)));
                }
            }
        }
    }

    private static Object decode(DataInputStream in) throws IOException {
        int type = in.readByte();
        if (type < 2) {
            return type == 0 ? (Object) in.readUTF() : new Integer(in.readInt());
        }
        int n = in.readInt();
        Vector v = new Vector();
        Hashtable h = new Hashtable();
        for (int i = 0; i < n; i++) {
            if (type == 2) {
                v.addElement(decode(in));
            } else {
                h.put(decode(in), decode(in));
            }
        }
        return type == 2 ? (Object) v : h;
    }
}
