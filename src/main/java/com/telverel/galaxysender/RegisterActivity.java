/*
 * Lets the user register, deregister or recover product keys for one or two products, and buy a
 * key through in-app billing. onCreate reads the launching intent's extras (product count, types,
 * license values, titles, keys, billing key halves and sku). updateUI then puts each product row
 * in a licensed or unlicensed state and rewires its buttons. Register and deregister clicks go
 * through RegisterThread, which talks to the key server, saves the outcome through
 * LicenseTypeTool, sets Global.m_LicensedType and redraws. Billing runs from initIAB through the
 * inventory query or purchase flow to consumeKey and askServerForKeyDelivery, and a bought key
 * lands in the first key field. onActivityResult hands results to the billing helper first and
 * treats the rest as QR scans.
 */
package com.telverel.galaxysender;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.util.IabHelper;
import com.android.vending.util.IabResult;
import com.android.vending.util.Inventory;
import com.android.vending.util.Purchase;
import com.telverel.util.BillingClient;
import com.telverel.util.KeyClient;
import com.telverel.util.LicenseTypeTool;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;

public class RegisterActivity extends Activity {
    public static final String TAG = "RegisterActivity";
    /**
     * Added to the saved license value on deregistration, and stored by itself in
     * Global.m_LicensedType at that point.
     */
    public static final int NOT_LICENSED = 5885;
    
    /**
     * Widgets for the first product's row; the matching set ending in 2 serves the second product
     * and is hidden when numProduct is below 2.
     */
    TextView tvTitle1, tvState1, tvPrompt1;
    EditText etKeyCode1;
    Button btnBuy1, btnScanner1, btnOK1;
    
    TextView tvTitle2, tvState2, tvPrompt2;
    EditText etKeyCode2;
    Button btnBuy2, btnScanner2, btnOK2;
    
	/**
	 * Widgets used by the Find My Key lookup, which sends the typed email address to the key
	 * server.
	 */
	TextView tvInputEmail;
	EditText etEmail;
	Button btnFindMyKey;
	
    /**
     * License values passed to LicenseTypeTool and saved on registration; 1111 and 2222 stay in
     * place when the intent has no licensed or licensed2 extra.
     */
    private int m_Licensed = 1111;
    private int m_Licensed2 = 2222;
    /**
     * Product types passed to KeyClient; they stay empty when the intent has no extras, and
     * otherwise fall back to DEFAULT_PRODUCT_TYPE when the extra is missing.
     */
    private String m_ProductType = ""; 
    private String m_ProductType2 = ""; 
	public static final String DEFAULT_PRODUCT_TYPE = "MP";
    
    /**
     * Progress dialog shared by the register and deregister handlers: each click stores a new one
     * here and passes it to RegisterThread, which dismisses it.
     */
    public ProgressDialog progDlg = null;	
	public int numProduct = 1;	// how many products
	private int nScanField = 49374;	// the key field that started the QR scan: 49374 the first, 49375 the second
	

	// InApp purchase related 
	private ProgressDialog pd=null;
    /**
     * Gates this class's billing debug logs and the IabHelper's own debug output.
     */
    boolean enableIABLog = false;
    /**
     * Payload sent with every purchase and compared by verifyDeveloperPayload to accept a
     * purchase.
     */
    String awindPayload = "awindpayload";
    /**
     * Billing helper; null until initIAB creates it, and null again after releaseIAB.
     */
    IabHelper mHelper = null; 
    /**
     * True only after billing setup succeeded; inAppBillingProc checks it before offering a
     * purchase.
     */
    boolean mIabOK = false;
    /**
     * Billing product id; initIAB replaces it with the intent's sku, and because it is static the
     * value is shared by every instance.
     */
    static String SKU_PRODUCT = "mirrorop_sender_key";

