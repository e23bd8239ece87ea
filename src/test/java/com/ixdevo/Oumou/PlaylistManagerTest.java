/*
 * Tests Audio542750_PlaylistManager's intent handling without starting it as a real service.
 * handle calls onHandleIntent on the test thread, idles the main looper so local broadcasts
 * arrive, and returns the last one recorded. The tests cover saving and loading a playlist file,
 * stale, missing, damaged and unnamed loads, expansion from resource arrays with a save,
 * cancellation, and reading the shared status from preferences. Every test starts with the static
 * current playlist cleared.
 */
package com.ixdevo.Oumou;

import static com.ixdevo.Oumou.Audio542750_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	private Audio542750_PlaylistManager service;

	@Before
	public void setUp() {
		// The current playlist is static and shared with the service and other tests, so it is
		// reset before each test.
		setCurrentPlaylist(null);
		service = Robolectric.buildService(Audio542750_PlaylistManager.class).create().get();
		IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(BROADCAST_PLAYLIST_SAVED);
		filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/** Handles the intent as the service's worker does and returns the last broadcast. */
	private Intent handle(Intent intent) {
		// Runs on the test thread, so the work is done when the call returns.
		service.onHandleIntent(intent);
		// Local broadcasts are delivered on the main looper; idling brings them in before the list
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return broadcasts.get(broadcasts.size() - 1);
	}

	private static Intent intent(String action, String filename) {
		return new Intent(action).putExtra(EXTRA_FILENAME, filename);
	}

	private static Playlist playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id1", "music");
		builder.name = "Name";
		builder.title = "Title";
		builder.description = "Description";
		// The second entry has an empty file, to check that an empty string survives a save and a
		// load.
		return builder.withEntries(new String[] { "a.mp3", "" }, new String[] { "A", "B" },
				new String[] { "dA", "dB" }, new String[] { "audio", "text" }).build();
	}

	@Test
	public void loadBringsBackTheSavedPlaylist() {
		setCurrentPlaylist(playlist());
		// Saves the current playlist; clearing it afterwards makes the file the only source for
		// the load.
		assertEquals(BROADCAST_PLAYLIST_SAVED, handle(intent(ACTION_SAVE, "p.dat")).getAction());
		setCurrentPlaylist(null);

		Intent loaded = handle(createLoadIntent(app, "p.dat"));
		assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
		assertEquals("id1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
		assertEquals(PlaylistStatus.FRESH, getStatus(app));
		Playlist p = getCurrentPlaylist();
		// The loaded playlist is also published to AudioService.loadedPlaylist as the same object.
		assertSame(p, AudioService.loadedPlaylist);
		// extra was never set and reads back as null.
		assertEquals("music Name Title Description null",
				p.playlistType + " " + p.name + " " + p.title + " " + p.description + " " + p.extra);
		assertEquals(2, p.entries.size());
		AudioItem b = p.entries.get(1);
		assertEquals("|B|dB|text", b.file + "|" + b.title + "|" + b.description + "|" + b.type);
	}

	@Test
	public void loadReportsStaleMissingDamagedAndEmptyFiles() throws Exception {
		setCurrentPlaylist(playlist());
		handle(intent(ACTION_SAVE, "old.dat"));
		// Backdates the file by 90000000 ms, which is 25 hours, so the plain ACTION_LOAD intent
		// treats it as STALE.
		app.getFileStreamPath("old.dat").setLastModified(System.currentTimeMillis() - 90000000L);
		Intent stale = handle(intent(ACTION_LOAD, "old.dat"));
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));
		// Zero max age turns the check off.
		assertEquals(BROADCAST_PLAYLIST_LOADED, handle(createLoadIntent(app, "old.dat")).getAction());

		// A file that was never written loads as NOT_FOUND.
		assertEquals("NOT_FOUND", handle(createLoadIntent(app, "none.dat")).getStringExtra(EXTRA_STATUS));

		FileOutputStream out = app.openFileOutput("bad.dat", Context.MODE_PRIVATE);
		out.write("not a playlist".getBytes("UTF-8"));
		out.close();
		// Bytes that aren't a saved playlist give ERROR_LOADING on a NOT_LOADED broadcast.
		Intent damaged = handle(createLoadIntent(app, "bad.dat"));
		assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, damaged.getAction());
		assertEquals("ERROR_LOADING", damaged.getStringExtra(EXTRA_STATUS));

		// An empty filename gives an ERROR broadcast instead of NOT_LOADED.
		Intent empty = handle(createLoadIntent(app, ""));
		assertEquals(BROADCAST_ERROR, empty.getAction());
		assertEquals("ERROR_LOADING", empty.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void expandRebuildsFromTheArraysAndSaves() {
		Intent expand = intent(ACTION_EXPAND, "app.dat")
				.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
				.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
				.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		// With no current playlist to fill, expanding fails with ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", handle(expand).getStringExtra(EXTRA_STATUS));

		Playlist start = new Playlist.PlaylistBuilder("app", "music").build();
		setCurrentPlaylist(start);
		// With a playlist, expand broadcasts EXPANDED and then SAVED, because saving after
		// expanding was asked for.
		assertEquals(BROADCAST_PLAYLIST_SAVED, handle(expand).getAction());
		assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(broadcasts.size() - 2).getAction());
		assertEquals(PlaylistStatus.SAVED, getStatus(app));
		// The current playlist object itself is filled in place and published as the expanded one.
		assertSame(start, AudioService.expandedPlaylist);

		setCurrentPlaylist(null);
		// Loading the file back shows the arrays were written: entry count, third title and the
		// second entry's shoutcast type.
		handle(createLoadIntent(app, "app.dat"));
		String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
		List<AudioItem> entries = getCurrentPlaylist().entries;
		assertEquals(titles.length, entries.size());
		assertEquals(titles[2], entries.get(2).title);
		assertEquals("shoutcast", entries.get(1).type);
	}

	@Test
	public void saveWithoutAPlaylistIsAnError() {
		Intent error = handle(intent(ACTION_SAVE, "p.dat"));
		assertEquals(BROADCAST_ERROR, error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
	}

	@Test
	public void cancelEndsLoadAndExpand() throws Exception {
		setCurrentPlaylist(playlist());
		handle(intent(ACTION_SAVE, "p.dat"));
		// A cancel sent before the work marks both the load and the expand that follow it as
		// cancelled.
		service.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
		handle(createLoadIntent(app, "p.dat"));
		assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
		handle(intent(ACTION_EXPAND, "p.dat"));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));

		// A file cancelled while loading stays cancelled instead of ending DONE.
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		file.fileState = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		file.load(app, "p.dat");
		assertTrue(file.isCancelled());
	}

	@Test
	public void statusIsReadFromWhatAnotherInstancePublished() {
		// Writes the status where another instance would publish it, under the preference file and
		// key the manager reads.
		app.getSharedPreferences("com.ixdevo.Oumou.Audio542750.PlaylistManager", 0).edit()
				.putString("STATUS", "EXPANDING").commit();
		// EXPANDING counts as loading and saving as well, while SAVING counts only as saving.
		assertTrue(isExpanding(app) && isLoading(app) && isSaving(app));
		app.getSharedPreferences("com.ixdevo.Oumou.Audio542750.PlaylistManager", 0).edit()
				.putString("STATUS", "SAVING").commit();
		assertTrue(isSaving(app));
		assertFalse(isLoading(app) || isExpanding(app));
	}
}
