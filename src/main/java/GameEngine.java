import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * What the script interpreter stands on: resources, the call stack, the three draw lists and
 * their painting, the strings and their bitmap fonts, the tile map and the camera. Numbers in the
 * data are little-endian.
 */
abstract class GameEngine {

	public static int screenWidth;
	public static int screenHeight;
	public static int viewWidth;
	public static int viewHeight;
	/** Where the view stands on the screen. */
	public static int offsetX;
	public static int offsetY;
	public static boolean loading;
	public static boolean showLoading;
	public static boolean drawPending;
	public static byte loadProgress;
	/** SpriteMap loads the images whose id bit is set here; id 0xFFFF always loads. */
	public static int loadedMask;
	public static int frameCounter;
	public static int tickCounter;
	public static int stepCounter;
	public static int eventCounter;

	/** Frames of three bytes pushed by ScriptInterpreter.pushCall and popped by opcode 15. */
	public static byte[] callStack;
	public static int stackPointer;
	/** The object that runs next in this turn, -1 when the turn ends. */
	public static int nextObject;

	/**
	 * Set by every draw, cleared at a level load and by the paint that shows the frame: paint leaves
	 * the screen as it is until a frame draws again.
	 */
	public static boolean drawnThisFrame;
	public static short colorRed;
	public static short colorGreen;
	public static short colorBlue;
	/** RGB filling the view under the map. */
	public static int clearColor;
	public static short clipX;
	public static short clipY;
	public static short clipWidth;
	public static short clipHeight;
	public static boolean clipEnabled;
	/** The clip changed since the draw list last recorded it. */
	public static boolean clipDirty;
	/** The map as last drawn for the view. */
	public static Image backBuffer;
	/** Records of RECORD ints: type, screen flag, x, y and four more by type; see drawScene. */
	private static int[][] drawLists;
	private static int[] drawCounts;
	private static int drawList;
	private static int showList;
	private static final int RECORD = 9;
	private static final int FRAME = 0;
	private static final int CLIP = 1;

	/** Slot i of the strings runs from stringOffsets[i] to stringOffsets[i + 1]; 0 ends a shorter one. */
	public static byte[] stringData;
	public static short[] stringOffsets;
	/** Measured widths, -1 to measure again. */
	public static int[] stringCache;
	/** The fonts of the sprite set. */
	public static TextFont[] fonts;
	public static byte bias;
	public static byte charSpacing;
	/** The font that text is drawn and measured in. */
	public static byte textStyle;
	/** Nonzero gives every character the width of '0'. */
	public static byte textMode;
	/** Each line of the text file gets a slot of at least this many bytes, its terminator included. */
	private static final int STRING_SIZE = 32;

	/** One byte a cell: 0 is empty, 1 to 127 tile 1 less of the tileset, 128 and up overlay tile 128 less. */
	public static byte[] tileData;
	/** Camera x, camera y and clear colour that backBuffer was drawn for; null draws it again. */
	public static int[] mapCache;
	public static Image mainImage;
	public static Image overlayImage;
	public static int overlayColumns;
	public static int overlayTileCount;
	public static int tilesetColumns;
	public static int mapTileWidth;
	public static int mapTileHeight;
	/** The part of the map that its file fills, in tiles. */
	public static int areaWidth;
	public static int areaHeight;
	public static int mapWidth;
	public static int mapHeight;
	public static boolean noTileset;
	public static int cameraX;
	public static int cameraY;
	public static int cameraMode;
	public static boolean cameraReady;
	/** The point that the camera follows and where it stands in the view, in 1/128 pixels. */
	public static int followX;
	public static int followY;
	public static int followOffsetX;
	public static int followOffsetY;
	public static int lastFollowX;
	public static int lastFollowY;
	/** A move of the followed point past these, in pixels, is a jump. */
	public static int jumpThresholdX;
	public static int jumpThresholdY;
	public static int scrollSpeedX;
	public static int scrollSpeedY;
	/** The next camera update snaps to its target instead of scrolling. */
	public static boolean needsRedraw;

	public static InputStream openResource(String name) {
		return GameEngine.class.getResourceAsStream(name);
	}

	/**
	 * The whole resource. The flag is false at every caller and changes nothing.
	 */
	public static byte[] loadBytes(String name, boolean flag) throws IOException {
		InputStream in = openResource(name);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		// Stops at a read of 0 as well as at the end of the stream.
		while ((read = in.read(buffer)) > 0) {
			data.write(buffer, 0, read);
		}
		in.close();
		return data.toByteArray();
	}

