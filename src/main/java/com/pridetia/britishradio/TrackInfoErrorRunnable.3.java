/*
 * Closes dialog 3 on the Radio93294 activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio93294 radio;

    TrackInfoErrorRunnable(Radio93294 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
