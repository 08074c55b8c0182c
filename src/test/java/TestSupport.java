import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs lcdui, an in-memory RecordStore and MIDlets outside the emulator (a 240x320 device), and
 * starts the program the way DCBlack.startApp does, with every feature on, driving its loop by
 * hand through GameState.frame.
 */
public final class TestSupport {
    private static boolean ready;

    public static synchronized void init() {
        if (ready) {
            return;
        }
        ready = true;
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent displayComponent = new NoUiDisplayComponent();
            final InputMethod inputMethod = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                Object midlet = MIDletBridge.getCurrentMIDlet();
                return (midlet != null ? midlet.getClass() : TestSupport.class).getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320"})),
                          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                          J2SEDevice.class);
        DCBlack.instance = new DCBlack();
    }

    /** A first start with every feature on: the program loaded and its menu strip on screen. */
    public static void start() {
        init();
        DCBlack.extendedMode = true;
        DCBlack.helpEnabled = true;
        DCBlack.extraEnabled = true;
        DCBlack.linkEnabled = true;
        DCBlack.handleState(4);
        Platform.setMusicState(3);
        frames(40);
    }

    /** Starts the program again on what it stored. */
    public static void restart() {
        DCBlack.begin();
        GameState.instance().startLoading();
        frames(40);
    }

    /** Runs n frames of the main loop, 40 ms each. */
    public static void frames(int n) {
        for (int i = 0; i < n; i++) {
            GameState.instance().frame(40);
        }
    }

    /** Presses a key (-1 up, -2 down, -3 left, -4 right, -5 fire, or a character). */
    public static void press(int key) {
        GameState.instance().keyPressed(key);
        frames(3);
    }

    /** Presses and releases the left (0) or right (1) soft key. */
    public static void soft(int side) {
        GameState.instance().keyReleased(side == 0 ? -6 : -7);
        frames(3);
    }

    public static void type(String text) {
        for (int i = 0; i < text.length(); i++) {
            press(text.charAt(i));
        }
    }

    /** A private field of an object (or of a class when target is a Class). */
    public static Object field(Object target, String name) {
        try {
            Class type = target instanceof Class ? (Class) target : target.getClass();
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target instanceof Class ? null : target);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int screenId() {
        return DCBlack.sc.screenId;
    }

    /** The screen on top of Game's own screen stack. */
    public static int gameState() {
        int[] stack = (int[]) field(DCBlack.game, "stateStack");
        return stack[((Integer) field(DCBlack.game, "stackDepth")).intValue() - 1];
    }

    /** One of ScreenController's menu screens. */
    public static Menu screen(int id) {
        return ((Menu[]) field(DCBlack.sc, "screens"))[id];
    }

    /** On the menu strip, moves to the entry with the menu code and picks it. */
    public static void choose(int code) {
        byte[] codes = (byte[]) field(ScreenController.class, "menuCodes");
        while (codes[((Integer) field(DCBlack.sc, "cursorPos")).intValue()] != code) {
            press(-2);
        }
        press(-5);
    }
}
