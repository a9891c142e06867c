/*
 * Sound data comes from two files that data writes: id.ent, whose count of sounds sets
 * AudioPlayer.soundCount, and s.map, which holds one block of file names and effect slots for each
 * count. Tests check the player's effects and which block AudioPlayer's constructor takes, by
 * reading the private sounds array of stub Sound objects; those objects keep the data, loop, gain
 * and playing state they are given.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class SoundTest {

	/** /id.ent with two sounds; /s.map: one sound is /9, two are /5 and /6 for effects 0 and 1, effect 2 names slot 7. */
	@BeforeClass
	public static void data() throws Exception {
		ByteArrayOutputStream ident = new ByteArrayOutputStream();
		ident.write(1);
		// 176 and 220 match the emulator's screen, and -3, -4, -1, -2 and -5 are Phone's LEFT,
		// RIGHT, UP, DOWN and FIRE codes. Each value is written as 4 little-endian bytes.
		for (int value : new int[] { 0, 176, 220, -3, -4, -1, -2, -5, 53, 42, 35, -6, -7 }) {
			Phone.number(ident, value, 4);
		}
		// The 2 here is the two sounds, which the first test reads back as AudioPlayer.soundCount.
		ident.write(new byte[] { 0, 2, 0, 0, 0, 0, 0, 0 });
		Phone.write("id.ent", ident.toByteArray());
		byte[] map = new byte[65];
		// Bytes 0 to 63 start as -1. With one sound, the name is at 0 and the effect slot at 8.
		// With two sounds, the names are at 16 and 17 and the slots at 24 to 26.
		java.util.Arrays.fill(map, 0, 64, (byte) -1);
		map[0] = 9;
		map[8] = 0;
		System.arraycopy(new byte[] { 5, 6 }, 0, map, 16, 2);
		System.arraycopy(new byte[] { 0, 1, 7 }, 0, map, 24, 3);
		Phone.write("s.map", map);
		for (String id : new String[] { "5", "6", "9" }) {
			Phone.write(id, ("tone" + id).getBytes("ISO-8859-1"));
		}
	}

	static Sound[] sounds(AudioPlayer player) {
		return (Sound[]) Phone.get(AudioPlayer.class, player, "sounds");
	}

	@Test
	public void effectsPlayTheirSoundsOnceOrLoopedAndANegativeOneStops() throws Exception {
		Phone.start(new Phone.Code().op(63, 5, 0).op(63, 5, 2).op(17).op(63, 172, 2).op(63, 5, 1).op(17).op(63, 5, -1).idle().done());
		Phone.frames(4);
		Sound[] sounds = sounds(CGame.sound);
		assertEquals(2, AudioPlayer.soundCount);
		// The stub Sound keeps the loop count and gain of the last play, so these fields show what
		// the effects asked for.
		assertArrayEquals(new Object[] { true, 1, 255, false, 0 },
				new Object[] { sounds[0].playing, sounds[0].loop, sounds[0].gain, sounds[1].playing, sounds[1].loop });
	}

	@Test
	public void theSoundCountPicksTheBlockOfSMap() throws Exception {
		// The constructor reads the static soundCount, so setting it before each new AudioPlayer
		// picks that count's block of s.map.
		AudioPlayer.soundCount = 1;
		Sound[] one = sounds(new AudioPlayer());
		AudioPlayer.soundCount = 2;
		Sound[] two = sounds(new AudioPlayer());
		assertArrayEquals(new String[] { "tone9", "tone5", "tone6" },
				new String[] { new String(one[0].data), new String(two[0].data), new String(two[1].data) });
		assertEquals(1, one.length);
	}
}
