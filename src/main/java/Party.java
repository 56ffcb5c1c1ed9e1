/*
 * Drives a club-management game screen for a MIDP phone: it loads art and saved progress, runs a
 * procedural intro, advances a turn-based simulation held in gameState, and draws the club scene,
 * list menus, dialogs and a wheel bonus game. Keys and soft commands mostly store pendingInput (1
 * confirm, 2 back). The next update hands that to handleConfirm or handleBack, which switch
 * screenMode and call refreshCommands so the commands match the new screen. update, paint and the
 * key handlers all branch on the same shared state, chiefly screenMode, club, tutorialStep, the
 * goal fields and many millisecond timers. Progress lives in record stores: saveState and
 * loadState hold each club, and saveMissions and resetGame hold the missions and the tutorial.
 */
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import javax.microedition.lcdui.Canvas;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStoreNotFoundException;
public final class Party extends GameMIDlet implements GameScreen {

    private int[] scoreTable;
    /**
     * Four {string id, 2} rows that getEntries returns as they are. The first three ids, 129, 127
     * and 128, are the same strings that initData wraps into clubNameLines for clubs 0, 1 and 2.
     */
    static final int[][] menuEntries;
    /**
     * Intro stage: -1 before the first updateIntro call and again after the intro ends, 0 for the
     * splash image, 1 for the paged text, and 2 for the animated star and morph sequence.
     * paintScreen draws by the same values.
     */
    private int introState = -1;
    /**
     * Time, in the now units passed to updateIntro, at which the current stage or page advances by
     * itself: 2000 ms after the first call, then 4000 ms per text page.
     */
    private int introDeadline = -1;
    /**
     * Set by skipIntro and read by updateIntro to advance a stage early. Stage 0 and the last text
     * page clear it.
     */
    private boolean introSkip = false;
    /**
     * Ends intro stage 2 before its 18000 ms run is over. updateIntro clears it again when that
     * stage ends.
     */
    private boolean introAbort = false;
    private Image introImage = null;
    /**
     * paintScreen draws only while this is set and clears it afterwards, so updateIntro sets it on
     * every step that changes the picture.
     */
    private boolean needsRepaint = false;
    /**
     * Action for applyPending to run: 0 none, 1 and 2 pick a script option, 3 starts the SMS flow
     * when that feature is on, and 4 switches RecordStorage to state 2. applyPending resets it to
     * 0.
     */
    private int requestedAction = 0;
    /**
     * The action applyPending ran last. onEnter, onHide and onShow test it for 3 to recognise a
     * return from the SMS flow.
     */
    private int lastAction;
    private Command cmdBook;
    private Command cmdSelect;
    private Command okCommand;
    private Command selectCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command cmdBuy;
    private Command menuCommand;
    private Command restartCommand;
    private Command nextCommand;
    private Command cmdOptions;
    private Command cmdSkipIntro;
    /**
     * Mirrors int slot 3 of RecordStorage, where 0 means sound on and 1 off. updateMusicTempo
     * starts or halts no music while it is false.
     */
    private boolean soundOn = true;
    private static int[] sharedValues;
    private static int[] sharedIndices;
    private int[] playerX;
    private int[] playerY;
    private int[] playerDir;
    private int cursorX;
    private int listPanelY;
    private int cursorTimer;
    private int selectedItem;
    private int listRowCount;
    private boolean cursorVisible;
    private int lives = 3;
    private int score;
    private int bonus;
    private int round;
    private int turn;
    private int roundTimer;
    private int turnTimer;
    private int freeLookTime;
    private int animTimer;
    private int scrollX;
    private int scrollY;
    private int[] boardX;
    private int[] boardY;
    private int[] boardTypes;
    private int[] boardStates;
    private int boardWidth;
    private int boardHeight;
    private int[] queueItems;
    private int[] queueTimes;
    private int[] queueOwners;
    private int queueLength;
    private String[][] menuPages;
    private String[] messageLines;
    private int itemLineHeight;
    private int titleLineHeight;
    private int lineSpacing;
    private Font smallFont;
    private Font titleFont;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private String[][] menuLabels;
    private int tipIndex;
    private int tipPage;
    private int tipTimer;
    private boolean tipVisible;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    /**
     * Selected entry of the bottom menu carousel, an index into menuSlots and menuLabels.
     * onKeyPressed wraps it at both ends.
     */
    private int menuIndex = 0;
    /**
     * Kind last passed to showScreenMessage, or -1. Kind 0 marks the first tutorial dialog on the
     * club selection screen, which update and paint treat specially.
     */
    private int messageKind = -1;
    private int menuTop;
    /**
     * Top-level state shared by update, paint, the input handlers and refreshCommands: 1 club
     * view, 2 to 5 and 12 item lists, 6 options, 7 club selection, 8 message dialog, 10 bonus
     * game, 11 loading, 13 goal detail.
     */
    private int screenMode;
    /**
     * True from the end of club loading until the player quits or finishes the stage. onHide,
     * onShow and updateMusicTempo branch on it.
     */
    private boolean playing;
    private int[] pointerPos = new int[2];
    private int menuCount;
    /**
     * Sub-state of the options screen (mode 6): 0 shows the option list and 1 the restart
     * confirmation dialog.
     */
    private int innerMode;
    private int tick = 0;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimes;
    private boolean[] effectActive;
    private boolean menuLocked;
    private boolean redrawWorld;
    private int[] itemIds;
    private int[] itemCounts;
    private AnimatedSprite[] playerSprites;
    private AnimatedSprite[] enemySprites;
    private AnimatedSprite[] itemSprites;
    private AnimatedSprite[] effectSprites;
    private AnimatedSprite cursorSprite;
    private AnimatedSprite arrowSprite;
    private AnimatedSprite[] iconSprites;
    private AnimatedSprite boardSprite;
    private AnimatedSprite frameSprite;
    private AnimatedSprite tokenSprite;
    private AnimatedSprite digitSprites;
    private AnimatedSprite diceSprite;
    private AnimatedSprite[] avatarSprites;
    private AnimatedSprite[] troublemakerExitSprites;
    private AnimatedSprite[] tileSprites;
    private AnimatedSprite[] clubSprites;
    private AnimatedSprite pointerSprite;
    private AnimatedSprite bubbleSprite;
    private AnimatedSprite starSprite;
    private AnimatedSprite[] markerSprites;
    private AnimatedSprite[] labelSprites;
    private AnimatedSprite panelSprite;
    private AnimatedSprite titleSprite;
    private AnimatedSprite flagSprite;
    private AnimatedSprite[] bonusSprites;
    private AnimatedSprite prizeSprite;
    private AnimatedSprite trophySprite;
    private AnimatedSprite[] medalSprites;
    private AnimatedSprite[] coinSprites;
    private AnimatedSprite[] gemSprites;
    private AnimatedSprite[] keySprites;
    private AnimatedSprite[] ringSprites;
    private AnimatedSprite[] cardSprites;
    private AnimatedSprite club2FrontSprite;
    private AnimatedSprite chestSprite;
    private AnimatedSprite bombSprite;
    private AnimatedSprite bellSprite;
    private AnimatedSprite clockSprite;
    private AnimatedSprite heartSprite;
    private AnimatedSprite[] slotSprites;
    private AnimatedSprite wheelSprite;
    private AnimatedSprite needleSprite;
    private AnimatedSprite[] reelSprites;
    private AnimatedSprite spinnerSprite;
    private AnimatedSprite[] bannerSprites;
    private int[][] spriteX;
    private int[][] spriteY;
    private int[] spriteFrames;
    private int[] spriteTimers;
    private int[] spriteStates;
    private AnimatedSprite shadowSprite;
    private AnimatedSprite highlightSprite;
    private Image[] backgroundImages;
    private Image[] tileImages;
    private Image[] cornerImages = new Image[4];
    private Image[] hudImages;
    private Image panelImage;
    private Image[] buttonImages;
    private Image cursorImage;
    private Image menuArrowImage;
    private Image[] videoBlockImages;
    private Image[] avatarImages;
    private Image[] badgeImages;
    private Image[] boardImages;
    private Image[] tokenImages;
    private Image[] itemImages;
    private Image[] effectImages;
    private Image logoImage;
    private Image titleImage;
    private Image frameImage;
    private Image bubbleImage;
    private Image starImage;
    private Image heartImage;
    private Image clockImage;
    private Image flagImage;
    private Image[] prizeImages;
    private Image[] medalImages;
    private Image[] cardImages;
    private Image stripeOverlay;
    private Image shadowImage;
    private Image highlightImage;
    private Image splashImage;
    /**
     * Simulation of the current club, created by loadGameData when none exists. Most update and
     * drawing code reads its slots, funds and morale.
     */
    TycoonSim gameState;
    private int mapX;
    private int mapY;
    private int mapZoom;
    private int mapSize = 13;
    private int[][] mapCells;
    /**
     * Whether hint messages are shown. It is kept both in int slot 11 (0 means on) and in the
     * missions store that saveMissions writes.
     */
    private boolean hintsOn = true;
    private boolean mapDirty;
    private boolean mapLoaded;
    /**
     * Tutorial progress from 0 to 10. Purchases in handleConfirm raise it to odd values, update
     * moves each odd value to the next even one with a notice, and 10 opens the full carousel.
     */
    private int tutorialStep;
    private int[][] pathNodes;
    private int[][][] pathTable;
    private int[][] pathCosts;
    private int[] playerScores = new int[6];
    private int[] playerBonuses = new int[6];
    private int[] playerRanks = new int[6];
    private int activePlayer;
    private boolean turnDone;
    /**
     * Current club, 0 to 2. It selects the save store, the stage art in loadObjects and
     * loadClubImages, and the row of missionTable.
     */
    private int club;
    private int diceValue;
    private int stepsLeft;
    private int moveTimer;
    private boolean moving;
    private boolean rolling;
    private int[] historyValues = new int[10];
    private int[] historyTimes = new int[10];
    private int[] boxX;
    private int[] boxY;
    private boolean promptShown;
    private boolean promptAnswered;
    /**
     * Set by entering cheatCode in free look. It stops saveState, saveMissions and score
     * submission, and makes completeMissions treat every mission as done.
     */
    private boolean cheatUnlocked = false;
    /**
     * Compared entry by entry with raw key codes in onKeyPressed, with cheatIndex holding the
     * position reached.
     */
    private static final char[] cheatCode;
    private int cheatIndex;
    /**
     * Page of introPages shown in intro stage 1.
     */
    private int introPage;
    private String[] introTitleLines;
    private String[][] introPages;
    private int[] rewardIds = new int[3];
    private int[] rewardAmounts = new int[3];
    /**
     * Byte count returned by readTurnState. Later reads of resource 597 skip this many bytes
     * before gameState.restoreState reads the club defaults.
     */
    private int levelDataOffset;
    /**
     * Loading percentage, 0 to 100, set by setProgress and drawn as the bar of mode 11.
     */
    private int loadProgress;
    /**
     * Source of the ten characters whose widths fill digitWidths in the constructor.
     */
    private String digits = "0123456789";
    private int[] digitWidths;
    private String[][] helpPages;
    private boolean helpOpen;
    private boolean helpScrolled;
    private int helpIndex;
    private int helpLine;
    private int helpLineCount;
    private boolean[][] unlockedItems;
    private int shopIndex;
    private int shopOffset;
    private int shopCount;
    private int shopPrice;
    private int shopTimer;
    private int shopState;
    private int[] shopItems;
    private int[] shopPrices;
    /**
     * Morale at the last online report, taken from gameState in saveScore.
     */
    private int lastMorale;
    /**
     * Base morale for the next online report. It is set when a turn runs with reportBasePending
     * and after each report.
     */
    private int reportedMorale;
    /**
     * Milliseconds of play counted while input is recent. saveScore reports only after it passes
     * 120000 and then resets it to 0.
     */
    private int playTime;
    private boolean shopOpen;
    /**
     * Vertical view centre in eighths of a pixel. updateView clamps it and derives originY from
     * it.
     */
    private int viewCentreY;
    private int flashColor;
    private boolean soundLoaded;
    private boolean musicPlaying;
    private boolean vibrationOn;
    private boolean keyHeld;
    private boolean keyRepeat;
    private boolean keyReleased;
    /**
     * Sixteen span lists, one per morph step, each stored as (x, y, length) triples. loadIntro
     * builds them and intro stage 2 draws them.
     */
    private int[][] morphFrames;
    /**
     * Milliseconds since intro stage 2 began. paintScreen uses it to choose the star or morph
     * phase and the fade levels.
     */
    private int animTime;
    private boolean transitionActive;
    private int transitionTimer;
    private AnimatedSprite logoSprite;
    private int logoFrame;
    private int[] orbitX;
    private int[] orbitY;
    /**
     * Depth of each of the 16 intro stars, kept in (0, 2048]. paintScreen divides by it, so it
     * must not reach 0.
     */
    private int[] starDepth;
    private boolean orbitVisible;
    private int orbitRadius;
    private int orbitSpeed;
    private boolean paused = false;
    private boolean firstShow = true;
    /**
     * Set when onEnter finds screen 14 with the SMS feature on. The next onEnter after action 3
     * then goes to club selection with firstStart set, instead of returning straight to the club.
     */
    private boolean resumeRequested;
    private int popupX;
    private int popupY;
    private int popupWidth;
    private int popupHeight;
    private int popupTimer;
    private int popupType;
    private boolean popupVisible;
    private boolean popupModal;
    private int popupTextId;
    private String popupText;
    private int rankIndex;
    private int rankScore;
    private int rankCount;
    private int[] rankTable;
    private AnimatedSprite[][] playerLayers;
    private AnimatedSprite[][] enemyLayers;
    private int[] layerX;
    private int[] layerY;
    private int[][] mapTiles;
    private int[][] mapObjects;
    private int[][] mapLinks;
    private int[][] mapEvents;
    private int[][] mapRewards;
    private int eventIndex;
    private int eventTimer;
    private int eventType;
    private String[] eventTitles;
    private String[] eventTexts;
    private int eventCount;
    private int[] eventIds;
    private int[] eventValues;
    /**
     * Six points as x, y, z triples, read in groups of three by drawGlobe.
     */
    private static final int[] globePoints;
    /**
     * Index pairs into the globePoints triples, one pair per edge that drawGlobe draws.
     */
    private static final int[] globeConnections;
    /**
     * Slope of each wall segment between neighbouring wallSegmentX entries. 0 and 1 choose
     * leftWallImages or rightWallImages and make drawWorld step up or down.
     */
    private static final int[] wallFacing;
    /**
     * Rows of {DJ unit id, name string id}. They are listed by menu 4 and looked up for turn-event
     * names.
     */
    private static int[][] djTable;
    /**
     * Shop rows of {unit id, name string id}. showMenu works on a copy and rewrites column 0 to
     * the next upgrade in each chain.
     */
    private static final int[][] shopTable;
    /**
     * A name string for every upgrade unit, found by matching column 0 in showTurnEvent.
     */
    private static final int[][] unitNames;
    /**
     * Staff rows {unit id, name string id}, listed by menu 3 and looked up for turn-event names.
     */
    private static final int[][] staffTable;
    /**
     * Promotion rows {unit id, name string id}. The constructor copies them into activePromotions
     * and leaves out unit 43 while the SMS feature is off.
     */
    private static final int[][] promotionTable;
    /**
     * Rows listed by menu 5, built once in the constructor.
     */
    private int[][] activePromotions;
    /**
     * Carousel entries {menu kind, icon sprite resource, label string id}. handleConfirm switches
     * on the kind, loadObjects makes one icon per row, and loadGameData wraps each label.
     */
    private static final int[][] menuSlots;
    /**
     * Options rows {option code, label string id}. handleConfirm acts on codes 0 (quit), 1
     * (restart), 3 (sound) and 4 (hints).
     */
    private static final int[][] optionsMenuTable;
    /**
     * Each missionTable[club] row is one goal: the unit it unlocks in column 0 (1000 and 1001 the
     * next club), the string id of its name in column 1 and the morale to reach in column 2.
     */
    private static final int[][][] missionTable;

    static {
        int[] thresholds = {30, 80, 300, 800, 2500};
        menuEntries = new int[][]{{129, 2}, {127, 2}, {128, 2}, {3, 2}};
        cheatCode = "72789626".toCharArray();
        // Points on the three axes at distance 16 from the centre, the six vertices of an
        // octahedron.
        globePoints = new int[]{-16, 0, 0, 0, 0, -16, 16, 0, 0, 0, 0, 16, 0, -16, 0, 0, 16, 0};
        // Twelve edges: a ring through points 0 to 3, then points 5 and 4 each joined to all four
        // ring points.
        globeConnections = new int[]{0, 1, 1, 2, 2, 3, 3, 0, 5, 0, 5, 1, 5, 2, 5, 3, 4, 0, 4, 1, 4, 2, 4, 3};
        wallFacing = new int[]{0, 1, 1, 0, 1};
        // Each DJ unit 29 to 34 with its name string; the string ids run from 76 to 81 in the same
        // order.
        djTable = new int[][]{{29, 76}, {30, 77}, {31, 78}, {32, 79}, {33, 80}, {34, 81}};
        // In shopTable and unitNames the second value is the first plus 56 (for example 16 pairs
        // with 72). The {1000, 127} entry is the one exception.
        shopTable = new int[][]{{0, 56}, {16, 72}, {12, 68}, {9, 65}, {6, 62}, {3, 59}, {1000, 127}};
        // Units 0 to 19 grouped by chain (0-2, 16-19, 12-15, 9-11, 6-8, 3-5), each paired with
        // string id unit plus 56.
        unitNames = new int[][]{{0, 56}, {1, 57}, {2, 58}, {16, 72}, {17, 73}, {18, 74}, {19, 75}, {12, 68}, {13, 69},
                {14, 70}, {15, 71}, {9, 65}, {10, 66}, {11, 67}, {6, 62}, {7, 63}, {8, 64}, {3, 59}, {4, 60}, {5, 61}};
        staffTable = new int[][]{{39, 82}, {40, 83}, {35, 84}};
        promotionTable = new int[][]{{41, 85}, {42, 86}, {43, 87}, {20, 88}, {22, 90}, {21, 89}};
        // Seven carousel entries. Each menu kind 0 to 6 appears once, in the order 0, 4, 2, 1, 3,
        // 5, 6.
        menuSlots = new int[][]{{0, 180, 49}, {4, 165, 50}, {2, 183, 51}, {1, 168, 52}, {3, 174, 54}, {5, 177, 53},
                {6, 171, 55}};
        optionsMenuTable = new int[][]{{0, 42}, {1, 47}, {3, 22}, {4, 44}};
        // Three clubs of four {unit, name, morale} goals. The morale rises within each club, for
        // example 100, 200, 400 and 800 in the first club.
        missionTable = new int[][][]{{{9, 65, 100}, {6, 62, 200}, {5, 61, 400}, {1000, 127, 800}},
                {{7, 63, 100}, {10, 66, 400}, {3, 59, 1000}, {1001, 128, 2000}},
                {{8, 64, 200}, {4, 60, 800}, {11, 67, 2000}, {38, 54, 4000}}};
    }

    /**
     * Creates the game screen: fonts and digit widths, lookup tables, palettes, saved mission
     * state, menu images and layout, the promotion rows and the hint setting.
     */
    public Party() {
        // Both fonts are monospace, so digitWidths gives every digit of the price column the same
        // width.
        smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        // Width of each digit in the small font. openList sizes the price column as six widths of
        // the digit 0.
        digitWidths = new int[10];
        for (int digit = 0; digit < 10; digit++) {
            digitWidths[digit] = smallFont.charWidth(digits.charAt(digit));
        }
        // Line heights that every list, dialog and label layout below relies on.
        itemLineHeight = smallFont.getHeight();
        titleLineHeight = titleFont.getHeight();
        boxX = new int[4];
        boxY = new int[4];
        initTables();
        try {
            // Any failure to load the palettes is ignored here.
            AnimatedSprite.loadPalettes();
        } catch (IOException e) {}
        // Reads the missions store: mission flags, tutorialStep, hintsOn and clubsBought.
        resetGame();
        // Loads the menu images, computes the layout and back buffer, and builds the backdrop
        // shapes.
        initData();
        int length = promotionTable.length;
        int skipOption = 0;
        // option 43 is only offered with the SMS feature on
        if (!RecordStorage.smsEnabled) {
            // The length drops by one because promotionTable holds exactly one row starting with 43.
            // A second such row would leave the last slot of activePromotions null.
            skipOption = 1;
            length--;
        }
        activePromotions = new int[length][];
        int target = 0;
        for (int row = 0; row < promotionTable.length; row++) {
            if (promotionTable[row][0] != 43 || skipOption == 0) {
                // Each row is copied rather than shared, so writes to activePromotions leave the
                // static promotionTable unchanged.
                activePromotions[target] = new int[promotionTable[row].length];
                for (int col = 0; col < activePromotions[target].length; col++) {
                    activePromotions[target][col] = promotionTable[row][col];
                }
                target++;
            }
        }
        // Hints follow int slot 11, which the settings store keeps; the copy in "missions" is only
        // written when hints change in the club.
        if (RecordStorage.getIntSlot(11) == 0) {
            hintsOn = true;
            return;
        }
        hintsOn = false;
    }

    // Interpolates the point set in 16 steps from one shape to another and renders each step's triangles.
    private int[][] buildMorphFrames(int[] points, int[] triangles, int[] from, int[] to, int scaleFrom, int scaleTo) {
        // One span list per step. t below runs 0, 17, 34 and so on up to 256, so the last step
        // lands on the target shape.
        int[][] frames = new int[16][];
        for (int step = 0; step < 16; step++) {
            int t = step * 256 / 15;
            for (int i = 0; i < points.length; i++) {
                // An 8.8 blend: with from 0, to 100 and t 128 the point comes out at 50.
                points[i] = from[i] + ((to[i] - from[i]) * t >> 8);
            }
            // Scale is in 1/256 units, so 128 draws at half size. Each vertex is multiplied by it
            // and shifted right by 8.
            int scale = scaleFrom + ((scaleTo - scaleFrom) * t >> 8);
            // A 176 by 208 mask, 36608 cells, in which rasterTriangle sets covered cells to 1.
            int[] pixels = new int[36608];
            for (int triangle = 0; triangle < triangles.length / 3; triangle++) {
                int v0 = triangles[triangle * 3 + 0];
                int v1 = triangles[triangle * 3 + 1];
                int v2 = triangles[triangle * 3 + 2];
                rasterTriangle(pixels, 176, 208, points[v0 * 2 + 0] * scale >> 8, points[v0 * 2 + 1] * scale >> 8,
                        points[v1 * 2 + 0] * scale >> 8, points[v1 * 2 + 1] * scale >> 8,
                        points[v2 * 2 + 0] * scale >> 8, points[v2 * 2 + 1] * scale >> 8);
            }
            // Mode -1 writes no colour, so each run is stored as x, y and length, the triple
            // layout that paintScreen reads. The array is still sized at four ints per run.
            frames[step] = buildRuns(pixels, 176, 208, -1);
        }
        return frames;
    }

    /**
     * Leaves play for the title: requestedAction 2 makes applyPending pick script option 2,
     * missions are re-read, the club is saved, scores are submitted and the back buffer is
     * refilled with the menu background.
     */
    private void quitToTitle() {
        playing = false;
        requestedAction = 2;
        resetGame();
        saveState();
        requestReportBase();
        saveScore(false);
        refreshCommands();
        resetView();
        buildBackground();
    }

    // Centres the camera on the 176x240 scene. Both coordinates are kept in eighths of a pixel.
    private void resetView() {
        viewCentreX = 88 << 3;
        viewCentreY = 120 << 3;
    }

    // The next turn takes the current morale again as the base of the online report.
    private void requestReportBase() {
        reportBasePending = true;
    }

    /**
     * Creates gameState with the clock as seed and the six DJ ids, reads the turn data at the
     * start of resource 597, and wraps every carousel label to 80% of the screen width.
     */
    private void loadGameData() {
        int[] ids = {29, 30, 31, 32, 33, 34};
        // The seed is the clock truncated to int. The six ids match the first column of
        // djTable.
        gameState = new TycoonSim((int) System.currentTimeMillis(), ids);
        try {
            // readTurnState returns how far it read. That offset is kept so club defaults can
            // later be read after it; a failed read leaves levelDataOffset as it was.
            DataInputStream stream = ResourceLoader.openResourceStream(597);
            levelDataOffset = gameState.readTurnState(stream);
            stream.close();
        } catch (IOException e) {}
        ResourceLoader.getImage(2);
        menuLabels = new String[menuSlots.length][];
        for (int slot = 0; slot < menuSlots.length; slot++) {
            menuLabels[slot] = MenuScreen.wrapText(ResourceLoader.getString(menuSlots[slot][2]),
                    GameMIDlet.screenWidth * 8 / 10, titleFont);
        }
        // A tutorial step of 10 or more means the tutorial is over. This matches update, which
        // uncaps morale when step 10 is reached.
        if (tutorialStep >= 10) {
            gameState.moraleUncapped = true;
        }
    }

    protected final void onHide() {
        // While the SMS feature shows view 3, hiding and showing leave the game untouched.
        if (RecordStorage.smsEnabled && lastAction == 3) {
            return;
        }
        // Leaving the screen during play brings it back in the options menu, not in the running
        // club view.
        if (playing) {
            paused = false;
            // Menu state 6 is the one showOptionsMenu sets, so this check keeps an open pause menu
            // from being set up again.
            if (screenMode != 6) {
                showOptionsMenu();
            }
        }
    }

    protected final void onShow() {
        if (RecordStorage.smsEnabled && lastAction == 3) {
            return;
        }
        // During play, showing the screen reopens the options menu, so the game waits on it.
        if (playing) {
            showOptionsMenu();
            return;
        }
        // A pending message of kind 0 is cleared while there is no progress yet.
        if (messageKind == 0 && tutorialStep == 0) {
            messageKind = -1;
        }
        // Outside play, requestedAction 2 hands control to script option 2 on the next
        // applyPending call.
        paused = true;
        requestedAction = 2;
    }

    /**
     * innerMode is reset before showMenu, so the option list rather than the restart dialog is
     * shown and refreshCommands offers OK and Resume.
     */
    private void showOptionsMenu() {
        innerMode = 0;
        showMenu(6);
        refreshCommands();
    }

    /**
     * Returns to the club view. redrawWorld makes the next paint rebuild the back buffer, and the
     * music and commands follow mode 1.
     */
    private void returnToClub() {
        screenMode = 1;
        redrawWorld = true;
        updateMusicTempo();
        refreshCommands();
    }

    /**
     * Saves the current club when the application stops; saveState writes nothing while saving is
     * off.
     */
    protected final void onStop() {
        saveState();
    }

    /**
     * Submits scores. The online report needs online scores on, no cheat, more than 120000 ms of
     * counted play and tracking not suppressed; the club and total scores are then stored unless
     * the cheat is on.
     */
    private void saveScore(boolean suppressTracking) {
        if (RecordStorage.onlineScores && !cheatUnlocked && playTime > 120000 && !suppressTracking) {
            lastMorale = gameState.getMorale();
            int gain;
            // Morale gain since the last report, scaled by 200/208 and never negative.
            if ((gain = (lastMorale - reportedMorale) * 200 / 208) < 0) {
                gain = 0;
            }
            // With playTime 180000 and gain 0 the value is 400 - 7*180000/3600 = 50. With gain 100
            // the divisor becomes 6000 and the value 400 - 210 = 190, so a larger gain gives a
            // larger value.
            records.submitScore(-1, new int[]{playTime / 450 - 7 * playTime / (3600 + 24 * gain)}, null);
            reportedMorale = lastMorale;
            playTime = 0;
        }
        if (!cheatUnlocked) {
            // The row for the current club gets its morale, and row 3 gets the sum of column 0 of
            // rows 0 to 2.
            records.submitScore(club, new int[]{gameState.getMorale()}, null);
            int total = 0;
            for (int slot = 0; slot < 3; slot++) {
                total += records.getScoreRow(slot, 0)[0];
            }
            records.submitScore(3, new int[]{total}, null);
            return;
        }
    }

    /**
     * Prepares the intro: the splash image, the logo morph from frame 0 to frame 1 of sprite 258,
     * the star depths and the translucent stripe overlay.
     */
    protected final void loadIntro() {
        introImage = ResourceLoader.getImage(3);
        logoSprite = new AnimatedSprite(0, 258);
        logoSprite.setFrame(0);
        int[][] boxes;
        // Each frame box gives one morph point from its columns 1 and 2, offset by (150, 201).
        // endPoints has the length of frame 0, so frame 1 must not have more boxes than frame 0.
        int[] startPoints = new int[(boxes = logoSprite.getFrameBoxes()).length * 2];
        int[] endPoints = new int[boxes.length * 2];
        int index = 0;
        for (int box = 0; box < boxes.length; box++) {
            startPoints[index++] = boxes[box][1] + 150;
            startPoints[index++] = boxes[box][2] + 201;
        }
        logoSprite.setFrame(1);
        int[][] endBoxes = logoSprite.getFrameBoxes();
        int endIndex = 0;
        for (int box = 0; box < endBoxes.length; box++) {
            endPoints[endIndex++] = endBoxes[box][1] + 150;
            endPoints[endIndex++] = endBoxes[box][2] + 201;
        }
        orbitX = new int[16];
        orbitY = new int[16];
        starDepth = new int[16];
        for (int star = 0; star < 16; star++) {
            // The depth range is 2048 units, so the sixteen star depths start 128 units apart.
            starDepth[star] = star * 2048 / 16;
        }
        orbitX[0] = -65536;
        orbitY[0] = 65536;
        orbitX[1] = 0;
        orbitY[1] = 65536;
        orbitX[2] = 65536;
        orbitY[2] = 65536;
        orbitX[3] = -65536;
        orbitY[3] = -65536;
        orbitX[4] = 0;
        orbitY[4] = -65536;
        orbitX[5] = 65536;
        orbitY[5] = -65536;
        orbitX[6] = -65536;
        orbitY[6] = 0;
        orbitX[7] = 65536;
        orbitY[7] = 0;
        // Index triples into the point pairs. The indices reach 68, so both logo frames need at
        // least 69 boxes.
        int[] triangles = {0, 1, 68, 0, 1, 67, 67, 66, 1, 66, 65, 1, 65, 64, 63, 65, 1, 2, 65, 63, 62, 65, 62, 61, 65, 2, 61,
                2, 61, 3, 3, 61, 60, 60, 59, 3, 3, 4, 59, 4, 5, 59, 59, 5, 58, 52, 53, 51, 53, 51, 50, 53, 49, 50, 53,
                54, 49, 49, 48, 54, 54, 48, 47, 47, 55, 54, 47, 46, 55, 55, 56, 46, 57, 56, 46, 57, 46, 45, 6, 5, 7, 5,
                58, 7, 57, 45, 43, 45, 44, 43, 58, 57, 7, 57, 43, 7, 7, 43, 42, 7, 8, 42, 42, 41, 8, 41, 40, 8, 8, 9,
                40, 40, 39, 9, 9, 21, 39, 39, 29, 21, 21, 22, 29, 29, 28, 22, 28, 27, 22, 27, 26, 22, 22, 23, 26, 26,
                25, 24, 23, 24, 26, 9, 21, 20, 9, 10, 20, 20, 19, 10, 10, 11, 19, 11, 12, 19, 12, 13, 19, 19, 18, 13,
                18, 17, 13, 13, 14, 17, 14, 15, 16, 14, 16, 17, 39, 30, 29, 39, 38, 30, 38, 37, 30, 30, 31, 37, 31, 32,
                37, 37, 32, 36, 36, 35, 32, 32, 35, 33, 33, 34, 35};
        // translucent white stripe, one eighth of the screen high
        byte[] pixels = new byte[(GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 3) * 4];
        int offset = 0;
        for (int pixel = 0; pixel < GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 3; pixel++) {
            pixels[offset++] = -1;
            pixels[offset++] = -1;
            pixels[offset++] = -1;
            pixels[offset++] = -106;
        }
        byte[] png = AnimatedSprite.encodePng(null, pixels, GameMIDlet.screenWidth, GameMIDlet.screenHeight >> 3, 255, 0);
        stripeOverlay = Image.createImage(png, 0, png.length);
        int[] points = new int[startPoints.length];
        // Morph at half size (128 of 256) from the frame 0 points to the frame 1 points.
        morphFrames = buildMorphFrames(points, triangles, startPoints, endPoints, 128, 128);
        buildMorphFrames(points, triangles, startPoints, startPoints, 768, 128);
    }

    /**
     * Drops intro-only data and starts looping track 6, the same track updateMusicTempo uses
     * outside play.
     */
    protected final void unloadIntro() {
        introPages = null;
        introTitleLines = null;
        introImage = null;
        morphFrames = null;
        stripeOverlay = null;
        music.play(6, -1);
    }

    /**
     * Advances the intro by delta ms at time now. It returns true while the intro continues and
     * false once stage 2 ends, which also resets introState to -1.
     */
    protected final boolean updateIntro(int delta, int now) {
        boolean running = true;
        if (introState == -1) {
            introDeadline = now + 2000;
            introState = 0;
            needsRepaint = true;
        }
        if (introState == 0) {
            if (introDeadline < now || introSkip) {
                introSkip = false;
                introDeadline = now + 4000;
                // The title is wrapped 30 px narrower than the screen. The body is paged into the
                // height left after a 45 px margin and the title lines.
                introTitleLines = MenuScreen.wrapText(ResourceLoader.getString(130), GameMIDlet.screenWidth - 30, titleFont);
                int textAreaHeight = GameMIDlet.screenHeight - 45 - titleFont.getHeight() * introTitleLines.length;
                introPages = TextWrapper.paginate(ResourceLoader.getString(131), textAreaHeight,
                        GameMIDlet.screenWidth - 30, smallFont);
                introPage = 0;
                introState = 1;
            }
            needsRepaint = true;
        }
        if (introState == 1) {
            if (introDeadline < now || introSkip) {
                introPage++;
                introDeadline = now + 4000;
                // Past the last page, stage 2 starts: the skip command is added and, with sound on
                // (slot 3 equal to 0), track 5 is started.
                if (introPage >= introPages.length) {
                    introSkip = false;
                    introDeadline = now + 5000;
                    introState = 2;
                    if (RecordStorage.getIntSlot(3) == 0) {
                        music.play(5, 1);
                    }
                    // The skip command has priority 1. It is added once when state 2
                    // begins and removed when state 2 ends, so the add and the remove must stay
                    // paired.
                    cmdSkipIntro = new Command(ResourceLoader.getString(46), Command.OK, 1);
                    menu.addCommand(cmdSkipIntro, null);
                }
            }
            needsRepaint = true;
        }
        if (introState == 2) {
            // the stars change direction every four seconds
            int direction = animTime % 8000 > 4000 ? 65536 : -65536;
            for (int star = 0; star < 16; star++) {
                // delta * ±65536 >> 16 equals ±delta, so each depth moves one unit per millisecond
                // and runs through its range in 2048 ms.
                starDepth[star] += delta * direction >> 16;
                // Depths are kept in the range (0, 2048]. Only one correction is applied per call,
                // so a delta of 2048 ms or more can leave a depth outside that range.
                if (starDepth[star] > 2048) {
                    starDepth[star] -= 2048;
                }
                if (starDepth[star] <= 0) {
                    starDepth[star] += 2048;
                }
            }
            needsRepaint = true;
            animTime += delta;
            // The orbit runs until animTime reaches 18000 ms or introAbort is set.
            if (animTime < 18000 && !introAbort) {
                return running;
            }
            // Resetting introState lets a later intro start again from the splash.
            introState = -1;
            running = false;
            introAbort = false;
            menu.removeCommand(cmdSkipIntro);
            return running;
        }
        return running;
    }

    // A key or command during the intro moves to the next screen. In state 2 it also ends the orbit.
    protected final void skipIntro() {
        introSkip = true;
        if (introState == 2) {
            introAbort = true;
        }
    }



