package com.telverel.util;

import android.hardware.Camera;

public class VirtualFBCamPre {
	public void setCamera(Camera camera) { }
	public void setWidth(int width) { }
	public void setHeight(int height) { }
	public void run() { }
}
