package com.telverel.util;

/** Events of the DLNA renderer that DLNAJniWrapper is connected to. */
public interface OnDlnaEventListener {
	int OnGetPlayState(int changeState);
	int OnDisconnect(int reason);
	int OnStop(int reason);
	int OnFindingTheDMRByIP();
	int OnDMRAdded(String ip, String friendlyName);
}
