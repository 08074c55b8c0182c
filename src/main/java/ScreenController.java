/*
 * Runs the menu side of the game. A staged loader fills the sprite caches and builds every menu
 * screen, and then a per-frame update, a key handler and a painter drive whichever screen is
 * active. Screens live in a 108-slot array indexed by screen id. Ids below 1000 are list screens,
 * 1000 runs the start-up status check and 1001 is the scrolling main-menu strip. Navigation is
 * always queued in nextScreenId and applied at the start of the next update. Requested game states
 * leave through update's return value for a single frame. Each sprite slot carries a small state
 * code, so releasing the caches drops only what the load step added.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen controller: builds the menu screens, loads the menu sprites,
 * dispatches input and paints the screen transitions.
 */
public final class ScreenController {
    /**
     * Id of the active screen, or -1 for none. Values below 1000 index screens and go through
     * handleCommand. 1000 and 1001 are driven by updateCurrent, and paint chooses its layout from
     * this range.
     */
    public int screenId = -1;
    /**
     * Screen queued for the next update, or -1 when nothing is queued. While it is set, handleKey
     * ignores input and paint draws nothing, so a queued switch always completes before the next
     * frame is shown.
     */
    public int nextScreenId = -1;
    /** Screen to return to after the hint screen (99) closes. */
    public int lastScreenId;
    /**
     * Set when a screen is left through command 5 or 15. switchScreen then skips reset() on the
     * screen being entered, so that screen keeps its earlier selection; a fresh command clears the
     * flag again.
     */
    private boolean redrawPending;
    /** Backdrop sprites. */
    private Sprite[] sprites;
    /**
     * Shared sprite cache with 144 slots, indexed like spriteIds and spriteState. Step 0 of
     * advanceLoad also hands it to the progress object, and step 2 hands it to the party, so those
     * objects read the same slots.
     */
    public static Sprite[] cachedSprites;
    /**
     * Load state of each slot: 0 is unused, 1 is marked to load, 4 is marked to keep, and 2 and 5
     * are the loaded forms of 1 and 4. releaseCaches clears only state 2, so sprites marked
     * through markSpriteLoaded stay cached across a release.
     */
    private byte[] spriteState;
    /**
     * Point targets indexed by party depth 0..4. buildPartyStatusScreen uses this table when the
     * party has members outside mode 1 and soloThresholds otherwise; it only reads them while
     * depth is below 5, which keeps the index in range.
     */
    public static int[] partyThresholds = {0, 28500, 48000, 60000, 120000};
    public static int[] soloThresholds = {0, 2700, 4500, 5600, 11100};
    private String[] menuLabels;
    /**
     * Main-menu entry codes in display order, rebuilt by initMenuItems. cursorPos indexes this
     * array, each code picks a branch in onMenuChosen, and menuLabels is indexed by the code
     * rather than by the position.
     */
    private static byte[] menuCodes;
    private int cursorPos;
    /**
     * Resting offset of the main strip, equal to twice the item row height. scrollPos equal to
     * this value keeps the strip pushed fully below its place, and 0 shows it in place.
     */
    private static int maxScroll;
    /**
     * State requested for the caller. update copies it into state and then zeroes it, so a request
     * is reported for exactly one frame.
     */
    private int nextState = 0;
    private int state = 0;
    private Menu[] screens;
    /**
     * Shrink applied to the screen box while it grows into view. tickSlide derives it from
     * slideTime, and paintSliding and paintSlideTransition subtract it from the box size.
     */
    private int slideOffset;
    private boolean sliding;
    /**
     * Horizontal slide between track group screens: +1 or -1 while sliding and 0 when idle.
     * slideDistance counts down to 0 as the new screen moves in, and slideFromScreen is the screen
     * that moves out.
     */
    private int slideDirection;
    private int slideDistance;
    private int slideFromScreen;
    private static Image backdrop;
    /** Content area dimensions for menu screens. */
    public static int contentWidth;
    public static int contentHeight;
    /**
     * listHeight and listPadding are derived from the progress span once loading ends. listPadding
     * sets the thickness of the header bands drawn by paintHeader.
     */
    private int listHeight;
    public String[] options;
    public String[] optionValues;
    private boolean smallFont;
    /**
     * Up to three text arguments handed to the caller along with a requested state, for example
     * the typed name or the chosen option value.
     */
    public String[] textArgs = new String[3];
    /** Row of the current stage in each of the track groups. */
    private int[] selectedRows;
    private int[] spriteIds;
    private static byte[] spriteData;
    private Menu[] itemScreens;
    private Menu overlay;
    private boolean overlayVisible;
    private int overlayTimeLeft;
    private static Image iconImage;
    public static String playerName;
    private int returnScreenId;
    /**
     * Makes sure the day streak is counted at most once per controller instance, on the first
     * arrival at the main strip with party members present.
     */
    private boolean streakCounted;
    private boolean resultsBuilt;
    /**
     * Action chosen by updateStatus for its message screen: 5 or 6 lead to command 102 handling,
     * 25 marks a pending dialog, and -1 means none.
     */
    private int pendingAction;
    private int slideTime;
    private boolean pendingBack;
    private static boolean menuRequested;
    private int listPadding;
    /**
     * Set at construction and by advanceLoad when nothing is queued at the end of loading.
     */
    public boolean resetOnLoad = true;
    private int scrollPos;
    public static boolean pendingTutorial;
    public static boolean introPending = true;
    public static MenuListener titleLoader;
    public static MenuListener menuListener;
    /**
     * Shared between instances. It lets paintHeader draw the centered box once per grow animation
     * and re-arms when the offset returns to 0.
     */
    private static boolean centerBoxPending = true;

    /**
     * Content area sizes are derived from the display minus fixed borders and twice the margin.
     * For example, a 240x320 display with a font height of 16 and a margin of 6 gives a width of
     * 240-28-12=200 and a height of 320-16-56-12=236.
     */
    public ScreenController() {
        contentWidth = Platform.getWidth() - 28 - (GameBase.getMargin() << 1);
        contentHeight = Platform.getHeight() - Platform.getFontHeight() - 56 - (GameBase.getMargin() << 1);
    }

    /**
     * Marks the sprite slots the menus need before the load steps run. Both mark methods change a
     * slot only while it is still 0, so anything marked earlier, including by the collectRegions
     * call, keeps its state. Slots 131, 138 and 142 become state 4, so releaseCaches keeps them.
     */
    private void loadSpriteTable() {
        Achievements.collectRegions(this);

        markSpriteUsed(3);
        markSpriteUsed(124);
        markSpriteUsed(118);
        markSpriteUsed(119);
        markSpriteUsed(120);
        markSpriteUsed(121);
        markSpriteUsed(127);
        markSpriteUsed(128);
        markSpriteUsed(125);
        markSpriteUsed(126);
        markSpriteUsed(133);
        markSpriteUsed(132);
        markSpriteUsed(141);
        markSpriteLoaded(131);
        markSpriteUsed(140);
        markSpriteUsed(137);
        markSpriteUsed(136);
        markSpriteLoaded(138);
        markSpriteUsed(134);
        markSpriteUsed(130);
        markSpriteUsed(129);
        markSpriteUsed(135);
        markSpriteUsed(139);
        markSpriteLoaded(142);
        markSpriteUsed(143);
    }

    /** Checks pending party sync and messages, then opens the main menu. */
    private void updateStatus() {
        // Picks at most one message for screen 100, in priority order. The first is a pending
        // party sync, checked once per run while the intro flag is still set. The second is a
        // queued message. The third is a random one-in-two prompt when the party has no members.
        // If none applies, control goes directly to the main strip.
        String msg = null;
        pendingAction = -1;

        if (DCBlack.extendedMode && DCBlack.mode != 1) {
            if (introPending && !DCBlack.party.handled) {
                if (DCBlack.party.hasPendingSync(true)) {
                    msg = Platform.getText(65554);
                    Platform.getText(19);
                    pendingAction = 5;
                } else {
                    DCBlack.party.setActive(false);
                }
                // The party check runs only once: handled is set whatever the outcome, and the
                // intro flag is cleared for every extended-mode run except mode 1.
                DCBlack.party.handled = true;
            }
            introPending = false;
        }

        if (msg == null && DCBlack.hasMessage) {
            DCBlack.hasMessage = false;
            msg = DCBlack.pendingMessage;
            if (DCBlack.pendingDialog != null) {
                pendingAction = 25;
            }
        }

        if (DCBlack.extendedMode && msg == null && DCBlack.progress.isEnabled()
                && DCBlack.mode != 1 && !DCBlack.party.hasMembers() && GameBase.nextRandom() % 2 == 0) {
            msg = Platform.getText(196636);
            Platform.getText(4);
            pendingAction = 6;
        }

        if (msg != null) {
            // Pending actions 5 and 6 give screen 100 left command 102, which handleCommand turns
            // into state 5 or 6. Otherwise the left command is 1, which returns to the strip. The
            // right command is 5 in both cases.
            screens[100] = createMenuScreen(-1, -1, null, pendingAction == 5 || pendingAction == 6 ? 102 : 1, 5);
            screens[100].addItem(0, 1, msg, null, 0);
            nextScreenId = 100;
            // The strip that follows opens on its first entry, as after a plain start.
            for (cursorPos = 0; menuCodes[cursorPos] != 0; cursorPos++) {
            }
            return;
        }
        // No message to show, so the strip opens on the entry with code 0, found by value because
        // its index depends on whether the link entry comes first.
        selectItem(0, false);
    }

    /**
     * Rebuilds the menu screens. If which is -1, rebuilds all;
     * otherwise only the section indicated by which.
     */
    public final void rebuildScreens(int which) {
        // A new array is allocated on every call, so after a partial rebuild only the requested
        // section and the shared screens below exist. For example, rebuildScreens(5) leaves screen
        // 78 but no screen 75.
        screens = new Menu[108];
        if (which == -1 || which == 2) buildTrackRows();
        if (which == -1 || which == 4) buildRewardScreens();
        if (which == -1 || which == 3) buildPartyMenu();
        if (which == -1 || which == 6) buildOptionsScreen();
        if (which == -1 || which == 5) buildSettingsScreen();
        if (which == -1 || which == 7) buildHelpScreen();
        // The first-run screens are rebuilt only while progress is disabled; the screens[36] null
        // check always holds on a fresh array.
        if (!DCBlack.progress.isEnabled() && screens[36] == null) {
            buildFirstRunScreens();
        }

        // Screens 46, 65, 99 and the extended-mode ones are rebuilt for every section, because any
        // flow can reach them.
        screens[46] = createMenuScreen(45, 46, null, 2, 7);

        if (DCBlack.extendedMode && (!DCBlack.party.hasMembers() || DCBlack.mode == 1)) {
            screens[40] = createMenuScreen(65561, 65562, null, 2, 7);
            screens[41] = createMenuScreen(65561, 65563, null, 2, 7);
        }

        screens[65] = createMenuScreen(196628, -1, null, 1, 0);
        if (DCBlack.extendedMode && pendingTutorial) {
            screens[76] = createMenuScreen(131089, 131090, null, 2, 7);
            screens[77] = newScreen(0, 2, 131092);
            screens[77].setField(0, 0, "", Platform.getText(196617), null, 20, 0);
            screens[77].addItem(1, 0, Platform.getText(196616), null, 504);
            screens[77].setCommand(1, 0);
            screens[77].setCommand(5, 1);
            screens[77].setSize(contentWidth, contentHeight);
        }

        if (DCBlack.extendedMode) {
            screens[19] = createMenuScreen(131088, 65553, null, 2, 7);
            screens[20] = createMenuScreen(196632, 65552, null, 2, 7);

            screens[100] = createMenuScreen(196667, 196668, null, 1, 0);
            screens[101] = createMenuScreen(131088, 196670, null, 1, 5);
            screens[102] = createMenuScreen(196639, 196672, null, 2, 7);
            screens[103] = createMenuScreen(196639, 58, null, 1, 0);
        }

        // Hint screen 99. Its left command 15 returns to lastScreenId through handleCommand, and
        // its right slot gets command -1. resetScreens builds the same screen.
        screens[99] = new Menu();
        screens[99].configure(1, 1, 3);
        screens[99].addItem(0, 1, Platform.getText(54), null, 0);
        screens[99].setSize(contentWidth, contentHeight);
        screens[99].setCommand(15, 0);
        screens[99].setCommand(-1, 1);
        screens[99].setListener(menuListener);

        // Screen 70 gets left command 20, which opens the stored preference string, only when that
        // string exists and is not "nolink". Otherwise the screen gets no left command.
        if (DCBlack.linkEnabled) {
            String url = Platform.getPrefString(10);
            if (url != null && !url.equals("nolink")) {
                screens[70] = createMenuScreen(28, 29, null, 20, 5);
                return;
            }
            screens[70] = createMenuScreen(28, 42, null, 0, 5);
        }
    }

