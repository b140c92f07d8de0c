package com.telverel.util;

public class InputUtilJni {
	public static native int openMtEvent();
	public static native int cleanUp();
}
