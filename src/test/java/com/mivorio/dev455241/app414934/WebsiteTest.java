/*
 * Drives the two web screens, each opened through a launcher tap. It calls the WebView's client,
 * chrome client and download listener directly through Robolectric shadows. Each test loops over
 * both screens and checks several things: how links with special schemes, the mivorio: scheme and
 * about:blank are routed; how progress, refresh, Back, downloads and geolocation prompts behave;
 * and that page history survives recreation.
 */
package com.mivorio.dev455241.app414934;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {

    /**
     * Simple class names of the web screens; each also names the asset folder holding its
     * index.html and more.html.
     */
    private static final String[] SCREENS = { "Website242609", "Website245719" };
    /**
     * Both location permissions, denied or granted together.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /** Taps the screen's entry in the launcher and starts the activity that the tap asks for. */
    static ActivityController<MivorioActivity> open(String screen) {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        List<String> classes = Arrays.asList(dashboard.getResources().getStringArray(R.array.dashboard_classes));
        int position = classes.indexOf("com.mivorio.dev455241.app414934." + screen);
        ListView list = (ListView) dashboard.findViewById(R.id.list);
        list.performItemClick(null, position, position);
        return startedBy(dashboard);
    }

    /**
     * Builds the activity that the given one last started, taking its class from the component,
     * and runs setup so it is created, started and resumed.
     */
    @SuppressWarnings("unchecked")
    static ActivityController<MivorioActivity> startedBy(android.app.Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast is unchecked, so a component that is not a MivorioActivity fails only where
            // get() assigns it.
            Class<MivorioActivity> type = (Class<MivorioActivity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static WebView webView(android.app.Activity activity) {
        return (WebView) activity.findViewById(R.id.webView1);
    }

    static WebViewClient client(android.app.Activity activity) {
        return shadowOf(webView(activity)).getWebViewClient();
    }

    /**
     * File URL of a page inside the asset folder named after the screen.
     */
    static String page(String screen, String name) {
        return "file:///android_asset/" + screen + "/" + name;
    }

    @Test
    public void startPageLoads() throws Exception {
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            assertEquals(page(screen, "index.html"), shadowOf(webView(activity)).getLastLoadedUrl());
            // The start page must exist among the assets, not only be requested.
            assertNotNull(activity.getAssets().open(screen + "/index.html"));
        }
    }

    @Test
    public void specialLinksStartTheirIntentOrToast() {
        // Each row holds the link, the expected action, the expected data after decoding, and the
        // toast shown when no app can handle it.
        String[][] links = {
                { "tel:+15550100", Intent.ACTION_DIAL, "tel:+15550100", "No dialer is available." },
                { "mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com", "No email client is configured." },
                { "sms:+15550100?body=Hello", Intent.ACTION_SENDTO, "sms:+15550100", "No app found to open this link." },
                { "smsto:+15550100", Intent.ACTION_SENDTO, "smsto:+15550100", "No app found to open this link." },
                { "geo:0,0?q=London", Intent.ACTION_VIEW, "geo:0,0?q=London", "No app found to open the map location." },
                { "market://details?id=com.adobe.reader", Intent.ACTION_VIEW, "market://details?id=com.adobe.reader",
                        "No app found to open the store link." },
                { "vnd.youtube:aqz-KE-bpKQ", Intent.ACTION_VIEW, "vnd.youtube:aqz-KE-bpKQ", "No app found to open this link." },
        };
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            ShadowActivity shadow = shadowOf(activity);
            for (String[] link : links) {
                // true means the client consumed the link itself instead of letting the WebView
                // load it.
                assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), link[0]));
                Intent started = shadow.getNextStartedActivity();
                assertEquals(link[0], link[1], started.getAction());
                // The data is decoded before comparing; the sms row shows the query is dropped, so
                // sms:+15550100?body=Hello is expected to yield sms:+15550100.
                assertEquals(link[0], link[2], Uri.decode(started.getDataString()));
            }
            // The third row is the sms link; its body query must come back as the sms_body extra.
            client(activity).shouldOverrideUrlLoading(webView(activity), links[2][0]);
            assertEquals("Hello", shadow.getNextStartedActivity().getStringExtra("sms_body"));

            // With activity checking on and no app installed for these schemes, each link must
            // toast instead of starting.
            shadowOf(activity.getApplication()).checkActivities(true);
            for (String[] link : links) {
                client(activity).shouldOverrideUrlLoading(webView(activity), link[0]);
                assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
            }
            // Turned off again before the next screen is opened.
            shadowOf(activity.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void mivorioLinkOpensTheNamedScreen() {
        for (int i = 0; i < SCREENS.length; i++) {
            // With two screens, 1 - i picks the other one: 0 gives 1 and 1 gives 0.
            String other = SCREENS[1 - i];
            MivorioActivity activity = open(SCREENS[i]).get();
            // mivorio:Screen/page starts that screen, which then loads the named page from its own
            // asset folder.
            assertTrue(client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio:" + other + "/more.html"));
            MivorioActivity opened = startedBy(activity).get();
            assertEquals(other, opened.getClass().getSimpleName());
            assertEquals(page(other, "more.html"), shadowOf(webView(opened)).getLastLoadedUrl());

            // A name with no screen behind it starts nothing and toasts the failure.
            client(activity).shouldOverrideUrlLoading(webView(activity), "mivorio:Nothing");
            assertEquals("Failed to open mivorio:Nothing", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aboutBlankReplaysTheLastSpecialLink() {
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            WebView view = webView(activity);
            client(activity).shouldOverrideUrlLoading(view, "tel:+15550100");
            // Cleared so the next read shows only what about:blank starts.
            shadowOf(activity).clearNextStartedActivities();
            // Right after a special link, about:blank replays it, here the dial intent, instead of
            // showing a blank page.
            assertTrue(client(activity).shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());

            // An ordinary asset page is left to the WebView, and a later about:blank makes the
            // screen load that page again.
            assertFalse(client(activity).shouldOverrideUrlLoading(view, page(screen, "more.html")));
            assertTrue(client(activity).shouldOverrideUrlLoading(view, "about:blank"));
            assertEquals(page(screen, "more.html"), shadowOf(view).getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() {
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            WebView view = webView(activity);
            // A PopupMenu's menu serves as the Menu for onCreateOptionsMenu to fill, so the
            // refresh item can be looked up.
            Menu menu = new PopupMenu(activity, view).getMenu();
            activity.onCreateOptionsMenu(menu);
            MenuItem refresh = menu.findItem(R.id.refresh);
            // While a page loads the refresh item carries an action view as its progress
            // indicator; finishing the page removes it.
            client(activity).onPageStarted(view, page(screen, "index.html"), null);
            assertNotNull(refresh.getActionView());
            client(activity).onPageFinished(view, page(screen, "index.html"));
            assertNull(refresh.getActionView());

            assertTrue(activity.onOptionsItemSelected(refresh));
            assertEquals(1, shadowOf(view).getReloadInvocations());
        }
    }

    @Test
    public void backWalksThePageHistoryFirst() {
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            WebView view = webView(activity);
            // Two history entries, so Back steps to the first page instead of closing the screen.
            shadowOf(view).pushEntryToHistory(page(screen, "index.html"));
            shadowOf(view).pushEntryToHistory(page(screen, "more.html"));
            // true means Back was consumed by the page history.
            assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
            assertEquals(1, shadowOf(view).getGoBackInvocations());
            // After one step back only the first entry is behind the current page, so nothing is
            // left to go back to.
            assertFalse(view.canGoBack());
        }
    }

    @Test
    public void downloadOpensItsTypeAndFallsBackToTheUrl() {
        String url = "https://example.com/file.pdf";
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            // The arguments are URL, user agent, content disposition, MIME type and length. With
            // no activity checking, the first try starts a view intent carrying the type.
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("application/pdf", started.getType());
            assertEquals(url, started.getDataString());

            // A browser for https alone; once checking is on, the typed intent no longer resolves,
            // so the screen falls back to the URL without a type.
            ComponentName browser = new ComponentName("com.example.browser", "Browser");
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataScheme("https");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, filter);
            shadowOf(activity.getApplication()).checkActivities(true);
            shadowOf(webView(activity)).getDownloadListener().onDownloadStart(url, "", "", "application/pdf", 10);
            started = shadowOf(activity).getNextStartedActivity();
            assertNull(started.getType());
            assertEquals(url, started.getDataString());
            shadowOf(activity.getApplication()).checkActivities(false);
        }
    }

    @Test
    public void geolocationFollowsTheFlagAndPermissions() throws Exception {
        for (String screen : SCREENS) {
            MivorioActivity activity = open(screen).get();
            // With geolocationEnabled false and permissions denied, the prompt is answered false
            // at once and no permission is requested.
            shadowOf(activity.getApplication()).denyPermissions(LOCATION);
            final List<Boolean> answers = new ArrayList<Boolean>();
            GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
                public void invoke(String origin, boolean allow, boolean retain) {
                    answers.add(allow);
                }
            };
            String origin = "https://example.com";
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            assertEquals(Arrays.asList(false), answers);
            assertNull(shadowOf(activity).getLastRequestedPermission());

            // The flag is private, so it is set by reflection.
            java.lang.reflect.Field flag = activity.getClass().getDeclaredField("geolocationEnabled");
            flag.setAccessible(true);
            flag.setBoolean(activity, true);
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // The screen requests with code 1, and the granted result for that code answers the
            // pending prompt with true.
            assertEquals(1, request.requestCode);
            activity.onRequestPermissionsResult(1, request.requestedPermissions,
                    new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
            assertEquals(Arrays.asList(false, true), answers);

            // Once the permissions are granted, the prompt is answered true directly, with no
            // request.
            shadowOf(activity.getApplication()).grantPermissions(LOCATION);
            shadowOf(webView(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, callback);
            assertEquals(Arrays.asList(false, true, true), answers);
        }
    }

    @Test
    public void historySurvivesRecreation() {
        for (String screen : SCREENS) {
            ActivityController<MivorioActivity> controller = open(screen);
            shadowOf(webView(controller.get())).pushEntryToHistory(page(screen, "index.html"));
            shadowOf(webView(controller.get())).pushEntryToHistory(page(screen, "more.html"));
            // recreate saves and restores instance state, so the WebView history must come back
            // with its current page and its back entry.
            controller.recreate();
            WebView view = webView(controller.get());
            assertEquals(page(screen, "more.html"), view.copyBackForwardList().getCurrentItem().getUrl());
            assertTrue(view.canGoBack());
        }
    }
}
