/*
 * When a track info lookup finishes, removes dialog 3, stops the lookup, fills the radio's track
 * info fields from the item and the result, then shows dialog 2. A null result leaves artist,
 * album and year blank.
 */
package com.pridetia.britishradio;

final class Radio93441$16 implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The old dialog is removed and reset before the fields are filled, so dialog 2 opens with
        // this item's values.
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        if(trackinfo != null)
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
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

	final Radio93441 radio;
	final AudioItem item;

	Radio93441$16(Radio93441 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
