/*
 * Tests the app's web pages under Robolectric by driving their WebView hooks directly. The first
 * test opens each page from the launcher. It checks the page's title and the URL it loads, and,
 * through a local web server, that the content carries the title as a heading. The other tests
 * take the WebViewClient, WebChromeClient or download listener from the WebView's shadow and feed
 * them URLs. They then read back the activities started and the toasts shown.
 */
package com.mivorio.dev130378.app151528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Test
    public void eachPageOpensFromTheLauncherOnItsContent() throws Exception {
        WebServer server = new WebServer(WebServer.PORT).start();
        try {
            Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // The launcher's list is the first child of the content frame.
            ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
            String[] pages = {"Website70319", "Website70321", "Custompage77393"};
            for (String page : pages) {
                // The row to click is the index of the page's fully qualified class name in the
                // class array.
                int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                        .indexOf("com.mivorio.dev130378.app151528." + page);
                list.performItemClick(null, position, position);
                // The started intent is reused to build the page, so the page sees the same extras
                // the launcher set.
                Intent started = shadowOf(launcher).getNextStartedActivity();
                Activity opened = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                // The expected title and content come from strings named after the page, such as
                // Website70321_activity_title.
                String title = opened.getString(opened.getResources().getIdentifier(page + "_activity_title", "string", opened.getPackageName()));
                assertEquals(title, opened.getTitle().toString());
                String url = shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl();
                assertEquals(opened.getString(opened.getResources().getIdentifier(page + "_webview_content", "string", opened.getPackageName())), url);
                // A data: URL already holds the markup; any other URL is fetched from the local
                // server.
                String content = url.startsWith("data:") ? url : fetch(url);
                assertTrue(content.contains("<h1>" + title + "</h1>"));
            }
        } finally {
            // The server stops even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void refreshReloadsThePageAndBackWalksItsHistory() {
        Website70321 page = Robolectric.buildActivity(Website70321.class).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        shadowOf(page).clickMenuItem(R.id.refresh);
        // The refresh item triggers exactly one reload.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        // With history to go back to, Back steps back in the WebView and the page stays open.
        shadowOf(webView).setCanGoBack(true);
        page.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void appLinksHandOnTheirIntentsOrSayNoAppTakesThem() {
        Website70319 page = Robolectric.buildActivity(Website70319.class).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        // The client's decisions are tested by calling it directly; each true result is followed
        // by a check of the intent it started.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A tel link becomes a dial intent, with the dashes dropped from the number.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:+1-555-0100"));
        assertIntent(page, Intent.ACTION_DIAL, Uri.fromParts("tel", "+15550100", null).toString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:hello@example.com?subject=Hello"));
        assertIntent(page, Intent.ACTION_VIEW, "mailto:hello@example.com?subject=Hello");
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x.y"));
        assertIntent(page, Intent.ACTION_VIEW, "market://details?id=x.y");
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Main+Street"));
        assertIntent(page, Intent.ACTION_VIEW, "geo:0,0?q=Main+Street");
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:5550100"));
        assertIntent(page, Intent.ACTION_SENDTO, "sms:5550100");
        // Web URLs return false and stay in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8319/Website70321.html"));

        // A mivorio: link opens the app's page that it names, at the bundled file.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://Website70321/about.html"));
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(Website70321.class.getName(), started.getComponent().getClassName());
        Website70321 other = Robolectric.buildActivity(Website70321.class, started).setup().get();
        // The named page loads the file from the app's bundled assets, under its own folder.
        assertEquals("file:///android_asset/Website70321/about.html",
                shadowOf((WebView) other.findViewById(R.id.webView1)).getLastLoadedUrl());

        // An unknown page name starts nothing and shows the failed URL in a toast.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mivorio://NoSuchPage"));
        assertEquals(page.getString(R.string.failed_to_open_url, "mivorio://NoSuchPage"), ShadowToast.getTextOfLatestToast());
        // From here on, Robolectric throws when no activity resolves an intent, so the map link
        // reports that no app was found.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "geo:0,0?q=Main+Street"));
        assertEquals(page.getString(R.string.no_app_found_to_open_map_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customPageSendsLinksItCannotShowToTheirApp() {
        Custompage77393 page = Robolectric.buildActivity(Custompage77393.class).setup().get();
        WebView webView = page.findViewById(R.id.webView1);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        // An intent URI with a browser fallback opens the decoded fallback URL in a view intent.
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fscan;end"));
        assertIntent(page, Intent.ACTION_VIEW, "https://example.com/scan");
        // An intent URI with nothing to open is reported as a failed URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;end"));
        assertEquals(page.getString(R.string.failed_to_open_url, "intent:#Intent;end"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadNoAppCanOpenSaysSoOnEveryPage() {
        // No activity resolves the download's made-up scheme, so each page must show the no-app
        // toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        for (Class<? extends Activity> type : Arrays.asList(Website70319.class, Website70321.class, Custompage77393.class)) {
            Activity page = Robolectric.buildActivity(type).setup().get();
            WebView webView = page.findViewById(R.id.webView1);
            // Toasts are cleared for each page so the toast checked is that page's own; the class
            // name labels any failure.
            ShadowToast.reset();
            // The arguments are URL, user agent, content disposition, MIME type and a length of 10
            // bytes.
            shadowOf(webView).getDownloadListener().onDownloadStart("zzz://host/file.bin", "", "", "application/x-none", 10);
            assertEquals(type.getSimpleName(), page.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void geolocationPromptIsRefusedWithoutAsking() {
        Website70321 page = Robolectric.buildActivity(Website70321.class).setup().get();
        // Holds origin, allow and retain as the callback receives them.
        final Object[] answer = new Object[3];
        shadowOf((WebView) page.findViewById(R.id.webView1)).getWebChromeClient().onGeolocationPermissionsShowPrompt("http://127.0.0.1",
                new GeolocationPermissions.Callback() {
                    @Override
                    public void invoke(String origin, boolean allow, boolean retain) {
                        answer[0] = origin;
                        answer[1] = allow;
                        answer[2] = retain;
                    }
                });
        // The origin is answered with allow and retain both false, and no runtime permission is
        // requested.
        assertEquals(Arrays.asList("http://127.0.0.1", false, false), Arrays.asList(answer));
        assertEquals(null, shadowOf(page).getLastRequestedPermission());
    }

    private static void assertIntent(Activity page, String action, String data) {
        // Takes the next started activity off the queue, so calls must follow the order in which
        // the intents were started.
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse(data), started.getData());
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // The start-of-input delimiter makes the whole response body a single token.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
