/*
 * Hosts a single WebView screen, configures it in onCreate and picks the first page. That page is
 * an asset page named by an intent extra if the extra passes a path check, otherwise the saved
 * WebView state or a default URL from resources. PageClient routes every navigation: special
 * schemes go to other apps, other links can be sent outside when openExternally is set, and
 * lastUrl lets it recover when the WebView lands on about:blank. ChromeClient answers geolocation
 * prompts by parking the callback and origin in fields, which onRequestPermissionsResult later
 * consumes through REQUESTED_PERMISSION_CODE. The loading flag and refreshItem are shared between
 * the page callbacks and the options menu, so the progress indicator appears whichever of the two
 * happens first.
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
import android.view.MenuInflater;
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

/**
 * Provides a simple WebView activity.
 */
public class Website242609 extends MivorioActivity {

    /**
     * Both location permissions are requested together in one call, and onRequestPermissionsResult
     * grants the page access only if every entry in the result is granted.
     */
    private static String[] locationPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Links requestPermissions calls to onRequestPermissionsResult; results carrying any other
     * code are passed to the superclass.
     */
    private static final int REQUESTED_PERMISSION_CODE = 1;

    /**
     * Shared by all instances; isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Null until onCreateOptionsMenu runs; while it is null, the loading indicator calls in this
     * class do nothing.
     */
    MenuItem refreshItem;
    int appId = -1;
    private int previousMode = -1;
    /**
     * When true, sms/smsto links skip their own branch in handleUrl, and links that are not
     * internal are opened outside the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can show the
     * spinner if the menu is built while a page is still loading.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the handling in
     * onGeolocationPermissionsShowPrompt.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings together.
     */
    private boolean zoomEnabled = true;
    WebView webView;
    /**
     * Together with geoOrigin, holds a geolocation request that is waiting for a permission
     * answer; the result handler acts only when both are non-null.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection, e.g. "onResume". If
     * the method is missing, inaccessible or throws, the exception is swallowed and the call has
     * no effect.
     */
    private void invokeWebView(String method) {
        if (this.webView != null) {
            try {
                Method m = WebView.class.getMethod(method);
                m.invoke(this.webView);
            } catch (NoSuchMethodException nsme) {
                // Ignore
            } catch (IllegalAccessException iae) {
                // Ignore
            } catch (InvocationTargetException ite) {
                // Ignore
            }
        }
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout; onPageFinished restores the icon
     * by clearing the action view.
     */
    protected final void startLoadingIndicator() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Website242609_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than from code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 marks the id as unset; a value set earlier is kept.
        if (this.appId == -1) {
            this.appId = AppIdProvider.getId(this);
        }
        this.setToolbarTitle(R.string.Website242609_activity_title);

        // Keeps cookies in sync.
        CookieSyncManager.createInstance(this);

        // The lifecycle, key and save-state methods below use webView without a null check, so
        // this lookup must find webView1 in the current layout.
        this.webView = this.findViewById(R.id.webView1);
        WebChromeClient chromeClient = new ChromeClient();
        this.webView.setWebChromeClient(chromeClient);

        // When the flag is off, the setting is left at the WebView's default instead of being set
        // to false explicitly.
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }
        this.webView.setWebViewClient(new PageClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // Built from the package name: for a package "x.y" this gives "/data/data/x.y/databases/".
        this.webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        this.webView.getSettings().setDomStorageEnabled(true);
        // Mixed-content mode and third-party cookie settings exist only from API 21, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }
        // Plugin state is set only on versions above ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }
        // With zoomEnabled, pinch zoom works but the on-screen zoom buttons stay hidden because
        // display controls are always false.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are not saved by the WebView. They go to another app as ACTION_VIEW with the
        // URL and MIME type, and if no app accepts that pair, IntentHelper.openUrl is tried with
        // the bare URL.
        this.webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(
                    String url,
                    String userAgent,
                    String contentDisposition,
                    String mimetype,
                    long contentLength
            ) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try {
                    Website242609.this.startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // Fall back to opening the URL itself.
                    IntentHelper.openUrl(Website242609.this.webView.getContext(), url);
                }
            }
        });

        // getStringExtra returns null when the extra is absent, so initialPage may be null below;
        // the check handles that.
        String initialPage = "";
        Intent activityIntent = this.getIntent();
        if (activityIntent != null) {
            initialPage = activityIntent.getStringExtra("com.mivorio.dev455241.app414934.NAVIGATION_PAGE");
        }
        if (initialPage == null || initialPage.equals("") || !isInsideAssetFolder(initialPage)) {
            if (savedInstanceState != null) {
                this.webView.restoreState(savedInstanceState);
            } else {
                this.webView.loadUrl(this.getString(R.string.Website242609_webview_content));
            }
        } else {
            String url = "file:///android_asset/Website242609" + initialPage;
            this.webView.loadUrl(url);
        }

        // Show content ad.
        AdLoader.showAd(this, this.findViewById(R.id.contentAdLayout), Ads.AdConfig.CONTENT);
    }

    /**
     * Percent-escapes are decoded and backslashes turned into slashes before splitting, so
     * "a%2F..%2Fb" and "a\..\b" both become "a/../b", which has a ".." segment and returns false.
     * A name such as "..x" is allowed because only an exact ".." segment is rejected.
     */
    private static boolean isInsideAssetFolder(String page) {
        String decoded = Uri.decode(page).replace('\\', '/');
        for (String segment : decoded.split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the content ad again in the same layout once the delayed ad load fires.
        AdLoader.showAd(this, this.findViewById(R.id.contentAdLayout), Ads.AdConfig.CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes the WebView and cookie syncing; onPause below reverses both steps in the same
        // order.
        this.invokeWebView("onResume");
        CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.invokeWebView("onPause");
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the WebView history in the bundle; onCreate restores it only when no valid asset
        // page is requested.
        this.webView.saveState(outState);
    }

    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the WebView history first, and only when there is no history does the
        // activity handle it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // If a page started loading before the menu existed, onPageStarted found no item, so the
        // spinner is applied here instead.
        this.refreshItem = menu.findItem(R.id.refresh);
        if (this.loading) {
            this.startLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The refresh item is consumed even when there is no WebView to reload.
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                this.webView.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        switch (requestCode) {
            case REQUESTED_PERMISSION_CODE:
                // allGranted starts as false for an empty result, so an interrupted request counts
                // as a denial; [GRANTED, DENIED] also gives false. After answering without
                // retaining the decision, both fields are cleared so a later result cannot answer
                // the same request twice.
                if ((this.geoCallback != null) && (this.geoOrigin != null)) {
                    boolean allGranted = grantResults.length > 0;
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break;
                        }
                    }
                    this.geoCallback.invoke(this.geoOrigin, allGranted, false);
                    this.geoCallback = null;
                    this.geoOrigin = null;
                } else {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private final class ChromeClient extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(
                String url,
                String databaseIdentifier,
                long currentQuota,
                long estimatedSize,
                long totalUsedQuota,
                WebStorage.QuotaUpdater quotaUpdater
        ) {
            // Grants twice the estimated size, e.g. an estimate of 5 MB raises the quota to 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }
        @Override
        public void onGeolocationPermissionsShowPrompt(
                final String origin,
                final GeolocationPermissions.Callback callback
        ) {
            // Geolocation is refused unless enabled for this activity.
            if (!Website242609.this.geolocationEnabled) {
                // Denies the origin without asking Android for location permission.
                callback.invoke(origin, false, false);
                return;
            }

            // See if we already have the permissions, and grant immediately, if we do.
            int coarseStatus = ContextCompat.checkSelfPermission(
                    Website242609.this, Manifest.permission.ACCESS_COARSE_LOCATION);
            int fineStatus = ContextCompat.checkSelfPermission(
                    Website242609.this, Manifest.permission.ACCESS_FINE_LOCATION);
            // Both permissions must already be held to grant at once; if either is missing, the
            // request path below runs.
            if ((coarseStatus == PackageManager.PERMISSION_GRANTED)
                    && (fineStatus == PackageManager.PERMISSION_GRANTED)) {
                callback.invoke(origin, true, false);
                return;
            }

            // Request the permission.
            Website242609.this.geoCallback = callback;
            Website242609.this.geoOrigin = origin;
            // A rationale dialog is shown if Android asks for one for either permission. OK issues
            // the permission request, while Cancel or dismissing the dialog denies the origin.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Website242609.this, Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(
                            Website242609.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                String requestMessage = Website242609.this.getString(
                        R.string.location_permission_request);
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Website242609.this, Website242609.locationPermissions,
                                        REQUESTED_PERMISSION_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Website242609.this.geoCallback.invoke(
                                        Website242609.this.geoOrigin, false, false);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Website242609.this.geoCallback.invoke(Website242609.this.geoOrigin, false, false);
                    }
                };
                AlertDialog.Builder alert = new AlertDialog.Builder(Website242609.this).setMessage(requestMessage).setPositiveButton(
                        android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener);
                alert.setOnCancelListener(cancelListener);
                alert.create().show();
            } else {
                // With no rationale needed, the permission request is issued directly and answered
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        Website242609.this, Website242609.locationPermissions,
                        REQUESTED_PERMISSION_CODE);
            }
        }
    }

    private final class PageClient extends WebViewClient {
        /**
         * Last URL routed through handleUrl or the launch helpers; the about:blank branch uses it
         * to return to where navigation was headed.
         */
        String lastUrl = "";

        /**
         * Records the URI as lastUrl before trying to start the intent. Any exception from
         * startActivity shows the given message unless it is 0, and false is returned; handleUrl
         * ignores this result and consumes the URL anyway.
         */
        private boolean launchIntentWithMessage(String action, Uri uri, int errorMessageResource) {
            this.lastUrl = uri.toString();
            try {
                Intent openIntent = new Intent(action, uri);
                Website242609.this.startActivity(openIntent);
                return true;
            } catch (Exception e) {
                if (errorMessageResource != 0) {
                    Toast.makeText(
                            Website242609.this.getApplicationContext(),
                            errorMessageResource,
                            Toast.LENGTH_SHORT
                    ).show();
                }
                return false;
            }
        }

        /**
         * Builds the intent with IntentHelper.buildSmsIntent from the URI and its scheme; any
         * failure shows the generic no-app message.
         */
        private boolean launchUriIntent(Uri uri, String scheme) {
            this.lastUrl = uri.toString();
            try {
                Intent openIntent = IntentHelper.buildSmsIntent(uri, scheme);
                Website242609.this.startActivity(openIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(
                        Website242609.this.getApplicationContext(),
                        R.string.no_app_found_to_open_url,
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        }

        /**
         * Returns true when the WebView must not load the URL itself and false to let it load.
         * Branch order matters: mivorio links come first, and sms/smsto go to their own intent
         * only when openExternally is off; otherwise they fall through to the external-open
         * branch.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Links recognized by isMivorioUri are consumed even when opening them fails; the
            // failure only shows a toast.
            if (UrlSchemeChecker.isMivorioUri(uri)) {
                if (!IntentHelper.openMivorioUri(Website242609.this, uri)) {
                    Toast.makeText(
                            Website242609.this.getApplicationContext(),
                            Website242609.this.getString(
                                    R.string.failed_to_open_url, UrlSchemeChecker.getDisplayUrl(uri)),
                                    Toast.LENGTH_SHORT
                    ).show();
                }
                this.lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call.
                this.launchIntentWithMessage(
                        Intent.ACTION_DIAL,
                        IntentFactory.prepareUri(UrlSchemeChecker.getDialUri(uri), 5432),
                        R.string.dialer_not_available
                );
                return true;
            } else if (!Website242609.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                this.launchUriIntent(IntentFactory.prepareUri(uri, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                this.launchIntentWithMessage(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_email_clients_configured
                );
                return true;
            } else if ("geo".equals(scheme)) {
                this.launchIntentWithMessage(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5418),
                        R.string.no_app_found_to_open_map_location
                );
                return true;
            } else if ("market".equals(scheme)) {
                this.launchIntentWithMessage(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5432),
                        R.string.no_app_found_to_open_market_link
                );
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                this.launchIntentWithMessage(
                        Intent.ACTION_VIEW,
                        IntentFactory.prepareUri(uri, 5383),
                        R.string.no_app_found_to_open_url
                );
                return true;
            } else if (Website242609.this.openExternally) {
                Uri newUri = null;
                String newUrlString = null;
                try {
                    if (UrlSchemeChecker.isInternalUri(uri)) {
                        this.lastUrl = urlString;
                        return false;
                    }
                    newUri = IntentFactory.prepareExternalUri(uri);
                    newUrlString = newUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), newUrlString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(
                                Website242609.this.getApplicationContext(),
                                R.string.no_app_found_to_open_url,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                    this.lastUrl = newUrlString;
                    return true;
                } catch (Exception e) {
                    if (UrlSchemeChecker.isInternalUri(uri)) {
                        Toast.makeText(
                                Website242609.this.getApplicationContext(),
                                Website242609.this.getString(
                                        R.string.failed_to_open_url,
                                        UrlSchemeChecker.formatDisplayUrl(UrlSchemeChecker.getDisplayUrl(uri))
                                ),
                                Toast.LENGTH_SHORT
                                ).show();
                        this.lastUrl = urlString;
                        return true;
                    } else if (newUri != null) {
                        Toast.makeText(
                                Website242609.this.getApplicationContext(),
                                Website242609.this.getString(R.string.failed_to_open_url,
                                        UrlSchemeChecker.getDisplayUrl(newUri)),
                                Toast.LENGTH_SHORT
                        ).show();
                        this.lastUrl = newUrlString;
                        return true;
                    }
                    Toast.makeText(
                            Website242609.this.getApplicationContext(),
                            Website242609.this.getString(R.string.failed_to_open_url,
                                    UrlSchemeChecker.getDisplayUrl(uri)),
                            Toast.LENGTH_SHORT
                    ).show();
                    this.lastUrl = urlString;
                    return true;
                }
            } else if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(urlString)) {
                // Re-navigate to the last URL, if we can.
                Uri lastValidUri = Uri.parse(this.lastUrl);
                boolean validRequest = false;
                if (lastValidUri != null) {
                    String lastScheme = lastValidUri.getScheme();
                    if ("mivorio".equals(lastScheme)
                            || ("tel".equals(lastScheme)) || "mailto".equals(lastScheme)
                            || "geo".equals(lastScheme) || "market".equals(lastScheme)
                            || "vnd.youtube".equals(lastScheme)
                            || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        validRequest = true;
                    }
                }
                if (validRequest) {
                    this.handleUrl(view, lastValidUri);
                    return true;
                }
                view.loadUrl(this.lastUrl);
                return true;
            } else {
                // Ordinary URLs are recorded and left for the WebView to load.
                this.lastUrl = urlString;
            }
            return false;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // This overload is used from API 24 and shares all routing with the string overload
            // through handleUrl.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Empty URLs are consumed without loading anything.
            if ((url == null) || url.equals("")) {
                this.lastUrl = url;
                return true;
            }

            return this.handleUrl(view, Uri.parse(url));
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Marks loading and shows the spinner if the menu already exists.
            Website242609.this.loading = true;
            Website242609.this.startLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the flag so a menu created later shows no spinner, and puts the plain refresh
            // icon back.
            Website242609.this.loading = false;

            if (Website242609.this.refreshItem != null) {
                MenuItemCompat.setActionView(Website242609.this.refreshItem, null);
            }

            // Persist cookies now that the page has loaded.
            CookieSyncManager.getInstance().sync();
        }
    }
}
