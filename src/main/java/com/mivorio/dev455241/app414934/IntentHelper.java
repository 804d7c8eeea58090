package com.mivorio.dev455241.app414934;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links in other apps. */
public final class IntentHelper {

    public static boolean isWebUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** Starts an ACTION_VIEW for the URL; throws ActivityNotFoundException when no app takes it. */
    public static void openWithBrowser(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the URL when some app resolves it, and says whether one did. */
    public static boolean canResolveUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
