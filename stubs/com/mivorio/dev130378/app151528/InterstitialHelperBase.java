package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the ad service's full-screen ads: an ad shows only when every check passes.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isEnabled();

    protected abstract boolean isSupported(Context context);

    protected abstract boolean isReady(Activity activity);

    protected abstract int getLayoutId();

    protected abstract boolean canShow(Activity context);

    protected abstract void release();

    public boolean show(Activity activity) {
        return isEnabled() && isSupported(activity) && isReady(activity) && canShow(activity);
    }
}
