/*
 * Reports whether a value compares equal to any of a set of candidates, logging the outcome.
 */
package com.telravio.agent.samsung.utils;

public final class CompareUtil {

    private static final String TAG = "CompareUtil";

    private CompareUtil() {
    }

    /**
     * Walks the varargs in order and stops at the first element where compareTo returns 0; a null
     * array or no arguments yields false, e.g. isDuplicate("a", "b", "a") returns true at the
     * second element.
     */
    public static <T, V> boolean isDuplicate(Comparable<V> comparable, V... to) {
        boolean result = false;
        if (to == null) {
            LogUtil.debug(TAG, "checkNoValueToCompare");
        } else {
            for (V each : to) {
                if (comparable.compareTo(each) == 0) {
                    LogUtil.debug(TAG, "checkAccountWasDuplicate");
                    result = true;
                    break;
                }
            }
            if (!result) {
                LogUtil.debug(TAG, "checkAccountNotDuplicate");
            }
        }
        return result;
    }
}
