/*
 * Stand-in for Nokia's Sound (Nokia UI API, which no registry serves). It plays no audio: it
 * keeps the state the phone's sound device would have.
 */
package com.nokia.mid.sound;

public class Sound {

	public final byte[] data;
	public int gain;
	/** Loop count of the last play; 0 loops for ever. */
	public int loop;
	public boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loop) {
		this.loop = loop;
		// Playing stays true until stop, unlike Nokia's Sound.
		this.playing = true;
	}

	public void stop() {
		this.playing = false;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}
}
