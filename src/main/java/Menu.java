/*
 * Keeps each row's data in parallel arrays indexed by row number and marks the layout dirty on
 * every change. layoutIfDirty later rebuilds the wrapped lines, row offsets and content height,
 * and it runs before update, move, setTopIndex and paint use them. handleKey turns a key into a
 * focus move, a scroll, a choice step, a field edit or a command, and stores it as one pending
 * result. The next update hands that result back and clears it, so a second key before that update
 * replaces the first. showSelected keeps the focused row inside the view in mode 0.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu panel: a title band and numbered rows (items, option choices and text fields) that may
 * be sparse. Mode 0 lists focusable rows; modes 1 and 2 show read-only text that scrolls line by
 * line. Keys come as (key, type): type 0 pressed, 1 repeated, 3 a soft-key command. update
 * reports each event once: {0, command} for a command, {1, tag} for an activated row or a changed
 * choice.
 */
public final class Menu {
    /** Focused row index. */
    public int selected;
    public int width;
    public int height;
    /** Height of the title band and of a one-line row. */
    public int rowHeight;
    private static final Font FONT = Font.getDefaultFont();
    private static final Font TITLE_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private static final int PAD = 4;
    private int mode;
    /**
     * Graphics anchor bits: VCENTER centres content shorter than the view, and HCENTER centres
     * each text line.
     */
    private int align;
    private String title;
    private int leftCommand = -1;
    private int rightCommand = -1;
    private MenuListener listener;
    /**
     * The pending event, or null when there is none.
     */
    private int[] result;
    /**
     * Its length is the row capacity of every parallel array below; it starts empty so that the
     * first ensureRow allocates them all.
     */
    private boolean[] used = new boolean[0];
    private int[] kinds;
    private String[] texts;
    private Image[][] images;
    private Sprite[] icons;
    private int[] tags;
    /**
     * Nonzero paints the row grey with icon state 2; isFocusable and activate never read it, so
     * the row still takes focus.
     */
    private int[] disabled;
    /**
     * On a choice row these are the option labels; on a field row it is a one-element holder for
     * the text being edited.
     */
    private String[][] options;
    private int[] values;
    private int[] fieldTypes;
    private int[] fieldMax;
    /**
     * Rebuilt by layoutIfDirty; rowY is the offset from the top of the content, and an unused row
     * gets no height.
     */
    private String[][] lines;
    private int[] rowY;
    private int[] rowH;
    private int contentHeight;
    private int scroll;
    private boolean dirty = true;
    /**
     * Milliseconds summed by update; they drive the field cursor's blink.
     */
    private int time;

    public Menu() {
        rowHeight = TITLE_FONT.getHeight() + PAD;
    }

    public void configure(int mode, int rows, int align) {
        this.mode = mode;
        this.align = align;
        // With rows 0 the call asks for row -1, which is below any length, so nothing is
        // allocated.
        ensureRow(rows - 1);
    }

    private void ensureRow(int row) {
        int n = used.length;
        if (row < n) {
            return;
        }
        // row is at least n here, so every array grows to exactly row + 1 and adding rows in
        // rising order reallocates each time.
        int size = Math.max(row + 1, n);
        boolean[] u = new boolean[size];
        int[] k = new int[size];
        String[] t = new String[size];
        Image[][] im = new Image[size][];
        Sprite[] ic = new Sprite[size];
        int[] tg = new int[size];
        int[] d = new int[size];
        String[][] o = new String[size][];
        int[] v = new int[size];
        int[] ft = new int[size];
        int[] fm = new int[size];
        // On the first growth only used exists and the other arrays are still null, so there is
        // nothing to copy.
        if (n > 0) {
            System.arraycopy(used, 0, u, 0, n);
            System.arraycopy(kinds, 0, k, 0, n);
            System.arraycopy(texts, 0, t, 0, n);
            System.arraycopy(images, 0, im, 0, n);
            System.arraycopy(icons, 0, ic, 0, n);
            System.arraycopy(tags, 0, tg, 0, n);
            System.arraycopy(disabled, 0, d, 0, n);
            System.arraycopy(options, 0, o, 0, n);
            System.arraycopy(values, 0, v, 0, n);
            System.arraycopy(fieldTypes, 0, ft, 0, n);
            System.arraycopy(fieldMax, 0, fm, 0, n);
        }
        used = u;
        kinds = k;
        texts = t;
        images = im;
        icons = ic;
        tags = tg;
        disabled = d;
        options = o;
        values = v;
        fieldTypes = ft;
        fieldMax = fm;
    }

