/*
 * Binds the native "pws" and "dlna" libraries and exposes native calls for finding, connecting to
 * and controlling a media renderer. These cover the media source, playback, volume, mute, seek and
 * progress. Each library load is tried on its own, so a failure of one is logged and the other
 * still loads. The On* methods pass events on to one registered OnDlnaEventListener and return its
 * status, or 0 when no listener is set.
 */
package com.telverel.util;

import android.util.Log;

public class DLNAJniWrapper {
	static {
		try {
			System.loadLibrary("pws");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("PWSJniWrapper", "Unsatisfied Link Error: Failed to load library [pws]!");
		}

		try {
			System.loadLibrary("dlna");
		} catch (UnsatisfiedLinkError ule) {
			Log.e("AWSENDER", "DLNAJniWrapper:: Unsatisfied Link Error: Failed to load library [dlna]!");
		}
	}

	public native int Init();

	public native int Stop();

	public native int Release();

	public native int ConnectOpen(String dmrIP);

	public native int ConnectClose();

	public native void DMRDiscover();

	public native int MediaSourceByURI(String url, int timeout);

	public native int MediaSourceByLocalFile(String fileURI, String file_uri, int timeout,
			int timeoutLocalFile);

	public native int Play();

	public native int PauseResume();

	public native void SetRepeat(boolean bRepeat);

	public native int GetVolLevel();

	public native int SetVolLevel(int volLevel);

	public native int GetMaxVolLevel();

	public native int GetMinVolLevel();

	public native int GetMuteState();

	public native int SetMuteState();

	public native int GetMediaDuration();

	public native int GetMediaProgress();

	public native int SeekMediaFile(int time);

	public native void SetMediaInfoParas(int imgWidth, int imgHeight, int infoTitleListID);

	/**
	 * Only one listener is held: setting a new one replaces it, and setting null stops forwarding.
	 */
	public OnDlnaEventListener dlnaEventListener = null;
	public void SetDlnaEventListener(OnDlnaEventListener listener) {
		dlnaEventListener = listener;
	}
	
	public int OnGetPlayState(int ChangeState)
	{
		int currentStatus = 0;
		if(dlnaEventListener!=null)
		{
			currentStatus = dlnaEventListener.OnGetPlayState(ChangeState);
		}
		return currentStatus;
	}
	
	public int OnDisconnect(int nReason)
	{
		int currentStatus = 0;
		if(dlnaEventListener!=null)
		{
			currentStatus = dlnaEventListener.OnDisconnect(nReason);
		}
		return currentStatus;
	}
	
	public int OnStop(int nReason)
	{
		int currentStatus = 0;
		if(dlnaEventListener!=null)
		{
			currentStatus = dlnaEventListener.OnStop(nReason);
		}
		return currentStatus;
	}
	public int OnFindingTheDMRByIP()
	{
		int currentStatus = 0;
		if(dlnaEventListener!=null)
		{
			currentStatus = dlnaEventListener.OnFindingTheDMRByIP();
		}
		return currentStatus;
	}
	
	/**
	 * The listener's return value goes back to the caller unchanged.
	 */
	public int OnDMRAdded(String ip, String friendlyName)
	{
		int currentStatus = 0;
		if(dlnaEventListener!=null)
		{
			currentStatus = dlnaEventListener.OnDMRAdded(ip, friendlyName);
		}
		return currentStatus;
	}
}
