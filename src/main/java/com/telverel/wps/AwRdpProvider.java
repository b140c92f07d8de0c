package com.telverel.wps;

import android.content.Context;
import android.view.View;

import java.net.InetAddress;
import java.util.Vector;

public class AwRdpProvider {
	public static final int IC_DEFAULT = 0;
	public static final int CF_16BPP_565 = 2;

	public AwRdpProvider(Context context, int flags) throws WPSException { }
	public void DeviceDiscover(Vector<DevAnnounceType> out, boolean a, boolean b, short p1, short p2) throws WPSException { }
	public void GetDevAnnounceThruIP(InetAddress addr, DevAnnounceType out, int timeoutSec) throws WPSException { }
	public void Login(InetAddress addr, String name, String code, int a, int app, int b, boolean c) throws WPSException { }
	public synchronized void Logout() throws WPSException { }
	public void SetScreenWidth(int w) { }
	public void SetScreenHeight(int h) { }
	public void CleanUpInput() { }
	public void OnConnectClose() { }
	public void OnStartPlayImage(byte split) { }
	public void OnStopPlayImage(byte split) { }
	public void OnStopVideo(byte[] info) { }
	public void OnSendIBError() { }
	public synchronized void OnCapEngineError(int code) { }
	public void OnFinishSendOneFrame(int captureMs, int sendMs) { }
	public void RequestStartPlayImage(byte split) throws WPSException { }
	public void RequestStopPlayImage() throws WPSException { }
	public void PausePlayImage(boolean bPause) throws WPSException { }
	public void SetPlayImage(View capWnd, boolean bppAlpha, boolean cursorMode, int enlargeFactor, IBClient.TRI_BOOL keepAspect,
			int queueSize, boolean b1, boolean b2, int i1, int colorFormat, boolean b3, int i2, int i3,
			int i4, int i5, int i6, int imageCodec, int i7, int i8, short s1, int rotateDegree) { }
}
