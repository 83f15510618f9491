import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameScreen extends GameCanvas implements Runnable {
    public static int mode;
    public static int scrollOffset;
    public static int lastRow;
    public static int menuIndex = 0;
    public Display display;
    static Sprite fontSprite;
    private static Sprite bottomTiles;
    private static Sprite logoSprite;
    private static Sprite bottom2Tiles;
    public static Sprite[] sprites;
    public static Sprite[] auxSprites;
    public static Actor player;
    private static Graphics screenGraphics;
    public static Actor bannerSprite;
    public static Actor bossActor;
    public static Actor dialogObject;
    public static int currentLevel;
    static int keyC;
    static int focusIndex;
    static int focusCount;
    static int focusTimer;
    public static Actor focusTarget;
    public static int menuState;
    public static int gridX;
    public static int gridY;
    public static int gridW;
    public static int gridH;
    public static boolean paused;
    public static boolean musicOn;
    public static Actor infoMenu;
    public static int levelIndex;
    private static boolean flashActive;
    public static int[] collected;
    private static int creditsAlpha;
    private static boolean introSeen;
    private static Actor foregroundSprite;
    public static byte maxHealth;
    public static byte maxEnergy;
    private static byte armorMax;
    private static byte defaultLives;
    private static int defaultPower;
    public static int elapsedTicks;
    public static Actor bossSprite;
    public static int pickupCount;
    public static int chainCount;
    public static int startIndex;
    public static int playerMode;
    private static int defaultMode;
    public static int cursorMode;
    public static String statusText;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[][] mapRows;
    public static Hero hero2;
    public static Actor bossActor2;
    public static boolean poolFull;
    public static int maxObjects;
    public static Actor[] actorQueue;
    private static String[] resourcePaths;
    private static String[] levelPalettes;
    static final int[] levelTypes;
    private static byte[] codeB;
    public static int mapWidth;
    public static int mapHeight;
    public static int indexC;
    public static int indexD;
    private static byte[] bottomTileIds;
    private static byte[] bottomTileFlags;
    private static byte[] bottom2TileIds;
    private static byte[] bottom2TileFlags;
    private static byte[] collisionData;
    private static byte[] dataF;
    private static byte[] dataG;
    public static int cursorX;
    public static int cursorY;
    private static int frameA;
    public static int bufX;
    public static int bufY;
    private static int availableCount;
    private static final int[][] blockTable;
    private static int lastA;
    private static int lastB;
    public static int currentState;
    private static int countA;
    private static int menuHeight;
    private static int countC;
    public static byte[][][] levelData;
    private static short[] keyCodes;
    public static int[][] scriptOffsets;
    private static int[] keyTable;
    static byte[] saveData;
    static int pressedKeys;
    private static int showMenu;
    private static int counterC;
    static int bitPos;
    private static int lastKeys;
    private static int lastKeyChar;
    private static int lastKeyMask;
    private static int keyHoldFrames;
    private static int counterB;
    private static int creditsTick;
    private static boolean flagA2;
    private static boolean flagB2;
    private static int flagValue;
    static int pendingSelect;
    static int priorityB;
    static int priorityC;
    private static boolean[] maskA;
    private static boolean[] maskB;
    public static int fadeAlpha;
    private static int cursorStep2;
    private static int cursorFrame;
    private static AnimatedWidget highlightSprite;

    private static void clearLevel() {
        clearObjects();
        codeB = null ;
        bossActor2 = null;
        backBuffer = null;
        backGraphics = null;
        Actor.actorStamp = 0;
        Actor.actorsLocked = false;
        Actor.actorTotal = 0;
        Actor.clearActors();
        levelData = null;
        keyCodes = null;
        scriptOffsets = null;
        System.gc();
        clearLevelData();
        cursorMode = 0;
        statusText = null;
        bottomTiles = null;
        logoSprite = null;
        bottom2Tiles = null;
        if (foregroundSprite != null) {
            // The sprite is unlinked first so that any other holder of this actor no longer
            // reaches it.
            foregroundSprite.sprite = null;
            foregroundSprite = null;
        }
        // Sprites 11, 12, 39 and 53 survive a level clear. All other slots are dropped.
        for (int i = 0; i < 74; i++) {
            if (sprites[i] != null && i != 12 && i != 11 && i != 53 && i != 39) {
                sprites[i] = null;
            }
        }
        for (int i = 0; i < maxObjects; i++) {
            if (actorQueue[i] != null) {
                actorQueue[i].sprite = null;
                actorQueue[i] = null;
            }
        }
        if (infoMenu != null) {
            infoMenu.sprite = null;
        }
        infoMenu = null;
        flashActive = false;
        // References are dropped before collecting. A 20 ms pause follows, and interruption is
        // ignored.
        GameCanvas.setScreen(4, false);
        fadeAlpha = 0;
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
    }

    public static void loadGame(boolean fromSave) {
        int savedFlags = 0;
        if (fromSave) {
            // Read before loadLevelObjects runs. Bit 256 is set again afterwards if either bit 256
            // or bit 16 was on.
            savedFlags = hero2.energy;
        } else {
            Actor.actorStamp = 0;
        }
        Actor.actorsLocked = false;
        Actor.actorTotal = 0;
        stopAllSounds();
        stopMusic2();
        clearObjects();
        loadLevelObjects(fromSave);
        if (fromSave && ((savedFlags & 256) != 0 || (savedFlags & 16) != 0)) {
            hero2.energy |= 256;
        }
        Hero.heroImageA = null;
        Hero.heroImageB = null;
        Hero.heroImageC = null;
        Hero.heroImageD = null;
        Hero.heroImageE = null;
        Hero.heroImageF = null;
        Hero.heroLoaded = false;
        bannerSprite = null;
        bossActor = null;
        bossSprite = null;
        if (!fromSave) {
            clearLevelData();
            System.gc();
            try {
                loadLevelData(levelIndex);
            } catch (Exception e) {
            }
        }
        if (fromSave) {
            resetClip();
            enterState(1);
            short sceneId;
            // A scene id of 0 at offset 16 means the save holds no scene. The level is then set up
            // fresh with default stats, as in a new game.
            if ((sceneId = readShort(saveData, 16)) != 0) {
                Actor actor;
                if (currentLevel > 0 && (actor = findObjectById(currentLevel)) != null && actor.kind == 5) {
                    actor.state |= 16;
                    actor.refresh();
                }
                hero2.finished = readShort(saveData, 18);
                hero2.lives = readInt(saveData, 20);
                hero2.shieldOn = readShort(saveData, 24) == 1;
                Hero.cameraX = readShort(saveData, 26);
                Hero.cameraY = readShort(saveData, 28);
                // Save layout, little-endian shorts: 18 finished, 20 lives (4-byte int), 24
                // shield, 26/28 camera, 30 max health, 32 max energy, 34 ticks, 36 mode, 38-44
                // collected, 52 start index, 54 + 2*level a per-level value. Bytes 70, 78+i and 81
                // are single flags.
                resetHud();
                collected[0] = readShort(saveData, 38);
                collected[3] = readShort(saveData, 40);
                // Stored in units of 16, so a saved 5 restores as 80.
                collected[2] = readShort(saveData, 42) << 4;
                collected[4] = readShort(saveData, 44);
                collected[5] = readShort(saveData, 54 + (levelIndex << 1));
                maxHealth = (byte) readShort(saveData, 30);
                maxEnergy = (byte) readShort(saveData, 32);
                elapsedTicks = readShort(saveData, 34);
                playerMode = (byte) readShort(saveData, 36);
                startIndex = readShort(saveData, 52);
                byte[] saveBuf1 = saveData;
                int pos1 = 70;
                byte[] saveBuf1Alias = saveBuf1;
                byte poolFlag;
                poolFull = (poolFlag = saveBuf1[pos1]) != 0;
                byte[] saveBuf2 = saveData;
                int pos2 = 81;
                byte[] saveBuf2Alias = saveBuf2;
                byte slotFlag;
                Actor.slotFlag = (slotFlag = saveBuf2[pos2]) != 0;
                for (int i = 0; i < Actor.slotFlags.length; i++) {
                    byte[] saveBuf3 = saveData;
                    int pos3 = i + 78;
                    byte[] saveBuf3Alias = saveBuf3;
                    byte slotByte = saveBuf3[pos3];
                    Actor.slotFlags[i] = slotByte != 0;
                }
                // A start index of -1 means none is recorded.
                if (startIndex != -1) {
                    pickupCount = 1;
                    chainCount = -60;
                }
            } else {
                resetMenu();
                setupLevel(levelIndex);
                elapsedTicks = 0;
                maxHealth = armorMax;
                elapsedTicks = defaultPower;
                maxEnergy = defaultLives;
                playerMode = defaultMode;
            }
        } else {
            resetMenu();
            setupLevel(levelIndex);
            // Zeroes the scene id, so a later resume from this buffer takes the fresh-setup path.
            writeShort(saveData, 16, (short) 0);
            elapsedTicks = 0;
            maxHealth = armorMax;
            maxEnergy = defaultLives;
            elapsedTicks = defaultPower;
            playerMode = defaultMode;
        }
        Hero.setHealth(maxHealth);
        resetPlayerState();
        resetTrackedEntity();
        switchScreen(8);
        if (pendingSelect >= 0) {
            clearAuxSprites();
        }
    }

    private static byte[] readMapHeader(int levelId) {
        byte[] data = GameCanvas.readBytes(levelId);
        byte[] header;
        // The header resource (id + 1) holds width and height as unsigned 16-bit little-endian
        // values. Bytes 40, 1 give 40 + 256 = 296.
        mapWidth = ((header = GameCanvas.readBytes(levelId + 1))[0] & 255) + ((header[1] & 255) << 8);
        mapHeight = (header[2] & 255) + ((header[3] & 255) << 8);
        new StringBuffer().append("map width  : ").append(mapWidth).toString();
        new StringBuffer().append("map height : ").append(mapHeight).toString();
        return data;
    }

    private static void loadLevelData(int levelId) {
        GameCanvas.loadResource(levelPalettes[levelId]);
        if (levelTypes[levelId] != 2) {
            dataF = readMapHeader(8);
            int offset1 = 10;
            byte[] data1;
            dataG = data1 = GameCanvas.readBytes(10);
        }
        // Taken from the header read at resource 8 before later header reads overwrite mapWidth
        // and mapHeight. When that read is skipped (type 2), these take whatever values the map
        // size held before.
        cursorX = mapWidth;
        cursorY = mapHeight;
        GameCanvas.closeStream();
        GameCanvas.loadResource(resourcePaths[levelId]);
        collisionData = readMapHeader(1);
        if (levelTypes[levelIndex] != 3) {
            bottomTileIds = readMapHeader(4);
            int offset2 = 6;
            byte[] data2;
            bottomTileFlags = data2 = GameCanvas.readBytes(6);
        }
        if (levelTypes[levelId] == 4 || levelTypes[levelIndex] == 3) {
            bottom2TileIds = readMapHeader(11);
            int offset3 = 13;
            byte[] data3;
            bottom2TileFlags = data3 = GameCanvas.readBytes(13);
            // Keeps the width of the second bottom layer, since mapWidth is replaced by each
            // header read.
            frameA = mapWidth;
        }
        // Map size times 30. A 40-tile-wide map gives 1200.
        indexC = mapWidth * 30;
        indexD = mapHeight * 30;
        GameCanvas.closeStream();
        // Stored -1 entries are treated as empty collision (0).
        for (int i = 0; i < collisionData.length; i++) {
            if (collisionData[i] == -1) {
                collisionData[i] = 0;
            }
        }
    }

    private static void clearLevelData() {
        bottomTileIds = null;
        bottomTileFlags = null;
        bottom2TileIds = null;
        bottom2TileFlags = null;
        collisionData = null;
        dataF = null;
        dataG = null;
    }

    public static int getTile(int x, int y) {
        // Outside the map to the left, right or below, the tile is 20. Above the top it is also
        // 20, except for type 3 levels, which return 0.
        if (x < 0 || x >= mapWidth || y >= mapHeight) {
            return 20;
        }
        if (levelTypes[levelIndex] == 3) {
            if (y < 0) {
                return 0;
            }
        } else if (y < 0) {
            return 20;
        }
        if (levelTypes[levelIndex] == 3) {
            // Type 3 levels repeat a 23 x 13 block pattern looked up through mapRows. x and y are
            // non-negative here, so the modulo stays in range.
            int blockX = x % 23;
            int blockY = y % 13;
            return collisionData[mapRows[blockX][blockY]];
        }
        return collisionData[x + (y * mapWidth)];
    }

    // Octagonal approximation of the length of (dx, dy).
    public static int approxHypot(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int minVal = dx > dy ? dy : dx;
        // This is max + min * 3/8 (1 - 1/2 - 1/4 + 1/8 of the smaller leg is dropped from dx +
        // dy). For dx = dy = 100: min = 100, 200 - 50 - 25 + 12 = 137, against an exact 141.
        return (dx + dy) - (minVal >> 1) - (minVal >> 2) + (minVal >> 3);
    }

    // Solves t*t + speed*t - offset = 0 and scales by the larger root.
    public static int solveDistance(int offset, int speed, int extra, int scale) {
        int negC = -offset;
        int bCoef = speed;
        int aCoef = 1;
        // Root (sqrt(speed^2 + 4*offset) - speed) / 2, or -1 when the discriminant is negative.
        // For offset = 6, speed = 1: discriminant 25, sqrt 5, root (5 - 1) / 2 = 2.
        int rootPos = 1 == 0 ? -1 : (bCoef * bCoef) - (aCoef * 4 * negC) < 0 ? -1 : (GameCanvas.isqrt((bCoef * bCoef) - (aCoef * 4 * negC)) - bCoef) / (aCoef * 2);
        int negC2 = -offset;
        int bCoef2 = speed;
        int aCoef2 = 1;
        // Other root (-sqrt(...) - speed) / 2. In the same example it is (-5 - 1) / 2 = -3.
        int rootNeg = 1 == 0 ? -1 : (bCoef2 * bCoef2) - (aCoef2 * 4 * negC2) < 0 ? -1 : (-GameCanvas.isqrt((bCoef2 * bCoef2) - (aCoef2 * 4 * negC2)) - bCoef2) / (aCoef2 * 2);
        // Both roots are -1 when the discriminant is negative, so that case lands here too. Past
        // this check the larger root is positive, so the division below never divides by zero.
        if (rootPos <= 0 && rootNeg <= 0) {
            return -1;
        }
        // Division binds tighter than the shift, so this is (scale / root) << 8. With scale 512
        // and root 2 the result is 256 << 8 = 65536.
        return scale / (rootPos > rootNeg ? rootPos : rootNeg) << 8;
    }

    private static Sprite loadSprite(int id) {
        Sprite sprite = new Sprite();
        byte[] data;
        if ((data = GameCanvas.readBytes(id)).length == 0) {
            return null;
        }
        sprite.load(data, 0);
        return sprite;
    }

    public static Sprite getSprite(int index) {
        if (index >= 74 || index < 0) {
            new StringBuffer().append("ERROR : sprite index [").append(index).append("] is out of range").toString();
            return null;
        }
        return sprites[index];
    }

    private static int writeByte(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        return pos;
    }

    /**
     * Little-endian: low byte first. Returns the position after the written bytes.
     */
    static int writeShort(byte[] buf, int pos, short value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        return pos;
    }

    /**
     * 258 is written as 2, 1, 0, 0.
     */
    static int writeInt(byte[] buf, int pos, int value) {
        buf[pos++] = (byte) value;
        buf[pos++] = (byte) (value >>> 8);
        buf[pos++] = (byte) (value >>> 16);
        buf[pos++] = (byte) (value >>> 24);
        return pos;
    }

    /**
     * The cast sign-extends, so 255, 255 reads as -1.
     */
    static short readShort(byte[] buf, int pos) {
        return (short) ((buf[pos++] & 255) | ((buf[pos] & 255) << 8));
    }

    private static int readInt(byte[] buf, int pos) {
        return (buf[pos++] & 255) | ((buf[pos++] & 255) << 8) | ((buf[pos++] & 255) << 16) | ((buf[pos] & 255) << 24);
    }

    /**
     * bufY starts at -1, so no entry is highlighted until the first move. availableCount may drop
     * below the table length when entries are hidden.
     */
    private static void initMenu(int menu) {
        bufY = -1;
        bufX = menu;
        availableCount = blockTable[menu].length;
        countA = 0;
        switch (menu) {
        case 0:
            lastA = 0;
            if (hasExtraSlot()) {
                blockTable[0][0] = 2;
            } else {
                blockTable[0][0] = 117;
            }
            break;
        case 1:
            lastA = 72;
            break;
        case 2:
            lastA = 71;
            bufY = -1;
            byte[] saveBuf1 = saveData;
            int index1 = 71;
            byte[] saveBuf1Alias = saveBuf1;
            // Save byte 71 is the same flag set once the credits finish; while it is 0, the last
            // entry is hidden.
            if (saveBuf1[index1] == 0) {
                availableCount--;
            }
            break;
        case 3:
            lastA = -1;
            if (lastB != -1) {
                short[] scores;
                // Adds the measured height of each text id that is not -1 to the panel height.
                short score1 = (scores = measureLine(fontSprite, getText(0, lastB), 430))[0];
                countA = fontSprite.measureText(score1);
            }
            if (currentState != -1) {
                short[] scores;
                short score1 = (scores = measureLine(fontSprite, getText(0, currentState), 430))[0];
                countA += fontSprite.measureText(score1);
            }
            break;
        case 4:
            lastA = 4;
            if (GameCanvas.screenId == 14) {
                // On screen 14, five entries are hidden.
                availableCount -= 5;
            } else if (!hasExtraSlot()) {
                availableCount--;
            }
            break;
        }
        if (bufX == 0) {
            menuHeight = 472;
        } else if (bufX == 1) {
            // For example, 4 entries give 4 * 42 + 6 = 174. countC below is then 229.
            menuHeight = (availableCount * 42) + 4 + 2;
        } else if (bufX == 3) {
            menuHeight = (availableCount * 56) + 4 + 2;
        } else if (bufX == 1) {
            menuHeight = ((availableCount * 42) + 4 + 2) - 2;
        } else if (bufX != 0 && bufX != 2) {
            menuHeight = (((availableCount * 44) + 4) + 4) - 4;
        } else {
            menuHeight = (availableCount * 56) + 4 + 20;
        }
        menuHeight += countA;
        countC = 55 + menuHeight;
    }

    /**
     * True when save byte 15 equals 1 or save byte 14 is positive.
     */
    private static boolean hasExtraSlot() {
        byte[] saveBuf1 = saveData;
        int index1 = 15;
        byte[] saveBuf1Alias = saveBuf1;
        if (saveBuf1[index1] != 1) {
            byte[] saveBuf2 = saveData;
            int index2 = 14;
            byte[] saveBuf2Alias = saveBuf2;
            if (saveBuf2[index2] <= 0) {
                return false;
            }
        }
        return true;
    }

    private static int clampMenuIndex(int menu, int index) {
        if (index > blockTable[menu].length - 1) {
            index = blockTable[menu].length - 1;
        }
        return index;
    }

    public static void drawPanel(int x, int y, int w, int h) {
        screenGraphics.setColor(16777215);
        GameCanvas.drawFrame(screenGraphics, x, y, 180, h);
        screenGraphics.setColor(0);
        drawRectOutline(screenGraphics, x, y, 180, h);
    }

    /**
     * bufY is clamped to 0..count-1. The highlight animation restarts only when the index actually
     * moves. The click sound plays even at the ends, unless channel 1 or 2 is busy.
     */
    private static void handleMenuInput(int count) {
        if (count <= 0) {
            return;
        }
        if (isPressed(16388)) {
            // Starting from -1, the first press of this mask clamps to 0.
            if (--bufY < 0) {
                bufY = 0;
            } else {
                cursorStep2 = 0;
                cursorFrame = 1;
                highlightSprite.playAnim(21, 1);
            }
            if (!isAnySoundOn()) {
                int index = 23;
                playSound(23, 1);
                return;
            }
            return;
        }
        if (isPressed(33024)) {
            if (++bufY >= count) {
                bufY = count - 1;
            } else {
                cursorStep2 = 0;
                cursorFrame = 1;
                highlightSprite.playAnim(21, 1);
            }
            if (!isAnySoundOn()) {
                int index2 = 23;
                playSound(23, 1);
            }
        }
    }

    /**
     * alpha is a percentage from 0 to 100. Pixels whose RGB equals 16711935 keep their value.
     * Without premult the base alpha is 255, so alpha 50 gives 127.
     */
    private static Sprite fadeSprite(Sprite sprite, int frame, int alpha, boolean premult) {
        if (frame < 0 || frame > sprite.frameCount) {
            return sprite;
        }
        for (int i = 0; i < sprite.frames[frame].length; i++) {
            if ((sprite.frames[frame][i] & 16777215) != 16711935) {
                int pixelAlpha = 255;
                if (premult) {
                    // The arithmetic shift can give a negative value; the & 255 below restores the
                    // byte.
                    pixelAlpha = sprite.frames[frame][i] >> 24;
                }
                int newAlpha = ((pixelAlpha & 255) * alpha) / 100;
                sprite.frames[frame][i] &= 16777215;
                sprite.frames[frame][i] |= (newAlpha & 255) << 24;
            }
        }
        return sprite;
    }

    public static int indexOfKey(int code) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCodes[i] == code) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Indexes start at 100: keyValue(100) is keyTable[0].
     */
    static int keyValue(int index) {
        return keyTable[index - 100];
    }

    /**
     * Uses record 1 of store "/ASBR", always exactly 512 bytes, so saveData must hold at least
     * 512. Loading from an empty store leaves saveData unchanged. Any exception is swallowed.
     */
    private static void saveRecord(boolean save) {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("/ASBR", true)).getNumRecords() <= 0) {
                if (!save) {
                    store.closeRecordStore();
                    return;
                }
                store.addRecord(saveData, 0, 512);
            } else if (save) {
                store.setRecord(1, saveData, 0, 512);
            } else {
                store.getRecord(1, saveData, 0);
            }
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            new StringBuffer().append("ERROR during RecordStore ").append(save ? "save" : "load").toString();
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
    }

    public static boolean isHeld(int mask) {
        if ((bitPos & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isPressed(int mask) {
        if ((pressedKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isReleased(int mask) {
        if ((lastKeys & mask) != 0) {
            return true;
        }
        return false;
    }

    public static boolean isRepeat(int mask) {
        // True only while the same key set as last frame has been held for fewer than 5 frames.
        if ((pressedKeys & mask) != 0 && pressedKeys == lastKeyMask && keyHoldFrames < 5) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyPressed() {
        if (isKeyActive()) {
            return true;
        }
        if (pressedKeys != 0) {
            return true;
        }
        return false;
    }

    public static boolean anyKeyHeld() {
        // Ignores presses of bits 131072 and 262144.
        if (pressedKeys != 0 && (pressedKeys & 131072) == 0 && (pressedKeys & 262144) == 0) {
            return true;
        }
        return false;
    }

    public static void clearKeys() {
        counterC = 0;
        bitPos = 0;
        pressedKeys = 0;
        lastKeys = 0;
        showMenu = 0;
        lastKeyChar = 0;
    }

    /**
     * Clears held and pressed state only. The released mask is left as is.
     */
    public static void releaseKeys(int mask) {
        bitPos &= ~mask;
        pressedKeys &= ~mask;
    }

    private static void drawText2(Sprite font, int y, String text, int maxWidth, int x, int scale, int dx, int dy, int flags) {
        drawScrollText(font, y, text, 320, x, scale, dx, 0, 1, true);
    }

    /**
     * creditsTick is the scroll speed. counterB moves by creditsTick - 2 each frame, so -1 scrolls
     * 3 per frame and -5 scrolls 7.
     */
    private static void drawScrollText(Sprite font, int frame, String text, int x, int top, int scale, int height, int lineHeight, int flags, boolean scrolling) {
        if (isPressed(33024)) {
            if (--creditsTick < -5) {
                creditsTick = -5;
            }
        } else if (isPressed(16388)) {
            // Skips 0 on the way up. Before the intro is seen (outside screen 24) the speed caps
            // at 2; after that it caps at -1.
            if (++creditsTick == 0) {
                creditsTick++;
            }
            if (!introSeen && GameCanvas.screenId != 24) {
                if (creditsTick > 2) {
                    creditsTick = 2;
                }
            } else if (creditsTick > -1) {
                creditsTick = -1;
            }
        }
        // A speed of 0 is never kept.
        if (creditsTick == 0) {
            creditsTick = -1;
        }
        if (!scrolling && creditsTick >= 0) {
            creditsTick = -1;
        }
        short[] scores = null;
        int width;
        if (scrolling) {
            width = font.measureText((scores = measureLine(font, text, scale))[0]);
        } else {
            String text2 = text;
            Sprite font1 = font;
            font.setText(text2, null);
            width = Sprite.lastWidth;
        }
        if (GameCanvas.screenId == 24) {
            // On screen 24 the scroll stops once the text's right end reaches 240, and
            // creditsAlpha is raised to 30.
            if (creditsAlpha < 30 && counterB < (-width) + 240) {
                creditsAlpha = 30;
            }
        } else if (counterB < top - width) {
            // The first finish sets save byte 71, saves, and goes to screen 1. Later finishes go
            // to screen 25. Without introSeen the text wraps back to 360.
            if (introSeen) {
                byte[] saveBuf1 = saveData;
                int index8 = 71;
                byte[] saveBuf1Alias = saveBuf1;
                if (saveBuf1[index8] != 0) {
                    switchScreen(25);
                } else {
                    writeByte(saveData, 71, 1);
                    saveRecord(true);
                    switchScreen(1);
                }
                creditsAlpha = 255;
                return;
            }
            counterB = 360;
        } else if (creditsTick > 0 && counterB >= height) {
            creditsTick = -1;
        }
        if (GameCanvas.screenId != 24 || counterB >= (-width) + 240) {
            counterB += creditsTick - 2;
        }
        GameCanvas.fillRect(screenGraphics, 0, top, 640, height);
        font.setFrame(frame);
        if (scrolling && scores != null) {
            Graphics graphics = screenGraphics;
            int counterB2 = counterB;
            short[] scores2 = scores;
            String text3 = text;
            Sprite font2 = font;
            font.drawText(graphics, text3, scores2, x, counterB2, lineHeight, 200, flags, -1);
            return;
        }
        Sprite font3 = font;
        Graphics screenGraphics2 = screenGraphics;
        String str = text;
        font3.drawTextLine(screenGraphics2, str, x, counterB, flags, true);
    }

    /**
     * Loads 34 sounds. An empty resource marks that id as unavailable in maskA. maskB must already
     * be allocated. An exception stops loading with the remaining ids left unmarked.
     */
    private static void loadSounds() {
        try {
            GameCanvas.openResource("/0");
            AnimatedWidget.initSoundBank(34);
            GameCanvas.loadResource("/17");
            maskA = null;
            maskA = new boolean[34];
            for (int i = 0; i < 34; i++) {
                byte[] soundData;
                if ((soundData = GameCanvas.readBytes(i)).length <= 0) {
                    maskA[i] = false;
                } else {
                    maskA[i] = true;
                    boolean loaded = maskB[i] && maskA[i];
                    AnimatedWidget.loadSound(soundData, GameCanvas.palette, i, loaded);
                }
            }
            GameCanvas.closeStream();
        } catch (Exception e) {
        }
    }

    public static void playSound(int id, int volume) {
        // Ids outside 0..33 and ids with no loaded data are ignored.
        if (id >= 0 && id < 34) {
            if (!maskA[id]) {
                return;
            }
            int category;
            // Category 0 is ids below 10 (and out-of-range ids). These play only while flagA2 is
            // set.
            if ((category = soundCategory(id)) == 0 && !flagA2 && id < 10) {
                return;
            }
            // Categories 1 and 2 cover ids 10..33, so for them only flagB2 allows play.
            if ((category != 1 && category != 2) || flagB2 || id < 10) {
                try {
                    // Nothing starts while channel 2 is busy.
                    if (AnimatedWidget.isChannelBusy(2)) {
                        return;
                    }
                } catch (Exception ex) {
                }
                AnimatedWidget.playChannel(category, id, volume, 100, 0);
                // priorityB records the last category 0 id, and priorityC the last category 1 or 2
                // id. Each clears the other.
                if (category == 0 && id < 10) {
                    priorityC = -1;
                    priorityB = id;
                }
                if ((category == 1 || category == 2) && id >= 10) {
                    priorityB = -1;
                    priorityC = id;
                }
            }
        }
    }

    public static void playSoundDefault(int id) {
        playSound(id, 1);
    }

    /**
     * id is a channel number. Stopping channel 0 clears priorityB, and channel 1 or 2 clears
     * priorityC.
     */
    public static void stopSound(int id) {
        if (id == 0) {
            priorityB = -1;
        }
        if (id == 1 || id == 2) {
            priorityC = -1;
        }
        AnimatedWidget.stopChannel(id);
    }

    public static void stopAllSounds() {
        priorityB = -1;
        priorityC = -1;
        AnimatedWidget.stopAllChannels();
    }

    /**
     * Channels 1 and 2 share one check, which is true if either is busy. Other ids give false.
     */
    static boolean isSoundPlaying(int id) {
        if (id == 1 || id == 2) {
            if (isAnySoundOn()) {
                return true;
            }
            return false;
        }
        if (id == 0) {
            if (isSoundOn()) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isAnySoundOn() {
        try {
            if (AnimatedWidget.isChannelBusy(1) || AnimatedWidget.isChannelBusy(2)) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    static boolean isSoundOn() {
        try {
            return AnimatedWidget.isChannelBusy(0);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Ids 13 and 18 are category 2, and other ids from 10 to 33 are category 1. Ids below 10 or at
     * 34 and above are category 0 and are stored in flagValue.
     */
    public static int soundCategory(int id) {
        int category = 0;
        if (id < 10 || id >= 34) {
            flagValue = id;
        } else {
            category = 1;
            if (id == 10) {
                category = 1;
            } else if (id == 13) {
                category = 2;
            } else if (id == 18) {
                category = 2;
            }
        }
        return category;
    }

    public static void stopMusic2() {
        priorityB = -1;
        AnimatedWidget.stopChannel(0);
    }
}
