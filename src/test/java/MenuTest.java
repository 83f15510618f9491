/*
 * Checks touch latching and menu navigation, each test starting from the main menu (state 2) with
 * saveData cleared. Touches go through Phone's pointer calls and frame steps. Results are read
 * from GameCanvas.gameState and from saveData: byte 8 the difficulty, byte 14 the progress, and
 * the short at offset 16. One test holds a pointer across frames to show that isPressed and
 * isReleased last one frame while isHeld lasts as long as the press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Touches latched once a frame; the menus go where their entries say and keep what they set. */
public class MenuTest
{
	@Before
	public void mainMenu() throws Exception
	{
		// After its first call Phone.start returns at once, so the game and its statics carry over
		// between tests; hence the reset below.
		Phone.start();
		java.util.Arrays.fill(GameScreen.saveData, (byte) 0);
		GameScreen.changeState(2);
		Phone.frames(1);
	}

	@Test
	public void aPressIsSeenForOneFrameAndItsReleaseAfterIt() throws Exception
	{
		Phone.play(0);
		assertEquals(8, GameCanvas.gameState);
		// the upper round button: up
		Phone.screen.pointerPressed(582, 187);
		Phone.frames(1);
		assertTrue(GameScreen.isPressed(16388));
		assertTrue(GameScreen.isHeld(16388));
		// A second frame with the finger still down clears the press but keeps the hold.
		Phone.frames(1);
		assertFalse(GameScreen.isPressed(16388));
		assertTrue(GameScreen.isHeld(16388));
		Phone.screen.pointerReleased(582, 187);
		Phone.frames(1);
		assertTrue(GameScreen.isReleased(16388));
		assertFalse(GameScreen.isHeld(16388));
		Phone.frames(1);
		assertFalse(GameScreen.isReleased(16388));
	}

	@Test
	public void newGameAsksForTheDifficultyAndKeepsItWhereItIsRead()
	{
		Phone.tap(320, 160);
		assertEquals(29, GameCanvas.gameState);
		// Easy
		Phone.tap(320, 122);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(0, GameScreen.saveData[8]);
		GameScreen.changeState(29);
		Phone.frames(1);
		// Normal
		Phone.tap(320, 170);
		assertEquals(1, GameScreen.saveData[8]);
		// The short at offset 16 is zero in a new game.
		assertEquals(0, GameScreen.readShort(GameScreen.saveData, 16));
	}

	@Test
	public void newGameOverSavedProgressAsksFirst()
	{
		GameScreen.saveData[14] = 2;
		GameScreen.changeState(2);
		Phone.frames(1);
		Phone.tap(320, 160);
		assertEquals(28, GameCanvas.gameState);
		// no: back to the main menu, the progress kept
		Phone.tap(320, 230);
		assertEquals(2, GameCanvas.gameState);
		assertEquals(2, GameScreen.saveData[14]);
	}

	@Test
	public void eraseClearsProgressBestTotalsAndAchievements()
	{
		GameScreen.saveData[14] = 3;
		GameScreen.saveData[15] = 1;
		GameScreen.saveData[71] = 1;
		// Offset 83 + 16 + 4 is the best-totals table at 83, difficulty 1's 16-byte row, then
		// level 2's short.
		GameScreen.writeShort(GameScreen.saveData, 83 + 16 + 4, (short) 900);
		GameScreen.saveData[133] = 2;
		// Byte 82 lies outside everything erase clears, and the test checks that it stays.
		GameScreen.saveData[82] = 1;
		// options, then its last entry
		Phone.tap(37, 330);
		assertEquals(3, GameCanvas.gameState);
		// This entry leads to a confirmation (state 28) before anything is erased.
		Phone.tap(430, 235);
		assertEquals(28, GameCanvas.gameState);
		Phone.tap(320, 182);
		assertEquals(0, GameScreen.saveData[14]);
		assertEquals(0, GameScreen.saveData[15]);
		assertEquals(0, GameScreen.saveData[71]);
		assertEquals(0, GameScreen.readShort(GameScreen.saveData, 83 + 16 + 4));
		assertEquals(0, GameScreen.saveData[133]);
		// what it does not name stays
		assertEquals(1, GameScreen.saveData[82]);
		// the message, then back to the options
		Phone.tap(612, 339);
		assertEquals(3, GameCanvas.gameState);
	}

	@Test
	public void exitAsksFirst()
	{
		Phone.tap(603, 330);
		assertEquals(28, GameCanvas.gameState);
		Phone.tap(320, 230);
		assertEquals(2, GameCanvas.gameState);
	}
}
