/*
 * Sends each remote operation through a Retrofit service taken from one of two
 * TelravioRetrofitClient instances and turns the reply into a typed result. Most methods follow
 * the same pattern: build a JSON, plain-text or multipart body, execute the call synchronously,
 * wrap the body string in a JSONObject, and hand it to a parser. Every executing method runs its
 * request block through dispatchExecute, which may run the block a second time. The CPS methods
 * build SQL text, send it through executeRedRockQuery, and read the rows with CpsResourceParser.
 * Both clients and the metadata provider are shared by all calls, and setup or refresh
 * reconfigures both clients together.
 */
package com.telravio.android.retrofit;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestMetaDataProvider;
import com.telravio.android.rest.RestServiceProvider;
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
import com.telravio.android.rest.parser.AccountCheckoutParser;
import com.telravio.android.rest.parser.AccountGetPasswordParser;
import com.telravio.android.rest.parser.AppBinaryInfoResultParser;
import com.telravio.android.rest.parser.AppBinaryUrlResultParser;
import com.telravio.android.rest.parser.AppPolicyResultParser;
import com.telravio.android.rest.parser.AttestationStateParser;
import com.telravio.android.rest.parser.ChallengeResultParser;
import com.telravio.android.rest.parser.ClientUpdateInfoParser;
import com.telravio.android.rest.parser.CloudNonceParser;
import com.telravio.android.rest.parser.CpsResourceParser;
import com.telravio.android.rest.parser.CustomerInfoParser;
import com.telravio.android.rest.parser.DefaultResultParser;
import com.telravio.android.rest.parser.DeviceLapmAccountParser;
import com.telravio.android.rest.parser.DeviceParser;
import com.telravio.android.rest.parser.FastEnrollResultParser;
import com.telravio.android.rest.parser.GetAppsResultParser;
import com.telravio.android.rest.parser.LapmCheckoutResultParser;
import com.telravio.android.rest.parser.LicenseKeyParser;
import com.telravio.android.rest.parser.OTPEnrollResultParser;
import com.telravio.android.rest.parser.OtpSaveProfileResultParser;
import com.telravio.android.rest.parser.ProvisioningDataParser;
import com.telravio.android.rest.parser.ReadFileResultParser;
import com.telravio.android.rest.parser.ReportResultParser;
import com.telravio.android.rest.parser.SAMLTokenParser;
import com.telravio.android.rest.parser.SignedServerCertParser;
import com.telravio.android.rest.parser.SubmitOTPResultParser;
import com.telravio.android.rest.parser.UserLookupDetailsParser;
import com.telravio.android.rest.parser.VerifySdkAppResultParser;
import com.telravio.android.rest.parser.WebAppUserCredentialParser;
import com.telravio.android.retrofit.tools.BaseContent;
import com.telravio.android.retrofit.tools.JsonContent;
import com.telravio.android.retrofit.tools.retrofit.TelravioRetryException;
import com.telravio.android.retrofit.tools.retrofit.CertPinningRetryException;
import com.telravio.android.retrofit.tools.retrofit.CertVerificationException;
import com.telravio.android.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Acts as both the REST service and its own provider: provide hands back this same instance, and
 * setup and refresh push a new or updated RestMetaDataProvider into both clients. Almost every
 * request goes through mClient. A few cert, update and arbitrary-URL calls go through
 * mNoPinningClient instead.
 */
public final class TelravioRESTServiceRetrofitImpl implements TelravioRestService, RestServiceProvider {
    private static final String TAG = TelravioRESTServiceRetrofitImpl.class.getSimpleName();

    /**
     * Media types for the three body helpers below. The plain-text type names UTF-8 explicitly,
     * and file parts are sent as a generic binary stream.
     */
    private static final MediaType MIME_JSON = MediaType.parse("application/json");
    private static final MediaType MIME_PLAINTEXT = MediaType.parse("text/plain; charset=UTF-8");
    private static final MediaType MIME_FILE = MediaType.parse("application/octet-stream");

    /**
     * Set in the constructor and replaced by setup. refresh reads it. getPreferredUrlCookie takes
     * its preferred URL from it. dispatchExecute passes its context to the certificate refresh.
     */
    private RestMetaDataProvider mDataProvider;

    /**
     * Main client for nearly every call. It also holds state shared across calls: the login auth
     * that fastEnrollV2 sets and clears, the cookie store read by the cookie methods, and the
     * endpoint and preferred URL strings.
     */
    private TelravioRetrofitClient mClient;
    /**
     * Built with the false flag. Used by getServerCert, getServerCertForVanityUrl,
     * getClientUpdateInfo and httpGetWithUrl, and by getIcon and downloadApk when
     * AppUtils.isOurCloudUrl rejects the URL.
     */
    private TelravioRetrofitClient mNoPinningClient;

    /**
     * Both clients are built from the same provider, so they start out with the same metadata.
     */
    public TelravioRESTServiceRetrofitImpl(@NonNull RestMetaDataProvider dataProvider) {
        mDataProvider = dataProvider;
        mClient = new TelravioRetrofitClient(dataProvider);
        mNoPinningClient = new TelravioRetrofitClient(false, dataProvider);
    }