    /** Builds the first-run screens (36, 16) and, in extended mode, the name entry screens. */
    private void buildFirstRunScreens() {
        screens[36] = createMenuScreen(65559, 65560, null, 1, 5);
        // The two choices carry action values 501 and 500. handleCommand copies them into
        // progress.generation and progress.variant each time they change, and command 10 confirms
        // the screen.
        screens[16] = newScreen(0, 3, 99);
        screens[16].addChoice(0, Platform.getText(103), null,
        new String[] {
            Platform.getText(104), Platform.getText(105)
        }, null, 501);
        String[] patternOptions = {
            Platform.getText(101), Platform.getText(102)
        };
        // The shift binds after the subtraction, so this is half of the area above the font line.
        // For example, (320-16)>>1 = 152, the same height that buildTrackRows uses.
        int contentH = Platform.getHeight() - Platform.getFontHeight() >> 1;
        screens[16].addChoice(1, Platform.getText(100), null, patternOptions, null, 500);
        screens[16].setSize(contentWidth, contentH);
        screens[16].setCommand(4, 0);
        screens[16].setCommand(10, 1);

        if (DCBlack.extendedMode) {
            // Name entry 90 is used when no pending name exists. handleKey accepts its text once
            // it has at least 3 characters, and command 5 goes back to screen 16.
            screens[90] = newScreen(0, 1, 131105);
            screens[90].setField(0, 0, null, Platform.getText(131091), null, 12, 0);
            screens[90].setSize(contentWidth, contentHeight);
            screens[90].setCommand(3, 0);
            screens[90].setCommand(5, 1);

            screens[80] = newScreen(0, 2, 131097);
            screens[80].addItem(0, 0, Platform.getText(131098), null, 16);
            screens[80].addItem(1, 0, Platform.getText(131099), null, 83);
            screens[80].setSize(contentWidth, contentHeight);
            screens[80].setCommand(0, 0);
            screens[80].setCommand(5, 1);

            // Screen 83 is reached from screen 80, and choosing item 509 hands both field texts
            // out as textArgs[0] and [1] with state 7. Its height leaves room for two font rows
            // plus padding.
            screens[83] = new Menu();
            screens[83].configure(0, 3, 0);
            screens[83].setTitle(Platform.getText(196608), null, 1);
            screens[83].setField(0, 0, "", Platform.getText(131091), null, 12, 0);
            screens[83].setField(1, 3, "", Platform.getText(196609), null, 4, 0);
            screens[83].addItem(2, 0, Platform.getText(196608), null, 509);
            screens[83].setCommand(0, 0);
            screens[83].setCommand(5, 1);
            screens[83].setSize(contentWidth, Platform.getHeight() - (Platform.getFontHeight() + 4) * 2);
            screens[83].layout();
        }
    }

    /** Builds the help screen (index 17). */
    private void buildHelpScreen() {
        Menu helpScreen = new Menu();
        helpScreen.configure(1, 3, 0);
        helpScreen.setTitle(Platform.getText(111), null, 1);
        String text;
        // Format argument 0 is either a line break with an extra text or an empty string, so the
        // same template serves both link settings.
        if (DCBlack.linkEnabled) {
            text = Platform.format(Platform.getText(112), new String[] {
                        "\\n" + Platform.getText(262151)
                    });
        } else {
            text = Platform.format(Platform.getText(112), new String[] {
                        ""
                    });
        }
        helpScreen.addItem(0, 1, text, null, 0);

        // The icon stays in a static field and is reused across rebuilds; releaseCaches clears it.
        if (iconImage == null) {
            iconImage = Platform.loadImage(589829);
        }
        helpScreen.addItem(1, 1, null, new Image[] {
                    iconImage
                }, 0);
        helpScreen.addItem(2, 1, Platform.getText(65536), null, 0);
        helpScreen.setListener(menuListener);
        helpScreen.setCommand(5, 1);
        helpScreen.setSize(contentWidth, contentHeight);
        screens[17] = helpScreen;
    }

    /** Builds the screen at index 78 and its sub-screens 37 and 79. */
    private void buildSettingsScreen() {
        // Row 4 holds the sound choice and rows 7 and 8 open sub-screens 79 and 37. Row 9 and
        // onward come from addExtra, whose events reach handleExtra in handleCommand case 78.
        Menu settingsScreen = newScreen(0, 20, 43);
        addSoundToggle(settingsScreen);

        // The track row and screen 79 exist only when there is more than one music track. Each
        // track row carries action 101, and choosing any row applies the selected index.
        if (Platform.getMusicTracks().length > 1) {
            settingsScreen.addSpriteItem(7, 0, Platform.getText(50), cachedSprites[136], 79);
        }
        settingsScreen.addSpriteItem(8, 0, Platform.getText(51), cachedSprites[142], 37);
        if (DCBlack.extendedMode) {
            // Screen 37's left command 2 clears the overlay and requests state 4; its right
            // command 7 returns to screen 78.
            screens[37] = createMenuScreen(24, 52, null, 2, 7);
        } else {
            screens[37] = createMenuScreen(24, 53, null, 2, 7);
        }

        GameBase.instance().addExtra(settingsScreen, 9);
        settingsScreen.setSize(contentWidth, contentHeight);
        settingsScreen.setCommand(0, 0);
        settingsScreen.setCommand(5, 1);
        screens[78] = settingsScreen;
        if (Platform.getMusicTracks().length > 1) {
            String[][] tracks = Platform.getMusicTracks();
            screens[79] = newScreen(0, tracks.length, 50);
            screens[79].setCommand(0, 0);
            screens[79].setCommand(5, 1);
            for (int row = 0; row < tracks.length; row ++) {
                screens[79].addItem(row, 0, tracks[row][0], null, 101);
            }
            screens[79].setSize(contentWidth, contentHeight);
        }
    }

    /** Options screen (index 75). */
    private void buildOptionsScreen() {
        screens[75] = newScreen(0, 13, 65565);

        // Pairs of (title, description) text ids for the optional rows.
        int[] textIds = new int[] {
            262162, 262161,
            327681, 327680,
            327683, 327682,
            327685, 327684,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2,
            -2
        };

        // Rows 0..3 are added only when their description text is not empty, so the options list
        // can have gaps. Each row opens screen 26+r.
        for (int row = 0; row < 4; row ++) {
            addOptionalRow(row, textIds[row << 1], textIds[(row << 1) | 1]);
        }

        screens[75].addSpriteItem(10, 0, Platform.getText(65566), cachedSprites[137], 23);

        // Screens 23..25 all return to 75 on command 5. Row 11 and screen 24 need both
        // extraEnabled and extended mode.
        if (DCBlack.extendedMode) {
            screens[23] = createMenuScreen(65566, 65567, null, 0, 5);
        } else {
            screens[23] = createMenuScreen(65566, 131072, null, 0, 5);
        }
        if (DCBlack.extraEnabled && DCBlack.extendedMode) {
            screens[75].addSpriteItem(11, 0, Platform.getText(131073), cachedSprites[137], 24);
            screens[24] = createMenuScreen(131073, 131074, null, 0, 5);
        }
        if (DCBlack.extendedMode) {
            screens[75].addSpriteItem(12, 0, Platform.getText(131075), cachedSprites[137], 25);
            screens[25] = createMenuScreen(131075, 131076, null, 0, 5);
        }
        screens[75].setSize(contentWidth, contentHeight);
        screens[75].setCommand(0, 0);
        screens[75].setCommand(5, 1);
    }

    /** Builds the party menu (index 68) and its sub-screens. */
    private void buildPartyMenu() {
        // Party menu rows sit at fixed indices 0..6, and a row whose condition fails stays empty.
        // The action values are either screen ids or codes from 500 upward, which handleCommand
        // case 68 tells apart.
        screens[68] = newScreen(0, 8, 131078);

        if (DCBlack.extendedMode) {
            if (DCBlack.extraEnabled && DCBlack.mode != 1 && DCBlack.party.hasMembers()) {
                screens[68].addItem(0, 0, Platform.getText(65538), null, 502);
            }

            if (DCBlack.mode == 1) {
                // True when the name is null or non-empty, so only an empty name hides the row.
                if (Profile.playerName != null && Profile.playerName.length() > 0 || Profile.playerName == null) {
                    screens[68].addItem(1, 0, Platform.getText(196632), null, 41);
                }
            } else {
                screens[68].addItem(2, 0, Platform.getText(196638), null, 513);
                // These sub-screens exist only outside mode 1. Command 5 on 97 or 98 leads back to
                // 82, 96 leads back to 97, and 93 leads back to 82, 102 or 97 depending on the
                // phase.
                screens[98] = createMenuScreen(196639, 196654, null, 2, 7);
                screens[94] = createMenuScreen(196639, 196648, null, 1, 0);
                screens[95] = createMenuScreen(196639, 196649, null, 1, 0);
                screens[97] = new Menu();
                screens[97].configure(0, 2, 0);
                screens[97].setTitle(Platform.getText(196639), null, 1);
                screens[97].addItem(0, 0, Platform.getText(196650), null, 93);
                screens[97].addItem(1, 0, Platform.getText(196651), null, 96);
                screens[97].setCommand(0, 0);
                screens[97].setCommand(5, 1);
                screens[97].setSize(contentWidth, contentHeight);
                screens[93] = new Menu();
                screens[93].configure(0, 3, 0);
                screens[93].setTitle(Platform.getText(196639), null, 1);
                screens[93].setField(0, 2, Platform.getPrefString(8), Platform.getText(131117), null, 12,
                                        0);
                screens[93].addItem(1, 0, Platform.getText(131116), null, 510);
                screens[93].setCommand(0, 0);
                screens[93].setCommand(5, 1);
                screens[93].setSize(contentWidth, contentHeight);
                screens[96] = new Menu();
                screens[96].configure(0, 3, 0);
                screens[96].setTitle(Platform.getText(196639), null, 1);
                screens[96].setField(0, 3, "", Platform.getText(196609),
                                        null, 4, 0);
                screens[96].addItem(1, 0, Platform.getText(131116), null, 514);
                screens[96].setCommand(0, 0);
                screens[96].setCommand(5, 1);
                screens[96].setSize(contentWidth, contentHeight);
                screens[68].addItem(4, 0, Platform.getText(65540), null, 504);
                screens[68].addItem(5, 0, Platform.getText(65539), null, 66);
                screens[66] = newScreen(0, 2, 65539);
                screens[66].setField(0, 1, "", Platform.getText(65543), null, 24, 0);
                screens[66].setCommand(1, 0);
                screens[66].setCommand(5, 1);
                screens[66].addItem(1, 0, Platform.getText(65539), null, 503);
                screens[66].setSize(contentWidth, contentHeight);
                screens[38] = createMenuScreen(65545, 65546, null, 2, 7);
                buildChoiceList();
            }
        }

        screens[68].addItem(3, 0, Platform.getText(65541), null, 69);
        buildPartyStatusScreen();

        if (DCBlack.helpEnabled) {
            screens[68].addItem(6, 0, Platform.getText(27), null, 507);
        }
        screens[68].setCommand(0, 0);
        screens[68].setCommand(5, 1);
        screens[68].setSize(contentWidth, contentHeight);
    }

