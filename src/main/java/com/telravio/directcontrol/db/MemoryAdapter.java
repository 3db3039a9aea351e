/*
 * Keeps ContentValues rows in a process-wide HashMap keyed by caller-chosen strings, acting as an
 * in-memory table. One shared instance from getInMemoryInstance holds the map. insertData, getData
 * and deleteData act on single keys. queryAppSettingChange filters every stored row by package
 * into a cursor, and resetInstance empties the map but keeps the instance.
 */
package com.telravio.directcontrol.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Collection;
import java.util.HashMap;

/**
 * Memory Adapter for memory based cache db table.
 *
 */

public final class MemoryAdapter {

    private static final String TAG = "MemoryAdapter";
    private static MemoryAdapter sInstance;
    private HashMap<String, ContentValues> mInMemoryDataMap;

    private MemoryAdapter() {
        mInMemoryDataMap  = new HashMap<String, ContentValues>();
    }

    /**
     * Return the instance for memory adapter.
     * @return MemoryAdapter
     */
    public static synchronized MemoryAdapter getInMemoryInstance() {
        // The class-level lock makes concurrent first calls build only one instance.
        if (sInstance == null) {
            sInstance = new MemoryAdapter();
        }
        return sInstance;
    }

    public void insertData(String key, ContentValues values) {
        LogUtil.debug(TAG, "insertData:key " + key);
        // An existing key is overwritten, and the map keeps the caller's ContentValues reference,
        // so later changes by the caller show up here.
        mInMemoryDataMap.put(key, values);
    }

    public int deleteData(String key) {
        LogUtil.debug(TAG, "deleteData key: " + key);
        int count = 0;
        // The count is 1 when the key was present and 0 otherwise, like the row count of a delete.
        ContentValues returnValues = mInMemoryDataMap.remove(key);
        if (returnValues != null) {
            count = 1;
        }
        return count;
    }

    public ContentValues getData(String key) {
        LogUtil.debug(TAG, "getData:key " + key);
        return mInMemoryDataMap.get(key);
    }

    public Cursor queryAppSettingChange(String packageName) {
        LogUtil.debug(TAG, "queryAppSettingChange: " + packageName);
        String[] settingChangeCol = new String[]{
                "id" ,
                "setting_key" ,
                "setting_value" ,
                "packagename" ,
                "timestamp" ,
        };
        // Rows come out in HashMap iteration order, not by id or timestamp; a missing id or
        // timestamp becomes a null cell because getAsLong returns null.
        MatrixCursor cursor = new MatrixCursor(settingChangeCol);
        Collection<ContentValues> settingData = mInMemoryDataMap.values();
        for (ContentValues contentValues : settingData) {
            String storedPackageName = contentValues.getAsString("packagename");
            // packageName must be non-null because equals is called on it; a stored row with no
            // packagename never matches.
            if (packageName.equals(storedPackageName)) {
                cursor.addRow(new Object[]{
                        contentValues.getAsLong("id"),
                        contentValues.getAsString("setting_key"),
                        contentValues.getAsString("setting_value"),
                        storedPackageName,
                        contentValues.getAsLong("timestamp")
                });
            }
        }
        return cursor;
    }

    /**
     * Only the contents are cleared; the singleton stays, so references held elsewhere keep
     * working.
     */
    public void resetInstance() {
        if (mInMemoryDataMap != null) {
            mInMemoryDataMap.clear();
        }
    }
}
