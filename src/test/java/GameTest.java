/*
 * startMidlet boots the emulator once per JVM and starts a watcher that records canvas state
 * changes into seen. press and hold send keys through the host, then wait twice: handled for the
 * event thread, frames for the paint loop. waitFor polls a condition and fails after 20 s. The
 * remaining helpers bring the game to known places (main menu, play, a level, a spot) through
 * those same waits, so every test starts from settled state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts GameMIDlet once in MicroEmulator's headless host (memory RMS, 240x320) and drives the
 * canvas through the host's own key path, letting the MIDlet's loop paint between keys.
 */
public abstract class GameTest {
	/**
	 * Codes passed to keyPressed; number keys are passed as their characters instead, as in
	 * press('0').
	 */
	static final int OK = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Each subclass runs this @BeforeClass, so the guard boots only once; later test classes
		// reuse the running MIDlet and whatever state it was left in.
		if (GameMIDlet.instance == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet" });
			Thread watcher = new Thread() {
				public void run() {
					while (true) {
						byte state = GameCanvas.state;
						// Only a state that differs from the last one recorded is added, so seen
						// holds transitions; a state lasting less than the 1 ms poll can be
						// missed.
						if (seen.isEmpty() || seen.get(seen.size() - 1) != state)
							seen.add(state);
						pause(1);
					}
				}
			};
			// A daemon, so its endless loop does not keep the JVM alive after the tests end.
			watcher.setDaemon(true);
			watcher.start();
			waitFor("the main menu", () -> GameCanvas.state == GameCanvas.STATE_MAIN_MENU);
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
	}

	static void press(int key) {
		display().keyPressed(key);
		display().keyReleased(key);
		handled();
		// Two counter ticks, because frameCounter rises before its repaint: the second tick only
		// comes after at least one whole repaint has run since the key was handled.
		frames(2);
	}

	/**
	 * Keeps the key down across frameCount ticks before releasing, e.g. hold(RIGHT, 6) spans at
	 * least six loop passes, about half a second at 80 ms each.
	 */
	static void hold(int key, int frameCount) {
		display().keyPressed(key);
		handled();
		frames(frameCount);
		display().keyReleased(key);
		handled();
		frames(2);
	}

	/** Waits until the host's event thread has handled every key queued so far. */
	static void handled() {
		// A one-element array, because the lambda below can only read effectively final locals
		// while the Runnable must set the flag.
		final boolean[] done = new boolean[1];
		Display.getDisplay(GameMIDlet.instance).callSerially(new Runnable() {
			public void run() {
				done[0] = true;
			}
		});
		waitFor("the queued keys", () -> done[0]);
	}

	static void frames(int n) {
		int end = GameMIDlet.frameCounter + n;
		// The deadline grows with n, 10 s plus 200 ms a frame (12 s for frames(10)), so a stalled
		// loop fails the test instead of hanging it.
		long give = System.currentTimeMillis() + 10000 + 200L * n;
		while (GameMIDlet.frameCounter < end) {
			if (System.currentTimeMillis() > give)
				fail("the MIDlet stopped painting");
			pause(5);
		}
	}

	interface Condition {
		boolean holds();
	}

	/** Canvas states passed through, in order, as a watcher thread sees them. */
	static java.util.List<Byte> seen = java.util.Collections.synchronizedList(new java.util.ArrayList<Byte>());

	/**
	 * Polls every 10 ms for up to 20 s; the failure message carries the canvas state at the moment
	 * of giving up.
	 */
	static void waitFor(String what, Condition condition) {
		long give = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > give)
				fail("never reached " + what + " (canvas state " + GameCanvas.state + ")");
			pause(10);
		}
	}

	static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Rethrown unchecked so callers, the watcher and lambdas included, need no throws
			// clause.
			throw new RuntimeException(e);
		}
	}

	static GameWorld game() {
		return GameCanvas.instance.game;
	}

	static Player2 hero() {
		return game().player;
	}

	static void toMainMenu() {
		waitFor("play or the main menu", () -> GameCanvas.state == GameCanvas.STATE_PLAYING || GameCanvas.state == GameCanvas.STATE_MAIN_MENU);
		// From play, the left soft key, four downs and OK lead back to the main menu; the later
		// wait for frame 16 is what the tests take as the entries being drawn.
		if (GameCanvas.state == GameCanvas.STATE_PLAYING) {
			press(LEFT_SOFT);
			for (int i = 0; i < 4; i++)
				press(DOWN);
			press(OK);
		}
		waitFor("the main menu", () -> GameCanvas.state == GameCanvas.STATE_MAIN_MENU);
		waitFor("the menu entries", () -> GameCanvas.frame >= 16);
	}

	/** Main menu entry 0 (new game) or 1 (continue), played until the level is in play. */
	static void startFromMenu(int entry) {
		toMainMenu();
		while (GameCanvas.menuIndex > entry)
			press(UP);
		while (GameCanvas.menuIndex < entry)
			press(DOWN);
		press(OK);
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAYING);
	}

	/** Fire facing a person, then OK through every page until the dialog closes. */
	static void talk() {
		press(OK);
		// At most 20 more presses, so a dialog that never closes cannot loop forever; textActive
		// turning false ends it early.
		for (int i = 0; i < 20 && GameCanvas.textActive; i++)
			press(OK);
	}

	/** Enters a level the way a zone does: levelId and entry point, then the closing wipe. */
	static void enterLevel(int id, int x, int y) {
		// The first wait makes the new values land while the game is in play; the second returns
		// only once the new level plays and two more frames have passed.
		waitForPlay();
		game().levelId = (byte) id;
		hero().worldX = x;
		hero().worldY = y;
		GameCanvas.setState((byte) 15);
		waitForPlay();
	}

	static void waitForPlay() {
		waitFor("play", () -> GameCanvas.state == GameCanvas.STATE_PLAYING);
		frames(2);
	}

	/** Puts the hero at a world point, as the zones do, and lets one frame pass. */
	static void standAt(int x, int y, int facing) {
		hero().worldX = x;
		hero().worldY = y;
		hero().setFacing((byte) facing);
		frames(2);
	}

	static void assertState(byte expected) {
		assertEquals("canvas state", expected, GameCanvas.state);
	}
}
