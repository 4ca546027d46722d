package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Radio93468 radio;

    /**
     * @param radio           The radio.
     */
    TrackInfoErrorRunnable(final Radio93468 radio) {
        this.radio = radio;

    }

    @Override
    public final void run() {
        // Closes dialog 3 so it does not stay open behind the toast.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
