package com.telverel.pulldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.telverel.galaxysender.Global;
import com.telverel.galaxysender.R;
import com.telverel.galaxysender.RegisterActivity;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	private PullDownDeviceScan a;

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
		assertEquals(Global.KEY_CLIENT_PRODUCT_TYPE, i.getStringExtra("producttype1"));
		assertEquals(Global.LICENSED, i.getIntExtra("licensed", 0));
		assertEquals(a.getString(R.string.app_name), i.getStringExtra("title1"));
	}

	@Test
	public void problemLogGoesToTheMailChooser() throws Exception {
		click(R.string.STR_IDX_SEND_PROB_LOG);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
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
		int before = Global.m_AboutClickCount;
		((android.view.ViewGroup) d.findViewById(R.id.alert_dialog_layout)).getChildAt(0).performClick();
		((android.view.ViewGroup) d.findViewById(R.id.alert_dialog_layout)).getChildAt(0).performClick();
		assertEquals(before + 2, Global.m_AboutClickCount);
		Global.m_AboutClickCount = before;
	}

	@Test
	public void exitFinishes() throws Exception {
		click(R.string.STR_IDX_EXIT);
		assertTrue(a.isFinishing());
	}
}
