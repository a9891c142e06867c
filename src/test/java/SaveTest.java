/*
 * Saves in one MIDlet run and loads in the next through MicroEmulator's file record store, then
 * checks both the values read back and the raw layout of record 1. game() reads text.txt and then
 * saves or loads strings 0 and 1 along with the globals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

	/** Strings 0 and 1 of text.txt are saved with the game; 63/39 answers 1 when it loads. */
	static Phone.Code game() {
		// Register 0 gets 63/39's answer: 0 on the first run, which has no save, and 1 on the
		// second.
		return new Phone.Code().op(63, 124).text("text.txt").op(63, 50, 2, 2).op(63, 39).op(21, 0);
	}

	@Test
	public void valuesAndStringsSavedInOneRunLoadInTheNext() throws Exception {
		TextTest.data();
		File home = new File("target/home");
		if (home.exists()) {
			// Deleting in reverse path order removes files before the directories that hold them,
			// so each directory is empty when it is deleted.
			Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
		// The fresh target/home becomes user.home, so the first run starts with no saved game.
		System.setProperty("user.home", home.getAbsolutePath());
		String[] fileStore = { "--rms", "file" };
		Phone.start(fileStore, game().op(3, 1).word(1234).op(191, 1, 2, 1, 3) // slot 3 from global 1
				.op(63, 142, 2, 77).op(63, 13, 3, 6).op(63, 38).op(21, 2).op(63, 24).done());
		Phone.waitFor(() -> !CGame.running);
		assertArrayEquals(new int[] { 0, 1 }, new int[] { Phone.registers()[0], Phone.registers()[2] });
		Thread.sleep(500);

		// The second run loads the save; register 5 receives global 1's 1234.
		Phone.start(fileStore, game().op(63, 3, 5, 3).idle().done());
		Phone.frames(1);
		assertArrayEquals(new int[] { 1, 1234 }, new int[] { Phone.registers()[0], Phone.registers()[5] });
		assertArrayEquals(new String[] { "77", "ABX|" }, new String[] { GameEngine.getString(0), GameEngine.getString(1) });

		byte[] record = RecordStore.openRecordStore("Elocom", false).getRecord(1);
		// A 10120-byte block followed by two 14-byte string slots.
		assertEquals(10120 + 2 * 14, record.length);
		// Global 1 is stored little-endian: 1234 = 0x04D2 gives bytes 0xD2, 0x04.
		assertArrayEquals(new byte[] { (byte) 1234, 1234 >> 8 }, Arrays.copyOfRange(record, 6, 8));
		// Each slot holds 13 character bytes, zero-padded, and then a length byte: "77" has length
		// 2.
		assertArrayEquals(new byte[] { '7', '7', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 'A', 'B', 'X', '|' },
				Arrays.copyOfRange(record, 10120, 10138));
		// Slot 1's length byte, at 10120 + 14 + 13, is 4 for "ABX|".
		assertEquals(4, record[10120 + 14 + 13]);
	}
}
