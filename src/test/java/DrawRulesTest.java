/*
 * Checks drawing and turn rules on a game that has already started and ended. Each test runs
 * DrawTest's boot script and a level script for a set number of frames, then reads pixels from
 * painted screens. The class setup writes DrawTest's sprite set once, so every test shares those
 * resources. level() builds the shared opening that every level script starts with. Most tests
 * alternate Phone.paint with ScriptInterpreter.runScripts to see which finished frame each paint
 * shows.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class DrawRulesTest {

	/**
	 * The same colours as DrawTest, so the expected pixels match the blocks of the image it
	 * writes.
	 */
	static final int RED = DrawTest.RED, BLUE = DrawTest.BLUE, GREEN = DrawTest.GREEN, YELLOW = DrawTest.YELLOW,
			BACKGROUND = DrawTest.BACKGROUND;

	@BeforeClass
	public static void startAndEnd() throws Exception {
		// Writes spr0.png and spr.bin, the sprite set that DrawTest.boot loads before any level
		// here runs.
		DrawTest.data();
		Phone.ended();
	}

	/** Level 1 of the sprite set, on a background, no clip, camera at 0, 0, then the rest. */
	static Phone.Code level() {
		// drawScene clips boxes only where the clip's right and bottom edges are both nonzero, so
		// 63/158 with four zeros leaves them unclipped.
		return new Phone.Code().op(63, 229).dword(BACKGROUND).op(63, 158, 0, 0, 0, 0).op(63, 62, 0, 0);
	}

	static void run(int frames, Phone.Code level) throws Exception {
		Phone.run(frames, DrawTest.boot, level.done());
	}

	@Test
	public void eachPaintShowsTheLastFinishedFrame() throws Exception {
		// Entries 0, 2 and 1 are drawn in successive turns, and each loop paints before it runs
		// the next turn. The expected red, green, blue order shows that a paint shows the list the
		// last finished turn drew, while the turn that follows draws into another of the three
		// lists.
		run(2, level().op(18, 10, 10, 0).op(25, 0, 17).op(25, 2, 17).op(25, 1, 17).idle());
		int[] shown = new int[3];
		for (int i = 0; i < 3; ++i) {
			shown[i] = Phone.at(Phone.paint(), 12, 12);
			ScriptInterpreter.runScripts();
		}
		assertArrayEquals(new int[] { RED, GREEN, BLUE }, shown);
	}

	@Test
	public void animationsStepAFrameAtATimeAndPingPongTurnsAtItsEnds() throws Exception {
		// Probes at 12 and 42 fall 2 pixels into each object's 16-pixel frame. The ping-pong
		// object is expected to show green, its last colour, twice before it turns back to blue.
		run(2, level().op(53).at("pingPong").op(18, 10, 10, 0).label("step").op(43, 0, 2, 1, 1, 1).op(5).at("step")
				.label("pingPong").op(18, 40, 10, 0).label("turn").op(63, 101, 0, 3, 1, 1, 1).op(17).op(5).at("turn"));
		int[][] shown = new int[2][5];
		for (int i = 0; i < 5; ++i) {
			int[] screen = Phone.paint();
			shown[0][i] = Phone.at(screen, 12, 12);
			shown[1][i] = Phone.at(screen, 42, 12);
			ScriptInterpreter.runScripts();
		}
		assertArrayEquals(new int[] { RED, BLUE, RED, BLUE, RED }, shown[0]);
		assertArrayEquals(new int[] { RED, BLUE, GREEN, GREEN, BLUE }, shown[1]);
	}

	@Test
	public void mirrorsFindTheFrameInTheImage() throws Exception {
		// Entries 3, 4 and 5 of DrawTest's set all take frame 1 with a different last field. Each
		// gets two probes 8 pixels apart, which check which block of the image lands in which
		// corner.
		run(2, level().op(18, 10, 10, 0).op(25, 3).op(18, 30, 10, 0).op(25, 4).op(18, 50, 10, 0).op(25, 5)
				.idle());
		int[] screen = Phone.paint();
		assertArrayEquals(new int[] { YELLOW, GREEN, DrawTest.CYAN, GREEN, DrawTest.MAGENTA, GREEN },
				new int[] { Phone.at(screen, 12, 12), Phone.at(screen, 20, 12), Phone.at(screen, 32, 12), Phone.at(screen, 32, 20),
						Phone.at(screen, 52, 12), Phone.at(screen, 60, 20) });
	}

	@Test
	public void theClipHoldsForFramesAndBoxesUntilCleared() throws Exception {
		// The clip is set once, in the first turn, yet is expected to hold for every later frame.
		// It holds because setDrawBuffer copies clipEnabled into clipDirty, so each new list opens
		// with a CLIP record, even though drawScene zeroes the clip before each paint.
		run(3, level().op(32, 255, 255, 0).op(63, 158, 20, 20, 10, 10).op(17)
				.label("frame").op(18, 0, 0, 0).op(33).word(1).word(160).word(160).word(0).word(0).op(18, 60, 20, 0).op(25, 0)
				.op(17).op(5).at("frame"));
		int[] screen = Phone.paint();
		assertArrayEquals(new int[] { YELLOW, BACKGROUND, BACKGROUND, BACKGROUND },
				new int[] { Phone.at(screen, 25, 25), Phone.at(screen, 15, 25), Phone.at(screen, 35, 25), Phone.at(screen, 62, 22) });
	}

	@Test
	public void aBoxOutsideTheViewLeavesItsObjectWhereItWas() throws Exception {
		// Entry 7 draws frame 0 thirty pixels right of the position. With the object left at -10,
		// the frame starts at 20, and 22,12 is 2 pixels into it, so it reads red.
		run(2, level().op(18, -10, 10, 0).op(33).word(1).word(80).word(40).word(2).word(0).op(25, 7).idle());
		assertEquals(RED, Phone.at(Phone.paint(), 22, 12));
	}

	@Test
	public void aPaintThatFailsDoesNotStopLaterPaints() throws Exception {
		run(2, level().op(18, 10, 10, 0).op(25, 6).op(17).op(32, 255, 255, 0)
				.label("box").op(18, 10, 40, 0).op(33).word(1).word(80).word(40).word(0).word(0).op(17).op(5).at("box"));
		// The canvas paints straight into an image here, so a paint that throws can be followed by
		// a second one.
		Image image = Image.createImage(176, 220);
		CGame.canvas.paint(image.getGraphics()); // entry 6 names an image the set lacks
		ScriptInterpreter.runScripts();
		CGame.canvas.paint(image.getGraphics());
		// getRGB returns ARGB, so the alpha byte is masked off before the comparison.
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 15, 45, 1, 1);
		assertEquals(YELLOW, rgb[0] & 0xFFFFFF);
	}

	@Test
	public void objectsOutsideTheViewAndItsMarginSkipTheirTurn() throws Exception {
		// The two objects stand at the same x and differ only in the margin given by 63/4: 2 tiles
		// against 0. Over four frames the assertions expect 3 turns counted for the first and 1
		// for the second.
		run(4, level().op(53).at("near").op(53).at("far").idle()
				.label("near").op(63, 4, 2).op(18, -20, 10, 0).op(25, 0).op(22, 11, 1, 17, 13) // 2 tiles of margin
				.label("far").op(63, 4, 0).op(18, -20, 10, 0).op(25, 0).op(22, 11, 2, 17, 13));
		int[] registers = Phone.registers();
		assertEquals(3, registers[1]);
		assertEquals(1, registers[2]);
	}

	@Test
	public void worldObjectsMoveWithTheCameraScreenObjectsDoNot() throws Exception {
		run(2, level().op(63, 62, 20, 20) // camera 232, 210
				.op(34).word(16).word(15).op(25, 2) // world 264, 248
				.op(63, 1, 1).op(34).word(2).word(3).op(25, 0) // 22x27 cells from 0, 2: 55, 96
				.idle());
		int[] screen = Phone.paint();
		// Green at 33,39 is 1 pixel into the world frame: 264 - 232 = 32 and 248 - 210 = 38. Red
		// at 56,97 is 1 pixel into the screen-anchored frame drawn at 55,96.
		assertArrayEquals(new int[] { GREEN, RED }, new int[] { Phone.at(screen, 33, 39), Phone.at(screen, 56, 97) });
	}
}