    /** Adds an optional options row if the loc text is non-empty. */
    private void addOptionalRow(int row, int titleId, int descriptionId) {
        // Builds nothing when the description is null or empty. A row 3 description gets extra
        // text appended in extended mode with extras enabled.
        String description = Platform.getText(descriptionId);
        if (description == null || description.length() <= 0) {
            return;
        }
        if (row == 3 && DCBlack.extendedMode && DCBlack.extraEnabled) {
            description += Platform.getText(131077);
        }
        screens[75].addSpriteItem(row, 0, Platform.getText(titleId), cachedSprites[137], 26 + row);
        screens[26 + row] = createMenuScreen(titleId, -1, null, 0, 5);
        screens[26 + row].addItem(0, 1, description, null, 0);
        screens[26 + row].setSize(contentWidth, contentHeight);
    }

    /** Adds the sound on/off choice to the given menu. */
    public static void addSoundToggle(Menu menu) {
        // The choice sits in row 4 with action 102, and case 78 of handleCommand reads it back.
        // Music state 0 selects choice 0 and any other state selects choice 1.
        menu.addSpriteChoice(4, Platform.getText(47), cachedSprites[138],
        new String[] {
            Platform.getText(48), Platform.getText(49)
        }, null, 102);
        menu.setChoice(4, Platform.getMusicState() == 0 ? 0 : 1);
    }

    /** Creates a one-row message screen with an optional formatted text. */
    public static Menu createMenuScreen(int titleId, int textId, String[] params, int leftCommand, int rightCommand) {
        // The text row exists only when textId is not -1. A command value of 0 leaves the slot
        // empty; slot 1 is the right command and slot 0 the left.
        Menu screen = newScreen(1, 1, titleId);
        if (textId != -1) {
            String text = Platform.getText(textId);
            if (params != null) {
                text = Platform.format(text, params);
            }
            screen.addItem(0, 1, text, null, 0);
        }
        screen.setSize(contentWidth, contentHeight);
        screen.setListener(menuListener);
        if (rightCommand != 0) {
            screen.setCommand(rightCommand, 1);
        }
        if (leftCommand != 0) {
            screen.setCommand(leftCommand, 0);
        }
        return screen;
    }

    /** Builds the screen at index 85 and the member screens 48..64 and 86. */
    public final void buildRewardScreens() {
        // Reward screens: 48 always shows member 0, and in extended mode screen 86 lists member 0
        // plus every other member with a non-zero total. Member m opens screen 48+m, which is why
        // the return handler covers 48..64.
        screens[85] = newScreen(0, 5, 131093);
        screens[85].addItem(0, 0, Platform.getText(196633), null, 516);
        screens[48] = buildRewardScreen(0);

        if (DCBlack.extendedMode) {
            screens[85].addItem(1, 0, Platform.getText(131095), null, 86);
            screens[86] = newScreen(0, 2 + DCBlack.party.memberCount, 0);
            screens[86].setTitle(Platform.getText(196611), null, 1);
            screens[86].addItem(0, 0, Platform.getText(196615), null, 48);

            if (DCBlack.party.hasMembers()) {
                // Member 0 already has its own row above, so the loop starts at 1. Members with a
                // zero total get no row and no screen, which leaves gaps in the list.
                for (int member = 1; member < DCBlack.party.memberCount; member ++) {
                    if (DCBlack.party.getMember(member).getTotalCount() > 0) {
                        screens[86].addItem(member, 0, DCBlack.party.getMember(member).label,
                                        null, 48 + member);
                        screens[48 + member] = buildRewardScreen(member);
                    }
                }
            }
            screens[86].setCommand(0, 0);
            screens[86].setCommand(5, 1);
            screens[86].setSize(contentWidth, contentHeight);
        } else {
            screens[85].addItem(1, 0, Platform.getText(196615), null, 48);
        }

        if (DCBlack.extendedMode && DCBlack.mode != 1) {
            screens[85].addItem(2, 0, Platform.getText(196610), null, 511);
        }

        screens[85].setCommand(0, 0);
        screens[85].setCommand(5, 1);
        screens[85].setSize(contentWidth, contentHeight);
    }

    /** Builds the reward summary screen of the given party member. */
    private static Menu buildRewardScreen(int member) {
        Menu viewScreen = new Menu();
        // Two base rows plus two per owned reward, one for the icon and one for the text. For
        // example, three owned rewards give rowCount 8 and a menu of 9 rows. A rowCount still at 2
        // means nothing is owned.
        int rowCount = 2;

        Enumeration keys;

        if (DCBlack.rewards != null) {
            for (keys = DCBlack.rewards.keys(); keys.hasMoreElements();) {
                Integer rewardId = (Integer) keys.nextElement();
                Vector reward = (Vector) DCBlack.rewards.get(rewardId);
                if (reward != null && DCBlack.party.getMember(member).getCount(rewardId) > 0) {
                    rowCount += 2;
                }
            }
        }

        viewScreen.configure(2, rowCount + 1, 0);

        if (member == 0) {
            viewScreen.setTitle(Platform.getText(196615), null, 1);
            // Only member 0 gets the "nothing owned" text; the screen of another member has no
            // rows when nothing is owned.
            if (rowCount == 2) {
                viewScreen.addItem(0, 1, Platform.getText(196671), null, 0);
            }
        } else {
            viewScreen.setTitle(DCBlack.party.getMemberName(member), null, 1);
        }

        if (DCBlack.rewards != null && rowCount > 2) {
            int row = 0;
            for (keys = DCBlack.rewards.keys(); keys.hasMoreElements();) {
                Integer rewardId = (Integer) keys.nextElement();
                Vector reward = (Vector) DCBlack.rewards.get(rewardId);
                if (reward == null) {
                    continue;
                }
                String name = (String) reward.elementAt(0);
                int iconIndex = ((Integer) reward.elementAt(1)).intValue();
                int owned = DCBlack.party.getMember(member).getCount(rewardId);
                if (owned <= 0) {
                    continue;
                }
                // A reward whose icon is missing uses only its text row, so fewer rows are filled
                // than configured.
                if (DCBlack.rewardIcons[iconIndex] != null) {
                    viewScreen.addItem(row++, 1, "", DCBlack.rewardIcons[iconIndex], 0);
                }
                String text = Platform.format(Platform.getText(131081), new String[] {
                            name, "" + owned
                        });
                viewScreen.addItem(row++, 1, text, null, 0);
            }
        }
        viewScreen.setSize(contentWidth, contentHeight);
        viewScreen.setCommand(5, 1);
        return viewScreen;
    }

    /** Builds the party status screen (index 69) with level pips and progress bar. */
    private void buildPartyStatusScreen() {
        screens[69] = new Menu();
        screens[69].configure(1, 7, 1);
        if (DCBlack.mode != 1) {
            screens[69].setTitle(DCBlack.party.name, null, 1);
        } else {
            screens[69].setTitle(Platform.getText(196624), null, 1);
        }
        int depth = DCBlack.party.depth;

        Image image;
        // Five pips, each one font width plus 2 pixels apart. The first depth pips use the filled
        // glyph and the rest use emptyPip, so depth 3 gives three filled pips and two empty ones.
        image = Image.createImage(
                        (DCBlack.font.getWidth() + 2) * 5,
                        DCBlack.font.getHeight() + 3);

        Graphics graphics = image.getGraphics();
        graphics.setColor(11712334);

        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        int threshold;
        for (int pip = 0, x = DCBlack.font.getOriginX(); pip < 5;
                pip ++, x += DCBlack.font.getWidth() + 2) {
            if (pip < depth) {
                DCBlack.font.paint(graphics, x, 0);
            } else {
                DCBlack.emptyPip.paint(graphics, x, 0);
            }
        }
        screens[69].addItem(2, 1, null, new Image[] {
                    image
                }, 0);

        // The bar and its label appear only below the top depth. This also keeps depth inside the
        // five-entry threshold tables.
        if (depth < 5) {
            screens[69].addItem(3, 1, Platform.getText(196621), null, 0);

            image = Image.createImage(DCBlack.barSprite.getWidth() + 2,
                                              DCBlack.barSprite.getHeight() + 3);
            int width;
            // Points left to spend drive the bar. The painted fill width shrinks as points
            // approach the threshold. For example, barWidth 100, threshold 28500 and 10000 points
            // give 100*18500/28500 = 64 pixels.
            int points = DCBlack.party.getPoints() - DCBlack.party.pointsSpent;
            if (DCBlack.mode != 1 && DCBlack.party.hasMembers()) {
                threshold = partyThresholds[depth];
                width = (DCBlack.barWidth * (threshold - points)) / threshold;
            } else {
                threshold = soloThresholds[depth];
                width = (DCBlack.barWidth * (threshold - points)) / threshold;
            }
            graphics = image.getGraphics();
            graphics.setColor(11712334);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            DCBlack.barSprite.paint(graphics, DCBlack.barSprite.getOriginX(), 0);
            // The clip limits the fill sprite to the computed width, and the frame sprite was
            // already drawn unclipped.
            graphics.setClip(0, 0, width, DCBlack.barSprite.getHeight());

            DCBlack.barFill.paint(graphics, DCBlack.barSprite.getOriginX(), 0);
            screens[69].addItem(4, 1, null, new Image[] {
                        image
                    }, 0);
        }
        if (DCBlack.mode != 1) {
            screens[69].addItem(5, 1,
                                   Platform.format(Platform.getText(196620), new String[] {
                        DCBlack.party.leaderName
                    }), null, 0);

            screens[69].addItem(6, 1, Platform.getText(262152), null, 0);
            screens[69].setCommand(29, 0);
        }
        screens[69].setCommand(5, 1);
        screens[69].setSize(contentWidth, contentHeight);
    }

    /** Builds the choice list (index 67) and its text entry screen (index 89). */
    private void buildChoiceList() {
        // Two fixed rows follow the options: action 89 opens free text entry and 505 requests
        // state 10. Each option row carries its own index, which case 67 uses to read
        // optionValues, so options and optionValues must be parallel arrays.
        int size = 2;
        if (options != null) {
            size = 2 + options.length;
        }
        screens[67] = newScreen(0, size, 65547);
        if (options != null) {
            for (int index = 0; index < options.length; index ++) {
                // The party's own entry is left out.
                if (!options[index].equals(DCBlack.party.name)) {
                    screens[67].addItem(index, 0, options[index], null, index);
                }
            }
        }
        screens[67].addItem(size - 2, 0, Platform.getText(65551), null,
                                             89);
        screens[67].addItem(size - 1, 0, Platform.getText(196619), null, 505);

        screens[67].setCommand(0, 0);
        screens[67].setCommand(5, 1);
        screens[67].setSize(contentWidth, contentHeight);
        screens[89] = newScreen(0, 2, -1);
        screens[89].setTitle(Platform.getText(196616), null, 1);
        screens[89].setField(0, 0, "", Platform.getText(196617), null, 24, 0);
        screens[89].addItem(1, 0, Platform.getText(196616), null, 504);
        screens[89].setCommand(0, 0);
        screens[89].setCommand(5, 1);
        screens[89].setSize(contentWidth, contentHeight);
    }

