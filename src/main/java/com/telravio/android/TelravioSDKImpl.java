/*
 * Implements the SDK interface over a REST service: it enrolls a device user, stores the outcome
 * in preferences and a certificate keystore, answers registration queries, and fetches or caches
 * SAML tokens. register first wipes prior state through clean. doEnrollment then builds a device
 * payload and calls fastEnrollV2; on a pod-change status it rewrites POD_URL, refreshes the REST
 * service and calls itself again. isRegistered checks the user-certificate keystore, while
 * getRegisteredUser reads preferences; enrollment writes both and clean blanks both. Checked JSON
 * and HTTP failures are rethrown as TelravioException, the HTTP ones with SC_HTTP_EXCEPTION.
 */
package com.telravio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.datatype.TelravioUser;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.FastEnrollResult;
import com.telravio.android.rest.data.SAMLToken;
import com.telravio.android.rest.data.UserLookupDetails;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.AppUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.android.utils.RootUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The {@code TelravioSDKImpl} is prepared for user to interact with service on Android platform. Before using the
 * functions in {@code TelravioSDKImpl}, users need to enroll on Telravio Service at first.
 */
public class TelravioSDKImpl implements TelravioSDK {
    /**
     * Password handed to saveCert together with the certificate string returned by enrollment; the
     * keystore secret from KeyStoreUtils is a separate argument.
     */
    public static final char[] REST_API_CERT_PASSWORD = "<REST_API_CERT_PASSWORD>".toCharArray();
    private static final String TAG = "TelravioSDK";

    private Context mContext;
    /**
     * Set once in the constructor; clean and the pod-change branch call refresh on it after they
     * change preferences.
     */
    private TelravioRestService mRestService;

    /**
     * Creates a new instance of {@code TelravioSDKImpl}
     *
     * @param context the context used for creation
     */
    TelravioSDKImpl(@NonNull Context context) {
        // @NonNull is not enforced at runtime, so this check turns a null context into an
        // immediate RuntimeException rather than a failure inside the factory call below.
        if (context == null) {
            throw new RuntimeException("Context cannot be null");
        }
        this.mContext = context;
        mRestService = RestServiceFactory.createRestService(context);
    }

    @Override
    public void updateRestService() {
        mRestService.refresh();
    }

    @Override
    public JSONObject register(String customer, String user, String userPassword)
            throws LicenseException, TelravioAuthException, TelravioException, IOException {
        // Both shorter overloads funnel into the five-argument register, passing null for
        // parameters and, here, for the listener; every listener call below is null-guarded.
        return register(customer, user, userPassword, null);
    }

    @Override
    public JSONObject register(String customer, String user, String userPassword,
                               RegisterStatusListener event)
            throws LicenseException, TelravioAuthException, TelravioException, IOException {
        return register(customer, user, userPassword, null, event);
    }

    @Override
    public JSONObject register(String customer, String user, String userPassword, String parameters, RegisterStatusListener event)
            throws LicenseException, TelravioAuthException, TelravioException, IOException {
        // Clearing first means a failed enrollment leaves no earlier user's certificate, cookies,
        // tokens or registration info behind.
        clean();
        if (event != null) event.notifyStarted();
        // Status 1 is reported before the request and status 2 after a success that is not a pod
        // change; notifyCompleted is called only when the full success path finishes.
        if (event != null)
            event.notifyStatus(1);

        return doEnrollment(customer, user, userPassword, parameters, event);
    }

