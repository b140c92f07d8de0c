package com.telverel.wps;

import android.util.Log;

import com.telverel.util.AudioJni;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends the device's sound to the receiver: TCP to its audio port, the rate (int), channels and
 * bits (a byte each), then the PCM as AudioJni reads it.
 */
public class AudioSender {
	private static final String TAG = "AWSENDER";

	static final int CONNECT_MS = 3000;

	private volatile Thread sender = null;
	private volatile Socket socket = null;

	public boolean IsAudioSending() {
		Thread t = sender;
		return t != null && t.isAlive();
	}

	/** Returns 0 when the sound goes out, -1 when the device gives none; sends for at most seconds. */
	public int StartAudioSender(String ip, short port, int rate, int channels, int bits, int seconds) throws WPSException {
		if (AudioJni.audioOpen() < 0) {
			Log.e(TAG, "AudioSender:: audioOpen failed");
			return -1;
		}
		final Socket s = new Socket();
		final DataOutputStream out;
		try {
			s.connect(new InetSocketAddress(ip, port), CONNECT_MS);
			out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeInt(rate);
			out.writeByte(channels);
			out.writeByte(bits);
		} catch (IOException e) {
			AwRdpProvider.close(s);
			AudioJni.audioClose();
			throw new WPSException(AwRdpProvider.ERR_NO_CONNECTION, "StartAudioSender", null, e.toString());
		}
		final long total = (long) rate * channels * bits / 8 * seconds;
		socket = s;
		Thread t = new Thread("AudioSender") {
			public void run() {
				byte[] buf = new byte[4096];
				try {
					long sent = 0;
					for (int n; sent < total && (n = AudioJni.audioRead(buf)) >= 0; sent += n) {
						out.write(buf, 0, n);
						out.flush();
					}
				} catch (IOException e) {
					Log.i(TAG, "AudioSender:: " + e);
				}
				AwRdpProvider.close(s);
				AudioJni.audioClose();
			}
		};
		sender = t;
		t.start();
		return 0;
	}

	public void StopAudioSender() {
		Thread t = sender;
		if (t == null)
			return;
		sender = null;
		AwRdpProvider.close(socket);
		try {
			t.join(2000);
		} catch (InterruptedException e) {
			Log.w(TAG, "AudioSender:: " + e);
		}
	}
}
