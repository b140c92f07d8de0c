/*
 * Runs DLNAJniWrapper under Robolectric: ShadowMediaMetadataRetriever supplies clip durations, and
 * idling the main looper for a number of seconds advances playback. Each listener callback is
 * recorded as a string, and the full sequence is compared at the end.
 */
package com.telverel.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
	private static final String MEDIA = "http://127.0.0.1/clip.mp4";

	/**
	 * idleFor moves the looper clock forward and runs the tasks falling due in that time.
	 */
	private static void play(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static DLNAJniWrapper renderer(List<String> events) {
		DLNAJniWrapper dlna = new DLNAJniWrapper();
		dlna.SetDlnaEventListener(new OnDlnaEventListener() {
			public int OnGetPlayState(int changeState) { events.add("state " + changeState); return 0; }
			public int OnDisconnect(int reason) { events.add("disconnect " + reason); return 0; }
			public int OnStop(int reason) { events.add("stop " + reason); return 0; }
			public int OnFindingTheDMRByIP() { events.add("finding"); return 0; }
			public int OnDMRAdded(String ip, String friendlyName) { events.add("added " + ip); return 0; }
		});
		return dlna;
	}

	@Test
	public void callsChangeTheRendererAndItReports() {
		List<String> events = new ArrayList<>();
		DLNAJniWrapper dlna = renderer(events);
		// 5000 ms of metadata, which GetMediaDuration reports as 5 seconds.
		ShadowMediaMetadataRetriever.addMetadata(MEDIA, MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
		// Before ConnectOpen a source is refused with -1.
		assertEquals(-1, dlna.MediaSourceByURI(MEDIA, 10));
		dlna.ConnectOpen("127.0.0.2");
		assertEquals(0, dlna.MediaSourceByURI(MEDIA, 10));
		assertEquals(5, dlna.GetMediaDuration());
		dlna.Play();
		play(2);
		dlna.PauseResume();
		play(10);
		// Paused after 2 s, the clip stays at 2 through 10 more seconds.
		assertEquals(2, dlna.GetMediaProgress());
		dlna.SetRepeat(true);
		dlna.PauseResume();
		play(4);
		// Resumed with repeat on: 2 + 4 = 6 seconds wraps in the 5 s clip to 1.
		assertEquals(1, dlna.GetMediaProgress());
		dlna.SetRepeat(false);
		play(5);
		// With repeat off, 1 + 5 runs past the end, so playback stops at 0 and "stop 1" is
		// reported.
		assertEquals(0, dlna.GetMediaProgress());
		// A level above the maximum is refused with -1.
		assertEquals(-1, dlna.SetVolLevel(dlna.GetMaxVolLevel() + 1));
		dlna.SetVolLevel(dlna.GetMinVolLevel());
		dlna.SetMuteState();
		// After setting the minimum level and muting, level reads 0 and mute state 1.
		assertEquals(Arrays.asList(0, 1), Arrays.asList(dlna.GetVolLevel(), dlna.GetMuteState()));
		dlna.ConnectClose();
		// One "state" event per play or pause change, then the stop at the clip's end and the
		// disconnect from ConnectClose.
		assertEquals(Arrays.asList("finding", "added 127.0.0.2", "state 1", "state 2", "state 1", "stop 1",
				"disconnect 0"), events);
	}

	@Test
	public void localFileSeeksAndStops() {
		List<String> events = new ArrayList<>();
		DLNAJniWrapper dlna = renderer(events);
		String file = "/sdcard/clip.mp4";
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_DURATION, "8000");
		dlna.Init();
		dlna.ConnectOpen("127.0.0.2");
		assertEquals(0, dlna.MediaSourceByLocalFile(file, file, 10, 10));
		dlna.Play();
		// 9 s is past the 8 s clip, so it is refused; seeking to 5 and playing 1 s gives 6.
		assertEquals(-1, dlna.SeekMediaFile(9));
		assertEquals(0, dlna.SeekMediaFile(5));
		play(1);
		assertEquals(6, dlna.GetMediaProgress());
		assertEquals(0, dlna.Stop());
		play(10);
		assertEquals(0, dlna.GetMediaProgress());
		dlna.Release();
		// After Release, Play returns -1 and reports no event, as the list below shows.
		assertEquals(-1, dlna.Play());
		assertEquals(Arrays.asList("finding", "added 127.0.0.2", "state 1", "stop 0"), events);
	}
}
