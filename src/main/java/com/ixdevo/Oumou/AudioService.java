/*
 * Keeps in two static volatile fields the last playlist reported as loaded and the last reported
 * as expanded, readable from any thread.
 */
package com.ixdevo.Oumou;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only records the
 * playlists that Audio542750_PlaylistManager tells it of.
 */
public class AudioService {
	static volatile Playlist loadedPlaylist;
	static volatile Playlist expandedPlaylist;

	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}
}
