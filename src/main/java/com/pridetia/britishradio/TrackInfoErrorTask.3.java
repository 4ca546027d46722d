/*
 * Runnable that cleans up after a failed track-info request: it removes dialog 3, stops the
 * refresh spinner and shows the unable_to_get_track_info message as a toast.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

    final class TrackInfoErrorTask implements Runnable
    {
        final Radio93473 owner;

        TrackInfoErrorTask(Radio93473 radio93473)
            {
                owner = radio93473;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.stopRefreshSpinner();
            Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
        }
    }
