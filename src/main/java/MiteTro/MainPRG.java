/*
 * Runs a turn-based football game on a 15 by 22 grid of 16-pixel cells as a MIDP MIDlet whose own
 * thread executes runApplication: resources and saved progress are loaded, splash, language and
 * title screens are shown, then mainMenu loops until the player leaves. A match alternates turns
 * of turnLength moves between homeTeam and awayTeam; the human side is driven by the cursor, menus
 * and isKeyPressed, and in single-player the away side is driven by cpuTurn, whose planners score
 * cells with evaluateAction, evaluateTargetCell and evaluateDanger. The board maps, cursor, view
 * offsets and menu arrays are fields shared by most methods, so maps must be filled, traced and
 * cleared in the order the callers use. Each frame is drawn by renderFrame and shown by waitFrame,
 * which also runs the pause menu; AbortException unwinds a match or, outside one, the whole
 * program.
 */
package MiteTro;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The MIDlet and the Runnable of gameThread in one object. startApp, pauseApp and destroyApp are
 * platform callbacks; run, and everything it calls, executes on gameThread and reads and writes
 * the fields below without locking.
 */
public class MainPRG extends MIDlet implements Runnable {
    /**
     * Class whose getResourceAsStream showTextFile uses to test whether a text file exists; set
     * once in constructorMainApp.
     */
    private Class appClass;
    private Display display;
    public GameCanvas gameCanvas;
    public MathUtils mathUtils;
    SaveStore saveStore;
    byte[] saveData;
    /**
     * Localized strings looked up by number. Menus store these strings in menuItems and later
     * compare an entry against the same getString call with equals to decide what a selection
     * does, so an index used in a menu builder must match the index its dispatcher tests.
     */
    public static TextResources textResources;
    static final String version = "004";
    public Thread gameThread;
    /**
     * runtime is read by loadGameImages to decide whether the centre-circle image is loaded; the
     * two memory figures are refreshed by updateMemoryStats after a forced collection.
     */
    Runtime runtime;
    long freeMemoryBefore;
    long totalMemoryBefore;
    public int screenState;
    /**
     * currentTeam is the side whose turn it is and always points at homeTeam or awayTeam during a
     * match. Both team fields are null between matches, and navigateTeamMenu and selectTeam test
     * for that to tell the first team pick from the second.
     */
    private Team homeTeam;
    private Team awayTeam;
    private Team currentTeam;
    /**
     * maxRounds is chosen in optionsMenu (20, 50 or 99). roundsLeft counts down in checkTurnEnd
     * each time play returns to homeTeam, turnLength (4) refills movesLeft at each change of side,
     * and movesLeft is spent one per move, pass, shot or counted tackle.
     */
    int maxRounds;
    int roundsLeft;
    int turnLength;
    int movesLeft;
    /**
     * Holds the 55 players built by initPlayers in the first 55 of 60 slots; selectTeam hands the
     * array and playerCount to each new Team.
     */
    private Player[] playerPool;
    public int playerCount;
    /**
     * Board cell under the cursor. Panels, menus and popups flip between top and bottom of the
     * screen by comparing the cursor's screen row with half the screen height, so they never cover
     * it.
     */
    Position cursor;
    /**
     * viewOffsetX and viewOffsetY are the pixel shift of the board on screen; after clampView they
     * stay between a negative limit and 0. targetOffsetX and targetOffsetY hold where smoothScroll
     * is heading while isScrolling is set.
     */
    int viewOffsetX;
    int viewOffsetY;
    int targetOffsetX;
    int targetOffsetY;
    static final int BOARD_COLS = 15;
    static final int BOARD_ROWS = 22;
    /**
     * Per-cell maps indexed [col][row]. reachableMap is a scratch mask filled by markReachable or
     * markGoalCells; incrementMaps and decrementMaps add it into moveMap (cells the current action
     * may pick, drawn blue) or attackMap (drawn red, and also the cells a traced line has
     * reached). Because the two int maps count rather than flag, each filling must be undone by
     * clearMaps before the next one starts.
     */
    boolean[][] reachableMap;
    int[][] attackMap;
    int[][] moveMap;
    boolean singlePlayer;
    /**
     * Difficulty levels are the numbers -1, 1 and 3, set in constructorMainApp. evaluateAction
     * uses the value directly: the computer side gains difficulty * 15 and human tackles and shots
     * against it are scaled by 4 / (4 + difficulty).
     */
    int difficultyEasy;
    int difficultyNormal;
    int difficultyHard;
    int difficulty;
    /**
     * Adds an extra main-menu entry and a branch in checkTurnEnd; constructorMainApp sets it
     * false.
     */
    boolean extraMenuEnabled;
    boolean soundEnabled;
    boolean musicEnabled;
    /**
     * ballLoose means ballCell holds the ball with no player on it. turnPending marks a restart
     * whose menu was prepared by restartPlay or playMatch and must be played before normal
     * selection. actionFailed records that a long pass was cut out, which stops resolveAction and
     * finishAction from placing the ball again.
     */
    boolean isScrolling;
    boolean ballLoose;
    boolean turnPending;
    boolean actionFailed;
    /**
     * ballScreenX and ballScreenY are pixels relative to the board, with the view offset removed,
     * so a ball in flight keeps its place on the pitch while the view scrolls. ballHeight is added
     * to the drawn y, so negative values lift the sprite above its shadow.
     */
    Position ballCell;
    int ballScreenX;
    int ballScreenY;
    int ballHeight;
    /**
     * Spare Player aimed at whenever an action targets an empty cell. evaluateTargetCell,
     * drawActionPopup, cpuTryAction and ensureTeammateNearby all move it, so its position is only
     * meaningful right after the call that set it.
     */
    Player dummyPlayer;
    /**
     * Index in the scheme of getPlayerByIndex (home 0-10, away from 11), or -1 when nothing is
     * selected. renderFrame shows the action menu only while it is 0 or more, and handleHumanInput
     * switches between menu and cursor on it.
     */
    int selectedIndex;
    /**
     * Shared by every menu: menuItems holds up to six labels, menuCount how many are live and
     * menuIndex the highlighted one. Each screen rewrites all three before drawing, so their
     * values do not survive from one screen to the next.
     */
    public String[] menuItems;
    int menuIndex;
    int menuCount;
    /**
     * Cell size in pixels; the conversion and drawing code writes the literal 16 instead of this
     * constant, so changing it alone changes nothing.
     */
    static final int TILE_SIZE = 16;
    static final int ROW_HEIGHT = 16;
    static final int PANEL_HEIGHT = 24;
    static final int MARKER_SIZE = 8;
    /**
     * Away players are numbered from 11 in the single index space of findPlayerIndex and
     * getPlayerByIndex, so a home team larger than 11 players would collide with away indices.
     */
    static final int AWAY_INDEX_OFFSET = 11;
    static final int DIRECTION_COUNT = 4;
    /**
     * Minimum distance kept around a restart: pushBackAll clears players from inside it,
     * ensureTeammateNearby brings a teammate to it and arrangeFreeKick builds the wall on cells
     * exactly this far from the taker. Starts at 2 and is raised by 2 only during a corner's
     * teammate check.
     */
    int marginDistance;
    /**
     * Bits for renderFrame and updateCursor. The popup bits 8, 16, 32 and 64 equal ACTION_PASS,
     * ACTION_LONG_PASS, ACTION_SHOT and ACTION_TACKLE, so runAction can OR its action code
     * straight into the flags.
     */
    static final int FLAG_RESTRICT_CURSOR = 1;
    static final int FLAG_NO_MENU = 2;
    static final int FLAG_REDRAW_CURSOR = 4;
    static final int FLAG_PASS_POPUP = 8;
    static final int FLAG_LONG_PASS_POPUP = 16;
    static final int FLAG_SHOT_POPUP = 32;
    static final int FLAG_TACKLE_POPUP = 64;
    static final int FLAG_INTERCEPT_MENU = 128;
    static final int FLAG_TACKLE_MENU = 256;
    static final int FLAG_SKIP_PANEL = 512;
    static final int FLAG_KEEP_BLOCKED_CELL = 1024;
    static final int FLAG_PRESSURE_ONLY = 2048;
    /**
     * Sum built by addPressureAt while traceLine runs with FLAG_PRESSURE_ONLY; evaluateAction
     * zeroes it before each shot trace and subtracts it from the shot's chance.
     */
    int pressureScore;
    /**
     * Bits for clearMaps; 7 is the three together.
     */
    static final int CLEAR_ATTACK_MAP = 1;
    static final int CLEAR_MOVE_MAP = 2;
    static final int CLEAR_REACH_MAP = 4;
    static final int CLEAR_ALL_MAPS = 7;
    /**
     * Action codes, also used as renderFrame popup bits.
     */
    static final int ACTION_PASS = 8;
    static final int ACTION_LONG_PASS = 16;
    static final int ACTION_SHOT = 32;
    static final int ACTION_TACKLE = 64;
    /**
     * 268435456 is bit 28; the first-time codes add it to the pass bit (8) and the shot bit (32),
     * giving 268435464 and 268435488, so their low bits still select the pass or shot popup in
     * renderFrame.
     */
    static final int ACTION_FIRST_TIME = 268435456;
    static final int ACTION_FIRST_TIME_PASS = 268435464;
    static final int ACTION_FIRST_TIME_SHOT = 268435488;
    /**
     * Slots in gameCanvas.sounds, set in constructorMainApp to 1, 2 and 3.
     */
    int startSoundId;
    int goalSoundId;
    int endSoundId;
    /**
     * Slots in gameCanvas.sprites. TEAM_LOGO_BASE + 0 to 4 hold the rendered team names and slot
     * 85 the locked-team image; a body id of CHARA_BODY_BASE + n is loaded from
     * /pics/chara_body_(n+1).png.
     */
    static final int MAX_SKILL = 4;
    static final int NUMBER_FRAMES_SPRITE = 3;
    static final int FRAME_CORNER_SPRITE = 25;
    static final int CENTER_CIRCLE_SPRITE = 26;
    static final int MENU_ARROW_SPRITE = 28;
    static final int BALLOON_SPRITE = 29;
    static final int TITLE_BACKDROP_SPRITE = 37;
    static final int RED_SQUARE_SPRITE = 38;
    static final int BLUE_SQUARE_SPRITE = 39;
    static final int ORIENTATION_SPRITE = 40;
    static final int BALL_SPRITE = 45;
    static final int ENEMY_SPRITE = 52;
    static final int ACTIVE_TEAM_SPRITE = 53;
    static final int X_MARK_SPRITE = 54;
    static final int GOALKEEPER_SPRITE = 55;
    static final int TITLE_SPRITE = 56;
    static final int DIFFICULTY_TABLE_SPRITE = 60;
    static final int SELECT_CURSOR_SPRITE = 62;
    static final int CROSS_SPRITE = 63;
    static final int CHECK_SPRITE = 64;
    static final int FONT_SPRITE = 69;
    static final int TEAM_LOGO_BASE = 80;
    static final int CHARA_BODY_BASE = 90;
    static final int MENU_ITEM_FIRST = 1;
    static final int MENU_ITEM_SECOND = 2;
    static final int MENU_ITEM_THIRD = 3;
    static final int MENU_ITEM_FOURTH = 4;
    /**
     * Abstract keys for isKeyPressed; fire also accepts the 5 key and back also accepts GAME_A or
     * the 7 key.
     */
    static final int KEY_LEFT_CODE = 1;
    static final int KEY_RIGHT_CODE = 2;
    static final int KEY_UP_CODE = 3;
    static final int KEY_DOWN_CODE = 4;
    static final int KEY_FIRE_CODE = 5;
    static final int KEY_BACK_CODE = 6;
    static final int KEY_EXTRA_CODE = 7;
    /**
     * Reusable cells for the computer planners. Each method that borrows one sets it before use,
     * so no value carries over between calls.
     */
    Position bestPassCell;
    Position passProbeCell;
    Position actionTarget;
    Position supportCell;
    Position bestSupportCell;
    Position approachCell;
    Position savedApproachCell;
    Position evalCell;
    /**
     * Work array of passOptionsScore: the first four entries keep the best sampled chances, and
     * the first two are then reused for receiver scores.
     */
    int[] topScores;
    Position savedCell;
    Position probeCell;
    Position moveTargetCell;
    Position bestMoveCell;
    Position previousCell;
    Position ballReferenceCell;
    Position formationCell;
    Position chaseCell;
    /**
     * configHashTable is rebuilt with the same keys before each VservManager screen.
     * isStartInstanceRunning stops startApp from opening a second start screen when the platform
     * calls it again.
     */
    static Hashtable configHashTable;
    static boolean isStartInstanceRunning;

    /**
     * Thread body. An AbortException that escapes runApplication, such as a quit from the pause
     * screen while a menu rather than a match is running, closes the record store and destroys the
     * MIDlet.
     */
    public void run() {
        try {
            runApplication();
        } catch (AbortException abortException) {
            closeSave();
            destroyApp(true);
        }
    }

    /**
     * Puts the game canvas on the display; startApp calls it once VservManager.startMainApp is
     * set.
     */
    public void startMainApp() {
        display.setCurrent(gameCanvas);
    }

    /**
     * Marks the canvas paused so waitFrame holds the game thread on its next call, then reports
     * the paused state to the platform.
     */
    public void pauseMainApp() {
        gameCanvas.paused = true;
        notifyPaused();
    }

    /**
     * Does not end the MIDlet itself: it builds a fresh configuration and hands control to
     * VservManager.showAtEnd. The force flag is not read.
     */
    public void destroyMainApp(boolean force) {
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Special Offer");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("skipLabel", "Cancel");
        new VservManager(this, configHashTable).showAtEnd();
    }

    /**
     * Handles the pause keys and reports whether the game is still paused afterwards. Each handled
     * key is reset with setKeyState so one press acts once. Help is shown with the canvas resumed,
     * because showTextFile calls waitFrame, which would otherwise loop here; afterwards the screen
     * is blacked out and the pause restored.
     */
    private boolean processPendingEvents() throws AbortException {
        // The * key toggles pause. While paused, key 1 opens help and key 2 quits through
        // AbortException.
        if (this.gameCanvas.getKeyState(Canvas.KEY_STAR)) {
            this.gameCanvas.setKeyState(Canvas.KEY_STAR, false);
            if (this.gameCanvas.paused) {
                this.gameCanvas.resume();
            } else {
                this.gameCanvas.pause();
            }
        }
        if (this.gameCanvas.paused) {
            if (this.gameCanvas.getKeyState(Canvas.KEY_NUM1)) {
                this.gameCanvas.setKeyState(Canvas.KEY_NUM1, false);
                this.gameCanvas.resume();
                showHelp();
                this.gameCanvas.fillColorRect(0, 0, this.gameCanvas.width, this.gameCanvas.height, 0, 0, 0);
                this.gameCanvas.pause();
                this.gameCanvas.flush();
            }
            if (this.gameCanvas.getKeyState(Canvas.KEY_NUM2)) {
                this.gameCanvas.setKeyState(Canvas.KEY_NUM2, false);
                this.gameCanvas.resume();
                throw new AbortException();
            }
        }
        return this.gameCanvas.paused;
    }

    /**
     * Ends a frame: pause keys are checked, the canvas is flushed, and while paused the thread
     * sleeps in 100 ms steps until processPendingEvents reports a resume. Keys are cleared on
     * resume so presses made during the pause do not act in the game. Every drawing loop calls
     * this once per frame; a loop without it never shows frames and ignores pause and quit.
     */
    public void waitFrame() throws AbortException {
        processPendingEvents();
        gameCanvas.flush();
        if (gameCanvas.paused) {
            while (processPendingEvents()) {
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
            }
            gameCanvas.clearKeys();
            return;
        }
    }

    /**
     * Maps an abstract key code onto the canvas state: the four directions read gameActionHeld,
     * fire accepts FIRE or the 5 key, back accepts GAME_A or the 7 key. A hit calls clearKeys
     * before returning, so within one frame the first check that succeeds takes the press, and
     * callers test fire before back or the arrows.
     */
    public boolean isKeyPressed(int action) {
        boolean pressed = false;
        if (action == KEY_LEFT_CODE && this.gameCanvas.gameActionHeld[Canvas.LEFT]) {
            pressed = true;
        }
        if (action == KEY_RIGHT_CODE && this.gameCanvas.gameActionHeld[Canvas.RIGHT]) {
            pressed = true;
        }
        if (action == KEY_UP_CODE && this.gameCanvas.gameActionHeld[Canvas.UP]) {
            pressed = true;
        }
        if (action == KEY_DOWN_CODE && this.gameCanvas.gameActionHeld[Canvas.DOWN]) {
            pressed = true;
        }
        if (action == KEY_FIRE_CODE) {
            if (!this.gameCanvas.gameActionHeld[Canvas.FIRE]) {
                if (this.gameCanvas.getKeyState(Canvas.KEY_NUM5)) {
                    pressed = true;
                }
            } else {
                pressed = true;
            }
        }
        if (action == KEY_BACK_CODE) {
            if (!this.gameCanvas.gameActionHeld[Canvas.GAME_A]) {
                if (this.gameCanvas.getKeyState(Canvas.KEY_NUM7)) {
                    pressed = true;
                }
            } else {
                pressed = true;
            }
        }
        if (pressed) {
            this.gameCanvas.clearKeys();
        }
        return pressed;
    }

    /**
     * Only awayTeam is ever computer-controlled, and only in single-player games.
     */
    boolean isCpuTeam(Team team) {
        return team == awayTeam && singlePlayer;
    }

    /**
     * Fills playerPool with 55 fixed players, five blocks of eleven in the same order as the name
     * lists in selectTeam (the first block is the first team's list, and so on). playerCount ends
     * at 55.
     */
    public void initPlayers() {
        int index = 0;
        playerPool[index++] = new Player("Pessel", 2, 7, 2, 8, 3, 1);
        playerPool[index++] = new Player("Shamu", 5, 7, 6, 9, 3, 2);
        playerPool[index++] = new Player("Dhalas", 6, 8, 6, 9, 2, 2);
        playerPool[index++] = new Player("Zervin", 4, 5, 5, 7, 3, 2);
        playerPool[index++] = new Player("Vandel", 7, 8, 7, 6, 4, 2);
        playerPool[index++] = new Player("Pahoul", 6, 6, 6, 6, 3, 2);
        playerPool[index++] = new Player("Emerk", 7, 8, 8, 7, 4, 3);
        playerPool[index++] = new Player("Thacur", 6, 6, 7, 6, 3, 3);
        playerPool[index++] = new Player("Jeross", 7, 7, 8, 7, 4, 3);
        playerPool[index++] = new Player("Kontal", 8, 2, 8, 5, 3, 4);
        playerPool[index++] = new Player("Thot", 7, 3, 9, 6, 3, 4);
        playerPool[index++] = new Player("Kordo", 3, 9, 7, 9, 3, 1);
        playerPool[index++] = new Player("Ahuma", 5, 7, 5, 7, 2, 2);
        playerPool[index++] = new Player("Pharaji", 5, 7, 6, 5, 2, 2);
        playerPool[index++] = new Player("Khannoil", 3, 7, 5, 9, 3, 2);
        playerPool[index++] = new Player("Kawara", 6, 6, 6, 5, 3, 2);
        playerPool[index++] = new Player("Tomas", 7, 7, 6, 6, 3, 3);
        playerPool[index++] = new Player("Beron", 6, 6, 6, 5, 3, 3);
        playerPool[index++] = new Player("Janevi", 6, 5, 6, 5, 3, 3);
        playerPool[index++] = new Player("Hadry", 8, 4, 8, 7, 4, 3);
        playerPool[index++] = new Player("Rikob", 7, 3, 7, 5, 2, 4);
        playerPool[index++] = new Player("Veril", 9, 5, 9, 9, 4, 4);
        playerPool[index++] = new Player("Yoma", 2, 8, 4, 8, 2, 1);
        playerPool[index++] = new Player("Suthura", 5, 7, 5, 7, 3, 2);
        playerPool[index++] = new Player("Higa", 5, 8, 6, 5, 3, 2);
        playerPool[index++] = new Player("Mijo", 3, 9, 5, 9, 3, 2);
        playerPool[index++] = new Player("Loler", 6, 6, 6, 5, 4, 3);
        playerPool[index++] = new Player("Alban", 7, 8, 8, 6, 4, 3);
        playerPool[index++] = new Player("Rogers", 8, 5, 8, 4, 4, 3);
        playerPool[index++] = new Player("Hummong", 6, 5, 6, 5, 4, 3);
        playerPool[index++] = new Player("Ekk", 7, 3, 8, 5, 3, 3);
        playerPool[index++] = new Player("Carper", 9, 3, 7, 9, 4, 4);
        playerPool[index++] = new Player("Anela", 8, 3, 9, 7, 3, 4);
        playerPool[index++] = new Player("Saari", 2, 7, 4, 8, 2, 1);
        playerPool[index++] = new Player("Tam", 4, 9, 7, 9, 3, 2);
        playerPool[index++] = new Player("Bouer", 4, 7, 6, 5, 3, 2);
        playerPool[index++] = new Player("Nhuma", 6, 7, 5, 4, 3, 2);
        playerPool[index++] = new Player("Dharvish", 6, 6, 6, 5, 3, 2);
        playerPool[index++] = new Player("Zeejom", 7, 7, 6, 6, 3, 3);
        playerPool[index++] = new Player("KuKo", 7, 8, 7, 9, 4, 3);
        playerPool[index++] = new Player("Zermer", 6, 5, 6, 5, 3, 3);
        playerPool[index++] = new Player("Jluiv", 6, 5, 9, 5, 3, 4);
        playerPool[index++] = new Player("Owerar", 9, 5, 8, 8, 3, 4);
        playerPool[index++] = new Player("Bek", 9, 3, 6, 7, 3, 4);
        playerPool[index++] = new Player("Haruma", 2, 8, 4, 8, 2, 1);
        playerPool[index++] = new Player("Hell", 5, 7, 5, 7, 3, 2);
        playerPool[index++] = new Player("Christof", 3, 8, 6, 9, 3, 2);
        playerPool[index++] = new Player("Jin", 5, 8, 7, 6, 3, 2);
        playerPool[index++] = new Player("Tato", 6, 7, 7, 7, 4, 3);
        playerPool[index++] = new Player("Carver", 7, 7, 6, 6, 3, 3);
        playerPool[index++] = new Player("Flik", 6, 7, 6, 8, 3, 3);
        playerPool[index++] = new Player("Fedrey", 7, 6, 9, 5, 3, 3);
        playerPool[index++] = new Player("Jusca", 9, 7, 9, 8, 5, 4);
        playerPool[index++] = new Player("Ronk", 9, 9, 9, 9, 4, 4);
        playerPool[index++] = new Player("Jodan", 9, 6, 7, 8, 5, 4);
        playerCount = index;
    }

    /**
     * Prepares kick-off: homeTeam player 10 gets the ball and homeTeam takes side 1, which defends
     * row 21 and attacks row 0, while awayTeam takes side 0 and faces down toward row 21.
     * placeForKickoff then positions both sides and homeTeam moves first.
     */
    void setupMatch() {
        this.homeTeam.players[10].hasBall = true;
        homeTeam.side = 1;
        awayTeam.side = 0;
        for (int index = 0; index < this.awayTeam.playerCount; index++) {
            this.awayTeam.players[index].direction = Player.DIR_DOWN;
        }
        this.homeTeam.placeForKickoff();
        this.awayTeam.placeForKickoff();
        currentTeam = this.homeTeam;
    }

