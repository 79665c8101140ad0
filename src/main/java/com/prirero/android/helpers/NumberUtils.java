/*
 * Two numeric helpers: narrowing long ids to int ids, and an int comparison.
 */
package com.prirero.android.helpers;

public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Narrows a long id to an int id: ids within the int range keep their value, larger ones are
     * folded by XOR of their two halves. Null stays null.
     */
    public static Integer longIdToIntId(Long id) {
        if (id == null) {
            return null;
        }
        long value = id;
        if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        // E.g. 4294967296 (2^32): its high half 1 is XORed into its low half 0, giving 1. That is
        // the same int as id 1, so different long ids can share an int id.
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Same contract as Integer.compare: negative, zero or positive.
     */
    public static int compare(int left, int right) {
        // E.g. compare(3, 7) gives -1 and compare(7, 7) gives 0.
        return left < right ? -1 : (left == right ? 0 : 1);
    }
}
