/*
 * Starts one SafetyNet attestation round and acts on its answer. runSafetyNetChecking skips the
 * request when Google services are unavailable; otherwise requestSafetyNetCheck creates a fresh
 * random nonce and a start time, binds both into a SafetyNetVerifier, and sends the nonce to the
 * attestation service. The answer arrives asynchronously in the success listener, which passes the
 * JWS string to handleJWSResult. That method parses it, verifies it against the saved nonce and
 * time, and only on success stores the CTS profile result and may trigger un-enrollment. Failures
 * are only logged, so the stored preference keeps its previous value.
 */
package com.telravio.directcontrol.safetynet;

import android.content.Context;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AppUtils;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public class SafetyNetHelper {
    Context mContext;
    final static String TAG = "SafetyNetHelper";

    public SafetyNetHelper(Context context) {
        mContext = context;
    }

    /**
     * synchronized only serialises issuing the request; the listeners run later, so two calls can
     * still have two attestations in flight, each with its own verifier.
     */
    public synchronized void runSafetyNetChecking() {
        LogUtil.debug(TAG, "runSafetyNetChecking");
        if (AppUtils.isGoogleServiceAvailable(mContext)) {
            requestSafetyNetCheck(mContext);
        } else {
            LogUtil.info(TAG, "Google service is Not available.");
        }
    }

    private byte[] generateRequestNonce() {
        // 32 random bytes; the verifier compares the base64 form of this exact array with the
        // nonce echoed in the payload, so the same array must be both sent and kept.
        byte[] nonce = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(nonce);
        return nonce;
    }

    private long generateTimeStamp() {
        return System.currentTimeMillis();
    }

    private void requestSafetyNetCheck(Context context) {
        final byte[] requestNonce = generateRequestNonce();
        // The start time is taken just before the request is sent, and the verifier is captured by
        // the success listener so the answer is checked against this request's own nonce and time.
        final SafetyNetVerifier verifier = new SafetyNetVerifier(context, requestNonce, generateTimeStamp());

        SafetyNetClient client = SafetyNet.getClient(context);
        Task<SafetyNetApi.AttestationResponse> task = client.attest(requestNonce,
            "YOUR_SAFETYNET_API_KEY");

        task.addOnSuccessListener(
                new OnSuccessListener<SafetyNetApi.AttestationResponse>() {
                    @Override
                    public void onSuccess(SafetyNetApi.AttestationResponse attestationResponse) {
                        if (attestationResponse != null) {
                            handleJWSResult(verifier, attestationResponse.getJwsResult());
                        } else {
                            LogUtil.warning(TAG, "attestationResponse is null");
                        }
                    }
                })
            .addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // An error occurred while communicating with the service.
                        LogUtil.error(TAG, "safeNet failure", e);
                    }
                }
            );
    }

    private void handleJWSResult(SafetyNetVerifier verifier, String jwsResultString) {
        final SafeNetJWSResult jwsResult = SafeNetJWSResult.parse(jwsResultString);
        if (jwsResult != null) {
            verifier.setSafeNetJWSResult(jwsResult);
            boolean isJWSResultValid = verifier.verifyJWSResult();
            if (isJWSResultValid) {
                // getResponse is not null here, because parse always fills it from
                // SafetyNetResponse.parse, which never returns null.
                boolean isCTSProfileMatched = jwsResult.getResponse().isCtsProfileMatch();
                LogUtil.debug(TAG, "Update CTSProfileMatched to " + isCTSProfileMatched);
                // Written only after a fully verified result, and before
                // unEnrollIfSafetyNetFailed, which reads this same key back.
                TelravioPreferenceUtils.putBoolean("pref_cts_profile_match", isCTSProfileMatched);
                // Fully qualified because a different AppUtils class is imported above.
                if(com.telravio.directcontrol.utilities.AppUtils.isAuthenticated()) {
                    SafetyNetUtils.unEnrollIfSafetyNetFailed();
                }
            }
        } else {
            LogUtil.error(TAG, "handleJWSResult jwsResult is null");
        }
    }

}
