import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {
    private int selection = -1;
    private int previousSelection = -1;
    private int runState = 0;
    private Command cmdBack;
    private Command revertCommand;
    private Command agreeCommand;
    private static int[] segmentTable;
    private static int[] chunkOffsets;
    private int viewHeight;
    private int animClock;
    private int coinCount = 3;
    private int baseOffset;
    private int panelY;
    private int panelWidth;
    private int panelHeight;
    private int frameCounter;
    private int effectTimer;
    private int angleCount;
    private int[] angleTable;
    private int titleLineHeight;
    private int bodyLineHeight;
    private Font titleFont;
    private Font bodyFont;
    private String[][] menuLabels;
    private int menuIndex;
    private int originX;
    private int originY;
    private int pendingTransition = -1;
    private int interactionMode;
    private int screenMode;
    private int[] menuDest = new int[2];
    private int phaseBarMode;
    private int innerMode;
    private int fadeLevel = 0;
    private boolean captureScreen;
    private boolean redrawBuffer;
    private AnimatedSprite[] towerItemSprites;
    private AnimatedSprite heldItemSprite;
    private AnimatedSprite[] specialItemSprites;
    private AnimatedSprite[] specialItemAlarmSprites;
    private AnimatedSprite[] unitSprites;
    private AnimatedSprite selectionMarker;
    private AnimatedSprite[] levelPreviewSprites;
    private AnimatedSprite towerSprite;
    private AnimatedSprite sceneBackSprite;
    private AnimatedSprite sceneMidSprite;
    private AnimatedSprite sceneFrontSprite;
    private AnimatedSprite[] trailAnim;
    private AnimatedSprite[] explosionTrailAnim;
    private AnimatedSprite[] level1Decor;
    private AnimatedSprite[] level2Backdrop;
    private AnimatedSprite level2MidSprite;
    private AnimatedSprite level2MidOverlay;
    private AnimatedSprite level2FrontSprite;
    private AnimatedSprite level0FrontSprite;
    private AnimatedSprite level0MidSprite;
    private AnimatedSprite level0BackSprite;
    private AnimatedSprite[] progressBarSprites;
    private AnimatedSprite warningBlinkSprite;
    private AnimatedSprite[] menuIconSprites;
    private Image[] counterIcons;
    private Image[] statusIcons = new Image[4];
    private Image bandImage;
    private Image bandAltImage;
    private Image scrollUpArrow;
    private Image scrollDownArrow;
    private Image scrollLeftArrow;
    private Image scrollRightArrow;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Image backBuffer;
    TowerBombGame gameState;
    private int slideTimer;
    private int previousMenuIndex;
    private int heldItemTimer;
    private int hudTop = 13;
    private int progress;
    private int[] boltX = new int[6];
    private int[] boltY = new int[6];
    private int[] boltAge = new int[6];
    private int selectedLevel;
    private int levelSlide;
    private int dialogFade;
    private boolean strongShake;
    private boolean scrollMode;
    private boolean horizontalScroll;
    private boolean verticalScroll;
    private int[] levelScores = new int[3];
    private int[] levelCompletion = new int[3];
    private int slotBounce;
    private String[][] levelTitles;
    private int shakeTimer;
    private int flashTimer;
    private int waveIndex;
    private int chargeCount;
    private boolean levelScreenDrawn;
    private boolean levelChosen;
    private int unlockedLevel;
    private int loadProgress;
    private static final int[] segmentFlip;
    private static final int[][] menuSlots;
    private static final int[][][] levelWaves;

    public final void paintScreen(Graphics g, boolean fullRepaint) {
        if (runState == 3) {
            return;
        }
        // level selection screen
        if (screenMode == 7) {
            // A full redraw happens only while something is moving or on the first paint.
            // Otherwise only the dialog is painted over the previous frame.
            if (progress != 0 || pendingTransition != 0 || !levelScreenDrawn) {
                paintBackground(g);
                levelScreenDrawn = true;
                g.setFont(bodyFont);
                int color = 16777215;
                if (selectedLevel > unlockedLevel) {
                    color = 16711680;
                }
                // The arrows move outward as levelSlide grows. For example, width 240 and
                // levelSlide 400 give 60 * 400 / 800 = 30.
                int arrowShift = (screenWidth >> 2) * levelSlide / 800;
                // The title block is centred on one eighth of the height and lifted by the slide.
                // For example, height 320 with two 16 pixel lines gives 40 - 16 = 24 before the
                // slide.
                int y0 = screenHeight / 8 - (levelTitles[selectedLevel].length * bodyLineHeight >> 1)
                        - levelSlide * screenHeight / 1600;
                for (int i = 0; i < levelTitles[selectedLevel].length; i++) {
                    drawOutlinedText(g, levelTitles[selectedLevel][i], screenWidth >> 1, y0 + i * bodyLineHeight, 17, color, 0);
                }
                levelPreviewSprites[selectedLevel].paintFrameAt(g, screenWidth >> 1,
                        levelSlide * screenHeight / 800 + (screenHeight >> 1), 3);
                if (!levelChosen) {
                    if (selectedLevel > 0) {
                        g.drawImage(leftArrowImage, 4 - arrowShift, screenHeight >> 1, 6);
                    }
                    if (selectedLevel < 2) {
                        g.drawImage(rightArrowImage, arrowShift + screenWidth - 4, screenHeight >> 1, 10);
                    }
                }

                int left = (screenWidth >> 1)
                        - (progressBarSprites[0].getWidth() >> 1)
                        + progressBarSprites[0].getOriginX();
                int top = screenHeight * 4 / 7
                        + progressBarSprites[0].getOriginY();
                int completion = levelCompletion[selectedLevel];
                int score = levelScores[selectedLevel];

                progressBarSprites[0].paintFrame(g, left, top);
                // completion is stored in hundredths of a percent
                g.setClip(left - progressBarSprites[0].getOriginX(), 0, completion * progressBarSprites[0]
                        .getWidth() / 10000, screenHeight);
                progressBarSprites[1].paintFrame(g, left, top);
                g.setClip(0, 0, screenWidth, screenHeight);

                int barX = left - progressBarSprites[0].getOriginX();
                drawNumber(g, barX + counterIcons[0].getWidth() * 3 / 2, top, completion);

                int iconY = top + progressBarSprites[0].getHeight() * 3 / 2 - progressBarSprites[0].getOriginY();
                g.drawImage(counterIcons[0], barX, iconY, 20);
                drawNumber(g, barX + counterIcons[0].getWidth() * 3 / 2, iconY + counterIcons[0].getHeight() / 2, score);

                if (selectedLevel > unlockedLevel) {
                    g.drawImage(statusIcons[2], screenWidth >> 1, screenHeight >> 1, 3);
                }
            } else {
                drawDialog(g, dialogFade);
            }

            // levelChosen is consumed once here. It switches to the loading bar (mode 11) with
            // progress reset, and leaving it set would restart loading on every paint.
            if (levelChosen) {
                loadProgress = 0;
                levelChosen = false;
                screenMode = 11;
                interactionMode = 1;
            }

            return;
        }

        // loading bar
        if (screenMode == 11) {
            // The bar is three quarters of the width, and its height is 3/64 of the screen but at
            // least 4, so the inner fill of h - 2 stays visible. For example, screenHeight 64
            // gives 3, which is raised to 4.
            int w = 3 * screenWidth >> 2;
            int h;
            if ((h = 3 * screenHeight >> 6) < 4) {
                h = 4;
            }
            int xx = screenWidth - w >> 1;
            int offset = 0;
            int yy = (3 * screenHeight >> 2) + h;
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(xx, yy, w, h);
            g.setColor(0xffffff);
            // loadProgress is a percentage, so 100 fills the whole inner width of w - 2.
            g.fillRect(xx + 1, yy + 1, loadProgress * (w - 2) / 100, h - 2);
            return;
        }

        // This records captureScreen before it is cleared further down, so the fade dialog is not
        // drawn over the frame that was just captured.
        boolean flag = false;
        Object obj = null;

        if (screenMode != 1 && !captureScreen && !redrawBuffer) {
            if (shakeTimer <= 0 && flashTimer <= 0 || strongShake) {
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
            if (captureScreen) {
                flag = true;
            }
            // The world is rendered into backBuffer and flushed once, then the flag is cleared.
            if (redrawBuffer) {
                drawWorld(backBuffer.getGraphics());
                redrawBuffer = false;
                flushBackBuffer();
            }

            g.setClip(0, hudTop, screenWidth, viewHeight - hudTop);

            // originY is saved because the shake below offsets it for this frame only; it is
            // restored after the scene is drawn, so the jitter never accumulates across frames.
            int savedOriginY = originY;

            // While capturing, every following draw goes into backBuffer instead of the screen.
            if (captureScreen) {
                g = backBuffer.getGraphics();
                drawWorld(g);
            } else {
                drawBackground(g);
            }

            // shake the scene vertically
            if (shakeTimer > 0) {
                int shake;
                if (strongShake) {
                    // A strong shake fades with the timer, for example 24 * 2500 / 5000 = 12,
                    // capped at 16. A weak shake repeats every 1000 units, for example shakeTimer
                    // 1500 gives 8 * 500 / 1000 = 4.
                    shake = Math.min(24 * shakeTimer / 5000, 16);
                } else {
                    shake = Math.min(8 * (shakeTimer % 1000) / 1000, 8);
                }
                originY = savedOriginY + gameState.nextRandom(shake + 1) - (shake >> 1);
            }

            // The layers are painted back to front (backdrops, globe and effects, mid layers,
            // tiles and objects, front layers, units). Reordering these calls changes which layer
            // covers which.
            if (selectedLevel == 0) {
                level0BackSprite.paintFrame(g, originX, originY);
            }

            drawBanner(g);
            drawSceneLayerA(g);
            drawStatusGraph(g);

            if (selectedLevel == 1) {
                level1Decor[2].paintFrame(g, originX, originY);
            } else if (selectedLevel == 2) {
                level2Backdrop[0].paintFrame(g, originX, originY);
                level2Backdrop[1].paintFrame(g, originX, originY);
            }

            sceneBackSprite.paintFrame(g, originX, originY);
            sceneMidSprite.paintFrame(g, originX, originY);
            drawGlobe(g);
            drawEffects(g);

            if (selectedLevel == 1) {
                level1Decor[0].paintFrame(g, originX, originY);
            } else if (selectedLevel == 2) {
                level2MidSprite.paintFrame(g, originX, originY);
                level2MidOverlay.paintFrame(g, originX, originY);
            } else if (selectedLevel == 0) {
                level0MidSprite.paintFrame(g, originX, originY);
            }
            drawTileGrid(g);
            drawObjectList(g);
            drawBackgroundRing(g);
            if (selectedLevel == 1) {
                level1Decor[1].paintFrame(g, originX, originY);
            } else if (selectedLevel == 2) {
                level2FrontSprite.paintFrame(g, originX, originY);
            } else if (selectedLevel == 0) {
                level0FrontSprite.paintFrame(g, originX, originY);
            }
            drawOverlay(g);
            drawPlayerSprite(g);

            sceneFrontSprite.paintFrame(g, originX, originY);

            int unit;
            // findItem returns -1 when nothing is found. The chosen frame is kept so the warning
            // blink can be centred on the sprite actually drawn.
            if ((unit = gameState.findItem(12, 0)) != -1) {
                AnimatedSprite[] unitSprites = this.unitSprites;
                int frame = 1;
                if (heldItemTimer > 0) {
                    unitSprites[1].paintFrame(g, originX, originY);
                    // The held item is placed at the first frame box of the unit sprite, measured
                    // from the sprite's origin.
                    int[][] boxes = unitSprites[1].getFrameBoxes();
                    heldItemSprite.paintFrame(g,
                            originX + boxes[0][1] - unitSprites[1].getOriginX(),
                            originY + boxes[0][2] - unitSprites[1].getOriginY());
                } else if (gameState.alarmed) {
                    frame = 2;
                    unitSprites[2].paintFrame(g, originX, originY);
                } else {
                    frame = 0;
                    unitSprites[0].paintFrame(g, originX, originY);
                }
                // blink a warning while little time is left
                if (gameState.remainingTime(12) <= 4 && animClock / 500 % 2 == 0) {
                    warningBlinkSprite.paintFrame(g,
                            originX - unitSprites[frame].getOriginX() + unitSprites[frame].getWidth() / 2,
                            originY - unitSprites[frame].getOriginY() + unitSprites[frame].getHeight() / 2);
                }
            }

            drawSceneLayerB(g);
            drawPhase(g);
            drawItemSlots(g);
            drawHealthIcons(g);

            // tower and the item on top of it
            int[][] boxes = towerSprite.getFrameBoxes();
            int towerFrame = 0;
            int towerX = originX;
            int towerY = originY;
            towerSprite.paintFrame(g, towerX, towerY);
            int item;
            if ((item = gameState.findItem(13, 0)) != -1) {
                // The tower item sits at the last frame box of the tower sprite. Item 35 uses its
                // own sprites.
                int itemX = originX + boxes[boxes.length - 1][1] - towerSprite.getOriginX();
                int itemY = originY + boxes[boxes.length - 1][2] - towerSprite.getOriginY();
                AnimatedSprite sprite;
                if (gameState.alarmed) {
                    sprite = towerItemSprites[1];
                    if (item == 35) {
                        sprite = specialItemAlarmSprites[0];
                    }
                } else {
                    sprite = towerItemSprites[0];
                    if (item == 35) {
                        sprite = specialItemSprites[0];
                    }
                }
                sprite.paintFrame(g, itemX, itemY);
                if (gameState.remainingTime(13) <= 4 && animClock / 500 % 2 == 0) {
                    warningBlinkSprite.paintFrame(g,
                            itemX - sprite.getOriginX() + sprite.getWidth() / 2,
                            itemY - sprite.getOriginY() + sprite.getHeight() / 2);
                }
            }

            drawCrowd(g);

            originY = savedOriginY;
            g.setClip(0, 0, screenWidth, screenHeight);

            // menu carousel at the bottom of the screen
            if (shakeTimer <= 0 && !scrollMode) {
                int offsetX = 0;
                int offsetY = 0;
                int arrowWobble = animClock / 70 % 10;
                int iconWidth = menuIconSprites[0].getWidth();
                int iconHeight = menuIconSprites[0].getHeight();
                int rowY = screenHeight - iconHeight * 2 - 20;
                int step = iconWidth + 4;
                int slotX = (screenWidth - iconWidth >> 1) - step * 3;
                // The slide shrinks from a full step at slideTimer 0 to nothing at 400 or more.
                // For example, with step 36 and slideTimer 100, 300 * 36 / 400 = 27.
                int slide = Math.max(0, 400 - slideTimer) * step / 400;
                int delta;
                // The slide runs the other way when the selection moved back by one. This includes
                // the wrap from the first slot to the last, where delta is length - 1.
                if ((delta = menuIndex - previousMenuIndex) == -1 || delta == menuSlots.length - 1) {
                    slide = -slide;
                }
                // The clip shows the middle five of the seven positions. The outer two are drawn
                // only so icons can slide in and out.
                g.setClip(slotX + step, 0, step * 4 + iconWidth, screenHeight);

                for (int i = 0; i < 7; i++) {
                    int bounce = 0;
                    int slot;
                    // Java's % can be negative, so the slot index is wrapped back into range. For
                    // example, menuIndex 0 and i 0 give -3, which becomes menuSlots.length - 3.
                    if ((slot = (menuIndex - 3 + i) % menuSlots.length) < 0) {
                        slot += menuSlots.length;
                    }
                    if (menuSlots[slot][0] == 3) {
                        // slotBounce is in thousandths of half the icon height, and negative
                        // values are treated as 0. For example, 500 with iconHeight 32 gives 8
                        // pixels.
                        bounce = Math.max(0, slotBounce) * iconHeight / 2 / 1000;
                    }

                    if (menuIndex == slot) {
                        menuIconSprites[slot].setFrame(1);
                    } else {
                        menuIconSprites[slot].setFrame(0);
                    }
                    menuIconSprites[slot].paintFrame(g, slotX + slide + menuIconSprites[slot].getOriginX(),
                            rowY + bounce + menuIconSprites[slot].getOriginY());
                    if (menuSlots[slot][0] == 5) {
                        g.setColor(0);
                        g.fillRect(slotX + slide, rowY, 4, iconHeight);
                        // The charge bar is full at 40 charges and turns green only then. Larger
                        // counts are capped at 40.
                        int fill = (iconHeight - 2) * Math.min(chargeCount, 40) / 40;
                        if (chargeCount >= 40) {
                            g.setColor(65280);
                        } else {
                            g.setColor(0xff0000);
                        }
                        g.fillRect(slotX + slide + 1, rowY + iconHeight - fill, 2, fill - 2);
                    } else if (menuSlots[slot][0] == 3) {
                        g.setColor(0);
                        g.fillRect(slotX + slide, rowY + bounce, 4, iconHeight);
                        int fill = (iconHeight - 2) * gameState.happiness / 100;
                        g.setColor(65280);
                        g.fillRect(slotX + slide + 1, rowY + bounce + iconHeight - fill, 2, fill - 2);
                    }
                    // lock icon on entries not yet available
                    if (menuSlots[slot][0] == 3 && !gameState.isUnitEnabled(38)
                            || menuSlots[slot][0] == 4 && progress < 7
                            || menuSlots[slot][0] != 3 && menuSlots[slot][0] != 4
                                    && menuSlots[slot][0] != 0 && progress < 10) {
                        g.drawImage(statusIcons[2], slotX + slide + (3 * iconWidth >> 2),
                                rowY + bounce + (3 * iconHeight >> 2), 3);
                    }
                    // No marker is drawn when waveIndex is negative. On the last wave of level 2
                    // the marker sits on the type 3 slot, otherwise on type 0.
                    if (waveIndex >= 0) {
                        if (selectedLevel == 2 && waveIndex == levelWaves[selectedLevel].length - 1) {
                            if (menuSlots[slot][0] == 3) {
                                selectionMarker.paintFrame(g, slotX + slide + (iconWidth >> 1),
                                        rowY + bounce + (iconHeight >> 1));
                            }
                        } else if (menuSlots[slot][0] == 0) {
                            selectionMarker.paintFrame(g, slotX + slide + (iconWidth >> 1),
                                    rowY + bounce + (iconHeight >> 1));
                        }
                    }
                    slotX += step;
                }

                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawImage(leftArrowImage, arrowWobble, rowY, 20);
                g.drawImage(rightArrowImage, screenWidth - arrowWobble, rowY, 24);
                int labelColor = 0xffffff;
                if (menuSlots[menuIndex][0] == 3 && !gameState.isUnitEnabled(38)
                        || menuSlots[menuIndex][0] == 4 && progress < 7
                        || menuSlots[menuIndex][0] != 3 && menuSlots[menuIndex][0] != 4
                                && menuSlots[menuIndex][0] != 0 && progress < 10) {
                    labelColor = 0xff0000;
                }
                g.setFont(titleFont);
                g.setClip(0, 0, screenWidth, screenHeight);
                int labelY = rowY + (menuIconSprites[0].getHeight() + titleLineHeight / 2);
                for (int i = 0; i < menuLabels[menuIndex].length; i++) {
                    drawOutlinedText(g, menuLabels[menuIndex][i], screenWidth >> 1, labelY, 17, labelColor, 0);
                    labelY += titleLineHeight;
                }
            }

            // scroll hints while the view is moved freely
            if (scrollMode) {
                if (verticalScroll) {
                    int arrowX = screenWidth >> 1;
                    if (originY < hudTop) {
                        int arrowY = (screenHeight - hudTop) / 4
                                + hudTop - (animClock >> 6) % 16;
                        g.drawImage(scrollUpArrow, arrowX, arrowY, 17);
                    }
                    if (originY > screenHeight - 240) {
                        int arrowY = (screenHeight - hudTop) * 3 / 4
                                + hudTop + (animClock >> 6) % 16;
                        g.drawImage(scrollDownArrow, arrowX, arrowY, 33);
                    }
                }
                if (horizontalScroll) {
                    if (originX < 0) {
                        g.drawImage(scrollLeftArrow, screenWidth / 4
                                - (animClock >> 6) % 16,
                                screenHeight / 2, 6);
                    }
                    if (originX > screenWidth - 176) {
                        g.drawImage(scrollRightArrow, screenWidth * 3 / 4
                                + (animClock >> 6) % 16,
                                screenHeight / 2, 10);
                    }
                }
            }
            if (!captureScreen) {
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
                captureScreen = false;
            }
        }

        // Mode 6 draws its list or dialog at level 500 and returns before the fade and lightning
        // steps.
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

        if (screenMode == 10 && phaseBarMode == 1) {
            drawPhaseBar(g);
        }

        // Modes 10, 8 and 13 fade with a dialog and the others with the item list.
        if (fadeLevel > 0 && screenMode != 1) {
            if (screenMode != 10 && screenMode != 8 && screenMode != 13) {
                drawItemList(g, fadeLevel);
            } else if (!flag) {
                drawDialog(g, fadeLevel);
            }
        }

        // blinking darkness with lightning bolts
        if (shakeTimer > 0 && !strongShake) {
            g.setColor(0);
            g.setClip(0, hudTop, screenWidth, screenHeight - hudTop);
            if (shakeTimer > 0) {
                if (shakeTimer / 150 % 2 == 0) {
                    g.fillRect(0, hudTop, screenWidth, screenHeight - hudTop);
                }
            } else {
                g.fillRect(0, hudTop, screenWidth, screenHeight - hudTop);
            }
            for (int i = 0; i < boltAge.length; i++) {
                int brightness;
                // Age is clamped to 256 so 255 * 256 >> 8 never exceeds 255.
                if ((brightness = boltAge[i]) > 256) {
                    brightness = 256;
                }
                g.setColor(255 * brightness >> 8, 255 * brightness >> 8, 255 * brightness >> 8);
                int centerX = boltX[i];
                int centerY = boltY[i];
                // Angle, length and roughness grow with age. For example, age 256 gives length 32
                // and roughness 8. The >> 16 treats the sine and cosine results as 16.16 fixed
                // point.
                int angle = 32 + (boltAge[i] >> 1);
                int length = boltAge[i] >> 3;
                int dx = cosScaled(angle) * length >> 16;
                int dy = sinScaled(angle) * length >> 16;
                int roughness = boltAge[i] >> 5;
                int startX = centerX + dx;
                int startY = centerY + dy;
                int endX = centerX - dx;
                int endY = centerY - dy;
                int lastX = startX;
                int lastY = startY;
                // The bolt is split into 8 steps of j/8 along the line, and each point is jittered
                // by up to roughness.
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
    private void drawBanner(Graphics g) {
        if (gameState.findItem(3, 0) == -1) {
            return;
        }
        int baseY = -28 + originY;
        int phase = animClock >> 1;
        int stagger = 0;
        int span;
        // The bands wrap over the ground width plus 16, with three bands per span. For example, a
        // last offset of 224 gives span 240 and spacing 80.
        int spacing = (span = chunkOffsets[chunkOffsets.length - 1] + 16) / 3;
        for (int row = -1; row < 2; row++) {
            // Alternate rows are offset by half a spacing.
            stagger ^= 1;
            for (int col = -2; col < 2; col++) {
                // Bands move one span per 1000 phase units, which is 2000 animClock units.
                int centerX = (phase * span / 1000 + (stagger * spacing >> 1) + col * spacing) % span - 8;
                int y = row * 16 + baseY;
                int halfWidth = this.bandImage.getWidth() >> 1;
                this.bandImage.getWidth();
                int x = centerX - halfWidth;
                int spare = 0;
                if (x + this.bandImage.getWidth() >= 0 && x < chunkOffsets[chunkOffsets.length - 1]) {
                    for (int seg = 1; seg < segmentFlip.length + 1; seg++) {
                        // Only the first segment the band overlaps is found. The break below means
                        // at most that segment and the next are drawn.
                        if (x < chunkOffsets[seg] && x + (halfWidth << 1) > chunkOffsets[seg - 1]) {
                            int drawY = y;
                            Image image;
                            if (segmentFlip[seg - 1] == 0) {
                                image = this.bandImage;
                            } else {
                                image = bandAltImage;
                            }
                            // Each part is clipped to its segment so it follows that segment's
                            // height.
                            g.setClip(chunkOffsets[seg - 1], 0, chunkOffsets[seg] - chunkOffsets[seg - 1], screenHeight);
                            g.drawImage(image, x, drawY + segmentHeightAt(x, seg - 1), 20);
                            // image also reaches into the next segment
                            if (seg != segmentFlip.length && x + (halfWidth << 1) >= chunkOffsets[seg]) {
                                g.setClip(chunkOffsets[seg], 0, chunkOffsets[seg + 1] - chunkOffsets[seg], screenHeight);
                                Image nextImage;
                                if (segmentFlip[seg] == 0) {
                                    nextImage = this.bandImage;
                                } else {
                                    nextImage = bandAltImage;
                                }
                                g.drawImage(nextImage, x, drawY + segmentHeightAt(x, seg), 20);
                            }
                            break;
                        }
                    }
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawEffects(Graphics g) {
        int item;
        if ((item = gameState.findItem(7, 0)) != -1) {
            // Item ids from findItem(7, 0) index trailAnim starting at 16.
            trailAnim[item - 16].paintFrame(g, originX, originY);
        }
    }

    private void drawOverlay(Graphics g) {
        int item;
        // Only items above 16 have an explosion trail, indexed from 17.
        if ((item = gameState.findItem(7, 0)) != -1 && item > 16) {
            explosionTrailAnim[item - 17].paintFrame(g, originX, originY);
        }
    }
}
