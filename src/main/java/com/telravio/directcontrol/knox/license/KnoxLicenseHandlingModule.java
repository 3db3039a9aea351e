/*
 * Obtains the device's Samsung license keys from the cloud and activates or deactivates them
 * through the Samsung agent service. getKnoxLicenseFromCloud fetches the keys for the device UDID,
 * stores them in MemoryAdapter under this class's TAG and broadcasts any error on the activation
 * intent; that stored data is the shared state the other methods read back. activateKnoxLicense
 * and deactivateKnoxLicense() refresh that data first, then act on the current and old KLMS keys.
 * activateELMKnoxLicense does not fetch, so it depends on an earlier fetch having stored the ELM
 * key. Agent calls return false when the service is null or the remote call fails.
 */
package com.telravio.directcontrol.knox.license;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.LicenseKey;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.MemoryAdapter;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.samsung.ELMUtils;

import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import org.apache.commons.lang3.StringUtils;

public class KnoxLicenseHandlingModule {
	public static final String TAG = "KnoxLicenseHandlingModule";
	/**
	 * Application context, used to read string resources and for ELM activation.
	 */
	private Context mAppContext;

	public KnoxLicenseHandlingModule() {
		mAppContext = TelravioApplication.getAppInstance();
	}

	public void activateKnoxLicense() {
		LogUtil.debug(TAG, "activateKnoxLicense called");
		getKnoxLicenseFromCloud();
		// Holds whatever MemoryAdapter has under TAG; the fetch above writes it only when it
		// received at least one key, so a failed fetch does not change it.
		ContentValues data = MemoryAdapter.getInMemoryInstance().getData(TAG);
		if (data != null && data.size() > 0) {
			// Defaults to an empty string, so any non-empty new checksum counts as a change. For
			// example, on a first run with checksum "abc", "" is compared to "abc" and the license
			// is activated.
			String currentChecksum = TelravioPreferenceUtils.getString("pref_klms_checksum", "");
			if (data.containsKey("KLMSLicenseKey")) {
				String newlicenseKey = data.getAsString("KLMSLicenseKey");
				String newlicenseKeyCheckSum = data.getAsString("KLMSLicenseChecksum");
				LogUtil.debug(TAG, "currentChecksum:" + currentChecksum);
				LogUtil.debug(TAG, "newlicenseKeyCheckSum:" + newlicenseKeyCheckSum);
				// The comparison ignores case; equal checksums mean the license is unchanged and
				// nothing is done.
				if (!StringUtils.equalsIgnoreCase(currentChecksum, newlicenseKeyCheckSum)) {
					// Reset the Knox activation state before activating the new license
					KLMSUtil.markKLMSActivationState(false);
					KLMSUtil.markKnoxWasActivated(false);

					activateKnoxLicenseInternal(newlicenseKey);
				}
			} else if (data.containsKey("OldLicenseKey")) {
				// Reached only when no current KLMS key is stored, so this is null and any
				// non-null old key counts as different.
				String newlicenseKey = data.getAsString("KLMSLicenseKey");
				String oldLicenseKey = data.getAsString("OldLicenseKey");
				// Deactivate only if the old license key is not null and differs from the new one
				if (oldLicenseKey != null && !StringUtils.equalsIgnoreCase(oldLicenseKey, newlicenseKey)) {
					// Reset the Knox activation state before deactivating the old license
					KLMSUtil.markKLMSActivationState(false);
					KLMSUtil.markKnoxWasActivated(false);
					deactivateKnoxLicense(oldLicenseKey);
				}
			}
		}
	}

	/**
	 * Returns the agent's answer, or false when the service is null or the remote call throws.
	 */
	private boolean activateKnoxLicenseInternal(String knoxLicenseKey) {
		boolean result = false;
		ISAFEAgentService s = SamsungAgentManager.getInstance().getAgentService();
		if (s != null) {
			try {
				result = s.activateKnoxLicense(knoxLicenseKey);
			} catch (RemoteException e) {
				LogUtil.warning(TAG, e);
			}
		}

		LogUtil.debug(TAG, "activateKnoxLicenseInternal result:" + result);
		return result;
	}

	public void deactivateKnoxLicense() {
		getKnoxLicenseFromCloud();
		ContentValues data = MemoryAdapter.getInMemoryInstance().getData(TAG);
		// The activation flags are reset whenever any data is stored, before checking which keys
		// are present.
		if (data != null && data.size() > 0) {
			// Reset the Knox activation state before deactivating
			KLMSUtil.markKLMSActivationState(false);
			KLMSUtil.markKnoxWasActivated(false);

			String licenseKey;
			if (data.containsKey("KLMSLicenseKey")) {
				licenseKey = data.getAsString("KLMSLicenseKey");
				// The current and old keys are handled independently, so both are deactivated when
				// both are stored.
				deactivateKnoxLicense(licenseKey);
			}

			if (data.containsKey("OldLicenseKey")) {
				licenseKey = data.getAsString("OldLicenseKey");
				deactivateKnoxLicense(licenseKey);
			}
		}
	}

	public boolean deactivateKnoxLicense(String knoxLicenseKey) {
		LogUtil.debug(TAG, "deactivateKnoxLicense called:");
		boolean result = false;

		// When this check fails, no agent call is made and the result stays false.
		boolean isDeactivationSupported = KnoxVersionUtil.isKnox12OrPlus();
		LogUtil.info(TAG, "isDeactivationSupported:" + isDeactivationSupported);
		if (isDeactivationSupported) {
			ISAFEAgentService s = SamsungAgentManager.getInstance().getAgentService();
			if (s != null) {
				try {
					result = s.deActivateKnoxLicense(knoxLicenseKey);
				} catch (RemoteException e) {
					LogUtil.warning(TAG, e);
				}
			}
		}

		return result;
	}

