/*
 * Starts Phone, steps through key presses and waits, and checks that the menu's exit ends the run.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void loadsToTheSoundPromptAndTheMenuExitEndsIt() throws Exception {
		Phone.start();
		assertTrue(Phone.running());
		Phone.press("SELECT");
		Phone.waitFor(0);
		Phone.press("5");
		Phone.waitFor(2);
		// the menu opens on entry 5; exit is entry 3
		Phone.press("LEFT");
		Phone.press("LEFT");
		// After two LEFT presses from entry 5, this SELECT picks entry 3.
		Phone.press("SELECT");
		assertTrue(Phone.ended());
	}
}
