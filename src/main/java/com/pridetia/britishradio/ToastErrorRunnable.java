/*
 * Runnable that removes dialog 3 from the Radio93411 activity and shows a long toast saying track
 * info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
    final Radio93411 radio;

    ToastErrorRunnable(Radio93411 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
