package com.pridetia.britishradio;

// Referenced classes of package com.pridetia.britishradio:
//            Radio93409, AudioItem

final class Radio93409$17
    implements Runnable
{

    final Radio93409 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        // Unlike the callback path, there is no lookup result, so every lookup field stays empty.
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.notifyTrackInfoChanged();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio93409$17(Radio93409 radio93409, AudioItem audioitem)
    {
        radio = radio93409;
        item = audioitem;
    }
}
