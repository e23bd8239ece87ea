package com.ixdevo.Oumou;

/**
 * Forwards playlist loader results for one item to the owning activity.
 */
final class AudioLoadCallback implements PlaylistResultLoader.Listener {
    AudioLoadCallback(Audio542750 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(PlaylistResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String url, int status)
    {
        // Only these two statuses record the URL as the last failure. Every other status is
        // ignored.
        switch(status)
        {
        default:
            return;

        case PlaylistResultLoader.STATUS_NO_STREAM:
        case PlaylistResultLoader.STATUS_UNREADABLE:
            owner.lastFailedUrl = url;
            break;
        }
    }

    final  Audio542750 owner;
    final  AudioItem item;
}
