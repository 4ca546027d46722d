/*
 * Shows track info for one audio item using only its title and description, with every other field
 * empty.
 */
package com.pridetia.britishradio;

final class Radio93399$17 implements Runnable {

  final Radio93399 radio;
  final AudioItem item;

  Radio93399$17(Radio93399 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.refreshTrackInfoView();

    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoView();

    // Dialog 2 opens only after all fields are set and the view refreshed.
    radio.showDialog(2);
  }
};
