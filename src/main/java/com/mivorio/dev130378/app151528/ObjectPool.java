package com.mivorio.dev130378.app151528;

/**
 * A pool of reusable objects: acquire takes a free one or creates one, release resets it and keeps
 * it for the next acquire.
 */
public abstract class ObjectPool {
    private Object[] free = newArray(4);
    private int freeCount;

    protected abstract Object create();

    protected abstract void reset(Object object);

    protected abstract Object[] newArray(int length);

    public Object acquire() {
        if (freeCount == 0) {
            return create();
        }
        Object object = free[--freeCount];
        free[freeCount] = null;
        return object;
    }

    public void release(Object object) {
        reset(object);
        if (freeCount == free.length) {
            Object[] larger = newArray(free.length * 2);
            System.arraycopy(free, 0, larger, 0, freeCount);
            free = larger;
        }
        free[freeCount++] = object;
    }
}
