package com.calvelor.axc;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and
 * leaves the ad container empty.
 */
public class AdHelper {

    /**
     * Loads no ad.
     * @param activity the screen.
     * @param container the ad container, may be null.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Refreshes nothing.
     */
    public static void refresh() {
    }
}