	private void getKnoxLicenseFromCloud() {
		LogUtil.info(TAG, "Getting klms key");
		TelravioApplication app = TelravioApplication.getAppInstance();
		TelravioRestService service = RestServiceFactory.createRestService(app);
		// Starts as the generic error and is cleared only when a non-empty KLMS key arrives. So a
		// successful response that carries only an old key still broadcasts the generic message.
		String errorMessage = app.getString(R.string.klms_activation_generic_error_msg);
		boolean isNetworkError = false;

		try {
			// Requests the keys for this device's UDID, naming "KLMSLicenseKey" as the key
			// requested.
			LicenseKey key = service.getLicenseKey(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID(), "KLMSLicenseKey");
			if (key.success) {
				ContentValues values = new ContentValues();
				String klmsKnoxKey = null;

				// The ELM key and checksum are stored only together with a non-empty KLMS key.
				if (!TextUtils.isEmpty(key.klmsLicenseKey)) {
					values.put("KLMSLicenseChecksum", key.klmsLicenseKeyChecksum);
					LogUtil.debug(TAG, "klms checksum:" + key.klmsLicenseKeyChecksum);

					klmsKnoxKey = key.klmsLicenseKey;
					values.put("KLMSLicenseKey", klmsKnoxKey);

					String elmknoxKeyCheckSum = key.elmLicenseKeyChecksum;
					values.put("ELMLicenseChecksum", elmknoxKeyCheckSum);
					LogUtil.debug(TAG, "elm checksum:" + elmknoxKeyCheckSum);

					String elmKnoxKey = key.elmLicenseKey;
					values.put("ELMLicenseKey", elmKnoxKey);
				}

				// The old key's values are stored whenever present, independently of the current
				// key.
				if (!TextUtils.isEmpty(key.oldLicenseKey)) {
					String oldKlmsKnoxCheckSum = key.oldLicenseKeyChecksum;
					values.put("OldLicenseKeyChecksum", oldKlmsKnoxCheckSum);
					LogUtil.debug(TAG, "old klms checksum:" + oldKlmsKnoxCheckSum);

					String oldKnoxKey = key.oldLicenseKey;
					values.put("OldLicenseKey", oldKnoxKey);
				}

				if (StringUtils.isNotEmpty(klmsKnoxKey)) {
					errorMessage = null;
				}

				// Nothing is written when the response carried neither key, so MemoryAdapter keeps
				// whatever it held.
				if (values.size() > 0) {
					MemoryAdapter.getInMemoryInstance().insertData(TAG, values);
				}
			} else {
				LogUtil.debug(TAG, "errorMessage: " + key.message);
				// A null server message leaves errorMessage null, which suppresses the broadcast
				// below.
				errorMessage = key.message;
			}
		} catch (TelravioHttpException e) {
			// All three network failures share the localized network message and mark the
			// broadcast as a network error. They are caught before the generic Exception so that
			// they keep that flag.
			isNetworkError = true;
			errorMessage = app.getResources().getString(R.string.network_error_get_konx_license_failed);
			LogUtil.error(TAG, "TelravioHttpException: " + e);
		} catch (UnknownHostException e) {
			isNetworkError = true;
			errorMessage = app.getResources().getString(R.string.network_error_get_konx_license_failed);
			LogUtil.error(TAG, "UnknownHostException: " + e);
		} catch (SSLException e) {
			isNetworkError = true;
			errorMessage = app.getResources().getString(R.string.network_error_get_konx_license_failed);
			LogUtil.error(TAG, "SSLException: " + e);
		} catch (Exception e) {
			// An exception without a message leaves errorMessage null, and then no broadcast is
			// sent.
			errorMessage = e.getMessage();
			LogUtil.error(TAG, e);
		}

		if (errorMessage != null) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
			Intent klmIntent = new Intent("com.telravio.mdm.samsung.klmsactivation");
			klmIntent.putExtra("Klms_ErrorMessage", errorMessage);
			// Receivers can tell connectivity problems from license errors by this extra.
			if (isNetworkError) {
				klmIntent.putExtra("KLMS_NETWORK_ERROR", true);
			}

			lbm.sendBroadcast(klmIntent);
		}
	}

	public void activateELMKnoxLicense() {
		LogUtil.debug(TAG, "activateELMKnoxLicense called:");
		// Reads the data stored by an earlier fetch; no fetch happens here.
		ContentValues data = MemoryAdapter.getInMemoryInstance().getData(TAG);
		boolean activateSuccess = false;

		if (data != null) {
			if (data.containsKey("ELMLicenseKey")) {
				String elm_knox_key = data.getAsString("ELMLicenseKey");
				activateSuccess = ELMUtils.activateLicense(mAppContext, elm_knox_key);
			}
		}

		// Failure is broadcast when no data or no ELM key is stored, as well as when activation
		// itself fails.
		if (!activateSuccess) {
			Intent elmActivationFailIntent = new Intent("com.telravio.mdm.samsung.klmsactivation");
			// Uses the same action as the KLMS error broadcast, told apart by the
			// "Elm_ErrorMessage" extra.
			elmActivationFailIntent.putExtra("Elm_ErrorMessage", mAppContext.getResources().getString(R.string.elm_activation_failed));
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
			localBroadcastManager.sendBroadcast(elmActivationFailIntent);
		}
	}

}