    @Override
    public String getProviderName() {
        return TAG;
    }

    @Override
    public TelravioRESTServiceRetrofitImpl provide() {
        return this;
    }

    @Override
    public void setup(RestMetaDataProvider provider) {
        mDataProvider = provider;
        refresh();
    }

    @Override
    public void refresh() {
        mClient.refresh(mDataProvider);
        mNoPinningClient.refresh(mDataProvider);
    }

    @Override
    public FastEnrollResult fastEnrollV2(final JSONObject payload, final String authJsonStr)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<FastEnrollResult>) () -> {
            // The auth is set inside the lambda, so when dispatchExecute runs the block again it
            // sets the auth again before resending.
            mClient.setLoginAuth(authJsonStr);
            String response;
            // The try/finally clears the auth on mClient even when execute throws. Without it, the
            // auth would stay on the shared client and ride along on later unrelated calls.
            try {
                Call<String> call = mClient.getRetrofitService().fastEnrollV2(createJsonBody(payload.toString()));
                response = call.execute().body();
            } finally {
                mClient.setLoginAuth(null);
            }
            // Parsing happens after the finally, so the auth is already cleared by the time a
            // JSONException can surface.
            return new FastEnrollResultParser().parse(new JSONObject(response));
        });
    }

    @Override
    public UserLookupDetails userLookup(final String udid, final String[] additionalAttributes)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<UserLookupDetails>) () -> {
            JSONObject payload = new JSONObject();
            // Groups is always sent, and always as an empty array.
            payload.put("Groups", new JSONArray());
            payload.put("DeviceID", udid);
            // A null or zero-length array leaves AdditionalAttributes out entirely. For example,
            // {"mail","title"} becomes "AdditionalAttributes":["mail","title"].
            if (additionalAttributes != null && additionalAttributes.length > 0) {
                JSONArray jsonAttributes = new JSONArray();
                for (String attributeName : additionalAttributes) {
                    jsonAttributes.put(attributeName);
                }
                payload.put("AdditionalAttributes", jsonAttributes);
            }
            Response<String> userLookup = mClient.getRetrofitService()
                    .userLookup(createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(userLookup.body());
            // The parser receives the same attribute names so it knows which extra fields to read
            // from the reply.
            return new UserLookupDetailsParser(additionalAttributes).parse(response);
        });
    }

    @Override
    public SAMLToken requestSAMLToken(final String udid, final String service)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<SAMLToken>) () -> {
            Response<String> result = mClient.getRetrofitService().requestSAMLToken(udid, service).execute();
            JSONObject response = new JSONObject(result.body());
            return new SAMLTokenParser().parse(response);
        });
    }

    @Override
    public String announceUnenroll(final String udid) throws TelravioHttpException, IOException {
        return dispatchExecute((BaseContent<String>) () -> mClient.getRetrofitService().announceUnenroll(udid).execute().body());
    }

    @Override
    public OTPEnrollResult getProfileListForDevice() throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<OTPEnrollResult>) () -> {
            Response<String> response = mClient.getRetrofitService().getProfileListForDevice().execute();
            JSONObject result = new JSONObject(response.body());
            return new OTPEnrollResultParser().parse(result);
        });
    }

    @Override
    public OtpSaveProfilerResult saveProfile(final String challengeId, final JSONObject account)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<OtpSaveProfilerResult>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .saveProfile(challengeId, createJsonBody(account.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            return new OtpSaveProfileResultParser().parse(response);
        });
    }

    @Override
    public JSONObject deleteProfiles(final JSONObject uuids)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONObject>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .deleteProfiles(createJsonBody(uuids.toString()))
                    .execute();
            return new JSONObject(result.body());
        });
    }

    @Override
    public SubmitOTPResult submitOtpCode(final String otpCode, final int otpKeyVersion, final long otpTimestamp,
                                         final boolean userAccepted, final int otpCodeExpiryInterval,
                                         final String challengeAnswer, final String oathProfileUuid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<SubmitOTPResult>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .submitOtpCode(otpCode, otpKeyVersion, otpTimestamp, userAccepted,
                            otpCodeExpiryInterval, challengeAnswer, oathProfileUuid).execute();
            JSONObject response = new JSONObject(result.body());
            return new SubmitOTPResultParser().parse(response);
        });
    }

    @Override
    public AppBinaryUrlResult getAppBinaryUrl(final String rowKey)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AppBinaryUrlResult>) () -> {
            Response<String> result = mClient.getRetrofitService().getAppBinaryUrl(rowKey).execute();
            JSONObject response = new JSONObject(result.body());
            return new AppBinaryUrlResultParser().parse(response);
        });
    }

    @Override
    public AppBinaryUrlResult generateAppBinaryInfo(final String rowKey)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AppBinaryUrlResult>) () -> {
            Response<String> result = mClient.getRetrofitService().generateAppBinaryInfo(rowKey).execute();
            JSONObject response = new JSONObject(result.body());
            return new AppBinaryInfoResultParser().parse(response);
        });
    }

    @Override
    public byte[] getIcon(final String iconUrl) throws TelravioHttpException, IOException {
        return dispatchExecute((BaseContent<byte[]>) () -> {
            Response<ResponseBody> response;
            // URLs that AppUtils.isOurCloudUrl accepts use mClient. All other URLs use
            // mNoPinningClient.
            if (AppUtils.isOurCloudUrl(iconUrl)) {
                response = mClient.getRetrofitService().getIcon(iconUrl)
                        .execute();
            } else {
                response = mNoPinningClient.getRetrofitService().getIcon(iconUrl)
                        .execute();
            }
            // A null body yields null. Otherwise the whole body is read into memory as a byte
            // array.
            return (response.body() != null) ? response.body().bytes() : null;
        });
    }

    @Override
    public CustomerInfo getCustomerInfo() throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<CustomerInfo>) () -> {
            Response<String> result = mClient.getRetrofitService().getCustomerInfo().execute();
            JSONObject response = new JSONObject(result.body());
            return new CustomerInfoParser().parse(response);
        });
    }

    @Override
    public ReportResult updateDevSettings(final JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ReportResult>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .updateDevSettings(createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            return new ReportResultParser().parse(response);
        });
    }

    @Override
    public ReportResult obtainDevSettings(final JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ReportResult>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .obtainDevSettings(createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            return new ReportResultParser().parse(response);
        });
    }

    @Override
    public String updateDevicePolicy(final String udid) throws TelravioHttpException, IOException {
        return dispatchExecute((BaseContent<String>) () -> mClient.getRetrofitService().updateDevicePolicy(udid).execute().body());
    }

    @Override
    public boolean saveWebAppUserCredential(final String webAppRowKey, final String userName, final String password)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<Boolean>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("Username", userName);
            // When password equals that fixed literal, the Password key is omitted, so only
            // Username is sent. Any other value is sent as given.
            if (!password.equals("c*e*n*"))
                payload.put("Password", password);
            Response<String> result = mClient.getRetrofitService()
                    .saveWebAppUserCredential(webAppRowKey, createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            // Only the success flag of the parsed RestResult is returned; the rest of the reply is
            // dropped.
            return new DefaultResultParser().parse(response).success;
        });
    }

    @Override
    public GetAppsResult getAllApps(final String udid, final String cbeNativeHeader)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<GetAppsResult>) () -> {
            Response<String> responseStr = mClient.getRetrofitService().getAllApps(udid, cbeNativeHeader).execute();
            GetAppsResult result;
            // A NullPointerException during parsing is logged together with the Response object
            // and replaced by an empty GetAppsResult. A JSONException is not caught here and still
            // reaches the caller.
            try {
                JSONObject response = new JSONObject(responseStr.body());
                result = new GetAppsResultParser().parse(response);
            } catch (NullPointerException e) {
                LogUtil.error(TAG, "failed to call getAllApps with the response: " + responseStr + e);
                result = new GetAppsResult();
            }
            return result;
        });
    }

    @Override
    public boolean markWebAppVisited(final String appKey, final boolean visited)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<Boolean>) () -> {
            Response<String> response = mClient.getRetrofitService().markAppVisited(appKey).execute();
            JSONObject jsonResponse = new JSONObject(response.body());
            return new DefaultResultParser().parse(jsonResponse).success;
        });
    }

    @Override
    public CloudNonce createCloudNonce(final String udid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<CloudNonce>) () -> {
            Response<String> result = mClient.getRetrofitService().createCloudNonce(udid).execute();
            JSONObject response = new JSONObject(result.body());
            return new CloudNonceParser().parse(response);
        });
    }

    @Override
    public AttestationState getAttestationState(final String udid, final String nonce,
                                                final String measurementBlob)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AttestationState>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("deviceId", udid);
            payload.put("nonce", nonce);
            payload.put("measurementBlob", measurementBlob);

            Response<String> result = mClient.getRetrofitService()
                    .getAttestationState(createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            return new AttestationStateParser().parse(response);
        });
    }

    @Override
    public boolean setDisabledAttestationState(final String udid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<Boolean>) () -> {
            Response<String> result = mClient.getRetrofitService().setDisabledAttestationState(udid).execute();
            JSONObject response = new JSONObject(result.body());
            return new DefaultResultParser().parse(response).success;
        });
    }

    @Override
    public LicenseKey getLicenseKey(final String udid, final String configKey)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<LicenseKey>) () -> {
            Response<String> result = mClient.getRetrofitService().getLicenseKey(udid, configKey).execute();
            JSONObject response = new JSONObject(result.body());
            return new LicenseKeyParser().parse(response);
        });
    }

    @Override
    public String uploadAuditLog(final JSONObject uploadInfo)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<String>) () -> {
            // getString throws JSONException if FileName, DeviceId or MailPayload is missing, so
            // the request is never sent without all three.
            File logFile = new File(uploadInfo.getString("FileName"));
            RequestBody udidBody = createPlainTextBody(uploadInfo.getString("DeviceId"));
            RequestBody emailAddrBody = createPlainTextBody(uploadInfo.getString("MailPayload"));
            // The file's bytes are read when OkHttp writes the request during execute, not at this
            // point.
            RequestBody filePart = createFileRequestBody(logFile);
            // The part is named AuditLog, and its filename is the last path segment of FileName.
            MultipartBody.Part file = MultipartBody.Part.createFormData("AuditLog", logFile.getName(), filePart);

            return mClient.getRetrofitService().uploadAuditLog(udidBody, emailAddrBody, file).execute().body();
        });
    }

    @Override
    public String uploadDeviceLog(final JSONObject uploadInfo)
            throws TelravioHttpException, IOException, JSONException {
        return dispatchExecute((JsonContent<String>) () -> {
            File logFile = new File(uploadInfo.getString("FileName"));
            RequestBody udidBody = createPlainTextBody(uploadInfo.getString("DeviceId"));
            RequestBody emailAddrBody = createPlainTextBody(uploadInfo.getString("MailPayload"));
            RequestBody filePart = createFileRequestBody(logFile);
            MultipartBody.Part file = MultipartBody.Part.createFormData("DeviceLog",
                    logFile.getName(), filePart);

            Response<String> resultStr = mClient.getRetrofitService().uploadDeviceLog(udidBody,
                    emailAddrBody, file).execute();
            return resultStr.body();
        });
    }

    @Override
    public boolean verifySdkApp(final String udid, final String packageName, final int versionCode,
                                final String versionName, final int sdkVersion, final String certThumbprint)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<Boolean>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("udid", udid);
            payload.put("pkgname", packageName);
            payload.put("vercode", versionCode);
            payload.put("vername", versionName);
            payload.put("sdkVersion", sdkVersion);
            payload.put("certThumbprint", certThumbprint);
            Response<String> result = mClient.getRetrofitService()
                    .verifySdkApp(createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            // The Boolean returned is whatever VerifySdkAppResultParser yields for the reply.
            return new VerifySdkAppResultParser().parse(response);
        });
    }

    @Override
    public AppPolicyResult reloadAppPolicy(final String packageName)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AppPolicyResult>) () -> {
            JSONObject response = new JSONObject(
                    mClient.getRetrofitService().reloadAppPolicy(packageName).execute().body());
            return new AppPolicyResultParser().parse(response);
        });
    }

    @Override
    public ReadFileResult readFile(final String filePath)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ReadFileResult>) () -> {
            Response<String> result = mClient.getRetrofitService().readFile(filePath).execute();
            JSONObject response = new JSONObject(result.body());
            return new ReadFileResultParser().parse(response);
        });
    }

    @Override
    public RestResult writeFile(final String filePath, final byte[] fileData)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> result = mClient.getRetrofitService()
                    .writeFile(createPlainTextBody(filePath), createPlainTextBody(new String(fileData, "UTF8")))
                    .execute();
            JSONObject response = new JSONObject(result.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult deleteFile(final String filePath)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> result = mClient.getRetrofitService().deleteFile(filePath).execute();
            JSONObject response = new JSONObject(result.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public String retrieveMdmInfo(final String mdmUrl, final byte[] mdmData)
            throws TelravioHttpException, IOException {
        return dispatchExecute((BaseContent<String>) () -> {
            Response<String> result = mClient.getRetrofitService().retrieveMdmInfo("true",
                    createPlainTextBody(new String(mdmData, "UTF-8"))).execute();
            return (result.body() != null) ? result.body() : null;
        });
    }

    @Override
    public String getOneTimePassword(final String action)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<String>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getOneTimePassword(action).execute();
            JSONObject response = new JSONObject(resultStr.body());
            RestResult result = new DefaultResultParser().parse(response);
            // On success the plainResult text is returned; otherwise the result is an empty
            // string, not null.
            return (result.success) ? result.plainResult : "";
        });
    }

    @Override
    public HttpCookie fetchAuthCookie(final String host)
            throws TelravioHttpException, IOException, JSONException {
        return dispatchExecute((JsonContent<HttpCookie>) () -> {
            // The path is appended to host directly. A host value H becomes H followed by
            // /security/SSO, with no separator added.
            Response<String> response = mClient.getRetrofitService().fetchAuthCookie(host + "/security/SSO").execute();
            // Returns null when the HTTP status is not successful, without parsing. It also
            // returns null when the parsed success flag is false.
            if (response.isSuccessful()) {
                RestResult result = new DefaultResultParser().parse(new JSONObject(response.body()));
                if (result != null && result.success) {
                    // The cookie comes from mClient's cookie lookup for host, not from the JSON
                    // reply.
                    return mClient.getCookie(host);
                }
            }
            return null;
        });
    }

    @Override
    public String getRestUrl(final String url) {
        return mClient.getEndPointString() + url;
    }

    @Override
    public String getRestPreferredUrl(final String url) {
        return mClient.getPreferredUrl() + url;
    }

    @Override
    public WebAppUserCredential getWebAppUserCredential(String challengeId, String rowKey)
            throws TelravioHttpException, IOException, JSONException {
        return dispatchExecute((JsonContent<WebAppUserCredential>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getWebAppUserCredential(rowKey).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new WebAppUserCredentialParser().parse(response);
        });
    }

    @Override
    public HttpCookie getAuthCookie() {
        return mClient.getCookie(mClient.getEndPointString());
    }

    @Override
    public void cleanCookie() {
        mClient.cleanCookie();
    }

    @Override
    public boolean hasAuthCookie() {
        return mClient.hasAuthCookie();
    }

    @Override
    public HttpCookie getPreferredUrlCookie() {
        return mClient.getCookie(mDataProvider.getCloudPreferredUrl());
    }

    @Override
    public JSONArray searchCpsResource(String keyword, int pageNumber,
                                       int pageSize)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONArray>) () -> {
            // In String.format, %% emits a literal percent sign. So keyword db produces Name LIKE
            // '%db%', a substring match, with results sorted case-insensitively by Name.
            final String queryFormat = "SELECT Server.ID, Server.Name, Server.FQDN, Server.LastState, Server.SessionType, Server.Port, Server.ComputerClass, Server.Description, Server.ActiveCheckouts, Server.IsFavorite = 1 as IsFavorite, Server.DefaultCheckoutTime FROM Server WHERE Name LIKE '%%%s%%' ORDER BY Name COLLATE NOCASE";
            // Quotes in keyword are doubled before insertion. For example, O'Hara becomes O''Hara
            // and stays inside the quoted literal.
            String queryCommand = String.format(queryFormat, escapeSqlLiteral(keyword));
            JSONObject args = new JSONObject();
            // pageNumber and pageSize pass through unchanged. Limit, SortBy, direction and Caching
            // are fixed values sent with every search.
            args.put("PageNumber", pageNumber);
            args.put("PageSize", pageSize);
            args.put("Limit", 50000);
            args.put("SortBy", "");
            args.put("direction", "False");
            args.put("Caching", -1);
            final JSONObject payload = new JSONObject();
            payload.put("Script", queryCommand);
            payload.put("Args", args);

            // The whole script and its arguments are written to the debug log.
            LogUtil.debug(TAG, "searchCpsResource:" + payload.toString());
            Response<String> resultStr = mClient.getRetrofitService().executeRedRockQuery(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            // CpsResourceParser turns the query reply into a JSONArray of row objects.
            return new CpsResourceParser().parse(response);
        });
    }

    @Override
    public JSONArray getCpsResourceList(String userId, int pageNumber,
                                        int pageSize)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONArray>) () -> {
            // The current time is formatted in UTC with a US locale, so the digits and separators
            // match the yyyy-MM-dd HH:mm:ss pattern whatever the device settings are.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            String utcTime = simpleDateFormat.format(new Date());

            // utcTime is concatenated into the template before formatting, so only userId fills
            // the %s. The subquery counts this user's checkouts whose DueDate is after both
            // LoanDate and the current UTC time.
            final String queryFormat = "SELECT Server.ID, Server.Name, Server.FQDN, Server.LastState, Server.Reachable, Server.SessionType, Server.Port, Server.ComputerClass, Server.Description, Server.ActiveCheckouts, Server.IsFavorite = 1 as IsFavorite, Server.DefaultCheckoutTime, (SELECT COUNT(ID) FROM Vaultcheckout WHERE Vaultcheckout.userid='%s' AND Vaultcheckout.DueDate > Vaultcheckout.LoanDate AND Vaultcheckout.DueDate > DateFunc('" + utcTime + "', 0)) AS TotalCheckoutsCount FROM Server ORDER BY Name COLLATE NOCASE";
            String queryCommand = String.format(queryFormat, escapeSqlLiteral(userId));
            JSONObject args = new JSONObject();
            // Same paging arguments as searchCpsResource, but with a larger fixed Limit.
            args.put("PageNumber", pageNumber);
            args.put("PageSize", pageSize);
            args.put("Limit", 100000);
            args.put("SortBy", "");
            args.put("direction", "False");
            args.put("Caching", -1);
            final JSONObject payload = new JSONObject();
            payload.put("Script", queryCommand);
            payload.put("Args", args);

            LogUtil.debug(TAG, "getCpsResourceList:" + payload.toString());
            Response<String> resultStr = mClient.getRetrofitService().executeRedRockQuery(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new CpsResourceParser().parse(response);
        });
    }

    @Override
    public JSONArray getCpsAccountDetail(String userId, String resourceId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONArray>) () -> {
            // The placeholders are filled in order: userId first, then resourceId. The LEFT OUTER
            // JOIN keeps accounts the user has not checked out; for those rows the COID, LoanDate
            // and DueDate columns are null.
            final String queryFormat = "SELECT VaultAccount.ID as VaultAccountID, VaultAccount.User as VaultAccountUser, VaultAccount.ActiveCheckouts, VaultAccount.Host, VaultAccount.Rights, Vaultcheckout.ID as COID, Vaultcheckout.LoanDate, Vaultcheckout.DueDate FROM VaultAccount LEFT OUTER JOIN VaultCheckout ON VaultAccount.ID=VaultCheckout.PVID AND Vaultcheckout.userid='%s'" + "WHERE VaultAccount.HOST='%s' ORDER BY User COLLATE NOCASE";
            String queryCommand = String.format(queryFormat, escapeSqlLiteral(userId), escapeSqlLiteral(resourceId));
            JSONObject args = new JSONObject();
            args.put("Caching", -1);
            final JSONObject payload = new JSONObject();
            payload.put("Script", queryCommand);
            payload.put("Args", args);

            LogUtil.debug(TAG, "getCpsAccountDetail:" + payload.toString());
            Response<String> resultStr = mClient.getRetrofitService().executeRedRockQuery(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new CpsResourceParser().parse(response);
        });
    }

    @Override
    public JSONArray getAllCheckedout(String userId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONArray>) () -> {
            // Checkout rows join to VaultAccount by PVID and to Server by Host. The userid filter
            // applies to VaultCheckout.
            final String queryFormat = "SELECT Vaultcheckout.ID as COID,Vaultcheckout.PVID as VaultAccountID, Vaultcheckout.LoanDate, Vaultcheckout.DueDate," +
                    " VaultAccount.Host, VaultAccount.User as VaultAccountUser, VaultAccount.ActiveCheckouts, VaultAccount.Rights, Server.Name, Server.ComputerClass" +
                    " FROM VaultCheckout LEFT OUTER JOIN VaultAccount ON VaultAccount.ID=VaultCheckout.PVID" +
                    " LEFT OUTER JOIN Server ON VaultAccount.Host=Server.ID WHERE VaultCheckout.userid='%s'" +
                    " AND Server.ComputerClass <> '' ORDER BY User COLLATE NOCASE";
            String queryCommand = String.format(queryFormat, escapeSqlLiteral(userId));
            JSONObject args = new JSONObject();
            args.put("Caching", -1);
            final JSONObject payload = new JSONObject();
            payload.put("Script", queryCommand);
            payload.put("Args", args);

            LogUtil.debug(TAG, "getAllCheckedout:" + payload.toString());
            Response<String> resultStr = mClient.getRetrofitService().executeRedRockQuery(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new CpsResourceParser().parse(response);
        });
    }

    @Override
    public AccountCheckoutResult checkout(String userId, String challengeId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AccountCheckoutResult>) () -> {
            // The body is built by formatting userId directly into {"PVID":"…"}, not through
            // JSONObject.
            Response<String> resultStr = mClient.getRetrofitService().preCheckout(createJsonBody(String.format("{\"PVID\":\"%s\"}", userId))).execute();
            JSONObject response = new JSONObject(resultStr.body());
            // getBoolean throws JSONException when success is absent. If success is false, the
            // preCheckout reply itself is what gets parsed.
            if (response.getBoolean("success")) {
                // Life is read from the preCheckout Result before that response is replaced.
                int life = response.getJSONObject("Result").getInt("Life");

                // The same userId is sent as ID, with challengeId as the challenge for the
                // password request.
                Response<String> getPasswordResultStr = mClient.getRetrofitService().getPassword(challengeId, createJsonBody(String.format("{\"ID\":\"%s\"}", userId))).execute();
                response = new JSONObject(getPasswordResultStr.body());
                // Life is written into the password reply's Result so the parser sees both values.
                // A null Result leaves the reply without Life.
                if (!response.isNull("Result")) {
                    JSONObject result = response.getJSONObject("Result");
                    result.put("Life", life);
                }
            }
            return new AccountCheckoutParser().parse(response);
        });
    }

    @Override
    public JSONObject checkin(String userId, String coid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONObject>) () -> {
            JSONObject result = new JSONObject();
            // This default {"success":false} is returned when no checkout id can be found.
            result.put("success", false);

            String account_coid = coid;
            // A null coid triggers a lookup by getCOIDByUserID, which matches userId against
            // VaultCheckout.PVID.
            if (account_coid == null) {
                account_coid = getCOIDByUserID(userId);
            }

            // With no COID the method returns the default result without calling returnPassword.
            if (account_coid != null) {
                JSONObject payload = new JSONObject();
                payload.put("ID", account_coid);
                // The reply to returnPassword replaces the default result completely.
                Response<String> resultStr = mClient.getRetrofitService().returnPassword(createJsonBody(payload.toString())).execute();
                result = new JSONObject(resultStr.body());
            }

            return result;
        });
    }

    @Override
    public JSONObject extendCheckout(String vaultAccountId, String coid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONObject>) () -> {
            JSONObject result = new JSONObject();
            result.put("success", false);

            String account_coid = coid;
            if (account_coid == null) {
                account_coid = getCOIDByUserID(vaultAccountId);
            }

            if (account_coid != null) {
                JSONObject payload = new JSONObject();
                payload.put("ID", account_coid);
                Response<String> resultStr = mClient.getRetrofitService().extendCheckout(createJsonBody(payload.toString())).execute();
                result = new JSONObject(resultStr.body());
            }

            return result;
        });
    }

    @Override
    public AccountGetPasswordResult getPassword(String userId, String challengeId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<AccountGetPasswordResult>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("ID", userId);
            Response<String> resultStr = mClient.getRetrofitService().getPassword(challengeId, createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new AccountGetPasswordParser().parse(response);
        });
    }

    @Override
    public String authenticateSession(String sessionId) throws TelravioHttpException,
            IOException {
        return dispatchExecute((BaseContent<String>) () -> mClient.getRetrofitService().authenticateSession(sessionId)
                .execute().body());
    }

    @Override
    public ChallengeResult ChangeUserPassword(String challengeId, String oldPassword,
            String newPassword) throws TelravioHttpException, JSONException,
            IOException {
        return dispatchExecute((JsonContent<ChallengeResult>) () -> {
            JSONObject payload = new JSONObject().put("oldPassword", oldPassword)
                    .put("newPassword", newPassword);
            Response<String> resultStr = mClient.getRetrofitService()
                    .ChangeUserPassword(challengeId, createJsonBody(payload.toString()))
                    .execute();
            JSONObject response = new JSONObject(resultStr.body());

            // The full reply, indented by two spaces, is logged at info level before parsing.
            LogUtil.info(TAG, "ChangeUserPassword " + response.toString(2));
            return new ChallengeResultParser().parse(response);
        });
    }

    @Override
    public ServerCert getServerCert() throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ServerCert>) () -> {
            // here we use no pinning retrofit instance
            Response<String> resultStr = mNoPinningClient.getRetrofitService().getServerCert().execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new SignedServerCertParser().parse(response);
        });
    }

    @Override
    public ServerCert getServerCertForVanityUrl()
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ServerCert>) () -> {
            // here we use no pinning retrofit instance
            Response<String> resultStr = mNoPinningClient.getVanityRetrofitService().getServerCert().execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new SignedServerCertParser().parse(response);
        });
    }

    @Override
    public ProvisioningData getAfwProvisioningInfo()
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ProvisioningData>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getAfwProvisioningInfo().execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new ProvisioningDataParser().parse(response);
        });
    }

    @Override
    public RestResult getDerivedCredentials(String udid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getDerivedCredentials(udid).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult getAfwUserAccountState(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getAfwUserAccountState(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public ClientUpdateInfo getClientUpdateInfo(String deviceId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<ClientUpdateInfo>) () -> {
            Response<String> resultStr = mNoPinningClient.getRetrofitService().getClientUpdateInfo(deviceId).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new ClientUpdateInfoParser().parse(response);
        });
    }

    @Override
    public RestResult removeDeviceProfile(String deviceId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().removeDeviceProfile(deviceId).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult wipeDevice(String deviceId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().wipeDevice(deviceId).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult submitDerivedCredCSR(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().submitDerivedCredCSR(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public String handleClientAppCommands(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<String>) () -> {
            Response<String> result = mClient.getRetrofitService().handleClientAppCommands(createJsonBody(payload.toString())).execute();
            return result.body();
        });
    }

    @Override
    public RestResult submitDCPublicKeyAndGetData(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().submitDCPublicKeyAndGetData(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult submitDCCSRSignature(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().submitDCCSRSignature(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public JSONObject getClientUserCert(String udid)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<JSONObject>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getClientUserCert(udid).execute();
            return new JSONObject(resultStr.body());
        });
    }

    @Override
    public RestResult httpGetWithUrl(String url)
            throws TelravioHttpException, JSONException, IOException, UnsupportedOperationException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<ResponseBody> resultStr = mNoPinningClient.getRetrofitService().getWithUrl(url).execute();
            // The bytes are decoded with the platform default charset, and the decoded text is
            // logged at debug level before parsing.
            String jsonString = new String(resultStr.body().bytes());
            LogUtil.debug(TAG, "jsonString " + jsonString);
            return new DefaultResultParser().parse(new JSONObject(jsonString));
        });
    }

    @Override
    public RestResult getAfwGooglePlaySetupInfo()
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getAfwGooglePlaySetupInfo().execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public RestResult submitGenericMobileNotificationUserResponse(JSONObject payload)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            Response<String> resultStr = mClient.getRetrofitService()
                    .submitGenericMobileNotificationUserResponse(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public DeviceLapmCheckoutResult checkOutLAPM(final String vaultAccountId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<DeviceLapmCheckoutResult>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("ID", vaultAccountId);
            Response<String> resultStr = mClient.getRetrofitService().checkoutLAPM(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new LapmCheckoutResultParser().parse(response);
        });
    }

    @Override
    public RestResult checkInLAPM(String checkoutId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<RestResult>) () -> {
            JSONObject payload = new JSONObject();
            payload.put("ID", checkoutId);
            Response<String> resultStr = mClient.getRetrofitService().checkinLAPM(createJsonBody(payload.toString())).execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DefaultResultParser().parse(response);
        });
    }

    @Override
    public List<Device> getMyDevices(String userId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<List<Device>>) () -> {
            Response<String> resultStr = mClient.getRetrofitService().getMyDevices().execute();
            JSONObject response = new JSONObject(resultStr.body());
            return new DeviceParser().parse(response);
        });
    }

    @Override
    public DeviceLapmAccount getLapmAccount(final String deviceId)
            throws TelravioHttpException, JSONException, IOException {
        return dispatchExecute((JsonContent<DeviceLapmAccount>) () -> {
            JSONObject response = new JSONObject(
                    mClient.getRetrofitService().getLapmAccount(deviceId).execute().body());
            // DeviceID is written into the reply before parsing, overwriting any DeviceID the
            // server sent.
            response.put("DeviceID", deviceId);
            return new DeviceLapmAccountParser().parse(response);
        });
    }

    @Override
    public Call<ResponseBody> downloadApk(String apkUrl) {
        if (AppUtils.isOurCloudUrl(apkUrl)) {
            return mClient.getRetrofitService().downloadApk(apkUrl);
        }
        return mNoPinningClient.getRetrofitService().downloadApk(apkUrl);
    }

    /**
     * Wraps a string as an application/json body.
     */
    private RequestBody createJsonBody(String str) {
        return RequestBody.create(MIME_JSON, str);
    }

    /**
     * Wraps a string as a UTF-8 text/plain body.
     */
    private RequestBody createPlainTextBody(String str) {
        return RequestBody.create(MIME_PLAINTEXT, str);
    }

    /**
     * Wraps a file as an application/octet-stream body; the file is read when the request is sent.
     */
    private RequestBody createFileRequestBody(File file) {
        return RequestBody.create(MIME_FILE, file);
    }

    // Doubles single quotes so the value stays inside a quoted SQL string literal.
    private static String escapeSqlLiteral(String value) {
        // A null value stays null, and String.format then writes it into the query as the text
        // null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Finds the checkout id for a vault account by querying VaultCheckout by PVID. It is called
     * inside checkin and extendCheckout blocks, so a retry in dispatchExecute runs this lookup
     * again.
     */
    private String getCOIDByUserID(String userId) throws TelravioHttpException,
            JSONException, IOException {
        String account_coid = null;

        final String queryFormat = "SELECT Vaultcheckout.ID AS COID FROM VaultCheckout WHERE VaultCheckout.PVID='%s'";
        String queryCommand = String.format(queryFormat, escapeSqlLiteral(userId));
        JSONObject args = new JSONObject();
        args.put("Caching", -1);
        final JSONObject payload = new JSONObject();
        payload.put("Script", queryCommand);
        payload.put("Args", args);

        LogUtil.debug(TAG, "getCOIDByUserID: " + payload.toString());
        Response<String> resultStr = mClient.getRetrofitService().executeRedRockQuery(createJsonBody(payload.toString())).execute();
        JSONObject response = new JSONObject(resultStr.body());
        JSONArray account = new CpsResourceParser().parse(response);
        // Only the first row is used. No rows, or a first row without COID, yields null.
        if (account.length() > 0) {
            account_coid = account.getJSONObject(0).optString("COID", null);
        }

        LogUtil.debug(TAG, "getCOIDByUserID: " + account_coid);
        return account_coid;
    }

    /**
     * Runs the request block once and retries it at most once. On TelravioRetryException the whole
     * block is called again as is. On CertPinningRetryException the pinned server certificate is
     * refreshed first, and the block is retried only if that refresh succeeds. Any exception from
     * the second call reaches the caller unchanged; nothing retries a third time.
     */
    private <T> T dispatchExecute(BaseContent<T> callable) throws TelravioHttpException, IOException {
        T result;
        try {
            result = callable.call();
        } catch (TelravioRetryException e) {
            result = callable.call();
        } catch (CertPinningRetryException e) {
            if (!CertPinningManager.getInstance().refreshServerCert(mDataProvider.getContext()))
                throw new CertVerificationException("GetServerCert response verification failed");
            result = callable.call();
        }
        return result;
    }

    /**
     * Applies the same retry policy as the overload above. It is chosen when a call site casts its
     * lambda to JsonContent, and it also lets JSONException through to the caller.
     */
    private <T> T dispatchExecute(JsonContent<T> callable) throws TelravioHttpException, IOException, JSONException {
        T result;
        try {
            result = callable.call();
        } catch (TelravioRetryException e) {
            result = callable.call();
        } catch (CertPinningRetryException e) {
            if (!CertPinningManager.getInstance().refreshServerCert(mDataProvider.getContext()))
                throw new CertVerificationException("GetServerCert response verification failed");
            result = callable.call();
        }
        return result;
    }
}
