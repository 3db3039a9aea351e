package com.telravio.android.rest;

import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.data.AccountCheckoutResult;
import com.telravio.android.rest.data.AccountGetPasswordResult;
import com.telravio.android.rest.data.AppBinaryUrlResult;
import com.telravio.android.rest.data.AppPolicyResult;
import com.telravio.android.rest.data.AttestationState;
import com.telravio.android.rest.data.ChallengeResult;
import com.telravio.android.rest.data.ClientUpdateInfo;
import com.telravio.android.rest.data.CloudNonce;
import com.telravio.android.rest.data.CustomerInfo;
import com.telravio.android.rest.data.Device;
import com.telravio.android.rest.data.DeviceLapmAccount;
import com.telravio.android.rest.data.DeviceLapmCheckoutResult;
import com.telravio.android.rest.data.FastEnrollResult;
import com.telravio.android.rest.data.GetAppsResult;
import com.telravio.android.rest.data.LicenseKey;
import com.telravio.android.rest.data.OTPEnrollResult;
import com.telravio.android.rest.data.OtpSaveProfilerResult;
import com.telravio.android.rest.data.ProvisioningData;
import com.telravio.android.rest.data.ReadFileResult;
import com.telravio.android.rest.data.ReportResult;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.rest.data.SAMLToken;
import com.telravio.android.rest.data.ServerCert;
import com.telravio.android.rest.data.SubmitOTPResult;
import com.telravio.android.rest.data.UserLookupDetails;
import com.telravio.android.rest.data.WebAppUserCredential;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

/**
 * Do rest calls to Telravio server
 */
public interface TelravioRestService {

    /**
     * Setup Rest Service
     * @param provider
     * */
    void setup(RestMetaDataProvider provider);

    /**
     * Force to stop Rest Service ssl handshake
     * */
    void refresh();

    /**
     * Get authentication cookie which is returned from RestCall Response.
     * Should be used in future rest call.
     * @return authentication cookie
     * */
    HttpCookie getAuthCookie();

    /**
     * Lets callers test for a held auth cookie without reading it through getAuthCookie.
     */
    boolean hasAuthCookie();

    /**
     * Drops the cookie state held by the service; later calls that need a cookie must obtain one
     * again, e.g. through fetchAuthCookie.
     */
    void cleanCookie();

    /**
     * Get Preferred Url which is returned from RestCall Response
     * @return preferred Url
     * */
    HttpCookie getPreferredUrlCookie();

    /**
     * Return rest url
     * @param restName name of a specific rest api, if it is empty string, return base rest url
     * @return rest url
     * */
    String getRestUrl(String restName);

    /**
     * Same contract as getRestUrl, including the empty-name case, but built on the preferred URL
     * instead of the base rest URL.
     */
    String getRestPreferredUrl(String restName);

    /**
     * Fetch authentication cookie
     * @param deviceUdid
     * @throws TelravioHttpException
     * @throws IOException
     * @throws JSONException
     * @return HttpCookie object
     */
    HttpCookie fetchAuthCookie(String deviceUdid)
            throws TelravioHttpException, IOException, JSONException;

    /**
     * Handle client app Commands
     * @param msg json object contain the message type
     * @throws TelravioHttpException
     * @throws IOException
     * @throws JSONException
     * @return String the response message type
     */
    String handleClientAppCommands(JSONObject msg) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: createCloudNonce
     * @param authCookie
     * @return a cloud nonce
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    CloudNonce createCloudNonce(String authCookie) throws TelravioHttpException, JSONException, IOException;

    /**
     * authenticate a session
     * @param nonce
     * @return cookie
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    String authenticateSession(String nonce) throws TelravioHttpException, JSONException, IOException;

    /**
     * It will verify a SDK App to see if it can be a managed app.
     * @param packageName
     * @param appVersion
     * @param signatureAlgo
     * @param signature
     * @param authenticatorType
     * @param osType
     * @return boolean
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     * */
    boolean verifySdkApp(
            String packageName,
            String appVersion,
            int signatureAlgo,
            String signature,
            int authenticatorType,
            String osType)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: getCustomerInfo
     * @return customer info
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    CustomerInfo getCustomerInfo() throws TelravioHttpException, JSONException, IOException;

