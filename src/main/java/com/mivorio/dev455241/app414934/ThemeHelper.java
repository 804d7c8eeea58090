/*
 * Paints the action bar with the theme's colorPrimary. Screens without an action bar, where
 * getActionBar returns null, are left as they are.
 */
package com.mivorio.dev455241.app414934;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

/** Applies the app's primary colour to a screen's action bar. */
public final class ThemeHelper {

    public static void applyTheme(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            // If colorPrimary is unset it resolves to 0, which gives a transparent bar.
            actionBar.setBackgroundDrawable(new ColorDrawable(ThemeAttributes.getColor(activity, R.attr.colorPrimary)));
        }
    }
}
