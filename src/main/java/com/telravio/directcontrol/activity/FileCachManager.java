package com.telravio.directcontrol.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Disk cache for downloaded images. Each image is stored as a PNG in the app cache folder, under
 * a name derived from its key (an icon URL or an inline base64 string).
 */
public final class FileCachManager {
    private static final String TAG = "FileCachManager";
    private static final String FOLDER = "image_cache";

    private FileCachManager() {
    }

    /**
     * A null bitmap stores nothing, so a failed download is tried again next time.
     */
    public static synchronized void addFile(Context context, String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        File file = getFile(context, key);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            LogUtil.warning(TAG, "Unable to cache image: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    LogUtil.debug(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * @return the cached bitmap, or null when nothing is cached for the key.
     */
    public static synchronized Bitmap queryFile(Context context, String key) {
        if (key == null) {
            return null;
        }
        File file = getFile(context, key);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    private static File getFile(Context context, String key) {
        File folder = new File(context.getCacheDir(), FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            LogUtil.warning(TAG, "Unable to create " + folder);
        }
        return new File(folder, getFileName(key));
    }

    /**
     * Keys can be long base64 strings, so the file is named after the key's SHA-1 in hex.
     */
    private static String getFileName(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return String.format("%040x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(key.hashCode());
        }
    }
}
