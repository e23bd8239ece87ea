/*
 * Callback through which TrackInfo.read delivers its result.
 */
package com.ixdevo.Oumou;

/**
 * Receives a track's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
