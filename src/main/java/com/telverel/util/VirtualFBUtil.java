package com.telverel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.Surface;

import java.util.List;

/** Helpers for the camera view: orientations, bitmap rotation and focus area mapping. */
public class VirtualFBUtil {

	/** the display's rotation in degrees: 0, 90, 180 or 270 */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * the clockwise angle that turns the camera's image upright on a display rotated by degrees;
	 * a front camera's image is mirrored, so its angle counts the other way
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int result;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			result = (info.orientation + degrees) % 360;
			result = (360 - result) % 360;
		} else {
			result = (info.orientation - degrees + 360) % 360;
		}
		return result;
	}

	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		int result = getDisplayOrientation(getDisplayRotation(activity), cameraId);
		camera.setDisplayOrientation(result);
	}

	/**
	 * Mirrors the bitmap left to right (if mirror is set), then rotates it clockwise by degrees
	 * (0, 90, 180 or 270). A new bitmap replaces b, which is recycled.
	 */
	public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) {
		if ((degrees != 0 || mirror) && b != null) {
			int w = b.getWidth();
			int h = b.getHeight();
			int[] src = new int[w * h];
			int[] dst = new int[w * h];
			b.getPixels(src, 0, w, 0, 0, w, h);
			boolean swap = (degrees == 90 || degrees == 270);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					dst[movedIndex(x, y, w, h, degrees, mirror)] = src[y * w + x];
				}
			}
			Bitmap b2 = Bitmap.createBitmap(dst, swap ? h : w, swap ? w : h, b.getConfig());
			b.recycle();
			b = b2;
		}
		return b;
	}

	/**
	 * Where the pixel at (x, y) of a w x h picture lands, as an index into the picture mirrored
	 * left to right (if mirror is set) and then rotated clockwise by degrees (0, 90, 180 or 270).
	 */
	public static int movedIndex(int x, int y, int w, int h, int degrees, boolean mirror) {
		int mx = mirror ? w - 1 - x : x;
		if (degrees == 90) {
			return mx * h + h - 1 - y;
		} else if (degrees == 180) {
			return (h - 1 - y) * w + w - 1 - mx;
		} else if (degrees == 270) {
			return (w - 1 - mx) * h + y;
		}
		return y * w + mx;
	}

	/** focus areas need a camera that takes at least one and focuses automatically */
	public static boolean isFocusAreaSupported(Camera.Parameters params) {
		return params.getMaxNumFocusAreas() > 0
				&& isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
	}

	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}

	/**
	 * Builds the matrix from the camera driver's coordinates, (-1000, -1000) to (1000, 1000), to
	 * the view's, (0, 0) to (viewWidth, viewHeight), for a preview shown mirrored (if mirror is
	 * set) and rotated clockwise by displayOrientation.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
			int viewWidth, int viewHeight) {
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int clamp(int x, int min, int max) {
		if (x > max) {
			return max;
		}
		if (x < min) {
			return min;
		}
		return x;
	}

	public static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}
}
