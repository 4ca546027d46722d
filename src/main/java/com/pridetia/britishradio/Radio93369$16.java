/*
 * On track info for the held item, removes dialog 3, fills Radio93369's trackInfo fields with the
 * item's title and description plus artist, album and year from the info, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93369$16 implements TrackInfoCallback {

	final Radio93369 this$0;
	
	final AudioItem val$item;
	
	Radio93369$16(Radio93369 radio93369, AudioItem audioitem) {
		
		this$0 = radio93369;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		
		this$0.removeDialog(3);
		Radio93369.access$5200(this$0);
		this$0.trackInfoTitle = val$item.title;
		
		// With no info, artist, album and year are left empty, so only the title and description
		// carry content.
		if (trackinfo != null) {
			
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
			
		} else {
			
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio93369.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio93369.access$5400(this$0);
		this$0.showDialog(2);
	}
}
