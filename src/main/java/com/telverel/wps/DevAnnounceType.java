package com.telverel.wps;

public class DevAnnounceType {
	public String IP = "";
	public String SSID = "";
	public byte[] Model = new byte[0];
	public int Disable_Login_Code = 0;
}
