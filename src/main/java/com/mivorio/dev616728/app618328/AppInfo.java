/*
 * Finds the app's display label, either from a given string resource or from the application info.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;

/**
 * The app's name, as the share text names it.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The resource of the app's label. */
    public static int getDefaultResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getLabel(Context context, int resId) {
        // A resId of 0 means there is no resource, so the label is loaded through the
        // PackageManager instead. This also covers a label set as a literal string, where labelRes
        // is 0.
        return (resId != 0) ? context.getString(resId) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
