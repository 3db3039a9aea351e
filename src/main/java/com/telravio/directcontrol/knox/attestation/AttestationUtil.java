/*
 * Drives Knox attestation against the cloud and stores its outcome as an AttestationResult ordinal
 * under the "ATTESTATION_RESULT" preference. startAttestation fetches a nonce from the cloud and
 * asks the Samsung agent manager to attest with it. The result comes back as a broadcast, and its
 * handler calls verifyBlob or setAttestationNotSupported. verifyBlob checks the nonce inside the
 * blob and forwards the blob for a verdict, which is stored for getDeviceAttestationState to read.
 * All network work runs as tasks queued on ThreadModule, so these methods return before that work
 * ends.
 */
package com.telravio.directcontrol.knox.attestation;

import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.AttestationState;
import com.telravio.android.rest.data.CloudNonce;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.knox.KLMSUtil;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

public final class AttestationUtil {
	public static final String TAG = "AttestationUtil";

	private AttestationUtil() {
	}

	//<editor-fold desc="Public">

	public enum AttestationResult{
		/**
		 * Default state when app is run for the first time.This should be an invalid
		 * state an will be set only when we do not know pass/fail yet.
		 */
		Unknown,
		/**
		 * Generic use case where Attestation values were verified and forwarded to Telravio server and
		 * and Server reports a state of PASS.
		 */
		Passed,
		/**
		 * In some cases Attestation is not supported by Hardware or Software.
		 */
		NotSupported,
		/**
		 * Actual failure reported by the Attestation server.
		 */
		FailedAttestationServer,
		/**
		 * In some cases it is possible that there is no network connection available or the telravio
		 * server is not connected.
		 */
		FailedSeverConnection
	}

	/*
	 *return if Attestation is enabled for this deployment
	 *true if Attestation required
	 */

	public static boolean isAttestationCheckRequired() {
		LogUtil.debug(TAG, "isAttestationCheckRequired begin");
		// Defaults to false when the flag was never stored.
		boolean isAttestationCheckRequired = TelravioPreferenceUtils.getBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", false);
		LogUtil.debug(TAG, "isAttestationCheckRequired " + isAttestationCheckRequired);
		return isAttestationCheckRequired;
	}

	public static int getDeviceAttestationState() {
		LogUtil.debug(TAG, "getDeviceAttestationState begin");
		// States are stored as ordinals, so they depend on the enum's order: reordering or
		// inserting constants changes what every stored number means. With nothing stored this
		// returns 0, which is Unknown.
		int attestationState = TelravioPreferenceUtils.getInt("ATTESTATION_RESULT", AttestationResult.Unknown.ordinal());
		LogUtil.debug(TAG, "getDeviceAttestationState " + attestationState);
		return attestationState;
	}

