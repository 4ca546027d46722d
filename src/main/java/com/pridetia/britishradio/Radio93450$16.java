/*
 * Callback that fills the activity's track-info fields for one audio item and then shows dialog 2.
 * Title and description always come from the item; artist, album and year come from the TrackInfo,
 * or are set to empty strings when it is null.
 */
package com.pridetia.britishradio;

final class Radio93450$16 implements TrackInfoCallback
{
    final Radio93450 radio;
    final AudioItem item;

    Radio93450$16(Radio93450 owner, AudioItem audioitem)
    {
        super();
        radio = owner;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The fields are reset and filled before updateTrackInfoViews and prepareTrackInfoDialog,
        // so the dialog shows these values and not those of an earlier track.
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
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
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
	
}
