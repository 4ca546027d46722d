/*
 * When track info arrives, closes dialog 3, fills the activity's track-info fields from the item
 * and the looked-up artist, album and year, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93404$16
    implements TrackInfoCallback
{
    final Radio93404 radio;
    final AudioItem item;
    
    Radio93404$16(Radio93404 Radio93404, AudioItem audioitem)
    {
        super();
        radio = Radio93404;
        item = audioitem;
    }
	@Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoFields();
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left blank.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.formatTrackInfoForDisplay();
        radio.showingTrackInfo = true;
        radio.updateDialogControls();
        radio.showDialog(2);
    }
}
