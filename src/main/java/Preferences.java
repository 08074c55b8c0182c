/** Title and text of the share screen that state 2 shows. */
public final class Preferences {
    public static String key;
    public static String value;

    public static void setKey(String text) {
        key = text;
    }

    public static void setValue(String text) {
        value = text;
    }
}
