package com.telverel.util;

public class HBase64 {
	public static String encode(byte[] data) { return null; }
	public static byte[] decode(String s) { return null; }
}
