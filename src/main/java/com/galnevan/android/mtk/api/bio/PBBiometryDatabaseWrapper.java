/*
 * Adapts a local PBBiometryDatabase to the IPBBiometryDatabase remote stub by forwarding each call
 * to the data source. Instead of throwing, a PBBiometryException is turned into an error written
 * to the caller's BiometryErrorCode. Failures therefore come back as false or null, so callers
 * must check the error code alongside the return value.
 */
package com.galnevan.android.mtk.api.bio;

import android.os.RemoteException;

import com.galnevan.android.mtk.PBLog;
import com.galnevan.android.mtk.biometrics.BiometryErrorCode;
import com.galnevan.android.mtk.biometrics.IPBBiometryDatabase;
import com.galnevan.android.mtk.biometrics.PBBiometryFinger;
import com.galnevan.android.mtk.biometrics.PBBiometryTemplate;

import java.util.List;

/**
 * The wrapper class wraps up the data source and makes it available for remote method invocation.
 * 
 * @see PBBiometryDatabase
 */
public class PBBiometryDatabaseWrapper extends IPBBiometryDatabase.Stub {

	/**
	 * The data source.
	 */
	private final PBBiometryDatabase dataSource;

	/**
	 * Creates new PBBiometryDatabaseWrapper
	 * 
	 * @param dataSource the data source.
	 */
	public PBBiometryDatabaseWrapper(PBBiometryDatabase dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public final boolean insertTemplate(PBBiometryTemplate template,
			PBBiometryFinger finger, BiometryErrorCode errorCode)
			throws RemoteException {

		// Starts as true but is always overwritten, either by the data source's answer or by false
		// when the data source throws.
		boolean result = true;
		PBLog.logE("MTKA Library", "PBBiometryDatabaseWrapper.insertTemplate called");

		try {
			result = dataSource.insertTemplate(template, finger);
		} catch (PBBiometryException e) {
			result = false;
			errorCode.setErrorCode(e.getBiometryError());
		}

		return result;
	}

	@Override
	public List<PBBiometryFinger> getEnrolledFingers(BiometryErrorCode errorCode)
			throws RemoteException {
		
		// Stays null when the data source throws, so a null list together with a set error code
		// marks a failed lookup.
		List<PBBiometryFinger> actual = null;
		
		try {
			actual = dataSource.getEnrolledFingers();
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}
		
		return actual;
	}

	@Override
	public PBBiometryTemplate getTemplate(PBBiometryFinger finger, BiometryErrorCode errorCode) throws RemoteException {
		
		// Null is returned when the data source throws; the error code tells a failure apart from
		// a plain missing template.
		PBBiometryTemplate template = null;
		
		try {
			template = dataSource.getTemplate(finger);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}
		
		return template;
	}

	@Override
	public boolean isTemplateEnrolled(PBBiometryFinger finger,
			BiometryErrorCode errorCode) throws RemoteException {
		
		// False means either "not enrolled" or "lookup failed"; only the error code distinguishes
		// the two.
		boolean result = false;
		
		try {
			result = dataSource.isTemplateEnrolled(finger);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}		
		
		return result;
	}

	@Override
	public boolean deleteTemplate(PBBiometryFinger finger, BiometryErrorCode errorCode) throws RemoteException {
		
		// As in isTemplateEnrolled, false covers both "nothing deleted" and a failure reported
		// through the error code.
		boolean result = false;
		
		try {
			result = dataSource.deleteTemplate(finger);
		} catch (PBBiometryException e) {
			errorCode.setErrorCode(e.getBiometryError());
		}		
		
		return result;
	}

}