    /** Builds the five track group screens (11-15) with their stage rows. */
    private void buildTrackRows() {
        // Rows are counted per group from 1, so row 0 of each group screen stays empty. The group
        // value of every named entry must be 0..4 to index rowCounts. Entries with empty names are
        // left out.
        if (selectedRows == null) {
            selectedRows = new int[5];
        }
        int[] rowCounts = new int[5];

        for (int screen = 11; screen < 16; screen ++) {
            screens[screen] = newScreen(0, 15, 0);
            screens[screen].setListener(menuListener);
            screens[screen].setTitle(Achievements.getIdName(screen - 11), null, 1);
        }

        for (int entry = 0; entry < Achievements.getRowCount(); entry ++) {
            String name = DCBlack.progress.getEntryName(entry);
            if (name.length() > 0) {
                int group = DCBlack.progress.getEntryValue(entry);
                rowCounts[group] ++;
                // Entries past the previous index are shown locked with sprite 120 and disabled.
                // Flagged ones get sprite 121. The one in the group's slot gets marker 119, and
                // its row is remembered so a later change can move the marker.
                if (entry > DCBlack.progress.getPrevIndex()) {
                    screens[11 + group].addSpriteItem(rowCounts[group], 0, name,
                            cachedSprites[120], entry);
                    screens[11 + group].setDisabled(rowCounts[group], 1);
                } else {
                    Sprite icon;
                    if (Achievements.isFlagged(entry)) {
                        icon = cachedSprites[121];
                    } else {
                        boolean selected = DCBlack.progress.getSlot(group) == entry;
                        if (selected) {
                            selectedRows[group] = rowCounts[group];
                        }
                        icon = selected ? cachedSprites[119] : null;
                    }
                    screens[11 + group].addSpriteItem(rowCounts[group], 0, name, icon, entry);
                }
            }
        }
        for (int screen = 11; screen < 16; screen ++) {
            int contentH = (Platform.getHeight() - Platform.getFontHeight()) >> 1;
            screens[screen].setSize(contentWidth, contentH);
            screens[screen].setCommand(0, 0);
            screens[screen].setCommand(10, 1);
        }
    }

    /**
     * A titleId of -1 leaves the screen without a title; buildChoiceList uses this for screen 89
     * and then sets its title by hand.
     */
    private static Menu newScreen(int mode, int rows, int titleId) {
        Menu screen = new Menu();
        screen.configure(mode, rows, 0);
        if (titleId != -1) {
            screen.setTitle(Platform.getText(titleId), null, 1);
        }
        return screen;
    }

    /** Returns the number of load steps. */
    public static int getLoadStepCount() {
        // Three fixed steps (0..2), one step per sprite slot (steps 3..146 for slots 0..143), and
        // a final step 147 that builds the screens.
        return 148;
    }

    /**
     * Advances sprite loading one step. Called by the load screen each frame.
     * Returns the next step.
     */
    public final int advanceLoad(int step) {
        // Each call does one chunk of work and returns the step to run next. The caller stops
        // after the final step, which returns 148. A skip run inside the sprite branch can return
        // a larger step in one call.
        switch (step) {
        case 0:
            if (cachedSprites == null) {
                cachedSprites = new Sprite[144];
            }
            DCBlack.progress.sprites = cachedSprites;
            DataInputStream input = Platform.openStream(2490377);

            try {
                spriteIds = new int[144];
                spriteState = new byte[144];
                // Slot 0 is never read from the stream and keeps id 0, so the sprite step for slot
                // 0 always skips it.
                for (int i = 1; i < 144; i++) {
                    spriteIds[i] = input.readInt();
                }
                input.close();
            } catch (IOException e) {
            }
            // Clears any slot left in state 3 before this run marks its slots.
            for (int index = 0; index < cachedSprites.length; index++) {
                if (spriteState[index] == 3) {
                    cachedSprites[index] = null;
                    spriteState[index] = 0;
                }
            }
            loadSpriteTable();
            return step + 1;

        case 1:
            spriteData = Platform.loadBytes(2490376);
            // Backdrop sprites come from one shared data block, each placed by its own offset
            // index. Slots 11..24 stay null, and paintBackground skips them.
            sprites = new Sprite[26];
            sprites[0] = new Sprite(Sprite.loadFrames(1703939), false);
            sprites[0].load(spriteData, 0);
            sprites[1] = new Sprite(Sprite.loadFrames(1638404), false);
            sprites[1].load(spriteData, 3);
            sprites[2] = new Sprite(Sprite.loadFrames(-1), false);
            sprites[2].load(spriteData, 10);
            sprites[7] = new Sprite(Sprite.loadFrames(1638403), false);
            sprites[7].load(spriteData, 5);
            sprites[8] = new Sprite(Sprite.loadFrames(1638403), false);
            sprites[8].load(spriteData, 4);
            sprites[9] = new Sprite(Sprite.loadFrames(1114124), false);
            sprites[9].load(spriteData, 7);
            sprites[10] = new Sprite(Sprite.loadFrames(1114124), false);
            sprites[10].load(spriteData, 8);
            return step + 1;

        case 2:
            DCBlack.party.setSprites(cachedSprites);
            sprites[4] = new Sprite(Sprite.loadFrames(1638401), false);
            sprites[4].load(spriteData, 6);
            sprites[25] = new Sprite(Sprite.loadFrames(1572867), false);
            sprites[25].load(spriteData, 9);
            sprites[3] = new Sprite(Sprite.loadFrames(1572865), false);
            sprites[3].load(spriteData, 2);
            sprites[5] = new Sprite(Sprite.loadFrames(1507348), false);
            sprites[5].load(spriteData, 1);
            sprites[6] = new Sprite(Sprite.loadFrames(1507348), false);
            sprites[6].load(spriteData, 11);
            return step + 1;

        default:
            // Final step: derives list metrics from the progress span, rebuilds every screen and
            // the strip items, and queues screen 1000 (the status check) unless a screen is
            // already queued. With party members present, the overlay is shown for 10000 time
            // units.
            if (step >= getLoadStepCount() - 1) {
                listHeight = DCBlack.progress.getSpan() + 20;
                listPadding = (DCBlack.progress.getSpan() >> 1) + 5;
                rebuildScreens(-1);
                initMenuItems();
                if (nextScreenId == -1) {
                    resetOnLoad = true;
                    nextScreenId = 1000;
                }
                cursorPos = 0;
                itemScreens[cursorPos].reset();
                if (DCBlack.party.hasMembers()) {
                    createOverlay();
                    overlayVisible = true;
                    overlayTimeLeft = 10000;
                }
                return step + 1;
            }
            {
                // Step s loads slot s-3.
                int spriteIndex = step - 3;
                // Skip empty sprite slots.
                while ((spriteIds[spriteIndex] == -1) || (spriteIds[spriteIndex] == 0)) {
                    // Empty ids advance the step and clear their slot until a real id is found.
                    // Reaching step 147 returns at once, so the next call runs the final step.
                    step++;
                    cachedSprites[spriteIndex] = null;
                    spriteIndex = step - 3;
                    if (step == getLoadStepCount() - 1) {
                        return step;
                    }
                }
                if (spriteIds[spriteIndex] == -1) {
                    cachedSprites[spriteIndex] = null;

                } else if ((spriteIndex == 119)
                           || (spriteIndex == 133)
                           || (spriteIndex == 132)
                           || (spriteIndex == 141)
                           || (spriteIndex == 131)
                           || (spriteIndex == 140)
                           || (spriteIndex == 137)
                           || (spriteIndex == 136)
                           || (spriteIndex == 138)
                           || (spriteIndex == 134)
                           || (spriteIndex == 130)
                           || (spriteIndex == 129)
                           || (spriteIndex == 135)
                           || (spriteIndex == 142)
                           || (spriteIndex == 143)
                           || (spriteIndex == 139)
                           || (spriteIndex == 119)
                           || (spriteIndex == 120)
                           || (spriteIndex == 121)) {

                    // Only slots marked 1 or 4 are loaded, and an existing sprite is reused. The
                    // same frame list is passed three times, and the flag is set only for slot
                    // 135. The state then moves 1 to 2 or 4 to 5.
                    if ((spriteState[spriteIndex] == 1) || (spriteState[spriteIndex] == 4)) {
                        if (cachedSprites[spriteIndex] == null) {
                            short[] frames = Sprite.loadFrames(spriteIds[spriteIndex]);
                            cachedSprites[spriteIndex] = new Sprite(new short[][] {
                                        frames, frames, frames
                                    }, spriteIndex == 135);
                        }
                        spriteState[spriteIndex] = (spriteState[spriteIndex] == 1) ? (byte) 2 : (byte) 5;
                    }
                } else if ((spriteState[spriteIndex] == 1) || (spriteState[spriteIndex] == 4)) {
                    // Slots 125..128 get the loop flag set; every other ordinary slot is built
                    // without it.
                    boolean loop = (spriteIndex == -1) || (spriteIndex == -1)
                                   || (spriteIndex == 127) || (spriteIndex == 128) || (spriteIndex == 126) || (spriteIndex == 125)
                                   || (spriteIndex == -1) || (spriteIndex == -1) || (spriteIndex == -1);
                    if (cachedSprites[spriteIndex] == null) {
                        cachedSprites[spriteIndex] = new Sprite(Sprite.loadFrames(spriteIds[spriteIndex]), loop);
                    }
                    spriteState[spriteIndex] = (spriteState[spriteIndex] == 1) ? (byte) 2 : (byte) 5;
                }
                return step + 1;
            }
        }
    }

    /** Builds the party overlay shown over the main menu. */
    public final void createOverlay() {
        // Recreates the overlay title from the party name and depth over the full display; without
        // members, the old overlay is left as it was.
        if (DCBlack.party.hasMembers()) {
            overlay = null;
            overlay = new Menu();
            overlay.configure(1, 1, 1);
            overlay.setTitle(Platform.format(Platform.getText(196630), new String[] {
                        DCBlack.party.name,
                        "" + DCBlack.party.depth
                    }), null,
                                 1);
            overlay.setSize(Platform.getWidth(), Platform.getHeight());
        }
    }

    /** Builds the main menu entries and their label screens. */
    public final void initMenuItems() {
        // Entry order: the optional link entry (9) first, then 0, 3, 2, optional 8 and 10, then 5,
        // 4, 6, 7. For example, with only the link enabled this gives 9,0,3,2,5,4,6,7, 8 of the 14
        // slots.
        int count = 0;
        byte[] codes = new byte[14];
        if (DCBlack.linkEnabled) {
            count++;
            codes[0] = 9;
        }
        codes[count++] = 0;
        codes[count++] = 3;
        codes[count++] = 2;
        if (DCBlack.helpEnabled) {
            codes[count++] = 8;
        }
        if (DCBlack.extraEnabled) {
            codes[count++] = 10;
        }
        codes[count++] = 5;
        codes[count++] = 4;
        codes[count++] = 6;
        codes[count++] = 7;

        menuCodes = new byte[count];
        for (int i = 0; i < count; i++) {
            menuCodes[i] = codes[i];
        }

        menuLabels = new String[14];
        menuLabels[0] = Platform.getText(107);
        menuLabels[2] = Platform.getText(108);
        menuLabels[3] = Platform.getText(109);
        menuLabels[4] = Platform.getText(110);
        menuLabels[7] = Platform.getText(111);
        menuLabels[6] = Platform.getText(65565);
        menuLabels[5] = Platform.getText(43);
        if (DCBlack.helpEnabled) {
            menuLabels[8] = Platform.getText(27);
        }
        if (DCBlack.extraEnabled) {
            menuLabels[10] = Platform.getText(32);
        }
        if (DCBlack.linkEnabled) {
            menuLabels[9] = Platform.getText(28);
        }
        // Item width starts at two thirds of the display and is limited so that two arrow sprites
        // fit. For example, a width of 240 with a 20-pixel arrow gives min(160, 200) = 160.
        // Without that sprite it falls back to 15/16 of the width.
        int maxWidth = (Platform.getWidth() / 3) << 1;

        if (cachedSprites[127] != null) {
            maxWidth = Math.min(maxWidth, Platform.getWidth() - (cachedSprites[127].getWidth() << 1));
        } else {
            maxWidth = Platform.getWidth() - (Platform.getWidth() >> 4);
        }

        itemScreens = new Menu[menuCodes.length + 1];
        for (int i = 0; i < menuCodes.length; i++) {
            itemScreens[i] = new Menu();
            itemScreens[i].configure(2, 1, 1);
            itemScreens[i].setTitle(menuLabels[menuCodes[i]], null, 1);
            itemScreens[i].setSize(maxWidth, 100);
        }
        // The strip starts fully pushed down, so it slides into view as paintStrip lowers
        // scrollPos.
        maxScroll = itemScreens[0].rowHeight << 1;
        scrollPos = maxScroll;
    }

