/*
 * Exposes a local PBBiometryVerifier through the IPBBiometryVerifier remote stub. Both methods
 * turn the false-accept-rate string into a PBFalseAcceptRate with valueOf, call the verifier, and
 * report any PBBiometryException through the caller's BiometryErrorCode while returning false.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryVerifier;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * The wrapper class wraps up the verifier and makes it available for remote method invocation.
 * 
 * @see PBBiometryVerifier
 */
public class PBBiometryVerifierWrapper extends IPBBiometryVerifier.Stub {

	/**
	 * The verifier.
	 */
	private final PBBiometryVerifier biometryVerifier;
	
	
	public PBBiometryVerifierWrapper(PBBiometryVerifier biometryVerifier) {
		this.biometryVerifier = biometryVerifier;
	}
	
	@Override
	public boolean verifyTemplate(PBBiometryTemplate identifyTemplate,
			PBBiometryTemplate verifyTemplate, String falseAcceptRate,
			BiometryErrorCode errorCode) throws RemoteException {
		
		// False is returned both for a non-match and for a failure, so callers read the error code
		// to tell them apart.
		boolean result = false;
		
		try {
			// Enum valueOf needs the exact constant name and throws IllegalArgumentException for
			// any other string, which this catch does not handle.
			result = biometryVerifier.verifyTemplate(identifyTemplate, verifyTemplate, PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(falseAcceptRate));
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}

		return result;
	}

	@Override
	public boolean verifyTemplateSmartcard(PBBiometryTemplate identifyTemplate,
			PBBiometryFinger storedTemplate, String falseAcceptRate,
			BiometryErrorCode errorCode) throws RemoteException {
				
		boolean result = false;
		
		try {
			result = biometryVerifier.verifyTemplateSmartcard(identifyTemplate, storedTemplate, PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(falseAcceptRate));
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}

		return result;
	}

}
