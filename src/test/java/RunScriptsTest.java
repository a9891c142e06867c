import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunScriptsTest {

	/** CGame starts GameState, whose frame loop runs script 0 once a frame. */
	@Test
	public void scriptZeroRunsOnceAFrame() throws Exception {
		Phone.start(new Phone.Code().op(22, 11, 0, 17, 13).done());
		Phone.frames(5);
		int counted = Phone.registers()[0];
		assertTrue(counted >= 5);
		// One frame of slack, as the register and frameCount are read while frames still run.
		assertTrue(Math.abs(GameState.frameCount - counted) <= 1);
	}
}
