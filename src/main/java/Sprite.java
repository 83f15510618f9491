/*
 * Builds solid-colour frames from a text description and draws them as MIDP images, or draws
 * outlined text with the device font. Frame images are made on demand per palette and frame by
 * image(); when the bank has a cache slot, each new image takes the next place in that slot's ring
 * and the image held there before is released, to be made again when drawn. Animations map to
 * frame lists, and every lookup wraps both the animation and the step index. Measuring, wrapping
 * and drawing text share measuredWidth, and a backslash with a digit switches the colour pair
 * while drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite bank or a font.
 *
 * As a bank it holds frames and animations read by load() from a plain text entry:
 * <pre>
 * # comment
 * N W H RRGGBB [OX OY]      N frames of W x H in one colour, drawn from (x + OX, y + OY)
 * f I W H RRGGBB [OX OY]    frame I in its own size and colour (AARRGGBB gives an alpha)
 * a I F0 F1 ...             animation I; without one, animation I shows frame I
 * </pre>
 * Frame pixels are kept in frames[] (ARGB) and turned into images per palette when drawn.
 *
 * As a font (loadFont) it draws with the device font in the colour pairs (fill, outline) given
 * to setColors; "\\" and a digit in a text switch to that palette.
 */
final class Sprite
{
	static short[] lineBuffer;
	static int measuredWidth;
	static short[][] cacheKeys;
	static Sprite[][] cacheEntries;
	private static int[] cacheNext;

	int[][] frames;
	int frameCount;
	int paletteCount = 1;
	boolean highlight;

	private int[] frameW;
	private int[] frameH;
	private int[] frameX;
	private int[] frameY;
	private int[] frameColor;
	private int[][] anims;
	private int[] paletteColor = new int[8];
	private Image[][] images = new Image[8][];
	private int palette;
	private int cacheSlot = -1;
	private boolean lazy;
	private boolean kept;

	private Font font;
	private int[] colors;
	private int spacing;

	/**
	 * allocateSlots must come first, then setSlotSize for each slot a bank names with setMode; a
	 * slot needs a size of at least 1.
	 */
	static void allocateSlots(int count)
	{
		cacheKeys = new short[count][];
		cacheEntries = new Sprite[count][];
		cacheNext = new int[count];
	}

	static void setSlotSize(int slot, int size)
	{
		cacheKeys[slot] = new short[size];
		cacheEntries[slot] = new Sprite[size];
		for (int i = 0; i < size; i++)
		{
			cacheKeys[slot][i] = -1;
		}
	}

	void load(byte[] data, int offset)
	{
		// The entry is decoded with the platform's default encoding, starting at offset.
		String text = new String(data, offset, data.length - offset);
		int pos = 0;
		int[][] animList = new int[256][];
		int animMax = 0;
		boolean header = true;
		while (pos < text.length())
		{
			int end = text.indexOf('\n', pos);
			if (end < 0)
			{
				end = text.length();
			}
			String line = text.substring(pos, end).trim();
			pos = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#')
			{
				continue;
			}
			String[] w = split(line);
			// The first line that is neither blank nor a comment is the header and gives every
			// frame the same size and colour; later f lines override single frames.
			if (header)
			{
				header = false;
				frameCount = Integer.parseInt(w[0]);
				frameW = new int[frameCount];
				frameH = new int[frameCount];
				frameX = new int[frameCount];
				frameY = new int[frameCount];
				frameColor = new int[frameCount];
				for (int i = 0; i < frameCount; i++)
				{
					setFrame(i, w, 1);
				}
			}
			else if (w[0].equals("f"))
			{
				setFrame(Integer.parseInt(w[1]), w, 2);
			}
			else if (w[0].equals("a"))
			{
				int id = Integer.parseInt(w[1]);
				// Animation ids must be below 256, the size of animList; a later a line with the
				// same id replaces the earlier one.
				animList[id] = new int[w.length - 2];
				for (int i = 2; i < w.length; i++)
				{
					animList[id][i - 2] = Integer.parseInt(w[i]);
				}
				animMax = Math.max(animMax, id + 1);
			}
		}
		// With 3 frames and only the line a 5 0 1, animations 0 to 2 show frames 0 to 2, 3 and 4
		// show frame 0, and 5 plays 0 then 1.
		anims = new int[Math.max(animMax, frameCount)][];
		for (int i = 0; i < anims.length; i++)
		{
			anims[i] = animList[i] != null ? animList[i] : new int[]{i < frameCount ? i : 0};
		}
		frames = new int[frameCount][];
		fillPixels();
	}

