/*
 * Shows the track-info dialog using only the captured AudioItem's title and description and blanks
 * the artist, album, year and Shoutcast fields, the same as the null-result path of Radio93430$16;
 * dialog 3 is removed first and dialog 2 shown.
 */
package com.pridetia.britishradio;

final class Radio93430$17
	implements Runnable
{
	final Radio93430 radio;

	final AudioItem item;

	Radio93430$17(Radio93430 radio, AudioItem audioItem)
	{
		this.radio = radio;

		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.radio.removeDialog(3);

		Radio93430.clearTrackInfo(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio93430.updateTrackInfoViews(this.radio);

		this.radio.showingTrackInfo = true;
		Radio93430.prepareTrackInfoDialog(this.radio);
		this.radio.showDialog(2);
	}
}
