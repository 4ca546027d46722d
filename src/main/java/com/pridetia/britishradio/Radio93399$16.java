/*
 * Fills the owning radio's track info fields from a lookup result for one audio item, then swaps
 * dialog 3 for dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93399$16 implements TrackInfoCallback {

  final Radio93399 radio;
  final AudioItem item;

  Radio93399$16(Radio93399 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();

    radio.trackInfoTitle = item.title;

    // A null result still opens the dialog, with artist, album and year set to empty strings
    // beside the item's title.
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;

    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoView();

    radio.showDialog(2);
  }
};
