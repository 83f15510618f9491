import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Main game screen — renders all UI, playfield, menus, HUD, and handles input.
 * Holds the game screen's shared static state and draws one 640x360 frame per renderFrame call.
 * All menu state is static, so it survives between screens and calls; each screen must reset what
 * it relies on.
 */
final class GameScreen extends GameCanvas implements Runnable
{
	public static final int MODE_NONE = 0;
	public static final int MODE_CUSTOM = 4;
	public static final int MODE_NORMAL = 5;
	public static final int MODE_FINE = 6;
	public static final int MODE_TALK = 7;
	public static final int MODE_SLOW = 8;
	public static final int MODE_CONFIRM = 9;
	public static final int MODE_TUTORIAL = 10;
	private static final int DELAY_DEFAULT = 30;
	public static int mode;
	public static int scrollOffset;
	public static int dialogLineCount;
	/**
	 * dialogTexts and choiceCounts are indexed by output line. More than 15 wrapped lines in total
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String[] dialogTexts = new String[15];
	private static int[] choiceCounts = new int[15];
	private static int choiceState = 0;
	private static int panelY = 0;
	public static int menuIndex = 0;
	private static boolean autoAdvance = true;
	private static int scrollStep;
	private static int scrollTimer;
	private static int scrollState;
	private static int[] fillColors = {16765440, 0, 16777215, 0, 16773120, 0};
	private static int[] mediumFontPalette = {16777215, 0, 16777215, 7572991, 16751382, 0, 11382189, 4013373, 3997440,
			0, 16711680, 0};
	private static String[] pageLines = null;
	private static int textCount;
	public Display display;
	private static Sprite bodyFont;
	static Sprite titleFont;
	private static Sprite bottomTiles;
	private static Sprite topTiles;
	private static Sprite bottom2Tiles;
	public static Sprite[] sprites;
	public static Sprite[] auxSprites;
	public static Actor player;
	private static boolean initDone;
	private static int[] achievementStates;
	private static Graphics screenGraphics;
	public static Actor bannerSprite;
	public static Actor bossActor;
	public static Actor buttonSprite;
	public static Actor dialogObject;
	public static int checkpointId;
	private static int leftBarWidth; // the left soft-key bar's width, also the touch area's left margin
	private static int rightBarWidth; // the right soft-key bar's width, also the touch area's right margin
	private static int bottomBandHeight; // height of the bottom band
	static int tapX;
	static int tapY;
	private static int pendingTapX;
	private static int pendingTapY;
	static int touchX;
	static int touchY;
	private static int pendingTouchX;
	private static int pendingTouchY;
	private static boolean touchReleased;
	private static int controlScheme; // 1 the on-screen pad, 0 touch; save byte 82
	private static int padX; // left edge of the control pad
	public static Actor focusTarget;
	private static int rowCount;
	private static int[] cellCounts;
	public static int[] rowValues;
	public static Actor tapPrompt;
	private static int selectedRow;
	private static int loadStep;
	private static boolean loaded;
	private static String[] errorLines;
	private static long lastFrameTime;
	private static int frameCount;
	private static boolean muted;
	public static int checkpointScore;
	public static int savedScore;
	private static int delayA;
	private static int checkpointPayScore;
	private static int delayC;
	private static int delayD;
	private static int delayE;
	private static int delayF;
	public static int posX;
	public static int posY;
	public static int lastSpawn;
	public static int menuState;
	public static int lives;
	private static int tempA;
	private static int tempB;
	public static int gridX;
	public static int gridY;
	public static int gridW;
	public static int gridH;
	private static int ticksElapsed;
	public static boolean paused;
	public static boolean musicOn;
	public static boolean ready;
	public static int[] menuOrder;
	private static int cameraFlags;
	public static int lives2;
	private static int maxLives;
	private static boolean gameOver;
	public static Actor infoMenu;
	public static int hoverIndex;
	public static int animTick;
	private static int screenWidth;
	private static int bannerOffset;
	public static Actor activeObject;
	public static boolean finished;
	private static int comboCount2;
	private static boolean bonusActive;
	private static int capWidth;
	private static int segmentWidth;
	private static boolean pressed;
	private static int holdTicks;
	private static int recordsDifficulty;
	private static String[] helpTexts;
	private static int helpTitleHeight;
	private static int[] helpPageCounts;
	private static int helpPage;
	private static int helpTotalPages;
	public static int levelIndex;
	private static int levelLimit;
	public static int activeGroup;
	private static boolean fxEnabled;
	public static boolean showHitBoxes;
	private static boolean suspended;
	public static boolean showCollision;
	private static boolean fadingIn;
	public static boolean fadingOut;
	public static boolean backgroundDrawn;
	private static boolean flashActive;
	private static int flashColor;
	private static long lastTickTime;
	public static int[] collected;
	public static int highScoreCount;
	private static final int[] scoreSteps;
	private static final int[] scoreBonuses;
	private static int shakeX;
	private static int shakeY;
	private static AnimatedWidget overlayFrame;
	private static int barTileWidth;
	private static int barTileHeight;
	private static int tileIndexC;
	public static int[] rankValues;
	public static int rankCount;
	public static int hintState;
	private static int[] colorCodes;
	private static int[] gaugeValues;
	public static int difficulty;
	private static int[] bulletX;
	private static int[] bulletY;
	private static int[] bulletKind;
	private static int bulletIndex;
	private static boolean bulletFired;
	private static int bossPhase;
	private static Player musicPlayer;
	private static int introStep;
	private static Image loadingImage;
	private static int introFrames;
	private static int introFrame;
	private static boolean musicOn2;
	private static int eventCount;
	private static int creditsTick;
	private static boolean introSeen;
	private static String creditsText;
	public static boolean bannerShown;
	public static int bannerTimer;
	/**
	 * The current letterbox bar height in px, moved toward bannerTimer or toward 180.
	 */
	private static int bannerDuration;
	private static Actor foregroundSprite;
	public static byte maxHealth;
	public static byte maxEnergy;
	private static byte armorMax;
	private static byte defaultLives;
	private static int defaultPower;
	public static int elapsedTicks;
	private static int[] thresholds;
	public static int levelCounter;
	public static String currentMapName;
	public static int attempts;
	public static Actor bossSprite;
	public static int comboCount;
	public static int comboBonus;
	public static int hitCount;
	public static int comboTimer;
	public static int timeLeft;
	public static int pickupCount;
	public static int chainCount;
	public static int startIndex;
	public static int endIndex;
	public static int playerMode;
	private static int defaultMode;
	public static int cursorMode;
	public static String statusText;
	private static boolean resumeFlag;
	private static int[] offsets;
	private static int offsetIndex;
	public static Image logoImage;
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
	private static int pendingGroup;
	private static int pendingRow;
	private static int groupTimer;
	private static int[] textColors;
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	public static Hero hero;
	public static boolean needsRepaint;
	public static Actor bossActor2;
	public static Actor hudActor;
	public static int spriteCapacity;
	public static Actor[] spritePool;
	public static Actor[] activeSprites;
	public static boolean poolFull;
	public static int maxObjects;
	public static Actor[] actors;
	public static int actorCount;
	public static Actor[] actorQueue;
	public static int queueCount;
	private static int[] freeSlots;
	private static int freeSlotCount;
	public static byte[] objectStateData;
	public static byte[] objectStates;
	private static String[] resourcePaths;
	private static String[] levelPalettes;
	private static int[] resourceSizes;
	static final int[] levelTypes;
	private static boolean[] fieldFlags;
	public static final int[] kindSprites;
	public static final int[] kind56Sprites;
	public static final int[] kind67Sprites;
	public static final int[] kind46Sprites;
	public static final int[] kind7Sprites;
	public static final int[] kind9Sprites;
	private static int[] paletteSprites;
	private static int[] paletteCounts;
	public static final int[][] pairTable;
	private static byte[] tileSetIds;
	private static byte[] objectList;
	private static int[] spritesNeeded;
	private static int[] slotFlags;
	private static int[] slotOffsets;
	private static int[] slotPositions;
	public static int mapWidth;
	public static int mapHeight;
	public static int worldWidth;
	public static int worldHeight;
	private static byte[] bottomTileIds;
	private static byte[] bottomTileFlags;
	private static byte[] bottom2TileIds;
	private static byte[] bottom2TileFlags;
	private static byte[] collisionData;
	private static byte[] topTileIds;
	private static byte[] topTileFlags;
	public static int cursorX;
	public static int cursorY;
	private static int mapRowWidth;
	public static int menuId;
	public static int selectedEntry;
	private static int stateBeforeChange;
	private static int availableCount;
	private static int labelOffset;
	private static final int[][] blockTable;
	private static int alertTitle;
	private static int menuTitle;
	public static int questionId;
	private static int titleHeight;
	private static int menuHeight;
	private static int panelHeight;
	private static int countD;
	public static byte[][][] levelData;
	private static short[] scriptKeys;
	public static int[][] scriptOffsets;
	private static int[] keyTable;
	static byte[] saveData;
	private static boolean newIconHidden;
	static int pressedKeys;
	private static int newKeys;
	private static int keysSinceRelease;
	static int heldKeys;
	static int bitCount;
	private static int lastKeys;
	private static int releasedKeys;
	private static int lastKeyMask;
	private static int keyHoldFrames;
	private static int skipCount;
	private static boolean seeking;
	private static int seekPos;
	private static int[][] lookupTable;
	private static boolean flagA;
	private static boolean flagB;
	private static int[] itemIndices;
	private static int[] codeValues;
	private static int errA;
	private static int errB;
	private static StringBuffer logBuffer;
	private static String logText;
	private static int counterA;
	private static int creditsY;
	private static int counterC;
	private static int[] musicLabels;
	private static int[] effectsLabels;
	private static int elapsedTicks2;
	private static boolean musicAllowed;
	private static boolean effectsAllowed;
	private static int lastSoundId;
	static int resumeMusicId;
	static int lastMusicId;
	static int lastEffectId;
	private static boolean[] soundLoaded;
	private static boolean[] soundPreloaded;
	/**
	 * Alpha used by the fade curtain. The fades clamp it to the range 0..255.
	 */
	public static int fadeAlpha;
	private static int fadeSpeed;
	private static int maxSteps;
	private static int angleStep;
	private static int angleBase;
	public static int flashTimer;
	private static int alpha;
	private static int fadeRed;
	private static int fadeGreen;
	private static int fadeBlue;
	/**
	 * Counts down 10 per pulse frame while the alert border shows; it wraps to 80.
	 */
	private static int pulseTimer;
	public static boolean flipped;
	private static boolean animating;
	private static int smallImageSlot;
	private static int largeImageSlot;
	private static int animC;
	private static int cursorFadeIn;
	private static int animE;
	private static int cursorFadeOut;
	private static int confirmOrigin;
	private static boolean closing;
	private static int cursorStep2;
	private static int cursorFrame;
	private static AnimatedWidget cursorSprite;
	private static AnimatedWidget highlightSprite;
	private static AnimatedWidget paletteSetC;
	private static int leftOffset;
	private static int stepWidth;
	private static int fadeFrames;
	private static int[] unlockLevels;
	private static int unlockedCount;
	public static int cursorIndex;
	private static int previousCursor;
	private static int progressIndex;
	public static int cameraX;       // camera X
	public static int cameraY;       // camera Y
	public static int auxState;
	public static int auxCounter;
	public static Sprite[] fonts;
	public static Actor leadActor;
	private static Graphics bufferGraphics;
	public static Actor escortActor;
	static int stateArg;
	private static int previousState;
	private static boolean skipStateInit;
	private static int targetCameraX;
	private static int targetCameraY;
	private static int cameraSpeedX;
	private static int cameraSpeedY;
	private static int cameraDriftX;
	private static int cameraDriftY;
	public static int playerScreenY;
	public static int cameraMinX;
	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;
	private static int cachedMinX;
	private static int cachedMaxX;
	public static int initialScrollSpeed;
	public static int pendingCameraLag;
	public static int cameraLag;
	public static int scrollVelocity;
	private static int lastTrackedAreaId;
	public static boolean cameraLocked;
	public static boolean snapCameraX;
	public static int[] viewRect;
	public static int resetCameraMask;
	public static Actor cameraTarget;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	private static int cameraLead;
	private static int trackedX;
	public static Actor cameraBoundsActor;
	public static boolean arenaMode;
	private static int shakeAmount;
	private static boolean shakePositive;
	private static int savedDifficulty;
	public static boolean overlayActive;
	public static boolean keyUpHeld;
	public static boolean keyDownHeld;
	private static boolean longDelay;
	public static boolean bannerPending;
	public static Actor dialogActor;
	public static int musicMode;
	private static int scrollTileRow;
	private static int scrollPrevRow;
	private static int scrollOffsetY;
	private static int scrollCounter;
	private static int[] levelMusic;
	public static int viewHeight;
	public static int selectedItem;
	public static int continueCount;
	private static int scrollPosition;
	private static String wrappedText;
	private static int stateCountdown;
	private static int stateTicks;
	private static int selectedSlot;
	public static int score;
	private static int bonusScore;
	private static int pendingPayouts;
	public static Actor markedActor;
	public static Actor overlayActor;
	public static boolean sceneFlag;
	public static int hpTableIndex;
	private static int[] palette;
	private static int itemA;
	private static int tileId;
	private static int tileTransform;
	private static int tileOffsetX;
	private static int tileOffsetY;
	static int focusCount;
	static int focusTimer;
	private static int creditsAlpha;
	private static int textShift;
	private static int flashSpeed;
	private static int flashHeight;
	public static int scrollX;
	public static int scrollY;
	public static int viewOffset;
	public static Actor partner;
	private static int bannerStep;
	public static int rankCursor;
	static int pendingExit;

