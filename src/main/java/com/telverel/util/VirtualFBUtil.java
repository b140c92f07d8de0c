package com.telverel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;

import java.util.List;

public class VirtualFBUtil {
	public static int getDisplayRotation(Activity activity) { return 0; }
	public static int getDisplayOrientation(int degrees, int cameraId) { return 0; }
	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) { }
	public static Bitmap rotateAndMirror(Bitmap b, int degrees, boolean mirror) { return b; }
	public static boolean isFocusAreaSupported(Camera.Parameters params) { return false; }
	public static boolean isSupported(String value, List<String> supported) { return false; }
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) { }
	public static int clamp(int x, int min, int max) { return x; }
	public static void rectFToRect(RectF rectF, Rect rect) { }
}
