// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

/**
 * Knox licence activation is refused: activation and deactivation answer with a failed Knox
 * licence status broadcast.
 */
public class KnoxEnterpriseLicenseManager {

    private static final String ACTION_LICENSE_STATUS = "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_STATUS = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS";
    private static final String EXTRA_LICENSE_RESULT_TYPE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE";
    private static final String EXTRA_LICENSE_ERROR_CODE = "com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE";
    private static final String STATUS_FAIL = "fail";
    private static final int RESULT_TYPE_ACTIVATION = 800;
    private static final int RESULT_TYPE_DEACTIVATION = 802;
    private static final int ERROR_INVALID_LICENSE = 201;

    private final Context mContext;

    private KnoxEnterpriseLicenseManager(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static KnoxEnterpriseLicenseManager getInstance(Context context) {
        return new KnoxEnterpriseLicenseManager(context);
    }

    public void activateLicense(String licenseKey) {
        // The licence key is ignored and failure is always broadcast, whereas the Knox SDK checks
        // the key with the licence server.
        sendFailure(RESULT_TYPE_ACTIVATION);
    }

    public void deActivateLicense(String licenseKey) {
        sendFailure(RESULT_TYPE_DEACTIVATION);
    }

    private void sendFailure(int resultType) {
        Intent intent = new Intent(ACTION_LICENSE_STATUS);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_LICENSE_STATUS, STATUS_FAIL);
        intent.putExtra(EXTRA_LICENSE_RESULT_TYPE, resultType);
        intent.putExtra(EXTRA_LICENSE_ERROR_CODE, ERROR_INVALID_LICENSE);
        mContext.sendBroadcast(intent);
    }
}
