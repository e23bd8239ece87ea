/*
 * Holds a playlist's fixed id, type and entries, plus its editable texts, and offers two ways to
 * make one. PlaylistBuilder collects AudioItems from index-aligned string arrays, or from a file
 * being loaded, and freezes them in build. PlaylistFile reads and writes that content as a binary
 * stream, with a null flag before each string. Both carry a volatile state that another thread may
 * set to CANCELLED. The loops check it between entries, and once it is set they yield no playlist.
 */
package com.ixdevo.Oumou;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of {@link AudioItem}s with its id, type and texts. It is saved to internal storage by
 * {@link PlaylistFile} and made from string arrays by {@link PlaylistBuilder}.
 */
public class Playlist {

	public final String playlistId;
	public final String playlistType;
	public String name;
	public String description;
	public String title;
	public String extra;
	public final List<AudioItem> entries;

	Playlist(String playlistId, String playlistType, List<AudioItem> entries) {
		this.playlistId = playlistId;
		this.playlistType = playlistType;
		// Copied, then wrapped, so later changes to the source list don't reach this playlist and
		// its entries can't be changed.
		this.entries = Collections.unmodifiableList(new ArrayList<AudioItem>(entries));
	}

	/**
	 * Takes over the playlist that the file loaded.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Needs a file whose load ended in DONE; a file made for loading holds no playlist before
		// that.
		this(file.playlist.playlistId, file.playlist.playlistType, file.playlist.entries);
		name = file.playlist.name;
		description = file.playlist.description;
		title = file.playlist.title;
		extra = file.playlist.extra;
	}

	/**
	 * Reads and writes a playlist in the app's own format: a header, the playlist's fields, the
	 * entry count and each entry's fields. The file's modification time is its age.
	 */
	public static class PlaylistFile {

		public enum PlaylistFileState { IDLE, BUSY, DONE, FAILED, CANCELLED }

		private static final int MAGIC = 0x4f554d50; // "OUMP"

		private static final int VERSION = 1;

		/**
		 * Volatile, so a cancel set from another thread is seen by the load loop.
		 */
		public volatile PlaylistFileState fileState = PlaylistFileState.IDLE;

		/** When the loaded file was last saved. */
		public long lastModifiedMillis;

		private Playlist playlist;

		/** A file to load. */
		public PlaylistFile() {
		}

		/** A file to save the playlist to. */
		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return fileState == PlaylistFileState.CANCELLED;
		}

		/**
		 * Loads the file from internal storage. Stops between entries once cancelled.
		 *
		 * @throws java.io.FileNotFoundException if there is no such file
		 * @throws IOException if the file is damaged
		 */
		public void load(Context context, String filename) throws IOException {
			// A CANCELLED state set before load is kept, so no entry is read.
			if (fileState == PlaylistFileState.IDLE) {
				fileState = PlaylistFileState.BUSY;
			}
			DataInputStream in = new DataInputStream(
					new BufferedInputStream(context.openFileInput(filename)));
			try {
				// File.lastModified gives 0 when the time can't be read.
				lastModifiedMillis = context.getFileStreamPath(filename).lastModified();
				if (in.readInt() != MAGIC || in.readInt() != VERSION) {
					throw new IOException("Not a playlist file: " + filename);
				}
				// Id first, then type; every read here must follow the order of write().
				PlaylistBuilder builder = new PlaylistBuilder(readString(in), readString(in));
				builder.name = readString(in);
				builder.description = readString(in);
				builder.title = readString(in);
				builder.extra = readString(in);
				int count = in.readInt();
				// A negative count reads no entries.
				for (int i = 0; i < count && !isCancelled(); i++) {
					builder.entries.add(new AudioItem(readString(in), readString(in),
							readString(in), readString(in)));
				}
				// Once cancelled, playlist is left as it was, no exception is thrown and the state
				// stays CANCELLED.
				if (!isCancelled()) {
					playlist = builder.build();
					fileState = PlaylistFileState.DONE;
				}
			} catch (IOException e) {
				// Only errors raised after the file is opened reach this catch.
				fileState = PlaylistFileState.FAILED;
				throw e;
			} finally {
				in.close();
			}
		}

		/**
		 * Writes the playlist; load() reads it back.
		 */
		public void write(DataOutputStream out) throws IOException {
			// Needs a playlist; a PlaylistFile made for loading has none until a load succeeds.
			out.writeInt(MAGIC);
			out.writeInt(VERSION);
			writeString(out, playlist.playlistId);
			writeString(out, playlist.playlistType);
			writeString(out, playlist.name);
			writeString(out, playlist.description);
			writeString(out, playlist.title);
			writeString(out, playlist.extra);
			out.writeInt(playlist.entries.size());
			for (AudioItem item : playlist.entries) {
				writeString(out, item.file);
				writeString(out, item.title);
				writeString(out, item.description);
				writeString(out, item.type);
			}
		}

		/** A null string is written as a false flag, any other as true and its text. */
		private static void writeString(DataOutputStream out, String s) throws IOException {
			// Example: null gives a single false byte; "ab" gives a true byte, then writeUTF's
			// two-byte length and the two bytes.
			out.writeBoolean(s != null);
			if (s != null) {
				out.writeUTF(s);
			}
		}

		private static String readString(DataInputStream in) throws IOException {
			return in.readBoolean() ? in.readUTF() : null;
		}
	}

	/**
	 * Makes a playlist from string arrays, one {@link AudioItem} per file.
	 */
	public static class PlaylistBuilder {

		public enum PlaylistExpanderState { IDLE, BUSY, DONE, CANCELLED }

		public volatile PlaylistExpanderState expanderState = PlaylistExpanderState.IDLE;

		public String name;
		public String description;
		public String title;
		public String extra;

		private final String playlistId;
		private final String playlistType;
		private final List<AudioItem> entries = new ArrayList<AudioItem>();

		public PlaylistBuilder(String playlistId, String playlistType) {
			this.playlistId = playlistId;
			this.playlistType = playlistType;
		}

		/**
		 * Adds an entry per file, with the title, description and type at the same index. Stops
		 * once cancelled.
		 */
		public PlaylistBuilder withEntries(String[] files, String[] titles,
				String[] descriptions, String[] types) {
			// Keeps CANCELLED if cancel() came first.
			if (expanderState == PlaylistExpanderState.IDLE) {
				expanderState = PlaylistExpanderState.BUSY;
			}
			// titles, descriptions and types must be at least as long as files; extra elements are
			// ignored.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				entries.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			}
			return this;
		}

		/**
		 * @return the playlist, or null once cancelled
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			// The Playlist constructor copies entries, so adding to this builder later doesn't
			// change the returned playlist.
			Playlist playlist = new Playlist(playlistId, playlistType, entries);
			playlist.name = name;
			playlist.description = description;
			playlist.title = title;
			playlist.extra = extra;
			expanderState = PlaylistExpanderState.DONE;
			return playlist;
		}

		public void cancel() {
			expanderState = PlaylistExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return expanderState == PlaylistExpanderState.CANCELLED;
		}
	}
}
