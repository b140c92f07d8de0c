/*
 * Exercises the key registration screen under Robolectric. A typed key that the key server
 * refuses, or that cannot reach the server, must leave the app unlicensed. A missing device id
 * must warn and close the screen. A malformed key must get KeyClient's own toast. The key finder
 * must reject a bad email and report no record. Buy and QR scan must fall back when no store or
 * scanner is present, a scan result must land in the field that asked, and a purchase must end
 * unpaid.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.telverel.stubs.KeyServerStandIn;
import com.telverel.util.KeyClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
	/**
	 * A key in the five-group form; malformedKeyGetsKeyClientMessage uses only its first two
	 * groups.
	 */
	static final String KEY = "AB12C-DE34F-GH56I-JK78L-MN90P";

	/**
	 * Every test needs an ANDROID_ID except noDeviceIdWarnsAndCloses, which overwrites it with
	 * null.
	 */
	@Before
	public void deviceHasId() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	/** Starts the screen as the scan screen's menu does, plus extras given as name, value pairs. */
	static RegisterActivity start(String... extras) {
		return Robolectric.buildActivity(RegisterActivity.class, intent(extras)).setup().get();
	}

	/**
	 * Sets the product type, licensed state and title that the screen reads, then adds the name,
	 * value pairs. An odd count leaves the last name unpaired, and extras[i + 1] then throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static Intent intent(String... extras) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class)
			.putExtra("producttype1", Global.KEY_CLIENT_PRODUCT_TYPE)
			.putExtra("licensed", Global.LICENSED)
			.putExtra("title1", RuntimeEnvironment.getApplication().getString(R.string.app_name));
		for (int i = 0; i < extras.length; i += 2)
			in.putExtra(extras[i], extras[i + 1]);
		return in;
	}

	static String dialogMessage() {
		// The main looper is idled first so that dialogs posted by work already queued are shown;
		// the result is null when no alert dialog exists.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/**
	 * Unlicensed means both that the state text names the non-licensed version and that
	 * Global.m_LicensedType is NOT_LICENSED.
	 */
	static void assertUnlicensed(RegisterActivity a) {
		assertTrue(a.tvState1.getText().toString().contains(a.getString(R.string.STR_IDX_NONLICENSED_VERSION)));
		assertEquals(Global.NOT_LICENSED, Global.m_LicensedType);
	}

	static RegisterActivity register(String key) {
		RegisterActivity a = start();
		a.etKeyCode1.setText(key);
		a.btnOK1.performClick();
		return a;
	}

	@Test
	public void typedKeyIsRefusedByKeyServer() throws Exception {
		// While a KeyServerStandIn is open the key is refused with "Failed in authentication.";
		// without one, as in the next test, the message is about not connecting, so the two tests
		// tell a refusal from no connection.
		try (KeyServerStandIn ks = new KeyServerStandIn()) {
			RegisterActivity a = register(KEY);
			assertEquals("Failed in authentication.", dialogMessage());
			assertUnlicensed(a);
		}
	}

	@Test
	public void unreachableKeyServerLeavesScreenUnlicensed() {
		RegisterActivity a = register(KEY);
		assertTrue(dialogMessage().startsWith("Can not connect to the key server."));
		assertUnlicensed(a);
	}

	@Test
	public void noDeviceIdWarnsAndCloses() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, null);
		RegisterActivity a = start();
		assertEquals(a.getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND_WARN), dialogMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	@Test
	public void malformedKeyGetsKeyClientMessage() {
		register("AB12C-DE34F");
		// A KeyClient built from the same two-group key fails verifyKey and gives the message the
		// toast must match; no dialog may appear.
		KeyClient kc = new KeyClient("AB12C-DE34F", "", "", "");
		assertFalse(kc.verifyKey());
		assertEquals(kc.getMessage(), ShadowToast.getTextOfLatestToast());
		assertNull(dialogMessage());
	}

	@Test
	public void findMyKey() throws Exception {
		RegisterActivity a = start();
		// A malformed email must be refused with a toast before the key server is opened; with the
		// server open, a well-formed address must get the no-record dialog.
		a.etEmail.setText("someone@");
		a.btnFindMyKey.performClick();
		assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast());
		try (KeyServerStandIn ks = new KeyServerStandIn()) {
			a.etEmail.setText("someone@example.com");
			a.btnFindMyKey.performClick();
			assertEquals(a.getString(R.string.STR_IDX_CANNOT_FIND_RECORD), dialogMessage());
		}
	}

	@Test
	public void buyWithoutStoreOpensStorePage() {
		RegisterActivity a = start();
		a.btnBuy1.performClick();
		// With no store package installed, buying must open a web page through ACTION_VIEW; only
		// the page's host is checked.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("www.vendor.example", i.getData().getHost());
	}

	@Test
	public void qrWithoutScannerOffersInstall() {
		// Nothing resolves the SCAN intent here, so IntentIntegrator's install prompt must appear.
		start().btnScanner1.performClick();
		assertEquals(IntentIntegrator.DEFAULT_MESSAGE, dialogMessage());
	}

	@Test
	public void qrScanFillsTheKeyFieldThatAsked() {
		// Registers an activity that answers the zxing SCAN intent, so the scan button starts that
		// activity instead of offering an install.
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
		// productamount 2 adds a second key field. The result must fill only etKeyCode2, the field
		// whose button asked, and the request must carry no camera id.
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class, intent().putExtra("productamount", 2)).setup().get();
		a.btnScanner2.performClick();
		Intent asked = shadowOf(a).getNextStartedActivity();
		assertFalse(asked.hasExtra("SCAN_CAMERA_ID"));
		shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", KEY));
		assertEquals(KEY, a.etKeyCode2.getText().toString());
		assertEquals("", a.etKeyCode1.getText().toString());
	}

	@Test
	public void purchaseFlowEndsUnpaid() throws Exception {
		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		// Installing the store package sends buy into the purchase flow, which is fed by the two
		// key extras and the sku; the confirm dialog is then accepted.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
		RegisterActivity a = start("keysec1", "MIIB", "keysec2", "IjAN", "sku", "mirrorop_sender_key");
		a.btnBuy1.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String fail = a.getString(R.string.STR_IDX_FAIL_PURCHASE);
		// Polls up to 100 times 50 ms apart, about five seconds, because the failure dialog comes
		// after the purchase attempt ends; the assert below fails if it never appears.
		for (int i = 0; i < 100 && !dialogMessage().startsWith(fail); i++)
			Thread.sleep(50);
		assertTrue(dialogMessage().startsWith(fail));
		assertUnlicensed(a);
	}
}