	private void setFrame(int i, String[] w, int at)
	{
		frameW[i] = Integer.parseInt(w[at]);
		frameH[i] = Integer.parseInt(w[at + 1]);
		// Parsed as a long so eight-digit colours above 7FFFFFFF fit; six digits or fewer get full
		// alpha: FF0000 becomes FFFF0000, while 80FF0000 keeps half alpha.
		frameColor[i] = (int) Long.parseLong(w[at + 2], 16);
		if (w[at + 2].length() <= 6)
		{
			frameColor[i] |= 0xFF000000;
		}
		frameX[i] = w.length > at + 3 ? Integer.parseInt(w[at + 3]) : 0;
		frameY[i] = w.length > at + 4 ? Integer.parseInt(w[at + 4]) : 0;
	}

	private static String[] split(String line)
	{
		// Splits on spaces only and drops empty words, so runs of spaces collapse; tabs stay
		// inside words.
		String[] out = new String[line.length()];
		int n = 0;
		int pos = 0;
		while (pos < line.length())
		{
			int end = line.indexOf(' ', pos);
			if (end < 0)
			{
				end = line.length();
			}
			if (end > pos)
			{
				out[n++] = line.substring(pos, end);
			}
			pos = end + 1;
		}
		String[] words = new String[n];
		System.arraycopy(out, 0, words, 0, n);
		return words;
	}

	private void fillPixels()
	{
		for (int i = 0; i < frameCount; i++)
		{
			// Only missing frames are filled; frames already present keep their pixels.
			if (frames[i] == null)
			{
				frames[i] = new int[frameW[i] * frameH[i]];
				for (int k = 0; k < frames[i].length; k++)
				{
					frames[i][k] = frameColor[i];
				}
			}
		}
	}

	int frameCount(int anim)
	{
		// The animation index wraps by the number of animations, so any non-negative index is
		// valid.
		return anims[anim % anims.length].length;
	}

	int getFrameModule(int anim, int k)
	{
		return anims[anim % anims.length][k];
	}

	int getModuleWidth(int frame)
	{
		return frameW[frame];
	}

	int frameHeight(int frame)
	{
		return frameH[frame];
	}

	void drawFrame(Graphics g, int anim, int k, int x, int y, int transform, int unusedA, int unusedB)
	{
		int[] anim1 = anims[anim % anims.length];
		// The step wraps too: step 5 of a three-frame animation shows its third frame.
		drawFrame(g, anim1[k % anim1.length], x, y, transform, unusedA, unusedB);
	}

