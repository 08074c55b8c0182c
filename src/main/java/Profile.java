/** The online account name: null when never asked, "" when the player chose none. */
public final class Profile {
    public static String playerName;
}
