/*
 * Keeps a RecyclerView from staying tied to its adapter after it leaves the window: on detach it
 * drops the adapter, so the adapter no longer holds an observer pointing back at this view.
 */
package com.mivorio.dev130378.app151528;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Ensures that the RecyclerView unregisters the RecyclerView.AdapterDataObserver.
        swapAdapter(null, true);
    }
}