	/** Transform bit 0 mirrors the frame around x, bit 1 flips it around y. */
	void drawFrame(Graphics g, int frame, int x, int y, int transform, int unusedA, int unusedB)
	{
		// An out-of-range or zero-size frame draws nothing.
		if (frame < 0 || frame >= frameCount || frameW[frame] == 0 || frameH[frame] == 0)
		{
			return;
		}
		Image image = image(palette, frame);
		// Mirroring reflects the frame box around x: a 40-wide frame with OX -15 covers x - 15 to
		// x + 25, mirrored x - 25 to x + 15.
		int dx = (transform & 1) != 0 ? -frameX[frame] - frameW[frame] : frameX[frame];
		int dy = (transform & 2) != 0 ? -frameY[frame] - frameH[frame] : frameY[frame];
		// Both bits together combine the two MIDP transforms into a half turn.
		int region = ((transform & 1) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0)
				^ ((transform & 2) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180 : 0);
		g.drawRegion(image, 0, 0, frameW[frame], frameH[frame], region, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}

	private Image image(int pal, int frame)
	{
		if (images[pal] == null)
		{
			images[pal] = new Image[frameCount];
		}
		if (images[pal][frame] == null)
		{
			// Pixels dropped by releaseData are rebuilt from the frame colours.
			if (frames == null)
			{
				frames = new int[frameCount][];
				fillPixels();
			}
			int[] pixels = frames[frame];
			// A palette colour keeps each pixel's alpha and replaces its RGB; an entry of 0 leaves
			// the bank's own colours.
			if (paletteColor[pal] != 0)
			{
				pixels = new int[pixels.length];
				for (int i = 0; i < pixels.length; i++)
				{
					pixels[i] = frames[frame][i] & 0xFF000000 | paletteColor[pal];
				}
			}
			images[pal][frame] = Image.createRGBImage(pixels, frameW[frame], frameH[frame], true);
			if (cacheSlot >= 0 && !kept && cacheKeys != null)
			{
				// The next place in the ring is taken and whatever image it held, possibly of
				// another bank, is dropped. The key pal << 10 | frame, such as 2053 for palette 2
				// frame 5, splits back with >> 10 and & 1023.
				int at = cacheNext[cacheSlot];
				cacheNext[cacheSlot] = (at + 1) % cacheKeys[cacheSlot].length;
				if (cacheEntries[cacheSlot][at] != null)
				{
					cacheEntries[cacheSlot][at].release(cacheKeys[cacheSlot][at] >> 10, cacheKeys[cacheSlot][at] & 1023);
				}
				cacheKeys[cacheSlot][at] = (short) (pal << 10 | frame);
				cacheEntries[cacheSlot][at] = this;
			}
		}
		return images[pal][frame];
	}

	/** Drops the image of one frame in one palette; it is made again when next drawn. */
	void release(int pal, int frame)
	{
		// A palette whose images were never made, or were dropped by setPalette, is passed over.
		if (images[pal] != null && frame < images[pal].length)
		{
			images[pal][frame] = null;
		}
	}

	void buildImages(int pal, int unused, int first, int last)
	{
		// A lazy bank builds nothing ahead; its images come on first draw.
		if (lazy)
		{
			return;
		}
		for (int i = 0; i < frameCount; i++)
		{
			if (frameW[i] > 0 && frameH[i] > 0)
			{
				image(pal, i);
			}
		}
	}

	/** Drops the frame pixels of a bank whose images stay; a cached bank keeps them to rebuild. */
	void releaseData(boolean release)
	{
		if (release && cacheSlot < 0)
		{
			frames = null;
		}
	}

	void setLazyLoad(boolean on)
	{
		lazy = on;
	}

	/** Keeps the built images for good, out of the image cache. */
	void setEnabled(boolean on)
	{
		kept = on;
	}

	/** Puts the images of this bank in cache slot `slot`. */
	void setMode(int slot)
	{
		cacheSlot = slot;
	}

	/** No drawing of a placeholder frame reads the frame flags. */
	void setFlags(int index, int value)
	{
	}

	void setPalette(int pal)
	{
		// An out-of-range palette falls back to 0.
		palette = pal < 0 || pal >= images.length ? 0 : pal;
	}

	/** A palette entry holds the colour (RRGGBB, as text) that replaces every colour of the bank. */
	void setPalette(int pal, byte[] data)
	{
		// The first six bytes are read as hex text; a shorter entry changes no colour but still
		// raises paletteCount.
		if (data.length >= 6)
		{
			paletteColor[pal] = Integer.parseInt(new String(data, 0, 6), 16);
			// Images made with the old colour are dropped so they are made again.
			images[pal] = null;
		}
		paletteCount = Math.max(paletteCount, pal + 1);
	}

	// ---- font

	void loadFont(String name)
	{
		// A name ending in _s gets the medium device size, any other the large one.
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, name.endsWith("_s") ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	void setColors(int[] pairs)
	{
		colors = pairs;
		// Palette pal uses pairs[2 * pal] as fill and pairs[2 * pal + 1] as outline.
		paletteCount = pairs.length / 2;
	}

	/** The device font has three sizes and no free scale, so the scale stays 100. */
	void setScale(int percent)
	{
	}

	void setSpacing(int pixels)
	{
		spacing = pixels;
	}

	int charWidth(char ch)
	{
		return font.charWidth(ch);
	}

	int charSpacing()
	{
		return spacing;
	}

	int getTextHeight(int lines)
	{
		// Each line takes the font height plus the spacing.
		return lines * (font.getHeight() + spacing);
	}

	/** Sets measuredWidth to the width of the widest line of text, escapes left out. */
	void measure(String text, short[] unused)
	{
		int width = 0;
		measuredWidth = 0;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			// An escape pair takes no width; each character counts its width plus the spacing, so
			// characters 8 and 9 wide with spacing 1 measure 19.
			if (ch == '\\')
			{
				i++;
			}
			else if (ch == '\n')
			{
				width = 0;
			}
			else
			{
				width += charWidth(ch) + spacing;
				measuredWidth = Math.max(measuredWidth, width);
			}
		}
	}

	/** Returns the text with a line break at each place wrapLines breaks it. */
	String wrap(String text, int width)
	{
		short[] lines = GameScreen.wrapLines(this, text, width);
		StringBuffer out = new StringBuffer();
		int start = 0;
		// lines[0] is the line count and lines[1 + 2i] the end of line i in text; each line loses
		// trailing spaces and breaks and gets one newline.
		for (int i = 0; i < lines[0]; i++)
		{
			out.append(line(text, start, lines[1 + 2 * i])).append('\n');
			start = lines[1 + 2 * i];
		}
		return out.toString();
	}

	private static String line(String text, int start, int end)
	{
		// Trailing spaces and line breaks are trimmed so they take no width.
		while (end > start && (text.charAt(end - 1) == '\n' || text.charAt(end - 1) == ' '))
		{
			end--;
		}
		return text.substring(start, end);
	}

	void drawString(Graphics g, String text, int x, int y, int anchor, boolean outlined)
	{
		// Characters are drawn from their top, so a vertical anchor moves y up by half or all of
		// the font height; BASELINE is handled like BOTTOM.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.getHeight() >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= font.getHeight();
		}
		// Escapes switch palettes only while highlight is set.
		drawAligned(g, text, x, y, anchor, highlight);
	}

