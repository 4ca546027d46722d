/*
 * Removes dialog 3, stops the refresh animation and shows a long toast saying track info could not
 * be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93436$18
        implements Runnable {
    final Radio93436 radio;

    Radio93436$18(Radio93436 radio1) {
        radio = radio1;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
