/*
 * Runnable that removes dialog 3 on the owning Radio93453 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93453$18 implements Runnable {

        final Radio93453 owner;

        Radio93453$18(Radio93453 radio93453) {
            owner = radio93453;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);

            Toast.makeText(owner,
                    com.pridetia.britishradio.R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

    }
