/*
 * A scan activity whose getLocalIpAddress returns null must show the connect-to-network message,
 * and its positive button must open the Wi-Fi settings screen.
 */
package com.telverel.pulldown;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.telverel.galaxysender.R;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NoNetworkTest {
	/** A device with no address but loopback. */
	public static class NoNetwork extends PullDownDeviceScan {
		@Override
		public String getLocalIpAddress() {
			return null;
		}
	}

	@Test
	public void noNetworkOffersWifiSettings() throws Exception {
		PullDownDeviceScan a = Scan.start(NoNetwork.class);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog appears during Scan.start, so it is already the latest one.
		assertEquals(a.getString(R.string.STR_IDX_SHOULD_CONNECT_NET), shadowOf(d).getMessage());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs any work the click posted before the started Intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
	}
}
