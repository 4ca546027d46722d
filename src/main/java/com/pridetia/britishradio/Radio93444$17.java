/*
 * Runnable that shows dialog 2 for one AudioItem using only its title and description.
 */
package com.pridetia.britishradio;

final class Radio93444$17 implements Runnable
{
  final Radio93444 this$0;
  final AudioItem val$a;

  Radio93444$17(Radio93444 radio, AudioItem item)
  {
    this$0 = radio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Radio93444.access$5200(this$0);
    Radio93444.access$5400(this$0);
    this$0.trackInfoTitle = val$a.title;
    // Blanking these keeps values from an earlier lookup out of the dialog.
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = val$a.description;
    Radio93444.access$5000(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
