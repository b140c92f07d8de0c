package com.telverel.wps;

/**
 * What a receiver announces when asked (see AwRdpProvider for the wire form). IP is the address
 * the answer came from.
 */
public class DevAnnounceType {
	public String IP = "";
	public String SSID = "";
	public byte[] Model = new byte[0];
	public int Disable_Login_Code = 0;
}
