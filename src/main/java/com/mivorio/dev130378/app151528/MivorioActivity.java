package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of every page: it sets the page's content and toolbar title, offers up navigation to the
 * page list, loads the ad a moment after start and reports the page to analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Delay before onDelayedAdLoad, in milliseconds. */
    private static final int AD_LOAD_DELAY = 1000;
    private final Handler adHandler = new Handler();
    private final Runnable adLoader = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the app's theme is of a named family, such as "material".
     */
    public static class ThemeHelper {
        public boolean hasTheme(Context context, String family) {
            try {
                int theme = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).theme;
                return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(family);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }

    /** Sets the page's layout. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** The class names of the pages the page list shows; up leads there from any of them. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The toolbar's colours are ready: i is its background and j its text colour, -1 each for the
     * theme's own.
     */
    protected void onToolbarSwatchReady(int i, int j) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || hasParent());
        }
        onToolbarSwatchReady(-1, -1);
        adHandler.postDelayed(adLoader, AD_LOAD_DELAY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivity(getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        adHandler.removeCallbacks(adLoader);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    protected void setToolbarTitle(String title) {
        setTitle(title);
    }

    /**
     * Finishes the page's own menu; showHome adds nothing here but the up arrow, which the
     * toolbar shows when the page list can be reached.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showHome) {
        ActionBar bar = getSupportActionBar();
        if (showHome && bar != null) {
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || hasParent());
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        if (!isDetailActivity()) {
            startActivity(getHomeIntent());
        }
        finish();
        return true;
    }

    /** The page list, brought back to the top of the task. */
    protected Intent getHomeIntent() {
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private boolean hasParent() {
        return isParentReachable() && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName());
    }
}
