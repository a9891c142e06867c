/*
 * Starts a real game whose level counts LEFT presses in global 0 and RIGHT releases in global 1,
 * and stores the last key in global 2. The test waits until the game has set lastInputTime, sends
 * keys from the test thread and lets two frames run. Two LEFT presses 250 ms apart are expected to
 * count only once.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class InputTest {

	/** Counts presses of LEFT (global 0) and releases of RIGHT (global 1); global 2 is the last key. */
	static Phone.Code keys() {
		return new Phone.Code().label("loop").op(19, 0).at("left").label("r").op(46, 1).at("right")
				.label("k").op(63, 84, 2).op(17).op(5).at("loop")
				.label("left").op(11, 0).op(5).at("r").label("right").op(11, 1).op(5).at("k");
	}

	@Test
	public void scriptsSeePressesAndReleasesButNoneRightAfterALoad() throws Exception {
		Phone.start(new Phone.Code().op(63, 11, 1).done(), keys().done());
		// The keys are sent only after the running game has set lastInputTime.
		Phone.waitFor(() -> GameState.lastInputTime > 0);
		CGame.canvas.keyPressed(Phone.LEFT);
		Thread.sleep(250);
		CGame.canvas.keyPressed(Phone.LEFT);
		CGame.canvas.keyPressed(Phone.RIGHT);
		CGame.canvas.keyReleased(Phone.RIGHT);
		Phone.frames(2);
		assertArrayEquals(new int[] { 1, 1, 1 }, Arrays.copyOf(Phone.registers(), 3));
	}
}
