/*
 * Loads the native "audio" library once, when the class is first used, and logs a failure instead
 * of throwing. It exposes static native calls to open, read into a caller's byte array, close and
 * stop the audio server; if the library is missing, each call throws UnsatisfiedLinkError.
 */
package com.telverel.util;

import android.util.Log;

public class AudioJni {
	private static final String tag = "AWSENDER";

	static {
		try {
			System.loadLibrary("audio");
			Log.i(tag, "AudioJniWrapper:: load audio");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "AudioJniWrapper:: Unsatisfied Link Error: Failed to load library [audio]!");
		}
	}

	public static native int audioClose();
	public static native int audioOpen();
	public static native int audioRead(byte[] audiodata);
	public static native int stopAudioServer();
}
