/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through LocalBroadcastManager. A LOAD reads a playlist file and makes it
 * the static current playlist. An EXPAND rebuilds the current playlist from string-array resources
 * and can then save it, and a SAVE writes the current playlist to a private file. CANCEL is caught
 * in onStartCommand on the main thread, where it marks the in-flight file or builder through
 * volatile fields that the worker checks after its step. Every status change goes through
 * setStatus, which also persists it so the static is* queries can read it from other components.
 */
package com.ixdevo.Oumou;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevo.Oumou.Playlist.PlaylistBuilder.PlaylistExpanderState;
import com.ixdevo.Oumou.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio542750_PlaylistManager extends IntentService {

	private static final String PACKAGE_NAME = "com.ixdevo.Oumou.";

	private static final String APP_NAME = "Audio542750";

	/**
	 * Gives "com.ixdevo.Oumou.Audio542750.", so each action name becomes this prefix followed by
	 * "PlaylistManager.action.LOAD" and so on, the same prefix that getActionPrefix returns.
	 */
	private static final String ACTION_PREFIX = PACKAGE_NAME + APP_NAME + ".";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "PlaylistManager.";

	private static final String PREFS_NAME = PACKAGE_NAME + APP_NAME 
			+ ".PlaylistManager";

	
	public static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager." + "action.LOAD";

	public static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager." + "action.SAVE";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager." + "action.EXPAND";

	public static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager." + "action.CANCEL";


	/**  Send when a {@link Playlist} has been successfully loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**  Send when a {@link Playlist} has failed to load. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**  Send when a {@link Playlist} has been saved successfully. */
	public static final String BROADCAST_PLAYLIST_SAVED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**  Send when a {@link Playlist} has been expanded successfully. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**  Error broadcast. */
	public static final String BROADCAST_ERROR = 
			BROADCAST_PREFIX + "broadcast.ERROR";
	

	
	/**
	 * The extra keys are built from the package prefix without the app name, unlike the action and
	 * broadcast names.
	 */
	public static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager." + "extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager." + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager." + "extra.SAVE_AFTER_EXPANDING";


	
	public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager." + "extra.PLAYLIST_ID";

	public static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager." + "extra.STATUS";


	public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager." + "extra.FILES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager." + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager." + "extra.TITLES_RES_ID";

	/**
	 * The resource id of the string array with the track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager." + "extra.TRACK_TYPES_RES_ID";


	/**
	 * Static, so it outlives any one service instance and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist. EXPAND and SAVE both work on this value.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the main thread, in onStartCommand and onDestroy, changes its fileState
	 * while the worker thread is loading or saving it. The same field serves both loads and saves.
	 */
	private volatile Playlist.PlaylistFile loadingPlaylistFile;

	private volatile Playlist.PlaylistBuilder expandingPlaylist;

	/**
	 * Set only by a cancel request and never cleared, so every later LOAD or EXPAND handled by
	 * this instance reports itself as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * In-memory copy of the persisted status, placed into error and not-loaded broadcasts as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Audio542750_PlaylistManager() {
		super(APP_NAME + "_PlaylistManager");
	}



	/**
	 * Creates an {@link Intent} to load a specific {@link Playlist}.
	 * 
	 * @param context
	 * 		 a Context to use to create the Intent
	 * @param filename
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this service. A max age of 0 turns the
		// staleness check in loadPlaylist off.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio542750_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

		/**
	 * Loads a previously saved {@link Playlist} from internal storage.
	 * 
	 * @param filename
	 * 		 the filename
	 * @param maxAge
	 * 		 the maximum age of the file in milliseconds (0 means you don't care about age)
	 * @return
	 * 		 the loaded playlist, or null
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stored in the field before load starts, so a cancel arriving meanwhile can mark this
		// file.
		loadingPlaylistFile = new Playlist.PlaylistFile();
		Playlist playlist = null;
		
		if (loadingPlaylistFile != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loadingPlaylistFile.load(this, filename);
				if (!loadingPlaylistFile.isCancelled() &&
					loadingPlaylistFile.fileState != PlaylistFileState.FAILED) {
					// The age is measured from the time taken before loading began. A negative
					// age, meaning a modification time in the future, counts as stale. For
					// example, a maxAge of 86,400,000 (24 h) and a file 25 h old give STALE and a
					// null return.
					long age = currentTime - loadingPlaylistFile.lastModifiedMillis;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = new Playlist(loadingPlaylistFile, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
						
				} else if (loadingPlaylistFile.fileState == PlaylistFileState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}	

	
	/**
	 * @return
	 * 		the current saved status (published across sessions using {@link SharedPreferences})
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Static so that other components can read the status persisted by setStatus. It returns
		// UNKNOWN if no status has been written, and the stored value is always an enum name, so
		// valueOf maps it back.
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		} 
		return s;

	}


	/**
	 * @return
	 * 		the PlaylistManager action prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}

	/**
	 * Lets callers choose the playlist that later EXPAND and SAVE requests will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves a {@link Playlist} to internal storage.
	 * 
	 * @param playlist
	 * 		 the {@link Playlist} to save
	 * @param filename 
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// saved becomes true only after the write, flush and close all succeed. A null playlist, a
		// null or empty filename, or any IOException, including one thrown by close, ends in
		// ERROR_SAVING and an error broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loadingPlaylistFile = new Playlist.PlaylistFile(playlist);
			if (loadingPlaylistFile != null) {
	    		try {
	    			loadingPlaylistFile.fileState = PlaylistFileState.BUSY;
	    			DataOutputStream out = null;
        			try {
        			    out = new DataOutputStream(
        	        			new BufferedOutputStream(
        	        					openFileOutput(filename, MODE_PRIVATE)));
        	        	loadingPlaylistFile.write(out);
        	        	loadingPlaylistFile.fileState = PlaylistFileState.DONE;
        			} catch (IOException e) {
    	    			// Marks the file FAILED and rethrows, so the outer catch skips the success
    	    			// status and the SAVED broadcast.
    	    			loadingPlaylistFile.fileState = PlaylistFileState.FAILED;
        			    throw e;
        			} finally {
        				if (out != null) {
        				    try {
        				        // Flushing inside try lets close still run if flush throws.
        				        out.flush();
        				    } finally {
        				        out.close();
        				    }
        				}
        			} 		     
        			saved = true;
		        	setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent(); 
					intent.setAction(BROADCAST_PLAYLIST_SAVED); 
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);

			    } catch (IOException e) {
					e.printStackTrace();
	    			
			    }
			}
		}
		if (!saved) {
	    	setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
		}
	}



	/**
	 * Stores the playlist status and publishes it in the {@link SharedPreferences}.
	 */
    private void setStatus(PlaylistStatus s) {
    	// commit() writes synchronously, so getStatus in any component sees the new value once
    	// this returns.
    	status = s;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		} 
    }


	/**
	 * Broadcasts an error.
	 * 
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent(); 
		intent.setAction(BROADCAST_ERROR); 
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that was just set, so receivers can tell the causes apart, such as
		// NOT_FOUND, ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	

    /**
	 * @return 
	 * 		true if the current status is {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper context) {
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
	
   /**
	 * @return 
	 * 		true if the current status is {@link PlaylistStatus#SAVING} or
	 *         {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isSaving(ContextWrapper context) {
		// EXPANDING counts here as well, so this is true during any expand, whether or not a save
		// will follow.
		PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }
	
   /**
	 * @return 
	 * 		true if the current status is {@link PlaylistStatus#LOADING} or
	 *         {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
    	return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created here, and every handler sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancels a load still in progress but leaves a save running, because while saving the
		// status is SAVING. A builder that is idle or busy is cancelled as well.
		if (status != PlaylistStatus.SAVING && loadingPlaylistFile != null &&
			(loadingPlaylistFile.fileState == PlaylistFileState.IDLE ||
			 loadingPlaylistFile.fileState == PlaylistFileState.BUSY)) {
			
			loadingPlaylistFile.fileState = PlaylistFileState.CANCELLED;
		}
		if (expandingPlaylist != null &&
			(expandingPlaylist.expanderState == PlaylistExpanderState.IDLE ||
			 expandingPlaylist.expanderState == PlaylistExpanderState.BUSY)) {
			
			expandingPlaylist.cancel();
		}
		super.onDestroy();
	}

	
	/**
	 * Handles a request to load, expand or save a playlist.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 24 h, or 86,400,000 ms, while
				// createLoadIntent always supplies 0.
				final long duration = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						24 * 60 * 60000); // default to 24 hours


				Playlist playlist = null;
				// A null or empty filename fails at once with ERROR_LOADING and nothing is loaded.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, duration);
				} else {
			    	setStatus(PlaylistStatus.ERROR_LOADING);
			    	broadcastError(filename, null);
			    	return;
				}

				// Cancellation is checked after the load, so a cancel made during it overrides a
				// successful result. A cancelled builder left from an earlier expand in this
				// instance also counts.
				if (cancelled || (loadingPlaylistFile  != null && loadingPlaylistFile.isCancelled()) ||
						(expandingPlaylist != null && expandingPlaylist.isCancelled())) {
					
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,  null);
					
				} else if (playlist != null) {

					if (playlist != null) {
						Intent resultIntent = new Intent(); 
						resultIntent.setAction(BROADCAST_PLAYLIST_LOADED); 
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers calling
						// getCurrentPlaylist see the newly loaded playlist.
						currentPlaylist = playlist;
						resultIntent.putExtra(EXTRA_FILENAME, filename);
						resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(resultIntent);
					}
				} else {
					Intent resultIntent = new Intent(); 
					resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED); 
					resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// In this branch the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
					// loadPlaylist.
					resultIntent.putExtra(EXTRA_STATUS, status.name());
					resultIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(resultIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.playlistId;
					// Each id names a string array, and the four arrays are passed in parallel to
					// withEntries. A missing extra reads as 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descs_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_type_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);

					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) 
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
					

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.playlistId);
					} else if (currentPlaylist != null) { 
						Resources res = getResources();
						if (res != null) {
							// The builder is held in a volatile field so that a cancel on the main
							// thread can call cancel() on it while build runs.
							expandingPlaylist = 
								new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.playlistType);
							if (expandingPlaylist != null) {
								String[] files = res.getStringArray(files_res_id); 
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descs_res_id);
								String[] types = res.getStringArray(track_type_res_id);

								// The builder keeps the current playlist's id, type and metadata,
								// and only its entries come from the resource arrays.
								expandingPlaylist.name = currentPlaylist.name;
								expandingPlaylist.description = currentPlaylist.description;
								expandingPlaylist.title = currentPlaylist.title;
								expandingPlaylist.extra = currentPlaylist.extra;
									
								playlist = expandingPlaylist
									.withEntries(files, titles, descriptions, types)
									.build();
							}
						} 
					}

					// A cancelled builder takes priority over any playlist that build returned.
					if (expandingPlaylist != null && expandingPlaylist.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(currentPlaylist);
						
						if (playlist != null) {
							Intent resultIntent = new Intent(); 
							resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED); 
							resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced before the broadcast, the same as after
							// a load.
							currentPlaylist = playlist;
							resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
							broadcastManager.sendBroadcast(resultIntent);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) { // a cancel before the build has been reported above
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
				    	
					}
				} else {
			    	// There is no current playlist to expand, so the error broadcast carries
			    	// neither a filename nor an id.
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
			    	broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				// With no current playlist set, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	
	/**
	 * Handles a cancel request immediately instead of queueing it.
	 * 
	 * @see android.app.IntentService#onStartCommand(Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so it can reach the flags while the worker is
		// still busy. The cancel intent is then queued as usual, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loadingPlaylistFile != null) {
				loadingPlaylistFile.fileState = PlaylistFileState.CANCELLED;
			}
			if (expandingPlaylist != null) {
				expandingPlaylist.cancel();
			}

			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	}
}
