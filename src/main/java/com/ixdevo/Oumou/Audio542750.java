/*
 * Shows the playlist in a list and, on a tap, the tapped track's info in a dialog. onCreate
 * registers playlistReceiver for the playlist manager's broadcasts and then starts the load. The
 * receiver either starts an expand from the app's arrays or refills the adapter from the manager's
 * current playlist. A tap calls requestTrackInfo, which shows progress dialog 3 and arms a timeout
 * on the main-thread handler. showTrackInfo then fills the trackInfo fields, cancels the timer and
 * shows dialog 2, which onCreateDialog builds from those fields.
 */
package com.ixdevo.Oumou;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The app's start: the playlist under a header image. A tap on a row shows the track's info.
 */
public class Audio542750 extends Activity {

	/**
	 * Internal-storage name that the playlist is loaded from and, after a first expand, saved to.
	 */
	static final String PLAYLIST_FILE = "playlist.dat";

	/** How long dialog 3 waits for a track's info before the error shows. */
	static final long TRACK_INFO_TIMEOUT_MILLIS = 20000;

	String lastFailedUrl;
	/**
	 * The trackInfo fields are read by onCreateDialog when dialog 2 is built, so they must be set
	 * before showDialog(2).
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean showingTrackInfo;

	/**
	 * Bound to the main looper, so the timeout runnable and the posted ready runnable run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable progressTimeout;
	private ListView playlistView;
	private ArrayAdapter<String> playlistAdapter;

	/** Fills the list once the playlist is loaded or expanded; expands it when it isn't saved. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio542750_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				expandPlaylist();
			} else {
				refreshPlaylistAdapter();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PrefsHelper.init(this);
		setContentView(R.layout.main);
		playlistAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new ArrayList<String>());
		playlistView = (ListView)findViewById(R.id.playlist);
		playlistView.setAdapter(playlistAdapter);
		// The position indexes the current playlist's entries. This lines up with the adapter
		// because refreshPlaylistAdapter adds one title per entry, in the same order.
		playlistView.setOnItemClickListener((parent, view, position, id) -> requestTrackInfo(
				Audio542750_PlaylistManager.getCurrentPlaylist().entries.get(position)));

		IntentFilter filter = new IntentFilter(Audio542750_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audio542750_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addAction(Audio542750_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		// Lets broadcasts that carry CATEGORY_DEFAULT match, since every category of an intent
		// must be in the filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load starts, so the load's answer is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio542750_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// Unregistering and removing the pending timeout keep both from reaching a destroyed
		// activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		stopProgressTimer();
		super.onDestroy();
	}

	/** The first start builds the playlist from the app's arrays and saves it. */
	private void expandPlaylist() {
		Playlist.PlaylistBuilder builder =
				new Playlist.PlaylistBuilder(getString(R.string.app_name), "app");
		builder.name = getString(R.string.app_name);
		// An empty playlist becomes current at once; its entries come later from the expand
		// service.
		Audio542750_PlaylistManager.setCurrentPlaylist(builder.build());
		// The array extras are resource ids, not the strings themselves.
		startService(new Intent(Audio542750_PlaylistManager.ACTION_EXPAND, null, this,
				Audio542750_PlaylistManager.class)
				.putExtra(Audio542750_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
				.putExtra(Audio542750_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
				.putExtra(Audio542750_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						R.array.playlist_descriptions)
				.putExtra(Audio542750_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
						R.array.playlist_track_types)
				.putExtra(Audio542750_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
				.putExtra(Audio542750_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	/** Shows dialog 3 until the item's info arrives, by its type, or the timer ends. */
	private void requestTrackInfo(AudioItem item) {
		showDialog(3);
		// Any earlier timeout is removed first, so at most one error runnable is pending.
		stopProgressTimer();
		progressTimeout = new AudioTrackErrorRunnable(this);
		handler.postDelayed(progressTimeout, TRACK_INFO_TIMEOUT_MILLIS);
		// A null or empty file sends the item to the last branch, whatever its type.
		boolean hasFile = item.file != null && item.file.length() > 0;
		if (hasFile && "audio".equals(item.type)) {
			TrackInfo.read(item.file, new AudioTrackInfoCallback(this, item));
		} else if (hasFile && "shoutcast".equals(item.type)) {
			new PlaylistResultLoader(item.file, new AudioLoadCallback(this, item)).execute();
		} else {
			// Posted rather than run directly, so it runs after this method returns and after
			// dialog 3 has been requested.
			handler.post(new AudioTrackReadyRunnable(this, item));
		}
	}

	/** Shows the item's info with the first stream of its stream playlist. */
	void showTrackInfo(AudioItem item, PlaylistResult result) {
		// Dropping the progress dialog and its timer here keeps the error runnable from firing
		// after the info is shown.
		removeDialog(3);
		stopProgressTimer();
		trackInfoTitle = item.title;
		// Cleared so that an earlier track's values don't show in this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = (result.titles.get(0) + " " + result.files.get(0)).trim();
		trackInfoDescription = item.description;
		refreshPlaylistAdapter();
		showingTrackInfo = true;
		startRefreshAnimation();
		showDialog(2);
	}

	void stopProgressTimer() {
		handler.removeCallbacks(progressTimeout);
	}

	void refreshPlaylistAdapter() {
		// Rebuilds the list from scratch; a null current playlist leaves it empty.
		playlistAdapter.clear();
		Playlist playlist = Audio542750_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			for (AudioItem item : playlist.entries) {
				playlistAdapter.add(item.title);
			}
		}
	}

	void startRefreshAnimation() {
		playlistView.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		} else if (id == 2) {
			// The message fills R.string.track_info with artist, album, year, stream and
			// description, in that order.
			AlertDialog info = new AlertDialog.Builder(this)
					.setTitle(trackInfoTitle)
					.setMessage(getString(R.string.track_info, trackInfoArtist, trackInfoAlbum,
							trackInfoYear, trackInfoShoutcast, trackInfoDescription))
					.setPositiveButton(android.R.string.ok, null)
					.create();
			// Removed once closed, so the next track's values show.
			info.setOnDismissListener(dialog -> {
				showingTrackInfo = false;
				removeDialog(2);
			});
			return info;
		}
		return super.onCreateDialog(id);
	}
}
