package com.pridetia.britishradio;

final class Radio93441$17
    implements Runnable {

    @Override
    public final void run()
    {
        // This opens the same dialog as a null TrackInfo result, with blank fields; the dialog is
        // reset before the fields are filled in.
        radio.removeDialog(3);
        radio.stopTrackInfoLookup();
        radio.resetTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.refreshTrackInfo();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

	final Radio93441 radio;
	final AudioItem item;

	Radio93441$17(Radio93441 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
}
