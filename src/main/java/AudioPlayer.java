/*
 * Loads up to eight sound clips listed in /s.map and plays them as effects. soundCount must be set
 * before construction, because it picks which layout block is read and how many clips load.
 * playEffect maps an effect number through sfxMap to a loaded clip and records that clip, so a
 * later negative number stops it. stopAll silences all of them.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public final class AudioPlayer {

	public static int soundCount;
	public static int loopCount = 1;
	/**
	 * Resource id per clip slot. A stored byte of 255 reads back as -1, which leaves that slot
	 * without a sound.
	 */
	private byte[] soundIds;
	private byte[] playOrder;
	private byte[] sfxMap;
	private int playingIndex;
	private Sound[] sounds;
	private static int gain;

	public AudioPlayer() {
		this.soundIds = new byte[8];
		this.sfxMap = new byte[8];
		this.playingIndex = -1;
		int offset;
		int skip;
		// Each supported count owns a 16-byte block of 8 clip ids and 8 effect mappings. Offset
		// plus 16 plus skip always lands on byte 64, where the play-order list begins; for count 2
		// that is 16 + 16 + 32. Any other count returns with sounds left null.
		switch (soundCount) {
		case 1:
			offset = 0;
			skip = 48;
			break;
		case 2:
			offset = 16;
			skip = 32;
			break;
		case 3:
		case 5:
		case 6:
		case 7:
		default:
			return;
		case 4:
			offset = 32;
			skip = 16;
			break;
		case 8:
			offset = 48;
			skip = 0;
			break;
		}

		try {
			InputStream mapStream = GameEngine.openResource("/s.map");
			mapStream.skip(offset);

			int i;
			int value;
			for (i = 0; i < 8; ++i) {
				value = mapStream.read();
				this.soundIds[i] = (byte) value;
			}

			for (i = 0; i < 8; ++i) {
				value = mapStream.read();
				this.sfxMap[i] = (byte) value;
			}

			mapStream.skip(skip);
			byte count = (byte) mapStream.read();
			this.playOrder = new byte[count];

			for (i = 0; i < count; ++i) {
				int id = mapStream.read();
				this.playOrder[i] = (byte) id;
			}

			mapStream.close();
		} catch (Exception e) {
			return;
		}

		this.sounds = new Sound[soundCount];
		byte[][] soundData = new byte[soundCount][];

		for (int i = 0; i < soundCount; ++i) {
			byte id;
			// A load that fails returns at once, so the slots after it stay null and playEffect
			// ignores them.
			if ((id = this.soundIds[i]) != -1) {
				try {
					String soundPath = "/" + Integer.toString(id);
					soundData[i] = GameEngine.loadBytes(soundPath, false);
					this.sounds[i] = new Sound(soundData[i], 1);
				} catch (Exception e) {
					return;
				}
			}
		}

	}

	public final void playEffect(int sfxId) {
		if (soundCount == 0)
			return;
		if (sfxId < 0) {
			if (this.playingIndex >= 0) {
				try {
					this.sounds[this.playingIndex].stop();
					this.playingIndex = -1;
				} catch (Exception e) {
				}
			}

		} else {
			int soundId;
			if ((soundId = this.sfxMap[sfxId]) >= 0 && soundId < soundCount && this.sounds[soundId] != null) {
				try {
					this.sounds[soundId].setGain(gain);
					// Sound.play treats 0 as endless looping, so -1 and values of 255 or more
					// become 0. The change stays in the static field for later calls.
					if (loopCount == -1 || loopCount >= 255) {
						loopCount = 0;
					}

					this.sounds[soundId].play(loopCount);
					this.playingIndex = soundId;
				} catch (Exception e) {
				}

			}
		}
	}

	public final void stopAll() {
		try {
			for (int i = 0; i < this.sounds.length; ++i) {
				if (this.sounds[i] != null) {
					this.sounds[i].stop();
				}
			}
			this.playingIndex = -1;
		} catch (Exception e) {
		}

	}

	static {
		gain = 255;
	}
}
