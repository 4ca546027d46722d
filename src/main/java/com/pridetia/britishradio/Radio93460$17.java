/*
 * Shows the item's title and description with artist, album, year and shoutcast blanked, for the
 * path where no track info is used.
 */
package com.pridetia.britishradio;

final class Radio93460$17 implements Runnable
{
	final Radio93460 radio;
	final AudioItem item;

	Radio93460$17(Radio93460 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio93460.access$5200(radio);
		Radio93460.access$5400(radio);
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		// Runs only after all six track fields have been set above.
		Radio93460.access$5000(radio);

		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
