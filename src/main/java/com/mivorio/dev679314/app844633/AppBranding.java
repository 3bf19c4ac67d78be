package com.mivorio.dev679314.app844633;

import android.content.Context;

/**
 * The app's name and brand colour.
 */
public final class AppBranding {
    /**
     * Holds only static helpers; the private constructor prevents instances.
     */
    private AppBranding() {
    }

    /**
     * The theme's accent colour, -1 when the theme has none.
     */
    static int getAccentColor(Context context) {
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name as plain text; the accent colour is for places that show the name styled,
     * which text to share is not.
     */
    static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
