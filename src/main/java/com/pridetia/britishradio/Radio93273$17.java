package com.pridetia.britishradio;

/**
 * Anonymous class to handle the case where no info is found for the current
 * track.
 */
final class Radio93273$17 implements Runnable{

  final Radio93273 radio;
  final AudioItem     item;
  
  Radio93273$17(Radio93273 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  
  /**
   * Closes the dialog for fetching track info, then updates and displays the
   * track info using only the audio item's title and description.
   */
  @Override
  public final void run()
  {
    // Dialog 3 is the "fetching" dialog, dialog 2 shows the track info
    radio.removeDialog(3);

    Radio93273.resetTrackInfoState(radio);

    // Only the item's own title and description are available here, so the remaining fields are
    // cleared to empty strings.
    radio.trackInfoTitle       = item.title;
    radio.trackInfoArtist      = "";
    radio.trackInfoAlbum       = "";
    radio.trackInfoYear        = "";
    radio.trackInfoShoutcast   = "";
    radio.trackInfoDescription = item.description;

    Radio93273.updateTrackInfoViews(radio);

    radio.showingTrackInfo = true;
    Radio93273.refreshTrackInfoDialog(radio);
    radio.showDialog(2);
  }
  
}
