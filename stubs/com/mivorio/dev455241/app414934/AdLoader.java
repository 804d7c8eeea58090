package com.mivorio.dev455241.app414934;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service's loader, an outside service that is not rebuilt here. Every call
 * lets the screen run and shows no ad: the container is left empty.
 */
public final class AdLoader {
    public static void load(Activity activity, LinearLayout container) {
    }

    public static void load(Activity activity, LinearLayout container, AdSettings.AdConfig config) {
    }

    public static void showAd(Activity activity, LinearLayout container, Ads.AdConfig config) {
    }

    public static void loadInto(Activity activity, LinearLayout container) {
    }

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }

    public static void resume() {
    }
}
