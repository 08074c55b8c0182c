/*
 * Turns key callbacks into a queue of (type, key) pairs that the loop thread drains at the start
 * of each frame, so screen and module code only ever run on that one thread. run paces the frames
 * and passes the clamped elapsed milliseconds to frame. frame first handles a requested pause,
 * then routes each queued event through deliver according to loopState, then steps and paints the
 * current state. The methods called from DCBlack, such as enterModule, showText, enterStats and
 * startLoading, only change loopState, and the next frame acts on the new state. Setting
 * pendingBack ends run, which then saves and exits through DCBlack.exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The full-screen canvas and main loop. Key callbacks only queue events; the loop thread hands
 * them to whoever owns input, steps the current loop state, paints into an off-screen image and
 * shows it. Loop states: LOAD runs ScreenController's loading steps, MENU drives ScreenController,
 * MODULE runs the Game module, STATS shows the module's statistics pages and TEXT the help or
 * share screen.
 */
public final class GameState extends Canvas implements Runnable {
    private static GameState current;
    /** Set to end the program after this frame. */
    public boolean pendingBack;
    private static final int LOAD = 0;
    private static final int MENU = 1;
    private static final int MODULE = 2;
    private static final int STATS = 3;
    private static final int TEXT = 4;
    private int loopState;
    private int step;
    private Image buffer;
    private long lastTime;
    /**
     * Holds pairs of ints: the event type (0 press, 1 repeat, 3 soft-key command), then the key or
     * command. 64 slots hold 32 events, and any further event in the same frame is dropped.
     */
    private int[] keys = new int[64];
    private int keyCount;
    private boolean pauseRequested;
    private int statsPage;
    private Menu textScreen;
    /**
     * Pairs of text ids, a title followed by its body; showText reads them two at a time, so the
     * length must stay even.
     */
    private static final int[] HELP_TEXTS = {327681, 327680, 327683, 327682, 327712, 393216};

    /**
     * Built once, on the first call to instance; DCBlack.startApp both shows this canvas and runs
     * it on its own thread.
     */
    private GameState() {
        setFullScreenMode(true);
    }

    public static GameState instance() {
        if (current == null) {
            current = new GameState();
        }
        return current;
    }

    public void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    protected void keyPressed(int key) {
        // Soft keys are not queued when pressed; keyReleased turns them into commands instead.
        if (key != Platform.SOFT_LEFT && key != Platform.SOFT_RIGHT) {
            queue(0, key);
        }
    }

    protected void keyRepeated(int key) {
        queue(1, key);
    }

    /** A soft key is delivered on release as type 3 with the command of its side; a side without one does nothing. */
    protected void keyReleased(int key) {
        // Any key other than the left soft key maps to side 1, but the result is used only when
        // the key is a soft key.
        int command = softCommand(key == Platform.SOFT_LEFT ? 0 : 1);
        if ((key == Platform.SOFT_LEFT || key == Platform.SOFT_RIGHT) && command != -1) {
            queue(3, command);
        }
    }

    /**
     * The command that the showing screen published for a side, -1 for none. The menu strip
     * (screens 1000 and up) is no menu screen: its keys are select and back.
     */
    private int softCommand(int side) {
        int command = Platform.softKeys[side];
        // Example: with no published command (-1) on menu strip screen 1000, the left side gives 0
        // (select) and the right side gives 5 (back). On a screen below 1000, or outside MENU, the
        // published value is returned, even if it is -1.
        return command != -1 || loopState != MENU || DCBlack.sc.screenId < 1000 ? command : side == 0 ? 0 : 5;
    }

    /**
     * Synchronized because key callbacks arrive on the UI thread while frame drains the queue on
     * the loop thread.
     */
    private synchronized void queue(int type, int key) {
        if (keyCount < keys.length) {
            keys[keyCount++] = type;
            keys[keyCount++] = key;
        }
    }

    protected void hideNotify() {
        requestPause();
    }

