import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match view: the board (a row per seat, a column per good, the cursor on the cell of the
 * seat on turn), text boxes of pages ("###" breaks a page; timed pages run by themselves), the
 * yes/no box of an offer, a hint banner and the reveal of the board at a hand-over.
 */
public final class MainMenu {
    public static Object imageCache;
    public static Object frameCache;
    public static int displayFlags;
    /** Time left of the board's reveal. */
    private static int transition;
    private static final int REVEAL = 400;
    private static final int PAGE_TIME = 2000;
    private static final int[] PALETTE = {0xE04040, 0x4060E0, 0x40B040, 0xE0C030, 0xA050D0, 0x30C0C0, 0xE08030,
                                          0x808080, 0xF070A0, 0x806040, 0x90E060, 0x3050A0, 0xC0C0C0, 0x600060, 0x008060};
    private SaveData model;
    private int width;
    private int height;
    private int boxY;
    private int boxHeight;
    /** Pages of wrapped lines on display, the page shown and its first line. */
    private Vector pages;
    private int page;
    private int scroll;
    private boolean timed;
    private boolean overlay;
    private String lastText;
    private int clock;
    private int pageTime;
    private boolean active = true;
    private int hint = -1;
    private int highlight = -1;

    public MainMenu() {
        layout();
    }

    public void setState(SaveData s) {
        model = s;
    }

    public void layout() {
        width = Platform.getWidth();
        height = Platform.getHeight();
        boxY = height * 45 / 100;
        boxHeight = height - Platform.getFontHeight() - 4 - boxY;
    }

