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
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final  Audio542750 owner;
}
