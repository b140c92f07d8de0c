package com.telverel.galaxysender;

import android.app.Activity;
import android.content.SharedPreferences;

import com.telverel.wps.AudioSender;

public class Screen extends Activity implements OrientationListener {
	public static boolean m_bRotating = false;
	public static boolean m_bAutoRotate = false;
	public AudioSender m_AudioSender = null;
	public SharedPreferences m_Settings = null;
	public int m_nCurrentSplitScreen = 0;

	public void DrawButton() { }
	public void setFinishActivity(boolean b) { }
	public boolean onBottomUp() { return false; }
	public boolean onRightUp() { return false; }
	public boolean onTopUp() { return false; }
	public boolean onLeftUp() { return false; }
}
