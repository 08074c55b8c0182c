/*
 * Drives a game through a stack of numbered screens. Ids below 13 are menu screens and ids 13 to
 * 34 are match screens, and each id may have a Menu in the screens array. Key events, fixed-step
 * timer calls and paint calls all go to the screen on top of stateStack. openScreen builds that
 * screen, and handleCommand and dispatchAction react to its results by pushing, replacing or
 * popping screens. Loading runs as numbered steps. Shared state lives in SaveData statics and the
 * current SaveData instance. Settings persist through saveState/loadState, and a resumable match
 * persists through saveProgress/loadProgress.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameBase {
  private boolean initialized;
  private Renderer renderer;
  /**
   * Total milliseconds fed in by stepMenus/stepMatch; advanceTimer consumes it in 20 ms steps
   * tracked by threshold.
   */
  private int elapsed;
  /**
   * Time already handed to stepState, in 20 ms increments; it trails elapsed by less than one step
   * unless advanceTimer had to catch it up.
   */
  private int threshold;
  /**
   * Milliseconds since the current screen opened or its page turned; drawMenu and the info and
   * chart drawing use it to hold content back until 500 ms.
   */
  private int animTime;
  /**
   * Gate for input, timer steps and painting. onStateChanged clears it and refreshState sets it
   * again, so nothing reaches a half-built screen.
   */
  private boolean active;
  private boolean pendingReset;
  private Menu[] screens;
  // Screen ids; the last used entry is the screen on display.
  private int[] stateStack;
  /**
   * Number of used entries in stateStack, at most 10. Zero means no screen is shown; onEnter then
   * starts again at screen 0.
   */
  private int stackDepth;
  private static int[] resourceIds;
  /**
   * Bit 0 and bit 1 record that tryApplyBonus granted bonus 0 or 1; isHintDue stops offering the
   * matching hint once its bit is set.
   */
  public static int hintMask;
  private static int[] soundIds;
  private boolean loadingSprites;
  private Sprite[] sprites;
  private int firstSpriteIndex;
  private int secondSpriteIndex;
  private int thirdSpriteIndex;
  private boolean trialMode;
  private Image background;
  /**
   * Rows inside menus built elsewhere, remembered so handleExtra and handleResult can read their
   * choices back.
   */
  private int difficultyRow;
  private int soundRow;
  private int quitRow;
  private boolean loaded;
  public static int panelWidth;
  public static int panelHeight;
  /**
   * Match or settings state currently shown; null between sessions until newSession or attachState
   * sets it.
   */
  private SaveData gameState;
  public static MainMenu primaryMenu;
  public static MainMenu currentMenu;
  /**
   * Soft-key labels drawn on the first paint of a screen that has no Menu of its own; -1 draws
   * nothing.
   */
  private int leftSoftKey;
  private int rightSoftKey;
  /**
   * Set by openScreen so the next paintGame resets the platform timer and redraws soft keys or
   * invalidates the screen's Menu once.
   */
  private boolean needsRedraw;
  /**
   * In game mode 2 the match screens are not painted from the start of a match until screen 34
   * opens.
   */
  private boolean screenHidden;
  private boolean won;
  private String[] infoLines;
  /**
   * Selected stage on screen 1, clamped to 0..5 when the screen is rebuilt so returning to it
   * keeps the selection.
   */
  private int focusIndex;
  /**
   * Vertical offset of screen 1's list, leaving room above it for the three info lines.
   */
  private int infoY;
  private Menu statsPanel;
  /**
   * Stats page last built by showStats; -1 means none, so key, update and paint calls for another
   * page are ignored.
   */
  private int statsPage;
  private int[] statValues;
  private String[] statLabels;
  private boolean campaignCompleted;
  public static int[][] stageTable;
  public static int[][] trackTable;
  public static int[][] unitTable;
  public static String[] textTable;
  public static int labelWidth;
  /**
   * Set once the results of a finished match have been shown, so reopening screen 19 does not run
   * showDetails again.
   */
  public static boolean gameStarted;
  /**
   * Reward lines from buildHints, cached and saved with the match so rewards are granted only once
   * per result.
   */
  private String[] pendingHints;
  /**
   * Game time at which screen 24 moves on; -1 until the end-of-turn animation has settled.
   */
  private int deadline;
  /**
   * Set when the player quits from the pause menu; showDetails then picks the quit wording and
   * plays no win sound.
   */
  public boolean abandoned;

  /**
   * One-time setup. It fills the resource id table that loadResource reads, so every loadResource
   * call depends on this running first.
   */
  private void ensureLoaded() {
    if (!initialized) {
      SaveData.init();
      if (Renderer.sprites == null) {
        // Creates 79 image slots. Slots 0..4 hold menu sprites and 5..78 hold match sprites;
        // releaseResources clears only 5..78.
        Renderer.createSprites(79);
      }
      if (screens == null) {
        // One slot per screen id 0..34.
        screens = new Menu[35];
      }
      resourceIds = readIntArrayResource(2555905);
      if (unitTable == null) {
        unitTable = (int[][])loadResource(4);
      }
      if (background == null) {
        background = Platform.loadImage(589830);
      }
      Platform.draw(27, 655409, background, 0);
      initialized = true;
    }
  }

  /**
   * With an empty stack, resets to the main screen 0 before reopening whatever is on top.
   */
  public final void onEnter() {
    super.onEnter();
    if (stackDepth == 0) {
      stackDepth = 1;
      stateStack[0] = 0;
      pendingReset = false;
    }
    refreshState();
  }

  public final void onLeave() {
    refreshState();
  }

  private final int currentState() {
    // The top of the stack; callers must ensure stackDepth is at least 1.
    return stateStack[stackDepth - 1];
  }

  /**
   * Swaps the top screen for another without changing depth, so popping afterwards returns to the
   * screen below the replaced one.
   */
  private final void replaceState(int state) {
    int previous = stateStack[stackDepth - 1];
    stateStack[stackDepth - 1] = state;
    onStateChanged(previous, state);
  }

  private final void pushState(int state) {
    // Needs at least one entry already on the stack, because it reads the entry below the new top.
    // The stack holds at most 10 entries.
    stateStack[stackDepth++] = state;
    onStateChanged(stateStack[stackDepth - 2], state);
  }

  private final void popState() {
    // Popping the last screen empties the stack and closes the whole screen instead of showing
    // another one.
    if (stackDepth == 1) {
      stackDepth = 0;
      closeScreen();
      return;
    }
    pendingReset = true;
    stackDepth--;
    onStateChanged(stateStack[stackDepth], stateStack[stackDepth - 1]);
  }

  /**
   * Searches from the entry just below the top down to the bottom, and cuts the stack so the first
   * match becomes the top. For stack [0,8,11,18], popToState(8) checks 11, then finds 8 and leaves
   * depth 2. If nothing matches, the stack is untouched and false is returned.
   */
  private final boolean popToState(int state) {
    int current = stateStack[stackDepth - 1];
    int depth = stackDepth;
    while (--depth > 0) {
      if (stateStack[depth - 1] == state) {
        pendingReset = true;
        stackDepth = depth;
        onStateChanged(current, stateStack[depth - 1]);
        return true;
      }
    }
    return false;
  }

  // Screens below 13 are menus, 13 and above belong to a match.
  private final void onStateChanged(int from, int to) {
    // Crossing between the menu range and the match range releases caches and returns without
    // opening the new screen. The screen opens later when refreshState runs again, for example
    // from onEnter after loading. Moves within one range reopen at once.
    active = false;
    if (from >= 13 && to < 13 && to >= 0) {
      releaseCaches();
      return;
    }
    if (from >= 0 && from < 13 && to >= 13) {
      releaseCaches();
      return;
    }
    refreshState();
  }

  /**
   * Resets the animation clock and reopens the top screen when its id is in range. It also clears
   * loadingSprites, so the next match load count is worked out afresh.
   */
  private final synchronized void refreshState() {
    loadingSprites = false;
    int state = currentState();
    if (state >= 0 && state < screens.length) {
      Platform.resetTimer();
      active = true;
      animTime = 0;
      pendingReset = false;
      openScreen(state);
    }
  }

  /**
   * The menu and match halves share countLoadSteps and runLoadStep. The caller runs steps 0 up to
   * one less than the returned count.
   */
  public final int getMenuLoadSteps() {
    return countLoadSteps(true);
  }

  public final void runMenuLoadStep(int value) {
    runLoadStep(true, value);
  }

  public final int getMatchLoadSteps() {
    return countLoadSteps(false);
  }

  public final void runMatchLoadStep(int value) {
    runLoadStep(false, value);
  }

  /**
   * keyEvent and keyEventSecondary route identically: only while active and with a valid top
   * screen.
   */
  public final synchronized void keyEvent(int type, int key) {
    if (active && stackDepth > 0 && currentState() >= 0) {
      handleKey(currentState(), type, key);
    }
  }

  public final synchronized void keyEventSecondary(int type, int key) {
    if (active && stackDepth > 0 && currentState() >= 0) {
      handleKey(currentState(), type, key);
    }
  }

  /**
   * Mode 2 drives menu screens and mode 4 drives match screens; advanceTimer only steps while the
   * inherited mode field equals the requested one.
   */
  public final int stepMenus(int amount) {
    return advanceTimer(amount, 2);
  }

  public final int stepMatch(int amount) {
    return advanceTimer(amount, 4);
  }

  // Runs fixed 20 ms steps, at most a few per call.
  private final int advanceTimer(int amount, int mode) {
    // Counting down from 5, the loop runs at most six 20 ms steps. On the seventh pass it snaps
    // threshold to elapsed, dropping the backlog. For example, 150 ms in one call gives six steps
    // and the remaining 30 ms is discarded.
    int remaining = 5;
    elapsed += amount;
    while (threshold < elapsed && this.mode == mode && active && stackDepth > 0) {
      int current = remaining;
      remaining = current - 1;
      if (current < 0) {
        threshold = elapsed;
        break;
      }
      threshold += 20;
      this.animTime += 20;
      stepState(currentState(), elapsed, 20);
    }
    return 0;
  }

  public final synchronized void paintMenus(Graphics graphics) {
    if (stackDepth > 0) {
      int state = currentState();
      // Each paint entry draws only its own range of screen ids and only in its own mode, so a
      // screen never gets painted by both.
      if (this.mode == 2 && state >= 0 && state < 13 && active) {
        paintGame(graphics);
      }
    }
  }

  public final synchronized void paintMatch(Graphics graphics) {
    if (stackDepth > 0) {
      int state = currentState();
      if (this.mode == 4 && state >= 13 && state < 35 && active) {
        paintGame(graphics);
      }
    }
  }

  private void resetLayout() {
    computeLayout();
    refreshScreen();
  }

  /**
   * A match in phase -1 or 15 is not saved. For any other phase, settings are saved, and the
   * resumable match is stored too unless the game is in mode 2 or the overlay is up.
   */
  public final void leaveGame() {
    if (!SaveData.isOverlayShowing()) {
      if (gameState != null) {
        if (gameState.phase != -1 && gameState.phase != 15) {
          saveState();
          if (SaveData.gameMode != 2 && !SaveData.isOverlayShowing()) {
            saveProgress();
          }
          flushState();
        }
      }
    }
    resetSession(false);
    stackDepth = 0;
  }

  /**
   * Builds textTable from resource 1 followed by resource 0, so indexes into the second part are
   * offset by the first array's length. labelWidth is the widest of the first four entries plus 8,
   * but at least 48. For example, widths 30 and 52 give 60.
   */
  public final void loadStrings() {
    ensureLoaded();
    String[] first = (String[])loadResource(1);
    String[] second = (String[])loadResource(0);
    textTable = new String[first.length + second.length];
    System.arraycopy(first, 0, textTable, 0, first.length);
    System.arraycopy(second, 0, textTable, first.length, second.length);
    labelWidth = 48;
    for (int i = 0; i <= 3; i++) {
      labelWidth = MathUtil.max(Renderer.measure(textTable[i], 0) + 8, labelWidth);
    }
  }

  public final void releaseResources() {
    if (Renderer.sprites != null) {
      // Keeps menu sprites 0..4 and drops match sprites and cached images so the garbage collector
      // can reclaim them.
      for (int i = 5; i < 79; i++) {
        Renderer.sprites[i] = null;
      }
    }
    if (primaryMenu != null) {
      primaryMenu.onEnter();
    }
    if (Renderer.images != null) {
      for (int i = 0; i < Renderer.images.length; i++) {
        Renderer.images[i] = null;
      }
      Renderer.images = null;
    }
    MainMenu.imageCache = null;
    MainMenu.frameCache = null;
    primaryMenu = null;
    currentMenu = null;
    SaveData.mainMenu = null;
    System.gc();
  }

  public final int getMinimumTier() {
    return -1;
  }

  /**
   * Works only while DCBlack.instance exists and a match is running. For each of bonus 0 and bonus
   * 1 that is not yet marked in hintMask, it consumes a pending progress flag set by buildHints
   * and grants the bonus flag once. It returns the index of the first bonus granted, after saving,
   * or -1.
   */
  public final int tryApplyBonus() {
    if (DCBlack.instance != null && isInGame()) {
      for (int i = 0; i <= 1; i++) {
        int bit = 1 << i;
        if ((hintMask & bit) == 0) {
          int applied = 0;
          if (i == 0) {
            if ((SaveData.progressFlags & 0x100000) != 0) {
              SaveData.progressFlags &= ~0x100000;
              if ((SaveData.progressFlags & 0x400000) == 0) {
                SaveData.progressFlags |= 0x400000;
                applied = 1;
              }
            }
          } else if (i == 1 && (SaveData.progressFlags & 0x200000) != 0) {
            SaveData.progressFlags &= ~0x200000;
            if ((SaveData.progressFlags & 0x800000) == 0) {
              SaveData.progressFlags |= 0x800000;
              applied = 1;
            }
          }
          if (applied != 0) {
            hintMask |= bit;
            saveState();
            flushState();
            return i;
          }
        }
      }
    }
    return -1;
  }

  /**
   * Keypad 4 and 6 map to -1 and +1, matching the MIDP digit key codes 52 and 54;
   * verticalDirection does the same for 2 and 8.
   */
  private static int horizontalDirection(int key) {
    switch (key) {
      case 52:
        return -1;
      case 54:
        return 1;
      default:
        return 0;
    }
  }

  private static int verticalDirection(int key) {
    switch (key) {
      case 50:
        return -1;
      case 56:
        return 1;
      default:
        return 0;
    }
  }

  /**
   * Index into the id table read by ensureLoaded, which must have run first.
   */
  public static final Object loadResource(int index) {
    return readResource(resourceIds[index]);
  }

  // The low three bits of the header select int[][] (2), int[] (1) or text ids (3).
  private static Object readResource(int id) {
    DataInputStream stream = null;
    try {
      stream = Platform.open(id);
      // Each resource starts with a short header. kind 3 reads a table of text ids and looks each
      // one up, leaving null where the id is -1. Kinds other than 1, 2 and 3 give null.
      int kind = stream.readShort() & 7;
      if (kind == 2) {
        short count = stream.readShort();
        int[][] matrix = new int[count][];
        for (int i = 0; i < count; i++) {
          matrix[i] = readIntArray(stream);
        }
        return matrix;
      }
      int[] values = readIntArray(stream);
      if (kind == 1) {
        return values;
      }
      if (kind != 3) {
        return null;
      }
      String[] result = new String[values.length];
      for (int i = 0; i < values.length; i++) {
        if (values[i] != -1) {
          result[i] = Platform.getText(values[i]);
        }
      }
      return result;
    } catch (IOException e) {
      if (stream != null) {
        try {
          stream.close();
          return null;
        } catch (IOException closeError) {
          return null;
        }
      }
      return null;
    }
  }

  private static int[] readIntArrayResource(int id) {
    try {
      DataInputStream stream = Platform.open(id);
      // Skips the header short; the rest is a plain count-prefixed int list.
      stream.readShort();
      return readIntArray(stream);
    } catch (IOException e) {
      return null;
    }
  }

  private static int[] readIntArray(DataInputStream stream) {
    if (stream != null) {
      try {
        // Format: a short count followed by that many ints. A count of zero gives an empty array,
        // and a read error gives null.
        short count = stream.readShort();
        int[] values = new int[count];
        if (count > 0) {
          int index = 0;
          while (index < count) {
            values[index++] = stream.readInt();
          }
        }
        return values;
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  public static final void playSound(int index) {
    // Does nothing before the sound table is loaded in menu load step 8, for an index outside it,
    // or for entries set to -1.
    if (soundIds != null && index >= 0 && index < soundIds.length && soundIds[index] != -1) {
      Platform.playSound(soundIds[index], 1);
    }
  }

  public Game() {
    // The stack holds up to 10 screens. The three sprite index fields point into the sprites array
    // built by ensureSprites. SaveData.stats has 55 slots, matching getStat indexes 0..54.
    stateStack = new int[10];
    firstSpriteIndex = 0;
    secondSpriteIndex = 1;
    thirdSpriteIndex = 2;
    statsPage = -1;
    SaveData.stats = new int[55];
    SaveData.scoreSlots = new int[15];
    SaveData.bonusSlots = new int[15];
  }

  /**
   * Runs once, from menu load step 7 or openSettings. It creates the settings state, attaches it
   * to currentMenu and loads the current chapter. currentMenu must already exist.
   */
  private final void loadGameState() {
    if (!loaded) {
      gameState = new SaveData();
      attachState(gameState);
      SaveData.loadChapter(SaveData.chapter, false);
      currentMenu.layout();
      loaded = true;
    }
  }

  /**
   * Drops the old state. The first call creates one MainMenu shared as primaryMenu, currentMenu
   * and SaveData.mainMenu. A fresh SaveData is handed to the menu, and it is attached to this game
   * only after loading has finished.
   */
  private final void newSession() {
    resetSession(false);
    if (currentMenu == null) {
      currentMenu = primaryMenu = new MainMenu();
      SaveData.mainMenu = currentMenu;
    }
    gameState = new SaveData();
    currentMenu.setState(gameState);
    if (loaded) {
      attachState(gameState);
    }
  }

  private final void attachState(SaveData state) {
    this.gameState = state;
    currentMenu.setState(this.gameState);
  }

  /**
   * Any key resets the idle timer. Soft keys are handled first. Key 9 acts as back. Keys 13 and 5
   * pop the screen. Key 27 opens the pause screen 27, which is also the left soft key on the board
   * screen 18.
   */
  private final void handleKey(int state, int type, int key) {
    if (gameState != null) {
      gameState.idleTime = 0;
    }
    // type 0 is a key press and type 3 a soft key; the board screen also reacts to type 1 by
    // stepping vertically.
    int pressed = type == 0 ? 1 : 0;
    int softKey = type == 3 ? 1 : 0;
    int keypadKey = Platform.getKeyCode(key);
    int horizontal = horizontalDirection(keypadKey);
    int vertical = verticalDirection(keypadKey);
    if (softKey != 0) {
      if (key == 9) {
        onBack(true);
        return;
      }
      if (key == 13 || key == 5) {
        popState();
        return;
      }
      if (key == 27) {
        pushState(27);
        return;
      }
    }
    switch (state) {
      // On the board, 5 confirms and arrow keys move the cursor. Without a direction, 1 opens
      // screen 28 and 7 opens screen 30, and those screens pop back here on the same key. The case
      // returns so the generic handling below does not run.
      case 18:
        if (pressed != 0 && keypadKey == 53) {
          gameState.confirm();
          return;
        }
        if (horizontal == 0 && vertical == 0) {
          if (pressed != 0 && keypadKey == 49) {
            pushState(28);
            return;
          }
          if (pressed != 0 && keypadKey == 55) {
            pushState(30);
          }
        } else {
          if (pressed != 0) {
            gameState.moveCursor(horizontal, vertical, false);
            return;
          }
          if (type == 1) {
            gameState.step(vertical);
            return;
          }
        }
        return;
      // Dialog screens 21 to 23 answer yes when the soft key is 2, then close the message and pop.
      // Execution then falls through to the shared handling with the old state id.
      case 21:
        if (softKey != 0) {
          gameState.answerPayment(key == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
      case 22:
        if (softKey != 0) {
          gameState.answerPurchase(key == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
      case 23:
        if (softKey != 0) {
          gameState.answerExchange(key == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
    }
    // Soft key 1 or keypad 5 activates the current screen through handleCommand with result 0.
    if (softKey != 0 && key == 1 || pressed != 0 && keypadKey == 53) {
      handleCommand(state, 0);
    } else if (state >= 13) {
      if (pressed != 0) {
        if (state == 28) {
          if (keypadKey == 49) {
            popToState(18);
          }
        } else if (state == 30) {
          if (keypadKey == 55) {
            popToState(18);
          }
        } else if (state == 24) {
          if (horizontal != 0) {
            primaryMenu.moveSelection(horizontal);
          }
        }
      }
      if (vertical != 0) {
        currentMenu.handleKey(type, key);
      }
    }
    // The screen's own Menu also gets the key, with the arguments in the order key, type.
    Menu menu = screens[state];
    if (menu != null) {
      menu.handleKey(key, type);
    }
    // Keeps focusIndex and the info lines in step with the selection on the stage list.
    if (state == 1) {
      focusIndex = screens[1].selected;
      showInfo(focusIndex);
    }
  }

  /**
   * Builds or refreshes whatever the given screen needs. Some cases move on at once by pushing,
   * replacing or calling handleCommand when there is nothing to show. Soft keys reset to none and
   * a redraw is requested first.
   */
  private final void openScreen(int state) {
    leftSoftKey = -1;
    rightSoftKey = -1;
    needsRedraw = true;
    if (currentMenu != null) {
      currentMenu.clearMessages();
    }
    switch (state) {
      case 0: {
        // The main menu shows only when the progress flag 0x10000 is set outside trial mode, or
        // when DCBlack.skipTutorial is set. Otherwise the flag is set and saved, and openSettings
        // starts a mode 1 match on chapter 4.
        if (!trialMode && (SaveData.progressFlags & 0x10000) != 0 || DCBlack.skipTutorial) {
          resetSession(false);
          Image[] images = {Renderer.sprites[1], Renderer.sprites[1], Renderer.sprites[0]};
          screens[0] = newBasicScreen(Platform.getText(327686), 5, 0, 13);
          int slot = 0;
          if (hasSavedMatch()) {
            // Each item id equals its text id, which handleCommand case 0 compares against. The
            // resume item is added only when a saved match exists.
            screens[0].addItem(slot++, 0, Platform.getText(327690), images, 327690);
          }
          screens[0].addItem(slot++, 0, Platform.getText(327687), images, 327687);
          Image[] images1 = {Renderer.sprites[3], Renderer.sprites[3], Renderer.sprites[0]};
          screens[0].addItem(slot++, 0, Platform.getText(327688), images1, 327688);
          Image[] images2 = {Renderer.sprites[4], Renderer.sprites[4], Renderer.sprites[0]};
          screens[0].addItem(slot++, 0, Platform.getText(327689), images2, 327689);
          Image[] images3 = {Renderer.sprites[1], Renderer.sprites[1], Renderer.sprites[0]};
          screens[0].addItem(slot, 0, Platform.getText(524370), images3, 524370);
          refreshScreen();
          focusIndex = 0;
          break;
        } else {
          SaveData.progressFlags |= 0x10000;
          saveState();
          openSettings();
          break;
        }
      }
      case 1: {
        int slot = 0;
        String title = Platform.getText(327687);
        screens[1] = newGridScreen(0, 6, 0, 0, 5);
        Image[] images = {Renderer.sprites[1], Renderer.sprites[1], Renderer.sprites[0]};
        int stageFourLocked = 0;
        int stageFiveLocked = 0;
        // Stages 4 and 5 stay disabled until buildHints sets progress flags 0x4000 and 0x8000.
        if ((SaveData.progressFlags & 0x4000) == 0) {
          stageFourLocked = 1;
        }
        if ((SaveData.progressFlags & 0x8000) == 0) {
          stageFiveLocked = 1;
        }
        screens[1].addItem(0, 0, Platform.getText(327692), images, 0);
        screens[1].addItem(4, 0, Platform.getText(327693), images, 1);
        screens[1].addItem(1, 0, Platform.getText(327694), images, 2);
        screens[1].addItem(5, 0, Platform.getText(327695), images, 3);
        screens[1].addItem(2, 0, Platform.getText(327696), images, 4);
        screens[1].addItem(3, 0, Platform.getText(327697), images, 5);
        screens[1].setDisabled(4, stageFourLocked);
        screens[1].setDisabled(5, stageFiveLocked);
        screens[1].setTitle(title, null, 1);
        focusIndex = MathUtil.max(0, MathUtil.min(5, focusIndex));
        screens[1].select(focusIndex);
        showInfo(focusIndex);
        break;
      }
      case 2: {
        String title = Platform.getText(327687);
        screens[2] = newGridScreen(2, 3, 0, 1, 5);
        screens[2].setTitle(title, null, 1);
        showInfo(focusIndex);
        break;
      }
      case 3: {
        String title = Platform.getText(327702);
        String subtitle = Platform.getText(327703);
        screens[3] = newTwoLineScreen(title, subtitle);
        screens[3].setCommand(-1, 0);
        screens[3].setCommand(5, 1);
        refreshScreen();
        break;
      }
      case 4: {
        int required = MathUtil.abs(stageTable[SaveData.level][7]);
        int current = SaveData.points;
        if (current >= required) {
          pushState(14);
          break;
        } else {
          String title = Platform.getText(327707);
          int delta = required - current;
          String body = formatText(327708, new String[] {Integer.toString(required), Integer.toString(current)});
          screens[4] = newTwoLineScreen(title, body);
          refreshScreen();
          SaveData.points += delta;
          SaveData.totalPoints += delta;
          break;
        }
      }
      case 5: {
        // Chapter selection appears only once the whole campaign is unlocked; otherwise it turns
        // into the chapter intro screen 6.
        if (!SaveData.allUnlocked) {
          replaceState(6);
          break;
        } else {
          screens[5] = newGridScreen(0, 4, 0, 0, 5);
          String title = Platform.getText(327704);
          screens[5].setTitle(title, null, 1);
          Image image = Renderer.sprites[1];
          Image[] images = {image, image, image};
          for (int i = 0; i < 4; i++) {
            String label = getChapterTitle(i);
            screens[5].addItem(i, 0, label, images, i);
          }
          refreshScreen();
          break;
        }
      }
      case 6: {
        // The intro is shown once per chapter. Flag 0x1000000 marks it as seen, and handleCommand
        // case 5 and buildTrainingHint clear it. When it is already seen, or its text is null, the
        // flow moves on to screen 7.
        if ((SaveData.flags & 0x1000000) != 0) {
          replaceState(7);
          break;
        } else {
          String title = SaveData.texts[0];
          String body = SaveData.texts[1];
          if (body != null) {
            screens[6] = newTwoLineScreen(title, body);
            refreshScreen();
            SaveData.flags |= 0x1000000;
            saveState();
            break;
          } else {
            handleCommand(state, 0);
            break;
          }
        }
      }
      case 7: {
        String title = SaveData.texts[0];
        String body = SaveData.texts[2];
        if (body != null) {
          screens[7] = newTwoLineScreen(title, body);
          refreshScreen();
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 8: {
        resetSession(false);
        int count = SaveData.counts[0];
        String title = SaveData.texts[0];
        Menu list = newGridScreen(0, count, 0, 0, 5);
        // A zero mask is raised to 1 so the first mission can always be chosen.
        if (SaveData.unlockedMask == 0) {
          SaveData.unlockedMask = 1;
        }
        list.setTitle(title, null, 1);
        for (int i = 0; i < count; i++) {
          String label = getMissionText(i, 0);
          int bit = 1 << i;
          int locked = 0;
          Image image;
          if ((SaveData.unlockedMask & bit) == 0) {
            image = Renderer.sprites[0];
            locked = 1;
          } else if ((SaveData.completedMask & bit) == 0) {
            image = Renderer.sprites[1];
          } else {
            image = Renderer.sprites[2];
          }
          if (image == null) {
            list.addItem(i, 0, label, null, i);
          } else {
            list.addItem(i, 0, label, new Image[] {image, image, image}, i);
          }
          list.setDisabled(i, locked);
        }
        int focus = 0;
        // Focuses the end of the unlocked run starting at mission 0. Mask 0b0111 gives focus 2,
        // since bit 3 is clear.
        if (!SaveData.allUnlocked) {
          for (;(SaveData.unlockedMask & 1 << focus + 1) != 0; focus++) {}
        }
        list.select(focus);
        screens[8] = list;
        refreshScreen();
        break;
      }
      case 9: {
        String title = Platform.getText(327705);
        String body = Platform.getText(327706);
        screens[9] = newTwoLineScreen(title, body);
        screens[9].setCommand(-1, 0);
        screens[9].setCommand(5, 1);
        refreshScreen();
        break;
      }
      case 11: {
        int goal = SaveData.counts[4];
        int current = SaveData.points;
        if (current >= goal) {
          pushState(14);
          break;
        } else {
          String title = Platform.getText(327707);
          int delta = goal - current;
          String body = formatText(327708, new String[] {Integer.toString(goal), Integer.toString(current)});
          screens[11] = newTwoLineScreen(title, body);
          refreshScreen();
          SaveData.points += delta;
          SaveData.totalPoints += delta;
          break;
        }
      }
      case 12: {
        Menu list = newBasicScreen(Platform.getText(327689), 2, 0, 5);
        list.addItem(0, 0, Platform.getText(327691), null, 327691);
        String title = Platform.getText(655386);
        // Choices read "2" to "6", and the default index 2 shows "4". handleCommand adds 2 to the
        // index, so the level equals the number shown.
        String[] choices = new String[5];
        for (int i = 0; i < 5; i++) {
          choices[i] = Integer.toString(i + 2);
        }
        list.addChoice(1, title, null, choices, null, 0);
        list.setChoice(1, 2);
        screens[12] = list;
        refreshScreen();
        break;
      }
      case 13: {
        // loadProgress replaces the whole screen stack and opens the saved top screen, so popState
        // only runs when nothing could be restored. The saved copy is discarded either way.
        boolean resumed = loadProgress();
        clearSaved();
        if (resumed) {
          gameStarted = false;
          currentMenu.resume();
          break;
        } else {
          popState();
          break;
        }
      }
      // Starts a match and swaps screen 14 for the first match screen. Mode 1 opens the mission
      // text screen 26, mode 0 the goal screen 17, and other modes go straight to the board 18.
      case 14:
        if (trialMode) {
          trialMode = false;
        }
        newSession();
        gameStarted = false;
        gameState.start();
        updateHint();
        screenHidden = SaveData.gameMode == 2;
        SaveData.pendingAction = 0;
        SaveData.elapsedMillis = 0;
        SaveData.lastRound = -1;
        if (!SaveData.isOverlayShowing()) {
          clearSaved();
        }
        if (SaveData.gameMode == 1) {
          replaceState(26);
        } else if (SaveData.gameMode == 0) {
          replaceState(17);
        } else {
          replaceState(18);
        }
        pendingHints = null;
        abandoned = false;
        break;
      case 15:
      case 17: {
        String text = buildBattleLabel();
        if (text != null) {
          String[] lines = Renderer.split(text, panelWidth, 1);
          currentMenu.showPages(new String[][] {lines});
          leftSoftKey = 1;
          rightSoftKey = 9;
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 16: {
        String[][] pages = buildStatusPages();
        // In mode 2 the status pages are shown only when the current player differs from the one
        // they were last shown for; otherwise the flow moves straight on.
        if (SaveData.gameMode == 2) {
          if (SaveData.currentPlayer != SaveData.lastRound) {
            SaveData.lastRound = SaveData.currentPlayer;
          } else {
            pages = null;
          }
        }
        if (pages != null) {
          currentMenu.showPages(pages);
          leftSoftKey = 1;
          rightSoftKey = 9;
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 18:
        leftSoftKey = 27;
        rightSoftKey = 9;
        break;
      case 19:
        primaryMenu.clearOverlay();
        primaryMenu.clearHighlights();
        if (SaveData.gameMode == 2) {
          primaryMenu.setActive(false);
        }
        // With the overlay up and the match lost, the chapter is reloaded and the stack returns to
        // the main menu instead of showing results.
        if (SaveData.isOverlayShowing()) {
          if (!won) {
            SaveData.loadChapter(SaveData.chapter, false);
            popToState(0);
            break;
          }
        }
        SaveData.syncState = null;
        SaveData.syncData = null;
        SaveData.savedState = null;
        if (!gameStarted) {
          showDetails(won);
          gameStarted = true;
          break;
        }
        break;
      case 20: {
        String text = Platform.getText(458762);
        currentMenu.showText(text, 0);
        break;
      }
      case 21: {
        int player = gameState.playerIndex;
        // The message shows half of priceOf for the active player.
        String text = formatOneText(458763, Integer.toString(gameState.priceOf(player, player, 0) / 2));
        currentMenu.showMessage(text);
        break;
      }
      case 22: {
        int row = gameState.selectedRow;
        int column = gameState.selectedColumn;
        String name = gameState.nameOf(row);
        int value = gameState.valueAt(row, column);
        String text = formatText(458764, new String[] {name, Integer.toString(value)});
        currentMenu.showMessage(text);
        break;
      }
      case 23: {
        int row = gameState.selectedRow;
        int column = gameState.selectedColumn;
        String name = gameState.nameOf(row);
        String first = SaveData.formatValue(gameState.amountAt(row, column, 0));
        String second = SaveData.formatValue(gameState.amountAt(row, column, 2));
        String text = formatText(458765, new String[] {name, first, second});
        currentMenu.showMessage(text);
        break;
      }
      // Stores the turn outside mode 2, and resets the deadline so stepState starts a fresh
      // two-second wait once animations settle.
      case 24:
        leftSoftKey = 1;
        rightSoftKey = 9;
        if (SaveData.gameMode != 2) {
          if (!SaveData.isOverlayShowing()) {
            saveProgress();
          }
          saveState();
          flushState();
        }
        deadline = -1;
        break;
      case 25:
        if (gameState.message != null) {
          currentMenu.showText(gameState.message, 0);
          break;
        } else {
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
          break;
        }
      case 26: {
        String text = getMissionText(SaveData.level, 1);
        if (text != null) {
          currentMenu.showText(text, 0);
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 27: {
        screens[27] = newBasicScreen(Platform.getText(327709), 6, 0, 5);
        Image[] images = {Renderer.sprites[34], Renderer.sprites[34], Renderer.sprites[34]};
        screens[27].addItem(0, 0, Platform.getText(327710), images, 327710);
        Image[] images1 = {Renderer.sprites[37], Renderer.sprites[37], Renderer.sprites[37]};
        screens[27].addItem(1, 0, Platform.getText(327711), images1, 327711);
        screens[27].addItem(2, 0, Platform.getText(327681), null, 327681);
        screens[27].addItem(3, 0, Platform.getText(327683), null, 327683);
        screens[27].addItem(4, 0, Platform.getText(327712), null, 327712);
        refreshScreen();
        break;
      }
      case 28: {
        String text;
        if (gameState.phase == 10 && gameState.activePlayer == gameState.playerIndex) {
          int index = gameState.rollIndex();
          text = formatOneText(393217, textTable[0 + index]);
        } else {
          text = Platform.getText(393218);
        }
        screens[28] = newGridScreen(2, 1, 0, 5, -1);
        screens[28].addItem(0, 1, text, null, 327710);
        screens[28].setTitle(Platform.getText(327710), null, 3);
        refreshScreen();
        break;
      }
      case 30: {
        String text = "";
        int change = gameState.trend;
        // trend maps to five texts: 4 or more, 1 to 3, 0, -1 to -3, and -4 or less.
        if (change >= 4) {
          text = Platform.getText(393219);
        } else if (change < 4 && change > 0) {
          text = Platform.getText(393220);
        } else if (change == 0) {
          text = Platform.getText(393221);
        } else if (change > -4 && change < 0) {
          text = Platform.getText(393222);
        } else if (change <= -4) {
          text = Platform.getText(393223);
        }
        screens[30] = newGridScreen(2, 1, 0, 5, -1);
        screens[30].addItem(0, 1, text, null, 327711);
        screens[30].setTitle(Platform.getText(327711), null, 3);
        refreshScreen();
        break;
      }
      case 31: {
        String text = Platform.getText(327680);
        screens[31] = newGridScreen(2, 1, 0, 5, -1);
        screens[31].addItem(0, 1, text, null, 327681);
        screens[31].setTitle(Platform.getText(327681), null, 3);
        refreshScreen();
        break;
      }
      case 32: {
        String text = Platform.getText(327682);
        screens[32] = newGridScreen(2, 1, 0, 5, -1);
        screens[32].addItem(0, 1, text, null, 327683);
        screens[32].setTitle(Platform.getText(327683), null, 3);
        refreshScreen();
        break;
      }
      case 33: {
        String text = Platform.getText(393216);
        screens[33] = newGridScreen(2, 1, 0, 5, -1);
        screens[33].addItem(0, 1, text, null, 327712);
        screens[33].setTitle(Platform.getText(327712), null, 3);
        refreshScreen();
        break;
      }
      case 34: {
        screens[34] = newGridScreen(2, 1, 3, 1, 9);
        // The text id depends on whether sync state is present. Both texts get the one-based
        // current player and the round number.
        String text = formatText(SaveData.syncState == null ? 655405 : 458799, new String[] {Integer.toString(SaveData.currentPlayer + 1), Integer.toString(gameState.round)});
        screens[34].addItem(0, 1, text, null, 0);
        screens[34].setTitle(Platform.getText(327689), null, 3);
        refreshScreen();
        playSound(0);
        MainMenu.setTransition(false, false);
        screenHidden = false;
        break;
      }
    }
  }

  /**
   * Lists 1 and 2 rebuild their info lines; other screens are sized to the panel. The second block
   * acts on the inherited menu and visible fields, selecting the first row and fitting it to the
   * content size.
   */
  private void refreshScreen() {
    if (stackDepth > 0) {
      if (screens != null && screens[currentState()] != null) {
        int state = currentState();
        Menu list = screens[state];
        switch (state) {
          case 1:
            showInfo(list.selected);
            break;
          case 2:
            showInfo(list.selected);
            break;
          default:
            showScreen(state);
            break;
        }
      }
    }
    if (visible) {
      if (menu != null) {
        menu.select(0);
        menu.setSize(ScreenController.contentWidth, ScreenController.contentHeight);
      }
    }
  }

  /**
   * Chapters 0 to 3 use resources 11 to 14, and chapter 4 uses resource 10. The title is the first
   * string, and unknown chapters give null.
   */
  private static String getChapterTitle(int chapter) {
    String[] names = null;
    switch (chapter) {
      case 0:
        names = (String[])loadResource(11);
        break;
      case 1:
        names = (String[])loadResource(12);
        break;
      case 2:
        names = (String[])loadResource(13);
        break;
      case 3:
        names = (String[])loadResource(14);
        break;
      case 4:
        names = (String[])loadResource(10);
        break;
      default:
        break;
    }
    if (names != null) {
      return names[0];
    }
    return null;
  }

  /**
   * Hint 0 is offered in chapter 0 up to level 4 and hint 1 in chapter 3, each only while its
   * hintMask bit is clear and no overlay shows. Hint 3 follows the overlay.
   */
  private static boolean isHintDue(int hint, int chapter, int level) {
    switch (hint) {
      case 0:
        if ((hintMask & 1) == 0) {
          if (!SaveData.isOverlayShowing() && chapter == 0 && level <= 4) {
            return true;
          }
          return false;
        }
        break;
      case 1:
        if ((hintMask & 2) == 0) {
          if (!SaveData.isOverlayShowing() && chapter == 3) {
            return true;
          }
          return false;
        }
        break;
      case 3:
        return SaveData.isOverlayShowing();
      default:
        break;
    }
    return false;
  }

  /**
   * Only campaign mode (mode 1) shows hints, and the first due hint in the order 0, 1, 3 wins;
   * otherwise the hint is cleared with -1.
   */
  public static final void updateHint() {
    if (SaveData.gameMode == 1) {
      int chapter = SaveData.chapter;
      int level = SaveData.level;
      if (isHintDue(0, chapter, level)) {
        primaryMenu.setHint(0);
        return;
      }
      if (isHintDue(1, chapter, level)) {
        primaryMenu.setHint(1);
        return;
      }
      if (isHintDue(3, chapter, level)) {
        primaryMenu.setHint(3);
        return;
      }
      primaryMenu.setHint(-1);
      return;
    }
    primaryMenu.setHint(-1);
  }

  private final void buildInfo(int stage) {
    int playerCount = stageTable[stage][4];
    int startingCash = stageTable[stage][5];
    String line1 = formatText(655387, new String[] {Integer.toString(playerCount), Integer.toString(startingCash)});
    int nameIndex = stageTable[stage][0];
    String line2 = formatOneText(655388, textTable[nameIndex + 60]);
    String line3 = null;
    switch (stage) {
      case 0:
      case 1:
      case 4:
      case 5:
        line3 = Platform.getText(655390);
        break;
      case 2:
        line3 = Platform.getText(655391);
        break;
      case 3:
        line3 = Platform.getText(655392);
        break;
      default:
        break;
    }
    infoLines = new String[3];
    infoLines[1] = line1;
    infoLines[2] = line2;
    infoLines[0] = line3;
  }

  private final void showInfo(int stage) {
    buildInfo(stage);
    layoutInfo();
  }

  private final void layoutInfo() {
    if (screens[1] != null) {
      // Leaves three text lines plus a gap above the list for paintInfo.
      infoY = 3 * Renderer.lineHeight + Renderer.gap;
      int height = Platform.getHeight() - Platform.getFontHeight() - infoY - 4;
      screens[1].setSize(panelWidth, height);
    }
  }

  private final void showScreen(int state) {
    setupScreen(screens[state], panelWidth, panelHeight);
  }

  /**
   * The menu half needs 10 steps, or 1 in trial mode, where the rest is moved into the match half.
   * The match half needs 1 step, or 201 (144 draw steps, 56 sprite loads and 1 final step) while
   * match sprites are missing. Trial adds 9.
   */
  private int countLoadSteps(boolean menuHalf) {
    if (menuHalf) {
      if (trialMode) {
        return 1;
      }
      return 10;
    }
    int count = 1;
    if (Renderer.sprites[5] == null || loadingSprites) {
      loadingSprites = true;
      count = 201;
    }
    if (trialMode) {
      count += 9;
    }
    return count;
  }

  private void runLoadStep(boolean menuHalf, int step) {
    // In trial mode, match steps 0 to 8 run menu steps 1 to 9, and later match steps shift down by
    // 9. This way the deferred menu loading happens during the match load.
    if (trialMode) {
      if (!menuHalf) {
        if (step < 9) {
          step++;
          menuHalf = true;
        } else {
          step -= 9;
        }
      }
    }
    if (menuHalf) {
      if (step != 0) {
        // Menu steps 1 to 5 load sprites 0 to 4. Steps 6, 7 and 8 then load the tables, the
        // settings state and strings, and the sound ids. Step 9 does nothing.
        if (--step < 5) {
          if (Renderer.sprites[step] == null) {
            Renderer.loadSprite(step);
          }
          return;
        }
        step -= 5;
        switch (step) {
          case 0:
            stageTable = (int[][])loadResource(3);
            trackTable = (int[][])loadResource(2);
            SaveData.moveTable = (int[][])loadResource(17);
            SaveData.rankTable = (int[][])loadResource(18);
            SaveData.costTable = (int[][])loadResource(15);
            SaveData.rewardTable = (int[][])loadResource(16);
            return;
          case 1:
            loadGameState();
            loadStrings();
            return;
          case 2:
            if (soundIds == null) {
              soundIds = readIntArrayResource(2555907);
            }
            break;
          default:
            break;
        }
        return;
      }
      // Step 0 prepares the base resources and layout and loads settings, falling back to chapter
      // 0 when none are stored. Trial mode turns on while progress flag 0x10000 is unset and the
      // skip flag is off.
      ensureLoaded();
      resetLayout();
      if (!loadState()) {
        SaveData.loadChapter(0, true);
      }
      if (!trialMode && (SaveData.progressFlags & 0x10000) == 0 && !DCBlack.skipTutorial) {
        trialMode = true;
      }
      if (Renderer.fontTable == null) {
        Renderer.fontTable = readIntArrayResource(2555906);
        return;
      }
    } else {
      if (loadingSprites) {
        // Steps 0 to 143 are drawing steps, and steps 144 to 199 fill sprite slots 5 to 60.
        if (step < 144) {
          Renderer.draw(step);
          return;
        }
        int slot = step - 144;
        if (slot < 56) {
          if (Renderer.sprites[slot + 5] == null) {
            Renderer.loadSprite(slot + 5);
          }
          return;
        }
      }
      // The last step loads slot 62 and tints slot 63 and slots 64 to 78, once each, with tint
      // indexes -1 and 0 to 14.
      if (Renderer.sprites[62] == null) {
        Renderer.sprites[62] = Platform.loadImage(589827);
      }
      Renderer.sprites[63] = MainMenu.tintImage(-1, Renderer.sprites[63]);
      for (int i = 0; i < 15; i++) {
        Renderer.sprites[i + 64] = MainMenu.tintImage(i, Renderer.sprites[i + 64]);
      }
    }
  }

  private final void paintGame(Graphics graphics) {
    if (renderer == null) {
      renderer = new Renderer();
    }
    renderer.setTarget(graphics, Platform.getWidth(), Platform.getHeight());
    if (!screenHidden) {
      // On the first paint after a screen opens, the timer is reset. A screen with a Menu gets it
      // invalidated; one without gets its soft keys drawn.
      if (needsRedraw) {
        Platform.resetTimer();
        Menu list = screens[currentState()];
        if (list != null) {
          list.invalidate();
        } else {
          if (leftSoftKey >= 0) {
            Platform.drawSoftKey(leftSoftKey, 0);
          }
          if (rightSoftKey >= 0) {
            Platform.drawSoftKey(rightSoftKey, 1);
          }
        }
        needsRedraw = false;
      }
      int state = currentState();
      // Menu screens and screen 34 get the gradient background. Match screens are drawn by
      // currentMenu, but only once a game state exists.
      switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 11:
        case 12:
        case 34:
          paintBackground(renderer);
          break;
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
          if (gameState != null) {
            currentMenu.paint(renderer, state, animTime);
          }
          break;
      }
      // Screen 1 draws its list below infoY and adds the info lines after the 500 ms intro; other
      // screens draw their Menu at the top.
      if (state != 1) {
        Menu list = screens[currentState()];
        if (list != null) {
          renderer.drawMenu(list, 0, 0, 3, animTime, 500);
          return;
        }
      } else {
        Menu list = screens[currentState()];
        if (list != null) {
          renderer.drawMenu(list, 0, infoY, 17, animTime, 500);
        }
        if (infoLines != null) {
          if (animTime >= 500) {
            paintInfo(renderer);
          }
        }
      }
    }
  }

  private static void paintBackground(Renderer canvas) {
    canvas.fillGradient(4222473, 7911488);
  }

  private final void paintInfo(Renderer canvas) {
    int x = canvas.width >> 1;
    int y = Renderer.gap >> 1;
    for (int i = 0; i < infoLines.length; i++) {
      if (infoLines[i] != null) {
        canvas.drawText(infoLines[i], x, y, 1, 17);
        y += Renderer.lineHeight;
      }
    }
  }

  /**
   * The panel is 80 percent of the width, and its height loses a margin at top and bottom. That
   * margin is 20 percent of the height, but at least the font height plus 4. For 240 by 320 with a
   * 16 px font: width 192, margin 64, height 192.
   */
  private static void computeLayout() {
    panelWidth = Platform.getWidth() * 80 / 100;
    int margin = MathUtil.max(Platform.getFontHeight() + 4, Platform.getHeight() * 20 / 100);
    panelHeight = Platform.getHeight() - (margin << 1);
    if (currentMenu != null) {
      currentMenu.layout();
    }
  }

  /**
   * Advances the top screen by one 20 ms step. A running match counts idle time first. A Menu
   * result of kind 1 becomes a command; screens without a Menu are driven by state id.
   */
  private final void stepState(int state, int time, int delta) {
    if (gameState != null) {
      if (gameState.phase != -1) {
        gameState.idleTime += delta;
        // Leave the match after a minute without input.
        if (gameState.idleTime > 60000) {
          onBack(true);
          return;
        }
      }
    }
    Menu list = screens[state];
    if (list != null) {
      int[] result = list.update(delta);
      if (result != null && result[0] == 1) {
        handleCommand(state, result[1]);
        return;
      }
    } else {
      switch (state) {
        case 15:
        case 16:
        case 17:
          // Goal and status screens move on by themselves once currentMenu stops being busy.
          currentMenu.tick(delta);
          if (!currentMenu.isBusy()) {
            handleCommand(state, 0);
          }
          break;
        case 18:
          // In mode 2, a queued action is handled first, before ticking the match. Afterwards, if
          // the current player hasn't finished and isn't spectating, the sync state is finished.
          if (SaveData.gameMode == 2) {
            if (SaveData.pendingAction != 0) {
              int pending = SaveData.pendingAction;
              SaveData.pendingAction = 0;
              dispatchAction(pending);
              return;
            }
          }
          dispatchAction(gameState.tick(time, delta));
          if (SaveData.gameMode == 2) {
            if (!SaveData.finished[SaveData.currentPlayer] && !SaveData.spectating) {
              SaveData.syncState.finish(1);
              return;
            }
          }
          break;
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 25:
        case 26:
        case 27:
        case 28:
        case 29:
        case 30:
        case 31:
        case 32:
        case 33:
          currentMenu.tick(delta);
          return;
        case 24:
          currentMenu.tick(delta);
          // The two-second wait starts only after currentMenu and MainMenu are idle. Highlights
          // and messages are cleared at that moment.
          if (deadline == -1) {
            if (!currentMenu.isBusy() && !MainMenu.isWaiting()) {
              deadline = currentMenu.getTime() + 2000;
              currentMenu.clearMessages();
              primaryMenu.clearHighlights();
              primaryMenu.clearOverlay();
            }
          }
          if (deadline != -1 && currentMenu.getTime() >= deadline) {
            handleCommand(24, 0);
            return;
          }
          break;
      }
    }
  }

  /**
   * result is the id reported by the screen's Menu, or 0 for the generic confirm key. Ids on
   * screens 0, 12 and 27 must match the item ids set in openScreen.
   */
  private final void handleCommand(int state, int result) {
    switch (state) {
      case 0:
        if (result == 327687) {
          pushState(1);
        } else if (result == 327688) {
          pushState(5);
        } else if (result == 327689) {
          pushState(12);
        } else if (result == 327690) {
          pushState(13);
        } else if (result == 524370) {
          openSettings();
        }
        break;
      case 1: {
        int choice = screens[1].selected;
        // Only enabled stages start; item state 0 is treated as selectable.
        if (screens[1].getItemState(choice) == 0) {
          SaveData.gameMode = 0;
          SaveData.level = choice;
          replaceState(4);
        }
        break;
      }
      case 2:
        replaceState(4);
        break;
      case 4:
        replaceState(14);
        break;
      case 5: {
        int choice = screens[5].selected;
        SaveData.chapter = choice;
        // Choosing a chapter unlocks and completes every mission in it, and clears the intro-seen
        // flag so screen 6 shows again.
        SaveData.unlockedMask = -1;
        SaveData.completedMask = -1;
        SaveData.flags &= 0xfeffffff;
        SaveData.loadChapter(choice, true);
        pushState(6);
        break;
      }
      case 6:
        replaceState(7);
        break;
      case 7:
        replaceState(8);
        break;
      case 8: {
        int choice = screens[8].selected;
        if ((SaveData.unlockedMask & 1 << choice) != 0) {
          SaveData.gameMode = 1;
          SaveData.level = choice;
          pushState(11);
        }
        break;
      }
      case 9:
        popState();
        break;
      case 11:
        pushState(14);
        break;
      case 12:
        if (result == 327691) {
          SaveData.gameMode = 2;
          SaveData.level = 2 + screens[12].getChoice(1);
          pushState(14);
        }
        break;
      case 14:
        break;
      case 15:
      case 17:
        replaceState(18);
        break;
      case 16:
        primaryMenu.clearHighlights();
        replaceState(18);
        break;
      case 19:
        // Results can span pages. After the last page a campaign returns to the mission list, or
        // to the main menu when it is absent or the campaign was just finished; other modes return
        // to the main menu.
        if (!currentMenu.nextPage()) {
          if (SaveData.gameMode == 1) {
            if (!campaignCompleted) {
              if (!popToState(8)) {
                popToState(0);
              }
            } else {
              campaignCompleted = false;
              popToState(0);
            }
          } else {
            popToState(0);
          }
        } else {
          animTime = 0;
        }
        break;
      case 20:
      case 25:
        if (!currentMenu.nextPage()) {
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        } else {
          animTime = 0;
        }
        break;
      case 24:
        if (SaveData.gameMode == 2) {
          gameState.finish(1);
        } else {
          gameState.advance();
        }
        replaceState(18);
        break;
      case 26:
        if (!currentMenu.nextPage()) {
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          replaceState(15);
        } else {
          animTime = 0;
        }
        break;
      case 27:
        if (result == 327710) {
          pushState(28);
          break;
        } else if (result == 327711) {
          pushState(30);
          break;
        } else if (result == 327681) {
          pushState(31);
          break;
        } else if (result == 327683) {
          pushState(32);
          break;
        } else if (result == 327712) {
          pushState(33);
          break;
        }
        break;
      case 34:
        MainMenu.setTransition(true, false);
        popState();
        // After popping, round 1 without sync state replaces the revealed screen with the goal
        // screen 17 before the player event is sent.
        if (SaveData.savedState.round == 1 && SaveData.syncState == null) {
          replaceState(17);
        }
        currentMenu.sendEvent(0x1D000000 | SaveData.currentPlayer);
        break;
    }
  }

  /**
   * Maps the action code from a match tick or a queued action to a screen change. Codes 2 to 4 end
   * the match as lost or won, and 14 merges turn state between players.
   */
  private void dispatchAction(int action) {
    switch (action) {
      case 1:
        replaceState(16);
        break;
      case 2:
      case 3:
        won = false;
        replaceState(19);
        break;
      case 4:
        won = true;
        replaceState(19);
        break;
      case 5:
        pushState(20);
        break;
      case 6:
        pushState(21);
        break;
      case 7:
        pushState(22);
        break;
      case 8:
        pushState(23);
        break;
      case 9:
        replaceState(24);
        // When auto-advance is on, the end-of-turn screen is skipped at once.
        if (SaveData.isAutoAdvance()) {
          handleCommand(24, 0);
        }
        break;
      case 10:
        pushState(25);
        break;
      case 11:
        submitScore(gameState.score, true);
        break;
      case 12:
        if (SaveData.finished[SaveData.currentPlayer] && (SaveData.spectating || SaveData.savedState.round == 1)) {
          pushState(34);
        }
        break;
      case 13:
        popToState(0);
        break;
      case 14:
        if (!SaveData.spectating) {
          // A playing device takes the saved state as current. Player 0 adds to each player's
          // total the difference from the synced total, for example +200 when the synced total is
          // 1200 and the local one 1000. A finished player who is back below target is unmarked.
          attachState(SaveData.savedState);
          MainMenu.setTransition(false, true);
          if (SaveData.currentPlayer == 0) {
            for (int i = 0; i < gameState.playerCount; i++) {
              int diff = SaveData.syncState.totalOf(i) - gameState.totalOf(i);
              gameState.adjust(i, diff);
            }
          }
          if ((SaveData.finished[SaveData.currentPlayer] && gameState.totalOf(SaveData.currentPlayer) < gameState.target)) {
            SaveData.finished[SaveData.currentPlayer] = false;
          }
          if (SaveData.currentPlayer == 0) {
            gameState.settle();
            gameState.postEvent(0x1d000000 | SaveData.currentPlayer);
            int cleared = 0;
            for (int i = 0; i < gameState.playerCount; i++) {
              if (SaveData.finished[i]) {
                cleared++;
              }
            }
            // Outside round 10, two or more finished players move the match on. The current
            // player, if unfinished, gets two events and a finish; the round is not marked over.
            if (SaveData.savedState.round != 10) {
              if (cleared >= 2) {
                gameState.advance();
                if (!SaveData.finished[SaveData.currentPlayer]) {
                  gameState.postEvent(0x14000000);
                  gameState.postEvent(0x16000000);
                  gameState.finish(2);
                }
                break;
              }
            }
            SaveData.roundOver = true;
            gameState.finish(2);
          } else {
            gameState.settle();
            gameState.postEvent(0x1d000000 | SaveData.currentPlayer);
            gameState.signal(1, SaveData.currentPlayer);
            // A finished non-zero player waits while the round is still open. From round 2 onward
            // the status screen is shown instead of finishing.
            if (!SaveData.roundOver) {
              if (SaveData.finished[SaveData.currentPlayer]) {
                if (SaveData.savedState.round > 1) {
                  primaryMenu.setActive(false);
                  replaceState(16);
                }
                break;
              }
            }
            gameState.finish(2);
          }
        } else if (SaveData.syncState != null) {
          SaveData.applySync(SaveData.syncData, SaveData.syncState);
          attachState(SaveData.syncState);
          MainMenu.setTransition(false, true);
          gameState.settle();
          gameState.postEvent(0x1D000000 | SaveData.currentPlayer);
          gameState.resync();
        }
        break;
    }
  }

  public final int getMenuMode() {
    return 4;
  }

  /**
   * Loads stored settings, reinitialises SaveData, forgets the built stats page and writes the
   * result back.
   */
  public final void reset() {
    loadState();
    SaveData.init();
    statsPanel = null;
    statsPage = -1;
    statValues = null;
    statLabels = null;
    saveState();
    flushState();
  }

  /**
   * Builds the Menu for one stats page; settings are reloaded only when the page changes. Page 0
   * lists eleven summary rows. Pages 1 to 3 store chart values that paintStats draws after the
   * intro.
   */
  public final void showStats(int page) {
    ensureLoaded();
    animTime = 0;
    if (page != statsPage) {
      loadState();
    }
    statsPanel = new Menu();
    statsPanel.configure(2, 11, 0);
    if (page == 0) {
      statsPanel.setTitle(Platform.getText(393224), null, 1);
      // getProgress counts up to 27, so this is a percentage; 27 gives 100.
      int progress = 100 * getProgress() / 27;
      int started = getStat(49);
      int winPercent;
      if (started > 0) {
        winPercent = 100 * getStat(50) / started;
      } else {
        winPercent = 0;
      }
      int finished = getStat(18);
      int averageDays = 0;
      int averageDeals = 0;
      if (finished > 0) {
        if (started > 0) {
          int value;
          // Stats 0 to 17 count finished games by length 4 to 21, and stats 37 to 45 by value 2 to
          // 10. Each sum is divided by stat 18. Counts 2 and 1 for lengths 4 and 5 with stat 18
          // equal to 3 give (8 + 5) / 3 = 4.
          for (value = 4; value <= 21; value++) {
            averageDays += value * getStat(0 + (value - 4));
          }
          averageDays /= finished;
          for (value = 2; value <= 10; value++) {
            averageDeals += value * getStat(37 + (value - 2));
          }
          averageDeals /= finished;
        }
      }
      // Stat 54 is converted as seconds: 7384 gives 2 hours and 3 minutes.
      int hours = getStat(54) / 3600;
      int minutes = getStat(54) % 3600 / 60;
      int[] time = {hours, minutes};
      String[] rows = new String[11];
      rows[0] = formatIntParam(393225, SaveData.points);
      rows[1] = formatIntParam(393226, SaveData.totalPoints);
      rows[2] = formatIntParam(393227, averageDays);
      rows[3] = formatIntParam(393228, averageDeals);
      rows[4] = formatStatInt(393229, 46);
      rows[5] = formatStatInt(393230, 47);
      rows[6] = formatStatInt(393231, 48);
      rows[7] = formatStatInt(393232, 49);
      rows[8] = formatIntParam(393233, winPercent);
      rows[9] = formatIntParam(393234, progress);
      rows[10] = formatIntArray(393235, time);
      for (int row = 0; row < 11; row++) {
        statsPanel.addItem(row, 1, rows[row], null, 0);
      }
    } else if (page == 1) {
      statsPanel.setTitle(Platform.getText(393236), null, 1);
      int first = getStat(53);
      // The second bar is stat 51 minus stat 53, so the first two bars together equal stat 51.
      int second = getStat(51) - first;
      int third = getStat(52);
      int fourth = getStat(50);
      statValues = new int[] {first, second, third, fourth};
      statLabels = new String[] {Platform.getText(458755), Platform.getText(458754), Platform.getText(458753), Platform.getText(458752)};
    } else {
      if (page == 2) {
        int i;
        statsPanel.setTitle(Platform.getText(458756), null, 1);
        statValues = new int[18];
        for (i = 0; i < statValues.length; i++) {
          statValues[i] = getStat(0 + i);
        }
      } else if (page == 3) {
        int i;
        statsPanel.setTitle(Platform.getText(458757), null, 1);
        statValues = new int[18];
        for (i = 0; i < statValues.length; i++) {
          statValues[i] = getStat(19 + i);
        }
      }
    }
    statsPanel.setSize(ScreenController.contentWidth, ScreenController.contentHeight);
    statsPage = page;
  }

  /**
   * Counts the units of all chapters before the current one from unitTable, then adds the current
   * level.
   */
  private static int getProgress() {
    if (SaveData.allUnlocked) {
      return 27;
    }
    int total = 0;
    for (int i = 0; i < SaveData.chapter; i++) {
      total += unitTable[i][0];
    }
    return total + SaveData.level;
  }

  private static String formatStatInt(int textId, int statIndex) {
    return formatOneText(textId, Integer.toString(SaveData.stats[statIndex]));
  }

  private static String formatIntParam(int textId, int value) {
    return formatOneText(textId, Integer.toString(value));
  }

  private static String formatIntArray(int textId, int[] values) {
    String[] texts = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      texts[i] = Integer.toString(values[i]);
    }
    return formatText(textId, texts);
  }

  private static final int getStat(int index) {
    return SaveData.stats[index];
  }

  /**
   * Ignored until showStats has built this page.
   */
  public final void handleStatsKey(int page, int type, int key) {
    if (statsPanel != null) {
      if (page == statsPage) {
        statsPanel.handleKey(key, type);
      }
    }
  }

  public final void updateStats(int page, int amount) {
    animTime += amount;
    if (statsPanel != null) {
      if (page == statsPage) {
        statsPanel.update(amount);
      }
    }
  }

  public final void paintStats(Graphics graphics, int page) {
    if (initialized) {
      if (page == statsPage) {
        Renderer canvas = new Renderer(graphics, Platform.getWidth(), Platform.getHeight());
        // Centres the content area. Charts go below the Menu header with a 2 px inset on each
        // side.
        int x = canvas.width - ScreenController.contentWidth >> 1;
        int y = canvas.height - ScreenController.contentHeight >> 1;
        int chartX = x + 2;
        int chartY = y + SaveData.headerHeight() + 2;
        int chartWidth = ScreenController.contentWidth - 4;
        int chartHeight = ScreenController.contentHeight - SaveData.headerHeight() - 4;
        canvas.drawMenu(statsPanel, x, y, 0, animTime, 500);
        if (animTime >= 500) {
          switch (page) {
            case 0:
              break;
            case 1:
              drawLabeledChart(graphics, chartX, chartY, chartWidth, chartHeight, statValues, statLabels);
              break;
            case 2:
              drawChart(graphics, chartX, chartY, chartWidth, chartHeight, statValues);
              break;
            case 3:
              drawChart(graphics, chartX, chartY, chartWidth, chartHeight, statValues);
              break;
          }
        }
      }
    }
  }

  /**
   * The row uses item id 1000, which handleResult treats as quit. Its label depends on whether the
   * overlay shows.
   */
  private final void addQuitRow(int row) {
    String text;
    if (SaveData.isOverlayShowing()) {
      text = Platform.getText(655404);
    } else {
      text = Platform.getText(458758);
    }
    ensureSprites();
    menu.addSpriteItem(row, 0, text, sprites[firstSpriteIndex], 1000);
    refreshScreen();
  }

  /**
   * Adds a sound on/off choice with id 1001 at row, where index 0 means on, and the quit row just
   * below it. Both rows are remembered for handleResult.
   */
  public final void addPauseRows(Menu list, int row) {
    ensureSprites();
    list.setSprite(0, sprites[secondSpriteIndex]);
    String[] choices = {Platform.getText(4), Platform.getText(9)};
    list.addSpriteChoice(row, Platform.getText(655393), sprites[thirdSpriteIndex], choices, null, 1001);
    soundRow = row;
    if (!SaveData.soundEnabled) {
      list.setChoice(soundRow, 1);
    }
    row++;
    quitRow = row;
    addQuitRow(quitRow);
    refreshScreen();
  }

  public final void handleResult(int[] result) {
    if (result[0] == 1) {
      if (result[1] == 1000) {
        // Quitting during a match marks it abandoned and shows results as lost. Quitting from the
        // results screen goes straight to the main menu.
        if (currentState() != 19) {
          abandoned = true;
          won = false;
          replaceState(19);
        } else {
          popToState(0);
        }
        onBack(false);
        return;
      }
      if (result[1] == 1001) {
        // The new setting takes effect at once when the match is in phase 10 and playing, and it
        // is saved.
        SaveData.soundEnabled = menu.getChoice(soundRow) == 0;
        if (gameState.phase == 10) {
          if (gameState.isPlaying()) {
            if (!SaveData.soundEnabled) {
              currentMenu.disableSound();
            } else {
              currentMenu.enableSound();
            }
          }
        }
        saveState();
      }
    }
  }

  /**
   * Only the match mode reacts. A back press on a match screen steps the state (unless its phase
   * is -1), resets idle time and adds the quit row. Otherwise the current screen is reopened, or
   * currentMenu is restored when the match has ended in phase 15.
   */
  public final void onBack(boolean back) {
    super.onBack(back);
    if (mode == 4) {
      if (back) {
        if (currentState() >= 13) {
          if (gameState != null) {
            if (gameState.phase != -1) {
              gameState.step(1);
            }
            gameState.idleTime = 0;
          }
          addQuitRow(quitRow);
          return;
        }
      }
      if (gameState != null && gameState.phase != 15) {
        openScreen(currentState());
      } else {
        currentMenu.restore();
      }
    }
  }

  public final void handleExtra(int[] result, Menu list) {
    if (result[0] == 1) {
      if (result[1] == 1002) {
        // Changing difficulty discards the saved match before the new value is stored.
        clearSaved();
        loadState();
        SaveData.difficulty = list.getChoice(difficultyRow);
        saveState();
      }
    }
  }

  public final void addExtra(Menu list, int row) {
    loadState();
    SaveData.loadChapter(SaveData.chapter, false);
    ensureSprites();
    String[] choices = {Platform.getText(458760), Platform.getText(458761)};
    list.addSpriteChoice(row, Platform.getText(458759), sprites[thirdSpriteIndex], choices, null, 1002);
    difficultyRow = row;
    list.setChoice(difficultyRow, SaveData.difficulty);
  }

  /**
   * Starts a mode 1 match at level 0 of chapter 4 on top of the current screen.
   */
  private final void openSettings() {
    loadGameState();
    SaveData.gameMode = 1;
    SaveData.level = 0;
    SaveData.loadChapter(4, false);
    pushState(14);
  }

  /**
   * SaveData.texts holds three chapter entries, then four per mission. Mission 2, field 1 is index
   * 3 + 8 + 1 = 12.
   */
  private static String getMissionText(int mission, int field) {
    return SaveData.texts[3 + mission * 4 + field];
  }

  /**
   * Builds and shows the result text, then marks the match ended with phase 15 and saves. Mode 0
   * counts as won. Mode 2 submits elapsed time scaled to hundredths of a minute (90000 ms gives
   * 150) and lists players by worth.
   */
  private final void showDetails(boolean won) {
    if (SaveData.gameMode == 2) {
      submitScore(SaveData.elapsedMillis / 1000 * 100 / 60, true);
    }
    String text = "";
    int rounds = 0;
    int kind;
    int goal;
    // Missions store kind, rounds and goal in columns 0, 1 and 2. Stage rows keep kind in column
    // 1, goal in 2 and rounds in 3.
    if (SaveData.gameMode == 1) {
      kind = SaveData.missions[SaveData.level][0];
      goal = SaveData.missions[SaveData.level][2];
      rounds = SaveData.missions[SaveData.level][1];
    } else if (SaveData.gameMode == 2) {
      kind = 7;
      goal = 0;
    } else {
      kind = stageTable[SaveData.level][1];
      goal = stageTable[SaveData.level][2];
      rounds = stageTable[SaveData.level][3];
      won = true;
    }
    if (SaveData.gameMode == 2) {
      String header = Platform.getText(458800);
      text = new StringBuffer().append(header).append("\\n").append(joinLines(buildRankLines(-1, true))).toString();
    } else if (won) {
      String[] lines = buildRankLines(-1, false);
      switch (kind) {
        case 0:
          if (SaveData.gameMode != 0) {
            text = formatOneText(458766, Integer.toString(rounds));
          } else {
            int days = gameState.round - 1;
            // A new record needs more days than bestDays and at least one; otherwise the previous
            // record is shown below.
            int improved = days > SaveData.bestDays && days >= 1 ? 1 : 0;
            String header;
            if (improved != 0) {
              header = Platform.getText(655399);
            } else {
              header = Platform.getText(655402);
            }
            text = new StringBuffer().append(header).append("\\n").append(formatOneText(655400, Integer.toString(days))).toString();
            if (improved == 0) {
              text = new StringBuffer().append(text).append("\\n").append(formatOneText(655401, Integer.toString(SaveData.bestDays))).toString();
            } else {
              SaveData.bestDays = days;
              saveState();
            }
          }
          break;
        case 1:
        case 2: {
          int place = gameState.placeOf(gameState.playerIndex);
          text = formatOneText(458767, textTable[place - 1 + 7]);
          break;
        }
        case 7:
          if (SaveData.gameMode != 0) {
            text = Platform.getText(458772);
          } else {
            text = "";
          }
          break;
        case 3:
        case 8:
          text = formatOneText(458768, Integer.toString(goal));
          break;
        case 4:
          text = formatOneText(458769, gameState.nameOf(gameState.ownerOf(goal)));
          break;
        case 5:
          text = formatOneText(458770, Integer.toString(goal));
          break;
        case 6:
          if (SaveData.gameMode != 0) {
            String value = Integer.toString(gameState.turns);
            if (SaveData.gameMode == 1) {
              text = formatText(458771, new String[] {value, Integer.toString(goal)});
            } else {
              text = new StringBuffer().append(Platform.getText(458772)).append("\\n").append(formatOneText(458787, value)).toString();
            }
          } else {
            int turns = gameState.turns;
            int improved = turns > SaveData.bestTurns && turns >= 1 ? 1 : 0;
            int allRoundsPlayed = gameState.round - 1 >= stageTable[SaveData.level][3] ? 1 : 0;
            String header;
            if (improved != 0) {
              header = Platform.getText(655399);
            } else if (gameState.totalOf(gameState.playerIndex) > gameState.target || allRoundsPlayed != 0 || abandoned) {
              header = Platform.getText(655402);
            } else {
              header = Platform.getText(655398);
            }
            text = new StringBuffer().append(header).append("\\n").append(formatOneText(655403, Integer.toString(turns))).toString();
            if (improved == 0) {
              text = new StringBuffer().append(text).append("\\n").append(formatOneText(655401, Integer.toString(SaveData.bestTurns))).toString();
            } else {
              SaveData.bestTurns = turns;
              saveState();
            }
          }
          break;
        case 9:
          text = Platform.getText(458773);
          lines = null;
          break;
        default:
          break;
      }
      if (lines != null) {
        if (text.length() > 0) {
          text = new StringBuffer().append(text).append("\\n").toString();
        }
        text = new StringBuffer().append(text).append(joinLines(lines)).toString();
      }
      String[] hints;
      // buildHints grants points and unlocks, so its result is cached and reused when the results
      // are rebuilt or resumed.
      if (pendingHints == null) {
        hints = buildHints();
        pendingHints = hints;
      } else {
        hints = pendingHints;
      }
      if (hints != null) {
        text = new StringBuffer().append(text).append("###").append(Platform.getText(458774)).toString();
        for (int i = 0; i < hints.length; i++) {
          if (hints[i] != null) {
            text = new StringBuffer().append(text).append("\\n* ").append(hints[i]).toString();
          }
        }
      }
      if (SaveData.gameMode == 1) {
        if (SaveData.isOverlayShowing()) {
          MainMenu.displayFlags |= 0x00000040;
        }
        // The mission's field 3 replaces the text while the overlay shows; otherwise it is
        // appended after a "###" separator.
        String override = getMissionText(SaveData.level, 3);
        if (override != null) {
          if (SaveData.isOverlayShowing()) {
            text = override;
          } else {
            text = new StringBuffer().append(text).append("###").append(override).toString();
          }
        }
      }
    } else if (kind != 9) {
      // Losing text starts with one of two lines chosen by whether the player's total reached the
      // target, then adds the goal line for this kind. Kind 4 gets the owner's name as its
      // argument and kind 6 gets the turn count first.
      String[] args = {Integer.toString(goal)};
      String prefix = "";
      String body;
      if (!abandoned) {
        if (gameState.totalOf(gameState.playerIndex) >= gameState.target) {
          body = new StringBuffer().append(prefix).append(Platform.getText(458775)).append("\\n").toString();
        } else {
          body = new StringBuffer().append(prefix).append(Platform.getText(655398)).append("\\n").toString();
        }
      } else {
        body = new StringBuffer().append(prefix).append(Platform.getText(458775)).append("\\n").toString();
      }
      if (kind != 1 && kind != 2) {
        if (kind != 7) {
          body = new StringBuffer().append(body).append(textTable[44 + kind]).toString();
        }
      } else {
        int textId = 458795;
        if (goal == 2) {
          textId = 458796;
        } else if (goal == 3) {
          textId = 458797;
        }
        body = new StringBuffer().append(body).append(Platform.getText(textId)).toString();
      }
      if (kind == 4) {
        args[0] = gameState.nameOf(gameState.ownerOf(goal));
      } else if (kind == 6) {
        String turns = Integer.toString(gameState.turns);
        args = new String[] {turns, args[0]};
      }
      text = Platform.format(body, args);
    }
    currentMenu.showText(text, 0);
    if (won && !abandoned) {
      playSound(1);
    }
    // Kind 9 reloads the chapter, while all other kinds discard the saved match.
    if (kind == 9) {
      SaveData.loadChapter(SaveData.chapter, false);
    } else {
      clearSaved();
    }
    gameState.phase = 15;
    saveState();
    flushState();
  }

  /**
   * Campaign only, without overlay. It marks the mission complete, adds its reward and queues
   * bonus flags at chapter 0 level 4 and chapter 3 level 8. Mission flags 1024, 512 and 2048
   * unlock the next mission or change chapter, and 16384 and 32768 unlock stages 4 and 5. Because
   * the reward line is always counted, this branch returns the array.
   */
  private final String[] buildHints() {
    String[] hints = new String[10];
    if (SaveData.gameMode == 1) {
      if (!SaveData.isOverlayShowing()) {
        int count = 0;
        int gain = SaveData.missions[SaveData.level][5];
        int flags = SaveData.missions[SaveData.level][6];
        SaveData.completedMask |= 1 << SaveData.level;
        SaveData.points += gain;
        count++;
        hints[0] = formatOneText(458776, Integer.toString(gain));
        if (SaveData.chapter == 0 && SaveData.level == 4) {
          SaveData.progressFlags |= 0x100000;
        } else if (SaveData.chapter == 3 && SaveData.level == 8) {
          SaveData.progressFlags |= 0x200000;
        }
        if (!SaveData.allUnlocked) {
          if ((flags & 1024) != 0) {
            int bit = 1 << SaveData.level + 1;
            if ((SaveData.unlockedMask & bit) == 0) {
              SaveData.unlockedMask |= bit;
              count++;
              hints[1] = Platform.getText(458777);
            }
          } else if ((flags & 512) != 0) {
            count++;
            hints[1] = buildTrainingHint();
          } else if ((flags & 2048) != 0) {
            count++;
            hints[1] = buildTrainingHint();
          }
          if ((flags & 16384) != 0) {
            if ((SaveData.progressFlags & 0x4000) == 0) {
              SaveData.progressFlags |= 0x4000;
              hints[count++] = Platform.getText(458778);
            }
          }
          if ((flags & 32768) != 0) {
            if ((SaveData.progressFlags & 0x8000) == 0) {
              SaveData.progressFlags |= 0x8000;
              hints[count++] = Platform.getText(458779);
            }
          }
        }
        saveState();
        if (count > 0) {
          return hints;
        }
      }
    }
    return null;
  }

  /**
   * Without mission flag 2048 it moves to the next chapter with fresh masks and the intro-seen
   * flag cleared. With it, the whole campaign becomes unlocked and the results lead back to the
   * main menu.
   */
  private final String buildTrainingHint() {
    if ((SaveData.missions[SaveData.level][6] & 2048) == 0) {
      SaveData.chapter++;
      SaveData.unlockedMask = 0;
      SaveData.completedMask = 0;
      SaveData.flags &= 0xfeffffff;
      saveState();
      flushState();
      SaveData.loadChapter(SaveData.chapter, true);
      return Platform.getText(458780);
    } else {
      SaveData.allUnlocked = true;
      campaignCompleted = true;
      saveState();
      flushState();
      return Platform.getText(458781);
    }
  }

  /**
   * Returns the goal text shown before play, or null for unknown kinds so screens 15 and 17 are
   * skipped. Mode 2 uses kind 7 over 10 rounds.
   */
  private final String buildBattleLabel() {
    int kind;
    int rounds;
    int goal;
    if (SaveData.gameMode == 1) {
      kind = SaveData.missions[SaveData.level][0];
      rounds = SaveData.missions[SaveData.level][1];
      goal = SaveData.missions[SaveData.level][2];
    } else if (SaveData.gameMode == 2) {
      kind = 7;
      rounds = 10;
      goal = 0;
    } else {
      kind = stageTable[SaveData.level][1];
      rounds = stageTable[SaveData.level][3];
      goal = stageTable[SaveData.level][2];
    }
    String[] args = {Integer.toString(rounds), Integer.toString(goal)};
    switch (kind) {
      case 7:
        return formatOneText(524309, args[0]);
      case 0:
        if (SaveData.gameMode == 0) {
          return Platform.getText(655389);
        }
        return formatOneText(524310, args[0]);
      case 1:
      case 2: {
        int textId = 524311;
        if (goal == 2) {
          textId = 524312;
        } else if (goal == 3) {
          textId = 524313;
        }
        return formatOneText(textId, args[0]);
      }
      case 6:
        if (SaveData.gameMode == 0) {
          return formatOneText(524319, args[0]);
        }
        return formatText(524318, args);
      case 8:
        return formatText(524316, args);
      case 4: {
        String name = gameState.nameOf(gameState.ownerOf(goal));
        return formatText(524317, new String[] {Integer.toString(rounds), name});
      }
      case 3:
        return formatText(524314, args);
      case 5:
        return formatText(524315, args);
      default:
        return null;
    }
  }

  private final String[][] buildStatusPages() {
    int kind;
    int rounds;
    int goal;
    if (SaveData.gameMode == 1) {
      kind = SaveData.missions[SaveData.level][0];
      rounds = SaveData.missions[SaveData.level][1];
      goal = SaveData.missions[SaveData.level][2];
    } else if (SaveData.gameMode == 2) {
      kind = 7;
      rounds = 10;
      goal = 0;
    } else {
      kind = stageTable[SaveData.level][1];
      rounds = stageTable[SaveData.level][3];
      goal = stageTable[SaveData.level][2];
    }
    int startWorth = gameState.balanceOf(gameState.playerIndex);
    // One round is counted as still left in the current round: 10 rounds at round 8 gives 3.
    int remaining = 1 + rounds - gameState.round;
    int gain = gameState.totalBalance() - startWorth;
    String header;
    if (remaining == 1) {
      header = Platform.getText(458782);
    } else {
      header = formatOneText(458783, Integer.toString(remaining));
    }
    switch (kind) {
      case 7:
        return new String[][] {{header}, buildRankLines(-1, SaveData.gameMode == 2)};
      case 0:
        if (SaveData.gameMode == 0) {
          int days = gameState.round - 1;
          return new String[][] {{formatText(655400, new String[] {Integer.toString(days)})}};
        }
        return new String[][] {{header}};
      case 1:
      case 2:
        return new String[][] {{header}, buildRankLines(-1, false)};
      case 6: {
        String line = formatOneText(458787, Integer.toString(gameState.remainingTurns));
        return new String[][] {{header}, {line}};
      }
      case 4: {
        String line1 = formatOneText(458785, new StringBuffer().append((gain >= 0) ? "+" : "").append(Integer.toString(gain)).toString());
        int owner = gameState.ownerOf(goal);
        int delta = gameState.changeOf(owner);
        String signed = new StringBuffer().append((delta >= 0) ? "+" : "").append(Integer.toString(delta)).toString();
        String line2 = formatText(458786, new String[] {gameState.nameOf(owner), signed});
        return new String[][] {{header}, {line1, line2}};
      }
      case 3:
      case 5:
      case 8: {
        // The amount still needed is shown only while positive.
        int missing = goal - gain;
        if (missing > 0) {
          return new String[][] {{header, formatOneText(458784, Integer.toString(missing))}};
        }
        return new String[][] {{header}};
      }
      case 9:
        return null;
      default:
        return null;
    }
  }

  /**
   * Lists players best first by total (byWorth) or by change, with shared places. For example,
   * totals 500, 300 and 500 give two rows ranked 1 and one ranked 3. limit -1 lists everyone; a
   * limit by change stops after the group that holds the local player.
   */
  private final String[] buildRankLines(int limit, boolean byWorth) {
    int notHotSeat = SaveData.gameMode != 2 ? 1 : 0;
    int stopAtPlayer = !byWorth ? 1 : 0;
    String[] lines = new String[6];
    int written = 0;
    int rank = 1;
    int total;
    if (limit == -1) {
      total = gameState.playerCount;
      stopAtPlayer = 0;
    } else {
      total = MathUtil.min(gameState.playerCount, limit);
    }
    int value = nextRankValue(Integer.MIN_VALUE, byWorth);
    int done = 0;
    while (done == 0 && total > 0) {
      int matches = 0;
      for (int index = 0; index < gameState.playerCount; index++) {
        if ((byWorth && value == gameState.totalOf(index)) || (!byWorth && value == gameState.changeOf(index))) {
          String name = null;
          String text;
          int marker;
          // In mode 2 the name is the part of text 458799 before its first '%' followed by the
          // one-based player number, if that text has a '%'.
          if (notHotSeat == 0 && (marker = (text = Platform.getText(458799)).indexOf('%')) != -1) {
            name = new StringBuffer().append(text.substring(0, marker)).append(index + 1).toString();
          }
          if (name == null) {
            name = gameState.nameOf(index);
          }
          String[] parts = {Integer.toString(rank), name, Integer.toString(value)};
          if (!byWorth && value > 0) {
            parts[2] = new StringBuffer().append("+").append(parts[2]).toString();
          }
          lines[written++] = formatText(458788, parts);
          matches++;
          total--;
          if (stopAtPlayer != 0 && index == gameState.playerIndex) {
            done = 1;
          }
        }
      }
      rank += matches;
      value = nextRankValue(value, byWorth);
    }
    String[] result = new String[written];
    System.arraycopy(lines, 0, result, 0, written);
    return result;
  }

  // Largest value below previous; Integer.MIN_VALUE means no upper bound.
  private final int nextRankValue(int previous, boolean byWorth) {
    // Scans all players and keeps the largest value strictly below previous, so ranks come out in
    // descending order with equal values grouped.
    int best = Integer.MIN_VALUE;
    int count = gameState.playerCount;
    for (int index = 0; index < count; index++) {
      int candidate;
      if (byWorth) {
        candidate = gameState.totalOf(index);
      } else {
        candidate = gameState.changeOf(index);
      }
      if (candidate > best) {
        if (candidate < previous || previous == Integer.MIN_VALUE) {
          best = candidate;
        }
      }
    }
    return best;
  }

  /**
   * Writes the settings view (argument 1) of the state into the inherited stateBytes. A write
   * error keeps the old bytes.
   */
  private final void saveState() {
    try {
      if (gameState == null) {
        newSession();
      }
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      gameState.write(new DataOutputStream(stream), 1);
      stateBytes = stream.toByteArray();
    } catch (IOException e) {
    }
  }

  /**
   * Reads the settings view; false tells callers nothing usable was stored.
   */
  private final boolean loadState() {
    try {
      if (gameState == null) {
        newSession();
      }
      gameState.read(openSettingsStream(), 1);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // Stores the screen stack, timers and the running match so it can be resumed.
  private final void saveProgress() {
    // The record order is: depth, all 10 stack entries, elapsed, threshold, deadline, the cached
    // hint lines, abandoned, then the match state. loadProgress reads back in this order. With no
    // running match, or after a write error, the saved match is dropped instead.
    if (gameState != null) {
      if (gameState.phase != -1) {
        try {
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          DataOutputStream output = new DataOutputStream(stream);
          output.writeInt(stackDepth);
          for (int i = 0; i < 10; i++) {
            output.writeInt(stateStack[i]);
          }
          output.writeInt(elapsed);
          output.writeInt(threshold);
          output.writeInt(deadline);
          output.writeBoolean(pendingHints != null);
          if (pendingHints != null) {
            output.writeInt(pendingHints.length);
            for (int i = 0; i < pendingHints.length; i++) {
              output.writeBoolean(pendingHints[i] != null);
              if (pendingHints[i] != null) {
                output.writeUTF(pendingHints[i]);
              }
            }
          }
          output.writeBoolean(abandoned);
          gameState.write(output, 0);
          progressBytes = stream.toByteArray();
          return;
        } catch (IOException e) {
        }
      }
    }
    clearSaved();
  }

  private final boolean loadProgress() {
    try {
      DataInputStream stream = openSaveStream();
      stackDepth = stream.readInt();
      for (int i = 0; i < 10; i++) {
        stateStack[i] = stream.readInt();
      }
      elapsed = stream.readInt();
      threshold = stream.readInt();
      deadline = stream.readInt();
      // Stale hint lines are cleared first so a record without them cannot keep the previous
      // match's rewards.
      pendingHints = null;
      if (stream.readBoolean()) {
        pendingHints = new String[stream.readInt()];
        for (int i = 0; i < pendingHints.length; i++) {
          if (stream.readBoolean()) {
            pendingHints[i] = stream.readUTF();
          }
        }
      }
      abandoned = stream.readBoolean();
      if (gameState == null) {
        newSession();
      }
      gameState.read(stream, 0);
      // Layout is recomputed before the restored top screen is reopened, since screens size
      // themselves from the panel.
      computeLayout();
      openScreen(currentState());
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private final void clearSaved() {
    progressBytes = null;
    flushState();
  }

  private final void flushState() {
    saveAll();
  }

  public static final int randomBelow(int bound) {
    // bound must be positive.
    return MathUtil.abs(random.nextInt()) % bound;
  }

  public static final String formatText(int textId, String[] args) {
    return Platform.format(Platform.getText(textId), args);
  }

  public static final String formatOneText(int textId, String arg) {
    return Platform.format(Platform.getText(textId), new String[] {arg});
  }

  /**
   * Menu type 0 with count rows; a negative command leaves that soft key unset.
   */
  private static Menu newBasicScreen(String title, int count, int leftCommand, int rightCommand) {
    Menu list = new Menu();
    list.configure(0, count, 0);
    if (leftCommand >= 0) {
      list.setCommand(leftCommand, 0);
    }
    if (rightCommand >= 0) {
      list.setCommand(rightCommand, 1);
    }
    if (title != null) {
      list.setTitle(title, null, 1);
    }
    return list;
  }

  public static final Menu newGridScreen(int type, int count, int style, int leftCommand, int rightCommand) {
    Menu list = new Menu();
    list.configure(type, count, style);
    if (leftCommand >= 0) {
      list.setCommand(leftCommand, 0);
    }
    if (rightCommand >= 0) {
      list.setCommand(rightCommand, 1);
    }
    return list;
  }

  /**
   * A single-item Menu of type 2 holding body, with command 1 on the left soft key.
   */
  private static Menu newTwoLineScreen(String title, String body) {
    Menu list = new Menu();
    list.configure(2, 1, 0);
    list.setTitle(title, null, 1);
    list.setCommand(1, 0);
    list.addItem(0, 1, body, null, 0);
    return list;
  }

  private static void setupScreen(Menu list, int width, int height) {
    list.setSize(width, height);
    list.layout();
  }

  /**
   * Puts the two-character backslash-n marker between lines, the same separator the result texts
   * here use.
   */
  private static String joinLines(String[] lines) {
    String text = "";
    for (int i = 0; i < lines.length; i++) {
      if (i > 0) {
        text = new StringBuffer().append(text).append("\\n").toString();
      }
      text = new StringBuffer().append(text).append(lines[i]).toString();
    }
    return text;
  }

  /**
   * Sync data is always dropped. Unless keep is set, the game state is detached from the menu and
   * released.
   */
  private final void resetSession(boolean keep) {
    SaveData.syncData = null;
    SaveData.syncState = null;
    SaveData.savedState = null;
    if (keep) {
      return;
    }
    if (currentMenu != null) {
      currentMenu.setState(null);
    }
    gameState = null;
    System.gc();
  }

  /**
   * Builds the three pause-menu sprites on first use; each uses the same frames for its first two
   * entries and null for the third.
   */
  private final void ensureSprites() {
    if (sprites == null) {
      sprites = new Sprite[3];
      short[] frames = Sprite.loadFrames(1048585);
      sprites[firstSpriteIndex] = new Sprite(new short[][] {frames, frames, null}, false);
      short[] frames1 = Sprite.loadFrames(1114113);
      sprites[secondSpriteIndex] = new Sprite(new short[][] {frames1, frames1, null}, false);
      short[] frames2 = Sprite.loadFrames(1114115);
      sprites[thirdSpriteIndex] = new Sprite(new short[][] {frames2, frames2, null}, false);
    }
  }
}
