import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {

	/** The colour of a glyph is that of its character code modulo 8. */
	static final int[] GLYPH = { 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0xFF8000 };

	static final int BACKGROUND = 0x203040;

	/** Script 0 loads level 1 with sprite set "txt", whose level load reads text.txt. */
	static byte[] boot = new Phone.Code().op(63, 16).text("txt").op(63, 11, 1).done();

	/**
	 * Sprite set "txt": font 0 of 6x8 glyphs, font 1 of 8x8 ones; text.txt of five lines, an empty
	 * one among them.
	 */
	@BeforeClass
	public static void data() throws Exception {
		// Eight 8x8 blocks, one colour per glyph.
		Phone.write("txt0.png", Phone.png(64, 8, GLYPH));
		int[][] frames = new int[10][];
		for (int k = 0; k < 8; ++k) {
			// Frame k is 6 pixels wide at x = k * 8, within block k.
			frames[k] = new int[] { k * 8, 0, 6, 8, 0 };
		}
		frames[8] = new int[5];
		frames[9] = new int[] { 0, 0, 8, 8, 0 };
		int[][] entries = new int[896][];
		for (int i = 0; i < 224; ++i) {
			// Font 0 covers codes 32 to 255: code c uses frame c % 8 and so colour GLYPH[c % 8].
			entries[i] = new int[] { (i + 32) % 8, 0, 0, 0 };
			// Font 1 starts at entry 448, as passed to spriteSet; all its glyphs use the 8x8 frame
			// 9.
			entries[448 + i] = new int[] { 9, 0, 0, 0 };
			// The other entries use frame 8, which has zero size.
			entries[224 + i] = entries[672 + i] = new int[] { 8, 0, 0, 0 };
		}
		Phone.write("txt.bin", Phone.spriteSet(1, frames, entries, 0, 448));
		Phone.write("text.txt", "HELLO\nAB\n\n|\r\nX\n".getBytes("ISO-8859-1"));
	}

	static int[] row(int[] screen, int y, int... xs) {
		int[] colours = new int[xs.length];
		for (int i = 0; i < xs.length; ++i) {
			colours[i] = Phone.at(screen, xs[i], y);
		}
		return colours;
	}

	@Test
	public void textIsEditedAndDrawnInTheBitmapFont() throws Exception {
		Phone.start(boot, new Phone.Code().op(63, 62, 0, 0).op(63, 229).dword(BACKGROUND)
				.op(63, 13, 3, 6) // append X to AB: ABX|
				.op(63, 119, 2, 1, 7, 1) // insert 7 into HELLO: H7ELLO
				.op(63, 80, 4, 2) // copy it into the empty line
				.op(63, 127, 3, 6).op(21, 0) // ABX| before X
				.label("frame")
				.op(18, 10, 10, 0).op(27, 2, 0, 0) // left, top
				.op(18, 120, 30, 0).op(63, 31, 3, 42, 2, 0) // and a number, right
				.op(18, 88, 50, 0).op(27, 4, 1, 1) // centred
				.op(17).op(5).at("frame").done());
		Phone.frames(3);
		int[] screen = Phone.screen();
		// H7ELLO from x 10: six 6-pixel glyphs cover 10 to 45, so 46 is background.
		assertArrayEquals(new int[] { BACKGROUND, GLYPH['H' % 8], GLYPH['7' % 8], GLYPH['O' % 8], BACKGROUND }, row(screen, 11, 9, 10, 16, 45, 46));
		// String 3 and the number 42 end at x 120: six glyphs of 6 pixels start at 84.
		assertArrayEquals(new int[] { BACKGROUND, GLYPH['A' % 8], GLYPH['|' % 8], GLYPH['4' % 8], GLYPH['2' % 8], BACKGROUND },
				row(screen, 31, 83, 84, 102, 108, 119, 120));
		// 36 pixels centred on 88 cover 70 to 105.
		assertArrayEquals(new int[] { BACKGROUND, GLYPH['H' % 8], GLYPH['O' % 8], BACKGROUND }, row(screen, 46, 69, 70, 105, 106));
		assertArrayEquals(new int[] { BACKGROUND, GLYPH['H' % 8] }, new int[] { Phone.at(screen, 70, 44), Phone.at(screen, 70, 45) });
		// String 3, ABX|, compares before string 4, X, so the result is negative.
		assertTrue(Phone.registers()[0] < 0);
		assertArrayEquals(new String[] { "H7ELLO", "ABX|", "H7ELLO", "|", "X" },
				Arrays.stream(new int[] { 0, 1, 2, 3, 4 }).mapToObj(GameEngine::getString).toArray());
	}
}
