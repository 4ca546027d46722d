package com.pridetia.britishradio;

final class Radio93417$17 implements Runnable
{
    Radio93417$17(Radio93417 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
     public final void run()
    {
        // Don't show the waiting dialog any more
        radio.removeDialog(3);
        Radio93417.access$5200(radio);

        Radio93417.access$5400(radio);

        // Pass on the item title; artist, album and year are unknown
        radio.trackTitle = item.title;
        // This path has no TrackInfo. The fields are cleared so that values from an earlier track
        // do not show in dialog 2.
        radio.trackArtist =
            radio.trackAlbum =
            radio.trackYear = "";

        // Don't pass on the shoutcast info
        radio.trackShoutcast = "";

        // Copy AudioItem description
        radio.trackDescription = item.description;

        Radio93417.access$5000(radio);
        radio.showingTrackInfo = true;
        // The calls match the onTrackInfo path but in a different order, with access$5400 before
        // the fields are set.
        radio.showDialog(2);
    }
    final Radio93417 radio;
    final AudioItem item;

}
