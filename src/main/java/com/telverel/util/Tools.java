/*
 * Sets up and tears down screen and audio capture, either by reading the framebuffer device
 * directly or by launching native capture servers through a shell. initCapMethod leads to
 * prepareFBServer, which applies per-model settings in configDevices and then tries FbJni.initFb
 * or prepareSFFBServer; the latter starts the servers with startFBServer and polls until a
 * connection succeeds, with a framebuffer fallback. installCapMethodForGingerbreadAbove must first
 * have copied the binaries that match the SDK and ABI into the app's files directory, or there is
 * nothing to launch. Static fields hold the state shared across these calls: resolution tiers,
 * frame rate, queue size, the read-first and force flags, and the shell kept in shScreencap until
 * releaseCapMethod closes it.
 */
package com.telverel.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telverel.galaxysender.R;
import com.telverel.wps.Global;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

public class Tools
{
	/**
	 * Defaults for the frame rate cap and queue depth, passed as the third and fourth arguments of
	 * the awscreencap command line in startFBServer.
	 */
	public static final int DEF_SF_MAX_FPS		= 50;
	public static final int DEF_SF_QUEUE_SIZE	= 1;
	
	private static final String tag = "AWSENDER";
	/**
	 * Chooses the branch in prepareFBServer: true takes the path that goes straight to initFb or
	 * the SF server, false first makes the framebuffer readable through TryToEnableScreen. Nothing
	 * here changes it.
	 */
	static boolean bSignPlatformKey = true;
	/**
	 * Program spawned for most shell work; some calls pass "sh" directly instead.
	 */
	static String SHELL_COMMAND = "sh";
	/**
	 * When true, framebuffer reading is preferred over the SF server even on SDK 14+. Set by
	 * setAlwaysReadFBFirst and overridden for some models in configDevices.
	 */
	private static boolean bAlwaysReadFBFirst = false;
	private static boolean bForceToUseSF = false;
	
	/**
	 * Descending resolution tiers that setSFMaxResolution snaps to; the setters below can change
	 * them at run time.
	 */
	public static int RES_VERYHIGH_VALUE= 960;
	public static int RES_HIGH_VALUE	= 800;
	public static int RES_MEDIUM_VALUE	= 640;
	public static int RES_LOW_VALUE		= 480;
	/**
	 * Passed as both the width and height limit to awscreencap.
	 */
	private static int mSFMaxResolution = RES_HIGH_VALUE;
	private static int mSFMaxFPS		= DEF_SF_MAX_FPS;
	private static int mSFQueueSize		= DEF_SF_QUEUE_SIZE;
	/**
	 * Appended as the last server argument only on SDK 17+.
	 */
	public static int mDisplayId		= 0;
	
	/**
	 * Returns whether a capture method is ready; the real framebuffer path does all of its shell
	 * and native setup inside prepareFBServer.
	 */
	public static boolean initCapMethod(Context context,boolean isVirtualFB) {
		boolean prepareOK = false;
		  
		if (!isVirtualFB)
		    prepareOK = prepareFBServer(context);
		else {
		    // A virtual framebuffer needs no binaries or shell setup. Its server type is set, and success
		    // is reported at once.
		    FbJni.setFbServerType(FbJni.FB_SERVER_VIRTUAL);
		    prepareOK = true;
		}
		  
		return prepareOK;
	}
	
	/**
	 * Stops the native and audio servers only when ps shows awscreencap running; the add-on
	 * service is asked to stop in every case, and true is always returned.
	 */
	public static boolean releaseCapMethod(Context context) {
		if (isFBServerRunning(context)) {
		    FbJni.stopFbServer();
		    AudioJni.stopAudioServer();
		    
		    try {
		        // Pause between stopping the servers and telling the kept shell to exit.
		        TimeUnit.MILLISECONDS.sleep(500);
		    } catch (InterruptedException e) {
		        Log.e(tag, "Tools:: " + e);
		        
		    }
		    closeScreencapShell();
		}

		stopAddOn(context);
		return true;
	}
	
