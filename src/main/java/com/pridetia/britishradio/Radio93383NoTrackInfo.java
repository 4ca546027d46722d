/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93383NoTrackInfo implements Runnable {
    final Radio93383 activity;

    Radio93383NoTrackInfo(Radio93383 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.error_unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
