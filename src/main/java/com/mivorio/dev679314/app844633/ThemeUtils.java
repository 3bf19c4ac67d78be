package com.mivorio.dev679314.app844633;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from themes.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The style an attribute of the context's theme points at, 0 when it points at none.
     */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so value holds the final resource rather than an
        // attribute pointing at it.
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /**
     * A theme made of the style alone, to read its attributes.
     */
    static Resources.Theme getStyle(Context context, int themeId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Passing true lets the style's values replace any already in the fresh theme.
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * The theme's primary text colour.
     */
    static int getTextColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary, -1);
    }

    /**
     * The theme's secondary colour (its accent), or defaultColor when it has none.
     */
    static int getSecondaryColor(Resources.Theme theme, int defaultColor) {
        return color(theme, R.attr.colorAccent, defaultColor);
    }

    /**
     * A colour attribute of the context's theme, -1 when it is not set.
     */
    static int resolveColor(Context context, int attr) {
        return color(context.getTheme(), attr, -1);
    }

    /**
     * The default -1 is also opaque white, so a result of -1 cannot tell "not set" from white.
     */
    private static int color(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true))
            return defaultColor;
        // A colour written directly in the theme.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // Otherwise a colour resource, possibly a state list, whose default colour is used.
        if (value.resourceId != 0)
            return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
        return defaultColor;
    }
}
