/*
 * Checks level-loading rules by driving the interpreter's frames directly in this JVM, after
 * startAndEnd has written a second map and a short text file and let a started game end at once.
 * Each test runs script 0, usually LevelTest.boot, with a level script through Phone.run, then
 * reads registers and GameEngine fields to check map sizes and cells, the camera's frames after a
 * jump, and when the sprite set is rebuilt.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelRulesTest {

	@BeforeClass
	public static void startAndEnd() throws Exception {
		LevelTest.data();
		ByteArrayOutputStream map = new ByteArrayOutputStream();
		// The header uses the same layout as tiles.map: tile width 8, tile height 8, then
		// little-endian width 20 and height 10, so 200 cells follow.
		map.write(new byte[] { 8, 8, 20, 0, 10, 0 });
		for (int cell = 0; cell < 200; ++cell) {
			// Cells repeat 0, 1, 2, so the last cell, 199, holds 199 % 3 = 1, which the second
			// test reads at tileData[20 * 9 + 19].
			map.write(cell % 3);
		}
		Phone.write("other.map", map.toByteArray());
		Phone.write("more.txt", "one\n".getBytes("ISO-8859-1"));
		// Phone.run needs a game that has already ended, so its frames run here without the frame
		// loop.
		Phone.ended();
	}

	@Test
	public void theMapFileGivesTileSizeCellsAndSizeAnd48NamesAnotherMap() throws Exception {
		Phone.run(2, LevelTest.boot, new Phone.Code().op(63, 87, 0, 1).idle().done());
		// The map is 30 by 30 and tiles.png is 32 pixels wide, so 32 / 16 = 2 tileset columns.
		// Cell x 16, y 15 was written as 128 and reads back as the signed byte -128.
		assertArrayEquals(new int[] { 30, 30, 16, 2, 1, 1, -128 }, new int[] { Phone.registers()[0], Phone.registers()[1],
				GameEngine.mapTileHeight, GameEngine.tilesetColumns, GameEngine.overlayColumns, GameEngine.overlayTileCount,
				GameEngine.tileData[15 * 30 + 16] });
		// The results come from other.map: 20 by 10 cells of 8 pixels, so the same 32-pixel
		// tiles.png now gives 32 / 8 = 4 columns.
		Phone.run(2, new Phone.Code().op(48).text("other").op(51).text("tiles").op(63, 11, 1).done(),
				new Phone.Code().op(63, 87, 0, 1).idle().done());
		assertArrayEquals(new int[] { 20, 10, 8, 4, 1 }, new int[] { Phone.registers()[0], Phone.registers()[1],
				GameEngine.mapTileWidth, GameEngine.tilesetColumns, GameEngine.tileData[20 * 9 + 19] });
	}

	/** Follows an object at 40, 40, then one that jumped to 400, 400; the camera's frames from there. */
	static int[] follow(int mode) throws Exception {
		// Going by LevelTest's comments, 34 takes tile words (2 * 16 + 8 = 40) and 35 takes
		// quarter pixels (1600 / 4 = 400).
		Phone.run(2, LevelTest.boot, new Phone.Code().op(63, 30, mode).op(34).word(2).word(2).op(63, 15).op(17)
				.op(35).word(1600).word(1600).label("f").op(63, 15).op(17).op(5).at("f").done());
		int[] camera = new int[6];
		// Each pass records the camera and then runs one more frame, so there are three samples:
		// the first is taken after Phone.run's two frames.
		for (int i = 0; i < 6; i += 2) {
			camera[i] = GameEngine.cameraX;
			camera[i + 1] = GameEngine.cameraY;
			ScriptInterpreter.runScripts();
		}
		return camera;
	}

	@Test
	public void theCameraScrollsHalfWayStaysInTheMapAndSnapsAfterAJumpInMode1() throws Exception {
		// At 400, 400 the centred target 312, 290 is held inside the 480-pixel map at 304, 260
		// (480 - 176, 480 - 220). Mode 0 closes half the gap each frame: 0 to 152 to 228 and 0 to
		// 130 to 195. Mode 1 is at the bound by the third sample.
		assertArrayEquals(new int[] { 0, 0, 152, 130, 228, 195 }, follow(0));
		assertArrayEquals(new int[] { 0, 0, 152, 130, 304, 260 }, follow(1));
	}

	@Test
	public void aSecondLoadReusesTheSpriteSetUnlessTheTextFileChanged() throws Exception {
		Phone.run(1, LevelTest.boot, new Phone.Code().op(63, 11, 2).done(),
				new Phone.Code().op(63, 124).text("more.txt").op(63, 11, 2).done());
		SpriteMap first = ScriptInterpreter.spriteMap;
		TextFont[] fonts = GameEngine.fonts;
		ScriptInterpreter.runScripts();
		// A second level load with no text file read in between keeps the same SpriteMap object.
		assertSame(first, ScriptInterpreter.spriteMap);
		ScriptInterpreter.runScripts();
		// Once more.txt has been read, the next load builds a new SpriteMap, but the fonts array
		// stays the same object and string 0 holds the file's first line.
		assertNotSame(first, ScriptInterpreter.spriteMap);
		assertSame(fonts, GameEngine.fonts);
		assertEquals("one", GameEngine.getString(0));
	}
}
