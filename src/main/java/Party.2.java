import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen and input state machine. state picks the active screen, and screenMode picks
 * what paintScreen draws.
 */
public final class Party extends GameMIDlet implements GameScreen
{

    private int screenMode = -1;
    private int nextScreenMode = -1;
    private Image splashImage = null;
    /**
     * paintScreen draws only while this is set and clears it after any mode, so every visible
     * change must set it again.
     */
    private boolean dirty = false;
    private int requestedAction = 0;
    private Command backCommand2;
    private Command cmdOk;
    private Command selectCommand;
    private Command exitCommand;
    private boolean soundOn = true;
    private int[] tileData;
    private int introTimer;
    private boolean scrolling;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int lineHeight;
    private int visibleLines;
    private int textWidth;
    private int currentTime;
    private int scrollOffset;
    private int[] currentValues;
    private String[][] menuLines;
    private int menuTop;
    private int menuBottom;
    private int menuScroll;
    private Font hintFont;
    private Font splashFont;
    private int itemCount;
    private int mainMenuIndex;
    private int selected;
    private int messageScroll;
    private int heldKey;
    private int state;
    private boolean gameActive;
    /**
     * pendingEvent[0] is -1 when no event is queued.
     */
    private int[] pendingEvent = new int[2];
    private int subState;
    private int optionsPage;
    private int stateTime = 0;
    private int[] markers;
    private boolean textChanged;
    private boolean returnedToMain;
    private Sprite[] sprites;
    private Sprite mainSprite;
    private Sprite[] backSprites;
    private Sprite[] frontSprites;
    private Sprite playerSprite;
    private Sprite menuSprite;
    private Sprite iconSprite;
    private Sprite[] itemSprites;
    private Sprite[] effectSprites;
    private Sprite shadowSprite;
    private Image bgImage;
    ItemStore mPhone;
    private int[][] commandIndex;
    private boolean hintsEnabled = true;
    private boolean specialHintShown;
    private int curList;
    private int[][] grid;
    private int[][] updateMap;
    private int gameOverTime;
    private int stage;
    private int bonusLimit;
    private int fadeTimer;
    private int introTime;
    private boolean badEvent;
    private boolean infoVisible;
    private boolean creditsUnlocked = false;
    private int hintIndex;
    private String[] titleLines;
    private String[][] hintStrings;
    private int[] stageScore = new int[3];
    private int[] stageMoney = new int[3];
    private int levelDataOffset;
    private boolean hintDismissed;
    private int partyTimer;
    private int eventTimer;
    private int goalIndex;
    private int wantedGoal;
    private int dayCount;
    private boolean promptPending;
    private boolean rewardReady;
    private boolean firstStart;
    private boolean stageComplete;
    private int[][] scanlines;
    private int animTime;
    private boolean stageRunning;
    private int[] cellAngle;
    private boolean gameFinished;
    private int bonusCount;
    private boolean showStatus = true;
    private String creditsText;
    /**
     * Each listCost[stage] row holds an item id in column 0, a string id in column 1 and a number
     * in column 2 that is shown in messages.
     */
    private static final int[][] gField;
    private static final int[][] commandIndex2;
    private static final int[][][] listCost;

