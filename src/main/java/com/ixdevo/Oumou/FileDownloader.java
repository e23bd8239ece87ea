/*
 * Runs on an IntentService worker. When the target exists and OVERWRITE is false, it skips the
 * fetch. Otherwise it broadcasts DOWNLOADING, streams the body into TO_PATH plus ".part" with one
 * PROGRESS broadcast per chunk, and renames the part file onto the target. Every request ends in
 * one broadcast named DOWNLOADED, CANCELLED or ERROR. Progress and error extras are added to the
 * request intent on the way, and broadcast echoes them.
 */
package com.ixdevo.Oumou;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Fetches FROM_URI over HTTP(S) into TO_PATH through a temporary file, so a failed fetch leaves no
 * partial file there. A response with an unacceptable content type, or an HTTP error, is not
 * stored.
 */
public class FileDownloader extends AudioCacheWorker {

	private static final String BROADCAST_PREFIX = "com.ixdevo.Oumou.FileDownloader.broadcast.";

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra("com.ixdevo.Oumou.extra.FROM_URI");
		File target = new File(intent.getStringExtra("com.ixdevo.Oumou.extra.TO_PATH"));
		// An existing file counts as done; nothing is fetched or checked.
		if (!intent.getBooleanExtra("com.ixdevo.Oumou.extra.OVERWRITE", false) && target.exists()) {
			broadcast(BROADCAST_PREFIX + "DOWNLOADED", intent);
			return;
		}
		broadcast(BROADCAST_PREFIX + "DOWNLOADING", intent);
		File temp = new File(target.getPath() + ".part");
		String result = "DOWNLOADED";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept",
					intent.getStringExtra("com.ixdevo.Oumou.extra.ACCEPT_HEADER"));
			// Any 4xx or 5xx code goes to the ERROR path before a body is read.
			int code = connection.getResponseCode();
			if (code >= 400) {
				throw new IOException("HTTP " + code + ": " + fromUri);
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(
					"com.ixdevo.Oumou.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + type + ": " + fromUri);
			}
			// This is -1 when the server gives no length, and it is sent as TOTAL_BYTES unchanged.
			long total = connection.getContentLengthLong();
			long progress = 0;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[16384];
				int n;
				// The cancel flag is checked before each read, so a destroy stops the copy at the
				// next chunk.
				while (!cancelled && (n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					progress += n;
					// The counts are put on the request itself, so this PROGRESS broadcast and
					// every later one carry the latest values.
					intent.putExtra("com.ixdevo.Oumou.extra.PROGRESS_BYTES", progress);
					intent.putExtra("com.ixdevo.Oumou.extra.TOTAL_BYTES", total);
					broadcast(BROADCAST_PREFIX + "PROGRESS", intent);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				result = "CANCELLED";
			} else if (!temp.renameTo(target)) {
				throw new IOException("Unable to store " + target);
			}
		} catch (IOException e) {
			result = "ERROR";
			// toString keeps the exception's class along with its message.
			intent.putExtra("com.ixdevo.Oumou.extra.ERROR_MESSAGE", e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			temp.delete();
		}
		broadcast(BROADCAST_PREFIX + result, intent);
	}
}
