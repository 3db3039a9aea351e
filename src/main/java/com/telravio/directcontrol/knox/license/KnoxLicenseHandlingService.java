/*
 * Handles queued background work that, on a device reported as a licensed Knox device, maps one of
 * five action strings to license calls on a handling module or to result handlers. The steps run
 * in a fixed order: a KLMS activation result is rebroadcast locally and, on error code 0, starts
 * ELM activation. The ELM result is rebroadcast and, on success, marks activation state, starts
 * attestation and applies pending Knox policies on another thread. It then reloads one certificate
 * policy controller, notifies the UI, drops an old license key if it differs from the new one, and
 * stores the license checksum.
 */
package com.telravio.directcontrol.knox.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.MemoryAdapter;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.knox.certificate.KnoxCertificateManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

/**
 * Handles activation and deactivation of Knox KLMS and ELM licenses
 */
public class KnoxLicenseHandlingService extends CommonIntentService {
	
	private static final String TAG = KnoxLicenseHandlingService.class.getSimpleName();
	
	public final static String ACTIVATE_KNOX_LICENSE = "com.telravio.directcontrol.activate.knoxlicense";
	public final static String KNOX_LICENSE_ACTIVATION_RESULT = "com.telravio.directcontrol.knoxlicense.activationresult";
	public final static String DEACTIVATE_KNOX_LICENSE = "com.telravio.directcontrol.deactivate.knoxlicense";
	public final static String ACTIVATE_ELM_KNOX_LICENSE = "com.telravio.directcontrol.activate.elm.knoxlicense";
	public final static String KNOX_ELM_LICENSE_ACTIVATION_RESULT = "com.telravio.directcontrol.elm.knoxlicense.activationresult";

	private KnoxLicenseHandlingModule mKnoxLicenseHandler;

	/**
	 * Method to call KnoxLicenseHandlingService and generate work details
	 * @param context Context
	 * @param work Intent
	 */
	public static void startWakefulService(@NonNull Context context, @NonNull Intent work){
		LogUtil.debug(TAG, "starting service");
		// The job ID map must have an entry for TAG, because a missing entry is null and unboxing
		// it to int throws.
		int jobId = JobIdConstants.jobIds.get(TAG);
		enqueueWork(context, KnoxLicenseHandlingService.class, jobId, work);
	}

	/**
	 * Method to implement work details for Knox license handling
	 * @param intent Intent
	 */
	@Override
	protected void onHandleWork(Intent intent) {
		if (intent == null) {
			return;
		}
		// A new module is built for each work item before any action check, and the private result
		// handlers below use this field.
		mKnoxLicenseHandler = new KnoxLicenseHandlingModule();
		String action = intent.getAction();
		if (action == null) {
			return;
		}
		LogUtil.info(TAG, "KnoxLicenseHandlingService action:" + action);
		
		SamsungAgentManager man = SamsungAgentManager.getInstance();
        boolean isLicensedKnoxDevice = man.isLicensedKnoxDevice();
		// This check comes before dispatch, so activation results and deactivation requests are
		// also ignored on a device that is not licensed.
		if (!isLicensedKnoxDevice) {
			LogUtil.info(TAG, "Not a knox device, skip processing");
			return;
		}
		
		// An action that matches no case does nothing.
		switch (action) {
		case ACTIVATE_KNOX_LICENSE:
			mKnoxLicenseHandler.activateKnoxLicense();
			break;
		case KNOX_LICENSE_ACTIVATION_RESULT:
			handleKnoxLinceseActivation(intent);
			break;
		case DEACTIVATE_KNOX_LICENSE:
			mKnoxLicenseHandler.deactivateKnoxLicense();
			break;
		case ACTIVATE_ELM_KNOX_LICENSE:
			mKnoxLicenseHandler.activateELMKnoxLicense();
			break;
		case KNOX_ELM_LICENSE_ACTIVATION_RESULT:
			handleELMKnoxLinceseActivation(intent);
			break;
		}
	}