	/**
	 * Copies the screen capture binary, and from SDK 19 the audio capture binary, chosen by ABI
	 * and SDK, into the files directory and marks them executable. Example: SDK 21 on a non-x86
	 * ABI copies awscreencap_llp and awaudiocap_llp. Below SDK 10 it returns without copying
	 * anything, not even the key config file.
	 */
	public static void installCapMethodForGingerbreadAbove(Context context) {
		Log.v(tag, "installCapMethodForGingerbreadAbove()");
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
        String abi = Build.CPU_ABI;
        // A case-insensitive substring test, so any ABI name containing x86 takes this branch.
        if (abi.toLowerCase().contains("x86")) {
            // This branch only logs, but unlike the final else it does not return, so the key
            // config file is still copied and the chmod shell still runs.
            if (sdkVersion >= 10 && sdkVersion <= 13) {
                // 2.3.3/10, 3.0/11, 3.1/12, 3.2/13
                Log.e(tag, "Tools:: Not support 2.3.3~3.x on x86 arch system.");
                
            } else if (sdkVersion >= 14 && sdkVersion <= 16) {
                // 4.0/14, 4.0.3/15, 4.1/16 
                copyBinary(context, R.raw.awscreencap_ics_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 17) {
                // 4.2/17
                copyBinary(context, R.raw.awscreencap_jb42_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 18) {
                // 4.3/18
                copyBinary(context, R.raw.awscreencap_jb43_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 19 || sdkVersion == 20) {
                // 4.4/19, 4.4W/20
                copyBinary(context, R.raw.awscreencap_kitkat_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                // The audio binary exists only from SDK 19, which matches the chmod condition
                // below and the audio launch in startFBServer.
                copyBinary(context, R.raw.awaudiocap_kitkat_x86, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
            } else if (sdkVersion == 21) {
                // 5.0/21
                copyBinary(context, R.raw.awscreencap_llp_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_llp_x86, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
            } else if (sdkVersion == 22) {
                // 5.1/22
                copyBinary(context, R.raw.awscreencap_llp_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_llp51_x86, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
                
            } else if (sdkVersion >= 23) {
                // 6.0/23
                copyBinary(context, R.raw.awscreencap_mml_x86, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_mml_x86, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
                
            } else {
                return;
            }
        } else {                
            if (sdkVersion >= 10 && sdkVersion <= 13) {
                // 2.3.3/10, 3.0/11, 3.1/12, 3.2/13
                copyBinary(context, R.raw.awscreencap, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion >= 14 && sdkVersion <= 16) {
                // 4.0/14, 4.0.3/15, 4.1/16 
                copyBinary(context, R.raw.awscreencap_ics, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 17) {
                // 4.2/17
                copyBinary(context, R.raw.awscreencap_jb42, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 18) {
                // 4.3/18
                copyBinary(context, R.raw.awscreencap_jb43, context.getFilesDir().getAbsolutePath() + "/awscreencap");
            } else if (sdkVersion == 19 || sdkVersion == 20) {
                // 4.4/19, 4.4W/20
                copyBinary(context, R.raw.awscreencap_kitkat, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_kitkat, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
            } else if (sdkVersion == 21) {
                // 5.0/21
                copyBinary(context, R.raw.awscreencap_llp, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_llp, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
            } else if (sdkVersion == 22) {
                // 5.1/22
                copyBinary(context, R.raw.awscreencap_llp, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_llp51, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
                
            } else if (sdkVersion >= 23) {
                // 6.0/23
                copyBinary(context, R.raw.awscreencap_mml, context.getFilesDir().getAbsolutePath() + "/awscreencap");
                copyBinary(context, R.raw.awaudiocap_mml, context.getFilesDir().getAbsolutePath() + "/awaudiocap");
                
            } else {
                return;
            }
        }
		
        // Copied for every supported SDK; TryToEnableInput later installs it under /system when it
        // is missing there.
        copyBinary(context, R.raw.qwerty_awind, context.getFilesDir().getAbsolutePath() + "/qwerty_awind.idc");
		
		try {
			// The shell is never waited on, so the chmod may finish after this method returns.
			Process sh = Runtime.getRuntime().exec("sh");
			OutputStream os = sh.getOutputStream();
			// Mode 770 gives owner and group read, write and execute, which the later launch of
			// these files needs.
			writeCommand(os, "chmod 770 " + context.getFilesDir().getAbsolutePath() + "/awscreencap");
			if (sdkVersion >= 19)
			    writeCommand(os, "chmod 770 " + context.getFilesDir().getAbsolutePath() + "/awaudiocap");
			writeCommand(os, "chmod 770 " + context.getFilesDir().getAbsolutePath() + "/qwerty_awind.idc");			
			writeCommand(os, "exit");
			os.flush();
			os.close();
			
		} catch (IOException e) {
			Log.e(tag, e.getMessage());
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}
	
	/**
	 * Changing a tier does not re-snap mSFMaxResolution; only a later setSFMaxResolution call uses
	 * the new value.
	 */
	public static void setResVeryHighValue(int nVeryHighValue) {
		RES_VERYHIGH_VALUE = nVeryHighValue;
	}
	
	public static void setResHighValue(int nHighValue) {
		RES_HIGH_VALUE = nHighValue;
	}
	
	public static void setResMediumValue(int nMediumValue) {
		RES_MEDIUM_VALUE = nMediumValue;
	}
	
	public static void setResLowValue(int nLowValue) {
		RES_LOW_VALUE = nLowValue;
	}
	
	/**
	 * Snaps the request down to the highest tier not above it, with the low tier as the floor.
	 * With defaults: 900 gives 800, 1080 gives 960, and 300 gives 480.
	 */
	public static int setSFMaxResolution(int nResolution) {
		if(nResolution >= RES_VERYHIGH_VALUE )
			mSFMaxResolution = RES_VERYHIGH_VALUE;
		else if(nResolution >= RES_HIGH_VALUE)
			mSFMaxResolution = RES_HIGH_VALUE;
		else if(nResolution >= RES_MEDIUM_VALUE)
			mSFMaxResolution = RES_MEDIUM_VALUE;
		else
			mSFMaxResolution = RES_LOW_VALUE;

		return mSFMaxResolution;
	}
	
	/**
	 * Stored as given with no range check and passed straight to the server command line.
	 */
	public static int setSFMaxFPS(int nFPS) {
		mSFMaxFPS = nFPS;
		return mSFMaxFPS;
	}
	
	public static int getSFMaxFPS() {
		return mSFMaxFPS;
	}
	
	/**
	 * Stored as given with no range check and passed straight to the server command line.
	 */
	public static int setSFQueueSize(int nQueueSize) {
		mSFQueueSize = nQueueSize;
		return mSFQueueSize;
	}
	
	/**
	 * Affects only later configDevices and prepareFBServer calls, and configDevices may override
	 * it for some models.
	 */
	public static void setAlwaysReadFBFirst(boolean mValue) {
		bAlwaysReadFBFirst = mValue;
	}
	
	
	/**
	 * Three outcomes: a readable framebuffer gives true, a missing one gives false, and an
	 * unreadable one is chmodded through a shell and polled.
	 */
	static boolean TryToEnableScreen(Context context, String shCmd) {
		Log.v(tag, "Tools:: TryToEnableScreen()");
		
		boolean bEnabled = false;
		try {
		    File fb0 = new File(FbJni.FB_DEF_PATH);
		    if (fb0.canRead()) {
		        bEnabled = true;
		    }
			else if(fb0.exists() == false) {
			    bEnabled = false;
			}
			else {
			    Log.i(tag, "Tools:: Can't read/write fb0. Try to change the permission.");
				// This first shell only exits, so its status shows whether shCmd can be started
				// and exits with 0.
				Process sh = Runtime.getRuntime().exec(shCmd);
				OutputStream os = sh.getOutputStream();
				writeCommand(os, "exit");
				os.flush();
				os.close();
				int suRet = sh.waitFor();
				if(suRet != 0) {
					bEnabled = false;
				}
				else {
					// The chmod shell is not waited on, so readability is polled below.
					Process shroot = Runtime.getRuntime().exec(shCmd);
					os = shroot.getOutputStream();
					String cmd = "chmod 660 " + FbJni.FB_DEF_PATH;
					Log.d(tag, cmd);
					writeCommand(os, cmd);
					os.flush();
					writeCommand(os, "exit");
					os.flush();
					os.close();
					
					// Up to 30 checks one second apart, about 30 seconds at most.
					for(int i = 0; i < 30; ++i) {
						if(fb0.canRead()) {
							break;
						}
						else {
							TimeUnit.MILLISECONDS.sleep(1000);
						}
					}
					
					// True once the chmod was sent, whether or not fb0 became readable within the
					// wait.
					bEnabled = true;
				}		
			}
		} catch (Exception e) {
		    Log.e(tag, "Tools:: " ,e);
			bEnabled = false;
		}
		
		return bEnabled;
	}
	
	/**
	 * True only when the shell test passes, /dev/input/event0 becomes readable and the native
	 * multi-touch open succeeds; every exception is swallowed and gives false.
	 */
	public static boolean IsMultiTouchDevice(Context context) {
		boolean bMultiTouch = false;
		try {
			Process sh = Runtime.getRuntime().exec(SHELL_COMMAND);
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "exit");
			os.flush();
			os.close();
			int suRet = sh.waitFor();
			if(suRet != 0) {
			    bMultiTouch = false;
			}
			else {
			    File event0 = new File("/dev/input/event0");
			    
			    // If the add-on service starts, it sets FB_SERVER_SF and the chmod of /dev/input
			    // is skipped.
			    if(!runAddOn(context)) {
			        Process shroot = Runtime.getRuntime().exec(SHELL_COMMAND);
	                os = shroot.getOutputStream();
	                String cmd = "chmod 660 /dev/input/*";
	                Log.d(tag, cmd);
	                writeCommand(os, cmd);
	                os.flush();
	                writeCommand(os, "exit");
	                os.flush();
	                os.close();
			    }
			    
			    // Up to 10 checks one second apart; returns at the first readable check whether or
			    // not the multi-touch open succeeds.
			    for(int i = 0; i < 10; ++i){
					if(event0.canRead()) {
					    if (InputUtilJni.openMtEvent() >= 0) {
					        // The open is only a probe, so its resources are released right away.
					        InputUtilJni.cleanUp();
					        bMultiTouch = true;
						}
						return bMultiTouch;
					}
					else {
					    TimeUnit.MILLISECONDS.sleep(1000);
					}
			    }
			}
		} catch (Exception e) {
			
		}
		
		return bMultiTouch;
	}
	
	/**
	 * Writes chmod commands for the input devices and, when the key config file under /system is
	 * missing or empty, remounts /system read-write, copies it there and remounts read-only.
	 */
	static boolean TryToEnableInput(Context context, String shCmd) {
	    Log.v(tag, "Tools:: TryToEnableInput()");
			
		DataOutputStream os = null;
		Process process = null;
		boolean bEnabled = false;
		Runtime runtime = Runtime.getRuntime();
	
		try {
			process = runtime.exec(shCmd);
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes("chmod 660 /dev/input/*\n");
			os.flush();
			os.writeBytes("chmod 770 /dev/uinput\n");
			os.flush();
			
			// This check runs in the app process, so it sees the file as the app can see it.
			File awindIdc = new File("/system/usr/idc/qwerty_awind.idc");
			if (!awindIdc.exists() || (awindIdc.length() == 0)){
			    os.writeBytes("mount -o remount,rw /system\n");
	            os.flush();
	            
	            // The source is the copy made by installCapMethodForGingerbreadAbove.
	            os.writeBytes("cat " + context.getFilesDir().getAbsolutePath() + "/qwerty_awind.idc > /system/usr/idc/qwerty_awind.idc\n");
	            os.flush();
	            
	            os.writeBytes("chmod 640 /system/usr/idc/qwerty_awind.idc\n");
	            
	            os.writeBytes("mount -o remount,ro /system\n");
	            os.flush();
			}
			
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			// True means the commands were written, not that they succeeded; the process is never
			// waited on.
			bEnabled = true;
			
		} catch (Exception e) {
		    Log.e(tag, "Tools:: ", e);
			bEnabled = false;
		}
		
		return bEnabled;
	}
	
	
	/**
	 * The trailing newline makes the shell run each command; callers flush the stream themselves.
	 */
	static void writeCommand(OutputStream os, String command) throws Exception {
	    String s = command + "\n";
	    os.write(s.getBytes("ASCII"));
	}
	
	/**
	 * True when sh exists in /system/bin or /system/xbin; false if neither exists or the check
	 * throws.
	 */
	static boolean hasRootPermission() {
		boolean rooted = true;
        try {
            File su = new File("/system/bin/sh");
            if(!su.exists()) {
                su = new File("/system/xbin/sh");
                if(!su.exists()) {
                    rooted = false;
                }
            }
        } catch (Exception e) {
            Log.e(tag, "Tools:: hasRootPermission: Can't obtain root : " + e);
            rooted = false;
        }
        
        return rooted;
	}
	
	/**
	 * Looks for the command in /system/bin, then /system/xbin; used for ps and killall.
	 */
	static boolean hasExecutable(String cmd) {
		boolean su = true;
		try {
			File executable = new File("/system/bin/" + cmd);
			if(executable.exists() == false) {
				executable = new File("/system/xbin/" + cmd);
				if(executable.exists() == false) {
					su = false;
				}
			}
		} catch (Exception e) {
			su = false;
		}
		
		return su;
	}
	
	/**
	 * Runs ps, or a ps with the w argument from the files directory when the system has none, and
	 * reports whether its output mentions awscreencap.
	 */
	static boolean isFBServerRunning(Context context) {
		String result = "";
		boolean bRunning = false;
		Process sh = null;
		
		try {
			if (hasExecutable("ps")) {
				sh = Runtime.getRuntime().exec("ps");		
			}
			else {
			    sh = Runtime.getRuntime().exec(context.getFilesDir().getAbsolutePath() + "/ps w");
			}
			
			InputStream is = sh.getInputStream();  
		    InputStreamReader isr = new InputStreamReader(is);  
		    BufferedReader br = new BufferedReader(isr);  
		    String line = null;  
		    // Lines are appended to one string with no separator, and the search stops at the
		    // first line where the accumulated text contains the name.
		    while ((line = br.readLine()) != null) {  
		    	result += line;  
		        if (result.indexOf("awscreencap") > 0) { 
		    		bRunning = true;
		    		break;
		    	}
		    }  
		    isr.close();
		    is.close();
		} catch (IOException e) {
		    Log.e(tag, "Tools:: isFBServerRunning():" + e);
		} catch (Exception e) {
		    Log.e(tag, "Tools:: isFBServerRunning():" + e);
		} finally {
		    // Ends ps and closes all of its streams.
		    if (sh != null)
		        sh.destroy();
		}
		
		Log.d(tag, "Tools:: isFBServerRunning = " + bRunning);
		return bRunning;
	}
	
	/**
	 * Returns true once a test shell exits with 0 and the launch commands have been written; it
	 * does not confirm that the server runs, which prepareSFFBServer checks through ps.
	 */
	static boolean startFBServer(Context context, int maxAllowedSize, int SFMaxFPS, int SFQueueSize, int priority, String shCmd) {
		boolean bIsFBServerAlreadyRunning = false;

		// use another shell to create capture server.
		try {
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();
			writeCommand(os, "exit");
			os.flush();
			os.close();
			int suRet = sh.waitFor();// wait until operation finish.
			if (suRet == 0) {
				// This shell is kept in shScreencap so closeScreencapShell can later send it
				// "exit". The servers run in the background with '&', so the shell stays free.
				// A shell kept from an earlier launch is closed first.
				closeScreencapShell();
				shScreencap = Runtime.getRuntime().exec(shCmd);
				os = shScreencap.getOutputStream();
				// With defaults on SDK 17+ this becomes "<files>/awscreencap 800 800 50 1 0 &".
				String cmd = context.getFilesDir().getAbsolutePath() + "/awscreencap " + maxAllowedSize + " " + maxAllowedSize + " " + SFMaxFPS + " " + SFQueueSize; 
				if(Build.VERSION.SDK_INT >= 17)
					cmd += " " + mDisplayId; 
				cmd += " &"; 
				Log.d(tag, cmd);
				writeCommand(os, cmd);
				
				if (Build.VERSION.SDK_INT >= 19) {
	                String audioCmd = context.getFilesDir().getAbsolutePath() + "/awaudiocap &";             
	                Log.d(tag, audioCmd);   
	                writeCommand(os, audioCmd);
				}
				
				// Flushed but not closed, so the shell stays open for closeScreencapShell.
				os.flush();
				bIsFBServerAlreadyRunning = true;
			
			}
		} catch (IOException e) {
		    Log.e(tag, "Tools:: startFBServer():" + e);
		} catch (Exception e) {
		    Log.e(tag, "Tools:: startFBServer():" + e);
		}
		return bIsFBServerAlreadyRunning;
	}
	
	/**
	 * Set by startFBServer and read by closeScreencapShell; the field is shared across calls.
	 */
	static Process shScreencap = null;
	static void closeScreencapShell() {
		if(shScreencap != null) {
			OutputStream os = shScreencap.getOutputStream();
			try {
				writeCommand(os, "exit");
				os.flush();
				os.close();
			} catch (Exception e ) {
			    Log.e(tag, "Tools:: closeScreencapShell");
			}
			
		}
	}
	
	/**
	 * Sends killall with the default signal and then with -KILL to both servers, only when killall
	 * exists; otherwise the shell just exits. The shell is not waited on.
	 */
	static void stopFBServer(Context context, String shCmd) {
		Log.v(tag, "Tools:: stopFBServer(): Force to kill old running server.");
		try {
			// To kill old running server.
			Process sh = Runtime.getRuntime().exec(shCmd);
			OutputStream os = sh.getOutputStream();
			
			if (hasExecutable("killall")) {
			    writeCommand(os, "killall awscreencap");
			    writeCommand(os, "killall awaudiocap");
			    writeCommand(os, "killall -KILL awscreencap");
			    writeCommand(os, "killall -KILL awaudiocap");
			}
			writeCommand(os, "exit");
			os.flush();
			os.close();
			
		} catch (IOException e) {
		    Log.e(tag, "Tools:: stopFBServer()" + e);
		} catch (Exception e) {
		    Log.e(tag, "Tools:: stopFBServer()" + e);
		}
	}
	
	/**
	 * Acts only on SDK 10+ when ps shows the server; the 400 ms pause gives the kill time to take
	 * effect.
	 */
	public static void StopRunningFBServer(Context context) {
		if(Build.VERSION.SDK_INT >= 10 && isFBServerRunning(context)) {
			stopFBServer(context, SHELL_COMMAND);
			try {
				TimeUnit.MILLISECONDS.sleep(400);
			} catch (Exception e1) {
				Log.e(tag, "MainApplication:: " + e1);
			}
		}

	}
	

	
	/**
	 * Applies per-model overrides in order, so a later rule can undo an earlier one: the last rule
	 * clears read-first and forces SF on SDK 14+. It ends by passing the framebuffer path to the
	 * native side, so it must run before initFb.
	 */
	static void configDevices() {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		
		if((Build.MODEL.toLowerCase().contains("hi3716") == true) ||
		   (Build.MODEL.toLowerCase().contains("godbox") == true) ||
		   (Build.HARDWARE.toLowerCase().contains("godbox") == true)){
			// FB_DEF_PATH is shared, so this also changes the device TryToEnableScreen checks.
			FbJni.FB_DEF_PATH = "/dev/graphics/fb2";
		}
		
		// Forcing SF for this model applies only when the caller has not asked for
		// framebuffer-first.
		if(bAlwaysReadFBFirst == false) { 
			if(Build.MODEL.toLowerCase().contains("mi-one plus") == true) {
				bForceToUseSF = true;
			} 
		}
		
		if (Build.MODEL.toLowerCase().startsWith("wm") && Build.BRAND.equalsIgnoreCase("wondermedia")) {
			bAlwaysReadFBFirst = true;
		}
		
		if((Build.MODEL.toLowerCase().contains("galaxy nexus") == true) && (sdkVersion >= 14)) {
			bAlwaysReadFBFirst = false;
			bForceToUseSF = true;
			FbJni.setFbServerType(FbJni.FB_SERVER_SF);
		}
		FbJni.setFbPath(FbJni.FB_DEF_PATH);
	}
	
	/**
	 * Picks the capture method. Example: with the platform key on SDK 23 and read-first off, SF is
	 * forced, so prepareSFFBServer runs first and initFb with FB_SERVER_FB0 is the fallback. The
	 * self-signed branch first needs TryToEnableScreen to succeed; if it fails, only the SF server
	 * is tried on SDK 10+.
	 */
	static boolean prepareFBServer(Context context) {
		int sdkVersion = android.os.Build.VERSION.SDK_INT;
		boolean bIsScreenCapOK = false;
		
		configDevices();
		
		if(bSignPlatformKey == true) {
			Log.i(tag, "Tools:: prepareFBServer This is an apk for signing platform key to enable SF server using on 2.3.3 or later." );
			// Set first so that any initFb in the ladder below reads the framebuffer.
			FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
			// FB_SERVER_FB0 reads the framebuffer and FB_SERVER_SF uses the SF capture server. On SDK
			// 14+, SF is forced unless framebuffer reading was requested first.
			if((bAlwaysReadFBFirst == false) && (sdkVersion >= 14)) {//Always use SERVER_SF for Ice Cream Sandwich or above unless FB is read first.
				bForceToUseSF = true;
			}
			
			if((bForceToUseSF == true) && (bAlwaysReadFBFirst == false)) { //Force to use SERVER_SF.  
				Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
				bIsScreenCapOK = prepareSFFBServer(context);
				if(bIsScreenCapOK == false) {
					Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
					// Reset because prepareSFFBServer may have left the type at FB_SERVER_SF.
					FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
					if(FbJni.initFb() >= 0) {
						bIsScreenCapOK = true;
						Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
					} 
				}
			} else { // use SERVER_FB0
				if(FbJni.initFb() >= 0) {
					bIsScreenCapOK = true;
					Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
				} else {
					Log.w(tag, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above."); 
					bIsScreenCapOK = prepareSFFBServer(context);
					if(bIsScreenCapOK == false) {
						Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
						FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
						if(FbJni.initFb() >= 0) {
							bIsScreenCapOK = true;
							Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
						}
					}
				}
			}

			// Input setup runs only after capture is ready and remote control is enabled, followed
			// by a one-second pause.
			if((bIsScreenCapOK == true) && (Global.bEnableRemoteControl == true)) {
		        TryToEnableInput(context,"sh");
		        
		        try {
		            TimeUnit.MILLISECONDS.sleep(1000);
		        } catch (InterruptedException e) {
		            Log.e(tag, "Tools:: " + e);
		            
		        }
			}
		} else { // self-signed
			Log.i(tag, "Tools:: prepareFBServer This is a self-signed apk." );
			if(bIsScreenCapOK == false) {
				if(TryToEnableScreen(context, SHELL_COMMAND) == true){
					FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
					if((bAlwaysReadFBFirst == false) && (sdkVersion >= 14)) {//Always use SERVER_SF for Ice Cream Sandwich or above unless FB is read first.
						bForceToUseSF = true;
					}
					
					if(bForceToUseSF == false) {
						if(FbJni.initFb() >= 0) {
							bIsScreenCapOK = true;
							Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
						} else {
							Log.w(tag, "Tools:: Failed in initFb() using FB_SERVER_FB0. We need to use FB_SERVER_SF for gingerbread or above."); 
							bIsScreenCapOK = prepareSFFBServer(context);
							if(bIsScreenCapOK == false) {
								Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
								FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
								if(FbJni.initFb() >= 0) {
									bIsScreenCapOK = true;
									Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
								}
							}
						}
					} else { // Force to use SERVER_SF
						Log.w(tag, "Tools:: Force to use FB_SERVER_SF for gingerbread or above.");
						bIsScreenCapOK = prepareSFFBServer(context);
						if(bIsScreenCapOK == false) {
							Log.i(tag, "Tools:: Failed to use FB_SERVER_SF. Try to use the readable fb.");
							FbJni.setFbServerType(FbJni.FB_SERVER_FB0);
							if(FbJni.initFb() >= 0) {
								bIsScreenCapOK = true;
								Log.i(tag, "Tools:: Use FB_SERVER_FB0.");
							}
						}
					}
				} else {
					// With an unreadable framebuffer there is no FB0 fallback; below SDK 10 the
					// result stays false.
					if(sdkVersion >= 10) {
						Log.w(tag, "Tools:: Failed to Enable Screen. We need to use FB_SERVER_SF for gingerbread or above.");
						bIsScreenCapOK = prepareSFFBServer(context);
					}
				}
			}
			
			if((bIsScreenCapOK == true) && (Global.bEnableRemoteControl == true)) {
		        TryToEnableInput(context,"sh");
		        
		        try {
                    TimeUnit.MILLISECONDS.sleep(1000);
		        } catch (InterruptedException e) {
		            Log.e(tag, "Tools:: " + e);
		            
		        }
			}
		}
	
		return bIsScreenCapOK;
	}
	
	/**
	 * Releases prior native state, then makes sure the capture server is running and can be
	 * connected. A fresh start is confirmed by up to 5 ps checks 500 ms apart. The connect loop
	 * then calls initFb up to 50 times: -1 retries after 100 ms (about 5 seconds in all), -4 stops
	 * at once, and any other negative result retries without the pause.
	 */
	static boolean prepareSFFBServer(Context context) {
		boolean bIsScreenCapOK = false;
		boolean bIsFBServerAlreadyRunning = false;
		
		if(bIsScreenCapOK == false) {
			FbJni.cleanUpFb();
			
			Log.v(tag, "Tools:: prepareSFFBServer");
			if(Build.VERSION.SDK_INT >= 10){//Gingerbread or above
				bIsFBServerAlreadyRunning = isFBServerRunning(context);
	   			if(bIsFBServerAlreadyRunning == false){
	   				// The 19 is passed as the priority argument.
	   				bIsScreenCapOK = startFBServer(context, mSFMaxResolution, mSFMaxFPS, mSFQueueSize, 19, SHELL_COMMAND);
					
	   				if(bIsScreenCapOK == true) {
	   					for(int i=0; i<5; ++i) {
	   						if (isFBServerRunning(context) == true) {
	   							try {
		   							FbJni.setFbServerType(FbJni.FB_SERVER_SF);
		   							for(int j=0; j<50; ++j) {//wait 5 seconds only.
		   								int newCnt = FbJni.initFb();
		   								if(newCnt >= 0) {
		   									bIsScreenCapOK = true;
		   									Log.i(tag, "Tools:: Use FB_SERVER_SF.");
		   									// The connection is only a probe and is released here.
		   									// FB_SERVER_SF stays set for later capture.
		   									FbJni.cleanUpFb();
		   									break;
		   								} else if (newCnt == -1) {
		   									bIsScreenCapOK = false;
	   										Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");
	   										TimeUnit.MILLISECONDS.sleep(100);
	   									} else if (newCnt == -4) {
	   										Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
	   										bIsScreenCapOK = false;
	   										break;
	   								
	   									}
	   								}
	   								if (bIsScreenCapOK == false) {
		   								// On failure both the native side and the shell processes
		   								// are stopped, so no half-started server is left.
		   								FbJni.stopFbServer();
		   								stopFBServer(context, "sh");
		   							}
	   							}
	   							catch (InterruptedException e) {
	   								break;
	   							}
	   							break;
	   						} else {
	   							try {
	   								TimeUnit.MILLISECONDS.sleep(500);
	   								Log.w(tag, "Tools:: FB server is not running...waiting...");
	   								bIsScreenCapOK = false;
	   							} catch (InterruptedException e) {
	   							}
	   						}
	   					}
	   				}
	   			}
	   			else {
	   				try {
	   					FbJni.setFbServerType(FbJni.FB_SERVER_SF);
	   					boolean bConnected = false;
						for(int i=0; i<50; ++i) {//wait 5 seconds.
							int newCnt = FbJni.initFb();
							if(newCnt >= 0) {
								bConnected = true;
								bIsScreenCapOK = true;
								Log.i(tag, "Tools:: Use FB_SERVER_SF.");
								FbJni.cleanUpFb();
								break;
							} else if (newCnt == -1) {
								bConnected = false;
								bIsScreenCapOK = false;
								Log.i(tag, "Tools:: Can not connect to SERVER_SF. Try again later.");
								TimeUnit.MILLISECONDS.sleep(100);
							} else if (newCnt == -4) {
								bConnected = false;
								Log.w(tag, "Tools:: Failed to use FB_SERVER_SF.");
								bIsScreenCapOK = false;
								break;
							}
						}
						// In the already-running path, a failed connect also stops that existing
						// server.
						if (bConnected == false) {
							FbJni.stopFbServer();
							stopFBServer(context, "sh");
						}
	   				} catch (InterruptedException e) {
					}
	   			}
			}
			else {
				bIsScreenCapOK = false;
			    Log.w(tag, "Tools:: Can't Enable Screen." );
			}
		} 
 
		return bIsScreenCapOK;
	}
	
	/**
	 * Overwrites the target file with the whole raw resource, sized from available() and filled by
	 * a single read; errors are only logged.
	 */
	private static void copyBinary(Context context, int id, String path) {
		Log.v(tag, "copyBinary()");
		
		InputStream ins;
		try { 
			ins = context.getResources().openRawResource(id); 
			int size = ins.available();

			// Read the entire resource into a local byte buffer.
			byte[] buffer = new byte[size];
			ins.read(buffer);
			ins.close();

			FileOutputStream fos = new FileOutputStream(path);
			fos.write(buffer);
			fos.close();
		} catch (Exception e) {
			Log.e(tag, e.getMessage());
		}
	}

	/**
	 * Only on SDK 10+, and only when the settings package certificate hash equals a fixed value,
	 * it starts the add-on service by explicit class name. A non-null startService result leads to
	 * the pause and the switch to FB_SERVER_SF, and true is returned; otherwise false.
	 */
	private static boolean runAddOn(Context context) {
	    Log.v(tag, "Tools:: runAddOn()");

       int certHash = getCertHashCode(context);
       // getCertHashCode returns 0 when the settings package is missing, which fails this test.
       if(Build.VERSION.SDK_INT >= 10 && certHash == -1263674583) { //AOSP
           Log.i(tag, "Tools:: The device is AOSP.");
           Intent it = new Intent();
           it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
           if (context.startService(it) != null) {
               Log.i(tag, "Tools:: Found AddOn service and started.");
               try {
                   // A 100 ms pause before switching to FB_SERVER_SF.
                   TimeUnit.MILLISECONDS.sleep(100);
               } catch (InterruptedException e) {
                   e.printStackTrace();
               }
               FbJni.setFbServerType(FbJni.FB_SERVER_SF);           
               return true;
           } else {
               Log.d(tag, "Tools:: Can not find AddOn service.");
               return false;
           }
       }
	    
	    return false;
	}
    
	/**
	 * Uses the same SDK and certificate test as runAddOn and returns whatever stopService reports,
	 * or false when the test fails.
	 */
	private static boolean stopAddOn(Context context) {
       Log.v(tag, "Tools:: stopAddOn()");
       boolean ret=false;
       
       int certHash = getCertHashCode(context);
       if(Build.VERSION.SDK_INT >= 10 && certHash == -1263674583) { //AOSP
           Log.i(tag, "Tools:: The device is AOSP.");
           Intent it = new Intent();
           it.setClassName("com.telverel.mirroropaddon", "com.telverel.mirroropaddon.MirrorOpAddOnService");
           ret = context.stopService(it);
       }
       
       return ret;
    }
	
	/*
     * Function:
     *      getCertHashCode
     * Purpose:
     *      Get the system certificate's hash code
     * Parameters:
     *      pContext [in] - The application context.
     * Result:
     *      The system certificate's hash code in int, or 0 without the settings package
     */
    public static int getCertHashCode(Context pContext) {
        Log.v(tag, "Tools:: getCertHashCode()");
        PackageManager pm = pContext.getPackageManager();
        PackageInfo packageInfo = null;
        
        try {
            packageInfo = pm.getPackageInfo("com.android.settings", PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // No settings package: 0, which matches no certificate.
            return 0;
        }

        // Only the first signature is used; runAddOn and stopAddOn compare this result against
        // their fixed value.
        return packageInfo.signatures[0].hashCode();
    }
}
