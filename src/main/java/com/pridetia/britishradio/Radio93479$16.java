/*
 * Receives track info for one audio item and shows it. Dialog 3 is removed and the track-info
 * state reset. The title and description come from the item; artist, album and year come from the
 * result, or are blank when it is null. The Shoutcast field is always cleared before the views
 * update and dialog 2 appears.
 */
package com.pridetia.britishradio;

final class Radio93479$16 implements TrackInfoCallback {
    final Radio93479 radio;
    final AudioItem item;

    Radio93479$16( final Radio93479 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void onTrackInfo( final TrackInfo trackInfo )
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum  = trackInfo.album;
            radio.trackInfoYear   = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum  = "";
            radio.trackInfoYear   = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
