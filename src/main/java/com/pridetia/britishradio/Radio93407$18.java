/*
 * Reports a failed track-info request by removing dialog 3, hiding the progress indicator and
 * showing the unable_to_get_track_info toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93407$18 implements Runnable {
    final Radio93407 radio;
    
    Radio93407$18(final Radio93407 radio123456) {
        super();
        this.radio = radio123456;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio93407.hideTrackInfoProgress(radio);
        Toast.makeText(radio, R.string.unable_to_get_track_info,
                1).show();
    }
}
