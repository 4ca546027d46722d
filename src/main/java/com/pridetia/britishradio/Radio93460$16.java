/*
 * Fills the radio's track fields from the audio item and the fetched track info, then sets the
 * showing flag and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93460$16 implements TrackInfoCallback
{
	final Radio93460 radio;
	final AudioItem item;

	Radio93460$16(Radio93460 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		Radio93460.access$5200(radio);

		radio.trackTitle = item.title;
		// A null trackInfo blanks artist, album and year instead, so values from an earlier track
		// are overwritten rather than kept.
		if (trackInfo != null)
		{
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else
		{
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		Radio93460.access$5000(radio);

		radio.showingTrackInfo = true;
		Radio93460.access$5400(radio);
		radio.showDialog(2);
	}
}
