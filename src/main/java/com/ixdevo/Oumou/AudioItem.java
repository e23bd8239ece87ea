/*
 * Holds one track's file, title, description and type as final strings. The package-private
 * constructor sets them once; PlaylistBuilder.withEntries and PlaylistFile.load call it.
 */
package com.ixdevo.Oumou;

/**
 * One track of a {@link Playlist}.
 */
public class AudioItem {
	/** Path or URL of the track; empty for a plain text entry. */
	public final String file;
	public final String title;
	public final String description;
	/** The track type, for example "audio" or "shoutcast". */
	public final String type;

	AudioItem(String file, String title, String description, String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}
}
