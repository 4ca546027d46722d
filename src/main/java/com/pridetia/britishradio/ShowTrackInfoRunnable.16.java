/*
 * Fills the radio's track-info fields from the audio item alone, then swaps dialog 3 for dialog 2
 * and marks track info as showing.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable {
   final Radio93446 radio;

   final AudioItem item;

   ShowTrackInfoRunnable(Radio93446 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio93446.clearTrackInfoState(this.radio);
      Radio93446.resetTrackInfo(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // With no lookup result here, artist, album, year and shoutcast are all set to empty
      // strings.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio93446.updateTrackInfoFields(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
