import javax.microedition.lcdui.Display;

/**
 * The game running in the emulator, as the phone starts it, with its frame loop stopped once it
 * has run, so that a test steps it frame by frame and touches it like a finger.
 */
final class Phone
{
	static GameScreen screen;

	static synchronized void start() throws Exception
	{
		if (screen != null)
		{
			return;
		}
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GloftASBR"});
		long end = System.currentTimeMillis() + 20000;
		while (GameCanvas.gameState != 23 && System.currentTimeMillis() < end)
		{
			Thread.sleep(20);
		}
		GameCanvas.running = false;
		Thread.sleep(300);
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

	/** A touch at x, y held for one frame, and the two frames in which it acts. */
	static void tap(int x, int y)
	{
		screen.pointerPressed(x, y);
		frames(1);
		screen.pointerReleased(x, y);
		frames(2);
	}

	/** Frames until the game is in the state, at most limit of them. */
	static void until(int state, int limit)
	{
		for (int i = 0; i < limit && GameCanvas.gameState != state; i++)
		{
			frames(1);
		}
	}
}
