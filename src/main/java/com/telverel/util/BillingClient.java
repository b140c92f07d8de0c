/*
 * Obtains a registration serial number for a store purchase from a billing web service in two
 * encrypted GET round trips. First, getPrivateEncryptionKey RC4-encrypts a fixed ASCII string
 * under the built-in key, Base64-encodes it and sends it as a query parameter. It decodes and
 * decrypts the reply the same way and keeps it only if checkSum accepts it. The purchase details
 * are then encrypted under that session key and sent as the ID parameter. The decrypted reply is
 * the serial number unless it reads FAIL or is empty; either of those raises BillingException.
 */
package com.telverel.util;

import android.util.Log;

import com.android.vending.util.Purchase;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class BillingClient {
	private static final String KEY_CLIENT_RC4_KEY = "YOUR_RC4_KEY";	
	public static final int OS_ANDROID = 0;
	private String URL = "http://billing.example/paypal/googlepurchase.aspx";
	private String TAG = "AWSENDER";
	private Purchase m_keyPurchase = null;
	private String m_userName = "";
	private String m_eMail = "";
	private String m_OSType = "";
	private float m_Price = 0;
	
	/**
	 * Any osType other than OS_ANDROID leaves the type empty, so the request carries an empty Type
	 * value.
	 */
	public BillingClient(Purchase keyPurchase, String userName, String eMail,
			int osType, float price) {
		m_keyPurchase = keyPurchase;
		m_userName = userName;
		m_eMail = eMail;
		m_Price = price;
		if (osType == OS_ANDROID)
			m_OSType = "Android";
	}

	public String deliverKey() throws ClientProtocolException,
			UnsupportedEncodingException, IOException, BillingException {
		String EncryptionKey = getPrivateEncryptionKey();
		// getPrivateEncryptionKey returns an empty string when the checksum rejects the reply, and
		// that case ends here.
		if (EncryptionKey.length() <= 0) {
			Log.e(TAG, "BillingClient:: Private Key error!!");
			throw new BillingException("Private Key error", null);
		}
		return getRegisterSN(EncryptionKey);
	}

	private String getPrivateEncryptionKey() throws ClientProtocolException,
			IOException, UnsupportedEncodingException {
		String helloawind = "helloawind";
		String GETVALUENAME = "Awind";
		byte[] helloawindsource = helloawind.getBytes("US-ASCII");
		byte[] helloencode = RC4(helloawindsource, KEY_CLIENT_RC4_KEY);
		String base64_Str = HBase64.encode(helloencode);
		List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(1);
		namevaluepairs.add(new BasicNameValuePair(GETVALUENAME, base64_Str));
		String Response = get_url_contents(URL, namevaluepairs);
		byte[] base64_response = HBase64.decode(Response);
		byte[] keybyte = RC4(base64_response, KEY_CLIENT_RC4_KEY);
		String PrivateKkey = "";
		if (checkSum(keybyte)) {
			PrivateKkey = new String(keybyte);
		}
		Log.i(TAG, "BillingClient:: getPrivateEncryptionKey done...");
		return PrivateKkey;
	}

	private String getRegisterSN(String _EncryptionKey)
			throws ClientProtocolException, IOException,
			UnsupportedEncodingException, BillingException {
		// The values are joined unescaped into a query-style string. The whole string is encrypted
		// and Base64-encoded as a single parameter.
		String purchaseInfo = "Name=" + m_userName + "&Email=" + m_eMail
				+ "&Type=" + m_OSType + "&Price=" + m_Price + "&Title="
				+ m_keyPurchase.getSku() + "&OrderID="
				+ m_keyPurchase.getOrderId() + "&PurchaseTime="
				+ m_keyPurchase.getPurchaseTime() + "&PurchaseState="
				+ m_keyPurchase.getPurchaseState();
		String GETVALUENAME = "ID";
		byte[] RC4Data_PurchaseInfo = RC4(
				purchaseInfo.getBytes("US-ASCII"), _EncryptionKey);	

		String base64_Str = HBase64.encode(RC4Data_PurchaseInfo);
		List<NameValuePair> namevaluepairs = new ArrayList<NameValuePair>(1);
		namevaluepairs.add(new BasicNameValuePair(GETVALUENAME, base64_Str));
		String Response = get_url_contents(URL, namevaluepairs);
		
		byte[] base64_Response = HBase64.decode(Response);
		// This uses the same session key, because RC4 applies the same keystream XOR in both
		// directions.
		byte[] rawData_Response = RC4(base64_Response,_EncryptionKey);
		String str_Reponse = new String(rawData_Response);
		Log.i(TAG, "BillingClient:: getRegisterSN done...");
		if (str_Reponse.equals("FAIL")) {
			Log.e(TAG, "BillingClient:: get serial number fail");
			throw new BillingException(
					"Get registration serail number from server fail ",
					null);
		}

		if (str_Reponse.length() <= 0) {
			Log.e(TAG, "BillingClient:: serial number is empty");
			throw new BillingException("serial number is empty", null);
		}

		return str_Reponse;
	}

	/**
	 * Appends the parameters as a UTF-8 form-encoded query string and returns null when the
	 * response has no body. Failures are printed and rethrown unchanged.
	 */
	String get_url_contents(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		try {
			
			HttpClient client = new DefaultHttpClient();
			HttpGet mHttpGet = null;
			if (params != null && params.size() != 0) {
				url += "?" + URLEncodedUtils.format(params, "utf-8");
				mHttpGet = new HttpGet(url);
			} else {
				mHttpGet = new HttpGet(url);
			}
			HttpResponse response = client.execute(mHttpGet);
			HttpEntity result = response.getEntity();
			String s = null;
			if (result != null) {
				InputStream mInputStream = result.getContent();
				s = convertStreamToString(mInputStream);
				mInputStream.close();
			}
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Works like get_url_contents but sends a POST with the parameters as a UTF-8 form body
	 * instead of a query string.
	 */
	String post_url_contents(String url, List<NameValuePair> params)
			throws ClientProtocolException, IOException {
		try {
			
			HttpClient client = new DefaultHttpClient();
			HttpPost mHttpPost = null;
			mHttpPost = new HttpPost(url);
			if (params != null && params.size() > 0) {
				mHttpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}
			HttpResponse response = client.execute(mHttpPost);
			HttpEntity result = response.getEntity();
			String s = null;
			if (result != null) {
				InputStream mInputStream = result.getContent();
				s = convertStreamToString(mInputStream);
				mInputStream.close();
			}
			return s;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Each line is followed by a newline, so a one-line reply comes back with a trailing newline.
	 * Read errors are printed and the text read so far is returned. The stream is closed here.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();

	}

	/**
	 * Unlike convertStreamToString, this joins lines with no separator and leaves the stream open.
	 */
	private String getStringFromInputStream(InputStream mInputStream)
			throws IOException {
		BufferedReader r = new BufferedReader(
				new InputStreamReader(mInputStream));
		StringBuilder total = new StringBuilder();
		String line;
		while ((line = r.readLine()) != null) {
			total.append(line);
		}
		return total.toString();
	}

	/**
	 * Digit characters add their numeric value, and every other byte adds its signed byte value.
	 * The key passes when the sum is a multiple of 88. For example, eleven '8' characters sum to
	 * 88 and pass, while "12" sums to 3 and fails. An empty array sums to 0 and passes.
	 */
	protected boolean checkSum(byte[] keybyte) {
		boolean z = true;
		int count = 0;

		for (int i = 0; i < keybyte.length; i++) {
			if (keybyte[i] == '0' || keybyte[i] == '1' || keybyte[i] == '2'
					|| keybyte[i] == '3' || keybyte[i] == '4'
					|| keybyte[i] == '5' || keybyte[i] == '6'
					|| keybyte[i] == '7' || keybyte[i] == '8'
					|| keybyte[i] == '9') {
				count += Integer.valueOf(new String(keybyte, i, 1));
			} else {
				count += keybyte[i];
			}
		}
		if (count % 88 == 0) {
			z = true;
		} else {
			z = false;
		}
		return z;
	}

	/**
	 * As an inner class, it can only be created with an enclosing BillingClient instance.
	 * getMessage returns the stored text instead of the superclass message.
	 */
	public class BillingException extends Exception {

		private static final long serialVersionUID = 1L;
		String m_mes = "";

		public BillingException(String mes, Throwable cause) {
			m_mes = mes;
			if (cause != null) {
				this.initCause(cause);
			}
		}

		@Override
		public String getMessage() {
			return m_mes;
		}
	}

	/**
	 * Generates the RC4 keystream. The state from GetKey is stepped once per input byte, and the
	 * selected state byte is XORed with the input, so encryption and decryption are the same call.
	 * Returns null for a null input or key.
	 */
	private byte[] RC4(byte[] input, String pass) {
		if (input == null || pass == null)
			return null;
		byte[] output = new byte[input.length];
		byte[] mBox = GetKey(pass.getBytes(), 256); 
		int i = 0;
		int j = 0;
		for (int offset = 0; offset < input.length; offset++) {
			i = (i + 1) % mBox.length;
			j = (j + (mBox[i] + 256) % 256) % mBox.length;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
			byte a = input[offset];
			byte b = mBox[(toInt(mBox[i]) + toInt(mBox[j])) % mBox.length];

			output[offset] = (byte) (toInt(b) ^ a);
		}
		return output;
	}

	/**
	 * Runs the key schedule. It starts from the identity permutation 0..kLen-1 and swaps each slot
	 * with a position driven by the cycling key bytes. An empty key makes i % pass.length throw
	 * ArithmeticException.
	 */
	private byte[] GetKey(byte[] pass, int kLen) {

		byte[] mBox = new byte[kLen];

		for (int i = 0; i < kLen; i++) {
			mBox[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < kLen; i++) {
			j = (j + (mBox[i] + 256) % 256 + pass[i % pass.length]) % kLen;
			byte temp = mBox[i];
			mBox[i] = mBox[j];
			mBox[j] = temp;
		}
		return mBox;
	}

	/**
	 * Maps a signed byte to the range 0..255; for example, -1 becomes 255.
	 */
	private int toInt(byte b) {
		return ((b + 256) % 256);
	}

	/**
	 * Formats the current time as year-month-day hours:minutes:seconds in the default time zone.
	 */
	private String now() {
		SimpleDateFormat formate = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());// get current
															// time
		String str = formate.format(curDate);
		return str;
	}
}
