import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starts the game through its MIDlet in the emulator, as the phone does. */
public class StartTest
{
	@Test
	public void theMidletStartsTheGameLoop() throws Exception
	{
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "GloftASBR"});
		long end = System.currentTimeMillis() + 10000;
		while (GameCanvas.frameCount < 5 && System.currentTimeMillis() < end)
		{
			Thread.sleep(50);
		}
		assertTrue("frames run: " + GameCanvas.frameCount, GameCanvas.frameCount >= 5);
	}
}
