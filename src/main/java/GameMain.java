import javax.microedition.lcdui.Graphics;

// Main game controller: level results screen, intro screen, menu state stack and menu input.
final class GameMain extends GameCanvas implements Runnable {
    public static int scrollX;
    public static int scrollY;
    public static int menuIndex = 0;
    private static Sprite bodyFont;
    static Sprite textSprite;
    public static Sprite[] auxSprites;
    private static boolean initDone;
    private static int[] keyBuffer;
    private static Graphics screenGraphics;
    public static Actor bannerSprite;
    public static Actor bossActor;
    public static Actor dialogObject;
    static int keyC;
    static int focusIndex;
    private static int stage;
    public static Actor focusTarget;
    public static int[] rowValues;
    public static Actor hero;
    private static int previousState;
    public static int cameraX;
    public static int cameraY;
    public static int lives2;
    public static int viewOffset;
    public static int frameCount;
    public static Actor partner;
    public static int levelIndex;
    private static int levelLimit;
    private static long lastTickTime;
    public static int[] collected;
    private static final int[] scoreSteps;
    private static final int[] scoreBonuses;
    private static int shakeX;
    private static int shakeY;
    private static Animation overlayFrame;
    private static int tileIndexA;
    private static int tileIndexB;
    private static int bannerStep;
    public static int[] rankValues;
    public static int rankA;
    public static int rankCursor;
    private static int[] gaugeValues;
    public static int bonusValue;
    private static int[] bulletX;
    private static int[] bulletY;
    private static int[] bulletKind;
    private static int bulletIndex;
    private static boolean bulletFired;
    private static int bannerDuration;
    public static byte maxHealth;
    public static byte maxEnergy;
    private static byte armorMax;
    private static byte defaultLives;
    private static int defaultPower;
    public static int elapsedTicks;
    public static int playerMode;
    private static int defaultMode;
    private static boolean mapDirty;
    static final int[] levelTypes;
    private static boolean[] fieldFlags;
    public static int bufX;
    public static int bufY;
    private static int itemCount;
    private static final int[][] blockTable;
    private static int lastA;
    private static int lastB;
    public static int currentState;
    private static int menuHeight;
    private static int countC;
    static byte[] saveData;
    private static int[] itemIndices;
    private static boolean musicEnabled;
    private static boolean soundEffectsEnabled;
    private static int flagValue;
    static int pendingExit;
    private static int animB;
    private static int alphaValue;
    private static int animG;
    private static boolean closing;
    private static int fadeFrames;

    public static void incrementCounter(int counter) {
        // Counter 3 is not counted on level 7.
        if (counter != 3 || levelIndex != 7) {
            collected[counter]++;
        }
    }

    public static void addCoins(int kind, int amount) {
        // Each call with a positive amount adds exactly one, whatever the amount; level 7 adds
        // nothing.
        if (amount > 0 && levelIndex != 7) {
            collected[0]++;
        }
    }

    private static void resetCounters() {
        lastTickTime = 0L;
        // Clears the first six counters, the ones read on the results screen.
        for (int i = 0; i < 6; i++) {
            collected[i] = 0;
        }

    }

    // Level results screen; the score rows appear one after another as stateTimer grows.
    private static void updateResults() {
        int y;
        if (GameCanvas.stateTimer == 1) {
            clearLevel();
            releaseCachedImages();
            initSlots();

            drawTitleBackground();

            // Best per-level value of collected[5], two bytes per level from offset 54: level 3
            // sits at 60.
            short best = readShort(saveData, 54 + (levelIndex << 1));
            if (collected[5] > best)
                writeShort(saveData, 54 + (levelIndex << 1), (short) collected[5]);
        }
        y = 130 + (265 - countC) / 2;
        if (initDone) {
            drawSubtitlePanel(y - 80, getText(0, 60));
        }

        // The panel grows 10 per call up to 210. Then countC is 265, so y settles at 130, and the
        // timer restarts so the rows are revealed from the start.
        if (menuHeight < 210) {
            menuHeight += 10;
            countC = 55 + menuHeight;
            if (menuHeight >= 210) {
                menuHeight = 210;
                countC = 55 + menuHeight;
                GameCanvas.stateTimer = 1;
            }
            return;
        }

        if (initDone) {
            bodyFont.setPalette(0);
            for (int s = 0; s < 5; s++) {
                // Row s appears once stateTimer passes 2 * s, one row every two ticks.
                if (GameCanvas.stateTimer <= s * 2) continue;
                bodyFont.drawString(
                        screenGraphics,
                        getText(0, 38 + s),
                        111, 75 + 10 + s * 30, 20, true
                );
            }

        }
        // The total is rebuilt every call from the counters, and only revealed rows add to it. A
        // key press before every row shows jumps the timer to 10 and returns, so the stored total
        // always includes all five rows.
        int total = 0;
        int count = collected[0];
        // Level 7 starts from 3000 and levels 8 and above from 5000; the others start from 0.
        if (levelIndex == 7)
            total = 3000;
        else if (levelIndex >= 8)
            total = 5000;

        if (GameCanvas.stateTimer > 0) {
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        "" + count,
                        529, 75 + 10, 24, true
                );

            total += count * scoreSteps[bonusValue];
        }
        if (GameCanvas.stateTimer > 2) {
            count = collected[3];
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        "" + count,
                        529, 75 + 40, 24, true
                );

