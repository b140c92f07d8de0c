/*
 * Holds process-wide static state shared between screens: per-screen Context references, the
 * license state, timing and queue-size constants, a database helper and handle, and a WPS client.
 * MessageBox builds an alert dialog on the given Activity's UI thread and records which button was
 * pressed in nMessageBoxRet.
 */
package com.telverel.galaxysender;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;

import com.telverel.pulldown.devicescan.DBHelper;

public class Global {

	public static final String idMirrorOpSender = "mirrorop sender";
	public static final String idGalaxySender = "sender for galaxy";
	
	/**
	 * These contexts start null. MessageBox returns at once if it is handed a null context.
	 */
	public static Context m_ScreenContext = null;
	public static Context m_LoginContext = null;
	public static Context m_DeviceScanContext = null;
	public static Context m_PullDownDeviceScanContext = null;
	public static Context m_AppContext = null;
	
	public static final String szLogTag = "AWSENDER";
	
	
	public static final String PREF_NAME = "SPhone2TV-Pref";
	
	public static int m_AboutClickCount = 0;
	
	public static WPSClientAdapter wpsClient;
	
    public final static String KEY_CLIENT_PRODUCT_TYPE = "MP";
	
	public static final int NOT_LICENSED = 5885;
	public static final int LICENSED = 8226;
	/**
	 * Starts at NOT_LICENSED until some code assigns LICENSED.
	 */
	public static int m_LicensedType = NOT_LICENSED;
	
	public static final int EXPLICIT_EXPIRED_YEAR = 0;
	public static final int EXPLICIT_EXPIRED_MONTH = 0;
	public static final int EXPLICIT_EXPIRED_DAY = 0;

	public static final int TIME_TO_REMIND_IN_MS = 60000;
	public static final int TIME_REMINDER_TICK_IN_MS = 5000;
	/**
	 * In milliseconds: remind after 60 s and tick every 5 s, which gives 60 ticks within the 300 s
	 * stop limit.
	 */
	public static final int TIME_REMINDER_STOP_IN_MS = 300000;
	
	public static final int DEF_SF_QUEUE_SIZE = 1;
	public static int nSFQueueSize = DEF_SF_QUEUE_SIZE;
	/**
	 * This is evaluated once at class load (1 + 1 = 2), so a later change to nSFQueueSize does not
	 * update it.
	 */
	public static int nIBQueueSize = DEF_SF_QUEUE_SIZE + 1;

	public static final int DEF_SF_MAX_FPS = 50;

	public static boolean ENABLE_MULTITOUCH = true;

	public static int audioSampleRate = 48000;
	
	
	
		
	public static final int FB_SERVER_FB0 = 0;
	public static final int FB_SERVER_SF = 1;
	public static final int FB_SERVER_TEGRA = 2;
	
	



	
	
	
	public final static int Orientation = 5;
	
	
	
	public static DBHelper m_DBHelper = null;
	public static SQLiteDatabase m_ReceiverDB = null;
	
	
	
	/**
	 * Set to 1 by OK and 0 by Cancel. show() does not block, so MessageBox returns before either
	 * value is written, and the old value stays until a button is pressed.
	 */
	public static int nMessageBoxRet = 0;
	
	/**
	 * The context must be an Activity, or the cast throws ClassCastException.
	 */
	public static void MessageBox(final Context context, final String szTitle, final String szMessage, final int iconId, final  boolean bOK, final boolean bCancel)
	{
		if(context==null) return;
		
		((android.app.Activity)context).runOnUiThread(new Runnable() 
    	{
    		public void run() {
    			AlertDialog.Builder alert = new AlertDialog.Builder(context);
    			alert.setTitle(szTitle);
    			alert.setMessage(szMessage);
    			// An iconId of 0 means the dialog gets no icon.
    			if(iconId!=0) alert.setIcon(iconId);
    			if(bOK)
    			{
    				alert.setPositiveButton(context.getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,
    					int whichButton) {
    						nMessageBoxRet = 1;				
    					}
    				});
    			}
    			if(bCancel)
    			{
    			 alert.setNegativeButton(context.getString(R.string.STR_IDX_CANCEL),
    					new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog,
    					int whichButton) {
    						nMessageBoxRet = 0;
    					}
    				});
    			}
    			
    			// Skipping show() on a finishing activity keeps a dialog from being attached to a
    			// window that is going away.
    			if (context != null && !((android.app.Activity)context).isFinishing()) {
    				alert.show();
    			}
    		}
    	});		
	}
}
