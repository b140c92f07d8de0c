package com.telverel.stubs;

import com.telverel.util.ImageUtilJni;
import com.telverel.util.VirtualFBUtil;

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
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int moved = VirtualFBUtil.movedIndex(x, y, w, h, degree, mirror);
				for (int i = 0; i < size; i++) {
					dst[offset + moved * size + i] = src[offset + (y * w + x) * size + i];
				}
			}
		}
	}
}
