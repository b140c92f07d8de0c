/*
 * Static switches for event injection, remote control and audio projection; only audio starts on.
 */
package com.telverel.wps;

public class Global {
	public static boolean bUseEventInjector = false;
	public static boolean bEnableRemoteControl = false;
	public static boolean bAudioProjection = true;
}
