import java.io.DataInputStream;

import javax.microedition.lcdui.Command;

public final class Party extends GameMIDlet implements GameScreen {

    private int selectedIndex2 = -1;
    private int gameState2 = 0;
    private int gameState3;
    private Command gameMenuCmd1;
    private Command gameMenuCmd9;
    private Command gameMenuCmd3;
    private Command gameMenuCmd4;
    private Command gameMenuCmd5;
    private Command gameMenuCmd6;
    private Command gameMenuCmd7;
    private Command gameMenuCmd2;
    private Command gameMenuCmd8;
    private Command gameMenuCmd10;
    private Command gameMenuCmd11;
    private boolean soundOn = true;
    private int viewHeight;
    private int panelY;
    private int cursorX;
    private int sceneZ;
    private int animTick;
    private int originX;
    private int originY;
    private int fadeLevel;
    private int flashTimer;
    private int mode;
    private boolean loaded;
    private int[] beatPattern;
    private int[] bassPattern;
    private boolean paused;
    private boolean levelClear;
    private AnimatedSprite[] bodyParts;
    private AnimatedSprite[] altTrapFrames;
    TycoonSim gameState;
    private int topMargin = 13;
    private boolean effectsOn = true;
    private int difficulty;
    private int flashTimer2;
    private boolean animating;
    private boolean centerHorizontal;
    private boolean centerVertical;
    private int[] chunkSizes = new int[3];
    private int[] chunkOffsets = new int[3];
    private int saveOffset;
    private boolean resumeRequested;
    private boolean musicRestartNeeded;
    private boolean downHeld;
    private boolean locked;
    private int animFrame;
    private int cycleLength;
    private boolean hintShown = false;
    private boolean animate = true;
    private boolean commandsCreated;

    // Clamps the view origin to the 176x240 scene and derives the visible height.
    private void updateScroll(int elapsed) {
        if (animating) {
            animFrame += elapsed;
            // animFrame wraps to 0 once it passes 10000, so it stays bounded.
            if (animFrame > 10000) {
                animFrame = 0;
            }
        }

        int visibleHeight = GameMIDlet.screenHeight - topMargin;
        if (centerVertical) {
            originY = (flashTimer >> 3) - (visibleHeight >> 1);
        }

        if (centerHorizontal) {
            originX = (fadeLevel >> 3) - (GameMIDlet.screenWidth >> 1);
            if (originX < 0) {
                originX = 0;
            }

            if (originX + GameMIDlet.screenWidth >= 176) {
                originX = 176 - GameMIDlet.screenWidth;
            }

            // The value is negated so originX becomes a draw offset. The right-edge check runs
            // last, so on a screen wider than 176 the origin goes negative and the offset
            // positive.
            originX = -originX;
        }

        if (originY + visibleHeight > 240) {
            originY = 240 - visibleHeight;
            // The clamp writes the centre back into flashTimer, which is kept in eighths of a
            // pixel, so the next frame starts from the clamped spot; the + binds before the <<.
            // With screenHeight 208 and topMargin 13, visibleHeight is 195, originY becomes 45 and
            // flashTimer becomes (45 + 97) << 3 = 1136.
            flashTimer = originY + (visibleHeight >> 1) << 3;
        }

        // The top clamp runs after the bottom one, so it wins when the visible height exceeds 240.
        if (originY < 0) {
            originY = 0;
            flashTimer = visibleHeight >> 1 << 3;
        }

        if (!centerVertical) {
            // This is (240 - screenHeight) >> 1, which centres the scene on the full screen
            // height. It is negative on screens taller than 240.
            originY = 240 - GameMIDlet.screenHeight >> 1;
        }

        originY = topMargin - originY;
        viewHeight = GameMIDlet.screenHeight;
        // On screens taller than the scene, the view stops at the scene's bottom edge.
        if (GameMIDlet.screenHeight > 240) {
            viewHeight = originY + 240;
        }

    }

    private boolean isKeyAllowed(int unitId) {
        if (mode == 6) {
            return true;
        } else if (unitId == 43) {
            return RecordStorage.fullScreen && gameState.isUnitEnabled(unitId);
        } else {
            return true;
        }
    }

    // Picks the music track for the current slot and rescales the animations to its tempo.
    private void updateMusicTempo() {
        int trackId = -1;
        if (loaded) {
            trackId = gameState.getSlot(11, 0);
        }

        if (soundOn) {
            if (!loaded) {
                events.post(6, -1);
            } else if (mode == 6) {
                events.clear();
            } else if (trackId != -1) {
                if (trackId == 29) {
                    events.post(7, -1);
                } else if (trackId == 30) {
                    events.post(8, -1);
                }

                if (trackId == 31) {
                    events.post(10, -1);
                } else if (trackId == 32) {
                    events.post(9, -1);
                }

                if (trackId == 33) {
                    events.post(11, -1);
                } else if (trackId == 34) {
                    events.post(12, -1);
                }
            } else {
                events.post(6, -1);
            }
        }

        if (loaded) {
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

            // Milliseconds per beat. Unknown track ids keep 120 bpm, which gives 500.
            cycleLength = 60000 / bpm;
            int i;
            // Without a track, the raw pattern values are used unscaled. Both loops assume
            // beatPattern and bodyParts have at least eight entries.
            if (trackId == -1) {
                for (i = 0; i < 8; ++i) {
                    bodyParts[i].rescale(beatPattern[i]);
                }

                for (i = 0; i < altTrapFrames.length; ++i) {
                    altTrapFrames[i].rescale(bassPattern[i]);
                }
            } else {
                for (i = 0; i < 8; ++i) {
                    // Pattern values are durations at 100 bpm (60000 / 100 = 600), so this scales
                    // them by 100 / bpm. At 200 bpm cycleLength is 300 and a value of 600 becomes
                    // 300. Multiplying before dividing keeps integer precision.
                    int duration = cycleLength * beatPattern[i] / 600;
                    bodyParts[i].rescale(duration);
                }

                for (i = 0; i < altTrapFrames.length; ++i) {
                    int duration = cycleLength * bassPattern[i] / 600;
                    altTrapFrames[i].rescale(duration);
                }
            }
        }

    }

