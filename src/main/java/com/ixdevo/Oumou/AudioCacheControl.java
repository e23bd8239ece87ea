/*
 * Lists what a bound client may ask of the audio cache, per key: download it, query or delete its
 * cached file, and set its pinned flag, progress2 value and state.
 */
package com.ixdevo.Oumou;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {

	/** Told of every status change of a cached key. */
	interface StatusListener {
		void setStatus(String key, CacheItem.CacheState status);
	}

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplay_intent);

	boolean downloadFile(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	String getFilePath(String key);

	boolean hasEntry(String key);

	boolean isCached(String key);

	void setPinned(String key, boolean pinned);

	void setProgress2(String key, int value);

	void setStatus(String key, CacheItem.CacheState status);
}
