package com.telverel.galaxysender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyReceiver extends BroadcastReceiver {

	/**
	 * Log tag for this receiver only; the other classes use Global.szLogTag.
	 */
	public static final String tag =  "AWSENDER";
	
	@Override
	public void onReceive(Context context, Intent intent) {
        // Check action just to be on the safe side
        if (intent.getAction().equals("edm.intent.action.license.status")) {
        	String status = intent.getStringExtra("edm.intent.extra.license.status");
        	// Defaults to 1 when the broadcast carries no error code.
        	int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", 1);
        	
            
	       	String out = "Samsung ESDK License Status = " + status +  ",  Error Code= " + errorCode;
	        	  	
           	// The status is only logged; nothing else acts on it.
           	Log.d(tag,"MyReceiver::" + out);

        }
    } 

}
