package com.pridetia.britishradio;

import android.widget.Toast;

// Callback to advise that this track info is not available.
final class TrackInfoUnavailableCallback implements Runnable {
    final Radio93365 application;

    TrackInfoUnavailableCallback(Radio93365 application) {
        this.application = application;
    }

    @Override
    public final void run() {
        application.removeDialog(3);
        Toast.makeText(application, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
