package com.talvodor.sdk.util;

/**
 * Combines a seed hash with a long value, for the entities' hashCode methods.
 */
public final class HashCodeUtil {
    private static final int PRIME = 37;

    private HashCodeUtil() {
    }

    public static int hash(int seed, long value) {
        return PRIME * seed + (int) (value ^ (value >>> 32));
    }
}
