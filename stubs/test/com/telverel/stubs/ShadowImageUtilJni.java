package com.telverel.stubs;

import com.telverel.util.ImageUtilJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native library behind ImageUtilJni: mirrors (left to right) and
 * rotates (clockwise) NV21 frames in place.
 */
@Implements(ImageUtilJni.class)
public class ShadowImageUtilJni {

	@Implementation
	protected static int mirrorYUV420(byte[] yuv, int width, int height) {
		return transform(yuv, width, height, 0, true);
	}

	@Implementation
	protected static int rotateYUV420(byte[] yuv, int width, int height, int degree) {
		return transform(yuv, width, height, degree, false);
	}

	private static int transform(byte[] yuv, int width, int height, int degree, boolean mirror) {
		byte[] src = yuv.clone();
		// the Y plane moves byte by byte, the interleaved VU plane (half size) pair by pair
		move(src, yuv, 0, width, height, 1, degree, mirror);
		move(src, yuv, width * height, width / 2, height / 2, 2, degree, mirror);
		return 0;
	}

	private static void move(byte[] src, byte[] dst, int offset, int w, int h, int size,
			int degree, boolean mirror) {
		int newWidth = (degree == 90 || degree == 270) ? h : w;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int mx = mirror ? w - 1 - x : x;
				int dx = mx;
				int dy = y;
				if (degree == 90) {
					dx = h - 1 - y;
					dy = mx;
				} else if (degree == 180) {
					dx = w - 1 - mx;
					dy = h - 1 - y;
				} else if (degree == 270) {
					dx = y;
					dy = w - 1 - mx;
				}
				for (int i = 0; i < size; i++) {
					dst[offset + (dy * newWidth + dx) * size + i] = src[offset + (y * w + x) * size + i];
				}
			}
		}
	}
}
