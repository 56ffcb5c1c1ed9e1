import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {
    TycoonSim gameState;
    private int[] fallSpeeds;
    private int[] frameIndexes;
    private AnimatedSprite defaultSprite;
    private Image[] doorImages;
    private AnimatedSprite cursor;
    private AnimatedSprite chainSprite;
    private AnimatedSprite bossTile;
    private AnimatedSprite cursorTile;
    private AnimatedSprite overlaySprite;
    private AnimatedSprite[] bagSprites;
    private AnimatedSprite burstOverlay;
    private AnimatedSprite[] coinTiles;
    private AnimatedSprite[] arrowTiles;
    private AnimatedSprite[] frameTiles;
    private AnimatedSprite[] barrelSprites;
    private AnimatedSprite[] beltSprites;
    private AnimatedSprite[] doorFrames;
    private AnimatedSprite[] altTrapFrames;
    private AnimatedSprite[] alternatePlayerSprites;
    private AnimatedSprite[] leftButtons;
    private AnimatedSprite[] armSprites;
    private AnimatedSprite[] bodyParts;
    private AnimatedSprite[] faceSprites;
    private AnimatedSprite backdropSprite;
    private AnimatedSprite[] actorList;
    private AnimatedSprite[] badgeSprites;
    private AnimatedSprite[] activeTypeSprites;

    private int[] chargeLevels;
    private int[] chargeTimers;

    private int activeCount;

    private int labelTimer;
    private boolean busy = false;

    private int innerMode;

    private int selectedIndex;
    private int selectedIndex2 = -1;
    private int hoverIndex;
    private int hoverColumn = -1;
    private int sceneState;
    private int fadeLevel;

    private int[] particleX;
    private int[] particleY;
    private int[] angleTable;
    private boolean finished;
    private int noteTable[];
    private int boardCells[];
    private boolean collected[];

    private int lives;

    private int energy2;
    private int cameraX;
    private int[] cellStates;

    private int flashTimer;
    private int flashTimer2;
    private int flashTimer3;
    private int comboTimer;
    private int pauseDelay;
    private int alertTimer;
    private boolean alarmActive;

    private int activeObjective;
    private int minRow;

    private int lastSeconds;
    private boolean effectsOn = true;
    private int effectTimer;

    private int progress;
    private int nextAction = -1;
    private int[] pendingAction = new int[2];
    private int scrollOffset;
    private int xPositionOffset;
    private int damageRate;
    private int bonusRate;
    private boolean pendingTrigger;
    private boolean gameOver;
    private boolean hasBonus;

    private int barHeights[];
    private int bubbleX[] = new int[6], bubbleY[] = new int[6], bubbleTimer[] = new int[6];

    private int animTick;

    private int animTick2 = 0;

    private int animTick3;
    private String[] itemLabels;
    private String[][] helpTexts;
    private boolean dirty = false;
    private int elapsedSinceEvent = 0;
    private int elapsedTicks;
    private int fuelLevel;
    private int difficulty;
    private int noInputTicks;
    private int bestTime;
    private int elapsedTime;
    private boolean needLoad;
    private int comboStreak;
    private boolean levelWon;
    private int animClock;
    private int itemScrollPos;

    private int[] countA = new int[10],
            countB = new int[10],
            countC, countD;

    /**
     * Holds time not yet passed on to an update step.
     */
    private int minCol;
    private int glyphHeight;
    private Command cmdBack, backCommand2, exitCommand;
    private int[] bonusScores,
            dropSpeeds,
            pieceX2,
            pieceY2,
            jitterTimer;

    public final void update(int viewportHeight, int scrollInfo) {
        if (RecordStorage.soundEnabled) {
            // elapsedTime and comboStreak only grow while noInputTicks is at most 30000.
            noInputTicks += viewportHeight;
            if (noInputTicks <= 30000) {
                elapsedTime += viewportHeight;
                comboStreak += viewportHeight;
            }
        }
        // Time is buffered in minCol until at least 40 has built up, then handed on in one step
        // capped at 250. Three calls of 15 produce one step of 45.
        if ((minCol += viewportHeight) < 40) {
            return;
        }
        viewportHeight = Math.min(250, minCol);
        minCol = 0;
        if (hoverIndex == 1) {
            updateGame(viewportHeight);
        }
        if (hoverIndex == 2) {
            updateTimers(viewportHeight);
        }
        switch (sceneState) {
            case 12:
            case 6:
                advanceStars(viewportHeight);
                // Wraps after 2000 per item label, and only counts in inner mode 1.
                if (innerMode == 1 && (labelTimer += viewportHeight) > 2000 * itemLabels.length) {
                    labelTimer = 0;
                }
                // Wraps after 2000 per help text entry of the selected item, e.g. 6000 for three
                // entries.
                if ((itemScrollPos += viewportHeight) > 2000 * (1 + helpTexts[selectedIndex].length - 1)) {
                    itemScrollPos = 0;
                }
                animTick2 += viewportHeight;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
                advanceStars(viewportHeight);
                animTick2 += viewportHeight;
                if ((itemScrollPos += viewportHeight) > 2000 * (1 + helpTexts[selectedIndex].length - 1)) {
                    itemScrollPos = 0;
                }
                if ((labelTimer += viewportHeight) > 2000 * itemLabels.length) {
                    labelTimer = 0;
                }
                cursorTile.advance(viewportHeight);
                return;
            // Scene 13 falls through into scene 7, so stars advance twice per step there.
            case 13:
                advanceStars(viewportHeight);
            case 7:
                advanceStars(viewportHeight);
                if (nextAction != 0 && progress == 0 && fuelLevel > 500 && flashTimer2 == 0) {
                    showScreenMessage(0);
                }
                if (progress <= 0 && nextAction == 0) {
                    elapsedTicks += viewportHeight;
                } else {
                    addScroll(viewportHeight, scrollInfo);
                }
                if (flashTimer2 > 0) {
                    flashTimer2 -= viewportHeight;
                    if (flashTimer2 < 0) {
                        flashTimer2 = 0;
                    }
                }
                break;
            case 8:
                advanceStars(viewportHeight);
                animTick2 += viewportHeight;
                return;
            case 10:
                switch (scrollOffset) {
                    case 0:
                        advanceStars(viewportHeight);
                        animTick2 += viewportHeight;
                        labelTimer += viewportHeight;
                        return;
                    case 1:
                        updatePhase(viewportHeight);
                        return;
                    case 2:
                        advanceStars(viewportHeight);
                        animTick2 += viewportHeight;
                        labelTimer += viewportHeight;
                        return;
                }
                return;
            case 1:
                // flashTimer3 keeps the value from before this step. So flashTimer3 > 0 together
                // with alertTimer <= 0 below means the alert ran out during this step.
                flashTimer3 = alertTimer;
                alertTimer -= viewportHeight;
                fadeLevel += damageRate * viewportHeight;
                flashTimer += bonusRate * viewportHeight;
                if (alertTimer > 0) {
                    // While the alert lasts, only the bubbles move. Each bubble whose timer runs
                    // out jumps to a random screen point with a new timer below 512.
                    for (int i = 0; i < bubbleTimer.length; i++) {
                        bubbleTimer[i] -= viewportHeight;
                        if (bubbleTimer[i] < 0) {
                            bubbleX[i] = gameState.nextRandom(GameMIDlet.screenWidth);
                            bubbleY[i] = gameState.nextRandom(GameMIDlet.screenHeight);
                            bubbleTimer[i] = gameState.nextRandom(512);
                        }
                    }
                    return;
                }
                // Progress stages 3, 5, 7 and 9 each move on once to the next even stage, each
                // with its own message. Only the last one lifts the morale cap.
                if (progress == 3) {

                    progress = 4;

                    resetState();

                    showScreenMessage(18);

                } else if (progress == 5) {

                    progress = 6;

                    resetState();

                    showScreenMessage(19);
                } else if (progress == 7) {

                    progress = 8;

                    resetState();
                    showScreenMessage(20);
                } else if (progress == 9) {

                    progress = 10;

                    resetState();
                    showScreenMessage(21);
                    gameState.moraleUncapped = true;
                } else if (flashTimer3 > 0) {
                    if (alarmActive) {
                        showScreenMessage(15);
                    } else {
                        showScreenMessage(16);
                    }
                    refreshCommands();
                    animTick2 = 0;
                }
                updateScroll(viewportHeight);
                updateScene(viewportHeight);
                updateSprites(viewportHeight);
                animTick2 = 0;
                xPositionOffset += viewportHeight;
                elapsedSinceEvent += viewportHeight;
                cameraX += viewportHeight;
                cursorTile.advance(viewportHeight);
                if (progress <= 1) {
                    progress = 2;
                    resetState();
                    showScreenMessage(1);
                    animTick2 = 0;
                } else if (pendingTrigger && effectsOn) {
                    pendingTrigger = false;
                    levelWon = true;
                    showScreenMessage(13);
                }
                // One turn is taken per 1000. A step is at most 250, so the counter never exceeds
                // 1249 and one turn per call is enough; the remainder carries over.
                if (xPositionOffset >= 1000) {
                    pendingAction = gameState.advanceTurn();
                    if (RecordStorage.soundEnabled && needLoad) {
                        needLoad = false;
                        bestTime = gameState.getMorale();
                    }
                    if (pendingAction[0] != -1) {
                        hoverIndex = 1;
                    }
                    xPositionOffset -= 1000;
                    energy2++;
                    int missionIndex = completeMissions();
                    if (missionIndex >= 0) {
                        resetState();
                        minRow = missionIndex;
                        activeObjective = missionIndex;
                    }
                    if (pendingAction[0] == -1) {
                        if (minRow >= 0) {
                            hoverIndex = 1;
                        } else if (RecordStorage.soundEnabled && comboStreak >= 1800000) {
                            comboStreak = 0;
                            showMessage(ResourceLoader.getString(145));
                            sceneState = 8;
                            gameOver = true;
                            hasBonus = true;
                            refreshCommands();
                            return;
                        }
                    }
                    int tier = computeLevelTier();
                    int enabledCount = 0;
                    int specialCount = 0;
                    for (int slot = 0; slot < 3; slot++) {
                        if (gameState.isSlotOccupiedBy(45 + slot)) {
                            enabledCount++;
                        }
                    }
                    // The budget is the level tier minus the occupied slots 45 to 47, and never
                    // goes below zero.
                    int budget = tier - enabledCount;
                    if (budget < 0) {
                        budget = 0;
                    }
                    for (int k = 0; k < countB.length; k++) {
                        countB[k] = 0;
                        countA[k] = 0;
                    }
                    for (int k = 0; k < countC.length; k++) {
                        countC[k] = 0;
                        countD[k] = 0;
                    }
                    for (int k = 0; k < cellStates.length; k++) {
                        // Cells at or above getMaxTier are freed, so only cells below it are
                        // counted and refilled.
                        if (k >= getMaxTier()) {
                            cellStates[k] = -1;
                        }
                    }
                    // Count the current assignments per type
                    for (int k = 0; k < cellStates.length; k++) {
                        // Cell states as counted here: -1 is free, 0 and 1 are both type 0, 2 to 7
                        // are type state-1, 8 is a special cell, and 9 and up count into
                        // countC[state-9].
                        if (cellStates[k] > 8) {
                            countC[cellStates[k] - 8 - 1]++;
                        } else {
                            if (cellStates[k] != -1 && cellStates[k] != 8) {
                                if (cellStates[k] == 0 || cellStates[k] == 1) {
                                    countA[0]++;
                                } else {
                                    countA[cellStates[k] - 1]++;
                                }
                            }
                            if (cellStates[k] == 8) {
                                specialCount++;
                            }
                        }
                    }
                    for (int k = 0; k < countB.length; k++) {
                        countB[k] = 0;
                    }
                    if (gameState.getSlot(8, 0) != -1) {
                        int kind = gameState.getSlot(8, 0);
                        int min_all = gameState.getUnitStat(kind, 8);
                        int val = gameState.getUnitStat(kind, 9);

                        int level = gameState.getSlot(8, 1);
                        int m = 1;
                        if (kind == 22) {
                            m = 0;
                        } else if (kind == 20) {
                            m = 2;
                        }
                        // The target rises linearly up to min_all, falls back to zero across the
                        // next val levels, and is zero beyond that. It is then doubled and capped
                        // at budget. With budget 10, min_all 4, val 8 and level 6: 10*(8-2)/8 = 7,
                        // doubled to 14, capped to 10.
                        if (level >= min_all + val) {
                            countD[m] = 0;
                        } else {
                            if (level <= min_all) {
                                countD[m] = budget * level / min_all;
                            } else {
                                countD[m] = budget * (val - (level - min_all)) / val;
                            }
                            countD[m] *= 100;
                            countD[m] /= 50;
                        }
                        if (countD[m] > budget) {
                            countD[m] = budget;
                        }
                        budget -= countD[m];
                        if (kind == 21) {
                            // Kind 21 splits its share into four groups that still add up to the
                            // original. For example, 10 becomes [0]=2, [2]=3, [3]=2, [1]=3.
                            countD[0] = countD[1] / 4;
                            countD[2] = (countD[1] / 2) - countD[0];
                            countD[3] = (countD[1] - countD[2] - countD[0]) / 2;
                            countD[1] = countD[1] - countD[0] - countD[2] - countD[3];
                        }
                    }
                    int vals[], order[];
                    vals = new int[gameState.smoothedValues.length];
                    order = new int[vals.length];
                    for (int k = 0; k < order.length; k++) {
                        vals[k] = gameState.smoothedValues[k];
                        order[k] = k;
                    }
                    // Hand out the remaining budget to the types with the highest values
                    if (budget > 0) {
                        // Each pass sorts order so that order[0] holds the type with the largest
                        // remaining value, then gives that type one unit.
                        for (int k = 0; k < budget; k++) {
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
                            countB[order[0]]++;
                            // Each unit handed out lowers that type's value by 256/budget, so a
                            // later pass may favour another type. With budget 4 each unit costs
                            // 64. The budget > 0 check above keeps this division defined.
                            vals[order[0]] -= 256 / budget;
                        }
                    }

                    // Remove surplus assignments, then fill up to the targets at random free cells
                    for (int k = 0; specialCount > enabledCount; ) {
                        if (cellStates[k] == 8) {
                            cellStates[k] = -1;
                            specialCount--;
                        }
                        k++;
                    }

                    for (int m = 0; m < countC.length; m++) {
                        for (int n = 0; countC[m] > countD[m]; n++) {
                            if (cellStates[n] == 9 + m) {
                                cellStates[n] = -1;
                                countC[m]--;
                            }
                        }
                    }
                    for (int m = 0; m < vals.length; m++) {
                        for (int n = 0; countA[m] > countB[m]; n++) {
                            if (m == 0) {
                                if (cellStates[n] == 0 || cellStates[n] == 1) {
                                    cellStates[n] = -1;
                                    countA[0]--;
                                }
                            } else if (cellStates[n] - 1 == m) {
                                cellStates[n] = -1;
                                countA[m]--;
                            }
                        }
                    }
                    // Filling picks random cells below getMaxTier until each target is met. These
                    // loops only end if there are enough free cells for all targets. Type 0 gets
                    // state 0 on even cells and 1 on odd ones.
                    for (int k, m = 0; m < vals.length; m++) {
                        while (countA[m] < countB[m]) {
                            k = gameState.nextRandom(getMaxTier());
                            if (cellStates[k] == -1) {
                                if (m == 0) {
                                    if ((k & 1) == 0) {
                                        cellStates[k] = 0;
                                    } else {
                                        cellStates[k] = 1;
                                    }
                                    countA[0]++;
                                    continue;
                                }
                                cellStates[k] = m + 1;
                                countA[m]++;
                            }
                        }
                    }

                    for (int k, m = 0; m < countC.length; m++) {
                        while (countC[m] < countD[m]) {
                            k = gameState.nextRandom(getMaxTier());
                            if (cellStates[k] == -1) {
                                cellStates[k] = 8 + m + 1;
                                countC[m]++;
                            }
                        }
                    }

                    while (specialCount < enabledCount) {
                        int k = gameState.nextRandom(getMaxTier());
                        if (cellStates[k] == -1) {
                            cellStates[k] = 8;
                            specialCount++;
                        }
                    }
                    for (int m = 0; m < 3; m++) {
                        if (gameState.isSlotOccupiedBy(45 + m)) {
                            // A badge jumps back to its first frame when its remaining time
                            // reaches 1.
                            if (gameState.remainingTime(18 + m) == 1) {
                                badgeSprites[m].setFrame(0);
                            }
                        }
                    }
                    // A cell is collected while lastSeconds is positive and its type matches an
                    // occupied slot (2 with 29, 3 with 30, 5 with 31, 4 with 32, 6 with 33, 7 with
                    // 34), or at any time during lockdown.
                    for (int m = 0; m < getMaxTier(); m++) {
                        if (lastSeconds > 0 && (

                                cellStates[m] == 7 && gameState.isSlotOccupiedBy(34)
                                        || cellStates[m] == 5 && gameState.isSlotOccupiedBy(31)
                                        || cellStates[m] == 2 && gameState.isSlotOccupiedBy(29)
                                        || cellStates[m] == 3 && gameState.isSlotOccupiedBy(30)
                                        || cellStates[m] == 4 && gameState.isSlotOccupiedBy(32)
                                        || cellStates[m] == 6 && gameState.isSlotOccupiedBy(33))
                                ) {
                            collected[m] = true;
                        } else if (gameState.lockedDown) {
                            collected[m] = true;
                        } else {
                            collected[m] = false;
                        }
                    }
                    return;
                }
                break;
        }

    }

    private void updateScene(int i) {
        pauseDelay -= i;
        int j;
        if ((j = gameState.getSlot(7, 0)) != -1) {
            // Slot 7 values from 16 up animate a growing set of sprites. Value 16 animates only
            // arrowTiles[0]; value 19 animates arrowTiles[3], frameTiles[2], barrelSprites[1] and
            // beltSprites[0].
            arrowTiles[j - 16].advance(i);
            if (j > 16) {
                frameTiles[j - 17].advance(i);
            }
            if (j > 17) {
                barrelSprites[j - 18].advance(i);
            }
            if (j > 18) {
                beltSprites[j - 19].advance(i);
            }
        }

        animClock += i;

        backdropSprite.advance(i);
        overlaySprite.advance(i);

        // k is the brightness range, 256 per door image. i1 runs 0..41, so j1 sweeps -21..20, and
        // l1 is 0 or 1, choosing a column or a row sweep. At animClock 2000, j1 = 10 and l1 = 0.
        int k = 256 * doorImages.length;
        int l = 0;
        int i1 = (animClock >> 6) % 42;
        int j1 = i1 - 21;
        int k1 = 0;
        int l1 = ((animClock >> 7) % 42) / 21;

        if (gameState.isSlotOccupiedBy(42)) {
            faceSprites[1].advance(i);
        }
        if (gameState.isSlotOccupiedBy(43) && RecordStorage.fullScreen) {
            faceSprites[2].advance(i);
        }
        // Floor light pattern depends on the installed floor type
        int i2;
        if ((i2 = gameState.getSlot(6, 0)) == 12) {
            int i3;
            int l2;

            if (i2 == 14) {
                i3 = 7;
                l2 = 9;
            } else {
                i3 = 5;
                l2 = 5;
            }

            for (int j3 = 0; j3 < l2; j3++) {
                for (int j2 = 0; j2 < i3; j2++) {
                    int k2;

                    if (l1 > 0) {
                        k2 = Math.abs(j3 - j1);
                    } else {
                        k2 = Math.abs(j2 - j1);
                    }

                    // Cells within doorImages.length of the sweep line are lit by their distance
                    // to it. The rest fade by i on even cells and 2i on odd ones, and restart at a
                    // random level once they drop below zero.
                    if (k2 < doorImages.length) {
                        boardCells[k1] = (k2 * k) / doorImages.length;
                    } else {
                        boardCells[k1] -= i + ((j3 + j2) & 1) * i;
                        if (boardCells[k1] < 0) {
                            boardCells[k1] = gameState.nextRandom(k);
                        }
                    }
                    k1++;
                }

            }

        } else if (i2 == 13) {
            int j4 = 0;

            for (int k3 = -3; k3 < 4; k3++) {
                for (int k5 = -3; k5 < 4; k5++) {
                    int j5;

                    if (l1 > 0) {
                        j5 = Math.abs(k3 - j1);
                    } else {
                        j5 = Math.abs(k5 - j1);
                    }

                    if (j5 < doorImages.length) {
                        int i6 = (j5 * k) / doorImages.length;

                        boardCells[k1] = i6;
                    } else {
                        // Off the sweep line, cells cycle by their Manhattan distance from the
                        // centre plus animClock, kept below k.
                        boardCells[k1] = (((Math.abs(k5) + Math.abs(k3)) << 6) + animClock) % k;
                    }

                    k1++;
                }

            }

        } else if (i2 == 15) {
            for (int l3 = 0; l3 < 5; l3++) {
                int l4;

                // Each of the 5 square rings on the 9x9 board gets a triangle wave. l4 runs over
                // 0..2k-1 and values from k up are mirrored down, so the result stays within
                // 0..k-1. Cells of odd parity get half of it.
                if ((l4 = ((l3 + (animClock >> 6)) << 8) % (k << 1)) >= k) {
                    l4 = (k << 1) - 1 - l4;
                }

                for (int l5 = l3; l5 < 9 - l3; l5++) {
                    boardCells[l3 * 9 + l5] = l4 >> ((l5 + l3) & 1);
                    boardCells[(8 - l3) * 9 + l5] = l4 >> ((l5 + l3) & 1);
                }

                for (int i7 = l3 + 1; i7 < 9 - (l3 + 1); i7++) {
                    boardCells[i7 * 9 + l3] = l4 >> ((i7 + l3) & 1);
                    boardCells[i7 * 9 + (9 - 1) - l3] = l4 >> ((i7 + l3) & 1);
                }
            }

        } else if (i2 == 14) {
            int i4 = doorImages.length;
            int i5 = 256 - (animClock >> 2);

            for (int i8 = 0; i8 < 63; i8++) {
                // Masking to 0..255 before scaling by doorImages.length keeps every value below k.
                boardCells[i8] = ((i5 - noteTable[i8]) & 255) * i4;
            }

        }
        if (gameState.getSlot(3, 0) >= 10 || gameState.isSlotOccupiedBy(5)) {
            // Rotate the boss frame points around the sprite origin
            int polys[][] = bossTile.getFrameBoxes();
            int iconAngle = animClock >> 3;

            for (int n = 0; n < polys.length; n++) {
                int xPos = polys[n][1] - bossTile.getOriginX();
                int yPos = polys[n][2] - bossTile.getOriginY();

                // The <<4 followed by >>21 is a net arithmetic shift right by 17 of the rotated
                // offset.
                fallSpeeds[n] = (((xPos * cosScaled(iconAngle + 64)) + (yPos * cosScaled(iconAngle))) << 4) >> 21;
                frameIndexes[n] = (((-xPos * cosScaled(iconAngle)) + (yPos * cosScaled(iconAngle + 64))) << 4) >> 21;
            }

        }

        if (gameState.getSlot(3, 0) >= 9) {
            burstOverlay.advance(i);
        }

        if (gameState.isSlotOccupiedBy(7)) {
            for (int j5 = 0; j5 < 4; j5++) {
                bonusScores[j5] += (cosScaled((j5 * 23) + (animClock / (12 + j5))) * i) >> 12;
                // Items fall from 65536 by about (30000 + cosScaled) * i / 4096 per step. At i =
                // 100 with a zero cosine term that is 732 per step, about 90 steps in all. They
                // then restart at the top with bonusScores reset.
                dropSpeeds[j5] -= ((30000 + cosScaled((j5 * 40) + (animClock / (20 + (j5 << 1))))) * i) >> 12;

                if (dropSpeeds[j5] < 0) {
                    bonusScores[j5] = 0;
                    dropSpeeds[j5] = 65536;
                }
            }

        }
        if (gameState.isSlotOccupiedBy(8)) {
            for (int k5 = 0; k5 < 8; k5++) {
                // Jitter offsets are redrawn every step within -8..8.
                pieceX2[k5] = (gameState.nextRandom(17) - 8);
                pieceY2[k5] = (gameState.nextRandom(17) - 8);
                jitterTimer[k5] -= i;

                if (jitterTimer[k5] < 0) {
                    jitterTimer[k5] = gameState.nextRandom(256);
                }
            }

        }
        if (gameState.isSlotOccupiedBy(6)) {
            bagSprites[0].advance(i);
        }

        if (gameState.getSlot(3, 0) == 11) {
            cursor.advance(i);
            chainSprite.advance(i);
        }

        updateWaves(i);

        if (gameState.getSlot(1, 0) != -1) {
            animTick3 += i;

            // At difficulty 2 the bars decay and respawn within 0..512. At difficulty 1 they are
            // redrawn within -512..512 on every step.
            if (difficulty == 2) {
                for (int l5 = 0; l5 < barHeights.length; l5++) {
                    barHeights[l5] -= i;

                    if (barHeights[l5] < 0) {
                        barHeights[l5] = gameState.nextRandom(513);
                    }
                }

            } else if (difficulty == 1) {
                for (int i6 = 0; i6 < barHeights.length; i6++) {
                    barHeights[i6] = gameState.nextRandom(1025) - 512;
                }

            }
        }
    }

    private void updateWaves(int i) {
        // The particle pass only runs while finished is set. It clears the flag and sets it again
        // only if some particle still lies within 0..65536. Once every particle has left that
        // range, the pass stops.
        if (finished) {
            finished = false;

            for (int j = 0; j < activeCount; j++) {
                // Speed factor: for j below 10 it is (j+15), and for j from 10 to 19 it is
                // doubled. For example, j = 12 gives 54.
                int k = (j + 15) * (1 + (((j * 3) / 30)));

                particleX[j] += (cosScaled((j * 25) + (animClock >> 4)) * i * k) >> 18;
                angleTable[j] -= i;
                particleY[j] -= (angleTable[j] * i) >> 4;

                if (particleY[j] <= 0) {
                    particleY[j] = 65536;
                    particleX[j] = gameState.nextRandom(65536);
                }

                if (particleY[j] < 0 || particleY[j] > 65536) {
                    continue;
                }

                finished = true;
            }

            for (int l = 0; l < coinTiles.length; l++) {
                coinTiles[l].advance(i);

                // nextRandom(250)/i is zero when the draw is below i, so a coin recharges with a
                // chance of about i/250 per step: 20% at i = 50, and always at the 250 cap.
                if (gameState.nextRandom(250) / i == 0) {
                    chargeLevels[l] = gameState.nextRandom(176);
                    chargeTimers[l] = gameState.nextRandom(240);
                }
            }
        }
    }

    private void updateSprites(int i) {
        lastSeconds -= i;

        if (gameState.alarmed) {
            doorFrames[1].advance(i);
            if (gameState.isSlotOccupiedBy(39)) {
                actorList[2].advance(i);
            }
        }

        effectTimer -= i;
        if (effectTimer > 0 && gameState.isSlotOccupiedBy(39)) {
            actorList[1].advance(i);
        }

        if (gameState.getSlot(11, 0) != -1) {
            AnimatedSprite[] as = leftButtons;

            if (gameState.alarmed) {
                as = alternatePlayerSprites;
            }

            as[gameState.getSlot(11, 0) - 29].advance(i);
        }

        for (int j = 0; j < altTrapFrames.length; j++) {
            altTrapFrames[j].advance(i);
        }

        for (int k = 0; k < 8; k++) {
            armSprites[k].advance(i);
        }

        for (int l = 0; l < activeTypeSprites.length; l++) {
            activeTypeSprites[l].advance(i);
        }

        for (int i1 = 0; i1 < 8; i1++) {
            if (i1 == 0) {
                bodyParts[i1].advance(i);
            } else {
                bodyParts[i1].advance(i);
            }
        }

        doorFrames[0].advance(i);
        defaultSprite.advance(i);
        if (gameState.isSlotOccupiedBy(39)) {
            actorList[0].advance(i);
        }
        for (int j1 = 0; j1 < 3; j1++) {
            if (gameState.isSlotOccupiedBy(45 + j1)) {
                // A badge animates only while its remaining time is at most 1.
                if (gameState.remainingTime(18 + j1) <= 1) {
                    badgeSprites[j1].advance(i);
                }
            }
        }

    }

}
