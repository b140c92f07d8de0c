/*
 * Sends a text command over TCP to port 18765 of a given host. It keeps one static socket and its
 * buffered streams across calls. A call reuses the socket while it is open and points at the same
 * address. Otherwise it closes the socket and starts a fresh one with new streams. Any I/O failure
 * closes the socket, so the next call sees it closed and reconnects.
 */
package com.telverel.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AddOnClient {
	static Socket client=new Socket();
    static BufferedOutputStream out=null;
    static BufferedInputStream in = null;
    public static String SendCommand(String serverAddr,String command) throws IOException, InterruptedException
	{
		int DEFAULT_PORT = 18765;
		String ret="";
        InetSocketAddress isa = new InetSocketAddress(serverAddr, DEFAULT_PORT);
        // A socket that failed or went to another server gives way to a new one.
        if(client==null || client.isClosed() || (client.isConnected() && !isa.equals(client.getRemoteSocketAddress())))
        {
        	if(client!=null)
        		client.close();
        	client = new Socket();
        	out = null;
        	in = null;
        }
        try {
	        // The connect waits at most 5000 ms before it throws.
	        if(!client.isConnected()){
		        client.connect(isa, 5000);
	        }
	        if(out==null)
	        {
	        	out = new BufferedOutputStream(client.getOutputStream());
	        }
	        if(in == null)
	        {
	        	in = new BufferedInputStream(client.getInputStream());
	        }
	        // The bytes use the platform default charset. No reply is read, so the method returns
	        // the empty string.
	        out.write(command.getBytes());
	        out.flush();
        } catch (IOException e) {
        	client.close();
        	throw e;
        }
        return ret;
	}
}
