package com.mideria.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StringUtils2 {

    public static boolean hasText(String value) {
        return !isBlank(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static String removeSpaces(String source) {
        StringBuffer buffer = new StringBuffer();
        if (source != null) {
            String value = source.trim();

            int s;
            int i = 0;
            for (s = value.length(); i < s; ++i) {
                if (value.charAt(i) != 32) {
                    buffer.append(value.charAt(i));
                }
            }
        }

        return buffer.toString();
    }

    public static String[] split(String source, String delim, boolean trim) {
        List<String> results = new ArrayList<String>();
        if (isNotBlank(source) && isNotBlank(delim) && contains(source, delim)) {
            String part;
            for (int separator = source.indexOf(delim); separator >= 0; separator = source.indexOf(delim)) {
                if (separator == 0) {
                    part = "";
                } else {
                    part = source.substring(0, separator);
                }

                source = source.substring(separator + delim.length());
                results.add(part);
            }

            if (isNotBlank(source)) {
                results.add(source);
            }
        }

        String[] out = new String[results.size()];
        results.toArray(out);
        return out;

    }

    /**
     * Check if searchFor occurs within source (case sensitive)
     */
    public static boolean contains(String source, String searchFor) {
        boolean result = false;
        if ((source != null) && source.length() > 0) {
            if ((searchFor != null) && searchFor.length() > 0) {
                if (source.indexOf(searchFor) >= 0) {
                    result = true;
                }
            }
        }

        return result;
    }

    public static String[] splitSimple(String source, String delim) {
        return split(source, delim, false);
    }

    /**
     * Parses text of the format x="y", using "=" as the splitter.
     */
    public static Hashtable<String, String> parseEqualsPairs(String keyValueSource) {
    	return parsePairs(keyValueSource, "=");
    }

    /**
     * Parses text of the format x="y".
     * The source is split on double quotes; a segment containing the splitter supplies the key
     * (the last word before the splitter) and the following segment supplies its value.
     *
     * @param splitter: the character that splits the key value pairs
     */
    public static Hashtable<String, String> parsePairs(String keyValueSource, String splitter) {
        Hashtable<String, String> pairs = new Hashtable<>();
        String[] lines = splitSimple(keyValueSource, "\"");

        String value;
        String key = "";
        int position = -1;

        for (String rawLine : lines) {
            String line = rawLine.trim();

            if (hasText(line)) {
                position = line.indexOf(splitter);

                if (position >= 0) { // split line into key and value
                    key = truncate(line, position).trim();

                    position = key.indexOf(" ");

                    if (position >= 0) { // remove any prefix from key, use only the last part
                        while (key.indexOf(" ", position + 1) > 0) {
                            position++;
                            position = key.indexOf(" ", position);
                        }
                        position++;

                        key = key.substring(position);
                    }
                } else { // no key value separator on this line,
                    // so treat as value for the previous key
                    if (isNotBlank(key)) {
                        value = line;
                        pairs.put(key, value);
                    }

                    // remove key, so we can't come here repeatedly for the same line
                    key = "";
                }
            }
        }

        return pairs;
    }

    /**
     * Parses text of the format x:y;x:y
     * Any spaces before and after x and y in source are removed and keys are upper-cased.
     */
    public static Hashtable<String, String> parseColonPairs(String keyValueSource) {
        return parseSeparatedPairs(keyValueSource, ":",";");
    }

    /**
     * Parses text of entries separated by entrySeparator, each entry being a key and value
     * separated by keyValueSeparator.
     * Any spaces before and after keys and values are removed and keys are upper-cased.
     */
    public static Hashtable<String, String> parseSeparatedPairs(String keyValueSource, String keyValueSeparator,
                                                                String entrySeparator) {
        Hashtable<String, String> pairs = new Hashtable<>();
        String[] lines = contains(keyValueSource, entrySeparator) ? splitSimple(keyValueSource, entrySeparator)
                : new String[] { keyValueSource == null ? "" : keyValueSource };

        for (String rawLine : lines) {
            String line = rawLine.trim();

            if (hasText(line)) {
                String[] parts = splitSimple(line, keyValueSeparator);

                if (parts.length == 2) { // Only handle simple key:value pairs
                    pairs.put(parts[0].trim().toUpperCase(), parts[1].trim());
                }
            }
        }

        return pairs;
    }


    public static String truncate(String v, int length) {
        if (length >= 0) {
            if (v == null) {
                v = "";
            }

            if (v.length() > length) {
                v = v.substring(0, length);
            }
        }

        return v;
    }

    public static String format(String source, Object... params) {
        StringBuffer result = new StringBuffer(source);


        if (isNotBlank(source) && params != null && params.length > 0) {
            int pn = 0;
            for (Object p : params) {
                if (p == null) {
                    p = new Object();
                }

                String label = "{" + pn + "}";
                int pos = result.toString().indexOf(label);

                while (pos >= 0) {
                    result.delete(pos, pos + label.length());
                    result.insert(pos, p);

                    pos = result.indexOf(label, pos + String.valueOf(p).length());
                }

                pn++;
            }
        }

        return result.toString();

    }

    public static int parseDigits(String name) {
        int result = -1;
        final String digits = "0123456789";
        StringBuffer number = new StringBuffer();
        int numerals = name.length();
        for (int i = 0; i < numerals; i++)
            if (digits.indexOf(name.charAt(i)) >= 0) number.append(name.charAt(i));
        if (number.length() > 0) result = Integer.parseInt(number.toString());
        return result;
    }
}
