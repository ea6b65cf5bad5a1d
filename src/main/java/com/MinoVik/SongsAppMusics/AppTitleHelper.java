package com.MinoVik.SongsAppMusics;

import android.content.Context;

/**
 * The app's title, e.g. for share texts.
 */
public final class AppTitleHelper {

    private AppTitleHelper() {
    }

    /** The resource id of the application's label (0 when the label is not a resource). */
    public static int getAppTitleId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string with the given id, or the application's label when id is -1 or 0. */
    public static String getAppTitle(Context context, int id) {
        if (id == -1 || id == 0) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }
        return context.getString(id);
    }
}