    /**
     * Repaints only when dirty. Modes other than 0, 1 and 2 draw nothing but still clear the flag.
     */
    protected final void paintScreen(Graphics graphics)
    {
        if(dirty)
        {
            if(screenMode == 0)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                // setColor ignores the top byte, so this is plain white.
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                if(splashImage != null)
                    graphics.drawImage(splashImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
            } else
            if(screenMode == 1)
            {
                graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xff303030);
                graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
                graphics.setColor(0xffff0000);
                graphics.setFont(splashFont);
                int y = 15;
                for(int line = 0; line < titleLines.length; line++)
                {
                    // Anchor 17 is HCENTER | TOP, so each line is centred horizontally with its
                    // top at y.
                    graphics.drawString(titleLines[line], GameMIDlet.screenWidth / 2, y, 17);
                    y += splashFont.getHeight();
                }

                y += 15;
                graphics.setColor(0xffffffff);
                graphics.setFont(hintFont);
                for(int line = 0; line < hintStrings[hintIndex].length; line++)
                {
                    graphics.drawString(hintStrings[hintIndex][line], GameMIDlet.screenWidth / 2, y, 17);
                    y += hintFont.getHeight();
                }

            } else
            if(screenMode == 2)
            {
                // Tiles the background vertically only, at x 0, from the top until it passes the
                // screen height.
                for(int tileY = 0; tileY < GameMIDlet.screenHeight; tileY += bgImage.getHeight())
                    graphics.drawImage(bgImage, 0, tileY, 20);

                // The whole animation repeats every 8000 time units. The division by 65536 treats
                // cosScaled's result as a 16.16 fraction, so row swings around the middle of
                // scanlines.
                int cycle = animTime % 8000;
                int[][] lines = scanlines;
                int row = lines.length / 2 + cosScaled((cycle - 2000) / 3) * lines.length / 2 / 65536;
                // Stars appear only in the first half of each 4000 window, and not after 14000.
                if(cycle % 4000 <= 2000 && animTime <= 14000)
                {
                    // flying stars
                    int startY1 = (cycle / 1000 * 949193 + 149) % (GameMIDlet.screenHeight * 3 / 2);
                    int startY2 = (cycle / 1000 * 34091 + 9147) % (GameMIDlet.screenHeight * 3 / 2);
                    int progress1 = cycle % 1000;
                    // The second star runs half a period behind the first.
                    int progress2 = (cycle + 500) % 1000;
                    int fade;
                    // Fades from 256 to 0 over the first 1000 of each 4000. For example, 500 gives
                    // 256 - 128 = 128.
                    if((fade = 256 - animTime % 4000 * 256 / 1000) < 0)
                        fade = 0;
                    // Needs at least 16 cellAngle entries, none of them zero, because each one is
                    // a divisor below.
                    for(int cell = 0; cell < 16; cell++)
                    {
                        // The angle steps by 16 per cell, so cell 3 uses 48.
                        int dirX = cosScaled((cell << 8) / 16) >> 2;
                        int dirY = cos((cell << 8) / 16) >> 2;
                        int centerX = (GameMIDlet.screenWidth >> 1) + dirX / cellAngle[cell];
                        int centerY = (GameMIDlet.screenHeight >> 1) + dirY / cellAngle[cell];
                        int radius;
                        // A larger cellAngle gives a smaller disc, capped at 32. For example, 64
                        // gives 64, then 32; 256 gives 16.
                        if((radius = 4096 / cellAngle[cell]) > 32)
                            radius = 32;
                        int depthShade;
                        if((depthShade = cellAngle[cell] >> 3) > 128)
                            depthShade = 128;
                        int shade;
                        // Grey level: 34 plus shade, clamped to 255 per channel.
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

                    drawSprite(graphics, GameMIDlet.screenWidth - progress1 * GameMIDlet.screenWidth / 700, startY1 - progress1 * GameMIDlet.screenWidth / 700, animTime >> 6, grid, updateMap);
                    drawSprite(graphics, GameMIDlet.screenWidth - progress2 * GameMIDlet.screenWidth / 700, startY2 - progress1 * GameMIDlet.screenWidth / 700, animTime >> 6, grid, updateMap);
                } else
                {
                    // picture drawn from horizontal line spans
                    int offsetX = 0;
                    int offsetY = 0;
                    int brightness = 0;
                    // Keeps row a valid index into scanlines whatever cosScaled returns.
                    if(row >= lines.length)
                        row = lines.length - 1;
                    if(row < 0)
                        row = 0;
                    // Each phase brightens from 2000 units into its window: at 2000 it is 256, at
                    // 2500 it is 0, and the value is clamped at 0. Where no range matches, such as
                    // exactly 4000, 8000 or 12000, brightness stays 0.
                    if(animTime < 4000)
                    {
                        brightness = 256 - (animTime - 2000) * 256 / 500;
                        // Slides from -75 at the start of each 2000 window to 0 at 1500, then
                        // holds.
                        offsetX = 0 - (1500 - Math.min(cycle % 2000, 1500)) * 50 / 1000;
                    }
                    if(animTime > 4000 && animTime < 8000)
                    {
                        brightness = 256 - (animTime - 6000) * 256 / 500;
                        offsetX += (1500 - Math.min(cycle % 2000, 1500)) * 50 / 1000;
                    }
                    if(animTime < 12000 && animTime > 8000)
                    {
                        brightness = 256 - (animTime % 4000 - 2000) * 256 / 500;
                        offsetY = 0 + (1500 - Math.min(cycle % 2000, 1500)) * 100 / 1000;
                    }
                    // Past 12000 the first row is used, unmirrored. It fades from 384 at 14000 to
                    // 0 at 15000, then back up from 16000, reaching 384 at 17500.
                    if(animTime > 12000)
                    {
                        brightness = 384 - (animTime - 14000) * 384 / 1000;
                        row = 0;
                    }
                    if(animTime > 16000)
                        brightness = (animTime - 16000) * 384 / 1500;
                    if(brightness < 0)
                        brightness = 0;
                    // Each span is three ints: x, y and length.
                    int spanCount = lines[row].length / 3;
                    int index = 0;
                    // Mirrored during the first half of each 8000 cycle.
                    boolean mirrored = (cycle / 4000 & 1) == 0;
                    if(animTime > 12000)
                        mirrored = false;
                    int phase = animTime / 5;
                    for(int span = 0; span < spanCount; span++)
                    {
                        int spanX;
                        if(!mirrored)
                            spanX = lines[row][index++];
                        else
                            spanX = GameMIDlet.screenWidth - lines[row][index++];
                        int spanY;
                        // Spans at or below the screen bottom are skipped.
                        if((spanY = lines[row][index++]) < GameMIDlet.screenHeight)
                        {
                            int spanLength = lines[row][index++];
                            if(mirrored)
                                spanX -= spanLength;
                            int wave;
                            // Only cosine peaks above 512/640 give a shade. The result is clamped
                            // to 0..140.
                            if((wave = -512 + (cosScaled(phase + (spanY >> 1)) * 640 >> 16)) < 0)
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
                            // Still consumes the length, so the next span's x, y and length are
                            // read in step.
                            index++;
                        }
                    }

                }
            }
            dirty = false;
        }
    }

