package com.briritia.lagunissasabyanoffline;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The download cache settings, kept in the app's default shared preferences.
 */
public final class CachePreferences {
    private static final String KEY_ENABLED = "cache_enabled";
    private static final String KEY_AUTO_DOWNLOAD = "cache_auto_download";

    private CachePreferences() {
    }

    /**
     * Whether tracks may be downloaded into the cache and cached files kept (default on).
     */
    public static boolean isEnabled() {
        return preferences().getBoolean(KEY_ENABLED, true);
    }

    /**
     * Whether queued downloads are started again without being asked (default on).
     */
    public static boolean isAutoDownloadEnabled() {
        return preferences().getBoolean(KEY_AUTO_DOWNLOAD, true);
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext());
    }
}
