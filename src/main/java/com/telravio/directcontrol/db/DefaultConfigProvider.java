/*
 * Exposes a content provider under the authority com.telravio.defaultConfig that reads and writes
 * the defaultconfigsettings table through a DBAdapter obtained on first use. A UriMatcher sorts
 * incoming URIs: the configall path serves whole-table queries and inserts, and configkeys/<key>
 * serves a query limited to one config_key. Updates and deletes return 0, and getType returns
 * null. Callers get the configall URI from getConfigUri.
 */
package com.telravio.directcontrol.db;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.telravio.agent.samsung.utils.LogUtil;

public final class DefaultConfigProvider extends ContentProvider{

    private static final String TAG = "DefaultConfigProvider";

    private static final int CONFIG_ALL = 1;
    private static final int CONFIG_KEY = 2;

    private static final String AUTHORITY = "com.telravio.defaultConfig";
    private static final String CONFIGALL = "configall";
    private static final String CONFIGKEYS = "configkeys";

    private static final Uri AUTHORITY_URI = new Uri.Builder().scheme(
            ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).build();
    private static final UriMatcher URI_MATCHER;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, CONFIGALL, CONFIG_ALL);
        // The * wildcard matches one path segment of any text, so configkeys/timeout matches while
        // bare configkeys or configkeys/a/b do not.
        URI_MATCHER.addURI(AUTHORITY, CONFIGKEYS + "/*", CONFIG_KEY);
    }

    /**
     * Filled by getDBAdapter on the first query or insert rather than in onCreate, so starting the
     * provider opens no database.
     */
    private DBAdapter mDBAdapter = null;

    @Override
    public boolean onCreate() {
        LogUtil.debug(TAG, "onCreate");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        LogUtil.debug(TAG, "query, URI:" + uri);
        // A URI matching neither pattern falls through the switch and gets a null cursor.
        switch (URI_MATCHER.match(uri)){
            case CONFIG_ALL:
                LogUtil.debug(TAG, "Fetch all configs, uri = " + uri);
                return queryAllConfig(uri, projection, selection, selectionArgs, sortOrder);

            case CONFIG_KEY:
                LogUtil.debug(TAG, "Fetch specific config, uri = " + uri);
                return querySpecificConfig(uri, projection, selection, selectionArgs, sortOrder);
        }
        return null;
    }

    @Override
    public String getType(Uri uri) {
        LogUtil.debug(TAG, "getType, uri:" + uri);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtil.debug(TAG, "insert, URI:" + uri);
        // Only the configall URI inserts; a configkeys URI is ignored, and in every case null is
        // returned instead of the new row's URI.
        switch (URI_MATCHER.match(uri)){
            case CONFIG_ALL:
                LogUtil.debug(TAG, "Insert configs, uri = " + uri);
                insertConfigs(values);
                break;
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtil.debug(TAG, "delete, uri:" + uri);
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtil.debug(TAG, "update, URI:"+uri);
        return 0;
    }

    private void insertConfigs(ContentValues values) {
        long number = getDBAdapter().insert("defaultconfigsettings", "", values);
        LogUtil.debug(TAG, "insertConfig:" + number);
    }

    private Cursor queryAllConfig(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("defaultconfigsettings");
        Cursor cursor = getDBAdapter().query(builder, projection, selection,
                selectionArgs, sortOrder);
        return cursor;
    }

    private Cursor querySpecificConfig(Uri uri, String[] projection, String selection,
                                       String[] selectionArgs, String sortOrder) {

        // For .../configkeys/timeout the key is timeout; appendWhereEscapeString writes it as the
        // SQL literal 'timeout', doubling any apostrophe, so the key cannot end the literal early.
        String key = uri.getLastPathSegment();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("defaultconfigsettings");
        builder.appendWhere("config_key=");
        builder.appendWhereEscapeString(key);
        Cursor cursor = getDBAdapter().query(builder, projection, selection, selectionArgs,
                sortOrder);
        return cursor;
    }

    public static Uri getConfigUri() {
        Uri uri = AUTHORITY_URI.buildUpon().appendPath(CONFIGALL).build();
        return uri;
    }

    private DBAdapter getDBAdapter() {
        if (mDBAdapter == null) {
            mDBAdapter = DBAdapter.getDBInstance(getContext());
        }
        return mDBAdapter;
    }
}
