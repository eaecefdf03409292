/*
 * Checks that main-menu entry 5 ends the MIDlet: after OK, canvas is null and frameCounter no
 * longer rises over half a second, so the paint loop has stopped.
 */
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit ends the MIDlet, so it runs in a JVM of its own (surefire forks one per test class). */
public class ExitTest extends GameTest {
	@Test
	public void exitFromTheMainMenuDestroysTheMidletAndStopsTheLoop() {
		toMainMenu();
		while (GameCanvas.menuIndex < 5)
			press(DOWN);
		display().keyPressed(OK);
		pause(500);
		int frame = GameMIDlet.frameCounter;
		pause(500);
		assertNull(GameMIDlet.instance.canvas);
		assertTrue(GameMIDlet.frameCounter == frame);
	}
}
