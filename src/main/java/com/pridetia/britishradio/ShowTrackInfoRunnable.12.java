/*
 * A Runnable that shows the track-info dialog for an item using only its title and description. It
 * first removes dialog 3, cancels any pending lookup, refreshes the controls and clears the other
 * info fields, then builds the text and shows dialog 2.
 */
package com.pridetia.britishradio;

final class ShowTrackInfoRunnable implements Runnable
{
    final Radio93410 radio;
    final AudioItem item;
    
    ShowTrackInfoRunnable(Radio93410 radioinstance, AudioItem audiotrackobject)
    {
        radio = radioinstance;
        item = audiotrackobject;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoLookup();
        radio.refreshControls();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.buildTrackInfoText();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