    public void requestPause() {
        pauseRequested = true;
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void run() {
        resetTimer();
        while (!pendingBack) {
            long start = System.currentTimeMillis();
            // A stall of 3000 ms is reported as 200, and a clock that runs backwards gives 0.
            frame((int) Math.min(200, Math.max(0, start - lastTime)));
            lastTime = start;
            repaint();
            serviceRepaints();
            try {
                // Aims at 35 ms per frame: a 20 ms frame sleeps 15 ms, and a 40 ms frame still
                // sleeps 5 ms.
                Thread.sleep(Math.max(5, 35 - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
            }
        }
        DCBlack.exit();
    }

    /** One pass of the loop. */
    public void frame(int elapsed) {
        DCBlack.frameDelta = elapsed;
        if (buffer == null) {
            // Created lazily at the canvas size; paint shows nothing until the first frame has
            // filled it.
            buffer = Image.createImage(getWidth(), getHeight());
        }
        Graphics g = buffer.getGraphics();
        if (pauseRequested) {
            pauseRequested = false;
            pause();
        }
        int[] events;
        // The queue is copied and emptied under the lock, so keys that arrive while events are
        // being delivered wait for the next frame.
        synchronized (this) {
            events = new int[keyCount];
            System.arraycopy(keys, 0, events, 0, keyCount);
            keyCount = 0;
        }
        for (int i = 0; i < events.length; i += 2) {
            deliver(events[i], events[i + 1]);
        }
        switch (loopState) {
            case LOAD:
                load(g);
                return;
            case MENU:
                DCBlack.redrawAll = true;
                // Recorded before update so that handleState knows which screen returned the
                // state; state 5 chooses its next screen from it.
                DCBlack.fromScreen = DCBlack.sc.screenId;
                int state = DCBlack.sc.update(elapsed);
                if (state != 0) {
                    DCBlack.handleState(state);
                }
                // handleState may have left the menu (enterModule, showText, startLoading), and
                // then the shell must not paint over the new state.
                if (loopState == MENU) {
                    DCBlack.sc.paint(g);
                }
                break;
            case MODULE:
                module(g, elapsed);
                break;
            case STATS:
                DCBlack.game.updateStats(statsPage, elapsed);
                DCBlack.game.paintStats(g, statsPage);
                break;
            default:
                int[] result = textScreen.update(elapsed);
                // result[0] == 0 marks a command. 21 is the share command that showText sets; any
                // other command, such as Back (5), returns to the menu.
                if (result != null && result[0] == 0 && result[1] == 21) {
                    DCBlack.openUrl("sms:?body=" + Preferences.value);
                } else if (result != null && result[0] == 0) {
                    backToMenu();
                    // Returning here skips the soft-key bar for this frame, just as the LOAD case
                    // does.
                    return;
                }
                paintPanel(g, textScreen);
                break;
        }
        paintSoftKeys(g);
    }

    private void deliver(int type, int key) {
        switch (loopState) {
            case MENU:
                DCBlack.sc.handleKey(type, key);
                break;
            case MODULE:
                if (DCBlack.game.visible) {
                    DCBlack.game.menu.handleKey(key, type);
                } else {
                    DCBlack.game.keyEvent(type, key);
                }
                break;
            case STATS:
                int code = Platform.getKeyCode(key);
                // Type 3 with key 5 is the Back command that enterStats publishes on the right
                // side.
                if (type == 3 && key == 5) {
                    backToMenu();
                } else if (type == 0 && (code == 52 || code == 54)) {
                    // Adding 3 modulo 4 steps back one page: page 0 with code 52 goes to page 3,
                    // and page 3 with code 54 goes to page 0.
                    statsPage = (statsPage + (code == 52 ? 3 : 1)) % 4;
                    DCBlack.game.showStats(statsPage);
                } else {
                    DCBlack.game.handleStatsKey(statsPage, type, key);
                }
                break;
            case TEXT:
                textScreen.handleKey(key, type);
                break;
            default:
                break;
        }
    }

    /** Pausing: the pause screen in the menus, the pause menu in a match; then everything is stored. */
    private void pause() {
        if (loopState == MODULE) {
            // Only a match (mode 4) gets the pause menu, and only if it is not already open; the
            // module's menu half is left as it is.
            if (DCBlack.game.mode == 4 && !DCBlack.game.visible) {
                DCBlack.game.onBack(true);
            }
        } else if (loopState != LOAD) {
            // Help and statistics both fall back to the shell, and the shell's back action runs.
            // During loading nothing changes, but the save below still happens.
            loopState = MENU;
            DCBlack.sc.requestBack();
        }
        DCBlack.save();
    }

    public void startLoading() {
        step = 0;
        loopState = LOAD;
    }

    private void load(Graphics g) {
        int count = ScreenController.getLoadStepCount();
        for (int i = 0; i < 10 && step < count; i++) {
            // DCBlack.takeSprites must run before the last step. Up to 10 steps run per frame, and
            // advanceLoad returns the next step.
            if (step == count - 1) {
                DCBlack.takeSprites();
            }
            step = DCBlack.sc.advanceLoad(step);
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0xC47723);
        g.drawRect(20, getHeight() / 2 - 6, getWidth() - 41, 11);
        // Example: a width of 240 gives 196 pixels of bar, so with count 50 and step 20 the fill
        // is 196*20/50 = 78 pixels.
        g.fillRect(22, getHeight() / 2 - 4, (getWidth() - 44) * Math.min(step, count) / count, 8);
        if (step >= count) {
            loopState = MENU;
        }
    }

    private void backToMenu() {
        // Clears the help (12) or statistics (5) marker that showText and enterStats set.
        DCBlack.currentState = 0;
        loopState = MENU;
    }

    /** Help (state 3) or share (state 2) on a screen of its own. */
    public void showText(int state) {
        textScreen = new Menu();
        textScreen.configure(1, 1, 0);
        if (state == 2) {
            textScreen.setTitle(Preferences.key, null, 1);
            textScreen.addItem(0, 1, Preferences.value, null, 0);
            textScreen.setCommand(21, 0);
        } else {
            DCBlack.currentState = 12;
            String body = "";
            // Each title and body pair is joined by a newline, and the pairs are separated by
            // "###".
            for (int i = 0; i < HELP_TEXTS.length; i += 2) {
                body += (i > 0 ? "###" : "") + Platform.getText(HELP_TEXTS[i]) + "\\n" + Platform.getText(HELP_TEXTS[i + 1]);
            }
            textScreen.setTitle(Platform.getText(27), null, 1);
            textScreen.addItem(0, 1, body, null, 0);
        }
        textScreen.setCommand(5, 1);
        textScreen.setSize(ScreenController.contentWidth, ScreenController.contentHeight);
        textScreen.layout();
        loopState = TEXT;
    }

    private static void paintPanel(Graphics g, Menu menu) {
        int x = (Platform.getWidth() - menu.width) >> 1;
        int y = (Platform.getHeight() - menu.height) >> 1;
        Menu.paintGradient(g, x, y, menu.width, menu.height, 0x9EA876, 0xC0C233, 4);
        GameBase.paintFrame(g, x, y, menu.width, menu.height, 0);
        menu.paint(g, x, y);
    }

    /** Statistics pages 0..3 of the module; left and right turn the page, Back returns. */
    public void enterStats() {
        DCBlack.currentState = 5;
        statsPage = 0;
        DCBlack.game.showStats(0);
        Platform.drawSoftKey(-1, 0);
        Platform.drawSoftKey(5, 1);
        loopState = STATS;
    }

    /** Leaves the menu shell and runs the module's menu half. */
    public void enterModule() {
        Game game = DCBlack.game;
        // The shell's caches are released before the module's load steps, which all run in this
        // one frame.
        DCBlack.sc.releaseCaches();
        DCBlack.sc.resetScreens();
        game.mode = 1;
        int count = game.getMenuLoadSteps();
        for (int i = 0; i < count; i++) {
            game.runMenuLoadStep(i);
        }
        game.mode = 2;
        // Cleared after loading, so the module starts in its menu half and does not switch halves
        // on the first frame.
        game.switchRequested = false;
        game.onEnter();
        loopState = MODULE;
    }

    private void module(Graphics g, int elapsed) {
        Game game = DCBlack.game;
        if (game.switchRequested) {
            switchHalves(game);
        }
        // Closing the module leaves and releases it, then afterMatch flags rows and saves.
        // nextScreenId -1 and LOAD rebuild the shell from its first load step.
        if (game.closed) {
            game.leaveGame();
            game.releaseResources();
            game.mode = 0;
            DCBlack.afterMatch();
            DCBlack.sc.nextScreenId = -1;
            startLoading();
            return;
        }
        if (game.visible) {
            game.updateMenu(elapsed);
        } else if (game.mode == 2) {
            game.stepMenus(elapsed);
        } else {
            game.stepMatch(elapsed);
        }
        // A negative value means no bonus this frame.
        int bonus = game.tryApplyBonus();
        if (bonus >= 0) {
            DCBlack.grantBonus(bonus);
        }
        game.paintMenus(g);
        game.paintMatch(g);
        if (game.visible) {
            // The pause menu shows over the module's screen: its keys are the ones published.
            game.menu.invalidate();
            game.paintMenu(g);
        }
    }

    /** The module crossed between its menu half (mode 2) and its match half (mode 4). */
    private static void switchHalves(Game game) {
        game.switchRequested = false;
        boolean toMatch = game.mode == 2;
        // Leaving the match releases its resources before the menu half loads; going into the
        // match keeps what the menu half loaded.
        if (!toMatch) {
            game.releaseResources();
        }
        // Modes 3 and 1 mark the loading phases; 4 or 2 is set only once every step has run.
        game.mode = toMatch ? 3 : 1;
        int count = toMatch ? game.getMatchLoadSteps() : game.getMenuLoadSteps();
        for (int i = 0; i < count; i++) {
            if (toMatch) {
                game.runMatchLoadStep(i);
            } else {
                game.runMenuLoadStep(i);
            }
        }
        game.mode = toMatch ? 4 : 2;
        game.onEnter();
    }

    /** The captions of the published soft-key commands on a bar at the bottom. */
    private void paintSoftKeys(Graphics g) {
        int h = Platform.getFontHeight();
        g.setColor(0x3A2008);
        g.fillRect(0, getHeight() - h, getWidth(), h);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        for (int side = 0; side < 2; side++) {
            int command = softCommand(side);
            // The caption's text id is SOFT_KEY_TEXT plus the command, and a side without a
            // command shows an empty string.
            g.drawString(command == -1 ? "" : Platform.getText(Platform.SOFT_KEY_TEXT + command), side == 0 ? 2 : getWidth() - 2,
                         getHeight() - h + 1, Graphics.TOP | (side == 0 ? Graphics.LEFT : Graphics.RIGHT));
        }
    }
}
