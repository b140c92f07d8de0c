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
		// Set first so any later code can reach the application context through Global.
		Global.m_AppContext = this.getApplicationContext();

		String AppTitle = getString(R.string.app_name);
		int    sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		
		Time 		tm = new Time();
		tm.setToNow();		// get the current time
		
		Log.i(Global.AWINDLOGTAG,"=================================================================================");
		Log.i(Global.AWINDLOGTAG,AppTitle + " " + Global.AWINDLOGTAG + " Log Start at: " + tm.toString() );
		Log.i(Global.AWINDLOGTAG,"SDKVersion: " + sdkVersion );
		Log.i(Global.AWINDLOGTAG,"=================================================================================");

		// Only these two app titles capture the screen, so only they prepare a capture method.
		if (AppTitle.equalsIgnoreCase("mirrorop sender") 
			|| AppTitle.equalsIgnoreCase("sender for galaxy") ) 
		{
			//stop any running FB server
			Tools.StopRunningFBServer(this);
			// Runs after any old FB server has been stopped.
			Tools.installCapMethodForGingerbreadAbove(this);
		}
	}
	
	@Override
	public void onLowMemory() {
		Log.w(Global.AWINDLOGTAG, "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		Log.w(Global.AWINDLOGTAG, "MainApplication:: onLowMemory() System is in low memory state. We may be selected to kill soon!!!!");
		Log.w(Global.AWINDLOGTAG, "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");

		super.onLowMemory();
	}

}
