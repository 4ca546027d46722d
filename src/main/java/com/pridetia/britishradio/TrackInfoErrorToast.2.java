/*
 * Runnable that removes dialog 3 from the given Radio93454 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {

    final Radio93454 radio;

    TrackInfoErrorToast(final Radio93454 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
