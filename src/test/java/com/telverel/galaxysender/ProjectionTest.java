/*
 * Plays the screen and its sound on Room B and checks what arrives. The receiver must show the
 * framebuffer as a 16x12 picture with known corner colours, and each split button must play in its
 * own split. Stop must end the frames, and pause must hold the picture until it is pressed again.
 * Slow frame answers must stop the sound, and fast ones must restart it. Send failures, capture
 * failures and an unreadable framebuffer must each show their own message.
 */
package com.telverel.galaxysender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.EditText;

import java.awt.image.BufferedImage;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The screen and its sound on the receiver "Room B". */
public class ProjectionTest extends WpsTestBase {
	Screen screen;

	void click(int id) {
		screen.findViewById(id).performClick();
	}

	/**
	 * Play is pressed only after Room B logs in, and waiting for a counted frame means each caller
	 * starts with frames already arriving.
	 */
	void play() {
		screen = reachScreen(tap("Room B"));
		click(R.id.ImageButtonPlay);
		waitFor(() -> roomB.frames() > 0);
	}

	/**
	 * Gives the picture's size and the ARGB hex of its top-left (0,0) and bottom-right (15,11)
	 * pixels, so one string checks both the size and the colours.
	 */
	String shown() throws Exception {
		BufferedImage p = ImageIO.read(pngB);
		return p.getWidth() + "x" + p.getHeight() + " " + Integer.toHexString(p.getRGB(0, 0)) + " " + Integer.toHexString(p.getRGB(15, 11));
	}

	@Test
	public void playShowsTheFramebuffer() throws Exception {
		play();
		assertEquals(-128, roomB.split());
		assertEquals("16x12 ffff0000 ff0000ff", shown());
	}

	@Test
	public void splitButtonsPlayInTheirQuarter() {
		screen = reachScreen(tap("Room B"));
		int[] ids = { R.id.ImageButtonPlay1, R.id.ImageButtonPlay2, R.id.ImageButtonPlay3, R.id.ImageButtonPlay4 };
		// Each button must set the receiver's split to i + 1 and also raise the frame count above
		// the one taken before its click, so a frame left from the previous split does not satisfy
		// the wait.
		for (int i = 0; i < 4; i++) {
			int split = i + 1, frames = roomB.frames();
			click(ids[i]);
			waitFor(() -> roomB.split() == split && roomB.frames() > frames);
		}
	}

	@Test
	public void stopEndsTheFrames() throws Exception {
		play();
		click(R.id.ImageButtonStop);
		waitFor(() -> roomB.split() == 0 && !roomB.showing());
		int frames = roomB.frames();
		// The sleep gives any frame still in flight time to arrive; an unchanged count afterwards
		// shows the frames stopped rather than slowed.
		Thread.sleep(300);
		assertEquals(frames, roomB.frames());
	}

	@Test
	public void pauseHoldsThePicture() throws Exception {
		play();
		click(R.id.ImageButtonPause);
		waitFor(roomB::held);
		int frames = roomB.frames();
		// A repaint during the hold must not reach the receiver. After pause is pressed again, the
		// new top-left colour must appear while the bottom-right colour stays.
		paint(0x00ff00);
		Thread.sleep(300);
		assertEquals(frames, roomB.frames());
		assertEquals("16x12 ffff0000 ff0000ff", shown());
		click(R.id.ImageButtonPause);
		waitFor(() -> roomB.frames() > frames);
		assertEquals("16x12 ff00ff00 ff0000ff", shown());
	}

	@Test
	public void soundStopsOnSlowFramesAndRestartsOnFastOnes() throws Exception {
		play();
		waitFor(() -> roomB.audioBytes() > 0);
		// A 600 ms delay in the receiver's frame answers must stop the screen's AudioSender. Two
		// byte counts 300 ms apart show that no more sound arrives, and removing the delay must
		// bring the sound back.
		roomB.setAckDelay(600);
		waitFor(() -> !screen.m_AudioSender.IsAudioSending());
		Thread.sleep(300);
		long bytes = roomB.audioBytes();
		Thread.sleep(300);
		assertEquals(bytes, roomB.audioBytes());
		roomB.setAckDelay(0);
		waitFor(() -> roomB.audioBytes() > bytes);
	}

	@Test
	public void failedSendShowsItsMessage() {
		play();
		roomB.dropFrames();
		waitMessage(R.string.STR_IDX_PROJ_TIMEOUT);
	}

	@Test
	public void failedCaptureShowsItsMessageAndSendsNoSound() throws Exception {
		screen = reachScreen(tap("Room B"));
		// With fb.image cleared after login, play must end in the capture error, and the two byte
		// counts must show that no sound flows.
		System.clearProperty("fb.image");
		click(R.id.ImageButtonPlay);
		waitMessage(R.string.STR_IDX_CAPTURE_ENGINE_ERROR);
		Thread.sleep(300);
		long bytes = roomB.audioBytes();
		Thread.sleep(300);
		assertEquals(bytes, roomB.audioBytes());
	}

	@Test
	public void unreadableFramebufferStopsTheLogin() {
		// Cleared before tapping, the same property must make the login itself fail with the
		// framebuffer message.
		System.clearProperty("fb.image");
		tap("Room B");
		waitMessage(R.string.STR_IDX_CANT_READ_FB);
	}

	/** The login that asked for the code closes, and its message stays on the scan screen. */
	@Test
	public void unreadableFramebufferAfterTheCodeShowsOnTheScan() {
		System.clearProperty("fb.image");
		Login login = tap("Room A");
		((EditText) login.findViewById(R.id.EditTextLoginCode)).setText("1234");
		login.findViewById(R.id.ButtonConnect).performClick();
		waitMessage(R.string.STR_IDX_CANT_READ_FB);
		// The dialog's context is unwrapped through its ContextWrapper layers down to an Activity,
		// which must be the scan screen and not the finishing login.
		Context c = ShadowAlertDialog.getLatestAlertDialog().getContext();
		while (!(c instanceof Activity))
			c = ((ContextWrapper) c).getBaseContext();
		assertSame(scan, c);
		assertTrue(login.isFinishing());
	}
}
