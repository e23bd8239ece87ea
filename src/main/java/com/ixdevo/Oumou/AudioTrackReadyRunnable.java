/*
 * Shows track info without metadata. It clears the artist, album, year and shoutcast fields and
 * takes the title and description from the item. It then swaps dialog 3 for dialog 2 after
 * stopping the progress timer and refreshing the playlist list.
 */
package com.ixdevo.Oumou;

final class AudioTrackReadyRunnable implements Runnable {
    AudioTrackReadyRunnable(Audio542750 audio542750, AudioItem audioItem) {
        owner = audio542750;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.stopProgressTimer();
        owner.startRefreshAnimation();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final  Audio542750 owner;
    final  AudioItem item;
}
