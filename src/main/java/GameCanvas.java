/*
 * Owns the off-screen 640x360 image that all drawing goes to, and the thread loop that about every
 * 62 ms counts the frame, calls runHook, paints the image and sleeps for the rest of the frame.
 * initCanvas must run before any drawing, since mainImage and mainGraphics are made only there,
 * and setStartTime sets the clock base for the first frameDelta. The static helpers darken or tint
 * the viewport by reading pixels back from mainImage, read numbered archive entries into byte
 * arrays, and split a UTF-8 entry into the text table that getString serves.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen 640x360 canvas: one persistent off-screen image that every screen draws on, the
 * frame loop that runs the game's per-frame work (runHook) at 16 frames a second and shows the
 * image, and the static helpers for drawing, archives and text tables.
 *
 * An archive "/N" is the folder N of the resources, one file per numbered entry; a text table is
 * an entry of UTF-8 lines, one string a line, where "\n" stands for a line break.
 */
abstract class GameCanvas extends Canvas implements Runnable
{
	static final int screenWidth = 640;
	static final int screenHeight = 360;
	private static final int FRAME_TIME = 62;

	/** The current state; changeState is its writer. */
	static int gameState;
	/** Frames in the current state, counted before each update (the first update sees 1). */
	static int stateTimer;
	/** Frames since start, for blinking. */
	static int frameCount;
	/** Milliseconds since the last frame. */
	static int frameDelta;
	static Graphics mainGraphics;
	/** The content type of the sound entries. */
	static String palette = "audio/x-wav";

	static MIDlet midlet;
	static Image mainImage;
	static boolean running;
	private static long lastFrameTime;
	private static String archive;
	private static String[] texts = new String[0];
	private static int blendColor;
	private static int[] blendRow = new int[screenWidth];
	private static int viewX;
	private static int viewY;
	private static int viewWidth = screenWidth;
	private static int viewHeight = screenHeight;
	private static int renderMode = 4;
	private static int effectLevel;
	private static int effectTarget;
	private static int effectStep;

	GameCanvas(Object midlet, Object unused)
	{
		GameCanvas.midlet = (MIDlet) midlet;
		setFullScreenMode(true);
	}

