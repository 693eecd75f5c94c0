/*
 * Shows the item list for one RSS channel and keeps that channel fresh. loadFeed makes sure a
 * channel row exists for the subclass's feed URL and reads its last_update stamp. If the stamp is
 * stale or missing, it registers RSSResponseReceiver and starts RssService; when the service
 * reports this URL processed, the receiver writes a new stamp. A CursorLoader with id 1 passes the
 * channel's items to the list through swapCursor. Taps and shares read the row's link column.
 * onPause drops both receivers and stops the service, and onResume registers again and re-checks
 * staleness.
 */
package com.mivorio.dev130378.app151528;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements LoaderManager.LoaderCallbacks, ItemGridAdapter.OnItemOpenListener, ItemGridAdapter.OnItemShareListener {
    /**
     * -1 means unset; onCreate replaces it with ColorNames.getDefault, and openItem passes the
     * matching name to the detail screen as its title.
     */
    int themeResId = -1;
    /**
     * Stays -1 until loadFeed reads the channel row back. It is the selection argument for the
     * item query and the key for last_update writes.
     */
    private long channelId = -1;
    /**
     * Non-null while a refresh started by loadFeed is awaited. loadFeed does nothing while it is
     * set, so a second refresh cannot start on top of the first.
     */
    private RSSResponseReceiver responseReceiver;
    private RSSStartReceiver startReceiver;
    private String feedUrl;

    /**
     * Null until the options menu is created; hide requests arriving earlier are parked in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;

    /**
     * Values getLinkMode may return to choose how openItem opens an item's link.
     */
    public final static class LinkOpenMode {
        public static final int DETAIL = 1;
        public static final int IN_APP_BROWSER = 2;
        public static final int EXTERNAL_BROWSER = 3;

        private static final int[] VALUES = new int[] {
                DETAIL,
                IN_APP_BROWSER,
                EXTERNAL_BROWSER
        };

        public static int [] getValues() {
            // Returns a copy so callers cannot alter the shared array.
            return (int[])VALUES.clone();
        }

        protected LinkOpenMode() {
        }
    }

    /**
     * Must return one of the LinkOpenMode values; any other value makes openItem do nothing.
     */
    protected abstract int getLinkMode();

    protected abstract boolean supportsMedia();
    protected abstract String getFeedUrl();
    protected abstract String getSectionTitle();
    protected abstract String getSectionType();

    protected abstract void showLoadingIndicator();
    /**
     * Called by showRefreshItem every time it runs, including from onPause when no refresh was
     * running.
     */
    protected abstract void onRefreshStopped();

    protected abstract Class<?> getDetailActivityClass();
    protected abstract Intent getUpIntent();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getSectionTitle();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return getSectionType();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Registered by loadFeed for the FEED_PROCESSED action and unregistered as soon as a finished
     * broadcast for this feed arrives.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            // A missing STARTING extra counts as false, so such a broadcast is treated as a
            // finished refresh.
            boolean starting = intent.getBooleanExtra("STARTING", false);
            if(intent.getAction().equals("com.mivorio.dev130378.app151528.intent.action.FEED_STARTING")) {
                hideRefreshItem();
                return;
            }
            // Broadcasts about other feeds are ignored; only one whose URL equals feedUrl changes
            // this screen.
            if((url == null) || !url.equals(feedUrl))
                return;

            // On finish, the receiver first restores the menu item and unregisters itself so
            // loadFeed can run again. It then stamps last_update with the current date, which
            // makes the next non-forced loadFeed skip the refresh for five minutes.
            if(!starting) {
                showRefreshItem();
                unregisterResponseReceiver();
                String nowText = DateUtils.getCurrentDateString();

                ContentResolver contentResolver = getContentResolver();
                ContentValues values = new ContentValues();
                values.put("last_update", nowText);
                contentResolver.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[] { "" + channelId });
            }
            else {
                hideRefreshItem();
            }
        }
    }

    /**
     * Ignores negative positions. DETAIL and IN_APP_BROWSER both start the detail activity and
     * differ only in OPEN_LINK_IN_APP. EXTERNAL_BROWSER hands the link to BrowserUtils and shows a
     * toast if no app can open it; intent stays null there, so the extras block below is skipped.
     */
    @Override
    public final void openItem(Cursor currentCursor, int position) {
        if(position >= 0) {
            // The cursor must already sit on the tapped row; position is only forwarded, never
            // used to move the cursor.
            String linkString = currentCursor.getString(currentCursor.getColumnIndexOrThrow("link"));
            Intent intent  = null;

            switch(getLinkMode()) {
                case LinkOpenMode.DETAIL:
                    intent = new Intent(this, getDetailActivityClass());
                    // CLEAR_TOP reuses an existing detail instance in the task and finishes any
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", false);
                    break;

                case LinkOpenMode.IN_APP_BROWSER:
                    intent = new Intent(this, getDetailActivityClass());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("OPEN_LINK_IN_APP", true);
                    break;

                case LinkOpenMode.EXTERNAL_BROWSER:
                    try {
                        BrowserUtils.openUrl(this, linkString);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                    }
                    break;
            }

            if (intent != null) {
                // RSSContentActivity.onCreate reads these extras: CHANNELID selects the same
                // channel's items and POSITION opens the pager on the tapped item.
                intent.putExtra("POSITION", position);
                intent.putExtra("CHANNELID", channelId);
                intent.putExtra("FEED_LIST_ACTIVITY_TITLE", ColorNames.getName(this, themeResId));
                intent.putExtra("SUPPRESS_ADMOB", true);
                intent.putExtra("SUPPRESS_ADS", false);
                intent.putExtra("UP_INTENT", getUpIntent());
                intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
                intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss19263);

                // If no activity matches the intent, the tap simply does nothing.
                try {
                    IntentUtils.startActivity(this, intent);
                } catch (ActivityNotFoundException e) {
                }
            }
        }
    }

    /**
     * Builds the shared text "title: link", or just the link when the title is null or empty. For
     * example, title T with link L gives "T: L". The text is sent through a chooser; as in
     * openItem, the cursor must already be on the row.
     */
    @Override
    public final void shareItem(Cursor currentCursor, int position) {
        if(position >= 0) {
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String linkString = currentCursor.getString(currentCursor.getColumnIndexOrThrow("link"));
            String shareMessage = currentCursor.getString(currentCursor.getColumnIndexOrThrow("title"));
            if(shareMessage == null)
                shareMessage = "";
            if(!shareMessage.equals(""))
                shareMessage += ": ";
            shareMessage += linkString;
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));
        }
    }

    /**
     * Registered for FEED_STARTING while the activity is between onCreate/onResume and onPause; it
     * hides the refresh item when the service begins this feed.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");

            if((url != null) && url.equals(feedUrl)) {
                hideRefreshItem();
            }
        }
    }

    /**
     * The null check keeps the calls from both onCreate and onResume from registering the receiver
     * twice.
     */
    private void registerStartReceiver() {
        if(startReceiver == null) {
            IntentFilter resultIntentFilter = new IntentFilter("com.mivorio.dev130378.app151528.intent.action.FEED_STARTING");
            resultIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, resultIntentFilter);
        }
    }

    /**
     * Clearing the field makes repeated calls harmless and tells loadFeed that no refresh is
     * awaited.
     */
    protected final void unregisterResponseReceiver() {
        if(responseReceiver != null) {
            unregisterReceiver(responseReceiver);
            responseReceiver = null;
        }
    }

    /**
     * Expands the refresh item's action view while loading. If the menu does not exist yet, the
     * request is remembered in refreshPending.
     */
    protected final void hideRefreshItem() {
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else {
            refreshPending = true;
        }
    }

    /**
     * Collapses the action view, notifies the subclass and clears any parked hide request so a
     * later menu creation does not hide the item again.
     */
    protected final void showRefreshItem() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        onRefreshStopped();

        refreshPending = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * feedUrl must be set before the receivers and loadFeed use it. loadFeed runs before
     * initLoader so channelId is known when onCreateLoader builds its selection. onResume then
     * calls loadFeed again; if a refresh started here, responseReceiver is set and that second
     * call does nothing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedUrl = getFeedUrl();
        if(themeResId == -1) {
            themeResId = ColorNames.getDefault(this);
        }
        registerStartReceiver();

        loadFeed(false);

        // With no feed URL, no loader starts and the list stays empty.
        if ((feedUrl != null) && (!feedUrl.equals(""))) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Selects the channel's items with no sort order, so rows come in the provider's default
     * order.
     */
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

        String[] parameters = new String[] { Long.toString(channelId) };
        CursorLoader loader = new CursorLoader(this, FeedContract.ItemsTable.CONTENT_URI,
                projection, "channel_id = ?", parameters, null);
        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        refreshItem = menu.findItem(R.id.refresh);

        // Replays a hide request that came in before the menu existed.
        if(refreshPending) {
            hideRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ensure ad is enabled after delayed load (if needed)
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Releases the old cursor from the list when the loader resets.
        swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader loader, Object result) {
        Cursor data = (Cursor)result;
        // Only loader id 1 is started, so only that id is handled.
        switch (loader.getId()) {
            case 1:
                swapCursor(data);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.refresh:
                // A forced load skips the five-minute check and the loading indicator, but it is
                // still ignored while a refresh is awaited.
                loadFeed(true);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters both receivers, restores the refresh item and stops RssService, so a running
     * refresh is abandoned. Its last_update was already cleared to "" when it started, so the next
     * non-forced loadFeed will refresh again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();
        showRefreshItem();

        stopService(new Intent(this, RssService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerStartReceiver();
        // Re-checks staleness each time the screen comes back.
        loadFeed(false);
    }

    @Override
    protected void onStart() {
       super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Runs only when no refresh is awaited and the feed URL is non-empty. It inserts the channel
     * (URL as title and link), queries the returned URI and decides whether to refresh.
     */
    public final void loadFeed(boolean force) {
        if((responseReceiver == null) && (feedUrl!=null)&&(!feedUrl.equals(""))) {
            boolean doRefresh = false;
            ContentResolver cr = getContentResolver();
            ContentValues values = new ContentValues();
            values.put("title", feedUrl);
            values.put("link", feedUrl);

            Uri newItem = cr.insert(FeedContract.ChannelsTable.CONTENT_URI, values);
            String nowText = DateUtils.getCurrentDateString();
            Cursor c = cr.query(newItem, null, null, null, null);
            try {
            // If the row cannot be read, channelId keeps its old value, doRefresh stays false and
            // no service starts.
            if((c!=null) && c.moveToFirst()) {
                channelId = ContentUris.parseId(newItem);
                // Check if that channel needs updating
                if(!force) {
                    String lastUpdate = c.getString(c.getColumnIndexOrThrow("last_update"));
                    // An empty or missing stamp, including the "" written when a refresh starts,
                    // always triggers a refresh.
                    if ((lastUpdate != null) && (!lastUpdate.equals(""))) {
                        Date dtUpdated = DateUtils.parseDate(lastUpdate);
                        if ((dtUpdated != null)) {
                            // Refresh only when the last update is more than 5 minutes old
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(dtUpdated);
                            // Example: last update at 10:00 gives a threshold of 10:05. At 10:04
                            // compareTo is positive, so no refresh; at 10:06 it is negative, so
                            // refresh. At exactly 10:05 it is 0, so no refresh.
                            cal.add(Calendar.MINUTE, 5);
                            Date nextUpdateDate = cal.getTime();
                            Date nowDate = DateUtils.parseDate(nowText);
                            // Starting at -1 means that if either date cannot be parsed, the feed
                            // is refreshed.
                            int compareResult = -1;
                            if ((nextUpdateDate != null) && (nowDate != null))
                                compareResult = nextUpdateDate.compareTo(nowDate);
                            if (compareResult < 0) {
                                doRefresh = true;
                            }
                        }
                        else {
                            doRefresh = true;
                        }
                    }
                    else {
                        doRefresh = true;
                    }
                }
                else {
                    doRefresh = true;
                }
            }
            } finally {
                if(c != null) {
                    c.close();
                }
            }
            
            if(doRefresh) {
                if(!force) {
                    // Show refresh indicator
                    showLoadingIndicator();
                }

                IntentFilter resultIntentFilter = new IntentFilter("com.mivorio.dev130378.app151528.intent.action.FEED_PROCESSED");
                resultIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                // The receiver is registered before the service starts, so the processed broadcast
                // cannot arrive unheard.
                responseReceiver = new RSSResponseReceiver();
                registerReceiver(responseReceiver, resultIntentFilter);

                values = new ContentValues();
                // The stamp is cleared before the service starts, so an interrupted refresh is
                // retried. The receiver writes a real date once processing finishes.
                values.put("last_update", "");
                cr.update(FeedContract.ChannelsTable.CONTENT_URI, values, "_id=?", new String[]{"" + channelId});

                Intent feedIntent = new Intent(this, RssService.class);
                feedIntent.putExtra("URL", feedUrl);
                feedIntent.putExtra("CHANNEL_ID", channelId);
                feedIntent.putExtra("MEDIA_SUPPORT", supportsMedia());
                feedIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
                startService(feedIntent);
            }
            else {
                unregisterResponseReceiver();
            }
        }
    }
}
