package com.samsung.util;
public class AudioClip {
	public AudioClip(int type, String file) {}
	public void play(int loops, int volume) {}
	public void stop() {}
}
