/*
 * Runs small scripts frame by frame on a game that was started and then ended, then checks the
 * interpreter's globals, its object slots and CGame.running. Each test builds a script with
 * Phone.Code, where label and at give the targets of jumps, calls and spawns. It runs the script
 * for a fixed number of frames and compares the registers the script wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The interpreter's rules, frame by frame, once a started game has ended. */
public class InterpreterTest {

	@BeforeClass
	public static void startAndEnd() throws Exception {
		Phone.ended();
	}

	private static Object[] objects() throws Exception {
		// Phone.get reads the private static objects field by reflection, with null as the
		// receiver of a static field.
		return (Object[]) Phone.get(ScriptInterpreter.class, null, "objects");
	}

	@Test
	public void registerReferences() throws Exception {
		Phone.run(1, new Phone.Code()
				.op(0, 8, 1).op(64, 8, 130) // 128 and up read 0 before an object is chosen
				.op(0, 5, 7) // global 5
				.op(0, 65, 9) // local 5
				.op(0, 121, 11) // global 61
				.op(53).at("child") // the spawned object becomes the current one
				.op(0, 130, 13) // its local 2
				.op(64, 6, 130).op(64, 7, 65)
				.op(0, 119, 15).op(64, 9, 119) // local 59
				.idle().label("child").idle().done());
		int[] registers = Phone.registers();
		// Global 8 copies 130 before any spawn, so it reads 0. Global 6 copies 130 after the spawn
		// and reads the 13 written to the child's local 2.
		assertArrayEquals(new int[] { 7, 13, 9, 0 }, new int[] { registers[5], registers[6], registers[7], registers[8] });
		assertEquals(11, registers[61]);
		assertEquals(15, registers[9]);
	}

	@Test
	public void arithmeticComparesAndJumps() throws Exception {
		Phone.run(1, new Phone.Code()
				.op(0, 0, 20).op(10, 0, 5).op(12, 0, 3).op(23, 0, 2).op(24, 0, 0).op(24, 0, 4) // 20 25 22 44 44 11
				.op(30, 0, 2).op(31, 0, 1).op(11, 0).op(20, 0).op(63, 97, 0, 5) // 44 22 23 22 2
				.op(74, 1, 0) // register operand: global 1 += global 0
				.op(0, 4, 9).op(6, 0, 2).op(21, 2).op(14, 0, 5).op(21, 3).op(16, 0, 5).op(21, 4)
				.op(1, 0, 4).op(0, 5, 99).op(0, 6, 1) // taken: skips global 5
				.op(2, 0, 4).op(0, 7, 1) // not taken
				.op(4, 4).op(0, 8, 99) // forward
				.op(5).at("far").op(0, 9, 99).label("far") // absolute
				.op(63, 20, 9).word(2).word(5).word(0).word(9).word(11).op(0, 10, 99).op(0, 11, 1) // table
				.label("loop").op(11, 12).op(14, 12, 3).op(2, 0, -7) // backward while global 12 < 3
				.idle().done());
		int[] registers = Phone.registers();
		// Globals 5, 8, 9 and 10 stay 0 because every jump over their 99 is taken. Global 7 holds
		// the 1 written after the untaken branch, and global 12 ends at 3 from the backward loop.
		assertArrayEquals(new int[] { 2, 2, 1, 1, 0, 0, 1, 1, 0, 0, 0, 1, 3 }, java.util.Arrays.copyOf(registers, 13));
	}

	@Test
	public void callsReturnInsideAndAcrossObjects() throws Exception {
		Phone.run(2, new Phone.Code()
				.op(7).at("sub").op(64, 3, 2) // 7 calls, 15 returns here
				.op(53).at("child").op(63, 85, 1).at("childSub").op(64, 5, 4) // 85 runs slot 1 and comes back
				.idle()
				.label("sub").op(0, 2, 5).op(15)
				.label("childSub").op(0, 4, 6).op(15)
				.label("child").op(11, 6).idle().done());
		int[] registers = Phone.registers();
		// Globals 3 and 5 copy 5 and 6, which are written only inside the called code. So each
		// return through opcode 15's three-byte frame came back to the op after its call, within
		// the object and across objects.
		assertArrayEquals(new int[] { 5, 5, 6, 6, 1 }, java.util.Arrays.copyOfRange(registers, 2, 7));
	}

