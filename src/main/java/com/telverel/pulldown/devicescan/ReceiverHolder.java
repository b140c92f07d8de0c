package com.telverel.pulldown.devicescan;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telverel.wps.DevAnnounceType;

/**
 * One row of the scan list: a receiver found by this scan (exist true, with its announcement) or
 * one known only from the database. Favorite, counter and last are read from the receiver's row
 * once, when the holder is made; a receiver without a row reads as 0.
 */
public class ReceiverHolder {
	private String ip;
	private String ssid;
	private boolean exist;
	private DevAnnounceType devAnnounce;
	private boolean favorite = false;
	private int count = 0;
	private long lastLoginTime = 0;

	public ReceiverHolder(String ip, String ssid, boolean exist,
			DevAnnounceType devAnnounce, SQLiteDatabase db) {
		this.ip = ip;
		this.ssid = ssid;
		this.exist = exist;
		this.devAnnounce = devAnnounce;

		if (db == null)
			return;
		// Stored SSIDs have their quotes stripped, as DeviceListAdapter stores them.
		Cursor c = null;
		try {
			c = db.rawQuery("select " + DBHelper.FIELD_FAVORITE + ", "
					+ DBHelper.FIELD_COUNTER + ", " + DBHelper.FIELD_LAST
					+ " from " + DBHelper._TableName + " where "
					+ DBHelper.FIELD_IP + " = ? and " + DBHelper.FIELD_SSID
					+ " = ?", new String[] { ip, ssid.replace("'", "") });
			if (c.moveToFirst()) {
				favorite = c.getInt(0) != 0;
				count = c.getInt(1);
				lastLoginTime = c.getLong(2);
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "ReceiverHolder:: " + e);
		} finally {
			if (c != null)
				c.close();
		}
	}

	public String getIP() {
		return ip;
	}

	public String getSSID() {
		return ssid;
	}

	public DevAnnounceType getDevAnnounce() {
		return devAnnounce;
	}

	public boolean isExist() {
		return exist;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public int getCount() {
		return count;
	}

	public long getLastLoginTime() {
		return lastLoginTime;
	}
}