    /**
     * Marks a sprite for loading during the load screen.
     */
    public final void markSpriteUsed(int id) {
        // Valid ids are 1..143. Only a slot still in state 0 is changed, so the first marking
        // wins.
        if ((id > 0) && (id < 144) && (spriteState[id] == 0)) {
            spriteState[id] = 1;
        }

    }

    private void markSpriteLoaded(int id) {
        if ((id > 0) && (id < 144) && (spriteState[id] == 0)) {
            spriteState[id] = 4;
        }

    }

    /**
     * Key events are type 0 and pointer events are type 3. A type 0 code 53 counts as fire, and
     * confirm also requires no binding in slot 1. Pointer type 0 fires, and types 2 and 3 mean
     * back.
     */
    public final void handleKey(int type, int key) {
        if (nextScreenId != -1) {
            return;
        }

        int code = Platform.getKeyCode(key);
        boolean fire = (type == 0) && (code == 53);
        boolean confirm = fire && (Platform.getKeyBinding(key, 1) == null);
        boolean back = false;
        if (type == 3) {
            int pointerType = Platform.getPointerType(key);
            fire |= (pointerType == 0);
            back = (pointerType == 2) || (pointerType == 3);
        }

        if (screenId < 1000) {
            // On a track group screen, codes 52 and 54 switch groups instead of reaching the list.
            if (type == 0 && isTrackScreen(screenId) && (code == 52 || code == 54)) {
                stepSelection(code);
                return;
            }

            // On the name screen, a submit with fewer than 3 characters does nothing; the key is
            // not forwarded to the field.
            if ((confirm || (type == 3 && key == 3)) && screenId == 90) {
                String name = screens[90].getText(0);
                if (name.length() >= 3) {
                    applyPlayerName(name);
                    return;
                }
            } else if ((nextState != 19) && (state != 21) && (screenId != -1)) {
                screens[screenId].handleKey(key, type);
                return;
            }
        } else if (screenId == 1001) {
            if (fire) {
                // The choice is only flagged here, and updateCurrent acts on it during the next
                // update.
                menuRequested = true;

            } else if (type == 0) {

                if (code == 50) {
                    // Adding length-1 steps back with wrap-around. For example, with 8 entries,
                    // position 0 becomes 7%8 = 7 and position 7 with code 56 becomes 8%8 = 0.
                    cursorPos += menuCodes.length - 1;
                } else if (code == 56) {
                    cursorPos++;
                }
                cursorPos %= menuCodes.length;
                itemScreens[cursorPos].reset();

            } else if (back) {
                nextScreenId = 46;
            }
        }
    }

    /** Starts sliding to the neighbouring track group screen. */
    private void stepSelection(int dir) {
        // Code 52 moves to the previous group with direction 1, and code 54 to the next with
        // direction -1, wrapping between 11 and 15. The slide starts at the display width minus
        // half the side margin. For example, 240 - ((240-200)>>1) = 220.
        int target = screenId;

        slideDirection = dir == 52 ? 1 : -1;
        slideFromScreen = screenId;
        slideDistance = Platform.getWidth() - ((Platform.getWidth() - contentWidth) >> 1);

        if (dir == 54) {
            if (++target > 15) {
                target = 11;
            }
        } else if (dir == 52) {
            if (--target < 11) {
                target = 15;
            }
        }
        nextScreenId = target;
    }

    /** Returns to the main menu with the given entry selected, by menu code or by index. */
    private void selectItem(int id, boolean byIndex) {
        // 1001 is queued before checkDailyReward, so a hint screen that the check queues replaces
        // it. With byIndex false, an unknown code leaves cursorPos unchanged.
        nextScreenId = 1001;

        checkDailyReward();

        if (!byIndex) {
            for (int index = 0; index < menuCodes.length; index ++) {
                if (id == menuCodes[index]) {
                    this.cursorPos = index;
                    break;
                }
            }
        } else {
            this.cursorPos = id;
        }
        itemScreens[this.cursorPos].reset();
    }

    public static boolean isTrackScreen(int id) {
        if ((id >= 11) && (id <= 15)) {
            return true;
        }
        return false;
    }

    /** Called when the user picks the selected main menu entry. */
    private void onMenuChosen() {
        redrawPending = false;
        // Rebuilds only the section whose number equals the entry code. Codes with no section,
        // such as 0 or 8, still get the shared screens.
        byte code = menuCodes[cursorPos];
        screens = null;
        rebuildScreens(code);

        switch (code) {
        case 0:
            nextScreenId = 1001;
            // Code 0 keeps the strip and asks the caller for state 1.
            nextState = 1;
            break;

        case 1:
        case 2:
            if (!DCBlack.progress.isEnabled()) {
                nextScreenId = 36;
                return;
            }
            DCBlack.progress.commit();
            nextScreenId = 11;
            break;

        case 3:
            // The party entry checks conditions in order: no progress gives screen 36, then a
            // plain build shows status 69, then mode 1 gives 68, then a pending tutorial gives 76
            // once, then an empty party gives 41.
            if (!DCBlack.progress.isEnabled()) {
                nextScreenId = 36;
            } else if (!DCBlack.helpEnabled && !DCBlack.extendedMode) {
                nextScreenId = 69;
            } else if (DCBlack.mode == 1) {
                nextScreenId = 68;
            } else if (pendingTutorial) {
                nextScreenId = 76;
                pendingTutorial = false;
            } else if (!DCBlack.party.hasMembers()) {
                nextScreenId = 41;
            } else {
                nextScreenId = 68;
            }
            break;

        case 4:
            if (!DCBlack.progress.isEnabled()) {
                nextScreenId = 36;
            } else {
                nextScreenId = 85;
            }
            break;

        case 5:
            nextScreenId = 78;
            break;

        case 6:
            nextScreenId = 75;
            break;

        case 7:
            nextScreenId = 17;
            break;

        case 8:
            // Codes 8 and 10 reselect their own entry so the strip stays on it while the caller
            // handles the state.
            selectItem(8, false);
            nextState = 3;
            break;

        case 9:
            nextState = 31;
            break;

        case 10:
            setShareText(Platform.getText(30), Platform.getText(196623));
            selectItem(10, false);
            nextState = 2;
            break;

        default:
            break;
        }

    }

    /**
     * Per-frame update. Returns the state the caller should switch to.
     */
    public final int update(int elapsed) {
        // The queued switch is applied first, so commands and painting this frame see the new
        // screen.
        if (nextScreenId != -1) {
            switchScreen(nextScreenId);
            nextScreenId = -1;
        }

        tickSlide(elapsed);

        if (screenId < 1000) {
            handleCommand();
        } else {
            updateCurrent();
        }

        // While the overlay shows, its countdown runs; otherwise sprite 135 animates only while a
        // party sync is pending.
        if (isOverlayShowing()) {
            overlay.update(DCBlack.frameDelta);
            overlayTimeLeft -= elapsed;
            if (overlayTimeLeft <= 0) {
                overlayVisible = false;
            }
        } else if (DCBlack.party.hasPendingSync(false)) {
            cachedSprites[135].update(DCBlack.frameDelta);
        }

        // A requested state is returned once, and on the next update state falls back to 0. For
        // example, nextState 5 reports 5 this frame and 0 the next. Any state other than 0, 2, 3
        // or 17 also clears screenId.
        if (nextState != state) {
            state = nextState;
            nextState = 0;
            if ((state != 3) && (state != 2) && (state != 0) && (state != 17)) {
                screenId = -1;
            }
        }

        return state;
    }

    /** Updates the non-menu screens (1000 and above). */
    private void updateCurrent() {
        // Screen 1000 runs the status check once, and it leaves by queuing a screen. Screen 1001
        // animates the arrows and the current item and handles a pick flagged by handleKey.
        switch (screenId) {
        case 1000:
            updateStatus();
            break;

        case 1001:
            cachedSprites[126].update(DCBlack.frameDelta);
            cachedSprites[125].update(DCBlack.frameDelta);
            itemScreens[cursorPos].update(DCBlack.frameDelta);
            if (menuRequested) {
                onMenuChosen();
                menuRequested = false;
            }
            break;

        default:
            break;
        }

    }

