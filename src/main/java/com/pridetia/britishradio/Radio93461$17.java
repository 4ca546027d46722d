/*
 * Shows the item's title and description with every fetched field blank, following the same steps
 * as the info callback: close dialog 3, fill the fields, prepare and open dialog 2.
 */
package com.pridetia.britishradio;

final class Radio93461$17 implements Runnable {
  final Radio93461 activity;
  final AudioItem item;

  Radio93461$17(Radio93461 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }

  @Override
  public final void run() {
     this.activity.removeDialog(3);
     Radio93461.resetTrackInfo(this.activity);
     this.activity.trackInfoTitle = this.item.title;
     this.activity.trackInfoArtist = "";
     this.activity.trackInfoAlbum = "";
     this.activity.trackInfoYear = "";
     this.activity.trackInfoShoutcast = "";
     this.activity.trackInfoDescription = this.item.description;
     Radio93461.updateTrackInfoDisplay(this.activity);
     this.activity.showingTrackInfo = true;
     Radio93461.prepareTrackInfoDialog(this.activity);
     this.activity.showDialog(2);
  }
}
