/*
 * Fills the owner's track-info fields from the TrackInfo, or with empty strings when it is null,
 * taking the title and description from the audio item. It then dismisses dialog 3, stops the
 * progress timer, refreshes the playlist list, sets showingTrackInfo and opens dialog 2.
 */
package com.ixdevo.Oumou;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    AudioTrackInfoCallback(Audio542750 audio542750, AudioItem audioItem) {
        owner = audio542750;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        owner.removeDialog(3);
        owner.stopProgressTimer();
        owner.trackInfoTitle = item.title;
        if(info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshPlaylistAdapter();
        owner.showingTrackInfo = true;
        owner.startRefreshAnimation();
        owner.showDialog(2);
    }

    final  Audio542750 owner;
    final  AudioItem item;
}
