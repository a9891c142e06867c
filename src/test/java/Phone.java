import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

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
			data[i] = (byte) values[i];
		}
		return data;
	}

	/** Little-endian, n bytes. */
	static void number(ByteArrayOutputStream out, long value, int n) {
		for (int i = 0; i < n; ++i) {
			out.write((int) (value >> 8 * i));
		}
	}

	/** /allscripts1.bin: two header bytes, a 3-byte offset a script, then length, a spare byte and code. */
	static byte[] archive(byte[]... scripts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0);
		out.write(0);
		int offset = scripts.length * 3;
		for (byte[] script : scripts) {
			number(out, offset, 3);
			offset += 5 + script.length;
		}
		for (byte[] script : scripts) {
			number(out, script.length, 4);
			out.write(0);
			out.write(script, 0, script.length);
		}
		return out.toByteArray();
	}

	/** Starts the MIDlet on these scripts, or on the shipped ones without any, and waits for its first frame. */
	static void start(byte[]... scripts) throws Exception {
		if (scripts.length == 0) {
			new File("target/test-classes/allscripts1.bin").delete();
		} else {
			write("allscripts1.bin", archive(scripts));
		}
		Headless.main(new String[] { "--usesystemclassloader", "CGame" });
		waitFor(() -> GameState.frameCount > 0);
	}

	static void waitFor(BooleanSupplier condition) throws InterruptedException {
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
		waitFor(() -> GameState.frameCount >= end);
	}

	static Object get(Class<?> owner, Object of, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(of);
	}

	static int[] registers() throws Exception {
		return (int[]) get(ScriptInterpreter.class, null, "registers");
	}

	/** The canvas as a paint between two frames leaves it. */
	static int[] screen() throws Exception {
		Image image = Image.createImage(176, 220);
		int[] rgb = new int[176 * 220];
		boolean[] done = { false };
		CGame.display.callSerially(() -> {
			CGame.canvas.paint(image.getGraphics());
			image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
			done[0] = true;
		});
		waitFor(() -> done[0]);
		return rgb;
	}

	/** Interpreter rules without the frame loop: once a started game has ended, runs frames here. */
	static void run(int frames, byte[]... scripts) throws Exception {
		write("allscripts1.bin", archive(scripts));
		java.util.Arrays.fill(registers(), 0);
		CGame.running = true;
		ScriptInterpreter.init();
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
				out.write(c);
			}
			out.write(0);
			return this;
		}

		Code at(String label) {
			refs.put(out.size(), label);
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
				int target = labels.get(ref.getValue());
				code[ref.getKey()] = (byte) target;
				code[ref.getKey() + 1] = (byte) (target >> 8);
			}
			return code;
		}
	}
}
