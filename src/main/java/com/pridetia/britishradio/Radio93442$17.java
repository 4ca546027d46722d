/*
 * Fills Radio93442's info fields for one audio item without track details, so only name and
 * description are set and the rest cleared, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93442$17 implements Runnable {
	final Radio93442 radio;
	final AudioItem item;

	Radio93442$17(Radio93442 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before dialog 2 is shown.
		this.radio.removeDialog(3);
		Radio93442.access$5200(this.radio);
		Radio93442.access$5400(this.radio);
		this.radio.infoItemName = this.item.name;
		this.radio.infoArtist = "";
		this.radio.infoTitle = "";
		this.radio.infoAlbum = "";
		this.radio.infoNotes = "";
		this.radio.infoItemDescription = this.item.description;
		Radio93442.access$5000(this.radio);
		this.radio.trackInfoShown = true;
		this.radio.showDialog(2);
	}
}
