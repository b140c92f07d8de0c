package com.telverel.util;

import android.util.Log;

public class ImageUtilJni {
	private static final String tag = "AWSENDER";

	static {
		try {
			System.loadLibrary("imageutil");
			Log.i(tag, "ImageUtilJni:: load imageutil");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "ImageUtilJni:: Unsatisfied Link Error: Failed to load library [imageutil]!");
		}
	}

	/** mirrors an NV21 frame left to right, in place */
	public static native int mirrorYUV420(byte[] yuv, int width, int height);

	/** rotates an NV21 frame clockwise by 0, 90, 180 or 270 degrees, in place */
	public static native int rotateYUV420(byte[] yuv, int width, int height, int degree);
}
