/*
 * Starts the MIDlet on its shipped data and checks three things: the identity load prints no
 * failure, the screen is 176 by 220, and FIRE ends the MIDlet so that frames stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

	/** The shipped data: /id.ent fits the emulator, script 0 runs frame after frame, FIRE ends the MIDlet. */
	@Test
	public void startsOnTheShippedDataAndFireEndsIt() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			// With no scripts, Phone.start deletes the allscripts1.bin, id.ent and k.map that
			// other tests wrote, so the shipped files are found instead.
			Phone.start();
			Phone.frames(3);
		} finally {
			System.setErr(stderr);
		}
		assertFalse(err.toString().contains("ident failed"));
		assertTrue(CGame.running);
		assertEquals(176, GameEngine.screenWidth);
		assertEquals(220, GameEngine.screenHeight);

		CGame.canvas.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> !CGame.running);
		int frames = GameState.frameCount;
		Thread.sleep(300);
		// No frames must run in the 300 ms after the MIDlet has ended.
		assertEquals(frames, GameState.frameCount);
	}
}
