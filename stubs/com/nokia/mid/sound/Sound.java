/*
 * Stand-in for the phone's Nokia Sound API (com.nokia.mid.sound.Sound), which no registry serves:
 * the tone player is a device, so this keeps its data and whether it plays, and reports play and
 * stop.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;

	public byte[] data;
	public int type;
	public boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loops) {
		// Only sets a flag and logs; Nokia's Sound plays the tone.
		playing = true;
		System.err.println("sound play, loops " + loops);
	}

	public void stop() {
		playing = false;
		System.err.println("sound stop");
	}
}
