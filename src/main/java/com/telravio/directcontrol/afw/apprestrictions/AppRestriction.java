/*
 * Holds one row of the "afw_apprestrictions" table, read from a cursor positioned on it.
 * getPayloadsReport uses hasError to choose between the Success and Failure buckets.
 */
package com.telravio.directcontrol.afw.apprestrictions;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.db.DBUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper over the stored app restriction result for an application
 *
 */
public class AppRestriction {
    String packageName;
    String appName;
    String restrictions;
    /**
     * Starts empty only for the package-name constructor; the cursor constructor replaces it with
     * the column value, which may be null.
     */
    String errorKey = "";

    public AppRestriction(Cursor cursor) {
        packageName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "packagename"));
        appName = cursor.getString(DBUtils.getDBColumnIndex(cursor, "app_name"));
        restrictions = cursor.getString(DBUtils.getDBColumnIndex(cursor, "restrictions"));
        errorKey = cursor.getString(DBUtils.getDBColumnIndex(cursor, "error_keys"));
    }

    public AppRestriction(String pkgName) {
        packageName = pkgName;
    }

    /**
     * error_keys is always written as empty, whatever errorKey holds.
     */
    public ContentValues toContentValues() {
        ContentValues cV = new ContentValues();
        cV.put("packagename", packageName);
        cV.put("app_name", appName);
        cV.put("restrictions", restrictions);
        cV.put("error_keys", "");

        return cV;
    }

    /**
     * Null, empty or whitespace-only error keys all count as no error; any other text counts as an
     * error.
     */
    public boolean hasError() {
        boolean hasError = false;
        if(errorKey != null && !StringUtils.isBlank(errorKey)) {
            hasError = true;
        }

        return hasError;
    }
}
