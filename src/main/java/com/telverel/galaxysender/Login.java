/*
 * Collects a receiver address, login name and login code, then logs the shared wpsClient into that
 * receiver on a background thread. On success it records the receiver in the history database and
 * may open the Screen activity. onCreate fills the fields either from the device picked in the
 * scan list (its index comes in the intent) or from saved preferences. When the picked device
 * disables the login code, the form is hidden and onPostResume starts the connection once. The
 * static m_nSelectDeviceIndex is read by onCreate, IsShowLoginCode and the connect thread alike.
 */
package com.telverel.galaxysender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.pulldown.devicescan.PullDownDeviceScan;
import com.telverel.util.FbJni;
import com.telverel.util.Tools;
import com.telverel.wps.DevAnnounceType;
import com.telverel.wps.WPSException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

import org.apache.http.conn.util.InetAddressUtils;

public class Login extends Activity {
	/**
	 * Progress dialog shown while connecting; the connect thread dismisses it on success and on
	 * each handled error, and onDestroy dismisses it if still set.
	 */
	public ProgressDialog pd = null;
	private SharedPreferences m_Settings;
	private TextView tvLoginName;
	private EditText etLoginName;

	/**
	 * Index into PullDownDeviceScan.device_items of the receiver picked in the scan list, or -1
	 * for an address typed by hand. Being static, it holds the value from the latest onCreate.
	 */
	public static int m_nSelectDeviceIndex = -1;	
	/**
	 * Set in onCreate and cleared by onPostResume, so the automatic connect runs once per creation
	 * and not on every resume.
	 */
	private boolean bFromCreate = false;
	
