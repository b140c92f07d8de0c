package com.telverel.util;

public interface OnDlnaEventListener {
	int OnGetPlayState(int changeState);
	int OnDisconnect(int reason);
	int OnStop(int reason);
	int OnFindingTheDMRByIP();
	int OnDMRAdded(String ip, String friendlyName);
}
