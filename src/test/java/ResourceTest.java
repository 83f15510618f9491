/*
 * Reads shipped archives with GameCanvas's open, read and close calls and checks the sprite and
 * text data the screens index into. load opens an archive, parses one entry into a new Sprite and
 * closes the archive again. Wrapping is checked by walking the table that wrapLines returns: entry
 * 0 is the line count and entry 1 + 2i the end of line i. The dialog checks load a text pack, show
 * a range of entries and read the private dialogTexts by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The shipped resources read as the screens that draw them expect. */
public class ResourceTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	private static Sprite load(String archive, int entry)
	{
		GameCanvas.openResource(archive);
		Sprite sprite = new Sprite();
		sprite.load(GameCanvas.readBytes(entry), 0);
		GameCanvas.closeResource();
		return sprite;
	}

	@Test
	public void spriteEntriesHoldTheFramesAndAnimationsTheirCallersIndex()
	{
		Sprite hud = load("/3", 12);
		// the health bar and its fill have a frame for each maximum health from 15 to 105
		assertEquals(7, hud.frameCount(2));
		assertEquals(7, hud.frameCount(6));
		// 105 * 17 / 15 = 119: the widest fill frame must be at least this wide.
		assertTrue(hud.getModuleWidth(hud.getFrameModule(6, 6)) >= 105 * 17 / 15);
		Sprite menu = load("/2", 2);
		assertEquals(44, menu.frameCount);
		assertTrue(load("/3", 53).frameCount(0) > 0);
		// an absent entry reads as length 0
		GameCanvas.openResource("/3");
		assertEquals(0, GameCanvas.readBytes(74).length);
		GameCanvas.closeResource();
	}

	@Test
	public void wrappedLinesFitTheWidthAndKeepEveryCharacter()
	{
		String text = GameScreen.getText(0, 129);
		short[] lines = GameScreen.wrapLines(GameScreen.titleFont, text, 300);
		assertTrue(lines[0] > 2);
		int start = 0;
		// Each line runs from the previous line's end to its own; measure leaves the trimmed width
		// in Sprite.measuredWidth.
		for (int i = 0; i < lines[0]; i++)
		{
			int end = lines[1 + 2 * i];
			GameScreen.titleFont.measure(text.substring(start, end).trim(), null);
			assertTrue(Sprite.measuredWidth <= 300);
			start = end;
		}
		// The last line ends at the text's end, so no character was lost.
		assertEquals(text.length(), start);
		// a line break in the text ends its line, a space where it breaks is dropped
		assertEquals(text.indexOf('\n') + 1, lines[1]);
		// a text of more lines than the buffer holds ends in one last line, within the buffer
		StringBuffer words = new StringBuffer();
		for (int i = 0; i < 300; i++)
		{
			words.append("word ");
		}
		lines = GameScreen.wrapLines(GameScreen.titleFont, words.toString(), 60);
		// 200 is the most lines: the 401 buffer entries hold the count and two per line, (401 - 1)
		// / 2 = 200.
		assertEquals(200, lines[0]);
		lines = GameScreen.wrapLines(GameScreen.titleFont, words.toString().replace(' ', '\n'), 600);
		// Also capped at 200 when every word ends with its own line break.
		assertEquals(200, lines[0]);
	}

	@Test
	public void aConversationKeepsEachEntryInOrder() throws Exception
	{
		GameCanvas.loadTextPack("/14", 1);
		// Entries 1 to 3 of pack 1 make three dialog lines, one per entry.
		assertTrue(GameScreen.showText(GameScreen.MODE_FINE, 1, 1, 3));
		assertEquals(3, GameScreen.dialogLineCount);
		String[] lines = (String[]) Phone.get("dialogTexts");
		assertArrayEquals(new String[]{GameCanvas.getString(1), GameCanvas.getString(2), GameCanvas.getString(3)},
				new String[]{lines[0].trim(), lines[1].trim(), lines[2].trim()});
		// a long entry wraps, and the entries after it follow its last line
		GameCanvas.loadTextPack("/14", 0);
		assertTrue(GameScreen.showText(GameScreen.MODE_FINE, 0, 77, 78));
		assertTrue(GameScreen.dialogLineCount > 2);
		assertEquals(GameScreen.getText(0, 78), lines[GameScreen.dialogLineCount - 1].trim());
	}
}
