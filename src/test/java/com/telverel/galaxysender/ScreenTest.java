package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.widget.ListView;

import com.telverel.pulldown.Scan;
import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.stubs.ReceiverStandIn;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private static final File PNG = new File("target/screen-receiver.png");
	private ReceiverStandIn r;
	private ActivityController<Screen> c;
	private Screen s;

	@Before
	public void login() throws Exception {
		PackageInfo settings = new PackageInfo();
		settings.packageName = "com.android.settings";
		settings.signatures = new Signature[] { new Signature("00") };
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(settings);
		BufferedImage fb = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		fb.setRGB(0, 0, 0xff0000);
		ImageIO.write(fb, "png", new File("target/screen-fb.png"));
		Files.write(new File("target/screen.pcm").toPath(), new byte[19200]);
		System.setProperty("fb.image", "target/screen-fb.png");
		System.setProperty("audio.pcm", "target/screen.pcm");
		PNG.delete();
		// No /dev/input here: the multitouch probe would wait 10 s at each login.
		Global.ENABLE_MULTITOUCH = false;
		r = new ReceiverStandIn("127.0.2.2", "Screen", "model", null, PNG);
		loginToScreen();
	}

	@After
	public void stop() throws Exception {
		Global.wpsClient.Logout();
		if (s.m_AudioSender != null)
			s.m_AudioSender.StopAudioSender();
		OrientationManager.stopListening();
		Screen.m_bAutoRotate = false;
		Global.ENABLE_MULTITOUCH = true;
		com.telverel.wps.Global.bAudioProjection = true;
		r.close();
	}

	/** From the launcher: the receiver's row, then Login, which starts Screen. */
	private void loginToScreen() throws Exception {
		PullDownDeviceScan.device_items.clear();
		PullDownDeviceScan a = Scan.start(PullDownDeviceScan.class);
		ListView l = Scan.list(a);
		l.performItemClick(l.getChildAt(0), 0, 0);
		final Login login = Robolectric.buildActivity(Login.class, shadowOf(a).getNextStartedActivity()).setup().get();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		c = Robolectric.buildActivity(Screen.class, shadowOf(login).getNextStartedActivity()).setup();
		s = c.get();
	}

	private static void waitFor(Callable<Boolean> c) throws Exception {
		Scan.waitFor(c);
	}

	/** Clicks a button and waits until the receiver plays that split (0: none) and held is so. */
	private void press(int id, final int split, final boolean held) throws Exception {
		s.findViewById(id).performClick();
		final int frames = r.frames();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r.split() == split && r.held() == held && (split == 0 || held || r.frames() > frames + 2)
						&& s.findViewById(R.id.ImageButtonStop).isEnabled() == (split != 0);
			}
		});
	}

	private void menu(int title) {
		s.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(s).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++)
				if (item.getSubMenu().getItem(j).getTitle().equals(s.getString(title)))
					s.onOptionsItemSelected(item.getSubMenu().getItem(j));
			if (item.getTitle().equals(s.getString(title)))
				s.onOptionsItemSelected(item);
		}
	}

	private void quit() throws Exception {
		s.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(s.getString(R.string.STR_IDX_SCREEN_CONFIRM_QUIT),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
	}

	@Test
	public void everyButtonDoesItsJobAtTheReceiver() throws Exception {
		assertTrue(s.findViewById(R.id.ImageButtonPlay).isEnabled());
		press(R.id.ImageButtonPlay, -128, false);
		assertFalse(s.findViewById(R.id.ImageButtonPlay1).isEnabled());
		assertEquals(0xff0000, ImageIO.read(PNG).getRGB(0, 0) & 0xffffff);
		press(R.id.ImageButtonHome, -128, false);
		assertTrue(shadowOf(s).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		press(R.id.ImageButtonPause, -128, true);
		press(R.id.ImageButtonPause, -128, false);
		press(R.id.ImageButtonStop, 0, false);
		int[] splits = { R.id.ImageButtonPlay1, R.id.ImageButtonPlay2, R.id.ImageButtonPlay3, R.id.ImageButtonPlay4 };
		for (int i = 0; i < 4; i++) {
			press(splits[i], i + 1, false);
			press(R.id.ImageButtonStop, 0, false);
		}
	}

	@Test
	public void menuResolutionIsWhatTheNextLoginUses() throws Exception {
		menu(R.string.STR_IDX_SCREEN_LOW);
		quit();
		ShadowLog.clear();
		loginToScreen();
		boolean found = false;
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("AWSENDER"))
			found |= l.msg.contains("awscreencap 480 480");
		assertTrue(found);
	}

	@Test
	public void menuCodecReachesTheNextPlay() throws Exception {
		menu(R.string.STR_IDX_SCREEN_FAST);
		press(R.id.ImageButtonPlay, -128, false);
		assertEquals(1, Global.wpsClient.imageCodec);
	}

	@Test
	public void autoRotateRestartsThePlayTurned() throws Exception {
		menu(R.string.STR_IDX_SCREEN_ROTATE);
		press(R.id.ImageButtonPlay, -128, false);
		shadowOf(s.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				BufferedImage png = ImageIO.read(PNG);
				return png.getWidth() == 20 && png.getHeight() == 40 && r.split() == -128 && !Screen.m_bRotating;
			}
		});
	}

	/** Plays the whole screen until its sound reaches the receiver. */
	private void playWithSound() throws Exception {
		press(R.id.ImageButtonPlay, -128, false);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r.audioBytes() > 0;
			}
		});
	}

	/** The sound stops: no more bytes reach the receiver's audio port. */
	private long assertNoSound() throws Exception {
		Thread.sleep(200);
		long bytes = r.audioBytes();
		Thread.sleep(300);
		assertEquals(bytes, r.audioBytes());
		return bytes;
	}

	@Test
	public void audioSwitchStopsAndStartsTheSound() throws Exception {
		playWithSound();
		menu(R.string.STR_IDX_AUDIO_MIRROR);
		final long bytes = assertNoSound();
		menu(R.string.STR_IDX_AUDIO_MIRROR);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r.audioBytes() > bytes;
			}
		});
	}

	@Test
	public void receiverClosingTheSessionStopsTheSound() throws Exception {
		playWithSound();
		r.endSession();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return s.isFinishing();
			}
		});
		c.pause().stop().destroy();
		assertNoSound();
	}

	@Test
	public void quittingLogsOut() throws Exception {
		press(R.id.ImageButtonPlay, -128, false);
		quit();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return r.split() == 0;
			}
		});
	}
}