    /**
     * The key argument is not used. States 2–5, 8 and 12 ignore this until stateTime reaches 500,
     * then return to the main screen.
     */
    private void updateTimers(int key)
    {
        switch(state)
        {
        case 1:
            // A first press shows the info; a press while it is shown goes to the menu.
            if(infoVisible)
            {
                gotoMenu();
                break;
            }
            infoVisible = !infoVisible;
            refreshCommands();
            break;

        case 2:
        case 3:
        case 4:
        case 5:
            if(stateTime >= 500)
            {
                state = 1;
                returnedToMain = true;
                refreshCommands();
            }
            break;

        case 6:
            switch(optionsPage)
            {
            case 0:
                restartGame();
                break;

            case 1:
                optionsPage = 0;
                refreshCommands();
                break;

            default:
                break;
            }
            break;

        case 7:
            requestedAction = 2;
            break;

        case 8:
            if(stateTime >= 500)
            {
                // Unlike the same case in updateGame, this drops a pending prompt instead of
                // restarting.
                if(RecordStorage.soundEnabled && promptPending)
                    promptPending = false;
                stageComplete = false;
                state = 1;
                returnedToMain = true;
                refreshCommands();
            }
            break;

        case 10:
            switch(subState)
            {
            case 0:
            case 1:
                state = 1;
                returnedToMain = true;
                refreshCommands();
                break;

            default:
                break;
            }
            break;

        case 12:
            if(stateTime >= 500)
            {
                state = 1;
                returnedToMain = true;
                refreshCommands();
            }
            break;

        default:
            break;
        }
        heldKey = 0;
    }

