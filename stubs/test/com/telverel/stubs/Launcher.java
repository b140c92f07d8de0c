package com.telverel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.pulldown.devicescan.ReceiverHolder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of the start (stands in for the device that runs the app): two receiver
 * stand-ins on loopback, then the app as a device brings it up (the Application from the
 * manifest, then the launcher activity), and what the scan screen lists, printed.
 * mvn -q -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		try (ReceiverStandIn a = new ReceiverStandIn("127.0.0.2", "Meeting Room", "Room TV", "1234", new File("target/receiver-127.0.0.2.png"));
				ReceiverStandIn b = new ReceiverStandIn("127.0.0.3", "Lobby", "Lobby TV", null, new File("target/receiver-127.0.0.3.png"))) {
			System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
			PullDownDeviceScan scan = Robolectric.buildActivity(PullDownDeviceScan.class).setup().get();
			long end = System.currentTimeMillis() + 15000;
			do {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(50);
			} while ((PullDownDeviceScan.device_items.isEmpty() || scan.searchThreadRunning) && System.currentTimeMillis() < end);
			System.out.println(scan.getTitle() + ", receivers listed:");
			for (ReceiverHolder r : PullDownDeviceScan.device_items) {
				System.out.println(r == null ? "  (none found)" : "  " + r.getSSID() + "  " + r.getIP() + (r.isExist() ? "" : "  (history)"));
			}
		}
	}
}
