/*
 * Shows track info for an AudioItem using only its title and description, with artist, album, year
 * and shoutcast text left empty. It follows the same steps as the track info callback uses for a
 * null result, removing dialog 3 before showing dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93415$17
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();
        radio.showDialog(2);
    }

    Radio93415$17(Radio93415 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    private final Radio93415 radio;
    private final AudioItem item;
}
