/*
 * Shows the track-info dialog for item with only its title and description, leaving artist, album,
 * year and shoutcast empty; it runs the same steps as Radio93403$16 does when no TrackInfo is
 * given.
 */
package com.pridetia.britishradio;

final class Radio93403$17 implements Runnable {

  final Radio93403 radio;
  final AudioItem item;

  Radio93403$17(Radio93403 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);

    radio.clearPendingTrackInfo();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoDisplay();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
