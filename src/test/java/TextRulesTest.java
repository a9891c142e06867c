/*
 * Checks string-slot rules without the frame loop: startAndEnd writes TextTest's data and lets a
 * started game end, then each test runs TextTest.boot plus a level script, which reads text.txt
 * again, through Phone.run. Results are read from the registers and through GameEngine's string
 * calls. Lines of text.txt fill slots in order: HELLO, AB, an empty one, a bar and X.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextRulesTest {

	@BeforeClass
	public static void startAndEnd() throws Exception {
		TextTest.data();
		Phone.ended();
	}

	/**
	 * Script 0 loads level 1; script 1 is the given level code.
	 */
	static void run(int frames, Phone.Code level) throws Exception {
		Phone.run(frames, TextTest.boot, level.done());
	}

	/** Level 1 reads text.txt again, then runs the rest. */
	static Phone.Code level() {
		return new Phone.Code().op(63, 124).text("text.txt");
	}

	/**
	 * Slots 0 to count - 1 as Strings, for assertArrayEquals.
	 */
	static Object[] strings(int count) {
		return java.util.stream.IntStream.range(0, count).mapToObj(GameEngine::getString).toArray();
	}

	@Test
	public void slotsKeepTheirBoundsAndTerminatorAndAnIndexPastTheLastStopsTheGame() throws Exception {
		run(2, level().idle());
		char[] long40 = new char[40];
		Arrays.fill(long40, 'A');
		GameEngine.setString(0, new String(long40));
		// A 40-character string is cut to 32, and slot 1 still holds "AB", so the long write does
		// not spill into the next slot.
		assertEquals(32, GameEngine.stringLength(0));
		assertEquals("AB", GameEngine.getString(1));
		GameEngine.setString(0, "HI");
		assertEquals("HI", GameEngine.getString(0));
		assertEquals(0, GameEngine.stringLength(2));
		// The empty slot 2 takes 'Z' at index 0. Index 32 lies past its 32 characters and leaves
		// slot 3 as "|".
		GameEngine.setChar(2, 0, 'Z');
		GameEngine.setChar(2, 32, 'Q');
		assertArrayEquals(new Object[] { "Z", "|" }, new Object[] { GameEngine.getString(2), GameEngine.getString(3) });

		// Drawing string 7, past the last slot, must stop the game within three frames.
		run(3, level().op(63, 62, 0, 0).op(18, 10, 10, 0).op(27, 7, 0, 0).idle());
		assertFalse(CGame.running);
	}

	@Test
	public void aSourceOfJustABarGetsNoSecondBar() throws Exception {
		run(2, level().op(63, 13, 3, 5).op(63, 13, 6, 3).op(63, 79, 2).idle());
		assertArrayEquals(new Object[] { "|", "AB|", "", "|", "XAB||" }, strings(5));
	}

	@Test
	public void widthsAreMeasuredAgainOnlyAfterAnEditOr146() throws Exception {
		// Widths count 4 units to a pixel. AB in the 6-pixel font is 12 pixels, 48 units. It stays
		// 48 after switching to the 8-pixel font until 146 measures again: 16 pixels, 64 units.
		// ABC is 24 pixels, 96 units.
		run(2, level().op(63, 83, 1, 3) // 12 pixels, 4 units each
				.op(63, 14, 1).op(63, 83, 2, 3) // the wider font, not measured yet
				.op(63, 146).word(3).op(63, 83, 3, 3) // measured again: 16
				.op(63, 53, 'C', 3, 2).op(63, 83, 4, 3).op(63, 14, 0) // ABC: 24
				.op(63, 177, 5, 3).op(63, 52, 6, 3, 1).op(63, 52, 7, 3, 9).op(63, 142, 4, 77).idle());
		assertArrayEquals(new int[] { 48, 48, 64, 96, 3, 'B', 0 }, Arrays.copyOfRange(Phone.registers(), 1, 8));
		assertEquals("77", GameEngine.getString(2));
	}

	@Test
	public void fitStringTakesWhatFitsAndSaysWhereTheRestStarts() throws Exception {
		run(2, level().op(63, 147, 0, 4, 2, 1).op(21, 1).op(63, 147, 2, 5, 2, 1).op(21, 2)
				.op(63, 147, 4, 6, 2, 2).op(21, 3).idle());
		// Each result is where the rest begins. HELLO splits into HE (rest from 2), LL (rest from
		// 4) and O (ending at 5, the length).
		assertArrayEquals(new int[] { 2, 4, 5 }, Arrays.copyOfRange(Phone.registers(), 1, 4));
		assertArrayEquals(new Object[] { "HE", "LL", "O" }, Arrays.copyOfRange(strings(5), 2, 5));
	}

	@Test
	public void textFilesIniAndGmgLinesBecomeStrings() throws Exception {
		Phone.write("more.txt", "one\ntwo\nthree\n".getBytes("ISO-8859-1"));
		Phone.write("ini", "a\nt\nline two\n42\nfrom ini\n".getBytes("ISO-8859-1"));
		// gmg is deleted before the run and written only afterwards, and then one more frame runs.
		new java.io.File("target/test-classes/gmg").delete();
		run(2, level().op(63, 124).text("more.txt").op(63, 194, 0).op(21, 0).op(63, 194, 1, 2, 2).op(21, 1)
				.op(63, 239, 3).op(21, 2).op(17).op(63, 239, 4).op(21, 3).idle());
		Phone.write("gmg", "f\nfrom gmg\n".getBytes("ISO-8859-1"));
		ScriptInterpreter.runScripts();
		// Register 0 gets the 42 line of ini. Slot 0 ends as ini's third line, "line two", which
		// is 8 characters long, and slot 2 as more.txt's "three".
		assertArrayEquals(new int[] { 42, 8, 1, 0 }, Arrays.copyOf(Phone.registers(), 4));
		assertArrayEquals(new Object[] { "line two", "from ini", "three" }, strings(3));
	}
}
