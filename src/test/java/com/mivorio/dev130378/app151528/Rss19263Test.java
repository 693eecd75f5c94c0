/*
 * Robolectric tests of the Rss19263 feed page: its launcher entry, listing the items RssService
 * fetches from a local FeedServer, refresh, opening an item in RSSClassicContentActivity, sharing,
 * an unreachable feed, and the item provider's defaults. openPage starts the server on the port
 * taken from the page's feed URL resource and builds the page visible. It then runs the one
 * RssService intent the page started through onHandleIntent, since Robolectric only records
 * started services. Results reach the list through cursor loaders, so the tests poll the main
 * looper until the adapter holds the expected count. Any server started is stopped after each
 * test.
 */
package com.mivorio.dev130378.app151528;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Rss19263Test {
    /**
     * Set only when a test starts a server, hence the null check in stopServer.
     */
    private FeedServer server;
    private int port;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Rss19263 openPage(boolean feedUp) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (feedUp) {
            // Using the port from the feed URL resource makes the page fetch from this server
            // without any other changes.
            port = Uri.parse(app.getString(R.string.Rss19263_rss_feed_url)).getPort();
            server = new FeedServer(port).start();
        }
        // visible() attaches the window so that the views can be laid out.
        ActivityController<Rss19263> controller = Robolectric.buildActivity(Rss19263.class).setup().visible();
        runFeedService();
        return controller.get();
    }

    /** Runs the refresh that the page started, as the service's thread would. */
    private void runFeedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Fails unless the next started service is RssService; if no service was started, intent
        // is null and the test errors.
        assertEquals(RssService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(RssService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the cursor loaders finish until the view holds the count given. */
    private static void waitForCount(RecyclerView.Adapter adapter, int count) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds, before the count is asserted.
        for (int i = 0; i < 500 && adapter.getItemCount() != count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, adapter.getItemCount());
    }

    private static List<String> texts(RecyclerView list, int id) {
        // A tall 4000-pixel layout gives every item a child view; children are read top to bottom,
        // so index 0 is the top row.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    @Test
    public void launcherOpensThePage() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        String[] pages = launcher.getResources().getStringArray(R.array.activity_000_classes);
        int position = Arrays.asList(pages).indexOf(Rss19263.class.getName());
        list.performItemClick(null, position, position);
        assertEquals(Rss19263.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsTheFeedAndRefreshShowsAnAddedItem() throws Exception {
        Rss19263 page = openPage(true);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        waitForCount(list.getAdapter(), 3);
        assertEquals("[Rain expected this weekend, Library extends its hours, Harbour bridge reopens]", texts(list, R.id.title).toString());
        assertEquals("1 hour ago", texts(list, R.id.date).get(0));
        assertEquals("Showers are forecast from Saturday afternoon.", texts(list, R.id.description).get(0));

        server.addItem("Market moves indoors", "The Sunday market moves to the old hall.", System.currentTimeMillis());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.findViewById(R.id.swipe_container);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // field is read by reflection and called as a pull-down gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        runFeedService();
        waitForCount(list.getAdapter(), 4);
        // The item just added, stamped with the current time, appears at the top, so the newest
        // item is listed first.
        assertEquals("Market moves indoors", texts(list, R.id.title).get(0));
        // The spinner must be off once the refreshed data is shown.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void openingAnItemShowsItsContentAndSwipingTheNext() throws Exception {
        Rss19263 page = openPage(true);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        waitForCount(list.getAdapter(), 3);
        // Called only to lay out the list, so that getChildAt finds a row to click.
        texts(list, R.id.title);
        list.getChildAt(1).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), intent.getComponent().getClassName());

        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, intent).setup().visible().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        for (int i = 0; i < 500 && pager.getAdapter().getCount() != 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The detail pager opens on the clicked row's position, 1, and the page title is the
        // channel's name.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("News", detail.getTitle().toString());
        // instantiateItem returns the fragment the pager already holds for that position, so its
        // view can be read.
        View current = ((Fragment) pager.getAdapter().instantiateItem(pager, 1)).getView();
        assertEquals("Library extends its hours", ((TextView) current.findViewById(R.id.title)).getText().toString());
        // The WebView shadow records the last loadDataWithBaseURL call, whose data must hold the
        // item's content.
        assertTrue(shadowOf((WebView) current.findViewById(R.id.content)).getLastLoadDataWithBaseURL().data.contains("open until nine"));

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        View next = ((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView();
        assertEquals("Harbour bridge reopens", ((TextView) next.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void shareHandsOnTheItemsLink() throws Exception {
        Rss19263 page = openPage(true);
        RecyclerView list = (RecyclerView) page.findViewById(R.id.recycler);
        waitForCount(list.getAdapter(), 3);
        texts(list, R.id.title);
        list.getChildAt(0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is the title, a colon, and the item's link on this server's port.
        assertEquals("Rain expected this weekend: http://127.0.0.1:" + port + "/items/3", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unreachableFeedStopsTheRefreshAndStampsTheChannel() throws Exception {
        // No server is running, so the fetch fails.
        Rss19263 page = openPage(false);
        assertFalse(((SwipeRefreshLayout) page.findViewById(R.id.swipe_container)).isRefreshing());
        assertEquals(0, ((RecyclerView) page.findViewById(R.id.recycler)).getAdapter().getItemCount());
        Cursor channel = page.getContentResolver().query(FeedContract.ChannelsTable.CONTENT_URI, null, null, null, null);
        assertTrue(channel.moveToFirst());
        // Even a failed refresh writes last_update on the channel row, and the list stays empty.
        assertNotEquals("", channel.getString(channel.getColumnIndexOrThrow("last_update")));
        channel.close();
    }

    @Test
    public void anItemInsertedWithoutValuesGetsTheDefaults() {
        // Inserting with null values must still create a row.
        Uri item = RuntimeEnvironment.getApplication().getContentResolver().insert(FeedContract.ItemsTable.CONTENT_URI, null);
        Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(item, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The link column defaults to the empty string.
        assertEquals("", row.getString(row.getColumnIndexOrThrow("link")));
        row.close();
    }
}
