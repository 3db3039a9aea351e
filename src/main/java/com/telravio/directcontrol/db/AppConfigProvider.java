/*
 * Exposes per-package app settings, setting-change entries and commands to other apps through
 * content URIs of the form "<package>/config/...". Each public operation first calls validateUri,
 * which allows only this app itself or a caller that owns the package named in the first path
 * segment. Settings and commands are kept in SQLite through DBAdapter. Each insert, update or
 * delete of a setting other than "generatedDate" also records a change entry in the MemoryAdapter
 * in-memory store, keyed by a strictly increasing change id, and notifies observers of that
 * package's changes URI with the setting key appended. Observers then read the pending changes
 * back through the "changes" URI and remove each one by id.
 */
package com.telravio.directcontrol.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.appmgmt.AppContentUris;

import java.util.List;

/**
 * Content provider provides an interface to allow an enterprise application to communicate with the Samsung Agent
 *
 */
public class AppConfigProvider extends ContentProvider {
    private static final String TAG = "AppConfigProvider";

    /**
     * Match codes returned by URI_MATCHER. Each public method handles only some of them and
     * returns 0 or null for the rest.
     */
    private static final int SETTINGS = 1;
    private static final int SETTINGS_KEY = 2;
    private static final int SETTINGS_CHANGES = 3;
    private static final int SETTINGS_CHANGE = 4;

    private static final int COMMANDS = 5;
    private static final int COMMAND = 6;

    /**
     * Shared by all instances. The constructor adds the patterns to it, and every operation
     * matches against it.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Settings with this key are stored and deleted like any other, but they never create a change
     * entry or a notification.
     */
    private static final String DEFAULT_SETTING = "generatedDate";

    private DBAdapter mDBAdapter;
    /**
     * The last change id handed out by nextChangeId. It stays in memory only and starts again from
     * 0 when the provider is created again.
     */
    private long mLastChangeId;

    public AppConfigProvider() {
        // "*" matches the package name as a single segment, and "#" matches a numeric id.
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config", SETTINGS); //for all the setting config of a particular app
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/keys/*", SETTINGS_KEY); //for a particular setting key of a particular app
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/changes", SETTINGS_CHANGES); //for all the changes of a particular app
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/changes/#", SETTINGS_CHANGE); //for a particular change of a particular app
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/commands", COMMANDS);
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/commands/#", COMMAND);
        URI_MATCHER.addURI("com.telravio.appconfig", "*/config/keys", SETTINGS_KEY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Throws IllegalAccessError for an unauthorized caller before any row is touched.
        validateUri(uri);

        int deletedRow = 0;

        // SETTINGS_CHANGES and COMMANDS are not handled for delete, so they fall through and
        // return 0.
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS: {
                deletedRow = deleteSettingConfigForApp(uri, selection, selectionArgs);
                break;
            }

            case SETTINGS_KEY: {
                deletedRow = deleteSettingConfig(uri, selection, selectionArgs);
                break;
            }

            case SETTINGS_CHANGE: {
                deletedRow = deleteSettingChangeConfig(uri);
                break;
            }
            case COMMAND:
                deletedRow = deleteCommand(uri);
                break;
        }

