/*
 * Contract for matching a captured template at a chosen false accept rate. verifyTemplate matches
 * it against an enrolled template the caller passes in, while verifyTemplateSmartcard matches it
 * against a stored finger given only as a PBBiometryFinger; failures surface as
 * PBBiometryException.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;
import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig;

/**
 * Verifies a captured template against an enrolled one.
 *
 * @see PBBiometryVerifierWrapper
 */
public interface PBBiometryVerifier {

	boolean verifyTemplate(PBBiometryTemplate enrolledTemplate, PBBiometryTemplate verifyTemplate,
			PBBiometryVerifyConfig.PBFalseAcceptRate falseAcceptRate) throws PBBiometryException;

	boolean verifyTemplateSmartcard(PBBiometryTemplate verifyTemplate, PBBiometryFinger storedFinger,
			PBBiometryVerifyConfig.PBFalseAcceptRate falseAcceptRate) throws PBBiometryException;
}
