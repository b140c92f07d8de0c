package com.telverel.util;

import android.graphics.Bitmap;
import android.util.Log;

public class TurboJpegDecodeJni {
	private static final String tag = "AWSENDER";

	public enum YUVFMT { NV21 }
	public enum RGBFMT { RGB565 }

	static {
		try {
			System.loadLibrary("turbojpeg");
			Log.i(tag, "TurboJpegDecodeJni:: load turbojpeg");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "TurboJpegDecodeJni:: Unsatisfied Link Error: Failed to load library [turbojpeg]!");
		}
	}

	/** converts a YUV frame of the given size into the pixels of bitmap, which has that size */
	public static native int TurboJpegYUVToRGBBitmap(byte[] yuv, int width, int height, YUVFMT yuvFmt,
			RGBFMT rgbFmt, Bitmap bitmap);
}
