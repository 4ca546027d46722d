/*
 * Fills the radio's track-info fields for one AudioItem when TrackInfo arrives, then removes
 * dialog 3 and shows dialog 2 with showingTrackInfo set. Title and description always come from
 * the item; artist, album and year come from info.
 */
package com.pridetia.britishradio;

final class Radio93429$16
	implements TrackInfoCallback
{
	final Radio93429 radio;
	final AudioItem item;

	Radio93429$16(final Radio93429 this$0, final AudioItem item) {
		super();
		this.radio = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.radio.removeDialog(3);
		Radio93429.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		}
		else {
			// A null info blanks artist, album and year, so values from an earlier item are not
			// shown.
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio93429.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio93429.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