	@Test
	public void tablesInTheScript() throws Exception {
		Phone.run(1, new Phone.Code()
				.op(28, 0).at("table").op(1) // 16 bits, signed high byte
				.op(39, 100).at("table").op(2).op(28, 1).at("table").op(2)
				.op(63, 66, 2).at("table").op(1) // 32 bits
				.op(63, 169, -2).at("table").op(0).op(63, 66, 3).at("table").op(0)
				.idle().label("table").word(0x1234).word(-5).word(0).word(1).done());
		// Global 2 matches a low half of 100 and a high half of 1, the table's last word, with the
		// low word first as in the engine's data.
		assertArrayEquals(new int[] { -5, 100, 100 + 65536, -2 }, java.util.Arrays.copyOf(Phone.registers(), 4));
	}

	@Test
	public void spawningStopsAt34Slots() throws Exception {
		// Global 0 counts down 40 spawn requests, but only 34 slots are expected to fill, and the
		// later 63/36 leaves -1 in global 1.
		Phone.run(1, new Phone.Code().op(0, 0, 40)
				.label("loop").op(53).at("child").op(20, 0).op(2, 0, -7)
				.op(63, 36, 1).idle().label("child").idle().done());
		int live = 0;
		for (Object object : objects()) {
			live += object != null ? 1 : 0;
		}
		assertEquals(34, live);
		assertEquals(-1, Phone.registers()[1]);
	}

	@Test
	public void removalEndsObjectsAtTheirTurn() throws Exception {
		Phone.run(1, new Phone.Code()
				.op(53).at("ending").op(53).at("flagged").op(63, 36, 0).op(17).op(63, 27).idle()
				.label("ending").op(11, 2).op(50)
				.label("flagged").op(22, 11, 1, 17, 13).done());
		Object[] objects = objects();
		// After one frame, slot 1 has already ended itself with 50, while the flagged slot 2 is
		// still there.
		assertNull(objects[1]);
		assertNotNull(objects[2]);
		ScriptInterpreter.runScripts(); // slot 0 flags slot 2, which ends before it runs again
		assertNull(objects[2]);
		assertArrayEquals(new int[] { 2, 1, 1 }, java.util.Arrays.copyOf(Phone.registers(), 3));
	}

	@Test
	public void objectsRunInDepthOrderFromTheNextFrame() throws Exception {
		Phone.run(2, new Phone.Code()
				.op(49, 2).at("deep").op(49, 0).at("flat").op(49, 1).at("middle")
				.op(22, 0, 10, 0, 17, 13)
				.label("deep").op(22, 11, 10, 64, 11, 10, 17, 13)
				.label("flat").op(22, 11, 10, 64, 12, 10, 17, 13)
				.label("middle").op(22, 11, 10, 64, 13, 10, 17, 13).done());
		int[] registers = Phone.registers();
		// The objects are spawned at depths 2, 0 and 1, and each copies a shared counter, global
		// 10. The expected 3, 1, 2 put the depth 0 object first, then depth 1, then depth 2.
		assertArrayEquals(new int[] { 3, 1, 2 }, new int[] { registers[11], registers[12], registers[13] });
	}

	@Test
	public void anErrorStopsTheGame() throws Exception {
		// The op after the increment is expected to fail. Global 0 keeps the 1 written before it,
		// and the game has stopped within three frames.
		Phone.run(3, new Phone.Code().op(11, 0).op(28, 1, 255, 255, 0).idle().done());
		assertFalse(CGame.running);
		assertEquals(1, Phone.registers()[0]);
	}
}
