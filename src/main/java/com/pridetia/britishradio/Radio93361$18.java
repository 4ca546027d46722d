package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * A {@link Runnable} used to handle a failed callback when retrieving remote
 * track data.
 */
final class Radio93361$18 implements Runnable {

    final Radio93361 radio;

    Radio93361$18(Radio93361 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Removes dialog 3 before the failure toast is shown.
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
