/*
 * Fallback that shows track info for one item with no lookup data. It follows the same steps as
 * the TrackInfo callback, but artist, album, year and the Shoutcast field are always empty, so
 * only the item's title and description appear.
 */
package com.pridetia.britishradio;

final class Radio93450$17 implements Runnable
{
    final Radio93450 radio;
    final AudioItem item;

    Radio93450$17(Radio93450 owner, AudioItem audioitem)
    {
        super();
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
