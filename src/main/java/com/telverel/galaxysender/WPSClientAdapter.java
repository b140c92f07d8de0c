/*
 * Adapts the AwRdpProvider projection client to this app's UI by overriding the provider's
 * callbacks for image play start and stop, connection close, send and capture errors, and
 * per-frame timing. Most of these callbacks reach the current Screen activity through
 * Global.m_ScreenContext to redraw buttons, show toasts or dialogs, and start or stop its audio
 * sender. The start and stop handlers first wait for any screen rotation to finish, then pause the
 * orientation listener around the provider call, using the static Screen.m_bRotating flag as a
 * shared guard. Per-frame send times feed a score that resumes audio after a run of fast frames
 * and stops it after repeated slow ones.
 */
package com.telverel.galaxysender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.telverel.wps.AwRdpProvider;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

import java.util.concurrent.TimeUnit;

public class WPSClientAdapter extends AwRdpProvider{

	private static final String TAG = "AWSENDER";

	/**
	 * Static, so a single instance is shared by every adapter and by any code that reads it
	 * through the class.
	 */
	public static DevAnnounceType DevAnnounce = new DevAnnounceType();

	/**
	 * Address passed to StartAudioSender in OnStartPlayImage; Logout resets it to null.
	 */
	public String deviceIP = null;

	/**
	 * Read only when SetPlayImageForAndroid runs, so a change takes effect on the next call to
	 * that method.
	 */
	public int imageCodec = IC_DEFAULT;
	
	/**
	 * Network score for audio mirroring: positive counts consecutive fast frames while audio is
	 * off, negative counts consecutive slow frames while audio is on.
	 */
	int netStScore = 0;

	public WPSClientAdapter(Context context) throws WPSException {
		super(context, 0);
	}

