/*
 * Closes dialog 3 and opens dialog 2 using only the item's title and description, blanking artist,
 * album, year and shoutcast; these are the same steps Radio93404$16 takes for a null result.
 */
package com.pridetia.britishradio;

final class Radio93404$17
    implements Runnable
{
    final Radio93404 radio;
    final AudioItem item;

    Radio93404$17(Radio93404 Radio93404, AudioItem audioitem)
    {
        super();
        radio = Radio93404;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfoFields();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.formatTrackInfoForDisplay();
        radio.showingTrackInfo = true;
        radio.updateDialogControls();
        radio.showDialog(2);
    }
}