    /**
     * Handles a command from the active menu screen.
     */
    private void handleCommand() {
        // A non-null result means the screen acted, which cancels the keep-selection flag. res[0]
        // 0 carries a command value as given to setCommand. res[0] 1 carries the action value
        // given to the chosen item.
        int[] res = screens[screenId].update(DCBlack.frameDelta);
        if (res != null) {
            redrawPending = false;
        }

        if ((res != null) && (res[0] == 0)) {
            switch (res[1]) {
            case 1:
                // Command 1 leaves message screens. Screen 36 goes on to setup, 101 asks for state
                // 22, 65 returns to the strip, and the listed entry screens ignore it. Everything
                // else returns to the strip.
                if (screenId == 7) {
                    nextScreenId = 68;
                } else if (screenId == 105) {
                    nextScreenId = 78;
                } else if (screenId == 36) {
                    if (DCBlack.extendedMode) {
                        nextScreenId = 80;
                    } else {
                        nextScreenId = 16;
                    }
                } else if (screenId == 101) {
                    nextState = 22;
                } else if (screenId == 65) {
                    nextScreenId = 1001;
                } else if ((screenId != 83) && (screenId != 16) && (screenId != 82) && (screenId != 66)
                        && (screenId != 89) && ((screenId < 48) || (screenId > 64))) {
                    selectItem(cursorPos, true);
                }
                return;

            case 2:
                if (screenId == 46) {
                    // Command 2 confirms a prompt, and most branches request a state or reset the
                    // party mode.
                    GameState.instance().pendingBack = true;
                } else if (screenId == 19) {
                    setNextState(5);
                } else if (screenId == 18) {
                    setNextState(5);
                } else if (screenId == 47) {
                    setShareText(Platform.format(Platform.getText(131106),
                                                  new String[] {
                                                      DCBlack.party.leaderName
                                                  }),
                                   Platform.format(Platform.getText(196622),
                                                   new String[] {
                                                       DCBlack.party.leaderName
                                                   }));
                    selectItem(0, false);
                    nextState = 2;
                } else if ((screenId == 40) || (screenId == 41) || (screenId == 20)) {
                    DCBlack.mode = 0;
                    DCBlack.needsConfirm = false;
                    nextState = 6;
                } else if (screenId == 37) {
                    overlay = null;
                    overlayVisible = false;
                    nextState = 4;
                } else if (screenId == 76) {
                    nextScreenId = 77;
                } else if (screenId == 102) {
                    buildResultsScreen();
                    resultsBuilt = true;
                    nextScreenId = 93;
                }
                return;

            case 5:
                // Command 5 is the back action. Each screen returns to its parent, and screens not
                // listed go back to the strip entry at cursorPos.
                redrawPending = true;
                if (screenId == 79) {
                    nextScreenId = 78;
                } else if (screenId == 90) {
                    nextScreenId = 16;
                } else if (screenId == 78) {
                    selectItem(cursorPos, true);
                    nextState = 21;
                } else if ((screenId == 17) || (screenId == 75) || (screenId == 70)) {
                    selectItem(cursorPos, true);
                } else if (screenId == 89) {
                    nextScreenId = 67;
                } else if (DCBlack.extendedMode
                           && ((screenId == 67) || (screenId == 82)
                               || (screenId == 69) || (screenId == 66))) {
                    nextScreenId = 68;
                } else if (!DCBlack.extendedMode && (screenId == 69)) {
                    if (!DCBlack.helpEnabled) {
                        selectItem(cursorPos, true);
                    } else {
                        nextScreenId = 68;
                    }
                } else if (screenId == 97 || screenId == 98) {
                    nextScreenId = 82;
                } else if (screenId == 96) {
                    nextScreenId = 97;
                } else if (screenId == 93) {
                    // After the results flow, screen 93 returns to 102 once if it was entered from
                    // there, otherwise to 82; in a later phase it returns to 97.
                    if (DCBlack.getPhase() == 0) {
                        if (resultsBuilt) {
                            resultsBuilt = false;
                            nextScreenId = 102;
                        } else {
                            nextScreenId = 82;
                        }
                    } else {
                        nextScreenId = 97;
                    }
                } else if ((screenId == 23) || (screenId == 24) || (screenId == 25)
                           || ((screenId >= 26) && (screenId <= 35))) {
                    nextScreenId = 75;
                } else if (screenId == 86) {
                    nextScreenId = 85;
                } else if ((screenId >= 48) && (screenId <= 64)) {
                    if (DCBlack.extendedMode && (DCBlack.mode != 1)) {
                        nextScreenId = 86;
                    } else {
                        nextScreenId = 85;
                    }
                } else if (screenId == 83) {
                    nextScreenId = 80;
                } else if (screenId == 92) {
                    nextScreenId = 91;
                } else if (screenId == 101) {
                    nextScreenId = returnScreenId;
                } else if (screenId == 91) {
                    nextState = 23;
                    nextScreenId = 85;
                } else {
                    selectItem(cursorPos, true);
                }
                return;

            case 6:
                nextScreenId = 46;
                return;

            case 7:
                if (screenId == 46) {
                    nextScreenId = 1001;
                } else if (screenId == 37) {
                    nextScreenId = 78;
                } else if ((screenId == 19) || (screenId == 20)) {
                    selectItem(cursorPos, true);
                    nextState = 20;
                } else if (screenId == 76) {
                    if (!DCBlack.progress.isEnabled()) {
                        nextScreenId = 36;
                    } else if (!DCBlack.party.hasMembers()) {
                        nextScreenId = 41;
                    }
                } else if (screenId == 102) {
                    nextScreenId = 103;
                } else {
                    if (screenId == 41) {
                        nextState = 20;
                    }
                    selectItem(cursorPos, true);
                }
                return;

            case 10:
            case 28:
                // These commands leave the switch and reach the screen 16 and track screen
                // handling below, where they act as confirm.
                break;

            case 12:
            case 13:
                if (screenId == 45) {
                    nextScreenId = 41;
                } else if (screenId == 82) {
                    nextScreenId = 97;
                }
                return;

            case 15:
                redrawPending = true;
                // Returning from the hint screen goes back to lastScreenId. Outside states 12 and
                // 5, a random sound plays unless the screen being returned to is a settings
                // screen.
                if (screenId == 99) {
                    if (DCBlack.currentState == 12) {
                        nextState = 3;
                        nextScreenId = lastScreenId;
                    } else if (DCBlack.currentState == 5) {
                        nextState = 17;
                        screenId = 85;
                        nextScreenId = lastScreenId;
                        playRandomSound();
                    } else {
                        nextScreenId = lastScreenId;
                        if ((lastScreenId != 78) && (lastScreenId != 37) && (lastScreenId != 79)
                                && (lastScreenId != 105)) {
                            playRandomSound();
                        }
                    }
                }
                return;

            case 20:
                String url;
                // The preference string is read in the condition itself, and it is opened only
                // when it differs from "nolink".
                if ((screenId == 70) && !(url = Platform.getPrefString(10)).equals("nolink")) {
                    DCBlack.openUrl(url);
                }
                return;

            case 29:
                setNextState(5);
                return;

            case 30:
                if (screenId == 82) {
                    nextScreenId = 93;
                    return;
                }
                break;

            case 102:
                // Acts on the choice remembered by updateStatus for its message screen.
                if (pendingAction == 5) {
                    setNextState(5);
                } else if (pendingAction == 6) {
                    DCBlack.mode = 0;
                    DCBlack.needsConfirm = false;
                    nextState = 6;
                }
                return;

            default:
                return;
            }

            // Confirming setup in extended mode either opens name entry 90 or applies a name
            // stored earlier and asks for state 18. In a plain build, it only enables progress and
            // returns to the strip.
            if (screenId == 16) {
                if (DCBlack.extendedMode) {
                    if (DCBlack.pendingPlayerName == null) {
                        nextScreenId = 90;
                        return;
                    }
                    applyPlayerName(DCBlack.pendingPlayerName);
                    DCBlack.pendingPlayerName = null;
                    nextState = 18;
                    return;
                }
                DCBlack.progress.setEnabled(true);
                buildTrackRows();
                selectItem(cursorPos, true);
                return;
            }
            if (isTrackScreen(screenId)) {
                // Leaving a track screen with unsaved changes asks first: screen 19 when the party
                // has members, 20 otherwise. Without changes, state 20 is requested directly.
                if (DCBlack.extendedMode && DCBlack.progress.hasChanges() && DCBlack.party.hasMembers()
                        && DCBlack.mode != 1) {
                    nextScreenId = 19;
                    return;
                }
                if (DCBlack.extendedMode && DCBlack.progress.hasChanges() && DCBlack.mode != 1) {
                    nextScreenId = 20;
                    return;
                }
                nextState = 20;
                selectItem(cursorPos, true);
                return;
            }
        }

        if ((res != null) && (res[0] == 1)) {
            if ((screenId >= 11) && (screenId <= 15)) {
                int group = screenId - 11;
                // res[1] is an entry index here, so picks of locked entries past the previous
                // index are ignored.
                if (res[1] > DCBlack.progress.getPrevIndex()) {
                    return;
                }
                if (res[1] != DCBlack.progress.getSlot(group)) {
                    DCBlack.progress.setSlot(group, res[1]);
                    // The marker sprite moves from the remembered row to the row now selected, and
                    // the list scrolls so that row is on top; the selection is stored as the new
                    // slot.
                    int oldRow = selectedRows[screenId - 11];
                    int newRow = screens[screenId].selected;
                    screens[screenId].setSprite(newRow, cachedSprites[119]);
                    screens[screenId].setSprite(oldRow, null);
                    Achievements.setFlag(res[1], false);
                    selectedRows[screenId - 11] = newRow;
                    screens[screenId].setTopIndex(newRow);
                    screens[screenId].setSize(screens[screenId].width, screens[screenId].height);
                    screens[screenId].layout();
                }
                return;
            }

            switch (screenId) {
            case 16:
                if (res[1] == 500) {
                    int value = screens[16].getChoice(1);
                    DCBlack.progress.variant = value;
                } else if (res[1] == 501) {
                    int value = screens[16].getChoice(0);
                    DCBlack.progress.generation = value;
                }
                break;

            case 66:
                if (res[1] == 503) {
                    setNextState(8);
                    textArgs[0] = screens[66].getText(0);
                }
                break;

            case 67:
                if (res[1] == 89) {
                    nextScreenId = res[1];
                } else if (res[1] == 505) {
                    setNextState(10);
                } else {
                    // Any other value is the row index of an option and selects its parallel entry
                    // in optionValues.
                    setNextState(9);
                    textArgs[0] = optionValues[res[1]];
                }
                break;

            case 68:
            case 74:
                if (res[1] == 504) {
                    // While a confirmation is needed, the choice detours to 101 and remembers this
                    // screen for the return.
                    if (DCBlack.needsConfirm) {
                        returnScreenId = screenId;
                        nextScreenId = 101;
                    } else {
                        buildChoiceList();
                        nextScreenId = 67;
                    }
                } else if (DCBlack.extraEnabled && (res[1] == 502)) {
                    setShareText(Platform.format(Platform.getText(131106),
                                                  new String[] {
                                                      DCBlack.party.leaderName
                                                  }),
                                   Platform.format(Platform.getText(196622),
                                                   new String[] {
                                                       DCBlack.party.leaderName
                                                   }));
                    nextScreenId = 68;
                    nextState = 2;
                } else if (DCBlack.helpEnabled && (res[1] == 507)) {
                    nextScreenId = 68;
                    nextState = 3;
                } else if (res[1] == 513) {
                    buildResultsScreen();
                    nextScreenId = 82;
                } else if (res[1] == 66) {
                    if (DCBlack.needsConfirm) {
                        returnScreenId = screenId;
                        nextScreenId = 101;
                    } else {
                        nextScreenId = res[1];
                    }
                } else {
                    nextScreenId = res[1];
                }
                break;

            case 75:
                nextScreenId = res[1];
                break;

            case 77:
                if ((res[1] == 504) && (screens[77].getText(0).length() > 0)) {
                    setNextState(6);
                    playerName = screens[77].getText(0);
                }
                break;

            case 78:
                if (res[1] == 102) {
                    // Choice 0 maps to sound mode 0 and choice 1 to mode 3, applied to both
                    // settings; the sample sound then plays once.
                    int soundMode = screens[78].getChoice(4) == 0 ? 0 : 3;
                    Platform.setMusicState(soundMode);
                    Platform.applySoundMode(soundMode);
                    Platform.playSound(262145, 1);
                } else if (res[1] == 79) {
                    nextScreenId = 79;
                } else if (res[1] == 37) {
                    nextScreenId = 37;
                } else {
                    GameBase.instance().handleExtra(res, screens[78]);
                }
                break;

            case 79:
                applyMusicTrack();
                break;

            case 83:
                if (res[1] == 509) {
                    textArgs[0] = screens[83].getText(0);
                    textArgs[1] = screens[83].getText(1);
                    nextState = 7;
                    DCBlack.needsConfirm = false;
                    pendingTutorial = false;
                }
                break;

            case 85:
                if (res[1] == 511) {
                    // Item 511 opens the challenge checks, and item 516 stays on this screen while
                    // asking for state 17.
                    checkChallenge();
                } else if (res[1] == 516) {
                    nextScreenId = 85;
                    nextState = 17;
                } else {
                    nextScreenId = res[1];
                }
                break;

            case 89:
                if ((res[1] == 504) && (screens[89].getText(0).length() > 0)) {
                    setNextState(9);
                    textArgs[0] = screens[89].getText(0);
                }
                break;

            case 91:
                if (res[1] == 512) {
                    setNextState(13);
                    textArgs[0] = "" + screens[91].selected;
                }
                break;

            case 93:
                if (res[1] == 510) {
                    textArgs[0] = screens[93].getText(0);
                    nextState = 11;
                }
                break;

            case 96:
                if (res[1] == 514) {
                    textArgs[0] = DCBlack.progress.label;
                    textArgs[1] = screens[96].getText(0);
                    nextState = 14;
                }
                break;

            case 97:
                // Item 515 opens screen 96 in phase 2 and asks for state 16 otherwise.
                if (res[1] == 515) {
                    if (DCBlack.getPhase() == 2) {
                        nextScreenId = 96;
                    } else {
                        setNextState(16);
                    }
                } else {
                    nextScreenId = res[1];
                }
                break;

            default:
                if (res[1] > 0) {
                    nextScreenId = res[1];
                }
                break;
            }
        }

    }

    /** Applies the entry chosen on screen 79. */
    private void applyMusicTrack() {
        // The selected row index of screen 79 becomes the track setting, music restarts with it,
        // and state 19 is requested on the way back to 78.
        DCBlack.musicVolume = screens[79].selected;
        Platform.stopMusic();
        Platform.setMusic(DCBlack.musicVolume);
        DCBlack.soundOn = false;
        nextScreenId = 78;
        nextState = 19;
    }

    /** Enters the challenge flow if the progress and party allow it. */
    private void checkChallenge() {
        // The challenge needs enabled progress (otherwise screen 36) and party members (otherwise
        // screen 40) before state 12 is requested.
        if (!DCBlack.progress.isEnabled()) {
            nextScreenId = 36;
            return;
        }
        if (!DCBlack.party.hasMembers()) {
            nextScreenId = 40;
            return;
        }
        setNextState(12);
    }

