/*
 * Declares the server endpoints as a Retrofit interface. A Retrofit instance generates the
 * implementation, and calling a method here only builds a Call; the request goes out when the
 * caller runs execute or enqueue on that Call. Paths that start with a slash replace any path in
 * the base URL and keep only its scheme, host and port, while the @Url methods take their address
 * per call. Most methods return Call<String>, so the Retrofit instance that builds this interface
 * needs a converter that yields a String body. The ResponseBody methods return the raw body, and
 * the caller must close it.
 */
package com.telravio.android.retrofit.tools.retrofit;

import com.telravio.android.TelravioHttpException;

import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Building a Call does no I/O, so the checked exceptions in the throws clauses are not raised
 * there; they only force callers to handle them. Transport failures surface from Call.execute as
 * IOException or through the enqueue callback.
 */
public interface TelravioRetrofitService {

    /**
     * The header value is sent as X-MM-Multi-Command, and a null value drops the header. A null
     * body means the request cannot be built, so the Call fails when it is run.
     */
    @POST("/ios/callback")
    Call<String> retrieveMdmInfo(@Header("X-MM-Multi-Command") String multiCommand, @Body RequestBody body);

    /**
     * This POST has no parameters, so Retrofit sends an empty request body, because POST requires
     * one.
     */
    @POST("/Mobile/GetSignedServerCert")
    Call<String> getServerCert() throws TelravioHttpException, JSONException, IOException;

    /**
     * A null udid leaves the query parameter out entirely instead of sending it empty.
     */
    @GET("/IosAppRest/UserCert")
    Call<String> getClientUserCert(@Query("udid") String udid) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/IosAppRest/AnnounceUnenroll")
    Call<String> announceUnenroll(@Field("udid") String udid) throws TelravioHttpException, IOException;

    @GET("/IosAppRest/GenerateAfwGooglePlaySetupInfo")
    Call<String> getAfwGooglePlaySetupInfo() throws TelravioHttpException, JSONException, IOException;

    @GET("/IosAppRest/GetDerivedCredentials")
    Call<String> getDerivedCredentials(@Query("udid") String udid) throws TelravioHttpException, IOException;

    /**
     * Unlike the neighbouring IosAppRest paths, this path is lowercase. The case reaches the
     * server unchanged, so whether it matches depends on the server's routing.
     */
    @POST("/iosapprest/SubmitDerivedCredentialCsr")
    Call<String> submitDerivedCredCSR(@Body RequestBody body) throws TelravioHttpException, IOException;

    @FormUrlEncoded
    @POST("/IosAppRest/UpdateDevicePolicy")
    Call<String> updateDevicePolicy(@Field("udid") String udid) throws TelravioHttpException, IOException;

    /**
     * udid goes in the form body and the second argument goes in the X-TELRAVIO-NATIVE-CLIENT
     * header. If that argument is null, the header is not sent.
     */
    @FormUrlEncoded
    @POST("/IosAppRest/GetAllApps")
    Call<String> getAllApps(@Field("udid") String udid, @Header("X-TELRAVIO-NATIVE-CLIENT") String native_mobile_client) throws TelravioHttpException, JSONException, IOException;

    @GET("/Mobile/GetMyDevices")
    Call<String> getMyDevices() throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/zso/AuthenticateSession")
    Call<String> authenticateSession(@Field("sessionId") String sessionId) throws TelravioHttpException, IOException;

    @GET
    Call<ResponseBody> getIcon(@Url String appIcon) throws TelravioHttpException, IOException;

    /**
     * Uses the same URL handling and full buffering as getIcon, so the whole download has to fit
     * in memory.
     */
    @GET
    Call<ResponseBody> getWithUrl(@Url String downloadPath);

    @GET
    @Streaming
    Call<ResponseBody> downloadApk(@Url String apkUrl);

