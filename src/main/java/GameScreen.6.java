import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable
{
    public static int mode;
    private static int[] fillColors = {16765440, 0, 16777215, 0, 16773120, 0};
    private static int[] mediumFontPalette = {16777215, 0, 16777215, 7572991, 16751382, 0, 11382189, 4013373, 3997440, 0, 16711680, 0};
    private static String[] pageLines = null;
    private static Sprite bodyFont;
    static Sprite titleFont;
    public static Sprite[] sprites;
    public static Sprite[] auxSprites;
    public static Actor player;
    private static int[] keyBuffer;
    private static Graphics screenGraphics;
    public static Actor bannerSprite;
    static int keyC;
    private static int loadStep;
    public static int cameraX;
    public static int cameraY;
    public static int posX;
    public static int posY;
    public static int lastSpawn;
    public static int menuState;
    public static int lives;
    public static boolean paused;
    private static int cursorStep;
    public static int levelIndex;
    public static int[] collected;
    public static int highScoreCount;
    public static int hintState;
    private static int[] colorCodes;
    public static int bonusValue;
    private static Player musicPlayer;
    private static Image loadingImage;
    public static boolean bannerShown;
    public static int bannerTimer;
    private static int bannerDuration;
    private static Actor foregroundSprite;
    public static byte maxHealth;
    public static int elapsedTicks;
    private static int[] thresholds;
    public static int levelCounter;
    public static String currentMapName;
    public static int attempts;
    public static int comboCount;
    public static int comboBonus;
    public static int comboTimer;
    public static int pickupCount;
    public static int chainCount;
    public static int startIndex;
    public static int endIndex;
    public static int cursorMode;
    public static String statusText;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[][] mapRows;
    private static boolean mapDirty;
    private static int cachedLeft;
    private static int cachedTop;
    private static int cachedRight;
    private static int cachedBottom;
    private static int lastKillGroup;
    public static int scrollRow;
    private static int itemA;
    private static int bonusScore;
    private static int itemC;
    public static Hero hero2;
    static final int[] levelTypes;
    public static int mapWidth;
    public static int cursorX;
    public static int cursorY;
    static byte[] saveData;
    private static boolean hasSpecial;
    private static int animB;
    public static int cursorIndex;

    /**
     * The reference is cleared even if close throws, so a later call does not close the same
     * player again.
     */
    private static void stopMusic() {
        if (musicPlayer != null) {
            try {
                musicPlayer.close();
                musicPlayer = null;
            } catch (Exception e) {
                musicPlayer = null;
            }
        }
    }

    /**
     * Performs one loading step per call. loadStep advances even when a step fails. Calls after
     * step 4 only redraw the loading image.
     */
    private static void runLoadStep() {
        screenGraphics.setColor(0);
        screenGraphics.drawImage(loadingImage, 320, 310, 3);
        switch (loadStep) {
            case 0:
                elapsedTicks = 0;
                GameCanvas.closePack();
                int i = 0;
                titleFont = new Sprite();
                bodyFont = new Sprite();
                titleFont.loadFont("bmf_s");
                titleFont.setColors(fillColors);
                bodyFont.loadFont("bmf_m");
                bodyFont.setColors(mediumFontPalette);
                titleFont.setScale(100);
                titleFont.setSpacing(0);
                bodyFont.setScale(100);
                bodyFont.setSpacing(0);
                GameCanvas.loadTextPack("/14", 0);
                pageLines = new String[GameCanvas.textCount()];
                while (i < GameCanvas.textCount()) {
                    pageLines[i] = GameCanvas.getString(i);
                    i++;
                }
                try {
                    // Replace the "$VVV" placeholder with the version string
                    int b = pageLines[77].indexOf("$VVV");
                    int length = pageLines[77].length();
                    pageLines[77] = pageLines[77].substring(0, b) + GloftASBR.version + pageLines[77].substring(b + 4, length);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                GameCanvas.freeTextPack();
                loadSounds();
                GameCanvas.loadPackData("/16", 0, 1);
                GameCanvas.initLoadedData();
                break;
            case 1:
                openPack("/3");
                sprites[11] = null;
                sprites[11] = loadSprite(11);
                sprites[53] = null;
                sprites[53] = loadSprite(53);
                sprites[53].setFlags(0, 1);
                GameCanvas.closePack();
                break;
            case 2:
                RecordStore store = null;
                try {
                    i = 0;
                    // Clears all 512 save bytes before saveRecord(false) runs.
                    while (i < 512) {
                        saveData[i] = 0;
                        i++;
                    }
                    saveRecord(false);
                    hasSpecial = saveData[10] != 0;
                    bonusValue = saveData[8];
                    // An empty record store is treated as a first run, and the value 1 is written
                    // to save byte 8.
                    if ((store = RecordStore.openRecordStore("/ASBR", true)).getNumRecords() <= 0) {
                        bonusValue = 1;
                        GameCanvas.writeSaveByte(saveData, 8, (byte) bonusValue);
                    }
                    // Keeps the value in 0..2 for non-negative bytes. The value 2 is kept only
                    // when save byte 71 is nonzero.
                    bonusValue %= 3;
                    if (bonusValue == 2 && saveData[71] == 0) {
                        bonusValue = 0;
                        break;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 3:
                try {
                    // An exception here skips every load after the failing one.
                    openPack("/2");
                    auxSprites = new Sprite[6];
                    auxSprites[0] = loadSprite(0);
                    auxSprites[0].setMode(animB);
                    auxSprites[1] = loadSprite(1);
                    auxSprites[1].setBounds(0, 0, -1, -1);
                    auxSprites[1].setEnabled(true);
                    auxSprites[2] = loadSprite(2);
                    auxSprites[2].setBounds(0, 0, -1, -1);
                    auxSprites[3] = loadSprite(3);
                    auxSprites[3].setMode(animB);
                    auxSprites[4] = loadSprite(4);
                    auxSprites[4].setMode(animB);
                    auxSprites[5] = loadSprite(5);
                    auxSprites[5].setMode(animB);
                    GameCanvas.closePack();
                    openPack("/3");
                    sprites[12] = loadSprite(12);
                    sprites[12].setMode(animB);
                    sprites[39] = loadSprite(39);
                    sprites[39] = fadeSprite(sprites[39], 1, 90, false);
                    sprites[39].setMode(animB);
                    GameCanvas.closePack();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 4:
                loadingImage = null;
                loadSaveFlags();
                loadScreen(18);
                break;
        }
        loadStep++;
    }

    private static void loadSaveFlags() {
        // Copies save bytes 132..134 into keyBuffer, with negative bytes read as 0.
        for (int i = 0; i < 3; i++) {
            byte b = saveData[i + 132] > (byte) 0 ? saveData[i + 132] : (byte) 0;
            keyBuffer[i] = b;
        }
    }

    /**
     * Forwards to drawTextScaled with no limit. height and unused are ignored.
     */
    private static int drawText(Sprite sprite, int palette, String str, int x, int y, int width, int height, int unused, int anchor) {
        return drawTextScaled(sprite, palette, str, x, y, width, anchor, -1);
    }

    /**
     * Draws wrapped text and returns the first entry of the split result. A null string draws
     * nothing and returns 0.
     */
    private static int drawTextScaled(Sprite sprite, int palette, String str, int x, int y, int width, int anchor, int limit) {
        if (str == null) {
            return 0;
        }
        // "EZIO" is replaced by the selected character's name
        int indexOf = str.toUpperCase().indexOf("EZIO");
        if (cursorIndex != 0 && indexOf != -1) {
            str = new StringBuffer().append(str.substring(0, indexOf)).append(getText(0, 106 + cursorIndex)).append(str.substring(indexOf + 4, str.length())).toString();
        }
        short[] lines = splitLines(sprite, str, width);
        short s = lines[0];
        sprite.selectPalette(palette);
        sprite.drawLines(screenGraphics, str, lines, x, y, 10 * (cursorStep - 1), 10, anchor, limit);
        return s;
    }

    public static void resetBanner() {
        bannerTimer = 0;
        bannerShown = false;
        bannerDuration = 180;
    }

    /**
     * Advances the tick count and raises maxHealth by 15 per threshold reached, from 30 up to 105.
     * thresholds is scanned as ascending. Index 0 never raises it. With i = 3, maxHealth becomes
     * 30 + 45 = 75.
     */
    public static void tickElapsed() {
        elapsedTicks++;
        if (maxHealth >= 105) {
            return;
        }
        if (maxHealth < 30) {
            maxHealth = 30;
        }
        int i = thresholds.length - 1;
        while (i > 0 && elapsedTicks < thresholds[i]) {
            i--;
        }
        if (i != 0 && elapsedTicks >= thresholds[i]) {
            byte b = maxHealth;
            if (maxHealth <= 105) {
                maxHealth = (byte) (30 + (i * 15));
                Hero.setMaxHealth(maxHealth);
                // Health is refilled only when the maximum actually grew.
                if (b < maxHealth) {
                    Hero.setHealth(maxHealth);
                }
            }
        }
    }

    /**
     * Recreates the tracked actor at the origin on sprite 12, animation 0, and resets
     * levelCounter.
     */
    private static void resetTrackedEntity() {
        foregroundSprite = null;
        foregroundSprite = new Actor();
        foregroundSprite.sprite = sprites[12];
        foregroundSprite.setAnimation(0);
        foregroundSprite.x = 0;
        foregroundSprite.y = 0;
        levelCounter = 0;
    }

    private static void drawHud(boolean z) {
        String substring;
        int i;
        int frame;
        Graphics graphics;
        Sprite sprite;
        if (maxHealth == 0) {
            maxHealth = 30;
        }
        Hero.setMaxHealth(maxHealth);
        graphics = screenGraphics;
        sprite = sprites[12];
        // Frame index follows maxHealth in steps of 15: 30 gives 1 and 105 gives 6.
        sprite.paintFrame(graphics, 2, (maxHealth / 15) - 1, 3, 45, 0, 0, 0);
        graphics = screenGraphics;
        sprite = auxSprites[4];
        sprite.paintFrame(graphics, 8 + cursorIndex, 0, 33, 45, 0, 0, 0);
        // Clips the bar to the current health. For example, 45 gives 51 px.
        GameCanvas.clipTo(screenGraphics, 64, 9, (Hero.stats[1] * 17) / 15, 30);
        graphics = screenGraphics;
        sprite = sprites[12];
        sprite.paintFrame(graphics, 6, (maxHealth / 15) - 1, 3, 45, 0, 0, 0);
        GameCanvas.clipTo(screenGraphics, 0, 0, 640, 360);

        if (levelTypes[levelIndex] == 3) {
            if (Actor.showEnergy && player != null) {
                screenGraphics.setColor(0);
                GameCanvas.fillRect(screenGraphics, 621, 90, 9, 160);
                if (player.energy > Actor.maxEnergy) {
                    player.energy = Actor.maxEnergy;
                }
                screenGraphics.setColor(0xFF0000);
                // The bar is up to 160 px high, with its bottom at y = 250. A positive energy that
                // rounds to 0 px still shows a 1 px sliver. For example, energy 1 of 200 gives 0
                // px, so 1 px is drawn.
                if (player.energy > 0 && ((player.energy * 160) / Actor.maxEnergy) == 0) {
                    GameCanvas.fillRect(screenGraphics, 621, 249, 9, 1);
                } else {
                    GameCanvas.fillRect(screenGraphics, 621, 250 - ((player.energy * 160) / Actor.maxEnergy), 9, ((player.energy * 160) / Actor.maxEnergy));
                }
            }
            sprites[53].selectPalette(0);
            sprites[53].paintFrame(screenGraphics, 0, GameCanvas.frameCounter % sprites[53].frameCount(0), 278, 15, 0, 0, 0);
            titleFont.selectPalette(0);
            if (collected[4] < 0) {
                collected[4] = 0;
            }
            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, new StringBuffer().append(collected[4]).append("/").append(highScoreCount).toString(), 290, 10, 20, true);
            // comboTimer counts down freely above 30. Over its last 30 ticks the combo graphics
            // fade. When it goes below 0, comboCount becomes -1 and the rest of the HUD is skipped
            // for this frame.
            if (comboCount > 0) {
                if (comboTimer > 30) {
                    comboTimer--;
                } else if (comboTimer >= 0) {
                    comboTimer--;
                    if (comboTimer < 0) {
                        comboCount = comboTimer;
                        comboTimer = 0;
                        return;
                    }
                }

                // The pending bonus is added at most 3 per frame, so the count climbs visibly.
                if (comboBonus > 0) {
                    if (comboBonus < 3) {
                        comboCount += comboBonus;
                        comboBonus = 0;
                    } else {
                        comboCount += 3;
                        comboBonus -= 3;
                    }
                }

                int fade = 0;
                if (comboTimer >= 0 && comboTimer <= 30) {
                    fade = 30 - comboTimer;
                }
                int shownCombo = comboCount;
                if (comboCount >= 150) {
                    shownCombo = 150;
                }
                if (comboCount < 25) {
                    sprite = sprites[12];
                    graphics = screenGraphics;
                    i = GameCanvas.frameCounter % sprites[12].frameCount(5);
                    frame = 30 - fade;
                    sprite.paintFrame(graphics, 5, i, frame, 280, 0, 0, 0);
                } else {
                    sprite = sprites[12];
                    graphics = screenGraphics;
                    frame = 30 - fade;
                    sprite.paintFrame(graphics, 3, 0, frame, 280, 0, 0, 0);
                }
                sprite = sprites[12];
                graphics = screenGraphics;
                i = 20 - fade;
                // The marker runs from y = 280 at 0 to y = 106 at the 150 cap. For example, 75
                // gives 106 + 87 = 193.
                int barY = 106 + ((174 * (150 - shownCombo)) / 150);
                sprite.paintFrame(graphics, 4, 0, i, barY, 0, 0, 0);
            }
        } else if (levelTypes[levelIndex] != 3 && sprites[53] != null && levelIndex < 8) {
            if (elapsedTicks < 0) {
                elapsedTicks = 0;
            }
            if (elapsedTicks > 32767) {
                elapsedTicks = 32767;
            }
            titleFont.selectPalette(0);
            frame = thresholds.length - 1;
            while (frame > 0 && elapsedTicks < thresholds[frame]) {
                frame--;
            }
            // Below the last threshold this shows progress as done/needed. For example, thresholds
            // 100 and 250 with 130 ticks give "30/150". Past the last threshold it shows the
            // excess ticks instead.
            if (frame == thresholds.length - 1) {
                substring = GameCanvas.formatNumber(elapsedTicks - thresholds[thresholds.length - 1], 8);
            } else {
                substring = new StringBuffer().append(elapsedTicks - thresholds[frame]).append("/").append(thresholds[frame + 1] - thresholds[frame]).toString();
            }
            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, substring, 320, 4, 17, true);
            sprites[12].paintFrame(screenGraphics, 7, 0, (320 - (Sprite.lastTextWidth >> 1)) - 15, 20 + ((GameCanvas.frameCounter / 3) % 2), 0, 0, 0);
        }
        if (!Hero.isBusy() && Actor.target != null && Actor.target.hitPoints > 0) {
            int wd = 20;
            if (Actor.target.type == 73)
                wd = 80;
            else if (Actor.target.type == 11)
                wd = 80;
            screenGraphics.setColor(0xffffff);
            drawRect(screenGraphics, Actor.target.x - cameraX, Actor.target.y - cameraY - 70, 42, 5);
            screenGraphics.setColor(0xFF0000);
            // Fills up to 40 px inside the 42x5 outline when hitPoints equals wd. For example, 40
            // hit points with wd 80 give 20 px.
            GameCanvas.fillRect(screenGraphics, Actor.target.x - cameraX + 1, Actor.target.y - cameraY - 70 + 1, (Actor.target.hitPoints * 40) / wd, 4);
        }
        if (!z && levelTypes[levelIndex] != 3 && hero2.canAct() && (bannerSprite == null || (bannerSprite != null && (hero2.flags & 512) != 0)) && ((GameCanvas.gameState == 21 && mode == 8) || GameCanvas.gameState == 8) && sprites[12] != null) {
            if (hintState == 1) {
                hintState = 0;
            }
            if (inTouchArea(588, 311, 45, 39)) {
                sprite = sprites[12];
                graphics = screenGraphics;
                sprite.paintFrame(graphics, 22, 0, 610, 330, 0, 0, 0);
            } else {
                sprite = sprites[12];
                graphics = screenGraphics;
                sprite.paintFrame(graphics, 8, 0, 610, 330, 0, 0, 0);
            }
            sprite = sprites[12];
            graphics = screenGraphics;
            frame = colorCodes[colorIndexOf(Hero.selectedItem)];
            sprite.paintFrame(graphics, frame, 0, 610, 330, 0, 0, 0);
        }

        long time = 0;
        // pickupCount states: 1 slides the timer in (x rises by 15 to 108, then state 2), 2 holds,
        // and 3 slides it out (x falls by 30 to -60, then state 0). chainCount is the text x.
        if (pickupCount == 1) {
            chainCount += 15;
            if (chainCount > 108) {
                chainCount = 108;
                pickupCount = 2;
                endIndex = 0;
            }
            time = (long) (startIndex * 1000);
        } else if (pickupCount == 3) {
            chainCount -= 30;
            if (chainCount < -60) {
                chainCount = -60;
                pickupCount = 0;
                endIndex = 0;
            }
            time = (long) ((startIndex * 1000) - endIndex);
        } else if (pickupCount == 2) {
            time = (long) ((startIndex * 1000) - endIndex);
            if (time < 0) {
                time = 0;
            }
        }
        if (pickupCount >= 1) {
            // Shown as minutes:seconds:hundredths
            long totalSeconds = time / 1000;
            long minutes = (totalSeconds / 60) % 60;
            long seconds = totalSeconds % 60;
            long hundredths = (time % 1000) / 10;
            StringBuffer stringBuffer = new StringBuffer(8);
            stringBuffer.append(minutes).append(':').append(seconds).append(':').append(hundredths);
            substring = stringBuffer.toString();

            String text = getText(0, 78);
            if (levelIndex == 7) {
                text = getText(0, 122);
            }
            titleFont.selectPalette(0);

            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, text, chainCount, 60, 0, true);

            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, substring, chainCount, 90, 0, true);
        }

        if (currentMapName != null && attempts != 0) {
            screenGraphics.setColor(0);
            GameCanvas.fillRect(screenGraphics, 0, 320, 640, 40);
            drawText(bodyFont, 0, currentMapName, 320, 322, 640, 360, 0, 17);

            // attempts counts frames to show the name. A negative value is never decremented, so
            // the name stays until replaced.
            if (attempts > 0) {
                attempts--;
            }
            if (attempts == 0) {
                currentMapName = null;
            }
        }

        if (cursorMode >= 0 && statusText != null) {
            titleFont.selectPalette(0);
            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, statusText, 320, 40, 17, true);
            // cursorMode counts down by frame time. The text is dropped once it goes negative.
            cursorMode -= GameCanvas.frameDelta;
        } else {
            statusText = null;
        }

        if (Hero.instance != null && (hero2.state == 303 || hero2.state == 295) && sprites[10] != null) {
            if (hero2.state == 295) {
                sprite = sprites[10];
                graphics = screenGraphics;
                sprite.paintFrame(graphics, 29, hero2.fxFrame, hero2.fxX - cameraX, hero2.fxY - cameraY, 0, 0, 0);
                return;
            }
            sprite = sprites[10];
            graphics = screenGraphics;
            sprite.paintFrame(graphics, 41, hero2.fxFrame, hero2.fxX - cameraX, hero2.fxY - cameraY, 0, 0, 0);
        }
    }

    /**
     * The 690x390 buffer holds 23x13 tiles, enough for a 640x360 view at any sub-tile offset.
     * mapRows exists only for level type 3. Marking the map dirty forces the next updateMapView to
     * redraw everything.
     */
    private static void ensureMapBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(690, 390);
            if (levelTypes[levelIndex] == 3) {
                mapRows = new int[23][13];
            }
        }
        if (backGraphics == null) {
            backGraphics = backBuffer.getGraphics();
        }
        mapDirty = true;
    }

    /**
     * Keeps a ring buffer of 23x13 tiles of 30 px (690x390) in step with the 640x360 view. Only
     * tiles the view did not cover last time are redrawn, unless mapDirty forces a full redraw.
     */
    private static void updateMapView(int startX, int startY) {
        // Java division truncates toward zero, so a negative y is shifted by one tile before
        // dividing to round it down. For example, y = -10 gives -40/30 = -1, not 0. It is restored
        // below.
        if (startY < 0) {
            startY -= 30;
        }
        int left = startX / 30;
        int rowLeft = left;
        int right = (startX + 640 - 1) / 30;
        int rowRight = right;
        int top = startY / 30;
        int bottom = (startY + 360 - 1) / 30;
        if (startY < 0) {
            startY += 30;
        }
        if (left < 0) {
            left = 0;
            rowLeft = 0;
        } else if (left > cursorX - 1) {
            left = cursorX - 1;
        }
        if (top < 0 && levelTypes[levelIndex] != 3) {
            top = 0;
        } else if (top > cursorY - 1) {
            top = cursorY - 1;
        }
        // When the view still overlaps the cached area only the newly exposed tiles are drawn
        if (!mapDirty && (left != cachedLeft || right != cachedRight)) {
            if (right >= cachedLeft && left <= cachedRight) {
                if (left < cachedLeft) {
                    rowLeft = cachedLeft;
                    renderTileRows(left, top, cachedLeft - 1, bottom);
                } else if (right > cachedRight) {
                    rowRight = cachedRight;
                    renderTileRows(cachedRight + 1, top, right, bottom);
                }
            } else {
                mapDirty = true;
            }
        }
        if (!mapDirty && (top != cachedTop || bottom != cachedBottom)) {
            if (bottom >= cachedTop && top <= cachedBottom) {
                if (top < cachedTop) {
                    renderTileRows(rowLeft, top, rowRight, cachedTop - 1);
                } else if (bottom > cachedBottom) {
                    renderTileRows(rowLeft, cachedBottom + 1, rowRight, bottom);
                }
            } else {
                mapDirty = true;
            }
        }
        if (mapDirty) {
            mapDirty = false;
            renderTileRows(left, top, right, bottom);
        }
        cachedLeft = left;
        cachedTop = top;
        cachedRight = right;
        cachedBottom = bottom;

        // The back buffer wraps around, so the visible area may be split into up to four pieces
        int bufTx = startY;
        int bufTy = startX;
        if (bufTx < 0) {
            bufTx %= 390;
            bufTx += 390;
        }
        int worldBufferOffsetX = bufTy % 690;
        int worldBufferOffsetY = bufTx % 390;
        int worldBufferRightSrc = (bufTy + 640) % 690;
        int worldBufferBottomSrc = (bufTx + 360) % 390;
        // If the right edge wrapped past the buffer width, the view is drawn in two columns. For
        // example, startX = 400 gives a source x of 400 and a right edge of 1040 % 690 = 350. That
        // draws 290 px from 400 and then 350 px from 0 at screen x 290.
        if (worldBufferRightSrc > worldBufferOffsetX) {
            if (worldBufferBottomSrc > worldBufferOffsetY) {
                drawTileAt(worldBufferOffsetX, worldBufferOffsetY, 640, 360, 0, 0);
            } else {
                drawTileAt(worldBufferOffsetX, worldBufferOffsetY, 640, 360 - worldBufferBottomSrc, 0, 0);
                drawTileAt(worldBufferOffsetX, 0, 640, worldBufferBottomSrc, 0, 360 - worldBufferBottomSrc);
            }
        } else if (worldBufferBottomSrc > worldBufferOffsetY) {
            drawTileAt(worldBufferOffsetX, worldBufferOffsetY, 640 - worldBufferRightSrc, 360, 0, 0);
            drawTileAt(0, worldBufferOffsetY, worldBufferRightSrc, 360, 640 - worldBufferRightSrc, 0);
        } else {
            drawTileAt(worldBufferOffsetX, worldBufferOffsetY, 640 - worldBufferRightSrc, 360 - worldBufferBottomSrc, 0, 0);
            drawTileAt(worldBufferOffsetX, 0, 640 - worldBufferRightSrc, worldBufferBottomSrc, 0, 360 - worldBufferBottomSrc);
            drawTileAt(0, worldBufferOffsetY, worldBufferRightSrc, 360 - worldBufferBottomSrc, 640 - worldBufferRightSrc, 0);
            drawTileAt(0, 0, worldBufferRightSrc, worldBufferBottomSrc, 640 - worldBufferRightSrc, 360 - worldBufferBottomSrc);
        }
    }

    /**
     * Draws tile rows startY..endY and columns startX..endX into the ring buffer. Tile (col, row)
     * goes to buffer cell (col % 23, row % 13). The tile index is column + cursorX * map row, so
     * cursorX is the row stride.
     */
    private static void renderTileRows(int startX, int startY, int endX, int endY) {
        int y = startY;
        while (y <= endY) {
            int bufRow = y % 13;
            int x;
            // With scrollRow >= 0, screen rows are mapped onto repeating 20-row bands. Each time y
            // passes above bonusScore, the band moves on and the threshold rises by 20 rows. Rows
            // outside the current band use the previous band, itemA.
            if (scrollRow < 0) {
                x = y;
            } else {
                if (y < bonusScore) {
                    itemA = scrollRow;
                    if (lastKillGroup < 0 || lastKillGroup > scrollRow) {
                        scrollRow++;
                    } else {
                        itemC += (scrollRow - lastKillGroup) + 1;
                        scrollRow = lastKillGroup;
                    }
                    bonusScore -= 20;
                }
                if (y < bonusScore || y >= bonusScore + 20) {
                    x = (y % 20) + (((cursorY / 20) - 1 - itemA) * 20);
                } else {
                    x = (y % 20) + (((cursorY / 20) - 1 - scrollRow) * 20);
                }
                // Java remainder can stay negative, so 20 is added to bring the row into 0..19.
                // For example, -3 % 20 = -3, which becomes 17.
                if (x < 0) {
                    x %= 20;
                    if (x < 0) {
                        x += 20;
                    }
                }
            }
            for (int x2 = startX; x2 <= endX; x2++) {
                int bufCol = x2 % 23;
                if (levelTypes[levelIndex] == 3) {
                    if (bufRow < 0) {
                        bufRow += 13;
                    }
                    // Records which tile index each buffer cell holds, so drawMap can redraw this
                    // level type from the buffer's contents. Here the index does not follow col +
                    // row * width.
                    mapRows[bufCol][bufRow] = x2 + (cursorX * x);
                }
                drawTopTile(backGraphics, bufCol * 30, bufRow * 30, x2 + (cursorX * x));
                if (levelTypes[levelIndex] != 3) {
                    drawBottomTile(backGraphics, bufCol * 30, bufRow * 30, x2 + (cursorX * x));
                    drawBottom2Tile(backGraphics, bufCol * 30, bufRow * 30, x2 + (cursorX * x));
                }
            }
            y++;
        }
    }

    /**
     * Draws the bottom tile layer for the given world rectangle straight onto graphics, rounding
     * negative y down as updateMapView does. Level type 2 draws no bottom tiles here.
     */
    public static void drawMap(Graphics graphics, int x, int y, int width, int height) {
        if (y < 0) {
            y -= 30;
        }
        int firstCol = x / 30;
        int firstRow = y / 30;
        int lastCol = (x + width - 1) / 30;
        int lastRow = (y + height - 1) / 30;
        GameCanvas.clipTo(graphics, 0, 0, 640, 360);
        if (y < 0) {
            y += 30;
        }
        int drawX = firstCol * 30 - x;
        for (int col = firstCol; col <= lastCol; col++) {
            int drawY = firstRow * 30 - y;
            for (int row = firstRow; row <= lastRow; row++) {
                if (levelTypes[levelIndex] == 3) {
                    int wrappedRow = row % 13;
                    if (wrappedRow < 0) {
                        wrappedRow += 13;
                    }
                    drawBottomTile(graphics, drawX, drawY, mapRows[col % 23][wrappedRow]);
                } else if (levelTypes[levelIndex] != 2) {
                    drawBottomTile(graphics, drawX, drawY, col + row * mapWidth);
                }
                drawY += 30;
            }
            drawX += 30;
        }
    }
}
