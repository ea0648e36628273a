package com.brarodor.acc;

import android.content.Context;

/**
 * The application's name.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The label resource of the application, 0 when it has none (never -1). */
    public static int getAppNameId(Context ctx) {
        return ctx.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context ctx, int appNameId) {
        return appNameId != 0 ? ctx.getString(appNameId)
                : ctx.getApplicationInfo().loadLabel(ctx.getPackageManager()).toString();
    }
}
