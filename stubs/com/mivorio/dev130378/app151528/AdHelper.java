/*
 * Each loadAd call logs the placement and activity, then passes the layout to a banner whose
 * shouldShow returns false and calls show on a NoOpInterstitialHelper; reset hides the banner and
 * releases that helper.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the ad service: it logs each request and shows no ad.
 */
public final class AdHelper {
    private static final String TAG = "AdHelper";
    private static final InterstitialHelperBase interstitial = new NoOpInterstitialHelper();
    private static final NoAdBanner banner = new NoAdBanner();

    private AdHelper() {
    }

    public static void loadAd(Activity activity, ViewGroup layout) {
        loadAd(activity, layout, AdConfig.AdPlacement.DEFAULT, false);
    }

    public static void loadAd(Activity activity, ViewGroup layout, int placement, boolean autoHide) {
        Log.i(TAG, "ad requested: placement " + placement + " in " + activity.getClass().getSimpleName());
        banner.show(activity, layout, autoHide ? AdConfig.BannerPosition.BOTTOM : AdConfig.BannerPosition.TOP);
        interstitial.show(activity);
    }

    public static void reset() {
        banner.hide();
        interstitial.release();
    }

    /** A banner that never shows. */
    private static final class NoAdBanner extends AnimatedBanner implements BannerView {
        @Override
        protected boolean shouldShow() {
            return false;
        }

        @Override
        protected int getLayoutId() {
            return AdLayouts.EMPTY;
        }

        @Override
        protected boolean onViewInflated(Activity context, View bannerView) {
            return false;
        }

        @Override
        public void hide() {
            dismissed = true;
        }

        @Override
        public boolean isVisible() {
            return shown && !dismissed;
        }
    }
}
