package com.telverel.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Keeps the device's Wi-Fi radio on while held. Not reference counted: one release ends any
 * number of acquires, and a release while not held does nothing.
 */
public class WifiLock {
	private WifiManager.WifiLock m_Lock;

	public WifiLock(Context context, String tag) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		m_Lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, tag);
		m_Lock.setReferenceCounted(false);
	}

	public void acquire() {
		Log.v("AWSENDER", "WifiLock:: acquire");
		m_Lock.acquire();
	}

	public void release() {
		Log.v("AWSENDER", "WifiLock:: release");
		m_Lock.release();
	}
}
