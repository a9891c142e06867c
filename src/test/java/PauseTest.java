/*
 * Hiding the canvas behind a Form must pause the game and stop its sound, and showing the canvas
 * again must resume the game with sound on. The script marks each change in a register: register 3
 * on its paused branch and register 4 on its resumed branch.
 */
import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {

	/** Hiding the canvas pauses the game and its sound; showing it again resumes with sound on. */
	@Test
	public void hidingPausesAndShowingResumes() throws Exception {
		SoundTest.data();
		Phone.start(new Phone.Code().op(63, 5, 0).label("loop").op(19, 31).at("paused").label("p").op(46, 31).at("resumed")
				.label("r").op(17).op(5).at("loop")
				.label("paused").op(11, 3).op(5).at("p").label("resumed").op(11, 4).op(5).at("r").done());
		Phone.frames(1);
		CGame.display.setCurrent(new Form("elsewhere"));
		Phone.waitFor(() -> Phone.registers()[3] == 1);
		// Both the game's sound flag and the stub Sound's playing state must be off while the game
		// is paused.
		assertArrayEquals(new boolean[] { false, false }, new boolean[] { CGame.soundOn, SoundTest.sounds(CGame.sound)[0].playing });
		CGame.display.setCurrent(CGame.canvas);
		Phone.waitFor(() -> Phone.registers()[4] == 1);
		assertArrayEquals(new boolean[] { true }, new boolean[] { CGame.soundOn });
	}
}
