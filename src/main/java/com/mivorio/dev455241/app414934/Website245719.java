/*
 * Hosts one WebView screen that loads a bundled asset page named by an intent extra, a restored
 * history or a configured start URL, then decides for each link whether to load it in place or
 * hand it to another app. UrlHandlingWebViewClient routes navigations by URI scheme and records
 * the last URL in lastUrl so that a later about:blank navigation can replay it.
 * PermissionChromeClient answers geolocation prompts, parking the callback and origin in fields
 * until onRequestPermissionsResult delivers the system's answer for request code 1. Page start and
 * finish events drive the refresh menu spinner, and the lifecycle methods pause and resume the
 * WebView and cookie syncing.
 */
package com.mivorio.dev455241.app414934;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website245719 extends MivorioActivity {

    WebView webView;

    /**
     * -1 marks the id as not yet resolved; onCreate fetches it from AppIdProvider only while it
     * still holds this value.
     */
    int appId = -1;

    /**
     * Both location permissions are requested together with request code 1, and
     * onRequestPermissionsResult counts the request as granted only when every result is granted.
     */
    private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
    private int pendingRequestCode = -1;

    MenuItem refreshMenuItem;

    /**
     * While true, sms and smsto links skip their own branch and every non-internal URL is opened
     * outside the WebView by handleUrlLoading.
     */
    private boolean openLinksExternally = false;

    /**
     * True between onPageStarted and onPageFinished, so a menu built during a load can still show
     * the spinner.
     */
    private boolean pageLoading = false;

    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given to each
     * geolocation prompt; while false, every prompt is denied.
     */
    private boolean geolocationEnabled = false;

    /**
     * Drives the zoom and viewport settings in onCreate together, so one value switches pinch
     * zoom, overview mode and wide viewport on or off.
     */
    private boolean zoomEnabled = true;

    /**
     * Held only while a location permission request or rationale dialog is open, and cleared after
     * onRequestPermissionsResult answers it.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;

    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by reflection, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        // onPause and onResume pass "onPause" and "onResume" here; without a WebView there is
        // nothing to call, so the lookup is skipped.
        if (webView != null) {
            Method method;
            try {
                // getMethod finds public no-argument methods only, so the name must match the
                // WebView method exactly.
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
                return;
            } catch (IllegalAccessException e) {
                return;
            } catch (InvocationTargetException e) {
                return;
            }
        }
    }

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Swaps the refresh icon for the refresh_progress layout; onPageFinished restores the icon by
     * setting the action view to null. The null check covers a page that starts loading before the
     * menu exists.
     */
    protected final void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website245719_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker with the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolves the app id at most once per instance, since later calls see a value other than
        // -1.
        if (appId == -1) {
            appId = AppIdProvider.getId(this);
        }
        setToolbarTitle(R.string.Website245719_activity_title);
        // The cookie sync manager must exist before onResume, onPause and onPageFinished call
        // getInstance on it.
        CookieSyncManager.createInstance(this);

        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new PermissionChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new UrlHandlingWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under this app's own data directory, built from its package
        // name.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        webView.getSettings().setDomStorageEnabled(true);

        // Mixed content mode and third-party cookie acceptance exist only from API 21, so older
        // devices keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Built-in zoom stays active for pinch gestures, while the on-screen zoom buttons are
        // always hidden.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are handed to any app that can view the URL with its MIME type; when none
        // matches, the URL is opened through IntentHelper instead.
        webView.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String startPage = "";
        Intent intent = getIntent();
        if (intent != null) {
            startPage = intent.getStringExtra("com.mivorio.dev455241.app414934.NAVIGATION_PAGE");
        }
        if (startPage != null && !startPage.equals("")) {
            String urlToOpen = "file:///android_asset/"
                    + "Website245719"
                    + startPage;
            webView.loadUrl(urlToOpen);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website245719_webview_content));
        }

        // onDelayedAdLoad repeats this load into the same layout with the same content ad config.
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // Captured here because startRefreshAnimation and onPageFinished need the item, and it
        // exists only once the menu is inflated.
        refreshMenuItem = menu.findItem(R.id.refresh);
        // A load that started before the menu was built has already skipped its spinner, so it is
        // started here.
        if (pageLoading) {
            startRefreshAnimation();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, this.findViewById(R.id.contentAdLayout), AdSettings.AdConfig.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView's history first, and only when there is no earlier page does the
        // activity handle the key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.refresh) {
            if (webView != null) {
                // Reloading fires onPageStarted, which restarts the spinner.
                webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        invokeWebViewMethod("onPause");
        // Paired with startSync in onResume, so cookies sync only while the activity is in the
        // foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 matches the requests made by PermissionChromeClient, and both pending fields must
        // be set; any other result goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean permissionGranted = false;
            // The flag ends true only if every entry is granted. For example, [GRANTED, DENIED]
            // gives false, and an empty array leaves it false.
            if (grantResults.length > 0) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    } else {
                        permissionGranted = true;
                    }
                }
            }
            // The false last argument means the WebView does not remember the decision for this
            // origin, so the next request prompts again.
            pendingGeoCallback.invoke(pendingGeoOrigin, permissionGranted, false);
            // Clearing both fields stops a later result with code 1 from answering the same prompt
            // twice.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's history is saved too. onCreate restores it only when no start-page extra
        // is present.
        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    /**
     * Decides for each navigation whether the WebView loads it (return false) or whether it is
     * handled here (return true), keeping lastUrl as the most recent URL it saw.
     */
    private final class UrlHandlingWebViewClient extends WebViewClient {

        String lastUrl = "";

        /**
         * Records the URI as lastUrl before launching, so even a failed launch can be replayed
         * from about:blank. A message id of 0 suppresses the toast, and any exception, not just a
         * missing activity, is reported as false.
         */
        private boolean launchActionForUri(final String action, final Uri location, final int noActivityFoundMessage) {
            lastUrl = location.toString();
            try {
                final Intent intent = new Intent(action, location);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (noActivityFoundMessage != 0) {
                    Toast.makeText(getApplicationContext(), noActivityFoundMessage, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        /**
         * Builds the SMS intent through IntentHelper using the scheme that was received, so "sms"
         * and "smsto" are both handled here.
         */
        private boolean launchIntentForUri(final Uri location, final String protocol) {
            lastUrl = location.toString();
            try {
                final Intent intent = IntentHelper.buildSmsIntent(location, protocol);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        @Override
        public void onLoadResource(final WebView view, final String url) {
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Ends the spinner and flushes cookies once the page has loaded.
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // On API 24 and above the request's URI is passed straight to the shared handler; the
            // older overload below parses a string first.
            return handleUrlLoading(view, request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // A null or empty URL is swallowed: returning true keeps the WebView from loading
            // anything, and lastUrl takes that value.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrlLoading(view, Uri.parse(url));
        }

        /**
         * The order of checks sets priority: app-specific URIs and the tel, mailto, geo, market
         * and vnd.youtube schemes always go to other apps, even when openLinksExternally is set,
         * and only after them are general links considered.
         */
        private boolean handleUrlLoading(WebView view, Uri location) {
            boolean rv;
            String protocolReceived = location.getScheme();
            String url = location.toString();
            final String androidAssetWebkitPath = "file:///android_asset/webkit/";
            if (UrlSchemeChecker.isMivorioUri(location)) {
                if (!IntentHelper.openMivorioUri(Website245719.this, location)) {
                    // openMivorioUri reports failure by returning false, which is shown with the
                    // URI's display form.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(location)), Toast.LENGTH_SHORT).show();
                }
                rv = true;
                lastUrl = location.toString();
            } else if ("tel".equals(protocolReceived)) {
                // The tel URI is first reduced to a dial URI, and ACTION_DIAL opens the dialer
                // with the number without placing a call.
                launchActionForUri(Intent.ACTION_DIAL, IntentFactory.prepareUri(UrlSchemeChecker.getDialUri(location), 5432), R.string.dialer_not_available);
                rv = true;
            } else if (!openLinksExternally &&
                    ("sms".equals(protocolReceived) ||
                            "smsto".equals(protocolReceived))) {
                launchIntentForUri(IntentFactory.prepareUri(location, 5432), protocolReceived);
                rv = true;
            } else if ("mailto".equals(protocolReceived)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(location, 5418), R.string.no_email_clients_configured);
                rv = true;
            } else if ("geo".equals(protocolReceived)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(location, 5418), R.string.no_app_found_to_open_map_location);
                rv = true;
            } else if ("market".equals(protocolReceived)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(location, 5432), R.string.no_app_found_to_open_market_link);
                rv = true;
            } else if ("vnd.youtube".equals(protocolReceived)) {
                launchActionForUri(Intent.ACTION_VIEW, IntentFactory.prepareUri(location, 5383), R.string.no_app_found_to_open_url);
                rv = true;
            } else if (openLinksExternally) {
                // Local pages stay in the WebView, everything else opens outside the app
                Uri newUri = null;
                // newUri stays null until prepareExternalUri succeeds, so the catch block can tell
                // which URI to show: the formatted original for internal URIs, the prepared one if
                // it was built, otherwise the original.
                try {
                    if (!UrlSchemeChecker.isInternalUri(location)) {
                        newUri = IntentFactory.prepareExternalUri(location);
                        url = newUri.toString();
                        try {
                            IntentHelper.openUrl(view.getContext(), url);
                        } catch (final ActivityNotFoundException e) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        lastUrl = url;
                        // Internal URIs are loaded by the WebView itself.
                        return false;
                    }
                } catch (final Exception e) {
                    if (UrlSchemeChecker.isInternalUri(location)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.formatDisplayUrl(UrlSchemeChecker.getDisplayUrl(location))), Toast.LENGTH_SHORT).show();
                    } else {
                        if (newUri != null) {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(newUri)), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(location)), Toast.LENGTH_SHORT).show();
                        }
                    }
                    lastUrl = url;
                    return true;
                }
                lastUrl = url;
                return true;
            } else if (androidAssetWebkitPath.equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // about:blank replays the previous URL. If lastUrl had a scheme handled by an
                // intent, such as a tel: link, it is routed through this method again; otherwise
                // the WebView loads lastUrl directly.
                Uri lastLocation = Uri.parse(this.lastUrl);
                if (lastLocation != null) {
                    String previousProtocol = lastLocation.getScheme();
                    if ("mivorio".equals(previousProtocol) ||
                            "tel".equals(previousProtocol) ||
                            "mailto".equals(previousProtocol) ||
                            "geo".equals(previousProtocol) ||
                            "market".equals(previousProtocol) ||
                            "vnd.youtube".equals(previousProtocol) ||
                            "sms".equals(previousProtocol) ||
                            "smsto".equals(previousProtocol)) {
                        handleUrlLoading(view, lastLocation);
                        return true;
                    }
                }
                view.loadUrl(this.lastUrl);
                rv = true;
            } else {
                // Any other URL loads in the WebView and becomes the new lastUrl.
                lastUrl = url;
                rv = false;
            }
            return rv;
        }
    }

    /**
     * Supplies database quota and geolocation answers for the WebView.
     */
    private final class PermissionChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants twice the estimated size, so a request estimated at 5 MB receives a 10 MB
            // quota.
            long newQuota = estimatedSize * 2;
            quotaUpdater.updateQuota(newQuota);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // If both location permissions are already held, the origin is allowed at once
                // without the WebView retaining the choice.
                if (ContextCompat.checkSelfPermission(Website245719.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website245719.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    // Stored before any request so that onRequestPermissionsResult or the dialog
                    // listeners can answer this prompt later.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;
                    // When neither permission needs an explanation, the system request goes out
                    // directly; otherwise a rationale dialog comes first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(Website245719.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(Website245719.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website245719.this, locationPermissions, 1);
                    } else {
                        String rationale = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK starts the system request, whose answer arrives in
                                // onRequestPermissionsResult; Cancel denies the origin at once.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Website245719.this, locationPermissions, 1);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                    }
                                }
                            }
                        };
                        // Dismissing the dialog with back or an outside tap also denies the
                        // origin.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };
                        new AlertDialog.Builder(Website245719.this).setMessage(rationale)
                                                                          .setPositiveButton(android.R.string.ok, clickListener)
                                                                          .setNegativeButton(android.R.string.cancel, clickListener)
                                                                          .setOnCancelListener(cancelListener)
                                                                          .create()
                                                                          .show();
                    }
                }
            } else {
                // With geolocation disabled, every origin is refused and nothing is retained.
                callback.invoke(origin, false, false);
            }
        }
    }
}