    /** Advances the screen-slide animation. */
    private void tickSlide(int elapsed) {
        if (sliding) {
            // The grow amount uses slideTime before this frame's time is added and reaches
            // contentWidth after 512 units. For example, contentWidth 200 at slideTime 256 gives
            // grown 100 and an offset of 100; at time 0 the offset is capped at 190.
            int grown = contentWidth * Math.min(slideTime, 512) >> 9;
            slideTime += elapsed;
            slideOffset = Math.min(contentWidth - grown, contentWidth - 10);
            if (slideOffset < 0) {
                slideOffset = 0;
                sliding = false;
            }
        }
        if (slideDirection != 0) {
            // Each update moves the group slide 35 pixels. For example, a distance of 220 reaches
            // 0 on the seventh update, which ends the slide.
            slideDistance -= 35;
            if (slideDistance <= 0) {
                slideDistance = 0;
                slideDirection = 0;
            }
        }
    }

    /** Switches to a new screen, handling transitions. */
    private void switchScreen(int newScreen) {
        // Only screens outside the track and 0..8 ranges use the grow animation.
        boolean slide = !isTrackScreen(newScreen) && !isMenuScreen(newScreen);

        int prevScreen = screenId;
        screenId = newScreen;

        // Leaving a track group, except for 104 or the hint screen, removes that group's flagged
        // items and clears their flags.
        if (isTrackScreen(prevScreen) && (newScreen != 104) && (newScreen != 99)) {
            for (int entry = 0; entry < Achievements.getRowCount(); entry ++) {
                if ((DCBlack.progress.getEntryValue(entry) == (prevScreen - 11))
                        && Achievements.isFlagged(entry)) {
                    screens[prevScreen].removeItem(entry);
                    Achievements.setFlag(entry, false);
                }
            }
        }

        // At streak 5 in phase 0, the strip is replaced once by screen 102; bumping the streak to
        // 6 keeps it from firing again. That swap also skips the item layout and the music stop.
        if (newScreen == 1001) {
            if (DCBlack.party.hasMembers() && !streakCounted) {
                streakCounted = true;
                if (DCBlack.dayStreak < 5) {
                    DCBlack.dayStreak++;
                }
            }
            if ((DCBlack.dayStreak == 5) && (DCBlack.getPhase() == 0)) {
                screenId = 102;
                DCBlack.dayStreak++;
            } else {
                itemScreens[cursorPos].layout();
                Platform.stopMusic();
                Platform.sendEvent(0, 0);
                Platform.sendEvent(6, 0);
            }
        } else if ((newScreen != prevScreen) && ((newScreen == 78) || (newScreen == 37) || (newScreen
                   == 79))) {
            Platform.vibrate();
        }

        if (screenId < 1000) {
            if (slide) {
                slideOffset = contentWidth * 2 / 3;
                slideTime = 0;
                sliding = true;
            } else {
                slideOffset = 0;
                sliding = false;
            }
            // A fresh entry resets the screen. With the keep flag set, the flag is cleared here
            // except on screen 78 or while state is 2.
            if (!redrawPending) {
                screens[screenId].reset();
            } else if ((screenId != 78) && (state != 2)) {
                redrawPending = false;
            }
            screens[screenId].layout();

            // Focus goes to the name screen and to any screen that reports a loop.
            if (newScreen == 90) {
                screens[screenId].setFocus(true);
            } else if (screens[screenId].hasLoop()) {
                screens[screenId].setFocus(true);
            }
        }
    }

    /**
     * Paints the current screen with background, overlay and transition effects.
     */
    public final void paint(Graphics g) {
        if (nextScreenId != -1) {
            return;
        }

        // Screens up to 1000 get the panel layouts: 0..8 at the top, track screens and 16 at the
        // bottom with the header, and the rest centered. Higher ids get the backdrop and the
        // strip.
        if (screenId <= 1000) {
            if (isMenuScreen(screenId)) {
                paintMainScreen(g);
            } else if (!isTrackScreen(screenId) && (screenId != 16)) {
                if (DCBlack.redrawAll) {
                    DCBlack.redrawAll = false;
                    paintBackground(g);
                }
                // The strip is drawn only while it is still sliding out below its rest position.
                if (scrollPos < maxScroll) {
                    paintStrip(g);
                }
                paintSliding(g);
            } else {
                paintSlideTransition(g);
            }
        } else {
            paintBackground(g);
            if ((screenId != 1003) && (screenId != 1004)
                    && (screenId != 1005)) {
                paintStrip(g);
            }
        }

        if (isOverlayShowing()) {
            GameBase.paintFrame(g, 0, 0, Platform.getWidth(), overlay.rowHeight, 0);
            overlay.paint(g, 0, 0);

        } else if (DCBlack.party.hasPendingSync(false)) {
            cachedSprites[135].paint(g, cachedSprites[135].getOriginX(),
                                        cachedSprites[135].getOriginY());
        }
    }

    /** Returns true when the party overlay should be shown. */
    public final boolean isOverlayShowing() {
        // False while any list screen (id below 1000) is active, so the overlay shows only over
        // the status check and the main strip.
        if (!overlayVisible || isInGame()) {
            return false;
        }
        return true;
    }

    /** Paints a screen in the 0..8 range at the top of the backdrop. */
    private void paintMainScreen(Graphics g) {
        // Screens in the 0..8 range sit 10 pixels from the top, with frame style 8 when the small
        // font is used and 4 otherwise.
        paintBackground(g);

        int width = screens[screenId].width;
        int height = screens[screenId].height;
        int x = (Platform.getWidth() - width) >> 1;
        int y = 10;

        paintPanel(g, x, y, width, height, (smallFont ? 8 : 4));
        screens[screenId].paint(g, x, y);
    }

    /** Paints the centered screen box with the grow animation. */
    private void paintSliding(Graphics g) {
        int width = screens[screenId].width;
        int height = screens[screenId].height;
        int x = (Platform.getWidth() - width) >> 1;
        int y = (Platform.getHeight() - height) >> 1;
        // While growing, both sides shrink by the offset around the box centre, down to at least 5
        // pixels. For example, a 200x150 box at offset 100 is drawn as 100x50. The contents appear
        // only once the offset is 0.
        if (slideOffset != 0) {
            int centerX = Platform.getWidth() >> 1;
            int centerY = y + (height >> 1);
            height = Math.max(height - slideOffset, 5);
            y = centerY - (height >> 1);
            width = Math.max(width - slideOffset, 5);
            x = centerX - (width >> 1);
        }
        paintPanel(g, x, y, width, height, 0);

        if (slideOffset == 0) {
            screens[screenId].paint(g, x, y);
        }
    }

    /** Paints the bottom screen box and the slide between two track group screens. */
    private void paintSlideTransition(Graphics g) {
        int width = screens[screenId].width;
        int height = screens[screenId].height;
        int x = (Platform.getWidth() - width) >> 1;
        // The box rests above the bottom font line with 5 pixels of spacing; while growing it
        // keeps its bottom edge and loses height at the top.
        int y = Platform.getHeight() - Platform.getFontHeight() - height - 5;

        if (slideOffset != 0) {
            int fullHeight = height;
            height = Math.max(height - slideOffset, 5);
            y = y + fullHeight - height;
            width = Math.max(width - slideOffset, 5);
        }
        paintHeader(g);

        // The group icon frame equals the group number, with the two arrow sprites at its left and
        // right edges.
        if ((screenId >= 11) && (screenId <= 15)) {
            int group = screenId - 11;
            int iconX = x + width;
            cachedSprites[118].setFrame(group);
            cachedSprites[118].paint(g, iconX, y - 3);

            int leftArrowX = iconX - cachedSprites[118].getOriginX();
            int arrowY = y - 3 - cachedSprites[118].getOriginY() + (cachedSprites[118].getHeight() >> 1);
            cachedSprites[127].paint(g, leftArrowX, arrowY);
            int rightArrowX = leftArrowX + cachedSprites[118].getWidth();
            cachedSprites[128].paint(g, rightArrowX, arrowY);
        }

        // Direction -1 (next group): with x=20, width 240 and distance 220, the old box starts at
        // 20 and the new one at 240. As the distance reaches 0, the old box ends at -200 and the
        // new one at 20. Direction 1 mirrors this, with the new box coming in from the left.
        if (slideDirection == -1) {
            paintPanel(g, x - (Platform.getWidth() - x - slideDistance), y, width, height, 0);
            screens[slideFromScreen].paint(g, x - (Platform.getWidth() - x - slideDistance), y);

            paintPanel(g, x + slideDistance, y, width, height, 0);
            screens[screenId].paint(g, x + slideDistance, y);

        } else if (slideDirection == 1) {

            paintPanel(g, x + (Platform.getWidth() - x - slideDistance), y, width, height,
                           0);
            screens[slideFromScreen].paint(g, x + (Platform.getWidth() - x - slideDistance), y);

            paintPanel(g, x - slideDistance, y, width, height, 0);
            screens[screenId].paint(g, x - slideDistance, y);
        } else {

            paintPanel(g, x, y, width, height, 0);
            if (slideOffset == 0) {
                screens[screenId].paint(g, x, y);
            }
        }
    }

    private static boolean isMenuScreen(int id) {
        if ((id >= 0) && (id <= 8)) {
            return true;
        }
        return false;

    }

    /**
     * Paints the backdrop sprites and the party members.
     */
    public final void paintBackground(Graphics g) {
        // Sprite 0 is centred on the display, and every backdrop sprite and party member is drawn
        // with this same origin.
        int ox = ((Platform.getWidth() - sprites[0].getWidth()) >> 1)
                   - sprites[0].offsetX;

        int oy = ((Platform.getHeight() - sprites[0].getHeight()) >> 1)
                   - sprites[0].offsetY;

        // Fill the screen when the backdrop does not cover it.
        if ((sprites[0].getWidth() < Platform.getWidth())
                || (sprites[0].getHeight() < Platform.getHeight())
                || ((oy + sprites[0].getHeight() + sprites[0].offsetY) < Platform.getHeight())) {
            Menu.paintGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight(), 12285730,
                                   10699793, 4);

        }

        for (int i = 0; i < sprites.length; i ++) {
            if (sprites[i] != null) {
                sprites[i].paint(g, ox, oy);
            }
        }

        int[] offsetSlots = new int[] { 4, 5, 7, 8 };

        // At most four members are drawn. Each reads its offsets from data slot 4, 5, 7 or 8,
        // members 2 and 3 are mirrored, and each is reset after drawing.
        for (int index = 0; (index < DCBlack.party.memberCount) && (index < 4); index ++) {
            Achievements member = DCBlack.party.getMember(index);
            if (member == null) {
                continue;
            }

            boolean flipped = index >= 2;
            member.loadOffsets(spriteData, offsetSlots[index]);
            member.draw(g, ox, oy, flipped);
            member.reset();
        }

