/*
 * Inflates a banner layout chosen by a subclass and adds it to a caller-supplied container. For
 * top or bottom placement it may also schedule the banner to slide out of view after a delay.
 * show() is the entry point: it calls createBannerView(), which asks shouldShow() and
 * getLayoutId(), inflates the layout and hands the view to onViewInflated() before it is attached.
 * Subclasses supply those three abstract methods, and the other hooks are empty by default. The
 * slide-out is scheduled only when AdConfig.AutoHide reports it enabled for the activity.
 */
package com.mivorio.dev130378.app151528;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.TranslateAnimation;

public abstract class AnimatedBanner {
    BannerListener listener;
    boolean shown = false;
    boolean dismissed = false;

    protected abstract boolean shouldShow();
    protected abstract int getLayoutId();
    protected abstract boolean onViewInflated(Activity context, View bannerView);
    protected void onDestroy(Activity context) { }
    protected void onResume(Activity activity) { }
    protected void onAttach(Activity activity) { }

    /**
     * Returns true once a banner view has been added to layout, whatever the location. It returns
     * false for a null activity or layout, or when no view was produced. A location other than TOP
     * or BOTTOM adds the banner with no auto-hide.
     */
    public boolean show(final Activity activity, ViewGroup layout, int location) {
        if (activity == null || layout == null)
            return false;

        // Note: this also calls the onViewInflated() method
        View view = createBannerView(activity);

        if (view != null) {
            layout.addView(view);

            Handler viewHandler;
            ViewAnimationRunnable animation_close;
            // Bottom: slide the banner down out of view after a delay
            if (location == AdConfig.BannerPosition.BOTTOM) {
                if (AdConfig.AutoHide.isEnabled(activity)) {
                    // The Handler is bound to the calling thread's Looper, so show() must run on a
                    // thread that has one. The runnable built from the view and the slide is
                    // posted to run 20000 ms (20 s) later.
                    viewHandler = new Handler();
                    // A Y delta of 1.0 relative to self moves the banner down by its own full
                    // height, off the bottom edge. Over 500 ms the accelerating curve starts
                    // slowly and speeds up.
                    TranslateAnimation slide = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 1.0f);

                    slide.setDuration(500);
                    slide.setInterpolator(new AccelerateInterpolator(1.0f));
                    slide.setAnimationListener(new ViewAnimationListener(
                            view));
                    animation_close = new ViewAnimationRunnable(view, slide);
                    viewHandler.postDelayed(animation_close, 20000);
                }
            }
            // Top: slide the banner up out of view after a delay
            else if (location == AdConfig.BannerPosition.TOP) {
                if (AdConfig.AutoHide.isEnabled(activity)) {
                    viewHandler = new Handler();
                    // Same as the bottom case except that the Y delta is -1.0, so the banner moves
                    // up by its own height.
                    TranslateAnimation slide = new TranslateAnimation(
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                            TranslateAnimation.RELATIVE_TO_SELF, -1.0f);

                    slide.setDuration(500);
                    slide.setInterpolator(new AccelerateInterpolator(1.0f));
                    slide.setAnimationListener(new ViewAnimationListener(
                            view));
                    animation_close = new ViewAnimationRunnable(view, slide);
                    viewHandler.postDelayed(animation_close, 20000);
                }
            }

            return true;
        }

        return false;
    }

    private View createBannerView(Activity activity) {
        final LayoutInflater inflater = activity.getLayoutInflater();
        final int layoutId = getLayoutId();

        // When shouldShow() is false, no inflation happens and null is returned, so show() adds
        // nothing and returns false. Inflating with a null root ignores the layout root's layout_
        // attributes, so addView() gives it the container's default layout parameters.
        final View view = shouldShow()
                ? (inflater == null ? null : inflater.inflate(layoutId, null))
                : null;

        // onViewInflated() runs before the view is added to the container. Its boolean result is
        // not used here.
        if (view != null)
            onViewInflated(activity, view);

        return view;
    }
}
