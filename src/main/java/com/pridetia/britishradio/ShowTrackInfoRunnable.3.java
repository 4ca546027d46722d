/*
 * Copies the AudioItem's own title and description into Radio93351's track-info fields, removes
 * dialog 3, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio93351 radio;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio93351 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.dismissTrackInfo();
		radio.hideLeftPanels();
		radio.trackInfoTitle = item.title;
		// The remaining fields are blanked because they live on the shared Radio93351 and would
		// otherwise keep an earlier track's values.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfo();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
