/*
 * Runs on an IntentService worker thread: it loads the named file, registers the map unless the
 * service is being destroyed, and broadcasts LOADED, CANCELLED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
package com.ixdevo.Oumou;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from internal storage into a new AudioCacheMap and registers it with
 * AudioCacheService under the file's name.
 */
public class AudioCacheLoader extends AudioCacheWorker {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixdevo.Oumou.extra.FILENAME");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			// This catch comes before IOException, of which FileNotFoundException is a subclass,
			// so a missing file is told apart from a damaged one.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast("com.ixdevo.Oumou.AudioCacheLoader.broadcast." + result, intent);
	}
}
