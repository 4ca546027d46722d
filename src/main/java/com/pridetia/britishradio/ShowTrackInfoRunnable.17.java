/*
 * Fills the Radio93447 track info fields from the AudioItem alone, with artist, album, year and
 * the remaining field set to empty, then swaps the loading dialog (3) for the track info dialog
 * (2).
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
	final Radio93447 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio93447 radio,
    	AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }
    		    		
	@Override
    public final void run()
    {
    	// dialog 3: loading track info
    	radio.removeDialog(3);
    	// Fields are assigned before refreshing the text and preparing the dialog, and the dialog
    	// is shown only after both.
    	Radio93447.resetTrackInfoView(radio);
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription =
    		item.description;
    	Radio93447.refreshTrackInfoText(radio);
    	radio.showingTrackInfo = true;
    	Radio93447.prepareTrackInfoDialog(radio);
    	// dialog 2: track info
    	radio.showDialog(2);
    }
}
