package com.pridetia.britishradio;

import android.widget.Toast;

/**
 * Reports a failure to get track info after dismissing dialog 3.
 */
final class Radio93366$18 implements Runnable {
    final Radio93366 outer;

	Radio93366$18(Radio93366 mainactivity)
    {
        this.outer = mainactivity;
    }
    /**
     * Removes the dialog and reports that track info could not be loaded
     */
    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
