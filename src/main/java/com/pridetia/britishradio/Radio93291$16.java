/*
 * Fills the radio's track-info fields from the AudioItem and an optional TrackInfo, then removes
 * dialog 3 and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93291$16 implements TrackInfoCallback
{
    private final Radio93291 radio;
    private final AudioItem item;

    Radio93291$16(Radio93291 _inst, AudioItem _item) { radio=_inst; item=_item; }

    @Override
    public final void onTrackInfo(TrackInfo track)
    {
        radio.removeDialog(3);
        // Copy the values into the display buffers
        radio.resetTrackInfoState();
        radio.trackInfoTitle=item.title;
        if(track!=null)
        {
            radio.trackInfoArtist=track.artist;
            radio.trackInfoAlbum=track.album;
            radio.trackInfoYear=track.year;
        }
        else
        {
            radio.trackInfoArtist="";
            radio.trackInfoAlbum="";
            radio.trackInfoYear="";
        }
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription=item.description;
        radio.updateTrackInfoViews();
        // Display the track info dialog
        radio.showingTrackInfo=true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
