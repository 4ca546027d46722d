/*
 * Runnable that shows dialog 2 with only the item's own title and description, clearing artist,
 * album, year and Shoutcast. It follows the TrackInfoCallback steps, but calls access$5400 before
 * populating the fields rather than after.
 */
package com.pridetia.britishradio;

final class Radio93272$17
        implements Runnable {
    Radio93272$17(Radio93272 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio93272 radio;
    final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);

        Radio93272.access$5200(radio);

        Radio93272.access$5400(radio);

		/*
          populate the track info
		 */
        radio.trackInfoTitle
                = item.title;
        radio.trackInfoArtist
                = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item
                .description;
        Radio93272.access$5000(radio);

        radio.showingTrackInfo = true;

        radio.showDialog(2);

        return;
    } // end of run()
}
