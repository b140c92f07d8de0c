package com.telverel.pulldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.telverel.galaxysender.Global;
import com.telverel.galaxysender.Login;
import com.telverel.galaxysender.R;
import com.telverel.galaxysender.RegisterActivity;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.stubs.ReceiverStandIn;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private PullDownDeviceScan a;

	/**
	 * Starts a new scan activity on each call and keeps it in a; only top-level items are matched.
	 */
	private void click(int title) throws Exception {
		a = Scan.start(PullDownDeviceScan.class);
		a.findViewById(R.id.ButtonMenu).performClick();
		android.view.Menu menu = shadowOf(a).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(a.getString(title)))
				a.onOptionsItemSelected(menu.getItem(i));
	}

	@Test
	public void registerOpensForTheProduct() throws Exception {
		click(R.string.STR_IDX_REGISTER);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), i.getComponent().getClassName());
		// The extras carry the product type, licence value and app name to RegisterActivity.
		assertEquals(Global.KEY_CLIENT_PRODUCT_TYPE, i.getStringExtra("producttype1"));
		assertEquals(Global.LICENSED, i.getIntExtra("licensed", 0));
		assertEquals(a.getString(R.string.app_name), i.getStringExtra("title1"));
	}

	@Test
	public void problemLogGoesToTheMailChooser() throws Exception {
		click(R.string.STR_IDX_SEND_PROB_LOG);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT, whose EXTRA_STREAM is the log's Uri;
		// the wait ends once that file exists.
		final Uri log = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		Scan.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return new File(log.getPath()).exists();
			}
		});
	}

	@Test
	public void aboutCountsLogoTaps() throws Exception {
		click(R.string.STR_IDX_ABOUT);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The counter is static, so it is put back at the end for later tests.
		int before = Global.m_AboutClickCount;
		((android.view.ViewGroup) d.findViewById(R.id.alert_dialog_layout)).getChildAt(0).performClick();
		((android.view.ViewGroup) d.findViewById(R.id.alert_dialog_layout)).getChildAt(0).performClick();
		assertEquals(before + 2, Global.m_AboutClickCount);
		Global.m_AboutClickCount = before;
	}

	@Test
	public void connectManuallyLogsInAtTheTypedAddress() throws Exception {
		// Requires code 1234 and writes no frames file.
		ReceiverStandIn r = new ReceiverStandIn("127.0.3.4", "Typed", "model", "1234", null);
		try {
			click(R.string.STR_IDX_CONNECT_MANUALLY);
			Intent i = shadowOf(a).getNextStartedActivity();
			// The default of 0 makes the assertion fail if the extra is missing.
			assertEquals(-1, i.getIntExtra("SelectDeviceIndex", 0));
			Login login = Robolectric.buildActivity(Login.class, i).setup().get();
			((EditText) login.findViewById(R.id.EditTextIPAddress)).setText("127.0.3.4");
			((EditText) login.findViewById(R.id.EditTextLoginCode)).setText("1234");
			login.findViewById(R.id.ButtonConnect).performClick();
			Scan.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// One row with the typed ip, the SSID the receiver reports and counter 1 shows
					// the login was recorded.
					return DatabaseUtils.queryNumEntries(Global.m_ReceiverDB, "ReceiverDecvice",
							"ip = '127.0.3.4' and ssid = 'Typed' and counter = 1") == 1;
				}
			});
		} finally {
			// Closed in finally so a failed assertion still frees the address.
			r.close();
		}
	}

	@Test
	public void exitReleasesWifiAndFinishes() throws Exception {
		WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
		click(R.string.STR_IDX_EXIT);
		// Exit must leave no Wi-Fi lock held and the activity finishing.
		assertEquals(0, shadowOf(wifi).getActiveLockCount());
		assertTrue(a.isFinishing());
	}
}
