import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
	public static int lastRow;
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
	private static Sprite logoSprite;
	private static Sprite bottom2Tiles;
	public static Sprite[] sprites;
	public static Sprite[] panelSprites;
	public static Actor player;
	private static boolean initDone;
	private static int[] keyBuffer;
	private static Graphics screenGraphics;
	public static Actor bannerSprite;
	public static Actor bossActor;
	public static Actor buttonSprite;
	public static Actor dialogObject;
	public static int currentLevel;
	private static int layoutWidth;
	private static int layoutHeight;
	private static int layoutGap;
	static int jumpX;
	static int jumpY;
	private static int pendingA;
	private static int pendingB;
	static int keyC;
	static int focusIndex;
	private static int pendingC;
	private static int pendingD;
	private static boolean paused2;
	private static int stage;
	private static int menuY;
	public static Actor focusTarget;
	private static int rowCount;
	private static int[] cellCounts;
	public static int[] rowValues;
	public static Actor hero;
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
	private static int delayB;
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
	private static int cameraX2;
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
	private static int lastIndexA;
	private static int lastIndexB;
	private static boolean pressed;
	private static int holdTicks;
	private static int cursorIndex2;
	private static String[] labels;
	private static int labelCount;
	private static int[] labelValues;
	private static int cursorStep;
	private static int cursorBase;
	public static int levelIndex;
	private static int levelLimit;
	public static int activeGroup;
	private static boolean fxEnabled;
	public static boolean optionA;
	private static boolean musicEnabled;
	public static boolean optionB;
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
	private static int tileIndexA;
	private static int tileIndexB;
	private static int tileIndexC;
	public static int[] rankValues;
	public static int rankA;
	public static int hintState;
	private static int[] colorCodes;
	private static int[] gaugeValues;
	public static int bonusValue;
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
	public static Hero hero2;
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
	public static final int[] animTable;
	public static final int[] codeSlotA;
	public static final int[] codeSlotB;
	public static final int[] codeSlotC;
	public static final int[] codeSlotD;
	public static final int[] codeSlotE;
	private static int[] defaultA;
	private static int[] defaultB;
	public static final int[][] pairTable;
	private static byte[] codeA;
	private static byte[] codeB;
	private static int[] slotUsage;
	private static int[] slotFlags;
	private static int[] slotOffsets;
	private static int[] slotPositions;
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
	private static int itemCount;
	private static int availableCount;
	private static int labelOffset;
	private static final int[][] blockTable;
	private static int currentState;
	private static int lastA;
	public static int lastB;
	private static int countA;
	private static int menuHeight;
	private static int countC;
	private static int countD;
	public static byte[][][] levelData;
	private static short[] keyCodes;
	public static int[][] scriptOffsets;
	private static int[] keyTable;
	static byte[] saveData;
	private static boolean hasSpecial;
	static int pressedKeys;
	private static int chunkA;
	private static int chunkB;
	static int bitPos;
	static int bitCount;
	private static int lastKeys;
	private static int clickCount;
	private static int lastKeyMask;
	private static int repeatCount;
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
	private static int counterB;
	private static int counterC;
	private static int[] optionValuesA;
	private static int[] optionValuesB;
	private static int elapsedTicks2;
	private static boolean flagA2;
	private static boolean flagB2;
	private static int flagValue;
	static int maskA;
	static int maskB;
	static int maskC;
	private static boolean[] unlockFlags;
	private static boolean[] slotEnabled;
	public static int fadeAlpha;
	private static int fadeSpeed;
	private static int maxSteps;
	private static int angleStep;
	private static int angleBase;
	public static int bannerTimer2;
	private static int alpha;
	private static int fadeRed;
	private static int fadeGreen;
	private static int fadeBlue;
	private static int pulseTimer;
	public static boolean flipped;
	private static boolean animating;
	private static int animA;
	private static int animB;
	private static int animC;
	private static int animD;
	private static int animE;
	private static int alphaValue;
	private static int animG;
	private static boolean closing;
	private static int cursorStep2;
	private static int cursorFrame;
	private static AnimatedWidget cursorSprite;
	private static AnimatedWidget highlightSprite;
	private static AnimatedWidget paletteSetC;
	private static int leftOffset;
	private static int stepWidth;
	private static int fadeFrames;
	private static int[] angleTable;
	private static int angleMultiplier;
	public static int cursorIndex;
	private static int previousCursor;
	private static int progressIndex;

	static
	{
		char[] punctuation = {'.', '!', '?', ',', ':'};
		initDone = false;
		keyBuffer = new int[3];
		dialogObject = null;
		currentLevel = -1;
		layoutWidth = 90;
		layoutHeight = 90;
		layoutGap = 56;
		jumpX = -1;
		jumpY = -1;
		pendingA = -1;
		pendingB = -1;
		keyC = -1;
		focusIndex = -1;
		pendingC = -1;
		pendingD = -1;
		paused2 = false;
		stage = 1;
		menuY = 0;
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
		cameraX2 = 1;
		lives2 = 2;
		maxLives = 4;
		gameOver = false;
		hoverIndex = 0;
		animTick = 0;
		screenWidth = 320;
		finished = false;
		lastIndexA = -1;
		lastIndexB = -1;
		pressed = false;
		cursorIndex2 = 0;
		labels = new String[6];
		labelValues = new int[6];
		cursorStep = 1;
		cursorBase = 0;
		fxEnabled = false;
		musicEnabled = false;
		optionB = false;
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
		tileIndexA = -1;
		tileIndexB = -1;
		rankValues = new int[5];
		rankA = 0;
		hintState = 0;
		colorCodes = new int[]{10, 12, 9, 11};
		int[] altColorCodes = {15, 17, 14, 16};
		gaugeValues = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5};
		bonusValue = 0;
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
		animTable = new int[]{0, -1, 1, 2, 3, 1, 4, 59, 5, 47, 6, 7, 8, 60, 9, 25, 10, 7, -1, 11, -1, 13, 14, 7, 40, 16,
				15, 48, -1, 52, 36, 44, 36, -1, 42, 61, -1, -1, -1, -1, 45, 30, -1, 31, 32, 33, 29, 7, 13, -1, 7, 28, -1,
				-1, 19, -1, 19, -1, 20, -1, 21, 70, -1, -1, 22, -1, 23, -1, 26, 38, 43, -1, 51, 7, 53, 54, 55, -1, 62,
				0, 56};
		codeSlotA = new int[]{19, 67};
		codeSlotB = new int[]{24, 27, 27, 27, 34, 35, -1, -1, 63, 63, 64, 66, 49, 68, 69};
		codeSlotC = new int[]{29, 0};
		codeSlotD = new int[]{59, 65};
		codeSlotE = new int[]{47, 71};
		defaultA = new int[]{0};
		defaultB = new int[]{4};
		pairTable = new int[][]{{0, -1}, {3, 1}, {5, 2}, {6, 3}};
		codeA = new byte[]{11, 10, 12, 10, 3, 3, 4, 3, 6, 5, 7, 5, 6, 5, 7, 5, 3, 3, 4, 4, 1, 0, 2, 0, 8, 10, 9, 10,
				11, 10, 12, 10};
		slotUsage = new int[74];
		// This table has 74 entries, the same length as slotUsage above. The values combine bits:
		// 384 is 256 | 128 and 257 is 256 | 1.
		slotFlags = new int[]{1, 384, 384, 128, 0, 384, 0, 128, 0, 128, 3, 128, 384, 0, 384, 384, 0, 384, 0, 0, 0, 384,
				384, 0, 384, 0, 384, 384, 384, 384, 0, 0, 384, 0, 0, 0, 0, 0, 0, 384, 384, 0, 0, 0, 1, 0, 257, 0, 384, 0,
				0, 0, 1, 1, 0, 0, 0, 384, 0, 384, 384, 384, 0, 384, 0, 384, 384, 384, 0, 384, 384, 0, 0, 128};
		slotOffsets = new int[]{39, 1, 90, 0, 44, 0, 80, 1, 68, 0, 75, 1, 42, 0, 55, 0, 46, 0, 80, 1, 50, 0, 90, 1, 37,
				0, 55, 0, 57, 0, 25, 1};
		slotPositions = new int[]{44, 0, 1, 46, 0, 1, 50, 0, 0, 15, 1, 2, 13, 1, 2, 40, 1, 2, 49, 1, 2, 53, 0, 1, 53, 7,
				1, 68, 0, 1, 56, 0, 0, 57, 0, 0};
		bufX = 0;
		labelOffset = 0;
		blockTable = new int[][]{{2, 1, 3, 32}, {11, 12, 4, 6, 0, 8}, {35, 36, 37}, {14, 15},
				{83, 84, 123, 97, 5, 113, 7, 87}, {106, 107, 108, 109}};
		currentState = -1;
		lastA = -1;
		lastB = -1;
		countA = 0;
		menuHeight = 0;
		countC = 0;
		countD = 0;
		keyTable = new int[]{6, 2, 4, 2, 2, 4, 9, 2, 4, 8, 4, 9, 6, 4, 4};
		saveData = new byte[512];
		hasSpecial = false;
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
		counterB = 0;
		counterC = 0;
		optionValuesA = new int[]{21, 20};
		optionValuesB = new int[]{21, 20};
		flagA2 = false;
		flagB2 = false;
		maskA = -1;
		maskB = -1;
		maskC = -1;
		unlockFlags = null;
		slotEnabled = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true, true, true,
				true, true, true, true, true, true, true, true, false, true, true, true, false, false, true, true, true,
				true, true, true};
		fadeAlpha = 0;
		fadeSpeed = 4;
		maxSteps = 10;
		// Integer division gives 360 / 10 / 2 = 18.
		angleStep = 360 / maxSteps / 2;
		angleBase = 0;
		bannerTimer2 = 0;
		alpha = 255;
		fadeRed = 120;
		fadeGreen = 120;
		fadeBlue = 120;
		pulseTimer = 80;
		flipped = false;
		animating = false;
		animA = 0;
		animB = 0;
		animC = 0;
		animD = 0;
		animE = 0;
		alphaValue = 0;
		animG = 0;
		closing = false;
		cursorStep2 = 0;
		cursorFrame = 0;
		cursorSprite = null;
		highlightSprite = null;
		paletteSetC = null;
		leftOffset = -1;
		stepWidth = -1;
		fadeFrames = 0;
		angleTable = new int[]{0, 2, 5, 7};
		angleMultiplier = 1;
		cursorIndex = 0;
		previousCursor = 0;
		progressIndex = -1;
	}
	
	/**
	 * Fills dialogTexts from one entry, or from the entries startRow..endRow, and sets mode and
	 * lastRow. Returns false only when startRow is -1.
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
			// values. lastRow becomes its line count, which is at least 1.
			lastRow = splitText(getText(table, startRow), 0, false, newMode)
					+ 1;
		}
		else
		{
			// A reversed or equal range shows exactly one entry.
			if (endRow < startRow)
			{
				endRow = startRow;
			}
			lastRow = endRow - startRow + 1;
			int nextIndex;
			// Each entry is written on the line after the last line the previous entry wrapped
			// into, so the output line index can run ahead of the entry count. For example, with
			// two entries where the first wraps into three lines, the next line is written at
			// index 3.
			for (int lineIndex = 0; lineIndex < lastRow; lineIndex = nextIndex, lineIndex++)
			{
				String line;
				nextIndex = splitText(line = getText(table, startRow + lineIndex),
						lineIndex, newMode != MODE_FINE, newMode);
				// splitText returns the index of the last line it wrote, so this adds the extra
				// wrapped lines to lastRow. The loop bound grows with them. In the example above,
				// lastRow goes from 2 to 4.
				lastRow += nextIndex - lineIndex;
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
		// Text that is null or one character long writes nothing and returns 0, not index. The
		// caller still counts it as one line, and dialogTexts keeps its old contents there.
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
			// The first value of the computeLineBreaks result drives the loop, dropping by 3 per
			// break; the loop stops once it is 3 or less. A value of 9 gives two breaks at 9 and
			// 6, so the text becomes three lines.
			for (int remaining = (splits = computeLineBreaks(titleFont, text, wrapWidth))[0]; remaining > 3; remaining -= 3)
			{
				partCount++;
				// Break ends are read at a stride of 6. Index is 6 * partCount - 1, so the first
				// break end comes from splits[5] and the second from splits[11].
				short end = splits[-1 + (partCount << 1) * 3];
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
		return 0;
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
		panelSprites[4].drawFrame(screenGraphics, 12, 0, 0, hintY, 0, 0, 0);
		GameCanvas.setFillColor(Integer.MIN_VALUE);
		// The band is 640 wide and 88 tall, starting at hintY.
		GameCanvas.fillRect(screenGraphics, 0, hintY, 640, 88);
		// tickCount % 10 < 5 shows the prompt for 5 ticks out of every 10, which makes it blink.
		if (GameCanvas.tickCount % 10 < 5 && mode == MODE_TUTORIAL)
		{
			// The prompt's y is fixed at 330, or 340 in MODE_CONFIRM, whatever hintY is; in
			// MODE_SLOW nothing is drawn. hintX is not used.
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
		}
		else if (GameCanvas.tickCount % 10 < 5 && mode == MODE_CONFIRM)
		{
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 340, 3, true);
		}
		else if (GameCanvas.tickCount % 10 < 5 && mode != MODE_SLOW)
		{
			titleFont.drawString(screenGraphics, getText(0, 9), 320, 330, 3, true);
		}
	}
	
	private static void setScroll(int value)
	{
		// The offset never passes lastRow, the line count from the last showText.
		scrollOffset = Math.min(value, lastRow);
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
}