	/**
	 * An image resource; where it is missing or unreadable, altName serves. Null when neither can be read.
	 */
	public static Image loadImage(String name, String altName) {
		try {
			return Image.createImage(openResource(name));
		} catch (Exception e) {
			// altName gets one try with no further fallback, so the recursion stops there.
			return altName == null ? null : loadImage(altName, null);
		}
	}

	public static int readInt(InputStream in) throws IOException {
		// Low half first. Bit 15 of the high half lands in the sign bit, so the full 32 bits come
		// back.
		return readShort(in) | readShort(in) << 16;
	}

	/** Unsigned. */
	public static int readShort(InputStream in) throws IOException {
		// Low byte first: 0x34 then 0x12 read as 0x1234.
		int low = in.read();
		int high = in.read();
		// At the end of the stream both reads give -1, so checking high alone also covers a
		// missing low byte.
		if (high < 0) {
			throw new IOException("end of data");
		}
		return low | high << 8;
	}

	public static void readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {
		// read may return fewer bytes than asked, so it is called until length bytes have arrived.
		while (length > 0) {
			int read = in.read(buffer, offset, length);
			if (read < 0) {
				throw new IOException("end of data");
			}
			offset += read;
			length -= read;
		}
	}

	/**
	 * A line without its end, one byte a character; null at the end of the stream.
	 */
	public static String readLine(InputStream in) {
		StringBuffer line = new StringBuffer();
		int c;
		try {
			// '\r' is dropped so CRLF and LF line ends read alike.
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') {
					line.append((char) c);
				}
			}
		} catch (IOException e) {
			// A read error ends the line just as the end of the stream would.
			c = -1;
		}
		// A blank line gives an empty string. Null comes only when the stream ends before any
		// character.
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	/**
	 * Before the first level: an empty map of 100 by 100 16-pixel tiles, the buffers, and the first
	 * frame drawing into the list that the first paint shows.
	 */
	public static void initEngine() {
		mapTileWidth = 16;
		mapTileHeight = 16;
		mapWidth = areaWidth = 100;
		mapHeight = areaHeight = 100;
		setupMap();
		// Half the view on each axis.
		jumpThresholdX = viewWidth >> 1;
		jumpThresholdY = viewHeight >> 1;
		createBuffers();
		setDrawBuffer(1);
	}

	public static void createBuffers() {
		backBuffer = Image.createImage(viewWidth, viewHeight);
		// Three lists, each with room for 16 records before it grows.
		drawLists = new int[3][RECORD * 16];
		drawCounts = new int[3];
	}

	public static void resetBuffers() {
		for (int i = 0; i < 3; ++i) {
			drawCounts[i] = 0;
		}
	}

	/**
	 * Later draws go to list index, emptied; it starts with the clip when one is set.
	 */
	public static void setDrawBuffer(int index) {
		drawList = index;
		drawCounts[index] = 0;
		// The fresh list has lost the earlier clip record, so an active clip is written again
		// ahead of its first draw.
		clipDirty = clipEnabled;
	}

	public static void setShowBuffer(int index) {
		showList = index;
	}

	private static void record(int type, boolean screen, int x, int y, int a, int b, int c, int d, int e) {
		// A changed clip goes in ahead of the record that follows. The inner call finds clipDirty
		// already false, so it does not recurse again.
		if (clipDirty) {
			clipDirty = false;
			record(CLIP, false, clipX, clipY, clipX + clipWidth, clipY + clipHeight, 0, 0, 0);
		}
		int[] list = drawLists[drawList];
		int n = drawCounts[drawList];
		// The list doubles when the next record would not fit: 16 records, then 32, and so on.
		if (n + RECORD > list.length) {
			list = new int[list.length * 2];
			System.arraycopy(drawLists[drawList], 0, list, 0, n);
			drawLists[drawList] = list;
		}
		list[n] = type;
		list[n + 1] = screen ? 1 : 0;
		list[n + 2] = x;
		list[n + 3] = y;
		list[n + 4] = a;
		list[n + 5] = b;
		list[n + 6] = c;
		list[n + 7] = d;
		list[n + 8] = e;
		drawCounts[drawList] = n + RECORD;
	}

	/**
	 * Sprite frame at view (or, with screen, screen) coordinates.
	 */
	public static void drawFrame(boolean screen, int frame, int x, int y) {
		record(FRAME, screen, x, y, frame, 0, 0, 0, 0);
	}

	/**
	 * A box in the script colour: type 6 filled, every other type an outline.
	 */
	public static void drawRect(boolean screen, int type, int x, int y, int width, int height) {
		// Each channel is taken as 0 to 255. A larger one spills into the next channel's bits.
		record(type, screen, x, y, width, height, colorRed << 16 | colorGreen << 8 | colorBlue, 0, 0);
	}

	/**
	 * String textIndex in the current font, type 4 followed by value unless it is -32768; alignX and
	 * alignY 0, 1 and 2 put x and y at the left or top, the centre, the right or bottom.
	 */
	public static void drawString(boolean screen, int type, int x, int y, int alignX, int alignY, int textIndex, int value) {
		// Style goes in the low byte and mode above it; drawScene splits them again.
		record(type, screen, x, y, alignX, alignY, textIndex, value, textStyle | textMode << 8);
	}

	/**
	 * Paints the shown list over the map, clipped to the view, or to the screen for screen-anchored
	 * records, and to the clip of 63/158 once a record sets it.
	 */
	public static void drawScene(Graphics g, SpriteMap sprites) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
		// The clip is off at the start of every paint. A CLIP record whose right or bottom is 0
		// turns it off again.
		ScriptInterpreter.clipLeft = ScriptInterpreter.clipTop = 0;
		ScriptInterpreter.clipRight = ScriptInterpreter.clipBottom = 0;
		int[] list = drawLists[showList];
		for (int n = 0; n < drawCounts[showList]; n += RECORD) {
			int type = list[n];
			boolean screen = list[n + 1] != 0;
			int x = list[n + 2];
			int y = list[n + 3];
			SpriteMap.altViewport = screen;
			if (type == FRAME) {
				sprites.draw(g, list[n + 4], x, y, false);
			} else if (type == CLIP) {
				ScriptInterpreter.clipLeft = x;
				ScriptInterpreter.clipTop = y;
				ScriptInterpreter.clipRight = list[n + 4];
				ScriptInterpreter.clipBottom = list[n + 5];
			} else if (type == 3 || type == 4) {
				int style = list[n + 8] & 255;
				int mode = list[n + 8] >> 8;
				// The value follows the string directly and is left out when it is -32768.
				String text = getString(list[n + 6]) + (list[n + 7] != -32768 ? Integer.toString(list[n + 7]) : "");
				// One byte per character, matching how the strings are stored.
				byte[] bytes = new byte[text.length()];
				for (int k = 0; k < bytes.length; ++k) {
					bytes[k] = (byte) text.charAt(k);
				}
				// Alignment 0, 1 or 2 moves the text back by none, half or all of its width. A
				// 40-pixel string at x 100 with alignX 1 starts at 80, and with 2 at 60.
				x -= list[n + 4] * textWidth(text, style, mode) >> 1;
				y -= list[n + 5] * fonts[style].getLineHeight() >> 1;
				if (bytes.length > 0) {
					fonts[style].drawString(g, bytes, 0, bytes.length, x, y, mode != 0);
				}
			} else {
				if (!screen) {
					x += offsetX;
					y += offsetY;
					g.setClip(offsetX, offsetY, viewWidth, viewHeight);
				} else {
					g.setClip(0, 0, screenWidth, screenHeight);
				}
				// Only boxes are cut to the recorded clip here. Its edges are used as screen
				// coordinates without offsetX and offsetY, and right and bottom are stored as
				// ends, hence the subtractions.
				if (ScriptInterpreter.clipRight != 0 && ScriptInterpreter.clipBottom != 0) {
					g.clipRect(ScriptInterpreter.clipLeft, ScriptInterpreter.clipTop, ScriptInterpreter.clipRight
							- ScriptInterpreter.clipLeft, ScriptInterpreter.clipBottom - ScriptInterpreter.clipTop);
				}
				g.setColor(list[n + 6]);
				if (type == 6) {
					g.fillRect(x, y, list[n + 4], list[n + 5]);
				} else {
					// Graphics.drawRect covers width + 1 pixels, so one less keeps the outline the
					// same size as the filled box.
					g.drawRect(x, y, list[n + 4] - 1, list[n + 5] - 1);
				}
			}
		}
		// Reset so drawing after this list does not keep the last record's screen flag.
		SpriteMap.altViewport = false;
		drawnThisFrame = false;
	}

	/**
	 * Draws the map's tile rows first to last of the view into backBuffer, over clearColor, unless
	 * it holds them for this camera and colour already.
	 */
	public static void updateRange(int first, int last) {
		// The cache does not hold first and last. With the same camera and colour, a call for
		// other rows returns at once.
		if (mapCache != null && mapCache[0] == cameraX && mapCache[1] == cameraY && mapCache[2] == clearColor) {
			return;
		}
		Graphics g = backBuffer.getGraphics();
		// Example: cameraY 40 with 16-pixel tiles gives top 2. Row top + first then starts at 32 -
		// 40 = -8, partly above the view.
		int top = cameraY / mapTileHeight;
		g.setColor(clearColor);
		g.fillRect(0, (top + first) * mapTileHeight - cameraY, viewWidth, (last - first + 1) * mapTileHeight);
		// With noTileset the rows only get the clear colour.
		for (int row = top + first; !noTileset && row <= top + last && row < mapHeight; ++row) {
			for (int column = cameraX / mapTileWidth; column * mapTileWidth < cameraX + viewWidth && column < mapWidth; ++column) {
				int cell = tileData[row * mapWidth + column] & 255;
				int x = column * mapTileWidth - cameraX;
				int y = row * mapTileHeight - cameraY;
				// Overlay cells past overlayTileCount, and tileset cells while mainImage is null,
				// keep the clear colour.
				if (cell >= 128 && cell - 128 < overlayTileCount) {
					drawTile(g, overlayImage, overlayColumns, cell - 128, x, y);
				} else if (cell > 0 && cell < 128 && mainImage != null) {
					drawTile(g, mainImage, tilesetColumns, cell - 1, x, y);
				}
			}
		}
		mapCache = new int[] { cameraX, cameraY, clearColor };
	}

	private static void drawTile(Graphics g, Image image, int columns, int tile, int x, int y) {
		// Tiles run left to right, then down. Tile 5 of a 4-column set of 16-pixel tiles is cut
		// from 16, 16.
		g.drawRegion(image, tile % columns * mapTileWidth, tile / columns * mapTileHeight, mapTileWidth, mapTileHeight, 0, x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The map is drawn again at the frame's end.
	 */
	public static void refreshMap() {
		mapCache = null;
	}

	/**
	 * Reads "/name.map": tile width and height (a byte each), then the width and height in tiles
	 * (two bytes each), then a byte a cell, row by row. Its top-left cell lands at column, row.
	 */
	public static boolean loadMap(String name, int column, int row) {
		try {
			InputStream in = openResource("/" + name + ".map");
			mapTileWidth = in.read();
			mapTileHeight = in.read();
			areaWidth = readShort(in);
			areaHeight = readShort(in);
			// The map grows by column and row so the file's area sits at that offset. Cells left
			// of and above it stay 0, empty.
			mapWidth = column + areaWidth;
			mapHeight = row + areaHeight;
			tileData = new byte[mapWidth * mapHeight];
			for (int y = 0; y < areaHeight; ++y) {
				readFully(in, tileData, (row + y) * mapWidth + column, areaWidth);
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * An empty map where none was read for this size.
	 */
	public static void setupMap() {
		// Kept when its size already fits, so a map read for these sizes is not cleared.
		if (tileData == null || tileData.length != mapWidth * mapHeight) {
			tileData = new byte[mapWidth * mapHeight];
		}
	}

	/**
	 * Puts the followed point in the middle of the view, or nearer its edge where the camera would
	 * leave the map, then moves the camera half the way there, or all of it after a jump.
	 */
	public static void updateCamera() {
		followOffsetX = followOffset(followX, viewWidth, mapWidth * mapTileWidth);
		followOffsetY = followOffset(followY, viewHeight, mapHeight * mapTileHeight);
		// followX and the offset are in 1/128 pixels; >> 7 turns their difference into a camera
		// position in pixels.
		scrollSpeedX = (followX - followOffsetX >> 7) - cameraX;
		scrollSpeedY = (followY - followOffsetY >> 7) - cameraY;
		if (!needsRedraw) {
			// Halves the step, rounding away from zero, so the camera still reaches its target: 5
			// gives 3, -5 gives -3, 1 gives 1.
			scrollSpeedX = scrollSpeedX / 2 + scrollSpeedX % 2;
			scrollSpeedY = scrollSpeedY / 2 + scrollSpeedY % 2;
		}
		needsRedraw = false;
		cameraX += scrollSpeedX;
		cameraY += scrollSpeedY;
	}

	private static int followOffset(int follow, int view, int map) {
		// view << 6 is half the view in 1/128 pixels: a 176-pixel view gives 11264, which is 88
		// pixels.
		int offset = view << 6;
		// The camera would pass the map's right or bottom edge, so it is held at map - view.
		if (follow - offset > map - view << 7) {
			offset = follow - (map - view << 7);
		}
		// Checked last, so a map smaller than the view keeps the camera at 0 rather than negative.
		if (follow - offset < 0) {
			offset = follow;
		}
		return offset;
	}

	/**
	 * One string a line, each in a slot of its length and terminator, or STRING_SIZE bytes if that
	 * is more. A missing file keeps the strings there are.
	 */
	public static void loadText(String name) {
		InputStream in = openResource(name);
		if (in == null) {
			return;
		}
		Vector lines = new Vector();
		String line;
		while ((line = readLine(in)) != null) {
			lines.addElement(line);
		}
		stringOffsets = new short[lines.size() + 1];
		for (int i = 0; i < lines.size(); ++i) {
			// A 5-character line takes 32 bytes and a 40-character one 41. The offsets are shorts,
			// so a total past 32767 wraps.
			stringOffsets[i + 1] = (short) (stringOffsets[i] + Math.max(((String) lines.elementAt(i)).length() + 1, STRING_SIZE));
		}
		// stringOffsets[0] stays 0 from the new array.
		stringData = new byte[stringOffsets[lines.size()]];
		stringCache = new int[lines.size()];
		for (int i = 0; i < lines.size(); ++i) {
			setString(i, (String) lines.elementAt(i));
		}
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	public static String getString(int index) {
		StringBuffer text = new StringBuffer();
		for (int pos = stringOffsets[index]; pos < stringOffsets[index + 1] && stringData[pos] != 0; ++pos) {
			// & 255 reads stored bytes 128 and up as characters 128 to 255, undoing the (byte)
			// cast of setString.
			text.append((char) (stringData[pos] & 255));
		}
		return text.toString();
	}

	/**
	 * Cut to the slot; the terminator follows where there is room.
	 */
	public static void setString(int index, String text) {
		int pos = stringOffsets[index];
		for (int k = 0; k < text.length() && pos < stringOffsets[index + 1]; ++k) {
			stringData[pos++] = (byte) text.charAt(k);
		}
		// A text as long as its slot gets no terminator; getString then stops at the slot's end.
		if (pos < stringOffsets[index + 1]) {
			stringData[pos] = 0;
		}
		// The width is measured again at the next stringWidth.
		stringCache[index] = -1;
	}

	/**
	 * A position outside the slot changes nothing.
	 */
	public static void setChar(int index, int position, char c) {
		if (position >= 0 && stringOffsets[index] + position < stringOffsets[index + 1]) {
			stringData[stringOffsets[index] + position] = (byte) c;
		}
		// Reset even when the position fell outside the slot.
		stringCache[index] = -1;
	}

	public static int stringLength(int index) {
		return getString(index).length();
	}

	public static int stringWidth(int index) {
		if (stringCache[index] == -1) {
			// Measured in the current font and mode. Changing them does not remeasure until the
			// slot is written or clearFonts runs.
			stringCache[index] = textWidth(getString(index), textStyle, textMode);
		}
		return stringCache[index];
	}

	public static int stringHeight(int index) {
		return fonts[textStyle].getLineHeight();
	}

	private static int textWidth(String text, int style, int mode) {
		int width = 0;
		for (int k = 0; k < text.length(); ++k) {
			width += fonts[style].charWidth(mode != 0 ? '0' : text.charAt(k));
		}
		return width;
	}

	/**
	 * Copies into string target the most of string source, from position start, that is no wider
	 * than width pixels, and returns the position after it.
	 */
	public static int fitString(int start, int target, int source, int width) {
		String text = getString(source);
		int end = start;
		int used = 0;
		// used sums widths from start on, and the loop stops before the first character that would
		// pass width. With 6-pixel characters and width 20 it takes 3, since a fourth makes 24. A
		// first character wider than width returns start and leaves the target empty.
		while (end < text.length() && (used += textWidth(text.substring(end, end + 1), textStyle, textMode)) <= width) {
			++end;
		}
		setString(target, text.substring(start, end));
		return end;
	}

	/**
	 * Widths were measured in the fonts that go.
	 */
	public static void clearFonts() {
		// stringCache is null until loadText has read a file.
		for (int i = 0; stringCache != null && i < stringCache.length; ++i) {
			stringCache[i] = -1;
		}
	}
}
