package com.telverel.stubs;

import com.telverel.util.AudioJni;

import java.io.RandomAccessFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native audio-capture library behind AudioJni: the sound is the raw
 * PCM (48000 Hz, 2 channels, 16 bits) in the file named by the system property audio.pcm, played
 * over and over and read at the pace it plays.
 */
@Implements(AudioJni.class)
public class ShadowAudioJni {
	private static final int BYTES_PER_SECOND = 48000 * 2 * 2;
	private static RandomAccessFile pcm;
	private static long start;
	private static long delivered;

	@Implementation
	protected static synchronized int audioOpen() {
		try {
			pcm = new RandomAccessFile(System.getProperty("audio.pcm", ""), "r");
			start = System.currentTimeMillis();
			delivered = 0;
			return pcm.length() > 0 ? 0 : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static int audioRead(byte[] audiodata) {
		long due;
		int n;
		synchronized (ShadowAudioJni.class) {
			try {
				if (pcm.getFilePointer() >= pcm.length())
					pcm.seek(0);
				n = pcm.read(audiodata);
			} catch (Exception e) {
				return -1;
			}
			delivered += n;
			due = start + delivered * 1000 / BYTES_PER_SECOND;
		}
		try {
			Thread.sleep(Math.max(0, due - System.currentTimeMillis()));
		} catch (InterruptedException e) {
			return -1;
		}
		return n;
	}

	@Implementation
	protected static synchronized int audioClose() {
		try {
			if (pcm != null)
				pcm.close();
		} catch (Exception e) {
			return -1;
		}
		pcm = null;
		return 0;
	}
}
