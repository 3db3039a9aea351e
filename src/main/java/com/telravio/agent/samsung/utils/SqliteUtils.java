package com.telravio.agent.samsung.utils;

/**
 * SQLite has no boolean type, so booleans are stored as the integers 1 (true) and 0 (false).
 */
public final class SqliteUtils {

    private SqliteUtils() {
    }

    /**
     * Any nonzero value reads as true.
     */
    public static boolean intToBool(int value) {
        return value != 0;
    }

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }
}
