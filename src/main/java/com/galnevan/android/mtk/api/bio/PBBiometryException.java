package com.galnevan.android.mtk.api.bio;

/**
 * Thrown by the biometry callbacks; carries the biometry error code reported back to the service.
 */
public class PBBiometryException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int biometryError;

	public PBBiometryException(int biometryError) {
		super("Biometry error " + biometryError);
		this.biometryError = biometryError;
	}

	public PBBiometryException(int biometryError, String message) {
		super(message);
		this.biometryError = biometryError;
	}

	public int getBiometryError() {
		return biometryError;
	}
}
