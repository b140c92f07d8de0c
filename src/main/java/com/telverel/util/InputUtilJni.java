package com.telverel.util;

import android.util.Log;

public class InputUtilJni {
	private static final String tag = "AWSENDER";

	static {
		try {
			System.loadLibrary("inpututil");
			Log.i(tag, "InputUtilJni:: load inpututil");
		} catch (UnsatisfiedLinkError ule) {
			Log.e(tag, "InputUtilJni:: Unsatisfied Link Error: Failed to load library [inpututil]!");
		}
	}

	public static native int openMtEvent();
	public static native int cleanUp();
}
