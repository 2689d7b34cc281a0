/*
 * Static helpers that resolve theme attributes to resource ids or colours, wrap a context in
 * another theme, and read the primary and secondary text colours.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * The theme lookups the screens make to colour their controls.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the context's theme points at, or 0 when it has none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed to the final value; an attribute the
        // theme lacks makes resolveAttribute return false.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        // The attributes are read through the context's theme, and the array must be recycled;
        // finally does that even when getColor throws.
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});

        try {
            // Gives 0, a fully transparent colour, when the theme does not define the attribute.
            return values.getColor(0, 0);
        } finally {
            values.recycle();
        }
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Each call makes a new wrapper and leaves the base context's own theme unchanged.
        return new ContextThemeWrapper(context, themeResId);
    }

    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the given one when the theme has none. */
    public static int getSecondaryTextColor(Context context, int defaultColor) {
        // Same lookup as getAttrColor, with the caller's colour as the fallback instead of 0.
        TypedArray values = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});

        try {
            return values.getColor(0, defaultColor);
        } finally {
            values.recycle();
        }
    }
}
