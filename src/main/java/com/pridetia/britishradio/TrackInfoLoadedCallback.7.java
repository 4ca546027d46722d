/*
 * Callback that fills the radio's track-info fields from a looked-up TrackInfo plus the item's own
 * title and description, then swaps dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
   final Radio93446 radio;

   final AudioItem item;

   TrackInfoLoadedCallback(Radio93446 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      Radio93446.clearTrackInfoState(this.radio);
      Radio93446.resetTrackInfo(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // A null result is allowed: artist, album and year become empty strings, so the dialog still
      // shows the item's title and description.
      if(trackInfo != null) {
         this.radio.trackInfoArtist = trackInfo.artist;
         this.radio.trackInfoAlbum = trackInfo.album;
         this.radio.trackInfoYear = trackInfo.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio93446.updateTrackInfoFields(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
