/*
 * Shows track info for the captured item without any looked-up details: it removes dialog 3, keeps
 * the item's title and description, blanks the other fields and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93456$17 implements Runnable {

	final Radio93456 radio;

	final AudioItem item;	
	
	Radio93456$17(Radio93456 parm1, AudioItem parmAudioItem) {
		super();
		radio = parm1;

		item = parmAudioItem;		
	}
	
	@Override
	public final void run() {		
		radio.removeDialog(3);
		Radio93456.access$5200(radio);
		Radio93456.access$5400(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio93456.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
