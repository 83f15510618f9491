/*
 * Starts the game once under the headless emulator and waits up to 20 seconds for state 23 with a
 * state timer of at least 2. It then stops the frame loop and records the loop's frame count,
 * state and picture. After that, tests move the game forward only through frames, which raises the
 * timers with a fixed 62 ms delta and calls runHook once per frame. tap, play and until are built
 * on frames. get and set reach private static GameScreen fields by reflection.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

/**
 * The game running in the emulator, as the phone starts it, with its frame loop stopped once it
 * has brought the game to its first question, so that a test steps it frame by frame and
 * touches it like a finger.
 */
final class Phone
{
	static GameScreen screen;
	/** Frames the loop ran by itself before it was stopped, and the state it reached. */
	static int loopFrames;
	static int loopState;
	/** The picture the first start showed. */
	static int[] firstPicture = new int[640 * 360];

	static synchronized void start() throws Exception
	{
		// Later calls return at once, so every test class shares one game and its static state.
		if (screen != null)
		{
			return;
		}
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GloftASBR"});
		long end = System.currentTimeMillis() + 20000;
		while ((GameCanvas.gameState != 23 || GameCanvas.stateTimer < 2) && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		GameCanvas.running = false;
		// Gives the loop time to see running turned off before its counters and picture are read.
		Thread.sleep(300);
		loopFrames = GameCanvas.frameCount;
		loopState = GameCanvas.gameState;
		GameCanvas.mainImage.getRGB(firstPicture, 0, 640, 0, 0, 640, 360);
		screen = (GameScreen) Display.getDisplay(GameCanvas.midlet).getCurrent();
	}

	static void frames(int count)
	{
		for (int i = 0; i < count; i++)
		{
			GameCanvas.stateTimer++;
			GameCanvas.frameCount++;
			GameCanvas.frameDelta = 62;
			screen.runHook();
		}
	}

	/** A touch at x, y held for one frame, and the frames in which it acts. */
	static void tap(int x, int y)
	{
		screen.pointerPressed(x, y);
		frames(1);
		screen.pointerReleased(x, y);
		// Three frames after the release, so a menu that acts on release has run.
		frames(3);
	}

	/** Loads level `level` as the game does from the level list, and taps through to play. */
	static void play(int level)
	{
		GameScreen.levelIndex = level;
		GameScreen.changeState(9);
		// 170 frames pass while state 9 loads the level before the first tap.
		frames(170);
		tap(320, 200);
		// While the game stays in state 21, it keeps tapping, at most ten more times.
		for (int i = 0; i < 10 && GameCanvas.gameState == 21; i++)
		{
			tap(320, 100);
		}
	}

	/** Frames until the game is in the state, at most limit of them. */
	static void until(int state, int limit)
	{
		for (int i = 0; i < limit && GameCanvas.gameState != state; i++)
		{
			frames(1);
		}
	}

	static Object get(String field) throws Exception
	{
		Field f = GameScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(null);
	}

	static void set(String field, Object value) throws Exception
	{
		Field f = GameScreen.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}
}