    /**
     * get server cert from server
     * @return ServerCert object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ServerCert getServerCert() throws TelravioHttpException, JSONException, IOException;

    /**
     * get server cert from a vanity Url
     * @return ServerCert object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ServerCert getServerCertForVanityUrl() throws TelravioHttpException, JSONException, IOException;

    /**
     * Fast service enrollment through mobility AppConfig key.
     * @param params          enroll parameter
     * @param authLoginOption name of authLoginOption
     * @return FastEnrollResult object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    FastEnrollResult fastEnrollV2(JSONObject params, String authLoginOption)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * get user's certificate for the device.
     * @param templateName name of cert template
     * @return certificate data
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONObject getClientUserCert(String templateName) throws TelravioHttpException, JSONException, IOException;

    /**
     * to get the pending OATH OTP device enrollment token(s).
     * @return OTPEnrollResult
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    OTPEnrollResult getProfileListForDevice() throws TelravioHttpException, JSONException, IOException;

    /**
     * To get the TOTP OTP passcode from the cloud service
     * @param userName name of the user
     * @return OTP code
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    String getOneTimePassword(String userName) throws TelravioHttpException, JSONException, IOException;

    /**
     * Change the password of a user
     * @param userName name of the user
     * @param oldPassword current password
     * @param newPassword new password
     * @return ChallengeResult object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ChallengeResult ChangeUserPassword(String userName, String oldPassword, String newPassword)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * Submit HOTP OTP passcode to the cloud service.
     * @param userName name of the user
     * @param otpType OTP type
     * @param counter counter for HOTP
     * @param butCancel if it's true, canceled current enrolling
     * @param errorCode error code
     * @param serialNumber serial number
     * @param otpCode OTP passcode which generated on client side
     * @return SubmitOTPResult object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    SubmitOTPResult submitOtpCode(String userName, int otpType, long counter, boolean butCancel,
                                  int errorCode, String serialNumber, String otpCode)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * Create a local server profile
     * @param profileName
     * @param cloudAuthParyams
     * @return OtpSaveProfilerResult
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    OtpSaveProfilerResult saveProfile(String profileName, JSONObject cloudAuthParyams)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * delete a profile in cloud
     * @param json need profileName in this json
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONObject deleteProfiles(JSONObject json) throws TelravioHttpException, JSONException, IOException;

    /**
     * Check whether current user is an enrollment user
     * @param user_name
     * @param authLoginOptions auth loginOptions which are in config
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    UserLookupDetails userLookup(String user_name, String[] authLoginOptions)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * Submit device signature to server for a device which has not been attested
     * @param userJSON resultJson should be json object, which contains device Udid
     * @return boolean
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    boolean setDisabledAttestationState(String userJSON) throws TelravioHttpException, JSONException, IOException;

    /**
     * Get information about whether device is attested at current url
     * @param serverUrl current service Url
     * @param deviceUUID Device_ID
     * @param checkbox should be String format of boolean parameter
     * @return AttestationState object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    AttestationState getAttestationState(String serverUrl, String deviceUUID, String checkbox) throws TelravioHttpException, JSONException, IOException;

    /**
     * Get Server Template or identity validating interval, to judge whether need update at current time
     * @param deviceUUID Device UUID
     * @return null if current server has updated caused by another enroll, else return server Url
     * @throws TelravioHttpException
     * @throws IOException
     */
    String updateDevicePolicy(String deviceUUID) throws TelravioHttpException, IOException;

