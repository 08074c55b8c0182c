import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's party. depth is the party level 1..5 that Achievements compares with each row's
 * tier; name is the party name, null while the player is in no online party. Member 0 is the
 * player's own figure. The level rises when the members' points, less the points already spent
 * on levels, reach the gauge of ScreenController.partyThresholds (online party) or soloThresholds (solo).
 */
public final class Board {
    public String name;
    public int depth = 1;
    public String leaderName;
    public int pointsSpent;
    public int memberCount;
    /** The once-per-run start-up check has been done. */
    public boolean handled;
    private boolean pendingSync;
    private Achievements[] members = new Achievements[0];
    private Sprite[] sprites;

    public Board(Achievements player) {
        setMembers(new Achievements[] {player});
    }

    public void setMembers(Achievements[] list) {
        members = list;
        memberCount = list.length;
        setSprites(sprites);
        for (int i = 0; i < list.length; i++) {
            list[i].board = this;
        }
    }

    public boolean hasMembers() {
        return name != null;
    }

    public Achievements getMember(int i) {
        return i < memberCount ? members[i] : null;
    }

    public String getMemberName(int i) {
        return members[i].label;
    }

    /** Hands the sprite table to every member, and to members added later. */
    public void setSprites(Sprite[] list) {
        sprites = list;
        for (int i = 0; i < memberCount; i++) {
            members[i].sprites = list;
        }
    }

    /** Local changes wait to be synchronised. */
    public boolean hasPendingSync(boolean atStart) {
        return pendingSync;
    }

    public void setPendingSync() {
        pendingSync = hasMembers();
    }

    /** false: nothing waits to be synchronised. */
    public void setActive(boolean active) {
        pendingSync = active;
    }

    /** The members' totals; the player's own total when solo. */
    public int getPoints() {
        int points = 0;
        for (int i = 0; i < memberCount; i++) {
            points += members[i].getTotal();
        }
        return points;
    }

    /** The points the next level needs. */
    public int getGauge() {
        int[] gauge = DCBlack.mode != 1 && hasMembers() ? ScreenController.partyThresholds : ScreenController.soloThresholds;
        return gauge[depth];
    }

    /** Raises the level while the unspent points reach the gauge; returns the levels gained. */
    public int levelUp() {
        int gained = 0;
        while (depth < 5 && getPoints() - pointsSpent >= getGauge()) {
            pointsSpent += getGauge();
            depth++;
            gained++;
        }
        return gained;
    }

    public void save(DataOutputStream out) throws IOException {
        out.writeUTF(name == null ? "" : name);
        out.writeUTF(leaderName == null ? "" : leaderName);
        out.writeInt(depth);
        out.writeInt(pointsSpent);
        out.writeBoolean(pendingSync);
        out.writeInt(memberCount);
        for (int i = 1; i < memberCount; i++) {
            members[i].save(out);
        }
    }

    public void load(DataInputStream in) throws IOException {
        name = in.readUTF();
        name = name.length() == 0 ? null : name;
        leaderName = in.readUTF();
        depth = in.readInt();
        pointsSpent = in.readInt();
        pendingSync = in.readBoolean();
        Achievements[] list = new Achievements[in.readInt()];
        list[0] = members[0];
        for (int i = 1; i < list.length; i++) {
            list[i] = new Achievements("", 0, false);
            list[i].load(in);
        }
        setMembers(list);
    }
}
