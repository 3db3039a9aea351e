/*
 * Starts Knox attestation with a caller-supplied nonce and makes sure listeners in this app hear
 * back even when it cannot proceed: for an unsupported device, or when the attestation call
 * throws, it broadcasts the KNOX_ATTESTATION_RESULT action itself with an error code. A single
 * AttestationPolicy is created lazily and reused across calls, and the synchronized entry point
 * keeps that creation from racing between threads.
 */
package com.telravio.agent.samsung.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.samsung.android.knox.integrity.AttestationPolicy;

public final class KnoxAttestationUtil {
    private static final String TAG = KnoxAttestationUtil.class.getSimpleName();
    /**
     * Created on the first supported call and never reset here; only touched inside the
     * synchronized startAttestation.
     */
    private static AttestationPolicy mAttestationPolicy = null;

    private KnoxAttestationUtil() {
    }

    public static synchronized void startAttestation(Context context, String nonce) {
        LogUtil.debug(TAG, "startAttestation begin");
        // Unsupported devices never reach AttestationPolicy; they get result -3, distinct from the
        // -1 sent when the call itself fails.
        if (!isAttestationSupport(context)) {
            Intent i = new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
            i.putExtra("com.samsung.android.knox.intent.extra.RESULT", -3);
            // Restricting the broadcast to this app's package keeps the result from reaching other
            // apps.
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else {
            if (mAttestationPolicy == null) {
                mAttestationPolicy = new AttestationPolicy(context);
            }
            try {
                mAttestationPolicy.startAttestation(nonce);
            } catch (Exception e) {
                // Failures are logged and answered with result -1, an unknown error, so listeners
                // get an answer without the device being reported as unsupported (-3).
                LogUtil.debug(TAG, "exception occurred while calling start attestation api" + e);
                Intent i = new Intent("com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT");
                i.putExtra("com.samsung.android.knox.intent.extra.RESULT", -1);
                i.setPackage(context.getPackageName());
                context.sendBroadcast(i);
            }
        }

    }

    private static boolean isAttestationSupport(Context context) {
        boolean result = false;
        // Knox 3.0 or later is taken as supported without probing for any service.
        if (KnoxVersionUtil.isKnox30OrPlus()) {
            result = true;
        } else {
            // Older Knox: supported only if the attestation service can be resolved
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent();
            intent.setPackage("com.sec.enterprise.knox.attestation");
            intent.setAction("com.sec.enterprise.knox.intent.action.BIND_KNOX_ATTESTATION_SERVICE");
            if (pm.resolveService(intent, 0) != null) {
                result = true;
            }
        }
        return result;
    }
}
