package com.telverel.wps;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.telverel.util.FbJni;
import com.telverel.util.InputUtilJni;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * The sender's side of the link to a receiver.
 * Discovery: a UDP datagram to port 1047 of the address in the system property wps.broadcast
 * (default 255.255.255.255), or of one receiver; each receiver answers from its own address with
 * its name and model (UTF) and a byte that is not zero when it asks for no login code.
 * Session: TCP to port 1050; 'L', name, code (UTF) is answered by an int, 0 or an error code.
 * Then the sender asks 'P' split (play), 'T' 0 (stop), 'H' 0/1 (hold), 'O' 0 (logout); the
 * receiver tells 'S' split (play started), 'E' split (play ended), 'V' length info (stop video)
 * and 'B' (session ended).
 * Frames: a second TCP connection to port 1050 that starts with 'I' and the play's image codec (a
 * byte); each frame is its width and height (int) and its RGB565 pixels (little-endian), with
 * codec 1 (IC_FAST) the length (int) and the pixels deflated; the receiver answers each with a byte.
 * Sound: see AudioSender.
 */
public class AwRdpProvider {
	private static final String TAG = "AWSENDER";

	public static final int IC_DEFAULT = 0;
	public static final int IC_FAST = 1;
	public static final int CF_16BPP_565 = 2;

	public static final int ERR_NO_CONNECTION = -6528001;
	public static final int ERR_TIMEOUT = -6528101;
	public static final int ERR_DISCONNECTED = -6528306;
	public static final int ERR_CAPTURE = -6528202;

	/** How long a discovery waits for answers. */
	static final int DISCOVER_MS = 1000;
	/** How long the receiver may take to take one frame. */
	static final int FRAME_TIMEOUT_MS = 5000;

	private short discoveryPort = 1047;
	private short sessionPort = 1050;

	private int screenWidth = 0;
	private int screenHeight = 0;
	private int queueSize = 0;
	private int colorFormat = CF_16BPP_565;
	private int imageCodec = IC_DEFAULT;
	private int maxFps = 25;
	private int rotateDegree = 0;

	private InetAddress receiver = null;
	private Socket session = null;
	private DataOutputStream sessionOut = null;
	private volatile FrameSender frameSender = null;
	private volatile boolean bHold = false;

	public AwRdpProvider(Context context, int flags) throws WPSException {
	}