    /** Sets row row, replacing what it held; kind 0 is focusable, kind 1 static text or image. */
    public void addItem(int row, int kind, String text, Image[] imgs, int tag) {
        // values and fieldTypes keep what the row held before; addChoice resets values afterwards.
        ensureRow(row);
        used[row] = true;
        kinds[row] = kind;
        texts[row] = text;
        images[row] = imgs;
        icons[row] = null;
        tags[row] = tag;
        disabled[row] = 0;
        options[row] = null;
        // A zero fieldMax means the row is not a field, so setField must set it after this call.
        fieldMax[row] = 0;
        dirty = true;
    }

    public void addSpriteItem(int row, int kind, String text, Sprite icon, int tag) {
        addItem(row, kind, text, null, tag);
        icons[row] = icon;
    }

    /** A row whose options left and right cycle, reporting {1, tag} on each change. */
    public void addChoice(int row, String label, Image[] icons, String[] opts, Image[] optIcons, int tag) {
        addItem(row, 0, label, icons, tag);
        options[row] = opts;
        values[row] = 0;
    }

    public void addSpriteChoice(int row, String label, Sprite icon, String[] opts, Image[] optIcons, int tag) {
        addChoice(row, label, null, opts, optIcons, tag);
        icons[row] = icon;
    }

    /**
     * value must index options[row], because layoutIfDirty reads options[row][values[row]] while
     * building the row's text.
     */
    public void setChoice(int row, int value) {
        values[row] = value;
        dirty = true;
    }

    public int getChoice(int row) {
        return values[row];
    }

    /** A text entry row; type 3 takes digits only. */
    public void setField(int row, int type, String init, String label, Image[] imgs, int maxLen, int tag) {
        // addItem clears options first, so the field's one-element holder is created after it;
        // maxLen must be positive for isField to see the row.
        addItem(row, 0, label, imgs, tag);
        fieldTypes[row] = type;
        fieldMax[row] = maxLen;
        options[row] = new String[] {init == null ? "" : init};
    }

    /**
     * Meant for field rows; on a choice row it returns the first option label.
     */
    public String getText(int row) {
        return options[row][0];
    }

    /**
     * fieldMax tells the two kinds apart, since both fields and choices keep a non-null options
     * array.
     */
    private boolean isField(int row) {
        return row >= 0 && row < used.length && used[row] && fieldMax[row] > 0;
    }

    private boolean isChoice(int row) {
        return row >= 0 && row < used.length && used[row] && options[row] != null && fieldMax[row] == 0;
    }

    /**
     * Rows only take focus in mode 0, so modes 1 and 2 have no focused row at all.
     */
    private boolean isFocusable(int row) {
        return row >= 0 && row < used.length && used[row] && kinds[row] == 0 && mode == 0;
    }

    public void setTitle(String text, Image icon, int align) {
        title = text;
        dirty = true;
    }

    /** Sets the soft-key command of a side (0 left, 1 right); -1 means none. */
    public void setCommand(int id, int side) {
        if (side == 0) {
            leftCommand = id;
        } else {
            rightCommand = id;
        }
    }

    public void setListener(MenuListener listener) {
        this.listener = listener;
    }

    public void setDisabled(int row, int flag) {
        disabled[row] = flag;
        dirty = true;
    }

