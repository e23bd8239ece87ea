/*
 * Drives the main activity end to end under Robolectric. A local HttpServer on a free port serves
 * a one-entry .pls at /radio.pls, an empty playlist on every other path, and status 404 for paths
 * under /missing. Each test clears the static current playlist, starts the activity and waits
 * through Host for the three default rows. The tests then cover first-run expand and save, the
 * track-info dialog for each track type, the shoutcast failure timeout, and stream playlist
 * parsing.
 */
package com.ixdevo.Oumou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio542750Test {

	private HttpServer server;
	private String base;
	private Audio542750 activity;
	private final List<ActivityController<Audio542750>> controllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which is read back into base below.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = (path.equals("/radio.pls") ? "[playlist]\nFile1=http://s/1\nTitle1=One\n"
					: "[playlist]\nNumberOfEntries=0\n").getBytes("UTF-8");
			// A 404 still carries the empty-playlist body, so the missing and the empty cases
			// differ only in status.
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// Clears the static current playlist so the activity started next expands from resources
		// instead of reusing one left by an earlier test.
		Audio542750_PlaylistManager.setCurrentPlaylist(null);
		activity = start();
	}

	@After
	public void tearDown() {
		// Every activity started, including extra ones from start(), is destroyed so none outlive
		// the test.
		controllers.forEach(ActivityController::destroy);
		server.stop(0);
	}

	/** Starts the app; the activities started are destroyed after each test. */
	private Audio542750 start() throws Exception {
		ActivityController<Audio542750> controller = Robolectric.buildActivity(Audio542750.class).setup();
		controllers.add(controller);
		Audio542750 started = controller.get();
		ListView playlist = (ListView)started.findViewById(R.id.playlist);
		// The three rows are the default playlist's titles; waiting for them means the startup
		// playlist has reached the list.
		Host.runUntil(() -> playlist.getCount() == 3);
		return started;
	}

	/** Taps a track of that file and type, and waits for its info. */
	private AlertDialog showInfo(String file, String type) throws Exception {
		// A one-entry playlist of the given file and type makes row 0 that track.
		Audio542750_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("t", "t")
				.withEntries(new String[] { file }, new String[] { "Title" },
						new String[] { "Desc" }, new String[] { type }).build());
		// Cleared so the wait below can't be satisfied by a failure left over from an earlier
		// call.
		activity.lastFailedUrl = null;
		activity.refreshPlaylistAdapter();
		shadowOf((ListView)activity.findViewById(R.id.playlist)).performItemClick(0);
		// The tap shows a progress dialog at once, before any info arrives.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Ends either when the info dialog is up or when the fetch has recorded a failed URL;
		// callers check lastFailedUrl for the failure case.
		Host.runUntil(() -> activity.showingTrackInfo || activity.lastFailedUrl != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartExpandsAndSavesThenTheNextLoads() throws Exception {
		ListView playlist = (ListView)activity.findViewById(R.id.playlist);
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles)),
				Arrays.asList(playlist.getItemAtPosition(0), playlist.getItemAtPosition(1),
						playlist.getItemAtPosition(2)));
		// The expanded playlist is saved in the background after the rows appear, so the test
		// waits for the SAVED status.
		Host.runUntil(() -> Audio542750_PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
		View header = activity.findViewById(R.id.header);
		// The header is expected to be a third of its width in height, within one pixel for
		// rounding.
		assertEquals(header.getMeasuredWidth() / 3.0, header.getMeasuredHeight(), 1.0);

		// With the static playlist cleared again, the second start must load the saved file, which
		// leaves the status FRESH.
		Audio542750_PlaylistManager.setCurrentPlaylist(null);
		start();
		assertEquals(PlaylistStatus.FRESH, Audio542750_PlaylistManager.getStatus(activity));
	}

	@Test
	public void audioTrackShowsItsTags() throws Exception {
		// The retriever shadow serves these tags for /a.mp3, so TrackInfo.read finds them without
		// a real file.
		ShadowMediaMetadataRetriever.addMetadata("/a.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ar");
		ShadowMediaMetadataRetriever.addMetadata("/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Al");
		ShadowMediaMetadataRetriever.addMetadata("/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		AlertDialog info = showInfo("/a.mp3", "audio");
		// The message holds one line per tag, an empty Stream line for a non-shoutcast track, a
		// blank line, then the description.
		assertEquals("Artist: Ar\nAlbum: Al\nYear: 1999\nStream: \n\nDesc", message(info));
		assertEquals("Title", shadowOf(info).getTitle());

		// The timer was removed, and closing the dialog ends the track info.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio542750.TRACK_INFO_TIMEOUT_MILLIS));
		assertNull(ShadowToast.getLatestToast());
		info.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void shoutcastTrackShowsItsStreamOrTimesOut() throws Exception {
		// The .pls at /radio.pls yields its first title and URL on the Stream line.
		assertTrue(message(showInfo(base + "radio.pls", "shoutcast")).contains("Stream: One http://s/1\n"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		// An empty playlist and a 404 both record the URL as failed instead of opening the info
		// dialog.
		showInfo(base + "empty.pls", "shoutcast");
		assertEquals(base + "empty.pls", activity.lastFailedUrl);
		showInfo(base + "missing.pls", "shoutcast");
		assertEquals(base + "missing.pls", activity.lastFailedUrl);
		// Once the timeout elapses after these failures, the unable-to-get-track-info toast
		// appears and track info ends.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio542750.TRACK_INFO_TIMEOUT_MILLIS));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void otherTrackShowsTitleAndDescriptionOnly() throws Exception {
		// An empty file on a text track still opens the dialog, with every tag line blank.
		AlertDialog info = showInfo("", "text");
		assertEquals("Artist: \nAlbum: \nYear: \nStream: \n\nDesc", message(info));
	}

	@Test
	public void streamPlaylistsAreParsed() {
		// PLS parsing orders files by their number, not by line order, accepts CRLF and a header
		// in another letter case, and gives an untitled entry an empty title.
		PlaylistResult pls = PlaylistResult.parse(
				"[Playlist]\r\nFile2=http://b\r\nTitle1=A\r\nFile1=http://a\r\nLength1=-1\r\nVersion=2\r\n");
		assertEquals(Arrays.asList("http://a", "http://b"), pls.files);
		assertEquals(Arrays.asList("A", ""), pls.titles);
		// An M3U title comes from the #EXTINF line before its URL; blank lines are skipped, and a
		// URL with no #EXTINF gets an empty title.
		PlaylistResult m3u = PlaylistResult.parse("#EXTM3U\n#EXTINF:-1,Radio A\nhttp://a\n\nhttp://b\n");
		assertEquals(Arrays.asList("http://a", "http://b"), m3u.files);
		assertEquals(Arrays.asList("Radio A", ""), m3u.titles);
	}
}