	/**
	 * Handles request for ELM Knox license activation
	 * @param intent Intent
	 */
	private void handleELMKnoxLinceseActivation(Intent intent) {
		LogUtil.debug(TAG, "handleELMKnoxLinceseActivation");
		// Changing the action on the same intent forwards all of its extras, including the error
		// code, to local listeners; the broadcast is sent before the error check, so listeners
		// hear about failures too.
		intent.setAction("com.telravio.mdm.samsung.elmknoxactivation");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
		localBroadcastManager.sendBroadcast(intent);
		// A missing extra defaults to -1 and so counts as a failure; only 0 goes on.
		int errorCode = intent.getIntExtra("Elm_ErrorCode", -1);
		if (errorCode != 0) { // fail
			return;
		}
		KLMSUtil.markKLMSActivationState(true);
		KLMSUtil.markKnoxWasActivated(true);
		AttestationUtil.startAttestation();
		// This returns at once because the policy work runs on its own thread, so the steps below
		// do not wait for it.
		applyKnoxPolicies();

		AbstractPolicyController zsoCertController = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.certificate.androidforwork.devicezso.");
		zsoCertController.loadPolicy();
		Intent updateUiIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		updateUiIntent.putExtra("content type", 3);
		LocalBroadcastManager.getInstance(this).sendBroadcast(updateUiIntent);

		ContentValues values;
		MemoryAdapter adapter = MemoryAdapter.getInMemoryInstance();
		// License details cached in memory under this key drive the last two steps; if nothing is
		// cached, no old license is deactivated and no checksum is stored.
		if ((values = adapter.getData("KnoxLicenseHandlingModule")) != null) {
			// The old key is checked before the checksum is saved, using the same cached values.
			deActivateLicenseIfRequired(values);
			String klmsLicenseChkSum = values.getAsString("KLMSLicenseChecksum");
			// If the cache has no checksum entry, getAsString yields null and that value is
			// stored.
			TelravioPreferenceUtils.putString("pref_klms_checksum", klmsLicenseChkSum);
		}
	}
	
	/**
	 * Deactivates existing license if its different from what is being activated
	 * @param values ContentValues
	 */
	private void deActivateLicenseIfRequired(ContentValues values) {
		// Nothing is done unless the cache holds an old key entry.
		if (values == null || values.size() == 0 || !values.containsKey("OldLicenseKey")) {
			return;
		}
		String oldLicenseKey = values.getAsString("OldLicenseKey");
		String newLicenseKey = values.getAsString("KLMSLicenseKey");
		if (oldLicenseKey == null) {
			return;
		}
		// Keys are compared ignoring case: "ABC1" and "abc1" cause no deactivation, while a null
		// new key with a non-null old key counts as different and deactivates the old one.
		if (!StringUtils.equalsIgnoreCase(oldLicenseKey, newLicenseKey)) {
			mKnoxLicenseHandler.deactivateKnoxLicense(oldLicenseKey);
		}
	}

	/**
	 * Method to apply the pending knox policies
	 */
	private void applyKnoxPolicies() {
		LogUtil.debug(TAG, "applyKnoxPolicies-end");
		// The remote agent call runs off the work thread, so it does not block this work item.
		Executors.newSingleThreadExecutor().execute(() -> {
			try {
				LogUtil.info(TAG, "applyKnoxPolicies");
				IKnoxAgentService knoxService = SamsungAgentManager.getInstance().getKnoxAgentService();
				// With no agent service, pending policies are skipped but the certificate policies
				// still load.
				if (knoxService != null) {
					knoxService.applyPendingPolicies();
				}
				applyNonContainerKnoxPolicies();
			} catch (RemoteException e) {
				LogUtil.warning(TAG, e);
			}
		});
	}

	/**
	 * Method to apply the non container Knox policies
	 */
	private void applyNonContainerKnoxPolicies() {
		LogUtil.debug(TAG, "applyNonContainerKnoxPolicies-->Begin");
		KnoxCertificateManager.getInstance().loadAllKnoxCertificatePolicies();
		LogUtil.debug(TAG, "applyNonContainerKnoxPolicies-->End");
	}

	/**
	 * Method to handle response for request for Knox KLMS license activation
	 * @param intent Intent
	 */
	private void handleKnoxLinceseActivation(Intent intent) {
		intent.setAction("com.telravio.mdm.samsung.klmsactivation");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
		localBroadcastManager.sendBroadcast(intent);
		int errorCode = intent.getIntExtra("Klms_ErrorCode", -1);
		// On success, ELM activation starts right away in this same work item; its result later
		// arrives as a separate work item.
		if (errorCode == 0) { //success
			LogUtil.debug(TAG, "handleKLMSActivation-initiate elm knox activation");
			mKnoxLicenseHandler.activateELMKnoxLicense();
		}
	}
}