    private int nextScreenMode = -1;
    private Command cmdGoBack;
    private Command cmdOk;
    private int[] tileData;
    private int turnTime;
    private boolean scrolling;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int lineHeight;
    private int visibleLines;
    private int videoTime;
    private int scrollOffset;
    private int[] floorLights;
    private String[][] listRowLines;
    private int menuBottom;
    private int menuScroll;
    private int selectedIndex;
    private int messageScroll;
    private int pendingInput;
    /**
     * turnEvent[0] is -1 when no event is queued.
     */
    private int[] turnEvent = new int[2];
    private int subState;
    private int stateTime = 0;
    private int[] cellStates;
    private boolean captureWorld;
    private AnimatedSprite[] sprites;
    private AnimatedSprite mainSprite;
    private AnimatedSprite[] backSprites;
    private AnimatedSprite[] frontSprites;
    private AnimatedSprite playerSprite;
    private AnimatedSprite menuSprite;
    private AnimatedSprite iconSprite;
    private int[][] actionTable;
    private boolean confettiHintShown;
    private int[][] shapeRuns;
    private int[][] shapeShadeRuns;
    private int awayFromMainTime;
    private int clubsUnlocked;
    private int clubSlideTimer;
    private int messageTime;
    private boolean strongShake;
    private boolean freeLook;
    private int[] stageScore = new int[3];
    private int[] stageMoney = new int[3];
    private boolean menuHintShown;
    private int djCheerTime;
    private int shakeTimer;
    private int reachedGoal;
    private int markedGoal;
    private int dayCount;
    private boolean promptPending;
    private boolean firstStart;
    private boolean stageComplete;
    private boolean stageRunning;
    private boolean clubChosen;
    private int clubsBought;
    private boolean reportBasePending = true;
    private String bonusResultText;

