/*
 * Fills the Radio93430 track-info fields when a TrackInfo lookup returns, removes dialog 3 and
 * then shows dialog 2. The title and description always come from the captured AudioItem, while
 * artist, album and year come from the result, or become empty strings when it is null, so no
 * values from an earlier lookup survive.
 */
package com.pridetia.britishradio;

final class Radio93430$16
	implements TrackInfoCallback
{
	final Radio93430 radio;

	final AudioItem item;

	Radio93430$16(Radio93430 radio, AudioItem audioItem)
	{
		this.radio = radio;

		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		this.radio.removeDialog(3);

		Radio93430.clearTrackInfo(this.radio);

		if (info != null)
		{
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else
		{
			this.radio.trackInfoTitle = this.item.title;
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";

		this.radio.trackInfoDescription = this.item.description;

		Radio93430.updateTrackInfoViews(this.radio);
		this.radio.showingTrackInfo = true;
		Radio93430.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
