/*
 * Adjusts the URIs that web screens pass to other apps. prepareUri leaves every URI as it is, and
 * prepareExternalUri adds an http scheme only when a link has none.
 */
package com.mivorio.dev455241.app414934;

import android.net.Uri;

/**
 * Prepares the URIs that the web screens hand to other apps.
 */
public class IntentFactory {

    /**
     * Returns the URI to launch for a link of one scheme group: 5432 for tel, sms, smsto and
     * market, 5418 for mailto and geo, 5383 for vnd.youtube. These links go out as the page wrote
     * them, so every group gets the URI back unchanged; it is never null.
     */
    public static Uri prepareUri(Uri uri, int code) {
        return uri;
    }

    /**
     * The URI to open outside the app: a link without a scheme, e.g. "www.example.com/a",
     * becomes an http link; any other is opened as written.
     */
    public static Uri prepareExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            return Uri.parse("http://" + uri.toString());
        }
        return uri;
    }
}
