/*
 * Carries a numeric error code, AwRdpProvider's ERR_ values or a receiver's login answer; the
 * message shows just that code.
 */
package com.telverel.wps;

public class WPSException extends Exception {
	private final int errorCode;

	public WPSException(int errorCode, String function, String b, String detail) {
		super("WPS error " + errorCode);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
