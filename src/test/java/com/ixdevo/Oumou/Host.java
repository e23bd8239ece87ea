/*
 * Polls a condition while doing the platform work that Robolectric leaves undone. Each round idles
 * the main looper, then builds, creates and starts the next service the app asked to start, or
 * sleeps 5 ms when none is waiting. Tests use it to wait for broadcasts, list rows and status
 * changes that need both the looper and started services.
 */
package com.ixdevo.Oumou;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the services that the app starts: creates each one and hands it its
 * intent, while the main looper runs.
 */
final class Host {

	/** Runs until the condition holds; fails after ten seconds. */
	static void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (next != null) {
				// The class is looked up from the intent's component by name, and every service
				// gets flags 0 and start id 1.
				Robolectric.buildService(Class.forName(next.getComponent().getClassName())
						.asSubclass(Service.class), next).create().startCommand(0, 1);
			} else {
				Thread.sleep(5);
			}
		}
	}
}
