import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture with one frame list per row state (0 normal, 1 focused, 2 disabled). Frames
 * are described by loadFrames as {file, first index, width, height, count, originX, originY} and
 * drawn as blank placeholders. paint puts the origin at (x + offsetX, y + offsetY).
 */
public final class Sprite {
    /** Placement offset set by load. */
    public int offsetX;
    public int offsetY;
    private Image[][] frames;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private int frame;
    private int time;
    private boolean loop;
    private static final int FRAME_MS = 150;

    public Sprite(short[] frames, boolean loop) {
        this(new short[][] {frames}, loop);
    }

    public Sprite(short[][] perState, boolean loop) {
        this.loop = loop;
        frames = new Image[perState.length][];
        for (int state = 0; state < perState.length; state++) {
            short[] desc = perState[state];
            if (desc == null) {
                continue;
            }
            for (int other = 0; other < state; other++) {
                if (perState[other] == desc) {
                    frames[state] = frames[other];
                }
            }
            if (frames[state] == null) {
                frames[state] = new Image[desc[4]];
                for (int i = 0; i < desc[4]; i++) {
                    frames[state][i] = Platform.createPlaceholder((desc[0] << 16) + desc[1] + i, desc[2], desc[3]);
                }
            }
            width = desc[2];
            height = desc[3];
            originX = desc[5];
            originY = desc[6];
        }
    }

    /** The frame descriptor of an image id; null for -1, 0 or an id without art. */
    public static short[] loadFrames(int id) {
        int[] art;
        if (id == -1 || id == 0 || (art = Platform.getArt(id)) == null) {
            return null;
        }
        return new short[] {(short) (id >> 16), (short) (id & 0xFFFF), (short) art[0], (short) art[1],
                            (short) Math.max(1, art[2]), (short) art[3], (short) art[4]};
    }

    /** Sets offsetX and offsetY from record rec of an offset table, as Achievements.loadOffsets reads it. */
    public void load(byte[] data, int rec) {
        int pos = (data[rec << 1] << 8) | (data[(rec << 1) + 1] & 0xFF);
        if (data[pos++] == 0) {
            offsetX = (short) ((data[pos++] << 8) | (data[pos++] & 0xFF));
            offsetY = (short) ((data[pos++] << 8) | (data[pos] & 0xFF));
        }
    }

    public void paint(Graphics g, int x, int y) {
        paintState(g, x, y, 0);
    }

    /** Draws the current frame of a row state; a state without frames draws nothing. */
    void paintState(Graphics g, int x, int y, int state) {
        Image[] list = frames[Math.min(state, frames.length - 1)];
        if (list != null) {
            g.drawImage(list[Math.min(frame, list.length - 1)], x + offsetX - originX, y + offsetY - originY,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setFrame(int n) {
        frame = Math.max(0, n);
    }

    public void update(int ms) {
        if (loop && frames[0] != null) {
            time += ms;
            frame = time / FRAME_MS % frames[0].length;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }
}
