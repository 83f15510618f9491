/*
 * Plays level 0, freshly started before each test. Tests place the hero by setting x or y
 * directly, step frames, then check positions, the collected counters and the game state. hold
 * presses a screen point for several frames and then releases it, which drives walking. A tap is a
 * one-frame press used for jumping, attacking and menus. As the asserts read them, collected[0]
 * counts coins, [1] hits and [3] downed guards. Two tests load level 2 and its watcher, reached as
 * GameScreen.hudActor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Playing level 0: the hero against the collision layer, what it meets, failure and the end; level 2's watcher. */
public class PlayTest
{
	@Before
	public void level0() throws Exception
	{
		Phone.start();
		Phone.play(0);
	}

	private static void hold(int x, int y, int frames)
	{
		Phone.screen.pointerPressed(x, y);
		Phone.frames(frames);
		Phone.screen.pointerReleased(x, y);
		// One more frame so the release is seen.
		Phone.frames(1);
	}

	@Test
	public void theHeroLandsOnTheFloorAndStopsAtAWall()
	{
		Hero hero = GameScreen.hero;
		hero.x = 240;
		hero.y = 200;
		Phone.frames(20);
		// Twenty frames of falling from y 200 end on the floor at y 300.
		assertEquals(300, hero.y);
		assertTrue(hero.onGround);
		// the pad's right part, towards the crate in column 10
		hold(200, 255, 20);
		// The crate's column 10 begins at x 300; the hero stops 15 short, at 285.
		assertEquals(300 - 15, hero.x);
		// the upper round button jumps over it
		Phone.tap(582, 187);
		hold(200, 255, 12);
		assertTrue(hero.x > 300);
	}

	@Test
	public void aCoinCountsOnceAndAGuardFallsToThreeStrikes()
	{
		Hero hero = GameScreen.hero;
		hero.x = 450;
		Phone.frames(3);
		// Setting x again puts the hero back on the same coin, and the count staying at 1 shows it
		// counts once.
		hero.x = 450;
		Phone.frames(3);
		assertEquals(1, GameScreen.collected[0]);
		Actor guard = null;
		for (int i = 0; i < GameScreen.actorCount; i++)
		{
			if (GameScreen.actors[i] != null && GameScreen.actors[i].type == Actor.ENEMY)
			{
				guard = GameScreen.actors[i];
				break;
			}
		}
		// Step 0, with the hero 40 pixels to the left and facing left, puts the guard in reach of
		// the three attack taps below.
		guard.behaviourStep = 0;
		hero.x = guard.x - 40;
		hero.facingRight = false;
		for (int i = 0; i < 3; i++)
		{
			Phone.tap(492, 287);
			Phone.frames(6);
		}
		assertEquals(1, GameScreen.collected[3]);
		// An index of -1 means the guard is no longer in actors.
		assertEquals(-1, java.util.Arrays.asList(GameScreen.actors).indexOf(guard));
	}

	@Test
	public void theFarEndOfTheLevelShowsTheResults()
	{
		GameScreen.hero.x = GameScreen.worldWidth - 40;
		Phone.frames(2);
		assertEquals(15, GameCanvas.gameState);
	}

	@Test
	public void noHealthLeftAsksForARetryFromTheCheckpoint()
	{
		Hero hero = GameScreen.hero;
		hero.x = 1200;
		Phone.frames(2);
		// Reaching x 1200 stores 50 as the short at offset 16, and the retry below puts the hero
		// back at 1200.
		assertEquals(50, GameScreen.readShort(GameScreen.saveData, 16));
		// With health at 5, what waits at x 1890 empties it within 60 frames; the retry refills it
		// to 30.
		Hero.stats[1] = 5;
		hero.x = 1890;
		Phone.frames(60);
		assertEquals(12, GameCanvas.gameState);
		assertEquals(1, GameScreen.collected[1]);
		// yes: the level again, from the checkpoint, with full health
		Phone.tap(320, 182);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(1200, GameScreen.hero.x);
		assertEquals(30, Hero.stats[1]);
	}

	@Test
	public void theMainMenuReachedFromALevelShowsTheBackgroundOfTheFirstStart()
	{
		// pause, Main menu, yes
		Phone.tap(600, 20);
		Phone.tap(320, 284);
		Phone.tap(320, 182);
		assertEquals(2, GameCanvas.gameState);
		int[] now = new int[640 * 360];
		GameCanvas.mainImage.getRGB(now, 0, 640, 0, 0, 640, 360);
		// points that no entry covers, where the level drew its HUD, tiles and pad
		for (int p : new int[] {20 * 640 + 20, 180 * 640 + 20, 180 * 640 + 620, 345 * 640 + 320})
		{
			assertEquals(Phone.firstPicture[p], now[p]);
		}
	}

	@Test
	public void aWatcherThatSeesTheHeroAsksForARetryFromTheCheckpoint()
	{
		Phone.play(2);
		Hero hero = GameScreen.hero;
		hero.x = 1350;
		Phone.frames(2);
		// left of the watcher, which walks right first, then back towards the hero
		hero.x = 1450;
		// Up to 150 frames for the watcher to turn back and see the hero.
		Phone.until(13, 150);
		assertEquals(13, GameCanvas.gameState);
		// yes: the level again, from the checkpoint
		Phone.tap(320, 182);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(1350, GameScreen.hero.x);
	}

	@Test
	public void aWatcherSeesNothingBehindItAndStopsWatchingOnceStruckDown()
	{
		Phone.play(2);
		Actor watcher = GameScreen.hudActor;
		Hero hero = GameScreen.hero;
		watcher.behaviourStep = 0;
		// it faces right, the hero is behind it
		watcher.facingRight = false;
		hero.x = watcher.x - 100;
		Phone.frames(40);
		// The timer stays 0 because the hero is behind the watcher.
		assertEquals(0, Actor.alertTimer);
		// it turns to the hero, who strikes it down
		watcher.facingRight = true;
		hero.x = watcher.x - 40;
		hero.facingRight = false;
		for (int i = 0; i < 3; i++)
		{
			Phone.tap(492, 287);
			Phone.frames(2);
		}
		Phone.frames(40);
		assertEquals(8, GameCanvas.gameState);
		// Once struck down, the watcher no longer sees the hero: the game stays in play with the
		// timer at 0.
		assertEquals(0, Actor.alertTimer);
	}

	@Test
	public void pauseHoldsTheGameAndResumes()
	{
		Phone.tap(600, 20);
		assertEquals(14, GameCanvas.gameState);
		int x = GameScreen.hero.x;
		Phone.frames(10);
		// While paused, frames leave the hero where it was.
		assertEquals(x, GameScreen.hero.x);
		Phone.tap(320, 92);
		assertEquals(8, GameCanvas.gameState);
	}
}
