/*
 * Item detail screen that pages through one channel's items, one RSSContentFragment per cursor
 * row. ContentPagerAdapter builds each fragment from the row's title, link, best available body
 * and a relative publish date. The cursor and openLinkInApp both come from the base class.
 * getMenuResId chooses between two menus based on that flag and whether the current page has a
 * link.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {
    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    public final class ContentPagerAdapter extends CursorFragmentAdapter {
        public ContentPagerAdapter(Context ctx, FragmentManager fm) {
            super(ctx, fm);
        }

        @Override
        public final Fragment createFragment(Cursor itemCursor) {
            String title = itemCursor.getString(itemCursor.getColumnIndexOrThrow("title"));
            String linkUrl = itemCursor.getString(itemCursor.getColumnIndexOrThrow("link"));
            // Falls back from content to description to summary, never null.
            String content = getItemContent(itemCursor);

            // displayDate stays empty when pubdate is missing or unparseable. Otherwise it is the
            // time elapsed up to fragment creation, so it does not update while the page is shown.
            String pubDate = itemCursor.getString(itemCursor.getColumnIndexOrThrow("pubdate"));
            String displayDate = "";
            if (pubDate != null && !pubDate.equals("")) {
                Date itemDate = DateUtils.parseDate(pubDate);
                Date currentDate = new Date();
                if (itemDate != null) {
                    displayDate = DateUtils.formatElapsed(itemDate, currentDate);
                }
            }

            return RSSContentFragment.newInstance(title, linkUrl, content, displayDate, openLinkInApp);
        }
    }

    @Override
    protected final CursorFragmentAdapter createPagerAdapter() {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager createPager() {
        // The pager view in the layout must be a WebViewPager, or this cast throws
        // ClassCastException.
        return (WebViewPager) findViewById(R.id.pager);
    }

    /**
     * Moves the shared cursor to the current page. Before the first load the cursor is null,
     * linkString stays "", and the no-refresh menu is used.
     */
    @Override
    protected final int getMenuResId() {
        Cursor content = pagerAdapter.getCursor();
        String linkString = "";
        if(content != null && pager != null) {
            content.moveToPosition(pager.getCurrentItem());
            linkString = content.getString(content.getColumnIndexOrThrow("link"));
        }

        if (openLinkInApp && linkString != null && !linkString.equals("")) {
            return R.menu.rss_content_options_menu;
        }
        else {
            return R.menu.rss_content_options_menu_no_refresh;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[] {};
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout must contain the pager view that createPager looks up.
        setContentView(R.layout.rss_details_main);
    }
}
