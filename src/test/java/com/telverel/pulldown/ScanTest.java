/*
 * Runs the scan activity against ReceiverStandIn receivers on 127.0.3.n and checks what the list
 * shows: order, icons, pull-to-refresh, search filtering, and grey rows kept from login history.
 * Other tests cover the adapter, the database helper and long-press deletion. rows() turns the
 * visible rows into one string, and waitRows polls until that string matches and no search is
 * running. Each receiver made through receiver() is closed after the test.
 */
package com.telverel.pulldown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telverel.galaxysender.Global;
import com.telverel.galaxysender.Login;
import com.telverel.galaxysender.R;
import com.telverel.pulldown.devicescan.DBHelper;
import com.telverel.pulldown.devicescan.DeviceListAdapter;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.pulldown.devicescan.ReceiverHolder;
import com.telverel.stubs.ReceiverStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
	private final List<ReceiverStandIn> receivers = new ArrayList<ReceiverStandIn>();
	private PullDownDeviceScan a;

	/** A receiver on 127.0.3.n that asks no login code. */
	private ReceiverStandIn receiver(int n, String name) throws Exception {
		ReceiverStandIn r = new ReceiverStandIn("127.0.3." + n, name, "model", null, null);
		receivers.add(r);
		return r;
	}

	@After
	public void stopReceivers() {
		// Restores the flag tappedReceiverLogsInAndStaysListedByItsHistory turns off.
		Global.ENABLE_MULTITOUCH = true;
		for (ReceiverStandIn r : receivers)
			r.close();
	}

	/** The rows the list shows: "name (ip)", and "grey" after the grey ones. */
	private String rows() {
		ListView l = Scan.list(a);
		// Idling first lets pending adapter changes reach the child views read below.
		shadowOf(Looper.getMainLooper()).idle();
		String s = "";
		for (int i = 0; i < l.getChildCount(); i++) {
			TextView t = (TextView) l.getChildAt(i).findViewById(R.id.text);
			s += t.getText() + (t.getCurrentTextColor() == Color.GRAY ? " grey;" : ";");
		}
		return s;
	}

	private void waitRows(final String rows) throws Exception {
		Scan.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Requiring no running search keeps a partly built list from matching early.
				return !a.searchThreadRunning && rows().equals(rows);
			}
		});
	}

	/** Whether the press was handled, so that the list takes no tap from it. */
	private boolean longPress(int row) {
		ListView l = Scan.list(a);
		// Calls the list's listener directly with the row as both position and id, returning what
		// it returns.
		return l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(row), row, row);
	}

	@Test
	public void listsEachReceiverFoundWithItsIcon() throws Exception {
		receiver(2, "ClickShare A");
		receiver(3, "wePresent B");
		a = Scan.start(PullDownDeviceScan.class);
		// With no login history the found receivers appear in name order.
		waitRows("ClickShare A (127.0.3.2);wePresent B (127.0.3.3);");
		ImageView icon = (ImageView) Scan.list(a).getChildAt(1).findViewById(R.id.icon);
		// The second row's icon must come from the ico_wepresent drawable.
		assertEquals(R.drawable.ico_wepresent,
				shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void pullingDownScansAgain() throws Exception {
		receiver(2, "A");
		a = Scan.start(PullDownDeviceScan.class);
		waitRows("A (127.0.3.2);");
		receiver(3, "B");
		View p = a.findViewById(R.id.pull_down_view);
		long t = SystemClock.uptimeMillis();
		// Dragging from y 10 to 400 pulls the header far enough to show the release-to-search
		// text; lifting then starts a new scan that finds B.
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, 400, 0));
		assertEquals(a.getString(R.string.STR_IDX_RELEASE_TO_SEARCH),
				((TextView) a.findViewById(R.id.pulldown_header_text)).getText().toString());
		p.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, 400, 0));
		waitRows("A (127.0.3.2);B (127.0.3.3);");
	}

	@Test
	public void searchBoxFiltersByName() throws Exception {
		receiver(2, "Kitchen");
		receiver(3, "Hall");
		a = Scan.start(PullDownDeviceScan.class);
		waitRows("Hall (127.0.3.3);Kitchen (127.0.3.2);");
		((EditText) a.findViewById(R.id.inputSearch)).setText("kit");
		waitRows("Kitchen (127.0.3.2);");
		((Filterable) Scan.list(a).getAdapter()).getFilter().filter(null);
		waitRows("Hall (127.0.3.3);Kitchen (127.0.3.2);");
	}

	/** A null entry, as "none found" is, ahead of a receiver's row. */
	@Test
	public void rowAfterANullEntryIsDrawn() {
		Context c = RuntimeEnvironment.getApplication();
		ArrayList<ReceiverHolder> items = new ArrayList<ReceiverHolder>();
		// The null at index 0 must not stop getView from drawing row 1.
		items.add(null);
		items.add(new ReceiverHolder("127.0.3.2", "Room", true, null, null));
		View row = new DeviceListAdapter(c, items, null).getView(1, null, new ListView(c));
		assertEquals("Room (127.0.3.2)", ((TextView) row.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void databaseUpgradeLeavesAnEmptyTable() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// A history row with all five columns; onUpgrade from 1 to 2 must leave the table empty.
		db.execSQL("insert into ReceiverDecvice values ('127.0.3.9', 'Old', 1, 5, 2)");
		new DBHelper(RuntimeEnvironment.getApplication()).onUpgrade(db, 1, 2);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, DBHelper._TableName));
		db.close();
	}

	/**
	 * A login through the tapped row is recorded: the next scan lists it first, and one without
	 * it still lists it, grey, below those found.
	 */
	@Test
	public void tappedReceiverLogsInAndStaysListedByItsHistory() throws Exception {
		ReceiverStandIn used = receiver(2, "Used");
		receiver(3, "Other");
		a = Scan.start(PullDownDeviceScan.class);
		waitRows("Other (127.0.3.3);Used (127.0.3.2);");
		ListView l = Scan.list(a);
		Global.ENABLE_MULTITOUCH = false; // no /dev/input here: the probe would wait 10 s
		// Row 1 is Used, since the list reads Other, Used.
		l.performItemClick(l.getChildAt(1), 1, 1);
		Intent i = shadowOf(a).getNextStartedActivity();
		Login login = Robolectric.buildActivity(Login.class, i).setup().get();
		// Login opens with the tapped receiver's address filled in.
		assertEquals("127.0.3.2", ((TextView) login.findViewById(R.id.EditTextIPAddress)).getText().toString());
		Scan.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the login has stored Used with counter 1 and a last value
				// above 0.
				return DatabaseUtils.longForQuery(Global.m_ReceiverDB,
						"select count(*) from ReceiverDecvice where ip = '127.0.3.2' and ssid = 'Used' and counter = 1 and last > 0", null) == 1;
			}
		});
		a.onRefresh();
		// With history, Used now comes ahead of Other.
		waitRows("Used (127.0.3.2);Other (127.0.3.3);");
		used.close();
		a.onRefresh();
		// Once Used stops answering, its history keeps it listed, grey and after the found rows.
		waitRows("Other (127.0.3.3);Used (127.0.3.2) grey;");
	}

	@Test
	public void longPressDeletesOnlyHistory() throws Exception {
		receiver(3, "Here");
		a = Scan.start(PullDownDeviceScan.class);
		// A history row for an address no receiver answers on, shown grey.
		Global.m_ReceiverDB.execSQL("insert into ReceiverDecvice values ('127.0.3.9', 'Gone', 0, 5, 2)");
		a.onRefresh();
		waitRows("Here (127.0.3.3);Gone (127.0.3.9) grey;");
		// The found row cannot be deleted; the press is still handled and shows the cannot-delete
		// message.
		assertTrue(longPress(0));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith(a.getString(R.string.STR_IDX_CANNOT_DEL_ITEM)));
		// Confirming on the grey row deletes its history, leaving the table empty.
		assertTrue(longPress(1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRows("Here (127.0.3.3);");
		assertEquals(0, DatabaseUtils.queryNumEntries(Global.m_ReceiverDB, "ReceiverDecvice"));
	}

	@Test
	public void deleteWhileSearchingRemovesTheRowShown() throws Exception {
		receiver(3, "Here");
		a = Scan.start(PullDownDeviceScan.class);
		Global.m_ReceiverDB.execSQL("insert into ReceiverDecvice values ('127.0.3.8', 'Old A', 0, 5, 2)");
		Global.m_ReceiverDB.execSQL("insert into ReceiverDecvice values ('127.0.3.9', 'Old B', 0, 4, 1)");
		a.onRefresh();
		waitRows("Here (127.0.3.3);Old A (127.0.3.8) grey;Old B (127.0.3.9) grey;");
		EditText search = (EditText) a.findViewById(R.id.inputSearch);
		// Filtering leaves Old B alone at position 0, where Here stands in the full list.
		search.setText("old b");
		waitRows("Old B (127.0.3.9) grey;");
		longPress(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRows("");
		search.setText("");
		// Old A remains and Here is still listed, so the delete acted on the filtered row.
		waitRows("Here (127.0.3.3);Old A (127.0.3.8) grey;");
	}
}