    /**
     * REST API: getLicenseKey
     * @param req_type
     * @param feature
     * @return LicenseKey object
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    LicenseKey getLicenseKey(String req_type, String feature)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: retrieveMdmInfo
     * @param mdmId
     * @param serialNum
     * @return result which contains data from MDM server
     * @throws TelravioHttpException
     * @throws IOException
     */
    String retrieveMdmInfo(String mdmId, byte[] serialNum) throws TelravioHttpException, IOException;

    /**
     * REST API: updateDevSettings
     * @param params json object contain the device settings message
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ReportResult updateDevSettings(JSONObject params) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: obtainDevSettings
     * @param params params this json object contain the device settings:
     *               device id and timestamp(UTC time,Unix time stamp in milliseconds)
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ReportResult obtainDevSettings(JSONObject params) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: requestSAMLToken
     * @return SAML generator token result
     * */
    SAMLToken requestSAMLToken(String user_account, String redirectUrl)
            throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: uploadAuditLog
     * @return Response message
     * @throws TelravioHttpException
     * @throws IOException
     * @throws JSONException
     */
    String uploadAuditLog(JSONObject auditLog) throws TelravioHttpException, IOException, JSONException;

    /**
     * REST API: uploadDeviceLog
     * @param deviceLog JSON object
     * @return Response message
     * @throws TelravioHttpException
     * @throws IOException
     * @throws JSONException
     */
    String uploadDeviceLog(JSONObject deviceLog) throws TelravioHttpException, IOException, JSONException;

    /**
     * REST API: mobileDevice GetMyDevices
     */
    List<Device> getMyDevices(String deviceName) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice RemoveDeviceProfile
     * @param deviceUdid
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult removeDeviceProfile(String deviceUdid) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice wipeDevice
     */
    RestResult wipeDevice(String deviceName) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice getApps
     * @param deviceId
     */
    GetAppsResult getAllApps(String deviceId, String requestType) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice generateAppBinaryInfo
     */
    AppBinaryUrlResult generateAppBinaryInfo(String deviceID) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice getAppBinaryUrl
     */
    AppBinaryUrlResult getAppBinaryUrl(String appName) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice getAfwProvisioningInfo
     */
    ProvisioningData getAfwProvisioningInfo() throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice getAfwUserAccountState
     */
    RestResult getAfwUserAccountState(JSONObject params) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice getAfwGooglePlaySetupInfo
     */
    RestResult getAfwGooglePlaySetupInfo() throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice downloadApk
     * @param fileUrl
     * @return the call of download apk
     * @throws IOException
     */
    Call<ResponseBody> downloadApk(String fileUrl) throws IOException;

