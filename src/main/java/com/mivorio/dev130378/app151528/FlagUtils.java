/*
 * Tests bit 3 (value 8) of an int: 12 (binary 1100) gives true and 7 (binary 0111) gives false.
 */
package com.mivorio.dev130378.app151528;

public final class FlagUtils {
    public static boolean isFlagEightSet(int flags) {
        return (flags & 0x0008) != 0;
    }
}
