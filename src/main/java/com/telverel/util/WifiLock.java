package com.telverel.util;

import android.content.Context;

public class WifiLock {
	public WifiLock(Context context, String tag) { }
	public void acquire() { }
	public void release() { }
}
