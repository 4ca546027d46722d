/*
 * Handles track info for item: it removes dialog 3, clears the pending request, fills the radio's
 * track-info fields, then shows dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93403$16 implements TrackInfoCallback {

  final Radio93403 radio;
  final AudioItem item;

  Radio93403$16(Radio93403 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo ti) {
    radio.removeDialog(3);

    radio.clearPendingTrackInfo();
    radio.trackInfoTitle = item.title;
    if (ti != null) {
      radio.trackInfoArtist = ti.artist;
      radio.trackInfoAlbum = ti.album;
      radio.trackInfoYear = ti.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoDisplay();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