    /**
     * Finds the views, applies the intent extras, starts billing when both key halves and a sku
     * are given, then draws the license state and wires Find My Key. The views must be found
     * before extras write into them, and updateUI needs m_Licensed and numProduct from the extras.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.register );

        tvTitle1 = ( TextView ) findViewById( R.id.textViewTitle1 );
        tvState1 = ( TextView ) findViewById( R.id.textViewState1 );
        tvPrompt1 = ( TextView ) findViewById( R.id.textViewPrompt1 );
        etKeyCode1 = ( EditText ) findViewById( R.id.editTextKeyCode1 );
        btnBuy1 = ( Button ) findViewById( R.id.buttonBuy1 );
        btnScanner1 = ( Button ) findViewById( R.id.buttonScanner1 );
        btnOK1 = ( Button ) findViewById( R.id.buttonOK1 );

        tvTitle2 = ( TextView ) findViewById( R.id.textViewTitle2 );
        tvState2 = ( TextView ) findViewById( R.id.textViewState2 );
        tvPrompt2 = ( TextView ) findViewById( R.id.textViewPrompt2 );
        etKeyCode2 = ( EditText ) findViewById( R.id.editTextKeyCode2 );
        btnBuy2 = ( Button ) findViewById( R.id.buttonBuy2 );
        btnScanner2 = ( Button ) findViewById( R.id.buttonScanner2 );
        btnOK2 = ( Button ) findViewById( R.id.buttonOK2 );
        
        tvInputEmail = ( TextView ) findViewById( R.id.textViewPromptInputEmail );
        etEmail = ( EditText ) findViewById( R.id.editTextEmail );
        btnFindMyKey = ( Button ) findViewById( R.id.buttonFindMyKey );
        
        // Lifts StrictMode's thread checks, because RegisterThread and the click handlers call
        // KeyClient and the billing code on the UI thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        
        String keySec1 = null;
        String keySec2 = null;
        String sku = null;
        Intent in = getIntent();
        
        // All product settings come from these extras; with no bundle every field keeps its
        // initial value and productamount's default of 1 is not applied.
        Bundle bun = in.getExtras();
        if ( bun != null ) {
        	numProduct = bun.getInt( "productamount", 1 );

			// keysec1 and keysec2 are joined into the billing public key by initIAB; billing
			// starts only when both and the sku are present.
			keySec1 = bun.getString( "keysec1" );
			keySec2 = bun.getString( "keysec2" );		
			sku = bun.getString("sku");		
			
            // Only a missing producttype1 falls back to the default; an empty string is kept as
            // given.
            m_ProductType = bun.getString( "producttype1" );
            if ( m_ProductType == null )
            	m_ProductType = RegisterActivity.DEFAULT_PRODUCT_TYPE;    
            
            m_Licensed = bun.getInt( "licensed", 1111 );
            
            String s = bun.getString( "title1" );
            if ( s != null )
            	tvTitle1.setText( s );
            else
            	tvTitle1.setText( "ProductName1" );
            
            // keycode1 only pre-fills the field; updateUI overwrites it with the stored serial
            // when the product is already licensed.
            s = bun.getString( "keycode1" );
            if ( s != null )
            	etKeyCode1.setText( s );
            else 
            	etKeyCode1.setText( "" );
          
            // The second product is set up only when productamount is 2 or more; otherwise its
            // whole row is hidden below.
            if ( numProduct >= 2 ) {
	           m_ProductType2 = bun.getString( "producttype2" );
	           if ( m_ProductType2 == null )
	           	m_ProductType2 = RegisterActivity.DEFAULT_PRODUCT_TYPE;    
	           
	           m_Licensed2 = bun.getInt( "licensed2", 2222 );
	            
	           String s2= bun.getString( "title2" );
	           if ( s2 != null )
	           	tvTitle2.setText( s2 );	
	           else
	        	   tvTitle2.setText( "ProductName2" );
	           s2 = bun.getString( "keycode2" );
	           if ( s2 != null )
	           	etKeyCode2.setText( s2 );
	           else
	        	   etKeyCode2.setText( "" );
            }
            else { // if only one product, hide related GUI items
            	tvTitle2.setVisibility(View.GONE);
            	tvState2.setVisibility(View.GONE);		
            	tvPrompt2.setVisibility(View.GONE);	
               	etKeyCode2.setVisibility(View.GONE);
               	btnBuy2.setVisibility(View.GONE);
               	btnScanner2.setVisibility(View.GONE);
               	btnOK2.setVisibility(View.GONE);
            }        
            
            // An optional alert supplied by the caller, shown only when alerttitle is set; a
            // missing alertmessage becomes an empty body.
            String s3 = bun.getString( "alerttitle" );            
            if ( s3 != null ) {
            	String s4 = bun.getString( "alertmessage" );            
            	if ( s4 == null ) s4 = "";
			    new AlertDialog.Builder( this )
		    	    .setTitle( s3 )
		    	    .setMessage( s4 )                                        	
		    	    .setPositiveButton( getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick( DialogInterface arg0, int arg1 ) {    
		                }
		            })
		    	    .show(); 	        	
            }    
        }
        
        tvInputEmail.setText(getString(R.string.STR_IDX_INPUT_EMAIL_TO_FIND_KEY)); //"Input your email address to find product key"
        btnFindMyKey.setText(getString(R.string.STR_IDX_FIND_MY_KEY)); //"Find My Key");
        // getMailAccount returns null when no account name looks like an email, and the field is
        // then left as laid out.
        String accountEmail = getMailAccount();
        if(accountEmail!=null)
        	etEmail.setText( accountEmail );
        
        
        // Without a device id nothing can be registered, so the warning's OK closes the activity,
        // and billing is not started in that case.
        String deviceId = LicenseTypeTool.getDeviceId(this);
        if(deviceId==null ){
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.STR_IDX_WARNING)); 
            alert.setMessage(getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND_WARN) );
            alert.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {                                    
            		RegisterActivity.this.finish();    
            	}
            });
            alert.show();    
        }
        else if ( keySec1 != null && keySec2 != null && sku != null ) 
		{
			initIAB(keySec1,keySec2,sku);
		}
        
    	// Runs even when the device-id warning is showing, so the rows display their state behind
    	// it.
    	updateUI(); 

    	btnFindMyKey.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check if the email address format is correct
				boolean bAuth = false;
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		        // Only a well-formed address reaches the server; the request carries an empty
		        // serial and the first product's type and license value.
		        if (emailPattern.matcher(etEmail.getText().toString()).matches())
		        {
		        	bAuth = true;
		        }
		        
		        // progDlg is passed as it stands, which may be null or an old dialog, since no
		        // progress dialog is shown for this lookup.
		        if(bAuth)
		        	RegisterThread( "", etEmail.getText().toString(), "FindMyKey", m_ProductType, "SN", "LicenseType",   m_Licensed, false, progDlg ); 
				else
					Toast.makeText(RegisterActivity.this, "Invalid Email", Toast.LENGTH_SHORT).show();
			}
		});    	
    }

    /**
     * The billing helper is disposed after the activity's own teardown.
     */
    @Override
    protected void onDestroy( ) {        
        Log.v( "AWSENDER", "RegisterActivity:: onDestroy()" );
        super.onDestroy( );

        releaseIAB();
    }
    
