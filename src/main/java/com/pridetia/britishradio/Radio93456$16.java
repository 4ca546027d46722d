/*
 * Fills the radio's track-info fields from the resolved info and the captured item, then shows
 * dialog 2 after removing dialog 3.
 */
package com.pridetia.britishradio;

final class Radio93456$16 implements TrackInfoListener {

	final Radio93456 radio;

	final AudioItem item;
			
	Radio93456$16(Radio93456 parm1, AudioItem parmAudioItem) {
		super();
		radio = parm1;

		item = parmAudioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio93456.access$5200(radio);
		radio.trackInfoTitle = item.title;
		// With no info, artist, album and year become empty strings; the shoutcast field is
		// cleared either way, and the title and description always come from the item.
		if(trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else
		{
			String tempStringToCopy = "";
			radio.trackInfoArtist = tempStringToCopy;
			radio.trackInfoAlbum = tempStringToCopy;
			radio.trackInfoYear = tempStringToCopy;					
		}
		String tempStringToCopy = "";			
		radio.trackInfoShoutcast = tempStringToCopy;
		radio.trackInfoDescription = item.description;
		Radio93456.access$5000(radio);
		radio.showingTrackInfo = true;

		Radio93456.access$5400(radio);
		
		radio.showDialog(2);
	}

}
