import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Base of a game module run by the framework. mode is the module's phase: 1 loading the menu
 * half, 2 menus, 3 loading the match half, 4 the match. The module keeps its settings in
 * stateBytes and a resumable match in progressBytes; saveAll stores both. visible and menu
 * are the pause menu that onBack(true) opens.
 */
public abstract class GameBase {
    public static Random random = new Random();
    private static GameBase current;
    public int mode;
    public boolean visible;
    public Menu menu;
    public byte[] stateBytes;
    public byte[] progressBytes;
    /** Set by closeScreen: the module is finished. */
    public boolean closed;
    /** Set by releaseCaches: the module crossed between its menu and match halves. */
    public boolean switchRequested;
    /** Day counts after which the welcome-back screen gives a tip, and the tip texts. */
    private static final int[] HINT_DAYS = {1, 2, 7, 30};
    private static final int[] HINT_TEXTS = {655394, 655395, 655396, 655397};

    public GameBase() {
        current = this;
    }

    public static GameBase instance() {
        return current;
    }

    /** A non-negative random int. */
    public static int nextRandom() {
        return random.nextInt() >>> 1;
    }

    public static int getMargin() {
        return 4;
    }

    /** The tip text for the welcome-back screen after an absence of days, or -1 for none. */
    public static int findHint(int days) {
        int hint = -1;
        for (int i = 0; i < HINT_DAYS.length; i++) {
            if (days >= HINT_DAYS[i]) {
                hint = HINT_TEXTS[i];
            }
        }
        return hint;
    }

    /** A panel border; every style is drawn the same. */
    public static void paintFrame(Graphics g, int x, int y, int w, int h, int style) {
        g.setColor(0xC47723);
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 1, y + 1, w - 3, h - 3);
    }

    public abstract void addExtra(Menu list, int index);

    public abstract void handleExtra(int[] result, Menu list);

    public abstract void addPauseRows(Menu list, int index);

    public abstract void handleResult(int[] result);

    public void onEnter() {
        closed = false;
        visible = false;
    }

    /** true opens the pause menu, false closes it. */
    public void onBack(boolean back) {
        visible = back;
        if (back) {
            menu = new Menu();
            menu.configure(0, 2, 0);
            menu.setTitle(Platform.getText(54), null, 1);
            menu.setCommand(0, 0);
            menu.setCommand(5, 1);
            menu.setSize(ScreenController.contentWidth, ScreenController.contentHeight);
            addPauseRows(menu, 0);
            menu.reset();
            menu.layout();
        }
    }

    /** Runs the open pause menu for one frame: Back closes it, rows go to handleResult. */
    public void updateMenu(int elapsed) {
        int[] result = menu.update(elapsed);
        if (result != null && result[0] == 0 && result[1] == 5) {
            onBack(false);
        } else if (result != null) {
            handleResult(result);
        }
    }

    public void paintMenu(Graphics g) {
        int x = (Platform.getWidth() - menu.width) >> 1;
        int y = (Platform.getHeight() - menu.height) >> 1;
        Menu.paintGradient(g, x, y, menu.width, menu.height, 0xF4CD6D, 0xF4ECD9, 4);
        paintFrame(g, x, y, menu.width, menu.height, 0);
        menu.paint(g, x, y);
    }

    public void releaseCaches() {
        switchRequested = true;
    }

    public boolean isInGame() {
        return mode == 2 || mode == 4;
    }

    /** True while a resumable match is stored. */
    public boolean hasSavedMatch() {
        return progressBytes != null;
    }

    /** Reads the stored settings. */
    public DataInputStream openSettingsStream() throws IOException {
        return openBytes(stateBytes);
    }

    /** Reads the stored match. */
    public DataInputStream openSaveStream() throws IOException {
        return openBytes(progressBytes);
    }

    private static DataInputStream openBytes(byte[] bytes) throws IOException {
        if (bytes == null) {
            throw new IOException("nothing stored");
        }
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }

    /** Stores stateBytes and progressBytes. */
    public void saveAll() {
        DCBlack.save();
    }

    public void closeScreen() {
        closed = true;
    }

    /** Points earned in a match go to the player's figure and party. */
    public void submitScore(int points, boolean counted) {
        DCBlack.addScore(points);
    }

    /** A bar chart of the values, scaled to the largest. */
    public void drawChart(Graphics g, int x, int y, int w, int h, int[] values) {
        drawLabeledChart(g, x, y, w, h, values, null);
    }

    /** A bar chart with a label and the value under each bar. */
    public void drawLabeledChart(Graphics g, int x, int y, int w, int h, int[] values, String[] labels) {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int text = font.getHeight() * (labels == null ? 1 : 2);
        int max = 1;
        for (int i = 0; i < values.length; i++) {
            max = Math.max(max, values[i]);
        }
        int slot = w / values.length;
        g.setFont(font);
        for (int i = 0; i < values.length; i++) {
            int bar = (h - text) * values[i] / max;
            int bx = x + i * slot;
            g.setColor(0x406E09);
            g.fillRect(bx + 1, y + h - text - bar, Math.max(1, slot - 2), bar);
            g.setColor(0);
            g.drawString("" + values[i], bx + slot / 2, y + h - text, Graphics.TOP | Graphics.HCENTER);
            if (labels != null) {
                g.drawString(labels[i], bx + slot / 2, y + h - font.getHeight(), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