    private JSONObject doEnrollment(String customer, String user, String password, String parameters, RegisterStatusListener event)
            throws LicenseException, TelravioAuthException, TelravioException, IOException {
        // Filled only on the success path; the pod-change branch replaces it with the result of
        // the retry.
        JSONObject ret = new JSONObject();
        FastEnrollResult result = null;

        try {
            // The payload includes the password. parameters passes through unchanged and is null
            // when one of the shorter overloads was called.
            result = mRestService.fastEnrollV2(getFastEnrollPayload(customer, user, password), parameters);

            // When success is false the request was refused and its message becomes a
            // TelravioAuthException; a successful reply whose status is not OK is rejected by
            // processFastEnrollStatus instead.
            if (result.success) {
                // POD_CHANGE (7) sends control to the else branch, which redirects to another pod
                // and retries.
                if (FastEnrollResults.POD_CHANGE != result.status) {
                    if (event != null)
                        event.notifyStatus(2);
                    // These flags are written before the status check, so they persist even when
                    // processFastEnrollStatus throws. Both MDM flags come from isTelravioAsMDM.
                    TelravioPreferenceUtils.putBoolean("PREF_TELRAVIO_AS_MDM", result.isTelravioAsMDM);
                    TelravioPreferenceUtils.putBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", result.isTelravioAsMDM);
                    TelravioPreferenceUtils.putBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", result.isAuthenticatorEnabled);
                    TelravioPreferenceUtils.putBoolean("PREF_ENFORCE_LICENSING_CHECK", result.isLicensingEnforced);
                    TelravioPreferenceUtils.putBoolean("PREF_IS_OPIESERVER", result.isOpieServer);
                    // throws for any status other than OK
                    processFastEnrollStatus(result.status, result.message);

                    // Optional strings go into the result only when they are non-empty; an empty
                    // provider or API key leaves that key absent.
                    String pushNotificationProvider = result.pushProvider;
                    if (!pushNotificationProvider.isEmpty()) {
                        ret.put("PushNotificationProvider", pushNotificationProvider);
                    }

                    String apiKey = result.apiKey;
                    if (!apiKey.isEmpty()) {
                        ret.put("ClientApiKey", apiKey);
                    }

                    // save user certificate
                    String certStr = result.userCert;
                    // Saved under the alias isRegistered later checks, so this step is what makes
                    // isRegistered report true.
                    saveFastEnrollCert(certStr, "userCertificate.key",
                            KeyStoreUtils.usePreferredSecret(mContext));

                    // current user is an AFW(Android for Work) login user
                    if (AfwUtils.isInAfwMode(mContext)) {
                        // In AFW mode the login users and setup info go back to the caller;
                        // otherwise only the managed-profiles flag is stored in preferences.
                        ret.put("AfwLoginUsers", result.afwLoginUsers);
                        ret.put("AfwGooglePlaySetupInfo", result.afwGooglePlaySetupInfo);
                    } else {
                        TelravioPreferenceUtils.putBoolean("PREF_AFW_POLICY_ENABLED", result.afwManagedProfilesEnabled);
                    }

                    // Falls back to the user name that was entered: with user "user1" and an empty
                    // responsedUserName, "user1" is stored.
                    String responsedUserName = TextUtils.isEmpty(result.responsedUserName) ? user : result.responsedUserName;
                    // save registration information
                    saveRegisterInfo(result.responsedCustomerId, responsedUserName, result.responsedCustomerName);

                    // The license key and checksum are added only when the MDM flag is set, and
                    // each only if it is non-empty.
                    if (result.isTelravioAsMDM) {
                        String elmLicenseKey = result.elmLicensekey;
                        if (!elmLicenseKey.isEmpty()) {
                            ret.put("ELMLicenseKey", elmLicenseKey);
                        }
                        String elmLicenseChecksum = result.elmLicenseKeyChecksum;
                        if (!elmLicenseChecksum.isEmpty()) {
                            ret.put("ELMLicenseChecksum", elmLicenseChecksum);
                        }
                    }
                    // Unlike the optional keys above, these five values are put without an
                    // emptiness check.
                    ret.put("AppLockedByAdmin", result.isAdminAppLocked);
                    ret.put("AdminAppLockedReason", result.adminAppLockedReason);
                    ret.put("AllowRootedDevice", result.isAllowRootedDevice);
                    ret.put("DisableLocation", result.isDisableLocation);
                    ret.put("WelcomePageInfo", result.welcomeInfo);
                    if (event != null)
                        event.notifyCompleted();
                } else {
                    String podUrl = "https://" + result.podFQDN + '/';
                    LogUtil.info(TAG, "Change to pod url: " + podUrl);
                    TelravioPreferenceUtils.putString("POD_URL", podUrl);
                    mRestService.refresh();
                    // The recursive call rebuilds and resends the full payload. Its result
                    // replaces ret, and each further POD_CHANGE reply recurses once more.
                    ret = doEnrollment(customer, user, password, parameters, event);
                }
            } else {
                // The TelravioAuthException constructor tags the server message with
                // SC_MESSAGE_FROM_CLOUD.
                throw new TelravioAuthException(result.message);
            }
        } catch (JSONException e) {
            // A JSONException can come from building the payload or from filling ret. It becomes a
            // generic registration error that keeps the cause.
            throw new TelravioException(Res.cantRegisterSDK(), e);
        } catch (TelravioHttpException e) {
            // Only the message carries over; the status becomes SC_HTTP_EXCEPTION in place of the
            // HTTP exception's own code.
            throw new TelravioException(e.getMessage(), TelravioException.SC_HTTP_EXCEPTION);
        } catch (IOException e) {
            // TelravioException and TelravioAuthException thrown inside the try, for example by
            // processFastEnrollStatus or saveFastEnrollCert, are not caught here and propagate as
            // thrown.
            throw e;
        }

        return ret;
    }