    protected final void applySoundSettings() {
        boolean wasSoundOn = soundOn;
        // A zero in slot 3 means sound is on, and a zero in slot 11 means effects are on.
        if (RecordStorage.getIntSlot(3) == 0) {
            soundOn = true;
        } else {
            soundOn = false;
        }

        events.setSoundOn(soundOn);
        // Music restarts when sound comes back on or when a restart is queued. The queued flag
        // stays set while sound is off.
        if (!wasSoundOn && soundOn || soundOn && musicRestartNeeded) {
            events.post(6, -1);
            musicRestartNeeded = false;
        }

        if (RecordStorage.getIntSlot(11) == 0) {
            effectsOn = true;
        } else {
            effectsOn = false;
        }

    }

    public final void startGame() {
        this.hintShown = false;
        this.gameState2 = 0;
        if (RecordStorage.fullScreen && RecordStorage.getLevel() == 14) {
            // This path queues action 3 for runPendingAction, flags a resume and a music restart,
            // and skips building the commands.
            this.gameState2 = 3;
            this.hud.stage = 4;
            this.resumeRequested = true;
            this.musicRestartNeeded = true;
        } else {
            // Commands are built once and reused on later calls. Type 4 is Command.OK and type 2
            // is Command.BACK.
            if (!this.commandsCreated) {
                this.commandsCreated = true;
                this.gameMenuCmd1 = new Command(ResourceLoader.getString(5), 4, 1);
                this.gameMenuCmd9 = new Command(ResourceLoader.getString(7), 2, 1);
                this.gameMenuCmd3 = new Command(ResourceLoader.getString(4), 4, 1);
                this.gameMenuCmd4 = new Command(ResourceLoader.getString(9), 4, 1);
                this.gameMenuCmd5 = new Command(ResourceLoader.getString(10), 2, 1);
                this.gameMenuCmd6 = new Command(ResourceLoader.getString(41), 2, 1);
                this.gameMenuCmd7 = new Command(ResourceLoader.getString(6), 2, 1);
                this.gameMenuCmd2 = new Command(ResourceLoader.getString(38), 4, 1);
                this.gameMenuCmd8 = new Command(ResourceLoader.getString(39), 4, 1);
                this.gameMenuCmd10 = new Command(ResourceLoader.getString(40), 4, 1);
                this.gameMenuCmd11 = new Command(ResourceLoader.getString(45), 4, 1);
            }

            if (RecordStorage.fullScreen && this.gameState3 == 3 && !this.resumeRequested) {
                if (this.hud.isFinished()) {
                    this.gameState.purchaseUnit(43);
                    this.gameState.setUnitEnabled(35, true);
                }

                this.saveState();
                this.updateMusicTempo();
                this.refreshCommands();
                this.levelClear = true;
                this.paused = false;
                this.mode = 1;
            } else {
                this.animate = false;
                if (RecordStorage.fullScreen && this.gameState3 == 3 && this.resumeRequested) {
                    this.downHeld = true;
                }

                // gameState must exist before the slot loop reads it.
                if (this.gameState == null) {
                    this.loadAssets();
                }

                int savedDifficulty = difficulty;

                // difficulty is borrowed as the slot index while all three slots are read, and it
                // is restored after the loop.
                for (int i = 0; i < 3; ++i) {
                    difficulty = i;

                    try {
                        loadGame();
                    } catch (Exception e) {
                        // No saved game for this slot: fall back to the bundled defaults.
                        try {
                            DataInputStream stream;
                            (stream = ResourceLoader.openResourceStream(597)).skip(saveOffset);
                            gameState.restoreState(difficulty, stream);
                            stream.close();
                        } catch (Exception ignored) {
                        }
                    }

                    // These arrays hold morale and funds for each of the three slots, whatever
                    // their names suggest. If both loadGame and the fallback fail, they get
                    // whatever gameState still holds.
                    chunkOffsets[i] = gameState.getMorale();
                    chunkSizes[i] = gameState.getFunds();
                }

                difficulty = savedDifficulty;

                locked = false;
                flashTimer2 = 800;
                mode = 7;
                this.refreshCommands();
            }
        }
    }

    public final void runPendingAction() {
        // gameState3 keeps the action just run so startGame can branch on it. gameState2 is then
        // cleared, so each action runs only once.
        gameState3 = gameState2;
        switch (gameState2) {
            case 1:
                registerCommands();
                sequencer.play(1);
                break;
            case 2:
                registerCommands();
                sequencer.play(2);
                break;
            case 3:
                if (RecordStorage.fullScreen) {
                    events.reset();
                    registerCommands();
                    int[] values = records.getValues(3, 0);
                    hud.message = ResourceLoader.getFormattedString(91, new String[]{"" + values[0]});
                    RecordStorage.setMaxLevel(6);
                }
                break;
            case 4:
                registerCommands();
                RecordStorage.setMaxLevel(2);
                break;
            default:
                break;
        }

        gameState2 = 0;
    }

}
