/*
 * Polls the default display's rotation every 50 ms on a background thread and tells a listener
 * which screen edge is up. Each reading goes in a Bundle to the static handler, which maps it to a
 * Side and fires the matching callback once that side has scored past the threshold. The running
 * flag, listener, currentSide and oldSide are static and shared by the thread, the handler and
 * getCurrentDegree.
 */
package com.telverel.galaxysender;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.concurrent.TimeUnit;

public class OrientationManager {

	enum Side {
		TOP, BOTTOM, LEFT, RIGHT
	};

	private static boolean running = false;
	private static boolean supported;
	private static OrientationListener listener;
	private static Thread mMonitorThread;
	/**
	 * currentSide is the latest mapped reading; oldSide is the last side a callback accepted by
	 * returning true.
	 */
	private static Side currentSide = null;
	private static Side oldSide = null;

	public static Handler handler = new Handler() {
		short topScore = 0;
		short bottomScore = 0;
		short leftScore = 0;
		short rightScore = 0;
		// The score check uses >, so a threshold of 2 fires a callback on the third counted
		// reading.
		short threshold = 2;

		@Override
		public void handleMessage(Message msg) {
			Bundle bundle = (Bundle) msg.obj;
			int rotation = bundle.getInt("rotation");
			switch (rotation) {
			case Surface.ROTATION_0:
				currentSide = Side.TOP;
				break;
			case Surface.ROTATION_90:
				currentSide = Side.RIGHT;
				break;
			case Surface.ROTATION_180:
				currentSide = Side.BOTTOM;
				break;
			case Surface.ROTATION_270:
				currentSide = Side.LEFT;
				break;
			}

			// A new side must be seen more than threshold times in a row
			// before the listener is told about it.
			if (currentSide != null && !currentSide.equals(oldSide)) {
				switch (currentSide) {

				case TOP:
					topScore++;
					// Starting from oldSide TOP, three RIGHT readings move rightScore through 1,
					// 2, 3, and the third calls onRightUp. If a callback returns false, nothing
					// resets, so it fires again on each later reading, about every 50 ms.
					if (topScore > threshold) {
						if (listener.onTopUp()) {
							oldSide = currentSide;
							resetScore();
						}
					}
					break;

				case BOTTOM:
					bottomScore++;
					if (bottomScore > threshold) {
						if (listener.onBottomUp()) {
							oldSide = currentSide;
							resetScore();
						}
					}
					break;

				case LEFT:
					leftScore++;
					if (leftScore > threshold) {
						if (listener.onLeftUp()) {
							oldSide = currentSide;
							resetScore();
						}
					}
					break;

				case RIGHT:
					rightScore++;
					if (rightScore > threshold) {
						if (listener.onRightUp()) {
							oldSide = currentSide;
							resetScore();
						}
					}
					break;
				}
			} else if (currentSide != null && currentSide.equals(oldSide)) {
				resetScore();
			}
		}

		private void resetScore() {
			topScore = 0;
			bottomScore = 0;
			leftScore = 0;
			rightScore = 0;
		}
	};

	/**
	 * Returns 0 until the handler has mapped a reading.
	 */
	public static int getCurrentDegree() {
		int degree = 0;
		if (currentSide != null) {
			switch (currentSide) {
			case TOP:
				degree = 0;
				break;

			case BOTTOM:
				degree = 180;
				break;

			case LEFT:
				degree = 90;
				break;

			case RIGHT:
				degree = 270;
				break;
			}
		}
		
		return degree;
	}
	
	public static boolean isListening() {

		return running;
	}

	public static void stopListening() {

		running = false;
		try {
			// The loop checks running between 50 ms sleeps, so it normally ends well within the 5
			// s wait.
			if (mMonitorThread != null)
				mMonitorThread.join(5000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	public static boolean isSupported() {
		supported = true;
		return supported;
	}

	public static void startListening(OrientationListener orientationListener,
			final Context context) {
		listener = orientationListener;

		// The previous thread is stopped before running is set true again, because the old loop
		// would otherwise keep reading the same flag.
		stopListening();
		running = true;

		mMonitorThread = new Thread() {
			@Override
			public void run() {
				WindowManager mWindowManager = (WindowManager) context
						.getSystemService(Context.WINDOW_SERVICE);

				Display mDisplay = mWindowManager.getDefaultDisplay();

				while (running) {

					int rotation = mDisplay.getRotation();

					Message myMessage = new Message();
					Bundle resBundle = new Bundle();

					resBundle.putInt("rotation", rotation);
					myMessage.obj = resBundle;
					handler.sendMessage(myMessage);

					try {
						TimeUnit.MILLISECONDS.sleep(50);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

			}

		};
		mMonitorThread.start();

	}
}