    /**
     * Repaints only when needsRepaint is set. Modes other than 0, 1 and 2 draw nothing but still clear the flag.
     */
    protected final void paintScreen(Graphics graphics)
    {
        if(needsRepaint)
        {
            // Stage 0: a white screen with the splash image centred.
            if(introState == 0)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if(introImage != null)
                    graphics.drawImage(introImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            } else
            if(introState == 1)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xff303030);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffff0000);
                graphics.setFont(titleFont);
                int y = 15;
                for(int line = 0; line < introTitleLines.length; line++)
                {
                    // Each line is centred horizontally with its top at y.
                    graphics.drawString(introTitleLines[line], GameMIDlet.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += titleFont.getHeight();
                }

                // The body starts 15 px below the last title line, each line centred like the
                // title.
                y += 15;
                graphics.setColor(0xffffffff);
                graphics.setFont(smallFont);
                for(int line = 0; line < introPages[introPage].length; line++)
                {
                    graphics.drawString(introPages[introPage][line], GameMIDlet.screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
                    y += smallFont.getHeight();
                }

            } else
            if(introState == 2)
            {
                // Stage 2 has no full clear; the translucent stripe is tiled from top to bottom
                // before anything else is drawn.
                for(int tileY = 0; tileY < GameMIDlet.screenHeight; tileY += stripeOverlay.getHeight())
                    graphics.drawImage(stripeOverlay, 0, tileY, Graphics.TOP | Graphics.LEFT);

                // The whole animation repeats every 8000 time units. The division by 65536 treats
                // sin's result as a 16.16 fraction, so frame swings around the middle frame.
                int cycle = animTime % 8000;
                int[][] frames = morphFrames;
                int frame = frames.length / 2 + sin((cycle - 2000) / 3) * frames.length / 2 / 65536;
                // Stars and flying shapes show in the first 2000 ms of each 4000 ms window up to
                // animTime 14000. Otherwise the morph picture is drawn.
                if(cycle % 4000 <= 2000 && animTime <= 14000)
                {
                    // flying stars
                    int startY1 = (cycle / 1000 * 949193 + 149) % (GameMIDlet.screenHeight * 3 / 2);
                    int startY2 = (cycle / 1000 * 34091 + 9147) % (GameMIDlet.screenHeight * 3 / 2);
                    // The two shapes each run 1000 ms, half a cycle apart.
                    int progress1 = cycle % 1000;
                    int progress2 = (cycle + 500) % 1000;
                    int fade;
                    // fade drops from 256 to 0 over the first 1000 ms of each 4000 ms window, for
                    // example 128 at 500 ms, and brightens the stars.
                    if((fade = 256 - animTime % 4000 * 256 / 1000) < 0)
                        fade = 0;
                    // Needs at least 16 starDepth entries, none of them zero, because each one is
                    // a divisor below.
                    for(int star = 0; star < 16; star++)
                    {
                        // The angle steps by 16 per star, so star 3 uses 48.
                        int dirX = sin((star << 8) / 16) >> 2;
                        int dirY = cos((star << 8) / 16) >> 2;
                        // The screen offset shrinks with depth: a star at depth 128 sits up to 128
                        // px from the centre, and at depth 2048 only 8 px.
                        int centerX = (GameMIDlet.screenWidth >> 1) + dirX / starDepth[star];
                        int centerY = (GameMIDlet.screenHeight >> 1) + dirY / starDepth[star];
                        int radius;
                        // A larger starDepth gives a smaller disc, capped at 32. For example, 64
                        // gives 64, then 32; 256 gives 16.
                        if((radius = 4096 / starDepth[star]) > 32)
                            radius = 32;
                        int depthShade;
                        if((depthShade = starDepth[star] >> 3) > 128)
                            depthShade = 128;
                        int shade;
                        // Shade is the depth shade plus fade plus 34, capped at 255 per channel,
                        // which gives grey stars.
                        int red = (shade = depthShade + fade) + 34;
                        int green = shade + 34;
                        int blue = shade + 34;
                        if(red > 255)
                            red = 255;
                        if(green > 255)
                            green = 255;
                        if(blue > 255)
                            blue = 255;
                        graphics.setColor(red, green, blue);
                        graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 0, 360);
                    }

                    // Both shapes start at the right edge and move left and up by width/700 px per
                    // unit of progress. Their shape clock is animTime/64.
                    drawShape(graphics, GameMIDlet.screenWidth - progress1 * GameMIDlet.screenWidth / 700, startY1 - progress1 * GameMIDlet.screenWidth / 700, animTime >> 6, shapeRuns, shapeShadeRuns);
                    drawShape(graphics, GameMIDlet.screenWidth - progress2 * GameMIDlet.screenWidth / 700, startY2 - progress1 * GameMIDlet.screenWidth / 700, animTime >> 6, shapeRuns, shapeShadeRuns);
                } else
                {
                    // picture drawn from horizontal line spans
                    int offsetX = 0;
                    int offsetY = 0;
                    int brightness = 0;
                    // Keeps frame a valid index into frames whatever sin returns.
                    if(frame >= frames.length)
                        frame = frames.length - 1;
                    if(frame < 0)
                        frame = 0;
                    if(animTime < 4000)
                    {
                        // The first window fades in from 2000 ms: brightness 256 at 2000, 128 at
                        // 2250 and 0 from 2500 on, while offsetX moves the picture from 75 px left
                        // to its place.
                        brightness = 256 - (animTime - 2000) * 256 / 500;
                        offsetX = 0 - (1500 - Math.min(cycle % 2000, 1500)) * 50 / 1000;
                    }
                    // The second window repeats the fade from 6000 ms, with offsetX starting 75 px
                    // to the right.
                    if(animTime > 4000 && animTime < 8000)
                    {
                        brightness = 256 - (animTime - 6000) * 256 / 500;
                        offsetX += (1500 - Math.min(cycle % 2000, 1500)) * 50 / 1000;
                    }
                    // From 8000 to 12000 ms the fade follows animTime % 4000, and the picture
                    // rises into place from 150 px below.
                    if(animTime < 12000 && animTime > 8000)
                    {
                        brightness = 256 - (animTime % 4000 - 2000) * 256 / 500;
                        offsetY = 0 + (1500 - Math.min(cycle % 2000, 1500)) * 100 / 1000;
                    }
                    // Past 12000 the first frame is used, unmirrored. It fades from 384 at 14000 to
                    // 0 at 15000, then back up from 16000, reaching 384 at 17500.
                    if(animTime > 12000)
                    {
                        brightness = 384 - (animTime - 14000) * 384 / 1000;
                        frame = 0;
                    }
                    if(animTime > 16000)
                        brightness = (animTime - 16000) * 384 / 1500;
                    if(brightness < 0)
                        brightness = 0;
                    // Span lists are triples, so their count is a third of the array length.
                    int spanCount = frames[frame].length / 3;
                    int index = 0;
                    // Mirroring alternates with each 4000 ms half of the 8000 ms cycle.
                    boolean mirrored = (cycle / 4000 & 1) == 0;
                    if(animTime > 12000)
                        mirrored = false;
                    int phase = animTime / 5;
                    for(int span = 0; span < spanCount; span++)
                    {
                        int spanX;
                        if(!mirrored)
                            spanX = frames[frame][index++];
                        else
                            spanX = GameMIDlet.screenWidth - frames[frame][index++];
                        int spanY;
                        if((spanY = frames[frame][index++]) < GameMIDlet.screenHeight)
                        {
                            int spanLength = frames[frame][index++];
                            if(mirrored)
                                spanX -= spanLength;
                            int wave;
                            // Only rows where the sine term passes 512 of its 640 range are lit:
                            // at sin 65536 wave is 128, and most rows get 0. phase moves this band
                            // across the rows over time.
                            if((wave = -512 + (sin(phase + (spanY >> 1)) * 640 >> 16)) < 0)
                                wave = 0;
                            if(wave > 140)
                                wave = 140;
                            int shade;
                            int red = (shade = wave + brightness) + 34;
                            int green = shade + 34;
                            int blue = shade + 34;
                            if(red > 255)
                                red = 255;
                            if(green > 255)
                                green = 255;
                            if(blue > 255)
                                blue = 255;
                            graphics.setColor(red, green, blue);
                            graphics.fillRect(spanX + offsetX, spanY + offsetY, spanLength, 1);
                        } else
                        {
                            // Spans below the screen skip their length entry so the reader stays
                            // aligned on triples.
                            index++;
                        }
                    }

                }
            }
            needsRepaint = false;
        }
    }

    /**
     * The elapsedMs argument is not used. States 2–5, 8 and 12 ignore this until stateTime reaches 500,
     * then return to the main screen.
     */
    private void handleBack(int elapsedMs)
    {
        switch(screenMode)
        {
        // Club view: the first Back turns on free look, and the next Back opens the options menu.
        case 1:
            if(freeLook)
            {
                showOptionsMenu();
                break;
            }
            freeLook = !freeLook;
            refreshCommands();
            break;

        case 2:
        case 3:
        case 4:
        case 5:
            if(stateTime >= 500)
            {
                screenMode = 1;
                redrawWorld = true;
                refreshCommands();
            }
            break;

        // Options: from the list Back returns to the club; from the restart dialog it goes back to
        // the list.
        case 6:
            switch(innerMode)
            {
            case 0:
                returnToClub();
                break;

            case 1:
                innerMode = 0;
                refreshCommands();
                break;

            default:
                break;
            }
            break;

        // Club selection: Back leaves through applyPending with action 2.
        case 7:
            requestedAction = 2;
            break;

        case 8:
            if(stateTime >= 500)
            {
                // Unlike the same case in handleConfirm, this drops a pending prompt instead of
                // restarting.
                if(RecordStorage.onlineScores && promptPending)
                    promptPending = false;
                stageComplete = false;
                screenMode = 1;
                redrawWorld = true;
                refreshCommands();
            }
            break;

        // Bonus game: Back leaves while waiting or playing. On the result (subState 2) it does
        // nothing.
        case 10:
            switch(subState)
            {
            case 0:
            case 1:
                screenMode = 1;
                redrawWorld = true;
                refreshCommands();
                break;

            default:
                break;
            }
            break;

        case 12:
            if(stateTime >= 500)
            {
                screenMode = 1;
                redrawWorld = true;
                refreshCommands();
            }
            break;

        default:
            break;
        }
        // Clearing the flag stops the next update from handling the same press again.
        pendingInput = 0;
    }

    /**
     * Confirms the current selection. Only state 1, or state 8 with menuHintShown, reaches the
     * main screen handling below.
     */
    private void handleConfirm(int elapsedMs)
    {
        // leaving this block skips the main screen handling below
        handled:
        {
            switch(screenMode)
            {
            case 1:
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                if(stateTime >= 500)
                {
                    // Items 1000 and 1001 open the next clubs. They are limited to fewer than 2
                    // and fewer than clubsUnlocked, and they are never checked for ownership or
                    // availability.
                    int item = actionTable[selectedIndex][0];
                    // With the SMS feature on, item 43 is not bought here. Sound stops, the game
                    // is saved, and requestedAction 3 is raised.
                    if(RecordStorage.smsEnabled && item == 43)
                    {
                        music.halt();
                        buildBackground();
                        stateTime = 0;
                        sms.returnMode = RecordStorage.getScreen();
                        resumeRequested = false;
                        saveScore(true);
                        requestedAction = 3;
                    } else
                    {
                        // An ordinary unit must not already be installed and must be affordable
                        // and enabled. The two club rows need money and a club unlock that is not
                        // yet used.
                        boolean canBuy = false;
                        if(item != 1000 && item != 1001)
                        {
                            if(!gameState.isSlotOccupiedBy(item) && gameState.canAfford(item) && gameState.isUnitEnabled(item))
                                canBuy = true;
                        } else
                        if(clubsBought < 2 && gameState.canAfford(item) && clubsBought < clubsUnlocked)
                        {
                            canBuy = true;
                        }
                        if(canBuy)
                        {
                            // Buying a video unit (3, 4 or 5) resets videoTime, so drawBooth shows
                            // static for the next 1000 ms.
                            if(item == 3 || item == 4 || item == 5)
                                videoTime = 0;
                            // Each step raises tutorialStep to the next odd value and makes the next
                            // item available. The <= checks keep a repeat purchase from lowering
                            // tutorialStep: 0 unlocks 16, 16 unlocks 12, and 12 unlocks 29.
                            if(item == 0 && tutorialStep <= 2)
                            {
                                tutorialStep = 3;
                                saveMissions();
                                gameState.setUnitEnabled(16, true);
                                saveState();
                            } else
                            if(item == 16 && tutorialStep <= 4)
                            {
                                tutorialStep = 5;
                                saveMissions();
                                gameState.setUnitEnabled(12, true);
                                saveState();
                            } else
                            if(item == 12 && tutorialStep <= 6)
                            {
                                tutorialStep = 7;
                                saveMissions();
                                gameState.setUnitEnabled(29, true);
                                saveState();
                            } else
                            if(item >= 29 && item <= 34 && tutorialStep <= 8)
                            {
                                tutorialStep = 9;
                                saveMissions();
                            }
                            // Buying the unit of the marked goal removes the goal marker.
                            if(markedGoal >= 0 && item == missionTable[club][markedGoal][0])
                                markedGoal = -1;
                            // Dropping listRowLines makes the menu text get rebuilt.
                            listRowLines = null;
                            gameState.purchaseUnit(item);
                            if(item != 1000 && item != 1001)
                            {
                                screenMode = 1;
                                redrawWorld = true;
                            } else
                            {
                                // A club purchase shows message 124 and marks the stage complete,
                                // so confirming in state 8 ends the stage.
                                clubsBought++;
                                saveMissions();
                                stageComplete = true;
                                showMessage(ResourceLoader.getString(124));
                                screenMode = 8;
                                stateTime = 0;
                                captureWorld = true;
                            }
                            // After any purchase freeLook is set, so in the club view
                            // refreshCommands then offers Done and Options.
                            freeLook = true;
                            if(item >= 29 && item <= 34)
                            {
                                // djCheerTime 5000 makes dancers of the new DJ's type cheer and
                                // get fan markers for five seconds, and the music switches to that
                                // DJ's track and tempo.
                                djCheerTime = 5000;
                                updateMusicTempo();
                            }
                            refreshCommands();
                            saveState();
                            // saveScore(true) stores the club and total scores without an online
                            // report.
                            saveScore(true);
                        }
                    }
                }
                break handled;

            case 6:
                if(innerMode == 0)
                {
                    // Dispatch is on the option code of the selected row, not on its position.
                    switch(optionsMenuTable[selectedIndex][0])
                    {
                    case 0:
                        quitToTitle();
                        break;

                    case 1:
                        // Code 1 opens the restart confirmation as a dialog inside mode 6, with
                        // the world captured behind it.
                        innerMode = 1;
                        showMessage(ResourceLoader.getString(132));
                        refreshCommands();
                        captureWorld = true;
                        break;

                    case 3:
                    {
                        String onOff;
                        if(soundOn)
                        {
                            soundOn = false;
                            // Slot 3 holds 1 for sound off and 0 for on, the encoding that
                            // applySoundSettings reads back.
                            RecordStorage.setIntSlot(3, 1);
                            onOff = ResourceLoader.getString(14);
                        } else
                        {
                            soundOn = true;
                            RecordStorage.setIntSlot(3, 0);
                            onOff = ResourceLoader.getString(13);
                        }
                        music.setEnabled(soundOn);
                        // Rebuilds only this entry as "label [on/off]", wrapped to listPanelWidth.
                        listRowLines[selectedIndex] = MenuScreen.wrapText((new StringBuffer()).append(ResourceLoader.getString(optionsMenuTable[selectedIndex][1])).append(" [").append(onOff).append("]").toString(), listPanelWidth, smallFont);
                        updateMusicTempo();
                        break;
                    }

                    case 4:
                    {
                        String onOff;
                        if(hintsOn)
                        {
                            hintsOn = false;
                            RecordStorage.setIntSlot(11, 1);
                            onOff = ResourceLoader.getString(14);
                        } else
                        {
                            hintsOn = true;
                            RecordStorage.setIntSlot(11, 0);
                            onOff = ResourceLoader.getString(13);
                        }
                        listRowLines[selectedIndex] = MenuScreen.wrapText((new StringBuffer()).append(ResourceLoader.getString(optionsMenuTable[selectedIndex][1])).append(" [").append(onOff).append("]").toString(), listPanelWidth, smallFont);
                        saveMissions();
                        break;
                    }

                    default:
                        break;
                    }
                    break handled;
                }
                // Yes in the restart dialog closes it and reloads the club defaults through
                // restartClub.
                if(innerMode == 1)
                {
                    innerMode = 0;
                    refreshCommands();
                    restartClub();
                }
                break handled;

            case 7:
                // Ignores presses until awayFromMainTime passes 500. The club is chosen only once club
                // <= clubsBought and the slide has run out.
                if(awayFromMainTime > 500)
                {
                    // Before the tutorial starts, a confirm once the first dialog has shown for
                    // over 500 ms moves tutorialStep to 1 and swaps the commands.
                    if(tutorialStep == 0)
                    {
                        if(messageTime > 500)
                        {
                            tutorialStep = 1;
                            refreshCommands();
                        }
                    } else
                    if(club <= clubsBought && clubSlideTimer <= 0)
                    {
                        menu.removeCommand(cmdOk);
                        menu.removeCommand(cmdGoBack);
                        music.release();
                        clubChosen = true;
                    }
                }
                break handled;

            case 8:
                if(stateTime >= 500)
                {
                    // A pending prompt takes precedence over stage completion when online
                    // scores are on.
                    if(RecordStorage.onlineScores && promptPending)
                    {
                        // The online prompt returns to the club and sets requestedAction 4, which
                        // applyPending turns into RecordStorage state 2.
                        promptPending = false;
                        returnToClub();
                        requestedAction = 4;
                    } else
                    if(stageComplete)
                    {
                        // Ending the stage stops play, re-reads the missions, saves, and submits
                        // scores including the online report before leaving.
                        stageRunning = false;
                        clubSlideTimer = 800;
                        // Records this club's money and score before club is incremented at the
                        // end. Both arrays have 3 entries, so club must be 0..2 here.
                        stageMoney[club] = gameState.getFunds();
                        stageScore[club] = gameState.getMorale();
                        playing = false;
                        resetGame();
                        saveState();
                        // savingEnabled stays off until the next club load, so saveState writes
                        // nothing during club selection.
                        savingEnabled = false;
                        saveScore(false);
                        updateMusicTempo();
                        reportBasePending = false;
                        // Club selection then shows the next club, with the slide started at 800.
                        screenMode = 7;
                        refreshCommands();
                        buildBackground();
                        stageComplete = false;
                        club++;
                    } else
                    {
                        // With menuHintShown set, falls through to the main screen handling, which
                        // opens the chosen menu at once.
                        screenMode = 1;
                        // with the hint dismissed, go on to the main screen handling below
                        if(menuHintShown)
                            break;
                        redrawWorld = true;
                        refreshCommands();
                    }
                }
                break handled;

            case 10:
                // The bonus game runs as subState 0 (wait 500), then 1 (play), then 2 (result
                // shown; wait 500, then return to main).
                switch(subState)
                {
                case 0:
                    if(stateTime >= 500)
                    {
                        // Confirming the start message begins play once the 500 ms guard has
                        // passed.
                        stateTime = 0;
                        subState = 1;
                        refreshCommands();
                    }
                    break;

                case 1:
                    // The pendingInput 1 that updateMinigame sets at the end of the wheel game
                    // lands here and shows the result text from finishMinigame.
                    subState = 2;
                    showMessage(bonusResultText);
                    refreshCommands();
                    break;

                case 2:
                    if(stateTime >= 500)
                    {
                        screenMode = 1;
                        redrawWorld = true;
                        refreshCommands();
                    }
                    break;

                default:
                    break;
                }
                break handled;

            // Mode 11 is reached from paint, which sets pendingInput 1 once a club has been
            // chosen.
            case 11:
                refreshCommands();
                // Sprite and list references from an earlier club are dropped before loadObjects
                // creates new ones.
                tileData = null;
                menuSprite = null;
                iconSprite = null;
                playerSprite = null;
                sprites = null;
                itemSprites = null;
                backSprites = null;
                mainSprite = null;
                shadowSprite = null;
                listRowLines = null;
                frontSprites = null;
                effectSprites = null;
                // When gameState already exists, only a world redraw is requested.
                if(gameState == null)
                    loadGameData();
                else
                    redrawWorld = true;
                try
                {
                    loadState();
                }
                catch(Exception loadError)
                {
                    // no saved state: read the stage defaults from the resources
                    try
                    {
                        DataInputStream stream;
                        (stream = ResourceLoader.openResourceStream(597)).skip(levelDataOffset);
                        // Club defaults also restart the day count.
                        gameState.restoreState(club, stream);
                        stream.close();
                        dayCount = 0;
                    }
                    catch(IOException readError)
                    {
                    }
                }
                // A cancelled load re-reads the missions and stays in mode 11 without starting
                // play.
                if(!loadObjects())
                {
                    resetGame();
                    pendingInput = 0;
                    return;
                }
                screenMode = 1;
                // No turn event is queued right after loading.
                turnEvent[0] = -1;
                // Reapplies unlocks from all finished missions. The returned index is ignored and
                // both goal fields are cleared, so loading shows no goal message.
                completeMissions();
                reachedGoal = -1;
                markedGoal = -1;
                refreshCommands();
                resetView();
                // Play starts and saving is turned back on.
                playing = true;
                savingEnabled = true;
                // All cells start free; the first turn fills them.
                for(int index = 0; index < cellStates.length; index++)
                    cellStates[index] = -1;

                // On the first start with the SMS feature on, item 43 is given only if an SMS was
                // sent. Item 35 becomes available in every mode.
                if(RecordStorage.smsEnabled && firstStart)
                {
                    firstStart = false;
                    if(sms.consumeSent())
                        gameState.purchaseUnit(43);
                    gameState.setUnitEnabled(35, true);
                    saveState();
                }
                if(!RecordStorage.smsEnabled)
                    gameState.setUnitEnabled(35, true);
                scrolling = false;
                for(int index = 0; index < floorLights.length; index++)
                    floorLights[index] = 0;

                updateMusicTempo();
                // turnTime 1000 makes the first update in mode 1 run a turn at once.
                turnTime = 1000;
                reportBasePending = true;
                break handled;

            case 12:
            {
                // Shows column 2 of the selected missionTable row as a number, together with its name
                // string.
                String goalText = ResourceLoader.getFormattedString(120, new String[] {
                    (new StringBuffer()).append("").append(missionTable[club][selectedIndex][2]).toString(), ResourceLoader.getString(missionTable[club][selectedIndex][1])
                });
                screenMode = 13;
                showMessage(goalText);
                refreshCommands();
                captureWorld = true;
                break handled;
            }

            case 13:
                screenMode = 12;
                refreshCommands();
                captureWorld = true;
                break handled;

            default:
                break handled;
            }
            // Input is ignored while a timed event runs. pendingInput is left as is here.
            if(shakeTimer > 0)
                return;
            // A queued event is handled before goals and menus. Event 9 starts a light 5000 ms
            // alert and event 8 a strong one; other events show a message through showTurnEvent.
            if(turnEvent[0] != -1)
            {
                if(turnEvent[0] == 9)
                {
                    // Light alert: paint blinks the view dark every 150 ms with lightning bolts,
                    // and the scene shakes by up to 8 px.
                    shakeTimer = 5000;
                    strongShake = false;
                    freeLook = true;
                    refreshCommands();
                    updateMusicTempo();
                } else
                if(turnEvent[0] == 8)
                {
                    // Strong alert: the shake is 24*shakeTimer/5000 capped at 16 px, so 16 px at
                    // the start and 12 px with 2500 ms left.
                    shakeTimer = 5000;
                    strongShake = true;
                    freeLook = true;
                    refreshCommands();
                } else
                {
                    showTurnEvent();
                }
                turnEvent[0] = -1;
            } else
            if(reachedGoal >= 0)
            {
                String message;
                // The non-final messages read entry reachedGoal + 1, so they rely on it existing in
                // missionTable[club]. The last goal uses message 123 in stages 0 and 1, and message
                // 125 in stage 2.
                if(club == 0 && reachedGoal == 0)
                    message = ResourceLoader.getFormattedString(121, new String[] {
                        ResourceLoader.getString(missionTable[club][reachedGoal][1]), (new StringBuffer()).append("").append(missionTable[club][reachedGoal + 1][2]).toString(), ResourceLoader.getString(missionTable[club][reachedGoal + 1][1])
                    });
                else
                if(club < 2 && reachedGoal == missionTable[club].length - 1)
                    message = ResourceLoader.getFormattedString(123, new String[] {
                        ResourceLoader.getString(missionTable[club][reachedGoal][1])
                    });
                else
                if(club == 2 && reachedGoal == missionTable[club].length - 1)
                    message = ResourceLoader.getString(125);
                else
                    message = ResourceLoader.getFormattedString(122, new String[] {
                        ResourceLoader.getString(missionTable[club][reachedGoal][1]), (new StringBuffer()).append("").append(missionTable[club][reachedGoal + 1][2]).toString(), ResourceLoader.getString(missionTable[club][reachedGoal + 1][1])
                    });
                showMessage(message);
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                reachedGoal = -1;
            } else
            if(!freeLook)
            {
                // Every entry except 0 needs tutorialStep >= 10, apart from entry 4, which needs 8. The
                // hint comes first while hintsOn, and opening clears menuHintShown, so the
                // hint shows again next time.
                switch(menuSlots[menuIndex][0])
                {
                case 0:
                    if(!menuHintShown && hintsOn)
                    {
                        showScreenMessage(2);
                        stateTime = 0;
                        break;
                    }
                    menuHintShown = false;
                    showMenu(2);
                    break;

                case 1:
                    if(tutorialStep >= 10)
                    {
                        if(!menuHintShown && hintsOn)
                        {
                            showScreenMessage(10);
                            stateTime = 0;
                            break;
                        }
                        menuHintShown = false;
                        showMenu(5);
                    }
                    break;

                case 2:
                    if(tutorialStep >= 10)
                    {
                        if(!menuHintShown && hintsOn)
                        {
                            showScreenMessage(9);
                            stateTime = 0;
                            break;
                        }
                        menuHintShown = false;
                        showMenu(3);
                    }
                    break;

                case 3:
                    if(tutorialStep >= 10)
                    {
                        if(gameState.isUnitEnabled(38))
                        {
                            // This hint is shown only once, because confettiHintShown is never
                            // cleared here.
                            if(!confettiHintShown && hintsOn)
                            {
                                confettiHintShown = true;
                                showScreenMessage(11);
                                stateTime = 0;
                                break;
                            }
                            fireConfetti();
                            break;
                        }
                        showScreenMessage(17);
                        stateTime = 0;
                    }
                    break;

                case 4:
                    if(tutorialStep >= 8)
                    {
                        if(!menuHintShown && hintsOn)
                        {
                            showScreenMessage(12);
                            stateTime = 0;
                            break;
                        }
                        menuHintShown = false;
                        showMenu(4);
                    }
                    break;

                case 5:
                    if(tutorialStep >= 10)
                    {
                        // Bonus game opens after 40 days, or once cheatUnlocked is set.
                        if(dayCount < 40 && !cheatUnlocked)
                        {
                            showScreenMessage(8);
                            break;
                        }
                        screenMode = 10;
                        subState = 0;
                        showMessage(ResourceLoader.getString(111));
                        startMinigame();
                        captureWorld = true;
                        stateTime = 0;
                        refreshCommands();
                    }
                    break;

                case 6:
                    if(tutorialStep >= 10)
                    {
                        if(!menuHintShown && hintsOn)
                        {
                            showScreenMessage(4);
                            break;
                        }
                        menuHintShown = false;
                        showMenu(12);
                    }
                    break;

                default:
                    break;
                }
            } else
            {
                // In free look, confirm returns to the menu carousel.
                freeLook = !freeLook;
                refreshCommands();
            }
        }
        pendingInput = 0;
    }


    private int[] ringPointX;
    private int[] ringPointY;
    private AnimatedSprite troublemakerSprite;
    private Image[] danceTileImages;
    private AnimatedSprite globeCoreSprite;
    private AnimatedSprite globeSprite;
    private AnimatedSprite ringPointSprite;
    private AnimatedSprite listCursor;
    private AnimatedSprite fanMarker;
    private AnimatedSprite[] effectUnitSprites;
    private AnimatedSprite rigSparkle;
    private AnimatedSprite[] confettiSparkles;
    private AnimatedSprite[] speakerSprites;
    private AnimatedSprite[] speakerTopSprites;
    private AnimatedSprite[] speakerBaseSprites;
    private AnimatedSprite[] speakerTowerSprites;
    private AnimatedSprite[] podiumDancerSprites;
    private AnimatedSprite[] themeDancerSprites;
    private AnimatedSprite[] djAlarmedSprites;
    private AnimatedSprite[] djSprites;
    private AnimatedSprite[] cheeringDancerSprites;
    private AnimatedSprite[] dancerSprites;
    private AnimatedSprite[] promotionSprites;
    private AnimatedSprite lightRingSprite;
    private AnimatedSprite[] bouncerSprites;
    private AnimatedSprite[] themeCheeringSprites;

    private int[] confettiSparkleX;
    private int[] confettiSparkleY;

    private int particleCount;

    private int titleScrollTime;
    private boolean keyWhileLocked = false;


    private int lockMode = -1;
    private int hoverColumn = -1;
    private int viewCentreX;

    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeedY;
    private boolean confettiFlying;
    private int floorPhases[];
    private boolean cheering[];


    private int barSlideTime;

    private int lastShakeTimer;
    private int comboTimer;
    private int confettiBounce;


    private int throwOutTime;

    private int lookSpeedX;
    private int lookSpeedY;
    private boolean queueHintDue;

    private int barHeights[];
    private int boltX[] = new int[6], boltY[] = new int[6], boltAge[] = new int[6];

    private int animTick;


    private String[] listTitleLines;
    private boolean dirty = false;
    private int elapsedSinceEvent = 0;
    private int noInputTicks;
    private int promptPlayTime;
    private boolean queueHintShown;
    private int animClock;
    private int rowScrollTime;

    private int[] dancerCounts = new int[10],
            dancerTargets = new int[10],
            themeCounts = new int[4], themeTargets = new int[4];

    private int pendingTime;
    private int arrowUpHeight;
    private Command cmdHire;
    private int[] bubbleOffsetX,
            bubbleOffsetY,
            secondStrandSway,
            firstStrandSway,
            jitterTimer;

    /**
     * Runs one game step. Time is batched, pending input is handled first, then the active mode
     * advances its timers; in the club view a turn runs every 1000 ms and redistributes dancers
     * over the floor cells.
     */
    public final void update(int elapsedMs, int nowMs) {
        if (RecordStorage.onlineScores) {
            // playTime and promptPlayTime only grow while noInputTicks is at most 30000.
            noInputTicks += elapsedMs;
            if (noInputTicks <= 30000) {
                playTime += elapsedMs;
                promptPlayTime += elapsedMs;
            }
        }
        // Time is buffered in pendingTime until at least 40 has built up, then handed on in one step
        // capped at 250. Three calls of 15 produce one step of 45.
        if ((pendingTime += elapsedMs) < 40) {
            return;
        }
        elapsedMs = Math.min(250, pendingTime);
        pendingTime = 0;
        // Input recorded by the key and command handlers is applied before the mode's timers move.
        if (pendingInput == 1) {
            handleConfirm(elapsedMs);
        }
        if (pendingInput == 2) {
            handleBack(elapsedMs);
        }
        switch (screenMode) {
            case 12:
            case 6:
                advanceSparkles(elapsedMs);
                // In the restart dialog the title scrolls at 2000 ms per line, and the selected
                // row's text scrolls with rowScrollTime.
                if (innerMode == 1 && (titleScrollTime += elapsedMs) > 2000 * listTitleLines.length) {
                    titleScrollTime = 0;
                }
                if ((rowScrollTime += elapsedMs) > 2000 * (1 + listRowLines[selectedIndex].length - 1)) {
                    rowScrollTime = 0;
                }
                stateTime += elapsedMs;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                advanceSparkles(elapsedMs);
                stateTime += elapsedMs;
                if ((rowScrollTime += elapsedMs) > 2000 * (1 + listRowLines[selectedIndex].length - 1)) {
                    rowScrollTime = 0;
                }
                if ((titleScrollTime += elapsedMs) > 2000 * listTitleLines.length) {
                    titleScrollTime = 0;
                }
                listCursor.advance(elapsedMs);
                return;
            // Mode 13 has no break and continues into the mode 7 handling below.
            case 13:
                advanceSparkles(elapsedMs);
            case 7:
                advanceSparkles(elapsedMs);
                // On club selection the first tutorial message appears once the screen has shown
                // for over 500 ms and the slide has stopped.
                if (messageKind != 0 && tutorialStep == 0 && awayFromMainTime > 500 && clubSlideTimer == 0) {
                    showScreenMessage(0);
                }
                if (tutorialStep <= 0 && messageKind == 0) {
                    // While that message is up, messageTime counts its display time; otherwise the
                    // backdrop clock and away timer move.
                    messageTime += elapsedMs;
                } else {
                    addScroll(elapsedMs, nowMs);
                }
                // clubSlideTimer counts down to 0 and is clamped there.
                if (clubSlideTimer > 0) {
                    clubSlideTimer -= elapsedMs;
                    if (clubSlideTimer < 0) {
                        clubSlideTimer = 0;
                    }
                }
                break;
            case 8:
                advanceSparkles(elapsedMs);
                stateTime += elapsedMs;
                return;
            case 10:
                switch (subState) {
                    case 0:
                        advanceSparkles(elapsedMs);
                        stateTime += elapsedMs;
                        titleScrollTime += elapsedMs;
                        return;
                    case 1:
                        updateMinigame(elapsedMs);
                        return;
                    case 2:
                        advanceSparkles(elapsedMs);
                        stateTime += elapsedMs;
                        titleScrollTime += elapsedMs;
                        return;
                }
                return;
            case 1:
                // lastShakeTimer keeps the value from before this step. So lastShakeTimer > 0 together
                // with shakeTimer <= 0 below means the alert ran out during this step.
                lastShakeTimer = shakeTimer;
                shakeTimer -= elapsedMs;
                // A look speed of ±1 moves the centre one eighth of a pixel per millisecond, 125
                // px per second.
                viewCentreX += lookSpeedX * elapsedMs;
                viewCentreY += lookSpeedY * elapsedMs;
                if (shakeTimer > 0) {
                    // While the alert lasts, only the bolts move. Each bolt whose timer runs
                    // out jumps to a random screen point with a new timer below 512.
                    for (int i = 0; i < boltAge.length; i++) {
                        boltAge[i] -= elapsedMs;
                        if (boltAge[i] < 0) {
                            boltX[i] = gameState.nextRandom(GameMIDlet.screenWidth);
                            boltY[i] = gameState.nextRandom(GameMIDlet.screenHeight);
                            boltAge[i] = gameState.nextRandom(512);
                        }
                    }
                    return;
                }
                // Each odd tutorialStep set by a purchase in handleConfirm becomes the next even
                // value on the next club step, with notice kinds 18, 19, 20 and 21; step 10 also
                // uncaps morale.
                if (tutorialStep == 3) {

                    tutorialStep = 4;

                    saveMissions();

                    showScreenMessage(18);

                } else if (tutorialStep == 5) {

                    tutorialStep = 6;

                    saveMissions();

                    showScreenMessage(19);
                } else if (tutorialStep == 7) {

                    tutorialStep = 8;

                    saveMissions();
                    showScreenMessage(20);
                } else if (tutorialStep == 9) {

                    tutorialStep = 10;

                    saveMissions();
                    showScreenMessage(21);
                    gameState.moraleUncapped = true;
                } else if (lastShakeTimer > 0) {
                    if (strongShake) {
                        showScreenMessage(15);
                    } else {
                        showScreenMessage(16);
                    }
                    refreshCommands();
                    stateTime = 0;
                }
                updateView(elapsedMs);
                updateScene(elapsedMs);
                updateSceneSprites(elapsedMs);
                // stateTime stays 0 in the club view, so a dialog opened from here starts its
                // opening animation from 0.
                stateTime = 0;
                turnTime += elapsedMs;
                elapsedSinceEvent += elapsedMs;
                barSlideTime += elapsedMs;
                listCursor.advance(elapsedMs);
                // The first club step moves the tutorial from 0 or 1 to 2 and shows notice 1.
                if (tutorialStep <= 1) {
                    tutorialStep = 2;
                    saveMissions();
                    showScreenMessage(1);
                    stateTime = 0;
                } else if (queueHintDue && hintsOn) {
                    queueHintDue = false;
                    queueHintShown = true;
                    showScreenMessage(13);
                }
                if (turnTime >= 1000) {
                    // advanceTurn returns the next event as {kind, unit}. A queued event makes the
                    // next update run handleConfirm, which shows it.
                    turnEvent = gameState.advanceTurn();
                    if (RecordStorage.onlineScores && reportBasePending) {
                        reportBasePending = false;
                        reportedMorale = gameState.getMorale();
                    }
                    if (turnEvent[0] != -1) {
                        pendingInput = 1;
                    }
                    // Subtracting keeps the overshoot, so turns stay on a 1000 ms grid.
                    turnTime -= 1000;
                    dayCount++;
                    // A newly reached goal is saved, then both reported and marked in the
                    // carousel.
                    int missionIndex = completeMissions();
                    if (missionIndex >= 0) {
                        saveMissions();
                        reachedGoal = missionIndex;
                        markedGoal = missionIndex;
                    }
                    if (turnEvent[0] == -1) {
                        if (reachedGoal >= 0) {
                            pendingInput = 1;
                        } else if (RecordStorage.onlineScores && promptPlayTime >= 1800000) {
                            promptPlayTime = 0;
                            showMessage(ResourceLoader.getString(145));
                            screenMode = 8;
                            captureWorld = true;
                            promptPending = true;
                            refreshCommands();
                            return;
                        }
                    }
                    // crowdSize gives the number of floor places to fill this turn.
                    int crowd = crowdSize();
                    int troublemakers = 0;
                    int troublemakerCells = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        if (gameState.isSlotOccupiedBy(45 + slot)) {
                            troublemakers++;
                        }
                    }
                    // The budget is the crowd size minus the troublemakers (units 45 to 47) in
                    // their slots, and never goes below zero.
                    int budget = crowd - troublemakers;
                    if (budget < 0) {
                        budget = 0;
                    }
                    // Counts and targets are rebuilt from scratch every turn.
                    for (int type = 0; type < dancerTargets.length; type++) {
                        dancerTargets[type] = 0;
                        dancerCounts[type] = 0;
                    }
                    for (int theme = 0; theme < themeCounts.length; theme++) {
                        themeCounts[theme] = 0;
                        themeTargets[theme] = 0;
                    }
                    for (int cell = 0; cell < cellStates.length; cell++) {
                        // Cells at or above floorCapacity are freed, so only cells below it are
                        // counted and refilled.
                        if (cell >= floorCapacity()) {
                            cellStates[cell] = -1;
                        }
                    }
                    // Count the current assignments per type
                    for (int cell = 0; cell < cellStates.length; cell++) {
                        // Cell states as counted here: -1 is free, 0 and 1 are both type 0, 2 to 7
                        // are type state-1, 8 is a troublemaker, and 9 and up count into
                        // themeCounts[state-9].
                        if (cellStates[cell] > 8) {
                            themeCounts[cellStates[cell] - 8 - 1]++;
                        } else {
                            if (cellStates[cell] != -1 && cellStates[cell] != 8) {
                                if (cellStates[cell] == 0 || cellStates[cell] == 1) {
                                    dancerCounts[0]++;
                                } else {
                                    dancerCounts[cellStates[cell] - 1]++;
                                }
                            }
                            if (cellStates[cell] == 8) {
                                troublemakerCells++;
                            }
                        }
                    }
                    for (int type = 0; type < dancerTargets.length; type++) {
                        dancerTargets[type] = 0;
                    }
                    // Slot 8 holds a theme unit and its level. Unit 22 maps to theme 0, unit 20 to
                    // theme 2 and any other to theme 1.
                    if (gameState.getSlot(8, 0) != -1) {
                        int kind = gameState.getSlot(8, 0);
                        int riseLevels = gameState.getUnitStat(kind, 8);
                        int fallLevels = gameState.getUnitStat(kind, 9);

                        int level = gameState.getSlot(8, 1);
                        int theme = 1;
                        if (kind == 22) {
                            theme = 0;
                        } else if (kind == 20) {
                            theme = 2;
                        }
                        // The target rises linearly up to riseLevels, falls back to zero across the
                        // next fallLevels levels, and is zero beyond that. It is then doubled and capped
                        // at budget. With budget 10, riseLevels 4, fallLevels 8 and level 6: 10*(8-2)/8 = 7,
                        // doubled to 14, capped to 10.
                        if (level >= riseLevels + fallLevels) {
                            themeTargets[theme] = 0;
                        } else {
                            if (level <= riseLevels) {
                                themeTargets[theme] = budget * level / riseLevels;
                            } else {
                                themeTargets[theme] = budget * (fallLevels - (level - riseLevels)) / fallLevels;
                            }
                            themeTargets[theme] *= 100;
                            themeTargets[theme] /= 50;
                        }
                        if (themeTargets[theme] > budget) {
                            themeTargets[theme] = budget;
                        }
                        budget -= themeTargets[theme];
                        // Unit 21 spreads theme 1's target over all four themes: a target of 8
                        // becomes 2 in each theme.
                        if (kind == 21) {
                            themeTargets[0] = themeTargets[1] / 4;
                            themeTargets[2] = (themeTargets[1] / 2) - themeTargets[0];
                            themeTargets[3] = (themeTargets[1] - themeTargets[2] - themeTargets[0]) / 2;
                            themeTargets[1] = themeTargets[1] - themeTargets[0] - themeTargets[2] - themeTargets[3];
                        }
                    }
                    int vals[], order[];
                    // vals starts as a copy of the simulation's weights, one per dancer type.
                    vals = new int[gameState.weights.length];
                    order = new int[vals.length];
                    for (int type = 0; type < order.length; type++) {
                        vals[type] = gameState.weights[type];
                        order[type] = type;
                    }
                    // Hand out the remaining budget to the types with the highest values
                    if (budget > 0) {
                        // Each unit sorts order by vals, highest first, gives the unit to the top
                        // type and lowers that type's value by 256/budget, so a high weight can
                        // win several units. With budget 4 each win costs 64.
                        for (int unit = 0; unit < budget; unit++) {
                            for (int m = 0; m < vals.length; m++) {
                                for (int n = 0; n < vals.length; n++) {
                                    if (m == n) {
                                        continue;
                                    }
                                    if (vals[order[m]] > vals[order[n]]) {
                                        int tmp = order[m];
                                        order[m] = order[n];
                                        order[n] = tmp;
                                    }
                                }
                            }
                            dancerTargets[order[0]]++;
                            vals[order[0]] -= 256 / budget;
                        }
                    }

                    // Remove surplus assignments, then fill up to the targets at random free cells
                    for (int cell = 0; troublemakerCells > troublemakers; ) {
                        if (cellStates[cell] == 8) {
                            cellStates[cell] = -1;
                            troublemakerCells--;
                        }
                        cell++;
                    }

                    // Surplus theme cells are freed the same way, scanning from cell 0.
                    for (int theme = 0; theme < themeCounts.length; theme++) {
                        for (int cell = 0; themeCounts[theme] > themeTargets[theme]; cell++) {
                            if (cellStates[cell] == 9 + theme) {
                                cellStates[cell] = -1;
                                themeCounts[theme]--;
                            }
                        }
                    }
                    // Then surplus dancers are freed; type 0 owns both states 0 and 1.
                    for (int type = 0; type < vals.length; type++) {
                        for (int cell = 0; dancerCounts[type] > dancerTargets[type]; cell++) {
                            if (type == 0) {
                                if (cellStates[cell] == 0 || cellStates[cell] == 1) {
                                    cellStates[cell] = -1;
                                    dancerCounts[0]--;
                                }
                            } else if (cellStates[cell] - 1 == type) {
                                cellStates[cell] = -1;
                                dancerCounts[type]--;
                            }
                        }
                    }
                    // Filling picks random cells below floorCapacity until each target is met. These
                    // loops only end if there are enough free cells for all targets. Type 0 gets
                    // state 0 on even cells and 1 on odd ones.
                    for (int cell, type = 0; type < vals.length; type++) {
                        while (dancerCounts[type] < dancerTargets[type]) {
                            cell = gameState.nextRandom(floorCapacity());
                            if (cellStates[cell] == -1) {
                                if (type == 0) {
                                    if ((cell & 1) == 0) {
                                        cellStates[cell] = 0;
                                    } else {
                                        cellStates[cell] = 1;
                                    }
                                    dancerCounts[0]++;
                                    continue;
                                }
                                cellStates[cell] = type + 1;
                                dancerCounts[type]++;
                            }
                        }
                    }

                    // Theme dancers take state 9 plus their theme.
                    for (int cell, theme = 0; theme < themeCounts.length; theme++) {
                        while (themeCounts[theme] < themeTargets[theme]) {
                            cell = gameState.nextRandom(floorCapacity());
                            if (cellStates[cell] == -1) {
                                cellStates[cell] = 8 + theme + 1;
                                themeCounts[theme]++;
                            }
                        }
                    }

                    // One state 8 cell per troublemaker in slots 45 to 47.
                    while (troublemakerCells < troublemakers) {
                        int cell = gameState.nextRandom(floorCapacity());
                        if (cellStates[cell] == -1) {
                            cellStates[cell] = 8;
                            troublemakerCells++;
                        }
                    }
                    for (int slot = 0; slot < 3; slot++) {
                        if (gameState.isSlotOccupiedBy(45 + slot)) {
                            // A troublemaker's exit sprite jumps back to its first frame when
                            // its remaining time reaches 1.
                            if (gameState.remainingTime(18 + slot) == 1) {
                                troublemakerExitSprites[slot].setFrame(0);
                            }
                        }
                    }
                    // A cell is cheering while djCheerTime is positive and its type matches an
                    // occupied slot (2 with 29, 3 with 30, 5 with 31, 4 with 32, 6 with 33, 7 with
                    // 34), or at any time while the crowd is excited.
                    for (int cell = 0; cell < floorCapacity(); cell++) {
                        if (djCheerTime > 0 && (

                                cellStates[cell] == 7 && gameState.isSlotOccupiedBy(34)
                                        || cellStates[cell] == 5 && gameState.isSlotOccupiedBy(31)
                                        || cellStates[cell] == 2 && gameState.isSlotOccupiedBy(29)
                                        || cellStates[cell] == 3 && gameState.isSlotOccupiedBy(30)
                                        || cellStates[cell] == 4 && gameState.isSlotOccupiedBy(32)
                                        || cellStates[cell] == 6 && gameState.isSlotOccupiedBy(33))
                                ) {
                            cheering[cell] = true;
                        } else if (gameState.crowdExcited) {
                            cheering[cell] = true;
                        } else {
                            cheering[cell] = false;
                        }
                    }
                    return;
                }
                break;
        }

    }

    /**
     * Advances club decorations by elapsed ms: speakers, floor lights by floor type, the rotating
     * ring, bubbles, strands, the globe, confetti and the booth bars.
     */
    private void updateScene(int elapsed) {
        // The confetti icon bounce decays by one unit per ms; paint treats negative values as 0.
        confettiBounce -= elapsed;
        int speakerItem;
        if ((speakerItem = gameState.getSlot(7, 0)) != -1) {
            // Slot 7 values from 16 up animate a growing set of sprites. Value 16 animates only
            // speakerSprites[0]; value 19 animates speakerSprites[3], speakerTopSprites[2], speakerBaseSprites[1] and
            // speakerTowerSprites[0].
            speakerSprites[speakerItem - 16].advance(elapsed);
            if (speakerItem > 16) {
                speakerTopSprites[speakerItem - 17].advance(elapsed);
            }
            if (speakerItem > 17) {
                speakerBaseSprites[speakerItem - 18].advance(elapsed);
            }
            if (speakerItem > 18) {
                speakerTowerSprites[speakerItem - 19].advance(elapsed);
            }
        }

        // animClock drives most decoration phases below and in the draw methods.
        animClock += elapsed;

        lightRingSprite.advance(elapsed);
        fanMarker.advance(elapsed);

        // brightnessRange is the brightness span, 256 per tile image. sweepStep runs 0..41, so sweepPos sweeps -21..20, and
        // sweepAxis is 0 or 1, choosing a column or a row sweep. At animClock 2000, sweepPos = 10 and sweepAxis = 0.
        int brightnessRange = 256 * danceTileImages.length;
        int sweepStep = (animClock >> 6) % 42;
        int sweepPos = sweepStep - 21;
        int cellIndex = 0;
        int sweepAxis = ((animClock >> 7) % 42) / 21;

        // Promotion sprites animate only while their units are installed; sprite 2 also needs the
        // SMS feature.
        if (gameState.isSlotOccupiedBy(42)) {
            promotionSprites[1].advance(elapsed);
        }
        if (gameState.isSlotOccupiedBy(43) && RecordStorage.smsEnabled) {
            promotionSprites[2].advance(elapsed);
        }
        // Floor light pattern depends on the installed floor type
        int floorType;
        // In this branch floorType is 12, so the 5 by 5 size is used: 25 lights.
        if ((floorType = gameState.getSlot(6, 0)) == 12) {
            int cols;
            int rows;

            if (floorType == 14) {
                cols = 7;
                rows = 9;
            } else {
                cols = 5;
                rows = 5;
            }

            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    int distance;

                    if (sweepAxis > 0) {
                        distance = Math.abs(row - sweepPos);
                    } else {
                        distance = Math.abs(col - sweepPos);
                    }

                    // Cells within danceTileImages.length of the sweep line are lit by their distance
                    // to it. The rest fade by elapsed on even cells and twice that on odd ones, and restart at a
                    // random level once they drop below zero.
                    if (distance < danceTileImages.length) {
                        // A cell at distance d from the sweep line gets image index d: with 5
                        // images the range is 1280, distance 2 gives 512, and 512 >> 8 is 2.
                        floorLights[cellIndex] = (distance * brightnessRange) / danceTileImages.length;
                    } else {
                        floorLights[cellIndex] -= elapsed + ((row + col) & 1) * elapsed;
                        if (floorLights[cellIndex] < 0) {
                            floorLights[cellIndex] = gameState.nextRandom(brightnessRange);
                        }
                    }
                    cellIndex++;
                }

            }

        } else if (floorType == 13) {
            // Type 13 uses a 7 by 7 grid with coordinates -3 to 3 around the centre.
            for (int row = -3; row < 4; row++) {
                for (int col = -3; col < 4; col++) {
                    int distance;

                    if (sweepAxis > 0) {
                        distance = Math.abs(row - sweepPos);
                    } else {
                        distance = Math.abs(col - sweepPos);
                    }

                    if (distance < danceTileImages.length) {
                        floorLights[cellIndex] = (distance * brightnessRange) / danceTileImages.length;
                    } else {
                        // Off the sweep line, cells cycle by their Manhattan distance from the
                        // centre plus animClock, kept below brightnessRange.
                        floorLights[cellIndex] = (((Math.abs(col) + Math.abs(row)) << 6) + animClock) % brightnessRange;
                    }

                    cellIndex++;
                }

            }

        } else if (floorType == 15) {
            for (int ring = 0; ring < 5; ring++) {
                int level;

                // Each of the 5 square rings on the 9x9 board gets a triangle wave. level runs over
                // 0..2*brightnessRange-1 and values from brightnessRange up are mirrored down, so the result stays within
                // 0..brightnessRange-1. Cells of odd parity get half of it.
                if ((level = ((ring + (animClock >> 6)) << 8) % (brightnessRange << 1)) >= brightnessRange) {
                    level = (brightnessRange << 1) - 1 - level;
                }

                for (int col = ring; col < 9 - ring; col++) {
                    floorLights[ring * 9 + col] = level >> ((col + ring) & 1);
                    floorLights[(8 - ring) * 9 + col] = level >> ((col + ring) & 1);
                }

                for (int row = ring + 1; row < 9 - (ring + 1); row++) {
                    floorLights[row * 9 + ring] = level >> ((row + ring) & 1);
                    floorLights[row * 9 + (9 - 1) - ring] = level >> ((row + ring) & 1);
                }
            }

        } else if (floorType == 14) {
            // Type 14 is 9 rows by 7 columns, 63 cells, each shifted by its floorPhases entry so
            // the wave runs across the floor.
            int tileCount = danceTileImages.length;
            int wavePhase = 256 - (animClock >> 2);

            for (int cell = 0; cell < 63; cell++) {
                // Masking to 0..255 before scaling by danceTileImages.length keeps every value below brightnessRange.
                floorLights[cell] = ((wavePhase - floorPhases[cell]) & 255) * tileCount;
            }

        }
        if (gameState.getSlot(3, 0) >= 10 || gameState.isSlotOccupiedBy(5)) {
            // Rotate the ring frame points around the sprite origin
            int boxes[][] = ringPointSprite.getFrameBoxes();
            int angle = animClock >> 3;

            for (int n = 0; n < boxes.length; n++) {
                int xPos = boxes[n][1] - ringPointSprite.getOriginX();
                int yPos = boxes[n][2] - ringPointSprite.getOriginY();

                ringPointX[n] = (((xPos * sin(angle + 64)) + (yPos * sin(angle))) << 4) >> 21;
                ringPointY[n] = (((-xPos * sin(angle)) + (yPos * sin(angle + 64))) << 4) >> 21;
            }

        }

        // The rig sparkle animates when slot 3 holds 9 or more.
        if (gameState.getSlot(3, 0) >= 9) {
            rigSparkle.advance(elapsed);
        }

        if (gameState.isSlotOccupiedBy(7)) {
            for (int bubble = 0; bubble < 4; bubble++) {
                bubbleOffsetX[bubble] += (sin((bubble * 23) + (animClock / (12 + bubble))) * elapsed) >> 12;
                // Items fall from 65536 by about (30000 + sin) * elapsed / 4096 per step. At elapsed =
                // 100 with a zero cosine term that is 732 per step, about 90 steps in all. They
                // then restart at the top with bubbleOffsetX reset.
                bubbleOffsetY[bubble] -= ((30000 + sin((bubble * 40) + (animClock / (20 + (bubble << 1))))) * elapsed) >> 12;

                if (bubbleOffsetY[bubble] < 0) {
                    bubbleOffsetX[bubble] = 0;
                    bubbleOffsetY[bubble] = 65536;
                }
            }

        }
        if (gameState.isSlotOccupiedBy(8)) {
            for (int point = 0; point < 8; point++) {
                // Both strand sway arrays get new random values from -8 to 8 on every step;
                // drawEffectUnit scales them.
                secondStrandSway[point] = (gameState.nextRandom(17) - 8);
                firstStrandSway[point] = (gameState.nextRandom(17) - 8);
                jitterTimer[point] -= elapsed;

                if (jitterTimer[point] < 0) {
                    jitterTimer[point] = gameState.nextRandom(256);
                }
            }

        }
        if (gameState.isSlotOccupiedBy(6)) {
            // Effect unit 6's sprite animates only while it is installed.
            effectUnitSprites[0].advance(elapsed);
        }

        if (gameState.getSlot(3, 0) == 11) {
            globeCoreSprite.advance(elapsed);
            globeSprite.advance(elapsed);
        }

        updateConfetti(elapsed);

        if (gameState.getSlot(1, 0) != -1) {
            // videoTime runs while slot 1 holds a video unit; drawBooth shows static below 1000.
            videoTime += elapsed;

            // At club 2 the bars decay and respawn within 0..512. At club 1 they are
            // redrawn within -512..512 on every step.
            if (club == 2) {
                for (int bar = 0; bar < barHeights.length; bar++) {
                    barHeights[bar] -= elapsed;

                    if (barHeights[bar] < 0) {
                        barHeights[bar] = gameState.nextRandom(513);
                    }
                }

            } else if (club == 1) {
                for (int bar = 0; bar < barHeights.length; bar++) {
                    barHeights[bar] = gameState.nextRandom(1025) - 512;
                }

            }
        }
    }

    /**
     * Moves the confetti particles and respawns the sparkles, for elapsed ms.
     */
    private void updateConfetti(int elapsed) {
        // The particle pass only runs while confettiFlying is set. It clears the flag and sets it again
        // only if some particle still lies within 0..65536. Once every particle has left that
        // range, the pass stops.
        if (confettiFlying) {
            confettiFlying = false;

            for (int particle = 0; particle < particleCount; particle++) {
                // Speed factor: for particle below 10 it is (particle+15), and for particle from 10 to 19 it is
                // doubled. For example, particle = 12 gives 54.
                int speed = (particle + 15) * (1 + (((particle * 3) / 30)));

                // Sideways drift follows a sine of particle index and time, scaled by speed.
                // particleX is a 16.16 fraction of the screen width.
                particleX[particle] += (sin((particle * 25) + (animClock >> 4)) * elapsed * speed) >> 18;
                // Positive particleSpeedY moves a particle up, with particleY falling toward 0 at
                // the top. The speed drops by one per ms, so the particle slows and falls back;
                // reaching the top restarts it at the bottom with a new x.
                particleSpeedY[particle] -= elapsed;
                particleY[particle] -= (particleSpeedY[particle] * elapsed) >> 4;

                if (particleY[particle] <= 0) {
                    particleY[particle] = 65536;
                    particleX[particle] = gameState.nextRandom(65536);
                }

                if (particleY[particle] < 0 || particleY[particle] > 65536) {
                    continue;
                }

                confettiFlying = true;
            }

            for (int sparkle = 0; sparkle < confettiSparkles.length; sparkle++) {
                confettiSparkles[sparkle].advance(elapsed);

                // nextRandom(250)/elapsed is zero when the draw is below elapsed, so a sparkle respawns with a
                // chance of about elapsed/250 per step: 20% at elapsed = 50, and always at the 250 cap.
                if (gameState.nextRandom(250) / elapsed == 0) {
                    confettiSparkleX[sparkle] = gameState.nextRandom(176);
                    confettiSparkleY[sparkle] = gameState.nextRandom(240);
                }
            }
        }
    }

    /**
     * Advances the animated people (DJ, dancers, bouncer, podium dancer, troublemaker exits) and
     * counts down djCheerTime and throwOutTime, both of which may go below zero.
     */
    private void updateSceneSprites(int elapsed) {
        djCheerTime -= elapsed;

        if (gameState.useAltSprites) {
            podiumDancerSprites[1].advance(elapsed);
            if (gameState.isSlotOccupiedBy(39)) {
                bouncerSprites[2].advance(elapsed);
            }
        }

        throwOutTime -= elapsed;
        if (throwOutTime > 0 && gameState.isSlotOccupiedBy(39)) {
            bouncerSprites[1].advance(elapsed);
        }

        if (gameState.getSlot(11, 0) != -1) {
            AnimatedSprite[] djSpriteSet = djSprites;

            if (gameState.useAltSprites) {
                djSpriteSet = djAlarmedSprites;
            }

            // DJ units 29 to 34 index the sprite arrays from 0.
            djSpriteSet[gameState.getSlot(11, 0) - 29].advance(elapsed);
        }

        for (int i = 0; i < themeDancerSprites.length; i++) {
            themeDancerSprites[i].advance(elapsed);
        }

        for (int i = 0; i < 8; i++) {
            cheeringDancerSprites[i].advance(elapsed);
        }

        for (int i = 0; i < themeCheeringSprites.length; i++) {
            themeCheeringSprites[i].advance(elapsed);
        }

        for (int i = 0; i < 8; i++) {
            if (i == 0) {
                dancerSprites[i].advance(elapsed);
            } else {
                dancerSprites[i].advance(elapsed);
            }
        }

        podiumDancerSprites[0].advance(elapsed);
        troublemakerSprite.advance(elapsed);
        if (gameState.isSlotOccupiedBy(39)) {
            bouncerSprites[0].advance(elapsed);
        }
        for (int badge = 0; badge < 3; badge++) {
            if (gameState.isSlotOccupiedBy(45 + badge)) {
                if (gameState.remainingTime(18 + badge) <= 1) {
                    troublemakerExitSprites[badge].advance(elapsed);
                }
            }
        }

    }




    /**
     * Bottom of the drawn scene area. It equals the screen height unless the screen is taller than
     * 240.
     */
    private int viewHeight;
    private int panelY;
    /**
     * Clock for the menu backdrop shapes, advanced by addScroll.
     */
    private int backdropClock;
    /**
     * Draw offset of the 176 by 240 scene. updateView computes it and originY, and scene drawing
     * adds them to sprite positions.
     */
    private int originX;
    private int originY;
    /**
     * Original animation lengths of the dancer sprites, kept so updateMusicTempo can rescale them
     * for each tempo.
     */
    private int[] dancerDurations;
    private int[] themeDancerDurations;
    /**
     * Height of the HUD strip. initData replaces this starting value with the HUD tile height.
     */
    private int topMargin = 13;
    /**
     * Set by initLayout when the screen is narrower than the scene, so updateView follows the view
     * centre horizontally.
     */
    private boolean centerHorizontal;
    /**
     * Set by initLayout when the area below the HUD is shorter than the scene, so updateView
     * follows the view centre vertically.
     */
    private boolean centerVertical;
    private boolean musicRestartNeeded;
    /**
     * Milliseconds per beat of the current track. drawLights divides by it.
     */
    private int beatLength;
    private boolean hintShown = false;
    /**
     * saveState writes only while this is set. Club selection turns it off and club loading turns
     * it back on.
     */
    private boolean savingEnabled = true;
    /**
     * The commands are created once, by the first onEnter that reaches that branch.
     */
    private boolean commandsCreated;

    // Clamps the view origin to the 176x240 scene and derives the visible height.
    private void updateView(int elapsed) {
        if (freeLook) {
            freeLookTime += elapsed;
            // freeLookTime wraps to 0 once it passes 10000, so it stays bounded.
            if (freeLookTime > 10000) {
                freeLookTime = 0;
            }
        }

        int visibleHeight = GameMIDlet.screenHeight - topMargin;
        if (centerVertical) {
            originY = (viewCentreY >> 3) - (visibleHeight >> 1);
        }

        // originX is clamped to 0..176-screenWidth and then negated into a draw offset. With width
        // 128 and a centre at 88 px: 88 - 64 = 24, which becomes -24.
        if (centerHorizontal) {
            originX = (viewCentreX >> 3) - (GameMIDlet.screenWidth >> 1);
            if (originX < 0) {
                originX = 0;
            }

            if (originX + GameMIDlet.screenWidth >= 176) {
                originX = 176 - GameMIDlet.screenWidth;
            }

            originX = -originX;
        }

        if (originY + visibleHeight > 240) {
            originY = 240 - visibleHeight;
            // The clamp writes the centre back into viewCentreY, which is kept in eighths of a
            // pixel, so the next frame starts from the clamped spot; the + binds before the <<.
            // With screenHeight 208 and topMargin 13, visibleHeight is 195, originY becomes 45 and
            // viewCentreY becomes (45 + 97) << 3 = 1136.
            viewCentreY = originY + (visibleHeight >> 1) << 3;
        }

        if (originY < 0) {
            originY = 0;
            viewCentreY = visibleHeight >> 1 << 3;
        }

        // Without vertical centring the scene is placed by half the height difference.
        if (!centerVertical) {
            originY = 240 - GameMIDlet.screenHeight >> 1;
        }

        // The origin becomes a draw offset below the HUD.
        originY = topMargin - originY;
        viewHeight = GameMIDlet.screenHeight;
        // On screens taller than 240 the view ends at the scene's bottom edge.
        if (GameMIDlet.screenHeight > 240) {
            viewHeight = originY + 240;
        }

    }

    /**
     * Whether a list row may take the selection: every row in options, unit 43 only with the SMS
     * feature on and the unit enabled, and every other row.
     */
    private boolean isRowSelectable(int unitId) {
        if (screenMode == 6) {
            return true;
        } else if (unitId == 43) {
            return RecordStorage.smsEnabled && gameState.isUnitEnabled(unitId);
        } else {
            return true;
        }
    }

    // Picks the music track for the current slot and rescales the animations to its tempo.
    private void updateMusicTempo() {
        int trackId = -1;
        if (playing) {
            trackId = gameState.getSlot(11, 0);
        }

        // DJs 29 to 34 play tracks 7, 8, 10, 9, 11 and 12; the options screen halts music, and
        // with no DJ track 6 plays.
        if (soundOn) {
            if (!playing) {
                music.play(6, -1);
            } else if (screenMode == 6) {
                music.halt();
            } else if (trackId != -1) {
                if (trackId == 29) {
                    music.play(7, -1);
                } else if (trackId == 30) {
                    music.play(8, -1);
                }

                if (trackId == 31) {
                    music.play(10, -1);
                } else if (trackId == 32) {
                    music.play(9, -1);
                }

                if (trackId == 33) {
                    music.play(11, -1);
                } else if (trackId == 34) {
                    music.play(12, -1);
                }
            } else {
                music.play(6, -1);
            }
        }

        if (playing) {
            // Tempo per DJ, 120 bpm when none is installed.
            int bpm = 120;
            if (trackId == 29) {
                bpm = 105;
            } else if (trackId == 30) {
                bpm = 200;
            } else if (trackId == 31) {
                bpm = 120;
            } else if (trackId == 32) {
                bpm = 95;
            } else if (trackId == 33) {
                bpm = 150;
            } else if (trackId == 34) {
                bpm = 117;
            }

            beatLength = 60000 / bpm;
            int i;
            // Without a track, the raw pattern values are used unscaled. Both loops assume
            // dancerDurations and dancerSprites have at least eight entries.
            if (trackId == -1) {
                for (i = 0; i < 8; ++i) {
                    dancerSprites[i].rescale(dancerDurations[i]);
                }

                for (i = 0; i < themeDancerSprites.length; ++i) {
                    themeDancerSprites[i].rescale(themeDancerDurations[i]);
                }
            } else {
                for (i = 0; i < 8; ++i) {
                    // Pattern values are durations at 100 bpm (60000 / 100 = 600), so this scales
                    // them by 100 / bpm. At 200 bpm beatLength is 300 and a value of 600 becomes
                    // 300. Multiplying before dividing keeps integer precision.
                    int duration = beatLength * dancerDurations[i] / 600;
                    dancerSprites[i].rescale(duration);
                }

                for (i = 0; i < themeDancerSprites.length; ++i) {
                    int duration = beatLength * themeDancerDurations[i] / 600;
                    themeDancerSprites[i].rescale(duration);
                }
            }
        }

    }

    /**
     * Re-reads the sound (slot 3) and hint (slot 11) settings, where 0 means on. Menu music
     * restarts when sound was just turned on or onEnter flagged a restart.
     */
    protected final void applySoundSettings() {
        boolean wasSoundOn = soundOn;
        if (RecordStorage.getIntSlot(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        music.setEnabled(soundOn);
        if (!wasSoundOn && soundOn || soundOn && musicRestartNeeded) {
            music.play(6, -1);
            musicRestartNeeded = false;
        }

        if (RecordStorage.getIntSlot(11) == 0) {
            hintsOn = true;
        } else {
            hintsOn = false;
        }

    }

    /**
     * Runs when this screen becomes active. It either queues the SMS flow, returns from it to the
     * club, or shows club selection after reading the morale and funds of all three saved clubs.
     */
    public final void onEnter() {
        this.hintShown = false;
        this.requestedAction = 0;
        if (RecordStorage.smsEnabled && RecordStorage.getScreen() == 14) {
            // This path queues action 3 for applyPending, flags a resume and a music restart,
            // and skips building the commands.
            this.requestedAction = 3;
            this.sms.returnMode = 4;
            this.resumeRequested = true;
            this.musicRestartNeeded = true;
        } else {
            // Commands are built once and reused on later calls.
            if (!this.commandsCreated) {
                this.commandsCreated = true;
                this.cmdOk = new Command(ResourceLoader.getString(5), Command.OK, 1);
                this.cmdGoBack = new Command(ResourceLoader.getString(7), Command.BACK, 1);
                this.cmdSelect = new Command(ResourceLoader.getString(4), Command.OK, 1);
                this.cmdYes = new Command(ResourceLoader.getString(9), Command.OK, 1);
                this.cmdNo = new Command(ResourceLoader.getString(10), Command.BACK, 1);
                this.cmdOptions = new Command(ResourceLoader.getString(41), Command.BACK, 1);
                this.cmdResume = new Command(ResourceLoader.getString(6), Command.BACK, 1);
                this.cmdBuy = new Command(ResourceLoader.getString(38), Command.OK, 1);
                this.cmdHire = new Command(ResourceLoader.getString(39), Command.OK, 1);
                this.cmdBook = new Command(ResourceLoader.getString(40), Command.OK, 1);
                this.cmdDone = new Command(ResourceLoader.getString(45), Command.OK, 1);
            }

            // Back from the SMS flow without a resume: a sent SMS grants unit 43 and enables unit
            // 35, then play continues in the club view.
            if (RecordStorage.smsEnabled && this.lastAction == 3 && !this.resumeRequested) {
                if (this.sms.consumeSent()) {
                    this.gameState.purchaseUnit(43);
                    this.gameState.setUnitEnabled(35, true);
                }

                this.saveState();
                this.updateMusicTempo();
                this.refreshCommands();
                this.redrawWorld = true;
                this.paused = false;
                this.screenMode = 1;
            } else {
                // Saving stays off while club selection is shown; club loading in handleConfirm
                // turns it back on.
                this.savingEnabled = false;
                if (RecordStorage.smsEnabled && this.lastAction == 3 && this.resumeRequested) {
                    this.firstStart = true;
                }

                if (this.gameState == null) {
                    this.loadGameData();
                }

                int savedClub = club;

                // club is borrowed as the slot index while all three slots are read, and it
                // is restored after the loop.
                for (int i = 0; i < 3; ++i) {
                    club = i;

                    try {
                        loadState();
                    } catch (Exception e) {
                        // No saved game for this slot: fall back to the bundled defaults.
                        try {
                            DataInputStream stream;
                            (stream = ResourceLoader.openResourceStream(597)).skip(levelDataOffset);
                            gameState.restoreState(club, stream);
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }

                    // These arrays hold morale and funds for each of the three slots. If both
                    // loadState and the fallback fail, they get
                    // whatever gameState still holds.
                    stageScore[i] = gameState.getMorale();
                    stageMoney[i] = gameState.getFunds();
                }

                club = savedClub;

                stageRunning = false;
                clubSlideTimer = 800;
                screenMode = 7;
                this.refreshCommands();
            }
        }
    }

    public final void applyPending() {
        // lastAction keeps the action just run so onEnter can branch on it. requestedAction is then
        // cleared, so each action runs only once.
        lastAction = requestedAction;
        switch (requestedAction) {
            case 1:
                removeCommands();
                script.selectOption(1);
                break;
            case 2:
                removeCommands();
                script.selectOption(2);
                break;
            // The SMS body is string 91 filled with the total score from row 3.
            case 3:
                if (RecordStorage.smsEnabled) {
                    music.reset();
                    removeCommands();
                    int[] values = records.getScoreRow(3, 0);
                    sms.messageBody = ResourceLoader.getFormattedString(91, new String[]{"" + values[0]});
                    RecordStorage.setState(6);
                }
                break;
            case 4:
                removeCommands();
                RecordStorage.setState(2);
                break;
            default:
                break;
        }

        requestedAction = 0;
    }



    /**
     * Remembers no state itself; kept with the other list fields.
     */
    private int previousSelection = -1;
    private Command revertCommand;
    private Command agreeCommand;
    /**
     * 256-step sine table in 16.16, built by initTables and shared by every instance.
     */
    private static int[] sinTable;
    /**
     * The six x boundaries of the five wall segments, built by initLayout, with entry 0 at 0.
     */
    private static int[] wallSegmentX;
    private int coinCount = 3;
    /**
     * Base y of the wall, derived by drawWorld; findSegmentPosition starts from it.
     */
    private int wallBaseY;
    private int panelWidth;
    private int panelHeight;
    /**
     * Top of the floor grid in scene pixels, 55 after initLayout.
     */
    private int floorTop;
    private int angleCount;
    private int[] menuDest = new int[2];
    private AnimatedSprite thrownGuestSprite;
    private AnimatedSprite[] starDancerSprites;
    private AnimatedSprite[] starDancerAlarmedSprites;
    private AnimatedSprite goalMarker;
    private AnimatedSprite towerSprite;
    private AnimatedSprite clubBackSprite;
    private AnimatedSprite podiumSprite;
    private AnimatedSprite sceneFrontSprite;
    private AnimatedSprite[] club1DecorSprites;
    private AnimatedSprite[] club2BackSprites;
    private AnimatedSprite club2MidSprite;
    private AnimatedSprite club2MidOverlay;
    private AnimatedSprite club0FrontSprite;
    private AnimatedSprite club0MidSprite;
    private AnimatedSprite club0BackSprite;
    private AnimatedSprite warningSprite;
    private AnimatedSprite[] menuIconSprites;
    private Image[] listIcons = new Image[4];
    private Image bandImage;
    private Image bandAltImage;
    private Image scrollLeftArrow;
    private Image scrollRightArrow;
    private Image leftArrowImage;
    private Image rightArrowImage;
    /**
     * Off-screen image holding the static floor and walls, or a captured scene shown behind menus.
     */
    private Image backBuffer;
    /**
     * Carousel index before the last move, used to choose the slide direction.
     */
    private int previousMenuIndex;
    private String[][] clubNameLines;
    /**
     * Set once club selection has been drawn fully, so the first tutorial dialog can then be
     * repainted over it alone.
     */
    private boolean clubScreenDrawn;

    /**
     * Draws the current frame. Club selection and the loading bar return early; otherwise the club
     * scene is drawn, from the cached back buffer or in full, followed by the carousel, HUD,
     * lists, dialogs, the bonus game and the alert overlay.
     */
    public final void paint(Graphics g, boolean fullRepaint) {
        // Nothing is drawn while the SMS action is queued.
        if (requestedAction == 3) {
            return;
        }
        // club selection screen
        if (screenMode == 7) {
            // The screen is redrawn unless the first tutorial dialog is up and has been drawn
            // once; then only the dialog is repainted.
            if (tutorialStep != 0 || messageKind != 0 || !clubScreenDrawn) {
                paintBackground(g);
                clubScreenDrawn = true;
                g.setFont(smallFont);
                int color = CLR_WHITE;
                // A club beyond clubsBought has its name in red and a lock icon in the centre.
                if (club > clubsBought) {
                    color = 16711680;
                }
                // The arrows move outward as clubSlideTimer grows. For example, width 240 and
                // clubSlideTimer 400 give 60 * 400 / 800 = 30.
                int arrowShift = (screenWidth >> 2) * clubSlideTimer / 800;
                // The title sits near an eighth of the height and slides up with clubSlideTimer,
                // while the club sprite slides down by the same timer.
                int titleY = screenHeight / 8 - (clubNameLines[club].length * itemLineHeight >> 1)
                        - clubSlideTimer * screenHeight / 1600;
                for (int i = 0; i < clubNameLines[club].length; i++) {
                    drawOutlinedText(g, clubNameLines[club][i], screenWidth >> 1, titleY + i * itemLineHeight, Graphics.TOP | Graphics.HCENTER, color, 0);
                }
                clubSprites[club].paintFrameAhead(g, screenWidth >> 1,
                        clubSlideTimer * screenHeight / 800 + (screenHeight >> 1), 3);
                if (!clubChosen) {
                    if (club > 0) {
                        g.drawImage(leftArrowImage, 4 - arrowShift, screenHeight >> 1, Graphics.VCENTER | Graphics.LEFT);
                    }
                    if (club < 2) {
                        g.drawImage(rightArrowImage, arrowShift + screenWidth - 4, screenHeight >> 1, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }

                // Morale bar, morale and funds of the shown club, from the values onEnter stored.
                int left = (screenWidth >> 1)
                        - (moraleBar[0].getWidth() >> 1)
                        + moraleBar[0].getOriginX();
                int top = screenHeight * 4 / 7
                        + moraleBar[0].getOriginY();
                int morale = stageScore[club];
                int funds = stageMoney[club];

                moraleBar[0].paintFrame(g, left, top);
                // morale is stored in hundredths of a percent
                g.setClip(left - moraleBar[0].getOriginX(), 0, morale * moraleBar[0]
                        .getWidth() / 10000, screenHeight);
                moraleBar[1].paintFrame(g, left, top);
                g.setClip(0, 0, screenWidth, screenHeight);

                int barX = left - moraleBar[0].getOriginX();
                drawNumber(g, barX + hudImages[0].getWidth() * 3 / 2, top, morale);

                int iconY = top + moraleBar[0].getHeight() * 3 / 2 - moraleBar[0].getOriginY();
                g.drawImage(hudImages[0], barX, iconY, Graphics.TOP | Graphics.LEFT);
                drawNumber(g, barX + hudImages[0].getWidth() * 3 / 2, iconY + hudImages[0].getHeight() / 2, funds);

                if (club > clubsBought) {
                    g.drawImage(listIcons[2], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                drawDialog(g, messageTime);
            }

            // clubChosen is consumed once here. It switches to the loading bar (mode 11) with
            // progress reset, and leaving it set would restart loading on every paint.
            if (clubChosen) {
                loadProgress = 0;
                clubChosen = false;
                screenMode = 11;
                pendingInput = 1;
            }

            return;
        }

        // loading bar
        if (screenMode == 11) {
            // A bar three quarters of the width and at least 4 px high: on a 176 by 208 screen w
            // is 132, h is 9, and 50% fills 65 px.
            int w = 3 * screenWidth >> 2;
            int h;
            if ((h = 3 * screenHeight >> 6) < 4) {
                h = 4;
            }
            int barX = screenWidth - w >> 1;
            int barY = (3 * screenHeight >> 2) + h;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(barX, barY, w, h);
            g.setColor(CLR_WHITE);
            g.fillRect(barX + 1, barY + 1, loadProgress * (w - 2) / 100, h - 2);
            return;
        }

        // This records captureWorld before it is cleared further down, so the fade dialog is not
        // drawn over the frame that was just captured.
        boolean capturing = false;

        // Outside the club view, with no capture or redraw requested, the cached back buffer is
        // shown; during or just after a light alert the view is black instead.
        if (screenMode != 1 && !captureWorld && !redrawWorld) {
            if (shakeTimer <= 0 && lastShakeTimer <= 0 || strongShake) {
                drawBackground(g);
            } else {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (screenMode != 6) {
                drawHud(g);
            }
        } else {
            if (captureWorld) {
                capturing = true;
            }
            // redrawWorld rebuilds the floor and walls into the back buffer first.
            if (redrawWorld) {
                drawWorld(backBuffer.getGraphics());
                redrawWorld = false;
                flushBackBuffer();
            }

            g.setClip(0, topMargin, screenWidth, viewHeight - topMargin);

            int savedOriginY = originY;

            // A capture draws the whole scene into the back buffer, which later modes show as a
            // still background.
            if (captureWorld) {
                g = backBuffer.getGraphics();
                drawWorld(g);
            } else {
                drawBackground(g);
            }

            // shake the scene vertically
            if (shakeTimer > 0) {
                int shake;
                if (strongShake) {
                    shake = Math.min(24 * shakeTimer / 5000, 16);
                } else {
                    shake = Math.min(8 * (shakeTimer % 1000) / 1000, 8);
                }
                // The shake moves the origin randomly within ±shake/2; the saved origin is
                // restored once the scene is drawn.
                originY = savedOriginY + gameState.nextRandom(shake + 1) - (shake >> 1);
            }

            // Layers go back to front, with per-club art between the shared parts.
            if (club == 0) {
                club0BackSprite.paintFrame(g, originX, originY);
            }

            drawWallBand(g);
            drawSpeakerBases(g);
            drawEffectUnit(g);

            if (club == 1) {
                club1DecorSprites[2].paintFrame(g, originX, originY);
            } else if (club == 2) {
                club2BackSprites[0].paintFrame(g, originX, originY);
                club2BackSprites[1].paintFrame(g, originX, originY);
            }

            clubBackSprite.paintFrame(g, originX, originY);
            podiumSprite.paintFrame(g, originX, originY);
            drawGlobe(g);
            drawSpeakers(g);

            if (club == 1) {
                club1DecorSprites[0].paintFrame(g, originX, originY);
            } else if (club == 2) {
                club2MidSprite.paintFrame(g, originX, originY);
                club2MidOverlay.paintFrame(g, originX, originY);
            } else if (club == 0) {
                club0MidSprite.paintFrame(g, originX, originY);
            }
            drawDanceFloor(g);
            drawDancers(g);
            drawLightRing(g);
            if (club == 1) {
                club1DecorSprites[1].paintFrame(g, originX, originY);
            } else if (club == 2) {
                club2FrontSprite.paintFrame(g, originX, originY);
            } else if (club == 0) {
                club0FrontSprite.paintFrame(g, originX, originY);
            }
            drawSpeakerTops(g);
            drawBooth(g);

            sceneFrontSprite.paintFrame(g, originX, originY);

            // getSlot returns -1 when nothing is found. The chosen frame is kept so the warning
            // blink can be centred on the sprite actually drawn.
            if (gameState.getSlot(12, 0) != -1) {
                AnimatedSprite[] unitSprites = this.bouncerSprites;
                int frame = 1;
                if (throwOutTime > 0) {
                    unitSprites[1].paintFrame(g, originX, originY);
                    int[][] boxes = unitSprites[1].getFrameBoxes();
                    thrownGuestSprite.paintFrame(g,
                            originX + boxes[0][1] - unitSprites[1].getOriginX(),
                            originY + boxes[0][2] - unitSprites[1].getOriginY());
                } else if (gameState.useAltSprites) {
                    frame = 2;
                    unitSprites[2].paintFrame(g, originX, originY);
                } else {
                    frame = 0;
                    unitSprites[0].paintFrame(g, originX, originY);
                }
                // blink a warning while little time is left
                if (gameState.remainingTime(12) <= 4 && animClock / 500 % 2 == 0) {
                    warningSprite.paintFrame(g,
                            originX - unitSprites[frame].getOriginX() + unitSprites[frame].getWidth() / 2,
                            originY - unitSprites[frame].getOriginY() + unitSprites[frame].getHeight() / 2);
                }
            }

            drawSpeakerTowers(g);
            drawConfetti(g);
            drawSpotlights(g);
            drawQueue(g);

            // tower and the item on top of it
            int[][] boxes = towerSprite.getFrameBoxes();
            towerSprite.paintFrame(g, originX, originY);
            int item;
            if ((item = gameState.getSlot(13, 0)) != -1) {
                int itemX = originX + boxes[boxes.length - 1][1] - towerSprite.getOriginX();
                int itemY = originY + boxes[boxes.length - 1][2] - towerSprite.getOriginY();
                AnimatedSprite sprite;
                if (gameState.useAltSprites) {
                    sprite = podiumDancerSprites[1];
                    if (item == 35) {
                        sprite = starDancerAlarmedSprites[0];
                    }
                } else {
                    sprite = podiumDancerSprites[0];
                    if (item == 35) {
                        sprite = starDancerSprites[0];
                    }
                }
                sprite.paintFrame(g, itemX, itemY);
                if (gameState.remainingTime(13) <= 4 && animClock / 500 % 2 == 0) {
                    warningSprite.paintFrame(g,
                            itemX - sprite.getOriginX() + sprite.getWidth() / 2,
                            itemY - sprite.getOriginY() + sprite.getHeight() / 2);
                }
            }

            drawLights(g);

            originY = savedOriginY;
            g.setClip(0, 0, screenWidth, screenHeight);

            // menu carousel at the bottom of the screen
            if (shakeTimer <= 0 && !freeLook) {
                int arrowWobble = animClock / 70 % 10;
                int iconWidth = menuIconSprites[0].getWidth();
                int iconHeight = menuIconSprites[0].getHeight();
                int rowY = screenHeight - iconHeight * 2 - 20;
                int step = iconWidth + 4;
                // Seven slots are laid out, starting three steps left of the centred one, and the
                // clip shows only the middle five.
                int slotX = (screenWidth - iconWidth >> 1) - step * 3;
                // The slide shrinks from a full step at barSlideTime 0 to nothing at 400 or more.
                // For example, with step 36 and barSlideTime 100, 300 * 36 / 400 = 27.
                int slide = Math.max(0, 400 - barSlideTime) * step / 400;
                int delta;
                // Moving left (delta -1, or wrapping from 0 to the last entry) slides the icons
                // the other way.
                if ((delta = menuIndex - previousMenuIndex) == -1 || delta == menuSlots.length - 1) {
                    slide = -slide;
                }
                g.setClip(slotX + step, 0, step * 4 + iconWidth, screenHeight);

                for (int i = 0; i < 7; i++) {
                    int bounce = 0;
                    int slot;
                    // Java's % keeps the sign, so negative slots are wrapped by adding the length.
                    if ((slot = (menuIndex - 3 + i) % menuSlots.length) < 0) {
                        slot += menuSlots.length;
                    }
                    if (menuSlots[slot][0] == 3) {
                        // confettiBounce is in thousandths of half the icon height, and negative
                        // values are treated as 0. For example, 500 with iconHeight 32 gives 8
                        // pixels.
                        bounce = Math.max(0, confettiBounce) * iconHeight / 2 / 1000;
                    }

                    if (menuIndex == slot) {
                        menuIconSprites[slot].setFrame(1);
                    } else {
                        menuIconSprites[slot].setFrame(0);
                    }
                    menuIconSprites[slot].paintFrame(g, slotX + slide + menuIconSprites[slot].getOriginX(),
                            rowY + bounce + menuIconSprites[slot].getOriginY());
                    // Kind 5 shows a day bar filling to 40 days, red until then and green after,
                    // matching the 40-day rule in handleConfirm.
                    if (menuSlots[slot][0] == 5) {
                        g.setColor(0);
                        g.fillRect(slotX + slide, rowY, 4, iconHeight);
                        int fill = (iconHeight - 2) * Math.min(dayCount, 40) / 40;
                        if (dayCount >= 40) {
                            g.setColor(65280);
                        } else {
                            g.setColor(0xff0000);
                        }
                        g.fillRect(slotX + slide + 1, rowY + iconHeight - fill, 2, fill - 2);
                    } else if (menuSlots[slot][0] == 3) {
                        g.setColor(0);
                        g.fillRect(slotX + slide, rowY + bounce, 4, iconHeight);
                        int fill = (iconHeight - 2) * gameState.reactionRating / 100;
                        g.setColor(65280);
                        g.fillRect(slotX + slide + 1, rowY + bounce + iconHeight - fill, 2, fill - 2);
                    }
                    // lock icon on entries not yet available
                    if (menuSlots[slot][0] == 3 && !gameState.isUnitEnabled(38)
                            || menuSlots[slot][0] == 4 && tutorialStep < 7
                            || menuSlots[slot][0] != 3 && menuSlots[slot][0] != 4
                                    && menuSlots[slot][0] != 0 && tutorialStep < 10) {
                        g.drawImage(listIcons[2], slotX + slide + (3 * iconWidth >> 2),
                                rowY + bounce + (3 * iconHeight >> 2), Graphics.HCENTER | Graphics.VCENTER);
                    }
                    // No marker is drawn when markedGoal is negative. On the last goal of club 2
                    // the marker sits on the type 3 slot, otherwise on type 0.
                    if (markedGoal >= 0) {
                        if (club == 2 && markedGoal == missionTable[club].length - 1) {
                            if (menuSlots[slot][0] == 3) {
                                goalMarker.paintFrame(g, slotX + slide + (iconWidth >> 1),
                                        rowY + bounce + (iconHeight >> 1));
                            }
                        } else if (menuSlots[slot][0] == 0) {
                            goalMarker.paintFrame(g, slotX + slide + (iconWidth >> 1),
                                    rowY + bounce + (iconHeight >> 1));
                        }
                    }
                    slotX += step;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(leftArrowImage, arrowWobble, rowY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(rightArrowImage, screenWidth - arrowWobble, rowY, Graphics.TOP | Graphics.RIGHT);
                int labelColor = CLR_WHITE;
                // The label turns red under the same lock conditions as the icon.
                if (menuSlots[menuIndex][0] == 3 && !gameState.isUnitEnabled(38)
                        || menuSlots[menuIndex][0] == 4 && tutorialStep < 7
                        || menuSlots[menuIndex][0] != 3 && menuSlots[menuIndex][0] != 4
                                && menuSlots[menuIndex][0] != 0 && tutorialStep < 10) {
                    labelColor = 0xff0000;
                }
                g.setFont(titleFont);
                g.setClip(0, 0, screenWidth, screenHeight);
                int labelY = rowY + (menuIconSprites[0].getHeight() + titleLineHeight / 2);
                for (int i = 0; i < menuLabels[menuIndex].length; i++) {
                    drawOutlinedText(g, menuLabels[menuIndex][i], screenWidth >> 1, labelY, Graphics.TOP | Graphics.HCENTER, labelColor, 0);
                    labelY += titleLineHeight;
                }
            }

            // scroll hints while the view is moved freely
            if (freeLook) {
                if (centerVertical) {
                    int arrowX = screenWidth >> 1;
                    // The arrows show where the scene continues beyond the view and bob by up to
                    // 16 px with animClock.
                    if (originY < topMargin) {
                        int arrowY = (screenHeight - topMargin) / 4
                                + topMargin - (animClock >> 6) % 16;
                        g.drawImage(arrowUpImage, arrowX, arrowY, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (originY > screenHeight - 240) {
                        int arrowY = (screenHeight - topMargin) * 3 / 4
                                + topMargin + (animClock >> 6) % 16;
                        g.drawImage(arrowDownImage, arrowX, arrowY, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                }
                if (centerHorizontal) {
                    if (originX < 0) {
                        g.drawImage(scrollLeftArrow, screenWidth / 4
                                - (animClock >> 6) % 16,
                                screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
                    }
                    if (originX > screenWidth - 176) {
                        g.drawImage(scrollRightArrow, screenWidth * 3 / 4
                                + (animClock >> 6) % 16,
                                screenHeight / 2, Graphics.VCENTER | Graphics.RIGHT);
                    }
                }
            }
            // Normally the HUD goes on top. After a capture the buffer is darkened with a
            // translucent fill and flushed, and captureWorld is cleared so the capture happens
            // once.
            if (!captureWorld) {
                drawHud(g);
            } else {
                // darken the captured frame with a translucent overlay
                g.setClip(0, 0, screenWidth, screenHeight);
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.fillPolygon(
                        new int[]{0, screenWidth, screenWidth, 0},
                        0,
                        new int[]{0, 0, screenHeight, screenHeight},
                        0,
                        4, -1305791717);
                flushBackBuffer();
                captureWorld = false;
            }
        }

        // The options screen draws at full open progress, 500, over the captured scene.
        if (screenMode == 6) {
            g.setClip(0, 0, screenWidth, screenHeight);
            switch (innerMode) {
                case 0:
                    drawItemList(g, 500);
                    return;
                case 1:
                    drawDialog(g, 500);
                    break;
                default:
                    break;
            }
            return;
        }

        if (screenMode == 10 && subState == 1) {
            paintMinigame(g);
        }

        // Other lists and dialogs open with stateTime as progress; a dialog is not drawn on the
        // frame that captured the scene.
        if (stateTime > 0 && screenMode != 1) {
            if (screenMode != 10 && screenMode != 8 && screenMode != 13) {
                drawItemList(g, stateTime);
            } else if (!capturing) {
                drawDialog(g, stateTime);
            }
        }

        // blinking darkness with lightning bolts
        if (shakeTimer > 0 && !strongShake) {
            g.setColor(0);
            g.setClip(0, topMargin, screenWidth, screenHeight - topMargin);
            if (shakeTimer > 0) {
                if (shakeTimer / 150 % 2 == 0) {
                    g.fillRect(0, topMargin, screenWidth, screenHeight - topMargin);
                }
            } else {
                g.fillRect(0, topMargin, screenWidth, screenHeight - topMargin);
            }
            for (int i = 0; i < boltAge.length; i++) {
                int brightness;
                // Bolt brightness equals its remaining time, capped at 256.
                if ((brightness = boltAge[i]) > 256) {
                    brightness = 256;
                }
                g.setColor(255 * brightness >> 8, 255 * brightness >> 8, 255 * brightness >> 8);
                int centerX = boltX[i];
                int centerY = boltY[i];
                // The angle turns and the length shrinks as a bolt ages: age 256 gives angle 160,
                // length 32 and roughness 8. Each bolt is eight segments with random jitter of up
                // to roughness.
                int angle = 32 + (boltAge[i] >> 1);
                int length = boltAge[i] >> 3;
                int dx = sin(angle) * length >> 16;
                int dy = cos(angle) * length >> 16;
                int roughness = boltAge[i] >> 5;
                int startX = centerX + dx;
                int startY = centerY + dy;
                int endX = centerX - dx;
                int endY = centerY - dy;
                int lastX = startX;
                int lastY = startY;
                for (int j = 1; j < 9; j++) {
                    int nextX = startX + ((endX - startX) * j >> 3)
                            + gameState.nextRandom(roughness + 1) - (roughness >> 1);
                    int nextY = startY + ((endY - startY) * j >> 3)
                            + gameState.nextRandom(roughness + 1) - (roughness >> 1);
                    g.drawLine(lastX, lastY, nextX, nextY);
                    lastX = nextX;
                    lastY = nextY;
                }
            }
            return;
        }
    }

    // Scrolls rows of band images across the ground segments.
    private void drawWallBand(Graphics g) {
        // Nothing is drawn while slot 3 is empty.
        if (gameState.getSlot(3, 0) == -1) {
            return;
        }
        int baseY = -28 + originY;
        int phase = animClock >> 1;
        int stagger = 0;
        int span;
        // span runs to 16 px past the last wall boundary, and the images in a row are spaced a
        // third of it apart.
        int spacing = (span = wallSegmentX[wallSegmentX.length - 1] + 16) / 3;
        for (int row = -1; row < 2; row++) {
            stagger ^= 1;
            for (int col = -2; col < 2; col++) {
                // Positions scroll by span per 1000 phase units and wrap modulo span; alternate
                // rows are offset by half a spacing.
                int centerX = (phase * span / 1000 + (stagger * spacing >> 1) + col * spacing) % span - 8;
                int y = row * 16 + baseY;
                int halfWidth = this.bandImage.getWidth() >> 1;
                int x = centerX - halfWidth;
                if (x + this.bandImage.getWidth() >= 0 && x < wallSegmentX[wallSegmentX.length - 1]) {
                    // The first segment the image overlaps draws it clipped, with that segment's
                    // slope; if it reaches into the next segment it is drawn again there, then the
                    // search stops.
                    for (int seg = 1; seg < wallFacing.length + 1; seg++) {
                        if (x < wallSegmentX[seg] && x + (halfWidth << 1) > wallSegmentX[seg - 1]) {
                            int drawY = y;
                            Image image;
                            if (wallFacing[seg - 1] == 0) {
                                image = this.bandImage;
                            } else {
                                image = bandAltImage;
                            }
                            g.setClip(wallSegmentX[seg - 1], 0, wallSegmentX[seg] - wallSegmentX[seg - 1], screenHeight);
                            g.drawImage(image, x, drawY + segmentHeightAt(x, seg - 1), Graphics.TOP | Graphics.LEFT);
                            // image also reaches into the next segment
                            if (seg != wallFacing.length && x + (halfWidth << 1) >= wallSegmentX[seg]) {
                                g.setClip(wallSegmentX[seg], 0, wallSegmentX[seg + 1] - wallSegmentX[seg], screenHeight);
                                Image nextImage;
                                if (wallFacing[seg] == 0) {
                                    nextImage = this.bandImage;
                                } else {
                                    nextImage = bandAltImage;
                                }
                                g.drawImage(nextImage, x, drawY + segmentHeightAt(x, seg), Graphics.TOP | Graphics.LEFT);
                            }
                            break;
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawSpeakers(Graphics g) {
        int item;
        if ((item = gameState.getSlot(7, 0)) != -1) {
            // Item ids from getSlot(7, 0) index speakerSprites starting at 16.
            speakerSprites[item - 16].paintFrame(g, originX, originY);
        }
    }

    private void drawSpeakerTops(Graphics g) {
        int item;
        // Only items above 16 have top speaker sprites, indexed from 17.
        if ((item = gameState.getSlot(7, 0)) != -1 && item > 16) {
            speakerTopSprites[item - 17].paintFrame(g, originX, originY);
        }
    }

    // backBuffer was redrawn, so the whole screen is repainted.
    private void flushBackBuffer() {
        menu.repaintFrame();
    }


    private static final int CLR_WHITE = 16777215;
    private static final int BAR_WIDTH = 2;
    private Command cmdDone;
    private Image staticImage;
    private Image[] lightGlowImages;
    private Image[] haloImages;
    private Image[] confettiImages;
    private Image[] glowImages;
    private Image[] bubbleImages;
    private AnimatedSprite spotlightRig;
    private AnimatedSprite[] lightRailSprites;
    private AnimatedSprite layoutSprite;
    private AnimatedSprite entranceSprite;
    private AnimatedSprite boothSprite;
    private int floorOriginX;
    private int floorOriginY;
    /**
     * Used as the burst count and as a divisor in drawSpotlights.
     */
    private int beamCount = 3;
    private int[] entityX;
    private int panelX;

    private void drawSpeakerBases(Graphics graphics) {
        int stage;
        // Stage 18 maps to speakerBaseSprites[0], so the array must cover every stage above 17.
        if ((stage = gameState.getSlot(7, 0)) != -1 && stage > 17) {
            speakerBaseSprites[stage - 18].paintFrame(graphics, originX, originY);
        }
    }

    private void drawSpeakerTowers(Graphics graphics) {
        int stage;
        if ((stage = gameState.getSlot(7, 0)) != -1) {
            if (stage > 18) {
                // Stage 19 maps to speakerTowerSprites[0].
                speakerTowerSprites[stage - 19].paintFrame(graphics, originX, originY);
            }
        }
    }

    /**
     * Draws the slot 2 unit: 6 is a plain sprite, 8 two swaying strands with a glow, and 7 a box
     * of rising bubbles.
     */
    private void drawEffectUnit(Graphics graphics) {
        graphics.setClip(0, topMargin, GameMIDlet.screenWidth, viewHeight - topMargin);
        int x = originX;
        int y = originY;
        int stage;
        if ((stage = gameState.getSlot(2, 0)) == 6) {
            effectUnitSprites[0].paintFrame(graphics, x, y);
        } else if (stage == 8) {
            int[][] boxes = effectUnitSprites[2].getFrameBoxes();
            int strandHeight = boxes[0][2] - boxes[1][2];
            // squeeze falls from 256 to 1 every 512 ms of animClock, shrinking the sway and
            // choosing a smaller glow.
            int squeeze = 512 - (animClock & 511) >> 1;
            int startX = x + boxes[0][1] - effectUnitSprites[2].getOriginX();
            int startY = y + boxes[0][2] - effectUnitSprites[2].getOriginY();
            int lastX = startX;
            int lastY = startY;
            graphics.setColor(16711807);
            // Successive points step upward by strandHeight/8 and
            // sway horizontally by firstStrandSway*squeeze/256.
            for (int i = 0; i < 8; i++) {
                int pointY = startY - strandHeight * (i + 1) / 8;
                int pointX = startX + (firstStrandSway[i] * squeeze >> 8);
                graphics.drawLine(lastX, lastY, pointX, pointY);
                lastX = pointX;
                lastY = pointY;
            }
            lastY = startY;
            lastX = startX;
            // Three-pass line: 1px left and right, then the centre.
            for (int i = 0; i < 8; i++) {
                int pointY = startY - strandHeight * (i + 1) / 8;
                int pointX = startX + (secondStrandSway[i] * squeeze >> 8);
                graphics.setColor(8323327);
                graphics.drawLine(lastX + 1, lastY, pointX + 1, pointY);
                graphics.drawLine(lastX - 1, lastY, pointX - 1, pointY);
                graphics.setColor(CLR_WHITE);
                graphics.drawLine(lastX, lastY, pointX, pointY);
                lastX = pointX;
                lastY = pointY;
            }
            effectUnitSprites[2].paintFrame(graphics, originX, originY);
            // The glow index is squeeze/64, so 0 to 4, capped at the last image.
            graphics.drawImage(lightGlowImages[Math.min(squeeze >> 6,
                            lightGlowImages.length - 1)], startX, startY, Graphics.HCENTER | Graphics.VCENTER);
        } else if (stage == 7) {
            int[][] boxes = effectUnitSprites[1].getFrameBoxes();
            int clipX = x + boxes[0][1] - effectUnitSprites[1].getOriginX();
            int clipY = y + boxes[0][2] - effectUnitSprites[1].getOriginY();
            int clipW = boxes[0][3];
            int clipH = boxes[0][4];
            // Bubbles are clipped to box 0 of the sprite, which is first filled with a solid
            // colour.
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.setColor(14238083);
            graphics.fillRect(clipX, clipY, clipW, clipH);
            // Pass 1 draws first, so bubbleImages[0] ends up on top. bubbleOffsetX is an offset from
            // the centre and bubbleOffsetY an offset from the top, both as fractions of 65536.
            for (int pass = 1; pass >= 0; pass--) {
                int half = bubbleImages[pass].getWidth() >> 1;
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(bubbleImages[pass],
                            clipX + (clipW >> 1)
                                    + (bubbleOffsetX[i] * clipW >> 16) - half,
                            clipY + (bubbleOffsetY[i] * clipH >> 16) - half, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            effectUnitSprites[1].paintFrame(graphics, x, y);
        }
    }

    private void drawDanceFloor(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        int floorType;
        if ((floorType = gameState.getSlot(6, 0)) != -1) {
            // Types 12, 13 and 15 give square grids of 5, 7 and 9, and type 14 gives 9 rows by 7
            // columns. floorLights must hold rows*cols entries, for example 81 at type 15.
            int rows = floorType == 12 ? 5 : floorType == 13 ? 7 : floorType == 15 ? 9 : 0;

            int cols;
            if (floorType == 14) {
                rows = 9;
                cols = 7;
            } else {
                cols = rows;
            }
            int startX = originX + floorOriginX - 8;
            int cellIndex = 0;
            for (int row = 0; row < rows; row++) {
                int tileX = startX - row * 8;
                int tileY = originY + floorOriginY + row * 4;
                for (int col = 0; col < cols; col++) {
                    // The high bits of a cell select the tile image. Each column steps 8 right and
                    // 4 down, and each row starts 8 further left, which gives a diagonal layout.
                    graphics.drawImage(danceTileImages[floorLights[cellIndex++] >> 8],
                            tileX, tileY, Graphics.TOP | Graphics.LEFT);
                    tileX += 8;
                    tileY += 4;
                }
            }
        }
    }

    /**
     * Draws one sprite per occupied cell at the matching box of layoutSprite, choosing dancer,
     * cheering, theme, worker or troublemaker art by cell state.
     */
    private void drawDancers(Graphics graphics) {
        int[][] boxes = layoutSprite.getFrameBoxes();
        int nextBadge = 0;
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] != -1) {
                AnimatedSprite sprite;
                boolean isActive = false;
                // States 9 and up use themeDancerSprites[state - 9]. States 11 and 12 keep that frame
                // even while cheering.
                if (cellStates[i] > 8) {
                    sprite = themeDancerSprites[cellStates[i] - 8 - 1];
                    if (cheering[i]) {
                        if (cellStates[i] != 12 && cellStates[i] != 11) {
                            sprite = themeCheeringSprites[cellStates[i] - 8 - 1];
                        }
                    }
                } else if (cellStates[i] == 8) {
                    sprite = troublemakerSprite;
                    // nextBadge is kept across cells, so each type-8 cell resumes the search after the
                    // slot the previous one matched. Once all of slots 45 to 47 have been checked,
                    // later type-8 cells keep troublemakerSprite.
                    for (int j = nextBadge; j < 3; j++) {
                        nextBadge++;
                        if (gameState.isSlotOccupiedBy(45 + j)) {
                            int badgeSlot = 18 + j;
                            if (gameState.remainingTime(badgeSlot) <= 1) {
                                sprite = troublemakerExitSprites[j];
                                isActive = true;
                            }
                            break;
                        }
                    }
                } else if ((cellStates[i] == 0 || cellStates[i] == 1)
                        && gameState.workerAction != 0) {
                    // While gameState.workerAction is not 0, type 0 cells show worker art: action
                    // 1 uses theme sprite 3, and others the cheering or plain theme sprite 1.
                    if (gameState.workerAction == 1) {
                        sprite = themeDancerSprites[3];
                    } else if (cheering[i]) {
                        sprite = themeCheeringSprites[1];
                    } else {
                        sprite = themeDancerSprites[1];
                    }
                } else if (cheering[i]) {
                    sprite = cheeringDancerSprites[cellStates[i]];
                } else {
                    sprite = dancerSprites[cellStates[i]];
                }
                // layoutSprite's frame needs at least cellStates.length boxes.
                int x = originX - layoutSprite.getOriginX()
                        + boxes[i][1];
                int y = originY - layoutSprite.getOriginY()
                        + boxes[i][2];
                if (isActive) {
                    // An exit sprite is drawn only until its one-shot animation ends.
                    if (!sprite.isFinished()) {
                        sprite.paintFrame(graphics, x, y);
                    }
                } else {
                    // Odd cells run 251 ms ahead, so neighbours are out of step.
                    sprite.paintFrameAhead(graphics, x, y, (i & 1) * 251);
                }
                if (djCheerTime > 0) {
                    // Mark the cell when the slot matching its type is occupied.
                    if (cellStates[i] == 7 && gameState.isSlotOccupiedBy(34)
                            || (cellStates[i] == 5 && gameState
                            .isSlotOccupiedBy(31))
                            || (cellStates[i] == 2 && gameState
                            .isSlotOccupiedBy(29))
                            || (cellStates[i] == 3 && gameState
                            .isSlotOccupiedBy(30))
                            || (cellStates[i] == 4 && gameState
                            .isSlotOccupiedBy(32))
                            || (cellStates[i] == 6 && gameState
                            .isSlotOccupiedBy(33))) {
                        fanMarker.paintFrame(graphics, x,
                                y - (5 * sprite.getHeight() >> 4));
                        // cheering is set during drawing and is never cleared here, so the marked
                        // sprite stays.
                        cheering[i] = true;
                    }
                }
            }
        }
    }

    /**
     * Draws up to two guests waiting at the entrance, by how far reserves exceed the cost of the
     * floor's tier.
     */
    private void drawQueue(Graphics graphics) {
        int[][] boxes = entranceSprite.getFrameBoxes();
        int count = 0;
        int tier = 0;
        int floorType;
        if ((floorType = gameState.getSlot(6, 0)) != -1) {
            // Type 12 maps to tier 1. Without a floor, tier 0 is used.
            tier = 1 + floorType - 12;
        }

        // Each fifth of the tier cost above it adds two guests before the cap: with tier cost 1000
        // and reserve 1100, 2*100/200 = 1 guest.
        if (gameState.getReserveTotal() >= TycoonSim.tierCosts[tier]) {
            count = 2
                    * (gameState.getReserveTotal() - TycoonSim.tierCosts[tier])
                    / Math.max(TycoonSim.tierCosts[tier] / 5, 1);
        }
        count = Math.min(Math.max(0, count), 2);
        // The first visible guest requests the queue hint, which update shows in the club view.
        if (count > 0 && !queueHintShown) {
            queueHintDue = true;
        }
        for (int i = 0; i < count; i++) {
            AnimatedSprite sprite;
            if (i == 0) {
                sprite = dancerSprites[0];
            } else {
                sprite = dancerSprites[1];
            }
            sprite.paintFrame(graphics, originX - entranceSprite.getOriginX()
                    + boxes[i][1], originY - entranceSprite.getOriginY()
                    + boxes[i][2]);
        }

    }

    private void drawConfetti(Graphics graphics) {
        if (confettiFlying) {
            int imageIndex = 0;
            for (int i = 0; i < particleCount; i++) {
                // The index pattern is 0,0,1,1,2,2 and repeats, so confettiImages needs three
                // entries. Particle coordinates are fractions of the screen in 0..65535.
                imageIndex = i % 6 >> 1;
                int x = particleX[i] * GameMIDlet.screenWidth >> 16;
                int y = particleY[i] * GameMIDlet.screenHeight >> 16;
                graphics.drawImage(confettiImages[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
            }
            // confettiSparkles are revealed in proportion to particleCount, and all of them show at 30.
            // confettiSparkleX and confettiSparkleY need at least that many entries.
            int sparkleCount = particleCount * confettiSparkles.length / 30;
            for (int i = 0; i < sparkleCount; i++) {
                confettiSparkles[i].paintFrameAhead(graphics, originX
                        + confettiSparkleX[i], originY + confettiSparkleY[i], i << 8);
            }
        }
    }

    /**
     * Draws the DJ booth, the DJ with cheer marker and low-time warning, the promotion sprites,
     * and the booth video screen inside box 0, whose art depends on the club.
     */
    private void drawBooth(Graphics graphics) {
        int x = originX;
        int y = originY;
        int[][] boxes = boothSprite.getFrameBoxes();
        boothSprite.paintFrame(graphics, x, y);
        AnimatedSprite[] djSpriteSet = djSprites;
        if (gameState.useAltSprites) {
            djSpriteSet = djAlarmedSprites;
        }
        if (gameState.getSlot(11, 0) != -1) {
            int dj = (gameState.getSlot(11, 0)) - 29;
            djSpriteSet[dj].paintFrame(graphics, x, y);
            if (djCheerTime > 0) {
                fanMarker.paintFrame(graphics, x - djSpriteSet[dj].getOriginX()
                        + djSpriteSet[dj].getWidth() / 2, y - djSpriteSet[dj].getOriginY()
                        + djSpriteSet[dj].getHeight());
            }
            if (gameState.remainingTime(11) <= 4) {
                if (((animClock / 500) % 2) == 0) {
                    warningSprite.paintFrame(graphics, -djSpriteSet[dj].getOriginX()
                            + originX + djSpriteSet[dj].getWidth() / 2,
                            -djSpriteSet[dj].getOriginY() + originY
                                    + djSpriteSet[dj].getHeight() / 2);
                }
            }
        }
        if (gameState.isSlotOccupiedBy(41)) {
            promotionSprites[0].paintFrame(graphics, originX, originY);
        }
        if (gameState.isSlotOccupiedBy(42)) {
            promotionSprites[1].paintFrame(graphics, originX, originY);
        }
        if (gameState.isSlotOccupiedBy(43)) {
            // Promotion sprite 2 (the SMS reward) is drawn only while SMS is enabled.
            if (RecordStorage.smsEnabled) {
                promotionSprites[2].paintFrame(graphics, originX, originY);
            }
        }
        if (gameState.getSlot(1, 0) == -1) {
            return;
        }
        int clipX = x - boothSprite.getOriginX()
                + boxes[0][1];
        int clipY = y - boothSprite.getOriginY()
                + boxes[0][2];
        int clipW = boxes[0][3];
        int clipH = boxes[0][4];
        graphics.setClip(clipX - 2, 0, clipW + 4, viewHeight);
        if (videoTime < 1000) {
            // Static noise: a random even offset into the static image, moved diagonally, chosen
            // again on each call.
            int delta = (gameState.nextRandom(staticImage.getWidth()
                            - clipW)) & 0xfffe;
            graphics.drawImage(staticImage, clipX - 2 - delta, clipY - 4
                    - (delta >> 1), Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            return;
        }
        if (club == 2) {  // bars fade from red to yellow, then from yellow to green
            int color = 0;
            // colorStep is sized so green climbs to about 255 across the left half's clipW/4 bars:
            // with clipW 40 the step is 25.5 in 16.16 and ten bars reach 255. The right half
            // brings red down the same way.
            int colorStep = 0x1fe0000 / (clipW >> 1);
            int slantY = 0;
            for (int i = 0; i < clipW >> 1; i += 2) {
                slantY = clipY + (i >> 1);
                graphics.setColor(0xff, color >> 16, 0);
                color += colorStep;
                // Values of 0 to 512 scale to 0 to clipH, and each bar steps down by half its x to
                // follow the slanted screen.
                int barHeight = barHeights[i >> 1] * clipH >> 9;
                graphics.fillRect(i + clipX, slantY + clipH - barHeight, BAR_WIDTH, barHeight);
            }
            color = 0xff0000;
            for (int i = clipW >> 1; i < clipW; i += 2) {
                slantY = clipY + (i >> 1);
                graphics.setColor(color >> 16, 0xff, 0);
                color -= colorStep;
                int barHeight = barHeights[i >> 1] * clipH >> 9;
                graphics.fillRect(i + clipX, slantY + clipH - barHeight, BAR_WIDTH, barHeight);
            }
        } else if (club == 1) {  // line graph in shifting shades of yellow
            int midY;
            int prevY = midY = clipY + (clipH >> 1);
            for (int i = 2; i < clipW - 2; i += 3) {
                int baseY = midY + (i >> 1);
                int segX = i - 2;
                // Values of -512 to 512 move the line by up to a quarter of clipH, and its shade
                // pulses with a sine of videoTime and x.
                int nextY = baseY + (barHeights[i >> 1] * clipH >> 11);
                int shade = 192 + (sin((videoTime >> 2) + (i << 4)) * 63 >> 16);
                graphics.setColor(shade, shade, 0);
                graphics.drawLine(segX + clipX, prevY, segX + clipX + 2, nextY);
                graphics.drawLine(segX + clipX, prevY + 1, segX + clipX + 2, nextY + 1);
                prevY = nextY;
            }
        } else if (club == 0) {  // stepped images, then a white outline
            int offX = videoBlockImages[0].getWidth() >> 1;
            int offY = videoBlockImages[0].getHeight() - offX;
            for (int i = 0; i < 8; i++) {
                // Eight blocks step through frames 3 down to 0 and stay at 0 for four steps,
                // shifting every 100 ms; blocks 4 to 7 mirror blocks 3 to 0 lower down.
                int frame = 3 - (i + animClock / 100) % 8;
                if (frame < 0) {
                    frame = 0;
                }
                if (i >= 4) {
                    int mirrored = 7 - i;
                    graphics.drawImage(videoBlockImages[frame], clipX + (mirrored * offX << 1),
                            clipY + mirrored * offX + offY, Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(videoBlockImages[frame], clipX
                            + (i * offX << 1), clipY + i * offX, Graphics.TOP | Graphics.LEFT);
                }
            }
            graphics.setColor(CLR_WHITE);
            int pointCount = ringPointX.length - 1;
            // The ring radius pulses between 64 and 192 (in 1/256 of the ring points), and its
            // centre swings by up to half of clipW.
            int radius = 64 + Math.abs(sin((animClock / 12)) * 128 >> 16);
            int centreX = (clipW >> 1) + (sin((animClock / 21)) * clipW >> 17);
            // The points form a ring, and (i + 2) % pointCount wraps the last segment back to the start.
            for (int i = 0; i < pointCount; i += 2) {
                int fromX = centreX + (ringPointX[i] * radius >> 8);
                int fromY = clipY + (clipH >> 1) + (ringPointY[i] * radius >> 8) + (fromX >> 1);
                int toX = centreX + (ringPointX[(i + 2) % pointCount] * radius >> 8);
                graphics.drawLine(clipX + fromX, fromY, clipX + toX, clipY + (clipH >> 1)
                                + (ringPointY[(i + 2) % pointCount] * radius >> 8) + (toX >> 1));
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
    }

    /**
     * Draws slot 3's spotlight rig: beamCount wedges turning one step per 10 ms of animClock, a
     * full turn every 2560 ms, each two triangles from a small base at rig box 2 to a tip 1.5 rig
     * widths away, then the rig and two sparkles.
     */
    private void drawSpotlights(Graphics graphics) {
        if (gameState.getSlot(3, 0) != -1) {
            int x = originX;
            int y = originY;
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            // The half width of each beam base wobbles between 2 and 6 px.
            int gapW = 4 + (sin(animClock >> 3) * 2 >> 16);
            int beamColor = 2147483647;
            int spin = animClock / 10;
            int beamLength = spotlightRig.getWidth() * 3 / 2;
            int[][] boxes = spotlightRig.getFrameBoxes();
            int centreX = x - spotlightRig.getOriginX() + boxes[2][1];
            int centreY = y - spotlightRig.getOriginY() + boxes[2][2];
            for (int i = 0; i < beamCount; i++) {
                // The bursts are spread evenly over a 256-step turn, and the +64 below is a
                // quarter turn. beamCount must not be zero.
                int beamAngle = (i << 8) / beamCount;
                int tipX = sin(beamAngle - spin) * beamLength >> 16;
                // The vertical component is halved, so the beam tips sweep an ellipse below the
                // rig.
                int tipY = sin(beamAngle - spin + 64) * beamLength >> 17;
                fillTriangle(graphics,
                        centreX - gapW,
                        centreY,
                        centreX + gapW,
                        centreY,
                        tipX + centreX - gapW,
                        centreY + tipY + beamLength,
                        beamColor);
                fillTriangle(graphics,
                        centreX - gapW,
                        centreY,
                        centreX + gapW,
                        centreY,
                        tipX + centreX + gapW,
                        centreY + tipY + beamLength,
                        beamColor);
            }
            spotlightRig.paintFrame(graphics, x, y);
            int tx = x - spotlightRig.getOriginX() + boxes[0][1];
            int ty = y - spotlightRig.getOriginY() + boxes[0][2];
            rigSparkle.paintFrame(graphics, tx, ty);
            tx = x - spotlightRig.getOriginX() + boxes[1][1];
            ty = y - spotlightRig.getOriginY() + boxes[1][2];
            rigSparkle.paintFrameAhead(graphics, tx, ty, 200);
        }
    }

    /**
     * With slot 3 at 10 or more, draws the ring sprite and one halo per ring point on an ellipse
     * around scene point (88, 219), scaled 1.25 across and 0.625 down. Halo size follows a sine
     * that walks around the ring.
     */
    private void drawLightRing(Graphics graphics) {
        if (gameState.getSlot(3, 0) >= 10) {
            lightRingSprite.paintFrame(graphics, originX, originY);
            int centreX = originX + 88;
            int centreY = originY + 219;
            int halo = 0;
            int haloX = 0;
            int haloY = 0;
            int pointCount = ringPointX.length - 1;
            int haloCount = haloImages.length;
            for (int i = 0; i < pointCount; i++) {
                haloX = centreX - (ringPointX[i] * 320 >> 8);
                haloY = centreY - (ringPointY[i] * 320 >> 9);
                halo = sin((i << 5) + (animClock >> 3)) * haloCount >> 16;
                if (halo >= haloCount) {
                    halo = haloCount - 1;
                }
                if (halo < 0) {
                    halo = 0;
                }
                graphics.drawImage(haloImages[halo], haloX, haloY, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Draws the light rail of slot 0, stage 0 to 2, with a glow on each box pulsing to the beat;
     * stages above 0 add three fainter copies pulled toward the screen centre.
     */
    private void drawLights(Graphics graphics) {
        if (gameState.getSlot(0, 0) == -1) {
            return;
        }
        int x = originX;
        int y = originY;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        int stage = gameState.getSlot(0, 0) - 0;
        int[][] boxes = lightRailSprites[stage].getFrameBoxes();
        lightRailSprites[stage].paintFrame(graphics, x, y);
        for (int i = 0; i < boxes.length; i++) {
            int lightX = x + boxes[i][1]
                    - lightRailSprites[stage].getOriginX();
            int lightY = y + boxes[i][2]
                    - lightRailSprites[stage].getOriginY();
            // Neighbouring boxes are half a turn apart, so they pulse alternately. Negative values
            // hide the image, and the cap of 2 + stage keeps early stages to smaller frames.
            // beatLength must not be zero.
            int glowLevel = sin(animClock * 128 / beatLength + i * 128) * lightGlowImages.length >> 16;
            if (glowLevel < 0) {
                continue;
            }
            if (glowLevel > 2 + stage) {
                glowLevel = 2 + stage;
            }
            if (glowLevel >= lightGlowImages.length) {
                glowLevel = lightGlowImages.length - 1;
            }
            graphics.drawImage(lightGlowImages[glowLevel], lightX, lightY, Graphics.HCENTER | Graphics.VCENTER);
            if (stage > 0) {
                for (int copy = 0; copy < 3; copy++) {
                    // scale swings between 128 and 256, so the pull is 1 to 2 times the distance
                    // to the centre; copy k lands (2*pull+1)*k*k/17 px away, k being 1, 2 and 3.
                    int scale = 192 + (sin((animClock / 11)) * 64 >> 16);
                    int pullX = (((GameMIDlet.screenWidth >> 1) - lightX) * scale) >> 7;
                    int pullY = (((GameMIDlet.screenHeight >> 1) - lightY) * scale) >> 7;
                    int copyLevel = glowLevel;
                    if (glowLevel > 3) {
                        copyLevel = 3;
                    }
                    // glowImages must have at least four entries, because copyLevel is capped at 3.
                    graphics.drawImage(glowImages[copyLevel], lightX + (pullX * 2 + 1) * (copy + 1)
                                    * (copy + 1) / 17,
                            lightY + (pullY * 2 + 1) * (copy + 1) * (copy + 1)
                                    / 17, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        }
    }



	private int					pendingChoice		= -1;
	private int					lastChoice			= -1;
	private boolean				choiceLocked		= false;
	/**
	 * Bounds of the open list panel, set by openList.
	 */
	private int					listPanelX;
	private int					listPanelWidth;
	private int					listMarginX;
	private int					listMarginY;
	/**
	 * Right-aligned value per row (price or morale target); the options list has none.
	 */
	private String[]			listValues;
	private int					visibleRows;
	private Image[]				levelPips;
	private Image				arrowDownImage;
	private Image				wheelImage;
	private int					launchCount;
	private int[]				sparkleX;
	private int					phaseTimer;
	private int					phase;
	/** Wheel angle, 16.16 fixed point. */
	private int					rotation;
	private int					wheelCenterY;
	private boolean				shaking;
	private boolean				lightShake;
	private int					wheelShakeTimer;
	private int[]				shuffledOrder;
	private AnimatedSprite[][]		spritePool;
	private int[]				poolCounts;
	private int[][]				spriteVelX;
	private int[][]				spriteVelY;
	private int[][]				spriteSlot;
	private int					dropY;
	private int					dropTargetY;
	private int					dropVelocity;
	private String[]			countdownTexts;
	private String[]			multiplierTexts;
	private int					spinDistance;

	private void drawItemList (Graphics graphics, int progress)
	{
		int panelX = listPanelX;
		int panelY = listPanelY;

		paintPanel(graphics, progress, listTitleLines, listPanelX, listPanelY, listPanelWidth, listPanelHeight);

		if (progress >= 500)
		{
			int rowHeight = 1 * itemLineHeight + 8;

			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			graphics.setFont(smallFont);

			int arrowY = panelY + (titleLineHeight + 12);
			int firstRow = 0;
			int moreBelow = 0;

			//	Scroll the list so that the selected item stays centred.
			if (listRowCount > visibleRows)
			{
				if ((firstRow = selectedIndex - (visibleRows >> 1)) < 0)
				{
					firstRow = 0;
				}
				if (firstRow + visibleRows >= listRowCount)
				{
					firstRow = listRowCount - visibleRows;
					moreBelow = 0;
				}
				else
				{
					moreBelow = 1;
				}
				if (firstRow > 0)
				{
					graphics.drawImage(arrowUpImage, panelX + listPanelWidth / 2, arrowY, Graphics.TOP | Graphics.HCENTER);
				}
			}

			int rowY = arrowY + (4 + arrowUpHeight);
			int row = firstRow;

			for (int line = 0; line < visibleRows && line < listRowCount; line++)
			{
				int specialItem = 0;

				if (row < listRowCount)
				{
					int textY = (rowHeight >> 1) - itemLineHeight * listRowLines[row].length / 2;
					graphics.setColor(0);

					int textX = panelX + 4;

					if (row == selectedIndex)
					{
						graphics.setColor(-1);
						graphics.fillRect(textX - 0, rowY, listPanelWidth - 8, rowHeight);
					}

					if (listIcons[3] != null && screenMode != 6)
					{
						textX = panelX + listIcons[3].getWidth() + 8;
					}

					int lineHeight = itemLineHeight;
					lineHeight++;
					lineHeight++;

					//	Upgrade level pips.
					if (screenMode == 2)
					{
						graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

						int maxLevel = 3;
						int level = 0;

						// Item ids 1000 and 1001 are not looked up in the game. Their level comes
						// from clubsBought.
						if (actionTable[row][0] != 1000 && actionTable[row][0] != 1001)
						{
							int category;

							if ((category = gameState.getUnitStat(actionTable[row][0], 1)) == 6)
							{
								int equipped = gameState.getSlot(6, 0);
								maxLevel = 4;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 12);
								}
							}
							if (category == 3)
							{
								int equipped = gameState.getSlot(3, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 9);
								}
							}
							if (category == 2)
							{
								int equipped = gameState.getSlot(2, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 6);
								}
							}
							if (category == 0)
							{
								int equipped = gameState.getSlot(0, 0);
								maxLevel = 3;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 0);
								}
							}
							if (category == 7)
							{
								int equipped = gameState.getSlot(7, 0);
								maxLevel = 4;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1 + (equipped - 16);
								}
							}
							if (category == 1)
							{
								int equipped = gameState.getSlot(1, 0);
								maxLevel = 1;
								if (equipped == -1)
								{
									level = 0;
								}
								else
								{
									level = 1;
								}
							}
						}
						else
						{
							specialItem = 1;
							maxLevel = 3;
							level = clubsBought + 1;
						}

						int pipX = textX + 4;

						for (int pip = 0; pip < level; pip++)
						{
							graphics.drawImage(levelPips[1], pipX, rowY + lineHeight, Graphics.TOP | Graphics.LEFT);
							pipX += levelPips[0].getWidth() - 1;
						}
						for (int pip = level; pip < maxLevel; pip++)
						{
							graphics.drawImage(levelPips[0], pipX, rowY + lineHeight, Graphics.TOP | Graphics.LEFT);
							pipX += levelPips[0].getWidth() - 1;
						}
					}

					//	Item text that does not fit scrolls within the row.
					if (listRowLines[row].length > 1)
					{
						textY = 4;
						graphics.setClip(0, rowY + 4 - 1, GameMIDlet.screenWidth, 1 * lineHeight);
						if (selectedIndex == row)
						{
							textY = 4 + scrollOffset(listRowLines[row].length, 1, 1500, 500, rowScrollTime, lineHeight);
						}
					}

					for (int textLine = 0; textLine < listRowLines[row].length; textLine++)
					{
						drawOutlinedText(graphics, listRowLines[row][textLine], textX + 4, rowY + textY + textLine * lineHeight, Graphics.TOP | Graphics.LEFT, CLR_WHITE, 0);
					}

					graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

					int owned = 0;

					if (screenMode != 6)
					{
						int iconX = panelX;
						int iconY = rowY + rowHeight / 2;

						if (listIcons[3] != null)
						{
							// The icon is centred in the row's height.
							graphics.drawImage(listIcons[3], panelX + 4, rowY + rowHeight / 2, Graphics.VCENTER | Graphics.LEFT);
							iconX = panelX + listIcons[3].getWidth() / 2 + 4;
						}

						if (screenMode == 12)
						{
							if (gameState.getMorale() >= missionTable[club][row][2])
							{
								graphics.drawImage(listIcons[1], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
							}
						}
						else
						{
							if (specialItem != 0)
							{
								if (clubsBought == 2)
								{
									owned = 1;
									graphics.drawImage(listIcons[1], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
								}
							}
							else if (gameState.isSlotOccupiedBy(actionTable[row][0]))
							{
								int category;

								if ((category = gameState.getUnitStat(actionTable[row][0], 1)) != 6 && category != 3 && category != 2 && category != 1 && category != 7
										&& category != 0)
								{
									owned = 1;
									graphics.drawImage(listIcons[1], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
								}
								else
								{
									int itemId;

									if ((itemId = actionTable[row][0]) == 15 || itemId == 11 || itemId == 2 || itemId == 19 || itemId == 8
											|| itemId == 3 || itemId == 4 || itemId == 5)
									{
										owned = 1;
										graphics.drawImage(listIcons[1], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
									}
								}
							}

							//	Mark items of the same group as the compared one.
							if (markedGoal >= 0)
							{
								int itemId = actionTable[row][0];
								// markedGoal indexes the mission table, not actionTable. Ids 6 to 8
								// and 9 to 11 each count as one group.
								int comparedId = missionTable[club][markedGoal][0];

								if (itemId >= 6 && itemId <= 8 && comparedId >= 6 && comparedId <= 8
										|| itemId >= 9 && itemId <= 11 && comparedId >= 9 && comparedId <= 11 || itemId == comparedId)
								{
									goalMarker.paintFrame(graphics, iconX, iconY);
								}
							}

							if (specialItem != 0)
							{
								if (clubsUnlocked == 0 || clubsUnlocked == 1 && actionTable[row][0] == 1001)
								{
									graphics.drawImage(listIcons[2], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
								}
							}
							else if (!gameState.isUnitEnabled(actionTable[row][0]))
							{
								graphics.drawImage(listIcons[2], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
							}
						}

						if (selectedIndex == row)
						{
							listCursor.paintFrame(graphics, iconX, iconY - stateTime % 500 * 7 / 500);
						}
					}

					if (hasValues)
					{
						if (owned == 0)
						{
							drawOutlinedText(graphics, listValues[row], listPanelX + listPanelWidth - 4 - 4, rowY + (rowHeight >> 1) - (itemLineHeight >> 1), Graphics.TOP | Graphics.RIGHT, CLR_WHITE, 0);
						}

						if (screenMode == 12)
						{
							graphics.drawImage(hudImages[1], listPanelX + listPanelWidth - 4 - 4 - digitWidths[0] * listValues[row].length(),
									rowY + (rowHeight >> 1) - (hudImages[1].getHeight() >> 1), Graphics.TOP | Graphics.RIGHT);
						}
						else if (!gameState.canAfford(actionTable[row][0]) && owned == 0)
						{
							graphics.drawImage(listIcons[0], listPanelX + listPanelWidth - (priceWidth >> 1), rowY + rowHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
						}
					}
				}

				rowY += rowHeight;
				row++;
			}

			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

			if (moreBelow != 0)
			{
				graphics.drawImage(arrowDownImage, panelX - 0 + listPanelWidth / 2, rowY + 4, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	private void paintPanel (Graphics graphics, int progress, String[] lines, int x, int y, int width, int height)
	{
		int clamped;

		//	The panel opens vertically from its centre during the first 500 ms.
		int eased = (clamped = Math.min(500, progress)) * clamped / 500;
		int top = y + (500 - eased) * (height >> 1) / 500;
		int visibleHeight = height - (500 - eased) * height / 500;

		graphics.setClip(x, top, width, visibleHeight);

		int textX = x;
		int textY = top;
		int topWidth = capTile.getWidth();

		for (int tileX = 0; tileX < width; tileX += topWidth)
		{
			graphics.drawImage(capTile, tileX + x, top, Graphics.TOP | Graphics.LEFT);
		}

		int bodyHeight;

		if ((bodyHeight = visibleHeight - capTile.getHeight()) > 0)
		{
			int bodyY = top + capTile.getHeight();

			graphics.setColor(6978635);
			graphics.fillRect(x, bodyY, GameMIDlet.screenWidth, bodyHeight);

			int tileHeight = floorTile.getHeight();
			int tileWidth = floorTile.getWidth();

			for (int tileY = 0; tileY < bodyHeight; tileY += tileHeight)
			{
				for (int tileX = 0; tileX < width; tileX += tileWidth)
				{
					graphics.drawImage(floorTile, tileX + x, bodyY + tileY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		//	Sparkle positions are 16.16 fractions of the screen size.
		for (int sparkle = 0; sparkle < sparkleY.length; sparkle++)
		{
			// Each sparkle's animation clock runs (5 + n) / 5 times faster. Pairs of sparkles
			// share a frame set, so sparkleShapeRuns needs (count + 1) / 2 entries.
			drawShape(graphics, sparkleX[sparkle] * GameMIDlet.screenWidth >> 16, sparkleY[sparkle] * GameMIDlet.screenHeight >> 16, progress * (5 + sparkle) / 5,
					sparkleShapeRuns[sparkle >> 1], null);
		}

		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.setColor(0);
		graphics.drawRect(x - 1, top - 1, width + 1, visibleHeight + 1);
		graphics.setColor(-1);

		for (int border = 1; border < 5; border++)
		{
			graphics.drawRect(x - 1 - border, top - 1 - border, width + 1 + (border << 1), visibleHeight + 1 + (border << 1));
		}

		if (lines != null && progress >= 500)
		{
			graphics.setFont(titleFont);
			graphics.setClip(0, textY + 4 - 1, GameMIDlet.screenWidth, titleLineHeight + 2);

			int offset = scrollOffset(lines.length, 1, 1500, 500, titleScrollTime, titleLineHeight);

			for (int line = 0; line < lines.length; line++)
			{
				drawOutlinedText(graphics, lines[line], textX + width / 2, textY + 4 + line * titleLineHeight + offset, Graphics.TOP | Graphics.HCENTER, CLR_WHITE, 0);
			}

			graphics.setClip(x, top, width, visibleHeight);
		}
	}

	private void drawDialog (Graphics graphics, int progress)
	{
		if (progress > 0)
		{
			paintPanel(graphics, progress, null, panelX, panelY, panelWidth, panelHeight);
			if (progress >= 500)
			{
				MenuScreen.setMode(0);
				MenuScreen.render(graphics);
			}
		}
	}

	private void loadMinigame ()
	{
		wheelImage = AnimatedSprite.getImage(492);

		countdownTexts = new String[4];
		countdownTexts[0] = ResourceLoader.getString(133);
		countdownTexts[1] = ResourceLoader.getString(134);
		countdownTexts[2] = ResourceLoader.getString(135);
		countdownTexts[3] = ResourceLoader.getString(136);

		multiplierTexts = new String[4];
		multiplierTexts[0] = ResourceLoader.getString(137);
		multiplierTexts[1] = ResourceLoader.getString(138);
		multiplierTexts[2] = ResourceLoader.getString(139);
		multiplierTexts[3] = ResourceLoader.getString(140);
	}

	private void startMinigame ()
	{
		loadMinigame();
		phase = 0;
		phaseTimer = 0;
		rotation = 0;
		spinSpeed = 4194304;
		// This is (screenWidth - imageWidth) / 2 + 84. paintCountdown uses the same offsets, so
		// its text centres on wheelCenterX and wheelCenterY.
		wheelCenterX = (GameMIDlet.screenWidth - wheelImage.getWidth() >> 1) + 84;
		wheelCenterY = (GameMIDlet.screenHeight - wheelImage.getHeight() >> 1) + 74;
		shaking = false;
		speedUps = 0;
		multiplierLevel = 0;
		bonusWinnings = 0;

		pieces = new AnimatedSprite[3][8];
		spritePool = new AnimatedSprite[3][8];
		pieceCounts = new int[3];
		poolCounts = new int[3];
		spriteX = new int[3][8];
		spriteY = new int[3][8];
		spriteVelX = new int[3][8];
		spriteVelY = new int[3][8];
		spriteSlot = new int[3][8];

		for (int i = 0; i < 8; i++)
		{
			spritePool[0][i] = new AnimatedSprite(0, 203);
			spritePool[1][i] = new AnimatedSprite(0, 209);
			spritePool[2][i] = new AnimatedSprite(0, 215);
			spritePool[0][i].play(0, false, true);
			spritePool[1][i].play(0, false, true);
			spritePool[2][i].play(0, false, true);
			poolCounts[0]++;
			poolCounts[1]++;
			poolCounts[2]++;
		}

		shuffledOrder = new int[12];

		for (int i = 0; i < 12; i++)
		{
			shuffledOrder[i] = i;
		}

		//	Shuffle by random swaps.
		for (int i = 0; i < 100; i++)
		{
			int first = gameState.nextRandom(12);
			int second = gameState.nextRandom(12);

			if (first != second)
			{
				int swap = shuffledOrder[first];
				shuffledOrder[first] = shuffledOrder[second];
				shuffledOrder[second] = swap;
			}
		}

		//	Positions and speeds are 16.16 fixed point.
		dropY = 30 - wheelImage.getHeight() << 16;
		dropTargetY = GameMIDlet.screenHeight - wheelImage.getHeight() >> 1 << 16;
		dropVelocity = -1638400;
		spinDistance = 0;
		polyXs = new int[4];
		polyYs = new int[4];
	}

	private void endMinigame ()
	{
		pieces = null;
		spritePool = null;
		pieceCounts = null;
		poolCounts = null;
		spriteX = null;
		spriteY = null;
		spriteVelX = null;
		spriteVelY = null;
		spriteSlot = null;
		shuffledOrder = null;
		polyXs = null;
		polyYs = null;
	}

	private void updateMinigame (int elapsed)
	{
		switch (phase)
		{
			case 0:
				//	The machine drops in and shakes once it lands.
				if (!shaking)
				{
					dropY += elapsed * (dropVelocity >> 8) / 1000 << 8;
					dropVelocity += elapsed * 102400 / 1000 << 8;
				}
				if (dropY > dropTargetY)
				{
					dropY = dropTargetY;
					shaking = true;
					wheelShakeTimer = 0;
					return;
				}
				if (dropY == dropTargetY)
				{
					wheelShakeTimer += elapsed;
					if (wheelShakeTimer > 500)
					{
						shaking = false;
						phaseTimer = 0;
						phase = 1;
						return;
					}
				}
				break;

			case 1:
				phaseTimer += elapsed;
				if (phaseTimer > 2400)
				{
					for (int i = 0; i < 3; i++)
					{
						spawnPiece(0);
					}
					for (int i = 0; i < 5; i++)
					{
						chooseMove();
					}
					launchCount = 0;
					phaseTimer = 0;
					phase = 2;
					return;
				}
				break;

			case 2:
				phaseTimer += elapsed;
				if (phaseTimer > 18000)
				{
					for (int group = 0; group < 3; group++)
					{
						for (int index = 0; index < pieceCounts[group]; index++)
						{
							setPieceVelocity(group, index, (spriteSlot[group][index] << 8) / 12 + 32);
						}
					}
					phaseTimer = 0;
					phase = 3;
					return;
				}

				rotation += spinSpeed * elapsed / 1000;

				if (spinSpeed > 0)
				{
					spinDistance += spinSpeed * elapsed / 1000;
				}
				else
				{
					spinDistance -= spinSpeed * elapsed / 1000;
				}

				updateSprites(elapsed);

				for (int group = 0; group < 3; group++)
				{
					for (int index = 0; index < pieceCounts[group]; index++)
					{
						if (spriteVelX[group][index] != 0 || spriteVelY[group][index] != 0)
						{
							int oldDx = (spriteX[group][index] >> 16) - wheelCenterX;
							int oldDy = (spriteY[group][index] >> 16) - wheelCenterY;

							spriteX[group][index] += spriteVelX[group][index] * elapsed / 1000;
							spriteY[group][index] += spriteVelY[group][index] * elapsed / 1000;

							int newDx = (spriteX[group][index] >> 16) - wheelCenterX;
							int newDy = (spriteY[group][index] >> 16) - wheelCenterY;
							int oldDistance = oldDx * oldDx + oldDy * oldDy;
							int newDistance;

							//	Moving inwards and within 53 pixels of the centre: snap into its slot.
							if ((newDistance = newDx * newDx + newDy * newDy) < oldDistance && newDistance < 2809)
							{
								spriteX[group][index] = dotX(spriteSlot[group][index]);
								spriteY[group][index] = dotY(spriteSlot[group][index]);
								spriteVelX[group][index] = 0;
								spriteVelY[group][index] = 0;
							}

							//	Moving outwards beyond 106 pixels: remove it.
							if (newDistance > oldDistance && newDistance > 11236)
							{
								removeSprite(group, index);
								index--;
							}
						}
					}
				}

				if (shaking)
				{
					wheelShakeTimer += elapsed;
					if (lightShake && wheelShakeTimer > 250 || !lightShake && wheelShakeTimer > 750)
					{
						shaking = false;
						return;
					}
				}
				break;

			case 3:
				phaseTimer += elapsed;
				if (phaseTimer > 1750)
				{
					finishMinigame();
					gameState.addFunds(bonusWinnings);
					phase = -1;
					pendingInput = 1;
					endMinigame();
					return;
				}

				updateSprites(elapsed);

				for (int group = 0; group < 3; group++)
				{
					for (int index = 0; index < pieceCounts[group]; index++)
					{
						spriteX[group][index] += spriteVelX[group][index] * elapsed / 1000;
						spriteY[group][index] += spriteVelY[group][index] * elapsed / 1000;
					}
				}

				if (shaking)
				{
					wheelShakeTimer += elapsed;
					if (lightShake && wheelShakeTimer > 250 || !lightShake && wheelShakeTimer > 750)
					{
						shaking = false;
					}
				}
				break;

			default:
				break;
		}
	}

	private void updateSprites (int elapsed)
	{
		for (int group = 0; group < 3; group++)
		{
			for (int index = 0; index < pieceCounts[group]; index++)
			{
				if (pieces[group][index].frameIndex > 0)
				{
					if (group == 0 && pieces[group][index].isFinished())
					{
						removeSprite(group, index);
						index--;
					}
					else
					{
						pieces[group][index].advance(elapsed);
					}
				}
			}
		}
	}

	private void paintMinigame (Graphics graphics)
	{
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

		switch (phase)
		{
			case 0:
				paintDrop(graphics);
				return;
			case 1:
				paintCountdown(graphics);
				return;
			case 2:
				paintPlaying(graphics);
				return;
			case 3:
				paintResult(graphics);
				break;
			default:
				break;
		}
	}

	private void paintDrop (Graphics graphics)
	{
		int shake = 0;

		if (shaking)
		{
			shake = gameState.nextRandom(7) - 3;
		}

		graphics.drawImage(wheelImage, GameMIDlet.screenWidth >> 1, (dropY >> 16) + shake, Graphics.TOP | Graphics.HCENTER);
		paintOverlay(graphics, 0, (dropY - dropTargetY >> 16) + shake, 1, 1);
	}

	private void paintCountdown (Graphics graphics)
	{
		graphics.drawImage(wheelImage, GameMIDlet.screenWidth >> 1, dropTargetY >> 16, Graphics.TOP | Graphics.HCENTER);
		paintOverlay(graphics, 0, 0, 2400 - phaseTimer, 2400);
		graphics.setFont(titleFont);

		String text = countdownTexts[Math.min(phaseTimer / 600, countdownTexts.length - 1)];
		int stringWidth = graphics.getFont().stringWidth(text);
		int height = graphics.getFont().getHeight();

		drawOutlinedText(graphics, text, (GameMIDlet.screenWidth - wheelImage.getWidth() - stringWidth >> 1) + 84,
				(GameMIDlet.screenHeight - wheelImage.getHeight() - height >> 1) + 74, Graphics.TOP | Graphics.LEFT, CLR_WHITE, 0);
		paintTimerBar(graphics, 2400 - phaseTimer, 2400);
	}

	private void paintPlaying (Graphics graphics)
	{
		int shakeX = 0;
		int shakeY = 0;

		if (shaking)
		{
			if (lightShake)
			{
				shakeX = gameState.nextRandom(3) - 1;
				shakeY = gameState.nextRandom(3) - 1;
			}
			else
			{
				shakeX = gameState.nextRandom(7) - 3;
				shakeY = gameState.nextRandom(7) - 3;
			}
		}

		graphics.drawImage(wheelImage, (GameMIDlet.screenWidth >> 1) + shakeX, (GameMIDlet.screenHeight >> 1) + shakeY, Graphics.HCENTER | Graphics.VCENTER);
		drawPieces(graphics, shakeX, shakeY);
		paintPointer(graphics, shakeX, shakeY);
		paintOverlay(graphics, shakeX, shakeY, phaseTimer, 18000);
		drawMultiplier(graphics, shakeX, shakeY);
		drawScore(graphics, shakeX, shakeY);
		paintTimerBar(graphics, phaseTimer, 18000);
	}



	private int focusIndex = -1;
	private int lastFocusIndex = -1;
	private boolean started = false;
	private Command m_helpCommand;
	private int clipTop;
	private int stepLimit = 3;
	private int tickCount;
	private int layoutX;
	private int layoutDepth;
	private int[] levelData;
	private int[] pointBuffer = new int[2];
	private int[] projX;
	private int[] projY;
	private int[] projZ;
	private int spinSpeed;
	private int wheelCenterX;
	private int speedUps;
	private int multiplierLevel;
	private int bonusWinnings;
	private AnimatedSprite[][] pieces;
	private int[] pieceCounts;
	private int[] polyXs;
	private int[] polyYs;

	private void paintResult(Graphics g) {
		g.drawImage(wheelImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		drawPieces(g, 0, 0);
		paintOverlay(g, 0, 0, 1, 1);
		drawScore(g, 0, 0);
	}

	private void paintPointer(Graphics g, int x, int y) {
		int angle = rotation;
		int sweep;
		// The trail grows with speedUps, from 8 at no stops to 20 at three, but is never longer
		// than the integer part of spinDistance.
		if ((sweep = 4 * (speedUps + 2)) > spinDistance >> 16) {
			sweep = spinDistance >> 16;
		}
		int direction = spinSpeed <= 0 ? 1 : -1;
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
		for (int step = 0; step < 4; step++) {
			int from = (angle >> 16) + step * sweep * direction / 4 & 0xff;
			int to = (angle >> 16) + (step + 1) * sweep * direction / 4 & 0xff;
			if (from != to) {
				// the trail behind the pointer gets more transparent step by step
				int color = 204 + step * -153 / 4 << 24 | 0xff0000;
				polyXs[0] = polyX(from);
				polyXs[1] = lineX(from);
				polyXs[2] = lineX(to);
				polyXs[3] = polyX(to);
				polyYs[0] = polyY(from);
				polyYs[1] = lineY(from);
				polyYs[2] = lineY(to);
				polyYs[3] = polyY(to);
				directGraphics.fillPolygon(polyXs, 0, polyYs, 0, 4, color);
			}
		}

		int current = angle >> 16 & 0xff;
		g.setColor(0xff0000);
		g.drawLine(polyX(current), polyY(current), lineX(current), lineY(current));
	}

	private void drawPieces(Graphics g, int x, int y) {
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i < pieceCounts[kind]; i++) {
				pieces[kind][i].paintFrame(g, (spriteX[kind][i] >> 16) + x, (spriteY[kind][i] >> 16) + y);
			}
		}
	}

	private void paintOverlay(Graphics g, int x, int y, int part, int whole) {
		int angle = 26 * part / whole + 125;
		int dx = cos(angle) * 67 >> 16;
		int dy = -(sin(angle) * 67) >> 16;
		int baseX = wheelCenterX + 59 + x;
		int baseY = wheelCenterY - 54 + y;
		int midX = baseX + (dx >> 1);
		int midY = baseY + (dy >> 1);
		int tipX = baseX + dx;
		int tipY = baseY + dy;
		g.setColor(0);
		g.drawLine(baseX, baseY, tipX, tipY);
		g.setColor(CLR_WHITE);
		g.drawLine(baseX + 1, baseY, tipX + 1, tipY);
		g.drawLine(baseX + 2, baseY, tipX + 2, tipY);
		g.setColor(0x99cccc);
		g.drawLine(baseX + 3, baseY, tipX + 3, tipY);
		g.drawLine(baseX + 4, baseY, tipX + 4, tipY);
		g.setColor(0);
		g.drawLine(midX + 5, midY, tipX + 5, tipY);
		g.setColor(CLR_WHITE);
		g.drawLine(baseX + 5, baseY, midX + 5, midY);
		g.setColor(0x99cccc);
		g.drawLine(baseX + 6, baseY, midX + 6, midY);
		g.drawLine(baseX + 7, baseY, midX + 7, midY);
		g.setColor(0);
		g.drawLine(baseX + 8, baseY, midX + 8, midY);
		g.drawLine(baseX, baseY, baseX + 3, baseY - 2);
		g.drawLine(baseX + 3, baseY - 2, baseX + 8, baseY);
		g.drawLine(tipX, tipY, tipX + 5, tipY + 1);
	}

	private void drawScore(Graphics g, int x, int y) {
		String s = Integer.toString(bonusWinnings);
		g.setFont(titleFont);
		int textWidth = g.getFont().stringWidth(s);
		int textHeight = g.getFont().getHeight();
		drawOutlinedText(g, s, (screenWidth - wheelImage.getWidth() - textWidth >> 1) + 84
						+ (x << 1),
				(screenHeight - wheelImage.getHeight() - textHeight >> 1) + 74
						+ (y << 1), Graphics.TOP | Graphics.LEFT,
				bonusWinnings > 0 ? 0x1111ff : 0xff1111, 0xeeeeee);
	}

	private void drawMultiplier(Graphics g, int x, int y) {
		int color = 0xfbf000;
		if (multiplierLevel == 3) {
			color = 0xff1111;
		}
		g.setFont(titleFont);
		int left = (screenWidth - wheelImage.getWidth() >> 1)
				+ 6 + (x << 1);
		int top = (screenHeight - wheelImage.getHeight() >> 1)
				+ 11 + (y << 1);
		drawOutlinedText(g, multiplierTexts[multiplierLevel], left, top, Graphics.TOP | Graphics.LEFT, color, 0x0d0d0d);
	}

	private void paintTimerBar(Graphics g, int part, int whole) {
		int width = (screenWidth << 1) / 3;
		int left = screenWidth - width >> 1;
		int top = (screenHeight + wheelImage.getHeight() >> 1) + 2;
		int fill = (width - 6) * (whole - part) / whole;
		g.setColor(0x0d0d0d);
		g.drawRect(left, top, width - 1, 9);
		g.drawRect(left + 2, top + 2, width - 5, 5);
		g.setColor(0xfff2f2);
		g.drawRect(left + 1, top + 1, width - 3, 7);
		if (fill < width >> 2) {
			g.setColor(0xff0000);
			g.fillRect(left + 3, top + 3, fill, 1);
			g.setColor(0xc80000);
			g.fillRect(left + 3, top + 4, fill, 2);
			g.setColor(0x960000);
			g.fillRect(left + 3, top + 10 - 4, fill, 1);
		} else {
			g.setColor(0x84bf2a);
			g.fillRect(left + 3, top + 3, fill, 1);
			g.setColor(0x608c1f);
			g.fillRect(left + 3, top + 4, fill, 2);
			g.setColor(0x3d5914);
			g.fillRect(left + 3, top + 10 - 4, fill, 1);
		}
	}

	/**
	 * Keys are only acted on while phase is 2.
	 */
	private void onKey(int direction) {
		switch (phase) {
			case 2:
				handleSelect(direction);
				break;
			default:
				break;
		}
	}

	private void handleSelect(int direction) {
		switch (direction) {
		case 4:
			spinSpeed *= -1;
			spinDistance = 0;
			int hit = -1;
			int tries = 0;
			int angle = rotation;
			// try the slot under the pointer, then the one 8 steps further on
			do {
				if (tries++ >= 2) {
					break;
				}
				int note = noteIndex(angle);
				if (note >= 0
						&& (hit = findIdlePiece(note)) != -1) {
					break;
				}
				angle += (spinSpeed > 0 ? 8 : -8) << 16;
			} while (true);
			if (hit != -1) {
				int kind = hit >> 16;
				int index = hit & 0xffff;
				switch (kind) {
					case 0:
						bonusWinnings -= 500;
						if (bonusWinnings < 0) {
							bonusWinnings = 0;
						}
						multiplierLevel = 0;
						speedUps = 0;
						if (spinSpeed > 0) {
							spinSpeed = 0x400000;
						} else {
							spinSpeed = -0x400000;
						}
						shaking = true;
						lightShake = false;
						wheelShakeTimer = 0;
						pieces[0][index].setFrame(1);
						spawnPiece(0);
						return;
					case 1:
						shaking = true;
						lightShake = true;
						wheelShakeTimer = 0;
						if (speedUps < 3) {
							speedUps++;
							if (spinSpeed > 0) {
								spinSpeed += 0x1e0000;
							} else {
								spinSpeed -= 0x1e0000;
							}
						}
						if (multiplierLevel < 3) {
							multiplierLevel++;
						}
						int speedUpAngle = rotation >> 16;
						if (spinSpeed > 0) {
							speedUpAngle -= 24;
						} else if (spinSpeed < 0) {
							speedUpAngle += 24;
						}
						setPieceVelocity(1, index, speedUpAngle);
						pieces[1][index].setFrame(1);
						chooseMove();
						if (speedUps > 1 && pieceCounts[0] < 4
								|| speedUps > 2 && pieceCounts[0] < 5) {
							spawnPiece(0);
							return;
						}
						break;
					case 2:
						shaking = true;
						lightShake = true;
						wheelShakeTimer = 0;
						// The reward doubles with multiplierLevel: 50, 100, 200, 400 for slots 0 to 3.
						bonusWinnings += 50 << multiplierLevel;
						int rewardAngle = rotation >> 16;
						if (spinSpeed > 0) {
							rewardAngle -= 24;
						} else if (spinSpeed < 0) {
							rewardAngle += 24;
						}
						setPieceVelocity(2, index, rewardAngle);
						pieces[2][index].setFrame(1);
						chooseMove();
						break;
					default:
						break;
				}
			}
			break;
		default:
			break;
		}
	}

	private void chooseMove() {
		switch (pieceCounts[1]) {
		case 0:
			spawnPiece(gameState.nextRandom(100) < 80 ? 1 : 2);
			return;
		case 1:
			spawnPiece(gameState.nextRandom(100) < 30 ? 1 : 2);
			return;
		default:
			spawnPiece(2);
			return;
		}
	}

	private void spawnPiece(int kind) {
		if (poolCounts[kind] == 0) {
			return;
		}
		int note;
		if ((note = pickAvailableNote()) >= 0) {
			int index = pieceCounts[kind];
			// Pops the last pooled sprite; removeSprite pushes onto the same end.
			pieces[kind][index] = spritePool[kind][--poolCounts[kind]];
			pieceCounts[kind]++;
			spriteSlot[kind][index] = note;
			spriteX[kind][index] = noteX(note);
			spriteY[kind][index] = noteY(note);
			int angle = (note << 8) / 12;
			spriteVelX[kind][index] = -cos(angle) * 150;
			spriteVelY[kind][index] = sin(angle) * 150;
			pieces[kind][index].setFrame(0);
		}
	}

	/**
	 * Starts at a random point in shuffledOrder and returns the first note that no live piece holds,
	 * or -1 if all 12 are held.
	 */
	private int pickAvailableNote() {
		int start = gameState.nextRandom(12);
		for (int i = 0; i < 12; i++) {
			int note = shuffledOrder[(i + start) % 12];
			boolean free = true;
			for (int kind = 0; kind < 3; kind++) {
				for (int j = 0; j < pieceCounts[kind]; j++) {
					if (spriteSlot[kind][j] == note) {
						free = false;
						break;
					}
				}
				if (!free) {
					break;
				}
			}
			if (free) {
				return note;
			}
		}
		return -1;
	}

	private void setPieceVelocity(int kind, int index, int angle) {
		spriteVelX[kind][index] = cos(angle) * 200;
		spriteVelY[kind][index] = -sin(angle) * 200;
	}

	private void removeSprite(int kind, int index) {
		spritePool[kind][poolCounts[kind]] = pieces[kind][index];
		poolCounts[kind]++;
		for (int j = index + 1; j < pieceCounts[kind]; j++) {
			pieces[kind][j - 1] = pieces[kind][j];
			spriteX[kind][j - 1] = spriteX[kind][j];
			spriteY[kind][j - 1] = spriteY[kind][j];
			spriteVelX[kind][j - 1] = spriteVelX[kind][j];
			spriteVelY[kind][j - 1] = spriteVelY[kind][j];
			spriteSlot[kind][j - 1] = spriteSlot[kind][j];
		}

		pieceCounts[kind]--;
	}

	private void finishMinigame() {
		if (bonusWinnings == 0) {
			bonusResultText = ResourceLoader.getString(141);
		} else if (bonusWinnings < 200) {
			bonusResultText = ResourceLoader.getFormattedString(142, new String[]{
				Integer.toString(bonusWinnings)
			});
		} else if (bonusWinnings < 5000) {
			bonusResultText = ResourceLoader.getFormattedString(143, new String[]{
				Integer.toString(bonusWinnings)
			});
		} else {
			bonusResultText = ResourceLoader.getFormattedString(144, new String[]{
				Integer.toString(bonusWinnings)
			});
		}
	}

	private int noteX(int note) {
		return (cos((note << 8) / 12)
						* 106 >> 16) + wheelCenterX << 16;
	}

	private int noteY(int note) {
		return (-sin((note << 8) / 12)
						* 106 >> 16) + wheelCenterY << 16;
	}

	private int dotX(int note) {
		return (cos((note << 8) / 12)
						* 53 >> 16) + wheelCenterX << 16;
	}

	private int dotY(int note) {
		return (-sin((note << 8) / 12)
						* 53 >> 16) + wheelCenterY << 16;
	}

	private int polyX(int angle) {
		return (cos(angle)
						* 65 >> 16) + wheelCenterX;
	}

	private int polyY(int angle) {
		return (-sin(angle)
						* 65 >> 16) + wheelCenterY;
	}

	private int lineX(int angle) {
		return (cos(angle)
						* 30 >> 16) + wheelCenterX;
	}

	private int lineY(int angle) {
		return (-sin(angle)
						* 30 >> 16) + wheelCenterY;
	}

	private int noteIndex(int angle) {
		int heading = (angle >> 16) & 0xff;
		if (heading <= 0xf6 && heading > 10) {
			for (int note = 1; note < 12; note++) {
				int center = (note << 8) / 12;
				if (heading > center - 10 && heading <= center + 10) {
					return note;
				}
			}
			return -1;
		} else {
			return 0;
		}
	}

	private int findIdlePiece(int note) {
		for (int kind = 0; kind < 3; kind++) {
			for (int i = 0; i < pieceCounts[kind]; i++) {
				if (spriteSlot[kind][i] == note
						&& spriteVelX[kind][i] == 0
						&& spriteVelY[kind][i] == 0) {
					return kind << 16 | i & 0xffff;
				}
			}

		}

		return -1;
	}

	private void drawGlobe(Graphics g) {
		// The globe is drawn only once getSlot(3, 0) reaches 11.
		if (gameState.getSlot(3, 0) < 11) {
			return;
		}
		int x = 160 + originX;
		int y = originY + floorTop + (screenWidth - wallSegmentX[1] >> 1) + 7;
		// The clip is opened to the whole screen here and set back to viewHeight at the end.
		g.setClip(0, 0, screenWidth, screenHeight);
		int bob = cos(animClock / 26) * 16 >> 16;
		int[][] boxes = globeSprite.getFrameBoxes();
		int beamX = x + boxes[1][1] - globeSprite.getOriginX();
		int beamY = y + boxes[1][2] - globeSprite.getOriginY();
		int coreX = beamX + (cos(animClock >> 4) * 16 >> 18);
		int coreY = y + boxes[0][2] - globeSprite.getOriginY() + bob;
		globeSprite.paintFrame(g, x, y);
		globeCoreSprite.paintFrame(g, coreX, coreY);
		for (int ray = -3; ray <= 3; ray += 2) {
			int shade = 255 - (animClock + ray * 64 & 0xff);
			if (ray == -1 || ray == 1) {
				shade >>= 2;
			}
			g.setColor(shade >> 1, shade, 0);
			g.drawLine(beamX + (ray * 16 >> 2) + 0, 0, beamX, beamY);
		}

		// rotation matrix for the wireframe globe
		int turn = animClock >> 4;
		int[] matrix = new int[9];
		int c = cos(turn);
		int s = sin(turn);
		int cc = (c >> 8) * (c >> 8);
		int ss = (s >> 8) * (s >> 8);
		int sc = (s >> 8) * (c >> 8);
		matrix[0] = ss;
		matrix[1] = sc;
		matrix[2] = -c;
		matrix[3] = (cc * (s >> 8) >> 8) - sc;
		matrix[4] = (cc * (c >> 8) >> 8) + ss;
		matrix[5] = (c >> 8) * (s >> 8);
		matrix[6] = (ss * (c >> 8) >> 8) + cc;
		matrix[7] = ((s >> 8) * cc >> 8) - sc;
		matrix[8] = ss;
		for (int p = 0; p < projX.length; p++) {
			projX[p] = matrix[0] * globePoints[p * 3 + 0] + matrix[3]
					* globePoints[p * 3 + 1] + matrix[6] * globePoints[p * 3 + 2];
			projY[p] = matrix[1] * globePoints[p * 3 + 0]
					+ matrix[4] * globePoints[p * 3 + 1] + matrix[7] * globePoints[p * 3 + 2];
			projZ[p] = matrix[2] * globePoints[p * 3 + 0]
					+ matrix[5] * globePoints[p * 3 + 1] + matrix[8] * globePoints[p * 3 + 2];
			projZ[p] >>= 16;
			projX[p] *= 16;
			projY[p] *= 16;
			projX[p] >>= 12;
			projY[p] >>= 12;
			// perspective divide
			projZ[p] += 240;
			projX[p] /= projZ[p];
			projX[p] += coreX;
			projY[p] /= projZ[p];
			projY[p] += coreY;
		}

		for (int edge = 0; edge < globeConnections.length >> 1; edge++) {
			int from = globeConnections[edge * 2];
			int to = globeConnections[edge * 2 + 1];
			// nearer edges are drawn brighter
			int brightness = 128 + (projZ[from] + projZ[to] - 480) * 5;
			if (brightness < 0) {
				brightness = 0;
			}
			if (brightness > 255) {
				brightness = 255;
			}
			g.setColor(brightness >> 1, brightness, 0);
			g.drawLine(projX[from], projY[from], projX[to], projY[to]);
		}

		g.setClip(0, 0, screenWidth, viewHeight);
	}

	private void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int fg, int bg) {
		g.setColor(bg);
		g.drawString(s, x - 1, y, anchor);
		g.drawString(s, x, y + 1, anchor);
		g.drawString(s, x + 1, y, anchor);
		g.drawString(s, x, y - 1, anchor);
		g.setColor(fg);
		g.drawString(s, x, y, anchor);
	}






    // --- 애니메이션/스프라이트 ---
    private Image[] floorImages;
    private Image floorTile, capTile; // 상단 타일
    private Image[] incomeArrows, leftWallImages; // 각종 아이콘

    private Image[] rightWallImages;

    private AnimatedSprite incomeSprite, moraleBar[];


    // --- 게임 상태/타이머 ---


    // --- 메뉴 관리 ---
    private Command cmdYes, cmdNo, cmdResume, cmdQuit;

    // --- 입력 처리 ---

    // --- 플래그/상태 ---

    // --- UI 상태 ---
    private int hoverTimer; // 메뉴 상태









    private boolean exitRequested = false;

    // ============================
    // HUD / UI 그리기 및 레이아웃
    // ============================
    private void drawHud(Graphics g) {
        g.setFont(titleFont);
        int tileCount = 1 + GameMIDlet.screenWidth / this.hudImages[2].getWidth();

        for (int i = 0; i < tileCount; i++) {
            g.drawImage(this.hudImages[2], i * this.hudImages[2].getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        }

        int fundsWidth = this.digitSprites.getWidth() * 5;
        int centerY = this.topMargin / 2;
        g.drawImage(this.hudImages[0], 1, this.topMargin / 2 - this.hudImages[0].getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        int funds = Math.max(0, Math.min(this.gameState.getFunds(), 99999));
        this.drawNumber(g, 1 + this.hudImages[0].getWidth(), this.topMargin / 2, funds);
        int x = 1 + (this.hudImages[0].getWidth() + fundsWidth);
        int level = Math.min(3, Math.min(this.gameState.getIncomeRate(), 60) * 4 / 60);
        this.incomeSprite.setFrame(level);
        x += this.incomeSprite.getOriginX();
        this.incomeSprite.paintFrame(g, x, centerY);
        x += this.incomeSprite.getWidth() - this.incomeSprite.getOriginX();
        // previousIncome is compared only after its low 8 bits are dropped. The up arrow is
        // anchored bottom-left, so it sits above the centre line. The down arrow is anchored
        // top-left, so it sits below it.
        if (this.gameState.previousIncome >> 8 < this.gameState.getIncomeRate()) {
            g.drawImage(this.incomeArrows[0], x, centerY, Graphics.BOTTOM | Graphics.LEFT);
        } else if (this.gameState.previousIncome >> 8 > this.gameState.getIncomeRate()) {
            g.drawImage(this.incomeArrows[1], x, centerY, Graphics.TOP | Graphics.LEFT);
        }

        this.moraleBar[0].paintFrame(g, GameMIDlet.screenWidth - this.moraleBar[0].getWidth() + (this.moraleBar[1].getOriginX() >> 1), centerY);
        g.setClip(GameMIDlet.screenWidth - this.moraleBar[1].getWidth() - (this.moraleBar[1].getOriginX() >> 1), 0, this.gameState.getMorale() * this.moraleBar[1].getWidth() / 10000, this.topMargin);
        this.moraleBar[1].paintFrame(g, GameMIDlet.screenWidth - this.moraleBar[1].getWidth() + (this.moraleBar[1].getOriginX() >> 1), centerY);
        g.setClip(0, 0, GameMIDlet.screenWidth, this.topMargin);
        int morale = this.gameState.getMorale();
        this.drawNumber(g, GameMIDlet.screenWidth - this.measureNumber(morale) - this.measureNumber(0), centerY, morale);
    }

    // 숫자를 스프라이트로 그리는 유틸
    private void drawNumber(Graphics g, int x, int y, int value) {
        int digits = 0;
        if (value < 0) {
            value = 0;
        }

        int rest = value;
        int divisor = 1;

        for (int i = 0; i < 31; ++i) {
            ++digits;
            if (rest < 10) {
                break;
            }

            divisor *= 10;
            rest /= 10;
        }

        int top = y - (this.digitSprites.getHeight() >> 1);

        for (int i = 0; i < digits; ++i) {
            int digit = value / divisor;
            value -= value / divisor * divisor;
            divisor /= 10;
            this.digitSprites.setFrame(digit);
            int[][] boxes = this.digitSprites.getFrameBoxes();
            this.digitSprites.paintFrame(g, x, top);
            x += boxes[0][3];
        }

    }

    // 숫자를 스프라이트로 그렸을 때의 폭을 계산
    private int measureNumber(int value) {
        int width = 0;
        char[] chars = new StringBuffer().append("").append(value).toString().toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            int digit = chars[i] - 48;
            this.digitSprites.setFrame(digit);
            width += this.digitSprites.getFrameBoxes()[0][3];
        }

        return width;
    }

    private void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        // DirectGraphics 인스턴스 가져오기
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        directGraphics.fillTriangle(x1, y1, x2, y2, x3, y3, color);
    }

    // 배경 전체 그리기
    private void drawBackground(Graphics g) {
        // 화면 전체 클립 설정
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // 화면이 240보다 높으면 검은색으로 채운 뒤 그릴 영역만 클립
        if (GameMIDlet.screenHeight > 240) {
            g.setColor(0x000000); // 검은색으로 채움
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

            g.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        }
        int drawX = 0;
        if (this.centerHorizontal) {
            drawX = this.originX;
        }

        if (this.screenMode != 1 && this.captureWorld == false && this.redrawWorld == false) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (this.captureWorld || this.redrawWorld) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }

        g.drawImage(this.backBuffer, drawX, this.originY - this.topMargin + 0, Graphics.TOP | Graphics.LEFT);
    }

    private void drawWorld(Graphics g) {
        int top = this.topMargin;
        int height = 240;
        if (GameMIDlet.screenHeight > 240) {
            height = GameMIDlet.screenHeight;
        }
        int width = Math.max(GameMIDlet.screenWidth, 176);
        int bottom = height + this.topMargin;

        g.setClip(0, 0, width, bottom); // 화면 클리핑
        g.setColor(0);
        g.fillRect(0, 0, width, bottom);

        int rows = 2 * (bottom / 7);

        // wallSegmentX[0] is forced to 0 before wallBaseY is derived from it.
        wallSegmentX[0] = 0;
        this.wallBaseY = this.floorTop - 1 + (wallSegmentX[1] - wallSegmentX[0] >> 1);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 33; col++) {
                // 지면 그리드 계산
                int startX = wallSegmentX[1] - 8 + (col * 16 >> 1) - (row * 16 >> 1);
                int startY = this.floorTop + col * 4 + row * 4;

                // 화면 밖은 건너뜀
                if (startX < width && startY < bottom) {
                    int minOffset = Math.min(Math.abs(col - 15), Math.abs(row - 10));
                    int shade = 11 - (Math.max(Math.abs(col - 15), Math.abs(row - 10)) + ((minOffset << 3) + (minOffset << 2) + minOffset >> 5));
                    if (shade > 8) shade = 8;
                    if (this.club == 0) shade -= 2;
                    if (shade < 0) shade = 0;
                    // On club 0 the index is lowered by 2, doubled, and given a checkerboard
                    // bit, so it reaches 13 at the centre. floorImages then needs at least 14
                    // images.
                    if (this.club == 0) shade = (shade << 1) + (col + row & 1);

                    Image tile = this.floorImages[shade];
                    // 3, 4번 열은 마지막 타일 사용
                    if (col == 3 || col == 4) tile = this.floorImages[this.floorImages.length - 1];

                    if (col <= 4 || row != 0)
                        g.drawImage(tile, startX, startY + top, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        int y = this.wallBaseY;

        // 화면이 넓으면 왼쪽 바깥 부분도 채운다
        if (GameMIDlet.screenWidth > 176) {
            int wallY = y;
            // This fills leftwards from wallSegmentX[0] until a full image width is off-screen. Each
            // step moves the column 4 px lower.
            for (int wallX = wallSegmentX[0]; wallX > -this.leftWallImages[0].getWidth(); wallX -= this.leftWallImages[0].getWidth()) {
                for (int layer = 0; layer < 8; layer++) {
                    int frame = Math.max(0, Math.min(4, layer - 3));
                    Image wall = this.leftWallImages[frame];
                    if (wallFacing[0] == 1) wall = this.rightWallImages[frame];
                    // A flip value of 1 switches to rightWallImages and drops the column by 4 px.
                    // Layers overlap by 3 px.
                    g.drawImage(wall, wallX, wallY + top - layer * (wall.getHeight() - 3) + wallFacing[0] * 4, Graphics.BOTTOM | Graphics.LEFT);
                }
                wallY += 4;
            }
        }

        // 구간별 벽 타일 배치
        for (int segment = 0; segment < wallFacing.length; segment++) {
            if (segment > 0 && wallFacing[segment] == wallFacing[segment - 1])
                y += (wallSegmentX[segment + 1] - wallSegmentX[segment]) * 2;
            for (int colX = wallSegmentX[segment]; colX < wallSegmentX[segment + 1]; colX += this.leftWallImages[0].getWidth()) {
                if (colX < wallSegmentX[wallSegmentX.length - 1]) {
                    int layers = 8;
                    if (segment == 2 || segment == 3) layers = 12;
                    for (int row = 0; row < layers; row++) {
                        int frame = Math.max(Math.min(4, row - (layers - 5)), 0);
                        Image wall = this.leftWallImages[frame];
                        if (wallFacing[segment] == 1) wall = this.rightWallImages[frame];
                        if (segment != 2 && segment != 3) {
                            g.drawImage(wall, colX, y + top - row * (this.leftWallImages[0].getHeight() - 3) + wallFacing[segment] * 4, Graphics.BOTTOM | Graphics.LEFT);
                        } else {
                            int idle;
                            // On club 0 only the bottom row takes the odd idle frame.
                            // Otherwise odd and even frames alternate by row.
                            if (this.club == 0) {
                                if (row == 0) idle = wallFacing[segment] * 2 + 1;
                                else idle = wallFacing[segment] * 2;
                            } else idle = wallFacing[segment] * 2 + (row & 1);
                            // The plain wall under the idle overlay is drawn only on club 1.
                            if (this.club == 1)
                                g.drawImage(wall, colX, y + top - row * (this.leftWallImages[0].getHeight() - 3) + wallFacing[segment] * 4, Graphics.BOTTOM | Graphics.LEFT);
                            int shift = 0;
                            if (idle == 3 && this.club == 1) shift = 1;
                            g.drawImage(this.cornerImages[idle], colX + shift, y + top - row * (this.leftWallImages[0].getHeight() - 3) + wallFacing[segment] * 4, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    if (wallFacing[segment] == 0) y -= 4;
                    else y += 4;
                }
            }
        }
    }

    private void buildBackground() {
        // 오프스크린에 저장
        Graphics g = this.backBuffer.getGraphics();

        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // 상단 반복 타일표시
        int capWidth = this.capTile.getWidth();
        int capHeight = this.capTile.getHeight();

        for (int x = 0; x < GameMIDlet.screenWidth; x += capWidth) {
            g.drawImage(this.capTile, x, 0, Graphics.TOP | Graphics.LEFT);
        }

        // 바닥 반복 타일표시
        if (capHeight < GameMIDlet.screenHeight) {
            g.setColor(6978635);
            g.fillRect(0, capHeight, GameMIDlet.screenWidth, GameMIDlet.screenHeight - capHeight);
            int tileWidth = this.floorTile.getWidth();
            int tileHeight = this.floorTile.getHeight();
            for (int y = capHeight; y < GameMIDlet.screenHeight; y += tileHeight) {
                for (int x = 0; x < GameMIDlet.screenWidth; x += tileWidth) {
                    g.drawImage(this.floorTile, x, y, Graphics.TOP | Graphics.LEFT);

                }
            }
            return;
        }
    }

    public final void onKeyPressed(int keyCode, int gameAction) {
        this.noInputTicks = 0;

        // While lockMode is set, a press only sets keyWhileLocked and is not otherwise handled.
        if (lockMode == -1) {
            int direction = this.keyDirection(keyCode, gameAction);

            modeSwitch:
            switch (this.screenMode) {
                case 1:
                    // While shakeTimer runs, presses in mode 1 are ignored.
                    if (this.shakeTimer > 0) {
                        return;
                    }

                    if (this.freeLook) {
                        // Directions 2/3 and 0/1 set the two rates to -1 or +1. They stay set until
                        // onKeyReleased clears that same axis.
                        if (direction == 2) {
                            this.lookSpeedX = -1;
                        } else if (direction == 3) {
                            this.lookSpeedX = 1;
                        }

                        if (direction == 0) {
                            this.lookSpeedY = -1;
                        } else if (direction == 1) {
                            this.lookSpeedY = 1;
                        }

                        // 입력이 비밀 코드와 차례로 일치하는지 확인
                        if (this.cheatUnlocked == false) {
                            // The raw key code is matched against the next cheat entry. Any
                            // mismatch restarts the sequence from the first entry.
                            if (keyCode == cheatCode[this.cheatIndex++]) {
                                if (this.cheatIndex == cheatCode.length) {
                                    this.cheatUnlocked = true;
                                    this.cheatIndex = 0;
                                    this.captureWorld = true;
                                    this.showMessage(ResourceLoader.getString(126));
                                    this.screenMode = 8;
                                    this.refreshCommands();
                                }
                            } else {
                                this.cheatIndex = 0;
                            }
                        } else {
                            this.gameState.applyEffect(keyCode, this.club);
                        }
                    } else if (this.barSlideTime >= 400) {
                        if (direction == 2) {
                            this.elapsedSinceEvent = 0;
                            this.previousMenuIndex = this.menuIndex;
                            this.barSlideTime = 0;
                            --this.menuIndex;
                        } else if (direction == 3) {
                            this.elapsedSinceEvent = 0;
                            this.previousMenuIndex = this.menuIndex;
                            this.barSlideTime = 0;
                            ++this.menuIndex;
                        }

                        if (this.menuIndex < 0) {
                            this.menuIndex = this.menuLabels.length - 1;
                        }

                        if (this.menuIndex >= this.menuLabels.length) {
                            this.menuIndex = 0;
                        }
                    }

                    // Direction 4 is handled whether or not freeLook is set.
                    if (direction == 4) {
                        this.elapsedSinceEvent = 0;
                        this.pendingInput = 1;
                        this.rowScrollTime = 0;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Input is ignored until stateTime reaches 500.
                    if (this.stateTime < 500) {
                        return;
                    }

                    if (direction == 0) {
                        this.rowScrollTime = 0;

                        // The loop skips entries whose action is not allowed. At least one of the
                        // first listRowCount entries must be allowed for it to end.
                        do {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = this.listRowCount - 1;
                            }
                        } while (!this.isRowSelectable(this.actionTable[this.selectedIndex][0]));
                    } else if (direction == 1) {
                        this.rowScrollTime = 0;

                        do {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= this.listRowCount) {
                                this.selectedIndex = 0;
                            }
                        } while (!this.isRowSelectable(this.actionTable[this.selectedIndex][0]));
                    }

                    if (direction == 4) {
                        this.pendingInput = 1;
                        return;
                    }
                    break;
                case 6:
                case 12:
                    if (this.innerMode == 0 || this.screenMode == 12) {
                        if (direction == 0) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = this.listRowCount - 1;
                            }
                        } else if (direction == 1) {
                            ++this.selectedIndex;
                            if (this.selectedIndex > this.listRowCount - 1) {
                                this.selectedIndex = 0;
                            }
                        } else if (direction == 4 || this.screenMode == 6 && (this.selectedIndex == 2 || this.selectedIndex == 3) && (direction == 2 || direction == 3)) {
                            this.pendingInput = 1;
                            return;
                        }
                    } else if (this.innerMode == 1) {
                        if (direction == 0) {
                            MenuScreen.moveCursor(-1);
                            return;
                        }

                        if (direction == 1 || direction == 4) {
                            MenuScreen.moveCursor(1);
                            return;
                        }
                    }
                    break;
                case 7:
                    if (this.tutorialStep == 0 && this.messageTime > 500) {
                        if (direction == 0) {
                            MenuScreen.moveCursor(-1);
                            return;
                        }

                        if (direction != 1) {
                            if (direction == 4) {
                                // Direction 4 confirms only on the last page. On earlier pages it turns
                                // the page.
                                if (MenuScreen.canAdvance()) {
                                    this.pendingInput = 1;
                                    return;
                                }

                                MenuScreen.moveCursor(1);
                                return;
                            }
                            break;
                        }

                        MenuScreen.moveCursor(1);
                        return;
                    }

                    if (this.clubSlideTimer > 0) {
                        return;
                    }

                    if (direction == 2) {
                        // club stays within 0..2. Each change starts an 800-tick wait, and
                        // clubSlideTimer blocks further input until it runs out.
                        if (this.club > 0) {
                            this.clubSlideTimer = 800;
                            --this.club;
                            return;
                        }
                        break;
                    }

                    if (direction == 3) {
                        if (this.club < 2) {
                            this.clubSlideTimer = 800;
                            ++this.club;
                            return;
                        }
                        break;
                    }

                    if (direction == 4) {
                        this.pendingInput = 1;
                        return;
                    }
                    break;
                case 8:
                    if (direction == 0) {
                        MenuScreen.moveCursor(-1);
                        return;
                    }

                    if (direction == 1) {
                        MenuScreen.moveCursor(1);
                        return;
                    }

                    if (direction == 4) {
                        this.pendingInput = 1;
                        return;
                    }
                    break;
                case 10:
                    switch (this.subState) {
                        case 0:
                        case 2:
                            if (direction == 0) {
                                MenuScreen.moveCursor(-1);
                            } else if (direction == 1) {
                                MenuScreen.moveCursor(1);
                            }

                            if (direction == 4) {
                                this.pendingInput = 1;
                                return;
                            }
                            break modeSwitch;
                        case 1:
                            this.onKey(direction);
                            return;
                        default:
                            return;
                    }
                case 13:
                    if (direction == 4) {
                        this.pendingInput = 1;
                        return;
                    }
                    break;
                default:
                    return;
            }
        } else {
            this.keyWhileLocked = true;
        }
    }

    public final void onKeyReleased(int keyCode, int gameAction) {
        int direction = this.keyDirection(keyCode, gameAction);
        if (this.screenMode == 1 && this.freeLook) {
            if (direction == 2 || direction == 3) {
                this.lookSpeedX = 0;
            }

            if (direction == 0 || direction == 1) {
                this.lookSpeedY = 0;
            }
        }

    }

    public final void onCommand(Command command) {
        this.noInputTicks = 0;
        // Back, no, cancel and resume set pendingInput to 2. The confirming commands below set it to
        // 1.
        if (command != this.cmdGoBack && command != this.cmdNo && command != this.cmdOptions && command != this.cmdResume) {
            if (command == this.cmdOk || command == this.cmdYes || command == this.cmdSelect || command == this.cmdBuy || command == this.cmdHire || command == this.cmdBook || command == this.cmdDone) {
                this.elapsedSinceEvent = 0;
                this.pendingInput = 1;
                return;
            }

            // cmdQuit only raises exitRequested and leaves pendingInput as it is.
            if (command == this.cmdQuit) {
                this.exitRequested = true;
            }

        } else {
            this.elapsedSinceEvent = 0;
            this.pendingInput = 2;
        }
    }

    // 등록된 명령을 모두 떼어 낸다
    private void removeCommands() {
        if (this.cmdOk != null) {
            this.menu.removeCommand(this.cmdOk);
            this.menu.removeCommand(this.cmdSelect);
            this.menu.removeCommand(this.cmdBuy);
            this.menu.removeCommand(this.cmdGoBack);
            this.menu.removeCommand(this.cmdYes);
            this.menu.removeCommand(this.cmdNo);
            this.menu.removeCommand(this.cmdOptions);
            this.menu.removeCommand(this.cmdResume);
            this.menu.removeCommand(this.cmdBook);
            this.menu.removeCommand(this.cmdHire);
            this.menu.removeCommand(this.cmdDone);
        }
    }

    private void refreshCommands() {
        this.removeCommands();
        switch (this.screenMode) {
            case 1:
                if (this.freeLook) {
                    // The confirming command is withheld while shakeTimer runs.
                    if (this.shakeTimer <= 0) {
                        this.menu.addCommand(this.cmdDone, null);
                    }

                    this.menu.addCommand(this.cmdOptions, null);
                } else {
                    if (this.shakeTimer <= 0) {
                        this.menu.addCommand(this.cmdOk, null);
                    }

                    this.menu.addCommand(this.cmdGoBack, null);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (this.screenMode != 3 && this.screenMode != 4) {
                    if (this.screenMode == 5) {
                        this.menu.addCommand(this.cmdBook, null);
                    } else {
                        this.menu.addCommand(this.cmdBuy, null);
                    }
                } else {
                    this.menu.addCommand(this.cmdHire, null);
                }

                this.menu.addCommand(this.cmdGoBack, null);
                break;
            case 6:
                switch (this.innerMode) {
                    case 0:
                        this.menu.addCommand(this.cmdOk, null);
                        this.menu.addCommand(this.cmdResume, null);
                        return;
                    case 1:
                        this.menu.addCommand(this.cmdYes, null);
                        this.menu.addCommand(this.cmdNo, null);
                        return;
                    default:
                        return;
                }
            case 7:
                if (this.tutorialStep == 0) {
                    this.menu.addCommand(this.cmdSelect, null);
                    return;
                }
                this.menu.addCommand(this.cmdOk, null);
                this.menu.addCommand(this.cmdGoBack, null);
                break;
            case 8:
                // Yes/No are shown when online scores are on and a prompt is pending, or when a
                // menu hint is shown. Otherwise only cmdSelect is shown.
                if (!RecordStorage.onlineScores || !this.promptPending) {
                    if (this.menuHintShown) {
                        this.menu.addCommand(this.cmdYes, null);
                        this.menu.addCommand(this.cmdNo, null);
                    } else {
                        this.menu.addCommand(this.cmdSelect, null);
                    }
                } else {
                    this.menu.addCommand(this.cmdYes, null);
                    this.menu.addCommand(this.cmdNo, null);
                }
                return;
            case 10:
                switch (this.subState) {
                    case 0:
                        this.menu.addCommand(this.cmdSelect, null);
                        this.menu.addCommand(this.cmdGoBack, null);
                        return;
                    case 1:
                        this.menu.addCommand(this.cmdGoBack, null);
                        return;
                    case 2:
                        this.menu.addCommand(this.cmdSelect, null);
                        return;
                    default:
                        return;
                }
            case 12:
                this.menu.addCommand(this.cmdOk, null);
                this.menu.addCommand(this.cmdGoBack, null);
                return;
            case 13:
                this.menu.addCommand(this.cmdSelect, null);
                return;
            default:
                break;
        }

    }


	private int loadState;
	private int obstacleCount;
	private int energy;
	private int[][][] sparkleShapeRuns;
	private int[] sparkleY;

	private void showMenu(int whichMenu)
	{
		actionTable=null;
		int titleId=0;
		if(whichMenu==3)
		{
			titleId=51;
			actionTable=staffTable;
		}
		else if(whichMenu==2)
		{
			titleId=49;
			// Menu 2 rewrites the id column of its rows below, so it works on a deep copy and the
			// static shopTable stays unchanged between calls.
			actionTable=new int[shopTable.length][];
			for(int i=0;i<actionTable.length;i++)
			{
				actionTable[i]=new int[shopTable[i].length];
				for(int j=0;j<actionTable[i].length;j++)
					actionTable[i][j]=shopTable[i][j];
			}
		}
		else if(whichMenu==5)
		{
			titleId=52;
			actionTable=activePromotions;
		}
		else if(whichMenu==4)
		{
			titleId=50;
			actionTable=djTable;
		}
		else if(whichMenu==6)
		{
			titleId=41;
			actionTable=optionsMenuTable;
		}
		else if(whichMenu==12)
		{
			titleId=43;
			actionTable=missionTable[club];
		}

		String[] labels=new String[actionTable.length];
		String[] values=new String[actionTable.length];
		for(int i=0;i<actionTable.length;i++)
		{
			boolean isBonusRow=false;
			if(whichMenu==12)
				labels[i]=ResourceLoader.getString(missionTable[club][i][1]);
			else if(whichMenu==2)
			{
				int labelId=actionTable[i][1];
				if(actionTable[i][0]==1000)
				{
					isBonusRow=true;
					if(clubsBought==0)
						labelId=127;
					else
					{
						labelId=128;
						// With a nonzero clubsBought the bonus row's id becomes 1001, so the chosen
						// action differs from the clubsBought 0 case.
						actionTable[i][0]=1001;
					}
				}
				else
				{
					// installed is the unit now in the row unit's slot, its current upgrade level;
					// the matching row is rewritten to the next id in its chain
					// (0→1→2, 6→7→8, 9→10→11, 12→13→14→15, 16→17→18→19)
					// and stays on the last id once the top is reached.
					int installed=gameState.getSlot(gameState.getUnitStat(actionTable[i][0],1),0);
					if(actionTable[i][0]==3)
					{
						if(club==1)
							labelId=59;
						else if(club==2)
						{
							labelId=60;
							actionTable[i][0]=4;
						}
						else if(club==0)
						{
							labelId=61;
							actionTable[i][0]=5;
						}
					}
					else if(actionTable[i][0]==6)
					{
						if(installed==6)
						{
							labelId=63;
							actionTable[i][0]=7;
						}
						else if(installed==7||installed==8)
						{
							labelId=64;
							actionTable[i][0]=8;
						}
					}
					else if(actionTable[i][0]==16)
					{
						if(installed==16)
						{
							labelId=73;
							actionTable[i][0]=17;
						}
						else if(installed==17)
						{
							labelId=74;
							actionTable[i][0]=18;
						}
						else if(installed==18||installed==19)
						{
							labelId=75;
							actionTable[i][0]=19;
						}
					}
					else if(actionTable[i][0]==12)
					{
						if(installed==12)
						{
							labelId=69;
							actionTable[i][0]=13;
						}
						else if(installed==13)
						{
							labelId=70;
							actionTable[i][0]=14;
						}
						else if(installed==14||installed==15)
						{
							labelId=71;
							actionTable[i][0]=15;
						}
					}
					else if(actionTable[i][0]==9)
					{
						if(installed==9)
						{
							labelId=66;
							actionTable[i][0]=10;
						}
						else if(installed==10||installed==11)
						{
							labelId=67;
							actionTable[i][0]=11;
						}
					}
					else
						if(actionTable[i][0]==0)
						{
							if(installed==0)
							{
								labelId=57;
								actionTable[i][0]=1;
							}
							else if(installed==1||installed==2)
							{
								labelId=58;
								actionTable[i][0]=2;
							}
						}
				}
				labels[i]=ResourceLoader.getString(labelId);
			}
			else
				labels[i]=ResourceLoader.getString(actionTable[i][1]);
			if(whichMenu==6)
				if(actionTable[i][0]==4)
				{
					String onOff=hintsOn?ResourceLoader.getString(13):ResourceLoader.getString(14);
					labels[i]=ResourceLoader.getString(actionTable[i][1])+" ["+onOff+"]";
				}
			if(whichMenu==6)
				if(actionTable[i][0]==3)
				{
					String onOff=soundOn?ResourceLoader.getString(13):ResourceLoader.getString(14);
					labels[i]=ResourceLoader.getString(actionTable[i][1])+" ["+onOff+"]";
				}
			if(whichMenu==6)
				values=null;
			else if(whichMenu==12)
				values[i]=""+missionTable[club][i][2];
			else if(isBonusRow)
			{
				if(clubsBought==0)
					values[i]="20000";
				else
					values[i]="30000";
			}
			else
				values[i]=""+gameState.getUnitStat(actionTable[i][0],0);
		}
		screenMode=whichMenu;
		openList(ResourceLoader.getString(titleId),
				labels,
				values);
		this.captureWorld=true;
		refreshCommands();
		gameState.seed=(int)System.currentTimeMillis();
	}

	private void fireConfetti()
	{
		// On club 2 the last objective row resets the selection to -1.
		if(club==2&&markedGoal==missionTable[club].length-1)
			markedGoal=-1;
		if(cheatUnlocked||(gameState.canAfford(38)&&gameState.applyDamage(8)))
		{
			if(!cheatUnlocked)
				gameState.purchaseUnit(38);
			confettiBounce=1000;
			if(!confettiFlying)
				particleCount=0;
			confettiFlying=true;
			particleCount+=6;
			if(particleCount>30)
				particleCount=30;
			for(int i=0;i<particleCount;i++)
			{
				if(particleY[i]>65536)
				{
					particleY[i]=65536;
					particleX[i]=gameState.nextRandom(65536);
					particleSpeedY[i]=0;
				}
				particleSpeedY[i]+=gameState.nextRandom(1500);
			}
		}
	}

	private void restartClub()
	{
		try
		{
			saveScore(false);
			DataInputStream in=ResourceLoader.openResourceStream(597);
			in.skip(levelDataOffset);
			gameState.restoreState(club,in);
			in.close();
			if(club==0)
			{
				gameState.setUnitEnabled(12,true);
				gameState.setUnitEnabled(16,true);
			}
			saveState();
		}
		catch(IOException ioe)
		{
		}
	}

	public final int[][] getEntries() {
		return menuEntries;
	}

	public final String formatScore(int row, int col, int value) {
		return ""+value;
	}

	private int keyDirection(int code,int action)
	{
		int direction=-1;
		if(code==Canvas.KEY_NUM2)
			direction=0;
		else if(code==Canvas.KEY_NUM8)
			direction=1;
		else if(code==Canvas.KEY_NUM4)
			direction=2;
		else if(code==Canvas.KEY_NUM6)
			direction=3;
		else if(code==Canvas.KEY_NUM5)
			direction=4;
		else if(action==Canvas.UP)
			direction=0;
		else if(action==Canvas.DOWN)
			direction=1;
		else if(action==Canvas.LEFT)
			direction=2;
		else if(action==Canvas.RIGHT)
			direction=3;
		else if(action==Canvas.FIRE)
			direction=4;
		return direction;
	}


	private void advanceSparkles(int elapsedMs)
	{
		// Cell i moves up by (5+2i)*elapsedMs*2; after 1 ms that is 10 for cell 0 and 26 for cell 4.
		// Past -32768 it respawns below, between 65536 and 98303.
		for(int i=0;i<5;i++)
		{
			sparkleY[i]-=(5+i*2)*elapsedMs*2;
			if(sparkleY[i]<=-32768)
			{
				sparkleX[i]=gameState.nextRandom(65536);
				sparkleY[i]=65536+gameState.nextRandom(32768);
			}
		}
	}

	protected final void addScroll(int deltaMs, int nowMs)
	{
		backdropClock+=deltaMs;
		if(RecordStorage.getScreen()==4)
		{
			// On screen 4 it drains. It is clamped to 500 before subtracting and to 0 after. On
			// other screens it only grows.
			if(awayFromMainTime>500)
				awayFromMainTime=500;
			awayFromMainTime-=deltaMs;
			if(awayFromMainTime<0)
				awayFromMainTime=0;
		}
		else
			awayFromMainTime+=deltaMs;

		RecordStorage.enabled=true;
	}

	protected final void paintBackground(Graphics g)
	{
		int cx=GameMIDlet.screenWidth-88;
		int cy=GameMIDlet.screenHeight-88;
		g.setClip(0,0,GameMIDlet.screenWidth,GameMIDlet.screenHeight);
		g.drawImage(backBuffer,0,0,Graphics.TOP|Graphics.LEFT);
		int bobPhase=backdropClock/12;
		// each shape bobs with its own phase of the sine wave
		int bob=16-Math.abs(sin(bobPhase)*16>>16);
		drawShape(g,cx+bob-65,cy+bob+35,backdropClock,shapeRuns,shapeShadeRuns);
		bob=16-Math.abs(sin(bobPhase+51)*16>>16);
		drawShape(g,cx+bob,cy+bob,backdropClock,shapeRuns,shapeShadeRuns);
		bob=16-Math.abs(sin(bobPhase+102)*16>>16);
		drawShape(g,cx+bob+40,cy+bob-10,backdropClock,shapeRuns,shapeShadeRuns);
		if(awayFromMainTime<500)
		{
			// The offset grows with the square of awayFromMainTime and pushes the arrow past the
			// bottom-right corner. With screenHeight 320 and time 250: 250*250*160/250000 = 40,
			// plus 8 and the wobble.
			int arrowOffset=8+(sin(backdropClock>>4)*8>>16)+awayFromMainTime*awayFromMainTime*(GameMIDlet.screenHeight>>1)/250000;
			g.drawImage(menuArrowImage,GameMIDlet.screenWidth+arrowOffset,GameMIDlet.screenHeight+arrowOffset,Graphics.BOTTOM|Graphics.RIGHT);
		}
		bob=16-Math.abs(sin(bobPhase+153)*16>>16);
		drawShape(g,cx+bob+30,cy+bob+40,backdropClock,shapeRuns,shapeShadeRuns);
		bob=16-Math.abs(sin(bobPhase+204)*16>>16);
		drawShape(g,cx+bob-25,cy+bob+45,backdropClock,shapeRuns,shapeShadeRuns);
	}

	// Shapes are stored as runs of four ints: x, y, colour, width.
	public final void drawShape(Graphics g,int x, int y,
			int clock,int[][] shapes,int[][] shades)
	{
		int idx=0;
		// The shape changes every 128 clock units. A negative clock would give a negative index.
		int shapeIdx=(clock>>7)%shapes.length;
		int cr=123;
		int cg=123;
		int cb=123;
		if(shades!=null)
		{
			int[] shadeShape=shades[shapeIdx];
			int shadeCount=shadeShape.length/4;
			for(int i=0;i<shadeCount;i++)
			{
				int ox=shadeShape[idx++];
				int oy=shadeShape[idx++];
				if(oy>=GameMIDlet.screenHeight)
					break;
				if(lockMode!=2)
					g.setColor(shadeShape[idx++]);
				else
				{
					g.setColor(cr,cg,cb);
					idx++;
					cr++;
					cg++;
					cb++;
					if(cr>255)
						cr=255;
					if(cg>255)
						cg=255;
					if(cb>255)
						cb=255;
				}
				g.fillRect(x+ox,y+oy,shadeShape[idx++],1);
			}
		}
		int[] shape=shapes[shapeIdx];
		idx=0;
		int count=shape.length/4;
		if(lockMode!=2)
			for(int i=0;i<count;i++)
			{
				int ox=shape[idx++];
				int oy=shape[idx++];
				if(lockMode==2)
					idx++;
				else
					g.setColor(shape[idx++]);
				g.fillRect(x+ox,y+oy,shape[idx++],1);
			}
		else
			g.setColor(123,123,123);
	}

	private void initData()
	{
		bandImage=AnimatedSprite.getImage(480);
		bandAltImage=AnimatedSprite.getImage(482);
		listIcons[2]=AnimatedSprite.getImage(488);
		clubSprites=new AnimatedSprite[3];
		clubSprites[0]=new AnimatedSprite(0,32);
		clubSprites[1]=new AnimatedSprite(0,34);
		clubSprites[2]=new AnimatedSprite(0,36);
		leftArrowImage=AnimatedSprite.getImage(275);
		rightArrowImage=AnimatedSprite.getImage(277);
		floorTile=AnimatedSprite.getImage(470);
		menuArrowImage=AnimatedSprite.getImage(474);
		capTile=AnimatedSprite.getImage(472);
		hudImages=new Image[3];
		hudImages[2]=AnimatedSprite.getImage(449);
		topMargin=hudImages[2].getHeight();
		moraleBar=new AnimatedSprite[2];
		moraleBar[0]=new AnimatedSprite(1,565);
		moraleBar[1]=new AnimatedSprite(1,566);
		hudImages[0]=AnimatedSprite.getImage(494);
		digitSprites=new AnimatedSprite(0,226);
		initLayout();

		// outline points of the four shape variants, as x,y pairs
		int[] outline1=new int[]
    		                  {0, 16, 9, 12, 10, 2, 17, 9, 27, 6, 21, 15, 27, 23, 17, 21, 10, 30, 10, 20};
		int[] outline2=new int[]
    		                  {0, 11, 10, 11, 14, 0, 18, 11, 28, 11, 20, 17, 23, 28, 14, 22, 5, 29, 9, 18};
		int[] outline3=new int[]
    		                  {1, 8, 10, 10, 17, 1, 19, 12, 28, 15, 19, 19, 17, 29, 11, 22, 1, 25, 7, 16};
		int[] outline4=new int[]
    		                  {6, 4, 14, 9, 22, 3, 20, 13, 28, 19, 19, 20, 14, 30, 11, 21, 0, 21, 8, 14};
		// triangles as index triples into the point lists
		int[] triangles=new int[]
    		                 {
			0, 1, 9,
			1, 2, 3,
			3, 4, 5,
			5, 6, 7,
			7, 8, 9,
			1, 3, 9,
			3, 7, 9,
			3, 5, 7};
		shapeRuns=new int[4][];
		sparkleShapeRuns=new int[3][4][];
		shapeShadeRuns=new int[4][];
		for(int type=0;type<shapeRuns.length;type++)
		{
			int[] outline=outline1;
			if(type==1)
				outline=outline2;
			if(type==2)
				outline=outline3;
			if(type==3)
				outline=outline4;
			int[] buffer=new int[88*88];
			for(int tri=0;tri<triangles.length/3;tri++)
			{
				int p1=triangles[tri*3+0];
				int p2=triangles[tri*3+1];
				int p3=triangles[tri*3+2];
				int dil=0;
				rasterTriangle(buffer,88,88,
						(dil+outline[p1*2+0]*176/176),
						(dil+outline[p1*2+1]*176/176),
						(dil+outline[p2*2+0]*176/176),
						(dil+outline[p2*2+1]*176/176),
						(dil+outline[p3*2+0]*176/176),
						(dil+outline[p3*2+1]*176/176));
			}
			shapeRuns[type]=buildRuns(buffer,88,88,0);
			smoothEdges(buffer,88,88);
			shapeShadeRuns[type]=buildRuns(buffer,88,88,1);
			buildBackground();
		}
		int lod=1;
		for(int size=0;size<sparkleShapeRuns.length;size++)
		{
			lod*=2;
			for(int type=0;type<sparkleShapeRuns[size].length;type++)
			{
				int[] outline=outline1;
				if(type==1)
					outline=outline2;
				if(type==2)
					outline=outline3;
				if(type==3)
					outline=outline4;
				int[] buffer=new int[88*88];
				for(int tri=0;tri<triangles.length/3;tri++)
				{
					int p1=triangles[tri*3+0];
					int p2=triangles[tri*3+1];
					int p3=triangles[tri*3+2];
					int dil=0;
					rasterTriangle(buffer,88,88,
							(dil+outline[p1*2+0]*176*lod/4/176),
							(dil+outline[p1*2+1]*176*lod/4/176),
							(dil+outline[p2*2+0]*176*lod/4/176),
							(dil+outline[p2*2+1]*176*lod/4/176),
							(dil+outline[p3*2+0]*176*lod/4/176),
							(dil+outline[p3*2+1]*176*lod/4/176));
				}
				sparkleShapeRuns[size][type]=buildRuns(buffer,88,88,2);
			}
		}
		if(clubNameLines==null)
		{
			int wrapWidth=GameMIDlet.screenWidth-16;
			clubNameLines=new String[3][];
			clubNameLines[1]=MenuScreen.wrapText(ResourceLoader.getString(127),wrapWidth,smallFont);
			clubNameLines[2]=MenuScreen.wrapText(ResourceLoader.getString(128),wrapWidth,smallFont);
			clubNameLines[0]=MenuScreen.wrapText(ResourceLoader.getString(129),wrapWidth,smallFont);
		}
	}


	private int currentStep;
	private int marginX;
	private int baseTopMargin;

	private Image arrowUpImage;
	private boolean layoutReady;
	private boolean patternsReady;
	private boolean loadCancelled = false;

	/**
	 * Loads every sprite and image for the current club in fixed stages. Returns false as
	 * soon as a progress checkpoint reports cancellation, leaving later fields unassigned; returns
	 * true only after the 100% checkpoint.
	 */
	private boolean loadObjects()
	{
		djSprites = new AnimatedSprite[6];
		djSprites[0] = new AnimatedSprite(0, 124);
		djSprites[1] = new AnimatedSprite(0, 129);
		djSprites[3] = new AnimatedSprite(0, 135);
		djSprites[2] = new AnimatedSprite(0, 117);
		djSprites[4] = new AnimatedSprite(0, 141);
		djSprites[5] = new AnimatedSprite(0, 111);
		if (setProgress(5))
		{
			return false;
		}
		djAlarmedSprites = new AnimatedSprite[6];
		djAlarmedSprites[0] = new AnimatedSprite(0, 126);
		djAlarmedSprites[1] = new AnimatedSprite(0, 132);
		djAlarmedSprites[3] = new AnimatedSprite(0, 138);
		djAlarmedSprites[2] = new AnimatedSprite(0, 121);
		djAlarmedSprites[4] = new AnimatedSprite(0, 144);
		djAlarmedSprites[5] = new AnimatedSprite(0, 114);
		goalMarker = new AnimatedSprite(0, 153);
		listCursor = new AnimatedSprite(0, 154);
		fanMarker = new AnimatedSprite(0, 146);
		if (setProgress(10))
		{
			return false;
		}
		lightRingSprite = new AnimatedSprite(0, 256);
		dancerSprites = new AnimatedSprite[8];
		dancerSprites[0] = new AnimatedSprite(0, 45);
		dancerSprites[1] = new AnimatedSprite(0, 40);
		dancerSprites[2] = new AnimatedSprite(0, 79);
		dancerSprites[3] = new AnimatedSprite(0, 84);
		dancerSprites[4] = new AnimatedSprite(0, 67);
		dancerSprites[5] = new AnimatedSprite(0, 73);
		dancerSprites[6] = new AnimatedSprite(0, 90);
		dancerSprites[7] = new AnimatedSprite(0, 51);
		if (setProgress(15))
		{
			return false;
		}
		themeDancerSprites = new AnimatedSprite[4];
		themeDancerSprites[0] = new AnimatedSprite(0, 101);
		themeDancerSprites[1] = new AnimatedSprite(0, 95);
		themeDancerSprites[2] = new AnimatedSprite(0, 157);
		themeDancerSprites[3] = new AnimatedSprite(0, 57);
		podiumDancerSprites = new AnimatedSprite[2];
		bouncerSprites = new AnimatedSprite[3];
		bouncerSprites[0] = new AnimatedSprite(0, 26);
		bouncerSprites[1] = new AnimatedSprite(0, 28);
		podiumDancerSprites[0] = new AnimatedSprite(0, 60);
		if (setProgress(20))
		{
			return false;
		}
		themeCheeringSprites = new AnimatedSprite[2];
		themeCheeringSprites[0] = new AnimatedSprite(0, 105);
		themeCheeringSprites[1] = new AnimatedSprite(0, 98);
		podiumDancerSprites[1] = new AnimatedSprite(0, 64);
		bouncerSprites[2] = new AnimatedSprite(0, 30);
		thrownGuestSprite = new AnimatedSprite(0, 24);
		starDancerSprites = new AnimatedSprite[] { new AnimatedSprite(0, 62) };
		starDancerAlarmedSprites = new AnimatedSprite[] { new AnimatedSprite(0, 66) };
		cheeringDancerSprites = new AnimatedSprite[8];
		cheeringDancerSprites[0] = new AnimatedSprite(0, 47);
		cheeringDancerSprites[1] = new AnimatedSprite(0, 42);
		cheeringDancerSprites[2] = new AnimatedSprite(0, 81);
		cheeringDancerSprites[3] = new AnimatedSprite(0, 87);
		cheeringDancerSprites[4] = new AnimatedSprite(0, 70);
		cheeringDancerSprites[5] = new AnimatedSprite(0, 76);
		cheeringDancerSprites[6] = new AnimatedSprite(0, 92);
		cheeringDancerSprites[7] = new AnimatedSprite(0, 54);
		speakerTopSprites = new AnimatedSprite[3];
		speakerTopSprites[0] = new AnimatedSprite(0, 239);
		speakerTopSprites[1] = new AnimatedSprite(0, 244);
		speakerTopSprites[2] = new AnimatedSprite(0, 250);
		if (setProgress(25))
		{
			return false;
		}
		speakerBaseSprites = new AnimatedSprite[2];
		speakerBaseSprites[0] = new AnimatedSprite(0, 245);
		speakerBaseSprites[1] = new AnimatedSprite(0, 251);
		speakerTowerSprites = new AnimatedSprite[1];
		speakerTowerSprites[0] = new AnimatedSprite(0, 253);
		confettiSparkles = new AnimatedSprite[5];
		confettiSparkleX = new int[5];
		confettiSparkleY = new int[5];
		for (int i = 0; i < 5; i++)
		{
			confettiSparkles[i] = new AnimatedSprite(0, 227);
		}
		// With the extra sprite enabled promotionSprites has a third slot; slots 0 and 1 are filled
		// after the next checkpoint in both cases.
		if (RecordStorage.smsEnabled)
		{
			promotionSprites = new AnimatedSprite[3];
			promotionSprites[2] = new AnimatedSprite(0, 19);
		}
		else
		{
			promotionSprites = new AnimatedSprite[2];
		}
		if (setProgress(30))
		{
			return false;
		}
		promotionSprites[0] = new AnimatedSprite(1, 516);
		promotionSprites[1] = new AnimatedSprite(0, 23);
		troublemakerSprite = new AnimatedSprite(0, 265);
		troublemakerExitSprites = new AnimatedSprite[3];
		troublemakerExitSprites[0] = new AnimatedSprite(0, 267);
		troublemakerExitSprites[1] = new AnimatedSprite(0, 267);
		troublemakerExitSprites[2] = new AnimatedSprite(0, 267);
		troublemakerExitSprites[0].play(0, false, false);
		troublemakerExitSprites[1].play(0, false, false);
		troublemakerExitSprites[2].play(0, false, false);
		// One pennant per menuSlots row, using the resource id in column 1 of that row.
		menuIconSprites = new AnimatedSprite[menuSlots.length];
		for (int i = 0; i < menuIconSprites.length; i++)
		{
			menuIconSprites[i] = new AnimatedSprite(0, menuSlots[i][1]);
		}
		if (setProgress(35))
		{
			return false;
		}
		globeSprite = new AnimatedSprite(0, 189);
		globeCoreSprite = new AnimatedSprite(0, 187);
		spotlightRig = new AnimatedSprite(0, 108);
		rigSparkle = new AnimatedSprite(0, 227);
		digitSprites = new AnimatedSprite(0, 226);
		effectUnitSprites = new AnimatedSprite[3];
		effectUnitSprites[0] = new AnimatedSprite(0, 194);
		effectUnitSprites[1] = new AnimatedSprite(1, 570);
		effectUnitSprites[2] = new AnimatedSprite(1, 574);
		if (setProgress(40))
		{
			return false;
		}
		if (club == 1)
		{
			boothSprite = new AnimatedSprite(1, 557);
			podiumSprite = new AnimatedSprite(1, 589);
			entranceSprite = new AnimatedSprite(1, 594);
			clubBackSprite = new AnimatedSprite(1, 519);
			club1DecorSprites = new AnimatedSprite[3];
			club1DecorSprites[0] = new AnimatedSprite(1, 531);
			club1DecorSprites[1] = new AnimatedSprite(1, 533);
			club1DecorSprites[2] = new AnimatedSprite(1, 535);
		}
		else if (club == 2)
		{
			boothSprite = new AnimatedSprite(1, 560);
			podiumSprite = new AnimatedSprite(1, 591);
			entranceSprite = new AnimatedSprite(1, 595);
			clubBackSprite = new AnimatedSprite(1, 522);
			club2BackSprites = new AnimatedSprite[2];
			club2BackSprites[0] = new AnimatedSprite(1, 537);
			club2BackSprites[1] = new AnimatedSprite(1, 539);
			club2MidSprite = new AnimatedSprite(1, 541);
			club2MidOverlay = new AnimatedSprite(1, 543);
			club2FrontSprite = new AnimatedSprite(1, 544);
		}
		else if (club == 0)
		{
			boothSprite = new AnimatedSprite(1, 563);
			podiumSprite = new AnimatedSprite(1, 593);
			entranceSprite = new AnimatedSprite(1, 596);
			clubBackSprite = new AnimatedSprite(1, 525);
			club0FrontSprite = new AnimatedSprite(1, 547);
			club0MidSprite = new AnimatedSprite(1, 551);
			club0BackSprite = new AnimatedSprite(1, 553);
		}
		if (setProgress(45))
		{
			return false;
		}
		// club must be 0, 1 or 2 by here, because boothSprite is only created in those
		// branches and its first frame's fourth column sizes barHeights.
		barHeights = new int[boothSprite.getFrameBoxes()[0][3]];
		sceneFrontSprite = new AnimatedSprite(1, 529);
		ringPointSprite = new AnimatedSprite(1, 585);
		lightRailSprites = new AnimatedSprite[3];
		lightRailSprites[0] = new AnimatedSprite(1, 579);
		lightRailSprites[1] = new AnimatedSprite(1, 581);
		lightRailSprites[2] = new AnimatedSprite(1, 583);
		speakerSprites = new AnimatedSprite[4];
		speakerSprites[0] = new AnimatedSprite(0, 234);
		speakerSprites[1] = new AnimatedSprite(0, 238);
		speakerSprites[2] = new AnimatedSprite(0, 243);
		speakerSprites[3] = new AnimatedSprite(0, 249);
		if (setProgress(50))
		{
			return false;
		}
		warningSprite = new AnimatedSprite(1, 587);
		// Both per-frame arrays get exactly one slot per ringPointSprite frame.
		ringPointX = new int[ringPointSprite.getFrameBoxes().length];
		ringPointY = new int[ringPointSprite.getFrameBoxes().length];
		incomeSprite = new AnimatedSprite(0, 162);
		moraleBar[0] = new AnimatedSprite(1, 565);
		moraleBar[1] = new AnimatedSprite(1, 566);
		if (setProgress(55))
		{
			return false;
		}
		incomeArrows = new Image[2];
		incomeArrows[0] = AnimatedSprite.getImage(453);
		incomeArrows[1] = AnimatedSprite.getImage(451);
		hudImages[0] = AnimatedSprite.getImage(494);
		hudImages[1] = AnimatedSprite.getImage(504);
		baseTopMargin = topMargin;
		staticImage = AnimatedSprite.getImage(506);
		videoBlockImages = new Image[4];
		videoBlockImages[0] = AnimatedSprite.getImage(508);
		videoBlockImages[1] = AnimatedSprite.getImage(510);
		videoBlockImages[2] = AnimatedSprite.getImage(512);
		videoBlockImages[3] = AnimatedSprite.getImage(514);
		listIcons[0] = AnimatedSprite.getImage(490);
		listIcons[1] = AnimatedSprite.getImage(484);
		if (setProgress(60))
		{
			return false;
		}
		listIcons[3] = AnimatedSprite.getImage(486);
		arrowUpImage = AnimatedSprite.getImage(502);
		arrowDownImage = AnimatedSprite.getImage(496);
		if (GameMIDlet.screenWidth < 176)
		{
			scrollLeftArrow = AnimatedSprite.getImage(498);
			scrollRightArrow = AnimatedSprite.getImage(500);
		}
		// arrowUpImage must be loaded before its height is taken as arrowUpHeight.
		arrowUpHeight = arrowUpImage.getHeight();
		towerSprite = new AnimatedSprite(1, 576);
		floorTile = AnimatedSprite.getImage(470);
		if (!patternsReady)
		{
			patternsReady = true;
			dancerDurations = new int[dancerSprites.length];
			// The bound 8 matches the eight dancerSprites created above.
			for (int i = 0; i < 8; i++)
			{
				dancerDurations[i] = dancerSprites[i].getTotalDuration();
			}
			themeDancerDurations = new int[themeDancerSprites.length];
			for (int i = 0; i < themeDancerDurations.length; i++)
			{
				themeDancerDurations[i] = themeDancerSprites[i].getTotalDuration();
			}
		}
		if (setProgress(65))
		{
			return false;
		}
		bandImage = AnimatedSprite.getImage(480);
		bandAltImage = AnimatedSprite.getImage(482);
		bubbleImages = new Image[2];
		bubbleImages[0] = AnimatedSprite.getImage(476);
		bubbleImages[1] = AnimatedSprite.getImage(478);
		resetView();
		if (!loadClubImages())
		{
			return false;
		}
		if (setProgress(95))
		{
			return false;
		}
		createGlowImages();
		if (setProgress(100))
		{
			return false;
		}
		return true;
	}

	// Records the loading progress, refreshes the screen and reports whether loading was cancelled
	private boolean setProgress(int loadProgress)
	{
		this.loadProgress = loadProgress;
		repaintProgress();
		return loadCancelled;
	}

	// Paints the loading screen into the canvas frame at once. Loading runs on the game thread,
	// which holds the frame lock, so the wait lets the canvas copy the frame meanwhile.
	private void repaintProgress()
	{
		synchronized (menu.frame)
		{
			paint(menu.frame.getGraphics(), true);
			menu.repaintFrame();
			try
			{
				menu.frame.wait(20);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	private void initTables()
	{
		secondStrandSway = new int[8];
		firstStrandSway = new int[8];
		jitterTimer = new int[8];
		particleX = new int[30];
		particleY = new int[30];
		particleSpeedY = new int[30];
		// globePoints is read in groups of three, so each per-cell array gets one slot per group.
		projX = new int[globePoints.length / 3];
		projY = new int[globePoints.length / 3];
		projZ = new int[globePoints.length / 3];
		bubbleOffsetY = new int[4];
		bubbleOffsetX = new int[4];
		sparkleX = new int[5];
		sparkleY = new int[5];
		floorPhases = new int[] { 101, 118, 119, 136, 122, 123, 108, 116, 134, 151, 168, 154, 139, 124, 131, 164, 198, 216, 203,
				172, 142, 146, 195, 4, 72, 12, 206, 159, 160, 208, 64, 128, 64, 208, 160, 158, 205, 12, 72, 4, 194, 145,
				41, 172, 202, 216, 197, 164, 130, 124, 138, 153, 168, 150, 133, 116, 107, 122, 121, 136, 118, 117, 100 };
		int sine = 0;
		int cosine = 32768;
		// Sine table built by small incremental rotations; the second half mirrors the first
		sinTable = new int[256];
		for (int angle = 0; angle < 128; angle++)
		{
			sinTable[angle] = sine << 1;
			cosine -= sine * 804 >> 15;
			sine += cosine * 804 >> 15;
		}
		for (int angle = 128; angle < 256; angle++)
		{
			sinTable[angle] = -sinTable[angle - 128];
		}
	}

	/**
	 * Loads the stage art for the current club, then sets up layout, back buffer and bonus
	 * item. Returns false on cancellation; any club other than 0, 1 or 2 leaves the stage
	 * arrays unfilled.
	 */
	private boolean loadClubImages()
	{
		danceTileImages = new Image[5];
		if (setProgress(70))
		{
			return false;
		}
		if (club == 1)
		{
			danceTileImages[0] = AnimatedSprite.getImage(279);
			danceTileImages[1] = AnimatedSprite.getImage(281);
			danceTileImages[2] = AnimatedSprite.getImage(283);
			danceTileImages[3] = AnimatedSprite.getImage(285);
			danceTileImages[4] = AnimatedSprite.getImage(287);
			floorImages = new Image[] { AnimatedSprite.getImage(289), AnimatedSprite.getImage(291), AnimatedSprite.getImage(293), AnimatedSprite.getImage(295), AnimatedSprite.getImage(297), AnimatedSprite.getImage(299), AnimatedSprite.getImage(301),
					AnimatedSprite.getImage(303), AnimatedSprite.getImage(305), AnimatedSprite.getImage(315) };
			leftWallImages = new Image[] { AnimatedSprite.getImage(317), AnimatedSprite.getImage(319), AnimatedSprite.getImage(321), AnimatedSprite.getImage(323), AnimatedSprite.getImage(325) };
			rightWallImages = new Image[] { AnimatedSprite.getImage(327), AnimatedSprite.getImage(329), AnimatedSprite.getImage(331), AnimatedSprite.getImage(333), AnimatedSprite.getImage(335) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.getImage(307);
			cornerImages[1] = AnimatedSprite.getImage(311);
			cornerImages[2] = AnimatedSprite.getImage(309);
			cornerImages[3] = AnimatedSprite.getImage(313);
		}
		else if (club == 2)
		{
			danceTileImages[0] = AnimatedSprite.getImage(336);
			danceTileImages[1] = AnimatedSprite.getImage(337);
			danceTileImages[2] = AnimatedSprite.getImage(338);
			danceTileImages[3] = AnimatedSprite.getImage(339);
			danceTileImages[4] = AnimatedSprite.getImage(340);
			floorImages = new Image[] { AnimatedSprite.getImage(342), AnimatedSprite.getImage(344), AnimatedSprite.getImage(346), AnimatedSprite.getImage(348), AnimatedSprite.getImage(350), AnimatedSprite.getImage(352), AnimatedSprite.getImage(354),
					AnimatedSprite.getImage(356), AnimatedSprite.getImage(358), AnimatedSprite.getImage(315) };
			leftWallImages = new Image[] { AnimatedSprite.getImage(368), AnimatedSprite.getImage(370), AnimatedSprite.getImage(372), AnimatedSprite.getImage(374), AnimatedSprite.getImage(376) };
			rightWallImages = new Image[] { AnimatedSprite.getImage(378), AnimatedSprite.getImage(380), AnimatedSprite.getImage(382), AnimatedSprite.getImage(384), AnimatedSprite.getImage(386) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.getImage(360);
			cornerImages[1] = AnimatedSprite.getImage(364);
			cornerImages[2] = AnimatedSprite.getImage(362);
			cornerImages[3] = AnimatedSprite.getImage(366);
		}
		else if (club == 0)
		{
			danceTileImages[0] = AnimatedSprite.getImage(387);
			danceTileImages[1] = AnimatedSprite.getImage(388);
			danceTileImages[2] = AnimatedSprite.getImage(389);
			danceTileImages[3] = AnimatedSprite.getImage(390);
			danceTileImages[4] = AnimatedSprite.getImage(391);
			floorImages = new Image[] { AnimatedSprite.getImage(393), AnimatedSprite.getImage(405), AnimatedSprite.getImage(407), AnimatedSprite.getImage(409), AnimatedSprite.getImage(411), AnimatedSprite.getImage(413), AnimatedSprite.getImage(415),
					AnimatedSprite.getImage(417), AnimatedSprite.getImage(419), AnimatedSprite.getImage(395), AnimatedSprite.getImage(397), AnimatedSprite.getImage(399), AnimatedSprite.getImage(401), AnimatedSprite.getImage(403), AnimatedSprite.getImage(315) };
			leftWallImages = new Image[] { AnimatedSprite.getImage(429), AnimatedSprite.getImage(431), AnimatedSprite.getImage(433), AnimatedSprite.getImage(435), AnimatedSprite.getImage(437) };
			rightWallImages = new Image[] { AnimatedSprite.getImage(439), AnimatedSprite.getImage(441), AnimatedSprite.getImage(443), AnimatedSprite.getImage(445), AnimatedSprite.getImage(447) };
			cornerImages = new Image[4];
			cornerImages[0] = AnimatedSprite.getImage(421);
			cornerImages[1] = AnimatedSprite.getImage(425);
			cornerImages[2] = AnimatedSprite.getImage(423);
			cornerImages[3] = AnimatedSprite.getImage(427);
		}
		if (setProgress(75))
		{
			return false;
		}
		floorLights = new int[81];
		confettiImages = new Image[3];
		confettiImages[0] = AnimatedSprite.getImage(269);
		confettiImages[1] = AnimatedSprite.getImage(271);
		confettiImages[2] = AnimatedSprite.getImage(273);
		leftArrowImage = AnimatedSprite.getImage(275);
		rightArrowImage = AnimatedSprite.getImage(277);
		levelPips = new Image[2];
		levelPips[0] = AnimatedSprite.getImage(466);
		levelPips[1] = AnimatedSprite.getImage(468);
		if (setProgress(80))
		{
			return false;
		}
		initLayout();
		if (setProgress(85))
		{
			return false;
		}
		drawWorld(backBuffer.getGraphics());
		if (setProgress(90))
		{
			return false;
		}
		layoutSprite = new AnimatedSprite(1, 526);
		int[][] frames = layoutSprite.getFrameBoxes();
		floorOriginX = -layoutSprite.getOriginX() + frames[0][1];
		floorOriginY = -layoutSprite.getOriginY() + frames[0][2];
		// One timer and one visibility flag per layoutSprite frame.
		cellStates = new int[frames.length];
		cheering = new boolean[frames.length];
		return true;
	}

	// Builds the generated glow, halo and light sprites as PNG images
	private void createGlowImages()
	{
		lightGlowImages = new Image[6];
		for (int level = 0; level < 6; level++)
		{
			int size = (8 + level * 4) * 16 >> 4;
			int height = size;
			int width = size;
			byte[] pixels = new byte[size * height * 4];
			int offset = 0;
			for (int y = -(height >> 1); y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					int scaledX = (lightGlowImages.length - level) * x / 2;
					int scaledY = (lightGlowImages.length - level) * y / 2;
					int spread = Math.abs(scaledX * scaledX - scaledY * scaledY) / (level * 3 + 1);
					spread++;
					int alpha = level * 256 / (spread * (level + 1)) + (64 + level * 384) / (x * x + y * y + 1);
					if (alpha > 255)
					{
						alpha = 255;
					}
					if (alpha < 50)
					{
						alpha = 0;
					}
					pixels[offset++] = -1;
					pixels[offset++] = -1;
					pixels[offset++] = -1;
					pixels[offset++] = (byte) alpha;
				}
			}
			byte[] png = AnimatedSprite.encodePng(null, pixels, width, height, 255, 0);
			lightGlowImages[level] = Image.createImage(png, 0, png.length);
		}
		haloImages = new Image[4];
		for (int level = 0; level < haloImages.length; level++)
		{
			int width = 8 + level * 2;
			int height = 8 + level * 2;
			byte[] pixels = new byte[width * height * 4];
			for (int y = -height >> 1; y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					int intensity;
					if ((intensity = (256 + level * 128) / (x * x + y * y + 1)) > 255)
					{
						intensity = 255;
					}
					if (intensity < 64)
					{
						intensity = 0;
					}
					int band;
					int colorIndex;
					if ((band = intensity >> 5) > 5)
					{
						colorIndex = 2;
					}
					else if (band > 3)
					{
						colorIndex = 1;
					}
					else
					{
						colorIndex = 0;
					}
					pixels[(y + (height >> 1)) * width + (x + (width >> 1))] = (byte) colorIndex;
				}
			}
			byte[] png = AnimatedSprite.encodePng(new int[] { 0, -33024, -256 }, pixels, width, height, -1, 0);
			haloImages[level] = Image.createImage(png, 0, png.length);
		}
		glowImages = new Image[4];
		for (int level = 0; level < 4; level++)
		{
			int width = 12 + level * 6;
			int height = 12 + level * 6;
			byte[] pixels = new byte[width * height * 4];
			for (int y = -height >> 1; y < height >> 1; y++)
			{
				for (int x = -width >> 1; x < width >> 1; x++)
				{
					int distance = x * x + y * y;
					int alpha = 0;
					if (distance < width * width >> 3)
					{
						int radius;
						int brightness;
						if ((brightness = (radius = width >> 1) * radius * 8 / (distance + 1)) > 255)
						{
							brightness = 255;
						}
						alpha = brightness * 2 / 3;
					}
					int offset = ((y + (height >> 1)) * width + (x + (width >> 1))) * 4;
					pixels[offset + 0] = -1;
					pixels[offset + 1] = -1;
					pixels[offset + 2] = -1;
					pixels[offset + 3] = (byte) alpha;
				}
			}
			byte[] png = AnimatedSprite.encodePng(null, pixels, width, height, 255, 0);
			glowImages[level] = Image.createImage(png, 0, png.length);
		}
	}

	// Computes the screen-size dependent layout once and creates the back buffer
	private void initLayout()
	{
		if (layoutReady)
		{
			return;
		}
		layoutReady = true;
		int bufferHeight = Math.max(240, GameMIDlet.screenHeight) + topMargin;
		floorTop = 55;
		marginX = 176 - GameMIDlet.screenWidth >> 1;
		int rowBase = 48;
		if (GameMIDlet.screenWidth < 176)
		{
			centerHorizontal = true;
		}
		else if (176 < GameMIDlet.screenWidth)
		{
			rowBase = 48 - marginX;
		}
		else
		{
			rowBase = 48 + marginX;
		}
		if (GameMIDlet.screenHeight - topMargin < 240)
		{
			centerVertical = true;
		}
		else
		{
			centerVertical = false;
		}
		marginX = Math.abs(marginX);
		// wallSegmentX is static and shared by all instances; entry 0 stays 0.
		wallSegmentX = new int[6];
		wallSegmentX[1] = rowBase + 8;
		wallSegmentX[2] = rowBase + 8 + 24;
		wallSegmentX[3] = rowBase + 8 + 32;
		wallSegmentX[4] = rowBase + 8 + 40;
		wallSegmentX[5] = rowBase + 8 + 88;
		backBuffer = Image.createImage(Math.max(176, GameMIDlet.screenWidth), bufferHeight);
	}



    private boolean hasValues;
    private int listPanelHeight;
    private int priceWidth;
    private int[] comboProgress;

    /**
     * Has the same shape as missionTable and is rebuilt in resetGame.
     */
    private boolean missionDone[][];

    private int sin(int angle) {
        return sinTable[angle & 0xff];
    }

    private int floorCapacity() {
        if (gameState.isSlotOccupiedBy(12)) {
            return 4;
        }
        if (gameState.isSlotOccupiedBy(13)) {
            return 6;
        }
        if (gameState.isSlotOccupiedBy(14)) {
            return 8;
        }
        if (gameState.isSlotOccupiedBy(15)) {
            return 10;
        }
        return 3;
    }

    private int scrollOffset(int first, int last, int cellSize, int gap, int pos, int step) {
        int span;
        int total = (span = cellSize + gap) * (1 + first - last);
        int offset = 0 - step * (pos % total / span);
        int result;
        if (pos > total - gap) {
            result = offset + ((pos - (total - gap)) * (-1 + total / span) * step / gap);
        } else {
            result = offset - Math.max(0, pos % span - cellSize) * step / gap;
        }
        return result;
    }

    // Interpolates a tier between the reserve thresholds, capped by floorCapacity().
    private int crowdSize() {
        int lowTier = 0;
        int highTier = 0;
        int lowCost = 0;
        int highCost = 0;
        if (gameState.getReserveTotal() <= TycoonSim.tierCosts[0]) {
            lowTier = 1;
            highTier = 3;
            lowCost = 0;
            highCost = TycoonSim.tierCosts[0];
        }
        if (gameState.getReserveTotal() > TycoonSim.tierCosts[0] && gameState.getReserveTotal() <= TycoonSim.tierCosts[1]) {
            lowTier = 3;
            highTier = 4;
            lowCost = TycoonSim.tierCosts[0];
            highCost = TycoonSim.tierCosts[1];
        }
        if (gameState.getReserveTotal() > TycoonSim.tierCosts[1] && gameState.getReserveTotal() <= TycoonSim.tierCosts[2]) {
            lowTier = 4;
            highTier = 6;
            lowCost = TycoonSim.tierCosts[1];
            highCost = TycoonSim.tierCosts[2];
        }
        if (gameState.getReserveTotal() > TycoonSim.tierCosts[2] && gameState.getReserveTotal() <= TycoonSim.tierCosts[3]) {
            lowTier = 6;
            highTier = 8;
            lowCost = TycoonSim.tierCosts[2];
            highCost = TycoonSim.tierCosts[3];
        }
        // Above the fourth threshold the tier keeps rising toward tierCosts[4] and past
        // it. Only the cap from floorCapacity, at most 10, bounds it.
        if (gameState.getReserveTotal() > TycoonSim.tierCosts[3]) {
            lowTier = 8;
            highTier = 10;
            lowCost = TycoonSim.tierCosts[3];
            highCost = TycoonSim.tierCosts[4];
        }
        return Math.min(lowTier + (gameState.getReserveTotal() - lowCost) * (highTier - lowTier) / (highCost - lowCost), floorCapacity());
    }

    private int segmentHeightAt(int x, int index) {
        int pos = findSegmentPosition(wallSegmentX[index]);
        int skipNudge = 0;
        if (index > 2 && wallFacing[index - 2] == wallFacing[index - 3]) {
            skipNudge = 1;
        }
        if (skipNudge == 0 && index > 0) {
            if (wallFacing[index] == 1 && wallFacing[index - 1] == 0) {
                pos += 4;
            }
            if (wallFacing[index] == 0 && wallFacing[index - 1] == 1) {
                pos -= 4;
            }
        }
        int result;
        if (wallFacing[index] == 0) {
            result = pos - (x - wallSegmentX[index] >> 1);
        } else {
            result = pos + (x - wallSegmentX[index] >> 1);
        }
        return result;
    }

    /**
     * Walks the segments in order. Each segment moves the position down by half its length when
     * its wallFacing entry is 0, and up when it is 1. wallSegmentX needs one more entry than wallFacing
     * and must rise. Past the last boundary, the position after all segments is returned.
     */
    private int findSegmentPosition(int x) {
        int offset = wallBaseY;
        int pos = 0;
        for (int seg = 0; seg < wallFacing.length; seg++) {
            if (seg > 0 && wallFacing[seg] == wallFacing[seg - 1]) {
                offset += wallSegmentX[seg + 1] - wallSegmentX[seg];
            }
            if (wallSegmentX[seg + 1] > x) {
                int result;
                if (wallFacing[seg] == 0) {
                    result = offset - (x - wallSegmentX[seg] >> 1);
                } else {
                    result = offset + (x - wallSegmentX[seg] >> 1);
                }
                return result;
            }
            if (wallFacing[seg] == 0) {
                offset -= wallSegmentX[seg + 1] - wallSegmentX[seg] >> 1;
            } else {
                offset += wallSegmentX[seg + 1] - wallSegmentX[seg] >> 1;
            }
        }
        return offset;
    }

    /**
     * Records kind in messageKind and restarts messageTime before choosing a message. Kinds that
     * are not listed change nothing else.
     */
    private void showScreenMessage(int kind) {
        messageKind = kind;
        messageTime = 0;
        switch (kind) {
            case 0:
                if (tutorialStep == 0) {
                    showMessage(ResourceLoader.getString(92));
                    refreshCommands();
                    return;
                }
                break;
            case 1:

            case 13:
            case 15:
            case 16:
            case 18:
            case 19:
            case 20:
                int noticeHasNote = 0;
                int noticeId;
                if (kind == 18) {
                    noticeId = 95;
                } else if (kind == 19) {
                    noticeId = 97;
                } else if (kind == 20) {
                    noticeId = 99;
                } else if (kind == 13) {
                    noticeId = 115;
                    noticeHasNote = 1;
                } else if (kind == 1) {
                    noticeId = 93;
                } else if (kind == 16) {
                    noticeId = 117;
                } else {
                    noticeId = 118;
                }
                String noticeText = ResourceLoader.getString(noticeId);
                if (noticeHasNote != 0) {
                    // Messages that set noticeHasNote get string 146, the note that hints can be
                    // turned off, appended after a space.
                    noticeText = new StringBuffer().append(noticeText).append(" "
                            ).append(ResourceLoader.getString(146)).toString();
                }
                showMessage(noticeText);
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                return;
            case 2:

            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
                int hintId = -1;
                int hintHasNote = 0;
                if (kind == 10) {
                    hintId = 105;
                    hintHasNote = 1;
                } else if (kind == 11) {
                    hintId = 106;
                    hintHasNote = 1;
                } else if (kind == 9) {
                    hintId = 104;
                    hintHasNote = 1;
                } else if (kind == 2) {
                    // Kind 2 picks its message by tutorialStep band: up to 2, up to 4, up to 6, and
                    // above 6.
                    if (tutorialStep <= 2) {
                        hintId = 94;
                    } else if (tutorialStep <= 4) {
                        hintId = 96;
                    } else if (tutorialStep <= 6) {
                        hintId = 98;
                    } else {
                        hintId = 102;
                        hintHasNote = 1;
                    }
                } else if (kind == 12) {
                    if (tutorialStep <= 8) {
                        hintId = 100;
                    } else {
                        hintId = 103;
                        hintHasNote = 1;
                    }
                } else if (kind == 4) {
                    hintId = 108;
                    hintHasNote = 1;
                } else if (kind == 17) {
                    hintId = 107;
                }
                String hintText = ResourceLoader.getString(hintId);
                if (hintHasNote != 0) {
                    hintText = new StringBuffer().append(hintText).append(" "
                            ).append(ResourceLoader.getString(146)).toString();
                }
                showMessage(hintText);
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                if (kind != 11 && kind != 17) {
                    menuHintShown = true;
                    return;
                }
                break;
            case 8:
                showMessage(ResourceLoader.getString(112));
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                return;
            case 21:
                showMessage(ResourceLoader.getFormattedString(101, new String[]{new StringBuffer().append("").append(missionTable[0][0][2]).toString(), ResourceLoader.getString(missionTable[0][0][1])}));
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                break;
        }
    }

    private void showTurnEvent() {
        // Kinds 14 and 2 need a unit in turnEvent[1]. A value of -1 ends here, and any other
        // value falls through into case 0.
        switch (turnEvent[0]) {
            case 14:
                if (turnEvent[1] == -1)
                    return;

            case 2:
                if (turnEvent[1] == -1)
                    return;

            case 0:
                int textId = -1;
                String[] args = new String[1];
                int[][] table = null;
                // The switch is on the unit's slot (its field 1). Slots that are not listed leave
                // table null, so no message is shown for them.
                switch (gameState.getUnitStat(turnEvent[1], 1)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        textId = 119;
                        table = unitNames;
                        break;
                    case 11:
                        textId = 109;
                        table = djTable;
                        updateMusicTempo();
                        break;
                    case 12:
                    case 13:
                        textId = 110;
                        table = staffTable;
                        break;
                }
                // For kind 0, only slots 11 to 13 produce a message. Kinds 2 and 14 replace the
                // text id, but they still need a table chosen by the unit's slot.
                if (turnEvent[0] == 0 && (textId == 110 || textId == 109) || turnEvent[0] == 2 || turnEvent[0] == 14) {
                    if (turnEvent[0] == 2) {
                        textId = 114;
                    } else if (turnEvent[0] == 14) {
                        textId = 119;
                    }
                    if (table != null) {
                        for (int row = 0; row < table.length; row++) {
                            if (table[row][0] == turnEvent[1]) {
                                args[0] = ResourceLoader.getString(table[row][1]);
                                break;
                            }
                        }
                        showMessage(ResourceLoader.getFormattedString(textId, args));
                        screenMode = 8;
                        captureWorld = true;
                        refreshCommands();
                    }
                }
                break;
            case 1:
                if (hintsOn) {
                    showMessage(new StringBuffer().append(ResourceLoader.getString(113)).append(" "
                    ).append(ResourceLoader.getString(146)).toString());
                    screenMode = 8;
                    captureWorld = true;
                    refreshCommands();
                    return;
                }
                break;
            case 10:
                throwOutTime = 3000;
                showMessage(ResourceLoader.getString(116));
                screenMode = 8;
                captureWorld = true;
                refreshCommands();
                return;
        }
    }

    private void showMessage(String text) {
        panelWidth = GameMIDlet.screenWidth * 9 / 10;
        panelHeight = GameMIDlet.screenHeight - Math.max(topMargin, 30) - 40;
        panelY = Math.max(topMargin, 30) + (GameMIDlet.screenHeight - Math.max(topMargin, 30) - panelHeight >> 1) - 10;
        panelX = GameMIDlet.screenWidth - panelWidth >> 1;
        panelX++;
        panelY++;
        panelWidth -= 2;
        panelHeight -= 2;
        MenuScreen.showScreen(null, "", 0, panelX, panelY, panelWidth, panelHeight, null);
        MenuScreen.showMessage(text);
        refreshView();
    }

    // Asks the canvas for a repaint once the panel or list content has changed.
    private void refreshView() {
        menu.repaintFrame();
    }

    private void openList(String title, String[] labels, String[] values) {
        listRowLines = new String[labels.length][];
        if (values != null) {
            listValues = new String[values.length];
        }
        stateTime = 0;
        selectedIndex = 0;
        // visibleRows is the number of rows of rowSpace that fit. listPanelHeight is the panel height
        // those rows need, and listPanelY centres that height below topMargin.
        int rowSpace = 1 * itemLineHeight + 8;
        visibleRows = (GameMIDlet.screenHeight - topMargin - 20 - titleLineHeight - 24 - arrowUpHeight * 2) / rowSpace;
        listPanelHeight = titleLineHeight + 24 + rowSpace * visibleRows + arrowUpHeight * 2;
        listPanelWidth = GameMIDlet.screenWidth * 9 / 10;
        listPanelX = GameMIDlet.screenWidth - listPanelWidth >> 1;
        listPanelY = topMargin + (GameMIDlet.screenHeight - topMargin - 20 - listPanelHeight >> 1);
        listPanelX++;
        listPanelY++;
        listPanelWidth -= 2;
        listPanelHeight -= 2;
        listTitleLines = MenuScreen.wrapText(title, listPanelWidth - 8, titleFont);
        priceWidth = digitWidths[0] * 6;
        listRowCount = 0;
        int wrapWidth = listPanelWidth - 8;
        if (screenMode != 6) {
            wrapWidth -= priceWidth;
        }
        if (listIcons[3] != null) {
            wrapWidth -= listIcons[3].getWidth() + 8;
        }
        if (screenMode == 12) {
            wrapWidth -= hudImages[1].getWidth();
        }
        for (int row = 0; row < labels.length; row++) {
            listRowLines[row] = MenuScreen.wrapText(labels[row], wrapWidth, smallFont);
            // Entries of the caller's labels and values arrays are cleared as they are copied. If
            // values is given, it must be at least as long as labels.
            labels[row] = null;
            if (values != null) {
                hasValues = true;
                listValues[row] = values[row];
                values[row] = null;
            } else {
                hasValues = false;
            }
            listRowCount++;
        }
        // Select the first entry whose key is allowed.
        int firstAllowed;
        for (firstAllowed = 0; !isRowSelectable(actionTable[firstAllowed][0]); firstAllowed++)
            ;
        selectedIndex = firstAllowed;
        refreshView();
    }

    private int cos(int angle) {
        return sinTable[angle + 64 & 0xff];
    }

    protected final void loadState() throws RecordStoreNotFoundException, IOException {
        DataInputStream stream;
        // Any club other than 0 or 1 uses the third store.
        if (club == 0) {
            stream = RecordStorage.openReadStore("disco1");
        } else if (club == 1) {
            stream = RecordStorage.openReadStore("disco2");
        } else {
            stream = RecordStorage.openReadStore("disco3");
        }
        if (stream == null) {
            throw new RecordStoreNotFoundException();
        }
        // Reads must follow the order saveState writes: the game block, then happiness, then
        // dayCount.
        gameState.loadState(stream);
        gameState.reactionRating = stream.readInt();
        dayCount = stream.readInt();
        RecordStorage.closeStores();
    }

    protected final void saveState() {
        // Nothing is saved while savingEnabled is false, once cheatUnlocked is set, or when there is no
        // game state. Write failures are dropped silently.
        if (savingEnabled) {
            if (!cheatUnlocked && gameState != null) {
                try {
                    DataOutputStream stream;
                    if (club == 0) {
                        stream = RecordStorage.openWriteStore("disco1");
                    } else if (club == 1) {
                        stream = RecordStorage.openWriteStore("disco2");
                    } else {
                        stream = RecordStorage.openWriteStore("disco3");
                    }
                    gameState.saveState(stream);
                    stream.writeInt(gameState.reactionRating);
                    stream.writeInt(dayCount);
                    RecordStorage.closeStores();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }


    private void resetGame() {
        // Flags are sized from missionTable before reading, so with no store every mission stays not
        // done and tutorialStep and clubsBought stay 0.
        missionDone = new boolean[missionTable.length][];
        for (int i = 0; i < missionDone.length; i++) {
            missionDone[i] = new boolean[missionTable[i].length];
        }
        clubsUnlocked = 0;
        tutorialStep = 0;
        clubsBought = 0;
        try {
            DataInputStream stream;
            if ((stream = RecordStorage.openReadStore("missions")) != null) {
                for (int i = 0; i < missionDone.length; i++) {
                    for (int j = 0; j < missionDone[i].length; j++) {
                        missionDone[i][j] = stream.readBoolean();
                        // The last completed entry carrying code 1000 or 1001 decides clubsUnlocked.
                        if (missionDone[i][j]) {
                            if (missionTable[i][j][0] == 1000) {
                                clubsUnlocked = 1;
                            } else if (missionTable[i][j][0] == 1001) {
                                clubsUnlocked = 2;
                            }
                        }
                    }
                }
                // The field order must match saveMissions: one flag per mission row by row, then
                // tutorialStep as a byte, hintsOn, and clubsBought as a byte.
                tutorialStep = stream.readByte();
                hintsOn = stream.readBoolean();
                clubsBought = stream.readByte();
            }
            RecordStorage.closeStores();
            return;
        } catch (Exception e) {
            RecordStorage.closeStores();
            return;
        }
    }

    private void saveMissions() {
        if (cheatUnlocked) {
            return;
        }
        try {
            DataOutputStream stream = RecordStorage.openWriteStore("missions");
            for (int i = 0; i < missionDone.length; i++) {
                for (int j = 0; j < missionDone[i].length; j++) {
                    stream.writeBoolean(missionDone[i][j]);
                }
            }
            // writeByte keeps only the low 8 bits, and readByte sign-extends them, so tutorialStep and
            // clubsBought round-trip only within -128..127.
            stream.writeByte(tutorialStep);
            stream.writeBoolean(hintsOn);
            stream.writeByte(clubsBought);
            RecordStorage.closeStores();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks every mission of the current club whose morale threshold has been reached, and
     * returns the highest index newly marked, or -1. Unlocks are then reapplied from every row,
     * not just the current one. With cheatUnlocked set, every entry counts as done.
     */
    private int completeMissions() {
        int morale = gameState.getMorale();
        int newIndex = -1;
        for (int j = 0; j < missionDone[club].length; j++) {
            if (!missionDone[club][j] && morale >= missionTable[club][j][2]) {
                missionDone[club][j] = true;
                newIndex = j;
            }
        }
        for (int j = 0; j < missionDone.length; j++) {
            for (int k = 0; k < missionDone[j].length; k++) {
                if (missionDone[j][k] || cheatUnlocked) {
                    int code;
                    if ((code = missionTable[j][k][0]) == 1000) {
                        clubsUnlocked = 1;
                    } else if (code == 1001) {
                        clubsUnlocked = 2;
                    } else {
                        gameState.setUnitEnabled(code, true);
                    }
                }
            }
        }
        if (cheatUnlocked) {
            tutorialStep = 10;
            gameState.moraleUncapped = true;
            gameState.setUnitEnabled(12, true);
            gameState.setUnitEnabled(16, true);
            clubsBought = 2;
        }
        return newIndex;
    }

    // Rasterises a triangle into the mask, setting every covered cell to 1.
    private void rasterTriangle(int[] mask, int width, int height,
                               int x1, int y1, int x2, int y2, int x3, int y3) {
        if (y1 > y3) {
            int tmp = y1;
            y1 = y3;
            y3 = tmp;
            int tmpX = x1;
            x1 = x3;
            x3 = tmpX;
        }

        if (y1 > y2) {
            int tmp = y1;
            y1 = y2;
            y2 = tmp;
            int tmpX = x1;
            x1 = x2;
            x2 = tmpX;
        }

        if (y2 > y3) {
            int tmp = y2;
            y2 = y3;
            y3 = tmp;
            int tmpX = x2;
            x2 = x3;
            x3 = tmpX;
        }

        if (y1 == y3) {
            return;
        }

        int edgeA = x1 << 16;
        int edgeB = x1 << 16;
        int longStep = ((x3 - x1) << 16) / (y3 - y1);

        if (y1 < y2) {
            int slopeA = ((x2 - x1) << 16) / (y2 - y1);
            for (int y = y1; y < y2; y++) {
                int lo = edgeA;
                int hi = edgeB;
                if (edgeA > edgeB) {
                    lo = edgeB;
                    hi = edgeA;
                }
                int xl = lo >> 16;
                int xr = hi >> 16;
                if (y >= 0 && y < height) {
                    for (int x = xl; x <= xr; x++) {
                        if (x < width && x >= 0) {
                            mask[y * width + x] = 1;
                        }
                    }
                }
                edgeA += longStep;
                edgeB += slopeA;
            }
        } else {
            edgeB = x2 << 16;
        }

        int slopeB = ((x3 - x2) << 16) / (y3 - y2 + 1);
        for (int y = y2; y <= y3; y++) {
            int lo = edgeA;
            int hi = edgeB;
            if (edgeA > edgeB) {
                lo = edgeB;
                hi = edgeA;
            }
            int xl = lo >> 16;
            int xr = hi >> 16;
            if (y >= 0 && y < height) {
                for (int x = xl; x <= xr; x++) {
                    if (x < width && x >= 0) {
                        mask[y * width + x] = 1;
                    }
                }
            }
            edgeA += longStep;
            edgeB += slopeB;
        }
    }

    // Extends filled cells diagonally within a band, then closes
    // single-cell horizontal gaps in the mask.
    private void smoothEdges(int[] mask, int width, int height) {
        for (int y = 1; y < height; y++) {
            for (int x = 1; x < width; x++) {
                if (mask[(y - 1) * width + x - 1] == 1 && y < 20 + x && y > -18 + x) {
                    mask[y * width + x] = 1;
                }
            }
        }
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                if (mask[y * width + x] == 0
                        && mask[y * width + x + 1] == 1
                        && mask[y * width + x - 1] == 1) {
                    mask[y * width + x] = 1;
                }
            }
        }
    }

    // Convert a mask into horizontal runs: for each filled run,
    // (x, y, color, length) with the color chosen by mode.
    private int[] buildRuns(int[] mask, int width, int height, int mode) {
        int runCount = 0;
        int idx = 0;
        for (int k = 0; k < height * width; k++) {
            if (idx > 0 && mask[idx] != 0 && mask[idx - 1] == 0) {
                runCount++;
            }
            idx++;
        }
        int pos = 0;
        int[] runs = new int[runCount * 4];
        int runLen = 0;
        int outIdx = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pos > 0) {
                    if (mask[pos] != 0) {
                        if (mask[pos - 1] == 0) {
                            runs[outIdx++] = x;
                            runs[outIdx++] = y;
                            if (mode == 0) {
                                int shade = y << 3;
                                int rawRed = 300 - shade;
                                int rawGreen = 321 - shade;
                                int rawBlue = 255 - shade;
                                int red = Math.max(Math.min(rawRed, 255), 0);
                                int green = Math.max(Math.min(rawGreen, 255), 0);
                                int blue = Math.max(Math.min(rawBlue, 255), 0);
                                runs[outIdx++] = red << 16 | green << 8 | blue;
                            } else {
                                if (mode == 1) {
                                    int diag;
                                    if ((diag = x + y - 20) < 0) {
                                        diag = 0;
                                    }
                                    int rawRed = 96 - diag;
                                    int rawGreen = 140 - diag;
                                    int rawBlue = 31 - diag;
                                    int red = Math.max(rawRed, 72);
                                    int green = Math.max(rawGreen, 106);
                                    int blue = Math.max(rawBlue, 23);
                                    runs[outIdx++] = red << 16 | green << 8 | blue;
                                } else {
                                    if (mode == 2) {
                                        runs[outIdx++] = 11385683;
                                    }
                                }
                            }
                        }
                        runLen++;
                    } else if (mask[pos - 1] != 0) {
                        // A run that cell 0 begins was not counted and wrote no x, y or colour,
                        // so it gets no length either; it can only be the first run.
                        if (outIdx > 0) {
                            runs[outIdx++] = runLen;
                        }
                        runLen = 0;
                    }
                }
                pos++;
            }
        }
        return runs;
    }

}
