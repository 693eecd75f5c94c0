/*
 * As a Runnable it can be posted to run later; each run starts the same Animation object on the
 * same view.
 */
package com.mivorio.dev130378.app151528;

import android.view.View;
import android.view.animation.Animation;

/**
 * Starts an animation on a view when run.
 */
final class ViewAnimationRunnable implements Runnable {
    private final View view;
    private final Animation animation;

    ViewAnimationRunnable(View view, Animation animation) {
        this.view = view;
        this.animation = animation;
    }

    @Override
    public void run() {
        view.startAnimation(animation);
    }
}
