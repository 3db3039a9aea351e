/*
 * Handles the Knox attestation result broadcast and routes it by result code. On success the blob
 * is checked against the nonce saved in preferences; on -3 the state becomes NotSupported and the
 * cloud is told; any other code records Unknown.
 */
package com.telravio.directcontrol.knox.attestation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import org.apache.commons.lang3.StringUtils;

public final class AttestationReceiver extends BroadcastReceiver {
	private static final String TAG = AttestationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context ctx, Intent intent) {
        if((null != intent)  && (StringUtils.equals(intent.getAction(), "com.samsung.android.knox.intent.action.KNOX_ATTESTATION_RESULT"))){
		LogUtil.debug(TAG, "onReceive called");
		final int result
				= intent.getIntExtra("com.samsung.android.knox.intent.extra.RESULT", Integer.MIN_VALUE);
		LogUtil.debug(TAG,"attestation result obtained:" + result);
		if (result == 0) {
			// Case for Successful Attestation
			final byte [] blob = intent.getByteArrayExtra("com.samsung.android.knox.intent.extra.ATTESTATION_DATA");
			// Reads as "" when no nonce was saved; verifyBlob compares this value with the nonce
			// found inside the blob.
			final String nonce = TelravioPreferenceUtils.getString("ATTESTATION_NONCE","");
			AttestationUtil.verifyBlob(blob, nonce);
		}else if(result == -3) {
			TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", AttestationUtil.AttestationResult.NotSupported.ordinal());
			AttestationUtil.setAttestationNotSupported();
		}else {
			TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", AttestationUtil.AttestationResult.Unknown.ordinal());
		}
		}else {
			LogUtil.warning(TAG, "Unknown action received!!!");
		}
	}
}
