/*
 * Saves the map that AudioCacheService has registered under the requested file name, on an
 * IntentService worker thread. It then broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras.
 */
package com.ixdevo.Oumou;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file's name to that file.
 */
public class AudioCacheSaver extends AudioCacheWorker {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		startForeground();
		String filename = intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		broadcast("com.ixdevo.Oumou.AudioCacheSaver.broadcast." + result, intent);
	}
}
