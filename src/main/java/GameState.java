/*
 * Full-screen canvas that owns the game loop and the input state. The thread started by
 * construction waits for a first paint, detects key codes and the sound count from /id.ent, loads
 * a key map, sizes the view and initialises the script interpreter. Each later frame runs scripts,
 * repaints and reschedules itself through Display.callSerially. Key events turn device codes into
 * per-action flags in shared static arrays that the scripts read. Pausing and showing the canvas
 * mirror each other through slots 30 and 31 and a saved sound setting.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class GameState extends FullCanvas implements Runnable {

	/**
	 * While this time lies in the future, key events are dropped and every flag is cleared.
	 */
	public static long lastInputTime = 0L;
	/**
	 * Thirty actions of three alternative key codes each: action n uses entries 3n to 3n+2. An
	 * entry of 0 matches nothing, because setKey ignores key 0.
	 */
	private static short[] keyMap;
	/**
	 * Per-action flags. Slot 30 is set along with any mapped key, and slot 31 carries the pause
	 * and resume signals.
	 */
	public static byte[] pressedKeys;
	public static byte[] releasedKeys;
	private static byte[] heldKeys;
	public static int lastKeyIndex;
	public static int pendingCount = 0;
	public static int frameCount;
	private static int framePeriod;
	private Thread thread;
	public static boolean tickEnabled = false;
	private long fpsWindowStart = 0L;
	private long frameTime = 0L;
	private long framesInWindow = 0L;
	private static int fps;
	private int fpsSum;
	private long lastFpsTime = 0L;
	private long paintStart = 0L;
	private long paintsInSecond = 0L;
	private static int[] keyCodes = new int[10];
	private static boolean firstPaint = true;
	public static byte legacyPlatform = 0;
	private boolean initDone = false;
	private static byte savedSound = -1;
	private static boolean painting = false;
	private static boolean repaintPending = false;
	private boolean painted = false;
	private static boolean pausedFlag = false;
	private static long lastRunTime = 0L;
	/**
	 * Ring of the last 16 fps readings; fpsSum holds their running total.
	 */
	private int[] fpsHistory = new int[16];
	private int historyIndex = 0;

	/**
	 * Looks in /id.ent for an entry matching the screen size whose first four key codes map to
	 * LEFT, RIGHT, UP and DOWN. With takeFirst the first entry is taken, using the device's
	 * codes for slots 0 to 4.
	 */
	private boolean checkIdent(boolean takeFirst) {
		int screenWidth = this.getWidth();
		int screenHeight = this.getHeight();
		boolean compatible = false;

		try {
			InputStream entStream = GameEngine.openResource("/id.ent");
			// Entry layout: an ignored int, the width, the height and ten key codes, then eight
			// bytes of which the second is the sound count.
			int entryCount = entStream.read();

			for (int i = 0; i < entryCount; ++i) {
				GameEngine.readInt(entStream);
				int targetWidth = GameEngine.readInt(entStream);
				int targetHeight = GameEngine.readInt(entStream);

				for (int k = 0; k < 10; ++k)
					keyCodes[k] = GameEngine.readInt(entStream);

				try {
					if (targetWidth == screenWidth && targetHeight == screenHeight && this.getGameAction(keyCodes[0]) == LEFT
							&& this.getGameAction(keyCodes[1]) == RIGHT
							&& this.getGameAction(keyCodes[2]) == UP
							&& this.getGameAction(keyCodes[3]) == DOWN) {
						compatible = true;
					}
				} catch (IllegalArgumentException e) {
				}

				// compatible is never reset inside the loop, so the first matching entry is taken.
				// With takeFirst, the very first entry is taken.
				if (compatible || takeFirst) {
					if (!compatible) {
						keyCodes[0] = this.getKeyCode(LEFT);
						keyCodes[1] = this.getKeyCode(RIGHT);
						keyCodes[2] = this.getKeyCode(UP);
						keyCodes[3] = this.getKeyCode(DOWN);
						keyCodes[4] = this.getKeyCode(FIRE);
					}

					entStream.read(); //unused byte
					AudioPlayer.soundCount = entStream.read();
					entStream.read(); //unused byte
					entStream.read(); //unused byte
					entStream.read(); //unused byte
					entStream.read(); //unused byte
					entStream.read(); //unused byte
					entStream.read(); //unused byte

					break;
				}

				// Skips the eight trailing bytes of a rejected entry to reach the next one.
				entStream.skip(8);
			}

			entStream.close();
		} catch (Exception e) {
		}

		String platform = System.getProperty("microedition.platform");
		if (platform != null && platform.startsWith("Nokia3650"))
			legacyPlatform = 1;

		return compatible;
	}

	/**
	 * Scans /k.map records (one id byte plus 81 codes) for paramID and fills keyMap slots 0 to 80,
	 * leaving actions 27 to 29 as they were. Codes 1 to 19 are references into keyCodes, so code 1
	 * becomes keyCodes[0]; 0 and codes of 20 or more are stored as they are. Returns false when
	 * the id is absent or reading fails.
	 */
	public static boolean loadKeyMap(int paramID) {

		int foundID = -1;
		int code = 0;

		try {
			InputStream keyStream = GameEngine.openResource("/k.map");

			while (foundID != paramID) {

				foundID = keyStream.read();
				if (foundID == -1) {
					keyStream.close();
					return false;
				}
				if (paramID != foundID)
					keyStream.skip(81L);
			}

			for (int i = 0; i < 81; ++i) {

				code = keyStream.read();
				if (code < 20 && code != 0)
					code = keyCodes[code - 1];

				keyMap[i] = (short) code;
			}

			keyStream.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public GameState() {
		GameEngine.callStack = new byte[60];
		GameEngine.nextObject = -1;
		keyMap = new short[90];
		heldKeys = new byte[33];
		pressedKeys = new byte[33];
		releasedKeys = new byte[33];
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * One key may appear under several actions, so every matching action is flagged, not only the
	 * first. actionIndex equals i / 3. lastKeyIndex records only actions 0 to 12, and the last
	 * match wins.
	 */
	private void setKey(int key, byte down, boolean tracked) {
		int actionIndex = 0;

		if (key == 0) {
			return;
		}

		if (down != 0) {
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == key || keyMap[i + 1] == key || keyMap[i + 2] == key) {
					heldKeys[actionIndex] = 1;
					heldKeys[30] = 1;
					pressedKeys[actionIndex] = 1;
					pressedKeys[30] = 1;
					if (actionIndex < 13) {
						lastKeyIndex = actionIndex;
					}
				}
				++actionIndex;
			}
		} else {
			for (int i = 0; i < keyMap.length; i += 3) {
				if (keyMap[i] == key || keyMap[i + 1] == key || keyMap[i + 2] == key) {
					heldKeys[actionIndex] = 0;
					heldKeys[30] = 0;
					releasedKeys[actionIndex] = 1;
					releasedKeys[30] = 1;
				}
				++actionIndex;
			}
		}
	}

	public final void keyPressed(int key) {

		if (lastInputTime > System.currentTimeMillis()) {
			clearKeys(false);
			return;
		}

		this.setKey(key, (byte) 1, true);
	}

	public final void keyReleased(int key) {

		if (lastInputTime > System.currentTimeMillis()) {
			clearKeys(false);
			return;
		}

		this.setKey(key, (byte) 0, true);
	}

	/**
	 * Clears slots 0 to 31. With keepPause, slot 31 keeps its state so a pending pause or resume
	 * signal survives. Slot 32 is never touched.
	 */
	public static void clearKeys(boolean keepPause) {
		for (int i = 0; i < 32; ++i) {
			if (i != 31 || !keepPause) {
				releasedKeys[i] = 0;
				pressedKeys[i] = 0;
				heldKeys[i] = 0;
			}
		}
	}

	public static void pauseGame() {
		clearKeys(true);
		pressedKeys[31] = 1;
		pressedKeys[30] = 1;
		pausedFlag = true;

		// The guard saves the sound setting only on the first of repeated pauses, so a second
		// pause does not save the false value already forced.
		if (savedSound == -1) {
			savedSound = (byte) (CGame.soundOn ? 1 : 0);
			CGame.soundOn = false;
		}

		if (CGame.sound != null) {
			CGame.sound.stopAll();
		}
	}

	protected final void showNotify() {
		pausedFlag = false;
		clearKeys(true);
		releasedKeys[31] = 1;
		releasedKeys[30] = 1;

		if (savedSound != -1) {
			CGame.soundOn = savedSound != 0;
		}

		savedSound = -1;
		if (CGame.sound != null) {
			CGame.sound.stopAll();
		}

		painting = false;
		repaintPending = false;
		pausedFlag = false;
	}

	protected final void hideNotify() {
		pauseGame();
	}

	public final void paint(Graphics g) {

		if (firstPaint) {
			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(255, 255, 255);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			firstPaint = false;
		}

		if (!CGame.running) {
			return;
		}

		// Example: a 240-pixel-wide screen gives a 220-pixel bar whose 218-pixel interior is
		// filled to 109 pixels at 50 percent progress.
		if (GameEngine.loading) {
			int screenWidth = this.getWidth();
			int screenHeight = this.getHeight();
			int barWidth = screenWidth - 10 - 10;
			int barY = screenHeight - 20;
			int fillWidth = ((barWidth - 2) * GameEngine.loadProgress) / 100;

			g.setClip(0, 0, this.getWidth(), this.getHeight());
			g.setColor(68, 96, 148);
			g.drawRect(10 - 1, barY - 1, barWidth + 1, 10 + 1);
			g.setColor(255, 255, 255);
			g.fillRect(10 + 1, barY + 1, barWidth - 2, 8);
			g.setColor(30, 48, 77);
			g.fillRect(10 + 1, barY + 1, fillWidth, 8);
			repaintPending = false;
		} else {

			// Set once loading is over; this releases the first run from its wait.
			painted = true;
			if (!initDone)
				return;

			if (painting)
				return;

			painting = true;

			try {
				if (GameEngine.drawnThisFrame) {
					ScriptInterpreter.paint(g, true);
				}

				paintStart = System.currentTimeMillis();
				++paintsInSecond;
				if (paintStart - lastFpsTime > 999) {
					paintsInSecond = 0L;
					lastFpsTime = System.currentTimeMillis();
				}

				painting = false;
				repaintPending = false;
			} catch (Exception e) {
				e.printStackTrace();
				painting = false;
				repaintPending = false;
			}
		}
	}

	public final void run() {
		// Initialisation runs once, on the thread the constructor starts, and only after the first
		// non-loading paint.
		if (!initDone) {
			try {
				while (!painted)
					Thread.sleep(10L);
			} catch (InterruptedException e) {
			}
			
			CGame.running = true;

			if (!this.checkIdent(false)) {
				System.err.println("ident failed");
				this.checkIdent(true);
			}

			// Selects key map record 0, or record 2 on the platform detected in checkIdent.
			GameState.loadKeyMap(legacyPlatform << 1);

			GameEngine.screenWidth = this.getWidth();
			GameEngine.screenHeight = this.getHeight();
			GameEngine.viewWidth = GameEngine.screenWidth;
			GameEngine.viewHeight = GameEngine.screenHeight;

			// In milliseconds.
			framePeriod = 100;
			GameState.clearKeys(false);
			ScriptInterpreter.init();
			this.initDone = true;
		}

		try {

			long startTime = System.currentTimeMillis();

			// A paused canvas that is shown again waits one second, then replays the resume
			// handling.
			if (pausedFlag && CGame.canvas.isShown()) {
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
				}
				this.showNotify();
			}

			if (tickEnabled) {
				ScriptInterpreter.runScripts();
			}

			this.frameTime = System.currentTimeMillis();
			++this.framesInWindow;
			if (this.frameTime - this.fpsWindowStart > 999) {
				fps = (int) this.framesInWindow;
				this.framesInWindow = 0L;
				this.fpsWindowStart = System.currentTimeMillis();
			}

			// Advances the ring and replaces its oldest reading. If that slot held 8 and fps is
			// now 10, fpsSum rises by 2.
			++this.historyIndex;
			this.historyIndex &= 15;
			this.fpsSum -= this.fpsHistory[this.historyIndex];
			this.fpsSum += fps;
			this.fpsHistory[this.historyIndex] = fps;
			// A new repaint is requested only after paint has cleared the previous request.
			if (!repaintPending) {
				repaintPending = true;
				this.repaint();
				this.serviceRepaints();
			}

			lastRunTime = System.currentTimeMillis();
			long elapsed = lastRunTime - startTime;
			// Pads the frame to framePeriod by yielding. A 30 ms frame waits 70 ms more, and at
			// least 5 ms is always waited.
			long remaining = framePeriod - elapsed;
			if (remaining <= 5L) {
				remaining = 5L;
			}

			long waitUntil = System.currentTimeMillis() + remaining;

			do {
				Thread.yield();
			} while (System.currentTimeMillis() <= waitUntil);

			// Later frames run as serial calls on the display's event thread. Once running is
			// false, or on an exception, the game pauses and the MIDlet exits.
			if (CGame.running) {
				CGame.display.callSerially(this);
				return;
			}
		} catch (Exception err) {
			err.printStackTrace();
		}

		pauseGame();
		CGame.quit();
	}
}
