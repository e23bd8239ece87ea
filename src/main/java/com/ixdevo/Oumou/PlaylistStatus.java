/*
 * Lists the manager's load, save and expand states, with their error and cancel outcomes.
 */
package com.ixdevo.Oumou;

/**
 * The states of Audio542750_PlaylistManager. They are stored by name in SharedPreferences, so the
 * names must not change.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
