package com.telverel.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Client of the licence key server. One TCP connection carries text lines: a request
 * "command TAB product TAB os TAB key TAB email TAB deviceId [TAB force]" and the answer
 * "code TAB message", where code 0 is done, 1 refused (the message tells why) and 2 the key is
 * registered on another device. The key server alone decides whether a key is good; verifyKey
 * only checks the typed text's form before the server is asked.
 */
public class KeyClient {
	private static final String TAG = "AWSENDER";
	private static final String DEFAULT_KEY_SERVER_IP = "keyserver.vendor.example";
	private static final int DEFAULT_KEY_SERVER_PORT = 6543;
	private static final int TIMEOUT_MS = 10000;
	/** A product key: five groups of five letters or digits joined by '-'. */
	private static final String KEY_FORMAT = "[0-9A-Za-z]{5}(-[0-9A-Za-z]{5}){4}";

	private String m_ServerIP = null;
	private int m_Port = 0;
	private String m_SN = "";
	private String m_Email = "";
	private String m_DeviceId = "";
	private String m_OS = "";
	private String m_Product = "";
	private String m_Message = "";
	private Socket m_Socket = null;
	private BufferedReader m_In = null;
	private Writer m_Out = null;

	public KeyClient(String sn, String os, String rc4Key, String product) {
		m_SN = sn;
		m_OS = os;
		m_Product = product;
	}

	public KeyClient(String serverIP, int port, String sn, String email, String deviceId, String os, String rc4Key, String product) {
		this(sn, os, rc4Key, product);
		m_ServerIP = serverIP;
		m_Port = port;
		m_Email = email;
		m_DeviceId = deviceId;
	}

	/** The key server's host: the setting keyserver.host, else the vendor's server. */
	public static String getDefaultKeyServerIP() {
		return System.getProperty("keyserver.host", DEFAULT_KEY_SERVER_IP);
	}

	public static int getDefaultKeyServerPort() {
		return DEFAULT_KEY_SERVER_PORT;
	}

	public static String getDefaultOSType() {
		return "Android";
	}

	public static String getDefaultRC4Key() {
		return "YOUR_RC4_KEY";
	}

	/** Checks the form of the typed key; getMessage() tells what is wrong when it returns false. */
	public boolean verifyKey() {
		if (m_SN == null || m_SN.length() == 0) {
			m_Message = "Please enter the product key.";
			return false;
		}
		if (!m_SN.matches(KEY_FORMAT)) {
			m_Message = "The product key is not valid. A key looks like XXXXX-XXXXX-XXXXX-XXXXX-XXXXX.";
			return false;
		}
		m_Message = "";
		return true;
	}

	public String getMessage() {
		return m_Message;
	}

	/** Connects to the key server: 0 when connected, 1 (with a message) when it can't be reached. */
	public int startConn() {
		try {
			m_Socket = new Socket();
			m_Socket.connect(new InetSocketAddress(m_ServerIP, m_Port), TIMEOUT_MS);
			m_Socket.setSoTimeout(TIMEOUT_MS);
			m_In = new BufferedReader(new InputStreamReader(m_Socket.getInputStream(), "UTF-8"));
			m_Out = new OutputStreamWriter(m_Socket.getOutputStream(), "UTF-8");
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "KeyClient:: startConn " + e);
			close();
			m_Message = "Can not connect to the key server. " + e.getMessage();
			return 1;
		}
	}

	public int Register(boolean force) {
		return request("Register", "\t" + (force ? 1 : 0));
	}

	public int unRegister() {
		return request("unRegister", "");
	}

	public int FindMyKey() {
		return request("FindMyKey", "");
	}

	public void close() {
		try {
			if (m_Socket != null) m_Socket.close();
		} catch (IOException e) {
			Log.w(TAG, "KeyClient:: close " + e);
		}
		m_Socket = null;
	}

	/** Sends one request and reads the answer; any answer but 0 or 2 counts as refused. */
	private int request(String command, String extra) {
		if (m_Socket == null)
			return 1;	// not connected: startConn's message stands
		try {
			m_Out.write(command + "\t" + m_Product + "\t" + m_OS + "\t" + m_SN + "\t" + m_Email + "\t" + m_DeviceId + extra + "\n");
			m_Out.flush();
			String answer = m_In.readLine();
			if (answer == null) {
				m_Message = "The key server closed the connection.";
				return 1;
			}
			int tab = answer.indexOf('\t');
			String code = tab < 0 ? answer : answer.substring(0, tab);
			m_Message = tab < 0 ? "" : answer.substring(tab + 1);
			if (code.equals("0")) return 0;
			if (code.equals("2")) return 2;
			return 1;
		} catch (SocketTimeoutException e) {
			m_Message = "Timeout: the key server did not answer.";
			return 1;
		} catch (IOException e) {
			Log.e(TAG, "KeyClient:: " + command + " " + e);
			m_Message = "Key server error. " + e.getMessage();
			return 1;
		}
	}
}