	private static String getCloudNonce() {
		LogUtil.debug(TAG, "getCloudNonce begin");
		final TelravioApplication app = TelravioApplication.getAppInstance();
		final TelravioRestService restService = RestServiceFactory.createRestService(app);
		// Stays "" when the call throws one of the caught exceptions or reports no success;
		// startAttestation treats "" as a failed connection.
		String nonce = "";
		try {
			final CloudNonce result = restService.createCloudNonce(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());
			if (result.success) {
				nonce = result.nonce;
			}
		} catch (TelravioHttpException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (IOException e) {
			LogUtil.error(TAG, e.getMessage());
		} catch (JSONException e) {
			LogUtil.error(TAG, e.getMessage());
		}

		LogUtil.debug(TAG, "getCloudNonce end");
		return nonce;
	}
	/*
	 *Fetches a nonce from the cloud and starts Knox attestation with it, in the background
	 */
	public static void startAttestation() {
		LogUtil.info(TAG, "startAttestation begin");
		// The task is queued and the method returns at once; getCloudNonce waits on its REST call
		// inside the task.
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
			@RunOnBackgroundThread
			public void run() {
				final SamsungAgentManager samManager = SamsungAgentManager.getInstance();
				final boolean isKnoxActivated = KLMSUtil.isKLMSModeActivated();
				// Attestation starts only on a Knox device whose KLMS mode is activated; otherwise
				// the task ends without touching the stored state.
				if (samManager.isKnoxDevice() && isKnoxActivated) {
					final String nonce = getCloudNonce();
					if(StringUtils.isEmpty(nonce)){
						LogUtil.info(TAG, "no nonce obtained from cloud cannot continue attestation");
						TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
					} else {
						// Nothing is written to ATTESTATION_RESULT on this path.
						samManager.initiateAttestation(nonce);
					}
				}
			}
		});

	}

	//</editor-fold>

	//<editor-fold desc="Package level Functions">

	static void verifyBlob(final byte[] blobData, final String nonce) {
		LogUtil.info(TAG, "verifyBlob begin");
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
			@RunOnBackgroundThread
			public void run() {
				// A null or unparseable blob gives a null nonce.
				final AttestationData data = new AttestationData(blobData);
				final String nonceInBlobData = data.getNonce();
				// Ignoring case lets an upper-case hex nonce match the lower-case hex read from
				// the blob. On a mismatch nothing is sent and the stored state is left as it was.
				if (! StringUtils.equalsIgnoreCase(nonceInBlobData,nonce)) {
					LogUtil.warning(TAG, "nonce in Blob Data is not same as nonce saved skip");
				} else {
					LogUtil.info(TAG, "Send blob to cloud");
					final TelravioApplication app = TelravioApplication.getAppInstance();
					final TelravioRestService restService = RestServiceFactory.createRestService(app);
					try {
						final AttestationState state =
								restService.getAttestationState(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID(),
																		nonce,
																		new String(Base64.encode(blobData, 0)));
						LogUtil.info(TAG, "verifyBlob status " + state.success);
						if (state.success) {
							final String attestationResult = state.result;
							// valueOf maps the server's result only when it spells a constant name
							// exactly, e.g. "Passed" becomes Passed and is stored as ordinal 1.
							final AttestationResult result = AttestationResult.valueOf(attestationResult);
							if (result != null) {
								TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", result.ordinal());
							}
						} else {
							// A reply without success and an HTTP error both store
							// FailedSeverConnection, while the IO and JSON errors below only log
							// and keep the previous state.
							TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
						}
					} catch (TelravioHttpException e) {
						TelravioPreferenceUtils.putInt("ATTESTATION_RESULT", AttestationResult.FailedSeverConnection.ordinal());
					} catch (IOException e) {
						LogUtil.error(TAG, e.getMessage());
					} catch (JSONException e) {
						LogUtil.error(TAG, e.getMessage());
					}

					LogUtil.info(TAG, "Updating preference with verdict obtained");
				}
			}
		});
	}

	static void setAttestationNotSupported()  {
		LogUtil.debug(TAG, "setAttestationNotSupported begin");
		// Only informs the cloud; AttestationReceiver stores the NotSupported state before calling
		// this.
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@Override
			@RunOnBackgroundThread
			public void run() {
				LogUtil.debug(TAG, "setAttestationNotSupported execution begin");
				LogUtil.debug(TAG, "Send blob to cloud");
				final TelravioApplication app = TelravioApplication.getAppInstance();
				final TelravioRestService restService = RestServiceFactory.createRestService(app);
				try {
					final boolean result =
							restService.setDisabledAttestationState
									(
											BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());
					// A false reply is neither logged nor retried; the task simply ends.
					if (result) {
						LogUtil.info(TAG, "cloud has been updated with attestation not supported result");
					}
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, e.getMessage());
				} catch (IOException e) {
					LogUtil.error(TAG, e.getMessage());
				} catch (JSONException e) {
					LogUtil.error(TAG, e.getMessage());
				}
				LogUtil.debug(TAG, "setAttestationNotSupported execution end");
			}
		});
		LogUtil.debug(TAG, "setAttestationNotSupported end");
	}

	//</editor-fold>

}
