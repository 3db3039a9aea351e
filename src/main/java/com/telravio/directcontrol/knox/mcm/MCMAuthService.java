/*
 * Runs a bound service whose AIDL binder gives clients enrollment details: session ID, trust-all
 * flag, server URL, user name, device ID and user certificate bytes. Most getters read stored
 * preferences or device data with fixed defaults. getUserCert takes one of two paths. With local
 * keystore storage, it returns the stored certificate file as is when the secret in use equals the
 * local certificate password, and otherwise passes both passwords to a regeneration call. Without
 * local storage, it fetches the certificate from the cloud REST service and regenerates it under
 * the local certificate password.
 */
package com.telravio.directcontrol.knox.mcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.TelravioSDKImpl;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManager;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.utilities.IOUtils;
import com.telravio.mcm.aidl.IMCMAuthService;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.util.Arrays;

public class MCMAuthService extends Service{
    
    private static final String TAG = "MCMAuthService";
    private static final String LOCAL_CERT_FILENAME="userCertificate.key";

    private final IMCMAuthService.Stub binder = new IMCMAuthService.Stub() {
        @Override
        public long getSessionId() throws RemoteException {
            // Returns -1 when no enrollment session ID has been stored.
            return TelravioPreferenceUtils.getLong("MCM_ENROLLMENT_SESSION_ID", -1);
        }

        @Override
        public boolean isTrustAllCerts() throws RemoteException {
            // Defaults to false when the flag was never saved.
            return TelravioPreferenceUtils.getBoolean("TRUSTALLCERTS", false);
        }

        @Override
        public String getDomainUrl() throws RemoteException {
            return ADevice.getInstance(getApplicationContext()).url;
        }

        @Override
        public String getUserName() throws RemoteException {
            // Returns an empty string, not null, when no user name is stored.
            return TelravioPreferenceUtils.getString("LI_USERNAME", "");
        }

        @Override
        public byte[] getUserCert() throws RemoteException {
        	LogUtil.info(TAG, "getUserCert called");
        	// Stays null when the file is missing, the cloud reports failure or empty data, or any
        	// listed exception occurs.
        	byte[] userCert = null;
            Context context = TelravioApplication.getAppInstance();
        	boolean isLocalKeyStoreUsed = KeyStoreUtils.isLocalStorageUsed(context);
        	char[] currentPwd = KeyStoreUtils.getSecretInUse(context);
        	if(isLocalKeyStoreUsed) {
        		LogUtil.info(TAG, "Local keystore used, provide request cert");
        		// Compares the two char arrays by content, not by reference.
        		if(Arrays.areEqual(currentPwd, KeyStoreManager.LOCAL_CERT_PASSWORD)) {
	                LogUtil.debug(TAG, "Use original certificate file");
	                // Resolves the name inside the app's private files directory.
	                File file = getFileStreamPath(LOCAL_CERT_FILENAME);
	                if(file.exists()) {
	                    userCert = IOUtils.readBytes(file);
	                }        			
        		} else {
	                LogUtil.debug(TAG, "Generate cert with new password");
	        		userCert = KeyStoreUtils.generateCertWithNewPassword(context, LOCAL_CERT_FILENAME, currentPwd, KeyStoreManager.LOCAL_CERT_PASSWORD);
        		}
            }else{
        		//local certificate not used. Get the user certificate directly from cloud.
        		LogUtil.info(TAG, "System keystore in use, request cloud for user cert");
                TelravioRestService restService = RestServiceFactory.createRestService(context);
                try {
                	JSONObject resultObj = restService.getClientUserCert(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());	                    			            	                    			            	
                	// A missing Status counts as failure and a missing Data field as empty, so
                	// both leave the certificate null.
                	boolean success = resultObj.optBoolean("Status", false);
                	String userCertData = resultObj.optString("Data", "");		                	
                	if(success && StringUtils.isNotEmpty(userCertData)){
                		LogUtil.debug(TAG, "Cert received from cloud.");
	                	// The cloud payload is first opened with the REST API password, then
	                	// rewritten under the local certificate password.
	                	KeyStore userKeyStore = KeyStoreUtils.generateKeyStore(userCertData, TelravioSDKImpl.REST_API_CERT_PASSWORD);
	                	userCert = KeyStoreUtils.generateCertWithNewPassword(userKeyStore, KeyStoreManager.LOCAL_CERT_PASSWORD);
                	}
                } catch (TelravioHttpException | JSONException | IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException | NoSuchProviderException e) {
                    LogUtil.error(TAG, "Unable to fetch User certs", e);
                }
            }
            return userCert;
        }

        @Override
        public String getDeviceId() throws RemoteException {
            return DeviceUtils.getDeviceUDID(MCMAuthService.this);
        }
    };

    public MCMAuthService() {
		super();
	}

	@Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind, action=" + intent.getAction());
        // Every bind gets the same binder instance.
        return binder;
    }
}
