/*
 * Checked failure raised when a cipher manager cannot obtain its key store.
 */
package com.telravio.android.cipher;

public class CipherException extends Exception {
	public CipherException(String detailMessage) {
		super(detailMessage);
	}

}
