/*
 * Provisions and keeps derived-credential certificates on the device. It generates key pairs,
 * exchanges public keys, signatures or CSRs with the cloud REST service, and keeps keys and issued
 * certificates in a dedicated keystore, with metadata mirrored in the dc_cert_auth_info table. A
 * generate call stores the new key pair under requestId + "_DCCertAuth" and records the request id
 * as pending in a preference. A later sync fetches the issued certificates and binds each one to
 * its stored private key. checkIfDCCertDataSyncRequired triggers that sync when cloud metadata and
 * the table disagree, and chooseAuthCert offers the stored certificates through a callback.
 */
package com.telravio.directcontrol.certauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.AppConfig;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManager;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.AbstractStateAwareIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;
import org.spongycastle.pkcs.PKCS10CertificationRequest;
import org.spongycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.spongycastle.x509.X509V3CertificateGenerator;

public class DerivedCredentialManager {

    public static final String TAG = "DerivedCredentialManager";
    /**
     * JSON keys used both in payloads sent to the cloud and when parsing responses and action
     * data; their spelling must match the fields the server exchanges.
     */
    private static final String KEY_PUBLICLEY = "PublicKey";
    private static final String KEY_SERVER_CONTEXT = "ServerContext";
    private static final String KEY_DATA_TO_SIGN = "DataToSign";
    private static final String KEY_KEY_ALGORITHM = "KeyAlgorithm";
    private static final String KEY_KEY_BITS_LENGTH = "KeyBitsLength";
    private static final String KEY_SIGNATURE_ALGORITHM = "SignatureAlgorithm";
    private static final String KEY_AND_SIGNATURE_ALGORITHM = "KeyAndSignatureAlgorithm";
    private static final String KEY_REQUEST_ID = "RequestId";
    private static final String KEY_ENCODED_CSR = "Base64EncodedCsr";
    private static final String KEY_CSR_SIGNATURE = "CsrSignature";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, which still fits in an int, so no long literal is
     * needed here.
     */
    private static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
    /**
     * The 2L literal makes the product long: 2 × 365 × 86,400,000 = 63,072,000,000 ms, which would
     * overflow an int.
     */
    private static final long TWO_YEARS_MILLISECONDS = 2L * 365 * ONE_DAY_MILLISECONDS;
    /**
     * Created lazily by the first getInstance call and reused afterwards.
     */
    private static DerivedCredentialManager mInstance = null;
    /**
     * Read once when the class loads; isDCFlowEnabled compares it with API level 23 (M).
     */
    private static int mOSVersion = Build.VERSION.SDK_INT;
    private Context mAppContext;
    private KeyStoreManager mKeyStoreManager;
    private DeviceProfile deviceProfile;
    /**
     * Maps a requested key algorithm name to the name the key generator accepts, e.g. ECC becomes
     * EC; names not listed, such as RSA, pass through unchanged.
     */
    private static final HashMap<String, String> KEY_ALGORITH_MAPPING = new HashMap<String, String>() {
        {
            put("ECC","EC");
        }
    };
    /**
     * Picks the signature algorithm for the certificate built in storeKeyPair from the key
     * algorithm; a key algorithm not listed falls back to SHA256withRSA there.
     */
    private static final HashMap<String, String> CERT_SIG_ALGORITH_MAPPING = new HashMap<String, String>() {
        {
            put("RSA","SHA256withRSA");
            put("EC","SHA256withECDSA");
        }
    };


    /**
     * Binds the keystore instance reserved for derived credentials and the injected device profile
     * whose UDID goes into every cloud request.
     */
    private DerivedCredentialManager() {
        mAppContext = TelravioApplication.getAppInstance();
        mKeyStoreManager = KeyStoreManagerFactory.getKeystoreInstance(mAppContext,
                KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential);
        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
    }

    public static DerivedCredentialManager getInstance() {
        if (mInstance == null) {
            mInstance = new DerivedCredentialManager();
        }
        return mInstance;
    }

    /**
     * Returns false and does nothing when the device is not enrolled or the flow is disabled or
     * unsupported. Otherwise it hands the action and its JSON data to GenericBackgroundService as
     * a wakeful job and returns true. True only means the job was started, not that provisioning
     * succeeded.
     */
    public boolean handleDerivedCredentialAction(final String action, final String data) {
        LogUtil.debug(TAG, "handleDerivedCredentialAction " + action);

        // Refreshed on each call so the service is started with the current application context.
        mAppContext = TelravioApplication.getAppInstance();
        if (!AppUtils.isAuthenticated()) {
            LogUtil.warning(TAG, "device is not enrolled");
            return false;
        }
        if (!isDCFlowEnabled()) {
            LogUtil.warning(TAG, "Dc is not enabled.");
            return false;
        }

        // The action string becomes the intent action and the raw data travels as a string extra;
        // the job id is looked up by the service's simple class name.
        AbstractStateAwareIntentService.startWakefulService(mAppContext,
                GenericBackgroundService.class, JobIdConstants.jobIds.get(GenericBackgroundService.class.getSimpleName()),
                (new Intent(mAppContext, GenericBackgroundService.class)).setAction(
                        action).putExtra("com.telravio.directcontrol.utilities.EXTRA_DC_DATA",
                        data));
        LogUtil.debug(TAG, "Start GenericBackgroundService");
        return true;

    }

