package com.telverel.stubs;

import com.telverel.util.InputUtilJni;

import java.io.FileInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native input library behind InputUtilJni: the multi-touch event
 * device is /dev/input/event0, opened for reading.
 */
@Implements(InputUtilJni.class)
public class ShadowInputUtilJni {
	private static FileInputStream event;

	@Implementation
	protected static synchronized int openMtEvent() {
		try {
			event = new FileInputStream("/dev/input/event0");
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Implementation
	protected static synchronized int cleanUp() {
		try {
			if (event != null)
				event.close();
		} catch (Exception e) {
			return -1;
		}
		event = null;
		return 0;
	}
}
