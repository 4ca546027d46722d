package com.pridetia.britishradio;

/**
 * Fills the track info fields from the tags read from the file and opens dialog 2 in place of
 * dialog 3.
 */
final class Radio93395$16 implements TrackInfoTask.Listener {
    final Radio93395 radio;
    final AudioItem item;

    Radio93395$16(Radio93395 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onTrackInfoLoaded(AudioItem tags) {
        radio.pendingTask = null;
        radio.pendingTrackItem = null;
        radio.removeDialog(3);
        radio.trackInfoTitle = item.title;
        // Without tags the dialog still opens, with empty artist, album and year.
        if (tags != null) {
            radio.trackInfoArtist = tags.artist;
            radio.trackInfoAlbum = tags.album;
            radio.trackInfoYear = tags.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
