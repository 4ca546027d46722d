/*
 * Runnable that removes dialog 3 and shows a long toast using the unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Radio93481 radio;

    TrackInfoErrorTask(Radio93481 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