    public int getItemState(int row) {
        return disabled[row];
    }

    public void setSprite(int row, Sprite icon) {
        // Rows beyond the capacity and unused rows are ignored.
        if (row < used.length && used[row]) {
            icons[row] = icon;
        }
    }

    /** Drops the icon (such as a "new" mark) of the row that carries the tag. */
    public void removeItem(int tag) {
        for (int row = 0; row < used.length; row++) {
            if (used[row] && tags[row] == tag) {
                icons[row] = null;
            }
        }
    }

    public void select(int row) {
        selected = row;
        // The view scrolls to the row only when the layout is current; otherwise layoutIfDirty
        // does it later.
        showSelected();
    }

    /** Selects the row and scrolls it to the top of the view. */
    public void setTopIndex(int row) {
        select(row);
        // The layout is built first so rowY is valid for this row.
        layoutIfDirty();
        // Clamped to the largest scroll: content 200 high with a view 120 high and the row at 150
        // gives 80; content shorter than the view gives 0.
        scroll = Math.max(0, Math.min(rowY[row], contentHeight - viewHeight()));
    }

    public void setSize(int w, int h) {
        width = w;
        height = h;
        dirty = true;
    }

    /** Focuses the first focusable row, scrolls to the top and clears a pending event. */
    public void reset() {
        scroll = 0;
        time = 0;
        result = null;
        selected = 0;
        // Walking down from the last row leaves the lowest focusable row selected; with none, row
        // 0 stays.
        for (int row = used.length - 1; row >= 0; row--) {
            if (isFocusable(row)) {
                selected = row;
            }
        }
    }

    /** True when the menu holds a text field. */
    public boolean hasLoop() {
        for (int row = 0; row < used.length; row++) {
            if (isField(row)) {
                return true;
            }
        }
        return false;
    }

    /** With true, focuses the first text field. */
    public void setFocus(boolean focus) {
        // Walking downward calls select for each field, and the lowest-indexed field is selected
        // last, so it wins.
        for (int row = used.length - 1; focus && row >= 0; row--) {
            if (isField(row)) {
                select(row);
            }
        }
    }

    /** Publishes the soft-key commands and marks the layout for recomputing. */
    public void invalidate() {
        dirty = true;
        Platform.drawSoftKey(leftCommand, 0);
        Platform.drawSoftKey(rightCommand, 1);
    }

    public void layout() {
        invalidate();
        layoutIfDirty();
    }

    private int titleHeight() {
        return title == null ? 0 : rowHeight;
    }

    private int viewHeight() {
        return height - titleHeight();
    }

    private void layoutIfDirty() {
        if (!dirty) {
            return;
        }
        dirty = false;
        int n = used.length;
        lines = new String[n][];
        rowY = new int[n];
        rowH = new int[n];
        int y = 0;
        for (int row = 0; row < n; row++) {
            // The offset is set before an unused row is skipped, so that row shares the offset of
            // the next one.
            rowY[row] = y;
            if (!used[row]) {
                continue;
            }
            int iconW = iconWidth(row);
            String text = texts[row] == null ? "" : texts[row];
            if (isChoice(row)) {
                // For example "Sound" with option "On" becomes "Sound: < On >".
                text = text + ": < " + options[row][values[row]] + " >";
            }
            // Focusable rows put their icon beside the text, so they give up its width; static
            // rows put the icon above and keep the full width.
            int textWidth = width - 2 * PAD - (kinds[row] == 0 ? iconW : 0);
            // Empty text gets no lines, whereas wrap would return one empty line.
            lines[row] = text.length() == 0 ? new String[0] : wrap(text, textWidth, FONT);
            // A field adds one more font line plus PAD for its entry box.
            int h = lines[row].length * FONT.getHeight() + (isField(row) ? FONT.getHeight() + PAD : 0);
            if (kinds[row] == 0) {
                // With a font 14 high, two lines (28) next to an icon 20 high give max(28, 20) + 4
                // = 32; a static row stacks the icon above with a 2-pixel gap.
                h = Math.max(h, iconHeight(row)) + PAD;
            } else {
                h += iconHeight(row) + (iconHeight(row) > 0 ? 2 : 0);
            }
            rowH[row] = h;
            y += h;
        }
        contentHeight = y;
        // showSelected returns early while dirty, so it runs again once the offsets are fresh.
        showSelected();
    }

