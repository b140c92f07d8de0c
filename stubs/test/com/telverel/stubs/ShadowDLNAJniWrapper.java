package com.telverel.stubs;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.telverel.util.DLNAJniWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;

/**
 * Stand-in for the device's native DLNA library behind DLNAJniWrapper, with the renderer (DMR) it
 * controls: the renderer's state, and its reports through the wrapper's On... methods. Play and
 * pause changes go to OnGetPlayState, the stop at the media's end (when not repeating) to OnStop,
 * a closed connection to OnDisconnect, a Stop to OnStop. Times are in seconds; the renderer
 * learns the media's duration from its metadata and plays on the main looper's clock. Init and
 * Release give a fresh renderer.
 */
@Implements(DLNAJniWrapper.class)
public class ShadowDLNAJniWrapper {
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_PAUSED = 2;
	public static final int REASON_REQUESTED = 0;
	public static final int REASON_END_OF_MEDIA = 1;
	public static final String FRIENDLY_NAME = "Stand-in renderer";
	private static final int MIN_VOL = 0;
	private static final int MAX_VOL = 100;

	@RealObject
	private DLNAJniWrapper wrapper;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String address;
	private String media;
	private int state = STATE_STOPPED;
	private boolean repeat;
	private int volume = MAX_VOL / 2;
	private boolean mute;
	private long durationMs;
	private long positionMs; // while playing, the position at startMs
	private long startMs;

	private final Runnable endOfMedia = new Runnable() {
		@Override
		public void run() {
			positionMs = 0;
			if (repeat) {
				play();
			} else {
				state = STATE_STOPPED;
				wrapper.OnStop(REASON_END_OF_MEDIA);
			}
		}
	};

	private void play() {
		startMs = SystemClock.uptimeMillis();
		state = STATE_PLAYING;
		if (durationMs > 0) {
			handler.postAtTime(endOfMedia, startMs + durationMs - positionMs);
		}
	}

	@Implementation
	protected int Init() {
		handler.removeCallbacks(endOfMedia);
		address = null;
		media = null;
		state = STATE_STOPPED;
		repeat = false;
		volume = MAX_VOL / 2;
		mute = false;
		durationMs = 0;
		positionMs = 0;
		return 0;
	}

	@Implementation
	protected int Release() {
		return Init();
	}

	@Implementation
	protected int ConnectOpen(String dmrIP) {
		wrapper.OnFindingTheDMRByIP();
		address = dmrIP;
		wrapper.OnDMRAdded(dmrIP, FRIENDLY_NAME);
		return 0;
	}

	@Implementation
	protected int ConnectClose() {
		if (address == null) {
			return -1;
		}
		handler.removeCallbacks(endOfMedia);
		address = null;
		media = null;
		state = STATE_STOPPED;
		wrapper.OnDisconnect(REASON_REQUESTED);
		return 0;
	}

	@Implementation
	protected int MediaSourceByURI(String url, int timeout) {
		if (address == null) {
			return -1;
		}
		handler.removeCallbacks(endOfMedia);
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(url, new HashMap<String, String>());
		String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
		durationMs = (duration == null) ? 0 : Long.parseLong(duration);
		media = url;
		positionMs = 0;
		state = STATE_STOPPED;
		return 0;
	}

	/** A local file, given by its URI, as MediaSourceByURI takes a URL. */
	@Implementation
	protected int MediaSourceByLocalFile(String fileURI, String file_uri, int timeout, int timeoutLocalFile) {
		return MediaSourceByURI(fileURI, timeout);
	}

	@Implementation
	protected int Play() {
		if (media == null) {
			return -1;
		}
		if (state != STATE_PLAYING) {
			play();
			wrapper.OnGetPlayState(state);
		}
		return 0;
	}

	@Implementation
	protected int PauseResume() {
		if (state == STATE_PLAYING) {
			handler.removeCallbacks(endOfMedia);
			positionMs += SystemClock.uptimeMillis() - startMs;
			state = STATE_PAUSED;
		} else if (state == STATE_PAUSED) {
			play();
		} else {
			return -1;
		}
		wrapper.OnGetPlayState(state);
		return 0;
	}

	@Implementation
	protected int Stop() {
		if (media == null) {
			return -1;
		}
		handler.removeCallbacks(endOfMedia);
		positionMs = 0;
		state = STATE_STOPPED;
		wrapper.OnStop(REASON_REQUESTED);
		return 0;
	}

	@Implementation
	protected int SeekMediaFile(int time) {
		if (media == null || time < 0 || time * 1000L > durationMs) {
			return -1;
		}
		handler.removeCallbacks(endOfMedia);
		positionMs = time * 1000L;
		if (state == STATE_PLAYING) {
			play();
		}
		return 0;
	}

	@Implementation
	protected void SetRepeat(boolean bRepeat) {
		repeat = bRepeat;
	}

	@Implementation
	protected int GetVolLevel() {
		return volume;
	}

	@Implementation
	protected int SetVolLevel(int volLevel) {
		if (volLevel < MIN_VOL || volLevel > MAX_VOL) {
			return -1;
		}
		volume = volLevel;
		return 0;
	}

	@Implementation
	protected int GetMaxVolLevel() {
		return MAX_VOL;
	}

	@Implementation
	protected int GetMinVolLevel() {
		return MIN_VOL;
	}

	@Implementation
	protected int GetMuteState() {
		return mute ? 1 : 0;
	}

	/** turns mute on or off */
	@Implementation
	protected int SetMuteState() {
		mute = !mute;
		return 0;
	}

	@Implementation
	protected int GetMediaDuration() {
		return (int) (durationMs / 1000);
	}

	@Implementation
	protected int GetMediaProgress() {
		long position = positionMs;
		if (state == STATE_PLAYING) {
			position += SystemClock.uptimeMillis() - startMs;
		}
		return (int) (position / 1000);
	}
}