	static
	{
		char[] punctuation = {'.', '!', '?', ',', ':'};
		initDone = false;
		achievementStates = new int[3];
		dialogObject = null;
		checkpointId = -1;
		leftBarWidth = 90;
		rightBarWidth = 90;
		bottomBandHeight = 56;
		tapX = -1;
		tapY = -1;
		pendingTapX = -1;
		pendingTapY = -1;
		touchX = -1;
		touchY = -1;
		pendingTouchX = -1;
		pendingTouchY = -1;
		touchReleased = false;
		controlScheme = 1;
		padX = 0;
		focusTarget = null;
		rowCount = 6;
		rowValues = new int[4];
		selectedRow = -1;
		loadStep = 0;
		loaded = false;
		// The message is kept as four separate lines, so nothing has to wrap it at draw time.
		errorLines = new String[]{"This application doesn't ", "support this display mode.", "Please reset the screen ",
				"to continue."};
		lastFrameTime = 0L;
		muted = false;
		menuOrder = new int[4];
		cameraFlags = 1;
		lives2 = 2;
		maxLives = 4;
		gameOver = false;
		hoverIndex = 0;
		animTick = 0;
		screenWidth = 320;
		finished = false;
		capWidth = -1;
		segmentWidth = -1;
		pressed = false;
		recordsDifficulty = 0;
		helpTexts = new String[6];
		helpPageCounts = new int[6];
		helpPage = 1;
		helpTotalPages = 0;
		fxEnabled = false;
		suspended = false;
		showCollision = false;
		fadingIn = false;
		fadingOut = false;
		backgroundDrawn = false;
		flashActive = false;
		flashColor = -1;
		lastTickTime = 0L;
		collected = new int[6];
		highScoreCount = 0;
		scoreSteps = new int[]{100, 200, 300};
		scoreBonuses = new int[]{100, 200, 300};
		shakeX = 0;
		shakeY = 0;
		overlayFrame = null;
		barTileWidth = -1;
		barTileHeight = -1;
		rankValues = new int[5];
		rankCount = 0;
		hintState = 0;
		colorCodes = new int[]{10, 12, 9, 11};
		int[] altColorCodes = {15, 17, 14, 16};
		gaugeValues = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5};
		difficulty = 0;
		bulletX = new int[8];
		bulletY = new int[8];
		bulletKind = new int[8];
		bulletIndex = -1;
		bulletFired = false;
		bossPhase = 0;
		musicPlayer = null;
		introStep = 0;
		eventCount = 0;
		creditsTick = 0;
		introSeen = false;
		creditsText = null;
		bannerShown = false;
		maxHealth = 30;
		maxEnergy = 30;
		armorMax = 30;
		defaultLives = 30;
		defaultPower = 0;
		elapsedTicks = 0;
		thresholds = new int[]{0, 100, 200, 400, 600, 800};
		comboCount = 0;
		comboBonus = 0;
		hitCount = 0;
		comboTimer = 0;
		timeLeft = 0;
		pickupCount = 0;
		startIndex = -1;
		endIndex = -1;
		cursorMode = 0;
		statusText = null;
		resumeFlag = false;
		offsets = new int[]{0, 11, -20, 0};
		offsetIndex = 0;
		lastKillGroup = -1;
		scrollRow = -1;
		pendingGroup = -1;
		pendingRow = -1;
		// These are RGB values written in decimal: 16777215 is 0xFFFFFF, 16711680 is 0xFF0000 and
		// 65535 is 0x00FFFF.
		textColors = new int[]{16777215, 16711680, 4210752, 255, 16777215, 16777215, 16777215, 65280, 16777215,
				16776960, 12632128, 0, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215,
				65535, 16777215, 16777215, 40863, 16777215, 16777215, 16777215, 16777215};
		needsRepaint = false;
		spriteCapacity = 50;
		// The literal 50 must stay equal to spriteCapacity.
		spritePool = new Actor[50];
		activeSprites = new Actor[3];
		poolFull = false;
		maxObjects = 1000;
		// The literal 1000 must stay equal to maxObjects, because actorQueue, freeSlots and
		// objectStates below are sized from maxObjects.
		actors = new Actor[1000];
		actorQueue = new Actor[maxObjects];
		freeSlots = new int[maxObjects];
		freeSlotCount = 0;
		// Each object gets 24 bytes, so 1000 objects take 24000 bytes.
		objectStateData = new byte[maxObjects * 24];
		objectStates = new byte[maxObjects];
		resourcePaths = new String[]{"/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
		// This array holds the same paths as resourcePaths, so a change to one list must be made
		// to the other as well.
		levelPalettes = new String[]{"/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13"};
		resourceSizes = new int[]{5, 2, 3, 3, 2, 4, 5, 1};
		levelTypes = new int[]{4, 3, 4, 4, 3, 4, 4, 4, 4};
		boolean[] levelFlags = {true, false, false, false, false, false, false, false, false};
		boolean[] lateLevelFlags = {false, false, false, false, false, false, true, true, true};
		boolean[] emptyLevelFlags = {false, false, false, false, false, false, false, false, false};
		fieldFlags = new boolean[]{true, true, true, true, true, true, true, true, true};
		kindSprites = new int[]{0, -1, 1, 2, 3, 1, 4, 59, 5, 47, 6, 7, 8, 60, 9, 25, 10, 7, -1, 11, -1, 13, 14, 7, 40, 16,
				15, 48, -1, 52, 36, 44, 36, -1, 42, 61, -1, -1, -1, -1, 45, 30, -1, 31, 32, 33, 29, 7, 13, -1, 7, 28, -1,
				-1, 19, -1, 19, -1, 20, -1, 21, 70, -1, -1, 22, -1, 23, -1, 26, 38, 43, -1, 51, 7, 53, 54, 55, -1, 62,
				0, 56};
		kind56Sprites = new int[]{19, 67};
		kind67Sprites = new int[]{24, 27, 27, 27, 34, 35, -1, -1, 63, 63, 64, 66, 49, 68, 69};
		kind46Sprites = new int[]{29, 0};
		kind7Sprites = new int[]{59, 65};
		kind9Sprites = new int[]{47, 71};
		paletteSprites = new int[]{0};
		paletteCounts = new int[]{4};
		pairTable = new int[][]{{0, -1}, {3, 1}, {5, 2}, {6, 3}};
		tileSetIds = new byte[]{11, 10, 12, 10, 3, 3, 4, 3, 6, 5, 7, 5, 6, 5, 7, 5, 3, 3, 4, 4, 1, 0, 2, 0, 8, 10, 9, 10,
				11, 10, 12, 10};
		spritesNeeded = new int[74];
		// This table has 74 entries, the same length as spritesNeeded above. The values combine bits:
		// 384 is 256 | 128 and 257 is 256 | 1.
		slotFlags = new int[]{1, 384, 384, 128, 0, 384, 0, 128, 0, 128, 3, 128, 384, 0, 384, 384, 0, 384, 0, 0, 0, 384,
				384, 0, 384, 0, 384, 384, 384, 384, 0, 0, 384, 0, 0, 0, 0, 0, 0, 384, 384, 0, 0, 0, 1, 0, 257, 0, 384, 0,
				0, 0, 1, 1, 0, 0, 0, 384, 0, 384, 384, 384, 0, 384, 0, 384, 384, 384, 0, 384, 384, 0, 0, 128};
		slotOffsets = new int[]{39, 1, 90, 0, 44, 0, 80, 1, 68, 0, 75, 1, 42, 0, 55, 0, 46, 0, 80, 1, 50, 0, 90, 1, 37,
				0, 55, 0, 57, 0, 25, 1};
		slotPositions = new int[]{44, 0, 1, 46, 0, 1, 50, 0, 0, 15, 1, 2, 13, 1, 2, 40, 1, 2, 49, 1, 2, 53, 0, 1, 53, 7,
				1, 68, 0, 1, 56, 0, 0, 57, 0, 0};
		menuId = 0;
		labelOffset = 0;
		blockTable = new int[][]{{2, 1, 3, 32}, {11, 12, 4, 6, 0, 8}, {35, 36, 37}, {14, 15},
				{83, 84, 123, 97, 5, 113, 7, 87}, {106, 107, 108, 109}};
		alertTitle = -1;
		menuTitle = -1;
		questionId = -1;
		titleHeight = 0;
		menuHeight = 0;
		panelHeight = 0;
		countD = 0;
		keyTable = new int[]{6, 2, 4, 2, 2, 4, 9, 2, 4, 8, 4, 9, 6, 4, 4};
		saveData = new byte[512];
		newIconHidden = false;
		skipCount = 0;
		seeking = false;
		seekPos = 0;
		// Every row is the same except the second value, which doubles from 2 to 512 across the
		// nine rows.
		lookupTable = new int[][]{{1024, 2, 4, 8, 16}, {1024, 4, 4, 8, 16}, {1024, 8, 4, 8, 16}, {1024, 16, 4, 8, 16},
				{1024, 32, 4, 8, 16}, {1024, 64, 4, 8, 16}, {1024, 128, 4, 8, 16}, {1024, 256, 4, 8, 16},
				{1024, 512, 4, 8, 16}};
		flagA = false;
		flagB = false;
		itemIndices = new int[]{2, 2, 1, 1, 2, 0, 3, 2, 2};
		codeValues = new int[]{51, 52, 53, 54};
		errA = 0;
		errB = 0;
		counterA = 0;
		creditsY = 0;
		counterC = 0;
		musicLabels = new int[]{21, 20};
		effectsLabels = new int[]{21, 20};
		musicAllowed = false;
		effectsAllowed = false;
		resumeMusicId = -1;
		lastMusicId = -1;
		lastEffectId = -1;
		soundLoaded = null;
		soundPreloaded = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, false, true, true, true, false, false, true, true, true,
				true, true, true};
		fadeAlpha = 0;
		fadeSpeed = 4;
		maxSteps = 10;
		// Integer division gives 360 / 10 / 2 = 18.
		angleStep = 360 / maxSteps / 2;
		angleBase = 0;
		flashTimer = 0;
		alpha = 255;
		fadeRed = 120;
		fadeGreen = 120;
		fadeBlue = 120;
		pulseTimer = 80;
		flipped = false;
		animating = false;
		smallImageSlot = 0;
		largeImageSlot = 0;
		animC = 0;
		cursorFadeIn = 0;
		animE = 0;
		cursorFadeOut = 0;
		confirmOrigin = 0;
		closing = false;
		cursorStep2 = 0;
		cursorFrame = 0;
		cursorSprite = null;
		highlightSprite = null;
		paletteSetC = null;
		leftOffset = -1;
		stepWidth = -1;
		fadeFrames = 0;
		unlockLevels = new int[]{0, 2, 5, 7};
		unlockedCount = 1;
		cursorIndex = 0;
		previousCursor = 0;
		progressIndex = -1;
		viewRect = new int[4];
		// Any bit but 1, the flags updateGame passes each frame, so that only initCamera snaps
		// the view to the hero.
		resetCameraMask = 2;
		levelMusic = new int[]{1, 2, 3, 4, 5, 8, 1, 2};
		// No continue is offered, so a failure asks for a retry.
		continueCount = -1;
		// -1: no retry pending; the answer to the retry question sets it to 0.
		pendingExit = -1;
	}
	
	/**
	 * Fills dialogTexts from one entry, or from the entries startRow..endRow, and sets mode and
	 * dialogLineCount. Returns false only when startRow is -1.
	 */
	public static boolean showText(int newMode, int table, int startRow, int endRow)
	{
		// -1 means there is no row, and the mode and text buffers are left unchanged.
		if (startRow == -1)
		{
			return false;
		}
		mode = newMode;
		if (newMode == MODE_NONE || newMode == MODE_CUSTOM || newMode == MODE_NORMAL || newMode == MODE_TALK)
		{
			// In these modes a single entry is wrapped at the narrower width of 370 with no choice
			// values. dialogLineCount becomes its line count, which is at least 1.
			dialogLineCount = splitText(getText(table, startRow), 0, false, newMode)
					+ 1;
		}
		else
		{
			// A reversed or equal range shows exactly one entry.
			if (endRow < startRow)
			{
				endRow = startRow;
			}
			dialogLineCount = endRow - startRow + 1;
			int nextIndex;
			// Each entry is written on the line after the last line the previous entry wrapped
			// into, so the output line index can run ahead of the entry count. For example, with
			// two entries where the first wraps into three lines, the next line is written at
			// index 3, and the entry it holds is still startRow + 1.
			for (int lineIndex = 0, entry = 0; lineIndex < dialogLineCount; lineIndex = nextIndex, lineIndex++, entry++)
			{
				String line;
				nextIndex = splitText(line = getText(table, startRow + entry),
						lineIndex, newMode != MODE_FINE, newMode);
				// splitText returns the index of the last line it wrote, so this adds the extra
				// wrapped lines to dialogLineCount. The loop bound grows with them. In the example above,
				// dialogLineCount goes from 2 to 4.
				dialogLineCount += nextIndex - lineIndex;
			}
			// setScroll(0) runs before resetScroll below, so this branch applies the scroll clamp
			// and check first; resetScroll then runs for every mode.
			setScroll(0);
		}
		int lineIndex = 1;
		autoAdvance = true;
		resetScroll();
		return true;
	}
	
	// Wraps the text into dialogTexts starting at index; a leading digit gives the lines their choice value.
	// Returns the index of the last line written.
	private static int splitText(String text, int index, boolean wrapped, int mode)
	{
		int wrapWidth = 370;
		int partCount = 0;
		short start = 0;
		// Text that is null or one character long writes nothing and returns index. The caller
		// still counts it as one line, and dialogTexts keeps its old contents there.
		if (text != null && text.length() > 1)
		{
			if (wrapped)
			{
				if (mode != MODE_CONFIRM)
				{
					// The first character is read as a digit value, so '3' stores 3. In
					// MODE_CONFIRM this is skipped and choiceCounts[index] keeps whatever the
					// caller put there.
					choiceCounts[index] = text.charAt(0) - 48;
				}
				wrapWidth = 490;
			}
			short[] splits;
			// The first value of the wrapLines result is the line count and drives the loop, one
			// break per line after the first. A value of 3 gives two breaks at 3 and 2, so the
			// text becomes three lines.
			for (int remaining = (splits = wrapLines(titleFont, text, wrapWidth))[0]; remaining > 1; remaining--)
			{
				partCount++;
				// Break ends are read at a stride of 2. Index is 2 * partCount - 1, so the first
				// break end comes from splits[1] and the second from splits[3].
				short end = splits[-1 + (partCount << 1)];
				dialogTexts[index + partCount - 1] = text.substring(start, end);
				if (wrapped && partCount > 1)
				{
					// Continuation lines copy the choice value of the entry's first line, so every
					// line of one entry reports the same value.
					choiceCounts[index + partCount - 1] = choiceCounts[index];
				}
				start = end;
			}
			dialogTexts[index + partCount] = text.substring(start);
			if (wrapped && partCount > 0)
			{
				choiceCounts[index + partCount] = choiceCounts[index];
			}
			return index + partCount;
		}
		return index;
	}
	
	public static boolean showMessage(int count, int row, int state)
	{
		// choiceState and choiceCounts[0] are set before showText checks the row. A row of -1
		// still overwrites them even though false is returned.
		choiceState = state;
		if (count > 0)
		{
			choiceCounts[0] = count;
		}
		else
		{
			// Any count of zero or less is stored as -1. Because MODE_CONFIRM wraps without
			// reading a digit, this value spreads to the continuation lines of the first entry.
			choiceCounts[0] = -1;
		}
		// getText only checks whether the table is 0. Any levelIndex of 0 or more therefore reads
		// from GameCanvas.getString.
		if (showText(MODE_CONFIRM, 1 + levelIndex, row, row))
		{
			return true;
		}
		return false;
	}
	
	private static void drawHint(int hintX, int hintY)
	{
		auxSprites[4].drawFrame(screenGraphics, 12, 0, 0, hintY, 0, 0, 0);
		GameCanvas.setBlendColor(Integer.MIN_VALUE);
		// The band is 640 wide and 88 tall, starting at hintY.
		GameCanvas.fillBlended(screenGraphics, 0, hintY, 640, 88);
		// tickCount % 10 < 5 shows the prompt for 5 ticks out of every 10, which makes it blink.
		if (GameCanvas.stateTimer % 10 < 5 && mode == MODE_TUTORIAL)
		{
			// The prompt's y is fixed at 330, or 340 in MODE_CONFIRM, whatever hintY is; in
			// MODE_SLOW nothing is drawn. hintX is not used.
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
		}
		else if (GameCanvas.stateTimer % 10 < 5 && mode == MODE_CONFIRM)
		{
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 340, 3, true);
		}
		else if (GameCanvas.stateTimer % 10 < 5 && mode != MODE_SLOW)
		{
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
		}
	}
	
	private static void setScroll(int value)
	{
		// The offset never passes dialogLineCount, the line count from the last showText.
		scrollOffset = Math.min(value, dialogLineCount);
		if (isScrollFinished())
		{
			resetScroll();
		}
	}
	
	private static void resetScroll()
	{
		int lineIndex = 30;
		// Every reset restarts the timer at DELAY_DEFAULT (30) with step and state cleared.
		scrollTimer = DELAY_DEFAULT;
		scrollStep = 0;
		scrollState = 0;
	}
	
	private static boolean isScrollFinished()
	{
		// -1 is the only scrollState that counts as finished; resetScroll puts it back to 0.
		if (scrollState == -1)
		{
			return true;
		}
		return false;
	}
	
	static String getText(int table, int index)
	{
		String text;
		// Table 0 reads pageLines; every other table value reads the same
		// GameCanvas.getString(index), whatever the number.
		return text = table == 0 ? pageLines[index] : GameCanvas.getString(index);
	}

	//
	// wrap text to the given width; line start offsets and line widths go into Sprite.lineBuffer
	//
	static short[] wrapLines(Sprite sprite, String text, int width) {
		if (text == null) {
			return null;
		}
		if (Sprite.lineBuffer == null) {
			Sprite.lineBuffer = new short[TextRules.maxLineEntries];
		}
		short[] lines = Sprite.lineBuffer;

		int h = 1;
		int textLength = text.length();

		textCount = 0;
		for (int charIndex = 0; charIndex < textLength; charIndex++) {
			char ch = text.charAt(charIndex);
			// A newline ends the line without a width check. The next line starts just after the
			// newline.
			if (ch == '\n') {
				// line buffer is full, as below
				if (h >= lines.length - 3) {
					break;
				}
				// move the cursor to the next line
				lines[h++] = (short) (charIndex + 1);
				lines[h++] = (short) textCount;
				textCount = 0;
				continue;
			} else if (ch == '\\') {
				// skip the escaped character
				charIndex++;
				continue;
			}

			int copyWidth = sprite.charWidth(ch) + sprite.charSpacing();
			textCount += copyWidth;
			if (textCount > width) { // wrap
				// line buffer is full: this break and the last line need two entries each
				if (h >= lines.length - 3) {
					break;
				}

				char firstCharCanCut = ch;
				char firstCharRestricted = ch;

				boolean noStartChar = false;
				for (int t = 0; t < TextRules.noLineStartChars.length; t++) {
					if (TextRules.noLineStartChars[t] == firstCharCanCut) {
						noStartChar = true;
						break;
					}
				}

				boolean breaksBefore = false;
				if (noStartChar) {
					breaksBefore = true;
				} else {
					for (int z = 0; z < TextRules.noLineStartMarks.length; z++) {
						if (TextRules.noLineStartMarks[z] == firstCharRestricted) {
							breaksBefore = true;
							break;
						}
					}
				}
				// A character that may not start a line pulls the previous character (or a whole
				// escape pair) onto the next line with it.
				if (breaksBefore) {
					if (charIndex > 2 && text.charAt(charIndex - 2) == '\\') {
						charIndex -= 2;
					}
					charIndex--;
				}

				// move backwards to check for word boundaries
				//
				boolean restricted = (isAlphaNum(text.charAt(charIndex)));
				int count = 0;
				char lastChar = 10;

				int start = (h > TextRules.lineStartOffset ? lines[h - TextRules.lineStartOffset] : 0);
				int seek = charIndex - 1;
				// Walks back over the alphanumerics and escapes of the current word, taking their
				// widths off, and stops at the newline or at this line's start.
				if (restricted) {
					do {
						lastChar = text.charAt(seek);
						textCount -= sprite.charWidth(lastChar) + sprite.charSpacing();
					} while (lastChar != 10 && (isAlphaNum(lastChar) || lastChar == '\\') && --seek > start);
				}

				if (seek > start && lastChar != 10) {
					count = charIndex - (seek + 1);
				}

				// The overflowing character moves down, alone or with its word, so its width is
				// removed either way.
				if (count > 0) {
					charIndex -= count;
				}
				textCount -= copyWidth;

				// A space at the break is dropped. Otherwise charIndex is stepped back so the loop
				// measures this character again on the new line.
				if (text.charAt(charIndex) == ' ') {
					lines[h++] = (short) (charIndex + 1);
					lines[h++] = (short) textCount;
				} else {
					lines[h++] = (short) (charIndex);
					lines[h++] = (short) textCount;
					charIndex--;
				}
				textCount = 0;
			}
		}
		lines[h++] = (short) textLength;
		lines[h++] = (short) textCount;
		// Two entries per line, so h >> 1 is the line count.
		lines[0] = (short) (h >> 1);
		return lines;
	}

	private static boolean isAlphaNum(char ch) {
		return (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z');
	}

	GameScreen(Object t_TV, Object s_ScreenObj) {
		super(t_TV, null);
		GameCanvas.setStartTime(System.currentTimeMillis());
		initSlots();
		((GameCanvas) this).initCanvas();
		sprites = new Sprite[74];
		GameCanvas.gameState = 33;
		screenGraphics = GameCanvas.mainGraphics;
		try {
			loadingImage = Image.createImage("/loading.png");
		} catch (java.io.IOException e) {
			loadingImage = Image.createImage(1, 1);
		}
	}

	protected final void pointerPressed(int x, int y) {
		int index;
		if ((index = touchedButton(x, y)) != -1) {
			// Button index i becomes bit 2 << i, so index 4 becomes 32.
			pressButton(2 << index);
		}
		pendingTouchX = x;
		pendingTouchY = y;
	}

	protected final void pointerReleased(int x, int y) {
		pendingTouchX = x;
		pendingTouchY = y;
		pendingTapX = x;
		pendingTapY = y;
		touchReleased = true;
		// The bits gathered since the last release move to releasedKeys.
		if (keysSinceRelease != 0) {
			releasedKeys = keysSinceRelease;
			keysSinceRelease = 0;
		}
	}

	protected final void pointerDragged(int x, int y) {
		int index;
		// Pressing only when the bit is not already set stops each drag step from calling
		// clearKeys again.
		if ((index = touchedButton(x, y)) != -1 && !isPressed(2 << index)) {
			pressButton(2 << index);
		}
		pendingTouchX = x;
		pendingTouchY = y;
	}

	static boolean isTapped(int left, int top, int width, int height) {
		return inRect(tapX, tapY, left, top, width, height);
	}

	static boolean isScreenTapped() {
		if (tapX == -1 && tapY == -1) {
			return false;
		}
		// (-1, -1) means no touch. A point counts anywhere above the bottom band, and inside that
		// band only between the two margins.
		if ((tapX >= leftBarWidth && tapX <= 640 - rightBarWidth
				&& tapY > 360 - bottomBandHeight && tapY < 360) || (tapY >= 0 && tapY <= 360 - bottomBandHeight)) {
			return true;
		}

		return false;
	}

	static boolean isTouched(int left, int top, int width, int height) {
		return inRect(touchX, touchY, left, top, width, height);
	}

	private static boolean inRect(int x, int y, int left, int top, int width, int height) {

		// Edges are inclusive.
		if ((x == -1 && y == -1) || (x < left || x > left + width || y < top || y > top + height)) {
			return false;
		}
		return true;
	}

	private static boolean hitButton(int x, int y, int centerX, int centerY, int radius) {
		// The circle has radius 62 and is centred 62 px right of and below the given point.
		return inRadius(x, y, centerX + 62, centerY + 62, 62);
	}

	static boolean inRadius(int x, int y, int centerX, int centerY, int radius) {
		if ((x == -1 && y == -1)) {
			return false;
		}

		int dx = x - centerX;
		int dy = y - centerY;

		int distance = approxHypot(Math.abs(dx), Math.abs(dy));

		if (distance > radius) {
			return false;
		}
		return true;
	}

	public static boolean usesPad() {
		if (controlScheme == 1) {
			return true;
		}
		return false;
	}

	private static void pressButton(int keyIndex) {
		clearKeys();
		newKeys |= keyIndex;

		// In this mode the listed single bits are replaced by fixed bit sets rather than added to
		// them.
		if (GameCanvas.gameState == 8 && levelTypes[levelIndex] == 3 && !usesPad()) {
			switch (keyIndex) {
			case 8:
				newKeys = 17 * 4;
				break;
			case 128:
				newKeys = 17 * 16;
				break;
			case 2:
				newKeys = 20;
				break;
			case 512:
				newKeys = 320;
				break;
			default:
				break;
			}
		}

		heldKeys |= newKeys;
		keysSinceRelease |= newKeys;
	}

	private static int touchedButton(int x, int y) {
		if ((GameCanvas.gameState == 21 && mode == MODE_SLOW) || GameCanvas.gameState == 8 || (GameCanvas.gameState == 21 && mode == MODE_TUTORIAL)) {
			if (x != -1 && y != -1 && y < 360) {
				if (x > leftBarWidth && x < 640 - rightBarWidth || y < 300) {
					// The 74x61 top-right corner never yields a button.
					if (inRect(x, y, 566, 0, 74, 61)) {
						return -1;
					}
					if (usesPad()) { // pad controls
						if (levelTypes[levelIndex] != 3) {
							if (hitButton(x, y, 430, 225, 125)) {
								return 4;
							}
							if (hitButton(x, y, 520, 125, 125)) {
								return 1;
							}
						}
						if (inRect(x, y, padX - 20, 132, 248, 248)) {
							int region = regionOf(x, y, padX - 20 + 82, padX - 20 + 165, 214, 297);
							// The centre cell is not a control on the pad.
							if (region == 4) {
								return -1;
							}
							return region;
						}
					} else {
						if (levelTypes[levelIndex] == 3
								&& inRect(x, y, hero.x - cameraX - 22, hero.y - cameraY - 20 - 60, 45, 60)) {
							hero.targetX = -1;
							hero.targetY = -1;
							return 4;
						}
						if (focusTarget != null && cellCounts != null
								&& x >= cellCounts[0] - cameraX && x <= cellCounts[2] - cameraX
								&& y >= cellCounts[1] - cameraY && y <= cellCounts[3] - cameraY) {
							if (rowCount == 1) {
								return 1;
							}
							return 4;
						}
						if (isTapPromptAt(x, y)) {
							return -1;
						}
						if (Actor.hitTest(x, y)) {
							return -1;
						}
						if (hero.state != 250 && hero.state != 244) {
							// A zero-height hit box is filled from bounds before use, and this
							// changes hero.
							if (hero.hitBox[1] == hero.hitBox[3]) {
								hero.hitBox[1] = hero.bounds[1];
								hero.hitBox[3] = hero.bounds[3];
							}
							int left = hero.x - cameraX - 37;
							return regionOf(x, y, left, left + 75, hero.hitBox[1] - cameraY - 15, hero.hitBox[3] - cameraY + 15);
						}
						int left = hero.x - cameraX - 59;
						int right = left + 119;
						int top = hero.y - cameraY - 59;
						int bottom = top + 119;
						return regionOf(x, y, left, right, top, bottom);
					}
				}
				return -1;
			}
			return -1;
		}
		return -1;
	}

	private static int regionOf(int x, int y, int left, int right, int top, int bottom) {
		int region = -1;
		if (x == -1 && y == -1) {
			return region;
		}
		// cell of a 3x3 grid: row * 3 + column
		region = ((y < top) ? 0 : ((y > bottom) ? 2 : 1)) * 3;
		region += (x < left) ? 0 : ((x > right) ? 2 : 1);

		// Stage one splits the middle band in two. With left 100 and right 200, x 150 gives 3 and
		// x 151 gives 5.
		if ((usesPad() && y > top && y < bottom)) { // pad input
			if (x > left && x <= (left + right) / 2) {
				return 3;
			} else if (x > (left + right) / 2 && x < right) {
				return 5;
			}
		}
		return region;
	}

	public static void updateRowCoords() {
		if (rowValues == null) {
			rowValues = new int[4];
		}
		// A 110x90 box in front of the hero on the side it faces.
		int left = hero.x;
		if (hero.facingRight) {
			left = hero.x - 110;
		}

		rowValues[0] = left;
		rowValues[1] = hero.y - 90;
		rowValues[2] = left + 110;
		rowValues[3] = hero.y;
	}

	public static void setFocus(Actor actor, int rowIndex, int[] jumpRegion) {
		// Refocusing the same actor only refreshes its rectangle.
		if (focusTarget != null && focusTarget.id == actor.id) {
			if (focusTarget.type == 51) {
				jumpRegion = actor.bounds;
			}
			setFocusRect(jumpRegion);
			return;
		}
		// A new actor wins only with a lower row index, or with row 1 over row 1. After clearFocus
		// sets rowCount to 6, any index from 0 to 5 is accepted.
		if (actor != null && (rowIndex >= 0 && rowIndex < 6) && (rowIndex < rowCount || (rowIndex == 1 && rowCount == 1))) {
			rowCount = rowIndex;
			focusTarget = actor;
			if (actor.type == 51) {
				jumpRegion = actor.bounds;
			}
			setFocusRect(jumpRegion);
		}
	}

	private static void setFocusRect(int[] coords) { // sets the interaction bounds around an actor
		if (focusTarget != null) {
			if (cellCounts == null) {
				cellCounts = new int[4];
			}

			// World coordinates padded 15 px on each side. touchedButton subtracts the camera.
			cellCounts[0] = coords[0] - 15;
			cellCounts[1] = coords[1] - 15;
			cellCounts[2] = coords[2] + 15;
			cellCounts[3] = coords[3] + 15;
		}
	}

	public static void clearFocus() { // removes the focused actor tracking
		rowCount = 6;
		focusTarget = null;
		cellCounts = null;
		cellCounts = new int[4];
	}

	public static void showTapPrompt(int x, int y, int row) {

		// The actor is built once. Later calls only move it, and the row is kept from the first
		// call.
		if (tapPrompt == null) {
			tapPrompt = new Actor();
			tapPrompt.sprite = getSprite(9);
			tapPrompt.type = 14;
			tapPrompt.setAnimation(27 << 1);
			tapPrompt.depth = 302;
			tapPrompt.flags = 0 << 1;
			tapPrompt.x = x;
			tapPrompt.y = y;
			tapPrompt.register();
			selectedRow = row;
		}
		tapPrompt.x = x;
		tapPrompt.y = y;
	}

	public static void removeTapPrompt(int reqRow) {
		// -1 removes the prompt whatever its row.
		if (tapPrompt != null && (selectedRow == reqRow || reqRow == -1)) {
			tapPrompt.remove();
			tapPrompt = null;
			selectedRow = -1;
		}
	}

	private static boolean isTapPromptAt(int x, int y) {
		if (tapPrompt == null) {
			return false;
		}
		// A 75 px square centred on the prompt, in screen coordinates.
		return inRect(x, y, tapPrompt.x - 37 - cameraX, tapPrompt.y - 37 - cameraY, 75, 75);
	}


	private static void playLevelCue()
	{
		if (musicMode == 1)
		{
			playSound(9, 1);
		}
		else if (levelMusic[levelIndex] != -1)
		{
			playSound(levelMusic[levelIndex], 1);
		}
	}

	public static void changeState(int newState)
	{
		// a state may redirect to another one; repeat until it settles
		while (true) {
			scrollPosition = 0;
			stateBeforeChange = GameCanvas.gameState;
			helpTotalPages = 0;
			initDone = true;
			stateTimer = 0;
			stateCountdown = -1;
			stateTicks = 0;
			if (newState == 27)
				stopAllSounds();
			if (newState == 9) {
				fadeFrames = 0;
				clearLevel();
				resetCounters();
				stopSound(0);
				startLevel();
				break;
			}
			if (newState != 12 && newState != 13) {
				if (newState == 15) {
					GameCanvas.stateTimer = 0;
					menuHeight = 0;
					panelHeight = 55;
					// States 10 and 22 are reached from here by redirect, so returning from them
					// keeps this music playing.
					if (stateBeforeChange != 10 && stateBeforeChange != 22) {
						stopSound(0);
						playSound(6, 1);
					}
					if (achievementStates != null && achievementStates.length == 3) {
						for (int i = 0; i < 3; i++) {
							switch (i) {
							case 0:
								if (collected[0] >= 7 && achievementStates[i] == 0)
									achievementStates[i] = 1;
								break;
							case 1:
								if (difficulty == 2 && achievementStates[i] == 0)
									achievementStates[i] = 1;
								break;
							case 2:
								if (collected[0] > 1 && difficulty == 2 && levelIndex == 1 && collected[0] >= 28
										&& achievementStates[i] == 0)
									achievementStates[i] = 1;
								break;
							default:
								break;
							}
							writeByte(saveData, i + 132, achievementStates[i]);
						}
					}
					boolean newAchievement = false;
					for (int i = 0; i < 3; i++) {
						if (achievementStates[i] == 1) {
							newAchievement = true;
							break;
						}
					}
					// Any achievement still marked 1 sends the change on to state 22 first. The
					// loop then runs again with the same stateBeforeChange, because
					// GameCanvas.gameState is assigned only after the loop.
					if (newAchievement) {
						newState = 22;
						continue;
					}
					boolean unlocksLevel = false;
					for (int i = 1; i < unlockLevels.length; i++)
						if (levelIndex + 1 == unlockLevels[i]) {
							unlocksLevel = true;
							break;
						}
					boolean gameFinished = saveData[15] == 1;
					// Coming back from 10 skips this redirect, so 15 cannot bounce to 10 a second
					// time.
					if (unlocksLevel && !gameFinished && stateBeforeChange != 10) {
						newState = 10;
						continue;
					}
					break;
				}
				// Entering 8 or 21 from state 9 only plays the level cue.
				if (newState != 8 && newState != 21 || GameCanvas.gameState != 9) {
					// previousState is set at the end of every change, so a return to 8 from 17
					// goes back to 17.
					if (newState == 8 && previousState == 17) {
						newState = 17;
					} else if (newState == 29) {
						initMenu(2);
					} else if (newState == 30) {
						initMenu(5);
						fadeFrames = 0;
					} else if (newState == 4) {
						savedDifficulty = difficulty;
					} else if (newState == 28) {
						initMenu(3);
					} else if (newState == 6) {
						if (longDelay)
							stateCountdown = 360;
						else
							stateCountdown = 150;
					} else if (newState == 2) {
						fadeFrames = 0;
						resetMenu();
						initMenu(0);
						longDelay = false;
						switch (GameCanvas.gameState) {
						case 2:
						case 3:
						case 4:
						case 5:
						case 6:
						case 18:
						case 19:
						case 20:
						case 22:
						case 28:
						case 29:
						case 30:
							break;
						default:
							stopSound(0);
							playSound(0, 1);
							break;
						}
					} else if (newState == 14) {
						if (GameCanvas.gameState == 8 || GameCanvas.gameState == 21)
							pauseGame();
						initMenu(1);
						keyDownHeld = false;
						keyUpHeld = false;
						if (!hasProgress())
							selectedSlot = -1;
						stopAllSounds();
					} else if (newState == 23) {
						questionId = 19;
						initMenu(3);
						menuTitle = 70;
						selectedItem = -1;
					} else if (newState == 5) {
						menuHeight = 0;
						for (int page = 0; page < 6; page++) {
							switch (page) {
							case 0:
								helpTexts[page] = getText(0, 128);
								break;
							case 1:
								helpTexts[page] = getText(0, 129);
								break;
							case 2:
								helpTexts[page] = getText(0, 47);
								break;
							case 3:
								{
									helpTexts[page] = getText(0, 48);
									// The title height is measured before the title is padded with
									// blank lines.
									short[] titleLines = wrapLines(titleFont, helpTexts[page], 588);
									helpTitleHeight = titleFont.getTextHeight(titleLines[0]);
									helpTexts[page] = new StringBuffer().append("\n\n").append(helpTexts[page]).append("\n\n\n")
											.append(getText(0, 98)).toString();
									break;
								}
							case 4:
								helpTexts[page] = getText(0, 49);
								break;
							case 5:
								helpTexts[page] = getText(0, 50);
								break;
							default:
								break;
							}
							short[] lines = wrapLines(titleFont, helpTexts[page], 588);
							short lineCount = lines[0];
							int height;
							if ((height = titleFont.getTextHeight(lineCount)) > menuHeight)
								menuHeight = height;
							// ten lines per page
							helpTotalPages += (lineCount + 10 - 1) / 10;
							helpPageCounts[page] = (lineCount + 10 - 1) / 10;
						}
						// The page height is fixed at 13 lines, replacing the tallest page found
						// in the loop.
						menuHeight = titleFont.getTextHeight(13);
						panelHeight = 55 + menuHeight;
					} else if (newState == 20) {
						wrappedText = titleFont.wrap(getText(0, 27), 440);
					}
				} else {
					playLevelCue();
				}
			} else {
				pauseGame();
				dialogActor = null;
				if (newState == 13 && continueCount >= 0) {
					newState = 31;
					continue;
				}
				questionId = 25;
				initMenu(3);
				menuTitle = 59;
				playSound(7, 1);
			}
			break;
		}
		overlayActive = false;
		if (newState == 21 && mode != MODE_SLOW && mode != MODE_CONFIRM || newState == 13 || newState == 12 || newState == 17
				|| newState == 16 || newState == 31)
			overlayActive = true;
		// skipStateInit suppresses initState for this one change only; it is cleared right after.
		if (newState == 21 && mode == MODE_SLOW)
			skipStateInit = true;
		GameCanvas.stateTimer = 0;
		previousState = GameCanvas.gameState;
		GameCanvas.gameState = newState;
		if (!skipStateInit)
			initState();
		skipStateInit = false;
	}

	private static void drawBuffered(int x, int y, int w, int h) {
		if (bufferGraphics == null)
			bufferGraphics = GameCanvas.mainGraphics;
		GameCanvas.fillRect(bufferGraphics, x, y, w, h);
	}

	private static void initCamera() {
		cameraY = 0;
		cameraX = 0;
		targetCameraY = 0;
		targetCameraX = 0;
		cameraSpeedY = 0;
		cameraSpeedX = 0;
		playerScreenY = 0;
		cameraLocked = false;
		snapCameraX = false;
		if (levelTypes[levelIndex] == 3)
		{
			// vertically scrolling level
			scrollCounter = 0;
			scrollTileRow = -1;
			scrollStep = 0;
			scrollRow = -1;
			// scrollOffsetY works out to viewHeight, since scrollRow is -1.
			scrollPrevRow = -1 - 1;
			scrollOffsetY = viewHeight - 20 - 20 * scrollRow;
			playerScreenY = 350;
			// It is called before this function sets cameraX and cameraY, and its targets are then
			// overwritten.
			updateCameraBounds();
			cameraX = targetCameraX = hero.x - 320;
			cameraY = targetCameraY = hero.y - 350;
			pendingCameraLag = 0;
			cameraLag = -10;
			initialScrollSpeed = -10;
			scrollVelocity = cameraLag << 8;
			return;
		}
		scrollRow = -1;
		scrollStep = 0;
		cameraLag = 0;
		clearCameraBounds();
		// Passing the full reset mask makes the camera snap to the hero at once.
		updateCamera(resetCameraMask);
	}

	public static void updateCamera(int flags) {
		if (cameraBoundsActor == null)
			clearCameraBounds();
		if ((flags & resetCameraMask) != 0) {
			hero.resetMotion();
			cameraTarget = hero;
			Actor.lastAttacker = null;
			clearCameraBounds();
			cameraDriftY = 0;
			cameraDriftX = 0;
			cameraLead = 320;
		}
		// Returns before the world clamp, shake and viewRect refresh.
		if (arenaMode)
			return;
		if (!cameraLocked) {
			if (cameraTarget == hero) {
				if (hero.isInactive()) {
					return;
				}
				// shift the lead distance towards the direction of movement
				if (!Hero.isBusyAction(hero.state) && hero.state != 101 && hero.state != 92 && hero.state != 11) {
					if (cameraTarget.facingRight && cameraTarget.velocityX < 0) {
						if ((cameraLead += 30) >= 426)
							cameraLead = 426;
					} else if (!cameraTarget.facingRight && cameraTarget.velocityX > 0 && (cameraLead -= 30) <= 213) {
						cameraLead = 213;
					}
				}
				if (Hero.partner != null && (Hero.mount == null || Hero.mount.type != 43)) {
					// The view is centred on the midpoint of both actors: hero 1000 and partner
					// 1200 give 1100 - 320 = 780.
					targetCameraX = hero.x + (Hero.partner.x - hero.x >> 1) - 320;
				} else if (Actor.focusEnemy != null && Actor.focusEnemy.type == 72) {
					targetCameraX = hero.x + (Actor.focusEnemy.x - hero.x >> 1) - 320;
				} else if (Hero.carrier != null && Hero.carrier.type == 43 || Hero.mount != null && Hero.mount.type == 43) {
					if (Hero.carrier != null)
						targetCameraX = Hero.carrier.x - 320;
					else if (Hero.mount != null)
						targetCameraX = Hero.mount.x - 320;
				} else if (cameraTarget == hero && (cameraTarget.state == 60 || cameraTarget.state == 61
						|| cameraTarget.state == 62 || cameraTarget.state == 148 || cameraTarget.state == 149
						|| cameraTarget.state == 150 || cameraTarget.state == 210 || cameraTarget.state == 59
						|| cameraTarget.state == 65 || cameraTarget.state == 258 || cameraTarget.state == 259
						|| cameraTarget.state == 260 || cameraTarget.state == 261 || cameraTarget.state == 262
						|| cameraTarget.state == 263 || cameraTarget.state == 264 || cameraTarget.state == 265
						|| cameraTarget.state == 266 || Hero.climbing || Hero.mount != null && Hero.mount.type == 51
						|| cameraTarget.state == 38 && cameraTarget.heldObject != null
								&& cameraTarget.heldObject.type == 22)) {
					targetCameraX = cameraTarget.x - 320;
				} else if (cameraTarget == hero && cameraTarget.state == 317) {
					if (cameraTarget.facingRight && cameraTarget.velocityX < 0)
						cameraLead = 480;
					else if (!cameraTarget.facingRight && cameraTarget.velocityX > 0)
						cameraLead = 160;
					targetCameraX = cameraTarget.x - cameraLead;
				} else
					targetCameraX = cameraTarget.x - cameraLead - 60;
				// While airborne, no branch below matches for the hero in other actions, so
				// targetCameraY keeps last frame's value and the view holds still vertically
				// during a jump.
				if ((!cameraTarget.onGround && (Hero.mount == null || Hero.mount.type != 43) || cameraTarget.state == 203
						|| cameraTarget.state == 204 || cameraTarget.state == 62) && (flags & resetCameraMask) == 0) {
					if (cameraTarget == hero && (cameraTarget.state == 28 || cameraTarget.state == 29
							|| cameraTarget.state == 315 || cameraTarget.state == 318)) {
						targetCameraY = cameraTarget.y + 90;
					} else if (cameraTarget == hero && (cameraTarget.state == 148 || cameraTarget.state == 149
							|| cameraTarget.state == 150 || cameraTarget.state == 210 || cameraTarget.state == 59
							|| cameraTarget.state == 65 || cameraTarget.state == 258 || cameraTarget.state == 259
							|| cameraTarget.state == 260 || cameraTarget.state == 261 || cameraTarget.state == 262
							|| cameraTarget.state == 263 || cameraTarget.state == 264 || cameraTarget.state == 265
							|| cameraTarget.state == 266 || Hero.climbing
							|| cameraTarget.state == 38 && cameraTarget.heldObject != null
									&& cameraTarget.heldObject.type == 22)) {
						targetCameraY = cameraTarget.y - 180;
					} else if (cameraTarget != hero) {
						targetCameraY = cameraTarget.y - 180;
					}
				} else {
					targetCameraY = cameraTarget.y - 225;
				}
				// keep the target's box inside a 60 pixel margin
				if (cameraTarget.bounds[1] < targetCameraY + 60) {
					targetCameraY = cameraTarget.bounds[1] - 60;
				} else if (cameraTarget.bounds[3] > targetCameraY + 360 - 60) {
					targetCameraY = cameraTarget.bounds[3] + 60 - 360;
				}
				if (cameraOffsetX != 0 || cameraOffsetY != 0) {
					if (cameraOffsetX != 0)
						targetCameraX = cameraTarget.x - 320 + cameraOffsetX;
					if (cameraOffsetY != 0)
						targetCameraY = cameraTarget.y - 180 + cameraOffsetY;
				}
			} else if (cameraTarget != null) {
				// For this carrier the horizontal speed is set directly instead of a target.
				// speeds[1] is compared shifted left by 8, so velocityX carries 8 fractional bits.
				if (cameraTarget.type == 43 && (cameraTarget.state == 1 || cameraTarget.state == 4)) {
					if (cameraTarget.facingRight) {
						if (Actor.intersects(hero.hitBox, viewRect)) {
							// Between 320 and 480 px from the left edge at full speed, no branch
							// assigns, so cameraSpeedX keeps its previous value.
							if (cameraTarget.x - cameraX >= 320 && (cameraTarget.x - cameraX >= 480
									|| cameraTarget.velocityX != cameraTarget.speeds[1] << 8)) {
								if (cameraTarget.x - cameraX >= 480 && cameraTarget.x - cameraX < 560
										&& cameraTarget.velocityX == cameraTarget.speeds[1] << 8) {
									cameraSpeedX = cameraTarget.speeds[1];
								} else if (cameraTarget.x - cameraX >= 560 && Math.abs(cameraTarget.velocityX)
										>= Math.abs(cameraTarget.speeds[1] << 8) * 50 / 100) {
									cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
								}
							} else {
								cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
							}
						} else if (cameraTarget.hitBox[2] > viewRect[2]) {
							cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
						} else
							cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
					} else if (Actor.intersects(hero.hitBox, viewRect)) {
						if (cameraTarget.x - cameraX <= 320 && (cameraTarget.x - cameraX <= 160
								|| cameraTarget.velocityX != cameraTarget.speeds[1] << 8)) {
							if (cameraTarget.x - cameraX > 80 && cameraTarget.x - cameraX <= 160
									&& cameraTarget.velocityX == cameraTarget.speeds[1] << 8) {
								cameraSpeedX = cameraTarget.speeds[1];
							} else if (cameraTarget.x - cameraX <= 80
									&& cameraTarget.velocityX <= cameraTarget.speeds[1] << 8) {
								cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
							}
						} else {
							cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
						}
					} else if (cameraTarget.hitBox[0] < viewRect[0]) {
						cameraSpeedX = cameraTarget.speeds[1] * 50 / 100;
					} else
						cameraSpeedX = cameraTarget.speeds[1] * 150 / 100;
				} else {
					targetCameraX = cameraTarget.x - 320;
				}
				targetCameraY = cameraTarget.y - 180;
			}
			// The left and top edges are checked first, so a rectangle smaller than the view pins
			// it to those edges.
			if (cameraBoundsActor != null && cameraBoundsActor.bounds != null && cameraBoundsActor.mode == 1) {
				int i_4 = cameraBoundsActor.bounds[0];
				int i_5 = cameraBoundsActor.bounds[1];
				int i_6 = cameraBoundsActor.bounds[2];
				int j_2 = cameraBoundsActor.bounds[3];
				if (targetCameraX < i_4)
					targetCameraX = i_4;
				else if (targetCameraX + 640 > i_6)
					targetCameraX = i_6 - 640;
				if (targetCameraY < i_5) {
					targetCameraY = i_5;
				} else if (targetCameraY + 360 > j_2) {
					targetCameraY = j_2 - 360;
				}
			}
			// cameraLag is the horizontal step limit: 30 while the area stays the same, and one
			// higher, up to 60, on each frame the area differs from the last one tracked.
			if (lastTrackedAreaId != cameraTarget.areaId) {
				if (cameraLag < 60)
					cameraLag++;
			} else
				cameraLag = 30;
			lastTrackedAreaId = cameraTarget.areaId;
			// A bound of 0 means no bound; clearCameraBounds sets all four to 0. The maxima are
			// right and bottom edges, so the view size is subtracted.
			if (cameraMinX > 0 && targetCameraX < cameraMinX) {
				targetCameraX = cameraMinX;
			} else if (cameraMaxX > 0 && targetCameraX > cameraMaxX - 640) {
				targetCameraX = cameraMaxX - 640;
			}
			if (cameraMinY > 0 && targetCameraY < cameraMinY) {
				targetCameraY = cameraMinY;
			} else if (cameraMaxY > 0 && targetCameraY > cameraMaxY - 360) {
				targetCameraY = cameraMaxY - 360;
			}
			// Slow motion divides each step with integer division: a step of 7 with factor 3 moves
			// 2.
			int j_3 = 1;
			if (Actor.slowMotion && Actor.slowMotionFactor > 0)
				j_3 = Actor.slowMotionFactor;
			// A reset snaps to the target and clears the min/max limits only after they were
			// applied this frame.
			if ((flags & resetCameraMask) != 0) {
				cameraX = targetCameraX;
				cameraY = targetCameraY;
				cameraSpeedX = 0;
				cameraSpeedY = 0;
				cameraMaxY = 0;
				cameraMaxX = 0;
				cameraMinY = 0;
				cameraMinX = 0;
			} else if (cameraTarget.type == 43 && (cameraTarget.state == 1 || cameraTarget.state == 4)) {
				cameraX += cameraSpeedX / j_3;
				cameraSpeedY = limitStep(targetCameraY - cameraY, 42);
				cameraY += cameraSpeedY / j_3;
			} else {
				cameraSpeedX = limitStep(targetCameraX - cameraX, cameraLag);
				cameraSpeedY = limitStep(targetCameraY - cameraY, 42);
				cameraX += cameraSpeedX / j_3;
				cameraY += cameraSpeedY / j_3;
			}
			// snapCameraX is one-shot and is cleared when used.
			if (snapCameraX
					|| Hero.carrier != null && Hero.carrier.type == 43 && Hero.carrier.readyFlags[3]
					|| Hero.mount != null && Hero.mount.type == 43 && Hero.mount.readyFlags != null && Hero.mount.readyFlags[3]) {
				snapCameraX = false;
				cameraX = targetCameraX;
			}
		}

		if (Hero.cameraFixed) {
			cameraX = cameraTarget.x - 320;
			cameraY = cameraTarget.y - 180;
		}

		if (cameraX < 0) {
			cameraX = 0;
		} else if (cameraX > worldWidth - 640) {
			cameraX = worldWidth - 640;
		}
		if (cameraY < 0) {
			cameraY = 0;
		} else if (cameraY > worldHeight - 360) {
			cameraY = worldHeight - 360;
		}

		// screen shake: alternate the vertical offset while it decays
		if (shakeAmount > 0) {
			int j_2 = shakeAmount;
			if ((shakeAmount & 0x1) != 0)
				j_2 = -j_2;
			cameraY += j_2;
			shakeAmount--;
		}
		// The banner resets only once the camera has stopped and every actor is idle.
		if (bannerPending && cameraSpeedX == 0 && cameraSpeedY == 0 && Actor.allIdle())
			resetBanner();

		// viewRect holds left, top, right and bottom of the 640x360 view.
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 640;
		viewRect[3] = cameraY + 360;
	}

	private static void updateCameraBounds() {
		if (bossActor != null && (bossActor.readyFlags[0] || bossActor.isDying()) && cameraLocked
				|| GameCanvas.gameState == 21)
		{
			targetCameraX = cameraX;
			targetCameraY = cameraY;
			viewRect[0] = cameraX;
			viewRect[1] = cameraY;
			viewRect[2] = cameraX + 640;
			viewRect[3] = cameraY + 360;
			return;
		}

		cameraTarget = hero;
		if (pendingCameraLag != 0)
		{
			cameraLag = pendingCameraLag;
			pendingCameraLag = 0;
		}

		// Same 8 fractional bits as velocityY: -10 becomes -2560.
		scrollVelocity = cameraLag << 8;
		Actor target = cameraTarget;
		int min_x = target.bounds[0] / 30;
		int max_x = target.bounds[2] / 30;
		int row = target.y / 30;
		int columns = worldWidth / 30;
		findLimits: {
			if (arenaMode) {
				// A value other than -1 means the arena limits were already found, so they are
				// kept; -1 marks "no wall found yet".
				if (cameraMinX != -1)
					break findLimits;
				cameraMinX = -1;
				cameraMaxX = -1;
				if (Actor.arenaCount > 0) {
					cameraMinX = cachedMinX;
					cameraMaxX = cachedMaxX;
					break findLimits;
				}
				// the arena lies between two wall tiles (22) on the target's row
				for (int j_2 = 0; j_2 < columns; j_2++) {
					if (collisionData[j_2 + row * mapWidth] == 22) {
						if (cameraMinX != -1) {
							// The arena span is the left edge of the first wall tile 22 on the row
							// to the right edge of the second, so cameraMaxX here is a right view
							// edge, not a maximum left edge. When the span is narrower than 640 it
							// is centred: walls giving 300 and 800 move cameraMinX to 230 and
							// cameraMaxX to 870.
							if ((cameraMaxX = (j_2 + 1) * 30) - 640 < cameraMinX)
								cameraMaxX = (cameraMinX -= cameraMinX - (cameraMaxX - 640) >> 1) + 640;
							cachedMinX = cameraMinX;
							cachedMaxX = cameraMaxX;
							break findLimits;
						}
						cameraMinX = j_2 * 30;
					}
				}
			}
			// widen outwards until a wall tile is met on each side
			int leftTile = 0;
			int rightTile = 0;
			while (min_x > 0 && leftTile != 22 || max_x < columns && rightTile != 22) {
				if (min_x > 0 && leftTile != 22) {
					min_x--;
					leftTile = getTile(min_x, row);
				}
				if (max_x < columns && rightTile != 22) {
					max_x++;
					rightTile = getTile(max_x, row);
				}
			}
			cameraMinX = min_x * 30;
			if ((cameraMaxX = (max_x + 1) * 30 - 640) < cameraMinX)
				cameraMaxX = cameraMinX -= cameraMinX - cameraMaxX >> 1;
			if (cameraMinX > cameraMaxX)
				cameraMinX = cameraMaxX;
			// trackedX changes only when the limits are recomputed, not when an earlier branch
			// leaves the block.
			trackedX = target.x;
		}

		if (arenaMode) {
			// Arena limits hold a left edge and a right edge, so their midpoint minus 320 centres
			// the 640-wide view in the arena.
			targetCameraX = (cameraMinX + cameraMaxX >> 1) - 320;
		} else if (!Actor.cameraHeld)
		{
			if ((targetCameraX = trackedX - 320) < cameraMinX)
				targetCameraX = cameraMinX;
			else if (targetCameraX > cameraMaxX)
				targetCameraX = cameraMaxX;
		}

		// Moves the target by cameraLag on every call; with -10 the view rises 10 px per call.
		targetCameraY += cameraLag;
		playerScreenY = cameraTarget.y - targetCameraY;
		if (!Actor.freeVertical)
		{
			// Keeps the target between 117 and 350 px from the top. At either limit its vertical
			// velocity is clamped to the scroll velocity, so the scroll carries it along.
			if (playerScreenY <= 117)
			{
				playerScreenY = 117;
				if (cameraTarget.velocityY < scrollVelocity)
					cameraTarget.velocityY = scrollVelocity;
			} else if (playerScreenY >= 350)
			{
				playerScreenY = 350;
				if (cameraTarget.velocityY > scrollVelocity)
					cameraTarget.velocityY = scrollVelocity;
			}
		}

		cameraX += limitStep(targetCameraX - cameraX, 20);
		cameraY += limitStep(targetCameraY - cameraY, 50);
		viewRect[0] = cameraX;
		viewRect[1] = cameraY;
		viewRect[2] = cameraX + 640;
		viewRect[3] = cameraY + 360;
	}

	private static int limitStep(int distanceGot, int limit)
	{
		// Moves half the remaining distance, capped at limit. Division truncates toward zero, so 9
		// gives 4, -9 gives -4, and 1 gives 0: the camera can stop a pixel short.
		if ((distanceGot /= 2) > limit)
		{
			distanceGot = limit;
		} else if (distanceGot < -limit) {
			distanceGot = -limit;
		}
		return distanceGot;
	}

	public static void setCameraBounds(Actor boundsActor) {
		cameraBoundsActor = boundsActor;
	}

	public static void clearCameraBounds() {
		cameraBoundsActor = null;
		cameraMinX = 0;
		cameraMaxX = 0;
		cameraMinY = 0;
		cameraMaxY = 0;
	}

	static void startShake(int amount) {
		if (amount > 0) {
			shakeAmount = amount;
			shakePositive = true;
			return;
		}
		// Only the magnitude is stored; the sign goes to shakePositive. Zero stops any shake.
		shakeAmount = -amount;
		shakePositive = false;
	}

    // Draws a bar from an end cap, repeated middle segments and a mirrored end cap.
    private static void drawTiledBar(int x, int y, int width, boolean isActive) {
        // Active and inactive bars use different frame pairs: 41/40 when active, 43/42 otherwise.
        int leftFrame = isActive ? 41 : 43;
        int rightFrame = isActive ? 40 : 42;
        
        // Segment widths are measured once, on the first call, and cached in
        // capWidth/segmentWidth, with -1 meaning not yet measured. Later calls reuse these widths
        // whichever frame pair they draw.
        if (capWidth == -1)
            capWidth = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(rightFrame, 0));
        if (segmentWidth == -1)
            segmentWidth = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(leftFrame, 0));
            
        auxSprites[2].drawFrame(screenGraphics, rightFrame, 0, x, y, 0, 0, 0);
        
        int currentX = x + capWidth;
        // A do-while always draws at least one middle segment, even for a width narrower than the
        // caps. With x=0, width=54, cap=10 and segment=8, segments land at 10, 18, 26, 34 and 42.
        do {
            auxSprites[2].drawFrame(screenGraphics, leftFrame, 0, currentX, y, 0, 0, 0);
        } while ((currentX += segmentWidth) + segmentWidth < x + width);
        
        // A last segment is placed flush against the right cap to fill whatever gap the loop left;
        // in the example it lands at 36 and overlaps the one at 42.
        auxSprites[2].drawFrame(screenGraphics, leftFrame, 0, x + width - capWidth - segmentWidth, y, 0, 0, 0);
        auxSprites[2].drawFrame(screenGraphics, rightFrame, 0, x + width, y, 1, 0, 0);
    }

    /**
     * leftBarWidth and rightBarWidth end up holding the left and right bar widths, or -1 when that
     * side is not drawn.
     */
    private static void drawDialogButtons(String leftMsg, String rightMsg) {
        boolean isDisabled = false;
        leftBarWidth = -1;
        rightBarWidth = -1;
        
        if (leftMsg != null && leftMsg != "" && leftMsg != getText(0, 79)) {
            // In game states 21 and 8 the left bar is not drawn, but its tap area is still tested.
            // With leftBarWidth at -1 that area is only 29 pixels wide.
            if (GameCanvas.gameState != 21 && GameCanvas.gameState != 8) {
                if (leftMsg.equals(getText(0, 16)) || leftMsg.equals(getText(0, 14))) {
                    titleFont.measure(leftMsg, null);
                    leftBarWidth = Sprite.measuredWidth + 30;
                } else {
                    leftBarWidth = 54;
                }
                    
                // The hit box reaches 15 pixels past each end of the bar and runs from y 303 down
                // to 374.
                drawTiledBar(0, 359, leftBarWidth, isTouched(-15, 303, leftBarWidth + 30, 71));
                
                if (leftMsg.equals(getText(0, 16)) || leftMsg.equals(getText(0, 14))) {
                    titleFont.setPalette(0);
                    titleFont.drawString(screenGraphics, leftMsg, 0 + (leftBarWidth >> 1), 339, 3, true);
                }
            }
            // A tap queues key code 131072 or 262144, so on-screen buttons go through the same
            // isPressed checks as keys.
            if (isTapped(-15, 303, leftBarWidth + 30, 71)) {
                pressButton(262144);
            }
        }
        
        if (rightMsg != null && rightMsg != "") {
            if (rightMsg.equals(getText(0, 18)) || rightMsg.equals(getText(0, 15))) {
                titleFont.measure(rightMsg, null);
                rightBarWidth = Sprite.measuredWidth + 30;
            } else {
                rightBarWidth = 54;
            }
                
            // Right-side bars are laid out from x 639 leftwards. Frame 29 is the hovered icon and
            // frame 24 the normal one.
            isDisabled = isTouched(639 - rightBarWidth - 15, 303, rightBarWidth + 30, 71);
            drawTiledBar(639 - rightBarWidth, 359, rightBarWidth, isDisabled);
            
            if (rightMsg.equals(getText(0, 18)) || rightMsg.equals(getText(0, 15))) {
                titleFont.setPalette(0);
                titleFont.drawString(screenGraphics, rightMsg, 639 - (rightBarWidth >> 1), 339, 3, true);
            } else if (isDisabled) {
                auxSprites[2].drawFrame(screenGraphics, 29, 0, 639 - (rightBarWidth >> 1), 339, 0, 0, 0);
            } else {
                auxSprites[2].drawFrame(screenGraphics, 24, 0, 639 - (rightBarWidth >> 1), 339, 0, 0, 0);
            }
            if (isTapped(639 - rightBarWidth - 15, 303, rightBarWidth + 30, 71)) {
                pressButton(131072);
            }
        }
    }

    private static void drawTitleBackground() {
        try {
            // The sprite is loaded from pack "/2" only once. If loading throws, the slot stays
            // null and the next call tries again; the exception is swallowed, so nothing is drawn
            // that frame.
            if (auxSprites[1] == null) {
                GameCanvas.openResource("/2");
                auxSprites[1] = loadSprite(1);
                auxSprites[1].buildImages(0, 0, -1, -1);
                auxSprites[1].setEnabled(true);
                GameCanvas.closeResource();
            }
            ensureMapBuffer();
            auxSprites[1].drawFrame(backGraphics, 1, 0, 0, 0, 0, 0, 0);
        } catch (Exception e1) {}
    }

    private static void drawSubtitlePanel(int y, String title) {
        drawBackground(false);
        auxSprites[3].drawFrame(screenGraphics, 19, 0, 320, y, 0, 0, 0);
        auxSprites[3].drawFrame(screenGraphics, 20, 0, 188, y, 0, 0, 0);
        
        // The fill spans x 100 to 540 and starts 14 pixels below the title's centre line.
        GameCanvas.mainGraphics.setColor(-14274509);
        GameCanvas.fillRect(GameCanvas.mainGraphics, 100, y + 14, 440, 276);
        
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, title, 320, y, 3, true);
    }

    private static void drawScoreboard() {
        initDone = true;
        drawSubtitlePanel(50, getText(0, 5));
        
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, getText(0, 35 + recordsDifficulty), 320, 85, 3, true);
        
        if (isTouched(210, 45, 50, 80))
            auxSprites[2].drawFrame(screenGraphics, 39, 0, 260, 85, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 35, 0, 260, 85, 0, 0, 0);
            
        if (isTouched(380, 45, 50, 80))
            auxSprites[2].drawFrame(screenGraphics, 38, 0, 380, 85, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 34, 0, 380, 85, 0, 0, 0);
            
        int totalScore = 0;
        
        for (int i = 0; i < 8; i++) {
            bodyFont.drawString(screenGraphics, new StringBuffer()
                .append(getText(0, 10))
                .append(" ")
                .append(selectedEntry + i + 1)
                .toString(), 120, 95 + i * 24, 20, true);
                
            short entryScore;
            // saveData holds three tables of eight shorts starting at byte 83, indexed by 83 +
            // table*16 + entry*2. Table 2, entry 5 reads byte 125. Zero or negative entries show
            // as "-".
            if ((entryScore = readShort(saveData, 83 + (recordsDifficulty << 4) + (selectedEntry + i << 1))) <= 0) {
                bodyFont.drawString(screenGraphics, "-", 520, 95 + i * 24, 24, true);
            } else {
                bodyFont.drawString(screenGraphics, GameCanvas.padNumber(entryScore, 8), 520, 95 + i * 24, 24, true);
            }
        }
        
        // The total always sums all eight entries of the table, independent of selectedEntry. It is kept in
        // an int, so the sum of shorts cannot wrap.
        for (int i = 0; i < 8; i++) {
            totalScore += readShort(saveData, 83 + (recordsDifficulty << 4) + (i << 1));
        }
        
        bodyFont.drawString(screenGraphics, getText(0, 23), 120, 297, 20, true);
        
        if (totalScore <= 0) {
            bodyFont.drawString(screenGraphics, "-", 520, 297, 24, true);
        } else {
            bodyFont.drawString(screenGraphics, GameCanvas.padNumber(totalScore, 8), 520, 297, 24, true);
        }
        
        drawDialogButtons("", getText(0, 17));
        
        if (isPressed(16388)) {
            if (selectedEntry > 0) {
                --selectedEntry;
                playSound(23, 1);
            }
        } else if (isPressed(33024)) {
            if (selectedEntry < 0) {
                ++selectedEntry;
                playSound(23, 1);
            }
        } else if (isPressed(8256) || isTapped(380, 25, 70, 120)) {
            // The table index wraps in both directions over 0..2.
            recordsDifficulty = ++recordsDifficulty % 3;
            playSound(23, 1);
        } else if (isPressed(4112) || isTapped(190, 25, 70, 120)) {
            if (--recordsDifficulty < 0)
                recordsDifficulty = 2;
            playSound(23, 1);
        } else if (isPressed(131072)) {
            changeState(3);
            initMenu(4);
            playSound(30, 1);
        }
    }

    private static void drawHelpPages() {
        initDone = true;
        
        int startY = 10;
        // stateBeforeChange 14 draws the list as a translucent overlay over the rendered game frame,
        // pushing content down by 10 pixels.
        if (stateBeforeChange == 14) {
            renderFrame(true);
            startY = 20;
            GameCanvas.setBlendColor(-856756498);
            GameCanvas.fillBlended(screenGraphics, 20, 30, 600, panelHeight - 10 - 10);
            GameCanvas.mainGraphics.setColor(-16777216);
            GameCanvas.fillRect(GameCanvas.mainGraphics, 20, 38, 600, 27);
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(screenGraphics, 20, 28, 600, 2);
            GameCanvas.fillBlended(screenGraphics, 20, 30 + panelHeight - 10 - 10, 600, 2);
            GameCanvas.fillBlended(screenGraphics, 18, 28, 2, panelHeight - 10 + 4);
            GameCanvas.fillBlended(screenGraphics, 620, 28, 2, panelHeight - 10 + 4);
            bodyFont.setPalette(0);
            bodyFont.drawString(screenGraphics, getText(0, 6), 320, 40, 17, true);
            drawBackground(true);
        } else {
            drawBackground(false);
            getText(0, 6);
        }
        
        int yOffset = startY + 37 + 2 + (menuHeight - titleFont.getTextHeight(1)) / 2;
        
        GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
        
        // Arrow hit boxes are 70x70 and centred on the arrows at x 20 and 620.
        if (isTouched(-15, yOffset - 35, 70, 70))
            auxSprites[2].drawFrame(screenGraphics, 39, 0, 20, yOffset, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 35, 0, 20, yOffset, 0, 0, 0);
            
        if (isTouched(585, yOffset - 35, 70, 70))
            auxSprites[2].drawFrame(screenGraphics, 38, 0, 620, yOffset, 0, 0, 0);
        else
            auxSprites[2].drawFrame(screenGraphics, 34, 0, 620, yOffset, 0, 0, 0);
            
        // Tapped arrows queue the same codes the key checks below test, so touch and keys page
        // identically.
        if (isTapped(-15, yOffset - 35, 70, 70)) {
            pressButton(4112);
        }
        if (isTapped(585, yOffset - 35, 70, 70)) {
            pressButton(8256);
        }
        
        int textHeight = drawText(titleFont, 1, helpTexts[selectedEntry], 320, yOffset, 588, 360, 0, 3);
        
        if (selectedEntry == 3) {
            int textTop = yOffset - titleFont.getTextHeight(textHeight) / 2;
            sprites[11].drawFrame(screenGraphics, 17, 0, 317, textTop + 20, 0, 0, 0);
            
            if (stateBeforeChange == 14) {
                sprites[53].drawFrame(screenGraphics, 0, 0, 320, textTop + titleFont.getTextHeight(3) + helpTitleHeight, 0, 0, 0);
            } else {
                sprites[53].drawFrame(screenGraphics, 0, 0, 320, textTop + titleFont.getTextHeight(3) + helpTitleHeight, 0, 0, 0);
            }
        }
        
        // The counter shows the overall position across all six groups. With helpPageCounts
        // {2,3,...}, selectedEntry=1 and helpPage=2, it reads 4/helpTotalPages.
        int pageOffset = 0;
        for (int i = 0; i < selectedEntry; i++) {
            pageOffset += helpPageCounts[i];
        }
        
        titleFont.drawString(screenGraphics, new StringBuffer()
            .append(pageOffset + helpPage)
            .append("/")
            .append(helpTotalPages)
            .toString(), 320, 310, 33, true);
            
        drawDialogButtons("", getText(0, 17));
        
        if (isPressed(4112)) {
            if (helpPage > 1) {
                --helpPage;
            } else {
                // Adding 6 keeps the result non-negative, since Java's % keeps the sign of the
                // dividend; selectedEntry 0 steps back to 5. Stepping back from step 1 lands on the
                // previous group's last step. helpTexts and helpPageCounts need at least six entries.
                selectedEntry = (selectedEntry - 1 + 6) % 6;
                helpPage = helpPageCounts[selectedEntry];
            }
            playSound(23, 1);
        } else if (isPressed(8256)) {
            if (helpPageCounts[selectedEntry] > helpPage) {
                ++helpPage;
            } else {
                // Stepping past a group's last step moves to step 1 of the next group, wrapping
                // after group 5.
                helpPage = 1;
                selectedEntry = ++selectedEntry % 6;
            }
            playSound(23, 1);
        }
        
        if (isPressed(131072)) {
            helpPage = 1;
            changeState(stateBeforeChange);
            playSound(30, 1);
        }
    }

    // Inserts the actor keeping the queue ordered by depth, then by sort key.
    private static void insertActorSorted(Actor actor) {
        // The queue must already be sorted and have room for one more element; no bounds check is
        // made. An actor whose depth and sortKey equal existing ones is placed before them.
        int pos;
        for (pos = 0; pos < queueCount && 
             actorQueue[pos].depth < actor.depth; ++pos) {
        }
        
        while (pos < queueCount && 
               actorQueue[pos].depth == actor.depth && 
               actor.sortKey > actorQueue[pos].sortKey) {
            ++pos;
        }
        
        // The shift runs from the end backwards so no element is overwritten before it moves.
        for (int slot = queueCount; slot > pos; --slot) {
            actorQueue[slot] = actorQueue[slot - 1];
        }
        
        actorQueue[pos] = actor;
        ++queueCount;
    }

    private static void updateSpecialActors() {
        for (int i = 0; i < actorCount; ++i) {
            Actor actor;
            if ((actor = actors[i]) != null && 
                actor.type == 24 && 
                (actor.state == 9 || 
                 actor.state == 10 || 
                 actor.state == 8)) {
                actor.update();
            }
        }
    }

    private static void updateGame() {
        int colorR;
        int colorG;
        int colorB;
        int argb;
        
        // A collection is forced when less than 10 KB of heap is free.
        if (Runtime.getRuntime().freeMemory() < 10240L)
            System.gc();
            
        elapsedTicks2 += GameCanvas.frameDelta;
        
        if (flashActive || suspended)
            GameCanvas.advanceEffects(GameCanvas.frameDelta);
            
        if (flashTimer > 0) {
            --flashTimer;
            // The flash fades linearly with the timer; a timer starting at 8 begins at full
            // colour. fadeRed 200 at timer 4 gives 100. The masks keep each channel inside its own
            // byte.
            colorR = fadeRed * flashTimer / 8;
            colorG = fadeGreen * flashTimer / 8;
            colorB = fadeBlue * flashTimer / 8;
            argb = alpha << 24 & -16777216 | colorR << 16 & 16711680 | colorG << 8 & '\uff00' | colorB & 255;
            flashActive = true;
            flashColor = argb;
        }
        
        Actor.changed = false;
        int counter;
        
        // In type-3 levels, actors run in groups. The first eligible actor in phase 0 with a group
        // above 0 activates its whole group. Members are then marked -1, and only -1 actors
        // update.
        if (levelTypes[levelIndex] == 3) {
            counter = 0;
            
            for (int index = 0; index < actorCount; ++index) {
                if (actors[index] != null)
                    actors[index].preUpdate();
                    
                // An actor is eligible only with flag 256 clear, and either phase below 2 with
                // flag 32 clear, or flag 16 set.
                if (actors[index] != null && 
                    (actors[index].flags & 256) == 0 && 
                    ((actors[index].phase < 2 && (actors[index].flags & 32) == 0) || 
                    (actors[index].flags & 16) != 0)) {
                    
                    if (activeGroup == 0 && actors[index].phase < 1 && 
                        actors[index].group > 0) {
                        activeGroup = actors[index].group;
                        for (int other = 0; other < actorCount; ++other) {
                            if (actors[other] != null && 
                                actors[other].group == activeGroup) {
                                lastKillGroup = actors[other].groupTag;
                                actors[other].activate();
                            }
                        }
                    }
                    
                    if (actors[index].group == activeGroup)
                        actors[index].group = -1;
                        
                    if (actors[index].group == -1) {
                        ++counter;
                        actors[index].update();
                        // Slots are re-checked after each update because an update can clear
                        // actors[index].
                        if (actors[index] != null && 
                            actors[index].partner != null && 
                            actors[index].partner.type != 10) {
                            actors[index].partner.update();
                        }
                        if (actors[index] != null && 
                            actors[index].effect != null) {
                            actors[index].effect.update();
                        }
                    }
                }
            }
            
            // Once no active actor remains, pending items are paid out: pendingPayouts 3 adds 1800 to score
            // and hero.sortKey, and 60 to bonusScore. score is rebuilt from the checkpoint value
            // in checkpointPayScore. Resetting activeGroup lets the next group activate.
            if (counter == 0 && pendingPayouts != 0) {
                colorR = pendingPayouts * 600;
                score = checkpointPayScore += colorR;
                hero.sortKey += colorR;
                hero.refresh(true);
                bonusScore += pendingPayouts * 20;
                pendingPayouts = 0;
                lastKillGroup = -1;
                activeGroup = 0;
            }
        } else {
            // Outside type-3 levels, every eligible actor except type 71 updates each tick, with
            // any pending action run first.
            for (counter = 0; counter < actorCount; ++counter) {
                if (actors[counter] != null)
                    actors[counter].preUpdate();
                    
                if (actors[counter] != null && 
                    (actors[counter].flags & 256) == 0 && 
                    ((actors[counter].phase < 2 && (actors[counter].flags & 32) == 0) || 
                    (actors[counter].flags & 16) != 0) && 
                    actors[counter].type != 71) {
                    
                    if (actors[counter] != null && 
                        actors[counter].hasPendingAction()) {
                        actors[counter].runPendingAction();
                    }
                    actors[counter].update();
                    if (actors[counter] != null && 
                        actors[counter].partner != null) {
                        actors[counter].partner.update();
                    }
                    if (actors[counter] != null && 
                        actors[counter].effect != null) {
                        actors[counter].effect.update();
                    }
                }
            }
        }
        
        hero.update();
        
        if (hero.partner != null) {
            hero.partner.update();
        }
        
        if (hero.effect != null) {
            hero.effect.update();
        }
        
        if (hero.attachment != null && 
            hero.attachment.type == -999) {
            hero.attachment.update();
        }
        
        if (tapPrompt != null) {
            tapPrompt.animate();
            // In state 54, a tap on (tapX, tapY) or key 32 starts state 55. The tap is also
            // queued as key 32.
            if (tapPrompt.state == 54 && 
                (isTapPromptAt(tapX, tapY) || 
                isPressed(32))) {
                tapPrompt.setAnimation(55);
                tapPrompt.flags &= -65;
                if (isTapPromptAt(tapX, tapY)) {
                    pressButton(32);
                }
            } else if (tapPrompt.state == 55 && 
                       tapPrompt.frame == tapPrompt.sprite.frameCount(55) - 2) {
                removeTapPrompt(-1);
            } else if (isTapPromptAt(touchX, touchY)) {
                tapPrompt.flags |= 64;
                tapPrompt.hold();
            } else if (tapPrompt.state != 55) {
                tapPrompt.setAnimation(54);
                tapPrompt.flags &= -65;
            }
        }
        
        if (levelTypes[levelIndex] == 3) {
            if (Actor.spawnPending)
                Actor.spawnQueued();
            updateCameraBounds();
        } else {
            updateCamera(cameraFlags);
        }
        
        if (hudActor != null && 
            hudActor.status[0] == 1 && 
            GameCanvas.gameState != 13 && 
            GameCanvas.gameState != 31 && 
            hudActor.state != 4 && 
            hudActor.state != 5) {
            
            // Alert 1 blinks an icon on even ticks. Alert 2 switches to state 13 with alertTitle
            // 56 and resets selectedEntry.
            switch (hudActor.checkAlert()) {
                case 1:
                    if (GameCanvas.frameDelta % 2 == 0) {
                        sprites[9].drawFrame(screenGraphics, 38, 0, 600, 180, 0, 0, 0);
                    }
                    break;
                case 2:
                    alertTitle = 56;
                    changeState(13);
                    selectedEntry = 0;
                    break;
                default:
                    break;
            }
        }
        
        if (bannerSprite != null && 
            bannerSprite.readyFlags[2] && 
            bannerSprite.readyFlags[1]) {
            // bannerSprite is re-checked on every pass because a queued step can clear it.
            while (bannerSprite != null && bannerSprite.hasQueuedStep()) {
                bannerSprite.runQueuedStep();
            }
            if (levelTypes[levelIndex] == 3) {
                // Records the values that the type-3 payout above rebuilds score from.
                checkpointScore = cameraX;
                checkpointPayScore = score;
            }
        }
    }

    private static boolean isNotCutscene() {
        return GameCanvas.gameState == 12 || 
               GameCanvas.gameState == 13 ? false : true;
    }

    public static void pauseGame() {
        // suspended acts as the paused flag: while set, effects keep advancing, and resumeGame
        // acts only when it is set.
        suspended = true;
        backgroundDrawn = false;
    }

    public static void resumeGame() {
        if (suspended) {
            suspended = false;
            backgroundDrawn = false;
            // Resuming restarts music track 0, clears keys and forces the background to be
            // redrawn.
            GameCanvas.playMusic(0, false);
            clearKeys();
        }
    }

    private static void resetClip() {
        GameCanvas.setViewport(0, 0, 640, 360);
        // A 1x1 clip at (-1, -1) keeps later drawing on screenGraphics off screen until the clip
        // is set again.
        GameCanvas.setClip(screenGraphics, -1, -1, 1, 1);
        GameCanvas.setRenderMode(4, false);
    }

	/** Render the entire game - map, sprite actors, dialogs, menus... */
	private static void renderFrame(boolean paused) {
		try {
			// In states 12, 13 and 31, only a call with paused set draws anything.
			if (!paused && (GameCanvas.gameState == 12 || GameCanvas.gameState == 13 || GameCanvas.gameState == 31)) {
				return;
			}

			// The background is set up only on the first frame with music enabled; backgroundDrawn
			// then blocks repeats.
			if (suspended && !backgroundDrawn) {
				backgroundDrawn = true;
				GameCanvas.setViewport(0, 0, 640, 360);
				GameCanvas.prepareBackground(0, 100, 1);
				GameCanvas.setClip(screenGraphics, -1, -1, 1, 1);
				GameCanvas.setRenderMode(0, false);
			}

			if (levelTypes[levelIndex] == 3) {
				int x = 23;
				// Level type 3 scrolls this layer in proportion to the cursor's share of the map
				// past the first 23 columns and 13 rows. For example, cursorX 43, mapWidth 63 and
				// cameraX 400 give 400 * 20 / 40 = 200. A cursorX below 23 gives 0.
				x = cursorX < x ? 0 : cursorX - x;
				int w = mapWidth;
				updateMapView(cameraX * x / (w - 23), cameraY * (cursorY - 13) / (mapHeight - 13));
			} else {
				updateMapView(cameraX, cameraY);
			}

			if (levelTypes[levelIndex] == 4) {
				if (levelTypes[levelIndex] == 3) {
					drawMap(screenGraphics, cameraX, cameraY, 640, 360);
					drawTiles(screenGraphics, cameraX, cameraY, 640, 360);
				}
			} else if (levelTypes[levelIndex] == 3) {
				if (cameraY > 0) {
					drawTiles(screenGraphics, cameraX, cameraY, 640, 360);
				}
			} else {
				drawMap(screenGraphics, cameraX, cameraY, 640, 360);
			}

			if (suspended) {
				GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
				GameCanvas.drawBackground(screenGraphics);
			}

			if (showCollision) {
				// Show all map obstacles/collisions

				final int viewX = cameraX;
				final int viewY = cameraY;
				int cellX = viewX;
				int cellY;
				// The collision grid uses 30 px cells. For example, cameraX 45 covers columns 1 to
				// (45 + 639) / 30 = 22, and the first column starts at 30 - 45 = -15 on screen.
				int startCol = cellX / 30;
				int bottomY = viewY;
				int startRow = bottomY / 30;
				int endCol = ((cellX = (cellX + 640) - 1) / 30);
				int endRow = ((bottomY = (bottomY + 360) - 1) / 30);
				setClipRegion(0, 0, 640, 360);
				cellX = startCol * 30 - viewX;

				for (int col = startCol; col <= endCol; col++) {
					cellY = startRow * 30 - viewY;

					for (int row = startRow; row <= endRow; row++) {
						if (col + row * mapWidth < collisionData.length) {
							byte val;
							if ((val = collisionData[col + row * mapWidth]) != 0) {
								screenGraphics.setColor(palette[val]);
								drawRectOutline(screenGraphics, cellX, cellY, 29, 29);
							}

							cellY += 30;
						}
					}

					cellX += 30;
				}
			}

			if (Actor.screenFlashTimer > 0) {
				// The flash is white when timer % 4 is 0-2 and red when it is 3. It counts down
				// one step per frame.
				if (Actor.screenFlashTimer % 4 <= 2) {
					screenGraphics.setColor(-1);
				} else {
					screenGraphics.setColor(-65536);
				}

				setClipRegion(0, 0, 640, 360);
				GameCanvas.fillRect(screenGraphics, 0, 0, 640, 360);
				Actor.screenFlashTimer--;
			} else if (Actor.whiteScreen) {
				setClipRegion(0, 0, 640, 360);
				screenGraphics.setColor(-1);
				GameCanvas.fillRect(screenGraphics, 0, 0, 640, 360);
			}

			boolean frozen = paused;
			setClipRegion(0, 0, 640, 360);
			// The draw queue is rebuilt every frame from the actor list, plus hero and
			// attachments.
			queueCount = 0;

			for (int i = 0; i < actorCount; i++) {
				// Flag 0x80 hides an actor here, except for types 10 and 51.
				if (actors[i] != null && ((actors[i].flags & 0x80) == 0 || actors[i].type == 10
						|| actors[i].type == 51)) {
					Actor actor;
					// This id/state pair is queued even when the actor is not active.
					if ((actor = actors[i]).id == 205 && actor.state == 34) {
						insertActorSorted(actor);
					} else if (actor.isActive()) {
						// In level type 3, only actors with mapLayer -1 are queued here.
						if (levelTypes[levelIndex] != 3 || actors[i].mapLayer == -1) {
							if (
									(actor.type == 14 && actor.state == 38) == true) {
								// The depth is set before insertion so the queue position uses it.
								actor.depth = 301;
							}

							insertActorSorted(actor);
							if (actor.attachment != null && (actor.attachment.flags & 0x80) == 0) {
								insertActorSorted(actor.attachment);
								actor.attachment.refresh();
							}
						}
					} else if ((actor.flags & 0x10) != 0) {
						if (actor.type == 15) {
							if (actor.state == 9 || actor.state == 10) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 9) {
							if (actor.state == 5) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 14) {
							if (actor.state == 74) {
								insertActorSorted(actor);
							}
						} else if (actor.type == 66) {
							insertActorSorted(actor);
						}
					}
				}
			}

			if ((hero.flags & 0x80) == 0) {
				insertActorSorted(hero);
				if (hero.attachment != null && (hero.attachment.flags & 0x80) == 0) {
					insertActorSorted(hero.attachment);
					hero.attachment.refresh();
				}
			}
			// Render all actors

			for (int i = 0; i < queueCount; i++) {
				Actor actor;
				// The companion is drawn before its owner, so the owner covers it. Types 76 and 29
				// are the exception: their companion is drawn after the owner, below.
				if ((actor = actorQueue[i]).companion != null && actor.type != 76 && actor.type != 29) {
					actor.companion.draw();
				}

				if (actor.type == 21 && actor.state == 1 && actor.companion != null) {
					if (tapPrompt == null || mode != MODE_CONFIRM) {
						actor.companion.flags &= ~0x40;
					}
					actor.companion.refresh();
				}

				actor.draw();
				if (actor.companion != null && (actor.type == 76 || actor.type == 29)) {
					actor.companion.draw();
					actor.companion.refresh();
				}

				if (actor.hasOverlay()) {
					actor.drawOverlay();
				}

				// The focus target is drawn right after the type 0 actor, in state 8 or in state
				// 21 with mode 8.
				if (actor.type == 0 && focusTarget != null && (focusTarget.flags & 0x80) == 0 && (GameCanvas.gameState == 8 || (GameCanvas.gameState == 21 && mode == MODE_SLOW))) {
					focusTarget.draw();
					focusTarget.refresh();
				}

				// Nothing animates while paused. Types 11 and 17 also stop animating once hp
				// reaches 0.
				if (!frozen && (actor.type != Actor.ENEMY && actor.type != 17 || actor.hp > 0)) {
					actor.animate();
				}

				if (actor.effect != null && (actor.effect.flags & 0x80) == 0 && actor.effect.isActive()) {
					actor.effect.draw();
				}

				// When the hero is in skill mode with skillFlags[2], only flag 0x200 actors and
				// type 0 get bars and markers. Flags 0x20 and 0x80 always suppress them.
				if ((tapPrompt == null || !tapPrompt.inSkillMode() || !tapPrompt.skillFlags[2] || (actor.flags & 0x200) != 0 || actor.type == 0) && actor != null && (actor.flags & 0x20) == 0 && (actor.flags & 0x80) == 0) {
					// Render health bar

					if (actor.lifeUnits > 0) {
						if (actor.type != 73 && actor.type != Actor.ENEMY) {
							screenGraphics.setColor(16777215);
							drawRectOutline(screenGraphics, actor.x - cameraX, actor.y - cameraY - 70, 42, 5);
							screenGraphics.setColor(16711680);
							int r = actor.lifeUnits;
							// Each life unit is 2 px, so 20 units fill the 40 px interior of the
							// 42 px outline. For example, 10 units give 20 px.
							GameCanvas.fillRect(screenGraphics, actor.x - cameraX + 1, actor.y - cameraY - 70 + 1, 40 * r /
									20, 4);
						}
					} else if ((actor.type == Actor.ENEMY && !(actor.state == 24 || actor.state == 21 || actor.state == 0 || actor.state == 139 || actor.state == 133 || actor.state == 134 || actor.state == 145 || actor.state == 135 || actor.state == 106 || actor.state == 107) && Actor.showsHealthBar(actor) || actor.type == 73 && Actor.showsHealthBar(actor) || (actor.type == 17 && Actor.showsHealthBar(actor)) && (actor.state != 69))) {
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, actor.x - 20 - cameraX, actor.y - cameraY - 95, 41, 5);
						int w =
								Actor.maxHpTable[hpTableIndex];
						if (
								actor.type == 17) {
							w = Actor.altMaxHpTable[hpTableIndex];
						}

						// Above half of the table maximum the bar is green. At or below half it
						// alternates red and white every frame.
						if (actor.hp > w >> 1) {
							screenGraphics.setColor(65280);
						} else {
							screenGraphics.setColor(GameCanvas.frameCount % 2 == 0 ? 16711680 : 16777215);
						}

						// These actors get a half-width bar: with hp equal to the maximum it fills
						// 20 px instead of 40.
						if (actor.params[0] == 2 || actor.params[0] == 1 || actor.type == 73) {
							GameCanvas.fillRect(screenGraphics, actor.x - 20 - cameraX + 1, actor.y - cameraY + 1 - 95, 20 * actor.hp / w, 4);
						} else {
							GameCanvas.fillRect(screenGraphics, actor.x - 20 - cameraX + 1, actor.y - cameraY + 1 - 95, 40 * actor.hp / w, 4);
						}
					} else {
						if (actor.type == 10 && actor.state == 32) {
							// Lines from both end points, drawn to the hero while it is attached

							int f = actor.bounds[1] + actor.bounds[3] >> 1;
							if (hero.target == actor) {
								int x2 = hero.x;
								int y2 = hero.y;
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor.bounds[0] - cameraX, f -
										cameraY, x2 - cameraX, y2 - cameraY);
								GameCanvas.drawLine(screenGraphics, actor.bounds[2] - cameraX, f - cameraY, x2 -
										cameraX, y2 - cameraY);
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor.bounds[0] - cameraX, f -
										cameraY + 1, x2 - cameraX, y2 - cameraY + 1);
								GameCanvas.drawLine(screenGraphics, actor.bounds[2] - cameraX, f - cameraY + 1, x2 -
										cameraX, y2 - cameraY + 1);
							} else {
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor.bounds[0] -
										cameraX, f - cameraY, actor.bounds[2] - cameraX, f - cameraY);
								screenGraphics.setColor(-3584205);
								GameCanvas.drawLine(screenGraphics, actor.bounds[0] -
										cameraX, f - cameraY + 1, actor.bounds[2] - cameraX, f - cameraY + 1);
							}
						} else {
							if (actor.type == 0) {
								if (tapPrompt != null && tapPrompt.inSkillMode() && tapPrompt.skillFlags[9]) {
									if (Actor.skillIcon != null && Actor.skillLabel != null) {
										hero.drawSkillOverlay(Actor.skillIcon, Actor.skillLabel);

									} else if (tapPrompt.skillFlags != null && tapPrompt.iconIds != null) {
										Hero.drawWeaponIcons(tapPrompt.iconIds[0], tapPrompt.iconIds[1], tapPrompt.iconIds[2], tapPrompt.iconIds[3], tapPrompt.iconIds[4]);
									}

								} else if ((actor.state >= 272 && actor.state <= 277) || actor.state == 293 || actor.state == 298) {
									hero.drawAim();
								}
							}
						}
					}
				}

				if (showHitBoxes && actor.bounds != null && actor.hitBox != null) {
					int[] bounds = actor.bounds;
					int[] hitBox = actor.hitBox;
					int[] attackBox = actor.attackBox;
					if (bounds[0] != 0 || bounds[1] != 0 || bounds[2] != 0 || bounds[3] != 0) {
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] -
								bounds[0], bounds[3] - bounds[1]);
					}

					screenGraphics.setColor(0);
					if (levelTypes[levelIndex] == 3 && actor.type == 25) {
						GameCanvas.fillRect(screenGraphics, bounds[0] -
								cameraX, bounds[1] - cameraY, 30, 20);
						screenGraphics.setColor(16711680);
						screenGraphics.drawString(new StringBuffer().append(actor.x).append("").toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY, 0);
						screenGraphics.drawString(new StringBuffer().append(actor.y).append("").toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY + 10, 0);
					} else {
						GameCanvas.fillRect(screenGraphics, bounds[0] -
								cameraX, bounds[1] - cameraY, 20, 12);
						screenGraphics.setColor(-1);
						screenGraphics.drawString(new StringBuffer().append("").append(actor.id).toString(), bounds[0] -
								cameraX + 2, bounds[1] - cameraY, 0);
						screenGraphics.setColor(-65536);
						if (actor.hasScript
								() && actor.scriptIndex >= 0 && actor.scriptIndex < scriptKeys.length) {
							screenGraphics.drawString(new StringBuffer().append("").append(scriptKeys[actor.scriptIndex]).toString(), bounds[0] -
									cameraX + 20, bounds[1] - cameraY, 0);
							screenGraphics.drawString(new StringBuffer().append("").append(actor.x).toString(), bounds[0] - cameraX + 2, bounds[1] - cameraY + 10, 0);
							screenGraphics.drawString(new StringBuffer().append("").append(actor.y).toString(), bounds[0] - cameraX + 2, bounds[1] - cameraY + 20, 0);
						}
					}

					if (actor.companion != null) {
						bounds = actor.companion.bounds;
						screenGraphics.setColor(16777215);
						drawRectOutline(screenGraphics, bounds[0] - cameraX, bounds[1] - cameraY, bounds[2] -
								bounds[0], bounds[3] - bounds[1]);
					}

					if (hitBox[0] != 0 || hitBox[1] != 0 || hitBox[2] != 0 || hitBox[3] != 0) {
						screenGraphics.setColor(16711680);
						drawRectOutline(screenGraphics, hitBox[0] - cameraX, hitBox[1] - cameraY, hitBox[2] -
								hitBox[0], hitBox[3] - hitBox[1]);
					}

					if (!(attackBox[0] == 0 && attackBox[1] == 0 && attackBox[2] == 0 && attackBox[3] == 0)) {
						screenGraphics.setColor(65280);
						drawRectOutline(screenGraphics, attackBox[0] -
								cameraX, attackBox[1] - cameraY, attackBox[2] - attackBox[0], attackBox[3] - attackBox[1]);
					}

					if (actor.type == Actor.ENEMY && actor.params != null) {
						screenGraphics.setColor(16711935);
						// params[9] to params[12] are read as left, top, right and bottom.
						drawRectOutline(screenGraphics, actor.params[9] -
								cameraX, actor.params[11] - cameraY, actor.params[10] - actor.params[9], actor.params[12] - actor.params[11]);
					}

					if ((actor.type == 54 || actor.type == 30) && actor.linkedPortal != null && actor.isActive()) {
						// Lines to each linked portal, the current one in red

						for (int i1 = 0; i1 < 4; i1++) {
							Portal portal;
							// params[1] to params[4] name up to four portals. The one equal to
							// linkedPortal is red, the others green.
							if ((portal = Portal.find(actor.params[i1 + 1])) == actor.linkedPortal) {
								screenGraphics.setColor(16711680);
							} else {
								screenGraphics.setColor(65280);
							}

							if (portal != null) {
								int x1 = actor.anchorX - cameraX;
								int y1 = actor.anchorY - cameraY;
								int x2 = portal.x - cameraX;
								int y2;
								GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2 = portal.y - cameraY);
								screenGraphics.drawArc(x2 - 5, y2 - 5, 10, 10, 0, 360);
							}
						}
					}

					if (actor.type == 0 && actor.target != null) {
						int x1 = actor.x - cameraX;
						int y1 = actor.y - cameraY;
						int x2 = actor.target.x - cameraX;
						int y2 = actor.target.y - cameraY;
						screenGraphics.setColor(65280);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}

					if (actor.type == 0 && Hero.lockedTarget != null) {
						int x1 = actor.x - cameraX;
						int y1 = actor.y - cameraY;
						int x2 = Hero.lockedTarget.x - cameraX;
						int y2 = Hero.lockedTarget.y - cameraY;
						screenGraphics.setColor(255);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}

					if (actor.type == 0 && markedActor != null) {
						int x1 = actor.x - cameraX;
						int y1 = actor.y - cameraY;
						int x2 = markedActor.x - cameraX;
						int y2 = markedActor.y - cameraY;
						screenGraphics.setColor(16711935);
						GameCanvas.drawLine(screenGraphics, x1, y1, x2, y2);
					}
				}
			}

			if (overlayActor != null) {
				overlayActor.draw();
			}
			//-----------------------------------------------------

			// Screen flash
			if (flashTimer > 0 && flashActive) {
				GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
				GameCanvas.drawFlash(screenGraphics, flashColor);
			}
			//-----------------------------------------------------

			// Draw Skill Animation effect when Hero is using skill
			//-----------------------------------------------------

			if (tapPrompt != null && tapPrompt.inSkillMode()) {
				if (tapPrompt.skillState != null && (tapPrompt.skillState[1] == 0
						|| tapPrompt.skillState[1] == 1 || tapPrompt.skillState[1] == 2 || tapPrompt.skillSlots != null)) {
					if (tapPrompt.skillState[1] != 0 && tapPrompt.skillState[1] != 1 && tapPrompt.skillState[1] != 2) {
						if (tapPrompt.skillSlots != null) {
							for (int i = 0; i < tapPrompt.skillSlots[0]; i++) {
								if (Actor.skillEffects[i] != null) {
									if (tapPrompt.skillSlots[0] == 3) {
										// The effects sit in a row centred at x 320, spaced 50
										// apart. Three slots give 270, 320, 370, and two slots
										// give 270 and 370.
										Actor.skillEffects[i].x = 320 + 50 * (i - 1);
										Actor.skillEffects[i].y = 240;
									} else if (tapPrompt.skillSlots[0] == 2) {
										Actor.skillEffects[i].x = 320 + 50 * (i == 1 ? 1 : -1);
										Actor.skillEffects[i].y = 240;
									} else {
										Actor.skillEffects[i].x = 320;
										Actor.skillEffects[i].y = 240;
									}

									Actor.skillEffects[i].draw();
									Actor.skillEffects[i].animate();
								}
							}
						}
					} else {
						// For skillState[1] values 0-2, only effect 0 is shown, at the centre.
						Actor.skillEffects[0].x = 320;
						Actor.skillEffects[0].y = 240;
						Actor.skillEffects[0].draw();
						Actor.skillEffects[0].animate();
					}
				}

				if (tapPrompt.skillFlags[8] && tapPrompt.skillState[3] > 0) {
					bodyFont.setPalette(3);
					tapPrompt.skillState[3]--;
					if (tapPrompt.skillState[3] <= 0) {
						tapPrompt.skillState[3] = 0;
					}

					if (tapPrompt.skillState[3] > 15) {
						// skillState[3] is decremented before drawing and clamped at 0. Above 15
						// the text scales as 100 + 80 * (s - 15) / 5, so s = 20 gives 180 and s =
						// 16 gives 116. At 15 or below it is drawn at normal size.
						bodyFont.drawScaledText(screenGraphics, getText(0, 91), 320, 180, 3, 100 + 80 * (tapPrompt.skillState[3] - 15) / 5);
					} else {
						String text = getText(0, 91);
						int x = 320;
						int y = 180;
						bodyFont.drawString(screenGraphics, text, x, y, 3, true);
					}
				}
			}

			if (
					tapPrompt != null && (!tapPrompt.skillFlags[6] || !tapPrompt.inSkillMode())
							|| tapPrompt == null) {
				// Player Health/Mana Panels
				//-----------------------------------------------------

				drawHud(paused);

				if (!Hero.isBusy() && bossSprite != null && bossSprite.params != null && bossSprite.state == 6 && bossSprite.params[1] > 0) {
					// Boss health bar
					int width = 180;
					// The fill width is 180 * (max - params[2]) / max, where max is params[1].
					// params[1] > 0 is checked above, so the division is defined. For example, 200
					// and 50 give 135. The clip rectangle shows only that much of frame 19 over
					// frame 18.
					int w = width * (bossSprite.params[1] - bossSprite.params[2]) /
							bossSprite.params[1];
					sprites[12].drawFrame(screenGraphics, 18, 0, 220, 310, 0, 0, 0);
					GameCanvas.setClip(screenGraphics, 180 + 62, 0, w, 360);
					sprites[12].drawFrame(screenGraphics, 19, 0, 220, 310, 0, 0, 0);
					GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
				}
			}

			if (logoImage != null) {
				GameCanvas.drawImage(GameCanvas.mainGraphics, logoImage, 5, 60, 20);
			}

			// Control Buttons
			if (usesPad() && !paused &&
					GameCanvas.gameState != 14 && GameCanvas.gameState != 5
					&& (
					GameCanvas.gameState != 21 || mode != MODE_CONFIRM)
					&& (
					tapPrompt == null || tapPrompt.skillState == null || tapPrompt.skillState[1] >= 0
							|| (
							hero.flags & 0x200) != 0))
			//-----------------------------------------------------

			{
				int index = 0;
				int touchIndex = -1;
				if (levelTypes[levelIndex] == 3) {
					padX = 65;
				} else {
					padX = 20;
				}

				// The touch test for the control pad starts 20 px above padX. In level type 3,
				// padX is 65 instead of 20.
				if (inRect(touchX, touchY, padX - 20, 132, 248, 248)) {
					touchIndex = regionOf(touchX, touchY, padX - 20 + 82,
							padX - 20 + 82 + 83, 214, 297);
				}

				// Touch slot 4 keeps frame 0, so nothing is highlighted. Slots 0-3 map to frames
				// 1-4, and slots 5 and up keep their own number. For example, slot 3 gives frame 4
				// and slot 5 gives frame 5.
				if (touchIndex != -1 &&
						touchIndex != 4) {
					index = touchIndex + 1;
					if (touchIndex > 4) {
						--index;
					}
				}

				sprites[73].drawFrame(screenGraphics, index, padX, 152, 0, 0, 0);
				if (levelTypes[levelIndex] != 3) {
					index = 9;
					// The pressed look is the frame after the idle one: 10 for 9, 12 for 11.
					if (hitButton(touchX, touchY, 430, 225, 125)) {
						index = 9 + 1;
					}

					sprites[73].drawFrame(screenGraphics, index, 430, 225, 0, 0, 0);
					index = 11;
					if (hitButton(touchX, touchY, 520, 125, 125)) {
						index = 11 + 1;
					}

					sprites[73].drawFrame(screenGraphics, index, 520, 125, 0, 0, 0);
				}
			}
			//-----------------------------------------------------

			if (
					!paused && tapPrompt != null && (tapPrompt.inSkillMode() ||
							mode == MODE_CONFIRM)
							&& tapPrompt.skillFlags[2]) {
				drawDialogButtons("", getText(0, 18));
			}
			//-----------------------------------------------------

			// Fade in
			if (fadingIn) {
				Graphics g = screenGraphics;
				if (fadeAlpha < 0) {
					fadeAlpha = 0;
				}

				// Alpha rises by fadeSpeed only while the result stays at or under 255. After that
				// the screen is filled black once and the fade ends. For example, with speed 50
				// the steps are 50, 100 … 250, then the black fill.
				if (fadeAlpha <= 255 - fadeSpeed) {
					fadeAlpha += fadeSpeed;
					drawCurtain();
				} else {
					g.setColor(0);
					GameCanvas.fillRect(g, 0, 0, 640, 360);
					fadingIn = false;
				}
			}

			// Fade-out
			if (fadingOut) {
				if (fadeAlpha > 255) {
					fadeAlpha = 255;
				}

				// The fade-out stops without drawing once alpha is below fadeSpeed.
				if (fadeAlpha >= fadeSpeed) {
					fadeAlpha -= fadeSpeed;
					drawCurtain();
				} else {
					fadingOut = false;
				}
			}

			// Pulsing red border
			if (Actor.alertTimer > 0 && GameCanvas.gameState == 8) {
				int f = 0xff0000;
				int a;
				// pulseTimer steps 80, 70 … 10 and then wraps to 80, so alpha runs from 204 down
				// to 25. It is shifted into the top byte of an ARGB colour.
				if ((pulseTimer -= 10) <= 0) {
					pulseTimer = 80;
				}

				final int pw = 5;

				a = 255 * pulseTimer / 100;
				a <<= 24;
				f |= a;

				GameCanvas.setBlendColor(f);
				final int r = 360 - pw;
				// The top and bottom strips are inset by pw, so they do not overlap the side
				// strips at the corners.
				GameCanvas.fillBlended(screenGraphics, pw, 0, 640 - (pw << 1), pw);
				GameCanvas.fillBlended(screenGraphics, pw, r, 640 - (pw << 1), pw);
				GameCanvas.fillBlended(screenGraphics, 0, 0, pw, 360);
				GameCanvas.fillBlended(screenGraphics, 640 - pw, 0, pw, 360);
			}
			//-----------------------------------------------------

			if (GameCanvas.gameState != 14) {
				// While bannerShown is set, the letterbox bars grow 20 px per frame up to 180.
				// Otherwise they move toward bannerTimer in steps of 20 and snap once within 20.
				// For example, going from 0 to 50 gives 20, 40, 50.
				if (bannerShown) {
					if (bannerDuration < 180) {
						bannerDuration += 20;
					}
				} else if (bannerTimer != bannerDuration) {
					final int dh = 20;
					int d = bannerTimer - bannerDuration;
					if (d > -dh && d < dh) {
						bannerDuration = bannerTimer;
					} else {
						bannerDuration += d > 0 ? dh : -dh;
					}
				}

				// Draw Cinema View
				GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
				if (bannerDuration > 0) {
					screenGraphics.setColor(0);
					GameCanvas.fillRect(screenGraphics, 0, 0, 640, bannerDuration);
					GameCanvas.fillRect(screenGraphics, 0, 360 - bannerDuration, 640, bannerDuration);
				}
			}
			//-----------------------------------------------------

			if (Actor.noticePhase > 0) {
				short[] a3 = null;
				if (Actor.noticePhase == Actor.noticeShowPhase) {
					if (Actor.noticeOffset >= 0) {
						Actor.noticePhase = Actor.noticeHidePhase;
					}

				} else if (Actor.noticePhase == Actor.noticeHidePhase && (Actor.noticeOffset = Actor.noticeOffset) <= 20) {
					Actor.noticePhase = 0;
					// Returning here also skips the bottom boss bar for this frame.
					return;
				}

				titleFont.setPalette(0);
				a3 = wrapLines(titleFont, null, 512);
				titleFont.drawLines(screenGraphics, null, a3, 320, 50, 0, 4, 17, -1);
			}
			//-----------------------------------------------------

			// Boss health bar at the bottom of the screen
			Graphics g = screenGraphics;
			if (bossActor2 != null && (bossActor2.flags & 0x20) == 0 && Actor.bossActive > 0) {
				g.setColor(16777215);
				drawRectOutline(g, 15, 346, 575, 10);
				// 800 hp fills the full 575 px, so hp 400 gives 287 px. At 300 hp or less the bar
				// is yellow on two frames out of three.
				int w = 575 * bossActor2.hp / 800;
				if (bossActor2.hp <= 300 && GameCanvas.frameCount % 3 != 0) {
					g.setColor(16763904);
				} else {
					g.setColor(16711680);
				}

				GameCanvas.fillRect(g, 16, 347, w - 1, 9);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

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
                GameCanvas.closeResource();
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
                openResource("/3");
                sprites[11] = null;
                sprites[11] = loadSprite(11);
                sprites[53] = null;
                sprites[53] = loadSprite(53);
                sprites[53].setFlags(0, 1);
                GameCanvas.closeResource();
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
                    newIconHidden = saveData[10] != 0;
                    difficulty = saveData[8];
                    // An empty record store is treated as a first run, and the value 1 is written
                    // to save byte 8.
                    if ((store = RecordStore.openRecordStore("/ASBR", true)).getNumRecords() <= 0) {
                        difficulty = 1;
                        writeByte(saveData, 8, difficulty);
                        writeByte(saveData, 82, controlScheme);
                    }
                    store.closeRecordStore();
                    // the control scheme, kept at byte 82
                    controlScheme = saveData[82];
                    // Keeps the value in 0..2 for non-negative bytes. The value 2 is kept only
                    // when save byte 71 is nonzero.
                    difficulty %= 3;
                    if (difficulty == 2 && saveData[71] == 0) {
                        difficulty = 0;
                        break;
                    }
                    break;
                } catch (Exception e) {
                    break;
                }
            case 3:
                try {
                    // An exception here skips every load after the failing one.
                    openResource("/2");
                    auxSprites = new Sprite[6];
                    auxSprites[0] = loadSprite(0);
                    auxSprites[0].setMode(largeImageSlot);
                    auxSprites[1] = loadSprite(1);
                    auxSprites[1].buildImages(0, 0, -1, -1);
                    auxSprites[1].setEnabled(true);
                    auxSprites[2] = loadSprite(2);
                    auxSprites[2].buildImages(0, 0, -1, -1);
                    auxSprites[3] = loadSprite(3);
                    auxSprites[3].setMode(largeImageSlot);
                    auxSprites[4] = loadSprite(4);
                    auxSprites[4].setMode(largeImageSlot);
                    auxSprites[5] = loadSprite(5);
                    auxSprites[5].setMode(largeImageSlot);
                    GameCanvas.closeResource();
                    openResource("/3");
                    sprites[12] = loadSprite(12);
                    sprites[12].setMode(largeImageSlot);
                    sprites[39] = loadSprite(39);
                    sprites[39] = fadeSprite(sprites[39], 1, 90, false);
                    sprites[39].setMode(largeImageSlot);
                    GameCanvas.closeResource();
                    break;
                } catch (Exception e) {
                    break;
                }
            case 4:
                loadingImage = null;
                loadSaveFlags();
                changeState(18);
                break;
        }
        loadStep++;
    }

    private static void loadSaveFlags() {
        // Copies save bytes 132..134 into achievementStates, with negative bytes read as 0.
        for (int i = 0; i < 3; i++) {
            byte b = saveData[i + 132] > (byte) 0 ? saveData[i + 132] : (byte) 0;
            achievementStates[i] = b;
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
        short[] lines = wrapLines(sprite, str, width);
        short s = lines[0];
        sprite.setPalette(palette);
        sprite.drawLines(screenGraphics, str, lines, x, y, 10 * (helpPage - 1), 10, anchor, limit);
        return s;
    }

    public static void resetBanner() {
        bannerPending = false;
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

    private static void drawHud(boolean paused) {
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
        sprite.drawFrame(graphics, 2, (maxHealth / 15) - 1, 3, 45, 0, 0, 0);
        graphics = screenGraphics;
        sprite = auxSprites[4];
        sprite.drawFrame(graphics, 8 + cursorIndex, 0, 33, 45, 0, 0, 0);
        // Clips the bar to the current health. For example, 45 gives 51 px.
        GameCanvas.setClip(screenGraphics, 64, 9, (Hero.stats[1] * 17) / 15, 30);
        graphics = screenGraphics;
        sprite = sprites[12];
        sprite.drawFrame(graphics, 6, (maxHealth / 15) - 1, 3, 45, 0, 0, 0);
        GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);

        if (levelTypes[levelIndex] == 3) {
            if (Actor.showEnergy && player != null) {
                screenGraphics.setColor(0);
                GameCanvas.fillRect(screenGraphics, 621, 90, 9, 160);
                if (player.energy > player.maxEnergy) {
                    player.energy = player.maxEnergy;
                }
                screenGraphics.setColor(0xFF0000);
                // The bar is up to 160 px high, with its bottom at y = 250. A positive energy that
                // rounds to 0 px still shows a 1 px sliver. For example, energy 1 of 200 gives 0
                // px, so 1 px is drawn.
                if (player.energy > 0 && ((player.energy * 160) / player.maxEnergy) == 0) {
                    GameCanvas.fillRect(screenGraphics, 621, 249, 9, 1);
                } else {
                    GameCanvas.fillRect(screenGraphics, 621, 250 - ((player.energy * 160) / player.maxEnergy), 9, ((player.energy * 160) / player.maxEnergy));
                }
            }
            sprites[53].setPalette(0);
            sprites[53].drawFrame(screenGraphics, 0, GameCanvas.stateTimer % sprites[53].frameCount(0), 278, 15, 0, 0, 0);
            titleFont.setPalette(0);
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
                    i = GameCanvas.stateTimer % sprites[12].frameCount(5);
                    frame = 30 - fade;
                    sprite.drawFrame(graphics, 5, i, frame, 280, 0, 0, 0);
                } else {
                    sprite = sprites[12];
                    graphics = screenGraphics;
                    frame = 30 - fade;
                    sprite.drawFrame(graphics, 3, 0, frame, 280, 0, 0, 0);
                }
                sprite = sprites[12];
                graphics = screenGraphics;
                i = 20 - fade;
                // The marker runs from y = 280 at 0 to y = 106 at the 150 cap. For example, 75
                // gives 106 + 87 = 193.
                int barY = 106 + ((174 * (150 - shownCombo)) / 150);
                sprite.drawFrame(graphics, 4, 0, i, barY, 0, 0, 0);
            }
        } else if (levelTypes[levelIndex] != 3 && sprites[53] != null && levelIndex < 8) {
            if (elapsedTicks < 0) {
                elapsedTicks = 0;
            }
            if (elapsedTicks > 32767) {
                elapsedTicks = 32767;
            }
            titleFont.setPalette(0);
            frame = thresholds.length - 1;
            while (frame > 0 && elapsedTicks < thresholds[frame]) {
                frame--;
            }
            // Below the last threshold this shows progress as done/needed. For example, thresholds
            // 100 and 250 with 130 ticks give "30/150". Past the last threshold it shows the
            // excess ticks instead.
            if (frame == thresholds.length - 1) {
                substring = GameCanvas.padNumber(elapsedTicks - thresholds[thresholds.length - 1], 8);
            } else {
                substring = new StringBuffer().append(elapsedTicks - thresholds[frame]).append("/").append(thresholds[frame + 1] - thresholds[frame]).toString();
            }
            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, substring, 320, 4, 17, true);
            sprites[12].drawFrame(screenGraphics, 7, 0, (320 - (Sprite.measuredWidth >> 1)) - 15, 20 + ((GameCanvas.stateTimer / 3) % 2), 0, 0, 0);
        }
        if (!Hero.isBusy() && Actor.target != null && Actor.target.hitPoints > 0) {
            int wd = 20;
            if (Actor.target.type == 73)
                wd = 80;
            else if (Actor.target.type == Actor.ENEMY)
                wd = 80;
            screenGraphics.setColor(0xffffff);
            drawRectOutline(screenGraphics, Actor.target.x - cameraX, Actor.target.y - cameraY - 70, 42, 5);
            screenGraphics.setColor(0xFF0000);
            // Fills up to 40 px inside the 42x5 outline when hitPoints equals wd. For example, 40
            // hit points with wd 80 give 20 px.
            GameCanvas.fillRect(screenGraphics, Actor.target.x - cameraX + 1, Actor.target.y - cameraY - 70 + 1, (Actor.target.hitPoints * 40) / wd, 4);
        }
        if (!paused && levelTypes[levelIndex] != 3 && hero.canAct() && (bannerSprite == null || (bannerSprite != null && (hero.flags & 512) != 0)) && ((GameCanvas.gameState == 21 && mode == MODE_SLOW) || GameCanvas.gameState == 8) && sprites[12] != null) {
            if (hintState == 1) {
                hintState = 0;
            }
            if (isTouched(588, 311, 45, 39)) {
                sprite = sprites[12];
                graphics = screenGraphics;
                sprite.drawFrame(graphics, 22, 0, 610, 330, 0, 0, 0);
            } else {
                sprite = sprites[12];
                graphics = screenGraphics;
                sprite.drawFrame(graphics, 8, 0, 610, 330, 0, 0, 0);
            }
            sprite = sprites[12];
            graphics = screenGraphics;
            frame = colorCodes[firstSetBit(Hero.selectedItem)];
            sprite.drawFrame(graphics, frame, 0, 610, 330, 0, 0, 0);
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
            time = startIndex * 1000;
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
            titleFont.setPalette(0);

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
            titleFont.setPalette(0);
            sprite = titleFont;
            graphics = screenGraphics;
            sprite.drawString(graphics, statusText, 320, 40, 17, true);
            // cursorMode counts down by frame time. The text is dropped once it goes negative.
            cursorMode -= GameCanvas.frameDelta;
        } else {
            statusText = null;
        }

        if (Hero.instance != null && (hero.state == 303 || hero.state == 295) && sprites[10] != null) {
            if (hero.state == 295) {
                sprite = sprites[10];
                graphics = screenGraphics;
                sprite.drawFrame(graphics, 29, hero.fxFrame, hero.fxX - cameraX, hero.fxY - cameraY, 0, 0, 0);
                return;
            }
            sprite = sprites[10];
            graphics = screenGraphics;
            sprite.drawFrame(graphics, 41, hero.fxFrame, hero.fxX - cameraX, hero.fxY - cameraY, 0, 0, 0);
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
        int bottom = (startY + 360 - 1) / 30;
        // Java division truncates toward zero, so a negative y is shifted by one tile before
        // dividing to round the top row down. For example, y = -10 gives -40/30 = -1, not 0. It
        // is restored below.
        if (startY < 0) {
            startY -= 30;
        }
        int left = startX / 30;
        int rowLeft = left;
        int right = (startX + 640 - 1) / 30;
        int rowRight = right;
        int top = startY / 30;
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
                placeTile(worldBufferOffsetX, worldBufferOffsetY, 640, 360, 0, 0);
            } else {
                placeTile(worldBufferOffsetX, worldBufferOffsetY, 640, 360 - worldBufferBottomSrc, 0, 0);
                placeTile(worldBufferOffsetX, 0, 640, worldBufferBottomSrc, 0, 360 - worldBufferBottomSrc);
            }
        } else if (worldBufferBottomSrc > worldBufferOffsetY) {
            placeTile(worldBufferOffsetX, worldBufferOffsetY, 640 - worldBufferRightSrc, 360, 0, 0);
            placeTile(0, worldBufferOffsetY, worldBufferRightSrc, 360, 640 - worldBufferRightSrc, 0);
        } else {
            placeTile(worldBufferOffsetX, worldBufferOffsetY, 640 - worldBufferRightSrc, 360 - worldBufferBottomSrc, 0, 0);
            placeTile(worldBufferOffsetX, 0, 640 - worldBufferRightSrc, worldBufferBottomSrc, 0, 360 - worldBufferBottomSrc);
            placeTile(0, worldBufferOffsetY, worldBufferRightSrc, 360 - worldBufferBottomSrc, 640 - worldBufferRightSrc, 0);
            placeTile(0, 0, worldBufferRightSrc, worldBufferBottomSrc, 640 - worldBufferRightSrc, 360 - worldBufferBottomSrc);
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
                        pendingPayouts += (scrollRow - lastKillGroup) + 1;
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
        int dialogLineCount = (y + height - 1) / 30;
        if (y < 0) {
            y -= 30;
        }
        int firstCol = x / 30;
        int firstRow = y / 30;
        int lastCol = (x + width - 1) / 30;
        GameCanvas.setClip(graphics, 0, 0, 640, 360);
        if (y < 0) {
            y += 30;
        }
        int drawX = firstCol * 30 - x;
        for (int col = firstCol; col <= lastCol; col++) {
            int drawY = firstRow * 30 - y;
            for (int row = firstRow; row <= dialogLineCount; row++) {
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

	// One section of the GameScreen class: tile drawing, object list management,
	// object state save and restore, and stage-by-stage level loading.

	public static void drawTiles(Graphics g, int viewX, int viewY, int vw,
			int vh) {
		// Integer division truncates toward zero, so a negative viewY is moved down one tile first
		// to get the floor row. For example, viewY -10 gives row0 -1, and that row is drawn
		// starting at y -20. Indices from that row fall outside the map and are skipped.
		int row1 = (viewY + vh - 1) / 30;
		if (viewY < 0)
			viewY -= 30;
		int col0 = viewX / 30;
		int col1 = (viewX + vw - 1) / 30;
		int row0 = viewY / 30;
		int mapStartX = col0;
		int mapStartY = row0;
		int mapEndX = col1;
		int mapEndY = row1;
		GameCanvas.setClip(g, 0, 0, 640, 360);
		if (viewY < 0)
			viewY += 30;

		int drawX = col0 * 30 - viewX;
		for (int mapX = mapStartX; mapX <= mapEndX; mapX++) {
			int drawY = row0 * 30 - viewY;
			for (int mapY = mapStartY; mapY <= mapEndY; mapY++) {
				int tileCode = mapX + mapY * mapRowWidth;
				drawBottom2Tile(g, drawX, drawY, tileCode);
				drawY += 30;
			}
			drawX += 30;
		}
		return;
	}

	private static void placeTile(int viewX, int viewY, int width, int height,
			int drawX, int drawY) {
		setClipRegion(drawX, drawY, width, height);
		screenGraphics.drawImage(backBuffer, drawX - viewX, drawY - viewY, 0);
	}

	public static void drawTopTile(Graphics g, int drawX, int drawY, int index) {
		// A tile id of 255 marks an empty cell, which draws nothing.
		if ((topTileIds[index] & 0xff) != 255) {
			tileId = topTileIds[index] & 0xff;
			tileTransform = topTileFlags[index >> 2] & 0xff;
			// two transform bits per tile, four tiles per byte
			tileTransform = tileTransform >> (3 - (index & 3) << 1) & 3;

			tileOffsetX = 0;
			tileOffsetY = 0;

			// Bit 1 offsets the drawing by a tile width (30) and bit 2 by a tile height; the same
			// two bits are passed as the draw transform.
			if ((tileTransform & 1) != 0)
				tileOffsetX = 30;

			if ((tileTransform & 2) != 0)
				tileOffsetY = 30;

			topTiles.drawFrame(g, tileId, drawX + tileOffsetX, drawY + tileOffsetY, tileTransform, 0, 0);
		}
		return;
	}

	private static void drawBottomTile(Graphics g, int drawX, int drawY,
			int index) {
		if (index < 0 || index >= bottomTileIds.length) {
			new StringBuffer().append("invalid bottom map index : ")
					.append(index).toString();

			return;
		}

		if ((bottomTileIds[index] & 0xff) != 255) {
			tileId = bottomTileIds[index] & 0xff;
			tileTransform = bottomTileFlags[index >> 2] & 0xff;
			tileTransform = tileTransform >> (3 - (index & 3) << 1) & 3;

			tileOffsetX = 0;
			tileOffsetY = 0;

			if ((tileTransform & 1) != 0)
				tileOffsetX = 30;

			if ((tileTransform & 2) != 0)
				tileOffsetY = 30;

			bottomTiles.drawFrame(g, tileId, drawX + tileOffsetX, drawY + tileOffsetY, tileTransform, 0, 0);
		}

		return;
	}

	private static void drawBottom2Tile(Graphics g, int drawX, int drawY,
			int index) {
		if ((index < 0) || (index >= bottom2TileIds.length)) {
			new StringBuffer().append("invalid bottom2 map index : ")
					.append(index).toString();

			return;
		}

		if ((bottom2TileIds[index] & 0xff) != 255) {
			tileId = bottom2TileIds[index] & 0xff;
			tileTransform = bottom2TileFlags[index >> 2] & 0xff;
			tileTransform = tileTransform >> (3 - (index & 3) << 1) & 3;

			tileOffsetX = 0;
			tileOffsetY = 0;

			if ((tileTransform & 1) != 0)
				tileOffsetX = 30;

			if ((tileTransform & 2) != 0)
				tileOffsetY = 30;

			if (bottom2Tiles != null)
				bottom2Tiles
						.drawFrame(g, tileId, drawX + tileOffsetX, drawY + tileOffsetY, tileTransform, 0, 0);
			else
				bottomTiles.drawFrame(g, tileId, drawX + tileOffsetX, drawY + tileOffsetY, tileTransform, 0,
						0);
		}

		return;
	}

	public static void addObject(Actor s) {
		// -98 marks "no save slot". The load code writes the real save index back after calling
		// this.
		s.saveIndex = -98;

		// Freed slots are reused before appending, newest freed first. When both are exhausted the
		// object is silently not added.
		if (freeSlotCount > 0) {
			freeSlotCount--;

			actors[freeSlots[freeSlotCount]] = s;
			return;
		}

		if (actorCount >= maxObjects)
			return;

		actors[actorCount] = s;

		actorCount++;
	}

	public static void removeObject(Actor s) {
		if (s == null)
			return;
		int i;

		// Cleared first so that no reference to the released actor remains.
		if (GameScreen.activeObject == s) {
			clearActiveObject();
		}

		if (GameScreen.dialogObject == s)
			GameScreen.dialogObject = null;

		for (i = 0; i < actorCount; i++) {
			if (actors[i] == s) {
				if (s.saveIndex != -98) {
					objectStates[s.saveIndex] = -99;
				}

				// The slot is nulled rather than compacted, and actorCount never shrinks here, so
				// loops over actors must skip nulls.
				actors[i].release();
				actors[i] = null;

				freeSlots[freeSlotCount] = i;
				freeSlotCount++;
				return;
			}
		}

		return;
	}

	public static Actor findObjectById(int id) {
		int i;
		// -1 means no id. The hero is matched before the actor list.
		if (id == -1) {
			return null;
		}

		if (hero != null && hero.id == id) {
			return hero;
		}

		for (i = 0; i < actorCount; i++) {
			if (actors[i] != null && actors[i].id == id) {
				return actors[i];
			}
		}

		return null;
	}

	public static void saveObjectState(Actor s, int objectId) {
		// Each object owns a 24-byte record: shorts at 0, 2 and 4, ints at 6, 10 and 14, a flag
		// byte at 18, an int at 19 and a flag byte at 23. For example, object 3 starts at byte 72,
		// and its flags int sits at bytes 86 to 89. The reads in loadLevelObjects must use the
		// same offsets.
		writeShort(objectStateData, objectId * 24, (short) s.behaviourStep);
		writeShort(objectStateData, objectId * 24 + 2, (short) s.stepTimer);
		writeShort(objectStateData, objectId * 24 + 4, (short) s.finished);
		writeInt(objectStateData, objectId * 24 + 6, s.levelIndex);
		writeInt(objectStateData, objectId * 24 + 10, s.maxEnergy);
		writeInt(objectStateData, objectId * 24 + 14, s.flags);
		writeByte(objectStateData, objectId * 24 + 18,
				s.currentState ? 1 : 0);
		writeInt(objectStateData, objectId * 24 + 19, s.mapHeight);
		writeByte(objectStateData, objectId * 24 + 23,
				s.hintState ? 1 : 0);
	}

	/**
	 * Each record in objectList is a count byte followed by that many 16-bit low-byte-first values, at
	 * most 25 of them. The first value is the kind. With isNewGame false the states are cleared
	 * and each object's initial state is written; with it true the saved state is read back
	 * instead.
	 */
	private static void loadLevelObjects(boolean isNewGame) {
		try {
			short params[] = new short[25];
			int pos = 0;
			int saveCount = 0;
			int count;
			Actor object;

			Actor.beginLoad();

			if (!isNewGame) {
				for (int i = 0; i < maxObjects; i++) {
					objectStates[i] = 0;
				}
			}

			while (pos < objectList.length) {
				count = objectList[pos++];
				for (int j = 0; j < count; j++) {
					// Only the low byte is masked; the high byte keeps its sign.
					params[j] = (short) ((objectList[pos++] & 0xff) + (objectList[pos++] << 8));
				}

				if (params[0] == 0 || params[0] == 25) {
					object = new Hero(params);
				} else if (params[0] == 55) {
					// Portals are handed to Portal and never enter the actor list.
					Portal.load(params);
					continue;
				} else {
					object = new Actor(params);
				}

				// Kinds 0, 25 and 70 get no save slot, so saveCount counts only the objects that have
				// state records.
				if (object.type != 0 && object.type != 25 && object.type != 70) {
					object.saveIndex = saveCount++;

					if (!isNewGame) {
						saveObjectState(object, saveCount - 1);
					} else {
						// objects removed earlier stay removed
						if (objectStates[saveCount - 1] == -99) {
							continue;
						}

						// Kind 60 objects with args[4] equal to 2 keep the values from the level
						// file.
						if (object.type != 60 || object.params[4] != 2) {
							int objectIdx = saveCount - 1;

							object.behaviourStep = readShort(objectStateData,
									objectIdx * 24);

							if (object.type == 27) {
								if (object.behaviourStep == 6) {
									object.behaviourStep = 4;
								}
							}

							object.stepTimer = readShort(objectStateData,
									objectIdx * 24 + 2);
							object.finished = readShort(objectStateData,
									objectIdx * 24 + 4);
							object.levelIndex = readInt(objectStateData,
									objectIdx * 24 + 6);
							object.maxEnergy = readInt(objectStateData,
									objectIdx * 24 + 10);
							object.flags = readInt(objectStateData,
									objectIdx * 24 + 14);
							object.currentState = objectStateData[objectIdx * 24 + 18] == 1;
							object.mapHeight = readInt(objectStateData,
									objectIdx * 24 + 19);
							object.hintState = objectStateData[objectIdx * 24 + 23] == 1;

							if (object.type == Actor.ENEMY
									&& (object.flags & 0x20) == 0) {
								if (object.params != null) {
									if (object.behaviourStep != 2) {
										if (object.params[5] > 0
												|| object.params[6] > 0) {
											object.behaviourStep = 3;
											object.stepTimer = 0;
										}
									}
								}
							}

							if (object.type == 21) {
								object.maxEnergy = 0;
							}

							if (object.type == 35 || object.type == 69 || object.type == Actor.ENEMY
									|| object.type == 73) {
								object.applyState();
							}
						}
					}
				}

				// Only the first hero record becomes hero; later ones are dropped.
				if (object.type == 0 || object.type == 25) {
					if (hero == null)
						hero = (Hero) object;
					continue;
				}

				addObject(object);

				// addObject reset saveIndex to -98, so it is set again here; kind 70 has none.
				if (object.type != 70)
					object.saveIndex = saveCount - 1;
			}

			GameScreen.clearKeys();

			Actor.endLoad();
		} catch (Exception e) {
		}
	}

	private static void clearObjects() {
		int i = 0;
		for (i = 0; i < actorCount; i++) {
			if (actors[i] != null) {
				actors[i].release();
				actors[i] = null;
			}
		}

		actorCount = 0;
		// Every slot has been emptied, so the free-slot stack is reset along with the count.
		freeSlotCount = 0;

		hero = null;
		clearActiveObject();
		currentMapName = null;
	}

	/**
	 * Called once per stage number, in rising order, to spread loading over frames. It returns
	 * true only after stage 162. Stage 85 and stage 160 do nothing, and any exception leaves that
	 * stage unfinished without notice.
	 */
	private static boolean loadStage(int stage) {
		try {
			int i;
			int subStage;
			byte tempCodeB[];
			byte rawData[];

			auxSprites[1] = null;

			if (stage == 1) {
				introSeen = false;

				GameCanvas.loadTextPack("/14", 1 + levelIndex);

				defaultPower = readShort(saveData, 34);

				// A stored value of zero or less falls back to 30.
				if ((armorMax = (byte) readShort(saveData, 46)) <= 0) {
					armorMax = 30;
				}

				elapsedTicks = defaultPower;
				maxHealth = armorMax;
			}
			else if (stage == 2) {
				ensureMapBuffer();

				if (levelTypes[levelIndex] == 3) {
					if (GameScreen.mapRows == null) {
						GameScreen.mapRows = new int[23][13];
					}
				}

			}
			else if (stage == 3) {
				loadLevelData(levelIndex);
			}
			else if (stage < 8) {
				// Stages 4 to 7. Type 2 levels do all of their tile loading in stage 4. Other
				// types keep "/15" open from stage 4 until stage 5 closes it.
				subStage = stage - 4;

				if (levelTypes[levelIndex] == 2) {
					if (subStage == 0) {
						GameCanvas.openResource("/15");

						// tileSetIds holds four entries per level: base tile set, top tile set, second
						// tile set. For example, levelIndex 3 uses entries 12, 13 and 14.
						bottomTiles = loadSprite(tileSetIds[levelIndex << 2]);

						topTiles = loadSprite(tileSetIds[(levelIndex << 2) + 1]);

						mapDirty = true;

						GameCanvas.closeResource();

						bottomTiles.setPalette(0);
						bottomTiles.buildImages(0, 0, -1, -1);

						topTiles.setPalette(0);
						topTiles.buildImages(0, 0, -1, -1);

						topTiles.releaseData(true);
					}
				} else {
					if (subStage == 0) {
						GameCanvas.openResource("/15");

						if (levelTypes[levelIndex] == 3) {
							bottom2Tiles = loadSprite(tileSetIds[(levelIndex << 2) + 2]);
						} else {
							bottomTiles = loadSprite(tileSetIds[(levelIndex << 2)]);

							if (levelTypes[levelIndex] == 4) {
								// When both tile set codes match, bottom2Tiles stays null and
								// drawBottom2Tile falls back to bottomTiles.
								if (tileSetIds[(levelIndex << 2)] != tileSetIds[(levelIndex << 2) + 2]) {
									bottom2Tiles = loadSprite(tileSetIds[(levelIndex << 2) + 2]);
								} else {
									bottom2Tiles = null;
								}
							}
						}
					} else if (subStage == 1) {
						topTiles = loadSprite(tileSetIds[(levelIndex << 2) + 1]);

						mapDirty = true;

						GameCanvas.closeResource();
					} else if (subStage == 2) {
						if ((levelTypes[levelIndex] == 3)
								&& (bottom2Tiles != null)) {
							bottom2Tiles.setPalette(0);
							bottom2Tiles.buildImages(0, 0, -1, -1);

							bottom2Tiles.releaseData(true);
						} else {
							bottomTiles.setPalette(0);
							bottomTiles.buildImages(0, 0, -1, -1);

							bottomTiles.releaseData(true);
						}

						if (levelTypes[levelIndex] == 4) {
							if (bottom2Tiles != null) {
								bottom2Tiles.setPalette(0);
								bottom2Tiles.buildImages(0, 0, -1, -1);

								bottom2Tiles.releaseData(true);
							}
						}
					} else if (subStage == 3) {
						topTiles.setPalette(0);
						topTiles.buildImages(0, 0, -1, -1);
						topTiles.releaseData(true);
					}
				}
				System.gc();
			}
			else if (stage == 8) {
				resetClip();

				GameCanvas.openResource(resourcePaths[levelIndex]);
				tempCodeB = GameCanvas.readBytes(0);
				rawData = GameCanvas.readBytes(7);
				GameCanvas.closeResource();

				objectList = tempCodeB;

				i = 0;
				int scriptTableCount = rawData[i++];

				GameScreen.levelData = new byte[scriptTableCount][][];

				GameScreen.scriptKeys = new short[scriptTableCount];

				GameScreen.scriptOffsets = new int[scriptTableCount][];

				for (int table = 0; table < scriptTableCount; table++) {
					// A table header is a 16-bit low-byte-first key, an entry count byte and two
					// bytes that are skipped.
					GameScreen.scriptKeys[table] = (short) ((rawData[i] & 0xff) + ((rawData[i + 1] & 0xff) << 8));

					i += 2;

					int objNewCount = rawData[i++];
					i += 2;

					GameScreen.levelData[table] = new byte[objNewCount][];
					GameScreen.scriptOffsets[table] = new int[objNewCount];

					for (int entry = 0; entry < objNewCount; entry++) {
						// An entry is an id byte and one more byte, then two extra bytes when the
						// id is 2 or 3, then a 16-bit block count and the script blocks.
						int objDataStart = i;
						int objIdx = rawData[i++];
						i++;

						if (objIdx == 2) {
							i += 2;
						} else if (objIdx == 3) {
							i += 2;
						}

						int scriptBlockCount = (short) ((rawData[i] & 0xff) + ((rawData[i + 1] & 0xff) << 8));
						i += 2;

						int scriptDataStart = i;

						for (int block = 0; block < scriptBlockCount; block++) {
							i += 2;
							int scriptLen = rawData[i++];

							for (int cmd = 0; cmd < scriptLen; cmd++) {
								int resIdx = rawData[i++];

								// skip each command's operand bytes
								if (resIdx >= 100) {
									i += keyValue(resIdx);
								} else {
									switch (resIdx) {
									case 22:
									case 32:
									case 42:
										i += 2;
										break;
									case 23:
									case 24:
									case 43:
									case 44:
										i += 4;
										break;
									case 37:
									case 38:
									case 39:
										i += 2 * ((resIdx - 34) % 3 + 1);
										// 37, 38 and 39 skip 2, 4 and 6 operand bytes; 34, 35 and
										// 36 skip 2 more, so 4, 6 and 8. Any wrong size here
										// shifts every later offset in the table.
										break;
									case 34:
									case 35:
									case 36:
										i += 2 + 2 * ((resIdx - 34) % 3 + 1);
										break;
									case 13:
										i += 1;
										i += 2;
										i += 2;
										break;
									case 11:
									case 12:
									case 21:
									case 25:
									case 31:
									case 41:
										i += 2;
										i += 2;
										break;
									default:
										break;
									}
								}

							}
						}

						int dataLen = i - objDataStart;

						GameScreen.levelData[table][entry] = new byte[dataLen + 2];

						GameScreen.scriptOffsets[table][entry] = scriptDataStart
								- objDataStart;

						System.arraycopy(rawData, objDataStart,
								GameScreen.levelData[table][entry], 0, dataLen);

						// the script offset is stored after the copied data
						GameScreen.levelData[table][entry][dataLen] = (byte) (GameScreen.scriptOffsets[table][entry]);
						GameScreen.levelData[table][entry][dataLen + 1] = (byte) (GameScreen.scriptOffsets[table][entry] >> 8);
					}
				}
				sprites[53] = null;
			}
			else if (stage == 9) {
				// The scan below marks slot usage as 1 for each sprite slot the level's objects
				// need. After the scan, some slots are always forced on and slot 43 is always
				// forced off.
				for (i = 0; i < 74; i++) {
					spritesNeeded[i] = 0;
				}

				int objIdx = 0;

				GameScreen.eventCount = 0;

				short params[] = new short[25];

				while (objIdx < objectList.length) {
					int objLength = objectList[objIdx++];
					for (int j = 0; j < objLength; j++) {
						params[j] = (short) ((objectList[objIdx++] & 0xff) + (objectList[objIdx++] << 8));
					}

					try {
						if (params[0] == 67) {
							spritesNeeded[kind67Sprites[params[7]]] = 1;
						} else if (params[0] == 46) {
							spritesNeeded[kind46Sprites[params[10]]] = 1;
						} else if (params[0] == 7) {
							spritesNeeded[kind7Sprites[params[8]]] = 1;
						} else if (params[0] == 56) {
							spritesNeeded[kind56Sprites[params[7]]] = 1;
						} else if (params[0] == 9) {
							spritesNeeded[kind9Sprites[params[8]]] = 1;
						} else if (params[0] < kindSprites.length
								&& GameScreen.kindSprites[params[0]] != -1) {
							spritesNeeded[GameScreen.kindSprites[params[0]]] = 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (params[0] == Actor.ENEMY || params[0] == 73
							|| params[0] == 17 || params[0] == 23
							|| params[0] == 47 || params[0] == 50
							|| params[0] == 54 || params[0] == 64
							|| params[0] == 56 || params[0] == 30) {
						GameScreen.eventCount++;
					}
				}

				spritesNeeded[58] = 1;

				spritesNeeded[60] = 1;

				if (spritesNeeded[52] == 1) {
					spritesNeeded[70] = 1;
				}

				spritesNeeded[39] = 1;

				spritesNeeded[73] = 1;

				spritesNeeded[53] = 1;

				spritesNeeded[42] = 1;

				spritesNeeded[46] = 1;

				spritesNeeded[50] = 1;

				spritesNeeded[43] = 0;

				if (levelTypes[levelIndex] != 3) {
					spritesNeeded[5] = 1;

					spritesNeeded[10] = 1;
				}

				spritesNeeded[9] = 1;

				if (levelTypes[levelIndex] == 3) {
					spritesNeeded[15] = 1;

					spritesNeeded[26] = 1;

					spritesNeeded[40] = 1;

					spritesNeeded[17] = 1;
				}

				spritesNeeded[2] = 1;

				// "/3" stays open through the sprite loading stages and is only closed at stage
				// 84.
				GameCanvas.openResource("/3");
			}
			else if ((stage >= 10) && (stage < 84)) {
				int sprResIndex = stage - 10;

				if ((spritesNeeded[sprResIndex] == 1)
						&& (sprites[sprResIndex] == null)) {
					sprites[sprResIndex] = loadSprite(sprResIndex);
				} else if ((spritesNeeded[sprResIndex] == 1)
						&& (sprites[sprResIndex] != null)) {
					spritesNeeded[sprResIndex] = 2;
				}

				if (sprites[sprResIndex] != null) {
					sprites[sprResIndex].setMode(largeImageSlot);
				}
			}
			else if (stage == 84) {
				GameCanvas.closeResource();

				// slotPositions holds triples of slot, origin x and origin y. slotOffsets holds
				// groups of four: slot, two values and a flag.
				for (i = 0; i < (slotPositions.length / 3); i++) {
					int id = slotPositions[i * 3];
					int cx = slotPositions[i * 3 + 1];
					int cy = slotPositions[i * 3 + 2];

					if ((spritesNeeded[id] == 1) && (sprites[id] != null)) {
						sprites[id].setFlags(cx, cy);
					}
				}

				for (i = 0; i < (slotOffsets.length / 4); ++i) {
					int spriteId = slotOffsets[i << 2];
					int frame = slotOffsets[(i << 2) + 1];
					int frameAlpha = slotOffsets[(i << 2) + 2];
					boolean premultiplied = slotOffsets[(i << 2) + 3] != 0;

					if ((spritesNeeded[spriteId] == 1) && (sprites[spriteId] != null))
						fadeSprite(sprites[spriteId], frame, frameAlpha, premultiplied);
				}
			}
			else if ((stage >= 86) && (stage < 160)) {
				int sprResIndex = stage - 86;

				if ((sprites[sprResIndex] != null)
						&& (spritesNeeded[sprResIndex] == 1)) {
					if (sprResIndex == 23) {
						// On levelIndex 5 this sprite uses palette 1 instead of 0.
						int beInvert = (levelIndex == 5) ? 1 : 0;

						if (slotFlags[sprResIndex] != 0) {
							sprites[sprResIndex].buildImages(beInvert, 0, -1, -1);
							sprites[sprResIndex].releaseData(true);
						}

						sprites[sprResIndex].setPalette(beInvert);
					}

					// 0x200 defers image building and ends this stage early. 0x80 builds every
					// palette. Bits 0 to 6 pick single palettes. 0x100 releases the raw data
					// afterwards.
					if ((slotFlags[sprResIndex] & 0x200) != 0) {
						sprites[sprResIndex].setLazyLoad(true);
						return false;
					} else if ((slotFlags[sprResIndex] & 0x80) != 0) {
						for (int b = 0; b < sprites[sprResIndex].paletteCount; ++b)
							sprites[sprResIndex].buildImages(b, 0, -1, -1);
					} else if ((slotFlags[sprResIndex] & 0x7F) != 0) {
						for (int b = 0; (b < 7)
								&& (b < sprites[sprResIndex].paletteCount); ++b) {
							if ((slotFlags[sprResIndex] & (1 << b)) != 0)
								sprites[sprResIndex].buildImages(b, 0, -1, -1);
						}
					}

					if ((slotFlags[sprResIndex] & 0x100) != 0) {
						sprites[sprResIndex].releaseData(true);
					}
				}
			}
			else if (stage == 161) {
				if (sprites[52] != null) {
					GameCanvas.openResource("/5");
					sprites[52].setPalette(0, GameCanvas.readBytes(0));
					GameCanvas.closeResource();
				}

				GameCanvas.openResource("/4");

				// Sprite paletteSprites[i] receives paletteCounts[i] palettes from "/4", one per resource
				// index.
				for (i = 0; i < paletteSprites.length; i++) {
					for (int j = 0; j < paletteCounts[i]; j++)
						if (sprites[paletteSprites[i]] != null) {
							sprites[paletteSprites[i]].setPalette(j, GameCanvas.readBytes(j));
						}
				}

				GameCanvas.closeResource();
			}
			else if (stage == 162) {
				loadLevelObjects(false);
			}
			else if (stage > 162) {
				return true;
			}

			return false;
		} catch (Exception e) {
		}

		return false;
	}


    private static void clearLevel() {
        clearObjects();
        objectList = null ;
        bossActor2 = null;
        backBuffer = null;
        backGraphics = null;
        Actor.actorStamp = 0;
        Actor.actorsLocked = false;
        Actor.actorTotal = 0;
        Actor.clearActors();
        levelData = null;
        scriptKeys = null;
        scriptOffsets = null;
        System.gc();
        clearLevelData();
        cursorMode = 0;
        statusText = null;
        bottomTiles = null;
        topTiles = null;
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
        GameCanvas.setRenderMode(4, false);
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
            savedFlags = hero.energy;
        } else {
            Actor.actorStamp = 0;
        }
        Actor.actorsLocked = false;
        Actor.actorTotal = 0;
        stopAllSounds();
        stopMusicChannel();
        clearObjects();
        loadLevelObjects(fromSave);
        if (fromSave && ((savedFlags & 256) != 0 || (savedFlags & 16) != 0)) {
            hero.energy |= 256;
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
            changeState(1);
            short sceneId;
            // A scene id of 0 at offset 16 means the save holds no scene. The level is then set up
            // fresh with default stats, as in a new game.
            if ((sceneId = readShort(saveData, 16)) != 0) {
                Actor actor;
                if (checkpointId > 0 && (actor = findObjectById(checkpointId)) != null && actor.type == Actor.CHECKPOINT) {
                    actor.state |= 16;
                    actor.refresh();
                }
                hero.finished = readShort(saveData, 18);
                hero.lives = readInt(saveData, 20);
                hero.shieldOn = readShort(saveData, 24) == 1;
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
                poolFull = saveData[70] != 0;
                Actor.slotFlag = saveData[81] != 0;
                for (int i = 0; i < Actor.slotFlags.length; i++) {
                    Actor.slotFlags[i] = saveData[i + 78] != 0;
                }
                // A start index of -1 means none is recorded.
                if (startIndex != -1) {
                    pickupCount = 1;
                    chainCount = -60;
                }
            } else {
                resetMenu();
                enterLevel(levelIndex);
                elapsedTicks = 0;
                maxHealth = armorMax;
                elapsedTicks = defaultPower;
                maxEnergy = defaultLives;
                playerMode = defaultMode;
            }
        } else {
            resetMenu();
            enterLevel(levelIndex);
            // Zeroes the scene id, so a later resume from this buffer takes the fresh-setup path.
            writeShort(saveData, 16, (short) 0);
            elapsedTicks = 0;
            maxHealth = armorMax;
            maxEnergy = defaultLives;
            elapsedTicks = defaultPower;
            playerMode = defaultMode;
        }
        Hero.setHealth(maxHealth);
        playLevelCue();
        resetTrackedEntity();
        changeState(8);
        if (resumeMusicId >= 0) {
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
        GameCanvas.openResource(levelPalettes[levelId]);
        if (levelTypes[levelId] != 2) {
            topTileIds = readMapHeader(8);
            int offset1 = 10;
            byte[] data1;
            topTileFlags = data1 = GameCanvas.readBytes(10);
        }
        // Taken from the header read at resource 8 before later header reads overwrite mapWidth
        // and mapHeight. When that read is skipped (type 2), these take whatever values the map
        // size held before.
        cursorX = mapWidth;
        cursorY = mapHeight;
        GameCanvas.closeResource();
        GameCanvas.openResource(resourcePaths[levelId]);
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
            mapRowWidth = mapWidth;
        }
        // Map size times 30. A 40-tile-wide map gives 1200.
        worldWidth = mapWidth * 30;
        worldHeight = mapHeight * 30;
        GameCanvas.closeResource();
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
        topTileIds = null;
        topTileFlags = null;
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
        int rootPos = (bCoef * bCoef) - (aCoef * 4 * negC) < 0 ? -1 : (GameCanvas.isqrt((bCoef * bCoef) - (aCoef * 4 * negC)) - bCoef) / (aCoef * 2);
        // Other root (-sqrt(...) - speed) / 2. In the same example it is (-5 - 1) / 2 = -3.
        int rootNeg = (bCoef * bCoef) - (aCoef * 4 * negC) < 0 ? -1 : (-GameCanvas.isqrt((bCoef * bCoef) - (aCoef * 4 * negC)) - bCoef) / (aCoef * 2);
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
     * selectedEntry starts at -1, so no entry is highlighted until the first move. availableCount may drop
     * below the table length when entries are hidden.
     */
    private static void initMenu(int menu) {
        selectedEntry = -1;
        menuId = menu;
        availableCount = blockTable[menu].length;
        titleHeight = 0;
        switch (menu) {
        case 0:
            menuTitle = 0;
            if (hasProgress()) {
                blockTable[0][0] = 2;
            } else {
                blockTable[0][0] = 117;
            }
            break;
        case 1:
            menuTitle = 72;
            break;
        case 2:
            menuTitle = 71;
            selectedEntry = -1;
            // Save byte 71 is the same flag set once the credits finish; while it is 0, the last
            // entry is hidden.
            if (saveData[71] == 0) {
                availableCount--;
            }
            break;
        case 3:
            menuTitle = -1;
            if (questionId != -1) {
                // Adds the measured height of each text id that is not -1 to the panel height.
                titleHeight = titleFont.getTextHeight(wrapLines(titleFont, getText(0, questionId), 430)[0]);
            }
            if (alertTitle != -1) {
                titleHeight += titleFont.getTextHeight(wrapLines(titleFont, getText(0, alertTitle), 430)[0]);
            }
            break;
        case 4:
            menuTitle = 4;
            if (GameCanvas.gameState == 14) {
                // On screen 14, five entries are hidden.
                availableCount -= 5;
            } else if (!hasProgress()) {
                availableCount--;
            }
            break;
        }
        if (menuId == 0) {
            menuHeight = 472;
        } else if (menuId == 1) {
            // For example, 4 entries give 4 * 42 + 6 = 174. panelHeight below is then 229.
            menuHeight = (availableCount * 42) + 4 + 2;
        } else if (menuId == 3) {
            menuHeight = (availableCount * 56) + 4 + 2;
        } else if (menuId == 1) {
            menuHeight = ((availableCount * 42) + 4 + 2) - 2;
        } else if (menuId != 0 && menuId != 2) {
            menuHeight = (((availableCount * 44) + 4) + 4) - 4;
        } else {
            menuHeight = (availableCount * 56) + 4 + 20;
        }
        menuHeight += titleHeight;
        panelHeight = 55 + menuHeight;
    }

    /**
     * True when save byte 15 equals 1 or save byte 14 is positive.
     */
    private static boolean hasProgress() {
        if (saveData[15] != 1) {
            if (saveData[14] <= 0) {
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
        GameCanvas.fillRect(screenGraphics, x, y, 180, h);
        screenGraphics.setColor(0);
        drawRectOutline(screenGraphics, x, y, 180, h);
    }

    /**
     * selectedEntry is clamped to 0..count-1. The highlight animation restarts only when the index actually
     * moves. The click sound plays even at the ends, unless channel 1 or 2 is busy.
     */
    private static void handleMenuInput(int count) {
        if (count <= 0) {
            return;
        }
        if (isPressed(16388)) {
            // Starting from -1, the first press of this mask clamps to 0.
            if (--selectedEntry < 0) {
                selectedEntry = 0;
            } else {
                cursorStep2 = 0;
                cursorFrame = 1;
                highlightSprite.setAnimation(21, 1);
            }
            if (!isAnySoundOn()) {
                int index = 23;
                playSound(23, 1);
                return;
            }
            return;
        }
        if (isPressed(33024)) {
            if (++selectedEntry >= count) {
                selectedEntry = count - 1;
            } else {
                cursorStep2 = 0;
                cursorFrame = 1;
                highlightSprite.setAnimation(21, 1);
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
        for (int i = 0; i < scriptKeys.length; i++) {
            if (scriptKeys[i] == code) {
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
        RecordStore store = null;
        try {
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
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            return;
        }
    }

    protected final void keyPressed(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
    }

    public static boolean isHeld(int mask) {
        if ((heldKeys & mask) != 0) {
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
        if (isScreenTapped()) {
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
        keysSinceRelease = 0;
        heldKeys = 0;
        pressedKeys = 0;
        lastKeys = 0;
        newKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Clears held and pressed state only. The released mask is left as is.
     */
    public static void releaseKeys(int mask) {
        heldKeys &= ~mask;
        pressedKeys &= ~mask;
    }

    private static void drawText2(Sprite font, int y, String text, int maxWidth, int x, int scale, int dx, int dy, int flags) {
        drawScrollText(font, y, text, 320, x, scale, dx, 0, 1, true);
    }

    /**
     * creditsTick is the scroll speed. creditsY moves by creditsTick - 2 each frame, so -1 scrolls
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
            if (!introSeen && GameCanvas.gameState != 24) {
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
            width = font.getTextHeight((scores = wrapLines(font, text, scale))[0]);
        } else {
            font.measure(text, null);
            width = Sprite.measuredWidth;
        }
        if (GameCanvas.gameState == 24) {
            // On screen 24 the scroll stops once the text's right end reaches 240, and
            // creditsAlpha is raised to 30.
            if (creditsAlpha < 30 && creditsY < (-width) + 240) {
                creditsAlpha = 30;
            }
        } else if (creditsY < top - width) {
            // The first finish sets save byte 71, saves, and goes to screen 1. Later finishes go
            // to screen 25. Without introSeen the text wraps back to 360.
            if (introSeen) {
                if (saveData[71] != 0) {
                    changeState(25);
                } else {
                    writeByte(saveData, 71, 1);
                    saveRecord(true);
                    changeState(1);
                }
                creditsAlpha = 255;
                return;
            }
            creditsY = 360;
        } else if (creditsTick > 0 && creditsY >= height) {
            creditsTick = -1;
        }
        if (GameCanvas.gameState != 24 || creditsY >= (-width) + 240) {
            creditsY += creditsTick - 2;
        }
        GameCanvas.fillRect(screenGraphics, 0, top, 640, height);
        font.setPalette(frame);
        if (scrolling && scores != null) {
            font.drawLines(screenGraphics, text, scores, x, creditsY, lineHeight, 200, flags, -1);
            return;
        }
        font.drawString(screenGraphics, text, x, creditsY, flags, true);
    }

    /**
     * Loads 34 sounds. An empty resource marks that id as unavailable in soundLoaded. soundPreloaded must already
     * be allocated. An exception stops loading with the remaining ids left unmarked.
     */
    private static void loadSounds() {
        try {
            GameCanvas.openResource("/0");
            AnimatedWidget.initSoundBank(34);
            GameCanvas.openResource("/17");
            soundLoaded = null;
            soundLoaded = new boolean[34];
            for (int i = 0; i < 34; i++) {
                byte[] soundData;
                if ((soundData = GameCanvas.readBytes(i)).length <= 0) {
                    soundLoaded[i] = false;
                } else {
                    soundLoaded[i] = true;
                    boolean loaded = soundPreloaded[i] && soundLoaded[i];
                    AnimatedWidget.loadSound(soundData, GameCanvas.palette, i, loaded);
                }
            }
            GameCanvas.closeResource();
        } catch (Exception e) {
        }
    }

    public static void playSound(int id, int volume) {
        // Ids outside 0..33 and ids with no loaded data are ignored.
        if (id >= 0 && id < 34) {
            if (!soundLoaded[id]) {
                return;
            }
            int category;
            // Category 0 is ids below 10 (and out-of-range ids). These play only while musicAllowed is
            // set.
            if ((category = soundCategory(id)) == 0 && !musicAllowed && id < 10) {
                return;
            }
            // Categories 1 and 2 cover ids 10..33, so for them only effectsAllowed allows play.
            if ((category != 1 && category != 2) || effectsAllowed || id < 10) {
                try {
                    // Nothing starts while channel 2 is busy.
                    if (AnimatedWidget.isChannelBusy(2)) {
                        return;
                    }
                } catch (Exception ex) {
                }
                AnimatedWidget.playChannel(category, id, volume, 100, 0);
                // lastMusicId records the last category 0 id, and lastEffectId the last category 1 or 2
                // id. Each clears the other.
                if (category == 0 && id < 10) {
                    lastEffectId = -1;
                    lastMusicId = id;
                }
                if ((category == 1 || category == 2) && id >= 10) {
                    lastMusicId = -1;
                    lastEffectId = id;
                }
            }
        }
    }

    public static void playSoundDefault(int id) {
        playSound(id, 1);
    }

    /**
     * id is a channel number. Stopping channel 0 clears lastMusicId, and channel 1 or 2 clears
     * lastEffectId.
     */
    public static void stopSound(int id) {
        if (id == 0) {
            lastMusicId = -1;
        }
        if (id == 1 || id == 2) {
            lastEffectId = -1;
        }
        AnimatedWidget.stopChannel(id);
    }

    public static void stopAllSounds() {
        lastMusicId = -1;
        lastEffectId = -1;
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
     * 34 and above are category 0 and are stored in lastSoundId.
     */
    public static int soundCategory(int id) {
        int category = 0;
        if (id < 10 || id >= 34) {
            lastSoundId = id;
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

    public static void stopMusicChannel() {
        lastMusicId = -1;
        AnimatedWidget.stopChannel(0);
    }

    private static void drawCurtain() {
        GameCanvas.mainGraphics.setColor(0);
        if (fadingIn) {
            // Closing: both bars grow by angleStep per call, clamped at maxSteps. With
            // angleStep=20 and angleBase=3, the top bar is 60 tall and the bottom bar starts at
            // y=300, 60 tall.
            if (++angleBase > maxSteps) {
                angleBase = maxSteps;
            }

            if (angleBase <= maxSteps) {
                int topHeight = angleStep * angleBase;
                GameCanvas.fillRect(GameCanvas.mainGraphics, 0, 0, 640, topHeight);
                int bottomY = 360 - angleStep * angleBase;
                int bottomHeight = angleStep * angleBase;
                GameCanvas.fillRect(GameCanvas.mainGraphics, 0, bottomY, 640, bottomHeight);
            }
        } else if (--angleBase >= 0) {
            int topHeight = 180 - (maxSteps - angleBase) * angleStep;
            GameCanvas.fillRect(GameCanvas.mainGraphics, 0, 0, 640, topHeight);
            int bottomY = 180 + (maxSteps - angleBase - 1) * angleStep;
            int bottomHeight = 180 - (maxSteps - angleBase - 1) * angleStep;
            GameCanvas.fillRect(GameCanvas.mainGraphics, 0, bottomY, 640, bottomHeight);
        }

    }

    /**
     * Fading in starts fully transparent, fading out starts opaque; setting one flag always clears
     * the other.
     */
    public static void startFadeIn(int delay) {
        fadingIn = true;
        fadingOut = false;
        fadeAlpha = 0;
        fadeSpeed = 25;
    }

    public static void startFadeOut(int delay) {
        fadingOut = true;
        fadingIn = false;
        fadeAlpha = 255;
        fadeSpeed = 25;
    }

    private static void prepareFrame() {
        // Runs once until updateScreen clears the flag, so repeated calls do not pause twice.
        if (animating) {
            return;
        }

        animating = true;
        clearKeys();
        if (GameCanvas.gameState == 8 
            && bannerSprite != null 
            && bannerSprite.readyFlags != null 
            && bannerSprite.readyFlags[6]) {
            bannerSprite.pause();
        }

        // Remembers the sound to restart later; -1 means none.
        if (isSoundOn() && lastEffectId < 10) {
            resumeMusicId = lastMusicId;
        } else {
            resumeMusicId = -1;
        }

        // A failure while stopping sounds is ignored so the pause still completes.
        try {
            stopAllSounds();
        } catch (Exception e) {
            ;
        }

    }

    protected final void updateScreen() {
        // Undoes prepareFrame: restores selectedEntry, state or banner, then the remembered sound.
        if (animating) {
            initDone = true;
            try {
                animating = false;
                if (menuId == 3) {
                    switch (questionId) {
                    case 13:
                    case 19:
                    case 69:
                    case 73:
                        selectedEntry = -1;
                        break;
                    case 25:
                        if (GameCanvas.gameState != 12 && GameCanvas.gameState != 13) {
                            selectedEntry = 1;
                        } else {
                            selectedEntry = 0;
                        }
                        break;
                    default:
                        break;
                    }
                } else if (GameCanvas.gameState != 8 && GameCanvas.gameState != 21) {
                    if (GameCanvas.gameState == 14) {
                        selectedEntry = 0;
                    } else if (GameCanvas.gameState == 21 && mode == MODE_SLOW) {
                        changeState(14);
                    }
                } else if (isNotCutscene()) {
                    changeState(14);
                } else if (bannerSprite != null 
                        && bannerSprite.readyFlags != null 
                        && bannerSprite.readyFlags[6]) {
                    bannerSprite.resume();
                }

                // State 14 does not restart the sound; it is kept in lastSoundId instead.
                if (GameCanvas.gameState != 14) {
                    if (resumeMusicId == 1) {
                        playSound(resumeMusicId, 0);
                    } else if (resumeMusicId != -1) {
                        int select = resumeMusicId;
                        playSound(select, 1);
                    }
                } else if (resumeMusicId != -1) {
                    lastSoundId = resumeMusicId;
                }

                initDone = true;
            } catch (Exception e) {
                ;
            }

            // Cleared again outside the try, so an exception cannot leave the flag set.
            animating = false;
            clearKeys();
        }

        super.updateScreen();
    }

    protected final void onUpdate() {
        // Pausing work runs before the base update.
        prepareFrame();
        super.onUpdate();
    }

    private static void releaseCachedImages() {
        // Only slots below labelOffset are visited, the count set by initSlots.
        for (int row = 0; row < labelOffset; ++row) {
            for (int col = 0; col < Sprite.cacheKeys[row].length; ++col) {
                // Each key packs two values: the bits above 10 and the low 10 bits. Key 2053
                // splits into 2 and 5. The key is marked -1 before release; empty entries are only
                // marked.
                short old = Sprite.cacheKeys[row][col];
                Sprite.cacheKeys[row][col] = -1;
                if (Sprite.cacheEntries[row][col] != null) {
                    Sprite.cacheEntries[row][col].release(old >> 10, old & 1023);
                    Sprite.cacheEntries[row][col] = null;
                }
            }
        }

    }

    private static void initSlots() {
        // Pre-increments give smallImageSlot=0 and largeImageSlot=1 and allocate 2 slots. labelOffset ends at 2, the
        // slot count.
        labelOffset = 0;
        smallImageSlot = 0;
        largeImageSlot = ++labelOffset;
        Sprite.allocateSlots(++labelOffset);
        Sprite.setSlotSize(smallImageSlot, 100);
        Sprite.setSlotSize(largeImageSlot, 300);
    }

    private static void drawOptionEntry(int x, int y, int w) {
        drawOptionMenu(x, y, w, false, false);
    }

    private static void drawHeader(int x, int y, int w, boolean flag) {
        drawOptionMenu(101, y, 438, true, false);
    }

    private static void drawRepeatedBand(int x, int y, int w, boolean selected, boolean special) {
        int startSprite;
        int endSprite;
        if (special) {
            if (selected) {
                startSprite = 16;
                endSprite = 17;
            } else {
                startSprite = 14;
                endSprite = 15;
            }
        } else if (selected) {
            startSprite = 12;
            endSprite = 13;
        } else {
            startSprite = 10;
            endSprite = 11;
        }

        // Each pair picks a cap frame and a middle frame for the normal, selected, special and
        // special-selected looks. Their widths are kept in statics, so every call overwrites them.
        leftOffset = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(startSprite, 0));
        stepWidth = auxSprites[2].getModuleWidth(auxSprites[2].getFrameModule(endSprite, 0));
        auxSprites[2].drawFrame(screenGraphics, startSprite, 0, x, y, 0, 0, 0);

        // the middle piece is drawn at least once
        int px = x + leftOffset;
        // A do-while draws one middle piece even when w is narrower than one step.
        do {
            auxSprites[2].drawFrame(screenGraphics, endSprite, 0, px, y, 0, 0, 0);
        } while ((px += stepWidth) + stepWidth < x + w);

        // The right cap reuses the left-cap frame with flip flag 1, anchored at x+w.
        auxSprites[2].drawFrame(screenGraphics, startSprite, 0, x + w, y, 1, 0, 0);
    }

    private static void drawOptionMenu(int x, int y, int w, boolean hasHeader, boolean hasFooter) {
        // Both widgets are created on first use and then kept across calls.
        if (highlightSprite == null) {
            (highlightSprite = new AnimatedWidget(auxSprites[2], 0, 0)).setAnimation(18, -1);
        }
        if (cursorSprite == null) {
            (cursorSprite = new AnimatedWidget(auxSprites[2], 0, 0)).setAnimation(21, 1);
        }
        int rowY = y + 10;
        int rows = 8;
        // At most 8 rows are drawn, whatever availableCount holds.
        if (8 > availableCount) {
            rows = availableCount;
        }
        int footer = 0;
        if (hasFooter) {
            footer = 60;
        }
        if (hasHeader) {
            GameCanvas.setBlendColor(-856756498);
            // Panel height assumes 48 px per row (45 tall plus 3 gap) plus 20 of padding. For 8
            // rows that is 404, plus 60 with a footer.
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y, w, rows * 48 + 20 + footer);
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x - 2, y - 2, 2, rows * 48 + 20 + 4 + footer);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + w, y - 2, 2, rows * 48 + 20 + 4 + footer);
            // The top border leaves a 20 px gap at x+142..x+162. It is filled only after the 10 px
            // band above, and the bottom gap is filled after the rows.
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y - 2, 142, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y + rows * 48 + 20 + footer, 142, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 162, y - 2, w - 162, 2);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 162, y + rows * 48 + 20 + footer, w - 162, 2);
        }
        GameCanvas.setBlendColor(805306368);
        GameCanvas.fillBlended(GameCanvas.mainGraphics, x, y, w, 10);
        if (hasHeader) {
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 142, y - 2, 20, 2);
        }
        if (hasFooter) {
            GameCanvas.setBlendColor(805306368);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, 60);
            rowY += 60;
        }
        int firstRowY = rowY;
        for (int row = 0; row < rows; row++) {
            int item = clampMenuIndex(menuId, row);
            int rowHeight;
            int labelWidth;
            int pad;
            // In state 2 the first row is taller (52) and gets 3 extra pixels before row 1.
            if (row == 0 && GameCanvas.gameState == 2) {
                rowHeight = 52;
                labelWidth = 370;
                pad = 5;
            } else {
                rowHeight = 45;
                if (menuId == 4 && GameCanvas.gameState != 14 || GameCanvas.gameState == 19) {
                    labelWidth = 230;
                } else {
                    labelWidth = 370;
                }
                pad = 3;
            }
            if (row == 1 && GameCanvas.gameState == 2) {
                rowY += 3;
            }
            boolean hovered;
            if (hovered = isTouched(x, rowY, w, rowHeight)) {
                if (row == 0 && GameCanvas.gameState == 2) {
                    if (highlightSprite.animation != 19) {
                        highlightSprite.setAnimation(19, -1);
                    }
                } else {
                    if (highlightSprite.animation != 18) {
                        highlightSprite.setAnimation(18, -1);
                    }
                }
                // Puts the highlight at the right edge of the label band. With w=438 and
                // labelWidth=370 that is x+404, since the shift applies to the difference.
                highlightSprite.x = x + w - (w - labelWidth >> 1);
                highlightSprite.y = rowY;
                highlightSprite.update(GameCanvas.frameDelta);
                // growing flash band over the hovered row
                if (flashHeight > 0) {
                    GameCanvas.setBlendColor(1879048192);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, rowHeight);
                    // Clip to a band of flashHeight centred vertically in the row. The clip is
                    // reset to the full 640x360 screen at the end of every row.
                    GameCanvas.setClip(screenGraphics, 0, rowY + (rowHeight - flashHeight >> 1), 640, flashHeight);
                    flashHeight += flashSpeed;
                    flashSpeed += 8;
                    if (flashHeight >= rowHeight) {
                        flashHeight = 0;
                    }
                }
                highlightSprite.draw();
                GameCanvas.mainGraphics.setColor(-16777216);
                // The black fill spans from x to the same right edge: (438+370)>>1 = 404.
                GameCanvas.fillRect(GameCanvas.mainGraphics, x, rowY, w + labelWidth >> 1, rowHeight);
                // A hovered band is widened by pad on each side, so it grows past the unhovered
                // band drawn at the same centre.
                drawRepeatedBand(x + (w - labelWidth >> 1) - pad, rowY + (rowHeight >> 1), labelWidth + pad * 2, true, row == 0 && GameCanvas.gameState == 2);
                if (GameCanvas.gameState == 30) {
                    auxSprites[2].drawFrame(screenGraphics, row + 0, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else if (row == 0 && GameCanvas.gameState == 2) {
                    auxSprites[2].drawFrame(screenGraphics, 4, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else {
                    auxSprites[2].drawFrame(screenGraphics, 0, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                }
                cursorSprite.update(GameCanvas.frameDelta);
                if (cursorSprite.isFinished()) {
                    cursorSprite.setAnimation(20, -1);
                }
                cursorSprite.x = x + 15;
                cursorSprite.y = rowY + (rowHeight >> 1);
                cursorSprite.draw();
                bodyFont.setPalette(1);
            } else {
                GameCanvas.setBlendColor(1879048192);
                GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY, w, rowHeight);
                drawRepeatedBand(x + (w - labelWidth >> 1), rowY + (rowHeight >> 1), labelWidth, false, row == 0 && GameCanvas.gameState == 2);
                if (GameCanvas.gameState == 30) {
                    auxSprites[2].drawFrame(screenGraphics, row + 5, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else if (row == 0 && GameCanvas.gameState == 2) {
                    auxSprites[2].drawFrame(screenGraphics, 9, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                } else {
                    auxSprites[2].drawFrame(screenGraphics, 5, 0, x + 75, rowY + (rowHeight >> 1), 0, 0, 0);
                }
                bodyFont.setPalette(0);
            }
            int centerX = x + (w >> 1);
            if (GameCanvas.gameState == 19) {
                centerX = x + ((w - labelWidth >> 1) + 48 + 217 >> 1);
            }
            String separator = "\uff1a";
            String label;
            if (GameCanvas.gameState == 19) {
                label = new StringBuffer().append(getText(0, 10)).append(" ").append(Integer.toString(row + 1)).toString();
            } else {
                if (row == 0 && GameCanvas.gameState == 2) {
                    item = 0;
                }
                label = getText(0, blockTable[menuId][item]);
                switch (blockTable[menuId][item]) {
                    case 32:
                        bodyFont.setPalette(2);
                        break;
                    case 33:
                    case 34:
                        // Blinks the icon, shown on frames whose count modulo 10 is 6 to 9.
                        if (!newIconHidden && GameCanvas.frameCount % 10 > 5 && GameCanvas.frameCount % 10 > 5) {
                            sprites[12].drawFrame(screenGraphics, 1, 0, centerX + 180, rowY + (rowHeight >> 1) - 9, 0, 0, 0);
                        }
                        bodyFont.setPalette(3);
                        break;
                    case 83:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, musicAllowed ? musicLabels[1] : musicLabels[0])).toString();
                        break;
                    case 84:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, effectsAllowed ? effectsLabels[1] : effectsLabels[0])).toString();
                        break;
                    case 97:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, 35 + difficulty)).toString();
                        break;
                    case 103:
                        bodyFont.setPalette(3);
                        break;
                    case 123:
                        label = new StringBuffer().append(label).append(separator).append(getText(0, 124 + (usesPad() ? 0 : 1))).toString();
                        break;
                    default:
                        break;
                }
            }
            // The label is fitted to labelWidth minus 96, leaving 48 px each side. This matches
            // the clip set for the hovered label.
            String shown = fitText(label, hovered, labelWidth - 96);
            int textOffsetY = 0;
            if (GameCanvas.gameState == 19) {
                textOffsetY = -5;
            }
            if (hovered) {
                if (GameCanvas.gameState == 30) {
                    cursorIndex = row;
                }
                if (GameCanvas.gameState == 19) {
                    titleFont.setPalette(1);
                    titleFont.drawString(screenGraphics, getText(0, codeValues[itemIndices[row]]), centerX - textShift, rowY + (rowHeight >> 1) + 15 + textOffsetY, 3, true);
                }
                GameCanvas.setClip(screenGraphics, centerX - (labelWidth >> 1) + 48, rowY, labelWidth - 96, 360);
                bodyFont.drawString(screenGraphics, shown, centerX - textShift - (shown.length() >> 1), rowY + (rowHeight >> 1) + textOffsetY, 3, true);
                GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
            } else {
                bodyFont.drawString(screenGraphics, shown, centerX - (shown.length() >> 1), rowY + (rowHeight >> 1) + textOffsetY, 3, true);
            }
            // A tap stores the row index in selectedEntry. In state 30 it is mirrored into cursorIndex.
            if (isTapped(x, rowY, w, rowHeight)) {
                selectedEntry = row;
                if (GameCanvas.gameState == 30) {
                    cursorIndex = selectedEntry;
                }
                pressButton(32);
            }
            // two-column layout: after the middle row continue in the right column
            if (menuId == 4 && GameCanvas.gameState != 14 || GameCanvas.gameState == 19) {
                int splitRow = rows / 2;
                if (rows % 2 == 0) {
                    splitRow--;
                }
                if (row == splitRow && row < rows - 1) {
                    GameCanvas.setBlendColor(805306368);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY + rowHeight, w, 10);
                    x = 325;
                    // One row step above the first row, so the advance at the bottom of the loop
                    // puts the next row level with the top of the left column, at x=325.
                    rowY = firstRowY - (rowHeight + 3);
                    GameCanvas.setBlendColor(805306368);
                    GameCanvas.fillBlended(GameCanvas.mainGraphics, 325, rowY + rowHeight + 3 - 10, w, 10);
                }
            }
            rowY += rowHeight + 3;
            GameCanvas.setClip(screenGraphics, 0, 0, 640, 360);
        }
        GameCanvas.setBlendColor(805306368);
        GameCanvas.fillBlended(GameCanvas.mainGraphics, x, rowY - 3, w, 10);
        if (hasHeader) {
            GameCanvas.setBlendColor(-2013265920);
            GameCanvas.fillBlended(GameCanvas.mainGraphics, x + 142, y + rows * 48 + 20 + footer, 20, 2);
        }
        if (GameCanvas.gameState == 2) {
            // Taps are handled before the hover look is drawn, so a state change takes effect on
            // this frame's button handling.
            if (isTapped(10, 259, 54, 41)) {
                selectedEntry = 0;
                changeState(5);
            }
            if (isTouched(10, 259, 54, 41)) {
                drawTiledBar(10, 299, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 27, 0, 37, 279, 0, 0, 0);
            } else {
                drawTiledBar(10, 299, 54, false);
                auxSprites[2].drawFrame(screenGraphics, 22, 0, 37, 279, 0, 0, 0);
            }
            if (isTapped(10, 310, 54, 41)) {
                changeState(3);
                initMenu(4);
            }
            if (isTouched(10, 310, 54, 41)) {
                drawTiledBar(10, 350, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 28, 0, 37, 330, 0, 0, 0);
            } else {
                drawTiledBar(10, 350, 54, false);
                auxSprites[2].drawFrame(screenGraphics, 23, 0, 37, 330, 0, 0, 0);
            }
            if (isTapped(576, 310, 54, 41)) {
                closing = false;
                changeState(28);
                questionId = 13;
                initMenu(3);
                menuTitle = 8;
            }
            if (isTouched(576, 310, 54, 41)) {
                drawTiledBar(576, 350, 54, true);
                auxSprites[2].drawFrame(screenGraphics, 31, 0, 603, 330, 0, 0, 0);
                // Returns early so the unhovered frame of this button is not drawn over the
                // hovered one.
                return;
            }
            drawTiledBar(576, 350, 54, false);
            auxSprites[2].drawFrame(screenGraphics, 26, 0, 603, 330, 0, 0, 0);
        }
    }

    private static void drawBackground(boolean hidden) {
        if (!hidden && auxSprites[1] != null) {
            Sprite lc = auxSprites[1];
            Graphics g = screenGraphics;
            lc.drawFrame(g, 1, 0, 0, 0, 0, 0, 0);
        }

    }

    private static void drawScreen() {
        drawBackground(false);
        if (questionId == 121) {
            short[] ss = wrapLines(bodyFont, getText(0, questionId), 600);
            Sprite font = bodyFont;
            Graphics graphics = screenGraphics;
            String text = getText(0, questionId);
            font.drawLines(graphics, text, ss, 320, 180, 0, 100, 3, -1);
            // Key 131072 closes the message and opens menu 4 in state 3 with no selection.
            if (isPressed(131072)) {
                cursorFadeOut = 255;
                fadeFrames = 3;
                initMenu(4);
                selectedEntry = -1;
                changeState(3);
                int delay = 30;
                playSound(delay, 1);
            }

            drawDialogButtons("", getText(0, 17));
        } else {
            if (menuTitle > 0 && GameCanvas.gameState != 23) {
                getText(0, menuTitle);
            }

            drawOptionEntry(101, 150, 438);
            bodyFont.setPalette(1);
            short[] ss = wrapLines(bodyFont, getText(0, questionId), 600);
            Sprite font = bodyFont;
            Graphics graphics = screenGraphics;
            String text = getText(0, questionId);
            font.drawLines(graphics, text, ss, 320, 110, 0, 100, 3, -1);

            // The second button is blank on row 0 and in states 23 and 13.
            drawDialogButtons(getText(0, 79), menuId != 0 && GameCanvas.gameState != 23 && GameCanvas.gameState != 13 ? getText(0, 17) : "");
            handleMenuInput(availableCount);
            drawMenuOverlay();
        }

    }

    private static void updateMenu() {
        drawBackground(false);
        if (auxSprites[1] != null) {
            auxSprites[1].drawFrame(screenGraphics, 2, 0, 0, 0, 0, 0, 0);
        }
        // State 0 is a one-time setup. It moves fadeFrames to 1 so that the next frames skip it
        // until fadeFrames is set back to 0.
        switch (fadeFrames) {
            case 0:
                cursorFadeIn = 20;
                cursorFadeOut = 0;
                unlockedCount = 0;
                // levelLimit is 8 when bulletFired is set or saveData[71] is nonzero. Otherwise it
                // is saveData[14] + 1.
                if (!bulletFired) {
                    if (saveData[71] == 0) {
                        levelLimit = saveData[14] + 1;
                    } else {
                        levelLimit = 8;
                    }
                } else {
                    levelLimit = 8;
                }
                // Counts how many of the first four unlockLevels entries lie below levelLimit. For
                // example, entries 0, 2, 4, 6 with levelLimit 3 give two selectable entries.
                for (int i = 0; i < 4; i++) {
                    if (levelLimit > unlockLevels[i]) {
                        unlockedCount++;
                    }
                }
                availableCount = unlockedCount;
                cursorIndex = 0;
                previousCursor = -1;
                fadeFrames = 1;
                break;
        }
        drawOptionEntry(90, 135, 438);
        // cursorFadeIn climbs by 20 per frame and is clamped at 255. Values of 0 and 255 halt it.
        // Starting from 20, it takes 12 steps to reach 260, which is cut to 255.
        if (cursorFadeIn > 0 && cursorFadeIn != 255 && (cursorFadeIn += 20) >= 255) {
            cursorFadeIn = 255;
        }
        // The previous entry stays marked while cursorFadeOut drops by 20 per frame. From 255 it
        // reaches 15 after 12 frames and is cleared on the next.
        if (previousCursor != -1) {
            if (cursorFadeOut > 20) {
                cursorFadeOut -= 20;
            } else {
                previousCursor = -1;
            }
        }
        drawDialogButtons(getText(0, 79), getText(0, 17));
        // confirmOrigin chooses the confirm effect and is zeroed right after, so the choice applies to one
        // press only.
        if (isPressed(327712)) {
            if (confirmOrigin == 20) {
                changeState(20);
            } else {
                changeState(9);
            }
            confirmOrigin = 0;
            playSound(23, 1);
        } else if (isPressed(131072)) {
            if (confirmOrigin == 19) {
                fadeFrames = 3;
                changeState(19);
            } else {
                changeState(2);
            }
            confirmOrigin = 0;
            playSound(30, 1);
        } else if (unlockedCount > 1) {
            if (isPressed(16388)) {
                previousCursor = cursorIndex;
                cursorIndex--;
                // At the top edge the cursor stays at 0 without replaying the highlight, but the
                // click sound still plays.
                if (cursorIndex < 0) {
                    cursorIndex = 0;
                } else {
                    cursorFadeIn = 20;
                    cursorFadeOut = 255;
                    selectedEntry = cursorIndex;
                    cursorStep2 = 0;
                    cursorFrame = 1;
                    highlightSprite.setAnimation(21, 1);
                }
                // The click sound is only played if nothing else is sounding.
                if (!isAnySoundOn()) {
                    playSound(23, 1);
                }
            } else if (isPressed(33024)) {
                cursorFadeIn = 20;
                cursorFadeOut = 255;
                previousCursor = cursorIndex;
                cursorIndex++;
                if (cursorIndex >= unlockedCount) {
                    cursorIndex = unlockedCount - 1;
                } else {
                    cursorFadeIn = 20;
                    cursorFadeOut = 255;
                    selectedEntry = cursorIndex;
                    cursorStep2 = 0;
                    cursorFrame = 1;
                    highlightSprite.setAnimation(21, 1);
                }
                if (!isAnySoundOn()) {
                    playSound(23, 1);
                }
            }
        }
    }

    private static String fitText(String text, boolean scrolling, int maxWidth) {
        bodyFont.measure(text, null);
        // The width compared against the limit is the measured width plus one per character.
        int textWidth = Sprite.measuredWidth + text.length();
        if (scrolling) {
            // scroll the text when it is wider than the limit
            if (textWidth > maxWidth) {
                // Scrolls 2 per call. Once past the full width, the offset wraps to -maxWidth so the text
                // re-enters from the other side.
                labelOffset += 2;
                if (labelOffset > textWidth) {
                    labelOffset = -maxWidth;
                }
            } else {
                labelOffset = 0;
            }
        } else {
            // cut the text down with an ellipsis until it fits
            for (int k = text.length() - 3; k > 0 && textWidth > maxWidth; textWidth = Sprite.measuredWidth + text.length()) {
                k--;
                // Each pass keeps one character fewer before the ellipsis. The loop also stops
                // when k reaches 0, so the result can still be wider than maxWidth.
                text = new StringBuffer().append(text.substring(0, k)).append("...").toString();
                bodyFont.measure(text, null);
            }
        }
        return text;
    }

    private static void drawUnlockNotice() {
        // The sprite is loaded only when missing. A load failure is swallowed and leaves it null,
        // so loading is retried on the next frame.
        if (auxSprites[1] == null) {
            GameCanvas.openResource("/2");
            try {
                auxSprites[1] = loadSprite(1);
                auxSprites[1].buildImages(0, 0, -1, -1);
                auxSprites[1].setEnabled(true);
            } catch (Exception exception1) {
            }
            GameCanvas.closeResource();
        }
        drawBackground(false);
        // Finds the unlockLevels index from 1 upward matching levelIndex + 1. With no match, i ends
        // at unlockLevels.length.
        int i = 1;
        while (i < unlockLevels.length) {
            if (levelIndex + 1 == unlockLevels[i]) {
                break;
            }
            i++;
        }
        mode = MODE_SLOW;
        drawHint(0, 150);
        auxSprites[4].drawFrame(screenGraphics, i + 4, 0, 320, 149, 0, 0, 0);
        drawText(titleFont, 0, getText(0, 110), 320, 195, 610, 360, 0, 3);
        if (isPressed(327712) || isScreenTapped()) {
            changeState(15);
            playSound(23, 1);
        }
        titleFont.setPalette(1);
        // Blinks the prompt, drawn on 5 of every 10 frames.
        if (GameCanvas.stateTimer % 10 < 5) {
            titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
        }
    }

    public static void resetScrollTick() {
        progressIndex = 0;
    }

    private static void drawAchievements() {
        if (auxSprites[1] == null) {
            GameCanvas.openResource("/2");
            try {
                auxSprites[1] = loadSprite(1);
                auxSprites[1].buildImages(0, 0, -1, -1);
                auxSprites[1].setEnabled(true);
            } catch (Exception exception) {
            }
            GameCanvas.closeResource();
        }
        drawBackground(false);
        if (sprites[72] == null) {
            GameCanvas.openResource("/3");
            try {
                sprites[72] = loadSprite(72);
            } catch (Exception exception1) {
            }
            GameCanvas.closeResource();
        }
        auxSprites[3].drawFrame(screenGraphics, 18, 0, 320, 70, 0, 0, 0);
        auxSprites[3].drawFrame(screenGraphics, 20, 0, 230, 70, 0, 0, 0);
        bodyFont.setPalette(0);
        bodyFont.drawString(screenGraphics, getText(0, 113), 335, 60, 17, true);
        screenGraphics.setColor(-15196640);
        GameCanvas.fillRect(screenGraphics, 132, 83, 375, 231);
        screenGraphics.setColor(0);
        for (int value = 0; value < 3; value++) {
            GameCanvas.fillRect(screenGraphics, 132, 100 + value * 67, 375, 60);
        }

        int slotsUsed = 0;
        // With stateBeforeChange 3, all three slots sit at fixed rows 67 apart. Slots holding 2 use their
        // own frame and palette 2; others use frame 3 and palette 4.
        if (stateBeforeChange == 3) {
            for (int slot = 0; slot < 3; slot++) {
                int yOff = slot * 67;
                if (achievementStates[slot] == 2) {
                    sprites[72].drawFrame(screenGraphics, slot + 0, 0, 171, yOff + 131, 0, 0, 0);
                    titleFont.setPalette(2);
                    titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, yOff + 131, 6, true);
                    continue;
                }

                sprites[72].drawFrame(screenGraphics, 3, 0, 171, yOff + 131, 0, 0, 0);
                titleFont.setPalette(4);
                titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, yOff + 131, 6, true);
            }

        } else {
            for (int slot = 0; slot < 3; slot++) {
                // Only slots holding 1 are shown, packed upward one row per shown slot.
                if (achievementStates[slot] == 1) {
                    int k = slotsUsed * 67;
                    sprites[72].drawFrame(screenGraphics, 0 + slot, 0, 171, 131 + k, 0, 0, 0);
                    titleFont.setPalette(2);
                    titleFont.drawString(screenGraphics, getText(0, slot + 114), 292, 131 + k, 6, true);
                    slotsUsed++;
                }
            }
        }
        if (stateBeforeChange == 3) {
            if (isPressed(131072)) {
                changeState(3);
                initMenu(4);
                playSound(30, 1);
            }
            drawDialogButtons("", getText(0, 17));
            return;
        }
        if (GameCanvas.stateTimer < 10) {
            // Fades in over the first 10 frames with alpha (10 - frame) * 25 in the top byte, e.g.
            // 250 at frame 0 and 25 at frame 9.
            GameCanvas.setBlendColor(((10 - GameCanvas.stateTimer) * 25) << 24);
            GameCanvas.fillBlended(screenGraphics, 0, 0, 640, 360);
        }
        // Input is ignored until the fade ends.
        if (GameCanvas.stateTimer >= 10 && (isPressed(327712) || isScreenTapped())) {
            for (int slotChoice = 0; slotChoice < 3; slotChoice++) {
                // Shown slots become 2, and all three bytes are stored at offsets 132 to 134.
                if (achievementStates[slotChoice] == 1) {
                    achievementStates[slotChoice] = 2;
                }
                writeByte(saveData, 132 + slotChoice, achievementStates[slotChoice]);
            }

            boolean flag = false;
            for (int b = 1; b < unlockLevels.length; b++) {
                if (levelIndex + 1 == unlockLevels[b]) {
                    flag = true;
                    break;
                }
            }
            boolean flag1 = saveData[15] == 1;
            // Effect 10 is used only when the level matches an unlockLevels entry and saveData[15]
            // is not 1.
            if (flag && !flag1) {
                changeState(10);
            } else {
                changeState(15);
            }
            playSound(23, 1);
        }
        titleFont.setPalette(1);
        if (GameCanvas.stateTimer % 10 < 5) {
            titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
        }
    }

    static final void drawRectOutline(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static final void fillRoundedBox(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.fillRoundRect(x, y, w, h, 10, 10);
    }

    static final void drawRoundedOutline(Graphics g, int x, int y, int w, int h, int arcW, int arcH) {
        g.drawRoundRect(x, y, w, h, 10, 10);
    }

    // calls the superclass version of the hook this class overrides
    private void callSuperHook() {
        super.runHook();
    }

	// Main game controller: level results screen, intro screen, menu state stack and menu input.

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
        y = 130 + (265 - panelHeight) / 2;
        if (initDone) {
            drawSubtitlePanel(y - 80, getText(0, 60));
        }

        // The panel grows 10 per call up to 210. Then panelHeight is 265, so y settles at 130, and the
        // timer restarts so the rows are revealed from the start.
        if (menuHeight < 210) {
            menuHeight += 10;
            panelHeight = 55 + menuHeight;
            if (menuHeight >= 210) {
                menuHeight = 210;
                panelHeight = 55 + menuHeight;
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

            total += count * scoreSteps[difficulty];
        }
        if (GameCanvas.stateTimer > 2) {
            count = collected[3];
            if (initDone)
                bodyFont.drawString(
                        screenGraphics,
                        "" + count,
                        529, 75 + 40, 24, true
                );

            total += count * scoreBonuses[difficulty];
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
            if (total > readShort(saveData, 83 + (difficulty << 4) + (levelIndex << 1)))
                writeShort(saveData, 83 + (difficulty << 4) + (levelIndex << 1), (short) total);

            armorMax = maxHealth;
            defaultLives = maxEnergy;
            defaultMode = playerMode;
            defaultPower = elapsedTicks;
            writeShort(saveData, 34, (short) elapsedTicks);
            writeByte(saveData, 8, difficulty);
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
                    selectedEntry = 0;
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
            if (GameCanvas.gameState == 2)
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
            GameCanvas.openResource("/2");

            // The sprite is loaded at most once, and the archive is closed whether or not loading
            // throws.
            try {
                auxSprites[5] = loadSprite(5);
                auxSprites[5].setMode(largeImageSlot);
            } catch (Exception exception) {
            }

            GameCanvas.closeResource();
        }

        if (overlayFrame == null) {
            overlayFrame = new AnimatedWidget(auxSprites[5], 140, -60);
            overlayFrame.setAnimation(0, -1);
        }

        // From tick 163 on, the bar stays full and the overlay drifts up 3 pixels per frame.
        if (GameCanvas.stateTimer >= 163) {
            bannerStep = 163;
            overlayFrame.update(GameCanvas.frameDelta);
            overlayFrame.y -= 3;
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

        GameCanvas.mainGraphics.setColor(0x74a6b7);
        // Shifting by 8 before dividing by 163 keeps precision: at bannerStep 163 the raw value is
        // 256 * 640, a full-width bar.
        barWidth = GameCanvas.fromFixed((bannerStep << 8) / 163 * 640);
        // -1 means the tile size has not yet been measured; it is cached after the first read.
        if (barTileWidth == -1)
            barTileWidth = auxSprites[5].getModuleWidth(auxSprites[5].getFrameModule(1, 0));
        if (barTileHeight == -1)
            barTileHeight = auxSprites[5].frameHeight(auxSprites[5].getFrameModule(1, 0));
        for (x = 0; x < 640; x += barTileWidth)
            auxSprites[5].drawFrame(
                    screenGraphics,
                    1, 0, x, 325 - barTileHeight - (barTileHeight >> 1), 0, 0, 0
            );

        GameCanvas.fillRect(
                GameCanvas.mainGraphics,
                0, 325 - barTileHeight - (barTileHeight >> 1),
                barWidth,
                barTileHeight
        );

        GameCanvas.setClip(
                GameCanvas.mainGraphics,
                0, 0,
                GameCanvas.screenWidth,
                GameCanvas.screenHeight
        );


        if (GameCanvas.stateTimer > 1) {
            drawTypewriter(bodyFont, getText(0, 51 + itemIndices[levelIndex]));
            titleFont.measure(getText(1, 0), null);

            drawText(
                    titleFont,
                    2, getText(1, 0),
                    640 - Sprite.measuredWidth >> 1 < 20 ? 20 : 640 - Sprite.measuredWidth >> 1,
                    205, 485, 360,
                    0, 20
            );
        }


    }

    public static void buildRankList() {
        int[] r = rankValues;
        rankCount = 0;
        rankCursor = 0;
        // Slots left at -1 mark the end of the list.
        for (int i = 0; i < 5; i++) r[i] = -1;
        int bits = GameState.itemBits;
        for (int b = 0; b < 5; b++) {
            int v = 1 << b;
            // Bit value 4 is never listed. Values go in ascending order: itemBits 23 gives {1, 2,
            // 16, -1, -1} and rankCount 3.
            if ((bits & v) != 0 && v != 4) {
                int t = v;
                for (int s = 0; s < 5; s++) {
                    if (r[s] == -1) {
                        r[s] = t;
                        break;
                    }
                }
                bits &= ~v;
                rankCount++;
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
        bulletX[bulletIndex] = GameCanvas.gameState;
        bulletY[bulletIndex] = menuId;
        bulletKind[bulletIndex] = selectedEntry;
        selectedEntry = -1;
    }

    /**
     * Restores screen and menu from the top entry; the selection always comes back as -1.
     */
    private static void popState() {
        GameCanvas.gameState = bulletX[bulletIndex];
        initMenu(bulletY[bulletIndex]);
        selectedEntry = -1;
        bulletIndex--;
    }

    private static void handleKeyPress() {

        if (isPressed(131072)) {

            // Screens 23 and 13 ignore this key entirely.
            if (GameCanvas.gameState == 23 || GameCanvas.gameState == 13) {
                return;
            }

            initDone = true;
            if (menuId == 2) {
                changeState(2);
                playSound(30, 1);
                return;
            }
            if (menuId == 3 || menuId == 4) {
                if (stateBeforeChange == 8 && menuId == 3) return;

                playSound(30, 1);
                confirmOrigin = 0;
                if (GameCanvas.gameState == 14) {
                    popState();
                    selectedEntry = -1;
                    return;
                }
                if (stateBeforeChange == 3) {
                    cursorFadeOut = 255;
                    fadeFrames = 3;
                    initMenu(4);
                    selectedEntry = -1;
                    changeState(3);
                } else if (stateBeforeChange == 28) {
                    changeState(2);
                } else
                    changeState(2);
                return;
            } else if (menuId == 1) {
                if (bannerSprite != null) bannerSprite.release();
                changeState(8);

                playSound(30, 1);
            } else if (menuId == 4) {
                if (lastSoundId != 0)
                    stopAllSounds();
                popState();
                selectedEntry = -1;
                playSound(30, 1);
                return;
            }
        } else if (isPressed(327712)) {
            initDone = true;
            if (menuId == 2) {
                // With nothing highlighted, difficulty 0 is taken.
                difficulty = (selectedEntry < 0) ? 0 : selectedEntry;
                playSound(23, 1);

                writeByte(saveData, 8, difficulty);
                writeShort(saveData, 16, (short) 0);

                saveRecord(true);
                confirmOrigin = 20;
                changeState(30);
                return;
            }
            // selectedEntry -1 means no row is highlighted; the first confirm press only highlights row 0.
            if (isPressed(327712) && selectedEntry == -1) {

                selectedEntry = 0;
                return;
            }


            int row = clampMenuIndex(menuId, selectedEntry);

            // The two sound toggles give their own feedback, or none, instead of the generic
            // click.
            if (blockTable[menuId][row] != 83 && blockTable[menuId][row] != 84)
                playSound(23, 1);


            menuSwitch:
            switch (blockTable[menuId][row]) {
                case 0:
                    pushState();
                    // questionId names the question that case 14 answers once the confirmation is
                    // accepted.
                    questionId = 73;
                    initMenu(3);
                    menuTitle = 0;
                    selectedEntry = -1;
                    return;

                case 1:
                    if (hasProgress()) {
                        // ask before the existing save is overwritten
                        questionId = 69;
                        initMenu(3);
                        menuTitle = 87;
                        closing = true;
                        changeState(28);
                        selectedEntry = -1;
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
                        selectedEntry = 0;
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
                        difficulty = saveData[8];
                        defaultPower = readShort(saveData, 34);
                        elapsedTicks = defaultPower;
                        changeState(30);
                    }
                    return;

                case 3:
                    selectedEntry = -1;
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
                    if (GameCanvas.gameState == 14)
                        pushState();
                    else
                        changeState(3);
                    initMenu(4);
                    return;

                case 5:
                    changeState(4);
                    selectedEntry = 0;
                    return;

                case 6:
                    selectedEntry = 0;
                    changeState(5);
                    return;

                case 7:
                    changeState(6);
                    return;

                case 8:
                    if (GameCanvas.gameState == 14) {
                        pushState();
                    } else {
                        closing = false;
                        changeState(28);
                    }
                    questionId = 13;
                    initMenu(3);
                    menuTitle = 8;
                    selectedEntry = -1;
                    return;

                case 11:
                    if (bannerSprite != null) {
                        bannerSprite.release();
                    }
                    if (previousState == 21) {
                        changeState(21);
                        menuIndex = 48;
                    } else changeState(8);
                    // lastSoundId picks which track to restart. -1, set when music is switched off,
                    // restarts nothing.
                    if (lastSoundId == 1) {
                        if (levelIndex == 8) playSound(1, 0);
                        else playSound(1, 1);
                    } else if (lastSoundId == 9) {
                        playSound(9, 1);
                    } else if (lastSoundId != -1) playLevelCue();
                    mapDirty = true;
                    return;

                case 12:
                    pushState();
                    questionId = 25;

                    initMenu(3);

                    menuTitle = 12;
                    selectedEntry = -1;
                    return;

                case 14:
                    // confirmation accepted; questionId tells what was asked
                    switch (questionId) {
                        case 19:
                            // the first question: music and effects on
                            musicAllowed = true;
                            effectsAllowed = true;
                            changeState(2);
                            break menuSwitch;

                        case 13:
                            changeState(34);
                            break menuSwitch;

                        case 25:
                            pendingExit = 0;
                            // Outside screens 12 and 13 the previous screen returns and elapsed
                            // time goes back to its saved value.
                            if (GameCanvas.gameState != 12 && GameCanvas.gameState != 13) {
                                popState();
                                drawHud(false);
                                elapsedTicks = defaultPower;
                                break menuSwitch;
                            }
                            alertTitle = -1;
                            drawHud(true);
                            menuId = 0;
                            break menuSwitch;

                        case 69: {
                            levelIndex = 0;
                            elapsedTicks = 0;
                            defaultPower = 0;
                            maxHealth = 30;
                            writeByte(saveData, 14, levelIndex);
                            for (int i = 0; i < 3; i++) {
                                achievementStates[i] = 0;
                                // The three achievementStates entries are mirrored in save bytes 132 to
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
                                confirmOrigin = 29;
                                changeState(29);
                            } else {

                                writeByte(saveData, 71, 0);
                                difficulty = 1;
                                for (int i = 0; i < 24; i++) {
                                    writeShort(saveData, 83 + (i << 1), (short) 0);
                                }
                                questionId = 121;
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
                    // current screen, stateBeforeChange and the stack top; the first question goes on
                    // to the main menu with music and effects left off.
                    if (questionId == 19) {
                        changeState(2);
                    } else if (GameCanvas.gameState == 12 || GameCanvas.gameState == 13) {
                        alertTitle = -1;
                        clearLevel();
                        changeState(2);
                    } else if (stateBeforeChange == 2) {
                        changeState(2);
                    } else if (stateBeforeChange == 3 && GameCanvas.gameState == 28) {
                        cursorFadeOut = 255;
                        fadeFrames = 3;
                        initMenu(4);
                        selectedEntry = -1;
                        changeState(3);
                    } else if (bulletX[bulletIndex] == 2 || bulletX[bulletIndex] == 14) {
                        popState();
                        selectedEntry = -1;
                    } else {
                        popState();
                        GameCanvas.stateTimer = 0;
                    }
                    return;

                case 32:
                    changeState(27);
                    return;

                case 83:
                    musicAllowed = !musicAllowed;
                    GameCanvas.stateTimer = 0;
                    if (!musicAllowed) {
                        stopAllSounds();
                        // -1 records that no music is playing.
                        lastSoundId = -1;
                        return;
                    }
                    if (GameCanvas.gameState == 3) {
                        playSound(0, 1);
                        return;
                    }
                    playSound(6, 1);
                    return;

                case 84:
                    // The assignment flips the flag; the click sounds only when effects are
                    // switched on.
                    if (effectsAllowed = !effectsAllowed) {
                        playSound(23, 1);
                        return;
                    }
                    break;

                case 87:
                    questionId = 69;
                    initMenu(3);
                    menuTitle = 87;
                    closing = false;
                    changeState(28);
                    selectedEntry = -1;
                    return;

                case 97:
                    // cycle the difficulty; the last one only once it has been unlocked
                    if ((difficulty = (difficulty + 1) % 3) == 2) {
                        if (saveData[71] == 0) {
                            difficulty = 0;
                        }
                    }
                    writeByte(saveData, 8, difficulty);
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
                    difficulty = 1;
                    armorMax = 30;
                    defaultLives = 30;
                    defaultMode = 0;

                    changeState(9);
                    return;

                case 123:
                    // controlScheme flips between 0 and 1 and is stored at byte 82.
                    controlScheme = 1 - controlScheme;
                    writeByte(saveData, 82, controlScheme);
                    return;

                default:
                    break;
            }
        }
    }

	/** The work of one frame: the input latch, then the current state's drawing and handling. */
	protected final void runHook() {
		latchInput();
		if (pendingExit == 0) {
			// the retry question was answered yes
			pendingExit = -1;
			loadGame(true);
		}
		switch (GameCanvas.gameState) {
		case 33:
			runLoadStep();
			break;
		case 18:
			changeState(23);
			break;
		case 1:
		case 25:
			introSeen = false;
			changeState(2);
			break;
		case 23:
		case 28:
			drawScreen();
			handleKeyPress();
			break;
		case 2:
		case 29:
			drawBackground(false);
			drawHeader(101, GameCanvas.gameState == 2 ? 70 : 90, 438, true);
			if (GameCanvas.gameState == 29) {
				drawDialogButtons("", getText(0, 17));
			}
			drawMenuOverlay();
			handleMenuInput(availableCount);
			handleKeyPress();
			break;
		case 3:
			drawBackground(false);
			drawOptionEntry(101, 70, 215);
			drawDialogButtons("", getText(0, 17));
			drawMenuOverlay();
			handleMenuInput(availableCount);
			handleKeyPress();
			break;
		case 19:
			drawBackground(false);
			drawOptionEntry(101, 60, 215);
			drawDialogButtons("", getText(0, 17));
			handleMenuInput(availableCount);
			if (isPressed(327712) && selectedEntry >= 0) {
				levelIndex = selectedEntry;
				confirmOrigin = 19;
				changeState(30);
			} else if (isPressed(131072)) {
				changeState(2);
			}
			break;
		case 4:
			drawScoreboard();
			break;
		case 5:
			drawHelpPages();
			break;
		case 6:
			screenGraphics.setColor(0);
			drawScrollText(titleFont, 0, getText(0, 77), 320, 0, 560, 360, 0, 17, true);
			drawDialogButtons("", getText(0, 17));
			if (GameCanvas.gameState == 6 && (--stateCountdown <= 0 || isPressed(131072))) {
				changeState(3);
				initMenu(4);
			}
			break;
		case 24:
			screenGraphics.setColor(0);
			drawScrollText(titleFont, 0, getText(0, 26), 320, 0, 560, 360, 0, 17, true);
			if (creditsAlpha < 30) {
				// a tap in the upper half slows the text, in the lower half speeds it up
				if (tapY != -1) {
					pressButton(tapY < 180 ? 16388 : 33024);
				}
			} else {
				drawHint(0, 272);
				if (isScreenTapped()) {
					introSeen = true;
					longDelay = true;
					changeState(6);
				}
			}
			break;
		case 30:
			updateMenu();
			break;
		case 20:
			drawBackground(false);
			short[] lines = wrapLines(titleFont, wrappedText, 560);
			titleFont.setPalette(0);
			titleFont.drawLines(screenGraphics, wrappedText, lines, 320, 40, scrollPosition, 10, 17, -1);
			drawHint(0, 272);
			if (isScreenTapped() || isPressed(327712)) {
				if ((scrollPosition += 10) >= lines[0]) {
					changeState(9);
				}
			}
			break;
		case 9:
			drawIntro();
			if (loadStage(GameCanvas.stateTimer) && (isScreenTapped() || isPressed(327712))) {
				loadGame(false);
				// the level's conversation, from entry 1 of its text table, comes first
				if (GameCanvas.textCount() > 1 && showText(MODE_FINE, 1 + levelIndex, 1, GameCanvas.textCount() - 1)) {
					changeState(21);
				}
			}
			break;
		case 8:
			// 16 ticks a second of play, and one tickElapsed a second
			if ((++lastTickTime & 15) == 0) {
				tickElapsed();
			}
			// drawn first: what updateGame draws (the alert icon) stays over it
			renderFrame(false);
			updateGame();
			if (GameCanvas.gameState == 8 && (isTapped(566, 0, 74, 61) || isPressed(131072))) {
				changeState(14);
			}
			break;
		case 21:
			renderFrame(true);
			drawHint(0, 272);
			titleFont.setPalette(0);
			for (int i = 0; i < 2 && scrollOffset + i < dialogLineCount; i++) {
				titleFont.drawString(screenGraphics, dialogTexts[scrollOffset + i], 320, 280 + i * 22, 17, true);
			}
			if (isScreenTapped() || isPressed(327712)) {
				if (scrollOffset + 2 >= dialogLineCount) {
					changeState(8);
				} else {
					setScroll(scrollOffset + 2);
				}
			}
			break;
		case 14:
			renderFrame(true);
			if (menuId == 3) {
				drawScreen();
			} else {
				drawHeader(101, 60, 438, true);
				drawDialogButtons("", getText(0, 17));
				drawMenuOverlay();
				handleMenuInput(availableCount);
			}
			handleKeyPress();
			break;
		case 12:
		case 13:
			renderFrame(true);
			drawScreen();
			handleKeyPress();
			break;
		case 15:
			updateResults();
			break;
		case 22:
			drawAchievements();
			break;
		case 10:
			drawUnlockNotice();
			break;
		case 27:
		case 34:
			GameCanvas.running = false;
			GameCanvas.midlet.notifyDestroyed();
			break;
		default:
			break;
		}
	}

	/**
	 * Once a frame: the bits pressed since the last frame become pressedKeys, those released
	 * become lastKeys and leave the held bits, the current touch goes to touchX/touchY and the
	 * tap released since the last frame to tapX/tapY, for this frame only.
	 */
	private static void latchInput() {
		pressedKeys = newKeys;
		newKeys = 0;
		lastKeys = releasedKeys;
		heldKeys &= ~releasedKeys;
		releasedKeys = 0;
		if (pressedKeys != 0 && pressedKeys == lastKeyMask) {
			keyHoldFrames++;
		} else {
			lastKeyMask = pressedKeys;
			keyHoldFrames = 0;
		}
		touchX = pendingTouchX;
		touchY = pendingTouchY;
		tapX = pendingTapX;
		tapY = pendingTapY;
		pendingTapX = -1;
		pendingTapY = -1;
		if (tapX != -1) {
			// the finger is up
			pendingTouchX = -1;
			pendingTouchY = -1;
		}
	}

	/** What a state needs on entry besides changeState's work. */
	private static void initState() {
		// the press or tap that changed the state does not act again in the new one
		clearKeys();
		tapX = -1;
		tapY = -1;
		switch (GameCanvas.gameState) {
		case 8:
			if (previousState == 9 || previousState == 1) {
				// a level starts or restarts
				initCamera();
			}
			resumeGame();
			break;
		case 21:
			resumeGame();
			break;
		case 2:
			if (auxSprites[1] == null) {
				// a level dropped the menu background: load it again, as the results do
				drawTitleBackground();
			}
			break;
		case 19:
			availableCount = levelLimit;
			break;
		case 6:
		case 24:
			creditsY = 360;
			creditsAlpha = 0;
			break;
		default:
			break;
		}
	}

	/** The menu's title (once seen, the alert's), and none on the forced first question. */
	private static void drawMenuOverlay() {
		int title = alertTitle != -1 ? alertTitle : menuTitle;
		if (title > 0 && GameCanvas.gameState != 23) {
			titleFont.setPalette(0);
			titleFont.drawString(screenGraphics, getText(0, title), 320, 40, 17, true);
		}
	}

	private static void setClipRegion(int x, int y, int w, int h) {
		GameCanvas.setClip(screenGraphics, x, y, w, h);
	}

	private static void clearActiveObject() {
		activeObject = null;
	}

	/** Drops the menu background; the main menu and the results load it again. */
	private static void clearAuxSprites() {
		auxSprites[1] = null;
	}

	/** Empties the stack of open menus. */
	private static void resetMenu() {
		bulletIndex = -1;
	}

	/** Drops what the HUD showed of an earlier attempt. */
	private static void resetHud() {
		comboCount = 0;
		comboBonus = 0;
		pickupCount = 0;
		statusText = null;
	}

	/** The intro's animation starts again for each level. */
	private static void startLevel() {
		overlayFrame = null;
	}
}
