/*
 * Creates the game screen once, makes it current and runs its frame loop on a new thread;
 * destroyApp ends that loop through GameCanvas.running.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen and starts its frame loop.
 */
public final class GloftASBR extends MIDlet
{
	static String version = "1.0.0";

	private GameScreen screen;

	protected void startApp()
	{
		// startApp also runs on resume, so this check keeps a second screen and thread from
		// starting.
		if (screen == null)
		{
			screen = new GameScreen(this, null);
			Display.getDisplay(this).setCurrent(screen);
			new Thread(screen).start();
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.running = false;
	}
}
