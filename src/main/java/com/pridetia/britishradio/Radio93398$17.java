/*
 * Runnable that opens the track-info dialog for one captured item without any lookup result. It
 * removes dialog 3, fills the track fields from the item and shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93398$17 implements Runnable {
	final Radio93398 this$0;
	final AudioItem val$item;

	Radio93398$17(Radio93398 radio93398, AudioItem audioitem) {
		this.this$0 = radio93398;
		val$item = audioitem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoDialog();
		// The same title and description as the callback path are shown, with blank metadata.
		this.this$0.trackTitle = val$item.title;
		// Assigning empty strings overwrites any artist, album, year or shoutcast values left from
		// an earlier item.
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoFields();
		this.this$0.showDialog(2);
	}
}