    /**
     * Runs one key-server operation chosen by name, Register, Deregister or FindMyKey,
     * synchronously on the calling thread, which for every caller here is the UI thread. keySN and
     * keyLicenseType name the entries LicenseTypeTool.saveResult writes: SN and LicenseType for
     * the first product, SN2 and LicenseType2 for the second. Each server call returns 1 on
     * failure, with kc's message shown, and Register also returns 2 to ask about forcing. The
     * finally block closes the client, dismisses progressDlg and redraws the UI.
     */
    protected void RegisterThread( String sn, String szEmail, String name, String productType, String keySN, String keyLicenseType, int licensed, boolean bForce, ProgressDialog progressDlg )
	{
    	KeyClient kc = null;
        boolean bClose=false;
        try {	        
        	// A null email is replaced with a fixed placeholder so the client always receives an
        	// address.
        	if(szEmail==null) {
        		szEmail = "noemail@vendor.example";
        	}
        	
			String ourDeviceId = LicenseTypeTool.getDeviceId(this);
			// Only Register and Deregister need a device id; FindMyKey goes on with an empty one.
			if(ourDeviceId==null && ( name == "Register" || name == "Deregister") ){
				MessageBox(  this, 
				getString(R.string.STR_IDX_ERROR), 
				getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 
				0, 
				true, 
				false );
				// Returning here still runs the finally block, which dismisses the progress dialog
				// and calls updateUI; bClose is still false.
				return;
			}

			if(ourDeviceId==null) ourDeviceId="";			
			
        	// Set just before construction; kc may still be null if the constructor throws, which
        	// is why finally checks both.
        	bClose = true;
			kc = new KeyClient( KeyClient.getDefaultKeyServerIP( ), KeyClient.getDefaultKeyServerPort( ),  sn, szEmail, ourDeviceId, KeyClient.getDefaultOSType( ), KeyClient.getDefaultRC4Key( ), productType );
            int iRet;
            
            // A return of 1 from startConn shows kc's message, and execution then continues to the
            // selected operation.
            if ( kc.startConn( ) == 1 ) {            	
				if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
				
			    new AlertDialog.Builder( this )
		    	    .setMessage( kc.getMessage( ) )                                        	
		    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
		    	    .show( );
            }
            
            if ( name == "Register" ) {
            	iRet = 0;
            	// Up to three attempts: a 1 whose message starts with Timeout tries again, and any
            	// other result stops the loop. Example: three timeouts leave iRet at 1, so the
            	// last timeout message is shown.
            	for ( int i = 0; i < 3; i++ ) {        		
                	iRet = kc.Register( bForce );     
                	if ( iRet == 1 && kc.getMessage( ).startsWith( "Timeout" ) )
                		continue;
                	else break;
            	}
				
				if ( iRet == 1 ) {
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
					
				    new AlertDialog.Builder( this )
			    	    .setMessage( kc.getMessage( ) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( );
				}
			    else if ( iRet == 2 ) {
			    	if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
			    	
			        new AlertDialog.Builder( this )
			    	    .setTitle( getString(R.string.STR_IDX_WARNING) )		// "Warning"
			    	    .setMessage( getString(R.string.STR_IDX_FORCE_TO_REGISTER) ) //"The product ID had been registered, force to register?" )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_YES), new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick( DialogInterface arg0, int arg1 ) {    
		                		// This runs later, from the dialog button, after the outer call's
		                		// finally block has already closed kc and redrawn the UI.
		                		String ourDeviceId = LicenseTypeTool.getDeviceId(RegisterActivity.this);
		                		if(ourDeviceId==null){
		                			MessageBox(  RegisterActivity.this, 
		                					getString(R.string.STR_IDX_ERROR), 
		                					getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 
		                					0, 
		                					true, 
		                					false );
		        				return;
		                		}   
		                	try {	
			                	// Uses the sn captured from the outer call; the new progress
			                	// dialog is stored in progDlg and passed on, so the nested call
			                	// dismisses it.
			                	KeyClient kc2 = new KeyClient(  sn, KeyClient.getDefaultOSType( ), KeyClient.getDefaultRC4Key( ), m_ProductType );
		                	
		                		if ( kc2.verifyKey( ) ) {
		                            progDlg = ProgressDialog.show( RegisterActivity.this, getString(R.string.STR_IDX_REGISTER), getString(R.string.STR_IDX_REGISTERING) ); 
		                            runOnUiThread( new Runnable( ) {
		                                public void run( ) {
		                                	RegisterThread( sn, getMailAccount( ), "Register", m_ProductType, "SN", "LicenseType",  m_Licensed , true, progDlg );
		                                }
		                            }); 
		                			
		                		}
		                		else {
			                		Toast.makeText(RegisterActivity.this.getApplicationContext(), kc2.getMessage( ),Toast.LENGTH_LONG).show();            				
		                		}		                	                		
                	 	  }
                	 	catch( Exception e )
                	 	{
                	 		// Only the verification step can throw here; the error is logged and
                	 		// the progress dialog is closed if one was opened.
                	 		if ( progDlg != null && progDlg.isShowing( ) )
                	 			progDlg.dismiss( );
                	 			
                	 		Log.e( TAG, "Register thread error " + e );
                	 	}
			            }
			        })                   
			        .setNegativeButton( getString(R.string.STR_IDX_NO), new DialogInterface.OnClickListener() {
			            @Override
			            public void onClick( DialogInterface arg0, int arg1 ) {    
			            }
			        })
			        .show( ); 
			    }
			    else {
		        
					// Any result other than 1 or 2 counts as success: the serial and license value
					// are saved under keySN and keyLicenseType before the confirmation is shown.
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
					
					LicenseTypeTool.saveResult( RegisterActivity.this, keySN, sn, keyLicenseType, licensed );
					
					// The license value passed in, such as m_Licensed or m_Licensed2, becomes
					// Global.m_LicensedType.
					Global.m_LicensedType = licensed;
					
				    new AlertDialog.Builder( this )
			    	    .setMessage( getString(R.string.STR_IDX_REGISTERED) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( ); 	        
			    }
            }
            else if ( name == "Deregister" ) {
            	// The same three-attempt Timeout retry as Register, using unRegister.
            	iRet = 0;
            	for ( int i = 0; i < 3; i++ ) {        		
                	iRet = kc.unRegister( );               	
                	if ( iRet == 1 && kc.getMessage( ).startsWith( "Timeout" ) )
                		continue;
                	else break;
            	}

            	if ( iRet == 1 ) {
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
					
				    new AlertDialog.Builder( this )
			    	    .setMessage( kc.getMessage( ) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( );
	        	}
				else {
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
					
					// The saved value is the license value plus NOT_LICENSED, e.g. 1111 + 5885 =
					// 6996 for the first product with its default, while Global.m_LicensedType
					// gets NOT_LICENSED itself.
					LicenseTypeTool.saveResult( RegisterActivity.this, keySN, sn, keyLicenseType, licensed + NOT_LICENSED );							
					
					Global.m_LicensedType = NOT_LICENSED;
					
					
				    new AlertDialog.Builder( this )
			    	    .setMessage( getString(R.string.STR_IDX_DEREGISTER_SUCCESS) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( );
				}    
            }
            else if ( name == "FindMyKey" ) {
            	// The same three-attempt Timeout retry, using FindMyKey.
            	iRet = 0;
            	for ( int i = 0; i < 3; i++ ) {        		
                	iRet = kc.FindMyKey( );                
                	if ( iRet == 1 && kc.getMessage( ).startsWith( "Timeout" ) )
                		continue;
                	else break;
            	}            	
            	   
            	if ( iRet == 1 ) {
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
					
					// An authentication failure from the server is shown as a no-record message;
					// any other failure shows kc's text as it is.
					if(kc.getMessage( ).startsWith("Failed in authentication.") )
					{
					    new AlertDialog.Builder( this )
						    .setMessage( getString(R.string.STR_IDX_CANNOT_FIND_RECORD) )                                        	
						    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
						    .show( );
					}
					else					
					{
					    new AlertDialog.Builder( this )
			    	    .setMessage( kc.getMessage( ) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( );
					}
	        	}
				else {
					// Any result other than 1 shows the key-sent message; nothing is saved locally
					// on this path.
					if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
															
				    new AlertDialog.Builder( this )
			    	    .setMessage( getString(R.string.STR_IDX_KEY_SENT) )                                        	
			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), null )
			    	    .show( );
				}
            }
        } 
        catch( Exception e ) {
        	// Any exception from the steps above dismisses the progress dialog and reports the
        	// operation's label together with the exception text.
        	if ( progressDlg != null && progressDlg.isShowing( ) ) progressDlg.dismiss( );
        	
        	String szProc = "";
        	// Maps name to a display label; FindMyKey uses a fixed English label, and any other
        	// name leaves the label empty.
        	if ( name == "Register" ) szProc = getString(R.string.STR_IDX_REGISTER);
        	else if ( name == "Deregister" ) szProc = getString(R.string.STR_IDX_DEREGISTER);
        	else if ( name == "FindMyKey" ) szProc = "Finding Key";
        	
            new AlertDialog.Builder( this )
                .setMessage( szProc + " " + getString(R.string.STR_IDX_ERROR) + " " + e )
                .setPositiveButton( getString(R.string.STR_IDX_OK), null )
                .show( );
        	
            Log.e( TAG, "Key " + name + " Error " + e );
        }
        finally {
        	// bClose stays false only on the device-id early return, where kc was never built.
        	if ( bClose ) {
        		if ( kc != null ) kc.close( );
        	}
        	
			if ( progressDlg != null && progressDlg.isShowing( ) )
				progressDlg.dismiss( );
			
			// Redrawn after every operation, including failures, so the rows match the saved
			// license state.
			updateUI( );  
        }
	}       
    
