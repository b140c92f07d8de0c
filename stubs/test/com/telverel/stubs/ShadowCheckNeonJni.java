package com.telverel.stubs;

import com.telverel.util.CheckNeonJni;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's native library behind CheckNeonJni: NEON is there on 64-bit ARM
 * machines (os.arch aarch64 or arm64), where every CPU has it.
 */
@Implements(CheckNeonJni.class)
public class ShadowCheckNeonJni {

	@Implementation
	protected static int IsNeonSupport() {
		String arch = System.getProperty("os.arch");
		return (arch.equals("aarch64") || arch.equals("arm64")) ? 1 : 0;
	}
}
