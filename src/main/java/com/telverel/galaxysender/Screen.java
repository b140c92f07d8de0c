package com.telverel.galaxysender;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;

import com.telverel.util.Tools;
import com.telverel.wps.AudioSender;
import com.telverel.wps.IBClient;
import com.telverel.wps.WPSException;

public class Screen extends Activity implements OrientationListener {
	private static final String TAG = "AWSENDER";

	private static final int MENU_RES = Menu.FIRST;
	private static final int MENU_CODEC = Menu.FIRST + 10;
	private static final int MENU_ROTATE = Menu.FIRST + 20;
	private static final int MENU_AUDIO = Menu.FIRST + 21;

	/**
	 * Set while a turn of the device restarts the play; the client's start and stop callbacks
	 * wait for it in waitRotateDone.
	 */
	public static boolean m_bRotating = false;
	public static boolean m_bAutoRotate = false;
	/**
	 * Null while audio projection is off, so OnStartPlayImage starts no sound.
	 */
	public AudioSender m_AudioSender = null;
	public SharedPreferences m_Settings = null;
	/**
	 * The split of the play as OnStartPlayImage got it (-128 the whole screen, 1 to 4 a quarter);
	 * Stop sets it to 0. DrawButton takes a split other than 0 for a play running.
	 */
	public int m_nCurrentSplitScreen = 0;

	private boolean m_bPause = false;
	private boolean m_bFinishActivity = false;
	private int m_nPlayDegree = 0;

