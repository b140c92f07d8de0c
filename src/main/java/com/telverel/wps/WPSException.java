package com.telverel.wps;

public class WPSException extends Exception {
	private final int errorCode;

	public WPSException(int errorCode, String a, String b, String c) {
		super("WPS error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