    /**
     * Confirms the current selection. Only state 1, or state 8 with hintDismissed, reaches the
     * main screen handling below.
     */
    private void updateGame(int key)
    {
        // leaving this block skips the main screen handling below
        handled:
        {
            switch(state)
            {
            case 1:
                break;

            case 2:
            case 3:
            case 4:
            case 5:
                if(stateTime >= 500)
                {
                    // Items 1000 and 1001 are bonus purchases. They are limited to fewer than 2
                    // and fewer than bonusLimit, and they are never checked for ownership or
                    // availability.
                    int item = commandIndex[selected][0];
                    // In full screen mode, item 43 is not bought here. Sound stops, the game is
                    // saved, and requestedAction 3 is raised.
                    if(RecordStorage.fullScreen && item == 43)
                    {
                        sound.stop();
                        buildBackground();
                        stateTime = 0;
                        hud.level = RecordStorage.getLevel();
                        rewardReady = false;
                        saveScore(true);
                        requestedAction = 3;
                    } else
                    {
                        boolean canBuy = false;
                        if(item != 1000 && item != 1001)
                        {
                            if(!mPhone.isOwned(item) && mPhone.canAfford(item) && mPhone.isAvailable(item))
                                canBuy = true;
                        } else
                        if(bonusCount < 2 && mPhone.canAfford(item) && bonusCount < bonusLimit)
                        {
                            canBuy = true;
                        }
                        if(canBuy)
                        {
                            if(item == 3 || item == 4 || item == 5)
                                currentTime = 0;
                            // Each step raises curList to the next odd value and makes the next
                            // item available. The <= checks keep a repeat purchase from lowering
                            // curList: 0 unlocks 16, 16 unlocks 12, and 12 unlocks 29.
                            if(item == 0 && curList <= 2)
                            {
                                curList = 3;
                                saveMissions();
                                mPhone.setAvailable(16, true);
                                saveState();
                            } else
                            if(item == 16 && curList <= 4)
                            {
                                curList = 5;
                                saveMissions();
                                mPhone.setAvailable(12, true);
                                saveState();
                            } else
                            if(item == 12 && curList <= 6)
                            {
                                curList = 7;
                                saveMissions();
                                mPhone.setAvailable(29, true);
                                saveState();
                            } else
                            if(item >= 29 && item <= 34 && curList <= 8)
                            {
                                curList = 9;
                                saveMissions();
                            }
                            // Clears the wanted goal once its item is bought.
                            if(wantedGoal >= 0 && item == listCost[stage][wantedGoal][0])
                                wantedGoal = -1;
                            // Dropping menuLines makes the menu text get rebuilt.
                            menuLines = null;
                            mPhone.buy(item);
                            if(item != 1000 && item != 1001)
                            {
                                state = 1;
                                returnedToMain = true;
                            } else
                            {
                                // A bonus purchase shows message 124 and marks the stage complete,
                                // so confirming in state 8 ends the stage.
                                bonusCount++;
                                saveMissions();
                                stageComplete = true;
                                showMessage(ResourceLoader.getString(124));
                                state = 8;
                                stateTime = 0;
                                textChanged = true;
                            }
                            infoVisible = true;
                            if(item >= 29 && item <= 34)
                            {
                                // Items 29 to 34 start a 5000-unit party timer and change the
                                // music tempo.
                                partyTimer = 5000;
                                updateMusicTempo();
                            }
                            refreshCommands();
                            saveState();
                            saveScore(true);
                        }
                    }
                }
                break handled;

            case 6:
                if(optionsPage == 0)
                {
                    switch(commandIndex2[selected][0])
                    {
                    case 0:
                        startGame2();
                        break;

                    case 1:
                        optionsPage = 1;
                        showMessage(ResourceLoader.getString(132));
                        refreshCommands();
                        textChanged = true;
                        break;

                    case 3:
                    {
                        String s;
                        // Slot 3 stores 1 when sound is off and 0 when it is on. Slot 11 does the
                        // same for hints.
                        if(soundOn)
                        {
                            soundOn = false;
                            RecordStorage.setIntSlot(3, 1);
                            s = ResourceLoader.getString(14);
                        } else
                        {
                            soundOn = true;
                            RecordStorage.setIntSlot(3, 0);
                            s = ResourceLoader.getString(13);
                        }
                        sound.setEnabled(soundOn);
                        // Rebuilds only this entry as "label [on/off]", wrapped to textWidth.
                        menuLines[selected] = MenuScreen.wrapText((new StringBuffer()).append(ResourceLoader.getString(commandIndex2[selected][1])).append(" [").append(s).append("]").toString(), textWidth, hintFont);
                        updateMusicTempo();
                        break;
                    }

                    case 4:
                    {
                        String s;
                        if(hintsEnabled)
                        {
                            hintsEnabled = false;
                            RecordStorage.setIntSlot(11, 1);
                            s = ResourceLoader.getString(14);
                        } else
                        {
                            hintsEnabled = true;
                            RecordStorage.setIntSlot(11, 0);
                            s = ResourceLoader.getString(13);
                        }
                        menuLines[selected] = MenuScreen.wrapText((new StringBuffer()).append(ResourceLoader.getString(commandIndex2[selected][1])).append(" [").append(s).append("]").toString(), textWidth, hintFont);
                        saveMissions();
                        break;
                    }

                    default:
                        break;
                    }
                    break handled;
                }
                if(optionsPage == 1)
                {
                    optionsPage = 0;
                    refreshCommands();
                    loadGame();
                }
                break handled;

            case 7:
                // Ignores presses until gameOverTime passes 500. The game finishes only once stage
                // <= bonusCount and the fade has run out.
                if(gameOverTime > 500)
                {
                    if(curList == 0)
                    {
                        if(introTime > 500)
                        {
                            curList = 1;
                            refreshCommands();
                        }
                    } else
                    if(stage <= bonusCount && fadeTimer <= 0)
                    {
                        canvas.removeCommand(cmdOk);
                        canvas.removeCommand(backCommand2);
                        sound.release();
                        gameFinished = true;
                    }
                }
                break handled;

            case 8:
                if(stateTime >= 500)
                {
                    // A pending prompt takes precedence over stage completion when sound is
                    // enabled.
                    if(RecordStorage.soundEnabled && promptPending)
                    {
                        promptPending = false;
                        restartGame();
                        requestedAction = 4;
                    } else
                    if(stageComplete)
                    {
                        stageRunning = false;
                        fadeTimer = 800;
                        // Records this stage's money and score before stage is incremented at the
                        // end. Both arrays have 3 entries, so stage must be 0..2 here.
                        stageMoney[stage] = mPhone.getMoney();
                        stageScore[stage] = mPhone.getScore();
                        gameActive = false;
                        loadMessages();
                        saveState();
                        saveScore(false);
                        updateMusicTempo();
                        showStatus = false;
                        state = 7;
                        refreshCommands();
                        buildBackground();
                        stageComplete = false;
                        stage++;
                    } else
                    {
                        // With hintDismissed set, falls through to the main screen handling, which
                        // opens the chosen menu at once.
                        state = 1;
                        // with the hint dismissed, go on to the main screen handling below
                        if(hintDismissed)
                            break;
                        returnedToMain = true;
                        refreshCommands();
                    }
                }
                break handled;

            case 10:
                // Credits run as subState 0 (wait 500), then 1 (show text), then 2 (wait 500, then
                // return to main).
                switch(subState)
                {
                case 0:
                    if(stateTime >= 500)
                    {
                        stateTime = 0;
                        subState = 1;
                        refreshCommands();
                    }
                    break;

                case 1:
                    subState = 2;
                    showMessage(creditsText);
                    refreshCommands();
                    break;

                case 2:
                    if(stateTime >= 500)
                    {
                        state = 1;
                        returnedToMain = true;
                        refreshCommands();
                    }
                    break;

                default:
                    break;
                }
                break handled;

            case 11:
                // Releases the sprite and menu references before loading again.
                refreshCommands();
                tileData = null;
                menuSprite = null;
                iconSprite = null;
                playerSprite = null;
                sprites = null;
                itemSprites = null;
                backSprites = null;
                mainSprite = null;
                shadowSprite = null;
                menuLines = null;
                frontSprites = null;
                effectSprites = null;
                if(mPhone == null)
                    loadAssets();
                else
                    returnedToMain = true;
                try
                {
                    // If there is no saved state, the stage defaults are read from resource 597 at
                    // levelDataOffset. A read error is ignored.
                    loadState();
                }
                catch(Exception loadError)
                {
                    // no saved state: read the stage defaults from the resources
                    try
                    {
                        DataInputStream stream;
                        (stream = ResourceLoader.openResourceStream(597)).skip(levelDataOffset);
                        mPhone.load(stage, stream);
                        stream.close();
                        dayCount = 0;
                    }
                    catch(IOException readError)
                    {
                    }
                }
                // On failure state stays 11, so the next call repeats the whole load.
                if(!loadObjects())
                {
                    loadMessages();
                    heldKey = 0;
                    return;
                }
                state = 1;
                pendingEvent[0] = -1;
                completeMissions();
                goalIndex = -1;
                wantedGoal = -1;
                refreshCommands();
                resetView();
                gameActive = true;
                for(int index = 0; index < markers.length; index++)
                    markers[index] = -1;

                // On the first full screen start, item 43 is given only if hud is unlocked. Item
                // 35 becomes available in every mode.
                if(RecordStorage.fullScreen && firstStart)
                {
                    firstStart = false;
                    if(hud.isUnlocked())
                        mPhone.buy(43);
                    mPhone.setAvailable(35, true);
                    saveState();
                }
                if(!RecordStorage.fullScreen)
                    mPhone.setAvailable(35, true);
                scrolling = false;
                for(int index = 0; index < currentValues.length; index++)
                    currentValues[index] = 0;

                updateMusicTempo();
                introTimer = 1000;
                showStatus = true;
                break handled;

            case 12:
            {
                // Shows column 2 of the selected listCost row as a number, together with its name
                // string.
                String s = ResourceLoader.getFormattedString(120, new String[] {
                    (new StringBuffer()).append("").append(listCost[stage][selected][2]).toString(), ResourceLoader.getString(listCost[stage][selected][1])
                });
                state = 13;
                showMessage(s);
                refreshCommands();
                textChanged = true;
                break handled;
            }

            // States 12 and 13 alternate on each press.
            case 13:
                state = 12;
                refreshCommands();
                textChanged = true;
                break handled;

            default:
                break handled;
            }
            // Input is ignored while a timed event runs. heldKey is left as is here.
            if(eventTimer > 0)
                return;
            if(pendingEvent[0] != -1)
            {
                // Events 9 and 8 both run for 5000. Only event 9 is the good one, and only it
                // changes the tempo.
                if(pendingEvent[0] == 9)
                {
                    eventTimer = 5000;
                    badEvent = false;
                    infoVisible = true;
                    refreshCommands();
                    updateMusicTempo();
                } else
                if(pendingEvent[0] == 8)
                {
                    eventTimer = 5000;
                    badEvent = true;
                    infoVisible = true;
                    refreshCommands();
                } else
                {
                    handlePendingAction();
                }
                pendingEvent[0] = -1;
            } else
            if(goalIndex >= 0)
            {
                String s;
                // The non-final messages read entry goalIndex + 1, so they rely on it existing in
                // listCost[stage]. The last goal uses message 123 in stages 0 and 1, and message
                // 125 in stage 2.
                if(stage == 0 && goalIndex == 0)
                    s = ResourceLoader.getFormattedString(121, new String[] {
                        ResourceLoader.getString(listCost[stage][goalIndex][1]), (new StringBuffer()).append("").append(listCost[stage][goalIndex + 1][2]).toString(), ResourceLoader.getString(listCost[stage][goalIndex + 1][1])
                    });
                else
                if(stage < 2 && goalIndex == listCost[stage].length - 1)
                    s = ResourceLoader.getFormattedString(123, new String[] {
                        ResourceLoader.getString(listCost[stage][goalIndex][1])
                    });
                else
                if(stage == 2 && goalIndex == listCost[stage].length - 1)
                    s = ResourceLoader.getString(125);
                else
                    s = ResourceLoader.getFormattedString(122, new String[] {
                        ResourceLoader.getString(listCost[stage][goalIndex][1]), (new StringBuffer()).append("").append(listCost[stage][goalIndex + 1][2]).toString(), ResourceLoader.getString(listCost[stage][goalIndex + 1][1])
                    });
                showMessage(s);
                state = 8;
                textChanged = true;
                refreshCommands();
                goalIndex = -1;
            } else
            if(!infoVisible)
            {
                // Every entry except 0 needs curList >= 10, apart from entry 4, which needs 8. The
                // hint comes first while hintsEnabled, and opening clears hintDismissed, so the
                // hint shows again next time.
                switch(gField[mainMenuIndex][0])
                {
                case 0:
                    if(!hintDismissed && hintsEnabled)
                    {
                        showScreenMessage(2);
                        stateTime = 0;
                        break;
                    }
                    hintDismissed = false;
                    showMenu(2);
                    break;

                case 1:
                    if(curList >= 10)
                    {
                        if(!hintDismissed && hintsEnabled)
                        {
                            showScreenMessage(10);
                            stateTime = 0;
                            break;
                        }
                        hintDismissed = false;
                        showMenu(5);
                    }
                    break;

                case 2:
                    if(curList >= 10)
                    {
                        if(!hintDismissed && hintsEnabled)
                        {
                            showScreenMessage(9);
                            stateTime = 0;
                            break;
                        }
                        hintDismissed = false;
                        showMenu(3);
                    }
                    break;

                case 3:
                    if(curList >= 10)
                    {
                        if(mPhone.isAvailable(38))
                        {
                            // This hint is shown only once, because specialHintShown is never
                            // cleared here.
                            if(!specialHintShown && hintsEnabled)
                            {
                                specialHintShown = true;
                                showScreenMessage(11);
                                stateTime = 0;
                                break;
                            }
                            updateScroll();
                            break;
                        }
                        showScreenMessage(17);
                        stateTime = 0;
                    }
                    break;

                case 4:
                    if(curList >= 8)
                    {
                        if(!hintDismissed && hintsEnabled)
                        {
                            showScreenMessage(12);
                            stateTime = 0;
                            break;
                        }
                        hintDismissed = false;
                        showMenu(4);
                    }
                    break;

                case 5:
                    if(curList >= 10)
                    {
                        // Credits open only after 40 days, or once creditsUnlocked is set.
                        if(dayCount < 40 && !creditsUnlocked)
                        {
                            showScreenMessage(8);
                            break;
                        }
                        state = 10;
                        subState = 0;
                        showMessage(ResourceLoader.getString(111));
                        resetGame();
                        textChanged = true;
                        stateTime = 0;
                        refreshCommands();
                    }
                    break;

                case 6:
                    if(curList >= 10)
                    {
                        if(!hintDismissed && hintsEnabled)
                        {
                            showScreenMessage(4);
                            break;
                        }
                        hintDismissed = false;
                        showMenu(12);
                    }
                    break;

                default:
                    break;
                }
            } else
            {
                // While the info is shown, any press just hides it.
                infoVisible = !infoVisible;
                refreshCommands();
            }
        }
        heldKey = 0;
    }
}
