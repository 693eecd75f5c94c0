/*
 * Hosts one WebView screen and loads into it, in priority order, a bundled asset page named by an
 * intent extra, a saved WebView state, or a page URL from resources. The WebView's pause/resume
 * calls and cookie syncing follow the activity lifecycle. WebViewClientImpl intercepts navigation:
 * tel, sms, mailto, geo, market and vnd.youtube links are rebuilt through UriBuilder and handed to
 * other apps, while plain URLs load in place, and lastUrl records each target so an about:blank
 * navigation can be redirected. ChromeClientImpl answers quota and geolocation prompts, parking a
 * prompt in pendingGeoCallback and pendingGeoOrigin until the location permission request
 * resolves.
 */
package com.mivorio.dev130378.app151528;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Website70319 extends MivorioActivity {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * about the current theme.
     */
    private static MivorioActivity.ThemeHelper appHelper = new MivorioActivity.ThemeHelper();
    WebView webView;
    MenuItem refreshMenuItem;
    // allow us to cache parent index
    int cachedParentIndex = -1;

    /**
     * Lets onRequestPermissionsResult tell location results apart from requests made elsewhere,
     * which go to the superclass.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;
    /**
     * Fine and coarse location are requested together, and the grant counts only when every
     * returned result is granted.
     */
    private static String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private int pendingRequestCode = -1;

    /**
     * When true, sms and smsto links skip their own branch, and any other non-web scheme not
     * matched earlier goes to the external fallback branch in handleUrlOverride.
     */
    private boolean openExternally = false;
    /**
     * Set in onPageStarted and cleared in onPageFinished, so a menu inflated during a load can
     * still show the loading indicator.
     */
    private boolean pageLoading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the prompt handler; while false,
     * every page request for location is refused at once.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives five zoom and viewport settings together in onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Holds a geolocation prompt between the permission request and its answer;
     * onRequestPermissionsResult acts only while both this and the origin are set, then clears
     * them.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;


    /**
     * Calls a public no-argument WebView method by name through reflection. Lookup, access and
     * invocation exceptions are caught and dropped, so a name WebView lacks becomes a no-op, and a
     * null webView returns before any lookup.
     */
    private void invokeWebViewMethod(String name) {
        if (webView == null) {
            return;
        }
        try {
            WebView.class.getMethod(name).invoke(webView);
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing, which is why onCreateOptionsMenu checks pageLoading again.
     */
    protected final void showLoadingIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website70319_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation is offered only while the "material" theme is active.
        return appHelper.hasTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if cached index is unset, retrieve it
        if (cachedParentIndex == -1) {
            // Runs only while the field still holds its -1 "unset" marker.
            cachedParentIndex = ColorNames.getDefault(this);
        }

        setToolbarTitle(R.string.Website70319_activity_title);

        // Must precede every CookieSyncManager.getInstance call in onResume, onPause and
        // onPageFinished.
        CookieSyncManager.createInstance(this);

        webView = (WebView) findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClientImpl());
        if (geolocationEnabled) {
            // The setting is only switched on here, never explicitly off, so the WebView default
            // applies while the flag is false.
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(new WebViewClientImpl());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Database files go under the app's own data directory, built from the package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        // Both mixed-content mode and the per-WebView third-party cookie switch exist only from
        // API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if (Build.VERSION.SDK_INT > 7) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // Pinch zoom follows zoomEnabled while the on-screen zoom buttons stay hidden whatever the
        // flag says.
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // Downloads are not saved here; the URL is offered to any app that views its MIME type,
        // then to BrowserUtils.openUrl, and a toast appears only if both attempts find no
        // activity.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url),mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // couldn't find an activity to handle that, fall back to user's browser
                    try {
                        BrowserUtils.openUrl(webView.getContext(), url);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // getStringExtra can return null, so the check below treats null and empty alike as "no
        // page".
        String page = "";

        // check for a navigation page in the extras
        Intent intent = getIntent();
        if (intent != null) {
            page = intent.getStringExtra("com.mivorio.dev130378.app151528.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            String url = "file:///android_asset/Website70319" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website70319_webview_content));
        }

        // The layout must contain contentAdLayout; onDelayedAdLoad repeats the same banner load.
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout, AdConfig.AdPlacement.BANNER, true);
	}

    /**
     * Keeps the refresh item for the loading indicator and shows it at once if a page began
     * loading before the menu was built.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentLayout, AdConfig.AdPlacement.BANNER, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks the WebView's history first; only with no history left does the key reach
            // the superclass.
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
	    return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the refresh item is handled here; returning true after reload consumes the
        // selection even when webView is null.
        if (id != R.id.refresh) {
            // delegate to MivorioActivity
            return super.onOptionsItemSelected(item);
        }

        if (webView != null) {
            webView.reload();
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, which resumes the WebView and restarts cookie syncing in the same
        // order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Both pending values must be set, so a late or repeated result for this code with no
        // parked prompt falls through to the superclass.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE && pendingGeoCallback != null && pendingGeoOrigin != null) {
            boolean granted = true;
            // An empty result array counts as denied; results of [granted, denied] also give false
            // because each entry must be granted.
            if (grantResults.length > 0) {
                for (int permission : grantResults) {
                    if (permission != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            } else {
                granted = false;
            }

            // invoke the pending geo callback
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
            // Cleared after use so a later result cannot answer the same prompt twice.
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the WebView history in the bundle; onCreate restores it only when no page extra
        // is present.
        webView.saveState(savedInstanceState);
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
        // The layout supplies webView1 and contentAdLayout, which onCreate looks up by id.
        setContentView(R.layout.webview_main);
    }

    private final class ChromeClientImpl extends WebChromeClient {
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize,
                                            long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grants double the estimated size, e.g. an estimate of 5000 bytes yields a quota of
            // 5000 * 2 = 10000.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Refuses without retaining the decision, so the page may ask again.
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
                return;
            }

            // check for the required permissions
            if (android.support.v4.content.ContextCompat.checkSelfPermission(Website70319.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    android.support.v4.content.ContextCompat.checkSelfPermission(Website70319.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // invoke the callback
                callback.invoke(origin, true, false);
            } else {
                // we need to get the user to grant permission, first check if they have already
                // seen (and denied) the request
                pendingGeoCallback = callback;
                // Parked for onRequestPermissionsResult or the dialog listeners below to answer.
                pendingGeoOrigin = origin;

                // A rationale is shown if the system reports that either permission warrants one;
                // otherwise the system dialog is launched directly.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website70319.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                        ActivityCompat.shouldShowRequestPermissionRationale(Website70319.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // we need to show the rationale for the request, then launch the OS
                    // permission dialog
                    String message = getString(R.string.location_permission_request);
                    // OK launches the system request, whose answer reaches
                    // onRequestPermissionsResult; Cancel refuses the parked prompt at once.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case Dialog.BUTTON_POSITIVE:
                                    // launch the OS permission dialog
                                    ActivityCompat.requestPermissions(Website70319.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
                                    break;
                                case Dialog.BUTTON_NEGATIVE:
                                    // invoke the pending geo callback
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        }
                    };
                    // Dismissing the dialog without a button also refuses the parked prompt.
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            // invoke the pending geo callback
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };
                    new android.support.v7.app.AlertDialog.Builder(Website70319.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, listener)
                            .setNegativeButton(android.R.string.cancel, listener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // no need to show the rationale, launch the OS permission dialog
                    ActivityCompat.requestPermissions(Website70319.this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE);
                }
            }
        }
    }

    private final class WebViewClientImpl extends WebViewClient {
        /**
         * Most branches of handleUrlOverride and the helpers below update this, so it tracks the
         * latest navigation target or handed-off URI.
         */
        String lastUrl = "";

        /**
         * Records the URI before trying, builds the intent through BrowserUtils.createIntent, and
         * turns any exception into a toast and a false result.
         */
        private boolean openIntentUri(Uri urlUri, String scheme) {
            lastUrl = urlUri.toString();

            try {
                Intent intent = BrowserUtils.createIntent(urlUri, scheme);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * Returning true tells the WebView not to load the URL; false lets it load. Branches are
         * checked in order, so a scheme matched early never reaches the openExternally branch.
         */
        private boolean handleUrlOverride(WebView view, Uri urlUri) {
            String scheme = urlUri.getScheme();
            String url = urlUri.toString();

            // Always consumed, whether or not BrowserUtils.tryOpenUri succeeds; a failure only
            // adds a toast.
            if (UrlChecks.isMivorioUri(urlUri)) {
                // open the URL
                if (!BrowserUtils.tryOpenUri(Website70319.this, urlUri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(urlUri)), Toast.LENGTH_SHORT).show();
                }

                lastUrl = urlUri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The phone number is pulled out of the URI before UriBuilder rebuilds it for the
                // dialer.
                String contactId = UrlChecks.getPhoneNumber(urlUri);

                Uri uri = UriBuilder.build(contactId, 5432);
                startActivityForUri(Intent.ACTION_DIAL, uri, R.string.dialer_not_available);
                return true;
            } else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // open the default messaging app
                Uri uri = UriBuilder.build(urlUri, 5432);
                // The boolean result is ignored; the link is consumed even if no messaging app
                // opens.
                openIntentUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                Uri uri = UriBuilder.build(urlUri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                Uri uri = UriBuilder.build(urlUri, 5418);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                Uri uri = UriBuilder.build(urlUri, 5432);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                Uri uri = UriBuilder.build(urlUri, 5383);
                startActivityForUri(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (openExternally) {
                String appUrl = null;
                Uri appUri = null;

                try {
                    boolean isWebUrl = UrlChecks.isWebUrl(urlUri);
                    if (isWebUrl) {
                        lastUrl = url;
                        return false;
                    } else {
                        // A null result falls through to the failure toasts below; an exception is
                        // caught and also ends there.
                        appUri = UriBuilder.fallbackUri(urlUri);
                    }

                    // if we get here, we can open the "appUri"...
                    if (appUri != null) {
                        appUrl = appUri.toString();

                        try {
                            BrowserUtils.openUrl(view.getContext(), appUrl);
                        } catch (ActivityNotFoundException ex) {
                            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }

                        lastUrl = appUrl;
                        return true;
                    }
                } catch (Exception ex) {
                    // ignore
                }

                // if we get here, we could not determine how to open the given URL
                if (!UrlChecks.isWebUrl(urlUri)) {
                    // Falls back to the original URI's text when no converted URI was produced.
                    if (appUri != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(appUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = appUrl;
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(urlUri)), Toast.LENGTH_SHORT).show();

                        lastUrl = url;
                    }
                } else {
                    // Reached for web URLs only when isWebUrl threw inside the try block.
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayText(urlUri))), Toast.LENGTH_SHORT).show();

                    lastUrl = url;
                }

                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // if the URL is "about:blank", try looking at the last known URL
                boolean checkLastUrl = false;
                // Parses whatever URL was recorded last; with nothing recorded this is the empty
                // string.
                urlUri = Uri.parse(lastUrl);

                if (urlUri != null) {
                    // check the scheme to see if this is something that should be handled
                    // by a natively-installed app (e.g. tel:, geo:); if so, we should load
                    // it by recursively calling this routine...
                    scheme = urlUri.getScheme();
                    // The same schemes handled by the earlier branches, so the nested call below
                    // is sent to an app instead of loading blank.
                    checkLastUrl = ("mivorio".equals(scheme) || "tel".equals(scheme) || "mailto".equals(scheme) ||
                                    "geo".equals(scheme) || "market".equals(scheme) || "vnd.youtube".equals(scheme) ||
                                    "sms".equals(scheme) || "smsto".equals(scheme));
                }

                // The nested call sees lastUrl's scheme, not about:blank, so it cannot enter this
                // branch again.
                if (checkLastUrl) {
                    // special case where we need to handle
                    handleUrlOverride(view, urlUri);
                    return true;
                } else {
                    // load the last known URL
                    view.loadUrl(lastUrl);
                    // Reloads the last recorded URL in place of the blank page.
                    return true;
                }
            } else {
                // Ordinary URLs load in the WebView and become the new lastUrl.
                lastUrl = url;
                return false;
            }
        }

        /**
         * API 24+ overload; both overloads share handleUrlOverride.
         */
        @TargetApi(24)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlOverride(view, request.getUrl());
        }

        /**
         * A failureMessageId of 0 suppresses the toast; any exception while starting the activity
         * yields false.
         */
        private boolean startActivityForUri(String action, Uri uri, int failureMessageId) {
            lastUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (Exception ex) {
                if (failureMessageId != 0) {
                    // invoke the toast
                    Toast.makeText(getApplicationContext(), failureMessageId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is consumed without loading, and lastUrl takes that value.
            if (url != null && !url.equals("")) {
                Uri urlUri = Uri.parse(url);
                return handleUrlOverride(view, urlUri);
            } else {
                lastUrl = url;
                return true;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
		    // Clears the flag and indicator, then flushes cookies so they persist after the page
		    // finishes.
		    pageLoading = false;

            if (refreshMenuItem != null) {
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            }

            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Sets the flag first so a menu inflated mid-load also shows the indicator.
            pageLoading = true;

            showLoadingIndicator();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        /**
         * Adds no interception; every request goes through the default handling.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }
}
