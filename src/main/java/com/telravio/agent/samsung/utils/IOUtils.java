/*
 * Small file helpers: closing a stream while swallowing close errors, reading a whole file into
 * memory and deleting a file; readBytes relies on closeSilently to release both of its streams on
 * every path.
 */
package com.telravio.agent.samsung.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class IOUtils {

    private static final String TAG = "IOUtils";

    private IOUtils() {
    }

    /**
     * Null is ignored and an IOException from close is only logged, so cleanup in finally blocks
     * cannot throw from here.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            }
        }
    }

    /**
     * Copies the file through a 1024-byte buffer into a growing array; returns null for a null or
     * empty path, a missing file or a read error, so callers must treat null as failure, while an
     * empty file gives a zero-length array.
     */
    public static byte[] readBytes(String filePath) {
        byte[] result = null;

        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);

            InputStream in = null;
            ByteArrayOutputStream os = null;
            try {
                in = new FileInputStream(file);
                os = new ByteArrayOutputStream();

                byte[] b = new byte[1024];
                int len;
                while ((len = in.read(b)) != -1) {
                    os.write(b, 0, len);
                }
                result = os.toByteArray();
            } catch (FileNotFoundException e) {
                Log.w(TAG, e.getMessage());
            } catch (IOException e) {
                Log.w(TAG, e.getMessage());
            } finally {
                closeSilently(in);
                closeSilently(os);
            }
        }

        return result;
    }

    /**
     * A null path or missing file is a no-op; the boolean from delete is not checked, so callers
     * get no signal whether the file went away.
     */
    public static void removeFile(String filePath) {
        LogUtil.debug(TAG, "filePath : " + filePath);

        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
