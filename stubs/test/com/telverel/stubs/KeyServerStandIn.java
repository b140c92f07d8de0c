package com.telverel.stubs;

import com.telverel.util.KeyClient;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the licence key server, at KeyClient's server address: it holds no licence
 * records, so it refuses every registration, deregistration and key search.
 */
public class KeyServerStandIn implements Runnable, Closeable {
	private final ServerSocket server = new ServerSocket();

	public KeyServerStandIn() throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(KeyClient.getDefaultKeyServerIP(), KeyClient.getDefaultKeyServerPort()));
		Thread t = new Thread(this, "KeyServerStandIn");
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				for (String line; (line = in.readLine()) != null; out.flush())
					out.write(answer(line.split("\t")[0]) + "\n");
			} catch (IOException e) {
				// the client went away, or close() ended the server
			}
		}
	}

	/** Every known request looks for a record, and there is none. */
	static String answer(String command) {
		switch (command) {
		case "Register":
		case "unRegister":
		case "FindMyKey":
			return "1\tFailed in authentication.";
		default:
			return "1\tUnknown request.";
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
