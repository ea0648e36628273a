/*
 * Gives static access to the audio cache preferences and its folder, using the application context
 * saved by init.
 */
package com.brarodor.acc;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;

/** Settings and folder of the audio cache. init is called by AudioApplication. */
public class CacheSettings {
    private static Context context;

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static boolean isCacheEnabled() {
        // Before init the cache counts as enabled, while auto-download and storage count as
        // unavailable.
        return (context == null)
                || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_cache_enabled", true);
    }

    public static boolean isAutoDownloadEnabled() {
        return (context != null)
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("audio_auto_download", false);
    }

    public static boolean isStorageAvailable() {
        if (context == null) {
            return false;
        }
        File directory = getDirectory();
        // Creates the folder on first use; false when it can be neither found nor made.
        return directory.isDirectory() || directory.mkdirs();
    }

    /**
     * Needs init first; it falls back to internal files when external storage is not available.
     */
    public static File getDirectory() {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return new File(base, "audio_cache");
    }
}
