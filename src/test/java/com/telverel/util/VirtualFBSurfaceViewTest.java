package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceView;

import com.telverel.stubs.ShadowTurboJpegDecodeJni;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VirtualFBSurfaceViewTest.Jpeg.class, VirtualFBSurfaceViewTest.PictureCamera.class})
public class VirtualFBSurfaceViewTest {
	// the preview size the view picks from Robolectric's camera
	private static final int W = 640, H = 480;
	private VirtualFBSurfaceView view;

	/** Stand-in for the framework's native JPEG encoder behind YuvImage, which Robolectric lacks. */
	@Implements(YuvImage.class)
	public static class Jpeg {
		@RealObject
		private YuvImage yuv;

		@Implementation
		protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
			BufferedImage image = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < r.height(); y++) {
				for (int x = 0; x < r.width(); x++) {
					image.setRGB(x, y, ShadowTurboJpegDecodeJni.nv21ToArgb(yuv.getYuvData(), yuv.getWidth(),
							yuv.getHeight(), r.left + x, r.top + y));
				}
			}
			try {
				return ImageIO.write(image, "jpg", out);
			} catch (IOException e) {
				return false;
			}
		}
	}

	/**
	 * Robolectric's camera, whose picture is the JPEG a test gives it. A test may have its next
	 * picture fail, or its parameters come as copies, as a device's do.
	 */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		static byte[] picture;
		static boolean fails, copies;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			if (fails) {
				fails = false;
				throw new RuntimeException("takePicture failed");
			}
			shutter.onShutter();
			jpeg.onPictureTaken(picture, null);
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			if (!copies)
				return super.getParameters();
			Camera.Parameters copy = Camera.getEmptyParameters();
			copy.unflatten(super.getParameters().flatten());
			return copy;
		}
	}

	/** A front camera mounted at 270 degrees, on a display turned by 180. */
	private void open() {
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			info.orientation = 90 + 180 * id;
			ShadowCamera.addCameraInfo(id, info);
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		view = new VirtualFBSurfaceView(activity, new SurfaceView(activity), 0);
		view.changeCamera(1);
		view.startPreviewCamera();
	}

	@After
	public void close() {
		PictureCamera.copies = false;
		view.pause();
	}

	/** An NV21 frame, grey with a red top right quarter. */
	private static byte[] frame() {
		byte[] f = new byte[W * H * 3 / 2];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				boolean red = x >= W / 2 && y < H / 2;
				int c = W * H + y / 2 * W + x / 2 * 2;
				f[y * W + x] = (byte) (red ? 76 : 128);
				f[c] = (byte) (red ? 255 : 128);
				f[c + 1] = (byte) (red ? 85 : 128);
			}
		}
		return f;
	}

	/** Runs call, playing the camera: the buffer it asks for comes back filled with the frame. */
	private static <T> T withFrame(Callable<T> call) throws Exception {
		ShadowCamera camera = shadowOf(VirtualFBSurfaceView.mCameraDevice);
		List<byte[]> buffers = camera.getAddedCallbackBuffers();
		int asked = buffers.size();
		FutureTask<T> task = new FutureTask<>(call);
		new Thread(task).start();
		for (int i = 0; i < 500 && buffers.size() == asked; i++) {
			Thread.sleep(10);
		}
		byte[] buffer = buffers.get(asked);
		System.arraycopy(frame(), 0, buffer, 0, buffer.length);
		camera.invokePreviewCallback(buffer);
		return task.get(5, TimeUnit.SECONDS);
	}

	/** b is upright (480 x 640) and red in just the given quarter: 0 top left, 1 top right, 2 bottom left, 3 bottom right. */
	private static void assertRedIn(int quarter, Bitmap b) {
		assertEquals(H + "x" + W, b.getWidth() + "x" + b.getHeight());
		for (int q = 0; q < 4; q++) {
			int p = b.getPixel((q % 2 * 2 + 1) * H / 4, (q / 2 * 2 + 1) * W / 4);
			assertEquals("quarter " + q, q == quarter, Color.red(p) > 200 && Color.green(p) < 60);
		}
	}

	@Test
	public void framesComeMirroredAndTurnedAsJpegAndBitmap() throws Exception {
		open();
		byte[] jpeg = new byte[W * H * 3];
		int size = withFrame(() -> view.getJPEG(jpeg));
		// mirrored, then turned by 270 clockwise: the red top right goes bottom left
		assertRedIn(2, BitmapFactory.decodeByteArray(jpeg, 0, size));
		assertRedIn(2, withFrame(view::getBitmap));
	}

	@Test
	public void takePictureGivesTheListenerItsBitmap() throws Exception {
		open();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new YuvImage(frame(), ImageFormat.NV21, W, H, null).compressToJpeg(new Rect(0, 0, W, H), 85, out);
		PictureCamera.picture = out.toByteArray();
		LinkedBlockingQueue<Bitmap> thumbnails = new LinkedBlockingQueue<>();
		view.setOnThumbnailListener(thumbnails::add);
		// a picture that fails frees the camera; opened again, it takes the next one
		PictureCamera.fails = true;
		view.takePicture();
		for (int i = 0; i < 500 && VirtualFBSurfaceView.mCameraDevice != null; i++) {
			Thread.sleep(10);
		}
		view.startPreviewCamera();
		view.takePicture();
		// turned by 270 clockwise, not mirrored: the red top right goes top left
		assertRedIn(0, thumbnails.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void framesAfterFreeComeFromTheCameraOpenedAgain() throws Exception {
		open();
		view.free(view.getSurfaceView().getHolder());
		assertNull(view.getBitmap()); // the camera is open again, its first frame still to come
		assertRedIn(2, withFrame(view::getBitmap));
		view.free(view.getSurfaceView().getHolder());
		byte[] jpeg = new byte[W * H * 3];
		assertEquals(0, view.getJPEG(jpeg));
		int size = withFrame(() -> view.getJPEG(jpeg));
		assertRedIn(2, BitmapFactory.decodeByteArray(jpeg, 0, size));
	}

	@Test
	public void flashModeReachesTheCamera() {
		open();
		PictureCamera.copies = true;
		view.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, view.getFlashMode());
	}

	/** Camera 0 gives only 320 x 240 previews: a tap to focus after the switch keeps that size. */
	@Test
	public void focusAfterASwitchKeepsTheNewCamerasSettings() {
		Camera camera = Camera.open(0);
		Camera.Parameters stored = camera.getParameters(); // what camera 0 opens with from now on
		camera.release();
		String sizes = stored.get("preview-size-values");
		stored.set("preview-size-values", "320x240");
		try {
			open();
			view.changeCamera(0);
			view.setFocusArea(10, 10);
			assertEquals(320, VirtualFBSurfaceView.mCameraDevice.getParameters().getPreviewSize().width);
		} finally {
			stored.set("preview-size-values", sizes);
		}
	}
}
