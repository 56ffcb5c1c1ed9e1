import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class Party extends GameMIDlet implements GameScreen {

    private Command backCommand2;

    private Command cmdBack;
    private Command exitCommand;
    private Command cmdQuit;

    private int cursorY;
    private int cursorX;

    private int textWidth;

    private int selectedIndex;
    private int selectedIndex2 = -1;

    private boolean hasHints;

    private int animTick2 = 0;
    private boolean gameOver;

    private int progress;
    private int difficulty;

    private int endingType;

    private int elapsedTicks;
    private int dropTimer;

    private boolean confirmPending;

    private int energy2;
    private int bonusLevel;

    private int topMargin = 13;

    private int headerHeight;

    private int layoutHeight;

    private int glyphHeight;

    private String hintLines[];

    private int indentWidth;

    private int panelX;


    private int panelY;

    private int panelWidth;

    private int panelHeight;

    private int[] charWidths;

    private Font bodyFont;

    private Font titleFont;
    private int baseOffset;
    private Image iconImages[];

    private int itemCount;

    private int menuIndex;

    private int screenKind;

    private int lineHeight;

    private String itemLabels[];

    private String helpTexts[][];

    private int nextAction = -1;

    /**
     * Index 0 holds the kind that handlePendingAction switches on, and index 1 holds the unit it
     * refers to.
     */
    private int pendingAction[] = new int[2];

    private boolean animate = true;

    TycoonSim gameState;

    /**
     * Rows are [unit id, string id], looked up by handlePendingAction.
     */
    private static final int[][] frameMap;

    private static int[][] keyMap;

    private Image iconImages2[] = new Image[4];

    private int[][] actionTable;

    private static final int[][] itemMap;

    private boolean cheatUnlocked = false;

    /**
     * Each entry is [code, string id, morale threshold]. Codes 1000 and 1001 set endingType, and
     * any other code is a unit id passed to setUnitEnabled.
     */
    private static final int[][][] comboTable;

    private int comboTimer;

    /**
     * Holds 256 entries, read only through an & 0xff mask.
     */
    private static int[] sinTable;

    private static final int flipTable[];

    // Segment boundaries walked by findSegmentPosition.
    private static int cosTable[];

    private boolean effectsOn = true;

    private boolean dirty = false;

    private int[] comboProgress;

    /**
     * Has the same shape as comboTable and is rebuilt in loadMissions.
     */
    private boolean missionDone[][];

    /**
     * The mask keeps any angle, including a negative one, inside the 256-entry table.
     */
    private int cosScaled(int angle) {
        return sinTable[angle & 0xff];
    }

    /**
     * Slots are tested from 12 upward, and the first occupied one decides. So slot 12 caps the
     * tier at 4 even if a later slot is also occupied. With none of these slots occupied, the cap
     * is 3.
     */
    private int getMaxTier() {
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

    /**
     * Maps a scroll position to an offset that moves by step per cell. The offset holds steady
     * across each cell, slides through each gap, and winds back over the final gap; gap must not
     * be zero. With cellSize 10, gap 5, first 3, last 0 and step 10, span is 15 and total is 60.
     * Then pos 12 gives -4, pos 20 gives -10, and pos 57 gives -30 + 12 = -18.
     */
    private int computeOffset(int first, int last, int cellSize, int gap, int pos, int step) {
        int base = 0;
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

    // Interpolates a tier between the reserve thresholds, capped by getMaxTier().
    private int computeLevelTier() {
        int base = 0;
        int lowTier = 0;
        int highTier = 0;
        int lowCost = 0;
        int highCost = 0;
        if (gameState.getReserveTotal() <= TycoonSim.reserveThresholds[0]) {
            lowTier = 1;
            highTier = 3;
            lowCost = 0;
            highCost = TycoonSim.reserveThresholds[0];
        }
        if (gameState.getReserveTotal() > TycoonSim.reserveThresholds[0] && gameState.getReserveTotal() <= TycoonSim.reserveThresholds[1]) {
            lowTier = 3;
            highTier = 4;
            lowCost = TycoonSim.reserveThresholds[0];
            highCost = TycoonSim.reserveThresholds[1];
        }
        if (gameState.getReserveTotal() > TycoonSim.reserveThresholds[1] && gameState.getReserveTotal() <= TycoonSim.reserveThresholds[2]) {
            lowTier = 4;
            highTier = 6;
            lowCost = TycoonSim.reserveThresholds[1];
            highCost = TycoonSim.reserveThresholds[2];
        }
        if (gameState.getReserveTotal() > TycoonSim.reserveThresholds[2] && gameState.getReserveTotal() <= TycoonSim.reserveThresholds[3]) {
            lowTier = 6;
            highTier = 8;
            lowCost = TycoonSim.reserveThresholds[2];
            highCost = TycoonSim.reserveThresholds[3];
        }
        // Above the fourth threshold the tier keeps rising toward reserveThresholds[4] and past
        // it. Only the cap from getMaxTier, at most 10, bounds it.
        if (gameState.getReserveTotal() > TycoonSim.reserveThresholds[3]) {
            lowTier = 8;
            highTier = 10;
            lowCost = TycoonSim.reserveThresholds[3];
            highCost = TycoonSim.reserveThresholds[4];
        }
        int tier;
        // With thresholds of 100 and 300 and a reserve total of 250, the tier is 3 + 150 * 1 / 200
        // = 3, because integer division rounds toward the lower tier. Adjacent thresholds must
        // differ, since their gap is the divisor.
        return Math.min(tier = lowTier + (gameState.getReserveTotal() - lowCost) * (highTier - lowTier) / (highCost - lowCost), getMaxTier());
    }

    private int computeSegmentX(int x, int index) {
        // At an exact boundary value, the walk returns the start of segment index, because it
        // stops only where the next boundary is greater.
        int pos = findSegmentPosition(cosTable[index]);
        int bias = 0;
        int flip = 0;
        // The nudge of 4 at a change of direction is skipped when the two segments before the
        // previous one ran the same way.
        if (index > 2 && flipTable[index - 2] == flipTable[index - 3]) {
            flip = 1;
        }
        if (flip == 0 && index > 0) {
            if (flipTable[index] == 1 && flipTable[index - 1] == 0) {
                pos += 4;
            }
            if (flipTable[index] == 0 && flipTable[index - 1] == 1) {
                pos -= 4;
            }
        }
        int result;
        if (flipTable[index] == 0) {
            result = pos - (x - cosTable[index] >> 1);
        } else {
            result = pos + (x - cosTable[index] >> 1);
        }
        return result;
    }

    /**
     * Walks the segments in order. Each segment moves the position down by half its length when
     * its flipTable entry is 0, and up when it is 1. cosTable needs one more entry than flipTable
     * and must rise. Past the last boundary, the position after all segments is returned.
     */
    private int findSegmentPosition(int x) {
        int offset = baseOffset;
        int pos = 0;
        for (int seg = 0; seg < flipTable.length; seg++) {
            // When a segment runs the same way as the one before it, the offset also moves up by
            // the whole length of the new segment.
            if (seg > 0 && flipTable[seg] == flipTable[seg - 1]) {
                offset += cosTable[seg + 1] - cosTable[seg];
            }
            if (cosTable[seg + 1] > x) {
                int result;
                if (flipTable[seg] == 0) {
                    result = offset - (x - cosTable[seg] >> 1);
                } else {
                    result = offset + (x - cosTable[seg] >> 1);
                }
                return result;
            }
            if (flipTable[seg] == 0) {
                offset -= cosTable[seg + 1] - cosTable[seg] >> 1;
            } else {
                offset += cosTable[seg + 1] - cosTable[seg] >> 1;
            }
        }
        return offset;
    }

    /**
     * Records kind in nextAction and restarts elapsedTicks before choosing a message. Kinds that
     * are not listed change nothing else.
     */
    private void showScreenMessage(int kind) {
        nextAction = kind;
        elapsedTicks = 0;
        switch (kind) {
            case 0:
                // Kind 0 has a message only before any progress is made. Otherwise it leaves the
                // switch with nothing shown.
                if (progress == 0) {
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
                int suffixFlag = 0;
                int msgId;
                if (kind == 18) {
                    msgId = 95;
                } else if (kind == 19) {
                    msgId = 97;
                } else if (kind == 20) {
                    msgId = 99;
                } else if (kind == 13) {
                    msgId = 115;
                    suffixFlag = 1;
                } else if (kind == 1) {
                    msgId = 93;
                } else if (kind == 16) {
                    msgId = 117;
                } else {
                    msgId = 118;
                }
                String text = ResourceLoader.getString(msgId);
                if (suffixFlag != 0) {
                    // Messages that set suffixFlag get string 146 appended after a space.
                    text = new StringBuffer().append(text).append(" "
                            ).append(ResourceLoader.getString(146)).toString();
                }
                showMessage(text);
                screenKind = 8;
                gameOver = true;
                refreshCommands();
                return;
            case 2:

            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
            case 17:
                int msgId2 = -1;
                int suffixFlag2 = 0;
                if (kind == 10) {
                    msgId2 = 105;
                    suffixFlag2 = 1;
                } else if (kind == 11) {
                    msgId2 = 106;
                    suffixFlag2 = 1;
                } else if (kind == 9) {
                    msgId2 = 104;
                    suffixFlag2 = 1;
                } else if (kind == 2) {
                    // Kind 2 picks its message by progress band: up to 2, up to 4, up to 6, and
                    // above 6.
                    if (progress <= 2) {
                        msgId2 = 94;
                    } else if (progress <= 4) {
                        msgId2 = 96;
                    } else if (progress <= 6) {
                        msgId2 = 98;
                    } else {
                        msgId2 = 102;
                        suffixFlag2 = 1;
                    }
                } else if (kind == 12) {
                    if (progress <= 8) {
                        msgId2 = 100;
                    } else {
                        msgId2 = 103;
                        suffixFlag2 = 1;
                    }
                } else if (kind == 4) {
                    msgId2 = 108;
                    suffixFlag2 = 1;
                } else if (kind == 17) {
                    msgId2 = 107;
                }
                String text2 = ResourceLoader.getString(msgId2);
                if (suffixFlag2 != 0) {
                    text2 = new StringBuffer().append(text2).append(" "
                            ).append(ResourceLoader.getString(146)).toString();
                }
                showMessage(text2);
                screenKind = 8;
                gameOver = true;
                refreshCommands();
                // Every kind in this group except 11 and 17 leaves a confirmation pending.
                if (kind != 11 && kind != 17) {
                    confirmPending = true;
                    return;
                }
                break;
            case 8:
                showMessage(ResourceLoader.getString(112));
                screenKind = 8;
                gameOver = true;
                refreshCommands();
                return;
            case 21:
                // The first entry of the first row supplies entry 2, its morale threshold, and
                // entry 1, a string id, as the two arguments.
                showMessage(ResourceLoader.getFormattedString(101, new String[]{new StringBuffer().append("").append(comboTable[0][0][2]).toString(), ResourceLoader.getString(comboTable[0][0][1])}));
                screenKind = 8;
                gameOver = true;
                refreshCommands();
                break;
        }
    }

    private void handlePendingAction() {
        // Kinds 14 and 2 need a unit in pendingAction[1]. A value of -1 ends here, and any other
        // value falls through into case 0.
        switch (pendingAction[0]) {
            case 14:
                if (pendingAction[1] == -1)
                    return;

            case 2:
                if (pendingAction[1] == -1)
                    return;

            case 0:
                int textId = -1;
                String[] args = new String[1];
                int[][] table = null;
                int unitState;
                // States that are not listed leave table null, so no message is shown for them.
                switch (unitState = gameState.getUnitStat(pendingAction[1], 1)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        textId = 119;
                        table = frameMap;
                        break;
                    case 11:
                        textId = 109;
                        table = keyMap;
                        updateMusicTempo();
                        break;
                    case 12:
                    case 13:
                        textId = 110;
                        table = itemMap;
                        break;
                }
                // For kind 0, only states 11 to 13 produce a message. Kinds 2 and 14 replace the
                // text id, but they still need a table chosen by the unit state.
                if (pendingAction[0] == 0 && (textId == 110 || textId == 109) || pendingAction[0] == 2 || pendingAction[0] == 14) {
                    if (pendingAction[0] == 2) {
                        textId = 114;
                    } else if (pendingAction[0] == 14) {
                        textId = 119;
                    }
                    if (table != null) {
                        // Rows are [unit id, string id]. If no row matches, the argument stays
                        // null.
                        for (int row = 0; row < table.length; row++) {
                            if (table[row][0] == pendingAction[1]) {
                                args[0] = ResourceLoader.getString(table[row][1]);
                                break;
                            }
                        }
                        showMessage(ResourceLoader.getFormattedString(textId, args));
                        screenKind = 8;
                        gameOver = true;
                        refreshCommands();
                    }
                }
                break;
            case 1:
                if (effectsOn) {
                    showMessage(new StringBuffer().append(ResourceLoader.getString(113)).append(" "
                    ).append(ResourceLoader.getString(146)).toString());
                    screenKind = 8;
                    gameOver = true;
                    refreshCommands();
                    return;
                }
                break;
            case 10:
                comboTimer = 3000;
                showMessage(ResourceLoader.getString(116));
                screenKind = 8;
                gameOver = true;
                refreshCommands();
                return;
        }
    }

    private void showMessage(String text) {
        // On a 176 x 208 screen with topMargin 13, the panel starts at (9, 40) and measures 158 x
        // 138. After the one-pixel inset it is at (10, 41) and measures 156 x 136.
        panelWidth = GameMIDlet.screenWidth * 9 / 10;
        panelHeight = GameMIDlet.screenHeight - Math.max(topMargin, 30) - 40;
        panelY = Math.max(topMargin, 30) + (GameMIDlet.screenHeight - Math.max(topMargin, 30) - panelHeight >> 1) - 10;
        panelX = GameMIDlet.screenWidth - panelWidth >> 1;
        panelX++;
        panelY++;
        panelWidth -= 2;
        panelHeight -= 2;
        MenuScreen.setup(null, "", 0, panelX, panelY, panelWidth, panelHeight, null);
        MenuScreen.setText(text);
        refreshView();
    }

    private void setupOptions(String text, String[] labels, String[] hints) {
        helpTexts = new String[labels.length][];
        if (hints != null) {
            hintLines = new String[hints.length];
        }
        animTick2 = 0;
        selectedIndex = 0;
        // layoutHeight is the number of rows of rowSpace that fit. dropTimer is the panel height
        // those rows need, and cursorY centres that height below topMargin.
        int rowSpace = 1 * lineHeight + 8;
        layoutHeight = (GameMIDlet.screenHeight - topMargin - 20 - headerHeight - 24 - glyphHeight * 2) / rowSpace;
        dropTimer = headerHeight + 24 + rowSpace * layoutHeight + glyphHeight * 2;
        textWidth = GameMIDlet.screenWidth * 9 / 10;
        cursorX = GameMIDlet.screenWidth - textWidth >> 1;
        cursorY = topMargin + (GameMIDlet.screenHeight - topMargin - 20 - dropTimer >> 1);
        cursorX++;
        cursorY++;
        textWidth -= 2;
        dropTimer -= 2;
        itemLabels = MenuScreen.wrapText(text, textWidth - 8, bodyFont);
        indentWidth = charWidths[0] * 6;
        itemCount = 0;
        int wrapWidth = textWidth - 8;
        if (screenKind != 6) {
            wrapWidth -= indentWidth;
        }
        if (iconImages2[3] != null) {
            wrapWidth -= iconImages2[3].getWidth() + 8;
        }
        if (screenKind == 12) {
            wrapWidth -= iconImages[1].getWidth();
        }
        for (int row = 0; row < labels.length; row++) {
            helpTexts[row] = MenuScreen.wrapText(labels[row], wrapWidth, titleFont);
            // Entries of the caller's labels and hints arrays are cleared as they are copied. If
            // hints is given, it must be at least as long as labels.
            labels[row] = null;
            if (hints != null) {
                hasHints = true;
                hintLines[row] = hints[row];
                hints[row] = null;
            } else {
                hasHints = false;
            }
            itemCount++;
        }
        // Select the first entry whose key is allowed.
        int firstAllowed;
        // The loop has no upper bound, so actionTable must contain at least one allowed key.
        for (firstAllowed = 0; !isKeyAllowed(actionTable[firstAllowed][0]); firstAllowed++)
            ;
        selectedIndex = firstAllowed;
        refreshView();
    }

    /**
     * The table holds one full turn in 256 steps, and adding 64 reads it a quarter turn ahead. The
     * addition binds before the mask, which wraps both overflow and negative angles.
     */
    private int cos(int angle) {
        return sinTable[angle + 64 & 0xff];
    }

    protected final void loadState() throws RecordStoreNotFoundException, IOException {
        DataInputStream stream;
        // Any difficulty other than 0 or 1 uses the third store.
        if (difficulty == 0) {
            stream = RecordStorage.openReadStore("disco1");
        } else if (difficulty == 1) {
            stream = RecordStorage.openReadStore("disco2");
        } else {
            stream = RecordStorage.openReadStore("disco3");
        }
        if (stream == null) {
            throw new RecordStoreNotFoundException();
        }
        // Reads must follow the order saveState writes: the game block, then happiness, then
        // energy2.
        gameState.loadState(stream);
        gameState.happiness = stream.readInt();
        energy2 = stream.readInt();
        RecordStorage.closeStores();
    }

    protected final void saveState() {
        // Nothing is saved while animate is false, once cheatUnlocked is set, or when there is no
        // game state. Write failures are dropped silently.
        if (animate) {
            if (!cheatUnlocked && gameState != null) {
                try {
                    DataOutputStream stream;
                    if (difficulty == 0) {
                        stream = RecordStorage.openWriteStore("disco1");
                    } else if (difficulty == 1) {
                        stream = RecordStorage.openWriteStore("disco2");
                    } else {
                        stream = RecordStorage.openWriteStore("disco3");
                    }
                    gameState.saveState(stream);
                    stream.writeInt(gameState.happiness);
                    stream.writeInt(energy2);
                    RecordStorage.closeStores();
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            return;
        }
    }


    private void loadMissions() {
        // Flags are sized from comboTable before reading, so with no store every mission stays not
        // done and progress and bonusLevel stay 0.
        missionDone = new boolean[comboTable.length][];
        for (int i = 0; i < missionDone.length; i++) {
            missionDone[i] = new boolean[comboTable[i].length];
        }
        endingType = 0;
        progress = 0;
        bonusLevel = 0;
        try {
            DataInputStream stream;
            if ((stream = RecordStorage.openReadStore("missions")) != null) {
                for (int i = 0; i < missionDone.length; i++) {
                    for (int j = 0; j < missionDone[i].length; j++) {
                        missionDone[i][j] = stream.readBoolean();
                        // The last completed entry carrying code 1000 or 1001 decides endingType.
                        if (missionDone[i][j]) {
                            if (comboTable[i][j][0] == 1000) {
                                endingType = 1;
                            } else if (comboTable[i][j][0] == 1001) {
                                endingType = 2;
                            }
                        }
                    }
                }
                // The field order must match saveMissions: one flag per mission row by row, then
                // progress as a byte, effectsOn, and bonusLevel as a byte.
                progress = stream.readByte();
                effectsOn = stream.readBoolean();
                bonusLevel = stream.readByte();
            }
            RecordStorage.closeStores();
            return;
        } catch (Exception e) {
            return;
        }
    }

    private void saveMissions() {
        // Nothing is stored while cheatUnlocked is set, so the unlocks it grants are never
        // persisted.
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
            // writeByte keeps only the low 8 bits, and readByte sign-extends them, so progress and
            // bonusLevel round-trip only within -128..127.
            stream.writeByte(progress);
            stream.writeBoolean(effectsOn);
            stream.writeByte(bonusLevel);
            RecordStorage.closeStores();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Marks every mission of the current difficulty whose morale threshold has been reached, and
     * returns the highest index newly marked, or -1. Unlocks are then reapplied from every row,
     * not just the current one. With cheatUnlocked set, every entry counts as done.
     */
    private int completeMissions() {
        int morale = gameState.getMorale();
        int newIndex = -1;
        for (int j = 0; j < missionDone[difficulty].length; j++) {
            if (!missionDone[difficulty][j] && morale >= comboTable[difficulty][j][2]) {
                missionDone[difficulty][j] = true;
                newIndex = j;
            }
        }
        for (int j = 0; j < missionDone.length; j++) {
            for (int k = 0; k < missionDone[j].length; k++) {
                if (missionDone[j][k] || cheatUnlocked) {
                    int code;
                    if ((code = comboTable[j][k][0]) == 1000) {
                        endingType = 1;
                    } else if (code == 1001) {
                        endingType = 2;
                    } else {
                        gameState.setUnitEnabled(code, true);
                    }
                }
            }
        }
        if (cheatUnlocked) {
            progress = 10;
            gameState.moraleUncapped = true;
            gameState.setUnitEnabled(12, true);
            gameState.setUnitEnabled(16, true);
            bonusLevel = 2;
        }
        return newIndex;
    }

    // Rasterises a triangle into the mask, setting every covered cell to 1.
    private void fillTriangle2(int[] mask, int width, int height,
                               int x1, int y1, int x2, int y2, int x3, int y3) {
        // These three compare-and-swaps leave y1 <= y2 <= y3, with each x moving along with its y.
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

        // A triangle with no height covers no rows. Returning here also stops the divisions below
        // from dividing by zero.
        if (y1 == y3) {
            return;
        }

        // Edges are tracked in 16.16 fixed point. From (0, 0) to (10, 5) the long edge steps by
        // (10 << 16) / 5, which is two whole cells per row.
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
                // Rows and cells outside the mask are skipped one by one, so vertices may lie off
                // the mask.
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
            // When y1 == y2 the top is flat, so the second edge starts at x2 instead of x1.
            edgeB = x2 << 16;
        }

        // The extra 1 in the divisor keeps a flat bottom (y2 == y3) from dividing by zero, and the
        // lower loop includes row y3.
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
        int unusedA = 0;
        int unusedB = 0;
        for (int y = 1; y < height; y++) {
            for (int x = 1; x < width; x++) {
                // Rows and cells are visited in increasing order, so a set cell is copied
                // down-right again and again along its diagonal. The band -18 < y - x < 20 limits
                // how far it spreads.
                if (mask[(y - 1) * width + x - 1] == 1 && y < 20 + x && y > -18 + x) {
                    mask[y * width + x] = 1;
                }
            }
        }
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                // Border rows and columns are never filled by this pass.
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
        // The first pass counts run starts so the output can be sized at exactly four ints per
        // run. Cell 0 is never treated as a run start in either pass.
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
        // The mask is walked as one flat sequence, so at x == 0 mask[pos - 1] is the last cell of
        // the previous row, and a run can carry on across a row break.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pos > 0) {
                    if (mask[pos] != 0) {
                        if (mask[pos - 1] == 0) {
                            runs[outIdx++] = x;
                            runs[outIdx++] = y;
                            if (mode == 0) {
                                // This is a vertical gradient. At y = 10 the shade is 80, which
                                // gives red 220, green 241 and blue 175 after clamping to 0..255.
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
                                    // This is a diagonal gradient that stays flat until x + y
                                    // passes 20. At x + y = 40, diag is 20, which gives 76, 120
                                    // and 23, since blue is held at its floor of 23.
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
                        // A run's length is written only when a filled cell is followed by an
                        // empty one, so it always comes after that run's x, y and colour.
                        runLen++;
                    } else if (mask[pos - 1] != 0) {
                        runs[outIdx++] = runLen;
                        runLen = 0;
                    }
                }
                pos++;
            }
        }
        return runs;
    }
}