    /**
     * Redraws each product row from LicenseTypeTool.verifyLicenseType and replaces its click
     * listeners, so each button's action matches the state on screen. Called after onCreate, after
     * billing setup succeeds, after each RegisterThread and after a purchase delivers a key.
     */
    public void updateUI( ) {
    	// Licensed: the stored serial is shown read-only, Buy and the scanner button are hidden,
    	// and OK becomes Deregister.
    	if ( LicenseTypeTool.verifyLicenseType( RegisterActivity.this, m_Licensed ) ) {            
            tvState1.setText( " (" + getString(R.string.STR_IDX_LICENSED_VERSION) + ")" );
            tvState1.setTextColor( 0xff00ff00);            
            tvPrompt1.setText( getString(R.string.STR_IDX_KEY) );            
            // The key shown comes from LicenseTypeTool's stored serial, not from the intent's
            // keycode1.
            etKeyCode1.setText( LicenseTypeTool.getSN( RegisterActivity.this ) );
            etKeyCode1.setTextSize( 15 );            
            etKeyCode1.setEnabled( false );
            btnBuy1.setVisibility( View.GONE );
            btnScanner1.setText( getString(R.string.STR_IDX_IMPORTANT) );
            btnScanner1.setVisibility( View.GONE );
            
            btnOK1.setText( getString(R.string.STR_IDX_DEREGISTER) );
            
            btnScanner1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {  			                        
                	MessageBox(  RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE) , 0, true, false );
                }
            });
            
            // Deregistration sends the stored serial rather than the field's text, and passes
            // progDlg on so RegisterThread dismisses it.
            btnOK1.setOnClickListener( new View.OnClickListener() {  	
                @Override
                public void onClick( View v ) {
                	try {
                        progDlg = ProgressDialog.show( RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER) , getString(R.string.STR_IDX_DEREGISTERING) );   
                        // onClick already runs on the UI thread, so runOnUiThread runs this action
                        // at once rather than later.
                        runOnUiThread( new Runnable( ) {
                            public void run( ) {
                            	RegisterThread( LicenseTypeTool.getSN( RegisterActivity.this ), getMailAccount(), 
                            			"Deregister", 
                            			m_ProductType, 
                            			"SN", 
                            			"LicenseType",  
                            			m_Licensed, 
                            			false, 
                            			progDlg );
                            }
                        }); 
                	}
                	catch( Exception e ) {
                		// Only the progress dialog can throw before RegisterThread takes over;
                		// RegisterThread catches its own errors.
                		if ( progDlg != null && progDlg.isShowing( ) ) progDlg.dismiss( );
                		
                		Log.e( TAG, "Deregister thread error " + e );
                	}
                }
            });
        }
        else {            
            // Unlicensed: the key field is editable, Buy and QR Scan are shown, and OK registers
            // the typed key.
            tvState1.setText( " (" + getString(R.string.STR_IDX_NONLICENSED_VERSION) + ")" );
            tvState1.setTextColor( 0xffff0000 );

            
            tvPrompt1.setText( getString(R.string.STR_IDX_ENTER_REG_KEY) + ":" );
            etKeyCode1.setTextSize( 15 );            
            etKeyCode1.setEnabled( true );            
            btnBuy1.setVisibility(View.VISIBLE);
            btnBuy1.setText( getString(R.string.STR_IDX_BUY_NOW) );
            btnScanner1.setText( getString(R.string.STR_IDX_QR_SCAN) );
            btnScanner1.setVisibility( View.VISIBLE );
            btnOK1.setText( getString(R.string.STR_IDX_REGISTER) );
            
			// in-app billing
            btnBuy1.setOnClickListener(new View.OnClickListener(){
                // Only the first product's Buy button starts in-app billing.
                public void onClick(View v) {
					inAppBillingProc();					
                }});               
            
          btnScanner1.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View v ) {                	
				    // Records which field the scan should fill; onActivityResult reads it when the
				    // scanner returns.
				    nScanField = 49374;
				    new IntentIntegrator( RegisterActivity.this ).initiateScan( );
                }
            });
            
            btnOK1.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
            		// Checked first, so no KeyClient is built and nothing is sent when the device
            		// id is missing.
            		String ourDeviceId =  LicenseTypeTool.getDeviceId(RegisterActivity.this);
            		if(ourDeviceId==null){
            			MessageBox(  RegisterActivity.this, 
            					getString(R.string.STR_IDX_ERROR), 
            					getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 
            					0, 
            					true, 
            					false );
    				return;
            		}
                		
             
                	try {	
	                	// This client only runs verifyKey; a false result shows its message as a
	                	// toast and RegisterThread is not called.
	                	KeyClient kc = new KeyClient( 
	                			etKeyCode1.getText( ).toString( ), 
	                			KeyClient.getDefaultOSType( ), 
	                			KeyClient.getDefaultRC4Key( ), 
	                			m_ProductType );
                	
                		if ( kc.verifyKey( ) ) {
                            progDlg = ProgressDialog.show( RegisterActivity.this, getString(R.string.STR_IDX_REGISTER) , getString(R.string.STR_IDX_REGISTERING) );   
                            runOnUiThread( new Runnable( ) {
                                public void run( ) {
                                	// The key is read from the field again when the action runs,
                                	// and bForce is false for a first attempt.
                                	RegisterThread( etKeyCode1.getText( ).toString( ), getMailAccount( ), "Register", m_ProductType, "SN", "LicenseType",  m_Licensed , false, progDlg );
                                    
                                }
                            });                		
                		}
                		else {
	                		Toast.makeText(RegisterActivity.this.getApplicationContext(), kc.getMessage( ),Toast.LENGTH_LONG).show();            				
                		}
                	 }
                	 catch( Exception e )
                	 {
                	 	if ( progDlg != null && progDlg.isShowing( ) )
                	 		progDlg.dismiss( );
                	 			
                	 	Log.e( TAG, "Register thread error " + e );
                	 }
                  
                }
            });            
        }
    	
    	// The second row is drawn only for two or more products and mirrors the first, using
    	// getSN2, m_ProductType2, m_Licensed2 and the SN2 and LicenseType2 entries.
    	if ( numProduct >= 2 ) {
	        if ( LicenseTypeTool.verifyLicenseType( RegisterActivity.this, m_Licensed2 ) ) {            
	            tvState2.setText( " (" + getString(R.string.STR_IDX_LICENSED_VERSION) + ")" );
	            tvState2.setTextColor( 0xff00ff00 );            
	            tvPrompt2.setText( getString(R.string.STR_IDX_KEY) );            
	            etKeyCode2.setText( LicenseTypeTool.getSN2( RegisterActivity.this ) );
	            etKeyCode2.setTextSize( 15 );            
	            etKeyCode2.setEnabled( false );
	            btnBuy2.setVisibility( View.GONE );
	            btnScanner2.setText( getString(R.string.STR_IDX_IMPORTANT) );
	            btnScanner2.setVisibility( View.GONE );
	            
	            btnOK2.setText( getString(R.string.STR_IDX_DEREGISTER) );
	            
	            btnScanner2.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick( View v ) {  			                        
	                	MessageBox(  RegisterActivity.this, getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_DEREGISTER_NOTICE) , 0, true, false );
	                }
	            });
	            
	            // Deregisters the second product with its stored serial, so the first product's
	            // saved entries are left alone.
	            btnOK2.setOnClickListener( new View.OnClickListener() {  	
	                @Override
	                public void onClick(View v) {
	                	try {
	                        progDlg = ProgressDialog.show( RegisterActivity.this, getString(R.string.STR_IDX_DEREGISTER) , getString(R.string.STR_IDX_DEREGISTERING) );   
	                        runOnUiThread( new Runnable( ) {
	                            public void run( ) {
	                            	RegisterThread( LicenseTypeTool.getSN2( RegisterActivity.this ), getMailAccount(), 
	                            			"Deregister", 
	                            			m_ProductType2, 
	                            			"SN2", 
	                            			"LicenseType2",  
	                            			m_Licensed2, 
	                            			false, 
	                            			progDlg ); 
	                            }
	                        }); 
	                	}
	                	catch( Exception e ) {
	                		if ( progDlg != null && progDlg.isShowing( ) ) progDlg.dismiss( );
	                		
	                		Log.e( TAG, "Deregister thread error " + e );
	                	}
	                }
	            });
	        }
	        else {            
	            tvState2.setText( " (" + getString(R.string.STR_IDX_NONLICENSED_VERSION) + ")" );
	            tvState2.setTextColor( 0xffff0000 );
	            
	            tvPrompt2.setText( getString(R.string.STR_IDX_ENTER_REG_KEY) + ":" );
	            etKeyCode2.setTextSize( 15 );            
	            etKeyCode2.setEnabled( true );            
	            btnBuy2.setVisibility( View.VISIBLE );
	            btnBuy2.setText( getString(R.string.STR_IDX_BUY_NOW) );
	            btnScanner2.setText( getString(R.string.STR_IDX_QR_SCAN) );
	            btnScanner2.setVisibility( View.VISIBLE );
	            btnOK2.setText( getString(R.string.STR_IDX_REGISTER) );
	            
	            btnBuy2.setOnClickListener(new View.OnClickListener(){
	                public void onClick(View v) {	               
	                	
	                }});               
	            
	          btnScanner2.setOnClickListener( new View.OnClickListener( ) {
	                @Override
	                public void onClick( View v ) {                	
					    nScanField = 49375;
					    new IntentIntegrator( RegisterActivity.this ).initiateScan( );
	                }
	            });
	            
	            btnOK2.setOnClickListener( new View.OnClickListener() {
	                @Override
	                public void onClick( View v ) {                		
	                	
	            		// Same device-id guard as the first row, so the second product's key is
	            		// not verified without an id.
	            		String ourDeviceId = LicenseTypeTool.getDeviceId(RegisterActivity.this);
	            		if(ourDeviceId==null){
	            			MessageBox(  RegisterActivity.this, 
	            					getString(R.string.STR_IDX_ERROR), 
	            					getString(R.string.STR_IDX_DEVICE_ID_NOT_FOUND), 
	            					0, 
	            					true, 
	            					false );
	    				return;
	            		}
	                	try {	
		                	KeyClient kc = new KeyClient( 
		                			etKeyCode2.getText( ).toString( ), 
		                			KeyClient.getDefaultOSType( ), 
		                			KeyClient.getDefaultRC4Key( ), 
		                			m_ProductType2 );
	                	
	                		if ( kc.verifyKey( ) ) {
	                            progDlg = ProgressDialog.show( RegisterActivity.this, getString(R.string.STR_IDX_REGISTER) , getString(R.string.STR_IDX_REGISTERING) );   
	                            runOnUiThread( new Runnable( ) {
	                                public void run( ) {
	            	                	
	                                	// Registers the second product's typed key under the SN2
	                                	// and LicenseType2 entries with m_Licensed2.
	                                	RegisterThread( etKeyCode2.getText( ).toString( ), getMailAccount( ), "Register", m_ProductType2, "SN2", "LicenseType2",  m_Licensed2, false, progDlg );
	                                }
	                            }); 
	                		}
	                		else {
	             	
		                		Toast.makeText(RegisterActivity.this.getApplicationContext(), kc.getMessage( ),Toast.LENGTH_LONG).show();            				
	                		}	                    		
	                	}
	                	catch( Exception e )
	                	 {
	                	 	if ( progDlg != null && progDlg.isShowing( ) )
	                	 		progDlg.dismiss( );
	                	 			
	                	 	Log.e( TAG, "Register thread error " + e );
	                	 }
	                }
	            });            
	        }       
    	}    	
    }    
    
    /**
     * Posts a MessageBoxRunnable to the activity's UI thread; a null context shows nothing, and a
     * context that is not an Activity makes the cast throw ClassCastException. iconId 0 means no
     * icon, and bOK and bCancel choose which buttons appear.
     */
    public static void MessageBox( Context context, String szTitle, String szMessage, int iconId, boolean bOK, boolean bCancel ) { 
        if ( context != null ) {
            ((Activity)context).runOnUiThread( new MessageBoxRunnable( context, szTitle, szMessage, iconId, bOK, bCancel ) );
        }
    }    

    
    // in-app billing
	protected void inAppBillingProc() {
		// Runs when the first product's Buy is pressed; the flow depends on whether billing setup
		// succeeded.
		if(enableIABLog)Log.v("AWSENDER", "RegisterActivity:: inAppBillingProc");
		
		// Billing ready: a Yes/No notice comes first, and Yes shows the wait dialog kept in pd,
		// then launches the purchase.
		if ( mIabOK){	
			new AlertDialog.Builder( this )
					.setTitle( getString(R.string.STR_IDX_IMPORTANT) ) 
					.setMessage(getString(R.string.STR_IDX_BUY_THROUGH_PROC) +" "+  
						    getString(R.string.STR_IDX_ONE_KEY_ON_ONE_DEV) +" "+
							getString(R.string.STR_IDX_DEREGISTER_FIRST) +" "+
							getString(R.string.STR_IDX_DEREGISTER_FACTORY_RESET) +" "+
							getString(R.string.STR_IDX_READY_TO_CONT)) 
					.setPositiveButton( getString(R.string.STR_IDX_YES),  new DialogInterface.OnClickListener() {  
			                public void onClick(DialogInterface dialog, int which) {  
		    					// pd is dismissed by mPurchaseFinishedListener once the purchase
		    					// outcome arrives.
		    					pd= ProgressDialog.show(RegisterActivity.this,"", getString(R.string.STR_IDX_PLEASE_WAIT)); //"Please Wait"
			    				 	startPurchase();			    				 		
			                    }}) 
					.setNeutralButton( getString(R.string.STR_IDX_NO), new DialogInterface.OnClickListener() {									
			                public void onClick(DialogInterface dialog, int which) {  
			                		                	
			                    }})	
					.show(); 		
		}
		else
		{
			
			// Billing not ready: with a store app present this is reported as a setup failure;
			// without one, a web store page opens in a browser.
			if(isGooglePlayStoreInstalled() )
			{
				complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_INIT_BILL)); 
			}
			else
			{
				Log.w("AWSENDER", "RegisterActivity:: No google play installed. Can not buy the key. Use another way?");
				Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/store_Android_Sender.html"));				
				startActivity(store);
			}
		}							
	}
    
	/**
	 * Launches the purchase flow for SKU_PRODUCT with the fixed payload; the store's answer
	 * reaches onActivityResult, which forwards it to mHelper, and mHelper then calls
	 * mPurchaseFinishedListener.
	 */
	private void startPurchase() {
		if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Launching purchase flow for key.");

	    // mPurchaseFinishedListener will be called upon completion.
	    int RC_REQUEST = 10001; 
	    // The same payload is checked by verifyDeveloperPayload when the purchase returns.
	    String payload =  awindPayload; 
	    mHelper.launchPurchaseFlow(this, SKU_PRODUCT, RC_REQUEST,
	            mPurchaseFinishedListener, payload);
	    
	    if (enableIABLog) Log.i("AWSENDER","....finish launch PurchaseF Flow");
	}
		
	/**
	 * Sets up billing only when a store app is found; otherwise mHelper stays null and mIabOK
	 * false, so Buy takes the fallback path in inAppBillingProc.
	 */
	private void initIAB(String appPublicKeySec1, String appPublicKeySec2, String sku) {	    	
		if(isGooglePlayStoreInstalled())
		{
			// SKU_PRODUCT changes only here, before setup, so both the inventory check and the
			// purchase use the intent's sku.
			SKU_PRODUCT = sku;
		    
		    if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Creating IAB helper.");
		    // The two key halves are concatenated, first then second, into the helper's public
		    // key.
		    mHelper = new IabHelper(this, appPublicKeySec1 + appPublicKeySec2);
		    mHelper.enableDebugLogging(enableIABLog);

		    // Start setup. This is asynchronous and the specified listener
		    // will be called once setup completes.
		    if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Starting setup.");
		    // Setup completes later; on success it sets mIabOK, queries the inventory for an
		    // unconsumed purchase and redraws the UI.
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) {
		            if (enableIABLog) Log.d("AWSENDER","RegisterActivity:: Setup finished.");	            
		            if (!result.isSuccess()) {
		                // Oh noes, there was a problem.
		                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_SETUP_BILL)+" " + result);
		                mIabOK  = false;
		                return;
		            }
		            // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
		            mIabOK = true; 
		            if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Setup successful. Querying inventory.");
		            mHelper.queryInventoryAsync(mGotInventoryListener);
		            updateUI();
		        }
		    });
		}
	}


	  
	/**
	 * startPurchase uses a local variable with this same value rather than this field.
	 */
	static final int RC_REQUEST = 10001; // request code for the purchase flow

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	    // Called after consumeKey's consumeAsync; success only logs, and failure shows an error.
	    // The key was already fetched before consumption started.
	    public void onConsumeFinished(Purchase purchase, IabResult result) {
	    	// We know this is the "key" sku because it's the only one we consume,
	        // so we don't check which sku was consumed. If you have more than one
	        // sku, you probably should check...
	        
	    	if (enableIABLog)  Log.d("AWSENDER", "RegisterActivity:: Consumption finished. Purchase: " + purchase 
	        		                + ", result: " + result);

	        if (result.isSuccess()) {
	        	 if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Consumption successful. Provisioning.");

	        } else {
	            complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_CONSUME) + ": " + result);
	        }
        	if (enableIABLog)  Log.d("AWSENDER", "RegisterActivity:: End consumption flow.");
	    }
	};
	
    /**
     * Runs after setup: an owned, unconsumed purchase with a matching payload has its key fetched
     * and consumed, and the user is told the key was bought but not registered.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
            if (enableIABLog) Log.d("AWSENDER","RegisterActivity:: Query inventory finished.");
            // Is it a failure?
            if (result.isFailure()) {
                if (enableIABLog) Log.w("AWSENDER", "RegisterActivity:: Failed to query inventory.");
                return;
            }
            if (enableIABLog)  Log.d("AWSENDER", "RegisterActivity:: Query inventory was successful.");

            // Do we own a key that has not been consumed yet?
            Purchase keyPurchase = inventory.getPurchase(SKU_PRODUCT); 
            // Without a purchase, or with a payload that does not match, nothing happens apart
            // from logging.
            if ( keyPurchase != null && verifyDeveloperPayload(keyPurchase)){
            	if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: We have key. Consuming it.");
            	// On this path the key is not placed into a field; only the notice is shown.
            	String key = consumeKey(keyPurchase); 
                if (key != null) {
                	complain(getString(R.string.STR_IDX_IMPORTANT), getString(R.string.STR_IDX_BOUGHT_NOT_REGISTER)); 
                }
            }
            
            else {
            	if (enableIABLog) Log.d("AWSENDER","RegisterActivity:: Initial inventory query finished; enabling main UI.");
             }
        }
    };
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // The outcome is handled on a new thread because consumeKey can block on
        // askServerForKeyDelivery for up to three attempts.
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase) 
        {
        	if (enableIABLog) Log.d("AWSENDER", "RegisterActivity:: Purchase finished: " + result + ", purchase: " + purchase);
          
        	new Thread() 
        	{
        		public void run() 
        		{
        			// Every exit dismisses pd, which inAppBillingProc showed before the flow
        			// started.
        			if (result.isFailure()) {
    	            	complain(getString(R.string.STR_IDX_ERROR),    	            		
    	            			 getString(R.string.STR_IDX_FAIL_PURCHASE) +" " + result);
    	            	pd.dismiss();  
    	                return;
    	            }
    	            if (!verifyDeveloperPayload(purchase)) {
    	                complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_FAIL_PURCHASE)
    	                		+ ". " + getString(R.string.STR_IDX_FAIL_AUTHEN) );
    	                pd.dismiss();  
    	                return;
    	            }

    	            if (enableIABLog)  Log.d("AWSENDER", "RegisterActivity:: Purchase successful.");
    	            // Only SKU_PRODUCT is handled; any other sku is logged, and pd is still
    	            // dismissed.
    	            if (purchase.getSku().equals(SKU_PRODUCT)) {
    	            	if (enableIABLog)  Log.d("AWSENDER", "RegisterActivity:: Purchase is " + SKU_PRODUCT +". Starting consumption.");
    	                
    	            	// A null key means all three delivery attempts failed; consumeKey has
    	            	// already shown the error, and the purchase stays unconsumed.
    	            	String key = consumeKey(purchase); 
    	            	if (key != null) {
    	            		// Dialogs and widget changes must happen on the UI thread, so they are
    	            		// posted from this worker thread.
    	            		runOnUiThread(new Runnable() {
            	                public void run() {    
            	                	 
            	            	         String ss = getString(R.string.STR_IDX_CONGRATULATIONS);
            	            		     String sss = getString(R.string.STR_IDX_PURCHASE_SUCCESS)  
            	        	            		     + " "+
            	            		     getString(R.string.STR_IDX_PRESS_REG_BTN) 
         	            		     + " "+         	            		     
        	            		     getString(R.string.STR_IDX_SERVER_BUSY_TRY_AGAIN) 
        	            		     + " "+
        	            		     getString(R.string.STR_IDX_SENT_EMAIL_TO_YOU)
        	            		     + " "+
        	            		     getString(R.string.STR_IDX_THANKS_PURCHASE);         	        	            		     

            	            		    
    	            			  new AlertDialog.Builder( RegisterActivity.this )
    		            			    	    .setTitle( ss) 
    		            			    	    .setMessage(sss )                                        	
    		            			    	    .setPositiveButton( getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener() {  
    		            			                public void onClick(DialogInterface dialog, int which) {  
    		            				            }
    		            				        })
    		            			    	    .show();      	            				       
    	            			  // The delivered key fills only the first field, and registration
    	            			  // is not started here; it waits for the Register button that
    	            			  // updateUI wires.
    	            			  etKeyCode1.setText( key );
    	            			  updateUI();
            	                    }
            	                });
    	            				    	            				 	
    	            	} 				    
    	            }
    	            else {
    	                Log.e("AWSENDER", "RegisterActivity:: Impossible product id.");
    	            }
    	            pd.dismiss(); 
    	        }
    		}.start();
    	}
	};

	// We're being destroyed. It's important to dispose of the helper here!
	private void releaseIAB() {
		if(enableIABLog)    Log.d("AWSENDER", "RegisterActivity:: Destroying helper.");
		
		// Disposal errors are only logged, so teardown goes on and the fields below are always
		// reset.
		try {		
			if (mHelper != null) mHelper.dispose(); 
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			Log.w("AWSENDER", "RegisterActivity:: " + e);
		}
		
		// Clearing both makes later billing checks treat billing as not set up.
		mHelper = null;
		mIabOK = false;
	}	
	
	/**
	 * Verifies the developer payload of a purchase.
	 * This could be different depending on what kind of app you are selling, but 
	 * basically it could just be "if there are extra internal parameters I want to 
	 * verify before considering the purchase successful, do them here too.
	 * */
	boolean verifyDeveloperPayload(Purchase p) {
	    // A purchase is accepted only when its payload equals awindPayload; a null payload makes
	    // equals throw NullPointerException.
	    String payload = p.getDeveloperPayload();
	    return payload.equals(awindPayload);	     
	}
	
	/**
	 * Fetches the key before consuming: the purchase is consumed on the UI thread only when a key
	 * came back, so a failed delivery leaves it owned, and the inventory query after the next
	 * setup tries again.
	 */
	protected String consumeKey(final Purchase keyPurchase) {
		String key = null;
		// Stops at the first non-null key; three failures leave key null.
		for (int i = 0; i < 3; i++) { // try three times
			key = askServerForKeyDelivery(keyPurchase);
			if (key != null) break;
		}
		
		if (key != null) {
			((Activity) this).runOnUiThread(new Runnable() {
				public void run() {
					mHelper.consumeAsync(keyPurchase, mConsumeFinishedListener);
				}				
			});
		}
		else {
			complain(getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_BOUGHT_NOT_GET_KEY));
		}		
		
		return key;
	}
	
	/**
	 * Uses the first Google account name matching the email pattern; if none matches, it returns
	 * null without contacting the server. Every exception from deliverKey is logged and also
	 * yields null, so consumeKey's retry loop sees a plain failure.
	 */
	String askServerForKeyDelivery(Purchase keyPurchase) {
		// Find a reasonable email address if possible.  
	    Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
	    Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
	    String possibleEmail = "";
	    for (Account account : accounts) {
	        if(emailPattern.matcher(account.name).matches())
	        {
	        	possibleEmail = account.name;
	        	break;
	        }
	    }
	    
	    String deliveredKey = null;	    
	    
	    // Also covers the empty default left when no account matched.
	    if(possibleEmail.indexOf("@")==-1){// no google account email found
            Log.e("AWSENDER", "RegisterActivity:: Can not find google email hence can not deliver key.");
		}
	    else {
	    	// The customer name format depends only on whether the package named here is
	    	// installed: angle brackets around the email if it is, parentheses if not.
	    	boolean useFIP = appInstalledOrNot("cc.cz.madkite.freedom");
	    	BillingClient bc;
	    	if (useFIP == true)
	    		bc = new BillingClient(keyPurchase, "Customer <" + possibleEmail + ">", possibleEmail, 0, 9.99f);
	    	else 
	    		bc = new BillingClient(keyPurchase, "Customer (" + possibleEmail + ")", possibleEmail, 0, 9.99f);	    
	        
	    	try {
				deliveredKey = bc.deliverKey();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "RegisterActivity:: " + e);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "RegisterActivity:: " + e);
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "RegisterActivity:: " + e);
			} catch (BillingClient.BillingException e) {
				e.printStackTrace();
				Log.e("AWSENDER", "RegisterActivity:: " + e);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("AWSENDER", "RegisterActivity:: " + e);
			}
		}
	    
	    return deliveredKey;
	}

	 /**
	  * Billing results go to mHelper first; anything it does not claim, or everything when mHelper
	  * is null, is parsed as a scan result, and super is called only on that path.
	  */
	 @Override
	    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
	      Log.d("AWSENDER", "RegisterActivity:: onActivityResult("+requestCode+","+resultCode+","+data);

	      // Pass on the activity result to the helper for handling
	      if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            // not handled by in-app billing, so this is a QR scan result
	        	IntentResult scanResult = IntentIntegrator.parseActivityResult( requestCode, resultCode, data );
                // A null scanResult means the request was not a scan, so nothing is shown.
                if ( scanResult != null ) {

		           String sCode = scanResult.getContents();
		           if ( sCode != null ) 
		           {  	
		        	   // nScanField, set by whichever scan button was pressed, picks the key field
		        	   // to fill; any other value fills neither.
		        	   if (nScanField == 49374 ) 
		        		   etKeyCode1.setText( scanResult.getContents( ) );
		        	   else if (nScanField == 49375 )
		        		   etKeyCode2.setText( scanResult.getContents( ) );
		           }
		           else Toast.makeText( this, "failed", Toast.LENGTH_LONG ).show( );
		        }
		        super.onActivityResult( requestCode, resultCode, data );
	        
	      }
	      else {         
	        Log.d("AWSENDER", "RegisterActivity:: onActivityResult handled by IABUtil.");
	      }
	    }
	 
	    /**
	     * Searches installed packages for any of three store package names; the answer decides
	     * whether billing is set up and whether Buy falls back to the web store.
	     */
	    private boolean isGooglePlayStoreInstalled() {
	        boolean googlePlayStoreInstalled = false;

	        String GooglePlayStorePackageNameOld = "com.google.market";
	        String GooglePlayStorePackageNameNew = "com.google.vending";
	        String GooglePlayStorePackageNameAmazon = "com.android.vending";
	        // GET_UNINSTALLED_PACKAGES also lists packages removed with their data kept, so those
	        // count as installed too.
	        List<PackageInfo> packages = getApplication().getPackageManager().getInstalledPackages(
	        		PackageManager.GET_UNINSTALLED_PACKAGES);         
	        for (PackageInfo packageInfo : packages) {
	      	   if ( packageInfo.packageName.equals(GooglePlayStorePackageNameOld) ||
	      		    packageInfo.packageName.equals(GooglePlayStorePackageNameNew) ||
	      		    packageInfo.packageName.equals(GooglePlayStorePackageNameAmazon)    		     
	      		    ) {
	        	        googlePlayStoreInstalled = true;
	        	        break;
	        	    }
	         
	           }
	          Log.i("AWSENDER", "RegisterActivity:: Google Play is installed: "+googlePlayStoreInstalled);
	 
	        return googlePlayStoreInstalled;
	    }
    
    /**
     * Logs the message and shows it through alert on the UI thread, so billing callbacks and the
     * purchase worker thread can call it.
     */
    void complain(String title, String message) {
        Log.e("AWSENDER", "RegisterActivity:: IAB Error: " + message); 
        runOnUiThread(new Runnable() {
        	public void run() {	 
        		alert(title, message); 
        	}
        });       
    }

    /**
     * Must run on the UI thread, which complain ensures.
     */
    void alert(String title, String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setTitle(title); 
        bld.setMessage(message);
        bld.setNeutralButton(getString(R.string.STR_IDX_OK), null);
        Log.d("AWSENDER", "RegisterActivity:: Showing alert dialog: " + message);
        bld.create().show();
    }
    
    /**
     * NameNotFoundException from the lookup is the only signal that the package is absent.
     */
    private boolean appInstalledOrNot(String url){
        PackageManager packageManager = getPackageManager();
        boolean app_installed = false;
        try{
            packageManager.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
            app_installed= true;         
        } catch(PackageManager.NameNotFoundException e){
            app_installed= false;
        }
        return app_installed;
    }
    
   
    /**
     * Prefers a Google account whose name matches the email pattern, then any account; returns
     * null when neither search finds one.
     */
    private String getMailAccount( ){
        // Find a reasonable email address if possible.  
        Pattern emailPattern = Patterns.EMAIL_ADDRESS; 
    	
        // First search from standard google account
        Account[] accounts = AccountManager.get( this ).getAccountsByType( "com.google" );
        String possibleEmail = "";
		
        for ( Account account : accounts ) {
            if( emailPattern.matcher( account.name ).matches( ) ) {
                possibleEmail = account.name;
                break;
            }
        }
        
        // Otherwise search all other accounts for something that looks like an email
        if ( possibleEmail.indexOf( "@" ) == -1 ) {
            // Runs only when the Google search found nothing.
            Account[] otherAccounts = AccountManager.get( this ).getAccounts( );
            for ( Account account : otherAccounts ) {
                if ( emailPattern.matcher( account.name ).matches( ) ) {
                    possibleEmail = account.name;
                    break;
                }
            }
        }
        
        // The empty default has no @, which is how the no-match case becomes null.
        return possibleEmail.indexOf( "@" ) != -1  ? 
        		possibleEmail : 
        		null;
    }   

}
