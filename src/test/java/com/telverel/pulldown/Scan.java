package com.telverel.pulldown;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.pulldown.devicescan.PullDownView;
import com.telverel.galaxysender.R;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;

/** Test helper: starts the scan screen and waits on the main looper. */
public class Scan {
	public static void waitFor(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!cond.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** The launcher activity, after its first scan has put the list together. */
	public static <T extends PullDownDeviceScan> T start(Class<T> c) throws Exception {
		final T a = Robolectric.buildActivity(c).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(a).getCount() > 0 && !a.searchThreadRunning;
			}
		});
		return a;
	}

	public static ListView list(PullDownDeviceScan a) {
		return ((PullDownView) a.findViewById(R.id.pull_down_view)).getListView();
	}
}
