/*
 * Expects CheckNeonJni.IsNeonSupport to return 1 when os.arch is aarch64 or arm64 and 0 on any
 * other host.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckNeonJniTest {
	@Test
	public void answersForThisMachine() {
		boolean arm64 = System.getProperty("os.arch").matches("aarch64|arm64");
		assertEquals(arm64 ? 1 : 0, CheckNeonJni.IsNeonSupport());
	}
}
