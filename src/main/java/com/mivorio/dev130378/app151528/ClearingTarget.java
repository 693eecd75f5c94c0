/*
 * Glide Target that shows nothing: every lifecycle and resource callback is empty. Its only job is
 * to keep the load's Request in a RequestHolder, with setRequest() and getRequest() passing
 * straight through to the holder.
 */
package com.mivorio.dev130378.app151528;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;

public final class ClearingTarget<Z> implements Target<Z> {
    private RequestHolder holder;

    public ClearingTarget(RequestHolder h) {
        holder = h;
    }

    @Override public void onLoadStarted(Drawable drawable) { }
    @Override public void getSize(SizeReadyCallback cb) {
        // Not expected to be called: reports the original size, then fails.
        cb.onSizeReady(Integer.MIN_VALUE, Integer.MIN_VALUE);
        throw new IllegalArgumentException("May need to properly implement getSize() in ClearingTarget. (Didn't expect this to get called!)");
    }

    /**
     * Glide stores and reads the target's request through these two methods, so the active Request
     * lives in the shared holder, not in this object.
     */
    @Override public void setRequest(Request request) { holder.setRequest(request); }
    @Override public void onResourceReady(Z resource, GlideAnimation<? super Z> glideAnimation) { }
    @Override public void onLoadFailed(Exception e, Drawable d) {
    }

    @Override public void onStart() { }
    @Override public void onLoadCleared(Drawable drawable) { }
    @Override public void onStop() { }
    @Override public void onDestroy() { }
    @Override public Request getRequest() { return holder.getRequest(); }
}