    private int iconWidth(int row) {
        // A sprite takes precedence over the image array, and only the first image is measured.
        if (icons[row] != null) {
            return icons[row].getWidth() + PAD;
        }
        Image[] im = images[row];
        return im == null || im[0] == null ? 0 : im[0].getWidth() + PAD;
    }

    private int iconHeight(int row) {
        if (icons[row] != null) {
            return icons[row].getHeight();
        }
        Image[] im = images[row];
        return im == null || im[0] == null ? 0 : im[0].getHeight();
    }

    private void showSelected() {
        // rowY and rowH may be stale while dirty.
        if (dirty || mode != 0 || !isFocusable(selected)) {
            return;
        }
        // The scroll moves as little as possible: a row above the view goes to its top, and a row
        // below goes to its bottom.
        if (rowY[selected] < scroll) {
            scroll = rowY[selected];
        } else if (rowY[selected] + rowH[selected] > scroll + viewHeight()) {
            scroll = rowY[selected] + rowH[selected] - viewHeight();
        }
    }

    public int[] update(int elapsed) {
        time += elapsed;
        layoutIfDirty();
        int[] r = result;
        result = null;
        return r;
    }

    public void handleKey(int key, int type) {
        // Only the two current soft-key commands count; when Platform.getPointerType(key) is 0 and
        // a focusable row is focused, the command acts as a select instead.
        if (type == 3) {
            if (key != -1 && (key == leftCommand || key == rightCommand)) {
                if (Platform.getPointerType(key) == 0 && isFocusable(selected)) {
                    activate(1);
                } else {
                    result = new int[] {0, key};
                }
            }
            return;
        }
        if (type != 0 && type != 1) {
            return;
        }
        // Editing takes presses only; when editField returns false, the key falls through to
        // navigation.
        if (isField(selected) && type == 0 && editField(key)) {
            return;
        }
        // 50 moves up and 56 down, 52 and 54 step a choice, and 53 activates on a press but not on
        // a repeat.
        switch (Platform.getKeyCode(key)) {
            case 50:
                move(-1);
                break;
            case 56:
                move(1);
                break;
            case 52:
                if (isChoice(selected)) {
                    activate(-1);
                }
                break;
            case 54:
                if (isChoice(selected)) {
                    activate(1);
                }
                break;
            case 53:
                if (type == 0 && isFocusable(selected)) {
                    activate(1);
                }
                break;
            default:
                break;
        }
    }

    /** Types a character into the focused field, or deletes one with backspace (-8 or 8). */
    private boolean editField(int key) {
        String text = options[selected][0];
        // Backspace on an empty field falls to the next test and returns false, so the key can
        // still navigate.
        if ((key == -8 || key == 8) && text.length() > 0) {
            options[selected][0] = text.substring(0, text.length() - 1);
        } else if (key < 32 || key > 0xFFFF || (fieldTypes[selected] == 3 && (key < '0' || key > '9'))) {
            return false;
        } else if (text.length() < fieldMax[selected]) {
            options[selected][0] = text + (char) key;
        }
        dirty = true;
        return true;
    }

    /** Reports the focused row; a choice row first steps its option by dir. */
    private void activate(int dir) {
        if (isChoice(selected)) {
            int n = options[selected].length;
            // Wraps both ways: value 0 of three options with dir -1 gives (0 - 1 + 3) % 3 = 2.
            values[selected] = (values[selected] + dir + n) % n;
            dirty = true;
        }
        // A row that is not a choice reports its tag unchanged.
        result = new int[] {1, tags[selected]};
    }

