/*
 * Server sockets bound to separate loopback addresses on port 18765 act as the add-on service.
 * Tests check that AddOnClient.SendCommand delivers each command to the host named, and that after
 * a refused connection and a connection the server closed, a later call reaches the server again.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The add-on service's command port, played by server sockets on loopback addresses. */
public class AddOnClientTest {
	private static ServerSocket server(String ip) throws IOException {
		// Backlog 1; the 5 s timeout makes accept fail instead of hanging when nothing connects.
		ServerSocket s = new ServerSocket(18765, 1, InetAddress.getByName(ip));
		s.setSoTimeout(5000);
		return s;
	}

	/** Accepts the next connection and reads the command it sends. */
	private static String command(ServerSocket s, int length) throws IOException {
		Socket c = s.accept();
		InputStream in = c.getInputStream();
		byte[] b = new byte[length];
		// Reads until exactly length bytes arrive, so length must match the command sent.
		for (int n = 0; n < length; n += in.read(b, n, length - n))
			;
		c.close();
		// Decoded with the platform default charset.
		return new String(b);
	}

	@Test
	public void eachCommandGoesToTheServerNamed() throws Exception {
		try (ServerSocket a = server("127.0.6.1"); ServerSocket b = server("127.0.6.2")) {
			AddOnClient.SendCommand("127.0.6.1", "one");
			assertEquals("one", command(a, 3));
			AddOnClient.SendCommand("127.0.6.2", "two");
			assertEquals("two", command(b, 3));
		}
	}

	@Test
	public void aFailedConnectionGivesWayToANewOne() throws Exception {
		try {
			// Nothing listens on this address yet, so the call must throw IOException.
			AddOnClient.SendCommand("127.0.6.3", "lost");
			fail("no server to connect to");
		} catch (IOException e) {
		}
		try (ServerSocket s = server("127.0.6.3")) {
			AddOnClient.SendCommand("127.0.6.3", "one");
			assertEquals("one", command(s, 3)); // the server closes this connection
			try {
				// Writes to a peer-closed socket can succeed at first, so up to 100 writes 20 ms
				// apart are allowed before one must throw.
				for (int i = 0; i < 100; i++) {
					AddOnClient.SendCommand("127.0.6.3", "x");
					Thread.sleep(20);
				}
				fail("writes to a closed connection went through");
			} catch (IOException e) {
			}
			// After that failure the next call must connect afresh and be accepted.
			AddOnClient.SendCommand("127.0.6.3", "two");
			assertEquals("two", command(s, 3));
		}
	}
}
