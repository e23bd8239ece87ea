/*
 * Gives the cache services a cancel flag, a broadcast helper that echoes the request's extras, and
 * a foreground notification. Subclasses check cancelled after their main step and name the result
 * in the action's suffix.
 */
package com.ixdevo.Oumou;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the services that AudioCacheService starts: each handles one intent at a time on a
 * worker thread and answers with local broadcasts that carry the extras it was started with.
 */
abstract class AudioCacheWorker extends IntentService {

	/** Set when the service is destroyed while it works; the work then ends in CANCELLED. */
	volatile boolean cancelled;

	AudioCacheWorker(String name) {
		super(name);
	}

	@Override
	public void onDestroy() {
		// Set on the main thread while onHandleIntent runs on the worker thread; volatile makes
		// the write visible there.
		cancelled = true;
		super.onDestroy();
	}

	/** Broadcasts the action with the request's extras. */
	final void broadcast(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so a receiver can tell which file, key or path the
		// answer is for.
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** For services started with startForegroundService, on the channel AudioCacheService made. */
	final void startForeground() {
		startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setContentTitle(getString(R.string.audio_manager_notification_channel))
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}
}
