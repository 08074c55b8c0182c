import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Platform layer: texts, resources, placeholder art, screen size, keys, app properties and sound.
 * An id is (file << 16) | index, with one namespace per kind. Texts come from /texts.txt
 * (id=text lines), data streams from /data.txt (sections "@id" of tokens: a plain number is an
 * int, a number ending in s a short, in b a byte) and art sizes from /art.txt (one line per image
 * file: file=width height frames originX originY); every image is a blank placeholder and every
 * sound a short placeholder tune.
 */
public final class Platform {
    /** Music states: 0 on, 3 off. */
    private static int musicState;
    private static int musicTrack;
    private static Player player;
    private static Hashtable texts;
    private static Hashtable streams;
    private static Hashtable art;
    /** Command ids published for the left and right soft keys; -1 = none. */
    public static int[] softKeys = {-1, -1};
    /** Raw key codes of the left and right soft keys. */
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /** Soft-key captions are the texts SOFT_KEY_TEXT + command id. */
    public static final int SOFT_KEY_TEXT = 983040;
    private static final String[][] TRACKS = {{"1"}, {"2"}, {"3"}};

    private static Hashtable readTable(String name) {
        Hashtable table = new Hashtable();
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            return table;
        }
        try {
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            String section = null;
            int c;
            do {
                c = reader.read();
                if (c != -1 && c != '\n') {
                    if (c != '\r') {
                        line.append((char) c);
                    }
                    continue;
                }
                String text = line.toString();
                line.setLength(0);
                int eq = text.indexOf('=');
                if (text.length() == 0 || text.charAt(0) == '#') {
                    continue;
                } else if (text.charAt(0) == '@') {
                    section = text.substring(1).trim();
                    table.put(section, "");
                } else if (section != null) {
                    table.put(section, table.get(section) + " " + text);
                } else if (eq > 0) {
                    table.put(new Integer(Integer.parseInt(text.substring(0, eq).trim())), text.substring(eq + 1));
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
        }
        return table;
    }

    public static String getText(int id) {
        if (texts == null) {
            texts = readTable("/texts.txt");
        }
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Replaces %k by args[k]; %% gives %, a missing argument gives "". */
    public static String format(String text, String[] args) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 1 < text.length()) {
                char d = text.charAt(++i);
                if (d >= '0' && d <= '9') {
                    int k = d - '0';
                    if (args != null && k < args.length && args[k] != null) {
                        out.append(args[k]);
                    }
                    continue;
                }
                c = d;
            }
            out.append(c);
        }
        return out.toString();
    }

    public static int getWidth() {
        return GameState.instance().getWidth();
    }

    public static int getHeight() {
        return GameState.instance().getHeight();
    }

    /** Height of the soft-key bar. */
    public static int getFontHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    private static byte[] readStream(int id) {
        if (streams == null) {
            streams = readTable("/data.txt");
        }
        String tokens = (String) streams.get("" + id);
        if (tokens == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int start = -1;
        try {
            for (int i = 0; i <= tokens.length(); i++) {
                char c = i < tokens.length() ? tokens.charAt(i) : ' ';
                if (c > ' ' && start == -1) {
                    start = i;
                } else if (c <= ' ' && start != -1) {
                    String token = tokens.substring(start, i);
                    char last = token.charAt(token.length() - 1);
                    if (last == 's') {
                        out.writeShort(Integer.parseInt(token.substring(0, token.length() - 1)));
                    } else if (last == 'b') {
                        out.writeByte(Integer.parseInt(token.substring(0, token.length() - 1)));
                    } else {
                        out.writeInt(Integer.parseInt(token));
                    }
                    start = -1;
                }
            }
        } catch (IOException e) {
        }
        return bytes.toByteArray();
    }

    public static byte[] loadBytes(int id) {
        byte[] data = readStream(id);
        return data == null ? new byte[0] : data;
    }

    public static DataInputStream open(int id) throws IOException {
        byte[] data = readStream(id);
        if (data == null) {
            throw new IOException("no resource " + id);
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    public static DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(loadBytes(id)));
    }

    /** The art line of an image file: {width, height, frames, originX, originY}, or null. */
    public static int[] getArt(int id) {
        if (art == null) {
            art = readTable("/art.txt");
        }
        String line = (String) art.get(new Integer(id >> 16));
        return line == null ? null : parseInts(line);
    }

    private static int[] parseInts(String text) {
        int[] values = new int[5];
        int n = 0;
        int start = -1;
        for (int i = 0; i <= text.length() && n < values.length; i++) {
            char c = i < text.length() ? text.charAt(i) : ' ';
            if (c > ' ' && start == -1) {
                start = i;
            } else if (c <= ' ' && start != -1) {
                values[n++] = Integer.parseInt(text.substring(start, i));
                start = -1;
            }
        }
        return values;
    }

    /** A blank placeholder: a flat rectangle in a colour taken from the id, with a darker edge. */
    public static Image createPlaceholder(int id, int width, int height) {
        Image image = Image.createImage(Math.max(width, 1), Math.max(height, 1));
        Graphics g = image.getGraphics();
        int colour = 0x404040 + (id * 0x2F1D37 & 0x7F7F7F);
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor((colour >> 1) & 0x7F7F7F);
        g.drawRect(0, 0, width - 1, height - 1);
        return image;
    }

    public static Image loadImage(int id) {
        int[] size = getArt(id);
        return size == null ? createPlaceholder(id, 16, 16) : createPlaceholder(id, size[0], size[1]);
    }

    /** Key codes to keypad codes: 50 up, 56 down, 52 left, 54 right, 53 fire; others unchanged. */
    public static int getKeyCode(int key) {
        if (key >= 0 || key == SOFT_LEFT || key == SOFT_RIGHT) {
            return key;
        }
        int action;
        try {
            action = GameState.instance().getGameAction(key);
        } catch (IllegalArgumentException e) {
            return key;
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.DOWN:
                return 56;
            case Canvas.LEFT:
                return 52;
            case Canvas.RIGHT:
                return 54;
            case Canvas.FIRE:
                return 53;
            default:
                return key;
        }
    }

    /** The command bound to a soft key, the character that a key types into a text field, or null. */
    public static Object getKeyBinding(int key, int n) {
        if (key == SOFT_LEFT || key == SOFT_RIGHT) {
            return new Integer(softKeys[key == SOFT_LEFT ? 0 : 1]);
        }
        return key >= 32 && key <= 0xFFFF ? new Character((char) key) : null;
    }

    /** Role of a command id: 0 select, 2 back, 3 cancel, -1 other. */
    public static int getPointerType(int command) {
        switch (command) {
            case 0:
            case 3:
            case 4:
                return 0;
            case 5:
            case 13:
                return 2;
            case 7:
                return 3;
            default:
                return -1;
        }
    }

    /** Publishes the command of a soft key (side 0 left, 1 right). */
    public static void drawSoftKey(int id, int side) {
        softKeys[side] = id;
    }

    public static String getPrefString(int key) {
        return DCBlack.instance == null ? null : DCBlack.instance.getAppProperty("Pref-" + key);
    }

    /** The music tracks; row [i][0] is the label. */
    public static String[][] getMusicTracks() {
        return TRACKS;
    }

    /** A screen of the module opens or is redrawn: its clock restarts and it publishes its soft keys anew. */
    public static void resetTimer() {
        softKeys[0] = softKeys[1] = -1;
        GameState.instance().resetTimer();
    }

    /** Registers a loading image; nothing to do with placeholder art. */
    public static void draw(int step, int textId, Image image, int flags) {
    }

    public static int getMusicState() {
        return musicState;
    }

    public static void setMusicState(int state) {
        musicState = state;
    }

    public static void applySoundMode(int state) {
        if (state != 0) {
            stopMusic();
        }
    }

    public static void setMusic(int track) {
        musicTrack = track;
    }

    public static int getMusic() {
        return musicTrack;
    }

    /** Plays the placeholder tune of a sound id when sound is on; fails quietly without sound. */
    public static void playSound(int id, int loops) {
        if (musicState != 0) {
            return;
        }
        stopMusic();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(placeholderTune(id)), "audio/midi");
            if (player != null) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Throwable e) {
            player = null;
        }
    }

    /** A standard MIDI file of four quarter notes whose pitches are taken from the id. */
    private static byte[] placeholderTune(int id) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int[] steps = {0, 4, 7, 12};
        for (int i = 0; i < steps.length; i++) {
            int note = 60 + (id + (id >> 16)) % 12 + steps[i];
            track.write(new byte[] {0, (byte) 0x90, (byte) note, 100, 0x60, (byte) 0x80, (byte) note, 64});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    public static void stopMusic() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }

    public static boolean isPlaying() {
        return player != null;
    }

    public static void vibrate() {
        if (DCBlack.instance != null) {
            Display.getDisplay(DCBlack.instance).vibrate(100);
        }
    }

    /** Host notification; this host takes none. */
    public static void sendEvent(int type, int value) {
    }
}
