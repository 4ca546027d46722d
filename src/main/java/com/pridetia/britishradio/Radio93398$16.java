/*
 * Callback that takes a track-info lookup result and shows it for one captured item on the owning
 * activity. It removes dialog 3, fills the activity's track fields, refreshes the views and then
 * shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93398$16 implements TrackInfoCallback {
	final Radio93398 this$0;
	final AudioItem val$item;

	Radio93398$16(Radio93398 radio93398, AudioItem audioitem) {
		this.this$0 = radio93398;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfoDialog();
		this.this$0.trackTitle = val$item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null) {
			this.this$0.trackArtist = trackInfo.artist;
			this.this$0.trackAlbum = trackInfo.album;
			this.this$0.trackYear = trackInfo.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}
		// The shoutcast field is blank on both branches.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = val$item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoFields();
		this.this$0.showDialog(2);
	}
}