    @Override
    public void unregister() throws NotRegisteredException, TelravioAuthException, TelravioException, IOException {
        // On a device that is not registered this throws before anything is cleaned.
        if (!isRegistered()) {
            throw new NotRegisteredException(Res.userNotRegister());
        }

        try {
            // unregisterSDK has an empty body, so the clean() in finally does all the work.
            unregisterSDK();
        } catch (JSONException e) {
            throw new TelravioException(Res.parsingJsonError() + e.getMessage(), e);
        } catch (TelravioHttpException e) {
            throw new TelravioException(e.getMessage(), TelravioException.SC_HTTP_EXCEPTION);
        } catch (IOException e) {
            throw e;
        } finally {
            // Clean the registered user info even if un-enrollment failed.
            clean();
        }
    }

    @Override
    public boolean isRegistered() {
        // Registration is judged by the keystore alone. The preference values that
        // getRegisteredUser reads are not consulted, so the two methods can disagree.
        return KeyStoreManagerFactory.getKeystoreInstance(mContext, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert).isCertAvailable("userCertificate.key", KeyStoreUtils.getSecretInUse(mContext));
    }

    @Override
    public TelravioUser getRegisteredUser() throws NotRegisteredException {
        // Reads preferences, not the keystore; after clean the customer ID is the empty string, so
        // this throws.
        String customerId = TelravioPreferenceUtils.getString("telravio_customer_id", "");
        if (TextUtils.isEmpty(customerId)) {
            throw new NotRegisteredException(Res.userNotRegister());
        }

        TelravioUser user = new TelravioUser();
        user.customerId = customerId;
        // A missing user name comes back as the empty string, not null.
        user.user = TelravioPreferenceUtils.getString("telravio_user", "");
        return user;
    }

    @Override
    public String getSAMLToken(String service, boolean fromServer)
            throws NotRegisteredException, TokenNotExistedException, TelravioAuthException, TelravioException, IOException {
        if (!isRegistered()) {
            throw new NotRegisteredException(Res.userNotRegister());
        }

        String token;
        // With fromServer false, no request is made; an absent or empty cached entry throws
        // TokenNotExistedException.
        if (!fromServer) {
            // Tokens are cached per service under the key prefix plus the service name. For
            // example, service "abc" uses "telravio_saml_tokenabc". clearSAMLTokens relies on this
            // prefix.
            token = TelravioPreferenceUtils.getString("telravio_saml_token" + service, "");
            if (TextUtils.isEmpty(token)) {
                throw new TokenNotExistedException(Res.samlTokenNotExisted());
            }
        } else {
            try {
                String udid = DeviceUtils.getDeviceUDID(mContext);
                SAMLToken result = mRestService.requestSAMLToken(udid, service);
                // A successful fetch overwrites the cached entry for this service, so the next
                // cached read returns the new token.
                if (result.success) {
                    token = result.token;
                    if (TextUtils.isEmpty(token)) {
                        // A successful reply that carries an empty token is rejected before
                        // anything is cached.
                        throw new TelravioException(Res.samlTokenInvalid());
                    }

                    // save the token
                    TelravioPreferenceUtils.putString("telravio_saml_token" + service, token);
                } else {
                    throw new TelravioAuthException(result.message);
                }
            } catch (JSONException e) {
                throw new TelravioException(Res.parsingJsonError() + e.getMessage(), e);
            } catch (TelravioHttpException e) {
                throw new TelravioException(e.getMessage(), TelravioException.SC_HTTP_EXCEPTION);
            }
        }

        return token;
    }


