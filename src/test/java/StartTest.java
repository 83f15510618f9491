/*
 * Checks what Phone.start recorded: the frame loop ran at least five frames by itself and stopped
 * in state 23.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone starts the game through its MIDlet: the frame loop loads it to its first question. */
public class StartTest
{
	@Test
	public void theLoopLoadsTheGameToItsFirstQuestion() throws Exception
	{
		Phone.start();
		assertTrue("frames run: " + Phone.loopFrames, Phone.loopFrames >= 5);
		assertEquals(23, Phone.loopState);
	}
}
