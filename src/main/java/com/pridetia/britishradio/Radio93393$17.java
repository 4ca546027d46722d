/*
 * Shows track info for one AudioItem using only its title and description: it removes dialog 3,
 * resets and blanks the other fields, refreshes the view and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93393$17
	implements Runnable
{

	final com.pridetia.britishradio.Radio93393 radio;
	final com.pridetia.britishradio.AudioItem audioItem;
	Radio93393$17(com.pridetia.britishradio.Radio93393 radio, com.pridetia.britishradio.AudioItem audioItem)
	{
		this.radio = radio;
		this.audioItem = audioItem;
		
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.startRefreshSpin();
		radio.trackInfoTitle = audioItem.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = audioItem.description;
		radio.refreshTrackInfoView();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
