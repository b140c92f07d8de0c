/*
 * Shared fixture for the activity tests. Before each test it writes a framebuffer PNG and a silent
 * PCM file, passes their paths through system properties, starts two ReceiverStandIn receivers on
 * addresses beside wps.broadcast, and starts the scan activity. Setup waits until its list holds
 * both rows. Helpers tap a row to build Login, follow a started Intent to Screen, and poll with
 * waitFor while idling the main looper. Teardown logs out, restores multitouch and closes both
 * receivers.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.pulldown.devicescan.PullDownView;
import com.telverel.pulldown.devicescan.ReceiverHolder;
import com.telverel.stubs.ReceiverStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher's scan screen with two receivers up beside the broadcast setting's address:
 * "Room A" (.2) asks for code 1234, "Room B" (.3) for none. The framebuffer shows fb.png.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WpsTestBase {
	/**
	 * TemporaryFolder gives each test fresh files and removes them afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected ReceiverStandIn roomA, roomB;
	/**
	 * fb backs the fb.image property; pngB is the file handed to roomB, which the screen tests
	 * read back as its frames.
	 */
	protected File fb, pngB;
	protected PullDownDeviceScan scan;

	static String addr(int n) {
		String b = System.getProperty("wps.broadcast");
		return b.substring(0, b.lastIndexOf('.') + 1) + n;
	}

	@Before
	public void up() throws Exception {
		fb = tmp.newFile("fb.png");
		// The image is written before its path is published, so the first capture finds a picture.
		paint(0xff0000);
		System.setProperty("fb.image", fb.getPath());
		File pcm = tmp.newFile("sound.pcm");
		// 19200 zero bytes, so any audio sent is silence.
		java.nio.file.Files.write(pcm.toPath(), new byte[19200]);
		System.setProperty("audio.pcm", pcm.getPath());
		roomA = new ReceiverStandIn(addr(2), "Room A", "WPS-100", "1234", tmp.newFile());
		roomB = new ReceiverStandIn(addr(3), "Room B", "WPS-200", null, pngB = tmp.newFile());
		PullDownDeviceScan.device_items.clear(); // as in a new process
		// No /dev/input here: the multitouch probe would wait 10 s at each login.
		Global.ENABLE_MULTITOUCH = false;
		// Clears contexts a previous test's activities left in these statics.
		Global.m_LoginContext = Global.m_ScreenContext = null;
		scan = Robolectric.buildActivity(PullDownDeviceScan.class).setup().get();
		// Footer views count as list items, so they are taken off; exactly two rows means both
		// receivers were found.
		waitFor(() -> list().getCount() - list().getFooterViewsCount() == 2);
	}

	@After
	public void down() throws Exception {
		// Logout goes through the static client, ending any session a test left open.
		Global.wpsClient.Logout();
		Global.ENABLE_MULTITOUCH = true;
		roomA.close();
		roomB.close();
	}

	/** The framebuffer: 16 x 12, this colour on the left half, blue on the right. */
	void paint(int rgb) throws Exception {
		// 16 x 12: columns 0 to 7 take rgb and columns 8 to 15 blue.
		BufferedImage img = new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 16; x++)
			for (int y = 0; y < 12; y++)
				img.setRGB(x, y, x < 8 ? rgb : 0x0000ff);
		ImageIO.write(img, "png", fb);
	}

	ListView list() {
		return ((PullDownView) scan.findViewById(R.id.pull_down_view)).getListView();
	}

	/** Taps the receiver on the scan screen. */
	Login tap(String name) {
		ListView lv = list();
		// Null entries are skipped, and every row whose SSID matches is clicked; the Login the
		// scan then starts is built and returned.
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i) != null && ((ReceiverHolder) lv.getItemAtPosition(i)).getSSID().equals(name))
				lv.performItemClick(null, i, 0);
		return Robolectric.buildActivity(Login.class, started(scan)).setup().get();
	}

	Screen reachScreen(Activity login) {
		Intent i = started(login);
		// Fails at once if the login went anywhere but Screen.
		assertTrue(i.getComponent().getClassName().endsWith("Screen"));
		return Robolectric.buildActivity(Screen.class, i).setup().get();
	}

	/**
	 * The array lets the lambda keep the Intent, and the first non-null result is kept because
	 * getNextStartedActivity consumes it.
	 */
	static Intent started(Activity a) {
		Intent[] i = new Intent[1];
		waitFor(() -> (i[0] = shadowOf(a).getNextStartedActivity()) != null);
		return i[0];
	}

	void waitMessage(int id) {
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && String.valueOf(shadowOf(d).getMessage()).startsWith(scan.getString(id));
		});
	}

	/**
	 * Allows 20 s, idling the main looper before every check so posted work runs, and sleeping 50
	 * ms so background threads progress; an interrupt becomes a test failure.
	 */
	static void waitFor(BooleanSupplier ok) {
		long end = System.currentTimeMillis() + 20000;
		for (shadowOf(Looper.getMainLooper()).idle(); !ok.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
