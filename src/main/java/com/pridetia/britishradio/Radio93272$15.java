package com.pridetia.britishradio;

final class Radio93272$15
        implements TrackInfoLoader.ResultListener {
    Radio93272$15(Radio93272 radio
            , AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }

    final Radio93272 radio;
    final AudioItem item;

    /*
     * Receive the track info from the loader
     */
    @Override
    public final void onTrackInfoFound(TrackResult trackInfoFromLoader) {
        // Passes the result straight to the owning activity through its synthetic accessor.
        Radio93272.access$3100(radio, item,
                trackInfoFromLoader);

        return;
    } // end of onTrackInfoFound()

    /**
     * Handle an exception
     */
    @Override
    public final void onException(String html, int exception) {
        /*
          remember the html for error codes -3 and -1
         */
        if (-3 == exception
                || -1 == exception)
            radio.lastBadHtml = html;

        return;
    } // end of onException()
}
