/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.pridetia.britishradio;

import android.widget.Toast;

final class Radio93478$18 implements Runnable {
    final  Radio93478        this$0;

    Radio93478$18( Radio93478 Radio93478 ) {
        this.this$0 = Radio93478;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog( 3 );
        Toast.makeText( this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

}