    /**
     * Reconciles the table and keystore with the cloud list. Example: the cloud returns A and B,
     * and the table holds A with status 1 plus C. A is matched and left alone, B is provisioned
     * through storeCert, and C is removed from keystore and table. A null list (failed request)
     * returns before anything is deleted, whereas an empty list from a successful request deletes
     * every stored cert.
     */
    public void syncDerivedCredential(final Context context) {
        List<DcCertAuthInfo> dcCertLst = getDerivedCredentialFromCloud(context);
        if (dcCertLst == null) {
            LogUtil.warning(TAG, "Error in obtaining list of cert");
            return;
        }
        LogUtil.info(TAG, "Certs received from cloud:" + dcCertLst.size());
        // Matched entries are removed from this list as the loop runs, so whatever remains
        // afterwards was absent from the cloud response.
        List<DcCertAuthInfo> dcStoredCertLst = getAllCertAuthInfoLst();

        Iterator<DcCertAuthInfo> iterator;
        boolean isPresent = false;
        DcCertAuthInfo storeCert;
        for (DcCertAuthInfo newCert : dcCertLst) {
            isPresent = false;
            iterator = dcStoredCertLst.iterator();
            while (iterator.hasNext()) {
                storeCert = iterator.next();
                // Thumbprints are compared ignoring case.
                if (StringUtils.equalsIgnoreCase(newCert.getThumbprint(),
                        storeCert.getThumbprint())) {
                    // status 1: cert is stored and live
                    if (storeCert.mStatus == 1) {
                        isPresent = true;
                    }
                    if (!StringUtils.equals(storeCert.getDisplayName(), newCert.getDisplayName())) {
                        storeInDB(storeCert);
                    }
                    // Removing the match keeps it out of the deletion pass below, and the break
                    // stops at the first thumbprint match.
                    iterator.remove();
                    break;
                }
            }
            // A match whose stored status is not 1 (for example 3 after a failed keystore save)
            // still counts as absent, so the cloud copy is provisioned again.
            if (!isPresent) {
                // storeCert completes only when a key pair for the cert's alias was generated
                // earlier on this device.
                storeCert(newCert);
            }
        }

        // Delete all other certs not received from cloud
        if (dcStoredCertLst.size() > 0) {
            LogUtil.info(TAG, "Some certs are revoked/removed, removing them from DB and keystore:" +
                    dcStoredCertLst.size());
            // Each leftover entry loses its keystore alias and its table row; each deleted row
            // also shows the revoked message.
            for (DcCertAuthInfo cert : dcStoredCertLst) {
                mKeyStoreManager.removeCert(cert.getAlias());
                deleteCertFromDB(cert.getThumbprint());
            }
        }
    }

