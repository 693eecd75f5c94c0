/*
 * Base for the item detail screens. It reads the channel, start position and display flags from
 * the launching intent, builds the pager and adapter through subclass hooks, and loads the
 * channel's items with CursorLoader id 1. When loading finishes, the cursor goes to the adapter
 * and the pager jumps to the requested item without animation. The menu adds a share action for
 * the current page to the subclass's menu, and Home starts the supplied up intent if one was
 * given.
 */
package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    String activityTitle = "";
    protected CursorFragmentAdapter pagerAdapter;
    protected ViewPager pager;

    boolean openLinkInApp = false;
    int selectedIndex = -1;
    private Intent upIntent;

    /**
     * Stays 0 with no extras, but becomes -1 when extras exist without CHANNELID.
     */
    private long channelId = 0;
    private int position = -1;
    private boolean suppressAdMob = false;
    private boolean onlyShowFeedItems = false;
    private boolean suppressAds;

    protected abstract int getMenuResId();
    protected abstract ViewPager createPager();
    protected abstract CursorFragmentAdapter createPagerAdapter();

    /**
     * Returns the first non-empty of content, then description, then summary. Example: content ""
     * and description null gives summary, or "" if summary is null too.
     */
    protected static String getItemContent(Cursor itemCursor) {
        String content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("content"));
        if (content == null || (content.equals("")))
            content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("description"));

        if (content == null || (content.equals(""))) {
            content = itemCursor.getString(itemCursor.getColumnIndexOrThrow("summary"));
            if (content == null)
                content = "";
        }
        return content;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return activityTitle;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Extract data included in the Intent
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // With extras present but no POSITION, the pager opens on the first item.
            position = extras.getInt("POSITION", 0);
            channelId = extras.getLong("CHANNELID", -1);
            activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
            openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
            suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
            suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
            upIntent = extras.getParcelable("UP_INTENT");
            onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
        }

        // The title extra may be missing, which leaves null here.
        if(activityTitle == null)
            activityTitle = "";

        setToolbarTitle(activityTitle);

        pager = createPager();
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);
        pagerAdapter = createPagerAdapter();

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        getSupportLoaderManager().initLoader(1, null, this);

        if(!suppressAds)
            AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = { "_id",
                "title",
                "summary",
                "description",
                "content",
                "link",
                "media_link",
                "pubdate",
                "_data",
                "thumb" };

        String channelIdStr = Long.toString(channelId);

        String selection = "channel_id = ?";
        String[] parameters = new String[] { channelIdStr };

        // With a stored value for this channel under RssRefreshDates, only items whose last_update
        // is at least that value are shown. Without a stored value, every item of the channel is
        // shown.
        if(onlyShowFeedItems) {
            final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app151528.RssRefreshDates", 0);
            String lastUpdateMillis = null;
            if(prefs != null) {
                lastUpdateMillis = prefs.getString(channelIdStr, null);
            }
            if(lastUpdateMillis != null) {
                selection = selection + " AND last_update >= ?";
                parameters = new String[]{channelIdStr, lastUpdateMillis};
            }
        }
        CursorLoader loader = new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                projection, selection, parameters, null);
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        // getMenuResId is asked again each time the menu is built; the share item is added in code
        // after inflation.
        menuInflater.inflate(getMenuResId(), menu);

        MenuItem item = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ensure ad is enabled after delayed load (if needed)
        if(!suppressAds)
            AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT, suppressAdMob);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the adapter's cursor when the loader resets.
        pagerAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        Cursor data = (Cursor)result;
        switch (loader.getId()) {
            case 1:
                if(pagerAdapter != null)
                    pagerAdapter.swapCursor(data);
                // Runs on every delivery, so a later redelivery of the cursor returns the pager to
                // the item it was opened on.
                if(pager != null)
                    pager.setCurrentItem(position, false);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent shareIntent = null;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Without an up intent, Home falls through to the default handling.
                if(upIntent != null) {
                    IntentUtils.startActivity(this, upIntent);
                    return true;
                }
                // without an up intent, the default handling applies
                break;
            case R.id.share:
                int current = pager.getCurrentItem();
                Cursor c = pagerAdapter.getCursor();
                // Shares the row under the current page, using "title: link" or just the link when
                // the title is null or empty. It starts the send intent directly, without a
                // chooser.
                if ((current >= 0) && (c!=null) && (c.getCount() > 0)) {
                    c.moveToPosition(current);
                    String title = c.getString(c.getColumnIndexOrThrow("title"));
                    String linkString = c.getString(c.getColumnIndexOrThrow("link"));
                    String shareMessage = title != null ? title : "";
                    if(!shareMessage.equals(""))
                        shareMessage += ": ";
                    shareMessage += linkString;
                    shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    @Override
    public final void onPageSelected(int position) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
       super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
