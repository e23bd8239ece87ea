/*
 * Launches the main activity under Robolectric and lets Host run the looper and any started
 * services until the playlist list has rows. It then prints the header's measured size and each
 * playlist row to standard output.
 */
package com.ixdevo.Oumou;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as its host: launches Audio542750, runs the services that it
 * starts and prints what the screen shows. Not a test: run it with mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Audio542750 activity = Robolectric.setupActivity(Audio542750.class);
		ListView playlist = (ListView)activity.findViewById(R.id.playlist);
		// Needs at least one row; if the list never fills, Host gives up with an AssertionError.
		Host.runUntil(() -> playlist.getCount() > 0);
		View header = activity.findViewById(R.id.header);
		System.out.println("Header image: " + header.getMeasuredWidth() + "x"
				+ header.getMeasuredHeight() + " px");
		for (int i = 0; i < playlist.getCount(); i++) {
			System.out.println("Row " + (i + 1) + ": " + playlist.getItemAtPosition(i));
		}
	}
}