	private ImageButton btnPlay;
	private ImageButton btnStop;
	private ImageButton btnPause;
	private ImageButton[] btnPlaySplit = new ImageButton[4];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "Screen:: OnCreate()");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen);

		Global.m_ScreenContext = this;
		m_Settings = getSharedPreferences(Global.PREF_NAME, 0);
		if (com.telverel.wps.Global.bAudioProjection)
			m_AudioSender = new AudioSender();

		btnPlay = (ImageButton) findViewById(R.id.ImageButtonPlay);
		btnStop = (ImageButton) findViewById(R.id.ImageButtonStop);
		btnPause = (ImageButton) findViewById(R.id.ImageButtonPause);

		btnPlay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				StartPlay((byte) -128, PlayDegree(), false);
			}
		});

		int splitIds[] = { R.id.ImageButtonPlay1, R.id.ImageButtonPlay2, R.id.ImageButtonPlay3, R.id.ImageButtonPlay4 };
		for (int i = 0; i < 4; ++i) {
			final byte split = (byte) (i + 1);
			btnPlaySplit[i] = (ImageButton) findViewById(splitIds[i]);
			btnPlaySplit[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					StartPlay(split, PlayDegree(), false);
				}
			});
		}

		btnStop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_nCurrentSplitScreen = 0;
				m_bPause = false;
				DrawButton();
				new Thread("StopPlay") {
					public void run() {
						try {
							Global.wpsClient.RequestStopPlayImage();
						} catch (WPSException e) {
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
						}
					}
				}.start();
			}
		});

		btnPause.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final boolean bPause = !m_bPause;
				m_bPause = bPause;
				DrawButton();
				new Thread("PausePlay") {
					public void run() {
						try {
							Global.wpsClient.PausePlayImage(bPause);
						} catch (WPSException e) {
							Global.wpsClient.ShowErrorMessage(Screen.this, e);
						}
					}
				}.start();
			}
		});

		// The projection goes on behind the home screen.
		findViewById(R.id.ImageButtonHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// OrientationManager's handler belongs to the thread that first uses the class, which
		// must be this one, not a thread of the client's callbacks.
		if (OrientationManager.isSupported() && m_bAutoRotate)
			OrientationManager.startListening(this, this);

		DrawButton();
	}

	@Override
	protected void onDestroy() {
		Log.v(TAG, "Screen:: onDestroy()");
		OrientationManager.stopListening();

		// The receiver closed the connection: nothing is left to log out of.
		if (m_bFinishActivity) {
			if (null != m_AudioSender)
				m_AudioSender.StopAudioSender();
			Tools.releaseCapMethod(this);
		}
		if (Global.m_ScreenContext == this)
			Global.m_ScreenContext = null;

		super.onDestroy();
	}

	/**
	 * The device's rotation as the orientation listener last read it; without auto-rotate the
	 * play stays upright.
	 */
	private int PlayDegree() {
		return m_bAutoRotate ? OrientationManager.getCurrentDegree() : 0;
	}

	/**
	 * Sets the client's capture settings, the image codec of the menu and the rotation, and asks
	 * the receiver to play the split; a restart stops the running play first, with m_bRotating
	 * set. The requests go over the network, so they leave the UI thread.
	 */
	private void StartPlay(final byte split, final int degree, final boolean bRestart) {
		Global.wpsClient.imageCodec = m_Settings.getInt("imagecodec", WPSClientAdapter.IC_DEFAULT);
		m_nPlayDegree = degree;
		if (bRestart)
			m_bRotating = true;
		new Thread("StartPlay") {
			public void run() {
				try {
					if (bRestart)
						Global.wpsClient.RequestStopPlayImage();
					Global.wpsClient.SetPlayImageForAndroid(null, false, false, 1, degree, IBClient.TRI_BOOL.TB_TRUE);
					Global.wpsClient.RequestStartPlayImage(split);
				} catch (WPSException e) {
					Global.wpsClient.ShowErrorMessage(Screen.this, e);
				} finally {
					if (bRestart)
						m_bRotating = false;
				}
			}
		}.start();
	}

	/**
	 * Called from the client's threads; the buttons change on the UI thread.
	 */
	public void DrawButton() {
		runOnUiThread(new Runnable() {
			public void run() {
				boolean bPlaying = (0 != m_nCurrentSplitScreen);

				btnPlay.setEnabled(!bPlaying);
				for (ImageButton btn : btnPlaySplit)
					btn.setEnabled(!bPlaying);
				btnStop.setEnabled(bPlaying);
				btnPause.setEnabled(bPlaying);
				btnPause.setImageResource(m_bPause ? R.drawable.btn_pause_enable : R.drawable.btn_pause);
			}
		});
	}

	/**
	 * Set by OnConnectClose: the activity closes because the receiver closed the connection.
	 */
	public void setFinishActivity(boolean b) {
		m_bFinishActivity = b;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.v(TAG, "Screen:: onKeyDown() KEYCODE_BACK");
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.STR_IDX_SCREEN_QUIT))
					.setMessage(getString(R.string.STR_IDX_SCREEN_CONFIRM_QUIT))
					.setPositiveButton(getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Quit();
						}
					})
					.setNegativeButton(getString(R.string.STR_IDX_NO), null)
					.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Logs out and releases the capture off the UI thread, then closes the activity.
	 */
	private void Quit() {
		Log.i(TAG, "Screen:: Quit");
		OrientationManager.stopListening();
		new Thread("Quit") {
			public void run() {
				if (null != m_AudioSender)
					m_AudioSender.StopAudioSender();
				try {
					Global.wpsClient.Logout();
				} catch (WPSException e) {
					Log.e(TAG, "Screen:: ", e);
				}
				Tools.releaseCapMethod(Screen.this);
				runOnUiThread(new Runnable() {
					public void run() {
						finish();
					}
				});
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The tiers of Tools, from very high to low, as Login reads them at the next login.
		int resNames[] = { R.string.STR_IDX_SCREEN_VERY_HIGH, R.string.STR_IDX_SCREEN_HIGH,
				R.string.STR_IDX_SCREEN_MEDIUM, R.string.STR_IDX_SCREEN_LOW };
		SubMenu resMenu = menu.addSubMenu(0, 0, 0, R.string.STR_IDX_SCREEN_MAX_RES);
		for (int i = 0; i < resNames.length; ++i)
			resMenu.add(1, MENU_RES + i, i, resNames[i]);
		resMenu.setGroupCheckable(1, true, true);
		resMenu.findItem(MENU_RES + m_Settings.getInt("maxresolution", 1)).setChecked(true);

		// WPSClientAdapter writes 1 after a quarter play.
		SubMenu codecMenu = menu.addSubMenu(0, 0, 1, R.string.STR_IDX_SCREEN_IMG_CODEC);
		codecMenu.add(2, MENU_CODEC, 0, R.string.STR_IDX_SCREEN_STANDARD);
		codecMenu.add(2, MENU_CODEC + 1, 1, R.string.STR_IDX_SCREEN_FAST);
		codecMenu.setGroupCheckable(2, true, true);
		codecMenu.findItem(MENU_CODEC + m_Settings.getInt("imagecodec", WPSClientAdapter.IC_DEFAULT)).setChecked(true);

		menu.add(0, MENU_ROTATE, 2, R.string.STR_IDX_SCREEN_ROTATE).setCheckable(true).setChecked(m_bAutoRotate);
		menu.add(0, MENU_AUDIO, 3, R.string.STR_IDX_AUDIO_MIRROR).setCheckable(true)
				.setChecked(com.telverel.wps.Global.bAudioProjection);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id >= MENU_RES && id < MENU_RES + 4) {
			m_Settings.edit().putInt("maxresolution", id - MENU_RES).commit();
			item.setChecked(true);
		} else if (id == MENU_CODEC || id == MENU_CODEC + 1) {
			m_Settings.edit().putInt("imagecodec", id - MENU_CODEC).commit();
			item.setChecked(true);
		} else if (id == MENU_ROTATE) {
			m_bAutoRotate = !m_bAutoRotate;
			if (m_bAutoRotate)
				OrientationManager.startListening(this, this);
			else
				OrientationManager.stopListening();
			item.setChecked(m_bAutoRotate);
		} else if (id == MENU_AUDIO) {
			com.telverel.wps.Global.bAudioProjection = !com.telverel.wps.Global.bAudioProjection;
			if (com.telverel.wps.Global.bAudioProjection) {
				// OnFinishSendOneFrame starts it during a whole-screen play.
				m_AudioSender = new AudioSender();
			} else if (null != m_AudioSender) {
				m_AudioSender.StopAudioSender();
				m_AudioSender = null;
			}
			item.setChecked(com.telverel.wps.Global.bAudioProjection);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * A turn of the device: with auto-rotate on, a running play restarts at the new rotation.
	 * While a rotation or a start or stop of the play is under way, the turn is left for a
	 * later reading.
	 */
	private boolean Rotate() {
		if (!m_bAutoRotate || m_bRotating)
			return false;

		int degree = OrientationManager.getCurrentDegree();
		if (0 != m_nCurrentSplitScreen && degree != m_nPlayDegree) {
			Log.i(TAG, "Screen:: rotate the play to " + degree);
			StartPlay((byte) m_nCurrentSplitScreen, degree, true);
		}
		return true;
	}

	public boolean onBottomUp() { return Rotate(); }
	public boolean onRightUp() { return Rotate(); }
	public boolean onTopUp() { return Rotate(); }
	public boolean onLeftUp() { return Rotate(); }
}