	/** Draws one line placed by the horizontal part of anchor around x; measuredWidth is its width. */
	private void drawAligned(Graphics g, String text, int x, int y, int anchor, boolean escapes)
	{
		measure(text, null);
		// measure leaves the line's width in measuredWidth: centring moves x left by half of it,
		// right alignment by all of it.
		if ((anchor & Graphics.HCENTER) != 0)
		{
			x -= measuredWidth >> 1;
		}
		else if ((anchor & Graphics.RIGHT) != 0)
		{
			x -= measuredWidth;
		}
		drawRun(g, text, x, y, escapes);
	}

	/** The device font has no free scale, so the text is drawn at its own size. */
	void drawScaledText(Graphics g, String text, int x, int y, int anchor, int percent)
	{
		drawString(g, text, x, y, anchor, true);
	}

	/**
	 * Draws lines first..first+count-1 of a wrapLines result, each placed by anchor around x, the
	 * block placed around y; charLimit, unless -1, stops after that many characters.
	 */
	void drawLines(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int charLimit)
	{
		if (text == null || lines == null)
		{
			return;
		}
		int last = Math.min(lines[0], first + count);
		int lineHeight = getTextHeight(1);
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// The height is that of the shown lines only, so VCENTER centres them, not the whole
			// text.
			y -= (last - first) * lineHeight >> 1;
		}
		else if ((anchor & Graphics.BOTTOM) != 0)
		{
			y -= (last - first) * lineHeight;
		}
		int shown = 0;
		int start = 0;
		// Lines before first are walked only to find where the shown lines start.
		for (int i = 0; i < last; i++)
		{
			String line = line(text, start, lines[1 + 2 * i]);
			start = lines[1 + 2 * i];
			if (i < first)
			{
				continue;
			}
			// charLimit counts characters of the trimmed lines, escapes included: with a limit of
			// 10 and lines of 6 and 8, the second line shows 4 characters and later lines none.
			if (charLimit >= 0 && shown + line.length() > charLimit)
			{
				line = line.substring(0, Math.max(0, charLimit - shown));
			}
			shown += line.length();
			drawAligned(g, line, x, y, anchor, true);
			y += lineHeight;
		}
	}

	private void drawRun(Graphics g, String text, int x, int y, boolean escapes)
	{
		g.setFont(font);
		int pal = palette;
		for (int i = 0; i < text.length(); i++)
		{
			char ch = text.charAt(i);
			if (ch == '\n')
			{
				continue;
			}
			// A backslash hides the next character, and only a digit changes the palette, only
			// when escapes is on; a backslash at the very end is drawn.
			if (ch == '\\' && i + 1 < text.length())
			{
				char code = text.charAt(++i);
				if (escapes && code >= '0' && code <= '9')
				{
					pal = code - '0';
				}
				continue;
			}
			// A palette without a colour pair uses pair 0.
			int p = pal * 2 < colors.length ? pal * 2 : 0;
			// The outline colour is drawn one pixel left, right, up and down, then the fill on
			// top.
			g.setColor(colors[p + 1]);
			g.drawChar(ch, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(ch, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(ch, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawChar(ch, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(colors[p]);
			g.drawChar(ch, x, y, Graphics.TOP | Graphics.LEFT);
			x += charWidth(ch) + spacing;
		}
	}
}
