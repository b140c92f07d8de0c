package com.telverel.wps;

public class AudioSender {
	public boolean IsAudioSending() { return false; }
	public int StartAudioSender(String ip, short port, int rate, int channels, int bits, int seconds) throws WPSException { return -1; }
	public void StopAudioSender() { }
}
