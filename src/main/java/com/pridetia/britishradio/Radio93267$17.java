/*
 * Runnable that fills the activity's track-info fields from the track alone, with artist, album,
 * year and the Shoutcast field empty, then shows the dialog exactly as Radio93267$16 does for a
 * null result.
 */
package com.pridetia.britishradio;

final class Radio93267$17 implements Runnable 
{
	final Radio93267 radio;
	final AudioItem track;

	Radio93267$17(Radio93267 radio, AudioItem item) 
	{
		this.radio = radio;
		this.track = item;
	}

	@Override
	public final void run() 
	{
		// close the loading dialog
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = track.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = track.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
