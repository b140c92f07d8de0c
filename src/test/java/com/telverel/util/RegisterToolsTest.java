/*
 * Checks that verifyLicenseType accepts only the value last passed to saveResult, and that HBase64
 * decodes its own output even with a trailing newline.
 */
package com.telverel.util;

import static org.junit.Assert.*;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterToolsTest {
	@Test
	public void onlyTheSavedLicenceTypeCounts() {
		Context c = RuntimeEnvironment.getApplication();
		// Nothing is saved yet, so even type 0 fails.
		assertFalse(LicenseTypeTool.verifyLicenseType(c, 0));
		LicenseTypeTool.saveResult(c, "SN2", "K2", "LicenseType2", 2222);
		assertTrue(LicenseTypeTool.verifyLicenseType(c, 2222));
		assertEquals("K2", LicenseTypeTool.getSN2(c));
		assertEquals("", LicenseTypeTool.getSN(c));
		LicenseTypeTool.saveResult(c, "SN2", "K2", "LicenseType2", 2222 + 5885);	// deregistered
		// Saving a different value replaces the first, so 2222 no longer verifies.
		assertFalse(LicenseTypeTool.verifyLicenseType(c, 2222));
	}

	@Test
	public void base64ReadsTheServersLineEnd() {
		byte[] b = {0, -1, 'k', 'e', 'y'};
		assertArrayEquals(b, HBase64.decode(HBase64.encode(b) + "\n"));
	}
}
