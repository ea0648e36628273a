package com.brarodor.acc;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Colours and resources read from the theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour a theme attribute (e.g. R.attr.colorPrimary) points at, 0 when unset. */
    public static int resolveColor(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id a theme attribute (e.g. R.attr.toolbar_theme) points at, 0 when unset. */
    public static int resolveResourceId(Context ctx, int attr) {
        TypedArray a = ctx.obtainStyledAttributes(new int[] { attr });
        int id = a.getResourceId(0, 0);
        a.recycle();
        return id;
    }

    public static Context getThemedContext(Context ctx, int themeResId) {
        return new ContextThemeWrapper(ctx, themeResId);
    }

    /** The primary text colour of the given (themed) context. */
    public static int getTextColor(Context themed) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xFF000000);
        a.recycle();
        return color;
    }

    /** The secondary text colour of the given context, else primaryColor at alpha 0x8A. */
    public static int getSecondaryTextColor(Context themed, int primaryColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        int color = a.getColor(0, (primaryColor & 0x00FFFFFF) | 0x8A000000);
        a.recycle();
        return color;
    }
}
