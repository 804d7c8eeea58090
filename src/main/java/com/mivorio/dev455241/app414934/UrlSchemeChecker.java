/*
 * Static helpers that classify a Uri by its scheme and turn links into forms that can be dialled
 * or shown to the reader.
 */
package com.mivorio.dev455241.app414934;

import android.net.Uri;

/**
 * Tests and display forms for the links the web screens route.
 */
public class UrlSchemeChecker {

    /**
     * URL prefix of pages loaded from the app's assets folder.
     */
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * True for the app's own links, e.g. "mivorio:About41291", which open one of its screens.
     */
    public static boolean isMivorioUri(Uri uri) {
        // The scheme comparison is case-sensitive. A Uri without a scheme returns null from
        // getScheme and gives false.
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * Rebuilds a tel: link from its number alone, so "tel:+1%20555%201234#x" dials "+1 555 1234".
     */
    public static Uri getDialUri(Uri uri) {
        // getSchemeSpecificPart is decoded and leaves out the fragment, which is why the "#x" is
        // dropped. fromParts encodes the number again.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /**
     * The link as a reader sees it, with percent escapes decoded.
     */
    public static String getDisplayUrl(Uri uri) {
        // The whole string is decoded, so an escape such as "%2F" shows as "/".
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a local page's display URL to its path inside the assets, e.g.
     * "file:///android_asset/Website242609/index.html" to "Website242609/index.html".
     */
    public static String formatDisplayUrl(String url) {
        // Any other URL, an http one included, is returned unchanged.
        if (url.startsWith(ASSET_PREFIX)) {
            return url.substring(ASSET_PREFIX.length());
        }
        return url;
    }

    /**
     * True for pages shipped with the app (file: URLs), which always stay in the WebView.
     */
    public static boolean isInternalUri(Uri uri) {
        // As with isMivorioUri, the comparison is case-sensitive.
        return "file".equals(uri.getScheme());
    }
}