    @Override
    public UserLookupDetails userLookup(String[] sections)
            throws NotRegisteredException, TelravioException, IOException {
        // Checks if the device is registered first.
        if (!isRegistered()) {
            throw new NotRegisteredException(Res.userNotRegister());
        }

        // A reply whose success flag is false yields null rather than an exception, so callers
        // must check the result for null.
        UserLookupDetails result = null;
        try {
            String udid = DeviceUtils.getDeviceUDID(mContext);
            result = mRestService.userLookup(udid, sections);
            if (!result.success) {
                result = null;
            }
        } catch (JSONException e) {
            throw new TelravioException(Res.parsingJsonError() + e.getMessage(), e);
        } catch (TelravioHttpException e) {
            throw new TelravioException(e.getMessage(), TelravioException.SC_HTTP_EXCEPTION);
        }
        return result;
    }

    @Override
    public HttpCookie getAuthCookie() {
        return mRestService.getAuthCookie();
    }

    /**
     * No server request is sent on unregistration; the local data is removed by {@link #clean()}.
     */
    private void unregisterSDK() throws JSONException, TelravioHttpException, TelravioAuthException, IOException {
    }

    /**
     * Deletes the registration info, cookies, certificates and SAML tokens of the registered user.
     */
    private void clean() {
        // clean preference data
        saveRegisterInfo("", "", "");

        // clear cookies
        if (mRestService.hasAuthCookie()) {
            // Only a warning; cleanCookie runs whether or not a cookie was present.
            LogUtil.warning(TAG, "Cookie is not be clean before enrollment, profile will be messed up. Do clean again.");
        }
        mRestService.cleanCookie();

        // clear certificates
        KeyStoreManagerFactory.getKeystoreInstance(mContext, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert).clearKeyStore();
        // The user-certificate store cleared just above is the one isRegistered checks, so it
        // reports false after clean.
        KeyStoreManagerFactory.getKeystoreInstance(mContext, KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential).clearKeyStore();

        // clear tokens
        clearSAMLTokens();

        // Called last, after registration info, cookies, certificates and tokens have all been
        // cleared.
        mRestService.refresh();
    }

    @Override
    public void cleanCookie() {
        // Guards against a null service, even though the constructor always assigns it.
        if (mRestService != null) {
            mRestService.cleanCookie();
        }
    }

    private void processFastEnrollStatus(int status, String message) throws TelravioException, TelravioAuthException {
        // Only OK and POD_CHANGE return normally. Any other status with a null message throws an
        // unknown-error exception. Otherwise status 4 throws with NOT_ALLOWED_STATUS, and for
        // example status 3 throws with SC_MESSAGE_FROM_CLOUD.
        if (FastEnrollResults.OK != status && FastEnrollResults.POD_CHANGE != status) {
            if (null == message) {
                throw new TelravioException(Res.errorUnknown());
            } else {
                if (status == TelravioException.NOT_ALLOWED_STATUS) {
                    throw new TelravioException(message, TelravioException.NOT_ALLOWED_STATUS);
                } else {
                    throw new TelravioException(message, TelravioException.SC_MESSAGE_FROM_CLOUD);
                }
            }
        }
    }

    private void saveFastEnrollCert(String cert, String key, char[] secret) throws TelravioException {
        // Stores cert in the user-certificate keystore under the alias key, passing
        // REST_API_CERT_PASSWORD and the given secret.
        KeyStoreManagerFactory.getKeystoreInstance(mContext, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert).saveCert(cert, REST_API_CERT_PASSWORD, key, secret);
    }

