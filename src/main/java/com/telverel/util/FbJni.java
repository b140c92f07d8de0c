/*
 * Wraps the native "fb" library with static calls for framebuffer setup and teardown, geometry
 * queries, encoder open/read/close, and frame-rate and resolution limits. The ten one-element
 * static arrays are out-parameters that getFbInfo fills. Each getter calls getFbInfo afresh, which
 * refills all ten arrays, and returns one field. A getter returns -1 when the native status is
 * negative.
 */
package com.telverel.util;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

public class FbJni {
	private static final String tag = "AWSENDER";
	
	public static final int FMT_RGB565	= 0;
	public static final int FMT_BGR565	= 1;
	public static final int FMT_RGBA8888	= 2;
	public static final int FMT_BGRA8888	= 3;
	public static final int FMT_ARGB8888	= 4;
	public static final int FMT_ABGR8888	= 5;
	
	public static final int FB_SERVER_FB0 = 0;
	public static final int FB_SERVER_SF = 1;
	public static final int FB_SERVER_TEGRA = 2;
	public static final int FB_SERVER_VIRTUAL = 3;

	static {
		try {
			System.loadLibrary("fb");
			Log.i(tag, "FbJni:: load fb");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "FbJni:: Unsatisfied Link Error: Failed to load library [fb]!");
		}
	}

	/**
	 * One-element arrays let the native call write values back into Java. All the getters below
	 * share them, and each call overwrites every one of them.
	 */
	static long[]	smem_len = new long[1];
	static long[]	line_length = new long[1];
	static int[]	xres = new int[1];
	static int[]	yres = new int[1];
	static long[]	xoffset = new long[1];
	static long[]	yoffset = new long[1];
	static int[]	bits_per_pixel = new int[1];
	static int[]	roffset = new int[1];
	static int[]	goffset = new int[1];
	static int[]	boffset = new int[1];

	public static String FB_DEF_PATH = "/dev/graphics/fb0";

	public static native int initBuffer(ByteBuffer infoBuf);
	public static native int initFb();
	public static native int cleanUpFb();
	public static native int updateScreen();
	public static native int getFbInfo(long[] smemLen, long[] lineLength, int[] xres,
			int[] yres, long[] xoffset, long[] yoffset, int[] bitsPerPixel,
			int[] roffset, int[]  goffset, int[]  boffset);
	public static native int openX264(int width, int height);
	public static native int getScreenHeight();
	public static native int getScreenWidth();
	public static native int getX264Frame(byte[] frame, int mod, int ratio);
	public static native int closeX264();
	public static native int setFbPath(String filePath);
	public static native int setFbMaxFps(int maxFPS);
	public static native int setFbMaxResolution(int maxWidth, int maxHeight);
	public static native int setFbServerType(int serverType);
	public static native int getFbServerType();
	public static native int stopFbServer();
	public static native String getPackageName(String bussinessWrapperCmd);
	
	public static native int openKitkatCap(int posX, int posY, int width, int height);
	public static native int getKitkatH264(ByteBuffer param);
	public static native int closeKitkatCap();

	/**
	 * Tries initFb up to tryTimes times and returns the first non-negative result, or the last
	 * failure. A 100 ms pause follows every failed attempt, including the last, so three failures
	 * take about 300 ms. A tryTimes of 0 or less returns -1 without calling initFb. An interrupt
	 * during the pause is printed, and the retries carry on.
	 */
	public static int initFb(int tryTimes) {
		int ret = -1; 

		for (int i = 0; i < tryTimes; i++) {
			ret = initFb();

			if (ret >= 0)
				break;

			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	/**
	 * Opens the framebuffer just long enough to apply the limit and then cleans up. The native
	 * results are ignored, and 0 is always returned.
	 */
	public static int setFbMaxFpsProc(int maxFPS) {
		initFb();
		setFbMaxFps(maxFPS);
		cleanUpFb();
		return 0;
	}

	/**
	 * Returns smem_len, or -1 on failure; unlike the resolution getters, it logs nothing.
	 */
	public static long getFbSize() {
		long ret = -1;

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  smem_len[0];
		}
		
		return ret;
	}

	public static long getFbLineLen() {
		long ret = -1;

		int tmp =  getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  line_length[0];
		}
		
		return ret;
	}

	public static int getFbXRes() {
		int ret = -1;

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  xres[0];
		}
		else {
			// Logs the negative native status before returning -1.
			Log.e(tag, "FbJni:: " + tmp);
		}

		return ret;
	}

	public static int getFbYRes() {
		int ret = -1; 

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  yres[0];
		}
		else {
			Log.e(tag, "FbJni:: " + tmp);
		}

		return ret;
	}

	public static long getFbXOffset() {
		long ret = -1;

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  xoffset[0];
		}
		
		return ret;
	}

	public static long getFbYOffset() {
		long ret = -1;

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  yoffset[0];
		}
		
		return ret; 
	}

	public static int getFbBpp() {
		int ret = -1;

		int tmp = getFbInfo(smem_len, line_length, xres, yres, xoffset, yoffset, bits_per_pixel,
				roffset, goffset, boffset);
		if(tmp >= 0) {
			ret =  bits_per_pixel[0];
		}
		
		return ret; 
	}
}
