package com.mivorio.dev130378.app151528;

/**
 * Indexed storage of items.
 */
public interface ItemStorage {
    /**
     * Gets the item at the specified index or null if there's no item at that
     * index.
     *
     * @param index
     *            the zero-based index of an item in this storage.
     * @return the item at the specified index or null.
     */
    Item get(int index);

    /**
     * Sets the item at the specified index.
     */
    void set(int index, Item item);
}
