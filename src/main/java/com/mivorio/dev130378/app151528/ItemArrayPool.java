/*
 * Object pool whose objects are ItemArray instances of one fixed capacity, emptied on reset.
 */
package com.mivorio.dev130378.app151528;

import android.support.v7.widget.RecyclerView;

/**
 * A pool of ItemArray objects.
 */
public final class ItemArrayPool extends ObjectPool {
    public RecyclerView.AdapterDataObserver observer;
    private int capacity;

    public ItemArrayPool(int capacity) {
        this.capacity = capacity;
    }

    @Override
    protected Object create() {
        return new ItemArray(capacity);
    }

    @Override
    protected void reset(Object object) {
        ItemArray tree = (ItemArray) object;

        // Nulls entries from size-1 down to 0 and leaves size at 0. The backing array is kept, so
        // a reused ItemArray needs no new allocation.
        if (tree.items != null) {
            while (tree.size > 0) {
                tree.size--;
                tree.items[tree.size] = null;
            }
        }
    }

    @Override
    protected Object[] newArray(int length) {
        // Builds a typed ItemArray[] of the requested length.
        return new ItemArray[length];
    }
}
