package com.telverel.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.telverel.galaxysender.Global;

/**
 * The licence record: the key and licence type that a registration accepted by the key server
 * saved ("SN"/"LicenseType" for the first product, "SN2"/"LicenseType2" for the second).
 */
public class LicenseTypeTool {
	/** The device's id, or null where the device gives none. */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static void saveResult(Context context, String keySN, String sn, String keyLicenseType, int licensed) {
		context.getSharedPreferences(Global.PREF_NAME, 0).edit()
			.putString(keySN, sn)
			.putInt(keyLicenseType, licensed)
			.commit();
	}

	/** True when either product's saved licence type is the given one. */
	public static boolean verifyLicenseType(Context context, int licensed) {
		SharedPreferences pref = context.getSharedPreferences(Global.PREF_NAME, 0);
		// the default differs from licensed, so nothing saved never matches
		return pref.getInt("LicenseType", licensed + 1) == licensed || pref.getInt("LicenseType2", licensed + 1) == licensed;
	}

	public static String getSN(Context context) {
		return context.getSharedPreferences(Global.PREF_NAME, 0).getString("SN", "");
	}

	public static String getSN2(Context context) {
		return context.getSharedPreferences(Global.PREF_NAME, 0).getString("SN2", "");
	}
}
