/*
 * Drives the results screen (state 15) with chosen counters, then reads the best totals, progress
 * and achievement bytes from saveData. clean clears saveData and sets every achievement state to
 * 2, so that only an achievement a test resets can appear. finish sets the level, difficulty and
 * collected counters, sets lastTickTime to seconds * 16, enters the results, waits 40 frames and
 * taps Next. best reads one short from the table at 83: 16 bytes for each difficulty and 2 for
 * each level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** The results of a level: its total, the best totals, progress, achievements and the ending. */
public class ResultsTest
{
	@Before
	public void clean() throws Exception
	{
		Phone.start();
		java.util.Arrays.fill(GameScreen.saveData, (byte) 0);
		java.util.Arrays.fill((int[]) Phone.get("achievementStates"), 2);
	}

	/** Finishes level `level` on difficulty `difficulty` with coins, guards, hits, bonus and time. */
	private static void finish(int level, int difficulty, int coins, int guards, int hits, int bonus, int seconds)
			throws Exception
	{
		GameScreen.levelIndex = level;
		GameScreen.difficulty = difficulty;
		GameScreen.collected[0] = coins;
		GameScreen.collected[3] = guards;
		GameScreen.collected[1] = hits;
		GameScreen.collected[5] = bonus;
		// seconds * 16 is the time the totals below are scored with.
		Phone.set("lastTickTime", Long.valueOf(seconds * 16L));
		GameScreen.changeState(15);
		Phone.frames(40);
		// Next
		Phone.tap(30, 339);
	}

	private static int best(int difficulty, int level)
	{
		return GameScreen.readShort(GameScreen.saveData, 83 + (difficulty << 4) + (level << 1));
	}

	@Test
	public void theTotalFollowsTheScoringRules() throws Exception
	{
		// 5 * 200 + 2 * 200 - 4 hits of 6 * 300 + 3 * 30 - 20 s past three minutes * 2
		finish(2, 1, 5, 2, 6, 3, 200);
		// 1000 + 400 - 4 * 300 + 90 - 20 * 2 = 250.
		assertEquals(250, best(1, 2));
		assertEquals(30, GameCanvas.gameState);
		// Next moves on to level 3 in state 30.
		assertEquals(3, GameScreen.levelIndex);
		// the time costs at most 1000
		finish(3, 0, 20, 0, 0, 0, 1000);
		assertEquals(2000 - 1000, best(0, 3));
		// never below zero
		finish(2, 2, 0, 0, 4, 0, 0);
		// Four hits cost more than the nothing collected, and the total stays at zero.
		assertEquals(0, best(2, 2));
	}

	@Test
	public void theBestTotalAndTheUnlockedLevelOnlyRise() throws Exception
	{
		GameScreen.saveData[14] = 5;
		finish(2, 1, 5, 0, 0, 0, 0);
		assertEquals(1000, best(1, 2));
		// Level 2 does not lower the progress of 5; finishing level 5 below raises it to 6.
		assertEquals(5, GameScreen.saveData[14]);
		finish(2, 1, 3, 0, 0, 0, 0);
		// The lower total of the second run leaves the best at 1000.
		assertEquals(1000, best(1, 2));
		finish(5, 1, 6, 0, 0, 0, 0);
		assertEquals(6, GameScreen.saveData[14]);
	}

	@Test
	public void aNewAchievementIsShownBeforeTheResultsAndMarkedSeen() throws Exception
	{
		((int[]) Phone.get("achievementStates"))[0] = 0;
		GameScreen.levelIndex = 2;
		GameScreen.collected[0] = 7;
		GameScreen.changeState(15);
		// A new achievement goes to state 22 first; byte 132 reads 1 while it is shown and 2 once
		// the screen is left.
		assertEquals(22, GameCanvas.gameState);
		assertEquals(1, GameScreen.saveData[132]);
		Phone.frames(12);
		Phone.tap(320, 200);
		assertEquals(15, GameCanvas.gameState);
		assertEquals(2, GameScreen.saveData[132]);
	}

	@Test
	public void theLastLevelEndsTheGameAndOpensEveryLevel() throws Exception
	{
		finish(7, 1, 0, 0, 0, 0, 0);
		// Finishing level 7 goes to state 24 and sets byte 15.
		assertEquals(24, GameCanvas.gameState);
		assertEquals(1, GameScreen.saveData[15]);
		Phone.until(6, 400);
		Phone.frames(40);
		Phone.tap(320, 200);
		Phone.until(2, 400);
		assertEquals(2, GameCanvas.gameState);
		// Byte 71 is set once the ending has been played through to the main menu.
		assertEquals(1, GameScreen.saveData[71]);
		// continue now opens level select, with all eight levels
		Phone.tap(320, 106);
		assertEquals(19, GameCanvas.gameState);
		assertEquals(8, ((Integer) Phone.get("availableCount")).intValue());
	}
}
