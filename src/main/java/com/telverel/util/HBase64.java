package com.telverel.util;

import android.util.Base64;

/** Base64 of the billing server's messages: one line out; line ends and other stray characters are skipped in. */
public class HBase64 {
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	public static byte[] decode(String s) {
		return Base64.decode(s, Base64.DEFAULT);
	}
}
