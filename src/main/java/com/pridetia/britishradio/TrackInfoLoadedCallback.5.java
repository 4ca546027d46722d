/*
 * Receives track info for the current item and copies it, with the item's own title and
 * description, into the activity's fields. It then refreshes those fields and the menu, and
 * replaces dialog 3 with dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio93432 outer;
	
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio93432 activity, AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		Radio93432.resetTrackInfo(outer);
		
		outer.trackInfoTitle = item.title;
        // A null result still opens the dialog: artist, album and year become empty strings.
        if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
        } else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        
		Radio93432.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Radio93432.refreshTrackInfoMenu(this.outer);

		this.outer.showDialog(2);
	}
}
