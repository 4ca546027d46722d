/*
 * Shows the track-info dialog for an item when no lookup data is available: it removes dialog 3,
 * stops the running lookup, takes title and description from the item, blanks artist, album, year
 * and Shoutcast text, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowEmptyTrackInfoTask implements Runnable {
    final Radio93387 radio;
    final AudioItem item;

    ShowEmptyTrackInfoTask(Radio93387 radio93387, AudioItem audioitem)
    {
        radio = radio93387;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio93387.stopTrackInfoLookup(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio93387.updateTrackInfoText(radio);
        radio.showingTrackInfo = true;
        Radio93387.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
