/*
 * Runnable that removes dialog 3 and shows a toast with the unable_to_get_track_info text.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93350$18 implements Runnable {
    final Radio93350 activity;

    Radio93350$18(Radio93350 radio) {
        activity = radio;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
