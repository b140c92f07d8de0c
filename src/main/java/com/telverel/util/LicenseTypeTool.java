package com.telverel.util;

import android.content.Context;

public class LicenseTypeTool {
	public static String getDeviceId(Context context) { return null; }
	public static void saveResult(Context context, String keySN, String sn, String keyLicenseType, int licensed) { }
	public static boolean verifyLicenseType(Context context, int licensed) { return false; }
	public static String getSN(Context context) { return ""; }
	public static String getSN2(Context context) { return ""; }
}
