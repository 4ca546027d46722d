/*
 * Handles the case with no track info: removes dialog 3, sets the title and description from the
 * held item, clears the other trackInfo fields, and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93369$17 implements Runnable {

	final Radio93369 this$0;
	
	final AudioItem val$item;
	
	Radio93369$17(Radio93369 radio93369, AudioItem audioitem) {
		
		this$0 = radio93369;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		
		// The same steps as Radio93369$16 with null info, except access$5400 runs before the
		// fields are set.
		this$0.removeDialog(3);
		Radio93369.access$5200(this$0);
		Radio93369.access$5400(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Radio93369.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
