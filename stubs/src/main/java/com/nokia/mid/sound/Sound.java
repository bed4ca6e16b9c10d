// Plain stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
package com.nokia.mid.sound;

/**
 * Sound is a device: this keeps the data it is given, how often it was asked to play and whether
 * it was stopped since, never throws, and plays nothing.
 */
public class Sound {

	public static final int FORMAT_TONE = 1;
	public static final int FORMAT_WAV = 5;

	byte[] data;
	int type;
	int loops;
	boolean playing;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		this.data = data;
		this.type = type;
	}

	public void play(int loop) {
		loops = loop;
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
