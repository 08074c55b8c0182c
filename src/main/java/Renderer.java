import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helper of the Game module: it wraps the frame's Graphics, draws the module's menus as
 * panels with an opening animation, and holds the module's images: sprites (placeholders loaded
 * by id from fontTable) and images, a cache of number labels that draw fills during loading.
 */
public final class Renderer {
    public static Image[] sprites;
    public static Object[] images;
    /** Image ids of the sprites, read from resource 2555906. */
    public static int[] fontTable;
    private static final Font[] FONTS = {Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
                                         Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM)};
    public static int lineHeight = FONTS[1].getHeight();
    public static int gap = 4;
    public int width;
    public int height;
    private Graphics graphics;

    public Renderer() {
    }

    public Renderer(Graphics g, int w, int h) {
        setTarget(g, w, h);
    }

    public void setTarget(Graphics g, int w, int h) {
        graphics = g;
        width = w;
        height = h;
    }

    public Graphics getGraphics() {
        return graphics;
    }

    public static void createSprites(int n) {
        sprites = new Image[n];
    }

    public static void loadSprite(int i) {
        sprites[i] = Platform.loadImage(fontTable[i]);
    }

    /** Loading step i: caches the label of the number i. */
    public static void draw(int i) {
        if (images == null) {
            images = new Object[144];
        }
        images[i] = Integer.toString(i);
    }

    /** The label of a number, from the cache when it holds it. */
    public static String number(int n) {
        return images != null && n >= 0 && n < images.length && images[n] != null ? (String) images[n] : Integer.toString(n);
    }

    public static Font getFont(int font) {
        return FONTS[font];
    }

    public static int measure(String text, int font) {
        return FONTS[font].stringWidth(text);
    }

    /** Word-wraps text to width; backslash-n breaks a line, ### a paragraph. */
    public static String[] split(String text, int width, int font) {
        return Menu.wrap(text, width, FONTS[font]);
    }

    /**
     * Draws a menu on a panel. anchor holds Graphics bits: HCENTER and VCENTER centre it in the
     * target, (x, y) being offsets; without them (x, y) is the top-left corner. Until time reaches
     * duration the panel grows from its centre and the rows are not drawn.
     */
    public void drawMenu(Menu menu, int x, int y, int anchor, int time, int duration) {
        int w = menu.width;
        int h = menu.height;
        int px = x + ((anchor & Graphics.HCENTER) != 0 ? (width - w) >> 1 : 0);
        int py = y + ((anchor & Graphics.VCENTER) != 0 ? (height - h) >> 1 : 0);
        if (time < duration) {
            int gw = Math.max(5, w * time / duration);
            int gh = Math.max(5, h * time / duration);
            panel(px + ((w - gw) >> 1), py + ((h - gh) >> 1), gw, gh);
            return;
        }
        panel(px, py, w, h);
        menu.paint(graphics, px, py);
    }

    private void panel(int x, int y, int w, int h) {
        Menu.paintGradient(graphics, x, y, w, h, 0xF4CD6D, 0xF4ECD9, 4);
        GameBase.paintFrame(graphics, x, y, w, h, 0);
    }

    public void fillGradient(int top, int bottom) {
        Menu.paintGradient(graphics, 0, 0, width, height, top, bottom, 4);
    }

    public void drawText(String text, int x, int y, int font, int anchor) {
        graphics.setFont(FONTS[font]);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(text, x, y, anchor);
    }
}
