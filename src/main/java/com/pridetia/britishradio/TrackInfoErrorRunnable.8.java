/*
 * Reports a failed track-info lookup by removing dialog 3 and showing a long toast, since duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio93392 val$activity;

    TrackInfoErrorRunnable(Radio93392 radio) {
        val$activity = radio;
    }
    
    @Override
    public final void run() {
        val$activity.removeDialog(3);
        Toast.makeText(val$activity, R.string.unable_to_get_track_info, 1).show();
    }
}
