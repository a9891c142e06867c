/*
 * Quitting through the script must hand the emulator a different current MIDlet, stop the playing
 * sound and halt the frame loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	/** 63/240/126 stops the sound and ends the MIDlet. */
	@Test
	public void quitStopsTheSoundAndEndsTheMidlet() throws Exception {
		SoundTest.data();
		TextTest.data();
		Phone.start(new Phone.Code().op(63, 124).text("text.txt").op(63, 5, 0).op(17).op(63, 240, 126, 2).idle().done());
		Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != CGame.midlet);
		assertNotSame(CGame.midlet, MIDletBridge.getCurrentMIDlet());
		assertFalse(SoundTest.sounds(CGame.sound)[0].playing);
		// The frame count must not change during 300 ms, which shows no frames run after the quit.
		int frames = GameState.frameCount;
		Thread.sleep(300);
		assertEquals(frames, GameState.frameCount);
	}
}