	/**
	 * The context must be an Activity because it is cast to one to post to the UI thread; a null
	 * context shows nothing.
	 */
	public void ShowErrorMessage(final Context context, final WPSException e) {

		if (context == null) {
			return;
		}
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				// Generic text with the numeric code appended; each case below replaces it with a
				// specific string, and any other code keeps this default.
				String szError = context.getString(R.string.STR_IDX_ERROR_OCCURRED) 
								+ "(" + e.getErrorCode() + ")";
				switch (e.getErrorCode()) {
				
				case ERR_NO_CONNECTION:
					szError = context
							.getString(R.string.STR_IDX_NO_CON_CAN_BUILT);
					break;
				case -6528006:
					szError = context
							.getString(R.string.STR_IDX_CONN_HANDSHAKE);
					break;
				case -6528002:
					szError = context
							.getString(R.string.STR_IDX_GRACE_CLOSE);
					break;
				case -6527007:
					szError = context
							.getString(R.string.STR_IDX_INVALID_RCV);
					break;
				case -6527006:
					szError = context
							.getString(R.string.STR_IDX_INVALID_LICENCE);
					break;

				case -6528301:
					szError = context
							.getString(R.string.STR_IDX_LOGIN_REJECTED);
					break;
				case -6528302:
					szError = context
							.getString(R.string.STR_IDX_DEVICE_OCCUPIED);
					break;
				
				case ERR_DISCONNECTED:
					szError = context
							.getString(R.string.STR_IDX_WPS_DISCONNECTED);
					break;
				case ERR_TIMEOUT:
					szError = context
							.getString(R.string.STR_IDX_CMD_TIMEOUT);
					break;
					
				case -6528316:
					szError = context
							.getString(R.string.STR_IDX_CONFERENCE_MODE);
					break;
				}

				AlertDialog err = new AlertDialog.Builder(context)
						.setTitle(context.getString(R.string.STR_IDX_ERROR))
						.setMessage(szError)
						.setPositiveButton(
								context.getString(R.string.STR_IDX_OK),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create();
				// TYPE_SYSTEM_ALERT lets the dialog appear outside the caller's own window, which
				// on Android requires the system alert window permission.
				err.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				err.show();

			}

		});

	}



	/**
	 * Polls Screen.m_bRotating up to 30 times at 500 ms, so it blocks for about 15 seconds at
	 * most; interrupts are ignored and the loop keeps waiting.
	 */
	public boolean waitRotateDone()
	{
		// if the rotation is in processing, wait until completion.
		if (Screen.m_bRotating)
		{
			for (int i=0 ; i < 30 ; ++i){
				if (Screen.m_bRotating){
					Log.w(TAG, "WPSClientAdapter:: rotating is processing...waiting.");
					try{
						TimeUnit.MILLISECONDS.sleep(500);
					}catch (InterruptedException e) {
					}			
				}
				else
					break;
			}
			
			// the rotation still isn't complete after waiting
			if (Screen.m_bRotating)
			{
				return false;
			}
		}
			
		return true;
	}
	
	@Override
	public void OnStartPlayImage(byte pucSplit)
	{
		Log.i(TAG, "WPSClientAdapter:: OnStartPlayImage()");
		
		// With no screen there is no rotation to wait for; otherwise, if the rotation has not
		// finished in time, the whole handler is skipped, including the provider call.
		if ((null == Global.m_ScreenContext) || waitRotateDone())
		{
			// disable the orientation sensor
			if (Screen.m_bAutoRotate && (null != Global.m_ScreenContext))
			{
				// Marks a rotation in progress so other handlers that call waitRotateDone hold off
				// until the sensor is restarted below.
				Screen.m_bRotating = true;
				
				if (OrientationManager.isListening())
					OrientationManager.stopListening();				
			}

			Log.v(TAG, "WPSClientAdapter:: super.OnStartPlayImage() start");
			super.OnStartPlayImage(pucSplit);
			Log.v(TAG, "WPSClientAdapter:: super.OnStartPlayImage() end");

			if (null != Global.m_ScreenContext) {
				try {
					// Audio starts only when pucSplit is -128 and a sender exists; a negative
					// start result drops the sender so later callbacks skip audio.
					if (null!=((Screen )Global.m_ScreenContext).m_AudioSender 
							&& pucSplit==-128) {
						if (!((Screen )Global.m_ScreenContext).m_AudioSender.IsAudioSending()) {
							if (((Screen )Global.m_ScreenContext).m_AudioSender.StartAudioSender(deviceIP, (short)1688, 48000, 2, 16,3600*3) <0 ) {
								((Screen )Global.m_ScreenContext).m_AudioSender = null;
							}
						}

					}else {

						// In every other case the image codec setting is stored as 1 and the
						// options menu is rebuilt to reflect it.
						SharedPreferences.Editor editor = ((Screen )Global.m_ScreenContext).m_Settings.edit();
						editor.putInt("imagecodec", 1);
						editor.commit();
						((Screen )Global.m_ScreenContext).invalidateOptionsMenu();

					}

					((Screen )Global.m_ScreenContext).m_nCurrentSplitScreen = pucSplit;
				} catch (WPSException e) {
					// If StartAudioSender throws, the split assignment above is skipped, so
					// m_nCurrentSplitScreen keeps its previous value.
					Log.e(TAG, "Screen:: ", e);
				}
			
				((Screen ) Global.m_ScreenContext).DrawButton();
				((Screen ) Global.m_ScreenContext).runOnUiThread(new Runnable() {
						public void run() {

							Toast.makeText(Global.m_ScreenContext, Global.m_AppContext
								.getString(R.string.STR_IDX_SCREEN_PLAY),
								Toast.LENGTH_SHORT).show();
						}
					});
			}
			
			// enable the orientation sensor after IB initialization
			if (Screen.m_bAutoRotate && (null != Global.m_ScreenContext))
			{
				if (OrientationManager.isSupported())
					OrientationManager.startListening((Screen ) Global.m_ScreenContext, (Screen ) Global.m_ScreenContext);
				
				// Cleared only after the listener is restarted, so waitRotateDone callers stay
				// blocked during the whole provider call.
				Screen.m_bRotating = false;
			}

			Log.i(TAG, "WPSClientAdapter:: OnStartPlayImage() end");
		}
	}


	@Override
	public void OnStopPlayImage(byte pucSplit)
	{
		Log.i(TAG, "WPSClientAdapter:: OnStopPlayImage()");
		
		// Same rotation guard as OnStartPlayImage: a rotation still running after the wait makes
		// this handler skip the provider call.
		if ((null == Global.m_ScreenContext) || waitRotateDone())
		{
			// disable the orientation sensor
			if (Screen.m_bAutoRotate && (null != Global.m_ScreenContext))
			{
				Screen.m_bRotating = true;
				
				if (OrientationManager.isListening())
					OrientationManager.stopListening();				
			}

			Log.v(TAG, "WPSClientAdapter:: super.OnStopPlayImage() start");
			super.OnStopPlayImage(pucSplit);
			Log.v(TAG, "WPSClientAdapter:: super.OnStopPlayImage() end");
			
			if (null != Global.m_ScreenContext) 
			{
				// Stops any running audio because image play has ended.
				if (null!= ((Screen )Global.m_ScreenContext).m_AudioSender) ((Screen )Global.m_ScreenContext).m_AudioSender.StopAudioSender();
				
				((Screen ) Global.m_ScreenContext).DrawButton();
			}
			
			// enable the orientation sensor after IB uninitialized
			if (Screen.m_bAutoRotate && (null != Global.m_ScreenContext))
			{
				if (OrientationManager.isSupported())
					OrientationManager.startListening((Screen ) Global.m_ScreenContext, (Screen ) Global.m_ScreenContext);
				
				Screen.m_bRotating = false;
			}

			Log.i(TAG, "WPSClientAdapter:: OnStopPlayImage() end");
		}
	}	

	@Override
	public void OnStopVideo(byte[] stopInfo) {
		Log.v(TAG, "WPSClientAdapter:: OnStopVideo()");
		super.OnStopVideo(stopInfo);
	}	

	public void SetPlayImageForAndroid(View capWnd, boolean bppAlpha, boolean cursorMode, int enlargeFactor, int rotateDegree, IBClient.TRI_BOOL tbMaintainAspectRatio) {
		
		Log.v(TAG, "WPSClientAdapter:: SetPlayImageForAndroid()");
		// Queue size comes from Global.nIBQueueSize and the codec from imageCodec; all other
		// arguments are fixed values.
		super.SetPlayImage(capWnd, bppAlpha, cursorMode, enlargeFactor, tbMaintainAspectRatio, Global.nIBQueueSize,
				false, false, 32, CF_16BPP_565, true, 1, 1000,
				25, 85, 0,
				imageCodec, 0, 0, (short)0, rotateDegree);
	}
	
	@Override
	public void OnConnectClose() {
		Log.v(TAG, "WPSClientAdapter:: OnConnectClose()");
		
		boolean bShowMsg = false;
		// The provider handles the close first; the app's activities are torn down afterwards.
		super.OnConnectClose();
		try {
			if (null != Global.m_ScreenContext) 
			{
				((Activity) Global.m_ScreenContext).finish();

	 	        ((Screen) Global.m_ScreenContext).setFinishActivity(true);	
	 	        // Clearing the global makes later callbacks, which all check it for null, leave
	 	        // the closed screen alone.
	 	        Global.m_ScreenContext = null;
	 	        bShowMsg = true;
			}
			
			if (null != Global.m_LoginContext) 
			{
				((Activity) Global.m_LoginContext).finish();
		        Global.m_LoginContext = null;
		        bShowMsg = true;
			}			
		}
		catch (Exception e) {
			Log.e(TAG, "WPSClientAdapter:: "+e.getMessage());	
		}
		finally {
			// Runs even after an exception, so the disconnect notice still appears if either
			// activity had been finished before the failure.
			if (bShowMsg && (null != Global.m_PullDownDeviceScanContext))
				Global.MessageBox(Global.m_PullDownDeviceScanContext, Global.m_AppContext.getString(R.string.STR_IDX_ERROR),
					Global.m_AppContext.getString(R.string.STR_IDX_DEV_DISCONNECTED),
					0, true, false);
		}
	}	
	
	@Override
	public void OnSendIBError(){
		Log.e(TAG, "WPSClientAdapter:: OnSendIBError()");
		super.OnSendIBError();
		if (null != Global.m_ScreenContext) {
			if (null!= ((Screen )Global.m_ScreenContext).m_AudioSender) ((Screen )Global.m_ScreenContext).m_AudioSender.StopAudioSender();
			
			Global.MessageBox(Global.m_ScreenContext, Global.m_AppContext.getString(R.string.STR_IDX_ERROR),
					Global.m_AppContext.getString(R.string.STR_IDX_PROJ_TIMEOUT),
					0, true, false);
			// Second null check because MessageBox runs between the first check and this call.
			if(Global.m_ScreenContext!=null){
				((Screen ) Global.m_ScreenContext).DrawButton();
			}
			
		}
		
	}
	
	@Override
	public synchronized void OnCapEngineError(int errorCode) {
		if (null != Global.m_ScreenContext) {
			
			if (null!=((Screen )Global.m_ScreenContext).m_AudioSender) ((Screen )Global.m_ScreenContext).m_AudioSender.StopAudioSender();
			String errorMessage = "";
			// ERR_CAPTURE, -6526000 and unknown codes share one message; -6527003 uses the
			// out-of-memory string. The numeric code is appended to every message.
			switch (errorCode){
		    	case ERR_CAPTURE:
		    	case -6526000:
					
					errorMessage += Global.m_AppContext.getString(R.string.STR_IDX_CAPTURE_ENGINE_ERROR);
		    		break;
		    	
		    	case -6527003:
		    		
					errorMessage += Global.m_AppContext.getString(R.string.STR_IDX_OUT_OF_MEM);
					
		    		break;
					
		    	default:
		    		
					errorMessage += Global.m_AppContext.getString(R.string.STR_IDX_CAPTURE_ENGINE_ERROR);
					
					break;
			}
			
			Global.MessageBox(Global.m_ScreenContext, Global.m_AppContext.getString(R.string.STR_IDX_ERROR),
					errorMessage + "(" + errorCode + ")", 0, true, false);
			((Screen ) Global.m_ScreenContext).DrawButton();
		}
		
		// Called even when there is no screen, and only after the dialog has been shown.
		super.OnCapEngineError(errorCode);
	}


	
	@Override
	public void OnFinishSendOneFrame(int captureTime, int sendOneFrame){
		// Acts only while audio projection is enabled, a screen and audio sender exist, and the
		// current split is -128; super is always called at the end.
		if (com.telverel.wps.Global.bAudioProjection && null != Global.m_ScreenContext && null!= ((Screen )Global.m_ScreenContext).m_AudioSender && 
				((Screen )Global.m_ScreenContext).m_nCurrentSplitScreen==-128) {

			if (!((Screen )Global.m_ScreenContext).m_AudioSender.IsAudioSending()) {
				
				// start audio sender if the network is good
				if(sendOneFrame<=500){
					if(netStScore<0){
						netStScore=0;
					} else {
						netStScore++;
					}
				}else {
					if(netStScore>=0){
						netStScore=0;
					}
				}
				if(netStScore>=20){
					try {
						if (((Screen )Global.m_ScreenContext).m_AudioSender.StartAudioSender(Global.wpsClient.deviceIP,
								(short)1688, 48000, 2, 16,3600*3) <0 ) {
							((Screen )Global.m_ScreenContext).m_AudioSender = null;
						}
						// Reset to 0 so the next phase, with audio on, counts slow frames from
						// zero.
						netStScore=0;
						
						Log.i(TAG, "Start audio mirror again.");
					} catch (WPSException e) {
						e.printStackTrace();
					}
				}
				
			} else {
				
				// temporarily stop audio sender if the network is bad
				if(sendOneFrame>500){
					if(netStScore<=0){
						netStScore--;
					}else{
						netStScore=0;
					}
				}else{
					if(netStScore<=0){
						netStScore=0;
					}
				}
				
				if(netStScore==-2){
					((Screen) Global.m_ScreenContext).runOnUiThread(new Runnable() {
						public void run() {
					
							Toast.makeText(Global.m_ScreenContext,
									Global.m_AppContext
											.getString(R.string.STR_IDX_TEMP_STOP_AUDIO),
									Toast.LENGTH_SHORT).show();
						}
					});
					
				}else if(netStScore<=-3){
					((Screen )Global.m_ScreenContext).m_AudioSender.StopAudioSender();
					// Resetting to 0 starts the count of fast frames over again before audio can
					// resume.
					netStScore=0;
					Log.w(TAG, "Stop audio due to bad network.");
				}
				
			}
		}
		super.OnFinishSendOneFrame(captureTime, sendOneFrame);
	}

	@Override
	public synchronized void Logout() throws WPSException
	{
		// Input is cleaned up and the device address cleared before the provider logs out; the
		// method is synchronized like OnCapEngineError.
		CleanUpInput();
		deviceIP = null;
		super.Logout();
	}

}
