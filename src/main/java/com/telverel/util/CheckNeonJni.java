/*
 * Loads the native "checkneon" library when the class is first used, logs a failure, and exposes
 * its single NEON support query.
 */
package com.telverel.util;

import android.util.Log;

public class CheckNeonJni {

	static {
		try {
			System.loadLibrary("checkneon");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("AWSENDER", "CheckNeonJniWrapper:: Unsatisfied Link Error: Failed to load library [checkneon]!");
		}

	}

	public static native int IsNeonSupport();
}
