/*
 * Hosts a WebView page inside an activity and decides where each link goes. onCreate configures
 * the view, then loads a page from one of three sources: an asset file named by an intent extra,
 * state saved by onSaveInstanceState, or a URL held in a string resource. WebPageClient.handleUrl
 * sends special schemes to other apps through intents and, when openLinksExternally is set, sends
 * non-web links to a browser. ChromeClient, onRequestPermissionsResult and the pending callback
 * and origin fields together answer page geolocation requests. The pageLoading flag and the
 * refresh menu item keep the refresh indicator in step with page loads, while the lifecycle
 * methods pause and resume the WebView and cookie syncing.
 */
package com.mivorio.dev130378.app151528;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Custompage77393 extends MivorioActivity
{
  /**
   * Shared by every instance; it is used only to check for the "material" theme in
   * isParentReachable.
   */
  private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
  /**
   * Stays null until onCreateOptionsMenu runs, so every use checks it for null first.
   */
  private MenuItem refreshItem;
  /**
   * While false, every page geolocation prompt is denied at once and onCreate leaves WebView
   * geolocation off; nothing in this class assigns it.
   */
  private boolean geolocationEnabled = false;
  private static String[] locationPermissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
  /**
   * Holds the WebView callback while a runtime permission request or the rationale dialog is
   * pending; onRequestPermissionsResult answers it and then clears it.
   */
  private GeolocationPermissions.Callback pendingGeoCallback = null;
  private String pendingGeoOrigin = null;

  /**
   * -1 means no theme is chosen yet; onCreate replaces it with ColorNames.getDefault.
   */
  int themeResId = -1;

  WebView webView;
  /**
   * Set by onPageStarted and cleared by onPageFinished, so a menu created mid-load can still show
   * the refresh indicator.
   */
  private boolean pageLoading = false;
  // When set, links that are not loaded inside the page are handed to another app
  private boolean openLinksExternally = true;
  /**
   * Applied to all four zoom and viewport settings in onCreate together.
   */
  private boolean zoomEnabled = true;

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it. A
   * missing method, an access error or an exception thrown inside the call is swallowed, and a
   * null webView turns the call into a no-op.
   */
  private void invokeWebViewMethod(String paramString)
  {
    if (this.webView == null)
      return;
    try
    {
      WebView.class.getMethod(paramString).invoke(this.webView);
      return;
    }
    catch (NoSuchMethodException localNoSuchMethodException)
    {
      return;
    }
    catch (IllegalAccessException localIllegalAccessException)
    {
      return;
    }
    catch (InvocationTargetException localInvocationTargetException)
    {
    }
  }

  /**
   * Handles storage quota and geolocation prompts that the page raises.
   */
  private final class ChromeClient extends WebChromeClient
  {
    private ChromeClient()
    {
    }

    @Override
    public final void onExceededDatabaseQuota(String paramString1, String paramString2, long paramLong1, long paramLong2, long paramLong3, WebStorage.QuotaUpdater paramQuotaUpdater)
    {
      // The fourth argument is the estimated database size, so an estimate of 5 MB gives the page
      // a 10 MB quota.
      paramQuotaUpdater.updateQuota(2L * paramLong2);
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String paramString, final GeolocationPermissions.Callback paramCallback)
    {
      if (!geolocationEnabled)
      {
        paramCallback.invoke(paramString, false, false);
        return;
      }

      // 0 is PERMISSION_GRANTED. Access is allowed only when both location permissions are held,
      // and the final false means the WebView does not remember the grant.
      if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage77393.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && android.support.v4.content.ContextCompat.checkSelfPermission(Custompage77393.this, "android.permission.ACCESS_COARSE_LOCATION") == 0)
      {
        paramCallback.invoke(paramString, true, false);
        return;
      }

      // Stored before any request so that the dialog listeners and onRequestPermissionsResult can
      // answer the same callback later.
      pendingGeoCallback = paramCallback;
      pendingGeoOrigin = paramString;
      // When neither permission needs a rationale, the system request runs directly. Request code
      // 1 is the only code that onRequestPermissionsResult treats as a location request.
      if (!ActivityCompat.shouldShowRequestPermissionRationale(Custompage77393.this, "android.permission.ACCESS_FINE_LOCATION") && !ActivityCompat.shouldShowRequestPermissionRationale(Custompage77393.this, "android.permission.ACCESS_COARSE_LOCATION"))
      {
        ActivityCompat.requestPermissions(Custompage77393.this, locationPermissions, 1);
        return;
      }

      String str = getString(com.mivorio.dev130378.app151528.R.string.location_permission_request);

      DialogInterface.OnClickListener local2 = new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface paramDialogInterface, int paramInt)
        {
          // -1 is BUTTON_POSITIVE and leads to the system request. -2 is BUTTON_NEGATIVE and
          // denies the pending origin.
          switch (paramInt)
          {
            case -1:
              ActivityCompat.requestPermissions(Custompage77393.this, locationPermissions, 1);
              return;
            case -2:
              pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
              return;
            default:
              return;
          }
        }
      };

      // Dismissing the dialog with back or an outside tap counts as a denial.
      DialogInterface.OnCancelListener local3 = new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface paramDialogInterface)
        {
          pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
        }
      };

      new android.support.v7.app.AlertDialog.Builder(Custompage77393.this).setMessage(str).setPositiveButton(android.R.string.ok, local2).setNegativeButton(android.R.string.cancel, local2).setOnCancelListener(local3).create().show();
    }
  }

  /**
   * Routes navigation. lastUrl keeps the most recently handled URL so that a later about:blank
   * load can replay it.
   */
  private final class WebPageClient extends WebViewClient
  {
    String lastUrl = "";

    /**
     * lastUrl is updated before the launch, so it changes even when no app can handle the intent
     * and the toast is shown.
     */
    private boolean launchExternalApp(Uri paramUri, String paramString)
    {
      lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = BrowserUtils.createIntent(paramUri, paramString);
        startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
      }
      Toast.makeText(getApplicationContext(), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
      return false;
    }

    /**
     * Returns true when the WebView must not load the URI itself and false when it should load it.
     * The scheme checks run in order and stop at the first match, so tel, mailto, geo, market and
     * vnd.youtube links go to other apps whether or not openLinksExternally is set.
     */
    private boolean handleUrl(WebView paramWebView, Uri paramUri)
    {
      String uriScheme = paramUri.getScheme();
      String url = paramUri.toString();

      // URIs that match isMivorioUri are handed to BrowserUtils.tryOpenUri. Any failure is only
      // reported with a toast, and the navigation is consumed either way.
      if (UrlChecks.isMivorioUri(paramUri))
      {
        if (!BrowserUtils.tryOpenUri(Custompage77393.this, paramUri))
          Toast.makeText(getApplicationContext(), getString(com.mivorio.dev130378.app151528.R.string.failed_to_open_url, new Object[] { UrlChecks.getDisplayText(paramUri)}), Toast.LENGTH_SHORT).show();
        lastUrl = paramUri.toString();
        return true;
      }

      if ("tel".equals(uriScheme))
      {
        // ACTION_DIAL only fills in the dialer with the number; it does not place a call.
        launchIntentWithFallback("android.intent.action.DIAL", UriBuilder.build(UrlChecks.getPhoneNumber(paramUri), 5432), com.mivorio.dev130378.app151528.R.string.dialer_not_available);
        return true;
      }

      // The sms and smsto schemes are handled here only when external links are off. When they are
      // on, these links drop into the external-link branch below.
      if ((!openLinksExternally) && (("sms".equals(uriScheme)) || ("smsto".equals(uriScheme))))
      {
        launchExternalApp(UriBuilder.build(paramUri, 5432), uriScheme);
        return true;
      }

      if ("mailto".equals(uriScheme))
      {
        launchIntentWithFallback("android.intent.action.VIEW", UriBuilder.build(paramUri, 5418), com.mivorio.dev130378.app151528.R.string.no_email_clients_configured);
        return true;
      }

      if ("geo".equals(uriScheme))
      {
        launchIntentWithFallback("android.intent.action.VIEW", UriBuilder.build(paramUri, 5418), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_map_location);
        return true;
      }

      if ("market".equals(uriScheme))
      {
        launchIntentWithFallback("android.intent.action.VIEW", UriBuilder.build(paramUri, 5432), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_market_link);
        return true;
      }

      if ("vnd.youtube".equals(uriScheme))
      {
        launchIntentWithFallback("android.intent.action.VIEW", UriBuilder.build(paramUri, 5383), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_url);
        return true;
      }

      // In this branch every URI either loads in the view (web URLs pass isWebUrl and return
      // false) or is rewritten by UriBuilder.fallbackUri and opened in a browser. As a result, the
      // code after this block runs only when openLinksExternally is false.
      if (openLinksExternally)
      {
        Uri localUri = null;
        String browserUrl = null;
        try
        {
          boolean isSpecialUri = UrlChecks.isWebUrl(paramUri);
          if (isSpecialUri)
          {
            lastUrl = url;
            return false;
          }
          localUri = UriBuilder.fallbackUri(paramUri);
          browserUrl = localUri.toString();
          try
          {
            // ActivityNotFoundException is caught here so that a missing browser does not reach
            // the outer catch. The navigation is still consumed.
            BrowserUtils.openUrl(paramWebView.getContext(), browserUrl);
          }
          catch (ActivityNotFoundException localActivityNotFoundException2)
          {
            Toast.makeText(getApplicationContext(), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = browserUrl;
          return true;
        }
        catch (Exception localException)
        {
          // Reached when an exception leaves the outer try. The message depends on whether the URI
          // is a web URL and, failing that, on whether a fallback URI had been built.
          if (UrlChecks.isWebUrl(paramUri))
          {
            Context localContext = Custompage77393.this.getApplicationContext();
            Custompage77393 localCustompage77393 = Custompage77393.this;
            Object[] arrayOfObject1 = new Object[1];
            arrayOfObject1[0] = UrlChecks.formatForDisplay(UrlChecks.getDisplayText(paramUri));
            Toast.makeText(localContext, localCustompage77393.getString(com.mivorio.dev130378.app151528.R.string.failed_to_open_url, arrayOfObject1), Toast.LENGTH_SHORT).show();
            lastUrl = url;
            return true;
          }
        }
        if (localUri != null)
        {
          Toast.makeText(getApplicationContext(), getString(com.mivorio.dev130378.app151528.R.string.failed_to_open_url, new Object[] { UrlChecks.getDisplayText(localUri)}), Toast.LENGTH_SHORT).show();
          lastUrl = browserUrl;
          return true;
        }
        Context localContext = getApplicationContext();
        Custompage77393 localCustompage77393 = Custompage77393.this;
        Object[] arrayOfObject2 = new Object[1];
        arrayOfObject2[0] = UrlChecks.getDisplayText(paramUri);
        Toast.makeText(localContext, localCustompage77393.getString(com.mivorio.dev130378.app151528.R.string.failed_to_open_url, arrayOfObject2), Toast.LENGTH_SHORT).show();
        lastUrl = url;
        return true;

      }


      // The root of the bundled webkit asset folder always loads inside the view.
      if ("file:///android_asset/webkit/".equals(url))
        return false;

      // A blank page replays lastUrl. If its scheme is one of the listed app-handled schemes, the
      // URI goes back through handleUrl; for example, a lastUrl of "tel:123" opens the dialer
      // again. Any other lastUrl is reloaded in the view.
      if ("about:blank".equalsIgnoreCase(url))
      {
        Uri localUri = Uri.parse(lastUrl);
        boolean appUri = false;

        if (localUri != null)
        {
          String scheme = localUri.getScheme();
          boolean schemeEqualsMivorio;
          if (("mivorio".equals(scheme)) || ("tel".equals(scheme)) || ("mailto".equals(scheme)) || ("geo".equals(scheme))|| ("market".equals(scheme)) || ("vnd.youtube".equals(scheme))|| ("sms".equals(scheme)) || ("smsto".equals(scheme)))
          {
            schemeEqualsMivorio = true;
          }
          else
          {
            schemeEqualsMivorio = false;
          }
          appUri = schemeEqualsMivorio;
        }
        boolean isParsedUri = appUri;
        if (isParsedUri)
        {
          handleUrl(paramWebView, localUri);
          return true;
        }
        paramWebView.loadUrl(lastUrl);
        return true;
      }

      // Any other URL loads inside the view, and lastUrl records it.
      lastUrl = url;
      return false;
    }

    /**
     * Starts an intent with the given action and data. If resource id 0 is passed, a failed launch
     * shows no toast; either way the method returns false.
     */
    private boolean launchIntentWithFallback(String paramString, Uri paramUri, int paramInt)
    {
      lastUrl = paramUri.toString();
      try
      {
        Intent localIntent = new Intent(paramString, paramUri);
        startActivity(localIntent);
        return true;
      }
      catch (Exception localException)
      {
      }
      if (0 != paramInt)
        Toast.makeText(getApplicationContext(), paramInt, Toast.LENGTH_SHORT).show();
      return false;
    }

    @Override
    public final void onLoadResource(WebView paramWebView, String paramString)
    {
    }

    /**
     * Collapses the refresh indicator and flushes cookies to storage after each page load.
     */
    @Override
    public final void onPageFinished(WebView paramWebView, String paramString)
    {
      pageLoading = false;
      if (refreshItem != null)
        android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      CookieSyncManager.getInstance().sync();
    }

    @Override
    public final void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap)
    {
      pageLoading = true;
      startRefreshAnimation();
    }

    @Override
    public final void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2)
    {
    }

    /**
     * Passes every request straight to the default handler and never supplies a response of its
     * own.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView paramWebView, String paramString)
    {
      return super.shouldInterceptRequest(paramWebView, paramString);
    }

    /**
     * Request-based overload available from API 24. It passes the request URI to the same routing
     * used by the string overload.
     */
    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, WebResourceRequest paramWebResourceRequest)
    {
      return handleUrl(paramWebView, paramWebResourceRequest.getUrl());
    }

    /**
     * String overload. A null or empty URL is consumed and stored as lastUrl without being routed.
     */
    @Override
    public final boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString)
    {
      if ((paramString == null) || (paramString.equals("")))
      {
        lastUrl = paramString;
        return true;
      }
      return handleUrl(paramWebView, Uri.parse(paramString));
    }
  }

  /**
   * Accepts a URL only if its path starts with /android_asset/ and no segment, split on either
   * slash, is "..". For example, "/android_asset/Custompage77393/a.html" passes, while
   * "/android_asset/Custompage77393/../x.html" fails.
   */
  private static boolean isWithinAssetFolder(String paramString)
  {
    String path = Uri.parse(paramString).getPath();
    if (path == null || !path.startsWith("/android_asset/"))
      return false;
    for (String segment : path.split("[/\\\\]"))
    {
      if ("..".equals(segment))
        return false;
    }
    return true;
  }

  /**
   * Expands the refresh item's action view; onPageFinished collapses it again.
   */
  protected final void startRefreshAnimation()
  {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
  	return getString(com.mivorio.dev130378.app151528.R.string.Custompage77393_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
  	return "Custom Page";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
  	return getResources().getStringArray(com.mivorio.dev130378.app151528.R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // The parent is reachable only when ThemeHelper reports the "material" theme.
    return themeHelper.hasTheme(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  public void onBackPressed()
  {
  	super.onBackPressed();
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    if (this.themeResId == -1)
      this.themeResId = ColorNames.getDefault(this);

    setToolbarTitle(com.mivorio.dev130378.app151528.R.string.Custompage77393_activity_title);

    // Must run before any CookieSyncManager.getInstance call in the page callbacks and in onPause
    // or onResume.
    CookieSyncManager.createInstance(this);
    // Depends on the layout set in setContentView containing the webView1 id.
    this.webView = ((WebView)findViewById(com.mivorio.dev130378.app151528.R.id.webView1));
    this.webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled)
      this.webView.getSettings().setGeolocationEnabled(true);
    this.webView.setWebViewClient(new WebPageClient());
    this.webView.getSettings().setJavaScriptEnabled(true);
    this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    this.webView.getSettings().setLightTouchEnabled(true);
    this.webView.getSettings().setDatabaseEnabled(true);
    // Points WebView databases at the app's private databases directory under its package name.
    this.webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    this.webView.getSettings().setDomStorageEnabled(true);
    if (Build.VERSION.SDK_INT >= 21)
    {
      // 2 is MIXED_CONTENT_COMPATIBILITY_MODE. Third-party cookies are turned on in the same API
      // 21 block.
      this.webView.getSettings().setMixedContentMode(2);
      CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
    }
    if (Build.VERSION.SDK_INT > 7)
      this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    this.webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // Pinch zoom may stay on while the on-screen zoom buttons are hidden.
    this.webView.getSettings().setDisplayZoomControls(false);
    this.webView.getSettings().setSupportZoom(zoomEnabled);
    this.webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    this.webView.getSettings().setUseWideViewPort(zoomEnabled);
    // Passes each download to an app that can view its URL and MIME type. If none exists, it opens
    // the URL through BrowserUtils, and if that also fails it shows a toast.
    this.webView.setDownloadListener(new DownloadListener()
    {
      @Override
      public final void onDownloadStart(final String paramString1, String paramString2, String paramString3, final String paramString4, long paramLong)
      {
        Intent i = new Intent("android.intent.action.VIEW");
        final Uri uri = Uri.parse(paramString1);
        i.setDataAndType(uri, paramString4);

        try
        {
        	startActivity(i);
        }
        catch(ActivityNotFoundException ex)
        {
        	// No app handles this MIME type; hand the URL over instead
        	try
        	{
        		BrowserUtils.openUrl(webView.getContext(), paramString1);
        	}
        	catch(ActivityNotFoundException ex2)
        	{
        		Toast.makeText(getApplicationContext(), com.mivorio.dev130378.app151528.R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        	}
        }
      }
    });

    // The page source is chosen in priority order: a valid asset extra first, then saved state,
    // then the URL in the string resource.
    String webViewContent = "";

    Intent intent = getIntent();
    if(intent != null)
    {
    	// getStringExtra returns null when the extra is absent, which the check below allows for.
    	webViewContent = intent.getStringExtra("com.mivorio.dev130378.app151528.NAVIGATION_PAGE");
    }

    if(webViewContent != null && !webViewContent.equals("") && isWithinAssetFolder("file:///android_asset/Custompage77393" + webViewContent))
    {
    	final String assetFileName = "file:///android_asset/Custompage77393" + webViewContent;
    	this.webView.loadUrl(assetFileName);
    }
    else if (paramBundle != null)
    {
      // Restores the back/forward history written by onSaveInstanceState. This happens only when
      // no valid asset extra is present.
      this.webView.restoreState(paramBundle);
    }
    else
    {
      this.webView.loadUrl(getString(com.mivorio.dev130378.app151528.R.string.Custompage77393_webview_content));
    }
	// Requests an ad for the content ad container; onDelayedAdLoad makes the same request again.
	AdHelper.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev130378.app151528.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT, false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu paramMenu)
  {
    getMenuInflater().inflate(com.mivorio.dev130378.app151528.R.menu.webview_options_menu, paramMenu);
    // If a page began loading before the menu existed, the refresh indicator is started now.
    this.refreshItem = paramMenu.findItem(com.mivorio.dev130378.app151528.R.id.refresh);
    if (this.pageLoading)
      startRefreshAnimation();
    return super.onCreateOptionsMenu(paramMenu);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev130378.app151528.R.id.contentAdLayout), AdConfig.AdPlacement.DEFAULT, false);
  }

  @Override
  protected void onDestroy()
  {
  	super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int paramInt, KeyEvent paramKeyEvent)
  {
  	// 4 is KEYCODE_BACK. Back steps through the WebView history first, and only leaves the
  	// activity when there is no history left.
  	if ((paramInt == 4) && (this.webView.canGoBack()))
  	{
  		this.webView.goBack();
  		return true;
  	}

  	return super.onKeyDown(paramInt, paramKeyEvent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem paramMenuItem)
  {
    // Other items go to the superclass. The refresh item leaves the switch and falls through to
    // the reload below.
    switch (paramMenuItem.getItemId())
    {
      default:

    	return super.onOptionsItemSelected(paramMenuItem);

      case com.mivorio.dev130378.app151528.R.id.refresh:
    }

    if (this.webView != null)
      this.webView.reload();

    return true;
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    // WebView's onPause is called by name through reflection. Cookie syncing stops here and
    // restarts in onResume.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  public void onRequestPermissionsResult(int paramInt, String[] paramArrayOfString, int[] paramArrayOfInt)
  {

    // Only request code 1 with a pending callback and origin is handled here; every other result
    // goes to the superclass.
    if ((paramInt != 1) || (this.pendingGeoCallback == null) || (this.pendingGeoOrigin == null))
    {
      super.onRequestPermissionsResult(paramInt, paramArrayOfString, paramArrayOfInt);

      return;
    }

    boolean grantedPermissions = true;
    // An empty result array means the request was interrupted, and that counts as a denial. Any
    // value other than 0 (PERMISSION_GRANTED) also denies.
    if (paramArrayOfInt.length > 0)
    {
      for (int result : paramArrayOfInt)
      {
        if (result != 0)
        {
          grantedPermissions = false;
          break;
        }
      }
    }
    else
    {
      grantedPermissions = false;
    }

    this.pendingGeoCallback.invoke(this.pendingGeoOrigin, grantedPermissions, false);
    // Clearing both fields keeps a later stray result from invoking the same callback twice.
    this.pendingGeoCallback = null;
    this.pendingGeoOrigin = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  public void onSaveInstanceState(Bundle paramBundle)
  {
    super.onSaveInstanceState(paramBundle);
    // Saves the WebView history so that onCreate can restore it when the activity is recreated.
    this.webView.saveState(paramBundle);
  }

  @Override
  protected void onStart()
  {
  	super.onStart();
  }

  @Override
  protected void onStop()
  {
  	super.onStop();
  }

  /**
   * Custom method to give direct access to insert content view in activity subclass
   */
  @Override
  protected void setContentView()
  {
    // The layout must supply webView1 and contentAdLayout, because onCreate looks both up.
    setContentView(com.mivorio.dev130378.app151528.R.layout.webview_main);
  }
}
