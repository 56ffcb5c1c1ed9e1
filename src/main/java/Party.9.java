import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Party extends GameMIDlet implements GameScreen {

    private int baseOffset;             // 지면 기준 Y 위치
    private int viewHeight;

    private static final char[] cheatCode;
    private static final int[] flipTable;
    private static int[] cosTable;

    // --- 애니메이션/스프라이트 ---
    private Image[] coinImages;
    private Image floorTile, capTile; // 상단 타일
    private Image[] iconImages, arrowImages, enemyImages; // 각종 아이콘

    private Image[] idleFrames, attackFrames;

    private AnimatedSprite digitSprites, boxTile, chainTiles[];

    private Image backBuffer;

    // --- 게임 상태/타이머 ---
    private int elapsedTicks;   // 전체 경과
    private int animTick;
    private int animTick2 = 0;     // 추가 타이머
    private int alertTimer;
    private int flashTimer2;                // 난이도 변경 후 대기 시간

    private int frameCounter;
    private int elapsedSinceEvent = 0;
    private int animTick3;
    private int inputDelay;

    // --- 메뉴 관리 ---
    private Command backCommand, backCommand2, backCommand3;
    private Command cmdOk, cmdYes, cmdNo, cancelCommand, cmdResume, helpCommand, cmdBack, exitCommand, cmdQuit;
    private String[][] menuLabels;   // 메뉴 항목 문자열
    TycoonSim gameState;

    // --- 입력 처리 ---
    private int noInputTicks;     // 입력이 있으면 0으로 초기화
    private int hoverIndex;
    private int originX, originY, topMargin = 13; // 상단 HUD 오프셋

    // --- 플래그/상태 ---
    private boolean gameOver, levelClear, centerHorizontal, dialogOpen;

    // --- UI 상태 ---
    private int screenMode; // 현재 화면 상태
    private int innerMode;
    private int menuIndex, selectedIndex, hoverTimer, itemScrollPos; // 메뉴 상태
    private int progress, delayTimer;

    private int scrollOffset;             // 화면 10의 하위 상태
    private int difficulty;

    private int cameraRow;

    private int cheatIndex;
    private boolean animating, cheatUnlocked = false;

    private int sceneZ;

    private int damageRate, bonusRate;               // 방향 입력 값

    private int activeCount;

    private int selectedIndex2 = -1;

    private Font titleFont;              // 타이틀 폰트

    private int[][] actionTable;
    private boolean busy = false;
    private boolean hasBonus, exitRequested = false;

    // ============================
    // HUD / UI 그리기 및 레이아웃
    // ============================
    private void drawHud(Graphics g) {
        g.setFont(titleFont);
        int tileCount = 1 + GameMIDlet.screenWidth / this.iconImages[2].getWidth();

        for (int i = 0; i < tileCount; i++) {
            g.drawImage(this.iconImages[2], i * this.iconImages[2].getWidth(), 0, 20);
        }

        // The reserved width assumes each digit is as wide as digitSprites.getWidth(). The drawn
        // digits advance by their own frame widths instead.
        int fundsWidth = this.digitSprites.getWidth() * 5;
        int centerY = this.topMargin / 2;
        g.drawImage(this.iconImages[0], 1, this.topMargin / 2 - this.iconImages[0].getHeight() / 2, 20);
        // Funds are clamped to 0..99999 so that at most five digits are drawn, matching the five
        // digit widths reserved in fundsWidth.
        int funds = Math.max(0, Math.min(this.gameState.getFunds(), 99999));
        this.drawNumber(g, 1 + this.iconImages[0].getWidth(), this.topMargin / 2, funds);
        int x = 1 + (this.iconImages[0].getWidth() + fundsWidth);
        // Clamping the rate to 60 before scaling gives box frames 0..3. For example, a rate of 30
        // gives 30*4/60 = 2, and a rate of 60 gives 4, which is capped to 3.
        int level = Math.min(3, Math.min(this.gameState.getIncomeRate(), 60) * 4 / 60);
        this.boxTile.setFrame(level);
        x += this.boxTile.getOriginX();
        this.boxTile.paintFrame(g, x, centerY);
        x += this.boxTile.getWidth() - this.boxTile.getOriginX();
        // incomeAverage is compared only after its low 8 bits are dropped. The up arrow is
        // anchored bottom-left (36), so it sits above the centre line. The down arrow is anchored
        // top-left (20), so it sits below it.
        if (this.gameState.incomeAverage >> 8 < this.gameState.getIncomeRate()) {
            g.drawImage(this.arrowImages[0], x, centerY, 36);
        } else if (this.gameState.incomeAverage >> 8 > this.gameState.getIncomeRate()) {
            g.drawImage(this.arrowImages[1], x, centerY, 20);
        }

        this.chainTiles[0].paintFrame(g, GameMIDlet.screenWidth - this.chainTiles[0].getWidth() + (this.chainTiles[1].getOriginX() >> 1), centerY);
        // The clip width grows with morale over 10000, so a morale of 5000 shows half of the
        // filled bar. The clip must be reset afterwards, or the number and later drawing stay cut
        // off.
        g.setClip(GameMIDlet.screenWidth - this.chainTiles[1].getWidth() - (this.chainTiles[1].getOriginX() >> 1), 0, this.gameState.getMorale() * this.chainTiles[1].getWidth() / 10000, this.topMargin);
        this.chainTiles[1].paintFrame(g, GameMIDlet.screenWidth - this.chainTiles[1].getWidth() + (this.chainTiles[1].getOriginX() >> 1), centerY);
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

        // This finds the digit count and sets divisor to the place value of the leading digit. For
        // example, 407 gives 3 digits and a divisor of 100, so the digits come out as 4, 0, 7.
        for (int i = 0; i < 31; ++i) {
            ++digits;
            if (rest < 10) {
                break;
            }

            divisor *= 10;
            rest /= 10;
        }

        // The digit row is centred vertically on y.
        int top = y - (this.digitSprites.getHeight() >> 1);

        for (int i = 0; i < digits; ++i) {
            int digit = value / divisor;
            value -= value / divisor * divisor;
            divisor /= 10;
            this.digitSprites.setFrame(digit);
            int[][] boxes = this.digitSprites.getFrameBoxes();
            this.digitSprites.paintFrame(g, x, top);
            // Each digit advances by the width of its own frame's first box, so narrow digits pack
            // closer together.
            x += boxes[0][3];
        }

    }

    // 숫자를 스프라이트로 그렸을 때의 폭을 계산
    private int measureNumber(int value) {
        int width = 0;
        char[] chars = new StringBuffer().append("").append(value).toString().toCharArray();

        for (int i = 0; i < chars.length; ++i) {
            // Subtracting 48 turns a digit character into its frame index. The widths come from
            // the same frame boxes drawNumber uses, so the measured width matches the drawn one.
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
            // On screens taller than 240 the whole area is blackened first. Drawing is then
            // limited to viewHeight.
            g.setColor(0x000000); // 검은색으로 채움
            g.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

            g.setClip(0, 0, GameMIDlet.screenWidth, viewHeight);
        }
        int drawX = 0;
        if (this.centerHorizontal) {
            drawX = this.originX;
        }

        // Outside mode 1, and unless the game is over or the level is cleared, the back buffer is
        // drawn at 0,0 over the full screen. It ignores the origin offsets.
        if (this.screenMode != 1 && this.gameOver == false && this.levelClear == false) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            g.drawImage(this.backBuffer, 0, 0, 20);
            return;
        }

        if (this.gameOver || this.levelClear) {
            g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }

        // In mode 1 and in the end states, the buffer follows originY minus the HUD height, and
        // follows originX only when centring is on.
        g.drawImage(this.backBuffer, drawX, this.originY - this.topMargin + 0, 20);
    }

    private void drawWorld(Graphics g) {
        int top = this.topMargin;
        // The drawn area is at least 240 high and at least 176 wide, even on smaller screens.
        int height = 240;
        if (GameMIDlet.screenHeight > 240) {
            height = GameMIDlet.screenHeight;
        }
        int width = Math.max(GameMIDlet.screenWidth, 176);
        int bottom = height + this.topMargin;

        g.setClip(0, 0, width, bottom); // 화면 클리핑
        g.setColor(0);
        g.fillRect(0, 0, width, bottom);

        // This gives two grid rows per 7 pixels of height. For example, a bottom of 253 gives 2*36
        // = 72 rows.
        int rows = 2 * (bottom / 7);

        // cosTable[0] is forced to 0 before baseOffset is derived from it.
        cosTable[0] = 0;
        this.baseOffset = this.frameCounter - 1 + (cosTable[1] - cosTable[0] >> 1);

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 33; col++) {
                // 지면 그리드 계산
                int startX = cosTable[1] - 8 + (col * 16 >> 1) - (row * 16 >> 1);
                int startY = this.frameCounter + col * 4 + row * 4;

                // 화면 밖은 건너뜀
                if (startX < width && startY < bottom) {
                    int min = Math.min(Math.abs(col - 15), Math.abs(row - 10));
                    // The shade index falls with distance from cell (15,10). The distance is the
                    // larger offset plus 13/32 of the smaller one. At the centre it is 11, capped
                    // to 8.
                    int idx = 11 - (Math.max(Math.abs(col - 15), Math.abs(row - 10)) + ((min << 3) + (min << 2) + min >> 5));
                    if (idx > 8) idx = 8;
                    if (this.difficulty == 0) idx -= 2;
                    if (idx < 0) idx = 0;
                    // On difficulty 0 the index is lowered by 2, doubled, and given a checkerboard
                    // bit, so it reaches 13 at the centre. coinImages then needs at least 14
                    // images.
                    if (this.difficulty == 0) idx = (idx << 1) + (col + row & 1);

                    Image tile = this.coinImages[idx];
                    // 3, 4번 열은 마지막 타일 사용
                    if (col == 3 || col == 4) tile = this.coinImages[this.coinImages.length - 1];

                    // Row 0 is drawn only for columns 0..4.
                    if (col <= 4 || row != 0)
                        g.drawImage(tile, startX, startY + top, 20);
                }
            }
        }

        int y = this.baseOffset;

        // 화면이 넓으면 왼쪽 바깥 부분도 채운다
        if (GameMIDlet.screenWidth > 176) {
            int wallY = y;
            // This fills leftwards from cosTable[0] until a full image width is off-screen. Each
            // step moves the column 4 px lower.
            for (int wallX = cosTable[0]; wallX > -this.enemyImages[0].getWidth(); wallX -= this.enemyImages[0].getWidth()) {
                for (int layer = 0; layer < 8; layer++) {
                    // Layers 0..3 use frame 0, and layers 4..7 use frames 1..4.
                    int frame = Math.max(0, Math.min(4, layer - 3));
                    Image v = this.enemyImages[frame];
                    if (flipTable[0] == 1) v = this.attackFrames[frame];
                    // A flip value of 1 switches to attackFrames and drops the column by 4 px.
                    // Layers overlap by 3 px.
                    g.drawImage(v, wallX, wallY + top - layer * (v.getHeight() - 3) + flipTable[0] * 4, 36);
                }
                wallY += 4;
            }
        }

        // 구간별 벽 타일 배치
        for (int a = 0; a < flipTable.length; a++) {
            // When a segment keeps the previous flip value, y jumps by twice that segment's width
            // before its columns are drawn.
            if (a > 0 && flipTable[a] == flipTable[a - 1])
                y += (cosTable[a + 1] - cosTable[a]) * 2;
            for (int colX = cosTable[a]; colX < cosTable[a + 1]; colX += this.enemyImages[0].getWidth()) {
                if (colX < cosTable[cosTable.length - 1]) {
                    int layers = 8;
                    // Segments 2 and 3 are 12 layers high. Their top 4 rows still use frames 1..4
                    // because of the row - (layers - 5) offset.
                    if (a == 2 || a == 3) layers = 12;
                    for (int row = 0; row < layers; row++) {
                        int frame = Math.max(Math.min(4, row - (layers - 5)), 0);
                        Image v = this.enemyImages[frame];
                        if (flipTable[a] == 1) v = this.attackFrames[frame];
                        if (a != 2 && a != 3) {
                            g.drawImage(v, colX, y + top - row * (this.enemyImages[0].getHeight() - 3) + flipTable[a] * 4, 36);
                        } else {
                            int idle;
                            // On difficulty 0 only the bottom row takes the odd idle frame.
                            // Otherwise odd and even frames alternate by row.
                            if (this.difficulty == 0) {
                                if (row == 0) idle = flipTable[a] * 2 + 1;
                                else idle = flipTable[a] * 2;
                            } else idle = flipTable[a] * 2 + (row & 1);
                            // The plain wall under the idle overlay is drawn only on difficulty 1.
                            if (this.difficulty == 1)
                                g.drawImage(v, colX, y + top - row * (this.enemyImages[0].getHeight() - 3) + flipTable[a] * 4, 36);
                            int shift = 0;
                            if (idle == 3 && this.difficulty == 1) shift = 1;
                            g.drawImage(this.idleFrames[idle], colX + shift, y + top - row * (this.enemyImages[0].getHeight() - 3) + flipTable[a] * 4, 36);
                        }
                    }
                    // Each column steps y up 4 px for flip 0 and down 4 px for flip 1, which gives
                    // each segment its slope.
                    if (flipTable[a] == 0) y -= 4;
                    else y += 4;
                }
            }
        }
    }

    private void buildBackground() {
        // 오프스크린에 저장
        Graphics gw = this.backBuffer.getGraphics();

        // The top strip repeats capTile across the width. The rest below it is filled only when
        // the cap is shorter than the screen.
        gw.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);

        // 상단 반복 타일표시
        int tw = this.capTile.getWidth();
        int th = this.capTile.getHeight();

        for (int x = 0; x < GameMIDlet.screenWidth; x += tw) {
            gw.drawImage(this.capTile, x, 0, 20);
        }

        // 바닥 반복 타일표시
        if (th < GameMIDlet.screenHeight) {
            gw.setColor(6978635);
            gw.fillRect(0, th, GameMIDlet.screenWidth, GameMIDlet.screenHeight - th);
            int tw2 = this.floorTile.getWidth();
            int th2 = this.floorTile.getHeight();
            for (int y = th; y < GameMIDlet.screenHeight; y += th2) {
                for (int x = 0; x < GameMIDlet.screenWidth; x += tw2) {
                    gw.drawImage(this.floorTile, x, y, 20);

                }
            }
            return;
        }
    }

    public final void handlePress(int x, int y) {
        this.noInputTicks = 0;

        // While selectedIndex2 is set, a press only sets busy and is not otherwise handled.
        if (selectedIndex2 == -1) {
            int var5 = this.mapCodeIndex(x, y);

            label193:
            switch (this.screenMode) {
                case 1:
                    // While alertTimer runs, presses in mode 1 are ignored.
                    if (this.alertTimer > 0) {
                        return;
                    }

                    if (this.animating) {
                        // Codes 2/3 and 0/1 set the two rates to -1 or +1. They stay set until
                        // handleRelease clears that same axis.
                        if (var5 == 2) {
                            this.damageRate = -1;
                        } else if (var5 == 3) {
                            this.damageRate = 1;
                        }

                        if (var5 == 0) {
                            this.bonusRate = -1;
                        } else if (var5 == 1) {
                            this.bonusRate = 1;
                        }

                        // 입력이 비밀 코드와 차례로 일치하는지 확인
                        if (this.cheatUnlocked == false) {
                            // The raw x value is matched against the next cheat entry. Any
                            // mismatch restarts the sequence from the first entry.
                            if (x == cheatCode[this.cheatIndex++]) {
                                if (this.cheatIndex == cheatCode.length) {
                                    this.cheatUnlocked = true;
                                    this.cheatIndex = 0;
                                    this.gameOver = true;
                                    this.showMessage(ResourceLoader.getString(126));
                                    // On completion the game switches to mode 8 and rebuilds the
                                    // commands for that screen.
                                    this.screenMode = 8;
                                    this.refreshCommands();
                                }
                            } else {
                                this.cheatIndex = 0;
                            }
                        } else {
                            // Once unlocked, every press in this state is passed to applyEffect.
                            this.gameState.applyEffect(x, this.difficulty);
                        }
                    } else if (this.elapsedTicks >= 400) {
                        if (var5 == 2) {
                            this.elapsedSinceEvent = 0;
                            this.cameraRow = this.menuIndex;
                            this.elapsedTicks = 0;
                            --this.menuIndex;
                        } else if (var5 == 3) {
                            this.elapsedSinceEvent = 0;
                            this.cameraRow = this.menuIndex;
                            this.elapsedTicks = 0;
                            ++this.menuIndex;
                        }

                        // menuIndex wraps around at both ends of menuLabels.
                        if (this.menuIndex < 0) {
                            this.menuIndex = this.menuLabels.length - 1;
                        }

                        if (this.menuIndex >= this.menuLabels.length) {
                            this.menuIndex = 0;
                        }
                    }

                    // Code 4 is handled whether or not animating is set.
                    if (var5 == 4) {
                        this.elapsedSinceEvent = 0;
                        this.hoverIndex = 1;
                        this.itemScrollPos = 0;
                        this.selectedIndex = 0;
                        return;
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    // Input is ignored until animTick2 reaches 500.
                    if (this.animTick2 < 500) {
                        return;
                    }

                    if (var5 == 0) {
                        this.itemScrollPos = 0;

                        // The loop skips entries whose action is not allowed. At least one of the
                        // first delayTimer entries must be allowed for it to end.
                        do {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = this.delayTimer - 1;
                            }
                        } while (!this.isKeyAllowed(this.actionTable[this.selectedIndex][0]));
                    } else if (var5 == 1) {
                        this.itemScrollPos = 0;

                        do {
                            ++this.selectedIndex;
                            if (this.selectedIndex >= this.delayTimer) {
                                this.selectedIndex = 0;
                            }
                        } while (!this.isKeyAllowed(this.actionTable[this.selectedIndex][0]));
                    }

                    if (var5 == 4) {
                        this.hoverIndex = 1;
                        return;
                    }
                    break;
                case 6:
                case 12:
                    if (this.innerMode == 0 || this.screenMode == 12) {
                        if (var5 == 0) {
                            --this.selectedIndex;
                            if (this.selectedIndex < 0) {
                                this.selectedIndex = this.delayTimer - 1;
                            }
                        } else if (var5 == 1) {
                            ++this.selectedIndex;
                            if (this.selectedIndex > this.delayTimer - 1) {
                                this.selectedIndex = 0;
                            }
                        } else if (var5 == 4 || this.screenMode == 6 && (this.selectedIndex == 2 || this.selectedIndex == 3) && (var5 == 2 || var5 == 3)) {
                            this.hoverIndex = 1;
                            return;
                        }
                    } else if (this.innerMode == 1) {
                        if (var5 == 0) {
                            this.menuScreen.moveSelection(-1);
                            return;
                        }

                        if (var5 == 1 || var5 == 4) {
                            this.menuScreen.moveSelection(1);
                            return;
                        }
                    }
                    break;
                case 7:
                    if (this.progress == 0 && this.inputDelay > 500) {
                        if (var5 == 0) {
                            this.menuScreen.moveSelection(-1);
                            return;
                        }

                        if (var5 != 1) {
                            if (var5 == 4) {
                                // Code 4 confirms only on the last page. On earlier pages it turns
                                // the page.
                                if (this.menuScreen.isLastPage()) {
                                    this.hoverIndex = 1;
                                    return;
                                }

                                this.menuScreen.moveSelection(1);
                                return;
                            }
                            break;
                        }

                        this.menuScreen.moveSelection(1);
                        return;
                    }

                    if (this.flashTimer2 > 0) {
                        return;
                    }

                    if (var5 == 2) {
                        // Difficulty stays within 0..2. Each change starts an 800-tick wait, and
                        // flashTimer2 blocks further input until it runs out.
                        if (this.difficulty > 0) {
                            this.flashTimer2 = 800;
                            --this.difficulty;
                            return;
                        }
                        break;
                    }

                    if (var5 == 3) {
                        if (this.difficulty < 2) {
                            this.flashTimer2 = 800;
                            ++this.difficulty;
                            return;
                        }
                        break;
                    }

                    if (var5 == 4) {
                        this.hoverIndex = 1;
                        return;
                    }
                    break;
                case 8:
                    if (var5 == 0) {
                        this.menuScreen.moveSelection(-1);
                        return;
                    }

                    if (var5 == 1) {
                        this.menuScreen.moveSelection(1);
                        return;
                    }

                    if (var5 == 4) {
                        this.hoverIndex = 1;
                        return;
                    }
                    break;
                case 10:
                    switch (this.scrollOffset) {
                        case 0:
                        case 2:
                            if (var5 == 0) {
                                this.menuScreen.moveSelection(-1);
                            } else if (var5 == 1) {
                                this.menuScreen.moveSelection(1);
                            }

                            if (var5 == 4) {
                                this.hoverIndex = 1;
                                return;
                            }
                            // The labelled break leaves the outer switch, not just the inner one.
                            break label193;
                        case 1:
                            this.onKey(var5);
                            return;
                        default:
                            return;
                    }
                case 13:
                    if (var5 == 4) {
                        this.hoverIndex = 1;
                        return;
                    }
                    break;
                default:
                    return;
            }
        } else {
            this.busy = true;
        }
    }

    public final void handleRelease(int x, int y) {
        int var3 = this.mapCodeIndex(x, y);
        if (this.screenMode == 1 && this.animating) {
            // Only the axis whose key was released is reset, so a held key on the other axis keeps
            // its rate.
            if (var3 == 2 || var3 == 3) {
                this.damageRate = 0;
            }

            if (var3 == 0 || var3 == 1) {
                this.bonusRate = 0;
            }
        }

    }

    public final void handleCommand(Command command) {
        this.noInputTicks = 0;
        // Back, no, cancel and resume set hoverIndex to 2. The confirming commands below set it to
        // 1.
        if (command != this.backCommand2 && command != this.cmdNo && command != this.cancelCommand && command != this.cmdResume) {
            if (command == this.cmdOk || command == this.cmdYes || command == this.backCommand || command == this.helpCommand || command == this.cmdBack || command == this.exitCommand || command == this.backCommand3) {
                this.elapsedSinceEvent = 0;
                this.hoverIndex = 1;
                return;
            }

            // cmdQuit only raises exitRequested and leaves hoverIndex as it is.
            if (command == this.cmdQuit) {
                this.exitRequested = true;
            }

        } else {
            this.elapsedSinceEvent = 0;
            this.hoverIndex = 2;
        }
    }

    // 등록된 명령을 모두 떼어 낸다
    private void registerCommands() {
        // Removal is skipped until cmdOk exists.
        if (this.cmdOk != null) {
            this.menu.removeCommand(this.cmdOk);
            this.menu.removeCommand(this.backCommand);
            this.menu.removeCommand(this.helpCommand);
            this.menu.removeCommand(this.backCommand2);
            this.menu.removeCommand(this.cmdYes);
            this.menu.removeCommand(this.cmdNo);
            this.menu.removeCommand(this.cancelCommand);
            this.menu.removeCommand(this.cmdResume);
            this.menu.removeCommand(this.exitCommand);
            this.menu.removeCommand(this.cmdBack);
        }
    }

    private void refreshCommands() {
        // Old commands are stripped first so that commands from earlier screens do not pile up.
        this.registerCommands();
        switch (this.screenMode) {
            case 1:
                if (this.animating) {
                    // The confirming command is withheld while alertTimer runs.
                    if (this.alertTimer <= 0) {
                        this.menu.addCommand(this.backCommand3, null);
                    }

                    this.menu.addCommand(this.cancelCommand, null);
                } else {
                    if (this.alertTimer <= 0) {
                        this.menu.addCommand(this.cmdOk, null);
                    }

                    this.menu.addCommand(this.backCommand2, null);
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
                if (this.screenMode != 3 && this.screenMode != 4) {
                    if (this.screenMode == 5) {
                        this.menu.addCommand(this.exitCommand, null);
                    } else {
                        this.menu.addCommand(this.helpCommand, null);
                    }
                } else {
                    this.menu.addCommand(this.cmdBack, null);
                }

                this.menu.addCommand(this.backCommand2, null);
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
                if (this.progress == 0) {
                    this.menu.addCommand(this.backCommand, null);
                    return;
                }
                this.menu.addCommand(this.cmdOk, null);
                this.menu.addCommand(this.backCommand2, null);
                break;
            case 8:
                // Yes/No are shown when sound is on and a bonus exists, or when a dialog is open.
                // Otherwise only backCommand is shown.
                if (!RecordStorage.soundEnabled || !this.hasBonus) {
                    if (this.dialogOpen) {
                        this.menu.addCommand(this.cmdYes, null);
                        this.menu.addCommand(this.cmdNo, null);
                    } else {
                        this.menu.addCommand(this.backCommand, null);
                    }
                } else {
                    this.menu.addCommand(this.cmdYes, null);
                    this.menu.addCommand(this.cmdNo, null);
                }
                return;
            case 10:
                switch (this.scrollOffset) {
                    case 0:
                        this.menu.addCommand(this.backCommand, null);
                        this.menu.addCommand(this.backCommand2, null);
                        return;
                    case 1:
                        this.menu.addCommand(this.backCommand2, null);
                        return;
                    case 2:
                        this.menu.addCommand(this.backCommand, null);
                        return;
                    default:
                        return;
                }
            case 12:
                this.menu.addCommand(this.cmdOk, null);
                this.menu.addCommand(this.backCommand2, null);
                return;
            case 13:
                this.menu.addCommand(this.backCommand, null);
                return;
            default:
                break;
        }

    }
}