    /** The board and over it the hint banner and the text box, as in states 15 to 33. */
    public void paint(Renderer r, int state, int time) {
        Graphics g = r.getGraphics();
        r.fillGradient(0x406E09, 0x78B840);
        Font font = Renderer.getFont(0);
        g.setFont(font);
        int lh = font.getHeight();
        active |= state == 18;
        int y = boxY;
        if (model != null && model.phase != -1) {
            y = paintBoard(g, lh, active && (state == 18 || state >= 20 && state <= 23));
        }
        if (hint >= 0) {
            String text = hint == 3 ? SaveData.texts[3 + 4 * SaveData.level + 2] : Game.textTable[22 + hint];
            if (text != null) {
                g.setColor(0x3A2008);
                g.fillRect(0, y, width, lh + 4);
                g.setColor(0xFFF4D0);
                g.drawString(text, width >> 1, y + 2, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (overlay) {
            Platform.drawSoftKey(2, 0);
            Platform.drawSoftKey(7, 1);
        }
        if (pages != null) {
            String[] lines = (String[]) pages.elementAt(page);
            int h = Math.min(boxHeight, (lines.length + (pages.size() > 1 ? 1 : 0)) * lh + 8);
            int top = boxY + boxHeight - h;
            Menu.paintGradient(g, 8, top, width - 16, h, 0xF4CD6D, 0xF4ECD9, 4);
            GameBase.paintFrame(g, 8, top, width - 16, h, 0);
            g.setColor(0);
            for (int i = scroll, ly = top + 4; i < lines.length && ly + lh <= top + h - 4; i++, ly += lh) {
                g.drawString(lines[i], 14, ly, Graphics.TOP | Graphics.LEFT);
            }
            if (pages.size() > 1) {
                g.drawString((page + 1) + "/" + pages.size(), width - 14, top + h - 4, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    /** Round and worth on top, the price of each good with its colour, then a row per seat; returns the bottom. */
    private int paintBoard(Graphics g, int lh, boolean cursor) {
        SaveData m = model;
        int goods = SaveData.costTable.length;
        int label = Math.max(48, Game.labelWidth);
        int cell = (width - 8 - label) / goods;
        int x0 = 4 + label;
        g.setColor(0xFFFFFF);
        g.drawString(Platform.format(Game.textTable[24], new String[] {Integer.toString(m.round)}), 4, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(SaveData.formatValue(m.totalOf(m.playerIndex)), width - 4, 2, Graphics.TOP | Graphics.RIGHT);
        int y = lh + 6;
        g.drawString(Game.textTable[25], 4, y, Graphics.TOP | Graphics.LEFT);
        for (int c = 0; c < goods; c++) {
            Image chip = Renderer.sprites[64 + c];
            int cx = x0 + c * cell + (cell >> 1);
            if (chip != null) {
                g.drawImage(chip, cx, y + (lh >> 1), Graphics.VCENTER | Graphics.HCENTER);
            }
            g.setColor(c == highlight ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(Renderer.number(c == highlight ? m.priceOf(m.playerIndex, c, 1) : m.valueAt(0, c)), cx, y, Graphics.TOP | Graphics.HCENTER);
        }
        int rowHeight = 2 * lh + 2;
        y += lh + 4;
        int reveal = transition * (m.playerCount * rowHeight) / REVEAL;
        for (int p = 0; p < m.playerCount; p++, y += rowHeight) {
            g.setColor(p == m.activePlayer ? 0x78B840 : 0x507A20);
            g.fillRect(2, y, width - 4, rowHeight - 2);
            g.setColor(0xFFFFFF);
            g.drawString(m.nameOf(p), 4, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(SaveData.formatValue(m.totalOf(p)), 4, y + lh, Graphics.TOP | Graphics.LEFT);
            for (int c = 0; c < goods; c++) {
                int amount = m.amountAt(p, c, 0);
                g.drawString(amount == 0 ? "-" : Renderer.number(amount), x0 + c * cell + (cell >> 1), y + (lh >> 1),
                             Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (cursor && m.isPlaying()) {
            int cy = 2 * lh + 10 + m.selectedRow * rowHeight;
            g.setColor(0xFFFFFF);
            g.drawRect(x0 + m.selectedColumn * cell, cy, cell - 1, rowHeight - 3);
            g.drawRect(x0 + m.selectedColumn * cell + 1, cy + 1, cell - 3, rowHeight - 5);
        }
        if (reveal > 0) {
            Menu.paintGradient(g, 0, y - reveal, width, reveal, 0x406E09, 0x78B840, 4);
        }
        return y;
    }

    /** Timed pages of lines; busy until the last page has run. */
    public void showPages(String[][] lines) {
        pages = new Vector();
        for (int i = 0; i < lines.length; i++) {
            Vector page = new Vector();
            for (int j = 0; j < lines[i].length; j++) {
                add(page, Renderer.split(lines[i][j], width - 28, 0));
            }
            pages.addElement(toArray(page));
        }
        open(true, false);
    }

    /** A text box; "###" starts a new page that nextPage turns to. */
    public void showText(String text, int k) {
        lastText = text;
        pages = new Vector();
        int start = 0;
        for (int end; start >= 0; start = end < 0 ? -1 : end + 3) {
            end = text.indexOf("###", start);
            pages.addElement(Renderer.split(end < 0 ? text.substring(start) : text.substring(start, end), width - 28, 0));
        }
        open(false, false);
    }

    /** A question with the soft keys Yes (command 2) and No (command 7), which paint publishes. */
    public void showMessage(String text) {
        showText(text, 0);
        overlay = true;
    }

    private void open(boolean timedPages, boolean question) {
        page = 0;
        scroll = 0;
        pageTime = 0;
        timed = timedPages;
        overlay = question;
    }

    private static void add(Vector v, String[] lines) {
        for (int i = 0; i < lines.length; i++) {
            v.addElement(lines[i]);
        }
    }

    private static String[] toArray(Vector v) {
        String[] a = new String[v.size()];
        v.copyInto(a);
        return a;
    }

    public boolean nextPage() {
        if (pages == null || page + 1 >= pages.size()) {
            return false;
        }
        page++;
        scroll = 0;
        return true;
    }

    public boolean isBusy() {
        return timed && pages != null && pageTime < pages.size() * PAGE_TIME;
    }

    public void tick(int delta) {
        clock += delta;
        pageTime += delta;
        transition = Math.max(0, transition - delta);
        if (timed && pages != null) {
            page = Math.min(pages.size() - 1, pageTime / PAGE_TIME);
        }
    }

    public int getTime() {
        return clock;
    }

    public void clearMessages() {
        pages = null;
        overlay = false;
    }

    /** Drops the question box. */
    public void clearOverlay() {
        if (overlay) {
            clearMessages();
        }
    }

    public void clearHighlights() {
        highlight = -1;
    }

    /** false hides the cursor until a turn begins (event 0x1D) or the board takes keys again (state 18). */
    public void setActive(boolean b) {
        active = b;
    }

    /** The banner: 0 and 1 bonus missions, 3 the tutorial's help line, -1 none. */
    public void setHint(int h) {
        hint = h;
    }

    /** Marks the next or previous good and shows its forecast price. */
    public void moveSelection(int dx) {
        int goods = SaveData.costTable.length;
        highlight = highlight < 0 ? (dx > 0 ? 0 : goods - 1) : (highlight + dx + goods) % goods;
    }

    /** Up and down scroll the text box by a line. */
    public void handleKey(int action, int value) {
        int key = Platform.getKeyCode(value);
        if (pages != null && (key == 50 || key == 56)) {
            int lines = ((String[]) pages.elementAt(page)).length;
            int shown = (boxHeight - 8) / Renderer.getFont(0).getHeight();
            scroll = Math.max(0, Math.min(lines - shown, scroll + (key == 50 ? -1 : 1)));
        }
    }

    /** A loaded match: the cursor on, no marks. */
    public void resume() {
        highlight = -1;
        active = true;
    }

    /** The results text again, after the pause menu. */
    public void restore() {
        if (lastText != null) {
            showText(lastText, 0);
        }
    }

    /** 0x1D: the turn of seat (low bits) begins. */
    public void sendEvent(int e) {
        if (e >>> 24 == 0x1D) {
            active = true;
            enableSound();
        }
    }

    public void disableSound() {
        Platform.stopMusic();
    }

    /** The your-turn tune, when the match sound is on. */
    public void enableSound() {
        if (SaveData.soundEnabled && model != null && model.isPlaying()) {
            Game.playSound(2);
        }
    }

    /** The match half is released: no boxes, banners or marks remain. */
    public void onEnter() {
        clearMessages();
        lastText = null;
        hint = -1;
        highlight = -1;
    }

    /** reveal runs the board's reveal; the view reads the attached state as it paints, so reread needs nothing. */
    public static void setTransition(boolean reveal, boolean reread) {
        if (reveal) {
            transition = REVEAL;
        }
    }

    public static boolean isWaiting() {
        return transition > 0;
    }

    /** cached, or a copy of sprite 62 tinted with palette colour (-1 grey). */
    public static Image tintImage(int colour, Image cached) {
        Image base = Renderer.sprites[62];
        if (cached != null || base == null) {
            return cached;
        }
        int w = base.getWidth();
        int h = base.getHeight();
        int[] rgb = new int[w * h];
        base.getRGB(rgb, 0, w, 0, 0, w, h);
        int tint = colour < 0 ? 0x808080 : PALETTE[colour % PALETTE.length];
        for (int i = 0; i < rgb.length; i++) {
            int c = rgb[i];
            int r = (c >> 16 & 0xFF) * (tint >> 16 & 0xFF) / 255;
            int gr = (c >> 8 & 0xFF) * (tint >> 8 & 0xFF) / 255;
            int b = (c & 0xFF) * (tint & 0xFF) / 255;
            rgb[i] = (c & 0xFF000000) | r << 16 | gr << 8 | b;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }
}
