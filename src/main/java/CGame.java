/*
 * MIDlet entry point. The constructor publishes the display and itself in statics and builds the
 * canvas, which starts the game thread. startApp shows the canvas, and pauseApp routes to the
 * game's pause handling.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CGame extends MIDlet {

	public static Display display;

	public static GameState canvas;

	public static CGame midlet;

	public static boolean soundOn = true;

	public static AudioPlayer sound;

	public CGame() {
		display = Display.getDisplay(this);
		midlet = this;
		canvas = new GameState();
	}

	public static boolean running = true;

	public static void quit() {
		midlet.notifyDestroyed();
	}

	public void startApp() {
		display.setCurrent(canvas);
	}

	public void pauseApp() {
		GameState.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
	}

}
