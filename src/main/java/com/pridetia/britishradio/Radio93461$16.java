/*
 * Closes dialog 3, refills the activity's track-info fields from the item and the fetched info,
 * and opens dialog 2. A null info leaves artist, album and year blank, while title and description
 * always come from the item.
 */
package com.pridetia.britishradio;

final class Radio93461$16 implements TrackInfoCallback {
  final Radio93461 activity;
  final AudioItem item;

  Radio93461$16(Radio93461 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
     this.activity.removeDialog(3);
     Radio93461.resetTrackInfo(this.activity);
     this.activity.trackInfoTitle = this.item.title;
     if(info != null) {
        this.activity.trackInfoArtist = info.artist;
        this.activity.trackInfoAlbum = info.album;
        this.activity.trackInfoYear = info.year;
     } else {
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
     }

     this.activity.trackInfoShoutcast = "";
     this.activity.trackInfoDescription = this.item.description;
     // The fields are all filled before the display is updated and the dialog is prepared, so
     // dialog 2 shows the new values.
     Radio93461.updateTrackInfoDisplay(this.activity);
     this.activity.showingTrackInfo = true;
     Radio93461.prepareTrackInfoDialog(this.activity);
     this.activity.showDialog(2);
  }
}
