/*
 * doInBackground reads the whole URL as UTF-8 and parses it with PlaylistResult.parse. A failed
 * read, or a result without files, sets status and returns null. onPostExecute then calls onStatus
 * instead of onResult.
 */
package com.ixdevo.Oumou;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a .pls or .m3u URL off the main thread and hands back on it the streams it lists, or
 * a status when there are none.
 */
public class PlaylistResultLoader extends AsyncTask<Void, Void, PlaylistResult> {

	/** The URL can't be read. */
	public static final int STATUS_UNREADABLE = -1;

	/** The URL was read but lists no stream. */
	public static final int STATUS_NO_STREAM = -3;

	public interface Listener {
		void onResult(PlaylistResult result);

		void onStatus(String url, int status);
	}

	private final String url;
	private final Listener listener;
	/**
	 * Written on the background thread and read in onPostExecute; AsyncTask orders the two, so no
	 * lock is used.
	 */
	private int status;

	public PlaylistResultLoader(String url, Listener listener) {
		this.url = url;
		this.listener = listener;
	}

	@Override
	protected PlaylistResult doInBackground(Void... params) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = new URL(url).openStream()) {
			byte[] buffer = new byte[4096];
			// The whole body is kept in memory before it is parsed.
			for (int n; (n = in.read(buffer)) > 0; ) {
				text.write(buffer, 0, n);
			}
		} catch (IOException e) {
			status = STATUS_UNREADABLE;
			return null;
		}
		PlaylistResult result = PlaylistResult.parse(new String(text.toByteArray(), StandardCharsets.UTF_8));
		// Text that isn't a playlist at all also gives an empty list here.
		if (result.files.isEmpty()) {
			status = STATUS_NO_STREAM;
			return null;
		}
		return result;
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (result != null) {
			listener.onResult(result);
		} else {
			listener.onStatus(url, status);
		}
	}
}
