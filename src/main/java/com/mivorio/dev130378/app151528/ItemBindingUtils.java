package com.mivorio.dev130378.app151528;

/**
 * Shows an item in a row of ItemGridAdapter, and lets go of what it loaded when the row is
 * recycled.
 */
public interface ItemBindingUtils {
    void bindItem(ItemGridAdapter.ItemViewHolder holder, Item item);

    void unbindItem(ItemGridAdapter.ItemViewHolder holder);
}
