package com.mivorio.dev130378.app151528;

import java.util.Arrays;

/**
 * A fixed-capacity array of items. The backing array is created when the
 * first item is set.
 */
public final class ItemArray implements ItemStorage {
    /**
     * size is one past the highest index that was ever set to a non-null item. set() never lowers
     * it.
     */
    int size;
    Item[] items;
    private int capacity;

    public ItemArray() {
        // The default capacity is 10.
        this(10);
    }

    public ItemArray(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Gets the item at the specified index or null if there's no item at that
     * index.
     *
     * @param index
     *            the zero-based index of an item in this storage.
     * @return the item at the specified index or null.
     */
    @Override
    public Item get(int index) {
        // A null backing array means nothing has been set yet.
        if (index < 0 || index >= size || items == null)
            return null;

        return items[index];
    }

    /**
     * Sets the item at the specified index.
     */
    @Override
    public void set(int index, Item item) {
        // Out-of-range indexes are ignored silently, so the array never grows past capacity.
        if (index < 0 || index >= capacity)
            return;

        if (items == null)
            items = new Item[capacity];

        items[index] = item;

        // For example, setting index 5 on an empty array makes size 6, with slots 0 to 4 null.
        // Setting null never lowers size.
        if (item != null && index >= size)
            size = index + 1;
    }

    /**
     * Determines whether this object is equal to another object. Two ItemArrays
     * are equal if the sizes are equal and all elements are equal.
     *
     * @param o
     *            an object to compare with this object.
     * @return true if this object is the same as the object argument otherwise
     *         false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!getClass().equals(o.getClass())) {
            return false;
        }
        ItemArray other = (ItemArray) o;

        // Arrays.equals compares the whole backing array, including capacity and the slots past
        // size. A never-set (null) array differs from an allocated empty one.
        return EqualsUtils.areEqual(size, other.size)
                && Arrays.equals(items, other.items);
    }

    /**
     * Gets this object's hash code.
     *
     * @return this object's hash code.
     */
    @Override
    public int hashCode() {
        return HashUtils.hash(851 + size, items);
    }

    @Override
    public String toString() {
        String result = getClass().getName() + "{";
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                result = result + ", ";
            }
            result = (items[i] == null ?
                    result + i + ":null" :
                        result + i + ":" + items[i].toString());
        }
        result = result + "}";
        return result;
    }
}
