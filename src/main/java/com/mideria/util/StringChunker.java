/*
 * Splits a string into consecutive pieces of at most chunkSize characters, so abcde with size 2
 * gives ab, cd and e.
 */
package com.mideria.util;

import java.util.ArrayList;

public class StringChunker {
    public static ArrayList<String> chunk(String sourceValue, int chunkSize) {
        ArrayList<String> chunks;

        // Null or empty input, or a size of zero, gives an empty list.
        if (sourceValue == null || sourceValue.length() == 0 || chunkSize == 0) {
            chunks = new ArrayList<>();
        } else {
            chunks = new ArrayList<>();
            String value = sourceValue;

            while (value.length() > 0) {
                int limit = (value.length() < chunkSize) ? value.length() : chunkSize;

                chunks.add(value.substring(0, limit));
                value = value.substring(limit, value.length());
            }
        }

        return chunks;
    }
}
