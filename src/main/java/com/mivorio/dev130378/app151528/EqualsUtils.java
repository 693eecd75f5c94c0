/*
 * Compares two ints by value; true only when they match.
 */
package com.mivorio.dev130378.app151528;

public final class EqualsUtils {
    private EqualsUtils() {
    }

    public static boolean areEqual(int a, int b) {
        return a == b;
    }
}
