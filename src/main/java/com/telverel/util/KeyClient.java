package com.telverel.util;

public class KeyClient {
	public KeyClient(String sn, String os, String rc4Key, String product) { }
	public KeyClient(String serverIP, int port, String sn, String email, String deviceId, String os, String rc4Key, String product) { }
	public static String getDefaultKeyServerIP() { return null; }
	public static int getDefaultKeyServerPort() { return 0; }
	public static String getDefaultOSType() { return null; }
	public static String getDefaultRC4Key() { return null; }
	public boolean verifyKey() { return false; }
	public String getMessage() { return ""; }
	public int startConn() { return 1; }
	public int Register(boolean force) { return 1; }
	public int unRegister() { return 1; }
	public int FindMyKey() { return 1; }
	public void close() { }
}
