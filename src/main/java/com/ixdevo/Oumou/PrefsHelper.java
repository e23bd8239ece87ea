/*
 * Keeps the default SharedPreferences in a static field that init fills from the application
 * Context, so later reads of the cache switch need no Context of their own and work even before
 * init.
 */
package com.ixdevo.Oumou;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The user's settings, read from the application's default preferences once the app's start has
 * handed over a Context.
 */
final class PrefsHelper {

	static final String KEY_CACHE_ENABLED = "cache_enabled";

	private static SharedPreferences prefs;

	private PrefsHelper() {
	}

	static void init(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
	}

	/** True when never set, and before init(). */
	static boolean isCacheEnabled() {
		return prefs == null || prefs.getBoolean(KEY_CACHE_ENABLED, true);
	}
}
