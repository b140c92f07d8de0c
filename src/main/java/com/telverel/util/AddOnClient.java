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
        if(client==null)
        {
        	client = new Socket();
        }
        if(!client.isConnected()){
	        InetSocketAddress isa = new InetSocketAddress(serverAddr, DEFAULT_PORT);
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
        out.write(command.getBytes());
        out.flush();
        return ret;
	}
}
