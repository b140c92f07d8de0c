package com.telverel.stubs;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for a screen receiver on the network (com.telverel.wps.AwRdpProvider has the protocol).
 * It answers discovery on UDP port 1047 of its own address and of the address in wps.broadcast,
 * takes one sender's session on TCP port 1050, writes the last frame it got to a PNG file and
 * counts the sound bytes reaching TCP port 1688. Run several, each on its own loopback address:
 * java com.telverel.stubs.ReceiverStandIn ip,name,model,code ... (code "-": asks none).
 */
public class ReceiverStandIn implements Closeable {
	static final int DISCOVERY_PORT = 1047, SESSION_PORT = 1050, AUDIO_PORT = 1688;
	static final int LOGIN_REJECTED = -6528301, OCCUPIED = -6528302;

	/** The receivers of this process by broadcast address: one socket there answers for all. */
	private static final Map<String, List<ReceiverStandIn>> listeners = new HashMap<>();
	private static final Map<String, DatagramSocket> broadcastSockets = new HashMap<>();

	private final String name, model, code, broadcast;
	private final File png;
	private final DatagramSocket discovery;
	private final ServerSocket server, audio;
	private volatile Socket session, image;
	private volatile DataOutputStream sessionOut;
	private volatile int split, frames, ackDelay, codec;
	private volatile boolean bHold;
	private final AtomicLong audioBytes = new AtomicLong();
	/** Everything to close when the receiver goes off. */
	private final List<Closeable> opened = new CopyOnWriteArrayList<>();

	/** code null: the receiver asks for no login code. */
	public ReceiverStandIn(String ip, String name, String model, String code, File png) throws IOException {
		this.name = name;
		this.model = model;
		this.code = code;
		this.png = png;
		opened.add(discovery = udp(InetAddress.getByName(ip)));
		opened.add(server = tcp(ip, SESSION_PORT));
		opened.add(audio = tcp(ip, AUDIO_PORT));
		thread(() -> { for (;;) answer(receive(discovery)); });
		thread(() -> { for (;;) { Socket c = server.accept(); opened.add(c); thread(() -> serve(c)); } });
		thread(() -> { for (;;) { Socket c = audio.accept(); opened.add(c); thread(() -> count(c)); } });
		broadcast = System.getProperty("wps.broadcast", "255.255.255.255");
		listen(this);
	}

	/** Ends the session, as a receiver does when its user disconnects the sender. */
	public void endSession() throws IOException {
		send('B', 0);
		close(session);
	}

	/** Closes the frames' connection: the sender's next frame fails. */
	public void dropFrames() {
		close(image);
	}

	/** How long the receiver takes to answer each frame. */
	public void setAckDelay(int ms) {
		ackDelay = ms;
	}

	/** The split of the play running (-128 the whole screen, 1 to 4 a quarter), 0 with none. */
	public int split() {
		return split;
	}

	/** Whether a sender's frames' connection is open. */
	public boolean showing() {
		return image != null;
	}

	public boolean held() {
		return bHold;
	}

	/** The image codec of the last play's frames (0 raw, 1 deflated). */
	public int codec() {
		return codec;
	}

	public int frames() {
		return frames;
	}

	public long audioBytes() {
		return audioBytes.get();
	}

	public void close() {
		synchronized (listeners) {
			List<ReceiverStandIn> list = listeners.get(broadcast);
			list.remove(this);
			if (list.isEmpty()) {
				listeners.remove(broadcast);
				broadcastSockets.remove(broadcast).close();
			}
		}
		for (Closeable c : opened)
			close(c);
	}

	private static void listen(ReceiverStandIn r) throws IOException {
		synchronized (listeners) {
			List<ReceiverStandIn> list = listeners.get(r.broadcast);
			if (list == null) {
				DatagramSocket s = udp(InetAddress.getByName(r.broadcast));
				List<ReceiverStandIn> all = list = new CopyOnWriteArrayList<>();
				listeners.put(r.broadcast, list);
				broadcastSockets.put(r.broadcast, s);
				thread(() -> { for (;;) { DatagramPacket q = receive(s); for (ReceiverStandIn each : all) each.answer(q); } });
			}
			list.add(r);
		}
	}