    /**
     * REST API: mobileDevice getClientUpdateInfo
     * @param deviceUDID
     * @return ClientUpdateInfo
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ClientUpdateInfo getClientUpdateInfo(String deviceUDID) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: mobileDevice reloadAppPolicy
     * @param deviceUDID
     * @return AppPolicyResult
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    AppPolicyResult reloadAppPolicy(String deviceUDID) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: ActivationMgr checkin
     */
    JSONObject checkin(String deviceId, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: Application Announces Unenroll
     * @param params device UDID
     * @return appAgentId
     * @throws TelravioHttpException
     * @throws IOException
     */
    String announceUnenroll(String params) throws TelravioHttpException,  IOException;

    /**
     * REST API: Get LAPM Account
     * @param udid device UDID
     * @return device LAPM account
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    DeviceLapmAccount getLapmAccount(String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: LAPM check in the password updated by user
     * @param module_udid module_udid + "," + local_admin_udid
     * @return the UDID of the local admin
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult checkInLAPM(String module_udid)  throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: LAPM check out the device account's password
     * @param module_udid module_udid + "," + local_admin_udid
     * @return the password of the device account
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    DeviceLapmCheckoutResult checkOutLAPM(String module_udid)  throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: DC writeFile
     * @param target The file name
     * @param content The content of the file
     * @return the error code of the result
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult writeFile(String target, byte[] content) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: DC readFile
     * @param fileName The name of the File
     * @return the result of reading the file including the error message and the file data
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    ReadFileResult readFile(String fileName)  throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: DC deleteFile
     * @param target the name of the file to delete
     * @return the error code of the result
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult deleteFile(String target)  throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: DC submitDerivedCredCSR
     * @param deviceId the device id in json format
     * @return the result of submit the derived credential csr, if the return error code equals to 0,
     *         it means no error occur.
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult submitDerivedCredCSR(JSONObject deviceId) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: DC getDerivedCredentials
     * @param plainText + SHA256(Plaintext) encrypted by cert_server_privkey
     * @return the content of the derived credential keystore file
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult getDerivedCredentials(String plainText) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: Get list of accounts the user is authorized to check out with CPS.
     * @param udid The UDID of the device
     * @return The list of account info
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONArray getAllCheckedout(String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Request account details for a resource.
     * @param resourceId The ID of the resource
     * @param udid The UDID of the device
     * @return The list of account details
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONArray getCpsAccountDetail(String resourceId, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Extends the checkout of an account.
     * @param json_str
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONObject extendCheckout(String json_str, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Requests the checkout of a new managed account
     * @param json_str
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    AccountCheckoutResult checkout(String json_str, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Requests the password of an account
     * @param accountId
     * @param udid The UDID of the device
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    AccountGetPasswordResult getPassword(String accountId, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Returns a list of resources the user is authorized to check out
     * @param nextPageId
     * @param pageSize
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONArray getCpsResourceList(String nextPageId, int pageSize, int pageNo) throws TelravioHttpException, JSONException, IOException;

    /**
     * Returns a list of filtered resources.
     * @param searchString
     * @param pageSize
     * @param pageNo
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    JSONArray searchCpsResource(String searchString, int pageSize, int pageNo) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: Submit the csr and device id to the server.
     * @param param
     * @return The result of the generated cert is saved to the side of server.
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult submitDCPublicKeyAndGetData(JSONObject param) throws TelravioHttpException, JSONException, IOException;

    /**
     * REST API: submitDCCSRSignature
     * @param param
     * @return the error code
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult submitDCCSRSignature(JSONObject param) throws TelravioHttpException, JSONException, IOException;

    /**
     * Request the web app user credential. Parameter is null for non-mab.
     * @param uri
     * @param udid
     * @throws TelravioHttpException
     * @throws IOException
     * @throws JSONException
     */
    WebAppUserCredential getWebAppUserCredential(String uri, String udid) throws TelravioHttpException, IOException, JSONException;

    /**
     * Save user credentials (only for non-mab webapp)
     * @param appId
     * @param loginCred
     * @param udid
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    boolean saveWebAppUserCredential(String appId, String loginCred, String udid) throws TelravioHttpException, JSONException, IOException;

    /**
     * Request mark current web app is visited.
     * @param appId
     * @param isComputerWebApp
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    boolean markWebAppVisited(String appId, boolean isComputerWebApp) throws TelravioHttpException, JSONException, IOException;

    /**
     * Retrieve the icon file of a specific app with resource ID
     * @param resourceId
     */
    byte[] getIcon(String resourceId) throws TelravioHttpException, IOException;

    /**
     * Send GmNotificationUserResponse according to server side's preference.
     * @param jsonObject
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     */
    RestResult submitGenericMobileNotificationUserResponse(JSONObject jsonObject) throws TelravioHttpException, JSONException, IOException;

    /**
     * Perform an HTTP GET operation with the specific URL
     * @param URL
     * @throws TelravioHttpException
     * @throws JSONException
     * @throws IOException
     * @throws UnsupportedOperationException
     */
    RestResult httpGetWithUrl(String URL) throws TelravioHttpException, JSONException, IOException,
            UnsupportedOperationException;
}
