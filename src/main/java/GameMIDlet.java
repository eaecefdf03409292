/*
 * Runs the game canvas: the first startApp creates it and a thread that bumps frameCounter,
 * repaints and waits 80 ms per pass, while later startApp calls only show it again. destroyApp
 * nulls canvas, which ends that loop, and quitApp calls it before notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the GameCanvas once, shows it, and repaints it about a dozen times a second.
 */
public final class GameMIDlet extends MIDlet implements Runnable {
	static GameMIDlet instance;
	static int frameCounter;
	GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			instance = this;
			canvas = new GameCanvas();
			new Thread(this).start();
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		canvas = null;
	}

	public void run() {
		GameCanvas screen;
		// Reading canvas once into a local means a frame already begun still has its canvas if
		// destroyApp clears the field meanwhile.
		while ((screen = canvas) != null) {
			frameCounter++;
			screen.repaint();
			screen.serviceRepaints();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
			}
		}
	}

	public static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
