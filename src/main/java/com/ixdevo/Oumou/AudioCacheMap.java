/*
 * Keeps the cache's per-key records in a concurrent map and reads or writes them as a binary
 * stream. Every setter goes through itemFor, which creates a record on first use. The getters hand
 * back a fresh empty record for an unknown key and never add one. setStatus also tells
 * statusListener, and mergeFrom reports each file it deletes to deleteListener.
 */
package com.ixdevo.Oumou;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps each cached key, the audio URI, to its {@link CacheItem}. It is saved to internal storage in
 * a format of its own: a header, the entry count, and each entry's key, path, state, pinned flag
 * and progress2 value.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String key, String path, boolean deleted);
	}

	/** Stands for a lost map; AudioCacheService replaces it. */
	public static final AudioCacheMap MAP_NULL = new AudioCacheMap(null);

	private static final int MAGIC = 0x4f554d43; // "OUMC"

	private static final int VERSION = 1;

	public DeleteListener deleteListener;

	public AudioCacheControl.StatusListener statusListener;

	/**
	 * A ConcurrentHashMap, so reads and writes from different threads need no outside lock; it
	 * refuses null keys and values.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads a map saved by {@link #save}.
	 *
	 * @throws java.io.FileNotFoundException if there is no such file
	 * @throws IOException if the file is damaged
	 */
	public static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(
				new BufferedInputStream(context.openFileInput(filename)));
		try {
			// Both ints must match, or the file is rejected before any entry is read.
			if (in.readInt() != MAGIC || in.readInt() != VERSION) {
				throw new IOException("Not an audio cache file: " + filename);
			}
			for (int count = in.readInt(); count > 0; count--) {
				// A key repeated in the file reuses its record, so the last copy's fields win.
				CacheItem item = map.itemFor(in.readUTF());
				item.filePath = in.readUTF();
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.pinned = in.readBoolean();
				item.progress2 = in.readInt();
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown state in " + filename, e);
		} finally {
			in.close();
		}
		return map;
	}

	public void save(Context context, String filename) throws IOException {
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			// The copy is taken first, so the written count equals the number of entries written
			// even if items changes meanwhile.
			Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
				CacheItem item = entry.getValue();
				// writeUTF takes at most 65535 encoded bytes per string; a longer key or path
				// throws.
				out.writeUTF(entry.getKey());
				out.writeUTF(item.filePath);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.pinned);
				out.writeInt(item.progress2);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * The mutating calls go through this, so a new key gets a READY record with an empty path.
	 */
	private CacheItem itemFor(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	public boolean hasEntry(String key) {
		// A null key is answered with false here, because ConcurrentHashMap would throw on it.
		return key != null && items.containsKey(key);
	}

	/** True when the key has a file path. */
	public boolean isKeyed(String key) {
		// A null or unknown key gets the empty record, so this returns false for it.
		return getFilePath(key).length() > 0;
	}

	/** The recorded path, or "" when there is none. */
	public String getFilePath(String key) {
		return getCacheItem(key).filePath;
	}

	/** The path that a new download of the key is stored under, one per key. */
	public String getDownloadPath(String key) {
		// nameUUIDFromBytes is name-based, so the same key always gives the same file name and a
		// new download lands on the same path.
		return new File(getAudioCachePath(),
				UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString()).getPath();
	}

	/** The folder for cached audio. */
	public String getAudioCachePath() {
		return new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.ixdevo.Oumou/cache/audio").getPath();
	}

	public void putEntry(String key, String path) {
		itemFor(key).filePath = path;
	}

	public CacheItem getCacheItem(String key) {
		CacheItem item = key != null ? items.get(key) : null;
		// A new empty record each time, so changing it does not touch the map.
		return item != null ? item : CacheItem.empty();
	}

	public void setStatus(String key, CacheItem.CacheState status) {
		itemFor(key).state = status;
		// Only changes made through this method reach the listener; the other setters are silent.
		if (statusListener != null) {
			statusListener.setStatus(key, status);
		}
	}

	public void setPinned(String key, boolean pinned) {
		itemFor(key).pinned = pinned;
	}

	public void setProgress2(String key, int value) {
		itemFor(key).progress2 = value;
	}

	/**
	 * Takes over the other map's entries for keys that this one lacks or holds without a file.
	 * Where both hold a key with different files, this map's record is kept and the other file is
	 * deleted.
	 */
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			String key = entry.getKey();
			String otherPath = entry.getValue().filePath;
			// isKeyed is false for a missing key or an empty path. In that case the other map's
			// record object itself is put here, and both maps share it.
			if (!isKeyed(key)) {
				items.put(key, entry.getValue());
			} else if (otherPath.length() > 0 && !otherPath.equals(getFilePath(key))) {
				boolean deleted = new File(otherPath).delete();
				if (deleteListener != null) {
					deleteListener.onDeleteResult(key, otherPath, deleted);
				}
			}
		}
	}
}