        return deletedRow;
    }

    @Override
    public String getType(Uri uri) {
        LogUtil.debug(TAG, "getType, uri:" + uri);
        //if we need to implement this, we need to think about how to handle the URI with wildcard-> *.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtil.debug(TAG, "insert, URI:" + uri);
        Uri newURI = null;
        validateUri(uri);
        // Any code other than SETTINGS or COMMANDS leaves newURI null, which is returned to the
        // caller.
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS: {
                LogUtil.debug(TAG, "Insert a setting, uri = " + uri);
                // The key is read before packagename is set, because it is needed to build the
                // returned URI. Whatever packagename the caller sent is replaced by the first path
                // segment.
                String key = values.getAsString("setting_key");
                values.put("packagename", uri.getPathSegments().get(0));
                insertSettings(values);
                //Since the key field of the setting will be used by external application to query for a particular field, we will return the
                //the key as a field
                newURI = uri.buildUpon().appendPath("keys").appendPath(key).build();
                break;
            }

            case COMMANDS:
                newURI = inserCommand(uri, values);
                getContext().getContentResolver().notifyChange(uri, null);
                break;

        }

        return newURI;
    }

    /**
     * Stores a command row for the package in the path and returns the commands URI with the new
     * row id appended, for example ".../pkg.a/config/commands/7".
     */
    private Uri inserCommand(Uri uri, ContentValues values) {
        values.put("packagename", uri.getPathSegments().get(0));
        long newId = getDBAdapter().insert("appcommands", "", values);
        return ContentUris.withAppendedId(uri, newId);
    }

    private int deleteCommand(Uri commandUri) {
        long id = ContentUris.parseId(commandUri);
        // The id must match, and so must the package from the path, so a caller can delete only
        // commands of the package it was validated for.
        return getDBAdapter().delete("appcommands", "id=" + id + " AND packagename=?", new String[]{commandUri.getPathSegments().get(0)});
    }

    private Cursor queryCommand(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> pathSegments = uri.getPathSegments();
        String packageName = "";
        // An empty path leaves the filter at the escaped empty string, which matches only rows
        // with an empty package name.
        if (pathSegments != null && pathSegments.size() > 0) {
            packageName = pathSegments.get(0);
        }

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("appcommands");
        // Strict mode makes the builder check the caller's selection before it is ANDed with the
        // package filter added below.
        sqLiteQueryBuilder.setStrict(true);
        sqLiteQueryBuilder.appendWhere("packagename=");
        sqLiteQueryBuilder.appendWhereEscapeString(packageName);

        return getDBAdapter().query(sqLiteQueryBuilder, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Insert the app config into the database and also insert a row into the setting change
     *
     * @param values
     */
    private void insertSettings(ContentValues values) {
        // The database row is written first. The change entry and notification follow only for
        // keys other than DEFAULT_SETTING.
        getDBAdapter().insert("appsettings", "", values);
        String key = values.getAsString("setting_key");
        if (!key.equals(DEFAULT_SETTING)) {
            String packageName = values.getAsString("packagename");
            String value = values.getAsString("setting_value");

            // The change id doubles as the in-memory map key and the "id" column. Observers later
            // delete the entry with ".../changes/<id>".
            long timeStamp = nextChangeId();
            ContentValues changeValues = new ContentValues();
            changeValues.put("id", timeStamp);
            changeValues.put("packagename", packageName);
            changeValues.put("setting_key", key);
            changeValues.put("setting_value", value);
            // Here "timestamp" is the wall-clock time, while delete and update store the change id
            // in that column.
            changeValues.put("timestamp", System.currentTimeMillis());

            MemoryAdapter.getInMemoryInstance().insertData(String.valueOf(timeStamp), changeValues);

            AppContentUris contentUris = AppContentUris.getInstance();
            Uri changeUri = contentUris.getChangesUri(packageName)
                    .buildUpon()
                    .appendPath(key)
                    .build();
            getContext().getContentResolver().notifyChange(changeUri, null); //let the change queue processor queries the memory via the provider interface
        }
    }

    /**
     * Query all the settings for an app
     *
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor queryAllSetting(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String packageName = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            packageName = pathSegments.get(0);
        }

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("appsettings");
        sqLiteQueryBuilder.setStrict(true);
        sqLiteQueryBuilder.appendWhere("packagename=");
        sqLiteQueryBuilder.appendWhereEscapeString(packageName);

        return getDBAdapter().query(sqLiteQueryBuilder, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Get a specific setting key of an application
     *
     * @param uri
     * @param projection
     * @param selection
     * @param selectionArgs
     * @param sortOrder
     * @return
     */
    private Cursor querySpecificSetting(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The key is the last path segment. For ".../pkg.a/config/keys/theme" that is "theme", and
        // the package is "pkg.a".
        String settingKey = uri.getLastPathSegment();
        String packageName = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            packageName = pathSegments.get(0);
        }

        SQLiteQueryBuilder sqLiteQueryBuilder = new SQLiteQueryBuilder();
        sqLiteQueryBuilder.setTables("appsettings");
        sqLiteQueryBuilder.setStrict(true);
        sqLiteQueryBuilder.appendWhere("packagename=");
        sqLiteQueryBuilder.appendWhereEscapeString(packageName);
        // Both values are escaped as SQL string literals, so the WHERE clause reads
        // packagename='pkg.a' AND setting_key='theme'.
        sqLiteQueryBuilder.appendWhere(" AND setting_key=");
        sqLiteQueryBuilder.appendWhereEscapeString(settingKey);

        return getDBAdapter().query(sqLiteQueryBuilder, projection, selection, selectionArgs, sortOrder);
    }

    private Cursor querySettingChange(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String packageName = "";
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments != null && pathSegments.size() > 0) {
            packageName = pathSegments.get(0);
        }

        // Projection, selection and sort order are ignored. The in-memory store is filtered by
        // package only.
        return MemoryAdapter.getInMemoryInstance().queryAppSettingChange(packageName);
    }

    /**
     * Delete an app configuration from the database
     *
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    private int deleteSettingConfig(Uri uri, String selection, String[] selectionArgs) {
        // The selection string is ignored and the key is taken from the second selection argument,
        // so callers must pass at least two args. A path key, if present, is not used.
        String packageName = uri.getPathSegments().get(0);
        String key = selectionArgs[1];
        int deletedRow = getDBAdapter().delete("appsettings", "packagename=? and setting_key=?", new String[]{packageName, key});

        LogUtil.debug(TAG, "Total deleted rows :" + deletedRow);

        // The change entry records the delete by leaving out setting_value.
        if (!key.equals(DEFAULT_SETTING)) {
            long timeStamp = nextChangeId();
            ContentValues contentValues = new ContentValues();
            contentValues.put("id", timeStamp);
            contentValues.put("packagename", packageName);
            contentValues.put("setting_key", key);
            contentValues.put("timestamp", timeStamp);

            MemoryAdapter.getInMemoryInstance().insertData(String.valueOf(timeStamp), contentValues);
            AppContentUris contentUris = AppContentUris.getInstance();
            Uri changeUri = contentUris.getChangesUri(packageName)
                    .buildUpon()
                    .appendPath(key)
                    .build();
            getContext().getContentResolver().notifyChange(changeUri, null);
        }

        return deletedRow;
    }

    /**
     * Delete all app configuration from the database
     *
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    private int deleteSettingConfigForApp(Uri uri, String selection, String[] selectionArgs) {
        // The order matters: the keys are queued as changes first, because after the delete below
        // the config query would return no rows to enumerate.
        String packageName = uri.getPathSegments().get(0);
        //1. get all the keys of this app, insert into queue to represent these are all the changes
        storeInfoInChangeQueue(packageName);

        //2. delete all the table entries for this app
        int deletedRow = getDBAdapter().delete("appsettings", "packagename=?", new String[]{packageName});
        LogUtil.debug(TAG, "Total deleted rows :" + deletedRow);
        return deletedRow;
    }

    private void storeInfoInChangeQueue(String packageName) {
        ContentResolver contentResolver = TelravioApplication.getAppInstance().getContentResolver();
        AppContentUris contentUris = AppContentUris.getInstance();
        Uri uri = contentUris.getConfigUri(packageName);
        // This reads the settings back through this provider's own config URI, so validateUri and
        // queryAllSetting run again for the same package.
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String key = cursor.getString(cursor.getColumnIndex("setting_key"));
                    // Each key gets its own change id and notification. For example, a package
                    // with three keys produces three change entries.
                    long timeStamp = nextChangeId();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("id", timeStamp);
                    contentValues.put("packagename", packageName);
                    contentValues.put("setting_key", key);
                    contentValues.put("timestamp", System.currentTimeMillis());

                    MemoryAdapter.getInMemoryInstance().insertData(String.valueOf(timeStamp), contentValues);
                    Uri changeUri = contentUris.getChangesUri(packageName)
                            .buildUpon()
                            .appendPath(key)
                            .build();
                    getContext().getContentResolver().notifyChange(changeUri, null);
                    LogUtil.debug(TAG, "change row inserts for key:" + key);
                }
                while (cursor.moveToNext());
            }
            // The cursor is closed only after every row has been read.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    private synchronized long nextChangeId() {
        // This keeps ids strictly increasing even within the same millisecond. If the last id is
        // 1000 and the clock reads 1000, the result is 1001; if the clock reads 2000, the result
        // is 2000. It is synchronized, so concurrent calls on one provider never get the same id.
        mLastChangeId = Math.max(System.currentTimeMillis(), mLastChangeId + 1);
        return mLastChangeId;
    }

    private int deleteSettingChangeConfig(Uri uri) {
        //TODO: validate the app Id into a schedule deamon.
        long id = ContentUris.parseId(uri);
        return MemoryAdapter.getInMemoryInstance().deleteData(String.valueOf(id));
    }

    @Override
    public boolean onCreate() {
        LogUtil.debug(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        LogUtil.debug(TAG, "query, URI:" + uri);
        validateUri(uri);
        Cursor cursor = null;

        // SETTINGS_CHANGE and COMMAND have no query case and return a null cursor.
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS: {
                LogUtil.debug(TAG, "Fetch all configs, uri = " + uri);
                //Query the database for all the settings for a particular application
                cursor = queryAllSetting(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }

            case SETTINGS_KEY: {
                LogUtil.debug(TAG, "Fetch one config, uri = " + uri);

                //Query the database for the setting specified in the URI
                cursor = querySpecificSetting(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }

            case SETTINGS_CHANGES: {
                cursor = querySettingChange(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }

            case COMMANDS: {
                cursor = queryCommand(uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        validateUri(uri);
        int rowAffected = 0;
        // Only single-key URIs support update. Every other URI reports 0 rows.
        switch (URI_MATCHER.match(uri)) {
            case SETTINGS_KEY: {
                rowAffected = updateSettingsConfig(uri, values, selection, selectionArgs);
                break;
            }
        }

        return rowAffected;
    }

    private int updateSettingsConfig(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // As with insert, packagename is forced to the path's package before the row is written.
        String packagename = uri.getPathSegments().get(0);
        values.put("packagename", packagename);
        // The row is chosen by the setting_key in the values, not by the key in the URI path.
        String key = values.getAsString("setting_key");
        String value = values.getAsString("setting_value");
        String where = "packagename=? and setting_key=?";
        String[] whereArgs = {packagename, key};
        // The adapter's result is narrowed to int to match the ContentProvider contract.
        int rowAffected = (int) getDBAdapter().update("appsettings", values, where, whereArgs);
        if (!key.equals(DEFAULT_SETTING)) {
            long timestamp = nextChangeId();
            ContentValues changeValues = new ContentValues();
            changeValues.put("id", timestamp);
            changeValues.put("packagename", packagename);
            changeValues.put("setting_key", key);
            changeValues.put("setting_value", value);
            changeValues.put("timestamp", timestamp);

            MemoryAdapter.getInMemoryInstance().insertData(String.valueOf(timestamp), changeValues);
            AppContentUris contentUris = AppContentUris.getInstance();
            Uri changeUri = contentUris.getChangesUri(packagename)
                    .buildUpon()
                    .appendPath(key)
                    .build();
            getContext().getContentResolver().notifyChange(changeUri, null);
        }
        return rowAffected;
    }

    /**
     * Get the internal DB Adapter for accessing SqlLite DB
     *
     * @return The DB Adapter
     */
    private DBAdapter getDBAdapter() {
        // The adapter is fetched on first use and then cached for the life of this provider
        // instance.
        if (mDBAdapter == null) {
            mDBAdapter = DBAdapter.getDBInstance(getContext());
        }

        return mDBAdapter;
    }

    /**
     * Validate the URI of the content provider. It is using UID of the calling application to validate whether
     * the calling application is from the same package in the same android user account (ex. Personal or Work)
     *
     * @param uri The URI to validate
     */
    private void validateUri(Uri uri) {
        boolean isValidated = false;

        // This is the UID of the process making the current Binder call, which is the provider's
        // own UID when the call does not come through IPC.
        int uid = Binder.getCallingUid();
        final TelravioApplication application = TelravioApplication.getAppInstance();
        // 1. Check whether the caller is this application itself.
        try {
            final PackageManager pm = application.getPackageManager();
            PackageInfo info = pm.getPackageInfo(application.getPackageName(), 0);
            if (info.applicationInfo.uid == uid) {
                isValidated = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, "Package name not found :" + application.getPackageName());
        }

        if (!isValidated) {
            final PackageManager packageManager = application.getPackageManager();
            // One UID can own several packages, and the caller passes if any of them matches.
            String[] packages = packageManager.getPackagesForUid(uid);

            String uriPath = uri.getPath();

            if (uriPath != null) {
                for (String pkg : packages) {
                    // The trailing slash requires an exact package segment. For example, package
                    // "pkg.a" accepts "/pkg.a/config" but not "/pkg.ab/config".
                    if (uriPath.startsWith("/" + pkg + "/")) {
                        isValidated = true;
                        break;
                    }
                }
            }
        }

        if (!isValidated)
            throw new IllegalAccessError("Request doesn't come from authorized source.");
    }
}
