package com.mivorio.dev130378.app151528;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each once, so the PendingIntents that a page builds never replace
 * each other.
 */
public final class RequestCodes {
    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