        sprites[25].paint(g, ox, oy);
    }

    /** Paints the header band with the progress gauge. */
    private void paintHeader(Graphics g) {
        boolean track = (screenId >= 11) && (screenId <= 15);
        int x = (Platform.getWidth() / 5) - slideOffset;
        // The whole sum is shifted, because >> binds after +. For example, a height of 320, a font
        // of 16 and a span of 20 give (320-16+40)>>2 = 86.
        int gaugeY = Platform.getHeight() - Platform.getFontHeight() + (DCBlack.progress.getSpan() << 1) >> 2;
        int bandY = gaugeY - listPadding - 5;

        // The centered box is painted once at the start of each grow animation, and the flag
        // re-arms once the offset is back to 0.
        if ((slideOffset > 0) && centerBoxPending) {
            paintCenterBox(g);
            centerBoxPending = false;
        }
        if ((slideOffset <= 0) && !centerBoxPending) {
            centerBoxPending = true;
        }

        Menu.paintGradient(g, 0, 0, Platform.getWidth(), Platform.getHeight() - (slideOffset << 1),
                               12285730, 10699793, 4);
        g.setColor(196, 119, 35);
        g.fillRect(0, gaugeY - listPadding, Platform.getWidth(), 3);
        g.fillRect(0, bandY, Platform.getWidth(), listPadding - 5);
        // The gauge and its progress draw appear only on the track screens and screen 16.
        if (track || (screenId == 16)) {
            cachedSprites[3].paint(g, x, gaugeY);
            DCBlack.progress.draw(g, x, gaugeY, false);
        }

    }

    /** Paints a panel background with gradient and frame border. */
    private void paintPanel(Graphics g, int x, int y, int w, int h, int style) {
        // Screens 0..8 use one gradient pair and every other screen uses the second; the frame
        // style comes from the caller.
        if (isMenuScreen(screenId)) {
            Menu.paintGradient(g, x, y, w, h, 16043373, 16051417, 4);
        } else {
            Menu.paintGradient(g, x, y, w, h, 10397814, 12632627, 4);
        }
        GameBase.paintFrame(g, x, y, w, h, style);
    }

    /**
     * Paints the main menu strip with the selected entry and its arrows.
     */
    private void paintStrip(Graphics g) {
        DCBlack.playAmbient();
        // On ids of 1000 and above, the strip rises 10 pixels per paint until it reaches 0; on
        // list screens it sinks back toward maxScroll.
        if (((screenId >= 1000) && (scrollPos > 0))) {
            scrollPos -= 10;
        } else if ((screenId < 1000) && (scrollPos < maxScroll)) {
            scrollPos += 10;
        }

        int w = itemScreens[cursorPos].width;
        int h = itemScreens[cursorPos].rowHeight;
        int x = (Platform.getWidth() - w) >> 1;
        int y = Platform.getHeight() - 25 - h;
        int stripY = y + scrollPos;

        // The item is centred 25 pixels above the bottom plus the scroll offset, with sprite 126
        // above it and sprite 125 below.
        GameBase.paintFrame(g, x, stripY, w, itemScreens[cursorPos].rowHeight, 0);

        itemScreens[cursorPos].paint(g, x, stripY);

        cachedSprites[126].paint(g, x + (w >> 1), stripY - 2);

        cachedSprites[125].paint(g, x + (w >> 1), stripY + h + 2);

    }

    /**
     * Releases the cached sprites that were loaded for the menu.
     */
    public final void releaseCaches() {
        // Only state 2 slots are cleared, meaning those loaded from a markSpriteUsed mark; state 5
        // slots and the static shared array itself remain.
        for (int i = 0; i < cachedSprites.length; i ++) {
            if (spriteState[i] == 2) {
                if (cachedSprites[i] != null) {
                    cachedSprites[i] = null;
                    spriteState[i] = 0;
                }
            }
        }
        backdrop = null;
        sprites = null;
        iconImage = null;
    }

    /** Returns true while a menu screen (id below 1000) is active. */
    public final boolean isInGame() {
        if (screenId < 1000) {
            return true;
        }
        return false;

    }

    /** Shows a hint screen when a new day has started since the stored day stamp. */
    private void checkDailyReward() {
        if (!DCBlack.progress.isEnabled()) {
            return;
        }
        // A zero stamp is first set to today, so the first check after setup never shows a hint.
        if (DCBlack.progress.lastDayStamp == 0) {
            DCBlack.progress.lastDayStamp = currentDay();
        }

        if (DCBlack.progress.lastDayStamp != currentDay()) {
            // The day gap selects the hint. For example, a stamp of 100 and a current day of 103
            // give 3. The stamp moves to today only when findHint returns a hint, so without one
            // the gap keeps growing.
            int days = currentDay() - DCBlack.progress.lastDayStamp;
            int hint = GameBase.findHint(days);
            if (hint != -1) {
                String text = Platform.format(Platform.getText(196629),
                                           new String[] { Platform.getText(
                                                   hint) });
                screens[65].addItem(0, 1, text, null, 0);
                screens[65].setSize(contentWidth, contentHeight);
                nextScreenId = 65;
                DCBlack.progress.lastDayStamp = currentDay();
            }
        }
    }

    /** Plays one of three sounds at random. */
    public static void playRandomSound() {
        // Choices 0, 1 and 2 play 131074, 196608 and 262144.
        int choice = GameBase.nextRandom() % 3;
        int soundId = 131074;

        if (choice == 1) {
            soundId = 196608;
        } else if (choice == 2) {
            soundId = 262144;
        }
        Platform.playSound(soundId, -1);
    }

    private static int currentDay() {
        long ms = System.currentTimeMillis();
        // Whole days since the epoch of currentTimeMillis, truncated. For example, 3 days plus 5
        // ms gives 3.
        return (int) (ms / (1000 * 60 * 60 * 24));
    }

    /**
     * Builds the ranking list screen (index 91) from the given tables.
     */
    public final void buildRankingScreen(Hashtable tables, Hashtable order) {
        // order maps the strings "0".."n-1" to keys of tables, and each table supplies its title
        // under "tl". Every row carries action 512, which case 91 turns into state 13 with the
        // selected index.
        int count = order.size();
        screens[91] = new Menu();
        screens[91].configure(0, count, 0);
        screens[91].setTitle(Platform.getText(196610), null, 1);
        for (int i = 0; i < count; i ++) {
            Hashtable table = (Hashtable) tables.get(order.get("" + i));
            screens[91].addItem(i, 0, (String) table.get("tl"), null, 512);
        }
        screens[91].setCommand(0, 0);
        screens[91].setCommand(5, 1);
        screens[91].setSize(contentWidth, contentHeight);
    }

    /** Builds the ranking detail screen (index 92) for the given table. */
    public final void buildDetailScreen(Hashtable tables, String key) {
        Hashtable table = (Hashtable) tables.get(key);
        String[][] rows = (String[][]) table.get("td");
        screens[92] = new Menu();
        // rows[0] is a header that is searched for a "rank" column, and every later row is one
        // line. The extra configured row leaves room for a single "..." line.
        screens[92].configure(1, rows.length + 1, 0);
        screens[92].setTitle((String) table.get("tl"), null, 1);
        int rankColumn = -1, rank = 1, line = 0;
        boolean dots = false;
        for (int i = 0; i < rows[0].length; i ++) {
            if (rows[0][i].equals("rank")) {
                rankColumn = i;
                break;
            }
        }
        // Columns are joined with spaces, but the rank gets ". " and the second-to-last column
        // gets ": ". For example, {"3","AAA","120"} with rank column 0 becomes "3. AAA: 120".
        for (int i = 1; i < rows.length; i ++) {
            String text = "";
            for (int j = 0; j < rows[i].length; j ++) {
                if (j == rankColumn) {
                    text += rows[i][j] + ". ";
                } else {

                    if (j == (rows[i].length - 2)) {

                        text += rows[i][j] + ": ";
                    } else {
                        if (j == (rows[i].length - 1)) {

                            text += rows[i][j];
                        } else {
                            text += rows[i][j] + " ";
                        }
                    }
                }
            }
            // Insert "..." once where the ranks stop being consecutive.
            if ((rankColumn > -1) && !dots) {
                int rankValue = Integer.parseInt(rows[i][rankColumn]);
                // rank starts at 1, so ranks 1,2,3,10 put "..." before 10, and a first row ranked
                // 3 gets it before the first line.
                if (rankValue > (rank + 1)) {
                    screens[92].addItem(line++, 1, "...", null, 0);
                    dots = true;
                }
                rank = rankValue;
            }
            screens[92].addItem(line++, 1, text, null, 0);
        }
        screens[92].setCommand(5, 1);
        screens[92].setSize(contentWidth, contentHeight);
    }

    /** Builds the account summary screen (index 82). */
    public final void buildResultsScreen() {
        screens[82] = new Menu();
        screens[82].configure(1, 5, 0);
        screens[82].setTitle(Platform.getText(196638), null, 1);
        String msg = Platform.format(Platform.getText(196640),
                                         new String[] { DCBlack.progress.label });
        screens[82].addItem(0, 1, msg, null, 0);
        String text;
        // Codes shorter than 4 characters are replaced by a fixed text. The last row and the left
        // command depend on the phase: command 30 in phase 0, 12 in phases 1 and 2, and none in
        // phase 3.
        if (DCBlack.getCode().length() >= 4) {
            text = Platform.format(Platform.getText(196641),
                                      new String[] { "" + DCBlack.getCode() });
        } else {
            text = Platform.format(Platform.getText(196641),
                                      new String[] { Platform.getText(196655) });
        }
        screens[82].addItem(1, 1, text, null, 0);
        text = Platform.format(Platform.getText(196642), new String[] { "" +
                            DCBlack.progress.getTotal() });
        screens[82].addItem(2, 1, text, null, 0);
        text = Platform.format(Platform.getText(196643), new String[] { "" +
                            DCBlack.progress.getBonusTotal() });
        screens[82].addItem(3, 1, text, null, 0);

        switch (DCBlack.getPhase()) {
            case 0:
                text = "\\n" + Platform.getText(196644);
                screens[82].addItem(4, 1, text, null, 0);
                screens[82].setCommand(30, 0);
                break;
            case 1:
            case 2:
                text = "\\n" + Platform.getText(196645);
                screens[82].addItem(4, 1, text, null, 0);
                screens[82].setCommand(12, 0);
                break;
            case 3:
                text = "\\n" + Platform.getText(196646);
                screens[82].addItem(4, 1, text, null, 0);
                break;
            default:
                break;
        }
        screens[82].setCommand(5, 1);
        screens[82].setSize(contentWidth, contentHeight);
    }

    private void applyPlayerName(String name) {
        // Enables progress under the entered name and rebuilds the track rows, then resumes the
        // strip entry that led here: code 4 runs the challenge checks, and any other code reruns
        // onMenuChosen.
        DCBlack.progress.setEnabled(true);
        DCBlack.progress.label = name;
        buildTrackRows();
        if (menuCodes[cursorPos] == 4) {
            checkChallenge();
        } else {
            onMenuChosen();
        }
    }

    /** Opens the hint screen (index 99), remembering the current screen. */
    public final void requestBack() {
        // Nothing happens without a screen, on the hint screen, or with the hint already queued;
        // otherwise the current screen is remembered for command 15 to return to.
        if ((screenId == 99) || (screenId == -1)) {
            return;
        }
        if (nextScreenId == 99) {
            return;
        }
        pendingBack = false;
        lastScreenId = screenId;
        nextScreenId = 99;
    }

    /**
     * Paints the backdrop with an empty box centered on screen.
     */
    private void paintCenterBox(Graphics g) {
        paintBackground(g);

        int x = (Platform.getWidth() - contentWidth) >> 1;
        int y = (Platform.getHeight() - contentHeight) >> 1;

        Menu.paintGradient(g, x, y, contentWidth, contentHeight, 10397814, 12632627, 4);
        GameBase.paintFrame(g, x, y, contentWidth, contentHeight, 0);

    }

    /** Sets the next state, going to screen 101 first while a confirmation is needed. */
    private void setNextState(int newState) {
        // While a confirmation is needed, every state except 5 detours to screen 101, whose back
        // command returns to the remembered screen.
        if (DCBlack.needsConfirm && newState != 5) {
            returnScreenId = screenId;
            nextScreenId = 101;
            return;
        }
        nextState = newState;
    }

    /** Drops the menu screens and keeps only the hint screen (index 99). */
    public final void resetScreens() {
        menuLabels = null;
        itemScreens = null;
        // Only the hint screen is kept, so requestBack still works once the menu screens are gone.
        screens = new Menu[108];
        screens[99] = new Menu();
        screens[99].configure(1, 1, 3);
        screens[99].addItem(0, 1, Platform.getText(54), null, 0);
        screens[99].setSize(contentWidth, contentHeight);
        screens[99].setCommand(15, 0);
        screens[99].setCommand(-1, 1);
        screens[99].setListener(menuListener);
    }

    private static void setShareText(String title, String text) {
        // The title goes in as the key and the text as the value; states 2 requested afterwards
        // read them from there.
        Preferences.setKey(title);
        Preferences.setValue(text);
    }
}
