package com.telravio.android.utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Version string ordered item by item. Items are separated by '.' or '-'; numeric items compare as
 * numbers ("16.11" is later than "16.9"), text items compare case-insensitively and sort before
 * numbers ("1.0-beta" is earlier than "1.0"). Missing trailing items count as 0, so "16.9" equals
 * "16.9.0", and an empty or null string is earlier than any version with a non-zero item.
 */
public class ComparableVersion implements Comparable<ComparableVersion> {
    private final List<Object> mItems = new ArrayList<Object>();

    public ComparableVersion(String version) {
        String value = version == null ? "" : version.trim();
        for (String part : value.split("[.\\-]")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.matches("\\d+")) {
                mItems.add(new BigInteger(part));
            } else {
                mItems.add(part.toLowerCase(Locale.US));
            }
        }
    }

    @Override
    public int compareTo(ComparableVersion other) {
        int size = Math.max(mItems.size(), other.mItems.size());
        for (int i = 0; i < size; i++) {
            int result = compareItems(itemAt(i), other.itemAt(i));
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    private Object itemAt(int index) {
        return index < mItems.size() ? mItems.get(index) : BigInteger.ZERO;
    }

    private static int compareItems(Object first, Object second) {
        if (first instanceof BigInteger && second instanceof BigInteger) {
            return ((BigInteger) first).compareTo((BigInteger) second);
        }
        if (first instanceof BigInteger) {
            return 1;
        }
        if (second instanceof BigInteger) {
            return -1;
        }
        return ((String) first).compareTo((String) second);
    }
}
