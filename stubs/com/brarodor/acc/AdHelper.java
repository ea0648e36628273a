/*
 * Stand-in for the ad service, which is not part of this project: it shows no ad. loadAd hides
 * the screen's ad container so the screens run without an ad network.
 */
package com.brarodor.acc;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdHelper {

    private AdHelper() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