	/** Asks every receiver on the network (at discoveryPort) and adds their answers. */
	public void DeviceDiscover(Vector<DevAnnounceType> out, boolean a, boolean b, short discoveryPort, short sessionPort) throws WPSException {
		this.discoveryPort = discoveryPort;
		this.sessionPort = sessionPort;
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			s.setBroadcast(true);
			InetAddress broadcast = InetAddress.getByName(System.getProperty("wps.broadcast", "255.255.255.255"));
			s.send(new DatagramPacket(new byte[] { 'Q' }, 1, broadcast, discoveryPort));
			long end = System.currentTimeMillis() + DISCOVER_MS;
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				s.setSoTimeout((int) left);
				DevAnnounceType d = new DevAnnounceType();
				try {
					receiveAnnounce(s, d);
				} catch (SocketTimeoutException e) {
					break;
				}
				out.add(d);
			}
		} catch (IOException e) {
			throw new WPSException(ERR_NO_CONNECTION, "DeviceDiscover", null, e.toString());
		} finally {
			if (s != null)
				s.close();
		}
	}

	public void GetDevAnnounceThruIP(InetAddress addr, DevAnnounceType out, int timeoutSec) throws WPSException {
		DatagramSocket s = null;
		try {
			s = new DatagramSocket();
			// Connected, so that a port where nobody listens fails at once.
			s.connect(addr, discoveryPort);
			s.setSoTimeout(timeoutSec * 1000);
			s.send(new DatagramPacket(new byte[] { 'Q' }, 1));
			receiveAnnounce(s, out);
		} catch (SocketTimeoutException e) {
			throw new WPSException(ERR_TIMEOUT, "GetDevAnnounceThruIP", null, e.toString());
		} catch (IOException e) {
			throw new WPSException(ERR_NO_CONNECTION, "GetDevAnnounceThruIP", null, e.toString());
		} finally {
			if (s != null)
				s.close();
		}
	}

	private static void receiveAnnounce(DatagramSocket s, DevAnnounceType d) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[512], 512);
		s.receive(p);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
		d.IP = p.getAddress().getHostAddress();
		d.SSID = in.readUTF();
		d.Model = in.readUTF().getBytes("UTF-8");
		d.Disable_Login_Code = in.readByte();
	}

	/** Opens the session, or throws what the receiver answered; timeoutSec bounds the connect and the answer. */
	public void Login(InetAddress addr, String name, String code, int timeoutSec, int app, int touch, boolean b) throws WPSException {
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(addr, sessionPort), timeoutSec * 1000);
			s.setSoTimeout(timeoutSec * 1000);
			DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
			out.writeByte('L');
			out.writeUTF(name);
			out.writeUTF(code);
			out.flush();
			DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
			int result = in.readInt();
			if (result != 0)
				throw new WPSException(result, "Login", null, null);
			s.setSoTimeout(0);
			synchronized (this) {
				receiver = addr;
				session = s;
				sessionOut = out;
			}
			new SessionReader(s, in).start();
		} catch (WPSException e) {
			close(s);
			throw e;
		} catch (IOException e) {
			close(s);
			int nError = (e instanceof SocketTimeoutException) ? ERR_TIMEOUT : s.isConnected() ? ERR_DISCONNECTED : ERR_NO_CONNECTION;
			throw new WPSException(nError, "Login", null, e.toString());
		}
	}

	public synchronized void Logout() throws WPSException {
		Socket s = session;
		if (s == null)
			return;
		try {
			request('O', 0);
		} catch (WPSException e) {
			Log.w(TAG, "AwRdpProvider:: Logout " + e.getErrorCode());
		}
		session = null;
		sessionOut = null;
		stopFrames();
		close(s);
	}

	/** Reads what the receiver tells during a session and calls the callbacks on this thread. */
	private class SessionReader extends Thread {
		private final Socket s;
		private final DataInputStream in;

		SessionReader(Socket s, DataInputStream in) {
			super("SessionReader");
			this.s = s;
			this.in = in;
		}

		public void run() {
			try {
				for (byte type; (type = in.readByte()) != 'B';) {
					if (type == 'S') {
						OnStartPlayImage(in.readByte());
						startFrames();
					} else if (type == 'E') {
						OnStopPlayImage(in.readByte());
					} else if (type == 'V') {
						byte[] info = new byte[in.readUnsignedShort()];
						in.readFully(info);
						OnStopVideo(info);
					}
				}
			} catch (IOException e) {
				Log.i(TAG, "AwRdpProvider:: session " + e);
			}
			// Only a session that is still open (no Logout) was closed by the receiver.
			synchronized (AwRdpProvider.this) {
				if (session != s)
					return;
				session = null;
				sessionOut = null;
			}
			close(s);
			OnConnectClose();
		}
	}

	private void request(int type, int arg) throws WPSException {
		DataOutputStream out = sessionOut;
		if (out == null)
			throw new WPSException(ERR_DISCONNECTED, "request", null, null);
		try {
			synchronized (out) {
				out.writeByte(type);
				out.writeByte(arg);
				out.flush();
			}
		} catch (IOException e) {
			throw new WPSException(ERR_DISCONNECTED, "request", null, e.toString());
		}
	}

	public void RequestStartPlayImage(byte split) throws WPSException {
		request('P', split);
	}

	public void RequestStopPlayImage() throws WPSException {
		request('T', 0);
	}

	/** Holds the picture: no frames are sent while bPause is set. */
	public void PausePlayImage(boolean bPause) throws WPSException {
		bHold = bPause;
		request('H', bPause ? 1 : 0);
	}

	public void SetScreenWidth(int w) {
		screenWidth = w;
	}

	public void SetScreenHeight(int h) {
		screenHeight = h;
	}

	public void CleanUpInput() {
		InputUtilJni.cleanUp();
	}

	public void OnConnectClose() {
		Log.i(TAG, "AwRdpProvider:: OnConnectClose()");
		stopFrames();
	}

	/**
	 * Readies the capture and the frames for this play; a new play is not held. They start once
	 * this callback is done, so that a capture error comes after what an override starts with it.
	 */
	public void OnStartPlayImage(byte split) {
		stopFrames();
		bHold = false;
		frameSender = new FrameSender();
	}

	private void startFrames() {
		FrameSender f = frameSender;
		if (f != null && f.bRun && f.getState() == Thread.State.NEW)
			f.start();
	}

	public void OnStopPlayImage(byte split) {
		stopFrames();
	}

	public void OnStopVideo(byte[] info) {
		Log.i(TAG, "AwRdpProvider:: OnStopVideo() " + info[0]);
	}

	public void OnSendIBError() {
		Log.e(TAG, "AwRdpProvider:: OnSendIBError()");
	}

	public synchronized void OnCapEngineError(int code) {
		Log.e(TAG, "AwRdpProvider:: OnCapEngineError() " + code);
	}

	public void OnFinishSendOneFrame(int captureMs, int sendMs) {
	}

	public void SetPlayImage(View capWnd, boolean bppAlpha, boolean cursorMode, int enlargeFactor, IBClient.TRI_BOOL keepAspect,
			int queueSize, boolean b1, boolean b2, int i1, int colorFormat, boolean b3, int i2, int i3,
			int maxFps, int i5, int i6, int imageCodec, int i7, int i8, short s1, int rotateDegree) {
		this.queueSize = queueSize;
		this.colorFormat = colorFormat;
		this.maxFps = maxFps;
		this.imageCodec = imageCodec;
		this.rotateDegree = rotateDegree;
	}

	private void stopFrames() {
		FrameSender f = frameSender;
		frameSender = null;
		if (f == null || f == Thread.currentThread())
			return;
		f.bRun = false;
		close(f.s);
		f.interrupt();
		try {
			f.join(3000);
		} catch (InterruptedException e) {
			Log.w(TAG, "AwRdpProvider:: stopFrames " + e);
		}
	}

	/**
	 * Captures the framebuffer (32 bits a pixel) at the size and rotation set, and sends one frame
	 * at a time, at most maxFps a second.
	 */
	private class FrameSender extends Thread {
		volatile boolean bRun = true;
		volatile Socket s = null;

		FrameSender() {
			super("FrameSender");
		}

		public void run() {
			long[] smem = new long[1], line = new long[1], xoff = new long[1], yoff = new long[1];
			int[] xres = new int[1], yres = new int[1], bpp = new int[1], roff = new int[1], goff = new int[1], boff = new int[1];
			int codec = imageCodec;
			Deflater deflater = new Deflater(Deflater.BEST_SPEED);
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			try {
				if (FbJni.initFb() < 0 || FbJni.getFbInfo(smem, line, xres, yres, xoff, yoff, bpp, roff, goff, boff) < 0) {
					OnCapEngineError(ERR_CAPTURE);
					return;
				}
				ByteBuffer fb = ByteBuffer.allocateDirect((int) smem[0]).order(ByteOrder.LITTLE_ENDIAN);
				FbJni.initBuffer(fb);
				int w = screenWidth > 0 ? screenWidth : xres[0];
				int h = screenHeight > 0 ? screenHeight : yres[0];
				int rotate = rotateDegree;
				boolean bTurn = rotate == 90 || rotate == 270;
				int ow = bTurn ? h : w, oh = bTurn ? w : h;
				byte[] frame = new byte[ow * oh * 2];

				s = new Socket(receiver, sessionPort);
				s.setSoTimeout(FRAME_TIMEOUT_MS);
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				InputStream in = s.getInputStream();
				out.writeByte('I');
				out.writeByte(codec);
				while (bRun) {
					long t0 = System.currentTimeMillis();
					if (!bHold) {
						if (FbJni.updateScreen() < 0) {
							OnCapEngineError(ERR_CAPTURE);
							break;
						}
						int i = 0;
						for (int oy = 0; oy < oh; oy++) {
							for (int ox = 0; ox < ow; ox++) {
								// (x, y): the point of the upright w x h picture shown at (ox, oy)
								int x = ox, y = oy;
								if (rotate == 90) {
									x = oy;
									y = h - 1 - ox;
								} else if (rotate == 180) {
									x = w - 1 - ox;
									y = h - 1 - oy;
								} else if (rotate == 270) {
									x = w - 1 - oy;
									y = ox;
								}
								int p = fb.getInt((int) ((y * yres[0] / h + yoff[0]) * line[0] + (x * xres[0] / w + xoff[0]) * 4));
								int c = ((p >>> roff[0]) & 0xf8) << 8 | ((p >>> goff[0]) & 0xfc) << 3 | ((p >>> boff[0]) & 0xff) >>> 3;
								frame[i++] = (byte) c;
								frame[i++] = (byte) (c >> 8);
							}
						}
						long t1 = System.currentTimeMillis();
						out.writeInt(ow);
						out.writeInt(oh);
						if (codec == IC_FAST) {
							deflater.reset();
							packed.reset();
							DeflaterOutputStream z = new DeflaterOutputStream(packed, deflater);
							z.write(frame);
							z.finish();
							out.writeInt(packed.size());
							packed.writeTo(out);
						} else {
							out.write(frame);
						}
						out.flush();
						if (in.read() < 0)
							throw new EOFException("receiver closed the frames");
						long t2 = System.currentTimeMillis();
						OnFinishSendOneFrame((int) (t1 - t0), (int) (t2 - t1));
					}
					long wait = 1000 / maxFps - (System.currentTimeMillis() - t0);
					if (wait > 0)
						Thread.sleep(wait);
				}
			} catch (IOException e) {
				if (bRun) {
					Log.e(TAG, "AwRdpProvider:: frames " + e);
					OnSendIBError();
				}
			} catch (InterruptedException e) {
				Log.i(TAG, "AwRdpProvider:: frames stopped");
			} finally {
				close(s);
				deflater.end();
				FbJni.cleanUpFb();
			}
		}
	}

	static void close(Socket s) {
		try {
			if (s != null)
				s.close();
		} catch (IOException e) {
			Log.w(TAG, "AwRdpProvider:: close " + e);
		}
	}
}
