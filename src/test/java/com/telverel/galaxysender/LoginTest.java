/*
 * Drives the scan and login screens against the receivers Room A and Room B of WpsTestBase. The
 * scan must list both with their addresses. Room A must refuse code 9999 and accept 1234. Room B
 * must log in with its code field hidden. A typed address must log in, or report that no receiver
 * was found. Room B ending the session must show the disconnected message and finish the screen.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.telverel.pulldown.devicescan.ReceiverHolder;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Finding receivers, logging in and out. */
public class LoginTest extends WpsTestBase {
	@Test
	public void scanListsBothReceivers() {
		ReceiverHolder a = (ReceiverHolder) list().getItemAtPosition(0), b = (ReceiverHolder) list().getItemAtPosition(1);
		assertEquals(addr(2) + " Room A " + addr(3) + " Room B", a.getIP() + " " + a.getSSID() + " " + b.getIP() + " " + b.getSSID());
	}

	/**
	 * The address is typed only when ip is given; logins opened by tapping a scanned receiver pass
	 * null. Then the code is typed and connect is pressed.
	 */
	Login connect(Login login, String ip, String code) {
		if (ip != null)
			((EditText) login.findViewById(R.id.EditTextIPAddress)).setText(ip);
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText(code);
		login.findViewById(R.id.ButtonConnect).performClick();
		return login;
	}

	@Test
	public void loginCodeRejectedThenAccepted() {
		Login login = connect(tap("Room A"), null, "9999");
		waitMessage(R.string.STR_IDX_LOGIN_REJECTED);
		reachScreen(connect(login, null, "1234"));
	}

	@Test
	public void receiverWithoutCodeLogsInWithoutAsking() {
		Login login = tap("Room B");
		assertEquals(View.GONE, login.findViewById(R.id.EditTextLoginCode).getVisibility());
		reachScreen(login);
	}

	Login typed() {
		// Menu.FIRST is the scan screen's item for typing an address; the Login is built from the
		// intent that started(scan) returns after that click.
		shadowOf(scan).clickMenuItem(Menu.FIRST);
		return Robolectric.buildActivity(Login.class, started(scan)).setup().get();
	}

	@Test
	public void typedAddressLogsIn() {
		reachScreen(connect(typed(), addr(2), "1234"));
	}

	@Test
	public void typedAddressWithoutReceiverShowsError() {
		connect(typed(), addr(9), "1234");
		waitMessage(R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET);
	}

	@Test
	public void receiverEndingSessionBringsDisconnectedMessage() throws Exception {
		Screen screen = reachScreen(tap("Room B"));
		roomB.endSession();
		waitMessage(R.string.STR_IDX_DEV_DISCONNECTED);
		assertTrue(screen.isFinishing());
	}
}