	void initCanvas()
	{
		mainImage = Image.createImage(screenWidth, screenHeight);
		mainGraphics = mainImage.getGraphics();
		mainGraphics.setColor(0);
		mainGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	static void setStartTime(long time)
	{
		lastFrameTime = time;
	}

	public void run()
	{
		running = true;
		while (running)
		{
			long start = System.currentTimeMillis();
			// The first frame measures from whatever setStartTime stored; with no call it measures
			// from 0.
			frameDelta = (int) (start - lastFrameTime);
			lastFrameTime = start;
			stateTimer++;
			frameCount++;
			// A failure in one frame is printed and the loop goes on with the next frame.
			try
			{
				runHook();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			// serviceRepaints waits until paint has shown the image, so the next runHook does not
			// draw into it while it is on screen.
			repaint();
			serviceRepaints();
			// Sleeps what is left of 62 ms, but at least 5 ms even when a frame overruns, so other
			// threads still get time.
			long rest = FRAME_TIME - (System.currentTimeMillis() - start);
			try
			{
				Thread.sleep(rest > 5 ? rest : 5);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	/** The work of one frame. */
	protected void runHook()
	{
	}

	protected void paint(Graphics g)
	{
		g.drawImage(mainImage, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	protected void hideNotify()
	{
		onUpdate();
	}

	protected void showNotify()
	{
		updateScreen();
	}

	/** Called when the game loses the screen. */
	protected void onUpdate()
	{
	}

	/** Called when the game gets the screen back. */
	protected void updateScreen()
	{
	}

	// ---- drawing

	static void fillRect(Graphics g, int x, int y, int w, int h)
	{
		g.fillRect(x, y, w, h);
	}

	static void setBlendColor(int argb)
	{
		blendColor = argb;
	}

	/**
	 * Fills a rectangle of the off-screen image with the blend colour, its top byte being the
	 * alpha: each pixel under it is mixed with it, inside the clip of g.
	 */
	static void fillBlended(Graphics g, int x, int y, int w, int h)
	{
		// The rectangle is cut to the clip of g and to the screen; nothing is drawn if it becomes
		// empty or the alpha is 0.
		int left = Math.max(Math.max(x, g.getClipX()), 0);
		int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), screenWidth);
		int top = Math.max(Math.max(y, g.getClipY()), 0);
		int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), screenHeight);
		int alpha = blendColor >>> 24;
		if (right <= left || bottom <= top || alpha == 0)
		{
			return;
		}
		int width = right - left;
		// Colour channels are multiplied by alpha once, outside the pixel loop.
		int red = (blendColor >> 16 & 255) * alpha;
		int green = (blendColor >> 8 & 255) * alpha;
		int blue = (blendColor & 255) * alpha;
		for (int row = top; row < bottom; row++)
		{
			// Pixels are read back from mainImage, so g must draw on mainImage for the mix to be
			// right; one row at a time passes through blendRow.
			mainImage.getRGB(blendRow, 0, width, left, row, width, 1);
			for (int i = 0; i < width; i++)
			{
				int pixel = blendRow[i];
				// Each channel becomes (under * (255 - a) + colour * a) / 255: a red of 200 under
				// black at alpha 128 gives 200 * 127 / 255 = 99. The result has no alpha byte and
				// is drawn opaque.
				blendRow[i] = ((pixel >> 16 & 255) * (255 - alpha) + red) / 255 << 16
						| ((pixel >> 8 & 255) * (255 - alpha) + green) / 255 << 8
						| ((pixel & 255) * (255 - alpha) + blue) / 255;
			}
			g.drawRGB(blendRow, 0, width, left, row, width, 1, false);
		}
	}

	static void setClip(Graphics g, int x, int y, int w, int h)
	{
		g.setClip(x, y, w, h);
	}

	static void drawLine(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.drawLine(x1, y1, x2, y2);
	}

	static void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		g.drawImage(image, x, y, anchor);
	}

	// ---- background effect layer: a darkening of the viewport while the game is held

	static void setViewport(int x, int y, int w, int h)
	{
		viewX = x;
		viewY = y;
		viewWidth = w;
		viewHeight = h;
	}

	/** Mode 0 shows the effect layer, any other mode hides it. */
	static void setRenderMode(int mode, boolean unused)
	{
		renderMode = mode;
	}

	/** The layer goes from `from` to `to` percent, `step` percent per advanceEffects call. */
	static void prepareBackground(int from, int to, int step)
	{
		effectLevel = from;
		effectTarget = to;
		effectStep = step;
	}

	static void advanceEffects(int dt)
	{
		// The level only rises toward the target; a target below it leaves it unchanged. From 0 to
		// 100 at step 20 it is full after five calls.
		if (effectLevel < effectTarget)
		{
			effectLevel = Math.min(effectTarget, effectLevel + effectStep);
		}
	}

	static void drawBackground(Graphics g)
	{
		if (renderMode == 0)
		{
			advanceEffects(frameDelta);
			// Percent becomes a black alpha of up to 160: 50 percent gives 80, 100 percent gives
			// 160.
			setBlendColor((effectLevel * 160 / 100) << 24);
			fillBlended(g, viewX, viewY, viewWidth, viewHeight);
		}
	}

	static void drawFlash(Graphics g, int argb)
	{
		setBlendColor(argb);
		fillBlended(g, viewX, viewY, viewWidth, viewHeight);
	}

	/** Restarts what is left on a sound channel. */
	static void playMusic(int channel, boolean unused)
	{
		AnimatedWidget.resumeChannel(channel);
	}

	// ---- numbers

	static String padNumber(int value, int digits)
	{
		// Pads with leading zeros and never shortens: 7 with 3 digits gives 007, 1234 stays 1234.
		StringBuffer text = new StringBuffer(Integer.toString(value));
		while (text.length() < digits)
		{
			text.insert(0, '0');
		}
		return text.toString();
	}

	static int fromFixed(int value)
	{
		// Drops the 8 fractional bits, rounding toward negative infinity: 768 gives 3, -1 gives
		// -1.
		return value >> 8;
	}

	static int isqrt(int value)
	{
		int root = 0;
		// Counts up to the floor of the root: 10 gives 3; zero and negative values give 0.
		while ((root + 1) * (root + 1) <= value)
		{
			root++;
		}
		return root;
	}

	// ---- archives and text tables

	static void openResource(String name)
	{
		archive = name;
	}

	static void closeResource()
	{
		archive = null;
	}

	/** Entry i of the open archive; an absent entry has length 0. */
	static byte[] readBytes(int i)
	{
		// Entry i of archive /3 is the resource /3/i; with no archive open or no such resource an
		// empty array comes back.
		InputStream in = archive == null ? null : GameCanvas.class.getResourceAsStream(archive + "/" + i);
		if (in == null)
		{
			return new byte[0];
		}
		try
		{
			byte[] data = new byte[1024];
			int length = 0;
			// The buffer doubles each time it fills, and the result is cut to the bytes read.
			for (int n; (n = in.read(data, length, data.length - length)) > 0;)
			{
				length += n;
				if (length == data.length)
				{
					byte[] more = new byte[length * 2];
					System.arraycopy(data, 0, more, 0, length);
					data = more;
				}
			}
			in.close();
			byte[] out = new byte[length];
			System.arraycopy(data, 0, out, 0, length);
			return out;
		}
		catch (Exception e)
		{
			return new byte[0];
		}
	}

	static void loadTextPack(String name, int table)
	{
		openResource(name);
		String text;
		try
		{
			text = new String(readBytes(table), "UTF-8");
		}
		catch (Exception e)
		{
			text = "";
		}
		closeResource();
		int count = 0;
		// Each line ends at a newline, so text after the last one is not kept, and an entry
		// without a newline yields an empty table.
		for (int i = 0; i < text.length(); i++)
		{
			if (text.charAt(i) == '\n')
			{
				count++;
			}
		}
		texts = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++)
		{
			int end = text.indexOf('\n', start);
			StringBuffer line = new StringBuffer(text.substring(start, end));
			// Walking backward means replacing a backslash and n by one line break leaves the
			// positions still to visit in place: a, backslash, n, b becomes a, line break, b.
			for (int k = line.length() - 2; k >= 0; k--)
			{
				if (line.charAt(k) == '\\' && line.charAt(k + 1) == 'n')
				{
					line.delete(k, k + 2);
					line.insert(k, '\n');
				}
			}
			texts[i] = line.toString();
			start = end + 1;
		}
	}

	static int textCount()
	{
		return texts.length;
	}

	static String getString(int i)
	{
		// An index past the table gives an empty string.
		return i < texts.length ? texts[i] : "";
	}

	static void freeTextPack()
	{
		texts = new String[0];
	}

	/** Nothing in the game reads pack data, so there is nothing to load or set up from it. */
	static void loadPackData(String name, int first, int count)
	{
	}

	static void initLoadedData()
	{
	}
}
