package com.telravio.android.utils;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.Closeable;
import java.io.IOException;

/**
 * IO stream helpers for the SDK classes.
 */
public final class IOUtils {
    private static final String TAG = "IOUtils";

    private IOUtils() {
    }

    /**
     * A null argument is ignored, and close failures are only logged, so this is safe in finally
     * blocks.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                LogUtil.warning(TAG, e.getMessage());
            }
        }
    }
}
