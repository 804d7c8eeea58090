package android.support.v4.view;

import android.view.MenuItem;

import com.mivorio.dev455241.app414934.R;

/**
 * Stand-in for the support library's MenuItemCompat under its obfuscated name (android.support.v4.view.g),
 * which no served package has: b shows an indeterminate progress as the item's action view, a removes it.
 */
public final class g {
    public static void b(MenuItem item) {
        item.setActionView(R.layout.refresh_progress);
    }

    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
