import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;
import org.microemu.device.impl.DeviceImpl;

/**
 * Test helper: lays a game's data where the MIDlet finds it first (target/test-classes stands
 * before target/classes), starts CGame in MicroEmulator's headless runner in this JVM, and reads
 * what the game keeps private.
 */
final class Phone {

	static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5;

	static void write(String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File("target/test-classes", name))) {
			out.write(data);
		}
	}

	static byte[] bytes(int... values) {
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; ++i) {
			// Only the low 8 bits stay: 200 becomes -56.
			data[i] = (byte) values[i];
		}
		return data;
	}

	/** Little-endian, n bytes. */
	static void number(ByteArrayOutputStream out, long value, int n) {
		for (int i = 0; i < n; ++i) {
			// out.write keeps the low byte, so bits past n bytes are dropped: 30 with n = 2 gives
			// 30, 0.
			out.write((int) (value >> 8 * i));
		}
	}

	/** A PNG of 8x8 blocks in these colours, row by row. */
	static byte[] png(int width, int height, int... colors) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// One colour per 8x8 block: in a 32-wide image, pixel 20, 9 takes colours[1 * 4 +
				// 2]. colors needs a colour for every block.
				image.setRGB(x, y, colors[y / 8 * (width / 8) + x / 8]);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * A sprite set's .bin as SpriteMap reads it: frames {x, y, width, height, image}, entries
	 * {frame, x offset, y offset, mirror}, the fonts' first entries. Every image loads (id 0xFFFF).
	 */
	static byte[] spriteSet(int images, int[][] frames, int[][] entries, int... fonts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		number(out, 0, 2);
		number(out, frames.length, 2);
		number(out, entries.length, 2);
		number(out, images, 2);
		for (int i = 0; i < images; ++i) {
			number(out, 0xFFFF, 2);
		}
		out.write(fonts.length);
		for (int font : fonts) {
			number(out, font, 2);
		}
		// Frames are stored field by field: every x, then every y, and so on, one byte each.
		for (int field = 0; field < 5; ++field) {
			for (int[] frame : frames) {
				out.write(frame[field]);
			}
		}
		int[][] bytes = new int[entries.length][];
		for (int i = 0; i < entries.length; ++i) {
			int[] entry = entries[i];
			// Offsets are stored negated. Byte 3 holds bits 8 to 11 of the frame, the mirror from
			// bit 4, and flags 64 and 128 for a negative x and y.
			int x = -entry[1];
			int y = -entry[2];
			bytes[i] = new int[] { x, y, entry[0], entry[0] >> 8 & 15 | entry[3] << 4 | (x < 0 ? 64 : 0) | (y < 0 ? 128 : 0) };
		}
		for (int field = 0; field < 4; ++field) {
			for (int[] entry : bytes) {
				out.write(entry[field]);
			}
		}
		return out.toByteArray();
	}

	/** /allscripts1.bin: two header bytes, a 3-byte offset a script, then length, a spare byte and code. */
	static byte[] archive(byte[]... scripts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0);
		// Offsets count from the table after the two header bytes: with two scripts the first
		// starts at 6, the next 5 + its length later.
		int offset = scripts.length * 3;
		for (byte[] script : scripts) {
			number(out, offset, 3);
			offset += 5 + script.length;
		}
		for (byte[] script : scripts) {
			// Each script is preceded by its 4-byte length and a spare byte, the 5 added to offset
			// above.
			number(out, script.length, 4);
			out.write(0);
			out.write(script, 0, script.length);
		}
		return out.toByteArray();
	}

	/** Starts the MIDlet on these scripts, or on the shipped ones without any, and waits for its first frame. */
	static void start(byte[]... scripts) throws Exception {
		start(new String[0], scripts);
	}

	static void start(String[] options, byte[]... scripts) throws Exception {
		if (scripts.length == 0) {
			// Removes files earlier tests wrote, so the shipped ones in target/classes are found
			// instead.
			for (String shipped : new String[] { "allscripts1.bin", "id.ent", "k.map" }) {
				new File("target/test-classes", shipped).delete();
			}
		} else {
			write("allscripts1.bin", archive(scripts));
		}
		String[] arguments = Arrays.copyOf(options, options.length + 2);
		arguments[options.length] = "--usesystemclassloader";
		arguments[options.length + 1] = "CGame";
		// Read before the start, so the wait below needs a frame of this run.
		int frames = GameState.frameCount;
		CGame.running = true; // as in a new VM, when an earlier run in this one has ended
		Headless.main(arguments);
		// Keeps the latest 176x220 frame for screen().
		DeviceImpl.getEmulatorContext().getDisplayComponent().addDisplayRepaintListener(image -> {
			int[] rgb = new int[176 * 220];
			image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
			shown = rgb;
		});
		waitFor(() -> GameState.frameCount > frames);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Gives up after 10 seconds, checking every 5 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(5);
		}
	}

	static void frames(int n) throws InterruptedException {
		int end = GameState.frameCount + n;
		// Counts from the current frame; >= still ends if frames are skipped past the target.
		waitFor(() -> GameState.frameCount >= end);
	}

	static Object get(Class<?> owner, Object of, String name) {
		try {
			Field field = owner.getDeclaredField(name);
			// setAccessible reaches the game's private fields.
			field.setAccessible(true);
			return field.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int[] registers() {
		return (int[]) get(ScriptInterpreter.class, null, "registers");
	}

	private static volatile int[] shown;

	/** The screen as the game's next paint leaves it. */
	static int[] screen() throws Exception {
		// Cleared first, so only a paint after this call can fill it.
		shown = null;
		waitFor(() -> shown != null);
		return shown;
	}

	/** Starts a game that ends at once, for what runs frames here. */
	static void ended() throws Exception {
		start(new Code().op(63, 24).done());
		waitFor(() -> !CGame.running);
		Thread.sleep(500);
	}

	/** What a paint of the game shows now. */
	static int[] paint() {
		Image image = Image.createImage(176, 220);
		ScriptInterpreter.paint(image.getGraphics(), true);
		int[] rgb = new int[176 * 220];
		image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
		return rgb;
	}

	static int at(int[] screen, int x, int y) {
		// Drops the alpha byte so results compare with 0xRRGGBB constants.
		return screen[y * 176 + x] & 0xFFFFFF;
	}

	/** Interpreter rules without the frame loop: once a started game has ended, runs frames here. */
	static void run(int frames, byte[]... scripts) throws Exception {
		write("allscripts1.bin", archive(scripts));
		// registers() returns the interpreter's own array, so this clears what an earlier run
		// left.
		Arrays.fill(registers(), 0);
		CGame.running = true;
		ScriptInterpreter.init();
		// Stops early once the game ends.
		for (int i = 0; i < frames && CGame.running; ++i) {
			ScriptInterpreter.runScripts();
		}
	}

	/** Script bytes with labels: at(name) is a 16-bit address that label(name) fills in. */
	static final class Code {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final Map<String, Integer> labels = new HashMap<>();
		private final Map<Integer, String> refs = new HashMap<>();

		Code op(int... values) {
			for (int value : values) {
				out.write(value);
			}
			return this;
		}

		Code word(int value) {
			number(out, value, 2);
			return this;
		}

		Code dword(int value) {
			number(out, value, 4);
			return this;
		}

		Code text(String text) {
			for (char c : text.toCharArray()) {
				// One byte per char, so only codes up to 255 survive; a 0 ends the text.
				out.write(c);
			}
			out.write(0);
			return this;
		}

		Code at(String label) {
			refs.put(out.size(), label);
			// A placeholder word that done() overwrites with the label's address.
			return word(0);
		}

		Code label(String name) {
			labels.put(name, out.size());
			return this;
		}

		/** Yields frame after frame from here on. */
		Code idle() {
			return op(22, 17, 13);
		}

		byte[] done() {
			byte[] code = out.toByteArray();
			for (Map.Entry<Integer, String> ref : refs.entrySet()) {
				// A reference to a label never defined fails here with a NullPointerException.
				int target = labels.get(ref.getValue());
				// Little-endian; labels may be defined after their references, since all are
				// filled in only here.
				code[ref.getKey()] = (byte) target;
				code[ref.getKey() + 1] = (byte) (target >> 8);
			}
			return code;
		}
	}
}
