package com.pridetia.britishradio;

final class Radio93417$16 implements TrackInfoCallback
{
    Radio93417$16(Radio93417 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
     public final void onTrackInfo(final TrackInfo trackInfo)
    {
        // Don't show the waiting dialog any more
        radio.removeDialog(3);
        Radio93417.access$5200(radio);

        // Pass on the item title, artist, album
        radio.trackTitle = item.title;
        if (trackInfo != null)
        {
            radio.trackArtist = trackInfo.artist;
            radio.trackAlbum = trackInfo.album;
            radio.trackYear = trackInfo.year;
        }
        else
        {
            // A null trackInfo clears artist, album and year to empty strings, so no values from
            // the previous track remain.
            radio.trackArtist =
                radio.trackAlbum =
                radio.trackYear = "";
        }

        // Don't pass on the shoutcast info
        radio.trackShoutcast = "";

        // Copy AudioItem description
        radio.trackDescription = item.description;

        Radio93417.access$5000(radio);
        // The flag is set before dialog 2 is shown, which the display of that dialog can depend
        // on.
        radio.showingTrackInfo = true;

        Radio93417.access$5400(radio);
        radio.showDialog(2);
    }
    final Radio93417 radio;
    final AudioItem item;

}
