/*
 * Configures a grid-style RSS list screen by overriding RSSActivityBase hooks. It supplies the
 * feed URL and title from string resources, an ItemGridAdapter with a 16:9 ratio, fixed span and
 * decoration values, and RSSClassicContentActivity as the detail screen. The swipe-to-refresh view
 * found in onCreate is shared state: its listener triggers loadFeed(true), while onRefreshStopped
 * and showLoadingIndicator switch its spinner off and on.
 */
package com.mivorio.dev130378.app151528;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

public class Rss19263 extends RSSActivityBase {

    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One flag drives two things: supportsMedia returns it and createAdapter passes it to the
     * adapter, so changing it affects both.
     */
    private boolean pagingEnabled = true;
    int activityType = RSSActivityBase.LinkOpenMode.DETAIL;

    /**
     * Static, so every instance of this activity shares one binding helper, created on the first
     * getItemBindingUtils call.
     */
    private static DefaultItemBindingUtils itemBindingUtils;

    @Override
    protected final int getLinkMode() {
        return activityType;
    }

    @Override
    protected final String getFeedUrl() {
        return getString(R.string.Rss19263_rss_feed_url);
    }

    @Override
    protected final boolean supportsMedia() {
        return pagingEnabled;
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The activity is passed as three separate arguments, plus the paging flag and the "16:9"
        // ratio string.
        return new ItemGridAdapter(this, this, this, pagingEnabled, "16:9");
    }

    @Override
    protected final String getSectionType() {
        return "RSS";
    }

    @Override
    protected final String getSectionTitle() {
        return getString(R.string.Rss19263_activity_title);
    }

    @Override
    protected final void onRefreshStopped() {
        // The field stays null when the layout has no swipe_container, and then both spinner hooks
        // do nothing.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    protected final void showLoadingIndicator() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    protected float getDecorationSize() {
        return 4.0f;
    }

    @Override
    protected int getDecorationType() {
        return 1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public ItemBindingUtils getItemBindingUtils() {
        if (itemBindingUtils == null) {
            itemBindingUtils = new DefaultItemBindingUtils();
        }
        return itemBindingUtils;
    }

    @Override
    protected int getLayoutColumns() {
        return 4;
    }

    @Override
    protected boolean getLayoutMatchNaturalSpanSize() {
        return true;
    }

    @Override
    protected float getLayoutMaxSpanSize() {
        return 0.0f;
    }

    @Override
    protected int getLayoutMaxSpansLandscape() {
        return 5;
    }

    @Override
    protected int getLayoutMaxSpansPortrait() {
        return 4;
    }

    @Override
    protected float getLayoutMinSpanSize() {
        return 180.0f;
    }

    @Override
    protected int getLayoutMinSpans() {
        return 4;
    }

    @Override
    protected int getLayoutStyle() {
        return 0;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final Class<?> getDetailActivityClass() {
        return RSSClassicContentActivity.class;
    }

    @Override
    protected final Intent getUpIntent() {
        Intent upIntent = new Intent(this, Rss19263.class);
        // CLEAR_TOP brings an existing instance of this activity forward and finishes the
        // activities above it, instead of stacking another copy; the "HomeAsUp" extra marks the
        // launch as an up navigation.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        upIntent.putExtra("HomeAsUp", true);
        return upIntent;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent is reachable only when the theme helper reports the "material" theme for this
        // activity.
        return themeHelper.hasTheme(this, "material");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Rss19263_activity_title);
        // The lookup follows super.onCreate; if the id is not found, the field is left null and
        // refresh gestures are not wired.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    // A pull gesture reloads the feed with true; the spinner is cleared later
                    // through onRefreshStopped.
                    Rss19263.this.loadFeed(true);
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.rss_list_options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_main);
    }
}
