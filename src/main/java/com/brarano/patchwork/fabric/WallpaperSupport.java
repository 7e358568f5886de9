package com.brarano.patchwork.fabric;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public class WallpaperSupport {
    /** The "set as" (ATTACH_DATA) chooser is usable from API 9. */
    public static boolean isSetAsSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /** A fallback picker is needed only where WallpaperManager cannot take the stream (below API 5). */
    public static boolean hasFallback() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }

    /** Opens the system's wallpaper picker. */
    public static void openFallback(Activity activity) {
        Intent picker = new Intent(Intent.ACTION_SET_WALLPAPER);
        activity.startActivity(Intent.createChooser(picker, activity.getString(R.string.set_as_chooser_title)));
    }
}