            total += count * scoreBonuses[bonusValue];
        }
        if (GameCanvas.stateTimer > 4) {
            count = collected[1];
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        "" + count,
                        529, 75 + 70, 24, true
                );

            // At most four of these count, so this row takes off no more than 1200.
            if (count > 4)
                count = 4;
            total -= count * 300;
        }
        if (GameCanvas.stateTimer > 6) {
            if (levelTypes[levelIndex] == 3) {
                // A negative count is clamped to zero and also stored back into collected.
                if (collected[4] < 0)
                    collected[4] = 0;
                count = collected[4];
            } else {
                if (collected[5] < 0)
                    collected[5] = 0;
                count = collected[5];
            }
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        GameCanvas.padNumber(count, 8),
                        529, 75 + 100, 24, true
                );

            total += count * 30;
        }
        if (GameCanvas.stateTimer > 8) {
            // lastTickTime counts 16 per second: 3200 gives 200 s, shown as "3:20".
            int seconds = (int) (lastTickTime / 16);
            String s1 = seconds / 60 + ":";
            int rest = seconds % 60;
            if (rest < 0)
                rest = -rest;
            if (rest < 10)
                s1 = s1 + "0";
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        s1 + rest,
                        530, 75 + 130, 24, true
                );

            // Every second past three minutes costs 2 points, capped at 1000, which is reached at
            // 680 s.
            if (seconds > 180) {
                int penalty = (seconds - 180) << 1;
                if (penalty > 1000)
                    penalty = 1000;
                total -= penalty;
            }
        }
        if (total < 0)
            total = 0;

        if (initDone && GameCanvas.stateTimer > 10) {
            bodyFont.drawString(
                    screenGraphics,
                    getText(0, 43),
                    111, 75 + 190, 20, true
            );

            bodyFont.drawString(
                    screenGraphics,
                    GameCanvas.padNumber(total, 8),
                    529, 75 + 190, 24, true
            );
            // Clearing initDone stops all drawing on this screen. Later calls only recompute the
            // total and read keys.
            initDone = false;
        }
        if (levelIndex < 7)
            drawDialogButtons(getText(0, 16), getText(0, 62));
        else
            drawDialogButtons(getText(0, 16), "");

        // The mask 458784 is 327712 | 131072, so either inner branch can be reached once this one
        // passes.
        if (isPressed(458784)) {

            playSound(23, 1);
            if (GameCanvas.stateTimer <= 10) {
                GameCanvas.stateTimer = 10;
                return;
            }

            // Best totals take 16 bytes per difficulty, two per level, from offset 83: difficulty
            // 1 on level 2 lands at 83 + 16 + 4 = 103. The 24 shorts cleared on a full erase cover
            // three difficulties of eight levels.
            if (total > readShort(saveData, 83 + (bonusValue << 4) + (levelIndex << 1)))
                writeShort(saveData, 83 + (bonusValue << 4) + (levelIndex << 1), (short) total);

            armorMax = maxHealth;
            defaultLives = maxEnergy;
            defaultMode = playerMode;
            defaultPower = elapsedTicks;
            writeShort(saveData, 34, (short) elapsedTicks);
            writeByte(saveData, 8, bonusValue);
            writeShort(saveData, 46, (short) maxHealth);
            writeShort(saveData, 48, (short) maxEnergy);
            writeShort(saveData, 50, (short) playerMode);
            writeShort(saveData, 38, (short) 0);
            if (isPressed(327712)) {
                if (levelIndex < 7) {
                    levelIndex++;
                    // The unlocked level in saveData[14] is only ever raised here, never lowered.
                    if (saveData[14] < levelIndex)
                        writeByte(saveData, 14, levelIndex);

                    if (fieldFlags[levelIndex])
                        changeState(30);
                    else
                        changeState(2);
                } else {
                    levelIndex = 0;
                    writeByte(saveData, 14, levelIndex);
                    // Byte 15 set to 1 marks the game finished; the continue entry then opens
                    // level select with all eight levels.
                    writeByte(saveData, 15, 1);
                    bufY = 0;
                    clearLevel();

                    bannerDuration = 0;
                    changeState(24);
                }
            } else if (isPressed(131072) && levelIndex < 7) {
                levelIndex++;
                if (saveData[14] < levelIndex)
                    writeByte(saveData, 14, levelIndex);
                changeState(2);
            }

            saveRecord(true);
            if (GameCanvas.currentScreen == 2)
                initMenu(0);
        }
    }

    // Reveals the text one character at a time, then holds the whole line before starting again.
    private static void drawTypewriter(Sprite font, String s) {
        StringBuffer stringbuffer;

        while (true) {
            if (shakeY > 0) {
                shakeY--;
                font.highlight = true;
                font.drawString(
                        screenGraphics,
                        "\\0" + s,
                        320, 50, 17, true
                );
                font.highlight = false;
                return;
            }
            stringbuffer = new StringBuffer(s);
            if (shakeX < s.length()) {
                break;
            }
            // Once the whole line is revealed, it is held for 15 calls before typing starts again.
            // An empty string only ever takes this hold path.
            shakeX = 0;
            shakeY = 15;
        }
        // The end marker goes in at shakeX + 1 before the start marker goes in at shakeX, so the
        // first insert leaves the second index unchanged. When shakeX is the last index, shakeX +
        // 1 equals the length and the marker is appended.
        stringbuffer.insert(shakeX + 1, "\\0");
        stringbuffer.insert(shakeX, "\\2");
        font.highlight = true;
        font.drawString(
                screenGraphics,
                "\\0" + stringbuffer.toString(),
                320, 50, 17, true
        );
        font.highlight = false;
        shakeX++;
    }

    private static void drawIntro() {
        int barWidth, x;

        GameCanvas.setClip(
                screenGraphics,
                0, 0, 640, 360
        );

        screenGraphics.setColor(0);
        GameCanvas.fillRect(
                screenGraphics,
                0, 0, 640, 360
        );

        if (auxSprites[5] == null) {
            GameCanvas.openArchive("/2");

            // The sprite is loaded at most once, and the archive is closed whether or not loading
            // throws.
            try {
                auxSprites[5] = loadSprite(5);
                auxSprites[5].prepare(animB);
            } catch (Exception exception) {
            }

            GameCanvas.closeArchive();
        }

        if (overlayFrame == null) {
            overlayFrame = new Animation(auxSprites[5], 140, -60);
            overlayFrame.setAnimation(0, -1);
        }

        // From tick 163 on, the bar stays full and the overlay drifts up 3 pixels per frame.
        if (GameCanvas.stateTimer >= 163) {
            bannerStep = 163;
            overlayFrame.update(GameCanvas.frameDelta);
            overlayFrame.setY(overlayFrame.getY() - 3);
            overlayFrame.draw();
            // The prompt blinks: shown for 5 ticks, hidden for 5.
            if (GameCanvas.stateTimer % 10 < 5) {
                bodyFont.drawString(
                        screenGraphics,
                        getText(0, 9),
                        320, 325, 17, true
                );

            }


        } else {

            overlayFrame.update(GameCanvas.frameDelta);
            overlayFrame.draw();
            bannerStep = GameCanvas.stateTimer;
            bodyFont.setPalette(0);

            bodyFont.drawString(
                    screenGraphics,
                    getText(0, 24),
                    630, 350, 40, true
            );

        }

        GameCanvas.graphics.setColor(0x74a6b7);
        // Shifting by 8 before dividing by 163 keeps precision: at bannerStep 163 the raw value is
        // 256 * 640, a full-width bar.
        barWidth = GameCanvas.fromFixed((bannerStep << 8) / 163 * 640);
        // -1 means the tile size has not yet been measured; it is cached after the first read.
        if (tileIndexA == -1)
            tileIndexA = auxSprites[5].frameWidth(auxSprites[5].getFrame(1, 0));
        if (tileIndexB == -1)
            tileIndexB = auxSprites[5].frameHeight(auxSprites[5].getFrame(1, 0));
        for (x = 0; x < 640; x += tileIndexA)
            auxSprites[5].drawFrame(
                    screenGraphics,
                    1, 0, x, 325 - tileIndexB - (tileIndexB >> 1), 0, 0, 0
            );

        GameCanvas.fillRect(
                GameCanvas.graphics,
                0, 325 - tileIndexB - (tileIndexB >> 1),
                barWidth,
                tileIndexB
        );

        GameCanvas.setClip(
                GameCanvas.graphics,
                0, 0,
                GameCanvas.screenWidth,
                GameCanvas.screenHeight
        );


        if (GameCanvas.stateTimer > 1) {
            drawTypewriter(bodyFont, getText(0, 51 + itemIndices[levelIndex]));
            textSprite.wrapText(getText(1, 0), null);

            drawText(
                    textSprite,
                    2, getText(1, 0),
                    640 - Sprite.textWidth >> 1 < 20 ? 20 : 640 - Sprite.textWidth >> 1,
                    205, 485, 360,
                    0, 20
            );
        }


    }

    public static void buildRankList() {
        int[] r = rankValues;
        rankA = 0;
        rankCursor = 0;
        // Slots left at -1 mark the end of the list.
        for (int i = 0; i < 5; i++) r[i] = -1;
        int bits = GameState.itemBits;
        for (int b = 0; b < 5; b++) {
            int v = 1 << b;
            // Bit value 4 is never listed. Values go in ascending order: itemBits 23 gives {1, 2,
            // 16, -1, -1} and rankA 3.
            if ((bits & v) != 0 && v != 4) {
                int t = v;
                for (int s = 0; s < 5; s++) {
                    if (r[s] == -1) {
                        r[s] = t;
                        break;
                    }
                }
                bits &= ~v;
                rankA++;
            }
        }
    }

    /**
     * Returns 0 both when bit 0 is set and when none of the low five bits are: 12 gives 2.
     */
    public static int firstSetBit(int p) {
        for (int b = 0; b < 5; b++)
            if (((p >> b) & 1) != 0) return b;
        return 0;
    }

    private static void enterLevel(int m) {
        Actor.spawnCount = 0;
        // Level preparation runs only for m above 0. m also indexes gaugeValues.
        if (m > 0) Actor.prepareLevel(1);
        GameState.status = 1;
        GameState.itemBits = 0;
        GameState.setGauge(gaugeValues[m]);
    }

    /**
     * Saves screen, menu and selection on a stack whose index is raised before writing; the new
     * menu starts with nothing selected.
     */
    private static void pushState() {
        bulletIndex++;
        bulletX[bulletIndex] = GameCanvas.currentScreen;
        bulletY[bulletIndex] = bufX;
        bulletKind[bulletIndex] = bufY;
        bufY = -1;
    }

    /**
     * Restores screen and menu from the top entry; the selection always comes back as -1.
     */
    private static void popState() {
        GameCanvas.currentScreen = bulletX[bulletIndex];
        initMenu(bulletY[bulletIndex]);
        bufY = -1;
        bulletIndex--;
    }

    private static void handleKeyPress() {

        if (isPressed(131072)) {

            // Screens 23 and 13 ignore this key entirely.
            if (GameCanvas.currentScreen == 23 || GameCanvas.currentScreen == 13) {
                return;
            }

            initDone = true;
            if (bufX == 2) {
                changeState(2);
                playSound(30, 1);
                return;
            }
            if (bufX == 3 || bufX == 4) {
                if (itemCount == 8 && bufX == 3) return;

                playSound(30, 1);
                animG = 0;
                if (GameCanvas.currentScreen == 14) {
                    popState();
                    bufY = -1;
                    return;
                }
                if (itemCount == 3) {
                    alphaValue = 255;
                    fadeFrames = 3;
                    initMenu(4);
                    bufY = -1;
                    changeState(3);
                } else if (itemCount == 28) {
                    changeState(2);
                } else
                    changeState(2);
                return;
            } else if (bufX == 1) {
                if (bannerSprite != null) bannerSprite.release();
                changeState(8);

                playSound(30, 1);
            } else if (bufX == 4) {
                if (flagValue != 0)
                    stopAllSounds();
                popState();
                bufY = -1;
                playSound(30, 1);
                return;
            }
        } else if (isPressed(327712)) {
            initDone = true;
            if (bufX == 2) {
                // With nothing highlighted, difficulty 0 is taken.
                bonusValue = (bufY < 0) ? 0 : bufY;
                playSound(23, 1);

                GameCanvas.storeByte(saveData, 16, (byte) bonusValue);
                writeShort(saveData, 16, (short) 0);

                saveRecord(true);
                animG = 20;
                changeState(30);
                return;
            }
            // bufY -1 means no row is highlighted; the first confirm press only highlights row 0.
            if (isPressed(327712) && bufY == -1) {

                bufY = 0;
                return;
            }


            int row = clampMenuIndex(bufX, bufY);

            // The two sound toggles give their own feedback, or none, instead of the generic
            // click.
            if (blockTable[bufX][row] != 83 && blockTable[bufX][row] != 84)
                playSound(23, 1);


            menuSwitch:
            switch (blockTable[bufX][row]) {
                case 0:
                    pushState();
                    // lastB names the question that case 14 answers once the confirmation is
                    // accepted.
                    lastB = 73;
                    initMenu(3);
                    lastA = 0;
                    bufY = -1;
                    return;

                case 1:
                    if (hasSavedProgress()) {
                        // ask before the existing save is overwritten
                        lastB = 69;
                        initMenu(3);
                        lastA = 87;
                        closing = true;
                        changeState(28);
                        bufY = -1;
                        return;
                    }
                    levelIndex = 0;
                    elapsedTicks = 0;
                    defaultPower = 0;
                    writeShort(saveData, 34, (short) elapsedTicks);
                    writeByte(saveData, 14, levelIndex);
                    writeByte(saveData, 15, 0);
                    saveRecord(true);
                    armorMax = 30;
                    defaultLives = 30;
                    defaultMode = 0;
                    changeState(29);
                    return;

                case 2:
                    // Byte 15 is 1 only after the final level is finished; otherwise the stored
                    // progress is restored.
                    if (saveData[15] == 1) {
                        bufY = 0;
                        levelLimit = 8;
                        changeState(19);
                    } else {

                        levelIndex = saveData[14];
                        armorMax = (byte) readShort(saveData, 46);
                        // A stored zero is read as the default of 30.
                        if (armorMax == 0) armorMax = 30;
                        defaultLives = (byte) readShort(saveData, 48);
                        if (defaultLives == 0) defaultLives = 30;
                        defaultMode = readShort(saveData, 50);
                        bonusValue = saveData[8];
                        defaultPower = readShort(saveData, 34);
                        elapsedTicks = defaultPower;
                        changeState(30);
                    }
                    return;

                case 3:
                    bufY = -1;
                    if (!bulletFired) {
                        // Byte 71 also gates the third difficulty. Without it, only levels up to
                        // the highest unlocked one can be picked.
                        if (saveData[71] == 0)
                            levelLimit = saveData[14] + 1;
                        else
                            levelLimit = 8;
                    } else {
                        levelLimit = 8;
                    }
                    changeState(19);
                    return;

                case 4:
                    if (GameCanvas.currentScreen == 14)
                        pushState();
                    else
                        changeState(3);
                    initMenu(4);
                    return;

                case 5:
                    changeState(4);
                    bufY = 0;
                    return;

                case 6:
                    bufY = 0;
                    changeState(5);
                    return;

                case 7:
                    changeState(6);
                    return;

                case 8:
                    if (GameCanvas.currentScreen == 14) {
                        pushState();
                    } else {
                        closing = false;
                        changeState(28);
                    }
                    lastB = 13;
                    initMenu(3);
                    lastA = 8;
                    bufY = -1;
                    return;

                case 11:
                    if (bannerSprite != null) {
                        bannerSprite.release();
                    }
                    if (previousState == 21) {
                        changeState(21);
                        menuIndex = 48;
                    } else changeState(8);
                    // flagValue picks which track to restart. -1, set when music is switched off,
                    // restarts nothing.
                    if (flagValue == 1) {
                        if (levelIndex == 8) playSound(1, 0);
                        else playSound(1, 1);
                    } else if (flagValue == 9) {
                        playSound(9, 1);
                    } else if (flagValue != -1) resetPlayerState();
                    mapDirty = true;
                    return;

                case 12:
                    pushState();
                    lastB = 25;

                    initMenu(3);

                    lastA = 12;
                    bufY = -1;
                    return;

                case 14:
                    // confirmation accepted; lastB tells what was asked
                    switch (lastB) {
                        case 13:
                            changeState(34);
                            break menuSwitch;

                        case 25:
                            pendingExit = 0;
                            // Outside screens 12 and 13 the previous screen returns and elapsed
                            // time goes back to its saved value.
                            if (GameCanvas.currentScreen != 12 && GameCanvas.currentScreen != 13) {
                                popState();
                                drawHud(false);
                                elapsedTicks = defaultPower;
                                break menuSwitch;
                            }
                            currentState = -1;
                            drawHud(true);
                            bufX = 0;
                            break menuSwitch;

                        case 69: {
                            levelIndex = 0;
                            elapsedTicks = 0;
                            defaultPower = 0;
                            maxHealth = 30;
                            writeByte(saveData, 14, levelIndex);
                            for (int i = 0; i < 3; i++) {
                                keyBuffer[i] = 0;
                                // The three keyBuffer entries are mirrored in save bytes 132 to
                                // 134.
                                writeByte(saveData, i + 132, 0);
                            }
                            writeShort(saveData, 46, (short) maxHealth);
                            writeShort(saveData, 30, (short) maxHealth);
                            writeShort(saveData, 34, (short) elapsedTicks);
                            writeByte(saveData, 14, levelIndex);
                            writeByte(saveData, 15, 0);
                            armorMax = 30;
                            defaultLives = 30;
                            defaultMode = 0;

                            // closing is true only when the erase was asked from a new game, which
                            // then starts. Otherwise the unlock byte, the best totals and the
                            // difficulty are reset too.
                            if (closing) {
                                animG = 29;
                                changeState(29);
                            } else {

                                writeByte(saveData, 71, 0);
                                bonusValue = 1;
                                for (int i = 0; i < 24; i++) {
                                    writeShort(saveData, 83 + (i << 1), (short) 0);
                                }
                                lastB = 121;
                            }
                            closing = false;
                            saveRecord(true);
                            break;
                        }

                        case 73:
                            popState();
                            clearLevel();
                            changeState(2);
                            break menuSwitch;

                        default:
                            break;
                    }

                    return;

                case 15:
                    closing = false;
                    // Cancel goes back to the screen the question came from, found from the
                    // current screen, itemCount and the stack top.
                    if (GameCanvas.currentScreen == 12 || GameCanvas.currentScreen == 13) {
                        currentState = -1;
                        clearLevel();
                        changeState(2);
                    } else if (itemCount == 2) {
                        changeState(2);
                    } else if (itemCount == 3 && GameCanvas.currentScreen == 28) {
                        alphaValue = 255;
                        fadeFrames = 3;
                        initMenu(4);
                        bufY = -1;
                        changeState(3);
                    } else if (bulletX[bulletIndex] == 2 || bulletX[bulletIndex] == 14) {
                        popState();
                        bufY = -1;
                    } else {
                        popState();
                        GameCanvas.stateTimer = 0;
                    }
                    return;

                case 32:
                    changeState(27);
                    return;

                case 83:
                    musicEnabled = !musicEnabled;
                    GameCanvas.stateTimer = 0;
                    if (!musicEnabled) {
                        stopAllSounds();
                        // -1 records that no music is playing.
                        flagValue = -1;
                        return;
                    }
                    if (GameCanvas.currentScreen == 3) {
                        playSound(0, 1);
                        return;
                    }
                    playSound(6, 1);
                    return;

                case 84:
                    // The assignment flips the flag; the click sounds only when effects are
                    // switched on.
                    if (soundEffectsEnabled = !soundEffectsEnabled) {
                        playSound(23, 1);
                        return;
                    }
                    break;

                case 87:
                    lastB = 69;
                    initMenu(3);
                    lastA = 87;
                    closing = false;
                    changeState(28);
                    bufY = -1;
                    return;

                case 97:
                    // cycle the difficulty; the last one only once it has been unlocked
                    if ((bonusValue = (bonusValue + 1) % 3) == 2) {
                        if (saveData[71] == 0) {
                            bonusValue = 0;
                        }
                    }
                    writeByte(saveData, 8, bonusValue);
                    saveRecord(true);
                    return;

                case 113:
                    GameCanvas.stateTimer = 0;
                    changeState(22);
                    return;

                case 117:
                    levelIndex = 0;
                    elapsedTicks = 0;
                    defaultPower = 0;
                    bonusValue = 1;
                    armorMax = 30;
                    defaultLives = 30;
                    defaultMode = 0;

                    changeState(9);
                    return;

                case 123:
                    // stage flips between 0 and 1 and is stored at byte 82.
                    stage = 1 - stage;
                    writeByte(saveData, 82, stage);
                    return;

                default:
                    break;
            }
        }
    }

}
