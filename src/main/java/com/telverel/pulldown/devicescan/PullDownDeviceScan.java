/*
 * Finds receivers on the local network, merges them with receivers stored in a database, and shows
 * them in a pull-to-refresh list that the user can filter by typing. The first resume that has a
 * network address calls loadData, and pulling down the list calls onRefresh; both run a
 * SearchDeviceThread and wait for it to finish. That thread rebuilds the shared static
 * device_items while holding its lock: announced devices first, then stored favorites and stored
 * history, then a sort. Results reach the list through mUIHandler messages. Tapping an entry opens
 * Login with that entry's index in device_items. A Wi-Fi lock is held from onCreate until Back,
 * Exit or onDestroy.
 */
package com.telverel.pulldown.devicescan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.galaxysender.Global;
import com.telverel.galaxysender.Login;
import com.telverel.galaxysender.R;
import com.telverel.galaxysender.RegisterActivity;
import com.telverel.galaxysender.WPSClientAdapter;
import com.telverel.util.WifiLock;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

public class PullDownDeviceScan extends Activity implements
		PullDownView.OnPullDownListener, OnItemClickListener,
		OnItemLongClickListener, OnItemSelectedListener {

	/**
	 * Shared by every instance and by each DeviceListAdapter built in initPulldown. When nothing
	 * is found it holds a single null entry. Login receives indexes into this list, so its order
	 * matters. onDestroy clears it so the next instance starts empty.
	 */
	public static ArrayList<ReceiverHolder> device_items = new ArrayList<ReceiverHolder>();

	/**
	 * Returns the first address that is not a loopback address, taking interfaces and their
	 * addresses in the order the system lists them. Address families are not filtered, so that
	 * address can be IPv4 or IPv6. Returns null when no such address exists or the lookup throws;
	 * callers treat null as having no network.
	 */
	public String getLocalIpAddress() {
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						Log.d("AWSENDER",
								"PullDownDeviceScan:: Found non-loopback address = "
										+ inetAddress.getHostAddress());
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("AWSENDER", "PullDownDeviceScan:: ", ex);
		}
		return null;
	}

	public static String intToIp(int i) {
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * The salt is the sum of the hex octets at positions 0, 2 and 4 of the connection's
	 * colon-separated MAC address. For "0a:1b:2c:3d:4e:5f" it is 10 + 44 + 78 = 132, so a license
	 * type of 3 becomes 135. When not connected (network id -1), or when reading or parsing
	 * throws, the input is returned unchanged.
	 */
	public int encLicenseType(int licenseType) {
		WifiManager wifiMan = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		int enLicenseType = licenseType;
		try {
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo.getNetworkId() != -1) {
				String mac = wifiInfo.getMacAddress();
				String s_mac[] = mac.split(":");
				int salt = 0;
				// Steps by two, so only the first, third and fifth octets count.
				for (int i = 0; i < s_mac.length; i = i + 2) {
					salt += Integer.valueOf(s_mac[i], 16).intValue();

				}
				enLicenseType = licenseType + salt;
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "PullDownDeviceScan:: " + e);
		}
		return enLicenseType;
	}

	/**
	 * Reverses encLicenseType by subtracting the same salt, so a round trip gives back the input
	 * only while the MAC address stays the same. Unlike the encoder, it returns 0 when not
	 * connected or when anything throws.
	 */
	public int decLicenseType(int hash) {
		WifiManager wifiMan = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);
		int licenseType = 0;
		try {
			WifiInfo wifiInfo = wifiMan.getConnectionInfo();
			if (wifiInfo.getNetworkId() != -1) {
				String mac = wifiInfo.getMacAddress();
				String s_mac[] = mac.split(":");
				int salt = 0;
				for (int i = 0; i < s_mac.length; i = i + 2) {
					salt += Integer.valueOf(s_mac[i], 16).intValue();
				}
				licenseType = hash - salt;
			}
		} catch (Exception e) {
			Log.e("AWSENDER", "PullDownDeviceScan:: " + e);
		}
		return licenseType;
	}

	/**
	 * When set, this dialog is dismissed at the end of each search and when a receiver is tapped.
	 */
	public ProgressDialog progDlg = null;
	/**
	 * Cleared before each discovery and filled by it. Its size, not the size of device_items,
	 * decides which hint the search shows.
	 */
	public Vector<DevAnnounceType> vecDevAnnounce = new Vector<DevAnnounceType>();
	/**
	 * Stays true until the first resume that finds an address. It limits loadData to one call per
	 * instance and keeps the hint hidden in initPulldown until then.
	 */
	private boolean bAppFirstStart = true;

	protected WifiLock wifiLock;

	/**
	 * The what codes for mUIHandler.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_REFRESH = 1;
	private static final int WHAT_DID_MORE = 2;

	private Button btnMenu;
	private PullDownView mPullDownView;
	private ListView mListView;
	private DeviceListAdapter mAdapter;

	private WifiManager wifiManager;
	private SharedPreferences m_Settings;
	AlertDialog.Builder alert = null;
	public SharedPreferences.Editor editor = null;
	Intent m_Intent = null;
	Bundle m_Bundle = null;

	EditText sn_text = null;

	ArrayAdapter<String> modeAdapter;
	ArrayAdapter<String> modeAdapter_wifi;
	protected Dialog dialog_about;

	/**
	 * Replaced on each load or refresh. The thread that starts it joins it before posting results.
	 */
	SearchDeviceThread searchDeviceThread;
	/**
	 * Gates the network dialog in wifiIsOffAndClearItems. Back, Exit and onDestroy clear it.
	 */
	boolean showChoiceFlag = true;
	/**
	 * An index into device_items, sent to Login as SelectDeviceIndex.
	 */
	int deviceSelectPosition = -1;
	TextView pulldownHintText;
	int PassLoginCode = 0;
	String appName = "";
	PackageInfo pInfo;
	View pulldownHintView;
	/**
	 * Holds the problem-log path after Send Log. It is reset to "" when a receiver is chosen and
	 * on quit.
	 */
	String attachmentFile = "";
	public InputMethodManager imm = null;
	public EditText inputSearch = null;
	/**
	 * Written by SearchDeviceThread and read on the UI thread. While it is true, Back, Exit and
	 * long press do nothing.
	 */
	public boolean searchThreadRunning = false;
	ImageView iv_about = null;
	protected TextView tv_about1 = null;
	protected TextView tv_about2 = null;
	protected TextView tv_about3 = null;
	protected TextView tv_about4 = null;
	protected TextView tv_about5 = null;
	protected TextView tv_about6 = null;
	TextView tv_version = null;

	/**
	 * initWPSClient runs before initPulldown. The database is opened after the list views exist,
	 * but before any search reads it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pulldown);
		try {
			pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (NameNotFoundException e1) {
			e1.printStackTrace();
		}
		String versionCode = pInfo.versionName;
		tv_version = (TextView) findViewById(R.id.versioncode);
		tv_version.setText(versionCode);
		btnMenu = (Button) findViewById(R.id.ButtonMenu);
		appName = getString(R.string.app_name);
		Log.v("AWSENDER",
				"=========================================================");
		Log.v("AWSENDER", appName + " Version: " + getCurrentVersionCode()
				+ "\n " + now());
		Log.v("AWSENDER",
				"=========================================================");
		Log.v("AWSENDER", "PullDownDeviceScan:: OnCreate()");
		initWPSClient();
		initPulldown();
		// Publishes this instance through Global.
		Global.m_PullDownDeviceScanContext = this;
		imm = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);


		// Global keeps one database handle across instances, so a previous one is closed before it
		// is replaced.
		if (Global.m_ReceiverDB != null) {
			Global.m_ReceiverDB.close();
		}
		Global.m_DBHelper = new DBHelper(this);
		Global.m_ReceiverDB = Global.m_DBHelper.getWritableDatabase();

		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
		editor = m_Settings.edit();
		m_Intent = getIntent();
		m_Bundle = m_Intent.getExtras();
		Log.i("AWSENDER", "PullDownDeviceScan::Oncreate attachmentFile ="
				+ attachmentFile);

		// Held from here until Back or Exit is pressed, or the activity is destroyed.
		wifiLock = new WifiLock(this, "PullDownDeviceScan");
		wifiLock.acquire();
		wifiManager = (WifiManager) this
				.getSystemService(Context.WIFI_SERVICE);

		// Built once and shown by wifiIsOffAndClearItems. Yes tries to open the system Wi-Fi
		// settings and shows a toast if that fails; No only closes the dialog.
		alert = new AlertDialog.Builder(this);
		alert.setTitle(getResources().getString(R.string.STR_IDX_NETWORK_ERROR));
		alert.setMessage(getResources().getString(
				R.string.STR_IDX_SHOULD_CONNECT_NET));
		alert.setPositiveButton(
				getResources().getString(R.string.STR_IDX_YES),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							startActivity(new Intent(
									Settings.ACTION_WIFI_SETTINGS));
						} catch (Exception e) {
							Toast.makeText(PullDownDeviceScan.this,
									"Failed to launch WiFi-Setting",
									Toast.LENGTH_LONG).show();
						}
					}
				});
		alert.setNegativeButton(
				getResources().getString(R.string.STR_IDX_NO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		// The on-screen menu button opens the same options menu as the hardware key.
		btnMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v("AWSENDER", "PullDownDeviceScan:: Press Menu");
				openOptionsMenu();

			}
		});

	}

	/**
	 * Any open About dialog is dismissed on every return to this screen.
	 */
	@Override
	protected void onPostResume() {
		Log.v("AWSENDER", "PullDownDeviceScan:: OnPostResume");
		if (dialog_about != null) {
			dialog_about.dismiss();
		}
		if (getLocalIpAddress() != null) {
			Log.v("AWSENDER",
					"PullDownDeviceScan:: OnPostResume, getLocalIpAddress() != null, bAppFirstStart = "
							+ bAppFirstStart);
			// The automatic search runs once. After that, searches come only from pulling the list
			// down.
			if (bAppFirstStart) {
				bAppFirstStart = false;
				device_items.clear();
				loadData();
			}
		} else {
			Log.e("AWSENDER",
					"onPostResume::NoReceiverFound, showChoiceFlag: "
							+ showChoiceFlag);
			// Without an address, this shows the network dialog on every resume while
			// showChoiceFlag is set.
			wifiIsOffAndClearItems();
		}
		super.onPostResume();
	}

	protected void onPause() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onPause");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("AWSENDER", "PullDownDeviceScan:: onRestart");
	}

	@Override
	protected void onResume() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onStop");
		super.onStop();
	}

	/**
	 * Needs inputSearch, which initPulldown sets.
	 */
	private void hideKeyboard() {
		imm.hideSoftInputFromWindow(inputSearch.getWindowToken(), 0);
	}

	/**
	 * Runs the first search off the UI thread. It hides the hint and list, pauses, runs a
	 * SearchDeviceThread and waits for it, then posts WHAT_DID_LOAD_DATA and shows the views
	 * again. Both the message and the last runnable go to the main thread queue in that order, so
	 * the list is refreshed before it becomes visible.
	 */
	private void loadData() {
		Log.v("AWSENDER", "PullDownDeviceScan:: loadData");

		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPullDownView != null
								&& mPullDownView.mHintView != null)
							mPullDownView.mHintView.setVisibility(View.GONE);
						if (mListView != null)
							mListView.setVisibility(View.GONE);
					}

				});

				try {
					// Pauses half a second before searching. An interrupt is only printed, and the
					// load carries on.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				searchDeviceThread = new SearchDeviceThread();
				searchDeviceThread.start();

				try {
					// Blocks only this worker, so the message below carries the finished list.
					searchDeviceThread.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = device_items;
				msg.sendToTarget();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mPullDownView != null
								&& mPullDownView.mHintView != null)
							mPullDownView.mHintView.setVisibility(View.VISIBLE);
						if (mListView != null)
							mListView.setVisibility(View.VISIBLE);
					}
				});
			}
		}).start();
	}

	/**
	 * Same as loadData, but it first clears the search text so the filter stops hiding entries.
	 * Pulling is disabled while the search runs and enabled again afterwards.
	 */
	@Override
	public void onRefresh() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onRefresh");
		inputSearch.setText("");
		if (dialog_about != null) {
			dialog_about.dismiss();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pulldownHintText.setVisibility(View.GONE);
						hideKeyboard();
						mPullDownView.setPullDownToUpEnable(false);
					}
				});

				searchDeviceThread = new SearchDeviceThread();
				searchDeviceThread.start();

				try {
					searchDeviceThread.join();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}

				Message msg = mUIHandler.obtainMessage(WHAT_DID_REFRESH);
				msg.obj = device_items;
				msg.sendToTarget();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pulldownHintText.setVisibility(View.VISIBLE);
						mPullDownView.setPullDownToUpEnable(true);
					}
				});

			}
		}).start();
	}

	@Override
	public void onMore() {
		Log.v("AWSENDER", "PullDownDeviceScan:: onMore");
	}

	/**
	 * Positions here are positions in the adapter, which may be filtered, so getItem and
	 * removeItem both use the adapter position. While the list is mid-drag or a search is running,
	 * the method returns false and the long press is left unhandled.
	 */
	public boolean onItemLongClick(final AdapterView<?> parent, View arg1,
			final int position, long id) {
		Log.i("AWSENDER", "PullDownDeviceScan::onItemLongClick");
		deviceSelectPosition = position;
		((ListView) parent).setItemChecked(position, false);
		if (mPullDownView.IsMotionMove() || searchThreadRunning) {
			return false;
		}
		ReceiverHolder receiverHolder = (ReceiverHolder) mAdapter.getItem(position);
		// Entries whose isExist() is true cannot be deleted; only the others get a confirm dialog.
		if (receiverHolder.isExist()) {
			// show msg, cannot delete this item, because of discoverable
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.STR_IDX_WARNING))
					.setMessage(
							getString(R.string.STR_IDX_CANNOT_DEL_ITEM)
									+ " "
									+ receiverHolder.getSSID() + getString(R.string.STR_IDX_DISCOVERABLE))
					.setPositiveButton(getString(R.string.STR_IDX_OK), null)
					.show();
		} else {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.STR_IDX_WARNING))
					.setMessage(
							receiverHolder.getSSID()
									+ " "
									+ getString(R.string.STR_IDX_CONFIRM_DELETE))
					.setPositiveButton(R.string.STR_IDX_OK,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									mAdapter.removeItem(position);

								}
							}).setNegativeButton(R.string.STR_IDX_CANCEL, null)
					.show();
		}

		return true;
	}

	public void onItemSelected(AdapterView<?> arg0, View arg1, int position,
			long arg3) {
		deviceSelectPosition = position;
	}

	/**
	 * The adapter may be filtered, so its position is mapped to the entry's index in device_items.
	 * indexOf matches by equals and gives -1 if the entry is gone, the same index the
	 * manual-connect menu sends. The null placeholder row does nothing when tapped.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ReceiverHolder receiverHolder = mAdapter.getList().get(position);

		if (receiverHolder != null) {

			// A search thread may be rebuilding device_items; the lock waits for it to finish.
			synchronized (device_items) {
				deviceSelectPosition = device_items.indexOf(receiverHolder);
			}

			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putInt("SelectDeviceIndex", deviceSelectPosition);
			bundle.putInt("PassLoginCode", PassLoginCode);
			intent.putExtras(bundle);
			intent.setClass(this, Login.class);
			attachmentFile = "";
			startActivity(intent);
			if (progDlg != null)
				progDlg.dismiss();
		}

	}


	// Handler to initialize UI
	private Handler mUIHandler = new Handler() {

		// Created as a field while the activity is built on the main thread, so the handler runs
		// its messages there. Search threads send their results through it.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				if (msg.obj != null) {
					// A list holding just the null placeholder is not empty.
					List<?> receivers = (List<?>) msg.obj;
					if (!receivers.isEmpty()) {
						mAdapter.notifyDataSetChanged();
					}
				}

				// Builds a new DeviceListAdapter over device_items and registers the listeners
				// again, so the list view shows the list as it is now.
				initPulldown();
				mPullDownView.notifyDidLoad();
				break;
			case WHAT_DID_REFRESH:
				if (msg.obj != null) {
					List<?> receivers = (List<?>) msg.obj;
					if (!receivers.isEmpty()) {
						mAdapter.notifyDataSetChanged();
					}
				}
				initPulldown();
				// Refresh always notifies once more, even when the list holds nothing.
				mAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidRefresh();
				break;
			case WHAT_DID_MORE:
				mAdapter.notifyDataSetChanged();
				mPullDownView.notifyDidMore();
				break;
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			Log.v("AWSENDER", "PullDownDeviceScan:: onKeyDown() KEYCODE_BACK");
			// Returns without calling super, so Back is ignored until the search ends.
			if (searchThreadRunning)
				return ret;
			// Releases the Wi-Fi lock acquired in onCreate. showChoiceFlag is cleared so the
			// network dialog is not shown while the activity goes away.
			wifiLock.release();
			Log.i("AWSENDER",
					"PullDownDeviceScan:: Quit Sender application.");
			showChoiceFlag = false;
			attachmentFile = "";
			break;

		default:
			break;
		}

		// Otherwise super handles the key; for Back that closes the activity.
		ret = super.onKeyDown(keyCode, event);
		return ret;
	}

	/**
	 * Consecutive ids starting at Menu.FIRST, used both to build the menu and to switch on the
	 * chosen item.
	 */
	private static final int MENU_CONNECT_MANUALLY = Menu.FIRST;
	private static final int MENU_REGISTER = Menu.FIRST + 1;
	private static final int MENU_SEND_PROB_LOG = Menu.FIRST + 2;
	private static final int MENU_ABOUT = Menu.FIRST + 3;
	private static final int MENU_EXIT = Menu.FIRST + 4;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_CONNECT_MANUALLY, 0, R.string.STR_IDX_CONNECT_MANUALLY)
				.setIcon(R.drawable.ico_menu_connect_manually);
		menu.add(0, MENU_REGISTER, 0, R.string.STR_IDX_REGISTER)
				.setIcon(R.drawable.ico_menu_register);
		menu.add(0, MENU_SEND_PROB_LOG, 0, R.string.STR_IDX_SEND_PROB_LOG)
				.setIcon(R.drawable.ico_menu_email);
		menu.add(0, MENU_ABOUT, 0, R.string.STR_IDX_ABOUT)
				.setIcon(R.drawable.ico_menu_about);
		menu.add(0, MENU_EXIT, 0, R.string.STR_IDX_EXIT)
				.setIcon(R.drawable.ico_menu_exit);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Returns true for every item, so no menu choice is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case MENU_CONNECT_MANUALLY:
			// Index -1: Login takes the address typed there.
			Bundle bundle = new Bundle();
			bundle.putInt("SelectDeviceIndex", -1);
			bundle.putInt("PassLoginCode", PassLoginCode);
			intent.putExtras(bundle);
			intent.setClass(this, Login.class);
			startActivity(intent);
			break;
		case MENU_REGISTER:
			// RegisterActivity receives the product type, the license flag and the app name as its
			// title.
			intent.putExtra("producttype1", Global.KEY_CLIENT_PRODUCT_TYPE);
			intent.putExtra("licensed", Global.LICENSED);
			intent.putExtra("title1", appName);
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
			break;
		case MENU_SEND_PROB_LOG:
			// The log goes into this app's external files directory. genLog writes it through a
			// shell, and sendMail then attaches it as a file URI. An IOException is logged, and
			// the mail is still offered.
			attachmentFile = new File(getExternalFilesDir(null), "AWSENDER_log.txt").getPath();
			try {
				genLog(Global.szLogTag, attachmentFile);
			} catch (IOException e) {
				Log.e("AWSENDER", "PullDownDeviceScan:: genLog", e);
			}
			sendMail("", "", appName + " " + getString(R.string.STR_IDX_SEND_PROB_LOG),
					getString(R.string.STR_IDX_PLZ_NOTE_PROB), attachmentFile);
			break;
		case MENU_ABOUT:
			showAbout();
			break;
		case MENU_EXIT:
			// As Back does: kept open while a search runs, otherwise the lock released and closed.
			if (searchThreadRunning)
				break;
			wifiLock.release();
			Log.i("AWSENDER", "PullDownDeviceScan:: Quit Sender application.");
			showChoiceFlag = false;
			attachmentFile = "";
			finish();
			break;
		}
		return true;
	}

	/**
	 * The app's logo, name, version and rights; every tap on the logo counts in
	 * Global.m_AboutClickCount.
	 */
	private void showAbout() {
		View layout = getLayoutInflater().inflate(R.layout.alert_dialog_layout, null);
		LinearLayout aboutLayout = (LinearLayout) layout.findViewById(R.id.alert_dialog_layout);
		iv_about = new ImageView(this);
		iv_about.setImageResource(R.drawable.mop_logo);
		iv_about.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Global.m_AboutClickCount++;
				Log.v("AWSENDER", "PullDownDeviceScan:: about clicks " + Global.m_AboutClickCount);
			}
		});
		aboutLayout.addView(iv_about, 0);
		tv_about1 = (TextView) layout.findViewById(R.id.alert_dialog_text);
		tv_about1.setText(appName);
		tv_about2 = new TextView(this);
		tv_about2.setText(getString(R.string.STR_IDX_ABOUT_VERSION) + " " + pInfo.versionName);
		aboutLayout.addView(tv_about2);
		tv_about3 = new TextView(this);
		tv_about3.setText(getString(R.string.STR_IDX_ABOUT_ALL_RHT_RES));
		aboutLayout.addView(tv_about3);
		// Kept in dialog_about so onPostResume and onRefresh can dismiss it.
		dialog_about = new AlertDialog.Builder(this).setView(layout).create();
		dialog_about.show();
	}

	/**
	 * Copies a raw resource into a file at path, replacing any existing content. It reads once
	 * into a buffer sized by available(). Any failure is only logged.
	 */
	protected void copyBinary(int id, String path) {
		Log.v("AWSENDER", "MainApplication:: copyBinary()");
		try {
			InputStream ins = this.getResources().openRawResource(id);
			int size = ins.available();
			byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();
			FileOutputStream fos = new FileOutputStream(path, false);
			fos.write(buffer);
			fos.close();
		} catch (Exception e) {
			Log.e("AWSENDER", "MainApplication:: " + e.getMessage());
		}
	}

	/**
	 * @param tag The tag message be caught in logcat
	 * @param filePath The path where you want to store your log
	 * @throws IOException
	 */
	public void genLog(String tag, String filePath) throws IOException{
		// Starts sh and writes a logcat command into it. -d dumps the current log and exits, and
		// -s with tag:* keeps only lines with that tag. The method returns once the commands are
		// written and does not wait for the shell.
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec("sh");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		os.writeBytes("logcat -d -s " + tag + ":* > "+filePath+" \n");
		os.writeBytes("exit\n");
		os.flush();
		os.close();
	}

	/**
	 * Sends the whole log, without a tag filter, into a fixed file on external storage through a
	 * shell.
	 */
	public void genSystemLog() throws IOException{
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec("sh");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());
		os.writeBytes("logcat > /sdcard/systemLog.txt\n");
		os.writeBytes("exit\n");
		os.flush();
		os.close();
	}

	/**
	 * Builds an ACTION_SEND intent with one To address and one CC address, even when they are
	 * empty strings, plus the subject, body and attached file. It then lets the user pick a mail
	 * app.
	 */
	public void sendMail(String receiver, String cc, String title, String content,
			String filePath) {
		Intent mEmailIntent = new Intent(Intent.ACTION_SEND);
		mEmailIntent.setType("plain/text");

		String[] strEmailReceiver = { receiver.toString() }; // email收件人
		String[] strBCC = { cc.toString() }; // email副本收件人
		mEmailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				strEmailReceiver);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title); // email標題
		mEmailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content); // email內容
		mEmailIntent.putExtra(android.content.Intent.EXTRA_CC, strBCC);
		mEmailIntent.putExtra(android.content.Intent.EXTRA_STREAM,
				Uri.parse("file://" + filePath));// 傳遞附檔位置
		startActivity(Intent.createChooser(mEmailIntent, "mail"));
	}

	/**
	 * Returns the package's version code, or -1 if the package lookup fails.
	 */
	public int getCurrentVersionCode() {
		PackageManager manager = getPackageManager();
		String package_name = getPackageName();
		int versionCode = -1;
		try {
			PackageInfo info = manager.getPackageInfo(package_name, 0);
			versionCode = info.versionCode; // 获取版本号
		} catch (NameNotFoundException e) {
		}

		return versionCode;
	}

	/**
	 * A 24-hour timestamp. java.sql.Date extends java.util.Date, so SimpleDateFormat accepts it.
	 */
	public String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// 獲取當前時間
		String str = format.format(curDate);
		return str;
	}

	/**
	 * Covers exits other than Back or Exit. The static list is emptied so a new instance does not
	 * show stale entries.
	 */
	@Override
	protected void onDestroy() {
		showChoiceFlag = false;
		// Also released when the activity goes away other than by Back or Exit.
		wifiLock.release();
		device_items.clear();
		super.onDestroy();
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	/**
	 * One search pass. With no address, it only switches the screen to the Wi-Fi-off state and
	 * never sets searchThreadRunning. Otherwise the finally block always picks a hint, dismisses
	 * any progress dialog and clears the running flag, even after an exception.
	 */
	class SearchDeviceThread extends Thread {

		public void run() {

			if (getLocalIpAddress() == null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						wifiIsOffAndClearItems();
					}
				});

			} else {

				searchThreadRunning = true;
				Log.d("AWSENDER",
						"SearchDeviceThread, wifiManager.isWifiEnabled(): "
								+ wifiManager.isWifiEnabled());
				try {
					Log.v("AWSENDER",
							"PullDownDeviceScan:: SearchingDeviceThread start...");
					// Recreates the shared client if an earlier creation failed or it was never
					// made.
					if (Global.wpsClient == null)
						initWPSClient();
					try {
						vecDevAnnounce.clear();
						// Fills vecDevAnnounce with the devices that answer. A WPSException is
						// logged and the list is still built from whatever was collected.
						Global.wpsClient.DeviceDiscover(
								vecDevAnnounce, false, false,
								(short) 1047,
								(short) 1050);
					} catch (WPSException e2) {
						e2.printStackTrace();
						Log.e("AWSENDER", "PullDownDeviceScan:: ",e2);
					}
					// The list shown stays readable while a refresh runs: the UI thread reads
					// device_items under the same lock, so it never sees it half rebuilt.
					synchronized (device_items) {
						device_items.clear();
						addReceiverToDeviceItems(vecDevAnnounce);

						// A single null entry stands in for "nothing found" so the list still has
						// a row.
						if (device_items.size() == 0) {
							device_items.add(null);
						}
					}
				} catch (Exception e) {
					Log.e("AWSENDER", "PullDownDeviceScan:: ",e);
				} finally {
					// With no announcements, noReceiverAndClearItems replaces device_items with
					// the lone placeholder. Any stored favorites or history added above are
					// dropped from the list.
					if (vecDevAnnounce.size() == 0) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("AWSENDER",
										"SearchDeviceThread::NoReceiverFound");
								noReceiverAndClearItems();
							}
						});

					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pulldownHintText
										.setText(getString(R.string.STR_IDX_HINT_STRING_0));
								mPullDownView.mHintView
										.setVisibility(View.VISIBLE);
							}
						});

					}

					if (progDlg != null)
						progDlg.dismiss();
					searchThreadRunning = false;

				}
			}

		}

	}

	/**
	 * Resets the list to the placeholder, points the adapter at it, posts WHAT_DID_LOAD_DATA and
	 * shows the "none found, pull again" hint. When called on the UI thread, runOnUiThread runs
	 * this at once.
	 */
	public void noReceiverAndClearItems() {

		Log.d("AWSENDER", "PullDownDeviceScan:: onReceiverAndClearItems");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				device_items.clear();
				device_items.add(null);
				mAdapter.setList(device_items);
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = device_items;
				msg.sendToTarget();
				pulldownHintText.setText(getString(R.string.STR_IDX_HINT_STRING_1)+"\n"+ getString(R.string.STR_IDX_DRAG_TO_SEARCH_AGAIN));
				mPullDownView.mHintView.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Same reset and hint as noReceiverAndClearItems, plus the network dialog.
	 */
	public void wifiIsOffAndClearItems() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				device_items.clear();
				device_items.add(null);
				mAdapter.setList(device_items);
				Message msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
				msg.obj = device_items;
				msg.sendToTarget();
				pulldownHintText.setText(getString(R.string.STR_IDX_HINT_STRING_1)+"\n"+ getString(R.string.STR_IDX_DRAG_TO_SEARCH_AGAIN));
				mPullDownView.mHintView.setVisibility(View.VISIBLE);


				// The dialog appears only while showChoiceFlag is set; Back and onDestroy clear
				// it. show() can throw once the window is gone, so it is caught.
				if (showChoiceFlag) {
					try {
						alert.show();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e("AWSENDER", "PullDownDeviceScan::noReceiverClearItems" + e);
					}
				}
			}

		});
	}

	/**
	 * First logs every row of the table under the tester tag. Then it adds stored favorites and
	 * stored history to device_items and sorts the list. No null placeholder is in the list yet,
	 * because the search thread adds it only after addReceiverToDeviceItems returns.
	 */
	public void queryOrderReceiver() {

		String sqlall = "select * from ReceiverDecvice";
		String sqlFavorite = "select * from ReceiverDecvice where favorite = 1";
		String sqlDevExceptFavorite = "select * from ReceiverDecvice except "
				+ sqlFavorite + " order by counter desc,last desc";

		Cursor cAll = Global.m_ReceiverDB.rawQuery(sqlall, null);
		Global.m_ReceiverDB.rawQuery(sqlDevExceptFavorite, null).close();

		String raw = "";
		if (cAll.moveToFirst()) {

			Log.i("tester", "==========================================");
			do {
				for (int j = 0; j < cAll.getColumnCount(); j++) {
					raw += cAll.getString(j) + " , ";
				}
				Log.i("tester", raw);
				raw = "";

			} while (cAll.moveToNext());

		}
		cAll.close();

		// Favorites go in before the others, so the duplicate checks in addOtherReceiverToList
		// also see them.
		addFavoriteToDeviceItems();
		addOtherReceiverToList();

		// Favorites sort before the rest. Among favorites, isExist() true comes first, then SSID
		// order. Among the rest, isExist() true comes first; those are ordered by higher
		// getCount(), then later getLastLoginTime(), then SSID. Two entries with isExist() false
		// compare equal, and Collections.sort is stable, so they keep the order they were added
		// in.
		Collections.sort(device_items, new Comparator<ReceiverHolder>() {

			@Override
			public int compare(ReceiverHolder lhs, ReceiverHolder rhs) {

				// Every branch below assigns ret, so this -1 is never returned as is. For example,
				// favorites A (present) and B (absent), and others X (present, count 5), Y
				// (present, count 2) and Z (absent), sort as A, B, X, Y, Z.
				int ret = -1;

				if (lhs.isFavorite() && rhs.isFavorite()) {

					if (lhs.isExist() && !rhs.isExist()) {
						ret = -1;
					} else if (!lhs.isExist() && rhs.isExist()) {
						ret = 1;
					} else {

						int res = lhs.getSSID().compareTo(rhs.getSSID());
						if (res > 0) {
							ret = 1;
						} else if (res < 0) {
							ret = -1;
						} else if (res == 0) {
							ret = 0;
						}
					}
				} else if (lhs.isFavorite() && !rhs.isFavorite()) {
					ret = -1;
				} else if (!lhs.isFavorite() && rhs.isFavorite()) {
					ret = 1;
				} else if (!lhs.isFavorite() && !rhs.isFavorite()) {
					if (lhs.isExist() && !rhs.isExist()) {
						ret = -1;
					} else if (!lhs.isExist() && rhs.isExist()) {
						ret = 1;
					} else if (!lhs.isExist() && !rhs.isExist()) {
						ret = 0;
					} else {
						if (lhs.getCount() > rhs.getCount()) {
							ret = -1;
						}

						else if (lhs.getCount() < rhs.getCount()) {
							ret = 1;
						} else if (lhs.getCount() == rhs.getCount()) {

							if (lhs.getLastLoginTime() > rhs.getLastLoginTime()) {
								ret = -1;
							}

							else if (lhs.getLastLoginTime() < rhs
									.getLastLoginTime()) {
								ret = 1;
							} else if (lhs.getLastLoginTime() == rhs
									.getLastLoginTime()) {

								int res = lhs.getSSID().compareTo(
										rhs.getSSID());
								if (res > 0) {
									ret = 1;
								} else if (res < 0) {
									ret = -1;
								} else if (res == 0) {
									ret = 0;
								}
							}
						}
					}
				}

				return ret;
			}
		});
	}

	/**
	 * Reads the rows not marked favorite, most used and then most recent first. EXCEPT also
	 * removes duplicate rows. A row is added as not present only if the entry built from it has
	 * getCount() greater than 0.
	 */
	public void addOtherReceiverToList() {

		String sqlFavorite = "select * from ReceiverDecvice where favorite = 1";
		String sqlDevExceptFavorite = "select * from ReceiverDecvice except "
				+ sqlFavorite + " order by counter desc,last desc";

		// Column 0 is read as the IP and column 1 as the SSID, the same as in
		// addFavoriteToDeviceItems.
		Cursor cDevExceptFavorite = Global.m_ReceiverDB.rawQuery(
				sqlDevExceptFavorite, null);

		if (cDevExceptFavorite.moveToFirst()) {

			// Only a list that already has entries is checked for duplicates, and only by IP. Rows
			// added here join that list, so a later row with the same IP is skipped too.
			if (device_items.size() > 0) {
				do {

					boolean isInDeviceList = false;
					String ssid = cDevExceptFavorite.getString(1);
					String ip = cDevExceptFavorite.getString(0);
					for (int i = 0; i < device_items.size(); i++) {
						if (device_items.get(i).getIP().equals(ip)) {
							isInDeviceList = true;
							break;
						}
					}

					if (isInDeviceList == false) {
						ReceiverHolder tempReceiverHolder = new ReceiverHolder(
								ip, ssid, false, null, Global.m_ReceiverDB);

						if (tempReceiverHolder.getCount() > 0) {
							device_items.add(tempReceiverHolder);
						}
					}
				} while (cDevExceptFavorite.moveToNext());
			} else {
				do {
					String ssid = cDevExceptFavorite.getString(1);
					String ip = cDevExceptFavorite.getString(0);
					ReceiverHolder tempReceiverHolder = new ReceiverHolder(ip,
							ssid, false, null, Global.m_ReceiverDB);

					if (tempReceiverHolder.getCount() > 0) {
						device_items.add(tempReceiverHolder);
					}
				} while (cDevExceptFavorite.moveToNext());
			}
		}
		cDevExceptFavorite.close();
	}

	/**
	 * Adds each stored favorite that is not already in the list, marked as not present, whatever
	 * its count. A match needs an equal IP and an equal SSID.
	 */
	private void addFavoriteToDeviceItems() {

		String sqlFavorite = "select * from ReceiverDecvice where favorite = 1";

		Cursor cFavorite = Global.m_ReceiverDB.rawQuery(sqlFavorite, null);

		if (cFavorite.moveToFirst()) {
			do {
				String ssid = cFavorite.getString(1);
				String ip = cFavorite.getString(0);

				boolean isExistInDeviceItems = false;

				for (int i = 0; i < device_items.size(); i++) {
					String tempSSID = device_items.get(i).getSSID();
					// Single quotes are removed from the list's SSID before comparing. For
					// example, an entry "Room'A" matches a stored "RoomA".
					if (tempSSID.contains("'")) {
						tempSSID = device_items.get(i).getSSID()
								.replace("'", "");
					}

					if (ssid.equals(tempSSID)
							&& ip.equals(device_items.get(i).getIP())) {

						isExistInDeviceItems = true;
						break;
					}
				}

				if (!isExistInDeviceItems) {
					ReceiverHolder tempReceiver = new ReceiverHolder(ip, ssid,
							false, null, Global.m_ReceiverDB);

					device_items.add(tempReceiver);
				}
			} while (cFavorite.moveToNext());
		}
		cFavorite.close();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Called from onCreate and again on every WHAT_DID_LOAD_DATA and WHAT_DID_REFRESH. Each call
	 * builds a new adapter over the static device_items and registers this activity for pull,
	 * click, long-press and selection events.
	 */
	public void initPulldown() {
		// PullDown
		mPullDownView = (PullDownView) findViewById(R.id.pull_down_view);
		mPullDownView.setOnPullDownListener(this);

		mListView = mPullDownView.getListView();
		// The hint stays hidden until the first search has run.
		if (bAppFirstStart) {
			mPullDownView.mHintView.setVisibility(View.GONE);
		}
		pulldownHintText = (TextView) mPullDownView.mHintView
				.findViewById(R.id.pulldown_hint_text);
		inputSearch = (EditText) this.findViewById(R.id.inputSearch);

		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemSelectedListener(this);
		mAdapter = new DeviceListAdapter(getApplicationContext(), device_items,
				Global.m_ReceiverDB);

		mAdapter.setOnFavoriteSelectedListener(new DeviceListAdapter.OnFavoriteSelectedListener() {

			@Override
			public void onFavoriteSelected() {
				Log.i("tester", "onFavoriteSelected");
				// Turning a favorite on or off clears the search text.
				inputSearch.setText("");
			}
		});

		mListView.setAdapter(mAdapter);
		mPullDownView.enableAutoFetchMore(true, 1);
		// Each keystroke filters the adapter. That is why the click handlers map positions back to
		// device_items.
		inputSearch.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {

				mAdapter.getFilter().filter(cs);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});
		// Touching the pull-down view hides the soft keyboard.
		mPullDownView
				.setOnMotionDownListener(new PullDownView.OnMotionDownListener() {

					@Override
					public void onMotionDown() {
						hideKeyboard();
					}
				});
	}

	/**
	 * Each announcement becomes a receiver found now; then the stored favorites and history join
	 * them and the list is sorted.
	 */
	public void addReceiverToDeviceItems(Vector<DevAnnounceType> vecDevAnnounce) {
		// Expects the caller to hold the lock on device_items and to have just cleared it.
		// Announced devices are marked present and keep their announcement.
		for (int i = 0; i < vecDevAnnounce.size(); i++) {
			DevAnnounceType devAnnounce = vecDevAnnounce.get(i);
			device_items.add(new ReceiverHolder(devAnnounce.IP, devAnnounce.SSID,
					true, devAnnounce, Global.m_ReceiverDB));
		}
		// Runs on the search thread inside the caller's lock, so the database reads and the sort
		// finish before the UI can read the list.
		queryOrderReceiver();
	}

	/**
	 * If the constructor throws, the error is logged and Global.wpsClient keeps its previous
	 * value, which may be null.
	 */
	public void initWPSClient() {
		try {
			Global.wpsClient = new WPSClientAdapter(this);
		} catch (WPSException e) {
			Log.e("AWSENDER", "PullDownDeviceScan:: ", e);
		}
	}

	/**
	 * Leaves deviceSelectPosition as it was.
	 */
	public void onNothingSelected(AdapterView<?> arg0) {

	}
}
