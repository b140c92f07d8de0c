/*
 * Runs once at process start: it stores the application context in Global and logs a banner with
 * the app title, current time and SDK level. For the two screen-capture builds it then stops any
 * running framebuffer server before installing the capture method.
 */
package com.telverel.galaxysender;

import android.app.Application;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

import com.telverel.util.Tools;

public class MainApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Global.m_AppContext = this.getApplicationContext();

		String AppTitle = getString(R.string.app_name);
		// Build.VERSION.SDK is the API level as a string, parsed here only for the log line.
		int    sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		
		Time 		tm = new Time();
		tm.setToNow();		// get the current time
		
		Log.i(Global.szLogTag,"=================================================================================");
		Log.i(Global.szLogTag,AppTitle + " " + Global.szLogTag + " Log Start at: " + tm.toString() );
		Log.i(Global.szLogTag,"SDKVersion: " + sdkVersion );
		Log.i(Global.szLogTag,"=================================================================================");

		if (AppTitle.equalsIgnoreCase(Global.idMirrorOpSender) 
			|| AppTitle.equalsIgnoreCase(Global.idGalaxySender) ) 
		{
			//stop any running FB server
			Tools.StopRunningFBServer(this);
			Tools.installCapMethodForGingerbreadAbove(this);
		}
	}
	
	@Override
	public void onLowMemory() {
		Log.w(Global.szLogTag, "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		Log.w(Global.szLogTag, "MainApplication:: onLowMemory() System is in low memory state. We may be selected to kill soon!!!!");
		Log.w(Global.szLogTag, "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");

		super.onLowMemory();
	}

}
