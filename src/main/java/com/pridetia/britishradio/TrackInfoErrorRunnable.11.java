/*
 * Removes dialog id 3 and shows a long toast saying track info could not be fetched, using the
 * owner as context.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio93408 owner;

    TrackInfoErrorRunnable(final Radio93408 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
