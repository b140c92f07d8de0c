package com.telverel.util;

public class ImageUtilJni {
	public static native int mirrorYUV420(byte[] yuv, int width, int height);
	public static native int rotateYUV420(byte[] yuv, int width, int height, int degree);
}
