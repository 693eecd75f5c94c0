/*
 * Hash of the array's contents mixed with a seed as 31 * seed plus Arrays.hashCode.
 */
package com.mivorio.dev130378.app151528;

import java.util.Arrays;

public final class HashUtils {
    private HashUtils() {
    }

    public static int hash(int seed, Object[] values) {
        return 31 * seed + Arrays.hashCode(values);
    }
}