    private void move(int dir) {
        layoutIfDirty();
        if (mode != 0) {
            // Read-only modes scroll by one font line, clamped between 0 and the largest scroll.
            scroll = Math.max(0, Math.min(scroll + dir * FONT.getHeight(), contentHeight - viewHeight()));
            return;
        }
        int n = used.length;
        // Up to n steps wrap around the ends, so from row 0 with dir -1 and five rows the search
        // tries row 4 first; with no focusable row the selection stays.
        for (int step = 1; step <= n; step++) {
            int row = ((selected + dir * step) % n + n) % n;
            if (isFocusable(row)) {
                select(row);
                return;
            }
        }
    }

    /** Draws the title and the rows inside (x, y, width, height); the caller paints the panel. */
    public void paint(Graphics g, int x, int y) {
        layoutIfDirty();
        // The caller's clip is saved here and restored at the end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, width, height);
        g.setColor(0);
        if (title != null) {
            g.setFont(TITLE_FONT);
            // The title is centred but never starts less than PAD from the left edge, even when it
            // is wider than the panel.
            g.drawString(title, x + Math.max(PAD, (width - TITLE_FONT.stringWidth(title)) >> 1), y + PAD / 2,
                         Graphics.TOP | Graphics.LEFT);
        }
        int top = y + titleHeight();
        // clipRect intersects with the current clip, so rows cannot draw over the title band.
        g.clipRect(x, top, width, viewHeight());
        int offset = top - scroll;
        // Content shorter than the view is centred, and scroll is ignored.
        if ((align & Graphics.VCENTER) != 0 && contentHeight < viewHeight()) {
            offset = top + ((viewHeight() - contentHeight) >> 1);
        }
        g.setFont(FONT);
        for (int row = 0; row < used.length; row++) {
            if (used[row]) {
                paintRow(g, row, x, offset + rowY[row]);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    private void paintRow(Graphics g, int row, int x, int y) {
        boolean focused = isFocusable(row) && row == selected;
        // 0 is normal, 1 focused and 2 disabled; disabled wins for the icon and text colour,
        // though the focus box is still drawn.
        int state = disabled[row] != 0 ? 2 : focused ? 1 : 0;
        if (focused) {
            g.setColor(0xFFF4D0);
            g.fillRect(x + 1, y, width - 2, rowH[row]);
            g.setColor(0x7A4A10);
            g.drawRect(x + 1, y, width - 3, rowH[row] - 1);
        }
        int textX = x + PAD;
        int textY = y + (kinds[row] == 0 ? PAD / 2 : 0);
        int iconH = iconHeight(row);
        if (iconH > 0) {
            // A static icon is centred; adding PAD back cancels the PAD that iconWidth includes.
            int iconX = kinds[row] == 0 ? textX : x + ((width - iconWidth(row) + PAD) >> 1);
            if (icons[row] != null) {
                icons[row].paintState(g, iconX + icons[row].getOriginX(), textY + icons[row].getOriginY(), state);
            } else {
                // The image is chosen by state and clamped to the last entry, so a one-image row
                // shows the same picture in every state.
                g.drawImage(images[row][Math.min(state, images[row].length - 1)], iconX, textY, Graphics.TOP | Graphics.LEFT);
            }
            if (kinds[row] == 0) {
                textX += iconWidth(row);
            } else {
                textY += iconH + 2;
            }
        }
        g.setColor(state == 2 ? 0x808080 : 0);
        String[] rows = lines[row];
        for (int i = 0; i < rows.length; i++) {
            int lineX = textX;
            if ((align & Graphics.HCENTER) != 0) {
                // HCENTER centres across the full width and ignores the icon offset.
                lineX = x + ((width - FONT.stringWidth(rows[i])) >> 1);
            }
            g.drawString(rows[i], lineX, textY + i * FONT.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        if (isField(row)) {
            int boxY = textY + rows.length * FONT.getHeight() + 1;
            g.setColor(0xFFFFFF);
            g.fillRect(textX, boxY, width - (textX - x) - PAD, FONT.getHeight() + 2);
            g.setColor(0);
            g.drawRect(textX, boxY, width - (textX - x) - PAD - 1, FONT.getHeight() + 1);
            // The underscore shows for 500 ms and hides for the next 500 while the field has
            // focus.
            String text = options[row][0] + (focused && time / 500 % 2 == 0 ? "_" : "");
            g.drawString(text, textX + 2, boxY + 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Breaks text into lines no wider than width. The two characters backslash and n, or a real
     * newline, break the line; "###" ends a paragraph with a blank line.
     */
    static String[] wrap(String text, int width, Font font) {
        // For "a\nb###c" with literal backslash-n this yields "a", "b", "" and "c".
        Vector out = new Vector();
        int n = text.length();
        int start = 0;
        int i = 0;
        while (true) {
            // A real newline is checked first, then backslash-n, then "###"; skip 0 at the end of
            // the text flushes the last paragraph.
            int skip = i >= n ? 0 : text.charAt(i) == '\n' ? 1 : text.startsWith("\\n", i) ? 2 : text.startsWith("###", i) ? 3 : -1;
            if (skip < 0) {
                i++;
                continue;
            }
            // Two breaks in a row give an empty paragraph, which adds one empty line.
            wrapParagraph(text.substring(start, i), width, font, out);
            if (i >= n) {
                break;
            }
            if (skip == 3) {
                out.addElement("");
            }
            i += skip;
            start = i;
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }

    private static void wrapParagraph(String text, int width, Font font, Vector out) {
        // Words are split on single spaces, so a run of spaces yields empty words.
        String line = null;
        int pos = 0;
        do {
            int end = text.indexOf(' ', pos);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(pos, end);
            String joined = line == null ? word : line + " " + word;
            // The line so far is emitted as soon as adding the next word would overflow.
            if (line != null && font.stringWidth(joined) > width) {
                out.addElement(line);
                joined = word;
            }
            // A word wider than the width is cut at the longest prefix that fits, but never
            // shorter than one character, and the rest carries on.
            while (font.stringWidth(joined) > width && joined.length() > 1) {
                int cut = joined.length() - 1;
                while (cut > 1 && font.stringWidth(joined.substring(0, cut)) > width) {
                    cut--;
                }
                out.addElement(joined.substring(0, cut));
                joined = joined.substring(cut);
            }
            line = joined;
            // The loop ends after the last word; an empty text still passes once and adds one
            // empty line.
            pos = end + 1;
        } while (pos <= text.length());
        out.addElement(line);
    }

    /** Fills a vertical blend from rgbTop to rgbBottom in bands step pixels high. */
    public static void paintGradient(Graphics g, int x, int y, int w, int h, int rgbTop, int rgbBottom, int step) {
        // With h 10 and step 4 the bands start at 0, 4 and 8, the last one trimmed to 2 pixels
        // high; h 0 draws nothing.
        for (int band = 0; band < h; band += step) {
            // k is the blend weight out of 256, for example 4 * 256 / 10 = 102 at the second band.
            int k = band * 256 / h;
            int r = ((rgbTop >> 16 & 0xFF) * (256 - k) + (rgbBottom >> 16 & 0xFF) * k) >> 8;
            int gr = ((rgbTop >> 8 & 0xFF) * (256 - k) + (rgbBottom >> 8 & 0xFF) * k) >> 8;
            int b = ((rgbTop & 0xFF) * (256 - k) + (rgbBottom & 0xFF) * k) >> 8;
            g.setColor(r, gr, b);
            g.fillRect(x, y + band, w, Math.min(step, h - band));
        }
    }
}
