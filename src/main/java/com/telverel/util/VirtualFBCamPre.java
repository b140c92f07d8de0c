package com.telverel.util;

import android.graphics.ImageFormat;
import android.hardware.Camera;

/**
 * Asks the camera for preview frames one at a time: run() hands the camera a buffer of the
 * preview's NV21 size, which the camera fills with its next frame and passes to the preview
 * callback set with setPreviewCallbackWithBuffer.
 */
public class VirtualFBCamPre {
	private Camera mCamera;
	private int mWidth;
	private int mHeight;
	private byte[] mBuffer;

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public void run() {
		int size = mWidth * mHeight * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
		if (mBuffer == null || mBuffer.length != size) {
			mBuffer = new byte[size];
		}
		mCamera.addCallbackBuffer(mBuffer);
	}
}
