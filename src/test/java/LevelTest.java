/*
 * Checks level loading and the menu paths into a level through the shared game that Phone starts.
 * After play sets a level and taps into it, the tests read the world size, hero and actor counts
 * from GameScreen's static state. The drawing test paints tiles into an offscreen image over a
 * magenta fill and reads back one pixel. The menu tests fill saveData, switch to the main menu
 * (state 2) and tap screen points, then read the game state and the level or difficulty chosen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** A game reaches its level: the level's data loads, continue and level select name the level. */
public class LevelTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	/**
	 * Counts actors of one type among the first actorCount slots, skipping null slots.
	 */
	private static int count(int type)
	{
		int n = 0;
		for (int i = 0; i < GameScreen.actorCount; i++)
		{
			if (GameScreen.actors[i] != null && GameScreen.actors[i].type == type)
			{
				n++;
			}
		}
		return n;
	}

	@Test
	public void aLevelLoadsItsMapAndObjects()
	{
		Phone.play(0);
		assertEquals(8, GameCanvas.gameState);
		// Tiles are 30 pixels: level 0 is 80 tiles wide and 12 high.
		assertEquals(80 * 30, GameScreen.worldWidth);
		assertEquals(12 * 30, GameScreen.worldHeight);
		assertNotNull(GameScreen.hero);
		assertEquals(12, count(Actor.PICKUP));
		assertEquals(3, count(Actor.ENEMY));
		assertEquals(1, count(Actor.CHECKPOINT));
		// a type-3 level: taller than wide, the hero at its foot
		Phone.play(1);
		assertEquals(22 * 30, GameScreen.worldWidth);
		assertEquals(120 * 30, GameScreen.worldHeight);
		// Compared within 60 pixels of row 118 rather than exactly.
		assertEquals(118 * 30, GameScreen.hero.y, 60);
	}

	@Test
	public void aViewReachingAboveTheMapStillDrawsItsLastRow()
	{
		Phone.play(0);
		Image image = Image.createImage(640, 360);
		Graphics g = image.getGraphics();
		g.setColor(0xff00ff);
		g.fillRect(0, 0, 640, 360);
		// ten pixels above the top: the floor's last row, 11, lies at 340 to 369
		GameScreen.drawTiles(g, 0, -10, 640, 360);
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 10, 350, 1, 1);
		// Only the low 24 bits are compared, so alpha is ignored; any colour but the magenta fill
		// means row 11 was drawn at y 350.
		assertNotEquals(0xff00ff, pixel[0] & 0xffffff);
	}

	@Test
	public void continueGoesOnWithTheSavedLevel()
	{
		java.util.Arrays.fill(GameScreen.saveData, (byte) 0);
		// Byte 14 is read back as the level continue resumes (3) and byte 8 as the difficulty (2).
		GameScreen.saveData[14] = 3;
		GameScreen.saveData[8] = 2;
		GameScreen.changeState(2);
		Phone.frames(1);
		Phone.tap(320, 106);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(3, GameScreen.levelIndex);
		assertEquals(2, GameScreen.difficulty);
	}

	@Test
	public void levelSelectStartsTheChosenLevel()
	{
		java.util.Arrays.fill(GameScreen.saveData, (byte) 0);
		GameScreen.saveData[14] = 7;
		GameScreen.changeState(2);
		Phone.frames(1);
		Phone.tap(320, 208);
		assertEquals(19, GameCanvas.gameState);
		// right column, second row: level 6
		Phone.tap(430, 139);
		assertEquals(30, GameCanvas.gameState);
		// Level 6 is index 5.
		assertEquals(5, GameScreen.levelIndex);
		Phone.tap(320, 167);
		assertEquals(9, GameCanvas.gameState);
	}
}
