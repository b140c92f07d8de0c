package com.telverel.util;

import android.graphics.Bitmap;

public class TurboJpegDecodeJni {
	public enum YUVFMT { NV21 }
	public enum RGBFMT { RGB565 }
	public static int TurboJpegYUVToRGBBitmap(byte[] yuv, int width, int height, YUVFMT yuvFmt, RGBFMT rgbFmt, Bitmap bitmap) { return -1; }
}