    private JSONObject getFastEnrollPayload(String customerId, String user, String password) throws JSONException {
        JSONObject payload = new JSONObject();

        String deviceName;
        String serialString;
        String manufacturer;
        String deviceProduct;
        String deviceVersion;
        String clientInstallType;
        String imei;
        String modelName;
        String model;
        String jesseJamesVersion;
        String knoxSdkVersion;
        String udid;
        int appVersion;
        int knoxApiLevel;
        boolean isDeviceRooted;
        boolean isAfwCapableDevice;

        udid = DeviceUtils.getDeviceUDID(mContext);
        jesseJamesVersion = DeviceUtils.getDeviceMDMVersion(mContext);
        knoxSdkVersion = DeviceUtils.getKnoxSDKVersion();
        knoxApiLevel = DeviceUtils.getKnoxApiLevel();
        // StringUtils.isNotBlank also rejects null and whitespace-only strings, so the payload
        // omits such version values.
        if (StringUtils.isNotBlank(jesseJamesVersion)) {
            payload.put("deviceflavor", jesseJamesVersion);
        }
        if (StringUtils.isNotBlank(knoxSdkVersion)) {
            payload.put("KnoxSdkVersion", knoxSdkVersion);
        }

        String deviceOS = Constants.OS;
        isDeviceRooted = RootUtils.isDeviceRooted(mContext);

        deviceName = DeviceUtils.getDeviceNameWithIdentifier(mContext);
        deviceVersion = DeviceUtils.getDeviceVersion();
        deviceProduct = DeviceUtils.getDeviceProduct();
        imei = DeviceUtils.getIMEI(mContext);
        serialString = DeviceUtils.getSerialString(mContext);
        String os = "Android";
        clientInstallType = TelravioPreferenceUtils.getString("PREF_CLIENT_INSTALL_TYPE", null);
        appVersion = AppUtils.getAppVersionCode(mContext, mContext.getPackageName());
        model = DeviceUtils.getModel();
        modelName = DeviceUtils.getModelName();
        // capitalize upper-cases only the first character and returns null for null input.
        manufacturer = StringUtils.capitalize(DeviceUtils.getManufacturer());
        isAfwCapableDevice = DeviceUtils.isAfwCapableDevice(mContext);

        // put device info into payload
        payload.put("KnoxApiLevel", knoxApiLevel);
        payload.put("devicetype", deviceOS);
        // Root state is sent as the integer 1 or 0, not as a boolean.
        payload.put("jb", isDeviceRooted ? 1 : 0);
        payload.put("name", deviceName);
        payload.put("simpleName", DeviceUtils.getDeviceNameWithoutIdentifier(mContext));
        payload.put("version", deviceVersion);
        payload.put("product", deviceProduct);
        payload.put("udid", udid);
        payload.put("Model", model);
        payload.put("ModelName", modelName);
        payload.put("Manufacturer", manufacturer);

        if (!TextUtils.isEmpty(imei))
            payload.put("imei", imei);

        // The serial is sent only when it is non-empty and not the placeholder noSerialNumber,
        // compared without regard to case.
        if (!TextUtils.isEmpty(serialString) && !"noSerialNumber".equalsIgnoreCase(serialString))
            payload.put("sn", serialString);

        payload.put("os", os);
        if (!TextUtils.isEmpty(clientInstallType))
            payload.put("ClientInstallType", clientInstallType);

        // The version code is sent as a string, so an int such as 19050 becomes "19050".
        payload.put("MobileManagerVersion", String.valueOf(appVersion));

        // tenant is omitted for an empty or null customer ID; user is put without a check.
        if (!TextUtils.isEmpty(customerId))
            payload.put("tenant", customerId);

        payload.put("user", user);

        boolean isGsfAvailable = AppUtils.isGoogleServiceAvailable(mContext);
        payload.put("GoogleServiceEnabled", isGsfAvailable);
        // The log is written before password, ClientSignatureHash and AfwCapableDevice are added,
        // so the logged payload lacks those three keys; moving the line lower would include them.
        LogUtil.debug(TAG, "Fast enrollment payload is " + payload);

        payload.put("password", password);
        String signatureHash = AppUtils.getAppSignatureSHA512(mContext, mContext.getPackageName());
        payload.put("ClientSignatureHash", signatureHash);
        payload.put("AfwCapableDevice", isAfwCapableDevice);

        return payload;
    }

    private void clearSAMLTokens() {
        // Every matching key is removed through this one editor and committed once, after the
        // scan.
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();

        Map<String, ?> all = TelravioPreferenceUtils.getAll();
        for (String key : all.keySet()) {
            // Matches every service's key because each shares this prefix, so one call drops all
            // cached tokens.
            if (key.startsWith("telravio_saml_token")) {
                editor.remove(key);
            }
        }

        // commit writes synchronously, so the tokens are gone when clearSAMLTokens returns.
        editor.commit();
    }

    /**
     * clean calls this with three empty strings, after which getRegisteredUser throws
     * NotRegisteredException.
     */
    private void saveRegisterInfo(String customerId, String user, String customerName) {
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        editor.putString("telravio_customer_id", customerId);
        editor.putString("telravio_user", user);
        // LI_CUSTOMER holds the customer name, while telravio_customer_id holds the ID.
        editor.putString("LI_CUSTOMER", customerName);
        editor.commit();
    }

    /**
     * FastEnrollment return status codes
     */
    private final class FastEnrollResults {
        public static final int OK = 0;
        /**
         * processFastEnrollStatus treats any status other than this and OK as an error.
         */
        public static final int POD_CHANGE = 7;
    }
}
