// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;

/**
 * Licence activation is refused: activateLicense answers with a failed licence status broadcast.
 */
public class EnterpriseLicenseManager {

    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.LICENSE_STATUS";
    private static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.LICENSE_STATUS";
    private static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE";
    private static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE";
    private static final String STATUS_FAIL = "fail";
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context mContext;

    private EnterpriseLicenseManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static EnterpriseLicenseManager getInstance(Context context) {
        return new EnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, STATUS_FAIL);
        intent.putExtra(EXTRA_LICENSE_RESULT_TYPE, RESULT_TYPE_ACTIVATION);
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        mContext.sendBroadcast(intent);
    }

    /** Without a licence no API call is counted, so the list is empty. */
    public JSONArray getApiCallDataByAdmin(String packageName) {
        return new JSONArray();
    }
}
