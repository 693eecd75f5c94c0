/*
 * Bound to one view when built; only the end event acts, taking the view out of layout by setting
 * it GONE, while start and repeat do nothing.
 */
package com.mivorio.dev130378.app151528;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides a view once the animation that slides it out ends.
 */
final class ViewAnimationListener implements Animation.AnimationListener {
    private final View view;

    ViewAnimationListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
