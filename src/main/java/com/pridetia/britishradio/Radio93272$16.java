/*
 * Callback that fills the radio's track-info fields for an audio item and shows dialog 2. Title
 * and description always come from the item. Artist, album and year come from the returned
 * TrackInfo, or are blanked when it is null. The Shoutcast field is always cleared.
 */
package com.pridetia.britishradio;

final class Radio93272$16
        implements TrackInfoCallback {
    Radio93272$16(Radio93272 radio
            , AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio93272 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first, so it is gone before dialog 2 is shown at the end.
        radio.removeDialog(3);

        Radio93272.access$5200(radio);

		/*
          populate the track info
		 */
        radio.trackInfoTitle
                = item.title;

        if (null != trackInfo) {
			/*
             * complete the track info
			 */
            radio.trackInfoArtist
                    = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else { // no info found
            radio.trackInfoArtist
                    = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item
                .description;

		/*
          display the track info
		 */
        Radio93272.access$5000(radio);
        radio.showingTrackInfo = true;

        Radio93272.access$5400(radio);

        radio.showDialog(2);

        return;
    } // end of onTrackInfo()
}
