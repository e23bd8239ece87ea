/*
 * Holds one key's mutable cache record: path, state, pinned flag and progress2. A new record has
 * an empty path and the READY state.
 */
package com.ixdevo.Oumou;

/**
 * The record of one cached key in an {@link AudioCacheMap}.
 */
public class CacheItem {

	public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/** The cached file's path; empty when there is none. */
	public String filePath = "";

	/** READY is the idle state. */
	public CacheState state = CacheState.READY;

	public boolean pinned;

	public int progress2;

	/** The record of a key that has none. */
	public static CacheItem empty() {
		// A new instance on each call, never shared.
		return new CacheItem();
	}
}
