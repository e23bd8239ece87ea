/*
 * Reads the artist, album and year tags of a file path or URL in a background AsyncTask. The
 * filled TrackInfo, or null on failure, then goes to a TrackInfoCallback on the main thread.
 * extract turns absent tags into empty strings, so callers can print every field without null
 * checks.
 */
package com.ixdevo.Oumou;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track's tags, read from its file with MediaMetadataRetriever.
 */
public class TrackInfo {

	public String artist;
	public String album;
	public String year;

	/**
	 * Reads the tags of a file path or URL off the main thread and hands them to the callback on
	 * it, or null when the file can't be read.
	 */
	static void read(final String file, final TrackInfoCallback callback) {
		new AsyncTask<Void, Void, TrackInfo>() {
			@Override
			protected TrackInfo doInBackground(Void... params) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					// The headers overload takes both local paths and network URLs; the empty map
					// sends no extra request headers.
					retriever.setDataSource(file, new HashMap<String, String>());
					TrackInfo info = new TrackInfo();
					info.artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
					info.album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
					info.year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
					return info;
				} catch (RuntimeException e) {
					// Any RuntimeException from setDataSource or from extraction, such as an
					// unreadable source, yields null rather than a partly filled TrackInfo.
					return null;
				} finally {
					try {
						// Runs on every path, so the retriever is freed even after a failure.
						retriever.release();
					} catch (IOException e) {
						// Nothing is left to release.
					}
				}
			}

			@Override
			protected void onPostExecute(TrackInfo info) {
				callback.onTrackInfo(info);
			}
		}.execute();
	}

	/** A missing tag reads as "". */
	private static String extract(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}
}