    /**
     * Provisioning variant where the server builds the CSR. The device generates a key pair, sends
     * the public key, signs the server-provided bytes with the private key and returns the
     * signature with the server context. The input is JSON with RequestId, KeyAlgorithm and
     * KeyBitsLength. A failed request or empty DataToSign after the key is stored removes the
     * requestId_DCCertAuth entry again. Only full success records the request as pending for the
     * later sync.
     */
    public void generateDerivedCredentialPublicKeyAndSendSignature(final String data) {
        if (StringUtils.isBlank(data)){
            LogUtil.warning(TAG, "generateDerivedCredentialPublicKeyAndSendSignature is Blank.");
            return;
        }
        LogUtil.debug(TAG, "generateDerivedCredentialPublicKeyAndSendSignature " + data);
        try {
            JSONObject obj = new JSONObject(data);
            String requestId = obj.optString(KEY_REQUEST_ID, "");
            // Upper-cased before the mapping lookup, so ecc and Ecc both map to EC.
            String keyType = obj.optString(KEY_KEY_ALGORITHM, "").toUpperCase();
            // optInt yields 0 when the field is missing or not numeric.
            int keyBitsLength = obj.optInt(KEY_KEY_BITS_LENGTH);

            if (KEY_ALGORITH_MAPPING.containsKey(keyType)){
                keyType = KEY_ALGORITH_MAPPING.get(keyType);
            }

            // The BC provider is named explicitly, so the algorithm names here are those that
            // provider knows, e.g. RSA or EC.
            KeyPairGenerator kpGen = KeyPairGenerator.getInstance(keyType, "BC");
            kpGen.initialize(keyBitsLength, new SecureRandom());
            KeyPair keyPair = kpGen.generateKeyPair();
            //Store key
            boolean isPrivateKeyStored = storeKeyPair(StringUtils.join(new String[] {
                    requestId, "_DCCertAuth" }), keyPair, keyType);
            // saveCert takes a certificate chain along with the private key, so storeKeyPair wraps
            // the public key in a certificate signed by the pair itself; if that save fails,
            // nothing is sent to the cloud.
            if (!isPrivateKeyStored) {
                LogUtil.error(TAG, "Generated private key could not be stored, abort DC provisioning!!!");
                return;
            }
            TelravioRestService restService = RestServiceFactory
                    .createRestService(mAppContext);
            JSONObject payload = new JSONObject();
            payload.put("udid", deviceProfile.getDeviceUDID());
            payload.put(KEY_REQUEST_ID, requestId);
            // X.509 SubjectPublicKeyInfo encoding of the public key; Base64.DEFAULT wraps lines,
            // so the string contains newlines.
            String publicKeyBase64 = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.DEFAULT);
            payload.put(KEY_PUBLICLEY, publicKeyBase64);

            // A null result is treated as failure, with empty text for logging.
            RestResult result = restService.submitDCPublicKeyAndGetData(payload);
            boolean success = result != null ? result.success : false;
            String plainResult = result != null ? result.plainResult : "";
            LogUtil.info(TAG, "DC public key submission and get CSR data result:" + success);
            if (!success) {
                LogUtil.warning(TAG, "Public submission failed:" + plainResult);
                // Drops the stored key pair so a failed exchange leaves no alias behind.
                mKeyStoreManager.removeCerts(new String[] {StringUtils.join(new String[] {
                        requestId, "_DCCertAuth" })});
                return;
            }
            // The response must carry DataToSign, KeyAndSignatureAlgorithm and ServerContext;
            // getString throws JSONException for a missing field, which lands in the handler
            // below.
            JSONObject resultObj = new JSONObject(plainResult);
            String dataToSign = resultObj.getString(KEY_DATA_TO_SIGN);
            String algorithm = resultObj.getString(KEY_AND_SIGNATURE_ALGORITHM);
            String serverContext = resultObj.getString(KEY_SERVER_CONTEXT);
            // An empty DataToSign aborts and removes the key pair, like a failed request.
            if (TextUtils.isEmpty(dataToSign)) {
                LogUtil.warning(TAG, "Did not receive CSR data:" + dataToSign);
                mKeyStoreManager.removeCerts(new String[] {StringUtils.join(new String[] {
                        requestId, "_DCCertAuth" })});
                return;
            }
            // Create a Signature object.
            Signature sig = Signature.getInstance(algorithm);
            // Initialize the signature with a private key.
            sig.initSign(keyPair.getPrivate());
            // Provide the data to be signed.
            sig.update(Base64.decode(dataToSign, Base64.DEFAULT));
            // Store the result in a byte array.
            byte[] signature = sig.sign();
            // do the base64 encoding of signature.
            String base64Signature = Base64.encodeToString(signature, Base64.DEFAULT);

            // The signature covers the Base64-decoded DataToSign bytes, using the algorithm name
            // the server chose (e.g. SHA256withRSA); the server context is sent back unchanged
            // next to it.
            JSONObject csrPayload = new JSONObject();
            csrPayload.put("udid", deviceProfile.getDeviceUDID());
            csrPayload.put(KEY_REQUEST_ID, requestId);
            csrPayload.put(KEY_SERVER_CONTEXT, serverContext);
            csrPayload.put(KEY_CSR_SIGNATURE, base64Signature);

            RestResult csrResult = restService.submitDCCSRSignature(csrPayload);
            // As before, a null result counts as failure.
            boolean csrSuccess = csrResult!=null?csrResult.success:false;
            String csrPlainResult = csrResult!=null?csrResult.plainResult:"";
            if (!csrSuccess){
                LogUtil.warning(TAG, "CSR signature submission failed:" + csrPlainResult);
                mKeyStoreManager.removeCerts(new String[] {StringUtils.join(new String[] {
                        requestId, "_DCCertAuth" })});
            } else {
                LogUtil.info(TAG,"Public key and signature submission completed successfully..");
                //Track this request id as in progress
                String requestIdArray = TelravioPreferenceUtils.getString("pref_dc_inprogress_request_ids", "");
                // Pending ids are kept as keys of a JSON object in a preference, with empty
                // values, e.g. {"42":""}; adding an id already present leaves a single entry.
                // storeCert removes the id once the issued cert arrives, and
                // removePendingDCRequest prunes ids the server no longer lists.
                JSONObject requestIdObject;
                if (StringUtils.isNotBlank(requestIdArray)) {
                    requestIdObject = new JSONObject(requestIdArray);
                } else {
                    requestIdObject = new JSONObject();
                }
                requestIdObject.put(requestId, "");
                TelravioPreferenceUtils.putString("pref_dc_inprogress_request_ids", requestIdObject.toString());
            }
        } catch (JSONException e) {
            // Every failure is only logged; callers get no result from this method.
            LogUtil.error(TAG, "Exception parsing:" + data, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "Key type error" + data, e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG, "Error creating key pair:" + data, e);
        } catch (CertificateEncodingException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        } catch (SignatureException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        } catch (InvalidKeyException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "Error sending publickey to cloud:" + data, e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Error sending publickey to cloud:" + data, e);
        }
    }


    /**
     * Provisioning variant where the device builds the CSR itself. It uses the Subject and
     * SignatureAlgorithm fields as well as RequestId, KeyAlgorithm and KeyBitsLength, and uploads
     * the CSR Base64-encoded. Here the key algorithm is not upper-cased, so only the exact string
     * ECC maps to EC.
     */
    public void generateDerivedCredentialCSR(final String data) {
        if (StringUtils.isBlank(data)){
            LogUtil.warning(TAG, "generateDerivedCredentialCSR is blank");
            return;
        }
        LogUtil.debug(TAG, "generateDerivedCredentialCSR " + data);
        try {
            JSONObject obj = new JSONObject(data);
            String requestId = obj.optString(KEY_REQUEST_ID, "");
            String keyType = obj.optString(KEY_KEY_ALGORITHM, "");
            if (KEY_ALGORITH_MAPPING.containsKey(keyType)){
                keyType = KEY_ALGORITH_MAPPING.get(keyType);
            }
            // A missing or non-numeric field gives 0.
            int keyBitsLength = obj.optInt(KEY_KEY_BITS_LENGTH);
            String subject = obj.optString("Subject", "");
            // Names the algorithm the CSR is signed with, separate from the certificate signature
            // chosen in storeKeyPair.
            String csrSigAlgorithm = obj.optString(KEY_SIGNATURE_ALGORITHM, "");

            KeyPairGenerator kpGen = KeyPairGenerator.getInstance(keyType, "BC");
            kpGen.initialize(keyBitsLength, new SecureRandom());
            KeyPair keyPair = kpGen.generateKeyPair();
            //Store key
            boolean isPrivateKeyStored = storeKeyPair(StringUtils.join(new String[] {
                    requestId, "_DCCertAuth" }), keyPair, keyType);
            if (!isPrivateKeyStored){
                LogUtil.error(TAG, "Generated private key could not be stored, abort DC provisioning!!!");
                return;
            }
            // Build the CSR and encode it
            PKCS10CertificationRequest certReq = generateCSR(keyPair, subject, csrSigAlgorithm);
            // PKCS#10 DER bytes, Base64-encoded with line wrapping.
            String csrData = Base64.encodeToString(certReq.getEncoded(), Base64.DEFAULT);
            TelravioRestService restService = RestServiceFactory
                    .createRestService(mAppContext);
            try {
                JSONObject payload = new JSONObject();
                payload.put("udid", deviceProfile.getDeviceUDID());
                payload.put(KEY_REQUEST_ID, requestId);
                payload.put(KEY_ENCODED_CSR, csrData);
                // The success flag is only logged: the request id is recorded as pending whenever
                // this call returns without a TelravioHttpException.
                RestResult result = restService.submitDerivedCredCSR(payload);
                LogUtil.info(TAG, "DC CSR uploaded :" + (result != null?result.success:false));
                //Track this request id as in progress
                String requestIdArray = TelravioPreferenceUtils.getString("pref_dc_inprogress_request_ids", "");
                JSONObject requestIdObject;
                if (StringUtils.isNotBlank(requestIdArray)) {
                    requestIdObject = new JSONObject(requestIdArray);
                } else {
                    requestIdObject = new JSONObject();
                }
                requestIdObject.put(requestId, "");
                TelravioPreferenceUtils.putString("pref_dc_inprogress_request_ids", requestIdObject.toString());
            } catch (TelravioHttpException e) {
                LogUtil.error(TAG, "Error uploading csr to cloud:" + data, e);
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "Exception parsing:" + data, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "Key type error" + data, e);
        } catch (NoSuchProviderException e) {
            LogUtil.error(TAG, "Error creating key pair:" + data, e);
        } catch (OperatorCreationException e) {
            LogUtil.error(TAG, "Error generating CSR:" + data, e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Error generating encoded CSR:" + data, e);
        } catch (CertificateEncodingException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        } catch (SignatureException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        } catch (InvalidKeyException e) {
            LogUtil.error(TAG, "Error storing generated key pair:" + data, e);
        }
    }

    /**
     * Wraps the new public key in an X.509 v3 certificate signed with the pair's own private key,
     * and saves key plus certificate under the alias passed as requestId. Validity starts one day
     * back and runs two years ahead. Generated at time T, it covers T − 86,400,000 ms to T +
     * 63,072,000,000 ms. The serial number is the current time in milliseconds. Returns saveCert's
     * result; generation errors propagate to the caller.
     */
    private boolean storeKeyPair(String requestId, KeyPair keyPair, String keyAlgo)
            throws NoSuchProviderException, NoSuchAlgorithmException, SignatureException,
            InvalidKeyException, CertificateEncodingException {
            // generate the certificate
            X509V3CertificateGenerator certGen = new X509V3CertificateGenerator();

            X500Principal dnName = new X500Principal("cn=fake cert");

            certGen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
            certGen.setSubjectDN(new X509Name("dc=name"));
            certGen.setIssuerDN(dnName);
            certGen.setNotBefore(new Date(System.currentTimeMillis() - ONE_DAY_MILLISECONDS));
            certGen.setNotAfter(new Date(System.currentTimeMillis() + TWO_YEARS_MILLISECONDS));
            certGen.setPublicKey(keyPair.getPublic());

            // Default when keyAlgo is not in the mapping; EC and RSA get the matching SHA-256
            // algorithm so the key can sign its own certificate.
            String sigAlgorithm = "SHA256withRSA";
            if (CERT_SIG_ALGORITH_MAPPING.containsKey(keyAlgo)){
                sigAlgorithm = CERT_SIG_ALGORITH_MAPPING.get(keyAlgo);
            }
            certGen.setSignatureAlgorithm(sigAlgorithm);

            // Signed by the BC provider with the private key of the same pair whose public key the
            // certificate carries.
            X509Certificate cert = certGen.generate(keyPair.getPrivate(), "BC");
            //Store certificate and key pair in key store
            boolean result = mKeyStoreManager.saveCert(requestId, keyPair.getPrivate(), new Certificate[] {cert});
            LogUtil.info(TAG, "Generated key pair stored:" + result + " requestId:" + requestId);
            return result;
    }

    /**
     * Builds a PKCS#10 request for the pair's public key, signed with its private key. The subject
     * string is parsed as an X.500 name such as CN=device,O=Org, and sigAlgorithm is a JCA name
     * like SHA256withECDSA. The signer uses AppConfig.SECURITY_PROVIDER, not the BC provider named
     * during key generation.
     */
    public static PKCS10CertificationRequest generateCSR(KeyPair pair, String subject,
                                                   String sigAlgorithm) throws OperatorCreationException {

        // Reparsing the encoded public key gives the SubjectPublicKeyInfo structure the builder
        // needs.
        SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());

        X500Name subjectObj = new X500Name(subject);

        PKCS10CertificationRequestBuilder certificationRequestBuilder = new PKCS10CertificationRequestBuilder(
                subjectObj, publicKeyInfo);
        JcaContentSignerBuilder contentSignerBuilder = new JcaContentSignerBuilder(
                sigAlgorithm);
        contentSignerBuilder.setProvider(AppConfig.SECURITY_PROVIDER);
        final ContentSigner contentSigner = contentSignerBuilder
                .build(pair.getPrivate());
        final PKCS10CertificationRequest certificationRequest = certificationRequestBuilder.build(contentSigner);
        return certificationRequest;
    }



    /**
     * Completes a pending request once its issued certificate arrives. It clears the request id
     * from the pending preference and looks up the private key stored under the cert's alias. It
     * parses the Base64 DER certificate, copies its validity dates into the record, and saves key
     * and signed cert under the same alias, replacing the earlier chain. Status 1 or 3 then goes
     * to the table, and a live cert with a stored row shows the provisioned message.
     */
    private void storeCert(final DcCertAuthInfo certAuthInfo) {
        try {
            String pendingRequest = "";
            try {
                pendingRequest = TelravioPreferenceUtils.getString("pref_dc_inprogress_request_ids", "");
                JSONObject object;
                if (StringUtils.isNotBlank(pendingRequest)){
                    object = new JSONObject(pendingRequest);
                } else {
                    object = new JSONObject();
                }
                // Only an id that is present is removed and written back; other pending ids stay.
                if (object.has(certAuthInfo.getRequestId())) {
                    object.remove(certAuthInfo.getRequestId());
                    TelravioPreferenceUtils.putString("pref_dc_inprogress_request_ids", object.toString());
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "Parsing json pending request failed::" + pendingRequest, e );
                // Unreadable pending data is reset to empty so provisioning can continue.
                TelravioPreferenceUtils.putString("pref_dc_inprogress_request_ids", "");
            }
            // Without the key pair generated for this alias there is nothing to pair the
            // certificate with, so it is skipped and stays out of the table; a later sync tries
            // again while the cloud still lists it.
            PrivateKey generatedPrivateKey = mKeyStoreManager.getPrivateKey(certAuthInfo.getAlias(), null);
            if (generatedPrivateKey == null) {
                LogUtil.error(TAG, "Cannot find private key in store for request id or alias:" +
                        certAuthInfo.getRequestId() + " " + certAuthInfo.getAlias());
                return;
            }

            byte[] certData = Base64.decode(certAuthInfo.getCertData(), Base64.DEFAULT);
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            InputStream in = new ByteArrayInputStream(certData);
            // generateCertificate throws CertificateException on malformed data, which is caught
            // below.
            X509Certificate signedCert = (X509Certificate) certFactory.generateCertificate(in);
            if (signedCert != null) {
                certAuthInfo.setNotBeforeDate(signedCert.getNotBefore());
                certAuthInfo.setNotAfterDate(signedCert.getNotAfter());
            }

            //Save the signed cert with the generated private key under the cert alias.
            boolean result = mKeyStoreManager.saveCert(certAuthInfo.getAlias(), generatedPrivateKey,
                    new Certificate[]{signedCert});
            // status 1: live, 3: error
            certAuthInfo.mStatus = result ? 1 : 3;
            // The row is stored even with status 3, so sync finds it but treats it as absent and
            // retries.
            long id = storeInDB(certAuthInfo);
            // id is checked against -1 before the message is shown.
            if (certAuthInfo.mStatus == 1 && id > -1) {
                displayDCConfigured(
                        mAppContext.getString(R.string.derived_credentials_provisioned_display_message));
            }
        } catch( CertificateException e){
            LogUtil.error(TAG, "Error occurred while retrieving private key or cert ", e );
        }
    }

    /**
     * True when live derived-credential certs or MideriaManager certs exist.
     */
    public boolean isCertAuthAvailable(){
        boolean isPresent = false;
        List<DcCertAuthInfo> certLst = getAllDerivedCredCertAuthInfoLst();
        if (certLst != null && certLst.size() > 0){
            isPresent = true;
        }
        LogUtil.debug(TAG, "Certs requested for auth available:" + isPresent);
        return isPresent;
    }

    /**
     * Returns null when the request fails or throws, and an empty list for a successful empty
     * response. Otherwise it returns one DcCertAuthInfo per array element with a non-blank
     * thumbprint, dropping elements without one. syncDerivedCredential relies on null meaning
     * failure, so stored certs are not deleted after a failed call.
     */
    private List<DcCertAuthInfo> getDerivedCredentialFromCloud(final Context context){
        List<DcCertAuthInfo> certDataLstFromCloud = null;
        TelravioRestService restService = RestServiceFactory.createRestService(context);
        try {
            RestResult result = restService.getDerivedCredentials(deviceProfile.getDeviceUDID());
            if (result.success) {
                certDataLstFromCloud = new ArrayList<>();
                if (StringUtils.isNotEmpty(result.plainResult)) {
                    JSONArray resultArray = new JSONArray(result.plainResult);
                    for (int i=0; i < resultArray.length(); i++) {
                        JSONObject certObject = resultArray.getJSONObject(i);
                        DcCertAuthInfo certInfo = new DcCertAuthInfo(certObject);
                        if (StringUtils.isNotBlank(certInfo.getThumbprint())) {
                            certDataLstFromCloud.add(certInfo);
                        }
                    }
                }
            } else {
                LogUtil.warning(TAG, "Rest call to fetch DC certs failed:" + result.message);
            }
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, "Unable to fetch DC certs", e);
        } catch (JSONException e) {
            LogUtil.error(TAG, "Unable to fetch DC certs", e);
        } catch (IOException e) {
            LogUtil.error(TAG, "Unable to fetch DC certs", e);
        }
        return certDataLstFromCloud;
    }

    /**
     * Only rows with status 1; rows left at status 3 are excluded, so they are never offered for
     * authentication.
     */
    public List<DcCertAuthInfo> getCertAuthInfoLst(){
        List<DcCertAuthInfo> certList = new ArrayList<DcCertAuthInfo>();
        DBAdapter db = DBAdapter.getDBInstance();
        String where = "status" + "=?";
        String[] whereArgs = new String[]{Integer.toString(1)};
        LogUtil.debug(TAG, "where" + where + "whereArgs"+whereArgs);
        Cursor cursor = db.query("dc_cert_auth_info", null,
                where, whereArgs, null, null, null);
        // A cursor without rows yields an empty list, not null.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DcCertAuthInfo account = new DcCertAuthInfo(cursor);
                    certList.add(account);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return certList;
    }

    /**
     * Removes every stored cert from keystore and table, whatever its status.
     */
    private void deleteAllCerts() {
        List<DcCertAuthInfo> dcStoredCertLst = getAllCertAuthInfoLst();
        for (DcCertAuthInfo certAuthInfo : dcStoredCertLst) {
            LogUtil.info(TAG, "deleteAllCerts flow called:" + certAuthInfo.getThumbprint());
            mKeyStoreManager.removeCert(certAuthInfo.getAlias());
            deleteCertFromDB(certAuthInfo.getThumbprint());
        }
    }

    /**
     * Deletes by thumbprint; the revoked message appears only when a row was actually removed, so
     * deleting an absent thumbprint stays quiet.
     */
    private void deleteCertFromDB(String certThumbPrint){
        DBAdapter db = DBAdapter.getDBInstance();
        String where = "dc_cert_thumbprint" + "=?";
        String[] whereArgs = new String[]{certThumbPrint};
        LogUtil.debug(TAG, "where" + where + "whereArgs"+whereArgs);
        int row = db.delete("dc_cert_auth_info", where, whereArgs);
        if (row > 0) {
            displayDCConfigured(mAppContext.getString(R.string.derived_credentials_revoked_display_message));
        }
        LogUtil.info(TAG, "Cert " + certThumbPrint + " deleted result:" + row);
    }

    /**
     * Unlike getCertAuthInfoLst this returns rows of every status, so sync and the metadata check
     * also see entries whose save failed.
     */
    private List<DcCertAuthInfo> getAllCertAuthInfoLst(){
        List<DcCertAuthInfo> certList = new ArrayList<DcCertAuthInfo>();
        DBAdapter db = DBAdapter.getDBInstance();
        Cursor cursor = db.query("dc_cert_auth_info", null,
                null, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    DcCertAuthInfo account = new DcCertAuthInfo(cursor);
                    certList.add(account);
                } while (cursor.moveToNext());
            }
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return certList;
    }

    /**
     * With CONFLICT_REPLACE a row that conflicts with an existing one replaces it instead of
     * failing; the row id or -1 is returned.
     */
    private long storeInDB(final DcCertAuthInfo certInfo){
        DBAdapter db = DBAdapter.getDBInstance();
        long id = db.insertWithOnConflict("dc_cert_auth_info",
                certInfo.toContentValues(), SQLiteDatabase.CONFLICT_REPLACE);
        LogUtil.info(TAG, "Stored cert info:" + id);
        return id;
    }


    /**
     * Live derived-credential certs first, then any MideriaManager certs appended to the same
     * fresh list.
     */
    public List<DcCertAuthInfo> getAllDerivedCredCertAuthInfoLst(){
        List<DcCertAuthInfo> certs = getCertAuthInfoLst();
        List<DcCertAuthInfo> mideriaCerts = MideriaManager.getInstance().getMideriaCertList();
        if (mideriaCerts != null && mideriaCerts.size() > 0){
            certs.addAll(mideriaCerts);
        }
        return certs;
    }



    /**
     * Receives the chooser outcome. Within this class the three-argument certSelected is used only
     * for the no-cert case with an empty alias; the four-argument form also carries the chosen
     * cert's thumbprint.
     */
    public interface CertAuthAliasCallBack{
        void certSelected(Activity activity, String alias, boolean isMideriaAutoLock);
        void certSelected(Activity activity, String alias, boolean isMideriaAutoLock,
                          String thumbprint);
        void certSelectionCancelled();
    }

    /**
     * With no certs the callback gets an empty alias at once. With exactly one valid cert and
     * autoSelectIfOnlyOneCert set, that cert is returned without any UI. Otherwise a modal
     * single-choice list dialog is shown. In the first two cases the callback runs before this
     * method returns.
     */
    public void chooseAuthCert(final Activity activity, final CertAuthAliasCallBack certAuthAliasCallBack,
                               boolean autoSelectIfOnlyOneCert){
        final List<DcCertAuthInfo> certs = getAllDerivedCredCertAuthInfoLst();
        if (certs==null || certs.size() == 0){
            if (certAuthAliasCallBack != null) {
                LogUtil.info(TAG, "No cert available send empty cert alias");
                certAuthAliasCallBack.certSelected(activity, "", false);
            }
        }else if (certs.size() == 1 && certs.get(0).isValidCert() && autoSelectIfOnlyOneCert) {
            LogUtil.info(TAG, "Auto select cert and return the alias");
            if (certAuthAliasCallBack!=null){
                DcCertAuthInfo dcCertAuthInfo = certs.get(0);
                LogUtil.info(TAG, "Alias return=" + dcCertAuthInfo.getAlias());
                certAuthAliasCallBack.certSelected(activity, dcCertAuthInfo.getAlias(),
                        dcCertAuthInfo.getIsMideria(), dcCertAuthInfo.getThumbprint());
            }
        }else{

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Not cancelable, so back presses and outside taps do not dismiss it; it closes
            // through OK or Cancel.
            builder.setCancelable(false);
            builder.setTitle(activity.getString(R.string.dc_cert_chooser_title));
            final DcCertificateListAdapter certInfoAdapter = new DcCertificateListAdapter(certs, activity);
            final ListView lv = (ListView) View.inflate(activity, R.layout.certinfo_chooser, null);
            lv.setAdapter(certInfoAdapter);
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            builder.setView(lv);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The checked position is set by setItemChecked in the item click handler
                    // below, which is also what enables OK.
                    int listViewPosition = lv.getCheckedItemPosition();
                    final DcCertAuthInfo item = listViewPosition >= 0?certInfoAdapter
                            .getItem(listViewPosition):null;
                    LogUtil.info(TAG, "User selected cert for auth:" + item.getAlias());
                    certAuthAliasCallBack.certSelected(activity, item.getAlias(),
                            item.getIsMideria(), item.getThumbprint());
                }
            });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            LogUtil.info(TAG, "User cancelled cert selection");
                            certAuthAliasCallBack.certSelectionCancelled();
                        }
                    });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(final DialogInterface dialogInterface) {
                    // Dialog buttons exist only once it is shown, so OK is disabled here rather
                    // than on the builder.
                    final Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveBtn.setEnabled(false);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> adapterView, final View view,
                                                final int position, final long id) {
                            final RadioButton btn = (RadioButton) view.findViewById
                                    (R.id.cert_item_selected);
                            // Items whose radio button is missing or disabled are ignored, leaving
                            // OK disabled.
                            if (btn != null && btn.isEnabled()) {
                                positiveBtn.setEnabled(true);
                                lv.setItemChecked(position, true);
                                // Redraws rows so the radio buttons reflect the new checked
                                // position.
                                certInfoAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            });
            dialog.show();
        }
    }

    /**
     * Compares cloud cert metadata with the table. Entries with a Thumbprint count as issued, and
     * entries without one count as pending by RequestId. A null or empty array deletes every
     * stored cert and every pending request. Otherwise a sync runs when the stored count differs
     * from the number of distinct thumbprints, or when counts match but a stored thumbprint is
     * missing. For example, table A,B against cloud A,C: counts are equal, B is missing, so sync
     * runs.
     */
    public void checkIfDCCertDataSyncRequired(final JSONArray certMetaDataLst){
        try {
            String pendingRequest = TelravioPreferenceUtils.getString
                    ("pref_dc_inprogress_request_ids", "");
            JSONObject pendingRequestObj;
            if (StringUtils.isNotBlank(pendingRequest)){
                pendingRequestObj = new JSONObject(pendingRequest);
            } else {
                pendingRequestObj = new JSONObject();
            }

            // Duplicate cloud thumbprints collapse in the set, so the stored row count is compared
            // with distinct thumbprints.
            HashSet<String> certThumbprintSet = new HashSet<>();
            HashSet<String> certPendingRequests = new HashSet<>();
            // With the pending set still empty, removePendingDCRequest drops every pending id and
            // its keystore entry.
            if (certMetaDataLst == null || certMetaDataLst.length() == 0){
                deleteAllCerts();
                removePendingDCRequest(pendingRequestObj, certPendingRequests);
                return;
            }
            LogUtil.debug(TAG, "Cert meta data received from cloud:" + certMetaDataLst.toString());
            for (int i = 0; i < certMetaDataLst.length(); i++) {
                JSONObject certMetaDataObj = (JSONObject) certMetaDataLst.get(i);
                String thumbprint = certMetaDataObj.optString("Thumbprint");
                if (StringUtils.isNotBlank(thumbprint)) {
                    certThumbprintSet.add(thumbprint);
                } else {
                    String requestId = certMetaDataObj.optString(KEY_REQUEST_ID);
                    certPendingRequests.add(requestId);
                }
            }
            List<DcCertAuthInfo> certAuthInfoList = getAllCertAuthInfoLst();

            if (certAuthInfoList.size() == certThumbprintSet.size()) {
                LogUtil.debug(TAG, "Number of derived credential certs match with cloud, check data"
                        + certThumbprintSet.size());
                for (DcCertAuthInfo certInfo : certAuthInfoList) {
                    // Exact, case-sensitive comparison here, unlike the case-insensitive one
                    // inside sync.
                    if (!certThumbprintSet.contains(certInfo.getThumbprint())) {
                        LogUtil.info(TAG, "Derived credential cloud cert data did not match client, sync with cloud. " + certInfo.getThumbprint());
                        syncDerivedCredential(mAppContext);
                        break;
                    }
                }
            } else {
                LogUtil.info(TAG, "Derived Credential Cert list did not match, perform sync with cloud");
                syncDerivedCredential(mAppContext);
            }

            //Remove pending requests that server does not know about (read again: the sync above completed those it stored)
            pendingRequest = TelravioPreferenceUtils.getString("pref_dc_inprogress_request_ids", "");
            // Remaining ids survive only if the cloud metadata still lists them without a
            // thumbprint.
            removePendingDCRequest(StringUtils.isNotBlank(pendingRequest) ? new JSONObject(pendingRequest) : new JSONObject(), certPendingRequests);
        } catch (JSONException e) {
            LogUtil.error(TAG, "Issue parsing jsonobject:" + certMetaDataLst.toString(), e);
        }

    }

    /**
     * Deletes from both the keystore (alias requestId_DCCertAuth) and the given JSON object every
     * pending id not in pendingDCReqFromServer, then writes the object back. Example: pending
     * {"1":"","2":""} with server set {"2"} leaves {"2":""} and removes alias 1_DCCertAuth. An
     * empty pending object returns without writing.
     */
    private void removePendingDCRequest(JSONObject pendingRequests, HashSet<String> pendingDCReqFromServer){
        if (pendingRequests.length()>0){
            //Remove anything that server does not know about
            Iterator<String> requestIdIterator = pendingRequests.keys();
            while (requestIdIterator.hasNext()){
                String requestId = requestIdIterator.next();
                if (!pendingDCReqFromServer.contains(requestId)){
                    LogUtil.info(TAG,"Delete Pending request id from key store:"+requestId);
                    // A keystore instance for derived credentials is fetched from the factory here
                    // rather than using mKeyStoreManager.
                    KeyStoreManagerFactory.getKeystoreInstance(mAppContext,
                            KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential).removeCert(
                            StringUtils.join(new String[] {requestId,
                                    "_DCCertAuth"}));
                    // The iterator comes from the object's keys, so remove drops the entry from
                    // pendingRequests itself before it is written back.
                    requestIdIterator.remove();
                }
            }
            TelravioPreferenceUtils.putString("pref_dc_inprogress_request_ids", pendingRequests.toString());
        }
    }

    /**
     * Enabled unless the pref_disable_derived_credential preference is true, and only on API level
     * 23 or later.
     */
    public boolean isDCFlowEnabled(){
        boolean isDCFlowAllowed = !TelravioPreferenceUtils.getBoolean("pref_disable_derived_credential", false);
        boolean isOSSupported = (mOSVersion >= Build.VERSION_CODES.M);

        LogUtil.info(TAG,"Is Derived credential enabled/supported by client: "+isDCFlowAllowed+":"+isOSSupported);

        return ((isDCFlowAllowed && isOSSupported)?true:false);
    }

    /**
     * When the app is in the foreground, a long toast is queued to the UI thread through
     * ThreadModule; otherwise a notification with the same text is posted.
     */
    private void displayDCConfigured(final String message){
        final boolean isAppOnForeground = AppUtils.isAppOnForeground();
        LogUtil.info(TAG,"DC config message:" + message + " app in foreground:" + isAppOnForeground);
        if (isAppOnForeground){
            ThreadModule.getInstance().enqueueTask(mAppContext,
                    new Runnable() {
                        @RunOnUIThread
                        @Override
                        public void run() {
                            Toast.makeText(mAppContext, message, Toast.LENGTH_LONG).show();
                }
            });
        } else {
            TelravioNotificationManager.getInstance().showDCNotification(message);
        }
    }
}
