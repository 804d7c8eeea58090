/*
 * Static helpers that turn link strings into Android intents and start them, with no state of
 * their own. openUrl starts an ACTION_VIEW intent and lets ActivityNotFoundException escape.
 * openMarket builds on that, catching the exception to fall back from the store link to the web
 * link and then to a toast. openUrlIfResolvable and openMivorioUri check resolveActivity before
 * starting, so they return false instead of throwing. buildSmsIntent and openMivorioUri both split
 * a Uri's scheme-specific part at the first '?' or '/'. The manufacturer checks let a caller pick
 * which store link to pass to openMarket.
 */
package com.mivorio.dev455241.app414934;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/** Opens links in other apps. */
public final class IntentHelper {

    public static boolean isWebUrl(String url) {
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /** Starts an ACTION_VIEW for the URL; throws ActivityNotFoundException when no app takes it. */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** Opens the URL when some app resolves it, and says whether one did. */
    public static boolean openUrlIfResolvable(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A null result means no installed activity handles the intent; checking first avoids the
        // exception that openUrl would throw.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }

    /**
     * The intent for an sms: or smsto: link, e.g. "sms:+15550100?body=Hello": a message to the
     * number, with the body filled in when the link has one.
     */
    public static Intent buildSmsIntent(Uri uri, String scheme) {
        // The encoded form keeps an escaped '?' or '&' inside the number or body from being taken
        // as a separator; each piece is decoded only after splitting. For
        // "sms:+15550100?body=Hi%20there" the number is "+15550100" and the body is "Hi there".
        String part = uri.getEncodedSchemeSpecificPart();
        int query = part.indexOf('?');
        String number = query < 0 ? part : part.substring(0, query);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, Uri.decode(number), null));
        if (query >= 0) {
            // Pairs other than body= are ignored; when body= appears twice, the later one wins
            // because putExtra replaces the same key.
            for (String pair : part.substring(query + 1).split("&")) {
                if (pair.startsWith("body=")) {
                    // 5 is the length of "body=".
                    intent.putExtra("sms_body", Uri.decode(pair.substring(5)));
                }
            }
        }
        return intent;
    }

    /**
     * Opens the launcher section that an in-app link names: "mivorio:About41291" starts that
     * screen, and "mivorio:Website245719/more.html" starts the web screen on that page of its
     * asset folder. False when the name is no section's screen.
     */
    public static boolean openMivorioUri(Activity activity, Uri uri) {
        // The decoded part of "mivorio:Website245719/more.html" is "Website245719/more.html": the
        // slash is at 13, so the name is "Website245719".
        String part = uri.getSchemeSpecificPart();
        int slash = part.indexOf('/');
        String name = slash < 0 ? part : part.substring(0, slash);
        for (String className : activity.getResources().getStringArray(R.array.dashboard_classes)) {
            // Matching the suffix after a dot means "x.About41291" matches but "x.MyAbout41291"
            // does not; the first matching entry in array order wins.
            if (className.endsWith("." + name)) {
                Intent intent = new Intent().setClassName(activity, className);
                if (slash >= 0) {
                    // The page keeps its leading slash, so this extra is "/more.html" in the
                    // example above.
                    intent.putExtra("com.mivorio.dev455241.app414934.NAVIGATION_PAGE", part.substring(slash));
                }
                if (intent.resolveActivity(activity.getPackageManager()) == null) {
                    // A matching name whose activity does not resolve ends the search; later
                    // entries are not tried.
                    return false;
                }
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }

    /** True on an Amazon device, whose store takes amzn: links. */
    public static boolean isAmazon() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** True on a Samsung device, whose store takes samsungapps: links. */
    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getSamsungAppsUrl(String packageName) {
        // The package name is appended without encoding.
        return "samsungapps://ProductDetail/" + packageName;
    }

    /**
     * Opens the store link, or the web link when no store app takes it; a toast says so when
     * neither opens.
     */
    public static void openMarket(Context context, String marketUrl, String webUrl) {
        try {
            // The store link is tried first, and each ActivityNotFoundException falls through to
            // the next option.
            openUrl(context, marketUrl);
        } catch (ActivityNotFoundException e) {
            try {
                openUrl(context, webUrl);
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.market_not_installed, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
