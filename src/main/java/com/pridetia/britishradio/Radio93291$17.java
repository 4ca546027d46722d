/*
 * Shows the track-info dialog with only the AudioItem's title and description, following the same
 * steps as the TrackInfo callback with a null track.
 */
package com.pridetia.britishradio;

final class Radio93291$17 implements Runnable
{
    private final Radio93291 radio;
    private final AudioItem item;

    Radio93291$17(Radio93291 _inst, AudioItem _item) { radio=_inst; item=_item; }

    @Override
    public final void run()
    {
        // No track info found => show the fallback items
        radio.removeDialog(3);
        // The reset comes first so that no field from an earlier track survives.
        radio.resetTrackInfoState();
        radio.trackInfoTitle=item.title;
        radio.trackInfoArtist="";
        radio.trackInfoAlbum="";
        radio.trackInfoYear="";
        radio.trackInfoShoutcast="";
        radio.trackInfoDescription=item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo=true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
