package com.pridetia.britishradio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The name that a share text falls back to when there is nothing playing to name: the screen's
 * own label, its station's name, or else the app's name.
 */
public final class ThemeColors {

    /**
     * The string resource of that name: the label the manifest gives the activity, else the app's
     * label (0 when neither has one).
     */
    public static int getAccentColor(Context context) {
        if (context instanceof Activity) {
            Activity activity = (Activity) context;

            try {
                int labelRes = context.getPackageManager().getActivityInfo(activity.getComponentName(), 0).labelRes;

                if (labelRes != 0) {
                    return labelRes;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // An activity the manifest does not register: the app's name is used.
            }
        }

        return context.getApplicationInfo().labelRes;
    }

    /**
     * The name held by the string resource that getAccentColor gave, or the app's name for none
     * (0 or -1).
     */
    public static String getColorName(Context context, int nameResId) {
        if (nameResId > 0) {
            return context.getString(nameResId);
        }

        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
