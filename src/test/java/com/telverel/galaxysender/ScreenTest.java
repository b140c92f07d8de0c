package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Screen, logged in to "Room B". */
public class ScreenTest extends WpsTestBase {
	/**
	 * c drives the activity's lifecycle (pause, stop, restart, destroy) while s is the activity it
	 * built; loginToScreen replaces both.
	 */
	private ActivityController<Screen> c;
	private Screen s;

	/**
	 * JUnit runs WpsTestBase.up before this, so the scan list already shows both receivers when
	 * tap is called.
	 */
	@Before
	public void login() {
		// A device has this package; Tools reads its signature when it releases the capture.
		PackageInfo settings = new PackageInfo();
		settings.packageName = "com.android.settings";
		settings.signatures = new Signature[] { new Signature("00") };
		// Installed through Robolectric's shadow package manager;
		// quittingWithoutTheSettingsPackage deletes it again to cover a device without it.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(settings);
		loginToScreen();
	}

	@After
	public void reset() {
		// The null check covers a sender that does not exist at teardown.
		if (s.m_AudioSender != null)
			s.m_AudioSender.StopAudioSender();
		OrientationManager.stopListening();
		// These statics outlive each activity, so they are set back here before the next test logs
		// in.
		Screen.m_bAutoRotate = false;
		com.telverel.wps.Global.bAudioProjection = true;
	}

	private void loginToScreen() {
		// tap clicks the row and builds Login; started() waits until Login starts its next
		// activity and returns that Intent, which setup() takes through create, start and resume.
		c = Robolectric.buildActivity(Screen.class, started(tap("Room B"))).setup();
		s = c.get();
	}

	private void click(int id) {
		s.findViewById(id).performClick();
	}

	private void play() {
		click(R.id.ImageButtonPlay);
		// Returns only after roomB reports split -128 and at least one frame, so callers can read
		// its codec and PNG at once.
		waitFor(() -> roomB.split() == -128 && roomB.frames() > 0);
	}

