import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends GameBase {
  private boolean initialized;
  private Renderer renderer;
  private int elapsed;
  private int threshold;
  private int animTime;
  private boolean active;
  private boolean pendingReset;
  private Menu[] screens;
  // Screen ids; the last used entry is the screen on display.
  private int[] stateStack;
  private int stackDepth;
  private static int[] resourceIds;
  public static int hintMask;
  private static int[] soundIds;
  private boolean countdownFlag;
  private Sprite[] sprites;
  private int firstSpriteIndex;
  private int secondSpriteIndex;
  private int thirdSpriteIndex;
  private boolean trialMode;
  private Image background;
  private int selectedIndex;
  private int menuIndex;
  private int nextMenuIndex;
  private boolean loaded;
  public static int panelWidth;
  public static int panelHeight;
  private SaveData gameState;
  public static MainMenu primaryMenu;
  public static MainMenu currentMenu;
  private int nextScreen;
  private int nextAction;
  private boolean needsRedraw;
  private boolean endlessMode;
  private boolean resumeMode;
  private String[] infoLines;
  private int focusIndex;
  private int infoY;
  private Menu statsPanel;
  private int statsPage;
  private int[] statValues;
  private String[] statLabels;
  private boolean forceBattle;
  public static int[][] stageTable;
  public static int[][] trackTable;
  public static int[][] unitTable;
  public static String[] textTable;
  public static int cursorY;
  public static boolean gameStarted;
  private String[] pendingHints;
  private int deadline;
  public boolean hintShown;

  private void ensureLoaded() {
    if (!initialized) {
      SaveData.init();
      if (Renderer.sprites == null) {
        Renderer.createSprites(79);
      }
      if (screens == null) {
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
    return stateStack[stackDepth - 1];
  }

  private final void replaceState(int state) {
    int previous = stateStack[stackDepth - 1];
    stateStack[stackDepth - 1] = state;
    onStateChanged(previous, state);
  }

  private final void pushState(int state) {
    stateStack[stackDepth++] = state;
    onStateChanged(stateStack[stackDepth - 2], state);
  }

  private final void popState() {
    if (stackDepth == 1) {
      stackDepth = 0;
      closeScreen();
      return;
    }
    pendingReset = true;
    stackDepth--;
    onStateChanged(stateStack[stackDepth], stateStack[stackDepth - 1]);
  }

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

  private final synchronized void refreshState() {
    countdownFlag = false;
    int state;
    if ((state = currentState()) >= 0 && state < screens.length) {
      Platform.resetTimer();
      active = true;
      animTime = 0;
      pendingReset = false;
      openScreen(state);
    }
  }

  public final int getTopCount() {
    return getLabelCount(true);
  }

  public final void setTopCount(int value) {
    setScreenSelection(true, value);
  }

  public final int getBottomCount() {
    return getLabelCount(false);
  }

  public final void setBottomCount(int value) {
    setScreenSelection(false, value);
  }

  public final synchronized void setKeyValue(int key, int value) {
    if (active && stackDepth > 0 && currentState() >= 0) {
      handleKey(currentState(), key, value);
    }
  }

  public final synchronized void setKeyValueSecondary(int key, int value) {
    if (active && stackDepth > 0 && currentState() >= 0) {
      handleKey(currentState(), key, value);
    }
  }

  public final int countUp(int amount) {
    return advanceTimer(amount, 2);
  }

  public final int countDown(int amount) {
    return advanceTimer(amount, 4);
  }

  // Runs fixed 20 ms steps, at most a few per call.
  private final int advanceTimer(int amount, int mode) {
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
      handlePointer(currentState(), elapsed, 20);
    }
    return 0;
  }

  public final synchronized void paintLeft(Graphics graphics) {
    if (stackDepth > 0) {
      int state = currentState();
      if (this.mode == 2 && state >= 0 && state < 13 && active) {
        paintGame(graphics);
      }
    }
  }

  public final synchronized void paintRight(Graphics graphics) {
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

  public final void loadStrings() {
    ensureLoaded();
    String[] first = (String[])loadResource(1);
    String[] second = (String[])loadResource(0);
    textTable = new String[first.length + second.length];
    System.arraycopy(first, 0, textTable, 0, first.length);
    System.arraycopy(second, 0, textTable, first.length, second.length);
    cursorY = 48;
    for (int i = 0; i <= 3; i++) {
      int width;
      cursorY = MathUtil.max((width = Renderer.measure(textTable[i], 0)) + 8, cursorY);
    }
  }

  public final void releaseResources() {
    if (Renderer.sprites != null) {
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

  private static int mapKeyA(int key) {
    switch (key) {
      case 52:
        return -1;
      case 54:
        return 1;
      default:
        return 0;
    }
  }

  private static int mapKeyB(int key) {
    switch (key) {
      case 50:
        return -1;
      case 56:
        return 1;
      default:
        return 0;
    }
  }

  public static final Object loadResource(int index) {
    return readResource(resourceIds[index]);
  }

  // The low three bits of the header select int[][] (2), int[] (1) or text ids (3).
  private static Object readResource(int id) {
    DataInputStream stream = null;
    try {
      short header;
      int kind;
      if ((kind = (header = (stream = Platform.open(id)).readShort()) & 7) == 2) {
        short count;
        int[][] matrix = new int[count = stream.readShort()][];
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
      DataInputStream stream;
      (stream = Platform.open(id)).readShort();
      int[] values;
      return values = readIntArray(stream);
    } catch (IOException e) {
      return null;
    }
  }

  private static int[] readIntArray(DataInputStream stream) {
    if (stream != null) {
      try {
        short count;
        short length = count = stream.readShort();
        int[] values = new int[count];
        if (length > 0) {
          int index = 0;
          while (index < length) {
            int value = stream.readInt();
            values[index++] = value;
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
    if (soundIds != null && index >= 0 && index < soundIds.length && soundIds[index] != -1) {
      Platform.playSound(soundIds[index], 1);
    }
  }

  public Game() {
    stateStack = new int[10];
    firstSpriteIndex = 0;
    secondSpriteIndex = 1;
    thirdSpriteIndex = 2;
    statsPage = -1;
    SaveData.stats = new int[55];
    SaveData.scoreSlots = new int[15];
    SaveData.bonusSlots = new int[15];
  }

  private final void loadGameState() {
    if (!loaded) {
      gameState = new SaveData();
      attachState(gameState);
      SaveData.loadChapter(SaveData.chapter, false);
      currentMenu.layout();
      loaded = true;
    }
  }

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

  private final void handleKey(int key, int action, int value) {
    if (gameState != null) {
      gameState.idleTime = 0;
    }
    int pressed = action == 0 ? 1 : 0;
    int released = action == 3 ? 1 : 0;
    int mapped;
    int mappedA = mapKeyA(mapped = Platform.mapKey(value));
    int mappedB = mapKeyB(mapped);
    if (released != 0) {
      if (value == 9) {
        onBack(true);
        return;
      }
      if (value == 13 || value == 5) {
        popState();
        return;
      }
      if (value == 27) {
        pushState(27);
        return;
      }
    }
    switch (key) {
      case 18:
        if (pressed != 0 && mapped == 53) {
          gameState.confirm();
          return;
        }
        if (mappedA == 0 && mappedB == 0) {
          if (pressed != 0 && mapped == 49) {
            pushState(28);
            return;
          }
          if (pressed != 0 && mapped == 55) {
            pushState(30);
          }
        } else {
          if (pressed != 0) {
            gameState.moveCursor(mappedA, mappedB, false);
            return;
          }
          if (action == 1) {
            gameState.step(mappedB);
            return;
          }
        }
        return;
      case 21:
        if (released != 0) {
          gameState.answerPayment(value == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
      case 22:
        if (released != 0) {
          gameState.answerPurchase(value == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
      case 23:
        if (released != 0) {
          gameState.answerExchange(value == 2);
          currentMenu.clearMessages();
          currentMenu.clearOverlay();
          popState();
        }
        break;
    }
    int commandFlag;
    if ((commandFlag = released != 0 && value == 1 || pressed != 0 && mapped == 53 ? 1 : 0) != 0) {
      handleCommand(key, 0);
    } else if (key >= 13) {
      if (pressed != 0) {
        if (key == 28) {
          if (mapped == 49) {
            popToState(18);
          }
        } else if (key == 30) {
          if (mapped == 55) {
            popToState(18);
          }
        } else if (key == 24) {
          if (mappedA != 0) {
            primaryMenu.moveSelection(mappedA);
          }
        }
      }
      if (mappedB != 0) {
        currentMenu.handleKey(action, value);
      }
    }
    Menu menu;
    if ((menu = screens[key]) != null) {
      menu.handleKey(value, action);
    }
    if (key == 1) {
      focusIndex = screens[1].selected;
      showInfo(focusIndex);
    }
  }

  private final void openScreen(int state) {
    nextScreen = -1;
    nextAction = -1;
    needsRedraw = true;
    if (currentMenu != null) {
      currentMenu.clearMessages();
    }
    switch (state) {
      case 0: {
        if (!trialMode && (SaveData.progressFlags & 0x10000) != 0 || DCBlack.skipTutorial) {
          resetSession(false);
          Object unused = null;
          Image[] images = {Renderer.sprites[1], Renderer.sprites[1], Renderer.sprites[0]};
          screens[0] = newBasicScreen(Platform.getText(327686), 5, 0, 13);
          int slot = 0;
          if (hasTouch()) {
            Menu list = screens[0];
            slot++;
            list.addItem(0, 0, Platform.getText(327690), images, 327690);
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
        Object unused = null;
        Image[] images = {Renderer.sprites[1], Renderer.sprites[1], Renderer.sprites[0]};
        int soundOn = 0;
        int musicOn = 0;
        if ((SaveData.progressFlags & 0x4000) == 0) {
          soundOn = 1;
        }
        if ((SaveData.progressFlags & 0x8000) == 0) {
          musicOn = 1;
        }
        screens[1].addItem(0, 0, Platform.getText(327692), images, 0);
        screens[1].addItem(4, 0, Platform.getText(327693), images, 1);
        screens[1].addItem(1, 0, Platform.getText(327694), images, 2);
        screens[1].addItem(5, 0, Platform.getText(327695), images, 3);
        screens[1].addItem(2, 0, Platform.getText(327696), images, 4);
        screens[1].addItem(3, 0, Platform.getText(327697), images, 5);
        screens[1].setDisabled(4, soundOn);
        screens[1].setDisabled(5, musicOn);
        screens[1].setTitle(title, (Image)null, 1);
        focusIndex = MathUtil.max(0, MathUtil.min(5, focusIndex));
        screens[1].select(focusIndex);
        showInfo(focusIndex);
        break;
      }
      case 2: {
        String title = Platform.getText(327687);
        screens[2] = newGridScreen(2, 3, 0, 1, 5);
        screens[2].setTitle(title, (Image)null, 1);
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
        int current;
        int reached;
        if ((reached = (current = SaveData.points) >= required ? 1 : 0) != 0) {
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
        if (!SaveData.allUnlocked) {
          replaceState(6);
          break;
        } else {
          screens[5] = newGridScreen(0, 4, 0, 0, 5);
          String title = Platform.getText(327704);
          screens[5].setTitle(title, (Image)null, 1);
          Image image = Renderer.sprites[1];
          Image[] images = {image, image, image};
          for (int i = 0; i < 4; i++) {
            String label = getStatLabel(i);
            screens[5].addItem(i, 0, label, images, i);
          }
          refreshScreen();
          break;
        }
      }
      case 6: {
        if ((SaveData.flags & 0x1000000) != 0) {
          replaceState(7);
          break;
        } else {
          String title = SaveData.texts[0];
          String body;
          if ((body = SaveData.texts[1]) != null) {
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
        String body;
        if ((body = SaveData.texts[2]) != null) {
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
        if (SaveData.unlockedMask == 0) {
          SaveData.unlockedMask = 1;
        }
        list.setTitle(title, (Image)null, 1);
        for (int i = 0; i < count; i++) {
          String label = getUnitLabel(i, 0);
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
            list.addItem(i, 0, label, (Image[])null, i);
          } else {
            list.addItem(i, 0, label, new Image[] {image, image, image}, i);
          }
          list.setDisabled(i, locked);
        }
        int focus = 0;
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
        int current;
        int reached;
        if ((reached = (current = SaveData.points) >= goal ? 1 : 0) != 0) {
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
        Menu list;
        (list = newBasicScreen(Platform.getText(327689), 2, 0, 5)).addItem(0, 0, Platform.getText(327691), (Image[])null, 327691);
        String title = Platform.getText(655386);
        String[] choices = new String[5];
        for (int i = 0; i < 5; i++) {
          choices[i] = Integer.toString(i + 2);
        }
        list.addChoice(1, title, (Image[])null, choices, (Image[])null, 0);
        list.setChoice(1, 2);
        screens[12] = list;
        refreshScreen();
        break;
      }
      case 13: {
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
      case 14:
        if (trialMode) {
          trialMode = false;
        }
        newSession();
        gameStarted = false;
        gameState.start();
        updateTier();
        endlessMode = SaveData.gameMode == 2;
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
        hintShown = false;
        break;
      case 15:
      case 17: {
        String text;
        if ((text = buildBattleLabel()) != null) {
          String[] names = Renderer.split(text, panelWidth, 1);
          currentMenu.showPages(new String[][] {names});
          nextScreen = 1;
          nextAction = 9;
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 16: {
        String[][] names = buildChoices();
        if (SaveData.gameMode == 2) {
          if (SaveData.currentPlayer != SaveData.lastRound) {
            SaveData.lastRound = SaveData.currentPlayer;
          } else {
            names = (String[][])null;
          }
        }
        if (names != null) {
          currentMenu.showPages(names);
          nextScreen = 1;
          nextAction = 9;
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 18:
        nextScreen = 27;
        nextAction = 9;
        break;
      case 19:
        primaryMenu.clearOverlay();
        primaryMenu.clearHighlights();
        if (SaveData.gameMode == 2) {
          primaryMenu.setActive(false);
        }
        if (SaveData.isOverlayShowing()) {
          if (!resumeMode) {
            SaveData.loadChapter(SaveData.chapter, false);
            popToState(0);
            break;
          }
        }
        SaveData.syncState = null;
        SaveData.syncData = null;
        SaveData.savedState = null;
        if (!gameStarted) {
          showDetails(resumeMode);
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
        int focus = gameState.playerIndex;
        String text = formatOneText(458763, Integer.toString(gameState.priceOf(focus, focus, 0) / 2));
        currentMenu.showMessage(text);
        break;
      }
      case 22: {
        int row = gameState.selectedRow;
        int col = gameState.selectedColumn;
        String name = gameState.nameOf(row);
        int value = gameState.valueAt(row, col);
        String text = formatText(458764, new String[] {name, Integer.toString(value)});
        currentMenu.showMessage(text);
        break;
      }
      case 23: {
        int row = gameState.selectedRow;
        int col = gameState.selectedColumn;
        String name = gameState.nameOf(row);
        String first = SaveData.formatValue(gameState.amountAt(row, col, 0));
        String second = SaveData.formatValue(gameState.amountAt(row, col, 2));
        String text = formatText(458765, new String[] {name, first, second});
        currentMenu.showMessage(text);
        break;
      }
      case 24:
        nextScreen = 1;
        nextAction = 9;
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
        String text;
        if ((text = getUnitLabel(SaveData.level, 1)) != null) {
          currentMenu.showText(text, 0);
          break;
        } else {
          handleCommand(state, 0);
          break;
        }
      }
      case 27: {
        screens[27] = newBasicScreen(Platform.getText(327709), 6, 0, 5);
        Object unused = null;
        Image[] images = {Renderer.sprites[34], Renderer.sprites[34], Renderer.sprites[34]};
        screens[27].addItem(0, 0, Platform.getText(327710), images, 327710);
        Image[] images1 = {Renderer.sprites[37], Renderer.sprites[37], Renderer.sprites[37]};
        screens[27].addItem(1, 0, Platform.getText(327711), images1, 327711);
        screens[27].addItem(2, 0, Platform.getText(327681), (Image[])null, 327681);
        screens[27].addItem(3, 0, Platform.getText(327683), (Image[])null, 327683);
        screens[27].addItem(4, 0, Platform.getText(327712), (Image[])null, 327712);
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
        screens[28].addItem(0, 1, text, (Image[])null, 327710);
        screens[28].setTitle(Platform.getText(327710), (Image)null, 3);
        refreshScreen();
        break;
      }
      case 30: {
        String text = "";
        int change;
        if ((change = gameState.trend) >= 4) {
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
        screens[30].addItem(0, 1, text, (Image[])null, 327711);
        screens[30].setTitle(Platform.getText(327711), (Image)null, 3);
        refreshScreen();
        break;
      }
      case 31: {
        String text = Platform.getText(327680);
        screens[31] = newGridScreen(2, 1, 0, 5, -1);
        screens[31].addItem(0, 1, text, (Image[])null, 327681);
        screens[31].setTitle(Platform.getText(327681), (Image)null, 3);
        refreshScreen();
        break;
      }
      case 32: {
        String text = Platform.getText(327682);
        screens[32] = newGridScreen(2, 1, 0, 5, -1);
        screens[32].addItem(0, 1, text, (Image[])null, 327683);
        screens[32].setTitle(Platform.getText(327683), (Image)null, 3);
        refreshScreen();
        break;
      }
      case 33: {
        String text = Platform.getText(393216);
        screens[33] = newGridScreen(2, 1, 0, 5, -1);
        screens[33].addItem(0, 1, text, (Image[])null, 327712);
        screens[33].setTitle(Platform.getText(327712), (Image)null, 3);
        refreshScreen();
        break;
      }
      case 34: {
        screens[34] = newGridScreen(2, 1, 3, 1, 9);
        int header;
        String text = formatText(header = SaveData.syncState == null ? 655405 : 458799, new String[] {Integer.toString(SaveData.currentPlayer + 1), Integer.toString(gameState.round)});
        screens[34].addItem(0, 1, text, (Image[])null, 0);
        screens[34].setTitle(Platform.getText(327689), (Image)null, 3);
        refreshScreen();
        playSound(0);
        MainMenu.setTransition(false, false);
        endlessMode = false;
        break;
      }
    }
  }

  private void refreshScreen() {
    if (stackDepth > 0) {
      Menu list;
      if (screens != null && (list = screens[currentState()]) != null) {
        int state = currentState();
        list = screens[state];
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

  private static String getStatLabel(int index) {
    String[] names = null;
    switch (index) {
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

  private static boolean canUnlock(int kind, int area, int level) {
    switch (kind) {
      case 0:
        if ((hintMask & 1) == 0) {
          if (!SaveData.isOverlayShowing() && area == 0 && level <= 4) {
            return true;
          }
          return false;
        }
        break;
      case 1:
        if ((hintMask & 2) == 0) {
          if (!SaveData.isOverlayShowing() && area == 3) {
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

  public static final void updateTier() {
    if (SaveData.gameMode == 1) {
      int area = SaveData.chapter;
      int level = SaveData.level;
      if (canUnlock(0, area, level)) {
        primaryMenu.setHint(0);
        return;
      }
      if (canUnlock(1, area, level)) {
        primaryMenu.setHint(1);
        return;
      }
      if (canUnlock(3, area, level)) {
        primaryMenu.setHint(3);
        return;
      }
      primaryMenu.setHint(-1);
      return;
    }
    primaryMenu.setHint(-1);
  }

  private final void buildInfo(int stage) {
    int first = stageTable[stage][4];
    int second = stageTable[stage][5];
    String line1 = formatText(655387, new String[] {Integer.toString(first), Integer.toString(second)});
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
      int unused = 0;
      infoY = 3 * Renderer.lineHeight + Renderer.gap;
      int top = Platform.getHeight() - Platform.getTextHeight() - infoY - 4;
      screens[1].setSize(panelWidth, top);
    }
  }

  private final void showScreen(int state) {
    setupScreen(screens[state], panelWidth, panelHeight);
  }

  private int getLabelCount(boolean top) {
    if (top) {
      if (trialMode) {
        return 1;
      }
      return 10;
    }
    int count = 1;
    if (Renderer.sprites[5] == null || countdownFlag) {
      countdownFlag = true;
      count = 201;
    }
    if (trialMode) {
      count += 9;
    }
    return count;
  }

  private void setScreenSelection(boolean top, int index) {
    if (trialMode) {
      if (!top) {
        if (index < 9) {
          index++;
          top = true;
        } else {
          index -= 9;
        }
      }
    }
    if (top) {
      if (index != 0) {
        if (--index < 5) {
          if (Renderer.sprites[index] == null) {
            Renderer.loadSprite(index);
          }
          return;
        }
        index -= 5;
        switch (index) {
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
      ensureLoaded();
      resetLayout();
      if (!trySaveState()) {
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
      if (countdownFlag) {
        if (index < 144) {
          Renderer.draw(index);
          return;
        }
        int slot;
        if ((slot = index - 144) < 56) {
          if (Renderer.sprites[slot + 5] == null) {
            Renderer.loadSprite(slot + 5);
          }
          return;
        }
      }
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
    if (!endlessMode) {
      if (needsRedraw) {
        Platform.resetTimer();
        Menu list;
        if ((list = screens[currentState()]) != null) {
          list.invalidate();
        } else {
          if (nextScreen >= 0) {
            Platform.drawSoftKey(nextScreen, 0);
          }
          if (nextAction >= 0) {
            Platform.drawSoftKey(nextAction, 1);
          }
        }
        needsRedraw = false;
      }
      int state;
      switch (state = currentState()) {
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
      if (state != 1) {
        Menu list;
        if ((list = screens[currentState()]) != null) {
          renderer.drawMenu(list, 0, 0, 3, animTime, 500);
          return;
        }
      } else {
        Menu list;
        if ((list = screens[currentState()]) != null) {
          int zero = 0;
          int top = infoY;
          renderer.drawMenu(list, 0, top, 17, animTime, 500);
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

  private static void computeLayout() {
    panelWidth = Platform.getWidth() * 80 / 100;
    int margin = MathUtil.max(Platform.getTextHeight() + 4, Platform.getHeight() * 20 / 100);
    panelHeight = Platform.getHeight() - (margin << 1);
    if (currentMenu != null) {
      currentMenu.layout();
    }
  }

  private final void handlePointer(int state, int x, int delta) {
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
    Menu list;
    if ((list = screens[state]) != null) {
      int[] result;
      if ((result = list.update(delta)) != null && result[0] == 1) {
        handleCommand(state, result[1]);
        return;
      }
    } else {
      switch (state) {
        case 15:
        case 16:
        case 17:
          currentMenu.tick(delta);
          if (!currentMenu.isBusy()) {
            handleCommand(state, 0);
          }
          break;
        case 18:
          if (SaveData.gameMode == 2) {
            if (SaveData.pendingAction != 0) {
              int pending = SaveData.pendingAction;
              SaveData.pendingAction = 0;
              dispatchAction(pending);
              return;
            }
          }
          dispatchAction(gameState.tick(x, delta));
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
        int choice;
        SaveData.chapter = choice = screens[5].selected;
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
        if (!currentMenu.nextPage()) {
          if (SaveData.gameMode == 1) {
            if (!forceBattle) {
              if (!popToState(8)) {
                popToState(0);
              }
            } else {
              forceBattle = false;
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
        if (SaveData.savedState.round == 1 && SaveData.syncState == null) {
          replaceState(17);
        }
        currentMenu.sendEvent(0x1D000000 | SaveData.currentPlayer);
        break;
    }
  }

  private void dispatchAction(int action) {
    switch (action) {
      case 1:
        replaceState(16);
        break;
      case 2:
      case 3:
        resumeMode = false;
        replaceState(19);
        break;
      case 4:
        resumeMode = true;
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
          attachState(SaveData.savedState);
          MainMenu.setTransition(false, true);
          int cleared;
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
            cleared = 0;
            for (int i = 0; i < gameState.playerCount; i++) {
              if (SaveData.finished[i]) {
                cleared++;
              }
            }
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

  public final void reset() {
    trySaveState();
    SaveData.init();
    statsPanel = null;
    statsPage = -1;
    statValues = null;
    statLabels = null;
    saveState();
    flushState();
  }

  public final void showStats(int page) {
    ensureLoaded();
    animTime = 0;
    if (page != statsPage) {
      trySaveState();
    }
    (statsPanel = new Menu()).configure(2, 11, 0);
    if (page == 0) {
      statsPanel.setTitle(Platform.getText(393224), (Image)null, 1);
      int progress = 100 * getProgress() / 27;
      int ratio;
      int ratio2;
      if ((ratio = getStat(49)) > 0) {
        ratio2 = 100 * getStat(50) / ratio;
      } else {
        ratio2 = 0;
      }
      int count = 0;
      int avgA = 0;
      int avgB = 0;
      if ((count = getStat(18)) > 0) {
        if (ratio > 0) {
          int level;
          int idx;
          for (level = 4; level <= 21; level++) {
            avgA += level * getStat(idx = 0 + (level - 4));
          }
          avgA /= count;
          for (level = 2; level <= 10; level++) {
            avgB += level * getStat(idx = 37 + (level - 2));
          }
          avgB /= count;
        }
      }
      int hours = getStat(54) / 3600;
      int minutes = getStat(54) % 3600 / 60;
      int[] time = {hours, minutes};
      String[] rows = new String[11];
      int unusedRow = 0;
      rows[0] = formatIntParam(393225, SaveData.points);
      rows[1] = formatIntParam(393226, SaveData.totalPoints);
      rows[2] = formatIntParam(393227, avgA);
      rows[3] = formatIntParam(393228, avgB);
      rows[4] = formatStatInt(393229, 46);
      rows[5] = formatStatInt(393230, 47);
      rows[6] = formatStatInt(393231, 48);
      rows[7] = formatStatInt(393232, 49);
      rows[8] = formatIntParam(393233, ratio2);
      rows[9] = formatIntParam(393234, progress);
      rows[10] = formatIntArray(393235, time);
      for (int row = 0; row < 11; row++) {
        statsPanel.addItem(row, 1, rows[row], (Image[])null, 0);
      }
    } else if (page == 1) {
      statsPanel.setTitle(Platform.getText(393236), (Image)null, 1);
      int first = getStat(53);
      int second = getStat(51) - first;
      int third = getStat(52);
      int fourth = getStat(50);
      statValues = new int[] {first, second, third, fourth};
      statLabels = new String[] {Platform.getText(458755), Platform.getText(458754), Platform.getText(458753), Platform.getText(458752)};
    } else {
      if (page == 2) {
        int i;
        statsPanel.setTitle(Platform.getText(458756), (Image)null, 1);
        statValues = new int[18];
        int value;
        for (i = 0; i < statValues.length; i++) {
          value = getStat(0 + i);
          statValues[i] = value;
        }
      } else if (page == 3) {
        int i;
        statsPanel.setTitle(Platform.getText(458757), (Image)null, 1);
        statValues = new int[18];
        int value;
        for (i = 0; i < statValues.length; i++) {
          value = getStat(19 + i);
          statValues[i] = value;
        }
      }
    }
    statsPanel.setSize(ScreenController.contentWidth, ScreenController.contentHeight);
    statsPage = page;
  }

  private static int getProgress() {
    if (SaveData.allUnlocked) {
      return 27;
    }
    int total = 0;
    for (int i = 0; i < SaveData.chapter; i++) {
      total += unitTable[i][0];
    }
    int result;
    return result = total + SaveData.level;
  }

  private static String formatStatInt(int key, int statIndex) {
    return formatOneText(key, Integer.toString(SaveData.stats[statIndex]));
  }

  private static String formatIntParam(int key, int value) {
    return formatOneText(key, Integer.toString(value));
  }

  private static String formatIntArray(int key, int[] values) {
    String[] texts = new String[values.length];
    for (int i = 0; i < values.length; i++) {
      texts[i] = Integer.toString(values[i]);
    }
    return formatText(key, texts);
  }

  private static final int getStat(int index) {
    return SaveData.stats[index];
  }

  public final void handleStatsKey(int page, int action, int value) {
    if (statsPanel != null) {
      if (page == statsPage) {
        statsPanel.handleKey(value, action);
      }
    }
  }

  public final void addProgress(int index, int amount) {
    animTime += amount;
    if (statsPanel != null) {
      if (index == statsPage) {
        statsPanel.update(amount);
      }
    }
  }

  public final void paintStats(Graphics graphics, int page) {
    if (initialized) {
      if (page == statsPage) {
        Renderer canvas;
        int x = (canvas = new Renderer(graphics, Platform.getWidth(), Platform.getHeight())).width - ScreenController.contentWidth >> 1;
        int y = canvas.height - ScreenController.contentHeight >> 1;
        int x2 = x + 2;
        int y2 = y + SaveData.headerHeight() + 2;
        int w = ScreenController.contentWidth - 4;
        int h = ScreenController.contentHeight - SaveData.headerHeight() - 4;
        canvas.drawMenu(statsPanel, x, y, 0, animTime, 500);
        if (animTime >= 500) {
          switch (page) {
            case 0:
              break;
            case 1:
              drawLabeledChart(graphics, x2, y2, w, h, statValues, statLabels);
              break;
            case 2:
              drawChart(graphics, x2, y2 + 0, w, h, statValues);
              break;
            case 3:
              drawChart(graphics, x2, y2 + 0, w, h, statValues);
              break;
          }
        }
      }
    }
  }

  private final void showPrompt(int id) {
    String text;
    if (SaveData.isOverlayShowing()) {
      text = Platform.getText(655404);
    } else {
      text = Platform.getText(458758);
    }
    ensureSprites();
    menu.addSpriteItem(id, 0, text, sprites[firstSpriteIndex], 1000);
    refreshScreen();
  }

  public final void showMenu(Menu list, int index) {
    ensureSprites();
    list.setSprite(0, sprites[secondSpriteIndex]);
    String[] choices = {Platform.getText(4), Platform.getText(9)};
    list.addSpriteChoice(index, Platform.getText(655393), sprites[thirdSpriteIndex], choices, null, 1001);
    menuIndex = index;
    if (!SaveData.soundEnabled) {
      list.setChoice(menuIndex, 1);
    }
    index++;
    nextMenuIndex = index;
    showPrompt(nextMenuIndex);
    refreshScreen();
  }

  public final void handleResult(int[] result) {
    if (result[0] == 1) {
      if (result[1] == 1000) {
        if (currentState() != 19) {
          hintShown = true;
          resumeMode = false;
          replaceState(19);
        } else {
          popToState(0);
        }
        onBack(false);
        return;
      }
      if (result[1] == 1001) {
        int toggled;
        SaveData.soundEnabled = (toggled = menu.getChoice(menuIndex)) == 0;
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
          showPrompt(nextMenuIndex);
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

  public final void handleInputResult(int[] result, Menu list) {
    if (result[0] == 1) {
      if (result[1] == 1002) {
        clearSaved();
        trySaveState();
        int value;
        SaveData.difficulty = value = list.getChoice(selectedIndex);
        saveState();
      }
    }
  }

  public final void showSlider(Menu list, int index) {
    trySaveState();
    SaveData.loadChapter(SaveData.chapter, false);
    ensureSprites();
    String[] choices = {Platform.getText(458760), Platform.getText(458761)};
    list.addSpriteChoice(index, Platform.getText(458759), sprites[thirdSpriteIndex], choices, null, 1002);
    selectedIndex = index;
    list.setChoice(selectedIndex, SaveData.difficulty);
  }

  private final void openSettings() {
    loadGameState();
    SaveData.gameMode = 1;
    SaveData.level = 0;
    SaveData.loadChapter(4, false);
    pushState(14);
  }

  private static String getUnitLabel(int index, int field) {
    return SaveData.texts[3 + index * 4 + field];
  }

  private final void showDetails(boolean resume) {
    if (SaveData.gameMode == 2) {
      submitScore(SaveData.elapsedMillis / 1000 * 100 / 60, true);
    }
    String text = "";
    int kind;
    int area;
    int level;
    int first;
    int second;
    kind = 0;
    area = 0;
    level = 0;
    if (SaveData.gameMode == 1) {
      first = SaveData.missions[SaveData.level][0];
      second = SaveData.missions[SaveData.level][2];
      level = SaveData.missions[SaveData.level][1];
    } else if (SaveData.gameMode == 2) {
      first = 7;
      second = 0;
    } else {
      first = stageTable[SaveData.level][1];
      second = stageTable[SaveData.level][2];
      level = stageTable[SaveData.level][3];
      resume = true;
    }
    if (SaveData.gameMode == 2) {
      String header = Platform.getText(458800);
      text = new StringBuffer().append(header).append("\\n").append(joinLines(buildRankLines(-1, true))).toString();
    } else if (resume) {
      String[] lines = buildRankLines(-1, false);
      switch (first) {
        case 0:
          if (SaveData.gameMode != 0) {
            text = formatOneText(458766, Integer.toString(level));
          } else {
            int days;
            int improved;
            String header;
            if ((improved = (days = gameState.round - 1) > SaveData.bestDays && days >= 1 ? 1 : 0) != 0) {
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
          int index = gameState.placeOf(gameState.playerIndex);
          text = formatOneText(458767, textTable[index - 1 + 7]);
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
          text = formatOneText(458768, Integer.toString(second));
          break;
        case 4:
          text = formatOneText(458769, gameState.nameOf(gameState.ownerOf(second)));
          break;
        case 5:
          text = formatOneText(458770, Integer.toString(second));
          break;
        case 6:
          if (SaveData.gameMode != 0) {
            int t;
            String value = Integer.toString(t = gameState.turns);
            if (SaveData.gameMode == 1) {
              text = formatText(458771, new String[] {value, Integer.toString(second)});
            } else {
              text = new StringBuffer().append(Platform.getText(458772)).append("\\n").append(formatOneText(458787, value)).toString();
            }
          } else {
            int t;
            int improved = (t = gameState.turns) > SaveData.bestTurns && t >= 1 ? 1 : 0;
            int unlocked = gameState.round - 1 >= stageTable[SaveData.level][3] ? 1 : 0;
            String header;
            if (improved != 0) {
              header = Platform.getText(655399);
            } else if (gameState.totalOf(gameState.playerIndex) > gameState.target || unlocked != 0 || hintShown) {
              header = Platform.getText(655402);
            } else {
              header = Platform.getText(655398);
            }
            text = new StringBuffer().append(header).append("\\n").append(formatOneText(655403, Integer.toString(t))).toString();
            if (improved == 0) {
              text = new StringBuffer().append(text).append("\\n").append(formatOneText(655401, Integer.toString(SaveData.bestTurns))).toString();
            } else {
              SaveData.bestTurns = t;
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
      String[] extra;
      if (pendingHints == null) {
        extra = buildHints();
        pendingHints = extra;
      } else {
        extra = pendingHints;
      }
      if (extra != null) {
        text = new StringBuffer().append(text).append("###").append(Platform.getText(458774)).toString();
        for (int i = 0; i < extra.length; i++) {
          if (extra[i] != null) {
            text = new StringBuffer().append(text).append("\\n* ").append(extra[i]).toString();
          }
        }
      }
      if (SaveData.gameMode == 1) {
        if (SaveData.isOverlayShowing()) {
          MainMenu.displayFlags |= 0x00000040;
        }
        String override;
        if ((override = getUnitLabel(SaveData.level, 3)) != null) {
          if (SaveData.isOverlayShowing()) {
            text = override;
          } else {
            text = new StringBuffer().append(text).append("###").append(override).toString();
          }
        }
      }
    } else if (first != 9) {
      String[] args = {Integer.toString(second)};
      String prefix = "";
      String body;
      if (!hintShown) {
        if (gameState.totalOf(gameState.playerIndex) >= gameState.target) {
          body = new StringBuffer().append(prefix).append(Platform.getText(458775)).append("\\n").toString();
        } else {
          body = new StringBuffer().append(prefix).append(Platform.getText(655398)).append("\\n").toString();
        }
      } else {
        body = new StringBuffer().append(prefix).append(Platform.getText(458775)).append("\\n").toString();
      }
      if (first != 1 && first != 2) {
        if (first != 7) {
          body = new StringBuffer().append(body).append(textTable[44 + first]).toString();
        }
      } else {
        int key = 458795;
        if (second == 2) {
          key = 458796;
        } else if (second == 3) {
          key = 458797;
        }
        body = new StringBuffer().append(body).append(Platform.getText(key)).toString();
      }
      if (first == 4) {
        args[0] = gameState.nameOf(gameState.ownerOf(second));
      } else if (first == 6) {
        String turns = Integer.toString(gameState.turns);
        args = new String[] {turns, args[0]};
      }
      text = Platform.format(body, args);
    }
    currentMenu.showText(text, 0);
    if (resume && !hintShown) {
      playSound(1);
    }
    if (first == 9) {
      SaveData.loadChapter(SaveData.chapter, false);
    } else {
      clearSaved();
    }
    gameState.phase = 15;
    saveState();
    flushState();
  }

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
      forceBattle = true;
      saveState();
      flushState();
      return Platform.getText(458781);
    }
  }

  private final String buildBattleLabel() {
    int kind;
    int area;
    int level;
    if (SaveData.gameMode == 1) {
      kind = SaveData.missions[SaveData.level][0];
      area = SaveData.missions[SaveData.level][1];
      level = SaveData.missions[SaveData.level][2];
    } else if (SaveData.gameMode == 2) {
      kind = 7;
      area = 10;
      level = 0;
    } else {
      kind = stageTable[SaveData.level][1];
      area = stageTable[SaveData.level][3];
      level = stageTable[SaveData.level][2];
    }
    String[] args = {Integer.toString(area), Integer.toString(level)};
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
        int key = 524311;
        if (level == 2) {
          key = 524312;
        } else if (level == 3) {
          key = 524313;
        }
        return formatOneText(key, args[0]);
      }
      case 6:
        if (SaveData.gameMode == 0) {
          return formatOneText(524319, args[0]);
        }
        return formatText(524318, args);
      case 8:
        return formatText(524316, args);
      case 4: {
        String name = gameState.nameOf(gameState.ownerOf(level));
        return formatText(524317, new String[] {Integer.toString(area), name});
      }
      case 3:
        return formatText(524314, args);
      case 5:
        return formatText(524315, args);
      default:
        return null;
    }
  }

  private final String[][] buildChoices() {
    int kind;
    int area;
    int level;
    if (SaveData.gameMode == 1) {
      kind = SaveData.missions[SaveData.level][0];
      area = SaveData.missions[SaveData.level][1];
      level = SaveData.missions[SaveData.level][2];
    } else if (SaveData.gameMode == 2) {
      kind = 7;
      area = 10;
      level = 0;
    } else {
      kind = stageTable[SaveData.level][1];
      area = stageTable[SaveData.level][3];
      level = stageTable[SaveData.level][2];
    }
    int current = gameState.balanceOf(gameState.playerIndex);
    int remaining = 1 + area - gameState.round;
    int spare = gameState.totalBalance() - current;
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
          int left = gameState.round - 1;
          return new String[][] {{formatText(655400, new String[] {Integer.toString(left)})}};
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
        String line1 = formatOneText(458785, new StringBuffer().append((spare >= 0) ? "+" : "").append(Integer.toString(spare)).toString());
        int statIndex = gameState.ownerOf(level);
        int delta = gameState.changeOf(statIndex);
        String signed = new StringBuffer().append((delta >= 0) ? "+" : "").append(Integer.toString(delta)).toString();
        String line2 = formatText(458786, new String[] {gameState.nameOf(statIndex), signed});
        return new String[][] {{header}, {line1, line2}};
      }
      case 3:
      case 5:
      case 8: {
        int extra;
        if ((extra = level - spare) > 0) {
          return new String[][] {{header, formatOneText(458784, Integer.toString(extra))}};
        }
        return new String[][] {{header}};
      }
      case 9:
        return (String[][])null;
      default:
        return (String[][])null;
    }
  }

  private final String[] buildRankLines(int limit, boolean flag) {
    int isNotSpecial = SaveData.gameMode != 2 ? 1 : 0;
    int withoutFlag = !flag ? 1 : 0;
    String[] lines = new String[6];
    int written = 0;
    int rank = 1;
    int total;
    if (limit == -1) {
      total = gameState.playerCount;
      withoutFlag = 0;
    } else {
      total = MathUtil.min(gameState.playerCount, limit);
    }
    int value = nextRankValue(Integer.MIN_VALUE, flag);
    int done = 0;
    while (done == 0 && total > 0) {
      int matches = 0;
      for (int index = 0; index < gameState.playerCount; index++) {
        if ((flag && value == gameState.totalOf(index)) || (!flag && value == gameState.changeOf(index))) {
          String name = null;
          String text;
          int indexOf;
          if (isNotSpecial == 0 && (indexOf = (text = Platform.getText(458799)).indexOf('%')) != -1) {
            name = new StringBuffer().append(text.substring(0, indexOf)).append(index + 1).toString();
          }
          if (name == null) {
            name = gameState.nameOf(index);
          }
          String[] parts = {Integer.toString(rank), name, Integer.toString(value)};
          if (!flag && value > 0) {
            parts[2] = new StringBuffer().append("+").append(parts[2]).toString();
          }
          lines[written++] = formatText(458788, parts);
          matches++;
          total--;
          if (withoutFlag != 0 && index == gameState.playerIndex) {
            done = 1;
          }
        }
      }
      rank += matches;
      value = nextRankValue(value, flag);
    }
    String[] result = new String[written];
    System.arraycopy(lines, 0, result, 0, written);
    return result;
  }

  // Largest value below previous; Integer.MIN_VALUE means no upper bound.
  private final int nextRankValue(int previous, boolean flag) {
    int best = Integer.MIN_VALUE;
    int count = gameState.playerCount;
    for (int index = 0; index < count; index++) {
      int candidate;
      if (flag) {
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

  private final boolean trySaveState() {
    try {
      if (gameState == null) {
        newSession();
      }
      gameState.read(openSaveOutput(), 1);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  // Stores the screen stack, timers and the running match so it can be resumed.
  private final void saveProgress() {
    if (gameState != null) {
      if (gameState.phase != -1) {
        try {
          ByteArrayOutputStream stream = new ByteArrayOutputStream();
          DataOutputStream output;
          (output = new DataOutputStream(stream)).writeInt(stackDepth);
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
          output.writeBoolean(hintShown);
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
      pendingHints = null;
      if (stream.readBoolean()) {
        pendingHints = new String[stream.readInt()];
        for (int i = 0; i < pendingHints.length; i++) {
          if (stream.readBoolean()) {
            pendingHints[i] = stream.readUTF();
          }
        }
      }
      hintShown = stream.readBoolean();
      if (gameState == null) {
        newSession();
      }
      gameState.read(stream, 0);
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
    requestRepaint();
  }

  public static final int randomBelow(int bound) {
    return MathUtil.abs(random.nextInt()) % bound;
  }

  public static final String formatText(int key, String[] args) {
    return Platform.format(Platform.getText(key), args);
  }

  public static final String formatOneText(int key, String arg) {
    return Platform.format(Platform.getText(key), new String[] {arg});
  }

  private static Menu newBasicScreen(String title, int count, int leftCommand, int rightCommand) {
    Menu list;
    (list = new Menu()).configure(0, count, 0);
    if (leftCommand >= 0) {
      list.setCommand(leftCommand, 0);
    }
    if (rightCommand >= 0) {
      list.setCommand(rightCommand, 1);
    }
    if (title != null) {
      list.setTitle(title, (Image)null, 1);
    }
    return list;
  }

  public static final Menu newGridScreen(int type, int count, int style, int leftCommand, int rightCommand) {
    Menu list;
    (list = new Menu()).configure(type, count, style);
    if (leftCommand >= 0) {
      list.setCommand(leftCommand, 0);
    }
    if (rightCommand >= 0) {
      list.setCommand(rightCommand, 1);
    }
    return list;
  }

  private static Menu newTwoLineScreen(String title, String body) {
    Menu list;
    (list = new Menu()).configure(2, 1, 0);
    list.setTitle(title, (Image)null, 1);
    list.setCommand(1, 0);
    list.addItem(0, 1, body, (Image[])null, 0);
    return list;
  }

  private static void setupScreen(Menu list, int width, int height) {
    list.setSize(width, height);
    list.layout();
  }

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

  private final void resetSession(boolean keep) {
    SaveData.syncData = null;
    SaveData.syncState = null;
    SaveData.savedState = null;
    if (keep) {
      return;
    }
    if (currentMenu != null) {
      currentMenu.setState((SaveData)null);
    }
    gameState = null;
    System.gc();
  }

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
