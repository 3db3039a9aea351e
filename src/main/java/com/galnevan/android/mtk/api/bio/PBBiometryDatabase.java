/*
 * Contract for a store of fingerprint templates keyed by PBBiometryFinger, with insert, listing,
 * lookup, an enrollment test and delete. Each operation may fail with a PBBiometryException, which
 * carries a biometry error code in getBiometryError.
 */
package com.galnevan.android.mtk.api.bio;

import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.List;

/**
 * Storage of enrolled fingerprint templates.
 *
 * @see PBBiometryDatabaseWrapper
 */
public interface PBBiometryDatabase {

	boolean insertTemplate(PBBiometryTemplate template, PBBiometryFinger finger) throws PBBiometryException;

	List<PBBiometryFinger> getEnrolledFingers() throws PBBiometryException;

	PBBiometryTemplate getTemplate(PBBiometryFinger finger) throws PBBiometryException;

	boolean isTemplateEnrolled(PBBiometryFinger finger) throws PBBiometryException;

	boolean deleteTemplate(PBBiometryFinger finger) throws PBBiometryException;
}
