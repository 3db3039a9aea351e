/*
 * Contract for showing a fingerprint capture as it runs: the raw and chosen images, quality
 * figures, and the events listed in PBEvent, each paired with a finger. Every display call may
 * throw PBBiometryException, and getBiometryError gives its error code.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryImage;

/**
 * Shows the progress of a fingerprint capture.
 *
 * @see PBBiometryGUIWrapper
 */
public interface PBBiometryGUI {

	/**
	 * Events reported during a capture.
	 */
	enum PBEvent {
		PBEventAlertFingerRejected,
		PBEventAlertTemplateExtracted,
		PBEventAlertTemplateEnrolled,
		PBEventAlertImageCaptured,
		PBEventAlertSwipeTooFast,
		PBEventAlertQualityTooBad,
		PBEventAlertAreaTooSmall,
		PBEventPromptSwipeFinger
	}

	void displayImage(PBBiometryImage image) throws PBBiometryException;

	void displayChosenImage(PBBiometryImage image) throws PBBiometryException;

	void displayQuality(int quality, int progress, int rotate, int zoom) throws PBBiometryException;

	void displayEvent(PBEvent event, PBBiometryFinger finger) throws PBBiometryException;
}
