// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.integrity;

import android.content.Context;
import android.content.Intent;

/**
 * Knox attestation needs Samsung's device key, which the stand-in does not have, so every
 * attestation answers with the "not supported" result broadcast.
 */
public class AttestationPolicy {

    private static final String ACTION_ATTESTATION_RESULT = "com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT";
    private static final String EXTRA_RESULT = "com.samsung.android.knox.intent.extra.RESULT";
    private static final String EXTRA_ERROR_MSG = "com.samsung.android.knox.intent.extra.ERROR_MSG";
    private static final int ERROR_NOT_SUPPORTED = -3;

    private final Context mContext;

    public AttestationPolicy(Context context) {
        mContext = context;
    }

    public void startAttestation(String nonce) {
        Intent intent = new Intent(ACTION_ATTESTATION_RESULT);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_RESULT, ERROR_NOT_SUPPORTED);
        intent.putExtra(EXTRA_ERROR_MSG, "Attestation is not supported on this device");
        mContext.sendBroadcast(intent);
    }
}
