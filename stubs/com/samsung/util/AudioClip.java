/*
 * Stand-in for Samsung's device sound API (com.samsung.util.AudioClip), which no registry
 * serves: only the members MainMidlet calls, handing the work on to MMAPI
 * (javax.microedition.media), which the phone (here MicroEmulator) implements.
 */
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip {
	// the content types of MainMidlet.soundTypes: 1 MMF, 2 MP3, 3 MIDI
	static final String[] CONTENT_TYPES = { null, "application/vnd.smaf",
			"audio/mpeg", "audio/midi" };

	private final Player player;

	public AudioClip(int type, String file) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(file);
		if ((in == null) || (type < 1) || (type >= CONTENT_TYPES.length))
			throw new IOException("no sound " + file);
		try {
			player = Manager.createPlayer(in, CONTENT_TYPES[type]);
			player.realize();
		} catch (MediaException e) {
			throw new IOException(e.getMessage());
		}
	}

	/** Plays the clip loops times at a volume from 0 to 5. */
	public void play(int loops, int volume) {
		try {
			player.stop();
			player.setMediaTime(0);
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null)
				control.setLevel(volume * 20);
			player.start();
		} catch (MediaException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}

	public void stop() {
		try {
			player.stop();
		} catch (MediaException e) {
			throw new IllegalStateException(e.getMessage());
		}
	}
}
