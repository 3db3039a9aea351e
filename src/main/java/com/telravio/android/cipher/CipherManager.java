/*
 * Reversible text cipher that reports the type id stored with its output.
 */
package com.telravio.android.cipher;

public interface CipherManager {
	public String encrypt(String text);

	public String decrypt(String base64Text);

	public boolean deleteKey();
	
	public int getEncryptType();
}
