/*
 * Runs the same display sequence as the track-info callback but with no lookup result. The title
 * and description come from the item, while artist, album, year and Shoutcast are blanked. The
 * views are updated before dialog 2 replaces dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93479$17 implements Runnable {
    final Radio93479 radio;
    final AudioItem item;

    Radio93479$17( final Radio93479 radio, final AudioItem item )
    {
        this.radio = radio;
        this.item  = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum  = "";
        radio.trackInfoYear   = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfo();
        radio.showDialog(2);
    }
}
