package com.mivorio.dev455241.app414934;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads colours and theme references from the current theme. */
public final class ThemeAttributes {

    /**
     * resolveAttribute follows references to the final value, so for a plain colour value.data is
     * the ARGB colour. An unset attribute gives 0, which is transparent black.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /** The theme resource that attr points at, or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so the reference is not followed, and resourceId names the
        // resource the attribute points at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.resourceId : 0;
    }

    public static Resources.Theme getTheme(Context context, int themeResId) {
        // The new theme starts as a copy of the context's theme, and then the style is applied
        // with force true, so its values replace any that are already set.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return theme;
    }

    public static int getPrimaryColor(Resources.Theme theme) {
        // A fallback of 0 means that an unset textColorPrimary reads as transparent black.
        return getTextColor(theme, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryColor(Resources.Theme theme, int fallback) {
        // The caller's fallback is returned when the theme leaves textColorSecondary unset.
        return getTextColor(theme, android.R.attr.textColorSecondary, fallback);
    }

    private static int getTextColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        // The TypedArray is recycled in finally even if getColor throws, because it is a pooled
        // object that must be handed back.
        try {
            return a.getColor(0, fallback);
        } finally {
            a.recycle();
        }
    }
}
