/*
 * Shows web content in a WebView under a toolbar, loading an asset page named by an intent extra,
 * a restored WebView state, or a start URL from string resources. The inner WebClient decides for
 * each navigation whether the URL stays in the WebView or goes to another app through an intent,
 * and it tracks the last URL so an about:blank load can be replayed. The inner ChromeClient
 * answers geolocation prompts, parking the origin and callback in fields until a dialog or
 * onRequestPermissionsResult with request code 1 resolves them. Page start and finish callbacks
 * set the loading flag and expand or collapse the refresh action view, which onCreateOptionsMenu
 * also reads because the menu can be built after a load has started. The pause and resume
 * callbacks pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev130378.app151528;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
import java.lang.reflect.Method;

// Displays a standard website inside the app with a WebView.
public class Website70321 extends MivorioActivity {
    /**
     * Assigned in onCreate; onKeyDown and onSaveInstanceState use it without a null check, so they
     * rely on onCreate having run first.
     */
    WebView webView;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why every use checks for null.
     */
    MenuItem refreshMenuItem;
    /**
     * -1 means unset; onCreate replaces it with ColorNames.getDefault.
     */
    int backgroundMode = -1;
    private int pendingValue = -1;

    // Manually look for and invoke a method on the WebView if it is available,
    // for example onPause or onResume.
    private static final void invokeWebViewMethod(WebView webView, String methodName)
    {
        // The method is looked up by name through reflection, so the call compiles whatever
        // methods the WebView class declares. A null view, a missing method and an exception
        // thrown by the invoked method all end with nothing happening.
        if(webView != null)
        {
            try
            {
                // getMethod finds only public methods that take no arguments, including inherited
                // ones.
                Method methodCall = WebView.class.getMethod(methodName);
                methodCall.invoke(webView);
            }
            catch(final NoSuchMethodException e)
            {

            }
            catch(final IllegalAccessException e)
            {

            }
            catch(final InvocationTargetException e)
            {

            }
        }
    }

    /**
     * While false, the sms/smsto branch of handleUrl is live and the branch that sends every
     * non-web URL to outside apps is never reached.
     */
    private boolean externalHandler = false;
    /**
     * Handles storage quota and geolocation requests coming from page content.
     */
    private final class ChromeClient extends WebChromeClient
    {
        @Override
        public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long currentQuota, final long estimatedSize, final long totalUsedQuota, final WebStorage.QuotaUpdater qutoaUpdater)
        {
            // Grants twice the estimated size, so a 5 MB estimate gets a 10 MB quota.
            qutoaUpdater.updateQuota(estimatedSize*2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {

            // The third argument, false, tells the WebView not to retain the answer, so the page
            // may prompt again later.
            if(!geolocationEnabled)
            {
                callback.invoke(origin, false, false);
            }
            else
            {
                // If we have already been granted permission then allow it right away
                if(ContextCompat.checkSelfPermission(Website70321.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(Website70321.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                    return;
                }

                // Stored before asking so the dialog handlers and onRequestPermissionsResult can
                // answer later. A new prompt replaces an unanswered one.
                pendingGeoCallback = callback;
                pendingGeoOrigin = origin;
                // Returns true when the user has denied before, so an explanation is shown first;
                // otherwise the system request is made directly.
                if(ActivityCompat.shouldShowRequestPermissionRationale(Website70321.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website70321.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                {
                    final String message = getString(R.string.location_permission_request);
                    final DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The same listener serves both buttons, so which tells them apart: OK
                            // asks the system, Cancel denies at once.
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Website70321.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                    break;
                            }
                        }
                    };

                    // Covers back-press or outside-touch dismissal, which calls neither button
                    // handler.
                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Dialog was cancelled so don't grant permission
                            pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                        }
                    };

                    final AlertDialog dialog = new AlertDialog.Builder(Website70321.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, clickHandler)
                            .setNegativeButton(android.R.string.cancel, clickHandler)
                            .setOnCancelListener(cancelListener)
                            .create();

                    dialog.show();
                    return;
                }
                else
                {
                    // The answer arrives in onRequestPermissionsResult with request code 1, where
                    // the stored callback is invoked.
                    ActivityCompat.requestPermissions(Website70321.this, locationPermissions, 1);
                }
            }
        }
    }

    /**
     * Together with pendingGeoOrigin, set only while a location request is outstanding and cleared
     * once it is answered with code 1.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Set by onPageStarted and cleared by onPageFinished, so onCreateOptionsMenu can restore the
     * refresh state.
     */
    private boolean loading = false;

    @Override
    public String[] getParentClassNamesArray()
    {
        Resources r= getResources();
        // Names come from a string-array resource, not from code.
        return r.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Shared by all instances; the static block creates it once when the class loads.
     */
    private static MivorioActivity.ThemeHelper parentChecker = null;
    static{
        parentChecker = new MivorioActivity.ThemeHelper();
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachable only when the helper finds the theme named "material" on this activity.
        return parentChecker.hasTheme(this, "material");
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same layout that onCreate loads into, after the parent's
        // delayed-load work.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER, true);
    }

    /**
     * Routes navigations and tracks page loading. shouldOverrideUrlLoading returning true means
     * the app handled the URL; false lets the WebView load it.
     */
    private final class WebClient extends WebViewClient
    {
        /**
         * Starts empty and is updated by most branches of handleUrl; the about:blank branch reads
         * it.
         */
        String lastUrl = "";

        /**
         * Newer platforms call this overload; it forwards the request URL to the same handleUrl
         * logic as the string overload.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            return handleUrl(view, uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // An empty or null URL is consumed so nothing loads, and lastUrl records that value.
            if(url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }

        /**
         * lastUrl is recorded before trying, so it changes even when no app can take the intent.
         * Returns true on start and false after a toast; callers ignore the result.
         */
        private boolean launchUriIntent(final Uri uri, String scheme)
        {
            lastUrl = uri.toString();

            try{
                Intent i = BrowserUtils.createIntent(uri, scheme);
                startActivity(i);
                return true;
            }
            catch(Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * An errorId of 0 suppresses the toast. Any exception from startActivity counts as
         * failure.
         */
        private boolean startActivityForUri(final String action, final Uri uri, final int errorId)
        {
            lastUrl = uri.toString();

            try {
                Intent i = new Intent(action, uri);
                startActivity(i);
                return true;
            }
            catch(Exception e)
            {
                if(errorId != 0) {
                    Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
                }
            }

            return false;
        }

        /**
         * Order matters: the UrlChecks app-URI test runs first, then the fixed schemes, so tel,
         * mailto, geo and the others go to apps even when externalHandler is set.
         */
        private boolean handleUrl(final WebView view, final Uri uri)
        {
            final String scheme = uri.getScheme();
            final String url = uri.toString();

            // The helper tries to open the URI itself; either way the URL is consumed and never
            // loaded in the WebView.
            if(UrlChecks.isMivorioUri(uri))
            {
                if(!BrowserUtils.tryOpenUri(Website70321.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }

            // Handle a few special URL types that we can make some
            // auto-guesses for.
            // tel, sms, and mailto - launch native app
            // geo - launch a map app
            if("tel".equals(scheme))
            {
                // The phone number is extracted and rebuilt before dialing; ACTION_DIAL opens the
                // dialer without placing the call.
                startActivityForUri(Intent.ACTION_DIAL, UriBuilder.build(UrlChecks.getPhoneNumber(uri), 5432), R.string.dialer_not_available);
                return true;
            }
            else if(!externalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                launchUriIntent(UriBuilder.build(uri, 5432), scheme);
                return true;
            }
            else if("mailto".equals(scheme))
            {
                startActivityForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }
            else if("geo".equals(scheme))
            {
                startActivityForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if("market".equals(scheme))
            {
                startActivityForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if("vnd.youtube".equals(scheme))
            {
                startActivityForUri(Intent.ACTION_VIEW, UriBuilder.build(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }
            else if(externalHandler)
            {
                // If we are set to launch any content regardless of domain, we are always done
                // Use the default handler for the provided type of url.
                Uri preparedUri = null;
                String targetUrl = null;
                try {

                    // Some URLs are still loaded inside the WebView
                    if(UrlChecks.isWebUrl(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    preparedUri = UriBuilder.fallbackUri(uri);

                    targetUrl = preparedUri.toString();

                    try {
                        BrowserUtils.openUrl(view.getContext(), targetUrl);
                    }
                    catch(final android.content.ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = targetUrl;
                    return true;
                }
                catch(Exception e)
                {
                    if(UrlChecks.isWebUrl(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.formatForDisplay(UrlChecks.getDisplayText(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if(preparedUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(preparedUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = targetUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlChecks.getDisplayText(uri)), Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = url;
                    return true;
                }
            }
            else if("file:///android_asset/webkit/".equals(url))
            {
                return false;
            }
            else if("about:blank".equalsIgnoreCase(url))
            {
                // Handle the previous URL again if it has a native scheme, otherwise reload it.
                Uri blankUri = Uri.parse(lastUrl);

                boolean isNative = false;
                if(blankUri != null)
                {
                    String blankScheme = blankUri.getScheme();
                    // Matches the schemes this method dispatches outward. For example, lastUrl
                    // "geo:0,0" has scheme geo, so it counts as native and the map intent is sent
                    // again.
                    isNative = "mivorio".equals(blankScheme) || "tel".equals(blankScheme) || "mailto".equals(blankScheme) || "geo".equals(blankScheme) || "market".equals(blankScheme) || "vnd.youtube".equals(blankScheme) || "sms".equals(blankScheme) || "smsto".equals(blankScheme);
                }
                if(isNative)
                {
                    // Re-dispatches through the same branches, which also update lastUrl.
                    handleUrl(view, blankUri);
                    return true;
                }
                else
                {
                    // A non-native previous URL is loaded again in place of the blank page.
                    view.loadUrl(lastUrl);
                    return true;
                }
            }
            else
            {
                // Ordinary URLs are remembered so a later about:blank can return to them.
                lastUrl = url;

                // Continue loading this URL inside the embedded web view
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clearing the flag here keeps onCreateOptionsMenu from expanding the indicator again
            // after the page is done.
            loading = false;
            if(refreshMenuItem != null)
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Flushes cookies received while loading so they persist.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // Also expands the refresh item if the menu already exists; otherwise
            // onCreateOptionsMenu does it.
            loading = true;
            startRefreshIndicator();
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        }
    }

    /**
     * False as initialised, so onCreate leaves geolocation off in the settings and ChromeClient
     * denies every prompt.
     */
    private boolean geolocationEnabled = false;

    /**
     * Both permissions are requested together; the result counts as granted only if every entry is
     * granted.
     */
    private static final String[] locationPermissions = new String[]{ Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    /**
     * Drives four zoom and viewport settings in onCreate.
     */
    private boolean zoomEnabled = true;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        // Code 1 matches both requestPermissions calls in ChromeClient; other codes, or a result
        // with no pending callback, go to the parent.
        if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
        {
            // An empty grantResults, as when the request is interrupted, leaves this false, so
            // location is denied.
            boolean allGranted = false;
            // If we successfully get permission then let the WebView
            // know we have permission to access the location
            if(grantResults.length > 0)
            {
                allGranted = true;
                for(int index=0; index<grantResults.length; index+=1)
                {
                    if(grantResults[index] != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
                }
            }
            // The fields are cleared after answering so a repeated result does not invoke the
            // callback twice.
            pendingGeoCallback.invoke(pendingGeoOrigin, allGranted, false);
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event){
        // Back walks the WebView history first; only when there is none does the activity handle
        // it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs after the parent's onPause so the WebView stops its work while the activity is
        // hidden.
        invokeWebViewMethod(webView, "onPause");

        // Paired with startSync in onResume so cookie syncing runs only while the activity is in
        // the foreground.
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod(webView, "onResume");

        CookieSyncManager.getInstance().startSync();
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the -1 default from ColorNames before the view is set up.
        if(backgroundMode == -1) backgroundMode = ColorNames.getDefault(this);

        setToolbarTitle(R.string.Website70321_activity_title);

        // Create the cookie sync manager
        CookieSyncManager.createInstance(this);

        // Set up the webview
        webView = (WebView)findViewById(R.id.webView1);
        // Must be set before any load so geolocation and quota callbacks reach ChromeClient.
        webView.setWebChromeClient(new ChromeClient());

        // When geolocation is off, the setting is left at its default.
        if(geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new WebClient());

        // Required settings to make Javascript work
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets scripts open windows without a user gesture.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        // Builds the database directory from the app's package name.
        webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            // Handle mixed content in compatibility mode
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

            // Third-party cookies have to be enabled per WebView on these versions.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        if(android.os.Build.VERSION.SDK_INT > 7)
        {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        //Set zoom
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Pinch zoom works, but the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        // With wide viewport, pages that declare a width lay out at that width, and overview mode
        // zooms out to fit it on screen.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);


        // Hand downloads to an app that can view them
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Downloads are first offered to an app that views this MIME type; only
                // ActivityNotFoundException leads to the fallback.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try {
                    startActivity(i);
                    return;
                }
                catch (android.content.ActivityNotFoundException e) {

                }

                // Fall back to opening the URL directly
                try {
                    // The fallback opens the URL without a type, and a toast shows if that fails
                    // too.
                    BrowserUtils.openUrl(webView.getContext(), url);
                }
                catch (android.content.ActivityNotFoundException e) {
                    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                }
            }
        });

        String activityData = "";

        Intent activityIntent = getIntent();
        if(activityIntent != null)
        {
            // getStringExtra returns null when the extra is absent, which the check below handles.
            activityData = activityIntent.getStringExtra("com.mivorio.dev130378.app151528.NAVIGATION_PAGE");
        }

        if(activityData != null && !activityData.equals(""))
        {
            String filename = "file:///android_asset/Website70321" + activityData;
            webView.loadUrl(filename);
        }
        else
        {
            // Restore the saved page or load the start page
            if(savedInstanceState != null) {
                // Restores history and the current page saved by onSaveInstanceState.
                webView.restoreState(savedInstanceState);
            }
            else {
                // On a first launch without an extra, the start URL comes from a string resource.
                webView.loadUrl(this.getString(R.string.Website70321_webview_content));
            }
        }

        // Loads the same banner that onDelayedAdLoad loads into this layout.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.BANNER, true);
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        WebView webView = this.webView;
        // The WebView's history and state also go into the bundle. onCreate restores them.
        webView.saveState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Website70321_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // A fixed label reported as the activity type.
        return "Website";
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so the page callbacks can expand and collapse this item's action view.
        refreshMenuItem = menu.findItem(R.id.refresh);

        // A load may have started before the menu existed, so the indicator is shown now.
        if(loading)
        {
            startRefreshIndicator();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.refresh: {
                if(webView != null)
                {
                    // Reloads the current page, which raises onPageStarted and shows the indicator
                    // again.
                    webView.reload();
                }
                // The refresh item is consumed even if the WebView is not ready yet.
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    protected final void startRefreshIndicator()
    {
        // Expanding the action view shows the refresh indicator; onPageFinished collapses it.
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }
}
