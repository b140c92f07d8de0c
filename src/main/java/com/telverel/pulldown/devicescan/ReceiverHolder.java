package com.telverel.pulldown.devicescan;

import android.database.sqlite.SQLiteDatabase;

import com.telverel.wps.DevAnnounceType;

public class ReceiverHolder {
	private final String ip;
	private final String ssid;
	private final boolean exists;
	private final DevAnnounceType announce;

	public ReceiverHolder(String ip, String ssid, boolean exists, DevAnnounceType announce, SQLiteDatabase db) {
		this.ip = ip;
		this.ssid = ssid;
		this.exists = exists;
		this.announce = announce;
	}

	public String getIP() { return ip; }
	public String getSSID() { return ssid; }
	public DevAnnounceType getDevAnnounce() { return announce; }
	public boolean isExits() { return exists; }
	public boolean isFavorite() { return false; }
	public int getCount() { return 0; }
	public long getLastLoginTime() { return 0; }
}
