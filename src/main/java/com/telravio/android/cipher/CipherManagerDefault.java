package com.telravio.android.cipher;

import android.text.TextUtils;
import android.util.Base64;

/**
 * Fallback used when neither key-backed manager is available. There is no key, so the text is
 * only Base64 encoded, not encrypted; the stored type 0 lets decrypt pick this manager again.
 */
public class CipherManagerDefault implements CipherManager {
	public static final int ENCRYPT_TYPE_ID = 0;

	@Override
	public String encrypt(String text) {
		if (text == null) {
			return null;
		}
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	@Override
	public String decrypt(String base64Text) {
		if (TextUtils.isEmpty(base64Text)) {
			return base64Text;
		}
		try {
			return new String(Base64.decode(base64Text, Base64.DEFAULT));
		} catch (IllegalArgumentException e) {
			// not Base64: hand the text back unchanged, like CipherManagerPreM on failure
			return base64Text;
		}
	}

	@Override
	public boolean deleteKey() {
		// no key to delete
		return true;
	}

	@Override
	public int getEncryptType() {
		return ENCRYPT_TYPE_ID;
	}
}
