/*
 * Fills the track-info fields from the AudioItem alone, taking title and description from the item
 * and leaving every other field blank. It then removes dialog 3 and shows dialog 2 with
 * showingTrackInfo set.
 */
package com.pridetia.britishradio;

final class Radio93429$17
	implements Runnable
{
	final Radio93429 radio;
	final AudioItem item;

	Radio93429$17(final Radio93429 this$0, final AudioItem item) {
		super();
		this.radio = this$0;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio93429.access$5200(this.radio);
		Radio93429.access$5400(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio93429.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