	private TextView tvIPAddress;
	private EditText etIPAddress;
	private TextView tvLoginCode;
	private EditText etLoginCode;
	private Button btnConnect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.v(Global.szLogTag, "Login:: OnCreate()");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.sphone2tv_login);
		
		Global.m_LoginContext = this;
		bFromCreate = true;
		
		tvIPAddress = (TextView)findViewById(R.id.TextViewIPAddress);
		etIPAddress = (EditText)findViewById(R.id.EditTextIPAddress);		
		tvLoginName = (TextView)findViewById(R.id.TextViewLoginName);
		etLoginName = (EditText)findViewById(R.id.EditTextLoginName);
		tvLoginCode = (TextView)findViewById(R.id.TextViewLoginCode);
		etLoginCode = (EditText)findViewById(R.id.EditTextLoginCode);
		btnConnect = (Button)findViewById(R.id.ButtonConnect);
		m_Settings = getSharedPreferences(Global.PREF_NAME, 0);
		int orientation = getResources().getConfiguration().orientation;

		if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout rlLayout = (RelativeLayout) findViewById(R.id.LoginLayout);
			rlLayout.setBackgroundResource(R.drawable.bg_h);
		}

		
		// Without a client nothing can log in, so the else branch closes the activity at once.
		if(Global.wpsClient!=null){
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			// The scan screen passes the picked row index; a value outside the list falls back to
			// the last address that connected.
			m_nSelectDeviceIndex = bundle.getInt("SelectDeviceIndex");
			
			if(m_nSelectDeviceIndex>=0 && m_nSelectDeviceIndex< PullDownDeviceScan.device_items.size()){
				String szIP = PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getIP();
				etIPAddress.setText(szIP);
				// The picked device's announce becomes the current one, and its address field is
				// locked because the address came from the scan.
				WPSClientAdapter.DevAnnounce = PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce();
				etIPAddress.setEnabled(false);
			}
			else
				etIPAddress.setText( m_Settings.getString("LastConnectionIP", "") );
						
			String strAppTitle = getString(R.string.app_name);
			
			if(strAppTitle.equalsIgnoreCase(Global.idMirrorOpSender)){
				// Limit Login name length to 40 characters for mirrorop sender only
				int maxLength = 40;
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(maxLength);
				etLoginName.setFilters(fArray);
			}
			
			// get default login name
			AccountManager mAccountManager = AccountManager.get(this);
			Account[] accounts = mAccountManager.getAccounts();
			// The default name is "Android-" plus the clock in milliseconds modulo 10000, e.g.
			// 1712345678901 gives Android-8901. A Gmail account replaces it with the part before
			// "@gmail.com", and the last such account in the list wins.
			String szEmail = "Android-" + (System.currentTimeMillis()%10000);
	        for (Account account : accounts) {
	        	String acLowerName = account.name.toLowerCase();
	        	if(acLowerName.endsWith("@gmail.com")){
	        		// The index is found in the lowercased copy but cut from the original name, so
	        		// the account's own casing is kept.
	        		int index = acLowerName.indexOf("@gmail.com"); 
	        		szEmail = account.name.substring(0, index);
	        	}
        	}
			// A saved last login name wins over the derived default.
			etLoginName.setText(m_Settings.getString("LastLoginName", szEmail));
			
			if (IsShowLoginCode()){
				// Login codes are capped at four characters.
				int maxLength = 4;
				InputFilter[] fArray = new InputFilter[1];
				fArray[0] = new InputFilter.LengthFilter(maxLength);
				etLoginCode.setFilters(fArray);

				etLoginCode.setText("");
				// With a device already picked only the code is left to fill, so focus goes there.
				if( m_nSelectDeviceIndex >= 0 ) {
					etLoginCode.requestFocus();
				}
			}
			else {
				// With no code to enter, onPostResume connects on its own.
				tvIPAddress.setVisibility(View.GONE);
				etIPAddress.setVisibility(View.GONE);
				tvLoginName.setVisibility(View.GONE);
				etLoginName.setVisibility(View.GONE);				
				tvLoginCode.setVisibility(View.GONE);
				etLoginCode.setVisibility(View.GONE);
				// The hidden field holds the same fixed code that the connect thread uses whenever
				// IsShowLoginCode is false.
				etLoginCode.setText("5885");
				
				btnConnect.setVisibility(View.GONE);
			}

			etLoginCode.setOnEditorActionListener(new TextView.OnEditorActionListener(){
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean fHandled = false;	
					
					// The soft keyboard's Search or Done action, or a hardware Enter key-down,
					// starts the connect. Shift+Enter is left unhandled, so that key event passes
					// on.
					if ( actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) )
					{
						fHandled = true;

						if ( event != null&&event.isShiftPressed() )
						{
							fHandled = false;
						}

						if ( fHandled )
						{
							pd = ProgressDialog.show(Login.this, "", getString(R.string.STR_IDX_CONNECTING));
							// A null thread group puts the new thread in the current thread's
							// group.
							ConnectThread(null, "Connect", pd);
						}
					}
					
    				return fHandled;
				}});
					

			btnConnect.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					pd = ProgressDialog.show(Login.this, "", getString(R.string.STR_IDX_CONNECTING));
					ConnectThread(null, "Connect", pd);
				} } );
		
		}
		else{
			Log.e(Global.szLogTag, "Login:: A serious problem has occurred. The activity will be closed automatically. (Global.wpsClient == null)");
			finish(); 
		}	
	}

	@Override
	protected void onResume() {
		Log.v(Global.szLogTag, "Login:: OnResume()");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.v(Global.szLogTag, "Login:: OnPause()");
		super.onPause();
	}

	@Override
	protected void onRestart() {
		Log.v(Global.szLogTag, "Login:: OnRestart()");
		super.onRestart();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		Log.v(Global.szLogTag, "Login:: OnPostCreate()");
		super.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		Log.v(Global.szLogTag, "Login:: OnStart()");
		super.onStart();
	}


	@Override
	protected void onStop() {
		Log.v(Global.szLogTag, "Login:: OnStop()");
		super.onStop();
	}
	
	@Override
	protected void onPostResume(){
		Log.v(Global.szLogTag, "Login:: OnPostResume()");
		super.onPostResume();
		
		// connect automatically when the login code is not needed
		if (bFromCreate && !IsShowLoginCode()){
			// Cleared before connecting so a later resume, such as returning from the Screen
			// activity, does not log in a second time.
			bFromCreate = false;
		
			pd = ProgressDialog.show(Login.this, "", getString(R.string.STR_IDX_CONNECTING));		
			ConnectThread(null, "Connect", pd);
		}
	}

	@Override
	protected void onDestroy() {
		Log.v(Global.szLogTag, "Login:: onDestroy()");
		
		if(pd!=null)
			pd.dismiss();
		
		super.onDestroy();
	}

	/**
	 * Runs the whole login on a new named thread so that name lookup and network calls stay off
	 * the UI thread. Each failure dismisses pd, shows an error and returns. When the code page is
	 * hidden, errors go to the scan screen and this activity finishes, since its form was never
	 * visible.
	 */
	protected void ConnectThread(ThreadGroup threadgroup, String name, final ProgressDialog progressDlg){
		
		Thread thread = new Thread(threadgroup, name){
		public void run(){
			Log.v(Global.szLogTag, "Login:: Start ConnectThread...");
			
			String szLoginCode = "";

			if( IsShowLoginCode() ){
				szLoginCode = etLoginCode.getText().toString();
			}
			else {
				// Same fixed code as the hidden field set in onCreate.
				szLoginCode = "5885";
			}
			String szLoginName = etLoginName.getText().toString();

			String szIP = etIPAddress.getText().toString();
			
			InetAddress addrDevice = null;

			try{
				//short host name
				if(!InetAddressUtils.isIPv4Address(szIP) && szIP.indexOf(".")==-1){
					String postfix = getDomainName();
					szIP = szIP + "." + postfix;

					Log.i(Global.szLogTag, "Login:: FQDN: "+ szIP);
				}
				// Resolves names through DNS, or simply parses a literal address.
				addrDevice = InetAddress.getByName(szIP);
			}
			catch(UnknownHostException e){
				
				// With no form shown, the message is given the scan screen's context because this
				// activity finishes right after.
				pd.dismiss();

				if ( IsShowLoginCode() == false ) {
					Global.MessageBox(
							Global.m_PullDownDeviceScanContext,
							getString(R.string.STR_IDX_ERROR), /*title*/ 
							getString(R.string.STR_IDX_HOST_UNKNOWN), /*message*/
							0, /*String id*/
							true, /*cancel able*/ 
							false /*dual btn*/
						);
					finish();
				}
				else {
					Global.MessageBox(
							Login.this, /*context*/ 
							getString(R.string.STR_IDX_ERROR), /*title*/ 
							getString(R.string.STR_IDX_HOST_UNKNOWN), /*message*/
							0, /*String id*/
							true, /*cancel able*/ 
							false /*dual btn*/
						);
				}
				
				return;
			}

			// A typed address has no scanned announce, so one is fetched straight from the device
			// before login; a rejection stops here.
			if(m_nSelectDeviceIndex==-1) {
				try {
					InitDeviceCapThruIP(addrDevice);
				}
				catch(WPSException e){
					pd.dismiss();

					// -6527007: receiver not supported by this sender
					int nMessageId = (e.getErrorCode() == -6527007) ?
									R.string.STR_IDX_INVALID_RCV :
									R.string.STR_IDX_RCV_NOT_FOUND_PLZ_CHECK_NET;

					if ( IsShowLoginCode() == false ) {
						Global.MessageBox(
								Global.m_PullDownDeviceScanContext,
								getString(R.string.STR_IDX_ERROR), /*title*/ 
								getString(nMessageId), /*message*/
								0, /*String id*/
								true, /*cancel able*/ 
								false /*dual btn*/
							);
						finish();
					}
					else {
						Global.MessageBox(
								Login.this, /*context*/ 
								getString(R.string.STR_IDX_ERROR), /*title*/ 
								getString(nMessageId), /*message*/
								0, /*String id*/
								true, /*cancel able*/ 
								false /*dual btn*/
							);
					}

					return;
				}

				if (WPSClientAdapter.DevAnnounce.Disable_Login_Code != 0) { // Not show login code page, so always use default login code
					szLoginCode = "5885";
				}
			}

			try{
				boolean isMT = false;
				String szAppName = getString(R.string.app_name);

				// On API 14 and up without the event injector, multitouch is used only if the
				// device reports it, and the toast is posted to the UI thread because this is the
				// worker.
				if( android.os.Build.VERSION.SDK_INT >= 14 )
				{
					if ( !com.telverel.wps.Global.bUseEventInjector )
					{
						if (Global.ENABLE_MULTITOUCH)
						{
							isMT = Tools.IsMultiTouchDevice(Login.this);

							if ( isMT )
							{
								Login.this.runOnUiThread( new Runnable(){
									public void run(){
										Toast.makeText( Login.this, "Multitouch remote control is supported",Toast.LENGTH_SHORT).show();
									}} );
							}
						}
					}
				}

				// only enable Multitouch for sender for galaxy if ENABLE_MULTITOUCH is ON and the event injector is used
				if ( szAppName.equalsIgnoreCase(Global.idGalaxySender) && Global.ENABLE_MULTITOUCH
					&& com.telverel.wps.Global.bUseEventInjector )
				{
					isMT = true;
				}

				int nApp = 10;

				// Blocking login; a WPSException from here jumps to the final catch, skipping
				// preferences, the history update and the activity start.
				Global.wpsClient.Login(
					addrDevice, 
					szLoginName, 
					szLoginCode, 
					20, 
					nApp, 
					isMT ? 30 : 10, 
					false
				);
				
				// Kept as the numeric address, which is also the key written to the history table
				// below.
				Global.wpsClient.deviceIP = addrDevice.getHostAddress();
				
				if(pd.isShowing())
					pd.dismiss();
			    
				// Saved only after a successful login, so onCreate's defaults are the last working
				// values; for a short host name the saved address includes the appended domain.
				SharedPreferences.Editor editor = m_Settings.edit();
				editor.putString("LastConnectionIP", szIP);
				editor.putString("LastLoginName", szLoginName);
				editor.commit();
				// The receiver used: its counter one up and last the time, so the scan lists it
				// by its history. A typed address has its announce from InitDeviceCapThruIP.
				String szSSID = (m_nSelectDeviceIndex == -1 ? WPSClientAdapter.DevAnnounce.SSID
						: PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getSSID()).replace("'", "");
				// The ssid has single quotes removed. A zeroed row is inserted unless the insert
				// is ignored, then the update raises counter by one and stamps last on rows with
				// this ip and ssid; a new receiver ends at counter 1.
				Global.m_ReceiverDB.execSQL("insert or ignore into ReceiverDecvice (ip, ssid, favorite, last, counter) values (?, ?, 0, 0, 0)",
						new Object[] { Global.wpsClient.deviceIP, szSSID });
				Global.m_ReceiverDB.execSQL("update ReceiverDecvice set counter = counter + 1, last = ? where ip = ? and ssid = ?",
						new Object[] { System.currentTimeMillis(), Global.wpsClient.deviceIP, szSSID });
				Intent intent = new Intent();
					
				boolean bStartActivity = false;

				// Only these two app builds need screen capture; any other build starts no
				// activity here.
				if (szAppName.toLowerCase().equals(Global.idMirrorOpSender) || szAppName.equalsIgnoreCase(Global.idGalaxySender)) {
					// The "maxresolution" preference indexes this array from very high to low, and
					// its default of 1 selects RES_HIGH_VALUE.
					int maxresolution[] = { Tools.RES_VERYHIGH_VALUE, Tools.RES_HIGH_VALUE, Tools.RES_MEDIUM_VALUE, Tools.RES_LOW_VALUE };
					SharedPreferences setting = getSharedPreferences(Global.PREF_NAME, MODE_PRIVATE);
					int imaxresolution = setting.getInt("maxresolution", 1);

					int res = maxresolution[imaxresolution];
					Tools.setSFMaxResolution(res);

					// When capture works, the framebuffer is opened only to read the screen size
					// for the client and is then released; if initFb returns a negative value, no
					// size is sent.
					boolean bIsScreenCapOK = Tools.initCapMethod( Login.this, false);

					if (bIsScreenCapOK) {
						if (FbJni.initFb() >= 0) {
							Global.wpsClient.SetScreenWidth(FbJni.getScreenWidth());
							Global.wpsClient.SetScreenHeight(FbJni.getScreenHeight());

							FbJni.cleanUpFb();
						}

						//start Screen activity
						intent.setClass(Login.this, Screen.class);
						bStartActivity = true;
					} else {
						// screen capture unavailable, log out from the receiver
						if (Global.wpsClient != null) {
							Global.wpsClient.CleanUpInput();
							Global.wpsClient.Logout();
						}

						// Dialogs must be built on the UI thread. A scanned device's login closes
						// this activity below, so its dialog goes on the device-scan screen.
						Login.this.runOnUiThread(new Runnable() {
							public void run() {
								new AlertDialog.Builder(m_nSelectDeviceIndex == -1 ? Login.this : Global.m_PullDownDeviceScanContext)
										.setTitle(getString(R.string.STR_IDX_ERROR))
										.setMessage(getString(R.string.STR_IDX_CANT_READ_FB))

										.setPositiveButton(getString(R.string.STR_IDX_KNOW_MORE),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														// "Know more" opens a web search built from this
														// device's brand, model and Android release.
														Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
														String search = "how to root " + android.os.Build.BRAND
																+ " " + android.os.Build.MODEL
																+ " " + "Android " + android.os.Build.VERSION.RELEASE;
														intent.putExtra(SearchManager.QUERY, search);
														startActivity(intent);
													}
												}
										)
										.setNegativeButton(getString(R.string.STR_IDX_OK),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
													}
												}
										)
										.show();
							}
						});

						bStartActivity = false;
					}
				}

				Log.v(Global.szLogTag, "Login:: Start Function activity");
				
				if(bStartActivity)
					startActivity(intent);

				// A picked device came from the scan screen, which shows again once this finishes.
				// A typed address keeps this form open, also when Screen is started on top.
				if (m_nSelectDeviceIndex != -1)
					finish();
			}			
			catch(WPSException e){
				// When the form is hidden, the activity finishes first and the error is shown on
				// the scan screen.
				pd.dismiss();

				if ( IsShowLoginCode() == false ) {
					finish();
					Global.wpsClient.ShowErrorMessage(Global.m_PullDownDeviceScanContext, e);
				}
				else {
					Global.wpsClient.ShowErrorMessage(Login.this, e);
				}

				return;
			}
		}
		};
		
		thread.start();
	}
	
	/**
	 * Asks the device at this address for its announce and, only if the model passes the check,
	 * makes it the current WPSClientAdapter.DevAnnounce. A rejected model throws the same code
	 * that ConnectThread maps to the invalid-receiver message.
	 */
	protected void InitDeviceCapThruIP(InetAddress addrDevice) throws WPSException{
		Log.v(Global.szLogTag, "Login:: InitDeviceCapThruIP()");
		DevAnnounceType DevAnnounce = new DevAnnounceType();
		Global.wpsClient.GetDevAnnounceThruIP(
			addrDevice, 
			/*out*/DevAnnounce,
			5 );

		//get Application Name
		String szAppName = getString(R.string.app_name);
		
		// The model is turned into a trimmed string, so surrounding padding is dropped before the
		// prefix check.
		String szModelName = (new String(DevAnnounce.Model)).trim();
		Log.i(Global.szLogTag, szModelName);
		//sender for galaxy rejects crestro receivers unless about page clicks number >= 7
		if (szAppName.equalsIgnoreCase(Global.idGalaxySender)
			&& szModelName.toLowerCase().startsWith("crestro")
			&& Global.m_AboutClickCount < 7) {
			throw new WPSException( -6527007, null, null, null );
		}

		
		WPSClientAdapter.DevAnnounce = DevAnnounce;
	}

	/**
	 * True when the user must type a code: no device picked, the picked device has no announce, or
	 * its announce has Disable_Login_Code 0. Any exception, such as an index past the end of the
	 * list, yields false, which hides the form.
	 */
	protected boolean IsShowLoginCode()
	{
		Log.v(Global.szLogTag, "Login:: IsShowLoginCode()");
		boolean fResult = true;
		
		try {
			// no device selected, always return true
			if( m_nSelectDeviceIndex == -1 ){
					fResult = true;
			} else {
				if( PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce() == null){				
					fResult = true;
				} else{	
					if( PullDownDeviceScan.device_items.size() == 0){
						fResult = false;
					} else{
						fResult = PullDownDeviceScan.device_items.get(m_nSelectDeviceIndex).getDevAnnounce().Disable_Login_Code == 0;
					} 
				}
			}
		}		
		catch(Exception e) {
			e.printStackTrace();
			Log.e(Global.szLogTag, "Login::IsShowLoginCode"+e);
			fResult = false;
		}		
		
		return fResult;
	}
	
	  /**
	   * Reverse-resolves this device's first non-loopback IPv4 address and returns everything
	   * after the first dot, e.g. phone.lan.example gives lan.example. A lookup failure or an
	   * unusable name leaves the result empty.
	   */
	  protected String getDomainName()  
	  {  
	    String domainName=""; 	    
	    
	    String myIp = getLocalIpAddress(); //get my ip  
	    try {  
	      InetAddress ia= InetAddress.getByName(myIp);      
	      String fqdn = ia.getCanonicalHostName();     
	      // An IPv4 result means reverse lookup gave no name, and a name without a dot has no
	      // domain; either way the domain stays empty.
	      if (!InetAddressUtils.isIPv4Address(fqdn) && fqdn.indexOf(".") >= 0) 
	      	domainName = fqdn.substring( fqdn.indexOf(".")+1 );	  
	    } catch (java.net.UnknownHostException e) {  

	    }  	    
		Log.i(Global.szLogTag, "Login:: domainName is "+domainName);
	    return domainName;    
	}
	  
	/**
	 * Returns the first IPv4 address that is not loopback, in the order the interfaces are listed.
	 * IPv6 addresses are skipped, and "" comes back when nothing matches or listing fails.
	 */
	public String getLocalIpAddress() { 
	    try { 
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) { 
	            NetworkInterface intf = en.nextElement(); 
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) { 
	                InetAddress inetAddress = enumIpAddr.nextElement(); 
	                
	                if (!inetAddress.isLoopbackAddress()) {
	                	String ip = inetAddress.getHostAddress();
	                	
	                	if (InetAddressUtils.isIPv4Address(ip))
	                		return ip;
	                }
	            } 
	        } 
	    } catch (SocketException ex) { 
			Log.e(Global.szLogTag, "Login:: ", ex);  
	    } 
	    return ""; 
	}
}
