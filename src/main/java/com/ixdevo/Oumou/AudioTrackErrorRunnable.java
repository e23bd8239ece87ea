/*
 * Dismisses dialog 3 on the owner and shows a long toast saying that track info could not be
 * fetched.
 */
package com.ixdevo.Oumou;

import android.widget.Toast;

final class AudioTrackErrorRunnable implements Runnable {
    AudioTrackErrorRunnable(Audio542750 audio542750) {
        owner = audio542750;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final  Audio542750 owner;
}
