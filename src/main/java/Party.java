import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {
    private int[] scoreTable;
    static final int[][] menuEntries;
    private int introState = -1;
    private int introDeadline = -1;
    private boolean introSkip = false;
    private boolean introAbort = false;
    private Image introImage = null;
    private boolean needsRepaint = false;
    private int mode = 0;
    private int view;
    private Command exitCommand;
    private Command backCommand;
    private Command okCommand;
    private Command selectCommand;
    private Command pauseCommand;
    private Command resumeCommand;
    private Command helpCommand;
    private Command menuCommand;
    private Command restartCommand;
    private Command nextCommand;
    private Command cancelCommand;
    private Command introOkCommand;
    private boolean soundOn = true;
    private static int[] sharedValues;
    private static int[] sharedIndices;
    private int[] playerX;
    private int[] playerY;
    private int[] playerDir;
    private int cursorX;
    private int cursorY;
    private int cursorTimer;
    private int selectedItem;
    private int itemCount;
    private boolean cursorVisible;
    private int lives = 3;
    private int score;
    private int bonus;
    private int round;
    private int turn;
    private int roundTimer;
    private int turnTimer;
    private int animFrame;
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
    private String[] menuLabels;
    private String[][] menuPages;
    private String[] messageLines;
    private int smallFontHeight;
    private int titleFontHeight;
    private int lineSpacing;
    private Font smallFont;
    private Font titleFont;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private String[][] wrappedTips;
    private int tipIndex;
    private int tipPage;
    private int tipTimer;
    private boolean tipVisible;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int menuIndex = 0;
    private int selection = -1;
    private int menuTop;
    private int menuState;
    private boolean playing;
    private int[] pointerPos = new int[2];
    private int menuCount;
    private int menuOffset;
    private int tick = 0;
    private int[] effectX;
    private int[] effectY;
    private int[] effectTimes;
    private boolean[] effectActive;
    private boolean menuLocked;
    private boolean menuChanged;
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
    private AnimatedSprite[] digitSprites;
    private AnimatedSprite diceSprite;
    private AnimatedSprite[] avatarSprites;
    private AnimatedSprite[] badgeSprites;
    private AnimatedSprite[] tileSprites;
    private AnimatedSprite[] buttonSprites;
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
    private AnimatedSprite doorSprite;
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
    private int[] spriteX;
    private int[] spriteY;
    private int[] spriteFrames;
    private int[] spriteTimers;
    private int[] spriteStates;
    private AnimatedSprite shadowSprite;
    private AnimatedSprite highlightSprite;
    private Image[] backgroundImages;
    private Image[] tileImages;
    private Image[] cornerImages = new Image[4];
    private Image[] iconImages;
    private Image panelImage;
    private Image[] buttonImages;
    private Image cursorImage;
    private Image arrowImage;
    private Image[] digitImages;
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
    TycoonSim gameState;
    private int mapX;
    private int mapY;
    private int mapZoom;
    private int mapSize = 13;
    private int[][] mapCells;
    private boolean defaultOption = true;
    private boolean mapDirty;
    private boolean mapLoaded;
    private int progressCount;
    private int[][] pathNodes;
    private int[][][] pathTable;
    private int[][] pathCosts;
    private int[] playerScores = new int[6];
    private int[] playerBonuses = new int[6];
    private int[] playerRanks = new int[6];
    private int activePlayer;
    private boolean turnDone;
    private int scoreSlot;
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
    private boolean scoringDisabled = false;
    private static final char[] cheatKeys;
    private int cheatIndex;
    private int introPage;
    private String[] introTitleLines;
    private String[][] introPages;
    private int[] rewardIds = new int[3];
    private int[] rewardAmounts = new int[3];
    private int loadResult;
    private int loadProgress;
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
    private int lastMorale;
    private int reportedMorale;
    private int playTime;
    private boolean shopOpen;
    private int flashTimer;
    private int flashColor;
    private boolean soundLoaded;
    private boolean musicPlaying;
    private boolean vibrationOn;
    private boolean keyHeld;
    private boolean keyRepeat;
    private boolean keyReleased;
    private int[][] morphFrames;
    private int introTime;
    private boolean transitionActive;
    private int transitionTimer;
    private AnimatedSprite logoSprite;
    private int logoFrame;
    private int[] orbitX;
    private int[] orbitY;
    private int[] orbitAngle;
    private boolean orbitVisible;
    private int orbitRadius;
    private int orbitSpeed;
    private boolean paused = false;
    private boolean firstShow = true;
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
    private static final int[] neighborOffsets;
    private static final int[] pairTable;
    private static final int[] flagTable;
    private static int[][] spriteIdPairs;
    private static final int[][] prizePairs;
    private static final int[][] itemPairs;
    private static final int[][] bonusPairs;
    private static final int[][] optionTable;
    private int[][] activeOptions;
    private static final int[][] tipTable;
    private static final int[][] hintPairs;
    private static final int[][][] prizeTiers;

    static {
        int[] thresholds = {30, 80, 300, 800, 2500};
        menuEntries = new int[][]{{129, 2}, {127, 2}, {128, 2}, {3, 2}};
        cheatKeys = "72789626".toCharArray();
        neighborOffsets = new int[]{-16, 0, 0, 0, 0, -16, 16, 0, 0, 0, 0, 16, 0, -16, 0, 0, 16, 0};
        pairTable = new int[]{0, 1, 1, 2, 2, 3, 3, 0, 5, 0, 5, 1, 5, 2, 5, 3, 4, 0, 4, 1, 4, 2, 4, 3};
        flagTable = new int[]{0, 1, 1, 0, 1};
        spriteIdPairs = new int[][]{{29, 76}, {30, 77}, {31, 78}, {32, 79}, {33, 80}, {34, 81}};
        // In prizePairs and itemPairs the second value is the first plus 56 (for example 16 pairs
        // with 72). The {1000, 127} entry is the one exception.
        prizePairs = new int[][]{{0, 56}, {16, 72}, {12, 68}, {9, 65}, {6, 62}, {3, 59}, {1000, 127}};
        itemPairs = new int[][]{{0, 56}, {1, 57}, {2, 58}, {16, 72}, {17, 73}, {18, 74}, {19, 75}, {12, 68}, {13, 69},
                {14, 70}, {15, 71}, {9, 65}, {10, 66}, {11, 67}, {6, 62}, {7, 63}, {8, 64}, {3, 59}, {4, 60}, {5, 61}};
        bonusPairs = new int[][]{{39, 82}, {40, 83}, {35, 84}};
        optionTable = new int[][]{{41, 85}, {42, 86}, {43, 87}, {20, 88}, {22, 90}, {21, 89}};
        tipTable = new int[][]{{0, 180, 49}, {4, 165, 50}, {2, 183, 51}, {1, 168, 52}, {3, 174, 54}, {5, 177, 53},
                {6, 171, 55}};
        hintPairs = new int[][]{{0, 42}, {1, 47}, {3, 22}, {4, 44}};
        // Three tiers of four {id, id, cost} rows. Costs rise within each tier, for example 100,
        // 200, 400 and 800 in the first tier.
        prizeTiers = new int[][][]{{{9, 65, 100}, {6, 62, 200}, {5, 61, 400}, {1000, 127, 800}},
                {{7, 63, 100}, {10, 66, 400}, {3, 59, 1000}, {1001, 128, 2000}},
                {{8, 64, 200}, {4, 60, 800}, {11, 67, 2000}, {38, 54, 4000}}};
    }

    public Party() {
        // These are Font constants. 32 is FACE_MONOSPACE, style 0 is plain and size 8 is
        // SIZE_SMALL. The title font below is monospace with style 1 (bold) and size 0 (medium).
        smallFont = Font.getFont(32, 0, 8);
        titleFont = Font.getFont(32, 1, 0);
        // The width of each digit is cached once, so numbers can be laid out without measuring
        // strings.
        digitWidths = new int[10];
        for (int i1 = 0; i1 < 10; i1++) {
            digitWidths[i1] = smallFont.charWidth(digits.charAt(i1));
        }
        smallFontHeight = smallFont.getHeight();
        titleFontHeight = titleFont.getHeight();
        boxX = new int[4];
        boxY = new int[4];
        initLayout();
        try {
            AnimatedSprite.loadDefinitions();
        } catch (IOException e1) {}
        resetGame();
        initData();
        int length = optionTable.length;
        int skipOption = 0;
        // option 43 is only offered in extended mode
        if (!RecordStorage.extendedMode) {
            // The length drops by one because optionTable holds exactly one row starting with 43.
            // A second such row would leave the last slot of activeOptions null.
            skipOption = 1;
            length--;
        }
        activeOptions = new int[length][];
        int target = 0;
        for (int i3 = 0; i3 < optionTable.length; i3++) {
            if (optionTable[i3][0] != 43 || skipOption == 0) {
                // Each row is copied rather than shared, so writes to activeOptions leave the
                // static optionTable unchanged.
                activeOptions[target] = new int[optionTable[i3].length];
                for (int i4 = 0; i4 < activeOptions[target].length; i4++) {
                    activeOptions[target][i4] = optionTable[i3][i4];
                }
                target++;
            }
        }
        if (defaultOption) {
            RecordStorage.setIntSlot(11, 0);
            return;
        }
        RecordStorage.setIntSlot(11, 1);
    }

    // Interpolates the point set in 16 steps from one shape to another and renders each step's triangles.
    private int[][] buildMorphFrames(int[] points, int[] triangles, int[] from, int[] to, int scaleFrom, int scaleTo) {
        int unused = 0;
        int[][] frames = new int[16][];
        for (int step = 0; step < 16; step++) {
            // t is 8.8 fixed point and runs from 0 to 256. Step 0 gives 0, step 7 gives 119, and
            // step 15 gives exactly 256, so the last frame lands on the target shape.
            int t = step * 256 / 15;
            for (int i6 = 0; i6 < points.length; i6++) {
                // The caller's points array is overwritten on every step. After return it holds
                // the final, fully interpolated shape.
                points[i6] = from[i6] + ((to[i6] - from[i6]) * t >> 8);
            }
            int unusedIndex = 0;
            // Scale is also 8.8 fixed point. 256 draws at full size, 128 at half size and 768 at
            // three times.
            int scale = scaleFrom + ((scaleTo - scaleFrom) * t >> 8);
            // 36608 is 176 * 208, matching the width and height passed to the rasterizer and
            // packer. Change all three together.
            int[] pixels = new int[36608];
            for (int i8 = 0; i8 < triangles.length / 3; i8++) {
                int v0 = triangles[i8 * 3 + 0];
                int v1 = triangles[i8 * 3 + 1];
                int v2 = triangles[i8 * 3 + 2];
                // Each triangle is three vertex indices. Vertex v sits at points[v * 2] and
                // points[v * 2 + 1], scaled and then shifted back by 8.
                rasterizeTriangle(pixels, 176, 208, points[v0 * 2 + 0] * scale >> 8, points[v0 * 2 + 1] * scale >> 8,
                        points[v1 * 2 + 0] * scale >> 8, points[v1 * 2 + 1] * scale >> 8,
                        points[v2 * 2 + 0] * scale >> 8, points[v2 * 2 + 1] * scale >> 8);
            }
            frames[step] = packBuffer(pixels, 176, 208, -1);
        }
        return frames;
    }

    private void newGame() {
        playing = false;
        mode = 2;
        resetGame();
        stopGame();
        resetScores();
        submitScores(false);
        updateCommands();
        resetView();
    }

    private void loadGameData() {
        int[] ids = {29, 30, 31, 32, 33, 34};
        // The seed is the clock truncated to int. The six ids match the first column of
        // spriteIdPairs.
        gameState = new TycoonSim((int) System.currentTimeMillis(), ids);
        try {
            DataInputStream stream = ResourceLoader.openStream(597);
            loadResult = gameState.load(stream);
            stream.close();
        } catch (IOException e1) {}
        ResourceLoader.loadImage(2);
        wrappedTips = new String[tipTable.length][];
        for (int i1 = 0; i1 < tipTable.length; i1++) {
            // Tips are wrapped to 80% of the screen width, for example 140 pixels on a 176-pixel
            // screen.
            wrappedTips[i1] = TextWrapper.wrap(ResourceLoader.getString(tipTable[i1][2]),
                    GameMIDlet.screenWidth * 8 / 10, titleFont);
        }
        if (progressCount >= 10) {
            gameState.uncapped = true;
        }
    }

    protected final void onHide() {
        // While extended mode shows view 3, hiding and showing leave the game untouched.
        if (RecordStorage.extendedMode && view == 3) {
            return;
        }
        if (playing) {
            paused = false;
            // Menu state 6 is the one showPauseMenu sets, so this check keeps an open pause menu
            // from being set up again.
            if (menuState != 6) {
                showPauseMenu();
            }
        }
    }

    protected final void onShow() {
        if (RecordStorage.extendedMode && view == 3) {
            return;
        }
        if (playing) {
            showPauseMenu();
            return;
        }
        // A selection of 0 is cleared while there is no progress yet.
        if (selection == 0 && progressCount == 0) {
            selection = -1;
        }
        paused = true;
        mode = 2;
    }

    private void showPauseMenu() {
        menuOffset = 0;
        setMenuState(6);
        updateCommands();
    }

    private void openMainMenu() {
        menuState = 1;
        menuChanged = true;
        openMenu();
        updateCommands();
    }

    protected final void onStop() {
        stopGame();
    }

    private void submitScores(boolean suppressTracking) {
        // The tracking report needs more than 120000 ms of play. playTime is cleared only when a
        // report is sent, so short sessions add up until they pass the threshold.
        if (RecordStorage.trackingEnabled && !scoringDisabled && playTime > 120000 && !suppressTracking) {
            lastMorale = gameState.getMorale();
            int gain;
            // Morale gain is scaled by 200/208, and a drop counts as zero gain.
            if ((gain = (lastMorale - reportedMorale) * 200 / 208) < 0) {
                gain = 0;
            }
            int[] values;
            (values = new int[1])[0] = playTime / 450 - 7 * playTime / (3600 + 24 * gain);
            records.saveScore(-1, values, null);
            // reportedMorale moves forward so that the next report counts only gain made after
            // this one.
            reportedMorale = lastMorale;
            playTime = 0;
        }
        if (!scoringDisabled) {
            records.saveScore(scoreSlot, new int[]{gameState.getMorale()}, null);
            // Slot 3 holds the sum of the first values in slots 0 to 2. It is recomputed after
            // each save, so it includes a score just stored in one of those slots.
            int total = 0;
            for (int i2 = 0; i2 < 3; i2++) {
                total += records.loadScores(i2, 0)[0];
            }
            records.saveScore(3, new int[]{total}, null);
            return;
        }
    }

    protected final void loadIntro() {
        introImage = ResourceLoader.loadImage(3);
        logoSprite = new AnimatedSprite(0, 258);
        logoSprite.setFrame(0);
        int[][] boxes;
        // Both point arrays are sized from frame 0's box count, so frame 1 must not have more
        // boxes. The triangle list uses vertex indices up to 68, so frame 0 needs at least 69
        // boxes.
        int[] startPoints = new int[(boxes = logoSprite.getFrameBoxes()).length * 2];
        int[] endPoints = new int[boxes.length * 2];
        int index = 0;
        for (int i2 = 0; i2 < boxes.length; i2++) {
            startPoints[index++] = boxes[i2][1] + 150;
            startPoints[index++] = boxes[i2][2] + 201;
        }
        logoSprite.setFrame(1);
        int[][] endBoxes = logoSprite.getFrameBoxes();
        int endIndex = 0;
        for (int i3 = 0; i3 < endBoxes.length; i3++) {
            endPoints[endIndex++] = endBoxes[i3][1] + 150;
            endPoints[endIndex++] = endBoxes[i3][2] + 201;
        }
        orbitX = new int[16];
        orbitY = new int[16];
        orbitAngle = new int[16];
        for (int i3 = 0; i3 < 16; i3++) {
            // A full turn is 2048 units, so the sixteen orbit angles start 128 units apart.
            orbitAngle[i3] = i3 * 2048 / 16;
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
        orbitX[6] = -65536;
        orbitY[6] = 0;
        orbitX[7] = 65536;
        orbitY[7] = 0;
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
        // Each pixel takes four bytes. -1 is 0xFF, giving white, and -106 is 0x96, an alpha of 150
        // out of 255. On a 176x208 screen this is 4576 pixels, 18304 bytes and 26 rows.
        int offset = 0;
        for (int i4 = 0; i4 < GameMIDlet.screenWidth * GameMIDlet.screenHeight >> 3; i4++) {
            pixels[offset++] = -1;
            pixels[offset++] = -1;
            pixels[offset++] = -1;
            pixels[offset++] = -106;
        }
        // width * height >> 3 is never less than width * (height >> 3), so the buffer always
        // covers the rows being encoded.
        byte[] png = AnimatedSprite.encodePng(null, pixels, GameMIDlet.screenWidth, GameMIDlet.screenHeight >> 3, 255, 0);
        stripeOverlay = Image.createImage(png, 0, png.length);
        int unused = 0;
        int[] points = new int[startPoints.length];
        morphFrames = buildMorphFrames(points, triangles, startPoints, endPoints, 128, 128);
        buildMorphFrames(points, triangles, startPoints, startPoints, 768, 128);
    }

    /**
     * References are dropped so the intro image, morph frames and stripe can be collected once the
     * intro ends.
     */
    protected final void unloadIntro() {
        introPages = null;
        introTitleLines = null;
        introImage = null;
        morphFrames = null;
        stripeOverlay = null;
        events.post(6, -1);
    }

    /**
     * Intro state machine. -1 arms a 2000 ms first screen. State 0 prepares the text pages. State
     * 1 shows each page for 4000 ms. State 2 spins the orbit. The method returns false only when
     * state 2 finishes.
     */
    protected final boolean updateIntro(int delta, int now) {
        boolean running = true;
        if (introState == -1) {
            introDeadline = now + 2000;
            introState = 0;
            needsRepaint = true;
        }
        if (introState == 0) {
            introSkip = false;
            if (introDeadline < now || introSkip) {
                introSkip = false;
                introDeadline = now + 4000;
                introTitleLines = TextWrapper.wrap(ResourceLoader.getString(130), GameMIDlet.screenWidth - 30, titleFont);
                // The space left for body text is the screen height minus 45 and the title lines.
                // For example, 208 - 45 - 2 * 16 = 131.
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
                if (introPage >= introPages.length) {
                    introSkip = false;
                    introDeadline = now + 5000;
                    introState = 2;
                    if (RecordStorage.getIntSlot(3) == 0) {
                        events.post(5, 1);
                    }
                    // Command type 4 is Command.OK, with priority 1. It is added once when state 2
                    // begins and removed when state 2 ends, so the add and the remove must stay
                    // paired.
                    introOkCommand = new Command(ResourceLoader.getString(46), 4, 1);
                    menu.addCommand(introOkCommand, null);
                }
            }
            needsRepaint = true;
        }
        if (introState == 2) {
            // rotation direction flips every four seconds
            int direction = introTime % 8000 > 4000 ? 65536 : -65536;
            for (int i4 = 0; i4 < 16; i4++) {
                // delta * ±65536 >> 16 equals ±delta, so each angle moves one unit per millisecond
                // and makes a full turn in 2048 ms.
                orbitAngle[i4] += delta * direction >> 16;
                // Angles are kept in the range (0, 2048]. Only one correction is applied per call,
                // so a delta of 2048 ms or more can leave an angle outside that range.
                if (orbitAngle[i4] > 2048) {
                    orbitAngle[i4] -= 2048;
                }
                if (orbitAngle[i4] <= 0) {
                    orbitAngle[i4] += 2048;
                }
            }
            needsRepaint = true;
            introTime += delta;
            // The orbit runs until introTime reaches 18000 ms or introAbort is set.
            if (introTime < 18000 && !introAbort) {
                return running;
            }
            // introState returns to -1 so that a later call starts again from the 2000 ms first
            // screen.
            introState = -1;
            running = false;
            introAbort = false;
            menu.removeCommand(introOkCommand);
            return running;
        }
        return running;
    }
}