	/** Answers a discovery query from the receiver's own address. */
	private void answer(DatagramPacket query) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeUTF(name);
		d.writeUTF(model);
		d.writeByte(code == null ? 1 : 0);
		discovery.send(new DatagramPacket(b.toByteArray(), b.size(), query.getSocketAddress()));
	}

	private void serve(Socket c) throws Exception {
		DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
		if (in.readByte() == 'I') {
			show(c, in, out);
			return;
		}
		in.readUTF();
		String given = in.readUTF();
		int result = session != null ? OCCUPIED : code != null && !code.equals(given) ? LOGIN_REJECTED : 0;
		out.writeInt(result);
		out.flush();
		if (result != 0) {
			c.close();
			return;
		}
		sessionOut = out;
		session = c;
		try {
			for (byte type; (type = in.readByte()) != 'O';) {
				byte arg = in.readByte();
				if (type == 'P') {
					split = arg;
					bHold = false;
					send('S', arg);
				} else if (type == 'T') {
					send('E', split);
					split = 0;
					bHold = false;
				} else if (type == 'H') {
					bHold = arg != 0;
				}
			}
		} finally {
			session = null;
			split = 0;
			c.close();
		}
	}

	private void send(int type, int arg) throws IOException {
		DataOutputStream out = sessionOut;
		synchronized (out) {
			out.writeByte(type);
			out.writeByte(arg);
			out.flush();
		}
	}

	/** Takes frames (width, height, RGB565 pixels, deflated with codec 1) and answers each once it is shown. */
	private void show(Socket c, DataInputStream in, DataOutputStream out) throws Exception {
		image = c;
		try {
			codec = in.readByte();
			for (;;) {
				int w = in.readInt(), h = in.readInt();
				byte[] px = new byte[w * h * 2];
				if (codec == 1) {
					byte[] packed = new byte[in.readInt()];
					in.readFully(packed);
					new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(packed))).readFully(px);
				} else {
					in.readFully(px);
				}
				if (!bHold) {
					BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
					for (int i = 0; i < w * h; i++) {
						int p = (px[2 * i] & 0xff) | (px[2 * i + 1] & 0xff) << 8;
						int r = p >> 11, g = (p >> 5) & 0x3f, b = p & 0x1f;
						img.setRGB(i % w, i / w, (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2));
					}
					File tmp = new File(png.getPath() + ".tmp");
					ImageIO.write(img, "png", tmp);
					Files.move(tmp.toPath(), png.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					frames++;
				}
				Thread.sleep(ackDelay);
				out.write(1);
				out.flush();
			}
		} finally {
			image = null;
			c.close();
		}
	}

	private void count(Socket c) throws IOException {
		try {
			DataInputStream in = new DataInputStream(c.getInputStream());
			in.readInt();
			in.readByte();
			in.readByte();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				audioBytes.addAndGet(n);
		} finally {
			c.close();
		}
	}

	private static DatagramSocket udp(InetAddress addr) throws IOException {
		DatagramSocket s = new DatagramSocket(null);
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(addr, DISCOVERY_PORT));
		return s;
	}

	private static ServerSocket tcp(String ip, int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(ip, port));
		return s;
	}

	private static DatagramPacket receive(DatagramSocket s) throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[64], 64);
		s.receive(p);
		return p;
	}

	private static void close(Closeable c) {
		try {
			if (c != null)
				c.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private interface Loop {
		void run() throws Exception;
	}

	/** Runs until its socket is closed. */
	private static void thread(Loop loop) {
		Thread t = new Thread(() -> {
			try {
				loop.run();
			} catch (Exception e) {
				// the socket was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public static void main(String[] args) throws Exception {
		for (String a : args) {
			String[] f = a.split(",");
			File png = new File("receiver-" + f[0] + ".png");
			new ReceiverStandIn(f[0], f[1], f[2], f[3].equals("-") ? null : f[3], png);
			System.out.println("Receiver " + f[1] + " on " + f[0] + ", frames in " + png.getAbsolutePath());
		}
		Thread.currentThread().join();
	}
}
