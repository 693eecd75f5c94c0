/*
 * Interstitial helper that reports itself disabled, unsupported, never ready and never able to
 * show. It uses the empty layout and has nothing to release.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.content.Context;

/**
 * An interstitial helper that is a no-op.
  */
public final class NoOpInterstitialHelper extends InterstitialHelperBase {
    public NoOpInterstitialHelper() {}

    @Override protected boolean isEnabled() { return false; }

    @Override protected boolean isSupported(Context context) { return false; }

    @Override protected boolean isReady(Activity activity) { return false; }

    @Override protected int getLayoutId() { return AdLayouts.EMPTY; }

    @Override protected boolean canShow(Activity context) { return false; }

    @Override protected void release() { }
}
