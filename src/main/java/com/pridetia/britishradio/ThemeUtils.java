package com.pridetia.britishradio;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from a theme, such as the toolbar theme that R.attr.toolbar_theme names.
 */
public final class ThemeUtils {

    /**
     * The resource that the attribute names in the context's theme, or 0 when the theme does not
     * set it.
     */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();

        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }

        return 0;
    }

    /**
     * The context's theme with the given style laid over it, as a view themed with that style sees
     * it.
     */
    public static Resources.Theme obtainTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();

        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);

        return theme;
    }

    /**
     * The theme's primary text colour, the colour of a toolbar's title and icons. Black when the
     * theme has none.
     */
    public static int getPrimaryColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.BLACK);
    }

    /**
     * A tint made from the given colour against the theme's background (its colorPrimary): the two
     * mixed half and half. The colour itself when the theme has no background colour.
     */
    public static int getAccentColor(Resources.Theme theme, int color) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{R.attr.colorPrimary});

        try {
            if (!array.hasValue(0)) {
                return color;
            }

            int background = array.getColor(0, color);

            return Color.argb((Color.alpha(color) + Color.alpha(background)) / 2,
                    (Color.red(color) + Color.red(background)) / 2,
                    (Color.green(color) + Color.green(background)) / 2,
                    (Color.blue(color) + Color.blue(background)) / 2);
        } finally {
            array.recycle();
        }
    }

    private static int getColor(Resources.Theme theme, int attr, int defaultColor) {
        TypedArray array = theme.obtainStyledAttributes(new int[]{attr});

        try {
            return array.getColor(0, defaultColor);
        } finally {
            array.recycle();
        }
    }
}