    /**
     * deviceId is sent only in the query string, and the POST carries an empty body.
     */
    @POST("/mobile/RemoveDeviceProfile")
    Call<String> removeDeviceProfile(@Query("deviceId") String deviceId) throws TelravioHttpException, JSONException, IOException;

    @POST("/Afw/GetUserAccountState")
    Call<String> getAfwUserAccountState(@Body RequestBody bodyStr) throws TelravioHttpException, JSONException, IOException;

    @POST("/Afw/GetProvisioningInfo")
    Call<String> getAfwProvisioningInfo() throws TelravioHttpException, JSONException, IOException;

    @Multipart
    @POST("/core/WriteFile")
    Call<String> writeFile(@Part("path") RequestBody path, @Part("text") RequestBody text) throws  TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/core/DeleteFile")
    Call<String> deleteFile(@Field("path") String path) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/core/ReadFile")
    Call<String> readFile(@Field("path") String path) throws TelravioHttpException, JSONException, IOException;

    @POST("/mobile/FastAndroidEnrollV2")
    Call<String> fastEnrollV2(@Body RequestBody body) throws IOException;

    @POST
    Call<String> fetchAuthCookie(@Url String loginUrl) throws TelravioHttpException, IOException;

    @FormUrlEncoded
    @POST("/sdk/getsamltoken")
    Call<String> requestSAMLToken(@Field("DeviceID") String deviceId, @Field("target") String api) throws  TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/IosAppRest/GetLicenseKey")
    Call<String> getLicenseKey(@Field("udid") String clientId, @Field("configKey") String configKey) throws TelravioHttpException, JSONException, IOException;

    @GET("/IosAppRest/GetClientUpdateInfo")
    Call<String> getClientUpdateInfo(@Query("deviceId") String deviceId) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/CustomerInfo")
    Call<String> getCustomerInfo() throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/uprest/GetMCFA")
    Call<String> getWebAppUserCredential(@Field("appkey") String appkey) throws TelravioHttpException, JSONException, IOException;

