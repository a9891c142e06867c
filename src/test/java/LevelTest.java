/*
 * Shows a level on the started MIDlet. data writes a tileset image, an overlay image and a 30 by
 * 30 map, and LevelRulesTest and the text tests reuse data and boot. The one test takes a script
 * through five phases. Each FIRE press moves it to the next phase, which the script marks in
 * register 9. After each phase the test waits for the camera position that phase must produce, and
 * it checks screen pixels once.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {

	/**
	 * The tileset's two colours and the overlay's single colour, which the screen checks read
	 * back.
	 */
	static final int GROUND = 0x806040, GRASS = 0x206020, OVER = 0xE0E0E0;

	/** Script 0 loads level 1: sprite set "spr", tileset "tiles" with its map, overlay "over". */
	static byte[] boot = new Phone.Code().op(63, 16).text("spr").op(51).text("tiles").op(63, 0).text("over").op(63, 11, 1).done();

	/** A 30x30 map of 16-pixel tiles, ground and grass by turns, overlay tile 0 at 16, 15. */
	@BeforeClass
	public static void data() throws Exception {
		DrawTest.data();
		// With 8-pixel blocks laid out row by row, the 32 by 16 image has ground on its left
		// 16-pixel tile and grass on its right one.
		Phone.write("tiles.png", Phone.png(32, 16, GROUND, GROUND, GRASS, GRASS, GROUND, GROUND, GRASS, GRASS));
		Phone.write("over.png", Phone.png(16, 16, OVER, OVER, OVER, OVER));
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		// Tile width and height take one byte each; the map's width and height follow as 2-byte
		// little-endian numbers.
		map.write(16);
		map.write(16);
		Phone.number(map, 30, 2);
		Phone.number(map, 30, 2);
		for (int y = 0; y < 30; ++y) {
			for (int x = 0; x < 30; ++x) {
				// Cell values alternate between 1 and 2; 128 marks overlay tile 0 at 16, 15.
				map.write(x == 16 && y == 15 ? 128 : (x + y) % 2 + 1);
			}
		}
		Phone.write("tiles.map", map.toByteArray());
	}

	/**
	 * Presses FIRE, then waits up to Phone.waitFor's ten seconds until the script stores this
	 * phase in register 9.
	 */
	static void next(int phase) throws Exception {
		CGame.canvas.keyPressed(Phone.FIRE);
		Phone.waitFor(() -> Phone.registers()[9] == phase);
	}

	static void camera(int x, int y) throws Exception {
		Phone.waitFor(() -> GameEngine.cameraX == x && GameEngine.cameraY == y);
	}

	@Test
	public void aLevelShowsItsMapUnderTheObjectsAndTheCameraFollows() throws Exception {
		Phone.start(boot, new Phone.Code().op(63, 30, 1).op(34).word(15).word(15).op(0, 9, 1) // the followed object at 248, 248
				.label("a").op(63, 15).op(25, 0).op(19, 4).at("b").op(17).op(5).at("a")
				.label("b").op(0, 9, 2).op(9, 127, 0).op(9, 33, 0) // 40 pixels right
				.label("b2").op(63, 15).op(25, 0).op(19, 4).at("c").op(17).op(5).at("b2")
				.label("c").op(0, 9, 3).op(35).word(1600).word(992) // a jump to 400, 248
				.label("c2").op(63, 15).op(25, 0).op(19, 4).at("d").op(17).op(5).at("c2")
				.label("d").op(0, 9, 4).op(63, 62, 20, 20) // centred on tile 20, 20
				.label("d2").op(25, 0).op(19, 4).at("e").op(17).op(5).at("d2")
				.label("e").op(51).text("*").op(63, 225).op(63, 11, 2).done(), // with the loading bar
				new Phone.Code().op(63, 87, 0, 1).op(0, 9, 5).idle().done());
		// The object at 248, 248 centres the 176 by 220 screen at 248 - 88 = 160 and 248 - 110 =
		// 138.
		camera(160, 138);
		Phone.frames(2);
		int[] screen = Phone.screen();
		// Screen 5, 5 is world 165, 143, cell 10, 8, whose value (10 + 8) % 2 + 1 = 1 draws
		// ground. Screen 21, 5 is cell 11, 8, value 2, which draws grass. Screen 100, 104 is world
		// 260, 242, the overlay cell 16, 15. Screen 90, 112 is world 250, 250, by the object.
		assertArrayEquals(new int[] { GROUND, GRASS, OVER, DrawTest.RED }, new int[] { Phone.at(screen, 5, 5), Phone.at(screen, 21, 5),
				Phone.at(screen, 100, 104), Phone.at(screen, 90, 112) });
		SpriteMap sprites = ScriptInterpreter.spriteMap;
		Thread.sleep(250);
		next(2);
		// Moved 40 pixels right to 288: 288 - 88 = 200.
		camera(200, 138);
		next(3);
		// The jump to 400 gives 312, which is held at the map's right bound, 480 - 176 = 304.
		camera(304, 138);
		next(4);
		// Tile 20, 20 starts at 320, 320: 320 - 88 = 232 and 320 - 110 = 210.
		camera(232, 210);
		next(5);
		assertTrue(GameEngine.noTileset && GameEngine.loadProgress == 100 && !GameEngine.loading);
		assertArrayEquals(new int[] { 100, 100 }, new int[] { Phone.registers()[0], Phone.registers()[1] });
		// Loading level 2 with no text file read in between keeps the sprite set object.
		assertSame(sprites, ScriptInterpreter.spriteMap);
	}
}
