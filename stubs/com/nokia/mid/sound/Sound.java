/*
 * Stand-in for Nokia's UI API (com.nokia.mid.sound.Sound), which no
 * package registry serves: a tone handed on to MIDP's Manager.playTone.
 */
package com.nokia.mid.sound;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

public class Sound {
	private final int note;
	private final int duration;

	public Sound(int frequencyHz, long durationMs) {
		// MIDP note 69 is A4 (440 Hz), one note a semitone
		note = 69 + (int) Math.round(12 * Math.log(frequencyHz / 440.0) / Math.log(2));
		duration = (int) durationMs;
	}

	public void play(int loops) {
		for (int i = 0; i < loops; i++) {
			try {
				Manager.playTone(note, duration, 100);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}
}
