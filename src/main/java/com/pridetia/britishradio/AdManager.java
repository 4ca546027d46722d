package com.pridetia.britishradio;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: it shows no ad. The screens' calls
 * run as they are; the ad layout is hidden instead of filled.
 */
public final class AdManager {

    /** Would load an ad into the layout; hides the layout, since no ad is shown. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped, so a screen can pass whatever its findViewById returned.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would refresh the ads when a screen comes back; there are none to refresh. */
    public static void refresh() {
    }
}
