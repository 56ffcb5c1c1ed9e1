import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {
    private static final int CLR_WHITE = 16777215;
    private static final int BAR_WIDTH = 2;
    TycoonSim gameState;
    private boolean finished;
    private boolean levelWon;
    private int difficulty;
    private Command backCommand3;
    private Command cmdBack;
    private Command exitCommand;
    private Image backgroundImage;
    private Image[] crowdImages;
    private Image[] haloImages;
    private Image[] effectImages;
    private Image[] doorImages;
    private Image[] glowImages;
    private Image[] arrowImages2;
    private Image[] deathFrames;
    private AnimatedSprite burstSprite;
    private AnimatedSprite burstOverlay;
    private AnimatedSprite[] beltSprites;
    private AnimatedSprite[] faceSprites;
    private AnimatedSprite[] bagSprites;
    private AnimatedSprite[] badgeSprites;
    private AnimatedSprite[] bodyParts;
    private AnimatedSprite[] coinTiles;
    private AnimatedSprite[] leftButtons;
    private AnimatedSprite[] armSprites;
    private AnimatedSprite[] alternatePlayerSprites;
    private AnimatedSprite[] activeTypeSprites;
    private AnimatedSprite[] altTrapFrames;
    private AnimatedSprite[] barrelSprites;
    private AnimatedSprite[] bubbleTiles;
    private AnimatedSprite bonusItem;
    private AnimatedSprite bodySprite;
    private AnimatedSprite effectSprite;
    private AnimatedSprite defaultSprite;
    private AnimatedSprite anchorTile;
    private AnimatedSprite bannerTile;
    private AnimatedSprite backdropSprite;
    private boolean pendingTrigger;
    private int viewHeight;
    private int gridWidth;
    private int originX;
    private int originY;
    private int comboCount;
    private int activeCount;
    /**
     * Used as the burst count and as a divisor in drawBurstEffect.
     */
    private int lives2 = 3;
    private int lastSeconds;
    private int chargeLevels[];
    private int chargeTimers[];
    private boolean collected[];
    private int[] particleX;
    private int[] particleY;
    private int[] bonusScores;
    private int[] dropSpeeds;
    private int[] fallSpeeds;
    private int[] frameIndexes;
    private int[] pieceX2;
    private int[] pieceY2;
    private int[] barHeights;
    private int[] cellStates;
    private int[] boardCells;
    private int[] entityX;
    private int cycleLength;
    private int animTick3;
    private int animClock;
    private int baseOffset;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private int selectedIndex2 = -1;
    private int topMargin = 13;

    private void drawSceneLayerA(Graphics graphics) {
        int stage;
        // Stage 18 maps to barrelSprites[0], so the array must cover every stage above 17.
        if ((stage = gameState.getSlot(7, 0)) != -1 && stage > 17) {
            barrelSprites[stage - 18].paintFrame(graphics, originX, originY);
        }
    }

    private void drawSceneLayerB(Graphics graphics) {
        int stage;
        if ((stage = gameState.getSlot(7, 0)) != -1) {
            if (stage > 18) {
                // Stage 19 maps to beltSprites[0].
                beltSprites[stage - 19].paintFrame(graphics, originX, originY);
            }
        }
    }

    private void drawStatusGraph(Graphics graphics) {
        // Leaves the top margin strip unpainted.
        graphics.setClip(0, topMargin, GameMIDlet.screenWidth, viewHeight - topMargin);
        int x = originX;
        int y = originY;
        int stage;
        if ((stage = gameState.getSlot(2, 0)) == 6) {
            bagSprites[0].paintFrame(graphics, x, y);
        } else if (stage == 8) {
            int[][] boxes = bagSprites[2].getFrameBoxes();
            int dx = 0;
            int dy = 0;
            int lowestY = boxes[0][2] - boxes[1][2];
            // Subtraction binds before the shift, so this is (512 - (animClock & 511)) >> 1, which
            // falls from 256 to 0 over each 512 ticks of animClock.
            int squeeze = 512 - (animClock & 511) >> 1;
            int startX = x + boxes[0][1] - bagSprites[2].getOriginX();
            int startY = y + boxes[0][2] - bagSprites[2].getOriginY();
            int lastX = startX;
            int lastY = startY;
            graphics.setColor(16711807);
            // Successive points step upward by lowestY/8 and
            // sway horizontally by pieceY2*squeeze/256.
            for (int i = 0; i < 8; i++) {
                // At i = 7 the point lands exactly on box 1's y, so the strand spans from box 0 to
                // box 1.
                int dy2 = startY - lowestY * (i + 1) / 8;
                int dx2 = startX + (pieceY2[i] * squeeze >> 8);
                graphics.drawLine(lastX, lastY, dx2, dy2);
                lastX = dx2;
                lastY = dy2;
            }
            // Reset to the anchor so the second strand starts from the same point as the first.
            lastY = startY;
            lastX = startX;
            // Three-pass line: 1px left and right, then the centre.
            for (int i = 0; i < 8; i++) {
                int dy2 = startY - lowestY * (i + 1) / 8;
                int dx2 = startX + (pieceX2[i] * squeeze >> 8);
                graphics.setColor(8323327);
                graphics.drawLine(lastX + 1, lastY, dx2 + 1, dy2);
                graphics.drawLine(lastX - 1, lastY, dx2 - 1, dy2);
                graphics.setColor(CLR_WHITE);
                graphics.drawLine(lastX, lastY, dx2, dy2);
                lastX = dx2;
                lastY = dy2;
            }
            bagSprites[2].paintFrame(graphics, originX, originY);
            graphics.drawImage(crowdImages[Math.min(squeeze >> 6,
                            crowdImages.length - 1)], startX, startY, 3);
        } else if (stage == 7) {
            int[][] boxes = bagSprites[1].getFrameBoxes();
            int clipX = x + boxes[0][1] - bagSprites[1].getOriginX();
            int clipY = y + boxes[0][2] - bagSprites[1].getOriginY();
            int clipW = boxes[0][3];
            int clipH = boxes[0][4];
            graphics.setClip(clipX, clipY, clipW, clipH);
            graphics.setColor(14238083);
            graphics.fillRect(clipX, clipY, clipW, clipH);
            // Pass 1 draws first, so deathFrames[0] ends up on top. bonusScores is an offset from
            // the centre and dropSpeeds an offset from the top, both as fractions of 65536.
            for (int pass = 1; pass >= 0; pass--) {
                int half = deathFrames[pass].getWidth() >> 1;
                for (int i = 0; i < 4; i++) {
                    graphics.drawImage(deathFrames[pass],
                            clipX + (clipW >> 1)
                                    + (bonusScores[i] * clipW >> 16) - half,
                            clipY + (dropSpeeds[i] * clipH >> 16) - half, 20);
                }
            }
            // Restores the full view clip, which has no top margin, before the sprite is painted
            // over the box.
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            bagSprites[1].paintFrame(graphics, x, y);
        }
    }

    private void drawTileGrid(Graphics graphics) {
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        int stage;
        if ((stage = gameState.getSlot(6, 0)) != -1) {
            // Stages 12, 13 and 15 give square grids of 5, 7 and 9, and stage 14 gives 9 rows by 7
            // columns. boardCells must hold rows*cols entries, for example 81 at stage 15.
            int rows = stage == 12 ? 5 : stage == 13 ? 7 : stage == 15 ? 9 : 0;

            int cols;
            if (stage == 14) {
                rows = 9;
                cols = 7;
            } else {
                cols = rows;
            }
            int spanX = 0;
            int spanY = 0;
            int startX = originX + gridWidth - 8;
            int count = 0;
            int dy = 0;
            for (int r = 0; r < rows; r++) {
                int dx = startX - r * 8;
                int dy2 = originY + comboCount + r * 4;
                for (int col = 0; col < cols; col++) {
                    // The high bits of a cell select the door image. Each column steps 8 right and
                    // 4 down, and each row starts 8 further left, which gives a diagonal layout.
                    graphics.drawImage(doorImages[boardCells[count++] >> 8],
                            dx, dy2, 20);
                    dx += 8;
                    dy2 += 4;
                }
            }
        }
    }

    private void drawObjectList(Graphics graphics) {
        int cellX = 0;
        int cellY = 0;
        int[][] boxes = bonusItem.getFrameBoxes();
        int dx = 0;
        int dy = 0;
        for (int i = 0; i < cellStates.length; i++) {
            if (cellStates[i] != -1) {
                AnimatedSprite sprite;
                boolean isActive = false;
                // States 9 and up use altTrapFrames[state - 9]. States 11 and 12 keep that frame
                // even once collected.
                if (cellStates[i] > 8) {
                    sprite = altTrapFrames[cellStates[i] - 8 - 1];
                    if (collected[i]) {
                        if (cellStates[i] != 12 && cellStates[i] != 11) {
                            sprite = activeTypeSprites[cellStates[i] - 8 - 1];
                        }
                    }
                } else if (cellStates[i] == 8) {
                    sprite = defaultSprite;
                    // dy is kept across cells, so each type-8 cell resumes the search after the
                    // slot the previous one matched. Once all of slots 45 to 47 have been checked,
                    // later type-8 cells keep defaultSprite.
                    for (int j = dy; j < 3; j++) {
                        dy++;
                        if (gameState.isSlotOccupiedBy(45 + j)) {
                            int badgeSlot = 18 + j;
                            if (gameState.remainingTime(badgeSlot) <= 1) {
                                sprite = badgeSprites[j];
                                isActive = true;
                            }
                            break;
                        }
                    }
                } else if ((cellStates[i] == 0 || cellStates[i] == 1)
                        && gameState.actionFlag != 0) {
                    if (gameState.actionFlag == 1) {
                        sprite = altTrapFrames[3];
                    } else if (collected[i]) {
                        sprite = activeTypeSprites[1];
                    } else {
                        sprite = altTrapFrames[1];
                    }
                } else if (collected[i]) {
                    sprite = armSprites[cellStates[i]];
                } else {
                    sprite = bodyParts[cellStates[i]];
                }
                // bonusItem's frame needs at least cellStates.length boxes.
                int x = originX - bonusItem.getOriginX()
                        + boxes[i][1];
                int y = originY - bonusItem.getOriginY()
                        + boxes[i][2];
                // An active badge stops drawing when its animation finishes. Other cells pass 251
                // on odd indexes and 0 on even ones.
                if (isActive) {
                    if (!sprite.isFinished()) {
                        sprite.paintFrame(graphics, x, y);
                    }
                } else {
                    sprite.paintFrameAt(graphics, x, y, (i & 1) * 251);
                }
                if (lastSeconds > 0) {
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
                        // The marker sits 5/16 of the sprite height up. A height of 32 lifts it 10
                        // px.
                        bodySprite.paintFrame(graphics, x,
                                y - (5 * sprite.getHeight() >> 4));
                        // collected is set during drawing and is never cleared here, so the marked
                        // sprite stays.
                        collected[i] = true;
                    }
                }
            }
        }
    }

    private void drawHealthIcons(Graphics graphics) {
        int x = 0;
        int y = 0;
        int[][] boxes = effectSprite.getFrameBoxes();
        int count = 0;
        int tier = 0;
        int stage;
        if ((stage = gameState.getSlot(6, 0)) != -1) {
            // Stage 12 maps to tier 1. Without a stage, tier 0 is used.
            tier = 1 + stage - 12;
        }

        // Box columns 1 to 4 hold x, y, width and height, as they are read in the status graph.
        if (gameState.getReserveTotal() >= TycoonSim.tierCosts[tier]) {
            // One icon per tenth of the tier cost held above it. With a cost of 500 the divisor is
            // 100, so an excess of 50 gives 1 and 100 gives 2. Math.max avoids a zero divisor when
            // the cost is below 5.
            count = 2
                    * (gameState.getReserveTotal() - TycoonSim.tierCosts[tier])
                    / Math.max(TycoonSim.tierCosts[tier] / 5, 1);
        }
        // The clamp matches the two effect boxes drawn below.
        count = Math.min(Math.max(0, count), 2);
        if (count > 0 && !levelWon) {
            pendingTrigger = true;
        }
        for (int i = 0; i < count; i++) {
            AnimatedSprite h;
            if (i == 0) {
                h = bodyParts[0];
            } else {
                h = bodyParts[1];
            }
            h.paintFrame(graphics, originX - effectSprite.getOriginX()
                    + boxes[i][1], originY - effectSprite.getOriginY()
                    + boxes[i][2]);
        }

    }

    private void drawParticles(Graphics graphics) {
        if (finished) {
            int z = 0;
            for (int i = 0; i < activeCount; i++) {
                // The index pattern is 0,0,1,1,2,2 and repeats, so effectImages needs three
                // entries. Particle coordinates are fractions of the screen in 0..65535.
                z = i % 6 >> 1;
                int x = particleX[i] * GameMIDlet.screenWidth >> 16;
                int y = particleY[i] * GameMIDlet.screenHeight >> 16;
                graphics.drawImage(effectImages[z], x, y, 20);
            }
            // coinTiles are revealed in proportion to activeCount, and all of them show at 30.
            // chargeLevels and chargeTimers need at least that many entries.
            int c = activeCount * coinTiles.length / 30;
            for (int i = 0; i < c; i++) {
                coinTiles[i].paintFrameAt(graphics, originX
                        + chargeLevels[i], originY + chargeTimers[i], i << 8);
            }
        }
    }

    private void drawPlayerSprite(Graphics graphics) {
        int x = originX;
        int y = originY;
        int[][] boxes = bannerTile.getFrameBoxes();
        bannerTile.paintFrame(graphics, x, y);
        AnimatedSprite[] p = leftButtons;
        if (gameState.useAltSprites) {
            p = alternatePlayerSprites;
        }
        if (gameState.getSlot(11, 0) != -1) {
            int i = (gameState.getSlot(11, 0)) - 29;
            p[i].paintFrame(graphics, x, y);
            if (lastSeconds > 0) {
                bodySprite.paintFrame(graphics, x - p[i].getOriginX()
                        + p[i].getWidth() / 2, y - p[i].getOriginY()
                        + p[i].getHeight());
            }
            if (gameState.remainingTime(11) <= 4) {
                // Blinks by alternating every 500 units of animClock.
                if (((animClock / 500) % 2) == 0) {
                    anchorTile.paintFrame(graphics, -p[i].getOriginX()
                            + originX + p[i].getWidth() / 2,
                            -p[i].getOriginY() + originY
                                    + p[i].getHeight() / 2);
                }
            }
        }
        if (gameState.isSlotOccupiedBy(41)) {
            faceSprites[0].paintFrame(graphics, originX, originY);
        }
        if (gameState.isSlotOccupiedBy(42)) {
            faceSprites[1].paintFrame(graphics, originX, originY);
        }
        if (gameState.isSlotOccupiedBy(43)) {
            // Face 2 is drawn only in full-screen mode.
            if (RecordStorage.fullScreen) {
                faceSprites[2].paintFrame(graphics, originX, originY);
            }
        }
        if (gameState.getSlot(1, 0) == -1) {
            return;
        }
        int clipX = x - bannerTile.getOriginX()
                + boxes[0][1];
        int clipY = y - bannerTile.getOriginY()
                + boxes[0][2];
        int clipW = boxes[0][3];
        int clipH = boxes[0][4];
        // The clip is widened 2 px on each side of the box.
        graphics.setClip(clipX - 2, 0, clipW + 4, viewHeight);
        if (animTick3 < 1000) {
            // Masking with 0xfffe keeps delta even, so delta >> 1 is an exact half. The image
            // shifts left by delta and up by half as much.
            int delta = (gameState.nextRandom(backgroundImage.getWidth()
                            - clipW)) & 0xfffe;
            graphics.drawImage(backgroundImage, clipX - 2 - delta, clipY - 4
                    - (delta >> 1), 20);
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            return;
        }
        if (difficulty == 2) {  // bars fade from red to yellow, then from yellow to green
            int c = 0;
            // The colour runs in 16.16 fixed point. With clipW 64 this is 1044480 per bar, and 16
            // bars add up to 255 << 16, so the colour channel reaches 255 by the middle.
            int inc = 0x1fe0000 / (clipW >> 1);
            int z = 0;
            for (int i = 0; i < clipW >> 1; i += 2) {
                z = clipY + (i >> 1);
                graphics.setColor(0xff, c >> 16, 0);
                c += inc;
                // barHeights of 512 fill the whole clip height and 256 fills half. Each bar also
                // starts half a pixel lower per x pixel, which slants the row.
                int h = barHeights[i >> 1] * clipH >> 9;
                graphics.fillRect(i + clipX, z + clipH - h, BAR_WIDTH, h);
            }
            c = 0xff0000;
            for (int i = clipW >> 1; i < clipW; i += 2) {
                z = clipY + (i >> 1);
                graphics.setColor(c >> 16, 0xff, 0);
                c -= inc;
                int h = barHeights[i >> 1] * clipH >> 9;
                graphics.fillRect(i + clipX, z + clipH - h, BAR_WIDTH, h);
            }
        } else if (difficulty == 1) {  // line graph in shifting shades of yellow
            int midY;
            int prevY = midY = clipY + (clipH >> 1);
            for (int i = 2; i < clipW - 2; i += 3) {
                int baseY = midY + (i >> 1);
                int segX = i - 2;
                int nextY = baseY + (barHeights[i >> 1] * clipH >> 11);
                // Neighbouring segments are 16 steps apart in phase, so the brightness ripples
                // along the line.
                int shade = 192 + (cosScaled((animTick3 >> 2) + (i << 4)) * 63 >> 16);
                graphics.setColor(shade, shade, 0);
                graphics.drawLine(segX + clipX, prevY, segX + clipX + 2, nextY);
                graphics.drawLine(segX + clipX, prevY + 1, segX + clipX + 2, nextY + 1);
                prevY = nextY;
            }
        } else if (difficulty == 0) {  // stepped images, then a white outline
            int offX = arrowImages2[0].getWidth() >> 1;
            int offY = arrowImages2[0].getHeight() - offX;
            for (int i = 0; i < 8; i++) {
                // Each position cycles through frames 3, 2, 1, 0 and then holds 0 for four steps,
                // because negative results are clamped.
                int ix = 3 - (i + animClock / 100) % 8;
                if (ix < 0) {
                    ix = 0;
                }
                // The first four images step down and right. The last four mirror back from the
                // far end, lowered by offY.
                if (i >= 4) {
                    int z = 7 - i;
                    graphics.drawImage(arrowImages2[ix], clipX + (z * offX << 1),
                            clipY + z * offX + offY, 20);
                } else {
                    graphics.drawImage(arrowImages2[ix], clipX
                            + (i * offX << 1), clipY + i * offX, 20);
                }
            }
            graphics.setColor(CLR_WHITE);
            int l = fallSpeeds.length - 1;
            int radius = 64 + Math.abs(cosScaled((animClock / 12)) * 128 >> 16);
            int centreX = (clipW >> 1) + (cosScaled((animClock / 21)) * clipW >> 17);
            // The points form a ring, and (i + 2) % l wraps the last segment back to the start.
            for (int i = 0; i < l; i += 2) {
                int fromX = centreX + (fallSpeeds[i] * radius >> 8);
                // Adding fromX >> 1 tilts the ring downward to the right.
                int fromY = clipY + (clipH >> 1) + (frameIndexes[i] * radius >> 8) + (fromX >> 1);
                int toX = centreX + (fallSpeeds[(i + 2) % l] * radius >> 8);
                graphics.drawLine(clipX + fromX, fromY, clipX + toX, clipY + (clipH >> 1)
                                + (frameIndexes[(i + 2) % l] * radius >> 8) + (toX >> 1));
            }
        }
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
    }

    private void drawBurstEffect(Graphics graphics) {
        int stage;
        if ((stage = gameState.getSlot(3, 0)) != -1) {
            int x = originX;
            int y = originY;
            graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
            int dx = 0;
            int dy = 0;
            int gapW = 4 + (cosScaled(animClock >> 3) * 2 >> 16);
            int dst = CLR_WHITE;
            int srcCol = 2147483647;
            int phaseZ = animClock / 10;
            int half = burstSprite.getWidth() * 3 / 2;
            int[][] boxes = burstSprite.getFrameBoxes();
            int centreMapX = x - burstSprite.getOriginX() + boxes[2][1];
            int centreMapY = y - burstSprite.getOriginY() + boxes[2][2];
            for (int i = 0; i < lives2; i++) {
                // The bursts are spread evenly over a 256-step turn, and the +64 below is a
                // quarter turn. lives2 must not be zero.
                int phaseX = (i << 8) / lives2;
                int px = cosScaled(phaseX - phaseZ) * half >> 16;
                // Shifting by 17 instead of 16 halves the vertical swing, so the ray tips trace an
                // ellipse.
                int py = cosScaled(phaseX - phaseZ + 64) * half >> 17;
                fillTriangle3(graphics,
                        centreMapX - gapW,
                        centreMapY,
                        centreMapX + gapW,
                        centreMapY,
                        px + centreMapX - gapW,
                        centreMapY + py + half,
                        srcCol);
                fillTriangle3(graphics,
                        centreMapX - gapW,
                        centreMapY,
                        centreMapX + gapW,
                        centreMapY,
                        px + centreMapX + gapW,
                        centreMapY + py + half,
                        srcCol);
            }
            burstSprite.paintFrame(graphics, x, y);
            int tx = x - burstSprite.getOriginX() + boxes[0][1];
            int ty = y - burstSprite.getOriginY() + boxes[0][2];
            burstOverlay.paintFrame(graphics, tx, ty);
            tx = x - burstSprite.getOriginX() + boxes[1][1];
            ty = y - burstSprite.getOriginY() + boxes[1][2];
            burstOverlay.paintFrameAt(graphics, tx, ty, 200);
        }
    }

    private void drawBackgroundRing(Graphics graphics) {
        if (gameState.getSlot(3, 0) >= 10) {
            backdropSprite.paintFrame(graphics, originX, originY);
            int x = 0;
            int y = 0;
            int originX2 = originX + 88;
            int originY2 = originY + 219;
            x = originX2;
            y = originY2;
            int z = 0;
            int kx = 0;
            int ky = 0;
            int belt = fallSpeeds.length - 1;
            int nh = haloImages.length;
            for (int i = 0; i < belt; i++) {
                // The vertical offset uses >> 9 against >> 8 horizontally, which flattens the ring
                // to half height.
                kx = x - (fallSpeeds[i] * 320 >> 8);
                ky = y - (frameIndexes[i] * 320 >> 9);
                // Clamped to the haloImages range, so the negative half of the wave shows image 0.
                z = cosScaled((i << 5) + (animClock >> 3)) * nh >> 16;
                if (z >= nh) {
                    z = nh - 1;
                }
                if (z < 0) {
                    z = 0;
                }
                graphics.drawImage(haloImages[z], kx, ky, 3);
            }
        }
    }

    private void drawCrowd(Graphics graphics) {
        if (gameState.getSlot(0, 0) == -1) {
            return;
        }
        int x = originX;
        int y = originY;
        graphics.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        int stage = gameState.getSlot(0, 0) - 0;
        int[][] boxes = bubbleTiles[stage].getFrameBoxes();
        bubbleTiles[stage].paintFrame(graphics, x, y);
        for (int i = 0; i < boxes.length; i++) {
            int kx = x + boxes[i][1]
                    - bubbleTiles[stage].getOriginX();
            int ky = y + boxes[i][2]
                    - bubbleTiles[stage].getOriginY();
            // Neighbouring boxes are half a turn apart, so they pulse alternately. Negative values
            // hide the image, and the cap of 2 + stage keeps early stages to smaller frames.
            // cycleLength must not be zero.
            int v = cosScaled(animClock * 128 / cycleLength + i * 128) * crowdImages.length >> 16;
            if (v < 0) {
                continue;
            }
            if (v > 2 + stage) {
                v = 2 + stage;
            }
            if (v >= crowdImages.length) {
                v = crowdImages.length - 1;
            }
            graphics.drawImage(crowdImages[v], kx, ky, 3);
            if (stage > 0) {
                for (int i2 = 0; i2 < 3; i2++) {
                    int scale = 192 + (cosScaled((animClock / 11)) * 64 >> 16);
                    // scale runs from about 128 to 256 over 128, which pulls each glow toward the
                    // screen centre by 1x to 2x. The three copies step out by 1/17, 4/17 and 9/17
                    // of that pull.
                    int pullX = (((GameMIDlet.screenWidth >> 1) - kx) * scale) >> 7;
                    int pullY = (((GameMIDlet.screenHeight >> 1) - ky) * scale) >> 7;
                    int z = v;
                    if (v > 3) {
                        z = 3;
                    }
                    // glowImages must have at least four entries, because z is capped at 3.
                    graphics.drawImage(glowImages[z], kx + (pullX * 2 + 1) * (i2 + 1)
                                    * (i2 + 1) / 17,
                            ky + (pullY * 2 + 1) * (i2 + 1) * (i2 + 1)
                                    / 17, 3);
                }
            }
        }
    }

}
