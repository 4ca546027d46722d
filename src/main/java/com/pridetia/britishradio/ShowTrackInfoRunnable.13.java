/*
 * Shows track info for one audio item using only its title and description: it removes dialog 3,
 * blanks the artist, album, year and shoutcast fields, updates the fields, marks the info as
 * showing and refreshes the display before showing dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio93419 radio;
    final AudioItem item;

    ShowTrackInfoRunnable( Radio93419 radio, AudioItem item )
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);

        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoFields();
        radio.showingTrackInfo = true;
        radio.refreshTrackInfoDisplay();

        radio.showDialog(2);
    }
}
