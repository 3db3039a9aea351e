/*
 * Picks and caches the CipherManager for an encryption type id. The overload without a type
 * chooses by API level. The typed overload builds each key-store-backed manager once and then
 * reuses it. An unknown id or a failed construction yields a new CipherManagerDefault.
 */
package com.telravio.android.cipher;

import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;

public class CipherFactory {

	static final String TAG = "CipherFactory";

	private static CipherManagerM mCiphermanagerM = null;
	private static CipherManagerPreM mCipherManagerPreM = null;

	// 1: Android key store, 2: user certificate file
	public static int getEncryptType() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? CipherManagerM.ENCRYPT_TYPE_ID : CipherManagerPreM.ENCRYPT_TYPE_ID;
	}

	public static CipherManager getManager(Context context) {
		return getManager(context, getEncryptType());
	}

	public static CipherManager getManager(Context context, int encryptType) {
		// Each case returns on success and breaks on CipherException, so control never falls into
		// the next case; for example, type 1 on a device whose key store fails to load ends at the
		// default manager, not the user-certificate one.
		switch (encryptType) {
		case CipherManagerM.ENCRYPT_TYPE_ID:
			try {
				return getCipherManagerM();
			} catch (CipherException e) {
				LogUtil.error(TAG, "failed to get CipherManagerM and fallback to CipherManagerDefault: ", e);
				break;
			}
		case CipherManagerPreM.ENCRYPT_TYPE_ID:
			try {
				return getCipherManagerPreM(context);
			} catch (CipherException e) {
				LogUtil.error(TAG, "failed to get CipherManagerPreM and fallback to CipherManagerDefault: ", e);
				break;
			}
		default:
			break;
		}
		return new CipherManagerDefault();
	}

	/**
	 * A failed construction leaves the field null, so the next call tries again.
	 */
	private static synchronized CipherManagerM getCipherManagerM() throws CipherException {
		if (mCiphermanagerM == null) {
			mCiphermanagerM = new CipherManagerM();
		}
		return mCiphermanagerM;
	}
	
	private static synchronized CipherManagerPreM getCipherManagerPreM(Context context) throws CipherException {
		if (mCipherManagerPreM == null) {
			mCipherManagerPreM = new CipherManagerPreM(context);
		}
		return mCipherManagerPreM;
	}

}
