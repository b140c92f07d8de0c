/*
 * Checks under Robolectric that DeviceListAdapter picks each row's icon from its name: for these
 * two rows, "WPS Lobby" must get ico_wps and "Lobby" must get ico_receiver.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceListAdapterTest {
	@Test
	public void nameThatBeginsWithItsKindGetsItsIcon() {
		DeviceListAdapter d = new DeviceListAdapter(RuntimeEnvironment.getApplication(), Arrays.asList("WPS Lobby", "Lobby"));
		int[] icons = { R.drawable.ico_wps, R.drawable.ico_receiver };
		for (int i = 0; i < icons.length; i++) {
			ImageView icon = (ImageView) d.getView(i, null, null).findViewById(R.id.icon);
			// The icon is identified by the resource its bitmap was created from, as recorded by
			// Robolectric's bitmap shadow, not by comparing pixels.
			assertEquals(icons[i], shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
		}
	}
}
