/*
 * Marks one key as downloaded and pinned, at the path from the intent, in the map for the named
 * file, and then saves that file. Only the SET_DOWNLOADED action does this work; any other action
 * ends in ERROR.
 */
package com.ixdevo.Oumou;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file that is not the current one: in that file's
 * registered map, else the map saved in it, else a new one, and saves the file.
 */
public class AudioCacheUpdater extends AudioCacheWorker {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground();
		String filename = intent.getStringExtra("com.ixdevo.Oumou.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixdevo.Oumou.extra.KEY");
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if ("com.ixdevo.Oumou.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				// The registered map is used first, so its unsaved in-memory changes are kept and
				// saved along with this one.
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// With no file yet, the first download for this cache file starts a new
						// map.
						map = new AudioCacheMap(null);
					}
				}
				map.putEntry(key, intent.getStringExtra("com.ixdevo.Oumou.extra.PATH"));
				map.setPinned(key, true);
				// Status is set last; a loaded or new map has no statusListener, so only a
				// registered map's listener, if one is set, hears this.
				map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.ixdevo.Oumou.AudioCacheUpdater.broadcast." + result, intent);
	}
}
