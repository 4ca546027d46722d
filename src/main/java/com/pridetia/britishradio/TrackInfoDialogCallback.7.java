/*
 * Callback that fills the owner's track-info fields from a TrackInfo result and shows the track
 * dialog. A null result leaves artist, album and year blank; title and description always come
 * from the item. Unlike ShowTrackDialogTask, it dismisses the existing track dialog only after
 * refreshing the view, just before showDialog(2).
 */
package com.pridetia.britishradio;

    final class TrackInfoDialogCallback implements TrackInfoCallback
    {
        final AudioItem item;
        final Radio93473 owner;

        TrackInfoDialogCallback(Radio93473 radio93473, AudioItem audioitem)
            {
                owner = radio93473;
                item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            owner.stopRefreshSpinner();
            owner.trackInfoTitle = item.title;
            if(trackinfo != null)
            {
                owner.trackInfoArtist = trackinfo.artist;
                owner.trackInfoAlbum = trackinfo.album;
                owner.trackInfoYear = trackinfo.year;
            } else
            {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            owner.dismissTrackDialog();
            owner.showDialog(2);
        }
    }