	/**
	 * title is a string resource id; every top-level item and every first-level submenu item whose
	 * title equals its text is selected, so a duplicate title would be selected twice.
	 */
	private void menu(int title) {
		s.openOptionsMenu();
		Menu menu = shadowOf(s).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// The hasSubMenu test in the condition skips the inner loop for plain items.
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (item.getSubMenu().getItem(j).getTitle().equals(s.getString(title)))
					s.onOptionsItemSelected(item.getSubMenu().getItem(j));
			if (item.getTitle().equals(s.getString(title)))
				s.onOptionsItemSelected(item);
		}
	}

	private void quit() {
		// Back does not finish the activity directly; it shows a confirm dialog whose message is
		// checked before its positive button is pressed.
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(s.getString(R.string.STR_IDX_SCREEN_CONFIRM_QUIT),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Finishing happens on the main looper, which waitFor idles between checks.
		waitFor(s::isFinishing);
	}

	/** The play buttons are enabled when stopped, Stop and Pause when playing. */
	private void assertButtons(boolean bStopped) {
		int[] plays = { R.id.ImageButtonPlay, R.id.ImageButtonPlay1, R.id.ImageButtonPlay2, R.id.ImageButtonPlay3, R.id.ImageButtonPlay4 };
		for (int id : plays)
			assertEquals(bStopped, s.findViewById(id).isEnabled());
		assertEquals(!bStopped, s.findViewById(R.id.ImageButtonStop).isEnabled());
		assertEquals(!bStopped, s.findViewById(R.id.ImageButtonPause).isEnabled());
	}

	/** The sound stops: no more bytes reach the receiver's audio port. */
	private long assertNoSound() throws Exception {
		// The first pause lets audio already in flight arrive; two readings 300 ms apart must then
		// match. The count is returned so a caller can wait for growth beyond it.
		Thread.sleep(200);
		long bytes = roomB.audioBytes();
		Thread.sleep(300);
		assertEquals(bytes, roomB.audioBytes());
		return bytes;
	}

	@Test
	public void buttonsFollowThePlayAndHomeLeavesItRunning() {
		assertButtons(true);
		play();
		waitFor(() -> s.findViewById(R.id.ImageButtonStop).isEnabled());
		assertButtons(false);
		click(R.id.ImageButtonHome);
		assertTrue(shadowOf(s).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		c.pause().stop();
		int frames = roomB.frames();
		// frames + 2 asks for at least three new frames, e.g. 5 before the stop, then 8 or more,
		// proving capture goes on while the activity is stopped.
		waitFor(() -> roomB.frames() > frames + 2 && roomB.split() == -128);
		c.restart().resume();
		click(R.id.ImageButtonStop);
		// Stop after the restart must bring split back to 0 and re-enable the play buttons.
		waitFor(() -> roomB.split() == 0);
		assertButtons(true);
	}

	@Test
	public void menuResolutionIsWhatTheNextLoginUses() throws Exception {
		menu(R.string.STR_IDX_SCREEN_LOW);
		quit();
		// Logs are cleared so the match below can only come from the second login.
		ShadowLog.clear();
		loginToScreen();
		// The low-resolution choice made before quitting must show up in the capture command the
		// new login logs.
		assertTrue(ShadowLog.getLogsForTag("AWSENDER").stream().anyMatch(l -> l.msg.contains("awscreencap 480 480")));
	}

	@Test
	public void menuCodecReachesTheNextPlay() throws Exception {
		menu(R.string.STR_IDX_SCREEN_FAST);
		play();
		assertEquals(1, roomB.codec());
		BufferedImage png = ImageIO.read(pngB);
		// getRGB returns ARGB, so paint(0xff0000) reads back as opaque red on the left half and
		// blue at the far right pixel (15, 11).
		assertEquals(0xffff0000, png.getRGB(0, 0));
		assertEquals(0xff0000ff, png.getRGB(15, 11));
	}

	@Test
	public void autoRotateRestartsThePlayTurned() {
		menu(R.string.STR_IDX_SCREEN_ROTATE);
		play();
		// With auto-rotate chosen, a 90 degree display turns the frames: the 16 x 12 framebuffer
		// must arrive as 12 wide by 16 tall, with play running again and no rotation in progress.
		shadowOf(s.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		waitFor(() -> {
			try {
				BufferedImage png = ImageIO.read(pngB);
				return png.getWidth() == 12 && png.getHeight() == 16 && roomB.split() == -128 && !Screen.m_bRotating;
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void audioSwitchStopsAndStartsTheSound() throws Exception {
		play();
		waitFor(() -> roomB.audioBytes() > 0);
		// The first selection of the audio item must silence roomB, the second must restart the
		// bytes.
		menu(R.string.STR_IDX_AUDIO_MIRROR);
		long bytes = assertNoSound();
		menu(R.string.STR_IDX_AUDIO_MIRROR);
		waitFor(() -> roomB.audioBytes() > bytes);
	}

	@Test
	public void receiverClosingTheSessionStopsTheSound() throws Exception {
		play();
		waitFor(() -> roomB.audioBytes() > 0);
		// The receiver ending the session finishes the screen; after destroy no audio may keep
		// arriving.
		roomB.endSession();
		waitFor(s::isFinishing);
		c.pause().stop().destroy();
		assertNoSound();
	}

	@Test
	public void quittingLogsOut() {
		play();
		quit();
		waitFor(() -> roomB.split() == 0);
	}

	@Test
	public void quittingWithoutTheSettingsPackage() {
		// Quitting must still confirm and finish with the package gone.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.android.settings");
		quit();
	}

	/** The play is left running when the system destroys the screen, as Home leaves it. */
	@Test
	public void framesGoOnAfterTheScreenIsDestroyed() {
		play();
		// Unlike quit, a system destroy leaves the play sending frames.
		c.pause().stop().destroy();
		int frames = roomB.frames();
		waitFor(() -> roomB.frames() > frames + 2);
	}
}
