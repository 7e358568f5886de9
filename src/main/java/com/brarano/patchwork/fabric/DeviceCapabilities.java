package com.brarano.patchwork.fabric;

import android.os.Build;

public class DeviceCapabilities {
    /** True where the platform has no WallpaperManager (below API 5). */
    public static boolean isWallpaperUnsupported() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR;
    }
}
