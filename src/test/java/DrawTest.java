import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawTest {

	/**
	 * The eight block colours of spr0.png, and the background.
	 */
	static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00, CYAN = 0x00FFFF,
			MAGENTA = 0xFF00FF, BACKGROUND = 0x203040;

	/**
	 * Script 0 loads level 1 with sprite set "spr": an image of 8x8 blocks, two 16x16 frames, mirrored entries; entry 6
	 * names an image the set lacks, entry 7 draws frame 0 30 pixels right of the position.
	 */
	static byte[] boot = new Phone.Code().op(63, 16).text("spr").op(63, 11, 1).done();

	@BeforeClass
	public static void data() throws Exception {
		// 32 by 16 pixels of 8x8 blocks in this order, row by row.
		Phone.write("spr0.png", Phone.png(32, 16, RED, BLUE, GREEN, YELLOW, 0xFFFFFF, 0x808080, CYAN, MAGENTA));
		// Frames give x, y, width, height and a last value. Each entry gives a frame, an x offset,
		// a third value and a mirror.
		Phone.write("spr.bin", Phone.spriteSet(1, new int[][] { { 0, 0, 16, 16, 0 }, { 16, 0, 16, 16, 0 }, { 0, 0, 16, 16, 1 } },
				new int[][] { { 0, 0, 0, 0 }, { 0, 0, 0, 1 }, { 1, 0, 0, 0 }, { 1, 0, 0, 1 }, { 1, 0, 0, 2 }, { 1, 0, 0, 3 }, { 2, 0, 0, 0 },
						{ 0, 30, 0, 0 } }));
	}

	@Test
	public void aSceneShowsOnTheCanvas() throws Exception {
		Phone.start(boot, new Phone.Code().op(63, 62, 0, 0).op(63, 229).dword(BACKGROUND)
				.label("frame")
				.op(18, 10, 10, 0).op(25, 0) // a frame
				.op(18, 40, 10, 0).op(25, 1) // mirrored
				.op(18, -100, 10, 0).op(25, 0).op(63, 75).op(21, 0) // outside the view: not drawn
				.op(32, 255, 255, 0).op(18, 10, 40, 0).op(33).word(1).word(80).word(40).word(0).word(0) // filled 20x10
				.op(18, 40, 40, 0).op(33).word(0).word(80).word(40).word(0).word(0) // outlined
				.op(63, 158, 70, 10, 8, 16).op(18, 70, 10, 0).op(25, 0).op(63, 158, 0, 0, 0, 0) // clipped
				.op(63, 1, 1).op(18, 100, 100, 0).op(25, 2).op(63, 1, 0) // anchored to the screen
				.op(18, 10, 70, 0).op(43, 0, 2, 1, 1, 1) // an animation over entries 0 and 1
				.op(5).at("frame").done());
		Phone.frames(3);
		int[] screen = Phone.screen();
		assertEquals(BACKGROUND, Phone.at(screen, 150, 200));
		// Frame 0 shows red then blue from the left; its mirror reverses them.
		assertArrayEquals(new int[] { RED, BLUE, BLUE, RED }, new int[] { Phone.at(screen, 12, 12), Phone.at(screen, 20, 12), Phone.at(screen, 42, 12), Phone.at(screen, 50, 12) });
		assertEquals(0, Phone.registers()[0]);
		// The filled box covers 15, 45 and 59, 49. The outline passes through 40, 40 but leaves
		// 50, 45 inside it to the background.
		assertArrayEquals(new int[] { YELLOW, YELLOW, YELLOW, BACKGROUND }, new int[] { Phone.at(screen, 15, 45), Phone.at(screen, 40, 40), Phone.at(screen, 59, 49), Phone.at(screen, 50, 45) });
		// The 8 by 16 clip at 70, 10 cuts the frame off before x 78.
		assertArrayEquals(new int[] { RED, BACKGROUND }, new int[] { Phone.at(screen, 72, 12), Phone.at(screen, 80, 12) });
		assertEquals(GREEN, Phone.at(screen, 105, 105));
	}
}
