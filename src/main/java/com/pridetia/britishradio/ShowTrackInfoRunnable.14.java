package com.pridetia.britishradio;

/**
 * Shows the track info dialog with only the title and description of an {@link AudioItem}.
 */
final class ShowTrackInfoRunnable implements Runnable {
	
	/**
	 * Holds the activity and the item whose title and description fill the track info dialog.
	 */
	final Radio93432 outer;
	
	final AudioItem item;
	
	ShowTrackInfoRunnable(Radio93432 activity, AudioItem currentItem) {
		outer = activity;
		item = currentItem;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed and the fields reset before showing dialog 2 with blank artist,
		// album and year.
		outer.removeDialog(3);
		Radio93432.resetTrackInfo(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
	    
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio93432.updateTrackInfoFields(outer);
		outer.showingTrackInfo = true;
		Radio93432.refreshTrackInfoMenu(this.outer);
		outer.showDialog(2);
	}
}
