/*
 * Checks how key maps and pending events reach scripts on a game that has started and ended. The
 * setup writes its own k.map holding two maps. Each test selects a map with 63/35, presses keys on
 * the canvas, runs one turn for each press call and reads counters from the globals.
 */
import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class InputRulesTest {

	/** Key map 0 as shipped; map 1: action 0 raw key '4', action 1 the sixth device code ('5'), action 2 raw '#'. */
	@BeforeClass
	public static void startAndEnd() throws Exception {
		// Two maps of 82 bytes each; map 1 starts at byte 82, and the bytes not copied in stay
		// zero.
		byte[] maps = new byte[164];
		System.arraycopy(new byte[] { 0, 1, 0, 0, 2, 0, 0, 3, 0, 0, 4, 0, 0, 5, 6 }, 0, maps, 0, 15);
		System.arraycopy(new byte[] { 1, '4', 0, 0, 6, 0, 0, '#' }, 0, maps, 82, 8);
		Phone.write("k.map", maps);
		Phone.ended();
	}

	/**
	 * All codes are delivered before the single turn runs, so several keys can land in the same
	 * turn.
	 */
	static void press(int... codes) {
		for (int code : codes) {
			CGame.canvas.keyPressed(code);
		}
		ScriptInterpreter.runScripts();
	}

	@Test
	public void keyMapsNameDeviceCodesOrRawCodes() throws Exception {
		Phone.run(1, new Phone.Code().op(63, 35, 1).label("loop").op(19, 0).at("a").label("b").op(19, 1).at("c").label("d")
				.op(19, 2).at("e").label("f").op(63, 84, 3).op(17).op(5).at("loop")
				.label("a").op(11, 0).op(5).at("b").label("c").op(11, 1).op(5).at("d").label("e").op(11, 2).op(5).at("f").done());
		GameState.lastInputTime = 0;
		press('4');
		press('5', Phone.LEFT);
		press('#');
		// Global 0 reaches only 1, from '4', although LEFT is pressed as well. Global 3, written
		// each turn by 63/84, ends at 2 after '#'.
		assertArrayEquals(new int[] { 1, 1, 1, 2 }, Arrays.copyOf(Phone.registers(), 4));
	}

	@Test
	public void negativeKeysPeekAtPendingEventsAnd52DropsThem() throws Exception {
		Phone.run(1, new Phone.Code().op(63, 35, 0).label("loop").op(19, -1).at("a").op(11, 0).label("a")
				.op(46, -1).at("b").op(11, 1).label("b").op(19, 4).at("drop").label("c").op(17).op(5).at("loop")
				.label("drop").op(52).op(5).at("c").done());
		GameState.lastInputTime = 0;
		CGame.canvas.keyPressed(Phone.RIGHT);
		CGame.canvas.keyReleased(Phone.RIGHT);
		// Four turns follow: the first after RIGHT has been pressed and released, then an empty
		// turn, one with FIRE, and another empty one. Both counters end at 3, so each is skipped
		// in exactly one of the four turns.
		press();
		press();
		press(Phone.FIRE);
		press();
		assertArrayEquals(new int[] { 3, 3 }, Arrays.copyOf(Phone.registers(), 2));
	}
}
