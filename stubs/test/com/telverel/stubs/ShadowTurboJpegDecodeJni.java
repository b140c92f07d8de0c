package com.telverel.stubs;

import android.graphics.Bitmap;

import com.telverel.util.TurboJpegDecodeJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native library behind TurboJpegDecodeJni: converts an NV21 frame into
 * the pixels of an RGB565 bitmap of its size.
 */
@Implements(TurboJpegDecodeJni.class)
public class ShadowTurboJpegDecodeJni {

	@Implementation
	protected static int TurboJpegYUVToRGBBitmap(byte[] yuv, int width, int height,
			TurboJpegDecodeJni.YUVFMT yuvFmt, TurboJpegDecodeJni.RGBFMT rgbFmt, Bitmap bitmap) {
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pixels[y * width + x] = nv21ToArgb(yuv, width, height, x, y);
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		return 0;
	}

	/** the colour of pixel (x, y) of an NV21 frame, full-range BT.601 as in JPEG */
	public static int nv21ToArgb(byte[] yuv, int width, int height, int x, int y) {
		int c = width * height + (y / 2) * width + (x / 2) * 2;
		int lum = yuv[y * width + x] & 0xff;
		int v = (yuv[c] & 0xff) - 128;
		int u = (yuv[c + 1] & 0xff) - 128;
		int r = clamp(lum + (1436 * v >> 10));
		int g = clamp(lum - ((352 * u + 731 * v) >> 10));
		int b = clamp(lum + (1815 * u >> 10));
		return 0xff000000 | (r << 16) | (g << 8) | b;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 255 ? 255 : value);
	}
}
