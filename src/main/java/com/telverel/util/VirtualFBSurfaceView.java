/*
 * Wraps one android.hardware.Camera, opened on its own looper thread, and keeps its device,
 * Parameters, chosen preview sizes and latest NV21 preview frame in static fields, so every
 * instance shares one camera and getInstance returns the last one built. configureCamera picks a
 * preview size, works out the display rotation, registers mPreviewListener and starts the preview.
 * getOneShotPreviewBitmap, getBitmap and getJPEG clear mYuvImage, call mVirtualFBPre.run(), then
 * wait up to one second on the lock monitor for onPreviewFrame to store a frame and notify; the
 * frame is then rotated and, for the front camera, mirrored into a Bitmap or JPEG bytes. Taps
 * become focus and metering areas through an inverted view-to-camera matrix, and takePicture
 * captures on a worker thread and passes a rotated bitmap to OnThumbnailListener. pause and free
 * stop the preview and release the camera.
 */
package com.telverel.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(14)
public class VirtualFBSurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	private static final String TAG = "VirtualFBSurfaceView";
	/**
	 * Timeout in milliseconds for both ConditionVariable.block and Object.wait, so every wait for
	 * the camera thread or a frame gives up after one second.
	 */
	private static final int WAIT_FOR_COMMAND_TO_COMPLETE = 1000;
	/**
	 * Written by getCameraInstance on the camera thread and by changeCamera, and set to null by
	 * stopPreviewAndFreeCamera, so callers check it for null or reopen through getCameraInstance.
	 */
	public static Camera mCameraDevice;
	private SurfaceView mSurfaceView;
	/**
	 * Computed from the display rotation and mCameraId by VirtualFBUtil.getDisplayOrientation; it
	 * sets how frames are rotated and whether the preview frame width and height are swapped.
	 */
	private static int mRotationDegree; // the default rotation which can be
										// changed when other camera is chosen.
	public static Parameters mParameters;

	/**
	 * Largest supported preview size that fits within 800x480, as chosen by setPreviewSize.
	 */
	private static int mPreviewWidth;
	private static int mPreviewHeight;
	/**
	 * Picture size from the camera, raised to the preview size when it is smaller in both
	 * dimensions.
	 */
	private static int mPictureWidth;
	private static int mPictureHeight;

	/**
	 * Largest supported preview size overall. It is not reset between setPreviewSize calls, so a
	 * later camera replaces it only with a size at least as large in both dimensions, unless the
	 * model override applies.
	 */
	private static int mTheBiggestPreviewWidth;
	private static int mTheBiggestPreviewHeight;

	OnThumbnailListener mOnThumbnailListener;

	/**
	 * Latest preview frame. onPreviewFrame writes it on the camera thread, and readers set it to
	 * null first, so a non-null value after a wait means a new frame arrived.
	 */
	private static YuvImage mYuvImage = null;
	/**
	 * Reused across getJPEG calls and reset before each encode. Closing a ByteArrayOutputStream
	 * has no effect, so free leaves it usable.
	 */
	private static ByteArrayOutputStream mJPEGImage = null;
	/**
	 * Looper of the thread that opened the camera; getCameraInstance quits the previous one and
	 * pause quits and joins it.
	 */
	private static Looper mLooper = null;
	private Context mContext;

	/**
	 * Set with mWidth through setPreviewFrameWidth/Height: for 800x480 at a rotation of 90 or 270
	 * the frame width becomes 480 and the height 800.
	 */
	private static int mHeight = 0;// the meaningful height of the previewed YUV
									// frame after rotated.
	private static int mWidth = 0;// the meaningful width of the previewed YUV
									// frame after rotated.

	private static int mCameraId = 0;

	// an object used to trigger the Java class, VirtualFBCamPre, to perform
	// some specific actions.
	private static VirtualFBCamPre mVirtualFBPre = new VirtualFBCamPre();
	/**
	 * Used only as a plain object monitor, through synchronized, wait and notify, between the
	 * frame readers and onPreviewFrame.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	/**
	 * True when Build.PRODUCT and Build.MODEL match the strings checked in getCameraInstance and
	 * changeCamera; it turns off focus areas and enables mirroring and the 270-degree picture
	 * rotation for camera 0.
	 */
	private static boolean mIsNexus7 = false;
	
	/**
	 * Set to true once a frame has been obtained by one of the frame readers.
	 */
	public boolean mIsCameraRunning = false;
	/**
	 * Guards takePicture: false while a capture is in flight, set back to true by the picture
	 * callback or on failure.
	 */
	public boolean mIsSafeCamera = true;
	/**
	 * Condition behind the static lock() and unlock() pair.
	 */
	private static ConditionVariable mSig = new ConditionVariable();

	/**
	 * Last constructed instance, returned by getInstance; null until the constructor has run.
	 */
	private static VirtualFBSurfaceView sVirtualFBSurfaceView = null;

	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		public void onShutter() {
			Log.d(TAG, "VirtualFBSurfaceView::ShutterCallback onShutter");
			// Plays the key-click sound effect at the shutter; it needs mContext, set in the
			// constructor.
			AudioManager am = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			am.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	};
	/** callback once we finish taking an image **/
	private final Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		// Passed as the JPEG callback of takePicture, so data holds JPEG bytes that BitmapFactory
		// decodes.
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.d(TAG, "the picture has been taken");
			// The camera stops previewing after a capture, so the preview is restarted here before
			// the next frame request.
			mCameraDevice.startPreview();
			Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0,
					data.length);
			mIsSafeCamera = true;
			int displayRotation = VirtualFBUtil
					.getDisplayRotation((Activity) mContext);
			int imageOrientation = VirtualFBUtil.getDisplayOrientation(
					displayRotation, mCameraId);
			
			Log.i("AWSENDER","rawcallback imageOrientation "+imageOrientation +" mRotationDegree = " + mRotationDegree);
			// Camera 1, or camera 0 when mIsNexus7, reports 90 but is turned 270 instead; for
			// example the front camera at 90 is rotated 270 before being handed to the listener.
			if( (mCameraId  == 1 && imageOrientation == 90) ||
				(mCameraId  == 0 && mIsNexus7 && imageOrientation == 90) 	)
			{
				imageOrientation = 270;
			}
			bitmapPicture = VirtualFBUtil.rotateAndMirror(bitmapPicture,
					imageOrientation, false);
			// setOnThumbnailListener must have been called before a capture completes.
			mOnThumbnailListener.callback(bitmapPicture);
		}
	};
	/** object which is responsible to notifying the YUV frame to the listener. **/
	private static Camera.PreviewCallback mPreviewListener = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Mode 0 builds the frame at the chosen preview size and mode 1 at the largest size;
			// for any other value mYuvImage keeps whatever it held.
			if (data != null && data.length > 0) {
				try {
					if (mOptionPreviewFrame == 0) {
						mYuvImage = new YuvImage(data, ImageFormat.NV21,
								mPreviewWidth, mPreviewHeight, null);
					} else if (mOptionPreviewFrame == 1) {
						mYuvImage = new YuvImage(data, ImageFormat.NV21,
								mTheBiggestPreviewWidth,
								mTheBiggestPreviewHeight, null);
					}
				} finally {
					// The notify sits in finally, so a waiting reader wakes even when building the
					// YuvImage throws. It wakes one waiter in getOneShotPreviewBitmap, getBitmap
					// or getJPEG.
					synchronized (lock) {
						lock.notify();
					}
				}
			} else {
				Log.e(TAG,
						"VirtualFBSurfaceView::PreviewCallback onPreviewFrame ERROR data !!!!!!!!!!!!");

			}
		}
	};

	/**
	 * Each list holds a single Area with weight 1, created on first use; later taps rewrite its
	 * rect in place.
	 */
	private List<Area> mFocusArea;
	private List<Area> mMeteringArea;
	/**
	 * Chooses the frame size onPreviewFrame assumes; getBitmap and getJPEG reset it to 0 and
	 * reapply the preview size when it differs.
	 */
	private static int mOptionPreviewFrame = 0;
	/**
	 * Preview area in view coordinates, set by setPreviewSize; it bounds tap areas and sets their
	 * size.
	 */
	private final Rect mPreviewRect = new Rect(0, 0, 0, 0);
	private boolean mIsPortrait = false;

	static {
		if (mVirtualFBPre == null) {
			throw new NullPointerException(
					"cannot create a VirtualFBCamPre instance");
		}
	}

	public static void unlock() {
		// Closing then opening releases every thread blocked in lock() and leaves the condition
		// open.
		mSig.close();
		mSig.open();
	}

	/** do not continue the thread that calls this method */
	public static void lock() {
		// Closes first so the caller blocks with no timeout, even if an earlier unlock left it
		// open, until unlock is called.
		mSig.close();
		mSig.block();
	}

	public VirtualFBSurfaceView(Context context, final SurfaceView surfaceView,
			int flag) {
		// Opens camera mCameraId, 0 by default, and waits up to one second for the camera thread
		// before recording this as the shared instance.
		super(context);

		mSurfaceView = surfaceView;
		mContext = context;

		mMatrix = new Matrix();
		getCameraInstance(mCameraId);
		sVirtualFBSurfaceView = this;
	}

	public void startPreviewCamera() {
		Log.d(TAG, "VirtualFBSurfaceView::startPreviewCamera");
		// Configures and starts the preview before the holder callback is added; surfaceCreated
		// later points the preview at the surface.
		this.configureCamera(mSurfaceView.getHolder());
		mSurfaceView.getHolder().addCallback(this);
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	/** get exposure compensation step */
	public float getExposureCompensationStep() {
		// These getters read fresh parameters from the device and return 0 when the camera is null
		// or getParameters throws.
		float step = 0.0f;
		try {
			step = mCameraDevice.getParameters().getExposureCompensationStep();
			Log.d(TAG, "exposure compensation step: " + step);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return step;
	}

	/** get max exposure compensation */
	public int getMaxExposureCompensation() {
		int max = 0;
		try {
			max = mCameraDevice.getParameters().getMaxExposureCompensation();
			Log.d(TAG, "max exposure compensation: " + max);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return max;
	}

	/** get min exposure compensation */
	public int getMinExposureCompensation() {
		int min = 0;
		try {
			min = mCameraDevice.getParameters().getMinExposureCompensation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d(TAG, "max exposure compensation: " + min);
		return min;
	}

	/** get exposure compensation */
	public int getExposureCompensation() {
		int value = 0;
		try {
			value = mCameraDevice.getParameters().getExposureCompensation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/** set exposure compensation */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setExposureCompensation(int value) {
		// The value is applied only within the camera's min/max range and when
		// isAutoExposureLockSupported returns true; otherwise the call is ignored. It edits the
		// cached mParameters, so earlier focus edits are pushed again too.
		if ((value >= getMinExposureCompensation() && value <= getMaxExposureCompensation())
				&& mParameters.isAutoExposureLockSupported()) {
			mParameters.setExposureCompensation(value);
			mCameraDevice.setParameters(mParameters);
		}
	}

	/**
	 * A callback is called while take the picture to notify the registered
	 * listener of the generated thumbnail.
	 */
	public interface OnThumbnailListener {
		public void callback(Bitmap bitmaps);
	}

	public void setOnThumbnailListener(OnThumbnailListener listener) {
		mOnThumbnailListener = listener;
	}

	public List<String> getSupportedFlashModes() {
		// Null when no camera is open.
		return (mCameraDevice != null) ? mCameraDevice.getParameters()
				.getSupportedFlashModes() : null;
	}

	public String getFlashMode() {
		return (mCameraDevice != null) ? mCameraDevice.getParameters()
				.getFlashMode() : null;
	}

	public void setFlashMode(String flashMode) {
		if (mCameraDevice != null) {
			// getParameters gives a copy, which the camera takes only through setParameters.
			Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(flashMode);
			mCameraDevice.setParameters(params);
		}
	}

	public static boolean isFocusAreaSupported() {
		// Camera 1 and mIsNexus7 devices never report focus-area support; other cases defer to
		// VirtualFBUtil with the cached parameters.
		boolean isWebCam = (mCameraId == 1);
		if(isWebCam)
			return false;
		if(mIsNexus7)
			return false;
		
		return VirtualFBUtil.isFocusAreaSupported(mParameters);
	}

	private int getAreaSize() {
		// Tap area side is one eighth of the longer preview side: 800x480 gives 100.
		return Math.max(mPreviewRect.width(), mPreviewRect.height()) / 8;
	}

	public Rect getPreviewRect() {
		// Returns a copy so callers cannot change the internal rect.
		return new Rect(mPreviewRect);
	}

	private Matrix mMatrix;

	
	public void onSingleTapUp(View view, int x, int y) {

		setFocusArea(x, y);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public List<Area> getMeteringAreas() {
		return mMeteringArea;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public List<Area> getFocusAreas() {
		return this.mFocusArea;
	}

	public void setFocusArea(int x, int y) {
		Log.i("AWSENDER","VirtualFBSurfaceView::setFocusArea x = "+x +" y = "+y);
		// Ignored for camera 1 and mIsNexus7, matching isFocusAreaSupported. Otherwise mParameters
		// must be non-null, and a failing setParameters is only logged.
		if (mCameraId == 1 || mIsNexus7) {
			return;
		}
		
		this.initializeFocusAreas(x, y);
		this.initializeMeteringAreas(x, y);

		mParameters.setFocusAreas(this.getFocusAreas());
		mParameters.setMeteringAreas(this.getMeteringAreas());

		try {
			mCameraDevice.setParameters(mParameters);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initializeMeteringAreas(int x, int y) {

		if (mMeteringArea == null) {
			mMeteringArea = new ArrayList<Area>();
			mMeteringArea.add(new Area(new Rect(), 1));
		}
		// The metering area is 1.5 times the focus area: 150 against 100 for an 800x480 preview.
		calculateTapArea(x, y, 1.5f, mMeteringArea.get(0).rect);
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void initializeFocusAreas(int x, int y) {
		if (mFocusArea == null) {
			mFocusArea = new ArrayList<Area>();
			mFocusArea.add(new Area(new Rect(), 1));
		}
		calculateTapArea(x, y, 1f, mFocusArea.get(0).rect);
	}

	private void setMatrix(final int width, final int height) {
		// A zero size keeps the previous mMatrix, which is identity until set. The camera-to-view
		// matrix is inverted so view taps map to camera coordinates; Matrix.invert leaves mMatrix
		// unchanged if there is no inverse.
		if (width != 0 && height != 0) {
			Matrix matrix = new Matrix();
			VirtualFBUtil.prepareMatrix(matrix, false, mRotationDegree, width,
					height);

			matrix.invert(mMatrix);
		}
	}

	private void calculateTapArea(int x, int y, float areaMultiple,
			Rect rect) {
		int areaSize = (int) ((float) getAreaSize() * areaMultiple);
		Log.d(TAG,"calculateTapArea::area size = "+areaSize );
		// The bounds keep the square inside mPreviewRect: for width 800 and size 100 the left edge
		// is bounded by 0 and 700, so a tap at the edge still yields a full-size area.
		int value0 = VirtualFBUtil.clamp(x - areaSize / 2,
				mPreviewRect.left, mPreviewRect.right - areaSize);
		int value1 = VirtualFBUtil.clamp(y - areaSize / 2,
				mPreviewRect.top, mPreviewRect.bottom - areaSize);
		
		RectF rectF = new RectF(value0, value1, value0 + areaSize, value1
				+ areaSize);
		// Converts the view-space square into camera coordinates and writes it into the Area's
		// rect in place.
		mMatrix.mapRect(rectF);
		VirtualFBUtil.rectFToRect(rectF, rect);
	}

	public void setPreviewSize(final int width, final int height) {
		// The rect and matrix are rebuilt only when the size really changes.
		if (mPreviewRect.width() != width || mPreviewRect.height() != height) {
			this.setPreviewRect(new Rect(0, 0, width, height));
			this.setMatrix(width, height);
		}
	}

	public void setPreviewRect(Rect previewRect) {
		if (!mPreviewRect.equals(previewRect)) {
			mPreviewRect.set(previewRect);
		}
	}

	public void setAutoFlashMode() {
		if (mCameraDevice == null) {
			return;
		}
		// The flash setters work on a fresh getParameters copy, not mParameters, and only log a
		// failing setParameters.
		Camera.Parameters params = mCameraDevice.getParameters();

		params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
		try {
			mCameraDevice.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOnFlashMode() {
		if (mCameraDevice == null) {
			return;
		}
		Camera.Parameters params = mCameraDevice.getParameters();

		params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
		try {
			mCameraDevice.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOffFlashMode() {
		if (mCameraDevice == null) {
			return;
		}
		Camera.Parameters params = mCameraDevice.getParameters();

		params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		try {
			mCameraDevice.setParameters(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void takePicture() {
		Log.d(TAG, "VirtualFBSurfaceView::takePicture");
		// Returns at once; the capture runs on a new thread so the caller never blocks on the
		// camera.
		Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// mIsSafeCamera blocks a second capture until the picture callback sets it back to
				// true. If takePicture throws, the camera is freed and the flag set back to true.
				// The view's lock makes the check and the set one step for two quick calls.
				synchronized (VirtualFBSurfaceView.this) {
					if (mIsSafeCamera && mCameraDevice != null) {
						mIsSafeCamera = false;

						try {
							Log.d(TAG, "It is ready to take a picture");
							mCameraDevice.takePicture(mShutterCallback, null,
									rawCallback);
						} catch (RuntimeException e) {
							Log.e(TAG, "takepicture runtime exception" + e);
							// Frees the camera and sets mCameraDevice to null; getBitmap and
							// getJPEG reopen it on their next call.
							stopPreviewAndFreeCamera();
							mIsSafeCamera = true;
						}
					}
				}
			}
		});
		mThread.setName("takePicture thread");
		mThread.start();

	}

	public static VirtualFBSurfaceView getInstance() {
		return sVirtualFBSurfaceView;
	}

	
	/**
	 * Once the Application executed onPause() life cycle, this camera should be
	 * quit.
	 **/
	public void pause() {
		// Quits the camera thread's looper and joins that thread before releasing the device.
		// mLooper must already be set by getCameraInstance.
		mLooper.quit();
		try {
			mLooper.getThread().join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d(TAG, "Stop the camera, free it!");
		VirtualFBSurfaceView.stopPreviewAndFreeCamera();
	}

	/**
	 * After all of operations are executed, this function is called finally to
	 * remove the listener (SurfaceHolder.Callback in this case)
	 **/
	public void free(SurfaceHolder holder) {
		// Releases the camera, detaches this holder callback, recycles the shared bitmap and
		// clears the cached frame and parameters; configureCamera or getCameraInstance set the
		// parameters again.
		VirtualFBSurfaceView.stopPreviewAndFreeCamera();
		Log.d(TAG, "Remove surface holder's callback");
		holder.removeCallback(this);
		if (mTempBitmap != null) {
			Log.d(TAG, "The bitmap [" + mTempBitmap + "] is masked as being recycled");
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
		if (mJPEGImage != null) {
			try {
				Log.d(TAG, "The jpeg image [" + mJPEGImage + "] is flushed and close");
				mJPEGImage.flush();
				mJPEGImage.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mYuvImage = null;
		mParameters = null;
	}

	/**
	 * Shared result of the bitmap getters. Each new fetch recycles it, so a bitmap returned
	 * earlier becomes unusable after the next call.
	 */
	private static Bitmap mTempBitmap = null;

	/**
	 * Triggers a preview frame, waits for it to arrive in onPreviewFrame() and
	 * returns it as a rotated (and for the front camera mirrored) bitmap.
	 */
	public Bitmap getOneShotPreviewBitmap() {
		Log.d(TAG, "VirtualFBSurfaceView::getOneShotPreviewBitmap()");
		// Cleared first so a non-null value after run() can only come from a new frame.
		mYuvImage = null;
		mVirtualFBPre.run();
		if ( mYuvImage == null ) {
			mIsCameraRunning = true;
			// this is not instant if no YUV frame is notified to this function
			synchronized (lock) {
				try {
					// Waits at most one second for the notify from onPreviewFrame.
					lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
				} catch (InterruptedException ie) {
					Log.e(TAG,
							"Cannot satisfy the wating thread because no an image is coming!");
				}
			}

			if ( mYuvImage == null) {
				Log.w(TAG,
						"This thread cannot have the latest preview image, use the previous one to be a surrogate.");
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (mYuvImage != null ) {
			Log.w(TAG, "The image is not null");
			if ( mTempBitmap != null ) {
				Log.d(TAG, "TempBitmap: [" + mTempBitmap + "] is recycled");
				mTempBitmap.recycle();
			}
			mTempBitmap = null;
			// Compresses the whole frame to JPEG at quality 85; when no frame came, out stays
			// empty.
			mYuvImage.compressToJpeg(
					new Rect(0, 0, mYuvImage.getWidth(), mYuvImage.getHeight()),
					85, out);
		}
		// degree: the angle to rotate an image. Valid values are 0, 90, 180,
		// and 270
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// Only the front camera is mirrored here; both branches rotate by mRotationDegree.
			mTempBitmap = setMirrorAndRotate(out, mRotationDegree, true);
		} else {
			mTempBitmap = setMirrorAndRotate(out, mRotationDegree, false);
		}
		try {
			out.flush();
			out.close(); 
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mTempBitmap;
	}

	public Bitmap getBitmap() {
		Log.d(TAG, "getBitmap()");
		mYuvImage = null;
		// A freed camera is reopened at the preview size in mode 0 before a frame is requested.
		if (mCameraDevice == null) {
			getCameraInstance(mCameraId);

			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			// The preview is stopped before the size is changed and the callback reinstalled, then
			// started again.
			mCameraDevice.stopPreview();
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			set720x480PreviewSize(mRotationDegree);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		} else {
			if (mOptionPreviewFrame != 0) {
				mOptionPreviewFrame = 0;
				mVirtualFBPre.setCamera(mCameraDevice);
				mCameraDevice.stopPreview();
				mVirtualFBPre.setWidth(mPreviewWidth);
				mVirtualFBPre.setHeight(mPreviewHeight);
				set720x480PreviewSize(mRotationDegree);
				mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
				mCameraDevice.startPreview();
			}

		}

		// this is not instant if no YUV frame is notified to this function
		synchronized (lock) {
			try {
				// run() is called while this thread holds the monitor, so the camera thread's
				// synchronized notify cannot run until wait releases it, and the notify is not
				// missed.
				mVirtualFBPre.run();
				lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
			} catch (InterruptedException ie) {
				Log.e(TAG,
						"cannot satisfy the wating thead because no an image is coming!");

			}
		}

		if (mYuvImage == null) {
			Log.w(TAG, "mYuvImage is null");
			// Returns null when no frame arrives within one second.
			return null;
		} else {
			if (mYuvImage != null) {
				mIsCameraRunning = true;
				if (mTempBitmap != null) {
					mTempBitmap.recycle();
				}
				mTempBitmap = null;

				// Creates an RGB_565 bitmap at the frame size and passes it with the NV21 bytes
				// and the format flags to TurboJpegDecodeJni.TurboJpegYUVToRGBBitmap.
				mTempBitmap = Bitmap.createBitmap(mYuvImage.getWidth(),mYuvImage.getHeight(),
						Bitmap.Config.RGB_565);
				
				TurboJpegDecodeJni.TurboJpegYUVToRGBBitmap(mYuvImage.getYuvData(),
										mYuvImage.getWidth(),
										mYuvImage.getHeight(),
										TurboJpegDecodeJni.YUVFMT.NV21,
										TurboJpegDecodeJni.RGBFMT.RGB565,
										mTempBitmap);

			}
		}

		// Mirrors for the front camera, or for the back camera when mIsNexus7, then rotates by
		// mRotationDegree.
		if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT 
			|| (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK && mIsNexus7 )) {
			mTempBitmap = setMirrorAndRotateBitmap(mTempBitmap,
					mRotationDegree, true);
		} else {
			mTempBitmap = setMirrorAndRotateBitmap(mTempBitmap,
					mRotationDegree, false);
		}
		return mTempBitmap;
		
		
	}

	/** start to notify the YUV image to the receiver */
	public int getJPEG(byte[] jpgData) throws InterruptedException {
		// Returns the JPEG length written into jpgData, or 0 when no frame arrived; jpgData must
		// hold the whole JPEG or arraycopy throws. Interruption of the wait propagates to the
		// caller.
		mYuvImage = null;
		int size = 0;
		boolean bReopened = false;

		if (mCameraDevice == null) {
			// A freed camera is reopened and its preview set up again, as getBitmap does.
			getCameraInstance(mCameraId);
			bReopened = true;
		}

		if (mOptionPreviewFrame != 0 || bReopened) {
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			mCameraDevice.stopPreview();
			set720x480PreviewSize(mRotationDegree);

			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		}
		mVirtualFBPre.run();
		synchronized (lock) {
			lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);

		}

		if (mYuvImage == null) {
			Log.w(TAG, "no YUV frame is arrived!");
		} else {
			if (mJPEGImage == null) {
				mJPEGImage = new ByteArrayOutputStream();
			}

			if (mYuvImage != null) {
				mIsCameraRunning = true;
				if (mTempBitmap != null) {
					mTempBitmap.recycle();
				}
				mTempBitmap = null;

				mJPEGImage.reset();
				//mirror
				boolean isMirror = false;
				if (mCameraId == Camera.CameraInfo.CAMERA_FACING_FRONT 
					|| (mCameraId == Camera.CameraInfo.CAMERA_FACING_BACK && mIsNexus7 )) {
					isMirror = true;
				}
				if (isMirror ) {
					// Mirroring and rotation work in place on the array returned by getYuvData, so
					// the frame's own buffer is changed.
					ImageUtilJni.mirrorYUV420(mYuvImage.getYuvData(), mYuvImage.getWidth(), mYuvImage.getHeight());
				}

				//rotate
				if( mRotationDegree != 0 ){
					ImageUtilJni.rotateYUV420(mYuvImage.getYuvData(), mYuvImage.getWidth(), mYuvImage.getHeight(), mRotationDegree);
				}
				
				// width and height are swapped after a 90/270 rotation
				if( mRotationDegree == 90 || mRotationDegree == 270 ){
					// A 90 or 270 rotation turns an 800x480 frame into 480x800, so a new YuvImage
					// over the same bytes gets swapped dimensions.
					mYuvImage=new YuvImage(mYuvImage.getYuvData(), ImageFormat.NV21, mYuvImage.getHeight(), mYuvImage.getWidth(),  null);
				}
				mYuvImage.compressToJpeg(
					new Rect(0, 0, mYuvImage.getWidth(), mYuvImage.getHeight()), 85,
					mJPEGImage);
				System.arraycopy(mJPEGImage.toByteArray(), 0, jpgData, 0,
						mJPEGImage.size());

				size = mJPEGImage.size();

			}
		}
		return size;
	}

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}

	public void changeCamera(int cameraID) {
		// Ignored on devices with fewer than two cameras.
		if (Camera.getNumberOfCameras() < 2) {
			return;
		}
		mCameraId = cameraID;
		Log.d(TAG, "VirtualFBSurfaceView::mCameraId="  + mCameraId);
		if (mCameraDevice != null) {
			mCameraDevice.stopPreview();
			mCameraDevice.release();
		}

		// Opened on the calling thread rather than the looper thread, so its callbacks use the
		// caller's looper, or the main looper if the caller has none.
		mCameraDevice = Camera.open(cameraID);
		mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
		try {
			mCameraDevice.setPreviewDisplay(mSurfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (Build.PRODUCT.equalsIgnoreCase("nakasi")
				&& Build.MODEL.equalsIgnoreCase("nexus 7")) {
			mIsNexus7 = true;
		} else {
			mIsNexus7 = false;
		}
		Camera.Parameters params = mCameraDevice.getParameters();
		// Recomputes and applies the preview and picture sizes for the new camera.
		setPreviewSize(params);
		// Later focus and exposure changes go to the new camera's parameters.
		mParameters = params;

		VirtualFBUtil.setCameraDisplayOrientation((Activity) this.mContext,
				cameraID, this.mCameraDevice);
		mCameraDevice.startPreview();
	}

	public void configureCamera(SurfaceHolder holder) {
		Log.d(TAG, "VirtualFBSurfaceView::mCameraDevice="
				+ (mCameraDevice != null ? mCameraDevice.getClass().getName() : null)
				+ ", mCameraId=" + mCameraId);

		// Opens the camera through the looper thread if none is held.
		if (mCameraDevice == null) {
			getCameraInstance(mCameraId);

		}
		Camera.Parameters params = mCameraDevice.getParameters();
		setPreviewSize(params);

		mParameters = params;
		mVirtualFBPre.setWidth(mPreviewWidth);
		mVirtualFBPre.setHeight(mPreviewHeight);

		// Returns the orientation angle of the camera image that
		// degree: the angle to rotate an image. Valid values are 0, 90, 180,
		// and 270
		mRotationDegree = VirtualFBUtil
				.getDisplayRotation((Activity) this.mContext);
		// Combines the display rotation with the camera id to get the angle frames are rotated by.
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(
				mRotationDegree, mCameraId);
		// Pushes the preview size into mParameters and sets the frame width and height for the
		// rotation.
		set720x480PreviewSize(mRotationDegree);
		VirtualFBUtil.setCameraDisplayOrientation((Activity) this.mContext,
				mCameraId, this.mCameraDevice);
		// from here on preview frames are delivered to onPreviewFrame, which
		// stores the latest one in mYuvImage and signals the waiting thread.
		mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
		mCameraDevice.startPreview();
		try {
			mCameraDevice.setPreviewDisplay(holder);
		} catch (IOException e1) {
			e1.printStackTrace();
		}

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, tell the camera where to draw.
		Log.d(TAG, "VirtualFBSurfaceView::surfaceCreated()");

		try {
			// Catches the NullPointerException thrown when no camera is open yet.
			mCameraDevice.setPreviewDisplay(holder);
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, int format, int w,
			int h) {
		try {
			Log.v(TAG, "VirtualFBSufaceView::surfaceChanged: " + holder + " width= " + w + " height= " + h
					+ " preview format" + mCameraDevice.getParameters().getPreviewFormat());

			// Any configuration other than landscape counts as portrait.
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mIsPortrait = false;
			} else {
				mIsPortrait = true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "VirtualFBSurface.surfaceDestroyed [" + holder + "]");

	}

	/**
	 * Decodes the jpeg image in the stream and applies rotation and mirroring
	 * to it.
	 * 
	 * @param out
	 *            - a stream holding the jpeg image. <br>
	 * @param degree
	 *            - a degree to rotate the image, Valid values are 0, 90, 180,
	 *            and 270 .
	 * @param mirror
	 *            - a flag indicating whether the bitmap is going to be mirrored
	 *            or not.<br>
	 * @return the rotated and mirrored bitmap. <br>
	 * 
	 */
	private static Bitmap setMirrorAndRotate(ByteArrayOutputStream out,
			int degree, boolean mirror) {
		Log.d(TAG, "VirtualFBSurfaceView::setMirrorAndRotate degree=" + degree + ", mirror=" + mirror);
		// BitmapFactory returns null when the stream holds no decodable image, for example when no
		// frame was compressed.
		Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0,
				out.size());
		return VirtualFBUtil.rotateAndMirror(bmp, degree, mirror);
	}

	private static Bitmap setMirrorAndRotateBitmap(Bitmap bmp, int degree,
			boolean mirror) {
		return VirtualFBUtil.rotateAndMirror(bmp, degree, mirror);
	}

	protected void setFocusMode(Parameters camParams) {
		// Switches to continuous-video focus only when it is supported and not already set. Only
		// camParams is edited, so the caller must pass it to setParameters.
		if (VirtualFBUtil.isSupported(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,camParams.getSupportedFocusModes())) {
			if (!camParams.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
				camParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			}
		}
	}

	/**
	 * Adjust Height and Width when previewImage rotated.
	 * 
	 */
	protected void set720x480PreviewSize(int mRotationDegree) {
		// Applies the size chosen by setPreviewSize, whatever it is, and sets the frame width and
		// height for the given rotation. The parameter hides the field of the same name.
		mParameters.setPreviewSize(mPreviewWidth, mPreviewHeight);

		if (mRotationDegree == 90 || mRotationDegree == 270) {
			this.setPreviewFrameWidth(mPreviewHeight);
			this.setPreviewFrameHeight(mPreviewWidth);
		} else {
			this.setPreviewFrameWidth(mPreviewWidth);
			this.setPreviewFrameHeight(mPreviewHeight);
		}

		Log.d(TAG, "set the adjust values of the preview frame width: " + mPreviewWidth + ", height: " + mPreviewHeight);

		// Pushes every field of mParameters, including earlier focus and exposure edits.
		mCameraDevice.setParameters(mParameters);

	}

	protected void setPreviewSize(Parameters camParams) {
		// Reset so the scan below starts from zero.
		mPreviewWidth = 0;
		mPreviewHeight = 0;
		mPictureHeight = 0;
		mPictureWidth = 0;

		// Find the biggest preview size within 800x480.
		List<Camera.Size> supportedSizes = camParams.getSupportedPreviewSizes();
		for (int i = 0; i < supportedSizes.size(); i++) {
			Log.d(TAG, "the preview sizes: [ ,widht= " + supportedSizes.get(i).width + " ,height=" + supportedSizes.get(i).height	+ "]");
			if (supportedSizes.get(i).width <= 800
					&& supportedSizes.get(i).height <= 480) {
				// A size replaces the current choice only if it is at least as large in both
				// dimensions: for [800x450, 720x480] the result is 800x450, because 720x480 is
				// narrower.
				if (mPreviewWidth <= supportedSizes.get(i).width
						&& mPreviewHeight <= supportedSizes.get(i).height) {
					mPreviewWidth = supportedSizes.get(i).width;
					mPreviewHeight = supportedSizes.get(i).height;
				}
			}

			// Find the biggest preview size overall.
			if (mTheBiggestPreviewWidth <= supportedSizes.get(i).width
					&& mTheBiggestPreviewHeight <= supportedSizes.get(i).height) {
				mTheBiggestPreviewWidth = supportedSizes.get(i).width;
				mTheBiggestPreviewHeight = supportedSizes.get(i).height;
			}
		}

		mPictureWidth = camParams.getPictureSize().width;
		mPictureHeight = camParams.getPictureSize().height;

		// The picture size is raised only when it is smaller than the preview in both dimensions.
		if (mPictureWidth < mPreviewWidth && mPictureHeight < mPreviewHeight) {
			mPictureWidth = mPreviewWidth;
			mPictureHeight = mPreviewHeight;
		}

		// On the listed models the largest preview size is forced to 1280x720.
		if (Build.MODEL.equalsIgnoreCase("t5")
				|| Build.MODEL.equalsIgnoreCase("eben t6")
				|| Build.MODEL.equalsIgnoreCase("eben t7")) {
			mTheBiggestPreviewWidth = 1280;
			mTheBiggestPreviewHeight = 720;
		}

		Log.d(TAG, "set previewSize: width= " + mPreviewWidth);
		Log.d(TAG, "set previewSize: Height= " + mPreviewHeight);

		camParams.setPreviewSize(mPreviewWidth, mPreviewHeight);
		camParams.setPictureSize(mPictureWidth, mPictureHeight);

		// mVirtualFBPre gets the current device and the chosen size.
		mVirtualFBPre.setCamera(mCameraDevice);
		mVirtualFBPre.setWidth(mPreviewWidth);
		mVirtualFBPre.setHeight(mPreviewHeight);

		// Returns the orientation angle of the camera image that
		// degree: the angle to rotate an image. Valid values are 0, 90, 180,
		// and 270
		int temp = VirtualFBUtil
				.getDisplayRotation((Activity) this.mContext);
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(temp,	mCameraId);

		Log.d(TAG, "get Display Rotation = " + temp	+ ", Display Orientation = " + mRotationDegree);

		if (mRotationDegree == 90 || mRotationDegree == 270) {
			this.setPreviewFrameWidth(mPreviewHeight);
			this.setPreviewFrameHeight(mPreviewWidth);
		} else {
			this.setPreviewFrameWidth(mPreviewWidth);
			this.setPreviewFrameHeight(mPreviewHeight);
		}

		// Applies camParams to the device; callers then keep it as mParameters.
		mCameraDevice.setParameters(camParams);

	}

	private void adjustByRatio(Parameters camParams) {
		List<Camera.Size> supportedSizes = camParams.getSupportedPreviewSizes();
		for (int i = 0; i < supportedSizes.size(); i++) {
			// Same scan as setPreviewSize, limited to width/height ratios from 1.6 to 1.8: 800x480
			// gives 1.667 and qualifies, 640x480 gives 1.333 and does not. It starts from the
			// current size, so only larger qualifying sizes replace it.
			if (supportedSizes.get(i).width <= 800
					&& supportedSizes.get(i).height <= 480) {

				float higherBound = 1.8f;
				float lowerBound = 1.6f;
				float ratio = (float) supportedSizes.get(i).width
						/ supportedSizes.get(i).height;
				Log.d(TAG, "upper bound " + higherBound + "lower bound"
						+ lowerBound + " ratio: " + ratio);
				if ((ratio >= lowerBound && ratio <= higherBound)) {
					if (mPreviewWidth <= supportedSizes.get(i).width
							&& mPreviewHeight <= supportedSizes.get(i).height) {
						Log.d(TAG, " changed");
						mPreviewWidth = supportedSizes.get(i).width;
						mPreviewHeight = supportedSizes.get(i).height;
					}
				}
			}
		}
	}

	public static void stopPreviewAndFreeCamera() {
		Log.w(TAG, "stopPreview and freeCamera are called");
		if (mCameraDevice != null) {
			Log.w(TAG, "stopPreview and freeCamera are called::mCameraDevice is not null");
			// Wakes any threads waiting on the camera object's monitor before the device is
			// released.
			synchronized (mCameraDevice) {
				mCameraDevice.notifyAll();
			}
			// Stop the camera preview
			mCameraDevice.stopPreview();
			// The preview callback is cleared before release so no frame arrives on a released
			// camera.
			mCameraDevice.setPreviewCallback(null);
			// Release the Camera
			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

	/**
	 * Opens the camera on a new looper thread so its callbacks run there, then waits up to one
	 * second. After a timeout it goes on even if mCameraDevice is not yet set.
	 */
	public static void getCameraInstance(final int cameraId) {
		Log.d(TAG, "VirtualFBSurfaceView::mCameraId=" + mCameraId);
		// The looper of an earlier opening ends, as the new thread below takes over the camera.
		if (mLooper != null)
			mLooper.quit();
		ConditionVariable startDone = new ConditionVariable();
		// the camera is opened on its own looper thread
		Thread t = new Thread("camera thread") {
			public void run() {
				Log.v(TAG, "start loopRun");
				Looper.prepare();

				// Replaces the reference to the quit looper with this thread's looper.
				mLooper = Looper.myLooper();

				try {
					// Any camera still held is released before reopening, and the parameters
					// are the new camera's. If open fails, mCameraDevice stays null.
					stopPreviewAndFreeCamera();
					mCameraDevice = Camera.open(cameraId);
					mParameters = mCameraDevice.getParameters();
				} catch (RuntimeException e) {
					Log.e(TAG, "Fail to open camera." + e);
				}
				Log.v(TAG, "camera is opened");

				// Signalled even when open fails, so the caller does not wait for the full
				// timeout.
				startDone.open();
				// Runs the camera callbacks on this thread until the looper is quit.
				Looper.loop();

				Log.v(TAG, "getCameraInstance: quit");
			}
		};
		t.start();
		Log.v(TAG, "start waiting for looper");
		if (!startDone.block(WAIT_FOR_COMMAND_TO_COMPLETE)) {
			Log.v(TAG, "initializeMessageLooper: start timeout");
		}
		if (Build.PRODUCT.equalsIgnoreCase("nakasi")
				&& Build.MODEL.equalsIgnoreCase("nexus 7")) {
			mIsNexus7 = true;
		} else {
			mIsNexus7 = false;
		}
	}

	public void onOrientationChanged(final int orientation) {
		Log.d(TAG, "VirtualFBSurfaceView::onOrientationChanged");
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(mCameraId, info);
		// Rounds to the nearest multiple of 90: 100 gives 90, and 350 gives 360.
		int orientation2D = (orientation + 45) / 90 * 90;

		int rotation;

		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			// Front camera with sensor orientation 270 at 90 gives 180. Back camera with sensor 90
			// at 90 gives 180, and at 360 gives 90.
			rotation = (info.orientation - orientation2D + 360) % 360;
		} else {
			rotation = (info.orientation + orientation2D) % 360;
		}
		// Only the cached mParameters change; the rotation reaches the camera with the next
		// setParameters(mParameters).
		mParameters.setRotation(rotation);
	}

	private void setPreviewFrameWidth(int width) {
		mWidth = width;
	}

	public int getCameraId() {
		return this.mCameraId;
	}

	private static void setPreviewFrameHeight(int height) {
		mHeight = height;
	}

	/**
	 * Width and height are already swapped for a rotation of 90 or 270.
	 */
	public static int getPreviewFrameWidth() {
		return mWidth;
	}

	public static int getPreviewFrameHeight() {
		return mHeight;
	}


}