    /**
     * Resets the maps whose bits are set in clearMask over all 15 by 22 cells.
     */
    void clearMaps(int clearMask) {
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 22; row++) {
                if ((clearMask & CLEAR_MOVE_MAP) != 0) {
                    moveMap[col][row] = 0;
                }
                if ((clearMask & CLEAR_ATTACK_MAP) != 0) {
                    attackMap[col][row] = 0;
                }
                if ((clearMask & CLEAR_REACH_MAP) != 0) {
                    reachableMap[col][row] = false;
                }
            }
        }
    }

    /**
     * Draws one loading frame: black screen, the title in a panel and a progress bar beneath it,
     * then waitFrame so the frame is shown and the pause keys still work while loading.
     */
    void drawLoadingProgress(int percent) throws AbortException {
        int x = gameCanvas.width / 2 - 40;
        int y = gameCanvas.height / 2 - 35;
        gameCanvas.fillColorRect(0, 0, gameCanvas.width, gameCanvas.height, 0, 0, 0);
        drawPanel(x + 4, y, 72, 42);
        gameCanvas.drawSprite(TITLE_SPRITE, x + 10, y + 6);
        drawProgressBar(x, y + 42, percent);
        waitFrame();
    }

    /**
     * Loads the panel corners, menu arrow, active-team marker and the first font, which every
     * later screen draws with, and advances the bar to 20 percent.
     */
    void loadBoardImages() throws AbortException {
        updateMemoryStats();
        gameCanvas.loadSprite(FRAME_CORNER_SPRITE, "/pics/frame_corners.png");
        drawLoadingProgress(10);
        gameCanvas.loadSprite(MENU_ARROW_SPRITE, "/pics/menu_arrow.png");
        gameCanvas.loadSprite(ACTIVE_TEAM_SPRITE, "/pics/scoreboard_activeteam.png");
        gameCanvas.loadFont("/fonts/font_01.png");
        drawLoadingProgress(20);
    }

    /**
     * Loads the title and team-selection images and renders the five team name labels into sprites
     * 80 to 84; the bar reaches 80 percent. startGame calls it again after a match to restore what
     * releaseTitleImages freed.
     */
    void loadTitleImages() throws AbortException {
        updateMemoryStats();
        gameCanvas.loadSprite(TITLE_SPRITE, "/pics/title_screen.png");
        drawLoadingProgress(30);
        gameCanvas.loadSprite(TITLE_BACKDROP_SPRITE, "/pics/title_screen_backdrop.png");
        gameCanvas.loadSprite(DIFFICULTY_TABLE_SPRITE, "/pics/select_difficult_table.png");
        gameCanvas.loadSprite(SELECT_CURSOR_SPRITE, "/pics/cursor_select_difficult.png");
        drawLoadingProgress(40);
        gameCanvas.loadSprite(CROSS_SPRITE, "/pics/select_difficult_cross.png");
        gameCanvas.loadSprite(CHECK_SPRITE, "/pics/select_difficult_check.png");
        drawLoadingProgress(60);
        renderTeamName(TEAM_LOGO_BASE, "Lions");
        renderTeamName(TEAM_LOGO_BASE + 1, "Snakes");
        renderTeamName(TEAM_LOGO_BASE + 2, "Wolves");
        renderTeamName(TEAM_LOGO_BASE + 3, "Devils");
        renderTeamName(TEAM_LOGO_BASE + 4, "Angels");
        gameCanvas.loadSprite(85, "/pics/team_locked.png");
        drawLoadingProgress(80);
    }

    /**
     * Frees every sprite loadTitleImages loads, before a match, so loadGameImages has room; the
     * memory figures are refreshed after the collection.
     */
    void releaseTitleImages() {
        gameCanvas.clearSprite(TITLE_SPRITE);
        gameCanvas.clearSprite(TITLE_BACKDROP_SPRITE);
        gameCanvas.clearSprite(DIFFICULTY_TABLE_SPRITE);
        gameCanvas.clearSprite(SELECT_CURSOR_SPRITE);
        gameCanvas.clearSprite(CROSS_SPRITE);
        gameCanvas.clearSprite(CHECK_SPRITE);
        gameCanvas.clearSprite(TEAM_LOGO_BASE);
        gameCanvas.clearSprite(TEAM_LOGO_BASE + 1);
        gameCanvas.clearSprite(TEAM_LOGO_BASE + 2);
        gameCanvas.clearSprite(TEAM_LOGO_BASE + 3);
        gameCanvas.clearSprite(TEAM_LOGO_BASE + 4);
        gameCanvas.clearSprite(85);
        updateMemoryStats();
    }

    /**
     * Replaces the sprite in the slot with a new mutable image filled with the panel colour (255,
     * 204, 51) and returns its Graphics so callers can draw into it.
     */
    public Graphics createBackdropGraphics(int sprite, int width, int height) {
        gameCanvas.sprites[sprite] = Image.createImage(width, height);
        Graphics graphics = gameCanvas.sprites[sprite].getGraphics();
        graphics.setColor(255, 204, 51);
        graphics.fillRect(0, 0, width, height);
        return graphics;
    }

    /**
     * Renders a team name as a 36 by 6 image on the panel colour, so the label blends into the
     * panels it is drawn on.
     */
    public void renderTeamName(int sprite, String name) {
        Graphics graphics = createBackdropGraphics(sprite, 36, 6);
        gameCanvas.drawTextLeft(0, 0, 0, name, graphics);
    }

    /**
     * Loads the match sprites. Sounds load only while soundEnabled is set. Body ids come from the
     * teams, so a body id of 90 loads /pics/chara_body_1.png.
     */
    void loadGameImages() {
        if (soundEnabled) {
            gameCanvas.loadSound(startSoundId, "/sound/start.ott");
            gameCanvas.loadSound(goalSoundId, "/sound/goal.ott");
            gameCanvas.loadSound(endSoundId, "/sound/end.ott");
        }
        int homeBody = homeTeam.bodySprite;
        gameCanvas.loadSprite(homeBody, new StringBuffer().append("/pics/chara_body_").append(homeBody + 1 - CHARA_BODY_BASE).append(".png").toString());
        int awayBody = awayTeam.bodySprite;
        gameCanvas.loadSprite(awayBody, new StringBuffer().append("/pics/chara_body_").append(awayBody + 1 - CHARA_BODY_BASE).append(".png").toString());
        gameCanvas.loadSprite(NUMBER_FRAMES_SPRITE, "/pics/chara_info_number_frames.png");
        // The centre-circle image is loaded only when the runtime's total memory is over 230000
        // bytes; without it drawPitch draws arcs instead while gameCanvas.ready is false.
        if (runtime.totalMemory() > 230000L) {
            gameCanvas.loadSprite(CENTER_CIRCLE_SPRITE, "/pics/mid_circle.png");
        }
        gameCanvas.loadSprite(ENEMY_SPRITE, "/pics/chara_enemy.png");
        gameCanvas.loadSprite(X_MARK_SPRITE, "/pics/X.png");
        gameCanvas.loadSprite(GOALKEEPER_SPRITE, "/pics/goalkeeper_logo.png");
        gameCanvas.loadSprite(BALLOON_SPRITE, "/pics/baloon_frame.png");
        gameCanvas.loadSprite(ORIENTATION_SPRITE, "/pics/orientation_arrow.png");
        gameCanvas.loadSprite(RED_SQUARE_SPRITE, "/pics/square_red.png");
        gameCanvas.loadSprite(BLUE_SQUARE_SPRITE, "/pics/square_blue.png");
        gameCanvas.loadSprite(BALL_SPRITE, "/pics/ball.png");
        gameCanvas.loadSprite(FONT_SPRITE, "/fonts/font_02.png");
    }

    /**
     * Frees the match sprites after a game, including each team's name and body sprite ids.
     */
    void unloadGameImages() {
        gameCanvas.clearSprite(NUMBER_FRAMES_SPRITE);
        gameCanvas.clearSprite(CENTER_CIRCLE_SPRITE);
        gameCanvas.clearSprite(ENEMY_SPRITE);
        gameCanvas.clearSprite(X_MARK_SPRITE);
        gameCanvas.clearSprite(GOALKEEPER_SPRITE);
        gameCanvas.clearSprite(BALLOON_SPRITE);
        gameCanvas.clearSprite(ORIENTATION_SPRITE);
        gameCanvas.clearSprite(RED_SQUARE_SPRITE);
        gameCanvas.clearSprite(BLUE_SQUARE_SPRITE);
        gameCanvas.clearSprite(BALL_SPRITE);
        gameCanvas.clearSprite(homeTeam.nameSprite);
        gameCanvas.clearSprite(awayTeam.nameSprite);
        gameCanvas.clearSprite(homeTeam.bodySprite);
        gameCanvas.clearSprite(awayTeam.bodySprite);
        gameCanvas.clearSprite(FONT_SPRITE);
        updateMemoryStats();
    }

    /**
     * Loads the title image first so drawLoadingProgress can show it, then the remaining images,
     * the value table read by mathUtils.getValue and the player pool.
     */
    public void initResources() throws AbortException {
        gameCanvas.initScreen();
        gameCanvas.clearKeys();
        gameCanvas.loadSprite(TITLE_SPRITE, "/pics/title_screen.png");
        loadBoardImages();
        loadTitleImages();
        mathUtils.loadLines("/tabella_cos.txt");
        initPlayers();
        long startTime = System.currentTimeMillis();
        // Keeps the loading screen up for two seconds by busy-waiting; no frames are drawn and no
        // pause keys are handled meanwhile.
        while (System.currentTimeMillis() - startTime < 2000L) {
        }
    }

    /**
     * Restores a clip one pixel larger than the screen. Methods that narrow the clip
     * (drawClippedSprite, drawGoalNet, drawPlayerInfo, drawDirectionArrows) rely on a later call
     * to this before anything else is drawn.
     */
    public void resetClip() {
        gameCanvas.graphics.setClip(0, 0, gameCanvas.width + 1, gameCanvas.height + 1);
    }

    /**
     * Draws one frame of a horizontal strip: the clip is narrowed to frameWidth pixels at x and
     * the strip is shifted left by frame * frameWidth, so frame 2 of a 16 px strip is drawn from x
     * - 32. The clip stays narrowed until resetClip.
     */
    public void drawClippedSprite(int sprite, int x, int y, int frame, int frameWidth) {
        gameCanvas.graphics.setClip(x, 0, frameWidth, gameCanvas.height + 1);
        gameCanvas.drawSprite(sprite, x - frameWidth * frame, y);
    }

    /**
     * Converts a facing into the frame order of the body strip: down 0, left 1, right 2, up 3; any
     * other value uses frame 0.
     */
    int mapDirection(int direction) {
        if (direction == Player.DIR_UP) {
            return 3;
        }
        if (direction == Player.DIR_RIGHT) {
            return 2;
        }
        if (direction == Player.DIR_DOWN) {
            return 0;
        }
        if (direction == Player.DIR_LEFT) {
            return 1;
        }
        return 0;
    }

    /**
     * Screen pixel to board column. viewOffsetX is zero or negative, so with viewOffsetX = -48 the
     * pixel x = 20 gives (20 + 48) / 16 = column 4.
     */
    int screenToCol(int x) {
        return (x - viewOffsetX) / 16;
    }

    int screenToRow(int y) {
        return (y - viewOffsetY) / 16;
    }

    /**
     * Inverse of screenToCol: the left pixel of a column on screen, which can be negative or past
     * the screen edge for cells out of view.
     */
    int colToScreen(int col) {
        return col * 16 + viewOffsetX;
    }

    int rowToScreen(int row) {
        return row * 16 + viewOffsetY;
    }

    /**
     * Black shadow 8 px wide and 4 high with rounded ends, drawn at the ball's ground position so
     * it stays put while the ball sprite bounces or flies above it.
     */
    void drawShadow(int x, int y) {
        gameCanvas.graphics.setColor(0, 0, 0);
        gameCanvas.graphics.fillRect(x + 1, y, 6, 4);
        gameCanvas.drawClippedLine(x, y + 1, x, y + 2);
        gameCanvas.drawClippedLine(x + 7, y + 1, x + 7, y + 2);
    }

    /**
     * Draws a player at pixel (x, y) with the ball at its feet, markers and a label balloon. A
     * selected player is skipped because the caller draws it itself at an animated position; a
     * hidden player blinks, shown for 800 ms and gone for the next 800. period sets how fast the
     * ball sprite alternates frames.
     */
    void drawPlayer(Player player, int x, int y, int mode, int period) {
        int ballFrame = 0;
        int bounce = 0;
        int amplitude = 4;
        if (player.selected) {
            return;
        }
        if (player.hidden && (int) (System.currentTimeMillis() / 800L % 2L) == 0) {
            return;
        }
        if (player.hasBall) {
            // The ball sprite animates at the feet of a player who has the ball. period
            // sets the frame rate in ms.
            ballFrame = (int) (System.currentTimeMillis() / period % 2L);
            // The ball sits 2 px toward the side the player faces, and amplitude gives a higher
            // bounce for up and down facings.
            if (player.direction == Player.DIR_UP || player.direction == Player.DIR_LEFT) {
                x += 2;
            }
            if (player.direction == Player.DIR_DOWN || player.direction == Player.DIR_RIGHT) {
                x -= 2;
            }
            if (player.direction == Player.DIR_UP || player.direction == Player.DIR_DOWN) {
                amplitude = 5;
            }
            if (player.direction == Player.DIR_RIGHT || player.direction == Player.DIR_LEFT) {
                amplitude = 4;
            }
            // The bounce is the absolute table value times amplitude divided by 100, cycling every
            // 1440 ms (time / 4 over 360 entries); it lifts the ball sprite while its shadow stays
            // still.
            bounce = mathUtils.abs(mathUtils.getValue((int) (System.currentTimeMillis() / 4L % 360L)) * amplitude) / 100;
        }
        // the ball is drawn behind the player when he faces up
        if (player.hasBall && player.direction == Player.DIR_UP) {
            drawShadow(x - 3, y + 17);
            drawClippedSprite(BALL_SPRITE, x - 3, y + 13 - bounce, ballFrame, 8);
            resetClip();
        }
        // Body frame chosen by facing; for the other three facings the ball is drawn after the
        // body so it overlaps it.
        int bodyFrame = mapDirection(player.direction);
        drawClippedSprite(player.bodySprite, x, y, bodyFrame, 16);
        resetClip();
        if (player.hasBall && player.direction != Player.DIR_UP) {
            if (player.direction == Player.DIR_RIGHT) {
                drawShadow(x + 10, y + 19);
                drawClippedSprite(BALL_SPRITE, x + 10, y + 15 - bounce, ballFrame, 8);
            }
            if (player.direction == Player.DIR_DOWN) {
                drawShadow(x + 9, y + 22);
                drawClippedSprite(BALL_SPRITE, x + 9, y + 18 - bounce, ballFrame, 8);
            }
            if (player.direction == Player.DIR_LEFT) {
                drawShadow(x - 3, y + 19);
                drawClippedSprite(BALL_SPRITE, x - 3, y + 15 - bounce, ballFrame, 8);
            }
            resetClip();
        }
        // A player who has acted this turn blinks an X mark.
        if (player.active && (int) (System.currentTimeMillis() / 800L % 2L) == 0) {
            gameCanvas.drawSprite(X_MARK_SPRITE, x, y + 4);
        }
        // The goalkeeper badge bobs by the table value divided by 50.
        if (player.role == 1) {
            int keeperBob = mathUtils.getValue((int) (System.currentTimeMillis() / 4L % 360L)) / 50;
            gameCanvas.drawSprite(GOALKEEPER_SPRITE, x + 2, y + 13 + keeperBob);
        }
        // Only one balloon label shows, checked in the order running, covered, targeted, marked;
        // the shown counter stops later labels once one is drawn.
        int bob = mathUtils.getValue((int) (System.currentTimeMillis() / 4L % 360L)) / 33;
        if (player.marked || player.covered || player.running || player.targeted) {
            int shown = 0;
            gameCanvas.drawSprite(BALLOON_SPRITE, x - 12, y - 16 - bob);
            if (player.running && shown == 0) {
                gameCanvas.drawCenteredText(0, x + 8, y - 13 - bob, textResources.getString(64));
                shown = 1;
            }
            if (player.covered && shown == 0) {
                gameCanvas.drawCenteredText(0, x + 8, y - 13 - bob, textResources.getString(63));
                shown = 1;
            }
            if (player.targeted && shown == 0) {
                gameCanvas.drawCenteredText(0, x + 8, y - 13 - bob, textResources.getString(65));
                shown = 1;
            }
            if (player.marked && shown == 0) {
                gameCanvas.drawCenteredText(0, x + 8, y - 13 - bob, textResources.getString(62));
                shown = 1;
            }
        }
    }

    /**
     * Draws a player on its own cell, 8 px above the cell top so the body overlaps the row above.
     */
    void drawPlayerAt(Player player) {
        drawPlayer(player, colToScreen(player.position.x), rowToScreen(player.position.y) - 8, 0, 250);
    }

    /**
     * Ball resting in a cell: shadow and sprite are offset toward the cell's middle.
     */
    void drawBall(int x, int y, int period) {
        int frame = (int) (System.currentTimeMillis() / period % 2L);
        drawShadow(x + 4, y + 8);
        drawClippedSprite(BALL_SPRITE, x + 4, y + 4, frame, 8);
        resetClip();
    }

    /**
     * ballScreenX and ballScreenY are board pixels, so the current view offset is added back;
     * ballHeight moves the sprite but not the shadow.
     */
    void drawBallInFlight() {
        int frame = (int) (System.currentTimeMillis() / 250L % 2L);
        drawShadow(ballScreenX + viewOffsetX, ballScreenY + 4 + viewOffsetY);
        drawClippedSprite(BALL_SPRITE, ballScreenX + viewOffsetX, ballScreenY + ballHeight + viewOffsetY, frame, 8);
        resetClip();
    }

    void drawLooseBall(int period) {
        drawBall(colToScreen(ballCell.x), rowToScreen(ballCell.y), period);
    }

    /**
     * Draws row by row from the top so players lower on the board overlap those above them; a
     * loose ball is drawn before the players of its own row.
     */
    public void drawPlayers() {
        for (int row = 0; row < 22; row++) {
            if (ballLoose && ballCell.y == row) {
                drawLooseBall(250);
            }
            for (int index = 0; index < homeTeam.playerCount; index++) {
                if (homeTeam.players[index].position.y == row) {
                    drawPlayerAt(homeTeam.players[index]);
                }
            }
            for (int index = 0; index < awayTeam.playerCount; index++) {
                if (awayTeam.players[index].position.y == row) {
                    drawPlayerAt(awayTeam.players[index]);
                }
            }
        }
        resetClip();
    }

    /**
     * Scans both teams and returns the last match, away players as index + 11; a null or empty
     * cell gives -1.
     */
    int findPlayerIndex(Position pos) {
        int found = -1;
        if (pos == null) {
            return -1;
        }
        for (int index = 0; index < homeTeam.playerCount; index++) {
            if (pos.isSameAs(homeTeam.players[index].position)) {
                found = index;
            }
        }
        for (int index = 0; index < awayTeam.playerCount; index++) {
            if (pos.isSameAs(awayTeam.players[index].position)) {
                found = index + AWAY_INDEX_OFFSET;
            }
        }
        return found;
    }

    int findPlayerAt(int col, int row) {
        return findPlayerIndex(new Position(col, row));
    }

    int findPlayerUnderCursor() {
        return findPlayerIndex(cursor);
    }

    /**
     * Finds the player whose hidden flag is set, which runAction, handleMoveTurn and runTackle use
     * to mark the player an action is being chosen for; returns -1 when none is hidden.
     */
    int findSelectedIndex() {
        int found = -1;
        for (int index = 0; index < homeTeam.playerCount; index++) {
            if (homeTeam.players[index].hidden) {
                found = index;
            }
        }
        for (int index = 0; index < awayTeam.playerCount; index++) {
            if (awayTeam.players[index].hidden) {
                found = index + AWAY_INDEX_OFFSET;
            }
        }
        return found;
    }

    /**
     * Decodes the shared index: 0 to 10 is a home player, 11 and above an away player at index -
     * 11, negative gives null.
     */
    Player getPlayerByIndex(int index) {
        if (index < 0) {
            return null;
        }
        if (index < AWAY_INDEX_OFFSET) {
            return homeTeam.players[index];
        }
        return awayTeam.players[index - AWAY_INDEX_OFFSET];
    }

    /**
     * Draws the card of the player under the cursor and returns false when the cell is empty,
     * letting renderFrame show the score instead. The card goes to the bottom when the cursor is
     * in the top half of the screen and to the top otherwise.
     */
    boolean drawPlayerInfo() {
        int panelX = 0;
        int found = findPlayerUnderCursor();
        if (found < 0) {
            return false;
        }
        Player player = getPlayerByIndex(found);
        int panelY;
        if (rowToScreen(cursor.y) < gameCanvas.height / 2) {
            panelY = gameCanvas.height - 57;
        } else {
            panelY = 2;
        }
        drawPanel(panelX, panelY, 73, 57);
        int textX = panelX + 5;
        int textY = panelY + 19;
        // Each clip keeps one 8 px column of the number-frame strip, so a single image supplies
        // the small frames behind the stats and the move pips.
        gameCanvas.graphics.setClip(textX + 18, 0, 8, gameCanvas.height);
        gameCanvas.drawSprite(NUMBER_FRAMES_SPRITE, textX + 18, textY);
        gameCanvas.drawSprite(NUMBER_FRAMES_SPRITE, textX + 18, textY + 12);
        gameCanvas.graphics.setClip(textX + 55, 0, 8, gameCanvas.height);
        gameCanvas.drawSprite(NUMBER_FRAMES_SPRITE, textX + 55, textY);
        gameCanvas.drawSprite(NUMBER_FRAMES_SPRITE, textX + 55, textY + 12);
        for (int bar = 0; bar < 5; bar++) {
            gameCanvas.graphics.setClip(textX + 27 + 7 * bar, 0, 8, gameCanvas.height);
            gameCanvas.drawSprite(NUMBER_FRAMES_SPRITE, textX + 19 + 7 * bar, textY + 25);
        }
        gameCanvas.drawText(0, textX, textY + 2, textResources.getString(66));
        gameCanvas.drawText(0, textX, textY + 14, textResources.getString(67));
        gameCanvas.drawText(0, textX, textY + 26, textResources.getString(68));
        gameCanvas.drawText(0, textX + 30, textY + 2, textResources.getString(69));
        gameCanvas.drawText(0, textX + 30, textY + 14, textResources.getString(70));
        // Roles 2, 3 and 4 pick the next three text entries after the default; any other role
        // keeps the default.
        int roleText = 57;
        if (player.role == 2) {
            roleText = 58;
        }
        if (player.role == 3) {
            roleText = 59;
        }
        if (player.role == 4) {
            roleText = 60;
        }
        gameCanvas.drawCenteredText(0, panelX + 62, panelY + 8, textResources.getString(roleText));
        // A player whose label is awayTeam's name gets the enemy badge above the card.
        if (player.label.equals(awayTeam.name)) {
            gameCanvas.drawSprite(ENEMY_SPRITE, panelX + 38, panelY - 5);
            gameCanvas.drawCenteredText(0, panelX + 56, panelY - 2, textResources.getString(61));
        }
        gameCanvas.drawText(1, panelX + 6, panelY + 5, player.name);
        drawDigit(player.speed, panelX + 25, panelY + 18);
        drawDigit(player.power, panelX + 25, panelY + 30);
        drawDigit(player.stamina, panelX + 62, panelY + 18);
        drawDigit(player.passing, panelX + 62, panelY + 30);
        gameCanvas.graphics.setColor(132, 107, 24);
        // One small square per point of moveRange.
        for (int pip = 0; pip < player.moveRange; pip++) {
            gameCanvas.graphics.fillRect(panelX + 34 + 7 * pip, panelY + 46, 4, 4);
        }
        gameCanvas.graphics.setColor(0, 0, 0);
        return true;
    }

    /**
     * Draws menuItems on the right edge, 16 px per entry. The panel goes low when the cursor is in
     * the top half (another 16 px lower when there are three entries or fewer) and to the top
     * otherwise; the arrow bobs beside menuIndex.
     */
    void drawActionMenu() {
        int menuX = gameCanvas.width - 53;
        int menuY;
        if (rowToScreen(cursor.y) < gameCanvas.height / 2) {
            if (menuCount > 3) {
                menuY = gameCanvas.height - 80;
            } else {
                menuY = gameCanvas.height - 64;
            }
        } else {
            menuY = 0;
        }
        drawPanel(menuX, menuY + 4, 50, menuCount * 16 + 8);
        menuY += 8;
        for (int item = 0; item < menuCount; item++) {
            gameCanvas.drawText(1, menuX + 5, menuY + 16 * item + 3, menuItems[item]);
        }
        int arrowBob = mathUtils.getValue((int) (System.currentTimeMillis() / 2L % 360L)) / 25;
        gameCanvas.drawSprite(MENU_ARROW_SPRITE, menuX - arrowBob - 14, menuY + 16 * menuIndex);
    }

    /**
     * True when some opponent at distance 1 holds the ball; getOtherTeam by label finds the
     * opposing side.
     */
    boolean canTackle(Player player) {
        Team opponents = getOtherTeam(player.label);
        for (int index = 0; index < opponents.playerCount; index++) {
            if (player.position.distanceTo(opponents.players[index].position) == 1 && opponents.players[index].hasBall) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the selected player's menu on every frame. With the ball it offers the entries
     * handleActionMenu runs as move, pass and long pass, plus a shot when a goal cell lies within
     * getSpeed; without the ball, move, plus tackle when canTackle holds.
     */
    void buildActionMenu() {
        Player player = getPlayerByIndex(selectedIndex);
        if (player.hasBall) {
            menuItems[0] = textResources.getString(18);
            menuItems[1] = textResources.getString(19);
            menuItems[2] = textResources.getString(20);
            if (canReachGoal(player, player.getSpeed())) {
                menuItems[3] = textResources.getString(21);
                menuCount = 4;
            } else {
                menuCount = 3;
            }
        } else {
            menuItems[0] = textResources.getString(18);
            if (canTackle(player)) {
                menuItems[1] = textResources.getString(22);
                menuCount = 2;
            } else {
                menuCount = 1;
            }
        }
        drawActionMenu();
    }

    /**
     * Menu for a player who may cut out a long pass: a first-time pass, a first-time shot when a
     * goal cell lies within passing / 2, and the entry tryIntercept treats as declining. menuCount
     * is the number of entries written.
     */
    void buildInterceptMenu() {
        Player player = getPlayerByIndex(findPlayerUnderCursor());
        menuItems[0] = textResources.getString(19);
        int item = 1;
        if (canReachGoal(player, player.passing / 2)) {
            menuItems[item] = textResources.getString(21);
            item++;
        }
        menuItems[item] = textResources.getString(25);
        menuCount = item + 1;
        drawActionMenu();
    }

    void drawGoalNet(int x, int y, boolean top) {
        if (!isOnScreen(x, y, x + 48, y + 32)) {
            return;
        }
        gameCanvas.graphics.setColor(255, 255, 255);
        int depth;
        if (top) {
            depth = 16;
            gameCanvas.drawClippedLine(x, y + 3, x + 48, y + 3);
        } else {
            depth = 20;
        }
        gameCanvas.drawClippedLine(x, y, x + 48, y);
        gameCanvas.drawClippedLine(x, y, x, y + depth);
        gameCanvas.drawClippedLine(x + 48, y, x + 48, y + depth);
        if (top) {
            depth = 12;
        }
        gameCanvas.graphics.setClip(x, y, 48, depth);
        // Starting at -depth makes the first diagonals enter from the left edge, so the lattice
        // fills the whole box.
        for (int offset = -depth; offset < 48; offset += 4) {
            gameCanvas.drawClippedLine(offset + x, y, x + offset + depth, y + depth);
            gameCanvas.drawClippedLine(offset + x, y + depth, x + offset + depth, y);
        }
        resetClip();
        gameCanvas.graphics.setColor(0, 0, 0);
    }

    /**
     * Draws grass, markings and the move and attack overlays in board pixels shifted by the view
     * offset; each shape is skipped unless isOnScreen says it overlaps the screen. The markings
     * line up with the cell rules used elsewhere, so a change to either must follow the other.
     */
    void drawPitch() {
        gameCanvas.fillColorRect(0, 0, gameCanvas.width, gameCanvas.height, 85, 255, 17);
        // Darker 16 px stripes on every other row, starting at row 0.
        for (int stripe = 0; stripe < 11; stripe++) {
            gameCanvas.graphics.setColor(85, 187, 17);
            int stripeY = viewOffsetY + stripe * 2 * 16;
            if (stripeY < gameCanvas.height && stripeY + 16 >= 0) {
                gameCanvas.graphics.fillRect(0, stripeY, gameCanvas.width, 16);
            }
        }
        gameCanvas.graphics.setColor(255, 255, 255);
        // The frame starts at cell (1, 1); drawRect covers width + 1 pixels, so 207 by 319 spans
        // columns 1 to 13 and rows 1 to 20, the interior cells that findFreeCell and
        // keepInsideField use.
        int fieldX = viewOffsetX + 16;
        int fieldY = viewOffsetY + 16;
        int fieldW = 207;
        int fieldH = 319;
        if (isOnScreen(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH)) {
            gameCanvas.drawRect(fieldX, fieldY, fieldW, fieldH);
            gameCanvas.drawRect(fieldX + 1, fieldY + 1, fieldW - 2, fieldH - 2);
        }
        // Halfway line: two 1 px lines just above row 11 (board y 176), clipped to the screen
        // width.
        int halfLineX = viewOffsetX + 16;
        int halfLineY = viewOffsetY + 176 - 1;
        if (halfLineY < gameCanvas.height && halfLineY + 1 >= 0) {
            gameCanvas.drawClippedLine(halfLineX + 1, halfLineY, mathUtils.min(halfLineX + 208 - 1, gameCanvas.width), halfLineY);
            gameCanvas.drawClippedLine(halfLineX + 1, halfLineY + 1, mathUtils.min(halfLineX + 208 - 1, gameCanvas.width), halfLineY + 1);
        }
        // A 64 px circle at (88, 144) is centred on board pixel (120, 176), the middle of column 7
        // on the halfway line.
        int circleX = viewOffsetX + 88;
        int circleY = viewOffsetY + 144;
        int circleSize = 64;
        if (isOnScreen(circleX, circleY, circleX + circleSize, circleY + fieldH)) {
            if (gameCanvas.sprites[CENTER_CIRCLE_SPRITE] != null) {
                gameCanvas.drawSprite(CENTER_CIRCLE_SPRITE, circleX, circleY);
            } else if (!gameCanvas.ready) {
                gameCanvas.graphics.drawArc(circleX, circleY, circleSize, circleSize, 0, 360);
            }
        }
        // Penalty box x 64 to 175 covers columns 4 to 10 and height 47 covers rows 1 to 3; the box
        // 272 px lower covers rows 18 to 20, the same cells isInPenaltyArea accepts inside the
        // lines.
        int boxX = viewOffsetX + 64;
        int boxY = viewOffsetY + 16;
        int boxW = 111;
        int boxH = 47;
        if (isOnScreen(boxX, boxY, boxX + boxW, boxY + boxH)) {
            gameCanvas.drawRect(boxX, boxY, boxW, boxH);
            gameCanvas.drawRect(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        }
        int boxBottomY = boxY + 272;
        if (isOnScreen(boxX, boxBottomY, boxX + boxW, boxBottomY + boxH)) {
            gameCanvas.drawRect(boxX, boxBottomY, boxW, boxH);
            gameCanvas.drawRect(boxX + 1, boxBottomY + 1, boxW - 2, boxH - 2);
        }
        // Goal area 54 px wide around columns 6 to 8, the columns getGoalTeam counts as goal.
        int goalX = viewOffsetX + 96 - 3;
        int goalY = viewOffsetY + 16;
        int goalW = 54;
        int goalH = 16;
        if (isOnScreen(goalX, goalY, goalX + goalW, goalY + goalH)) {
            gameCanvas.drawRect(goalX, goalY, goalW, goalH);
            gameCanvas.drawRect(goalX + 1, goalY + 1, goalW - 2, goalH - 2);
        }
        int goalBottomY = goalY + 303;
        if (isOnScreen(goalX, goalBottomY, goalX + goalW, goalBottomY + goalH)) {
            gameCanvas.drawRect(goalX, goalBottomY, goalW, goalH);
            gameCanvas.drawRect(goalX + 1, goalBottomY + 1, goalW - 2, goalH - 2);
        }
        // Penalty spots; the lower one is 256 px, 16 rows, below the upper.
        int spotX = viewOffsetX + 119;
        int spotY = viewOffsetY + 47;
        int spotH = 2;
        int spotW = 2;
        if (isOnScreen(spotX, spotY, spotX + spotW, spotY + spotH)) {
            gameCanvas.drawRect(spotX, spotY, spotW, spotH);
        }
        int spotBottomY = spotY + 256;
        if (isOnScreen(spotX, spotBottomY, spotX + spotW, spotBottomY + spotH)) {
            gameCanvas.drawRect(spotX, spotBottomY, spotW, spotH);
        }
        // The box arcs reuse the circle image clipped to a 16 px band: at the top the band starts
        // 48 px down so only the circle's lower edge shows, at the bottom the band at the image
        // top shows its upper edge.
        int arcX = viewOffsetX + 88;
        int arcY = viewOffsetY + 16 - 1;
        int arcH = 66;
        int arcW = 66;
        if (isOnScreen(arcX, arcY, arcX + arcW, arcY + arcH)) {
            if (gameCanvas.sprites[CENTER_CIRCLE_SPRITE] != null) {
                gameCanvas.graphics.setClip(0, arcY + 48, gameCanvas.width - 1, 16);
                gameCanvas.drawSprite(CENTER_CIRCLE_SPRITE, arcX, arcY);
            } else if (!gameCanvas.ready) {
                gameCanvas.graphics.drawArc(arcX, arcY, arcW, arcW, 210, 120);
            }
        }
        int arcBottomY = arcY + 257;
        if (isOnScreen(arcX, arcBottomY, arcX + arcW, arcBottomY + arcH)) {
            if (gameCanvas.sprites[CENTER_CIRCLE_SPRITE] != null) {
                gameCanvas.graphics.setClip(0, arcBottomY, gameCanvas.width - 1, 16);
                gameCanvas.drawSprite(CENTER_CIRCLE_SPRITE, arcX, arcBottomY);
            } else if (!gameCanvas.ready) {
                gameCanvas.graphics.drawArc(arcX, arcBottomY, arcW, arcW, 30, 120);
            }
        }
        resetClip();
        gameCanvas.graphics.setColor(0, 0, 0);
        // The top net is drawn here, under the players; renderFrame draws the bottom net after
        // drawPlayers so it overlaps them.
        drawGoalNet(colToScreen(6), rowToScreen(0), true);
        // Overlays: blue where moveMap is positive and red where attackMap is positive, red drawn
        // second so it covers blue on shared cells.
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 22; row++) {
                int cellX = colToScreen(col);
                int cellY = rowToScreen(row);
                if (isOnScreen(cellX, cellY, cellX + 16, cellY + 16)) {
                    if (moveMap[col][row] > 0) {
                        gameCanvas.drawSprite(BLUE_SQUARE_SPRITE, cellX, cellY);
                    }
                    if (attackMap[col][row] > 0) {
                        gameCanvas.drawSprite(RED_SQUARE_SPRITE, cellX, cellY);
                    }
                }
            }
        }
    }

    /**
     * Matches a player's label against the two team names; any other label gives null.
     */
    Team getOtherTeam(String label) {
        if (homeTeam.name.equals(label)) {
            return awayTeam;
        }
        if (awayTeam.name.equals(label)) {
            return homeTeam;
        }
        return null;
    }

    Team getTeamByName(String label) {
        if (homeTeam.name.equals(label)) {
            return homeTeam;
        }
        if (awayTeam.name.equals(label)) {
            return awayTeam;
        }
        return null;
    }

    /**
     * Rows 11 to 21 belong to the side 1 team and rows 0 to 10 to the side 0 team.
     */
    boolean isInOwnHalf(Player player) {
        Team team = getTeamByName(player.label);
        if (player.position.y >= 11) {
            if (team.side == 1) {
                return true;
            }
            return false;
        }
        if (team.side == 0) {
            return true;
        }
        return false;
    }

    /**
     * Finds the player's slot by name in its own team and returns the cell Team.getPosition gives
     * for it; (-1, -1) when the name is not found.
     */
    Position getHomeCell(Player player) {
        Team team = getTeamByName(player.label);
        int found = -1;
        for (int index = 0; index < team.playerCount; index++) {
            if (team.players[index].name.equals(player.name)) {
                found = index;
            }
        }
        if (found == -1) {
            return new Position(-1, -1);
        }
        return team.getPosition(found);
    }

    /** Success chance in percent of the given action from player toward target. */
    int evaluateAction(Player player, Player target, int action) {
        // Base score per action from the actor's and target's numbers. A pass with stamina 7 to a
        // target with stamina 6 starts at 70 + 18 + 90 = 178, so the penalties below decide
        // whether it ends under the 100 clamp.
        int score = 0;
        Position home = new Position();
        if (action == ACTION_PASS) {
            score = player.stamina * 10 + target.stamina * 3 + 90;
        }
        if (action == ACTION_FIRST_TIME_PASS) {
            score = player.stamina * 5 + player.passing * 7 + target.stamina * 3 + 30;
        }
        if (action == ACTION_LONG_PASS) {
            score = player.stamina * 10 + target.stamina * 5 + 30;
        }
        if (action == ACTION_SHOT) {
            score = player.speed * 12 + player.stamina * 5 + 10;
        }
        if (action == ACTION_FIRST_TIME_SHOT) {
            score = player.speed * 5 + player.passing * 9 + player.stamina * 2 + 40;
        }
        // Tackle base: 100 plus 10 per point the tackler's power exceeds the carrier's stamina,
        // minus 3 per row the tackler stands from its home cell. Power 8 against stamina 5, four
        // rows out, gives 100 + 30 - 12 = 118.
        if (action == ACTION_TACKLE) {
            home.copyFrom(getHomeCell(player));
            score = 100 + (player.power - target.stamina) * 10 - mathUtils.abs(home.y - player.position.y) * 3;
        }
        int chance = score;
        int distance = player.position.distanceTo(target.position);
        // Distance costs 8 per cell for passes and 10 for shots; a tackle is always at distance 1,
        // so it pays nothing.
        if (action != ACTION_TACKLE) {
            if (action != ACTION_SHOT && action != ACTION_FIRST_TIME_SHOT) {
                chance -= distance * 8;
            } else {
                chance -= distance * 10;
            }
        }
        // Facing cost from relativeDirection: 15 when the target lies to the actor's side, 40 when
        // it lies behind.
        int facing = relativeDirection(player, target.position);
        if (facing == 4 || facing == 2) {
            chance -= 15;
        }
        if (facing == 3) {
            chance -= 40;
        }
        // The target's own facing counts only for a real target player and not for shots: against
        // a tackle a carrier turned sideways costs 20 and turned away 40, a pass receiver costs 5
        // or 10.
        if (!target.name.equals("NULL") && action != ACTION_SHOT && action != ACTION_FIRST_TIME_SHOT) {
            int targetFacing = relativeDirection(target, player.position);
            if (action == ACTION_TACKLE) {
                if (targetFacing == 4 || targetFacing == 2) {
                    chance -= 20;
                }
                if (targetFacing == 3) {
                    chance -= 40;
                }
            } else {
                if (targetFacing == 4 || targetFacing == 2) {
                    chance -= 5;
                }
                if (targetFacing == 3) {
                    chance -= 10;
                }
            }
        }
        // Angle cost for shots: 10 per column away from column 7, divided by the rows to the
        // nearer goal line once that is over 2. From column 11, five rows out, that is 4 * 10 / 5
        // = 8.
        if (action == ACTION_SHOT || action == ACTION_FIRST_TIME_SHOT) {
            int sideOffset = mathUtils.abs(player.position.x - 7);
            int goalDistance;
            if (player.position.y < 11) {
                goalDistance = player.position.y;
            } else {
                goalDistance = 22 - player.position.y;
            }
            if (goalDistance > 2) {
                chance -= sideOffset * 10 / goalDistance;
            }
        }
        // Shots lose the pressure addPressureAt sums along their line; pressureScore is zeroed
        // first because the trace only adds.
        if (action == ACTION_SHOT || action == ACTION_FIRST_TIME_SHOT) {
            pressureScore = 0;
            traceLine(player, target.position, ACTION_SHOT, FLAG_PRESSURE_ONLY);
            chance -= pressureScore;
        }
        // Each opponent flagged marked, which markDefenders does to those next to the actor, costs
        // 10.
        Team opponents = getOtherTeam(player.label);
        for (int index = 0; index < opponents.playerCount; index++) {
            if (opponents.players[index].marked) {
                chance -= 10;
            }
        }
        // Each teammate flagged targeted, which markTeammates does to those next to the carrier,
        // adds 40 to a tackle.
        if (action == ACTION_TACKLE) {
            Team ownTeam = getTeamByName(player.label);
            for (int index = 0; index < ownTeam.playerCount; index++) {
                if (ownTeam.players[index].targeted) {
                    chance += 40;
                }
            }
        }
        // A goalkeeper tackling inside its own box gains 40; tackling a goalkeeper inside his box
        // loses 40.
        if (action == ACTION_TACKLE) {
            if (getTeamByName(player.label).getGoalkeeper() == player && isInPenaltyArea(target.position, player.label) && isInPenaltyArea(player.position, player.label)) {
                chance += 40;
            }
            if (getTeamByName(target.label).getGoalkeeper() == target && isInPenaltyArea(target.position, target.label)) {
                chance -= 40;
            }
        }
        // Computer actions gain difficulty * 15 (-15, +15 or +45). Human tackles and shots against
        // a computer side are then scaled by 4 / (4 + difficulty), so a chance of 70 becomes 93 on
        // easy, 56 on normal and 40 on hard.
        if (isCpuTeam(getTeamByName(player.label))) {
            chance += difficulty * 15;
        }
        if (isCpuTeam(awayTeam) && (action == ACTION_TACKLE || action == ACTION_SHOT) && getTeamByName(player.label) == homeTeam) {
            chance = chance * 4 / (4 + difficulty);
        }
        // Clamped to 0 to 100 so it compares directly with randomPercent.
        if (chance < 0) {
            return 0;
        }
        if (chance > 100) {
            return 100;
        }
        return chance;
    }

    /**
     * Shows the name and success chance of the action toward the cursor cell. An empty cell is
     * scored against dummyPlayer moved there; nothing is drawn when that cell is outside moveMap
     * or when no player is hidden, since the actor is found through findSelectedIndex.
     */
    public void drawActionPopup(int action) {
        int panelX = gameCanvas.width - 53;
        Player target = getPlayerByIndex(findPlayerUnderCursor());
        if (target == null) {
            target = dummyPlayer;
            target.position.copyFrom(cursor);
        }
        if (moveMap[target.position.x][target.position.y] == 0) {
            return;
        }
        Player actor = getPlayerByIndex(findSelectedIndex());
        if (actor == null) {
            return;
        }
        int chance = evaluateAction(actor, target, action);
        int panelY;
        if (rowToScreen(cursor.y) < gameCanvas.height / 2) {
            panelY = gameCanvas.height - 64;
        } else {
            panelY = 0;
        }
        drawPanel(panelX, panelY, 50, 40);
        panelY += 7;
        if (action == ACTION_PASS) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(26));
        }
        if (action == ACTION_FIRST_TIME_PASS) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(27));
        }
        if (action == ACTION_LONG_PASS) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(28));
        }
        if (action == ACTION_SHOT) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(29));
        }
        if (action == ACTION_FIRST_TIME_SHOT) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(30));
        }
        if (action == ACTION_TACKLE) {
            gameCanvas.drawText(1, panelX + 4, panelY, textResources.getString(22));
        }
        gameCanvas.drawText(1, panelX + 4, panelY + 16, new StringBuffer().append("  ").append(chance).append(" %").toString());
    }

    /**
     * Lists the side 0 team first; the team whose turn it is gets the marker and its name shifted
     * right by 5 px. Scores of 10 or more add a tens digit.
     */
    public void drawScore() {
        int panelX = 4;
        int panelY;
        if (rowToScreen(cursor.y) < gameCanvas.height / 2) {
            panelY = gameCanvas.height - 35;
        } else {
            panelY = 3;
        }
        drawPanel(panelX, panelY, 64, 32);
        Team first;
        Team second;
        if (this.homeTeam.side == 0) {
            first = this.homeTeam;
            second = this.awayTeam;
        } else {
            first = this.awayTeam;
            second = this.homeTeam;
        }
        panelY += 6;
        if (first.name.equals(currentTeam.name)) {
            gameCanvas.drawSprite(ACTIVE_TEAM_SPRITE, panelX + 2, panelY + 2);
            gameCanvas.drawText(0, panelX + 8, panelY, first.name);
        } else {
            gameCanvas.drawText(0, panelX + 3, panelY, first.name);
        }
        if (first.score >= 10) {
            drawDigit(first.score / 10, panelX + 50, panelY - 2);
        }
        drawDigit(first.score % 10, panelX + 55, panelY - 2);
        panelY += 12;
        if (second.name.equals(currentTeam.name)) {
            gameCanvas.drawSprite(ACTIVE_TEAM_SPRITE, panelX + 2, panelY + 2);
            gameCanvas.drawText(0, panelX + 8, panelY, second.name);
        } else {
            gameCanvas.drawText(0, panelX + 3, panelY, second.name);
        }
        if (second.score >= 10) {
            drawDigit(second.score / 10, panelX + 50, panelY - 2);
        }
        drawDigit(second.score % 10, panelX + 55, panelY - 2);
    }

    /**
     * Shows roundsLeft and movesLeft as up to two digits each. A negative value is set to 0 here,
     * in the field itself, before its units digit is drawn.
     */
    void drawTurnInfo() {
        int panelX = gameCanvas.width - 48;
        int panelY;
        if (rowToScreen(cursor.y) < gameCanvas.height / 2) {
            panelY = gameCanvas.height - 35;
        } else {
            panelY = 3;
        }
        drawPanel(panelX, panelY, 45, 32);
        gameCanvas.drawText(0, panelX + 3, panelY + 7, textResources.getString(52));
        gameCanvas.drawText(0, panelX + 3, panelY + 19, textResources.getString(53));
        panelY += 6;
        if (roundsLeft >= 10) {
            drawDigit(roundsLeft / 10, panelX + 33, panelY - 2);
        }
        if (roundsLeft < 0) {
            roundsLeft = 0;
        }
        drawDigit(roundsLeft % 10, panelX + 38, panelY - 2);
        panelY += 12;
        if (movesLeft >= 10) {
            drawDigit(movesLeft / 10, panelX + 33, panelY - 2);
        }
        if (movesLeft < 0) {
            movesLeft = 0;
        }
        drawDigit(movesLeft % 10, panelX + 38, panelY - 2);
    }

    /**
     * Digit 0 to 9 as a frame of the 5 px wide strip in FONT_SPRITE.
     */
    void drawDigit(int digit, int x, int y) {
        drawClippedSprite(FONT_SPRITE, x, y + 2, digit, 5);
        resetClip();
    }

    /**
     * Collects garbage first so the stored free-memory figure reflects live data.
     */
    public void updateMemoryStats() {
        runtime.gc();
        freeMemoryBefore = runtime.freeMemory();
        totalMemoryBefore = runtime.totalMemory();
    }

    /**
     * Four L-shaped corners around the cursor cell that spread outward by |value| / 30 px, with
     * the table sampled every 7 ms.
     */
    private void drawCursorCorners() {
        int pulse = mathUtils.abs(mathUtils.getValue((int) (System.currentTimeMillis() / 7L % 360L))) / 30;
        int cellX = colToScreen(cursor.x);
        int cellY = rowToScreen(cursor.y);
        int topLeftX = cellX - pulse;
        int topLeftY = cellY - pulse;
        gameCanvas.drawClippedLine(topLeftX, topLeftY, topLeftX + 3, topLeftY);
        gameCanvas.drawClippedLine(topLeftX, topLeftY, topLeftX, topLeftY + 3);
        int topRightX = cellX + pulse;
        int topRightY = cellY - pulse;
        gameCanvas.drawClippedLine(topRightX + 12, topRightY, topRightX + 15, topRightY);
        gameCanvas.drawClippedLine(topRightX + 15, topRightY, topRightX + 15, topRightY + 4);
        int bottomLeftX = cellX - pulse;
        int bottomLeftY = cellY + pulse;
        gameCanvas.drawClippedLine(bottomLeftX, bottomLeftY + 12, bottomLeftX, bottomLeftY + 15);
        gameCanvas.drawClippedLine(bottomLeftX + 0, bottomLeftY + 15, bottomLeftX + 3, bottomLeftY + 15);
        int bottomRightX = cellX + pulse;
        int bottomRightY = cellY + pulse;
        gameCanvas.drawClippedLine(bottomRightX + 15, bottomRightY + 12, bottomRightX + 15, bottomRightY + 15);
        gameCanvas.drawClippedLine(bottomRightX + 12, bottomRightY + 15, bottomRightX + 15, bottomRightY + 15);
    }

    /**
     * True when the rectangle overlaps the screen; a rectangle whose left or top edge is exactly
     * on the right or bottom border still counts.
     */
    private boolean isOnScreen(int left, int top, int right, int bottom) {
        return right > 0 && bottom > 0 && left <= gameCanvas.width && top <= gameCanvas.height;
    }

    /**
     * Draws one complete frame in a fixed order: pitch and overlays, cursor, players, the lower
     * net over them, then panels, menus and popups chosen by flags. The caller still calls
     * waitFrame to show it, and may draw more on top first.
     */
    public void renderFrame(int flags) {
        drawPitch();
        drawCursorCorners();
        drawPlayers();
        drawGoalNet(colToScreen(6), rowToScreen(20) + 3, false);
        // The player card replaces the score panel whenever the cursor is on a player;
        // FLAG_SKIP_PANEL hides both during ball flights.
        if ((flags & FLAG_SKIP_PANEL) == 0 && !drawPlayerInfo()) {
            drawScore();
        }
        // With a selected player and no popup or menu flag, the action menu is rebuilt from the
        // player, except that a pending restart menu is drawn as already prepared. Without a
        // selection the turn panel shows instead.
        if (selectedIndex >= 0) {
            if ((flags & FLAG_PASS_POPUP) == 0 && (flags & FLAG_LONG_PASS_POPUP) == 0 && (flags & FLAG_SHOT_POPUP) == 0 && (flags & FLAG_INTERCEPT_MENU) == 0 && (flags & FLAG_NO_MENU) == 0) {
                if (!turnPending) {
                    buildActionMenu();
                }
                if (turnPending) {
                    drawActionMenu();
                }
            }
        } else {
            drawTurnInfo();
        }
        if ((flags & FLAG_INTERCEPT_MENU) != 0) {
            buildInterceptMenu();
        }
        if ((flags & FLAG_TACKLE_MENU) != 0) {
            buildTackleMenu();
        }
        if ((flags & FLAG_PASS_POPUP) != 0) {
            drawActionPopup(ACTION_PASS);
        }
        if ((flags & FLAG_LONG_PASS_POPUP) != 0) {
            drawActionPopup(ACTION_LONG_PASS);
        }
        if ((flags & FLAG_SHOT_POPUP) != 0) {
            drawActionPopup(ACTION_SHOT);
        }
        if ((flags & FLAG_TACKLE_POPUP) != 0) {
            drawActionPopup(ACTION_TACKLE);
        }
    }

    /**
     * Sets in reachableMap every cell within distanceTo range of from; it never clears, so callers
     * clear the mask first when it must hold only this range.
     */
    void markReachable(Position from, int range) {
        Position probe = new Position(0, 0);
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 22; row++) {
                probe.set(col, row);
                if (probe.distanceTo(from) <= range) {
                    reachableMap[col][row] = true;
                }
            }
        }
    }

    /**
     * Adds the reachable mask into one map: kind 1 is moveMap, kind 2 attackMap. Counting lets a
     * second mask be taken back out with decrementMaps, as prepareActionMaps does for the
     * long-pass dead zone.
     */
    void incrementMaps(int mapKind) {
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 22; row++) {
                if (reachableMap[col][row]) {
                    if (mapKind == 1) {
                        moveMap[col][row]++;
                    }
                    if (mapKind == 2) {
                        attackMap[col][row]++;
                    }
                }
            }
        }
    }

    /**
     * Counterpart of incrementMaps; cells that were never added go negative.
     */
    void decrementMaps(int mapKind) {
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 22; row++) {
                if (reachableMap[col][row]) {
                    if (mapKind == 1) {
                        moveMap[col][row]--;
                    }
                    if (mapKind == 2) {
                        attackMap[col][row]--;
                    }
                }
            }
        }
    }

    /**
     * Draws the four facing arrows around a 48 px square at (x, y). The current direction shows
     * the second 12 px frame of the strip and blinks off one 200 ms slot in three.
     */
    void drawDirectionArrows(int x, int y, int highlight) {
        int dx = 0;
        int dy = 0;
        for (int direction = 1; direction < 5; direction++) {
            if (direction == Player.DIR_UP) {
                dx = 18;
                dy = 2;
            }
            if (direction == Player.DIR_RIGHT) {
                dx = 34;
                dy = 18;
            }
            if (direction == Player.DIR_DOWN) {
                dx = 18;
                dy = 34;
            }
            if (direction == Player.DIR_LEFT) {
                dx = 2;
                dy = 18;
            }
            gameCanvas.graphics.setClip(x + dx, y + dy, 12, 12);
            if (highlight != direction) {
                gameCanvas.drawSprite(ORIENTATION_SPRITE, x + dx, y + dy);
            } else if (System.currentTimeMillis() / 200L % 3L != 0L) {
                gameCanvas.drawSprite(ORIENTATION_SPRITE, x + dx, y + dy - 12);
            }
        }
        resetClip();
    }

    /**
     * Loops until fire, letting the arrow keys set the facing. The player is flagged selected
     * while renderFrame runs so drawPlayers skips it, then drawn again on top of the arrows. Fire
     * is tested first, so an arrow pressed with fire is not applied.
     */
    void chooseDirection(Player player) throws AbortException {
        int done = 0;
        while (done == 0) {
            player.selected = true;
            renderFrame(FLAG_NO_MENU);
            drawDirectionArrows(colToScreen(player.position.x) - 16, rowToScreen(player.position.y) - 16, player.direction);
            player.selected = false;
            drawPlayerAt(player);
            waitFrame();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                done = 1;
            }
            if (isKeyPressed(KEY_UP_CODE)) {
                player.direction = Player.DIR_UP;
            }
            if (isKeyPressed(KEY_RIGHT_CODE)) {
                player.direction = Player.DIR_RIGHT;
            }
            if (isKeyPressed(KEY_DOWN_CODE)) {
                player.direction = Player.DIR_DOWN;
            }
            if (isKeyPressed(KEY_LEFT_CODE)) {
                player.direction = Player.DIR_LEFT;
            }
        }
    }

    /**
     * Counts cells on a straight horizontal or vertical segment, both ends included, that either
     * team's isMarked reports; a pair of cells differing in both x and y returns 0.
     * movePlayerAlongPath uses it to compare its two L-shaped routes.
     */
    int countPlayersOnLine(Position from, Position to) {
        int count = 0;
        Position probe = new Position();
        if (from.x != to.x && from.y != to.y) {
            return 0;
        }
        if (from.x == to.x) {
            probe.x = from.x;
            int lowY;
            int highY;
            if (from.y > to.y) {
                lowY = to.y;
                highY = from.y;
            } else {
                lowY = from.y;
                highY = to.y;
            }
            for (int row = lowY; row <= highY; row++) {
                probe.y = row;
                if (homeTeam.isMarked(probe) || awayTeam.isMarked(probe)) {
                    count++;
                }
            }
            return count;
        }
        probe.y = from.y;
        int lowX;
        int highX;
        if (from.x > to.x) {
            lowX = to.x;
            highX = from.x;
        } else {
            lowX = from.x;
            highX = to.x;
        }
        for (int col = lowX; col <= highX; col++) {
            probe.x = col;
            if (homeTeam.isMarked(probe) || awayTeam.isMarked(probe)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Walks the sprite between two screen points at 25 ms per pixel of x plus y distance, so one
     * cell takes 400 ms; equal points return at once. The facing follows the movement, and each
     * frame interpolates in thousandths of the elapsed time. The real player is flagged selected
     * so renderFrame leaves its cell empty.
     */
    void animatePlayerMove(Player player, int fromX, int fromY, int toX, int toY) throws AbortException {
        long duration = (mathUtils.abs(fromX - toX) + mathUtils.abs(fromY - toY)) * 25;
        if (duration == 0L) {
            return;
        }
        if (fromX > toX) {
            player.direction = Player.DIR_LEFT;
        }
        if (fromX < toX) {
            player.direction = Player.DIR_RIGHT;
        }
        if (fromY > toY) {
            player.direction = Player.DIR_UP;
        }
        if (fromY < toY) {
            player.direction = Player.DIR_DOWN;
        }
        long startTime = System.currentTimeMillis();
        long now;
        do {
            now = System.currentTimeMillis();
            // Progress in thousandths; on the last frame elapsed may slightly exceed duration, so
            // the point can land a pixel past the target.
            long progress = (now - startTime) * 1000L / duration;
            int curX = (int) ((fromX * (1000L - progress) + toX * progress) / 1000L);
            int curY = (int) ((fromY * (1000L - progress) + toY * progress) / 1000L);
            smoothScroll();
            player.selected = true;
            renderFrame(FLAG_NO_MENU);
            player.selected = false;
            drawPlayer(player, curX, curY, 100, 200);
            waitFrame();
        } while (now - startTime < duration);
    }

    /**
     * Moves in two straight legs through a corner cell. Horizontal-first is taken only when its
     * legs count strictly fewer players; on a tie the vertical leg goes first. From (3, 10) to (6,
     * 8) the corners compared are (6, 10) and (3, 8).
     */
    void movePlayerAlongPath(Player player, Position target) throws AbortException {
        Position from = player.position;
        Position corner = new Position();
        corner.x = target.x;
        corner.y = from.y;
        int horizontalFirstCost = countPlayersOnLine(from, corner) + countPlayersOnLine(corner, target);
        corner.x = from.x;
        corner.y = target.y;
        // walk along the L-shaped path with fewer players on it
        if (horizontalFirstCost < countPlayersOnLine(from, corner) + countPlayersOnLine(corner, target)) {
            corner.x = target.x;
            corner.y = from.y;
        } else {
            corner.x = from.x;
            corner.y = target.y;
        }
        // from still refers to player.position, so the caller must copy the target into the
        // position only after both legs are walked.
        animatePlayerMove(player, colToScreen(from.x), rowToScreen(from.y) - 8, colToScreen(corner.x), rowToScreen(corner.y) - 8);
        animatePlayerMove(player, colToScreen(corner.x), rowToScreen(corner.y) - 8, colToScreen(target.x), rowToScreen(target.y) - 8);
    }

    /**
     * Removes the outer ring (columns 0 and 14, rows 0 and 21) from the mask; those cells count as
     * out of play, and restartPlay starts a restart when the ball ends there.
     */
    void clearBorderMarks() {
        for (int col = 0; col < 15; col++) {
            reachableMap[col][0] = false;
            reachableMap[col][21] = false;
        }
        for (int row = 0; row < 22; row++) {
            reachableMap[0][row] = false;
            reachableMap[14][row] = false;
        }
    }

    /**
     * Moves the cursor and, only when the cell is out of view, jumps the view so the cell sits at
     * the near edge. On a 176 px screen (11 columns) with viewOffsetX 0, column 13 gives
     * viewOffsetX = -14 * 16 + 176 = -48, putting it in the last visible column.
     */
    void scrollToCell(Position target) {
        cursor.copyFrom(target);
        if (cursor.x + viewOffsetX / 16 < 0) {
            viewOffsetX = -cursor.x * 16;
        }
        if (cursor.x + viewOffsetX / 16 >= gameCanvas.width / 16) {
            viewOffsetX = (-cursor.x - 1) * 16 + gameCanvas.width;
        }
        if (cursor.y + viewOffsetY / 16 < 0) {
            viewOffsetY = -cursor.y * 16;
        }
        if (cursor.y + viewOffsetY / 16 >= gameCanvas.height / 16) {
            viewOffsetY = (-cursor.y - 1) * 16 + gameCanvas.height;
        }
    }

    /**
     * Menu offered after a move ends beside the carrier: tackle or decline.
     */
    void buildTackleMenu() {
        menuItems[0] = textResources.getString(22);
        menuItems[1] = textResources.getString(25);
        menuCount = 2;
        drawActionMenu();
    }

    /**
     * A player who ends a move on the loose ball's cell takes it; returns whether that happened.
     */
    boolean tryClaimBall(Player player) {
        if (ballLoose && ballCell.isSameAs(player.position)) {
            player.hasBall = true;
            ballLoose = false;
            return true;
        }
        return false;
    }

    /**
     * Lets the selected player walk. A ball carrier gets one cell less than moveRange.
     */
    void handleMoveTurn() throws AbortException {
        Player player = getPlayerByIndex(selectedIndex);
        int done = 0;
        if (player.hasBall) {
            markReachable(player.position, player.moveRange - 1);
        } else {
            markReachable(player.position, player.moveRange);
        }
        // Occupied cells and the outer ring are removed from the mask, then the player's own cell
        // is put back so staying put is a legal choice.
        for (int index = 0; index < homeTeam.playerCount; index++) {
            reachableMap[homeTeam.players[index].position.x][homeTeam.players[index].position.y] = false;
        }
        for (int index = 0; index < awayTeam.playerCount; index++) {
            reachableMap[awayTeam.players[index].position.x][awayTeam.players[index].position.y] = false;
        }
        clearBorderMarks();
        reachableMap[player.position.x][player.position.y] = true;
        incrementMaps(1);
        while (done == 0) {
            // hidden makes the player blink in place and marks it as the actor for
            // findSelectedIndex.
            player.hidden = true;
            smoothScroll();
            if (!isScrolling) {
                updateCursor(0);
            }
            renderFrame(FLAG_NO_MENU);
            waitFrame();
            // Fire is accepted only on a cell counted in moveMap. After the walk the player takes
            // a loose ball if there, picks a facing, and is offered a tackle when a carrier is now
            // adjacent; otherwise the selection ends here. Either way one move is spent and the
            // player becomes active, so selectPlayerUnderCursor refuses it until the turn resets.
            if (isKeyPressed(KEY_FIRE_CODE) && moveMap[cursor.x][cursor.y] > 0) {
                clearMaps(CLEAR_ALL_MAPS);
                player.hidden = false;
                movePlayerAlongPath(player, cursor);
                player.position.copyFrom(cursor);
                tryClaimBall(player);
                chooseDirection(player);
                if (canTackle(player)) {
                    tackleMenuLoop(player);
                } else {
                    selectedIndex = -1;
                    scrollToCell(player.position);
                }
                movesLeft--;
                player.active = true;
                done = 1;
            }
            // Back cancels without spending a move; the maps are still cleared below.
            if (isKeyPressed(KEY_BACK_CODE)) {
                done = 1;
            }
        }
        clearMaps(CLEAR_ALL_MAPS);
        player.hidden = false;
    }

    /** Where the cell lies seen from the player's facing: 1 ahead, 2 and 4 sideways, 3 behind. */
    int relativeDirection(Player player, Position cell) {
        // toward is where the cell lies on the scale 1 up, 2 right, 3 down, 4 left; the larger of
        // |dx| and |dy| decides, a tie counts as horizontal, and the player's own cell gives 4.
        int dx = player.position.x - cell.x;
        int dy = player.position.y - cell.y;
        int toward;
        if (mathUtils.abs(dx) >= mathUtils.abs(dy)) {
            if (dx < 0) {
                toward = 2;
            } else {
                toward = 4;
            }
        } else if (dy <= 0) {
            toward = 3;
        } else {
            toward = 1;
        }
        // Rotated by the facing and wrapped into 1 to 4, so a facing equal to toward gives 1. With
        // toward 3 and direction 1 the result is 3; with toward 1 and direction 2 it is 0, wrapped
        // to 4.
        int relative = toward - player.direction + 1;
        if (relative <= 0) {
            relative += 4;
        }
        return relative;
    }

    /**
     * 0 to 99 from the clock's milliseconds; calls in the same millisecond return the same value.
     */
    int randomPercent() {
        return (int) (System.currentTimeMillis() % 100L);
    }

    /**
     * Integer power by repeated multiplication; an exponent of 0 or less gives 1.
     */
    long power(int base, int exponent) {
        long result = 1L;
        for (int index = 0; index < exponent; index++) {
            result *= base;
        }
        return result;
    }

    /**
     * Ground pass of one second that slows down. The remaining offset to the target is scaled by
     * (1000 - elapsed)^4, brought back into range by dividing by 10^9. For an 80 px pass stepX is
     * 8000 and stepX / 1000 is 8: at 0 ms 8 * 1000 / 100 = 80 puts the ball at the start, at 500
     * ms 8 * 62 / 100 = 4 leaves it 4 px short.
     */
    void animatePass(Player player, Position target) throws AbortException {
        int seconds = 1;
        int fromX = colToScreen(player.position.x) + 8;
        int fromY = rowToScreen(player.position.y) + 8;
        int toX = colToScreen(target.x) + 8;
        int toY = rowToScreen(target.y) + 8;
        long distanceX = (toX - fromX) * 100;
        long distanceY = (toY - fromY) * 100;
        long stepX;
        if (distanceX != 0L) {
            stepX = (int) (distanceX / power(seconds, 4));
        } else {
            stepX = 0L;
        }
        long stepY;
        if (distanceY != 0L) {
            stepY = (int) (distanceY / power(seconds, 4));
        } else {
            stepY = 0L;
        }
        long startTime = System.currentTimeMillis();
        for (int elapsed = 0; elapsed < seconds * 1000; elapsed = (int) (System.currentTimeMillis() - startTime)) {
            // The ball is drawn straight in screen pixels without a shadow, and the passer is
            // flagged kicking while the frame is drawn.
            int ballX = toX - (int) (stepX / 1000L * (power(seconds * 1000 - elapsed, 4) / 1000000000L)) / 100;
            int ballY = toY - (int) (stepY / 1000L * (power(seconds * 1000 - elapsed, 4) / 1000000000L)) / 100;
            smoothScroll();
            player.kicking = true;
            renderFrame(FLAG_NO_MENU);
            player.kicking = false;
            drawClippedSprite(BALL_SPRITE, ballX, ballY, (int) (System.currentTimeMillis() / 250L % 2L), 8);
            waitFrame();
        }
    }

    /**
     * Returns the player on the cell under a screen point, but only for cells inside the board
     * that the traced line marked in attackMap.
     */
    Player findPlayerOnPath(int x, int y) {
        Position cell = new Position();
        cell.set(screenToCol(x), screenToRow(y));
        if (cell.x >= 0 && cell.y >= 0 && cell.x < 15 && cell.y < 22) {
            if (attackMap[cell.x][cell.y] > 0) {
                return getPlayerByIndex(findPlayerIndex(cell));
            }
            return null;
        }
        return null;
    }

    /**
     * Makes the interceptor under the cursor (tryIntercept has scrolled there) the selected player
     * and runs a first-time pass from it; animateVolleyPass then starts from the ball's current
     * flight position.
     */
    boolean volleyPass(Player player) throws AbortException {
        selectedIndex = findPlayerUnderCursor();
        clearMaps(CLEAR_ALL_MAPS);
        return runAction(ACTION_FIRST_TIME_PASS);
    }

    /**
     * Offered after a move ends beside the carrier: the tackle entry runs runTackle(true), the
     * other entry declines. After either choice the selection is dropped unless a restart has
     * become pending.
     */
    void tackleMenuLoop(Player player) throws AbortException {
        int done = 0;
        menuIndex = 0;
        while (done == 0) {
            navigateMenu();
            renderFrame(FLAG_TACKLE_MENU | FLAG_NO_MENU);
            waitFrame();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                if (menuItems[menuIndex].equals(textResources.getString(22))) {
                    runTackle(true);
                    done = 1;
                }
                if (menuItems[menuIndex].equals(textResources.getString(25))) {
                    done = 1;
                }
                menuIndex = 0;
                if (!turnPending) {
                    selectedIndex = -1;
                }
            }
        }
    }

    boolean volleyShot(Player player) throws AbortException {
        selectedIndex = findPlayerUnderCursor();
        clearMaps(CLEAR_ALL_MAPS);
        return runAction(ACTION_FIRST_TIME_SHOT);
    }

    /**
     * True only in single-player games and only for a member of awayTeam.
     */
    boolean isCpuPlayer(Player player) {
        if (singlePlayer) {
            for (int index = 0; index < awayTeam.playerCount; index++) {
                if (player.equals(awayTeam.players[index])) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Gives a human player crossed by a long pass the chance to play it first time, with
     * probability passing * 10 percent; computer players never intercept. Returns true when a
     * first-time action went through, which makes animateLongPass stop and the pass fail;
     * declining returns false and the flight resumes.
     */
    boolean tryIntercept(Player player) throws AbortException {
        int done = 0;
        player.covered = false;
        menuIndex = 0;
        if (isCpuPlayer(player)) {
            return false;
        }
        // covered is cleared above so the same player is not offered the ball twice in one flight.
        if (randomPercent() < player.passing * 10) {
            showMessage(textResources.getString(31), 1200);
            scrollToCell(player.position);
            while (done == 0) {
                navigateMenu();
                renderFrame(FLAG_INTERCEPT_MENU | FLAG_NO_MENU);
                drawBallInFlight();
                resetClip();
                waitFrame();
                if (isKeyPressed(KEY_FIRE_CODE)) {
                    if (menuItems[menuIndex].equals(textResources.getString(19)) && volleyPass(player)) {
                        return true;
                    }
                    if (menuItems[menuIndex].equals(textResources.getString(21)) && volleyShot(player)) {
                        return true;
                    }
                    if (menuItems[menuIndex].equals(textResources.getString(25))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Lofted pass over one second at constant speed. The height table argument runs from 90 to 269
     * over the flight and is scaled by the pass distance / 20. Each frame the cell under the ball
     * is checked, and a covered player there gets tryIntercept. Returns false when the pass was
     * cut out.
     */
    boolean animateLongPass(Player player, Position target) throws AbortException {
        int seconds = 1;
        int fromX = colToScreen(player.position.x) + 8;
        int fromY = rowToScreen(player.position.y) + 8;
        int toX = colToScreen(target.x) + 8;
        int toY = rowToScreen(target.y) + 8;
        long distanceX = (toX - fromX) * 100;
        long distanceY = (toY - fromY) * 100;
        long stepX;
        if (distanceX != 0L) {
            stepX = (int) (distanceX / seconds);
        } else {
            stepX = 0L;
        }
        long stepY;
        if (distanceY != 0L) {
            stepY = (int) (distanceY / seconds);
        } else {
            stepY = 0L;
        }
        long startTime = System.currentTimeMillis();
        for (int elapsed = 0; elapsed < seconds * 1000; elapsed = (int) (System.currentTimeMillis() - startTime)) {
            // elapsed * 18 / 100 sweeps 0 to 179, so the argument runs from 90 to 269 across the
            // second.
            ballHeight = mathUtils.getValue(elapsed / seconds * 18 / 100 + 90) * target.distanceTo(player.position) / 20;
            ballScreenX = fromX + (int) (stepX * elapsed / 100000L) - viewOffsetX;
            ballScreenY = fromY + (int) (stepY * elapsed / 100000L) - viewOffsetY;
            smoothScroll();
            player.kicking = true;
            renderFrame(FLAG_SKIP_PANEL | FLAG_NO_MENU);
            player.kicking = false;
            drawBallInFlight();
            waitFrame();
            Player interceptor = findPlayerOnPath(ballScreenX + viewOffsetX, ballScreenY + viewOffsetY);
            if (interceptor != null && interceptor.covered) {
                // The time spent in the intercept menu is removed by moving startTime, so the
                // flight resumes where it stopped.
                long pausedAt = elapsed;
                if (tryIntercept(interceptor)) {
                    return false;
                }
                startTime = System.currentTimeMillis() - pausedAt;
            }
        }
        return true;
    }

    /**
     * Flags the player on the cell as marked when it belongs to a team other than the given one;
     * each marked opponent costs 10 in evaluateAction.
     */
    void markDefender(int col, int row, String team) {
        Player player;
        if ((player = getPlayerByIndex(findPlayerAt(col, row))) != null && !player.label.equals(team)) {
            player.marked = true;
        }
    }

    /**
     * Checks the four cells sharing an edge with pos.
     */
    void markDefenders(Position pos, String team) {
        markDefender(pos.x - 1, pos.y, team);
        markDefender(pos.x + 1, pos.y, team);
        markDefender(pos.x, pos.y - 1, team);
        markDefender(pos.x, pos.y + 1, team);
    }

    /**
     * Visits one cell of a traced line and returns false to stop the trace. Off-board cells stop
     * it without marking. A pass is stopped by the first opponent met, flagged running; a long
     * pass only by opponents in its first or last 15 percent, and any player of either team in the
     * 15-40 or 60-85 percent bands is flagged covered as a possible interceptor. Shots and tackles
     * are never stopped by players.
     */
    boolean traceCell(int col, int row, int action, Position from, Position to, String team) {
        Position cell = new Position(col, row);
        if (col >= 0 && col <= 14 && row >= 0 && row <= 21) {
            // A zero-length line marks the cell and returns before the division below, which would
            // divide by zero.
            if (from.distanceTo(to) == 0) {
                attackMap[col][row] = 1;
                return true;
            }
            Player player = getPlayerByIndex(findPlayerAt(col, row));
            // How far along the line the cell lies, 0 at from and 100 at to. The bands used below
            // are symmetric around 50, so it does not matter which end traceLine passed as from
            // after swapping.
            int percent = from.distanceTo(cell) * 100 / from.distanceTo(to);
            if (player != null) {
                if (action == ACTION_LONG_PASS && (percent > 15 && percent < 40 || percent > 60 && percent < 85)) {
                    player.covered = true;
                }
                if (!player.label.equals(team)) {
                    if (action == ACTION_PASS) {
                        player.running = true;
                        return false;
                    }
                    if (action == ACTION_LONG_PASS && (percent <= 15 || percent >= 85)) {
                        player.running = true;
                        return false;
                    }
                }
            }
            attackMap[col][row] = 1;
            return true;
        }
        return false;
    }

    /**
     * Columns 4 to 10, and rows 0 to 3 for the side 0 team or rows 18 to 21 for the side 1 team.
     */
    boolean isInPenaltyArea(Position cell, String teamName) {
        Team team = getTeamByName(teamName);
        if (team.side == 1 && cell.y < 18) {
            return false;
        }
        if (team.side == 0 && cell.y > 3) {
            return false;
        }
        if (cell.x >= 4 && cell.x <= 10) {
            return true;
        }
        return false;
    }

    /**
     * Adds opposing pressure at one cell: an opponent on the cell counts power * 2, one on each of
     * the four neighbours power, and a goalkeeper standing in its own box counts double. A keeper
     * with power 8 on the cell adds 32.
     */
    void addPressureAt(int col, int row, Player player) {
        Team opponents = getOtherTeam(player.label);
        int pressure = 0;
        Position probe = new Position(col, row);
        for (int index = 0; index < opponents.playerCount; index++) {
            Player opponent = opponents.players[index];
            int weight;
            // The goalkeeper weight depends on where the keeper stands, not on the traced cell.
            if (opponent.role == 1 && isInPenaltyArea(opponent.position, opponent.label)) {
                weight = 2;
            } else {
                weight = 1;
            }
            probe.set(col, row);
            if (opponent.position.isSameAs(probe)) {
                pressure += opponent.power * 2 * weight;
            }
            probe.set(col - 1, row);
            if (opponent.position.isSameAs(probe)) {
                pressure += opponent.power * weight;
            }
            probe.set(col + 1, row);
            if (opponent.position.isSameAs(probe)) {
                pressure += opponent.power * weight;
            }
            probe.set(col, row - 1);
            if (opponent.position.isSameAs(probe)) {
                pressure += opponent.power * weight;
            }
            probe.set(col, row + 1);
            if (opponent.position.isSameAs(probe)) {
                pressure += opponent.power * weight;
            }
        }
        pressureScore += pressure;
    }

    /** Walks the straight line from the player to the target cell, cell by cell. */
    void traceLine(Player player, Position target, int action, int flags) {
        // reversed records that start and end were swapped so the coordinates rise along the loop.
        // The reversed loops then count down, so the line is still walked from the player outward
        // and the blocker nearest the passer stops it first.
        int reversed = 0;
        Position start = new Position(player.position);
        Position end = new Position(target);
        // The start cell is marked even when the line has zero length.
        attackMap[start.x][start.y] = 1;
        int dx = mathUtils.abs(start.x - end.x);
        int dy = mathUtils.abs(start.y - end.y);
        if (dx == 0 && dy == 0) {
            return;
        }
        // Mostly horizontal line: x steps by one and y follows the slope in thousandths. The slope
        // is taken before the swap, and swapping negates both differences, so it stays valid.
        if (dx > dy) {
            int slope = (end.y - start.y) * 1000 / (end.x - start.x);
            if (start.x > end.x) {
                start.swapWith(end);
                reversed = 1;
            }
            int rounding;
            // Java division truncates toward zero, so rounding takes the sign of the y change.
            // From (2, 5) to (8, 8) the slope is 500 and the rows run 5, 6, 6, 7, 7, 8, 8.
            if (start.y > end.y) {
                rounding = -500;
            } else {
                rounding = 500;
            }
            if (reversed == 0) {
                for (int step = 0; step <= dx; step++) {
                    int col = step + start.x;
                    int row = (slope * step + rounding) / 1000 + start.y;
                    // FLAG_PRESSURE_ONLY only sums pressure and never stops. Otherwise a blocked
                    // cell ends the trace, and FLAG_KEEP_BLOCKED_CELL rewrites target to that
                    // cell, which is how resolveAction learns where a missed ball was cut out.
                    if ((flags & FLAG_PRESSURE_ONLY) != 0) {
                        addPressureAt(col, row, player);
                    } else if (!traceCell(col, row, action, start, end, player.label)) {
                        if ((flags & FLAG_KEEP_BLOCKED_CELL) != 0) {
                            target.set(col, row);
                        }
                        return;
                    }
                }
                return;
            }
            for (int step = dx; step >= 0; step--) {
                int col = step + start.x;
                int row = (slope * step + rounding) / 1000 + start.y;
                if ((flags & FLAG_PRESSURE_ONLY) != 0) {
                    addPressureAt(col, row, player);
                } else if (!traceCell(col, row, action, start, end, player.label)) {
                    if ((flags & FLAG_KEEP_BLOCKED_CELL) != 0) {
                        target.set(col, row);
                    }
                    return;
                }
            }
            return;
        }
        // Mostly vertical line, including exact diagonals: the same scheme with the roles of x and
        // y exchanged.
        int slope = (end.x - start.x) * 1000 / (end.y - start.y);
        if (start.y > end.y) {
            start.swapWith(end);
            reversed = 1;
        }
        int rounding;
        if (start.x > end.x) {
            rounding = -500;
        } else {
            rounding = 500;
        }
        if (reversed == 0) {
            for (int step = 0; step <= dy; step++) {
                int col = (slope * step + rounding) / 1000 + start.x;
                int row = step + start.y;
                if ((flags & FLAG_PRESSURE_ONLY) != 0) {
                    addPressureAt(col, row, player);
                } else if (!traceCell(col, row, action, start, end, player.label)) {
                    if ((flags & FLAG_KEEP_BLOCKED_CELL) != 0) {
                        target.set(col, row);
                    }
                    return;
                }
            }
            return;
        }
        for (int step = dy; step >= 0; step--) {
            int col = (slope * step + rounding) / 1000 + start.x;
            int row = step + start.y;
            if ((flags & FLAG_PRESSURE_ONLY) != 0) {
                addPressureAt(col, row, player);
            } else if (!traceCell(col, row, action, start, end, player.label)) {
                if ((flags & FLAG_KEEP_BLOCKED_CELL) != 0) {
                    target.set(col, row);
                }
                return;
            }
        }
    }

    /**
     * Random shift in cells. The roll maps to an odd number in -99..99, is clamped to plus or
     * minus limit, scaled by scale / 200 and pushed one cell away from zero. With limit 30, scale
     * 6 and a roll of 80: 61 clamps to 30, 30 * 6 / 200 = 0, plus 1 gives 1. A limit of 0 gives 0;
     * any other limit gives at least one cell.
     */
    int randomOffset(int limit, int scale) {
        int sign = 0;
        int offset = randomPercent() * 2 - 99;
        if (offset < -limit) {
            offset = -limit;
        }
        if (offset > limit) {
            offset = limit;
        }
        if (offset < 0) {
            sign = -1;
        }
        if (offset > 0) {
            sign = 1;
        }
        return offset * scale / 200 + sign;
    }

    /**
     * Pulls a cell onto the board, columns 0 to 14 and rows 0 to 21; the outer ring stays
     * possible.
     */
    void clampToBoard(Position pos) {
        if (pos.x < 0) {
            pos.x = 0;
        }
        if (pos.x >= 15) {
            pos.x = 14;
        }
        if (pos.y < 0) {
            pos.y = 0;
        }
        if (pos.y >= 22) {
            pos.y = 21;
        }
    }

    /**
     * Scatters a missed pass around its aim. spread (roll minus chance in resolveAction, 0 to 99)
     * limits the random roll and the distance from origin to the aim scales the shift, so long
     * passes stray farther.
     */
    Position scatterTarget(int spread, Position origin, Position aim) {
        Position result = new Position(aim);
        int roll = randomPercent();
        int distance = result.distanceTo(origin);
        // A roll below 40 shifts only x, 40 to 80 only y, above 80 both.
        if (roll < 40 || roll > 80) {
            int offsetX = randomOffset(spread, distance);
            result.x += offsetX;
        }
        if (roll >= 40) {
            int offsetY = randomOffset(spread, distance);
            result.y += offsetY;
        }
        clampToBoard(result);
        return result;
    }

    /**
     * Sends a missed shot one column outward from the centre column 7, or two to the right when it
     * was aimed at column 7; aimed at 6 it becomes 5, outside the goal columns 6 to 8.
     */
    Position missedShotTarget(Position pos) {
        Position result = new Position(pos);
        if (result.x < 15 / 2) {
            result.x--;
        }
        if (result.x > 15 / 2) {
            result.x++;
        }
        if (result.x == 15 / 2) {
            result.x += 2;
        }
        return result;
    }

    /**
     * Calls updatePlayers on both teams; callers use it after tracing or marking, before the next
     * evaluation reads the flags.
     */
    void clearAllTeamMarks() {
        homeTeam.updatePlayers();
        awayTeam.updatePlayers();
    }

    void clearAndReset() {
        clearMaps(CLEAR_ALL_MAPS);
        clearAllTeamMarks();
    }

    /** The team that scores when the ball ends on this cell, or null if it is no goal. */
    Team getGoalTeam(Position pos) {
        // Goal cells are columns 6 to 8 on rows 0 and 21. Row 0 is defended by the side 0 team, so
        // the other team scores there; row 21 likewise for side 1.
        if (pos.x >= 6 && pos.x <= 8) {
            if (pos.y == 0) {
                if (this.homeTeam.side == 0) {
                    return awayTeam;
                }
                return this.homeTeam;
            }
            if (pos.y == 21) {
                if (this.homeTeam.side == 1) {
                    return awayTeam;
                }
                return this.homeTeam;
            }
            return null;
        }
        return null;
    }

    /**
     * Puts the ball on a cell: a player there receives it, otherwise it lies loose. The previous
     * holder's flag is not touched here; callers clear it before the action.
     */
    void setBallCell(Position pos) {
        ballCell.copyFrom(pos);
        Player player = getPlayerByIndex(findPlayerIndex(pos));
        if (player == null) {
            ballLoose = true;
        } else {
            player.hasBall = true;
        }
    }

    /**
     * First-time pass out of an intercepted long ball: it starts where that ball currently is
     * (ballScreenX, ballScreenY and ballHeight) and flies to the target in one second. The height
     * starts from the current height plus 353 per hundred per cell of distance, with the table
     * term, argument 135 to 269, on top.
     */
    void animateVolleyPass(Player player, Position target) throws AbortException {
        int seconds = 1;
        Player interceptor = null;
        int fromX = colToScreen(player.position.x) + 8;
        int fromY = rowToScreen(player.position.y) + 8;
        int toX = colToScreen(target.x) + 8;
        int toY = rowToScreen(target.y) + 8;
        long distanceX = (toX - fromX) * 100;
        long distanceY = (toY - fromY) * 100;
        long stepX;
        if (distanceX != 0L) {
            stepX = (int) (distanceX / seconds);
        } else {
            stepX = 0L;
        }
        long stepY;
        if (distanceY != 0L) {
            stepY = (int) (distanceY / seconds);
        } else {
            stepY = 0L;
        }
        long startTime = System.currentTimeMillis();
        int startX = ballScreenX + viewOffsetX;
        int startY = ballScreenY + viewOffsetY;
        // Taken once before the loop so the height curve joins the interrupted flight.
        int baseHeight = ballHeight + 353 * target.distanceTo(player.position) / 100;
        for (int elapsed = 0; elapsed < seconds * 1000; elapsed = (int) (System.currentTimeMillis() - startTime)) {
            ballHeight = mathUtils.getValue(elapsed / seconds * 135 / 1000 + 135) * target.distanceTo(player.position) / 20 + baseHeight;
            ballScreenX = startX + (int) (stepX * elapsed / 100000L) - viewOffsetX;
            ballScreenY = startY + (int) (stepY * elapsed / 100000L) - viewOffsetY;
            smoothScroll();
            renderFrame(FLAG_SKIP_PANEL | FLAG_NO_MENU);
            drawBallInFlight();
            waitFrame();
            if (interceptor != null && interceptor.covered) {
                long pausedAt = elapsed;
                if (tryIntercept(interceptor)) {
                    return;
                }
                startTime = System.currentTimeMillis() - pausedAt;
            }
        }
    }

    /**
     * Shot over one second. The target row is pushed onto the goal line side: below row 11 it
     * becomes -|y|, otherwise 21 + |21 - y|, so aims on rows 0 and 21 are unchanged. The first
     * goalkeeper in its own box whose cell the ball crosses gets one save attempt.
     */
    void animateShot(Player player, Position target) throws AbortException {
        int seconds = 1;
        int keeperTried = 0;
        Position ballPos = new Position();
        int rise;
        // rise adds a climb of overshoot / 10 per hundred milliseconds for aims beyond the line;
        // for aims on the line it is 0.
        if (target.y < 11) {
            int overshoot = mathUtils.abs(target.y);
            target.y = -overshoot;
            rise = overshoot / 10;
        } else {
            int overshoot = mathUtils.abs(21 - target.y);
            target.y = 21 + overshoot;
            rise = overshoot / 10;
        }
        int fromX = colToScreen(player.position.x) + 8;
        int fromY = rowToScreen(player.position.y) + 8;
        int toX = colToScreen(target.x) + 8;
        int toY = rowToScreen(target.y) + 8;
        long distanceX = (toX - fromX) * 100;
        long distanceY = (toY - fromY) * 100;
        long stepX;
        if (distanceX != 0L) {
            stepX = (int) (distanceX / seconds);
        } else {
            stepX = 0L;
        }
        long stepY;
        if (distanceY != 0L) {
            stepY = (int) (distanceY / seconds);
        } else {
            stepY = 0L;
        }
        long startTime = System.currentTimeMillis();
        for (int elapsed = 0; elapsed < seconds * 1000; elapsed = (int) (System.currentTimeMillis() - startTime)) {
            ballHeight = mathUtils.getValue(elapsed / seconds * 18 / 100 + 90) * target.distanceTo(player.position) / 50 + rise * elapsed / (seconds * 10);
            ballScreenX = fromX + (int) (stepX * elapsed / 100000L) - viewOffsetX;
            ballScreenY = fromY + (int) (stepY * elapsed / 100000L) - viewOffsetY;
            smoothScroll();
            player.kicking = true;
            renderFrame(FLAG_SKIP_PANEL | FLAG_NO_MENU);
            player.kicking = false;
            drawBallInFlight();
            waitFrame();
            ballPos.set(screenToCol(ballScreenX + viewOffsetX), screenToRow(ballScreenY + viewOffsetY));
            Player keeper = getPlayerByIndex(findPlayerIndex(ballPos));
            // Save chance is power * 10 divided by the distance to the shooter: power 8 four cells
            // out saves 20 percent of the time. At distance 0 the division throws and the full
            // power * 10 is used.
            if (keeper != null && keeperTried == 0 && keeper.role == 1 && isInPenaltyArea(keeper.position, keeper.label)) {
                keeperTried = 1;
                int saveChance;
                try {
                    saveChance = keeper.power * 10 / ballPos.distanceTo(player.position);
                } catch (Exception ex) {
                    saveChance = keeper.power * 10;
                }
                if (saveChance > randomPercent()) {
                    showMessage(textResources.getString(32), 1200);
                    // A save stops the ball on the keeper's cell by rewriting target, which
                    // resolveAction then passes to setBallCell and finishAction.
                    target.set(ballPos.x, ballPos.y);
                    return;
                }
            }
        }
    }

    /**
     * First-time shot: the goal-line target of animateShot, flown from the ball's current position
     * and height like animateVolleyPass, with no save attempt.
     */
    void animateVolleyShot(Player player, Position target) throws AbortException {
        int seconds = 1;
        if (target.y < 11) {
            int overshoot = mathUtils.abs(target.y);
            target.y = -overshoot;
        } else {
            int overshoot = mathUtils.abs(21 - target.y);
            target.y = 21 + overshoot;
        }
        int fromX = colToScreen(player.position.x) + 8;
        int fromY = rowToScreen(player.position.y) + 8;
        int toX = colToScreen(target.x) + 8;
        int toY = rowToScreen(target.y) + 8;
        long distanceX = (toX - fromX) * 100;
        long distanceY = (toY - fromY) * 100;
        long stepX;
        if (distanceX != 0L) {
            stepX = (int) (distanceX / seconds);
        } else {
            stepX = 0L;
        }
        long stepY;
        if (distanceY != 0L) {
            stepY = (int) (distanceY / seconds);
        } else {
            stepY = 0L;
        }
        long startTime = System.currentTimeMillis();
        int startX = ballScreenX + viewOffsetX;
        int startY = ballScreenY + viewOffsetY;
        int baseHeight = ballHeight + 353 * target.distanceTo(player.position) / 100;
        for (int elapsed = 0; elapsed < seconds * 1000; elapsed = (int) (System.currentTimeMillis() - startTime)) {
            ballHeight = mathUtils.getValue(elapsed / seconds * 135 / 1000 + 135) * target.distanceTo(player.position) / 20 + baseHeight;
            ballScreenX = startX + (int) (stepX * elapsed / 100000L) - viewOffsetX;
            ballScreenY = startY + (int) (stepY * elapsed / 100000L) - viewOffsetY;
            smoothScroll();
            player.kicking = true;
            renderFrame(FLAG_SKIP_PANEL | FLAG_NO_MENU);
            player.kicking = false;
            drawBallInFlight();
            waitFrame();
        }
    }

    /**
     * Goal cells are columns 6 to 8 on the row the opponents defend: row 21 when they are side 1,
     * otherwise row 0. True when any of the three lies within range.
     */
    boolean canReachGoal(Player player, int range) {
        Position goal = new Position(7, 0);
        if (getOtherTeam(player.label).side == 1) {
            goal.y = 21;
        }
        if (player.position.distanceTo(goal) <= range) {
            return true;
        }
        goal.x = 6;
        if (player.position.distanceTo(goal) <= range) {
            return true;
        }
        goal.x = 8;
        if (player.position.distanceTo(goal) <= range) {
            return true;
        }
        return false;
    }

    /**
     * Marks in reachableMap whichever of the three goal cells lie within range; prepareActionMaps
     * and arrangeFreeKick use them as the only shot targets.
     */
    void markGoalCells(Player player, int range) {
        Position goal = new Position(7, 0);
        if (getOtherTeam(player.label).side == 1) {
            goal.y = 21;
        }
        if (player.position.distanceTo(goal) <= range) {
            reachableMap[goal.x][goal.y] = true;
        }
        goal.x = 6;
        if (player.position.distanceTo(goal) <= range) {
            reachableMap[goal.x][goal.y] = true;
        }
        goal.x = 8;
        if (player.position.distanceTo(goal) <= range) {
            reachableMap[goal.x][goal.y] = true;
        }
    }

    /**
     * Calls prepareSetPiece on both teams before a penalty taker is placed.
     */
    void resetTeamsForPenalty() {
        homeTeam.prepareSetPiece();
        awayTeam.prepareSetPiece();
    }

    /**
     * For a penalty, moves every player of the team except taker and keeper out of the box in its
     * own column: from rows 0-3 to the first free of rows 4 to 6, from rows 18-21 to the first
     * free of rows 17 to 15. A cell held by taker or keeper counts as free, since both are moved
     * afterwards. With all three taken the player stays.
     */
    void clearPenaltyArea(int side, Team team, Player taker, Player keeper) {
        Position cell = new Position();
        for (int index = 0; index < team.playerCount; index++) {
            int moved = 0;
            if (team.players[index] != taker && team.players[index] != keeper) {
                Position pos = team.players[index].position;
                if (side == 0 && pos.y < 4) {
                    for (int offset = 0; offset < 3 && moved == 0; offset++) {
                        cell.set(pos.x, offset + 4);
                        Player occupant = getPlayerByIndex(findPlayerIndex(cell));
                        if (occupant == null || occupant == taker || occupant == keeper) {
                            pos.copyFrom(cell);
                            moved = 1;
                        }
                    }
                }
                if (side == 1 && pos.y > 17) {
                    for (int offset = 0; offset < 3 && moved == 0; offset++) {
                        cell.set(pos.x, 17 - offset);
                        Player occupant = getPlayerByIndex(findPlayerIndex(cell));
                        if (occupant == null || occupant == taker || occupant == keeper) {
                            pos.copyFrom(cell);
                            moved = 1;
                        }
                    }
                }
            }
        }
    }

    void clearPenaltyAreas(int side, Player taker, Player keeper) {
        clearPenaltyArea(side, homeTeam, taker, keeper);
        clearPenaltyArea(side, awayTeam, taker, keeper);
    }

    /**
     * Clears the restart circle: players closer than radius to center move to the nearest free
     * cell farther than radius from it. Goalkeepers, unless taking the kick, are put back on (7,
     * 1) or (7, 20) by side wherever they stand.
     */
    void pushBackPlayers(Position center, int radius, Player kicker, Team team) {
        Position original = new Position();
        for (int index = 0; index < team.playerCount; index++) {
            if (team.players[index] != kicker) {
                int role = team.players[index].role;
                if (role != 1) {
                    Position pos = team.players[index].position;
                    original.copyFrom(pos);
                    if (pos.distanceTo(center) < radius) {
                        pos.copyFrom(findFreeCell(original.x, original.y, center, radius));
                    }
                } else if (team.side == 0) {
                    team.players[index].position.set(7, 1);
                } else {
                    team.players[index].position.set(7, 20);
                }
            }
        }
    }

    void pushBackAll(Position center, int radius, Player kicker) {
        pushBackPlayers(center, radius, kicker, homeTeam);
        pushBackPlayers(center, radius, kicker, awayTeam);
    }

    /**
     * Guarantees the taker a teammate within marginDistance. If none is, the nearest teammate
     * moves toward the taker: dummyPlayer stands on its cell with moveRange equal to the distance
     * minus marginDistance, and nearestReachableCell picks the free cell closest to the taker that
     * dummyPlayer can reach, breaking ties toward the teammate's slot. At distance 7 and margin 2
     * that allows a 5-cell move.
     */
    void ensureTeammateNearby(Team team, Player kicker) {
        Player nearest = null;
        for (int index = 0; index < team.playerCount; index++) {
            Player other = team.players[index];
            if (other != kicker && kicker.position.distanceTo(other.position) <= marginDistance) {
                return;
            }
        }
        int nearestDistance = 1000;
        for (int index = 0; index < team.playerCount; index++) {
            Player other = team.players[index];
            if (other != kicker) {
                int distance = kicker.position.distanceTo(other.position);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = other;
                }
            }
        }
        dummyPlayer.moveRange = kicker.position.distanceTo(nearest.position) - marginDistance;
        dummyPlayer.position.copyFrom(nearest.position);
        nearest.position.copyFrom(nearestReachableCell(kicker.position, dummyPlayer, team.getPositionOf(nearest)));
    }

    /**
     * Builds the defensive wall for a free kick. The goal cells within the taker's getSpeed are
     * marked and traceLine fills attackMap with the lines to each. Every free cell exactly
     * marginDistance from the taker on such a line then gets the defender nearest the far goal row
     * (mirror). The keeper ends on its goal cell, shifted one column toward the taker and kept on
     * row 1 or 20.
     */
    void arrangeFreeKick(Player kicker) {
        Team team = getOtherTeam(kicker.label);
        Position cell = new Position();
        Position mirror = new Position();
        Position goal = new Position();
        clearMaps(CLEAR_ATTACK_MAP);
        clearMaps(CLEAR_REACH_MAP);
        markGoalCells(kicker, kicker.getSpeed());
        goal.x = 7;
        if (kicker.position.x < 7) {
            goal.x--;
        }
        if (kicker.position.x > 7) {
            goal.x++;
        }
        if (team.side == 1) {
            goal.y = 21;
        } else {
            goal.y = 0;
        }
        Player keeper = team.getGoalkeeper();
        // The keeper is parked far off the board so findPlayerIndex does not see it while the wall
        // cells are chosen.
        keeper.position.set(-100, -100);
        cell.x = 0;
        while (cell.x < 15) {
            cell.y = 0;
            if (reachableMap[cell.x][cell.y]) {
                traceLine(kicker, cell, ACTION_SHOT, 0);
            }
            cell.y = 21;
            if (reachableMap[cell.x][cell.y]) {
                traceLine(kicker, cell, ACTION_SHOT, 0);
            }
            cell.x++;
        }
        mirror.copyFrom(goal);
        if (mirror.y == 0) {
            mirror.y = 21;
        } else if (mirror.y == 21) {
            mirror.y = 0;
        }
        cell.x = 1;
        while (cell.x < 14) {
            cell.y = 1;
            while (cell.y < 21) {
                // nearestTo(mirror) is asked again for each wall cell, so a defender placed on an
                // earlier cell can be moved again.
                if (cell.distanceTo(kicker.position) == marginDistance && findPlayerIndex(cell) == -1 && attackMap[cell.x][cell.y] != 0) {
                    team.nearestTo(mirror).position.copyFrom(cell);
                }
                cell.y++;
            }
            cell.x++;
        }
        clearMaps(CLEAR_ATTACK_MAP);
        clearMaps(CLEAR_REACH_MAP);
        // Back on the goal row, then pulled onto row 1 or 20 so the keeper stands inside the
        // field.
        keeper.position.copyFrom(goal);
        if (keeper.position.y < 1) {
            keeper.position.y = 1;
        }
        if (keeper.position.y > 20) {
            keeper.position.y = 20;
        }
    }

    /**
     * Puts player 10 of the defending team beside a corner taker: the taker's row kept within 1 to
     * 20, column 3 on the left half or 11 on the right.
     */
    void placeCornerDefender(Player player) {
        Position pos = new Position(player.position);
        Team team = getOtherTeam(player.label);
        if (pos.y < 1) {
            pos.y = 1;
        }
        if (pos.y > 20) {
            pos.y = 20;
        }
        if (pos.x < 7) {
            pos.x = 3;
        }
        if (pos.x > 7) {
            pos.x = 11;
        }
        team.players[10].position.copyFrom(pos);
    }

    /** Sets up a restart (penalty, free kick, throw-in, goal kick, corner) after the ball stops at the cell. */
    void restartPlay(Position cell, String teamName, boolean foul, boolean afterGoal) throws AbortException {
        // teamName is the side that caused the restart, by last touch or by foul, and opponents
        // take it. restart holds 0 for none, 1 throw-in, 2 goal kick, 3 corner, 4 free kick, 5
        // penalty; facing uses the 1 up, 2 right, 3 down, 4 left numbering of relativeDirection.
        Team team = getTeamByName(teamName);
        Team opponents = getOtherTeam(teamName);
        int facing = 1;
        Player taker = null;
        Position spot = new Position();
        int restart = 0;
        // A foul counts only off the outer ring: inside the box teamName defends it is a penalty,
        // elsewhere a free kick from the cell taken by the opponent nearest it.
        if (foul && cell.x > 0 && cell.x < 14 && cell.y > 0 && cell.y < 21) {
            if (isInPenaltyArea(cell, teamName)) {
                showMessage(textResources.getString(33), 2000);
                restart = 5;
                Player keeper = team.getGoalkeeper();
                taker = opponents.getPenaltyTaker();
                // The spot is (7, 3) or (7, 18) by the half of the foul, with the keeper on its
                // goal row facing the taker.
                if (cell.y < 11) {
                    clearPenaltyAreas(0, taker, keeper);
                    spot.set(7, 3);
                    facing = 1;
                    keeper.position.set(7, 1);
                    keeper.direction = Player.DIR_DOWN;
                } else {
                    clearPenaltyAreas(1, taker, keeper);
                    spot.set(7, 18);
                    facing = 3;
                    keeper.position.set(7, 20);
                    keeper.direction = Player.DIR_UP;
                }
            } else {
                showMessage(textResources.getString(34), 800);
                restart = 4;
                spot.copyFrom(cell);
                taker = opponents.nearestTo(spot);
                taker.position.copyFrom(spot);
            }
        }
        // The border tests run after the foul test and later ones win: a board corner such as (0,
        // 0) is first a throw-in, then turned into a goal kick or corner by the row test.
        if (cell.x == 0) {
            showMessage(textResources.getString(35), 1200);
            restart = 1;
            facing = 2;
        }
        if (cell.x == 14) {
            showMessage(textResources.getString(35), 1200);
            restart = 1;
            facing = 4;
        }
        // Over row 0: if the opponents defend that row it is their goal kick from (8, 1),
        // otherwise a corner from the nearer corner cell.
        if (cell.y <= 0) {
            if (opponents.side == 0) {
                showMessage(textResources.getString(36), 1200);
                spot.set(8, 1);
                restart = 2;
                facing = 3;
            } else if (cell.x > 7) {
                showMessage(textResources.getString(37), 1200);
                spot.set(14, 0);
                restart = 3;
                facing = 4;
            } else {
                showMessage(textResources.getString(37), 1200);
                spot.set(0, 0);
                restart = 3;
                facing = 2;
            }
        }
        if (cell.y >= 21) {
            if (opponents.side == 1) {
                showMessage(textResources.getString(36), 1200);
                spot.set(8, 20);
                restart = 2;
                facing = 1;
            } else if (cell.x > 7) {
                showMessage(textResources.getString(37), 1200);
                spot.set(14, 21);
                restart = 3;
                facing = 4;
            } else {
                showMessage(textResources.getString(37), 1200);
                spot.set(0, 21);
                restart = 3;
                facing = 2;
            }
        }
        // Ball still in play: nothing changes and the play continues.
        if (restart == 0) {
            return;
        }
        // Both teams reset their turn flags only when a restart happens.
        this.homeTeam.resetTurn();
        awayTeam.resetTurn();
        if (restart == 1) {
            spot.copyFrom(cell);
            taker = opponents.nearestTo(spot);
        }
        if (restart == 2) {
            taker = opponents.getGoalkeeper();
        }
        if (restart == 3) {
            taker = opponents.nearestTo(spot);
        }
        // Players of both teams are cleared from around the spot, except after a goal and for a
        // penalty; a throw-in uses a circle one cell smaller.
        if (!afterGoal && restart != 5) {
            if (restart == 1) {
                pushBackAll(spot, marginDistance - 1, taker);
            } else {
                pushBackAll(spot, marginDistance, taker);
            }
        }
        // No moves remain, so the next checkTurnEnd passes the turn on.
        movesLeft = 0;
        if (restart == 1) {
            taker.position.copyFrom(spot);
            taker.direction = facing;
        }
        if (restart == 2) {
            Player occupant = getPlayerByIndex(findPlayerIndex(spot));
            taker.position.copyFrom(spot);
            taker.direction = facing;
            // For a goal kick a player already on the spot is moved to the nearest free cell.
            if (occupant != null) {
                occupant.position = findFreeCell(spot.x, spot.y, null, 0);
            }
        }
        if (restart == 3) {
            taker.position.copyFrom(spot);
            taker.direction = facing;
        }
        if (restart == 5) {
            resetTeamsForPenalty();
            taker.position.copyFrom(spot);
            taker.direction = facing;
        }
        // Free kicks build the wall; every restart but a penalty then makes sure the taker has a
        // teammate near.
        if (restart != 5) {
            if (restart == 4) {
                arrangeFreeKick(taker);
            }
            if (restart == 3) {
                // Corners demand a teammate 2 cells farther out. marginDistance is restored at
                // once because other code reads it.
                marginDistance += 2;
                ensureTeammateNearby(opponents, taker);
                marginDistance -= 2;
                placeCornerDefender(taker);
            } else {
                ensureTeammateNearby(opponents, taker);
            }
        }
        // Restart menu: pass always, long pass except for throw-ins, only the shot for a penalty,
        // and a free kick adds the shot when a goal cell lies within the taker's speed.
        menuIndex = 0;
        menuItems[0] = textResources.getString(19);
        menuCount = 1;
        if (restart != 1 && restart != 5) {
            menuItems[1] = textResources.getString(20);
            menuCount = 2;
        }
        if (restart == 5) {
            menuItems[0] = textResources.getString(21);
            menuCount = 1;
        }
        if (restart == 4 && canReachGoal(taker, taker.speed)) {
            menuItems[2] = textResources.getString(21);
            menuCount = 3;
            arrangeFreeKick(taker);
        }
        // The taker is selected with the ball and, for a human side and anything but a penalty,
        // picks a facing. turnPending then keeps renderFrame on this menu and sends the computer
        // through cpuSetPiece.
        scrollToCell(taker.position);
        selectedIndex = findPlayerUnderCursor();
        taker.hasBall = true;
        ballLoose = false;
        setBallCell(taker.position);
        if (restart != 5 && !isCpuTeam(opponents)) {
            chooseDirection(taker);
        }
        turnPending = true;
    }

    /** Nearest empty cell to (col, row) that is farther than minDistance from avoid, if given. */
    Position findFreeCell(int col, int row, Position avoid, int minDistance) {
        // Searches rings of growing distance from the origin, up to 19, over the interior cells
        // only (columns 1 to 13, rows 1 to 20), skipping occupied cells and the ball's cell.
        // Within a ring the first hit in column-major order wins. Returns (-1, -1) when nothing
        // qualifies.
        Position origin = new Position(col, row);
        Position cell = new Position(0, 0);
        for (int distance = 0; distance < 20; distance++) {
            cell.x = 1;
            while (cell.x < 14) {
                cell.y = 1;
                while (cell.y < 21) {
                    if (origin.distanceTo(cell) == distance && getPlayerByIndex(findPlayerIndex(cell)) == null && !ballCell.isSameAs(cell)) {
                        if (avoid == null) {
                            return cell;
                        }
                        if (avoid.distanceTo(cell) > minDistance) {
                            return cell;
                        }
                    }
                    cell.y++;
                }
                cell.x++;
            }
        }
        return new Position(-1, -1);
    }

    /**
     * Moves any player standing on the outer ring to the nearest free interior cell, searching
     * from the closest interior cell on its row or column; run after each action so nobody stays
     * out of play.
     */
    void keepInsideField(Team team) {
        for (int index = 0; index < team.playerCount; index++) {
            Position pos = team.players[index].position;
            if (pos.x < 1) {
                pos.copyFrom(findFreeCell(1, pos.y, null, 0));
            }
            if (pos.x > 13) {
                pos.copyFrom(findFreeCell(13, pos.y, null, 0));
            }
            if (pos.y < 1) {
                pos.copyFrom(findFreeCell(pos.x, 1, null, 0));
            }
            if (pos.y > 20) {
                pos.copyFrom(findFreeCell(pos.x, 20, null, 0));
            }
        }
    }

    void keepAllInsideField() {
        keepInsideField(homeTeam);
        keepInsideField(awayTeam);
    }

    boolean isAnyOtherOffside(Team team, Player player) {
        Team opponents = getOtherTeam(team.name);
        for (int index = 0; index < opponents.playerCount; index++) {
            // True when any opponent other than player stands offside against this team.
            if (team.isOffside(opponents.players[index].position) && !player.name.equals(opponents.players[index].name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tests the cell and the cells one row above and below it.
     */
    boolean isOffsideNear(Position pos, Team team) {
        Position probe = new Position();
        probe.copyFrom(pos);
        if (team.isOffside(probe)) {
            return true;
        }
        probe.y--;
        if (team.isOffside(probe)) {
            return true;
        }
        probe.y++;
        probe.y++;
        if (team.isOffside(probe)) {
            return true;
        }
        return false;
    }

    /**
     * An offside call needs the target area to be offside and at least one teammate of the actor,
     * other than the actor, to stand offside too.
     */
    boolean isOffsideTarget(Position pos, Team team, Player player) {
        return isOffsideNear(pos, team) && isAnyOtherOffside(team, player);
    }

    /**
     * Fills moveMap with the cells an action may target: a pass within getPassRange, a first-time
     * pass within passing / 2, a long pass within getLongPassRange, shots only at goal cells
     * within getSpeed or passing / 2. It adds rather than sets, so moveMap must be clear before
     * the call.
     */
    void prepareActionMaps(Player player, int action) {
        if (action == ACTION_PASS) {
            markReachable(player.position, player.getPassRange());
        }
        if (action == ACTION_FIRST_TIME_PASS) {
            markReachable(player.position, player.passing / 2);
        }
        if (action == ACTION_LONG_PASS) {
            markReachable(player.position, player.getLongPassRange());
        }
        if (action == ACTION_SHOT) {
            markGoalCells(player, player.getSpeed());
        }
        if (action == ACTION_FIRST_TIME_SHOT) {
            markGoalCells(player, player.passing / 2);
        }
        // Passes and first-time shots lose the outer ring; shots and long passes keep it, since
        // goal cells lie on rows 0 and 21.
        if (action != ACTION_SHOT && action != ACTION_LONG_PASS) {
            clearBorderMarks();
        }
        reachableMap[player.position.x][player.position.y] = false;
        incrementMaps(1);
        if (action == ACTION_LONG_PASS) {
            // a long pass cannot go to the cells right next to the passer
            clearMaps(CLEAR_REACH_MAP);
            // Taking the radius-2 mask back out removes cells two or fewer away from moveMap.
            markReachable(player.position, 2);
            decrementMaps(1);
        }
    }

    /**
     * Plays a loaded sound the given number of times; a missing or failing sound only prints a
     * line, so the game goes on without it.
     */
    void playSound(int sound, int times) {
        try {
            gameCanvas.sounds[sound].setLoopCount(times);
            gameCanvas.sounds[sound].start();
        } catch (Exception e) {
            System.out.println("PlaySound Failed: " + sound);
        }
    }

    /**
     * Credits the goal, puts both teams back in kick-off places and restarts through restartPlay
     * with the scorers as the causing side, so the conceding team plays the ball from its player
     * 10's cell, with no players pushed back.
     */
    void scoreGoal(Team team) throws AbortException {
        playSound(goalSoundId, 1);
        showMessage(textResources.getString(38), 4000);
        team.score++;
        Team other = getOtherTeam(team.name);
        other.players[10].hasBall = true;
        homeTeam.placeForKickoff();
        awayTeam.placeForKickoff();
        ballLoose = false;
        restartPlay(other.players[10].position, team.name, true, true);
    }

    /**
     * Plays out an action whose chance has been computed; it succeeds when chance is above roll. A
     * pass to an offside target ends in a foul restart before any animation and returns false.
     * Otherwise the flight is animated, marks are cleared and the ball is placed on result, unless
     * a long pass was cut out (actionFailed). Returns true when play goes on normally.
     */
    boolean resolveAction(int chance, int roll, int action, Player actor, Player target, Position result) throws AbortException {
        if (chance > roll) {
            clearMaps(CLEAR_MOVE_MAP);
            Team opponents = getOtherTeam(actor.label);
            // Passing to a man offside hands the opponents a foul
            // restart. No animation is played.
            if ((action == ACTION_PASS || action == ACTION_FIRST_TIME_PASS || action == ACTION_LONG_PASS) && isOffsideTarget(target.position, opponents, actor)) {
                showMessage(textResources.getString(39), 1500);
                clearMaps(CLEAR_ALL_MAPS);
                restartPlay(target.position, actor.label, true, false);
                return false;
            }
            if (action == ACTION_PASS) {
                animatePass(actor, target.position);
            }
            if (action == ACTION_LONG_PASS) {
                actionFailed = !animateLongPass(actor, target.position);
            }
            if (action == ACTION_FIRST_TIME_PASS) {
                animateVolleyPass(actor, target.position);
            }
            if (action == ACTION_SHOT) {
                animateShot(actor, target.position);
            }
            if (action == ACTION_FIRST_TIME_SHOT) {
                animateVolleyShot(actor, target.position);
            }
            clearAndReset();
            if (!actionFailed) {
                setBallCell(target.position);
            }
            result.copyFrom(target.position);
        } else {
            if (action == ACTION_PASS) {
                showMessage(textResources.getString(40), 1200);
            }
            if (action == ACTION_LONG_PASS) {
                showMessage(textResources.getString(41), 1200);
            }
            if (action != ACTION_SHOT && action != ACTION_FIRST_TIME_SHOT) {
                result.copyFrom(scatterTarget(roll - chance, actor.position, target.position));
            } else {
                result.copyFrom(missedShotTarget(target.position));
            }
            clearAllTeamMarks();
            traceLine(actor, result, action, FLAG_KEEP_BLOCKED_CELL);
            clearMaps(CLEAR_ALL_MAPS);
            clearMaps(CLEAR_MOVE_MAP);
            Team opponents = getOtherTeam(actor.label);
            // On a miss the offside test is on the landing cell alone.
            if ((action == ACTION_PASS || action == ACTION_FIRST_TIME_PASS || action == ACTION_LONG_PASS) && opponents.isOffside(result)) {
                showMessage(textResources.getString(39), 1500);
                clearMaps(CLEAR_ALL_MAPS);
                restartPlay(result, actor.label, true, false);
                return false;
            }
            if (action == ACTION_PASS) {
                animatePass(actor, result);
            }
            if (action == ACTION_LONG_PASS) {
                actionFailed = !animateLongPass(actor, result);
            }
            if (action == ACTION_FIRST_TIME_PASS) {
                animateVolleyPass(actor, result);
            }
            if (action == ACTION_SHOT) {
                animateShot(actor, result);
            }
            if (action == ACTION_FIRST_TIME_SHOT) {
                animateVolleyShot(actor, result);
            }
            clearAndReset();
            if (!actionFailed) {
                setBallCell(result);
            }
        }
        return true;
    }

    /**
     * First-time actions spend no move and leave the player free; everything else spends one and
     * makes the actor active. A shot ending on a goal cell scores; any other landing goes through
     * restartPlay, which does nothing for a ball still in play. With actionFailed set the landing
     * is skipped, since the first-time action that cut the pass out has already been settled.
     */
    void finishAction(Player actor, Position result, int action) throws AbortException {
        if (action != ACTION_FIRST_TIME_SHOT && action != ACTION_FIRST_TIME_PASS) {
            movesLeft--;
            actor.active = true;
        }
        if (action != ACTION_SHOT && action != ACTION_FIRST_TIME_SHOT) {
            if (!actionFailed) {
                restartPlay(result, actor.label, false, false);
            }
        } else {
            Team scoringTeam = getGoalTeam(result);
            if (scoringTeam != null) {
                scoreGoal(scoringTeam);
            } else if (!actionFailed) {
                restartPlay(result, actor.label, false, false);
            }
        }
    }

    /**
     * Interactive aiming for a pass, long pass or shot by the selected player. moveMap shows the
     * allowed cells, and each frame the line to the cursor is traced into attackMap so the popup
     * can show its chance. Fire is accepted only on a cell the trace reached, so no blocker stands
     * earlier on the line. The chance is rolled against randomPercent and resolveAction plays it
     * out. Back cancels and returns false with nothing spent.
     */
    boolean runAction(int action) throws AbortException {
        Player actor = getPlayerByIndex(selectedIndex);
        Position result = new Position();
        int done = 0;
        int confirmed = 1;
        actionFailed = false;
        prepareActionMaps(actor, action);
        actor.hidden = true;
        while (done == 0) {
            clearMaps(CLEAR_ATTACK_MAP);
            // Opponents next to the actor are marked again each frame because clearAllTeamMarks at
            // the end of the loop wipes them; during a pending restart none are marked.
            if (!turnPending) {
                markDefenders(actor.position, actor.label);
            }
            if (moveMap[cursor.x][cursor.y] > 0) {
                traceLine(actor, cursor, action, 0);
            }
            smoothScroll();
            if (!isScrolling) {
                updateCursor(0);
            }
            renderFrame(FLAG_NO_MENU | action);
            if (action == ACTION_FIRST_TIME_PASS || action == ACTION_FIRST_TIME_SHOT) {
                drawBallInFlight();
            }
            waitFrame();
            // The target is the player under the cursor, or dummyPlayer, whose position
            // drawActionPopup has just moved onto the cursor cell.
            if (isKeyPressed(KEY_FIRE_CODE) && attackMap[cursor.x][cursor.y] > 0) {
                Player target = getPlayerByIndex(findPlayerUnderCursor());
                if (target == null) {
                    target = dummyPlayer;
                }
                actor.hidden = false;
                if (!turnPending) {
                    markDefenders(actor.position, actor.label);
                }
                turnPending = false;
                int chance = evaluateAction(actor, target, action);
                int roll = randomPercent();
                // The actor loses the ball before the flight so setBallCell can hand it to whoever
                // stands on the landing cell.
                actor.hasBall = false;
                if (!resolveAction(chance, roll, action, actor, target, result)) {
                    return false;
                }
                done = 1;
                confirmed = 1;
                // Players pushed onto the outer ring by the action are brought back inside.
                keepAllInsideField();
                if (!turnPending) {
                    scrollToCell(target.position);
                    selectedIndex = -1;
                }
            }
            if (isKeyPressed(KEY_BACK_CODE)) {
                scrollToCell(actor.position);
                done = 1;
                confirmed = 0;
            }
            clearAllTeamMarks();
        }
        clearAndReset();
        menuIndex = 0;
        actor.hidden = false;
        if (confirmed == 0) {
            return false;
        }
        finishAction(actor, result, action);
        return true;
    }

    /**
     * Flags a teammate of the tackler on the cell as targeted; each adds 40 to the tackle chance.
     */
    void markTeammate(int col, int row, String team) {
        Player player;
        if ((player = getPlayerByIndex(findPlayerAt(col, row))) != null && player.label.equals(team)) {
            player.targeted = true;
        }
    }

    /**
     * Checks the four cells sharing an edge with pos.
     */
    void markTeammates(Position pos, String team) {
        markTeammate(pos.x - 1, pos.y, team);
        markTeammate(pos.x + 1, pos.y, team);
        markTeammate(pos.x, pos.y - 1, team);
        markTeammate(pos.x, pos.y + 1, team);
    }

    /**
     * Draws a panel with the message once, then busy-waits up to duration ms; fire or back ends it
     * early. waitFrame is not called while waiting, so pausing has no effect during a message. A
     * duration of 0 shows the panel and returns at once, leaving it until the next frame is drawn.
     */
    void showMessageAt(String message, int x, int y, int duration) throws AbortException {
        int done = 0;
        resetClip();
        drawPanel(x - 60, y - 12, 120, 24);
        gameCanvas.drawCenteredText(1, x, y - 6, message);
        waitFrame();
        long startTime = System.currentTimeMillis();
        while (done == 0 && System.currentTimeMillis() - startTime < duration) {
            if (isKeyPressed(KEY_FIRE_CODE)) {
                done = 1;
            }
            if (isKeyPressed(KEY_BACK_CODE)) {
                done = 1;
            }
        }
    }

    /**
     * Centres the message panel on the screen.
     */
    void showMessage(String message, int duration) throws AbortException {
        showMessageAt(message, gameCanvas.width / 2, gameCanvas.height / 2, duration);
    }

    /**
     * Draws an 80 by 21 bar with bevel lines in three panel shades; the red fill is percent * 72 /
     * 100 px wide, 28 px at 40 percent. The frame is then shown, so progress stays visible during
     * long computer turns.
     */
    void drawProgressBar(int x, int y, int percent) throws AbortException {
        resetClip();
        drawPanel(x, y, 80, 21);
        x += 2;
        y += 5;
        gameCanvas.graphics.setColor(238, 170, 0);
        gameCanvas.graphics.fillRect(x + 2, y, 72, 1);
        gameCanvas.graphics.fillRect(x + 1, y + 1, 74, 1);
        gameCanvas.graphics.fillRect(x, y + 2, 76, 2);
        gameCanvas.graphics.setColor(255, 204, 51);
        gameCanvas.graphics.fillRect(x + 2, y + 2, 72, 1);
        gameCanvas.graphics.fillRect(x + 1, y + 3, 74, 1);
        gameCanvas.graphics.setColor(255, 238, 153);
        gameCanvas.graphics.fillRect(x, y + 7, 76, 2);
        gameCanvas.graphics.fillRect(x + 1, y + 9, 74, 1);
        gameCanvas.graphics.fillRect(x + 2, y + 10, 72, 1);
        gameCanvas.graphics.setColor(255, 204, 51);
        gameCanvas.graphics.fillRect(x + 1, y + 7, 74, 1);
        gameCanvas.graphics.fillRect(x + 2, y + 8, 72, 1);
        gameCanvas.fillColorRect(x + 2, y + 2, percent * 72 / 100, 6, 121, 0, 0);
        waitFrame();
    }

    /**
     * Centres the bar on the screen.
     */
    void drawProgress(int percent) throws AbortException {
        drawProgressBar(gameCanvas.width / 2 - 40, gameCanvas.height / 2 - 10, percent);
    }

    /**
     * Percent chance that a failed tackle on this carrier is ruled a foul, as resolveTackle and
     * cpuTryTackle use it: power * 8 in the carrier's own half, speed * 10 in the other.
     */
    int recoveryChance(Player player) {
        if (isInOwnHalf(player)) {
            return player.power * 8;
        }
        return player.speed * 10;
    }

    /** Returns 1 when the ball is won, 2 when the tackle fails, 3 when it is a foul. */
    int resolveTackle(Player tackler, Player carrier) throws AbortException {
        // The tackle wins the ball when its evaluateAction chance beats a roll; the ball flags are
        // swapped directly without setBallCell.
        if (evaluateAction(tackler, carrier, ACTION_TACKLE) > randomPercent()) {
            showMessage(textResources.getString(42), 1200);
            tackler.hasBall = true;
            carrier.hasBall = false;
            return 1;
        }
        // A failed tackle may still be a foul: restartPlay then gives the carrier's team a free
        // kick or penalty at its cell. Otherwise the tackler is spent and the selection dropped.
        showMessage(textResources.getString(43), 1200);
        if (recoveryChance(carrier) > randomPercent()) {
            showMessage(textResources.getString(44), 1500);
            restartPlay(carrier.position, tackler.label, true, false);
            return 3;
        }
        selectedIndex = -1;
        tackler.active = true;
        return 2;
    }

    /**
     * Interactive tackle by the selected player on the adjacent opponent who holds the ball, the
     * last one scanned if several qualify. Fire with the cursor on the carrier resolves it with
     * the chance the popup shows; back cancels. countsMove decides whether a resolved tackle
     * spends one of movesLeft.
     */
    void runTackle(boolean countsMove) throws AbortException {
        Player tackler = getPlayerByIndex(selectedIndex);
        Player carrier = null;
        Team opponents = getOtherTeam(tackler.label);
        int done = 0;
        for (int index = 0; index < opponents.playerCount; index++) {
            if (tackler.position.distanceTo(opponents.players[index].position) == 1 && opponents.players[index].hasBall) {
                carrier = opponents.players[index];
            }
        }
        if (carrier == null) {
            return;
        }
        // Only the carrier's cell is added to moveMap, so fire is accepted only with the cursor
        // there.
        reachableMap[carrier.position.x][carrier.position.y] = true;
        incrementMaps(1);
        tackler.hidden = true;
        while (done == 0) {
            // Teammates beside the carrier are flagged as support each frame; the tackler is
            // beside the carrier too and is unflagged so it does not count itself.
            markTeammates(carrier.position, tackler.label);
            tackler.targeted = false;
            smoothScroll();
            if (!isScrolling) {
                updateCursor(0);
            }
            renderFrame(FLAG_TACKLE_POPUP | FLAG_NO_MENU);
            waitFrame();
            if (isKeyPressed(KEY_FIRE_CODE) && moveMap[cursor.x][cursor.y] > 0) {
                tackler.hidden = false;
                resolveTackle(tackler, carrier);
                done = 1;
                if (countsMove) {
                    movesLeft--;
                }
            }
            if (isKeyPressed(KEY_BACK_CODE)) {
                selectedIndex = -1;
                done = 1;
            }
            clearAllTeamMarks();
        }
        if (!turnPending) {
            scrollToCell(tackler.position);
        }
        clearMaps(CLEAR_ALL_MAPS);
        tackler.hidden = false;
        menuIndex = 0;
    }

    /**
     * On fire, selects the player under the cursor if it belongs to currentTeam and has not acted
     * this turn; otherwise the selection stays or becomes -1.
     */
    void selectPlayerUnderCursor() {
        if (isKeyPressed(KEY_FIRE_CODE)) {
            selectedIndex = findPlayerUnderCursor();
            Player player;
            if ((player = getPlayerByIndex(selectedIndex)) != null) {
                if (player.label != currentTeam.name) {
                    selectedIndex = -1;
                }
                if (player.active) {
                    selectedIndex = -1;
                }
            }
        }
    }

    void moveCursor() {
        updateCursor(0);
    }

    /**
     * Keeps the view inside the board: offsets run from 0 down to minus the cells beyond the
     * screen times 16. A 176 by 208 screen shows 11 by 13 cells, so viewOffsetX stays within
     * -64..0 and viewOffsetY within -144..0.
     */
    void clampView() {
        int minCol = -(15 - gameCanvas.width / 16);
        int minRow = -(22 - gameCanvas.height / 16);
        if (viewOffsetX > 0) {
            viewOffsetX = 0;
        }
        if (viewOffsetY > 0) {
            viewOffsetY = 0;
        }
        if (viewOffsetX < minCol * 16) {
            viewOffsetX = minCol * 16;
        }
        if (viewOffsetY < minRow * 16) {
            viewOffsetY = minRow * 16;
        }
    }

    /**
     * Moves the cursor one cell per arrow press inside the board, and shifts the view by 16 px
     * when the cursor passes the inner third of the screen. With FLAG_RESTRICT_CURSOR in mode, a
     * step onto a cell outside moveMap ends the call before the scroll setup below.
     */
    void updateCursor(int mode) {
        this.targetOffsetX = viewOffsetX;
        this.targetOffsetY = viewOffsetY;
        // Scroll edges in screen cells: with 11 columns the view moves when the cursor goes left
        // of screen column 3 or right of column 7.
        int leftEdge = gameCanvas.width / 16 / 3;
        int rightEdge = gameCanvas.width / 16 * 2 / 3;
        int topEdge = gameCanvas.height / 16 / 3;
        int bottomEdge = (gameCanvas.height / 16 * 2 + 1) / 3;
        if (isKeyPressed(KEY_LEFT_CODE) && cursor.x > 0) {
            if ((mode & FLAG_RESTRICT_CURSOR) != 0 && moveMap[cursor.x - 1][cursor.y] == 0) {
                return;
            }
            cursor.x--;
            if (cursor.x + viewOffsetX / 16 < leftEdge) {
                viewOffsetX += 16;
            }
            clampView();
        }
        if (isKeyPressed(KEY_RIGHT_CODE) && cursor.x < 14) {
            if ((mode & FLAG_RESTRICT_CURSOR) != 0 && moveMap[cursor.x + 1][cursor.y] == 0) {
                return;
            }
            cursor.x++;
            if (cursor.x + viewOffsetX / 16 > rightEdge) {
                viewOffsetX -= 16;
            }
            clampView();
        }
        if (isKeyPressed(KEY_UP_CODE) && cursor.y > 0) {
            if ((mode & FLAG_RESTRICT_CURSOR) != 0 && moveMap[cursor.x][cursor.y - 1] == 0) {
                return;
            }
            cursor.y--;
            if (cursor.y + viewOffsetY / 16 < topEdge) {
                viewOffsetY += 16;
            }
            clampView();
        }
        if (isKeyPressed(KEY_DOWN_CODE) && cursor.y < 21) {
            if ((mode & FLAG_RESTRICT_CURSOR) != 0 && moveMap[cursor.x][cursor.y + 1] == 0) {
                return;
            }
            cursor.y++;
            if (cursor.y + viewOffsetY / 16 > bottomEdge) {
                viewOffsetY -= 16;
            }
            clampView();
        }
        // keep the old offset and let smoothScroll glide to the new one
        if (this.targetOffsetX != viewOffsetX || this.targetOffsetY != viewOffsetY) {
            isScrolling = true;
            int previousX = this.targetOffsetX;
            this.targetOffsetX = viewOffsetX;
            viewOffsetX = previousX;
            int previousY = this.targetOffsetY;
            this.targetOffsetY = viewOffsetY;
            viewOffsetY = previousY;
        }
    }

    /**
     * Team list navigation. During the second pick, stepping onto homeTeam's entry skips it, and
     * stepping down past the last unlocked team wraps to 0. Before the first pick homeTeam is null
     * and the list simply wraps.
     */
    void navigateTeamMenu() {
        if (isKeyPressed(KEY_DOWN_CODE)) {
            if (menuIndex + 1 < menuCount) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
            if (homeTeam != null) {
                if (menuIndex == 0 && homeTeam.name == "Lions") {
                    menuIndex++;
                }
                if (menuIndex == 1 && homeTeam.name == "Snakes") {
                    menuIndex++;
                }
                if (menuIndex == 2 && homeTeam.name == "Wolves") {
                    if (isDevilsUnlocked()) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                }
                if (menuIndex == 3 && homeTeam.name == "Devils") {
                    if (isAngelsUnlocked()) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }
                }
                if (menuIndex == 4 && homeTeam.name == "Angels") {
                    menuIndex = 0;
                }
            }
        }
        if (isKeyPressed(KEY_UP_CODE)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = menuCount - 1;
            }
            if (homeTeam != null) {
                if (menuIndex == 0 && homeTeam.name == "Lions") {
                    menuIndex = menuCount - 1;
                }
                if (menuIndex == 1 && homeTeam.name == "Snakes") {
                    menuIndex--;
                }
                if (menuIndex == 2 && homeTeam.name == "Wolves") {
                    menuIndex--;
                }
                if (menuIndex == 3 && homeTeam.name == "Devils") {
                    menuIndex--;
                }
                if (menuIndex == 4 && homeTeam.name == "Angels") {
                    menuIndex--;
                }
            }
        }
    }

    /**
     * Moves menuIndex with up and down, wrapping at both ends of menuCount.
     */
    void navigateMenu() {
        if (isKeyPressed(KEY_DOWN_CODE)) {
            if (menuIndex + 1 < menuCount) {
                menuIndex++;
            } else {
                menuIndex = 0;
            }
        }
        if (isKeyPressed(KEY_UP_CODE)) {
            if (menuIndex > 0) {
                menuIndex--;
            } else {
                menuIndex = menuCount - 1;
            }
        }
    }

    /**
     * Runs the highlighted entry of the selected player's menu: move, pass, long pass, shot or
     * tackle, each recognised by its label. Back drops the selection except during a pending
     * restart. handled stops a second entry from running in the same press after the first one has
     * rewritten menuItems.
     */
    public void handleActionMenu() throws AbortException {
        int handled = 0;
        navigateMenu();
        if (isKeyPressed(KEY_BACK_CODE) && !turnPending) {
            selectedIndex = -1;
            menuCount = 0;
            menuIndex = 0;
        }
        if (isKeyPressed(KEY_FIRE_CODE)) {
            if (menuItems[menuIndex].equals(textResources.getString(18)) && handled == 0) {
                handleMoveTurn();
                handled = 1;
            }
            if (menuItems[menuIndex].equals(textResources.getString(19)) && handled == 0) {
                runAction(ACTION_PASS);
                handled = 1;
            }
            if (menuItems[menuIndex].equals(textResources.getString(20)) && handled == 0) {
                runAction(ACTION_LONG_PASS);
                handled = 1;
            }
            if (menuItems[menuIndex].equals(textResources.getString(21)) && handled == 0) {
                runAction(ACTION_SHOT);
                handled = 1;
            }
            if (menuItems[menuIndex].equals(textResources.getString(22)) && handled == 0) {
                runTackle(false);
                handled = 1;
            }
        }
    }

    /**
     * With a player selected the menu takes the keys; if that leaves nothing selected, the same
     * frame tries to select under the cursor, and when still nothing is selected the arrows move
     * the cursor.
     */
    public void handleHumanInput() throws AbortException {
        if (selectedIndex >= 0) {
            handleActionMenu();
        }
        if (selectedIndex < 0) {
            selectPlayerUnderCursor();
            if (selectedIndex < 0) {
                moveCursor();
            }
        }
    }

    /**
     * Moves the view 8 px per call toward its target, so a 16 px step from updateCursor takes two
     * frames. isScrolling clears once both axes match, and the main loop takes no human input
     * until then.
     */
    void smoothScroll() {
        int step = 8;
        if (!isScrolling) {
            return;
        }
        if (viewOffsetX < targetOffsetX) {
            viewOffsetX += step;
        }
        if (viewOffsetX > targetOffsetX) {
            viewOffsetX -= step;
        }
        if (viewOffsetY < targetOffsetY) {
            viewOffsetY += step;
        }
        if (viewOffsetY > targetOffsetY) {
            viewOffsetY -= step;
        }
        if (targetOffsetX == viewOffsetX && targetOffsetY == viewOffsetY) {
            isScrolling = false;
        }
    }

    /**
     * Ends a turn when movesLeft is spent or force is set: movesLeft is refilled, the finished
     * team's turn flags are reset and the other side is announced. A round ends each time play
     * passes back to homeTeam; at roundsLeft 0 AbortException ends the match and startGame shows
     * the result.
     */
    void checkTurnEnd(boolean force) throws AbortException {
        if (movesLeft <= 0 || force) {
            movesLeft = turnLength;
            currentTeam.resetTurn();
            if (currentTeam == homeTeam) {
                currentTeam = awayTeam;
                showMessage(awayTeam.name, 1200);
            } else {
                currentTeam = homeTeam;
                showMessage(homeTeam.name, 1200);
                roundsLeft--;
                // With extraMenuEnabled, once more than ten rounds have been played, a message is
                // shown, the VservManager end screen is started and the method returns.
                if (extraMenuEnabled && maxRounds - roundsLeft > 10) {
                    showMessage(textResources.getString(45), 3000);
                    configHashTable = new Hashtable();
                    configHashTable.put("appId", "YOUR_APP_ID");
                    configHashTable.put("cancelLabel", "Quit");
                    configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
                    configHashTable.put("fetchDataMessage", "Loading");
                    configHashTable.put("adTitle", "Special Offer");
                    configHashTable.put("viewMandatory", "true");
                    configHashTable.put("skipLabel", "Cancel");
                    new VservManager(this, configHashTable).showAtEnd();
                    return;
                }
                if (roundsLeft == 0) {
                    throw new AbortException();
                }
            }
        }
    }

    /**
     * Scores the board as if holder had the ball: the flag is moved from the current carrier to
     * holder for the evaluation and moved back. 1000 - evaluateDanger is the carrier's weighted
     * shot and pass score, so a higher value is better for the attacking side.
     */
    int evaluateWithBall(Player holder) {
        Player carrier = getBallCarrier();
        if (holder != carrier) {
            carrier.hasBall = false;
            holder.hasBall = true;
        }
        int danger = evaluateDanger();
        if (holder != carrier) {
            carrier.hasBall = true;
            holder.hasBall = false;
        }
        return 1000 - danger;
    }

    /**
     * Looks for an empty cell that the receiver can run to and the carrier can pass to: exactly
     * the ring distance from the carrier, within the receiver's getReach, with a traced pass
     * chance above 30. Cost falls as the chance rises: 5 - chance / 20 adds 1 to progressOf at 90
     * percent and 4 at 35 percent. The scan starts at getPassRange and returns as soon as a ring's
     * best cost is nonzero; (0, 0) means nothing was found.
     */
    Position findPassCellFor(Player receiver) {
        Player carrier = getBallCarrier();
        Position best = bestPassCell;
        Position probe = this.passProbeCell;
        Team team = getTeamByName(carrier.label);
        best.set(0, 0);
        probe.set(0, 0);
        prepareActionMaps(carrier, ACTION_PASS);
        for (int range = carrier.getPassRange(); range > 0; range--) {
            int bestCost = 10000;
            for (int col = 1; col < 14; col++) {
                for (int row = 1; row < 21; row++) {
                    probe.set(col, row);
                    if (probe.distanceTo(carrier.position) == range && findPlayerIndex(probe) == -1 && probe.distanceTo(receiver.position) <= receiver.getReach()) {
                        int chance = evaluateTargetCell(probe.x, probe.y, ACTION_PASS);
                        int cost;
                        if (chance > 30) {
                            cost = team.progressOf(receiver) + (5 - chance / 20);
                        } else {
                            cost = 10001;
                        }
                        if (cost < bestCost) {
                            bestCost = cost;
                            best.copyFrom(probe);
                        }
                    }
                }
            }
            if (bestCost != 0) {
                clearMaps(CLEAR_ALL_MAPS);
                return best;
            }
        }
        clearMaps(CLEAR_ALL_MAPS);
        return best;
    }

    /**
     * Computer attack step for one kind of action; returns true when a shot or pass was played.
     * Shots scan every goal cell in moveMap for the best traced chance. Passes score each teammate
     * in range by the board value with him on the ball, twice the chance and five times his
     * progressOf, keeping only passes that reach minChance, are not offside and improve on the
     * carrier's own value, unless minChance is 0.
     */
    boolean cpuTryAction(int minChance, int action, boolean strict) throws AbortException {
        int bestChance = 0;
        int bestScore = 0;
        Team team = this.currentTeam;
        Team opponents = getOtherTeam(team.name);
        Player target = null;
        Position result = this.actionTarget;
        Position support = this.supportCell;
        Position bestSupport = this.bestSupportCell;
        result.set(0, 0);
        support.set(0, 0);
        bestSupport.set(0, 0);
        actionFailed = false;
        clearMaps(CLEAR_ALL_MAPS);
        Player carrier = getBallCarrier();
        if (action == ACTION_SHOT) {
            prepareActionMaps(carrier, action);
            target = dummyPlayer;
            for (int col = 0; col < 15; col++) {
                for (int row = 0; row < 22; row++) {
                    if (moveMap[col][row] != 0) {
                        int chance = evaluateTargetCell(col, row, action);
                        if (chance > bestChance) {
                            bestChance = chance;
                            result.set(col, row);
                        }
                    }
                    prepareActionMaps(carrier, action);
                }
            }
            // evaluateTargetCell moves the dummy onto each empty cell it scores, so it is aimed
            // at the best cell only once the scan is done.
            if (bestChance > 0) {
                target.position.copyFrom(result);
            }
        }
        if (action == ACTION_PASS || action == ACTION_LONG_PASS) {
            int currentValue = evaluateWithBall(carrier);
            for (int index = 0; index < team.playerCount; index++) {
                Player mate = team.players[index];
                prepareActionMaps(carrier, action);
                action = 8;
                if (moveMap[mate.position.x][mate.position.y] != 0) {
                    int mateValue = evaluateWithBall(mate);
                    int chance = evaluateTargetCell(mate.position.x, mate.position.y, action);
                    int score;
                    if (chance >= minChance && !opponents.isOffside(mate.position) && mateValue > currentValue || minChance == 0) {
                        score = mateValue + chance * 2 + team.progressOf(mate) * 5;
                    } else {
                        score = 0;
                    }
                    // A receiver whose progressOf is not below the carrier's scores 0 in strict
                    // mode, and otherwise loses 20 when minChance is above 10.
                    if (team.progressOf(carrier) <= team.progressOf(mate)) {
                        if (strict) {
                            score = 0;
                        } else if (minChance > 10) {
                            score -= 20;
                        }
                    }
                    if (score > bestScore) {
                        bestScore = score;
                        target = mate;
                        bestChance = chance;
                    }
                }
                // The progress bar is drawn every third player, which also keeps waitFrame running
                // during the long scan.
                if (index % 3 == 0) {
                    drawProgress(index * 100 / team.playerCount);
                }
            }
            // With no pass chosen and more than two moves left, the nearest inactive teammate
            // within pass range plus reach runs to a cell from findPassCellFor; that spends a move
            // and returns false.
            if (target == null && movesLeft > 2) {
                int nearestDistance = 1000;
                Player runner = null;
                for (int index = 0; index < team.playerCount; index++) {
                    Player mate = team.players[index];
                    if (mate != carrier && !mate.active) {
                        int distance = mate.position.distanceTo(carrier.position);
                        if (distance <= carrier.getPassRange() + mate.getReach() && distance < nearestDistance) {
                            support.copyFrom(findPassCellFor(mate));
                            if (!support.isSameAs(new Position())) {
                                bestSupport.copyFrom(support);
                                runner = mate;
                                nearestDistance = distance;
                            }
                        }
                    }
                    if (index % 3 == 0) {
                        drawProgress(index * 100 / team.playerCount);
                    }
                }
                if (runner != null) {
                    cpuMovePlayer(runner, bestSupport);
                    return false;
                }
                return false;
            }
        }
        if (target == null) {
            return false;
        }
        // A best chance under minChance plays nothing and resets maps and marks.
        if (bestChance < minChance) {
            clearAndReset();
            return false;
        }
        // The chosen action is resolved like a human one, with the view centred on the target
        // first.
        selectedIndex = -1;
        int roll = randomPercent();
        carrier.hasBall = false;
        centerView(target.position);
        turnPending = false;
        resetClip();
        resolveAction(bestChance, roll, action, carrier, target, result);
        keepAllInsideField();
        finishAction(carrier, result, action);
        clearAndReset();
        return true;
    }

    /**
     * Plays a pending restart for the computer: the offered actions are read back from menuItems
     * by label, then the threshold falls from 100 in steps of 10, trying a shot at a quarter of it
     * before a pass at all of it, until one is played.
     */
    void cpuSetPiece() throws AbortException {
        int options = 0;
        for (int item = 0; item < menuCount; item++) {
            if (menuItems[item].equals(textResources.getString(19))) {
                options |= ACTION_PASS;
            }
            if (menuItems[item].equals(textResources.getString(20))) {
                options |= ACTION_LONG_PASS;
            }
            if (menuItems[item].equals(textResources.getString(21))) {
                options |= ACTION_SHOT;
            }
        }
        menuCount = 0;
        // Eleven steps: threshold 100, 90 and so on down to 0, where a pass with minChance 0
        // accepts any teammate in range.
        for (int threshold = 100; threshold >= 0; threshold -= 10) {
            if ((options & ACTION_SHOT) != 0 && cpuTryAction(threshold / 4, ACTION_SHOT, false)) {
                return;
            }
            if ((options & ACTION_PASS) != 0 && cpuTryAction(threshold, ACTION_PASS, false)) {
                return;
            }
        }
    }

    /**
     * Computer turn with the ball. A pending restart is played first. While the carrier has not
     * yet acted, a shot and then a pass are tried in strict mode; when neither is played,
     * cpuMoveBestPlayer moves someone, and when no move helps the turn ends with movesLeft set to
     * 0.
     */
    void cpuAttack() throws AbortException {
        Team team = this.currentTeam;
        boolean strict = true;
        resetClip();
        int retry;
        do {
            if (movesLeft <= 0) {
                return;
            }
            if (turnPending) {
                cpuSetPiece();
                turnPending = false;
            }
            if (!team.hasBall()) {
                return;
            }
            retry = 0;
            if (!getBallCarrier().active) {
                // A shot needs half of movesLeft * 15 + 30 and a pass all of it: 45 and 90 with
                // four moves left, 22 and 45 with one.
                int threshold = movesLeft * 15 + 30;
                if (cpuTryAction(threshold / 2, ACTION_SHOT, strict)) {
                    return;
                }
                if (cpuTryAction(threshold, ACTION_PASS, strict)) {
                    return;
                }
                if (!team.hasBall()) {
                    return;
                }
            }
        } while (retry != 0 || cpuMoveBestPlayer());
        movesLeft = 0;
    }

    /**
     * Tries a computer tackle by one defender. The chance is measured with the defender placed and
     * turned at the approach cell, then he is put back. Nothing is tried when the chance is below
     * minChance and either the foul risk exceeds 100 - minChance or the chance is under half of
     * minChance. Returns 0 when nothing was tried, else resolveTackle's 1, 2 or 3.
     */
    int cpuTryTackle(Player carrier, Player tackler, int minChance) throws AbortException {
        Position approach = this.approachCell;
        Position saved = savedApproachCell;
        int found = 0;
        approach.set(-1, -1);
        saved.set(0, 0);
        for (int side = 0; side < 4 && found == 0; side++) {
            if (side == 0) {
                approach = carrier.frontCell();
            }
            if (side == 1) {
                approach = carrier.leftCell();
            }
            if (side == 2) {
                approach = carrier.rightCell();
            }
            if (side == 3) {
                approach = carrier.backCell();
            }
            // The approach is the first cell beside the carrier, in the order front, left, right,
            // back, that the defender can reach, that is empty and that lies in the interior.
            if (tackler.canReach(approach) && findPlayerIndex(approach) == -1 && approach.x > 0 && approach.y > 0 && approach.x < 14 && approach.y < 21) {
                found = 1;
            }
        }
        if (found == 0) {
            return 0;
        }
        saved.copyFrom(tackler.position);
        int direction = tackler.direction;
        tackler.position.copyFrom(approach);
        tackler.faceToward(approach);
        int chance = evaluateAction(tackler, carrier, ACTION_TACKLE);
        int recovery = recoveryChance(carrier);
        tackler.position.copyFrom(saved);
        tackler.direction = direction;
        // With minChance 90 a chance of 50 is dropped when the foul risk is over 10; a chance
        // under 45 is dropped regardless.
        if (chance < minChance && (recovery > 100 - minChance || chance < minChance / 2)) {
            return 0;
        }
        if (!approach.isSameAs(tackler.position)) {
            cpuMovePlayer(tackler, approach);
        } else {
            movesLeft--;
        }
        tackler.faceToward(approach);
        int outcome = resolveTackle(tackler, carrier);
        if (outcome != 1 && !approach.isSameAs(tackler.position)) {
            tackler.active = true;
        }
        return outcome;
    }

    /**
     * Chance for the ball carrier's action toward one cell, with the player there, or dummyPlayer
     * moved there, as the target. The line is traced first and 0 is returned when it does not
     * reach the cell; otherwise defenders beside the carrier are marked and evaluateAction scores
     * it. moveMap is left alone so callers can keep scanning it.
     */
    int evaluateTargetCell(int col, int row, int action) {
        Position cell = this.evalCell;
        Player carrier = getBallCarrier();
        cell.set(col, row);
        Player target = getPlayerByIndex(findPlayerIndex(cell));
        if (target == null) {
            target = dummyPlayer;
            target.position.copyFrom(cell);
        }
        clearMaps(CLEAR_ATTACK_MAP);
        traceLine(carrier, target.position, action, 0);
        // A line stopped before the cell leaves attackMap there at 0, which is how a blocked pass
        // scores nothing.
        if (attackMap[cell.x][cell.y] <= 0) {
            return 0;
        }
        markDefenders(carrier.position, carrier.label);
        int chance = evaluateAction(carrier, target, action);
        clearMaps(CLEAR_ATTACK_MAP);
        clearAllTeamMarks();
        return chance;
    }

    /**
     * The carrier is searched in currentTeam first, then in the other team.
     */
    Player getBallCarrier() {
        Player carrier = currentTeam.getBallCarrier();
        if (carrier == null) {
            carrier = getOtherTeam(currentTeam.name).getBallCarrier();
        }
        return carrier;
    }

    /**
     * Best traced shot chance over the goal cells, times 10 for a 0 to 1000 scale. With keepMaps
     * the caller has filled moveMap already and only attackMap is cleared at the end, so
     * cpuPlanDefense can test many defender positions on one map.
     */
    int bestShotChance(boolean keepMaps) {
        int best = 0;
        Player carrier = getBallCarrier();
        if (!keepMaps) {
            prepareActionMaps(carrier, ACTION_SHOT);
        }
        int col = 0;
        while (true) {
            if (col >= 15) {
                if (!keepMaps) {
                    clearMaps(CLEAR_ALL_MAPS);
                } else {
                    clearMaps(CLEAR_ATTACK_MAP);
                }
                return best * 10;
            }
            for (int row = 0; row < 22; row++) {
                if (moveMap[col][row] != 0) {
                    int chance = evaluateTargetCell(col, row, ACTION_SHOT);
                    if (chance > best) {
                        best = chance;
                    }
                }
            }
            col++;
        }
    }

    /** Replaces the lowest entry of scores with value if value is higher. */
    boolean insertTopScore(int value, int[] scores) {
        // On equal lows the first index is replaced; a value not above the lowest entry is
        // refused.
        int lowest = scores[0];
        int lowestIndex = 0;
        for (int index = 1; index < scores.length; index++) {
            if (scores[index] < lowest) {
                lowest = scores[index];
                lowestIndex = index;
            }
        }
        if (value > lowest) {
            scores[lowestIndex] = value;
            return true;
        }
        return false;
    }

    /**
     * Scores the carrier's passing options on a 0 to 1000 scale for evaluateDanger. The area part
     * is the average of the four best sampled chances in moveMap times 10; the receiver part adds
     * speed * chance / 5 for the first two teammates in moveMap, capped at 1000. They are weighted
     * 3 to 7: area 600 and receivers 800 give (1800 + 5600) / 10 = 740.
     */
    int passOptionsScore(boolean keepMaps) {
        Player carrier = getBallCarrier();
        Team team = getTeamByName(carrier.label);
        int slots = 4;
        int maxReceivers = 2;
        int[] scores = this.topScores;
        if (!keepMaps) {
            prepareActionMaps(carrier, ACTION_PASS);
        }
        for (int index = 0; index < slots; index++) {
            scores[index] = 0;
        }
        for (int col = 1; col < 14; col++) {
            for (int row = 1; row < 21; row++) {
                // Only cells with (col + row) % 4 == 0 are scored, one cell in four on a diagonal
                // lattice, which limits the number of traces.
                if (moveMap[col][row] != 0 && (col + row) % 4 == 0) {
                    int chance = evaluateTargetCell(col, row, ACTION_PASS);
                    int inserted = 0;
                    for (int attempt = 0; attempt < slots && inserted == 0; attempt++) {
                        if (insertTopScore(chance, scores)) {
                            inserted = 1;
                        }
                    }
                }
            }
        }
        int sum = 0;
        for (int index = 0; index < slots; index++) {
            sum += scores[index];
        }
        int areaScore = sum * 10 / slots;
        for (int index = 0; index < 10; index++) {
            scores[index] = 0;
        }
        int receivers = 0;
        for (int index = 0; index < team.playerCount && receivers < maxReceivers; index++) {
            Player mate = team.players[index];
            // A player with a position off the board would index outside moveMap; the catch skips
            // that player.
            try {
                if (moveMap[mate.position.x][mate.position.y] != 0) {
                    int chance = evaluateTargetCell(mate.position.x, mate.position.y, ACTION_PASS);
                    scores[receivers] = mate.speed * chance / 5;
                    if (receivers < maxReceivers) {
                        receivers++;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
            }
        }
        int receiverScore = 0;
        for (int index = 0; index < receivers; index++) {
            receiverScore += scores[index];
        }
        if (receiverScore > 1000) {
            receiverScore = 1000;
        }
        if (!keepMaps) {
            clearMaps(CLEAR_ALL_MAPS);
        } else {
            clearMaps(CLEAR_ATTACK_MAP);
        }
        return (areaScore * 3 + receiverScore * 7) / 10;
    }

    /** Danger of the current position for the defending side, 1..999. */
    int evaluateDanger() {
        // Weights the shot score 3/5 and the pass score 2/5: shot 400 and pass 500 give 240 + 200
        // = 440 and a result of 560. Clamping to 1..999 keeps the value usable as a divisor in
        // cpuMoveBestPlayer and keeps evaluateWithBall above 0.
        int shotScore = bestShotChance(false);
        int passScore = passOptionsScore(false);
        int danger = 1000 - (shotScore * 3 / 5 + passScore * 2 / 5);
        clearAllTeamMarks();
        if (danger == 1000) {
            danger = 999;
        }
        if (danger == 0) {
            danger = 1;
        }
        return danger;
    }

    /**
     * Reads the cell and value that computeBestTargets stored for this player's slot during
     * cpuPlanDefense; out receives the cell.
     */
    int getBestTarget(Player player, Position out) {
        int found = -1;
        Team team = getTeamByName(player.label);
        for (int index = 0; index < team.playerCount; index++) {
            if (team.players[index].name.equals(player.name)) {
                found = index;
            }
        }
        out.copyFrom(team.bestTargets[found]);
        return team.bestScores[found];
    }

    /**
     * Precomputes, for each defender and cell, the board value that moving him there would give,
     * stored in team.evaluation for computeBestTargets. Pass one places each inactive defender on
     * every reachable empty interior cell and records bestShotChance with the shot maps kept. Pass
     * two keeps in moveMap only cells where the carrier's pass chance is 60 or more, and for those
     * within pass range replaces the entry by 1000 - (shot * 3/5 + pass * 2/5), the scale of
     * evaluateDanger; all other entries become 0.
     */
    void cpuPlanDefense() throws AbortException {
        Team team = this.currentTeam;
        Position saved = this.savedCell;
        Position probe = probeCell;
        Player carrier = getBallCarrier();
        saved.set(0, 0);
        probe.set(0, 0);
        drawProgress(5);
        prepareActionMaps(carrier, ACTION_SHOT);
        for (int index = 0; index < team.playerCount; index++) {
            // The progress bar covers the first half in pass one and the second half in pass two.
            if (index % 3 == 0 || index < 3) {
                drawProgress(index * 50 / team.playerCount);
            }
            Player defender = team.players[index];
            if (!defender.active) {
                saved.copyFrom(defender.position);
                for (int col = 1; col < 14; col++) {
                    for (int row = 1; row < 21; row++) {
                        probe.set(col, row);
                        if (defender.canReach(probe) && findPlayerIndex(probe) == -1) {
                            defender.position.copyFrom(probe);
                            team.evaluation[index][col][row] = (short) bestShotChance(true);
                            defender.position.copyFrom(saved);
                        } else {
                            team.evaluation[index][col][row] = 0;
                        }
                    }
                }
            }
        }
        clearMaps(CLEAR_ALL_MAPS);
        // Cells where the pass chance is under 60 are collected in reachableMap and subtracted
        // from moveMap, leaving only the cells a pass reaches well.
        prepareActionMaps(carrier, ACTION_PASS);
        for (int col = 1; col < 14; col++) {
            for (int row = 1; row < 21; row++) {
                if (evaluateTargetCell(col, row, ACTION_PASS) < 60 && moveMap[col][row] != 0) {
                    reachableMap[col][row] = true;
                } else {
                    reachableMap[col][row] = false;
                }
            }
        }
        decrementMaps(1);
        for (int index = 0; index < team.playerCount; index++) {
            if (index % 3 == 0) {
                drawProgress(index * 50 / team.playerCount + 50);
            }
            Player defender = team.players[index];
            saved.copyFrom(defender.position);
            for (int col = 0; col < 15; col++) {
                for (int row = 0; row < 22; row++) {
                    probe.set(col, row);
                    if (carrier.position.distanceTo(probe) <= carrier.getPassRange() && defender.canReach(probe) && findPlayerIndex(probe) == -1 && !defender.active && moveMap[probe.x][probe.y] != 0) {
                        defender.position.copyFrom(probe);
                        short shotValue = team.evaluation[index][col][row];
                        int passValue = passOptionsScore(true);
                        team.evaluation[index][col][row] = (short) (1000 - (shotValue * 3 / 5 + passValue * 2 / 5));
                        defender.position.copyFrom(saved);
                    } else {
                        team.evaluation[index][col][row] = 0;
                    }
                }
            }
        }
        clearMaps(CLEAR_ALL_MAPS);
        team.computeBestTargets();
        clearAllTeamMarks();
    }

    /**
     * Moves the one away player whose move scores best, and returns false when no move scores
     * above 0. Each inactive player aims at the free cell nearest his formation slot after the
     * slot is pulled toward the ball, and the move is judged by how it changes evaluateDanger
     * without the ball or evaluateWithBall with it.
     */
    boolean cpuMoveBestPlayer() throws AbortException {
        int bestScore = 0;
        Team team = this.awayTeam;
        Team opponents = getOtherTeam(team.name);
        Player best = null;
        Position target = moveTargetCell;
        Position bestTarget = this.bestMoveCell;
        Position previous = previousCell;
        Position reference = this.ballReferenceCell;
        Position formation = this.formationCell;
        target.set(0, 0);
        bestTarget.set(0, 0);
        previous.set(0, 0);
        reference.set(0, 0);
        formation.set(0, 0);
        int withBall;
        if (this.awayTeam.hasBall()) {
            withBall = 1;
        } else {
            withBall = 0;
        }
        Player carrier = getBallCarrier();
        if (carrier == null) {
            reference.copyFrom(ballCell);
        } else {
            reference.copyFrom(carrier.position);
        }
        for (int index = 0; index < team.playerCount; index++) {
            Player mate = team.players[index];
            if (index % 3 == 0) {
                drawProgress(index * 100 / team.playerCount);
            }
            if (!mate.active) {
                formation.copyFrom(team.getPosition(index));
                if (mate.role != 1) {
                    // shift the formation spot toward the ball
                    formation.y = (formation.y - 10) * 2 / 3 + 10;
                    // With slot row 18 the line above gives 8 * 2 / 3 + 10 = 15, and the ball on
                    // row 4 adds (4 - 10) / 3 = -2, giving row 13. Goalkeepers keep their slot.
                    formation.y += (reference.y - 10) / 3;
                    if (formation.y <= 0) {
                        formation.y = 1;
                    }
                    if (formation.y >= 21) {
                        formation.y = 20;
                    }
                }
                target.copyFrom(nearestReachableCell(formation, mate, formation));
                int score;
                // No score for a target that is offside or for a player already within one cell of
                // his slot.
                if (opponents.isOffside(target)) {
                    score = 0;
                } else {
                    int formationDistance = mate.position.distanceTo(formation);
                    if (formationDistance <= 1) {
                        score = 0;
                    } else {
                        int ballDistance = mate.position.distanceTo(reference);
                        int moveDistance = mate.position.distanceTo(target);
                        int before;
                        if (withBall == 0) {
                            before = evaluateDanger();
                        } else {
                            before = evaluateWithBall(carrier);
                        }
                        previous.copyFrom(mate.position);
                        mate.position.copyFrom(target);
                        int after;
                        if (withBall == 0) {
                            after = evaluateDanger();
                        } else {
                            after = evaluateWithBall(carrier);
                        }
                        mate.position.copyFrom(previous);
                        // A move that keeps at least 99 percent of the board value scores 5 per
                        // cell from the slot, the value ratio in percent, 5 per cell from the ball
                        // and 10 per cell the move brings him nearer the ball. The carrier is held
                        // back while more than one move remains, and the goalkeeper always loses
                        // 30.
                        if (formationDistance > 1 && after * 100 / before >= 99) {
                            score = formationDistance * 5 + after * 100 / before + ballDistance * 5 + (ballDistance - moveDistance) * 10;
                        } else {
                            score = 0;
                        }
                        if (mate == carrier) {
                            if (movesLeft > 1) {
                                score -= 20;
                            } else {
                                score += 10;
                            }
                        }
                        if (mate == team.getGoalkeeper()) {
                            score -= 30;
                        }
                    }
                }
                if (score > bestScore) {
                    bestScore = score;
                    best = mate;
                    bestTarget.copyFrom(target);
                }
            }
        }
        if (best != null) {
            clearAllTeamMarks();
            cpuMovePlayer(best, bestTarget);
        }
        if (best == null) {
            return false;
        }
        return true;
    }

    void cpuDefend() throws AbortException {
        Team team = this.currentTeam;
        Team opponents = getOtherTeam(team.name);
        int minChance = 90;
        int minGain = 150;
        Position target = new Position(0, 0);
        int giveUp = 0;
        cpuPlanDefense();
        do {
            if (movesLeft <= 0) {
                return;
            }
            int acted = 0;
            for (int index = 0; index < team.playerCount && !team.hasBall(); index++) {
                Player defender = team.players[index];
                if (!defender.active) {
                    int outcome = cpuTryTackle(opponents.getBallCarrier(), defender, minChance);
                    if (outcome != 0) {
                        acted = 1;
                    }
                    if (outcome == 1 || outcome == 3) {
                        return;
                    }
                }
                if (movesLeft == 0) {
                    return;
                }
            }
            if (acted == 0) {
                int bestValue = 1;
                int bestIndex = -1;
                int threshold = evaluateDanger() + minGain;
                for (int index = 0; index < team.playerCount; index++) {
                    if (!team.players[index].active) {
                        int value = getBestTarget(team.players[index], target);
                        if (value > bestValue) {
                            bestValue = value;
                            bestIndex = index;
                        }
                    }
                }
                if (bestValue > threshold) {
                    getBestTarget(team.players[bestIndex], target);
                    cpuMovePlayer(team.players[bestIndex], target);
                    clearAllTeamMarks();
                    if (movesLeft != 0) {
                        cpuPlanDefense();
                    }
                    acted = 1;
                }
            }
            if (acted == 0) {
                minChance -= 20;
                minGain -= 40;
                if (minChance <= 20 || minGain <= 0) {
                    giveUp = 1;
                }
            }
            clearAllTeamMarks();
            if (giveUp != 0) {
                while (movesLeft > 0 && cpuMoveBestPlayer()) {
                }
                movesLeft = 0;
                return;
            }
        } while (movesLeft != 0);
    }

    Position nearestReachableCell(Position goal, Player mover, Position secondary) {
        int bestCost = 10000;
        Position cell = new Position(0, 0);
        Position best = new Position(-1, -1);
        for (int col = 1; col < 14; col++) {
            for (int row = 1; row < 21; row++) {
                cell.set(col, row);
                int cost;
                if (mover.canReach(cell) && findPlayerIndex(cell) == -1) {
                    cost = cell.distanceTo(goal) * 100 + cell.distanceTo(secondary);
                } else {
                    cost = 10000;
                }
                if (cost < bestCost) {
                    bestCost = cost;
                    best.copyFrom(cell);
                }
            }
        }
        return best;
    }

    void centerView(Position cell) {
        int visibleCols = gameCanvas.width / 16;
        int visibleRows = gameCanvas.height / 16;
        viewOffsetX = -(cell.x - visibleCols / 2) * 16;
        viewOffsetY = -(cell.y - visibleRows / 2) * 16;
        clampView();
    }

    void cpuMovePlayer(Player player, Position target) throws AbortException {
        centerView(player.position);
        movePlayerAlongPath(player, target);
        player.position.copyFrom(target);
        player.active = true;
        scrollToCell(target);
        movesLeft--;
    }

    void cpuChaseBall() throws AbortException {
        Team team = this.currentTeam;
        int bestIndex = -1;
        int bestDistance = 1000;
        Position target = this.chaseCell;
        target.set(0, 0);
        for (int index = 0; index < team.playerCount; index++) {
            Player player = team.players[index];
            if (player.canReach(ballCell) && !player.active) {
                int distance = player.position.distanceTo(team.getPosition(index));
                if (bestIndex < 0) {
                    bestDistance = distance;
                    bestIndex = index;
                } else if (distance < bestDistance) {
                    bestDistance = distance;
                    bestIndex = index;
                }
            }
        }
        if (bestIndex == -1) {
            Player first = team.players[0];
            int bestGap = ballCell.distanceTo(first.position) - first.moveRange;
            bestIndex = 0;
            for (int index = 1; index < team.playerCount; index++) {
                Player player = team.players[index];
                if (!player.active) {
                    int gap = ballCell.distanceTo(player.position) - player.moveRange;
                    if (gap < bestGap) {
                        bestGap = gap;
                        bestIndex = index;
                    }
                }
            }
            target.copyFrom(nearestReachableCell(ballCell, team.players[bestIndex], team.getPosition(bestIndex)));
        } else {
            target.copyFrom(ballCell);
        }
        cpuMovePlayer(team.players[bestIndex], target);
        tryClaimBall(team.players[bestIndex]);
    }

    void cpuTurn() throws AbortException {
        if (currentTeam.hasBall()) {
            cpuAttack();
        } else if (ballLoose) {
            cpuChaseBall();
        } else {
            cpuDefend();
        }
    }

    void playMatch() throws AbortException {
        int done = 0;
        setupMatch();
        roundsLeft = maxRounds;
        movesLeft = turnLength;
        ballLoose = false;
        clearMaps(CLEAR_ALL_MAPS);
        scrollToCell(new Position(7, 11));
        centerView(cursor);
        turnPending = true;
        selectedIndex = findPlayerUnderCursor();
        menuIndex = 0;
        menuItems[0] = textResources.getString(19);
        menuItems[1] = textResources.getString(20);
        menuCount = 2;
        playSound(startSoundId, 1);
        renderFrame(FLAG_NO_MENU);
        showMessage(textResources.getString(46), 2000);
        chooseDirection(getPlayerByIndex(findPlayerUnderCursor()));
        System.gc();
        while (done == 0) {
            smoothScroll();
            renderFrame(0);
            waitFrame();
            checkTurnEnd(false);
            if (isCpuTeam(currentTeam)) {
                cpuTurn();
                continue;
            }
            if (!isScrolling) {
                handleHumanInput();
            }
        }
    }

    void drawBackdrop() {
        long now = System.currentTimeMillis();
        int startX = -(int) (now / 100L % 96L);
        for (int y = -(int) (now / 100L % 96L) - 32; y < gameCanvas.height; y += 16) {
            int evenColumn = 1;
            for (int x = startX; x < gameCanvas.width; x += 24) {
                if (x + 48 >= 0 && y + 48 >= 0) {
                    if (evenColumn != 0) {
                        gameCanvas.drawSprite(TITLE_BACKDROP_SPRITE, x, y);
                    } else {
                        gameCanvas.drawSprite(TITLE_BACKDROP_SPRITE, x, y + 8);
                    }
                }
                evenColumn = evenColumn == 0 ? 1 : 0;
            }
        }
    }

    void drawMenu(int x, int y, boolean withArrow) {
        int top = y;
        drawPanel(x, y + 4, 50, 8 + menuCount * 16);
        y += 8;
        int item = 0;
        while (true) {
            if (item >= menuCount) {
                if (withArrow) {
                    int arrowBob = mathUtils.getValue((int) (System.currentTimeMillis() / 2L % 360L)) / 33;
                    gameCanvas.drawSprite(MENU_ARROW_SPRITE, x - arrowBob - 14, top + 8 + 16 * menuIndex);
                }
                return;
            }
            if (menuItems[item] != textResources.getString(5) || System.currentTimeMillis() / 200L % 3L > 0L) {
                gameCanvas.drawText(1, x + 5, y + 3, menuItems[item]);
            }
            y += 16;
            item++;
        }
    }

    void drawTitle() {
        int x = gameCanvas.width / 2 - 36;
        int y = gameCanvas.height / 16;
        drawPanel(x, y, 72, 42);
        gameCanvas.drawSprite(TITLE_SPRITE, x + 6, y + 6);
    }

    void drawPanel(int x, int y, int width, int height) {
        gameCanvas.drawSprite(FRAME_CORNER_SPRITE, x, y);
        gameCanvas.drawSprite(FRAME_CORNER_SPRITE, x + width - 8, y);
        gameCanvas.drawSprite(FRAME_CORNER_SPRITE, x, y + height - 8);
        gameCanvas.drawSprite(FRAME_CORNER_SPRITE, x + width - 8, y + height - 8);
        gameCanvas.graphics.setColor(255, 204, 51);
        gameCanvas.graphics.fillRect(x + 4, y + 2, width - 8, height - 4);
        gameCanvas.graphics.fillRect(x, y + 4, 4, height - 8);
        gameCanvas.graphics.fillRect(x + width - 4, y + 4, 4, height - 8);
        gameCanvas.graphics.setColor(255, 238, 153);
        gameCanvas.graphics.fillRect(x + 6, y, width - 12, 2);
        gameCanvas.graphics.setColor(238, 170, 0);
        gameCanvas.graphics.fillRect(x + 6, y + height - 2, width - 12, 2);
        gameCanvas.graphics.setColor(0, 0, 0);
    }

    private int findLineBreak(String text, int start, int maxWidth) {
        Font font = gameCanvas.graphics.getFont();
        int end = start;
        int lastSpace = -1;
        do {
            if (end >= text.length()) {
                return end;
            }
            if (text.charAt(end) == ' ' && end != start) {
                lastSpace = end;
            }
            end++;
        } while (font.stringWidth(text.substring(start, end)) < maxWidth);
        if (lastSpace >= 0) {
            return lastSpace;
        }
        int next = start;
        int previous;
        do {
            previous = next;
            next++;
        } while (font.stringWidth(text.substring(start, next)) < maxWidth);
        return previous;
    }

    void showTextFile(String prefix, boolean scrollable) throws AbortException {
        String language = textResources.getString(0);
        String suffix = "en";
        if (language.equals("italiano")) {
            suffix = "it";
        }
        String path = new StringBuffer().append(prefix).append(suffix).append(".txt").toString();
        InputStream found = appClass.getResourceAsStream(path);
        if (found == null) {
            System.out.println(new StringBuffer().append("Couldn't find desired text file ").append(path).toString());
            path = new StringBuffer().append(prefix).append("en.txt").toString();
            found = appClass.getResourceAsStream(path);
            if (found == null) {
                System.out.println(new StringBuffer().append("Couldn't find desired text file ").append(path).toString());
                return;
            }
        }
        try {
            found.close();
        } catch (IOException ex) {
        }
        showMessage(textResources.getString(72), 0);
        String[] lines = textResources.readLines(path);
        int wrappedCount = 0;
        for (int line = 0; line < lines.length; line++) {
            int pos = 0;
            do {
                pos = findLineBreak(lines[line], pos, gameCanvas.width - 10);
                wrappedCount++;
            } while (pos < lines[line].length());
        }
        String[] wrapped = new String[wrappedCount];
        int out = 0;
        for (int line = 0; line < lines.length; line++) {
            int pos = 0;
            do {
                int end = findLineBreak(lines[line], pos, gameCanvas.width - 10);
                wrapped[out] = lines[line].substring(pos, end);
                pos = end;
                out++;
            } while (pos < lines[line].length());
        }
        int lineHeight = gameCanvas.graphics.getFont().getHeight();
        int msPerLine = 800;
        long startTime = System.currentTimeMillis();
        int maxScroll = wrapped.length * lineHeight - gameCanvas.height + 30;
        int baseScroll = 0;
        int speed;
        if (!scrollable) {
            speed = 1;
        } else {
            speed = 0;
        }
        int scroll = -1;
        do {
            int previousScroll = scroll;
            scroll = (int) (speed * (System.currentTimeMillis() - startTime) * lineHeight / msPerLine) + baseScroll;
            if (scroll > maxScroll) {
                scroll = maxScroll;
                speed = 0;
                startTime = System.currentTimeMillis();
                baseScroll = scroll;
            }
            if (scroll < 0) {
                scroll = 0;
                speed = 0;
                startTime = System.currentTimeMillis();
                baseScroll = scroll;
            }
            if (scrollable) {
                if (isKeyPressed(KEY_DOWN_CODE)) {
                    startTime = System.currentTimeMillis();
                    baseScroll = scroll + lineHeight * 4;
                }
                if (isKeyPressed(KEY_UP_CODE)) {
                    startTime = System.currentTimeMillis();
                    baseScroll = scroll - lineHeight * 4;
                }
            }
            if (previousScroll != scroll) {
                gameCanvas.fillColorRect(0, 0, gameCanvas.width, gameCanvas.height, 255, 204, 51);
                gameCanvas.graphics.setColor(0, 0, 0);
                for (int index = 0; index < wrapped.length; index++) {
                    int lineY = index * lineHeight - scroll;
                    if (lineY > -lineHeight && lineY < gameCanvas.height) {
                        gameCanvas.graphics.drawString(wrapped[index], 5, lineY, 20);
                    }
                }
            }
            waitFrame();
        } while (!isKeyPressed(KEY_FIRE_CODE));
        System.gc();
    }

    void showAbout() throws AbortException {
        showTextFile("/game_about_", false);
    }

    void showHelp() throws AbortException {
        showTextFile("/game_help_", true);
    }

    void optionsMenu() throws AbortException {
        int done = 0;
        while (done == 0) {
            drawBackdrop();
            drawTitle();
            menuItems[0] = new StringBuffer().append("").append(maxRounds).toString();
            menuCount = 1;
            drawMenu(gameCanvas.width / 2, gameCanvas.height - 80, false);
            menuItems[0] = textResources.getString(9);
            menuItems[1] = textResources.getString(12);
            menuCount = 2;
            drawMenu(gameCanvas.width / 2 - 50, gameCanvas.height - 80, true);
            waitFrame();
            navigateMenu();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                if (menuIndex == 0) {
                    if (maxRounds == 20) {
                        maxRounds = 50;
                    } else if (maxRounds == 50) {
                        maxRounds = 99;
                    } else {
                        maxRounds = 20;
                    }
                }
                if (menuIndex == 1) {
                    done = 1;
                }
            }
        }
        soundEnabled = false;
    }

    boolean selectPlayers() throws AbortException {
        int chosen = 0;
        menuItems[0] = "   1";
        menuItems[1] = "   2";
        menuCount = 2;
        do {
            if (chosen != 0) {
                return true;
            }
            drawBackdrop();
            int boxX = gameCanvas.width / 2 - 60;
            int boxY = gameCanvas.height / 10 - 12;
            drawPanel(boxX, boxY, 120, 24);
            gameCanvas.drawCenteredText(1, boxX + 60, boxY + 12 - 6, textResources.getString(13));
            drawMenu(gameCanvas.width / 2 - 25, gameCanvas.height - 80, true);
            waitFrame();
            navigateMenu();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                switch (menuIndex) {
                    case 0:
                        singlePlayer = true;
                        chosen = 1;
                        break;
                    case 1:
                        singlePlayer = false;
                        chosen = 1;
                        break;
                    default:
                        break;
                }
            }
        } while (!isKeyPressed(KEY_BACK_CODE));
        return false;
    }

    boolean selectTeam(int slot, String title, boolean showDifficulty) throws AbortException {
        int chosen = 0;
        Team team = null;
        menuIndex = 0;
        if (homeTeam != null && homeTeam.name == "Lions") {
            menuIndex = 1;
        }
        menuCount = 5;
        if (!isAngelsUnlocked()) {
            menuCount = 4;
        }
        if (!isDevilsUnlocked()) {
            menuCount = 3;
        }
        while (chosen == 0) {
            drawBackdrop();
            int boxX = gameCanvas.width / 2 - 60;
            int boxY = gameCanvas.height / 10 - 12;
            drawPanel(boxX, boxY, 120, 24);
            gameCanvas.drawCenteredText(1, boxX + 60, boxY + 12 - 6, title);
            int listY = gameCanvas.height - 100;
            int listX;
            if (showDifficulty) {
                listX = gameCanvas.width / 2 - 56;
            } else {
                listX = gameCanvas.width / 2 - 24;
            }
            drawPanel(listX, listY, 48, 68);
            if (showDifficulty) {
                gameCanvas.drawSprite(DIFFICULTY_TABLE_SPRITE, listX + 48, listY - 12);
                String difficultyName = textResources.getString(54);
                if (difficulty == difficultyNormal) {
                    difficultyName = textResources.getString(55);
                }
                if (difficulty == difficultyHard) {
                    difficultyName = textResources.getString(56);
                }
                gameCanvas.drawCenteredText(1, listX + 80, listY - 11, difficultyName);
            }
            listY += 6;
            int row = 0;
            while (true) {
                if (row >= 5) {
                    if (showDifficulty) {
                        if (isKeyPressed(KEY_LEFT_CODE)) {
                            if (difficulty == difficultyEasy) {
                                difficulty = difficultyHard;
                            } else if (difficulty == difficultyNormal) {
                                difficulty = difficultyEasy;
                            } else {
                                difficulty = difficultyNormal;
                            }
                        }
                        if (isKeyPressed(KEY_RIGHT_CODE)) {
                            if (difficulty == difficultyEasy) {
                                difficulty = difficultyNormal;
                            } else if (difficulty == difficultyNormal) {
                                difficulty = difficultyHard;
                            } else {
                                difficulty = difficultyEasy;
                            }
                        }
                    }
                    waitFrame();
                    navigateTeamMenu();
                    if (isKeyPressed(KEY_FIRE_CODE)) {
                        chosen = 1;
                    }
                    if (isKeyPressed(KEY_BACK_CODE)) {
                        return false;
                    }
                    break;
                }
                if (showDifficulty) {
                    for (int level = 0; level < 3; level++) {
                        if (saveData[row * 3 + level] == 0) {
                            gameCanvas.drawSprite(CROSS_SPRITE, listX + 55 + 22 * level, listY + row * 12);
                        } else {
                            gameCanvas.drawSprite(CHECK_SPRITE, listX + 55 + 22 * level, listY + row * 12);
                        }
                    }
                }
                if (menuIndex == row) {
                    gameCanvas.drawSprite(ACTIVE_TEAM_SPRITE, listX + 2, listY + 2 + row * 12);
                    gameCanvas.drawSprite(TEAM_LOGO_BASE + row, listX + 8, listY + row * 12);
                    if (showDifficulty && (int) (System.currentTimeMillis() / 500L % 3L) < 2) {
                        if (difficulty == difficultyEasy) {
                            gameCanvas.drawSprite(SELECT_CURSOR_SPRITE, listX + 49, listY - 1 + row * 12);
                        }
                        if (difficulty == difficultyNormal) {
                            gameCanvas.drawSprite(SELECT_CURSOR_SPRITE, listX + 49 + 22, listY - 1 + row * 12);
                        }
                        if (difficulty == difficultyHard) {
                            gameCanvas.drawSprite(SELECT_CURSOR_SPRITE, listX + 49 + 44, listY - 1 + row * 12);
                        }
                    }
                } else if (row < menuCount) {
                    gameCanvas.drawSprite(TEAM_LOGO_BASE + row, listX + 3, listY + row * 12);
                } else {
                    gameCanvas.drawSprite(85, listX + 3, listY + row * 12);
                }
                row++;
            }
        }
        switch (menuIndex) {
            case 0:
                {
                    String[] names = {"Pessel", "Shamu", "Dhalas", "Zervin", "Vandel", "Pahoul", "Emerk", "Thacur",
                            "Jeross", "Kontal", "Thot"};
                    team = new Team("Lions", names, "532", 90, 80, playerPool, playerCount);
                    break;
                }
            case 1:
                {
                    String[] names = {"Kordo", "Ahuma", "Pharaji", "Khannoil", "Kawara", "Tomas", "Beron", "Janevi",
                            "Hadry", "Rikob", "Veril"};
                    team = new Team("Snakes", names, "442", 91, 81, playerPool, playerCount);
                    break;
                }
            case 2:
                {
                    String[] names = {"Yoma", "Suthura", "Higa", "Mijo", "Loler", "Alban", "Rogers", "Hummong", "Ekk",
                            "Carper", "Anela"};
                    team = new Team("Wolves", names, "352", 92, 82, playerPool, playerCount);
                    break;
                }
            case 3:
                {
                    String[] names = {"Saari", "Tam", "Bouer", "Nhuma", "Dharvish", "Zeejom", "KuKo", "Zermer", "Jluiv",
                            "Owerar", "Bek"};
                    team = new Team("Devils", names, "433", 93, 83, playerPool, playerCount);
                    break;
                }
            case 4:
                {
                    String[] names = {"Haruma", "Hell", "Christof", "Jin", "Tato", "Carver", "Flik", "Fedrey", "Jusca",
                            "Ronk", "Jodan"};
                    team = new Team("Angels", names, "343", 94, 84, playerPool, playerCount);
                    break;
                }
            default:
                break;
        }
        if (slot == 0) {
            homeTeam = team;
        } else {
            awayTeam = team;
        }
        return true;
    }

    boolean isDevilsUnlocked() {
        return saveData[0] == 1 && saveData[1] == 1 && saveData[3] == 1 && saveData[4] == 1 && saveData[6] == 1 && saveData[7] == 1;
    }

    boolean isAngelsUnlocked() {
        for (int index = 0; index < 12; index++) {
            if (saveData[index] == 0) {
                return false;
            }
        }
        return true;
    }

    void startGame() throws AbortException {
        if (!selectPlayers()) {
            return;
        }
        if (singlePlayer) {
            if (!selectTeam(0, textResources.getString(15), false)) {
                return;
            }
            if (!selectTeam(1, textResources.getString(17), true)) {
                return;
            }
        } else {
            if (!selectTeam(0, textResources.getString(15), false)) {
                return;
            }
            if (!selectTeam(1, textResources.getString(16), false)) {
                return;
            }
        }
        System.gc();
        releaseTitleImages();
        loadGameImages();
        gameCanvas.ready = false;
        try {
            playMatch();
        } catch (AbortException abortException) {
            if (roundsLeft == 0) {
                playSound(endSoundId, 1);
                showMessage(textResources.getString(47), 5000);
                if (awayTeam.score == homeTeam.score) {
                    showMessage(textResources.getString(48), 5000);
                }
                if (awayTeam.score > homeTeam.score) {
                    showMessage(new StringBuffer().append(awayTeam.name).append(" ").append(textResources.getString(49)).toString(), 5000);
                }
                if (awayTeam.score < homeTeam.score) {
                    showMessage(new StringBuffer().append(homeTeam.name).append(" ").append(textResources.getString(49)).toString(), 5000);
                }
                if (singlePlayer && homeTeam.score > awayTeam.score) {
                    boolean devilsBefore = isDevilsUnlocked();
                    boolean angelsBefore = isAngelsUnlocked();
                    if (awayTeam.name == "Lions") {
                        if (difficulty == difficultyEasy) {
                            saveData[0] = 1;
                        }
                        if (difficulty == difficultyNormal) {
                            saveData[1] = 1;
                        }
                        if (difficulty == difficultyHard) {
                            saveData[2] = 1;
                        }
                    }
                    if (awayTeam.name == "Snakes") {
                        if (difficulty == difficultyEasy) {
                            saveData[3] = 1;
                        }
                        if (difficulty == difficultyNormal) {
                            saveData[4] = 1;
                        }
                        if (difficulty == difficultyHard) {
                            saveData[5] = 1;
                        }
                    }
                    if (awayTeam.name == "Wolves") {
                        if (difficulty == difficultyEasy) {
                            saveData[6] = 1;
                        }
                        if (difficulty == difficultyNormal) {
                            saveData[7] = 1;
                        }
                        if (difficulty == difficultyHard) {
                            saveData[8] = 1;
                        }
                    }
                    if (awayTeam.name == "Devils") {
                        if (difficulty == difficultyEasy) {
                            saveData[9] = 1;
                        }
                        if (difficulty == difficultyNormal) {
                            saveData[10] = 1;
                        }
                        if (difficulty == difficultyHard) {
                            saveData[11] = 1;
                        }
                    }
                    if (awayTeam.name == "Angels") {
                        if (difficulty == difficultyEasy) {
                            saveData[12] = 1;
                        }
                        if (difficulty == difficultyNormal) {
                            saveData[13] = 1;
                        }
                        if (difficulty == difficultyHard) {
                            saveData[14] = 1;
                        }
                    }
                    if (isDevilsUnlocked() && !devilsBefore) {
                        showMessage(textResources.getString(50), 5000);
                    }
                    if (isAngelsUnlocked() && !angelsBefore) {
                        showMessage(textResources.getString(51), 5000);
                    }
                    saveProgress();
                }
            }
        }
        gameCanvas.ready = true;
        unloadGameImages();
        homeTeam.release();
        awayTeam.release();
        homeTeam = null;
        awayTeam = null;
        updateMemoryStats();
        loadTitleImages();
    }

    void mainMenu() throws AbortException {
        int done = 0;
        while (done == 0) {
            menuItems[0] = textResources.getString(2);
            menuItems[1] = textResources.getString(3);
            menuItems[2] = textResources.getString(4);
            menuItems[3] = textResources.getString(11);
            if (extraMenuEnabled) {
                menuItems[4] = textResources.getString(5);
                menuItems[5] = textResources.getString(6);
                menuCount = 6;
            } else {
                menuItems[4] = textResources.getString(6);
                menuCount = 5;
            }
            drawBackdrop();
            drawTitle();
            drawMenu(gameCanvas.width / 2 - 25, gameCanvas.height - (menuCount + 1) * 16, true);
            waitFrame();
            navigateMenu();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                if (menuIndex == 0) {
                    startGame();
                    homeTeam = null;
                    awayTeam = null;
                    menuIndex = 0;
                }
                if (menuIndex == 1) {
                    optionsMenu();
                    menuIndex = 0;
                }
                if (menuIndex == 2) {
                    showAbout();
                    menuIndex = 0;
                }
                if (menuIndex == 3) {
                    showHelp();
                    menuIndex = 0;
                }
                if (menuIndex == 4 && extraMenuEnabled) {
                    menuIndex = 0;
                }
                if (menuIndex == 4 && !extraMenuEnabled || menuIndex == 5) {
                    done = 1;
                }
            }
        }
    }

    void selectLanguage() throws AbortException {
        menuCount = textResources.getLanguageCount();
        System.out.println(new StringBuffer().append("menu_n_item=").append(menuCount).toString());
        for (int index = 0; index < menuCount; index++) {
            textResources.setLanguage(index);
            menuItems[index] = textResources.getString(0);
        }
        int boxX = gameCanvas.width / 2 - 60;
        int boxY = gameCanvas.height / 10 - 12;
        gameCanvas.clearKeys();
        while (!isKeyPressed(KEY_FIRE_CODE)) {
            textResources.setLanguage(menuIndex);
            drawBackdrop();
            drawPanel(boxX, boxY, 120, 24);
            gameCanvas.drawCenteredText(1, boxX + 60, boxY + 12 - 6, textResources.getString(1));
            drawMenu(gameCanvas.width / 2 - 25, gameCanvas.height - (menuCount + 2) * 16, true);
            waitFrame();
            navigateMenu();
        }
        menuIndex = 0;
        textResources.loadLanguage();
    }

    void pressStartScreen() throws AbortException {
        int done = 0;
        do {
            drawBackdrop();
            drawTitle();
            if (System.currentTimeMillis() / 1000L % 3L != 0L) {
                drawPanel(gameCanvas.width / 2 - 60, gameCanvas.height / 8 * 7 - 12, 120, 24);
                gameCanvas.drawCenteredText(1, gameCanvas.width / 2, gameCanvas.height / 8 * 7 - 6, textResources.getString(14));
            }
            waitFrame();
            if (isKeyPressed(KEY_FIRE_CODE)) {
                done = 1;
            }
        } while (done == 0);
    }

    void loadSaveData() {
        String data = "000000000000000";
        if (saveStore.open("TacticsSoccerData")) {
            if (saveStore.getRecordCount() == 0) {
                saveStore.addRecord("", "000000000000000");
            }
            try {
                int recordId = saveStore.recordStore.getNextRecordID();
                data = saveStore.readRecord(recordId);
            } catch (Exception ex) {
            }
            saveData = data.getBytes();
            // stored as ASCII digits
            for (int index = 0; index < saveData.length; index++) {
                saveData[index] -= 48;
            }
            return;
        }
        // A store that will not open leaves the progress at its default, every digit 0.
        saveData = new byte[data.length()];
    }

    void saveProgress() {
        int recordId;
        try {
            saveStore.recordStore.getNextRecordID();
            recordId = 1;
        } catch (Exception ex) {
            return;
        }
        try {
            try {
                try {
                    for (int index = 0; index < saveData.length; index++) {
                        saveData[index] += 48;
                    }
                    saveStore.recordStore.setRecord(recordId, saveData, 0, saveData.length);
                    for (int index = 0; index < saveData.length; index++) {
                        saveData[index] -= 48;
                    }
                    return;
                } catch (RecordStoreNotOpenException ex) {
                }
            } catch (InvalidRecordIDException ex) {
            }
        } catch (RecordStoreException ex) {
        }
    }

    void closeSave() {
        try {
            saveStore.recordStore.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    void deleteSave() {
        try {
            RecordStore.deleteRecordStore("TacticsSoccerData");
        } catch (Exception ex) {
        }
    }

    void showSplash(String path, int duration) throws AbortException {
        int animationTime = 1500;
        Image image;
        try {
            image = Image.createImage(path);
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append("Cannot show SplashScreen ").append(path).toString());
            return;
        }
        long startTime = System.currentTimeMillis();
        int imageHeight = image.getHeight();
        int imageX = gameCanvas.width / 2 - image.getWidth() / 2;
        int imageY = gameCanvas.height / 2 - imageHeight / 2;
        gameCanvas.graphics.setColor(0, 0, 0);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
        int progress;
        do {
            gameCanvas.graphics.fillRect(0, imageY - 1, gameCanvas.width, imageHeight + 2);
            progress = (int) (System.currentTimeMillis() - startTime) * 1000 / animationTime;
            // each pixel row waves sideways, settling as progress reaches 1000
            for (int line = 0; line < imageHeight; line++) {
                gameCanvas.graphics.setClip(0, imageY + line, gameCanvas.width, 1);
                gameCanvas.graphics.drawImage(image, imageX + (1000 - progress) * mathUtils.getValue((progress * 360 / 1000 + line * 20) % 360) / 2000, imageY, 20);
            }
            resetClip();
            waitFrame();
        } while (progress < 1000);
        gameCanvas.graphics.fillRect(0, 0, gameCanvas.width, gameCanvas.height);
        gameCanvas.graphics.drawImage(image, imageX, imageY, 20);
        waitFrame();
        long shownAt = System.currentTimeMillis();
        while (System.currentTimeMillis() - shownAt < duration - animationTime) {
        }
        System.gc();
    }

    public void runApplication() throws AbortException {
        runtime = Runtime.getRuntime();
        updateMemoryStats();
        initResources();
        loadSaveData();
        showSplash("/sony_logo.png", 3500);
        showSplash("/microforum_logo.png", 3500);
        selectLanguage();
        pressStartScreen();
        mainMenu();
        closeSave();
        configHashTable = new Hashtable();
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Special Offer");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("skipLabel", "Cancel");
        new VservManager(this, configHashTable).showAtEnd();
    }

    public void pauseApp() {
        if (!VservManager.startMainApp) {
            return;
        }
        pauseMainApp();
    }

    public void destroyApp(boolean force) {
        destroyMainApp(force);
    }

    public void constructorMainApp() {
        appClass = getClass();
        mathUtils = new MathUtils();
        saveStore = new SaveStore();
        gameThread = new Thread(this);
        freeMemoryBefore = 0L;
        totalMemoryBefore = 0L;
        screenState = 0;
        homeTeam = null;
        awayTeam = null;
        currentTeam = null;
        maxRounds = 20;
        turnLength = 4;
        playerPool = new Player[60];
        cursor = new Position(1, 1);
        viewOffsetX = 0;
        viewOffsetY = 0;
        targetOffsetX = 0;
        targetOffsetY = 0;
        reachableMap = new boolean[15][22];
        attackMap = new int[15][22];
        moveMap = new int[15][22];
        singlePlayer = true;
        difficultyEasy = -1;
        difficultyNormal = 1;
        difficultyHard = 3;
        difficulty = difficultyEasy;
        extraMenuEnabled = false;
        soundEnabled = true;
        musicEnabled = true;
        isScrolling = false;
        ballLoose = false;
        turnPending = false;
        actionFailed = false;
        ballCell = new Position(1, 1);
        dummyPlayer = new Player();
        selectedIndex = -1;
        menuItems = new String[6];
        menuIndex = 0;
        menuCount = 0;
        marginDistance = 2;
        pressureScore = 0;
        startSoundId = 1;
        goalSoundId = 2;
        endSoundId = 3;
        bestPassCell = new Position();
        passProbeCell = new Position();
        actionTarget = new Position();
        supportCell = new Position();
        bestSupportCell = new Position();
        approachCell = new Position(-1, -1);
        savedApproachCell = new Position();
        evalCell = new Position();
        topScores = new int[20];
        savedCell = new Position();
        probeCell = new Position();
        moveTargetCell = new Position();
        bestMoveCell = new Position();
        previousCell = new Position();
        ballReferenceCell = new Position();
        formationCell = new Position();
        chaseCell = new Position();
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this);
            display = Display.getDisplay(this);
            textResources = new TextResources();
            gameThread.start();
        }
    }

    protected void startApp() {
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }
        if (isStartInstanceRunning) {
            return;
        }
        isStartInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("cancelLabel", "Quit");
        configHashTable.put("viewMandatoryMessage", "Connection Unavailable. To play the game please connect to Internet.");
        configHashTable.put("fetchDataMessage", "Loading");
        configHashTable.put("adTitle", "Special Offer");
        configHashTable.put("appId", "YOUR_APP_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("skipLabel", "Cancel");
        new VservManager(this, configHashTable).showAtStart();
    }
}