    /**
     * Mixes a query parameter with a raw body: appkey is added to the URL, and the body is sent as
     * given with its own content type.
     */
    @POST("/uprest/SetUserCredsForApp/")
    Call<String> saveWebAppUserCredential(@Query("appkey") String appkey, @Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/uprest/GenerateAppBinaryUrl")
    Call<String> getAppBinaryUrl(@Field("appkey") String appId) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/uprest/GenerateAppBinaryInfo")
    Call<String> generateAppBinaryInfo(@Field("appkey") String appId) throws TelravioHttpException, JSONException, IOException;

    @GET("/uprest/MarkAppVisited")
    Call<String> markAppVisited(@Query("appkey") String appId) throws TelravioHttpException, JSONException, IOException;

    @POST("/sdk/userlookup")
    Call<String> userLookup(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/security/GetOneTimePassword")
    Call<String> getOneTimePassword(@Field("use") String use) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/sdk/GetApplication")
    Call<String> reloadAppPolicy(@Field("immutableid") String applicationId) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/SubmitGenericMobileNotificationUserResponse")
    Call<String> submitGenericMobileNotificationUserResponse(@Body RequestBody body) throws TelravioHttpException, IOException;

    @POST("/ServerManage/CheckoutPassword")
    Call<String> checkoutLAPM(@Body RequestBody body) throws TelravioHttpException, IOException;

    @GET("/ServerManage/GetLapmAccount")
    Call<String> getLapmAccount(@Query("deviceId") String deviceId) throws TelravioHttpException, JSONException, IOException;

    @POST("/ServerManage/CheckinPassword")
    Call<String> checkinLAPM(@Body RequestBody body) throws TelravioHttpException, IOException;

    @POST("/oath/DeleteProfiles")
    Call<String> deleteProfiles(@Body RequestBody bodyStr) throws TelravioHttpException, JSONException, IOException;

    @GET("/oath/GetProfileListForDevice")
    Call<String> getProfileListForDevice() throws TelravioHttpException, JSONException, IOException;

    @POST("/oath/SaveProfile")
    Call<String> saveProfile(@Header("X-CFY-CHALLENGEID") String challengeId, @Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/ObtainDevSettings")
    Call<String> obtainDevSettings(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/UserMgmt/ChangeUserPassword")
    Call<String> ChangeUserPassword(@Header("X-CFY-CHALLENGEID") String challengeId, @Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    /**
     * This posts to the same path as checkoutLAPM. The difference is that it also sends the
     * X-CFY-CHALLENGEID header, which a null challengeId leaves out.
     */
    @POST("/ServerManage/CheckoutPassword")
    Call<String> getPassword(@Header("X-CFY-CHALLENGEID") String challengeId, @Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/ServerManage/ReturnPassword")
    Call<String> returnPassword(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/ServerManage/PreCheckout?")
    Call<String> preCheckout(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/RedRock/query?")
    Call<String> executeRedRockQuery(@Body RequestBody dataArray) throws TelravioHttpException, JSONException, IOException;

    @POST("/ServerManage/ExtendCheckout")
    Call<String> extendCheckout(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    /**
     * Each argument becomes a query parameter in its toString form. The int, long and boolean
     * arguments can never be null, so they are always present; for example, true becomes
     * userAccepted=true. A null String argument is left out of the query.
     */
    @GET("/IosAppRest/SubmitOtpCode")
    Call<String> submitOtpCode(
            @Query("otpCode") String otpCode,
            @Query("optKeyVersion") int optKeyVersion,
            @Query("otpTimestamp") long otpTimestamp,
            @Query("userAccepted") boolean userAccepted,
            @Query("otpCodeExpiryInterval") int otpCodeExpiryInterval,
            @Query("challengeAnswer") String challengeAnswer,
            @Query("oathProfileUuid") String oathProfileUuid) throws TelravioHttpException, JSONException, IOException;

    @POST("/Attestation/GetAttestationState")
    Call<String> getAttestationState(@Body RequestBody rawContent) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/Attestation/CreateNonce")
    Call<String> createCloudNonce(@Field("deviceId") String deviceId) throws TelravioHttpException, JSONException, IOException;

    @FormUrlEncoded
    @POST("/Attestation/SetDisabledAttestationState")
    Call<String> setDisabledAttestationState(@Field("deviceId") String deviceId) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/HandleClientAppCommands")
    Call<String> handleClientAppCommands(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/UpdateDevSettings")
    Call<String> updateDevSettings(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/VerifySdkApp")
    Call<String> verifySdkApp(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/SubmitDerivedCredsCsrSignature")
    Call<String> submitDCCSRSignature(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @POST("/IosAppRest/SubmitDerivedCredsPublicKeyAndGetDataToSign")
    Call<String> submitDCPublicKeyAndGetData(@Body RequestBody body) throws TelravioHttpException, JSONException, IOException;

    @Multipart
    @POST("/DeviceLog/PostDeviceAuditLog")
    Call<String> uploadAuditLog(@Part("deviceId") RequestBody deviceId, @Part("MailPayload") RequestBody MailPayload, @Part MultipartBody.Part attach) throws TelravioHttpException, JSONException, IOException;

    /**
     * Has the same shape as uploadAuditLog, but the device part here is named DeviceId with a
     * capital D, and the server receives exactly that name.
     */
    @Multipart
    @POST("/DeviceLog/PostDeviceLog")
    Call<String> uploadDeviceLog(@Part("DeviceId") RequestBody deviceId, @Part("MailPayload") RequestBody MailPayload, @Part MultipartBody.Part attach) throws TelravioHttpException, JSONException, IOException;

    /**
     * deviceId travels only in the query string, and the POST body is empty.
     */
    @POST("/mobile/WipeDevice")
    Call<String> wipeDevice(@Query("deviceId")String deviceId) throws TelravioHttpException, JSONException, IOException;
}
