/*
 * Builds an OkHttp client whose TLS setup, timeouts and interceptor are tied to one cloud endpoint
 * URL and one preferred URL, and keeps a per-host cache of the .ASPXAUTH session cookie.
 * getTelravioOkHttpClient assembles the client, and every request it sends passes through
 * TelravioInterceptor. The interceptor adds client and identity headers only for the two
 * configured hosts, stores the cookie from successful responses into mCookiesInCache, and on a 401
 * drops the cached cookie and resends so a certificate or login-auth credential is used instead.
 * The outer getters, cleanCookie and setLoginAuth share that state with the interceptor, so they
 * change what the next cloud request carries.
 */
package com.telravio.android.retrofit.tools.retrofit;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.retrofit.tools.http.url.connection.TelravioTrustManager;
import com.telravio.android.retrofit.tools.http.url.connection.CertPinningException;
import com.telravio.android.retrofit.tools.http.url.connection.VerifyEverythingHostnameVerifier;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.KeyStoreUtils;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class TelravioOkHttpClient {

    private static final String TAG = "TelravioOkHttpClient";

    /**
     * Becomes the connect timeout; 60000 ms is one minute.
     */
    private static final int HTTP_TIMEOUT_CONNECTION = 60000; // in MS

    /**
     * Becomes the read timeout; 240000 ms is four minutes. The write timeout is left at OkHttp's
     * default.
     */
    private static final int HTTP_TIMEOUT_SOCKET = 240000; // in MS
    private final Context mAppContext;

    /**
     * JSON object whose keys and values are sent as extra request headers, but only when no cached
     * cookie and no CMS credential exists.
     */
    private String mLoginAuth;

    private final String endPointUrl;

    private String preferredUrl;

    /**
     * Keyed by the request URL host as OkHttp reports it, so each host holds at most one cookie,
     * the latest .ASPXAUTH seen; a new one replaces the old.
     */
    private Map<String, HttpCookie> mCookiesInCache = new HashMap<>();

    public TelravioOkHttpClient(Context appContext, String endPointUrl, String preferredUrl) {
        this.mAppContext = appContext;
        this.endPointUrl = endPointUrl;
        this.preferredUrl = preferredUrl;
    }

    public HttpCookie getCookie(String host) {
        HttpCookie cookie = null;
        try {
            Uri uri = Uri.parse(host);
            if (StringUtils.isEmpty(uri.getScheme())) //meant it is just host without protocol scheme
            {
                cookie = mCookiesInCache.get(host);
            } else {//build with protocol scheme
                cookie = mCookiesInCache.get(uri.getHost());
            }
        } catch (Exception e) {
            // Parse errors are logged and null is returned, the same as a missing cookie.
            LogUtil.error(TAG, "getCookie failed with host: " + host, e);
        }
        return cookie;
    }

    public boolean hasCookie() {
        return mCookiesInCache.size() > 0;
    }

    public void cleanCookie() {
        mCookiesInCache.clear();
    }

    /**
     * Stores the current time under PREF_FAILED_CONTACT_CLOUD_TIME, then broadcasts
     * CONTACT_CLOUD_FAILED; setPackage limits delivery to this app's own package.
     */
    private void saveFailedContactCloudTime() {
        LogUtil.info(TAG, "save failed contact cloud time");
        TelravioPreferenceUtils
                .putLong("PREF_FAILED_CONTACT_CLOUD_TIME",
                        System.currentTimeMillis());
        Intent intent = new Intent("com.telravio.android.action.CONTACT_CLOUD_FAILED");
        intent.setPackage(mAppContext.getPackageName());
        mAppContext.sendBroadcast(intent);
    }

    /**
     * Scans headers in order and returns the first cookie with the exact name, or null when none
     * matches or the list is empty.
     */
    private HttpCookie getDesiredCookie(List<String> cookieHeaders, String desiredCookieName) {
        for (String cookieHeader : cookieHeaders) {
            List<HttpCookie> cookies = HttpCookie.parse(cookieHeader);
            for (HttpCookie cookie : cookies) {
                if (StringUtils.equals(cookie.getName(), desiredCookieName)) {
                    return cookie;
                }
            }
        }

        return null;
    }

    public void setLoginAuth(String loginAuth) {
        this.mLoginAuth = loginAuth;
    }

    /**
     * Returns null when any step throws, since every exception is caught and only logged, so
     * callers must check the result.
     */
    public OkHttpClient getTelravioOkHttpClient(boolean isTrustAllCert,
                                                boolean certPinningCheck,
                                                KeyStore keystore) {
        OkHttpClient okHttpClient = null;

        try {
            // Wrapped in an array because SSLContext.init takes a TrustManager array; the same
            // object is passed to OkHttp below.
            TrustManager[] trustManager = new TrustManager[]{
                    new TelravioTrustManager(isTrustAllCert, certPinningCheck, mAppContext)};

            KeyManagerFactory kmf =
                    KeyManagerFactory.
                            getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // The null password means the key store's keys must be recoverable without a password.
            kmf.init(keystore, null);

            KeyManager[] kms = kmf.getKeyManagers();
            //create ssl
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kms, trustManager, null);
            //wrap the socket factory on Android 4.4 (API 19) and below
            SSLSocketFactory sf;
            // On API 19 and below the platform factory is wrapped in TLSSocketFactory; later
            // versions use the context's factory directly.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                sf = new TLSSocketFactory(ctx.getSocketFactory());
            } else {
                sf = ctx.getSocketFactory();
            }
            //okHttpClient
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // OkHttp needs the X509TrustManager matching the socket factory; if
            // TelravioTrustManager were not one, the cast would fail and the method would return
            // null.
            builder.sslSocketFactory(sf, (X509TrustManager) trustManager[0]);
            // Only the trust-all mode replaces hostname verification; otherwise OkHttp's default
            // verifier stays in place.
            if (isTrustAllCert)
                builder.hostnameVerifier(new VerifyEverythingHostnameVerifier());//ignore host name
            // Added as an application interceptor, which OkHttp lets call chain.proceed more than
            // once; retryIfNecessary relies on that.
            builder.addInterceptor(new TelravioInterceptor()).eventListener(
                    new TelravioCallEventListener(mAppContext)).readTimeout(HTTP_TIMEOUT_SOCKET, TimeUnit.MILLISECONDS).connectTimeout(HTTP_TIMEOUT_CONNECTION, TimeUnit.MILLISECONDS);
            okHttpClient = builder.build();
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, e.getMessage(), e);
        } catch (KeyManagementException e) {
            LogUtil.error(TAG, e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, e.getMessage(), e);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, e.getMessage(), e);
        } catch (Exception e) {
            LogUtil.error(TAG, e.getMessage(), e);
        }
        return okHttpClient;
    }

    /**
     * Rebuilt for every cloud request. If the package lookup fails, VersionName is sent as "" and
     * VersionCode as 0, giving e.g. {"Platform":"Android","VersionName":"","VersionCode":0,...}.
     */
    private String getClientInfoHeader() {
        JSONObject obj = new JSONObject();
        String packageName = mAppContext.getPackageName();
        String versionName = "";
        int versionCode = 0;
        try {
            PackageInfo pInfo = mAppContext.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(TAG, "Could not get find package:" + packageName);
        }
        try {
            obj.put("Platform" , "Android");
            obj.put("PackageId", mAppContext.getPackageName());
            obj.put("VersionName", versionName);
            obj.put("VersionCode", versionCode);
            obj.put("DeviceId", DeviceUtils.getDeviceUDID(mAppContext));
        } catch (JSONException e) {
            LogUtil.error(TAG, "Could not construct header");
        }
        return obj.toString();
    }

    /**
     * Inner class so it can reach the outer URLs, cookie map and login auth; the two hosts are
     * resolved once, when the client is built.
     */
    class TelravioInterceptor implements Interceptor {
        private String mCloudHost;
        private String mPreferredHost;

        public TelravioInterceptor(){
            mCloudHost = getHost(endPointUrl);
            mPreferredHost = getHost(preferredUrl);
        }

        /**
         * Returns the input unchanged when it is not a full URL, so a bare host such as
         * "a.example.com" still matches; a null input also comes back as null and then matches no
         * host.
         */
        private String getHost(String endPointUrl) {
            try {
                URL url = new URL(endPointUrl);
                endPointUrl = url.getHost();
            } catch (MalformedURLException easyToSwallow) {
            }
            return endPointUrl;
        }

        /**
         * Non-success responses from other hosts are returned as they are; only configured hosts
         * go through the 401 handling.
         */
        @Override
        public Response intercept(@NonNull Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request newRequest = interceptRequest(originalRequest);

            Response response = null;
            try {
                response = chain.proceed(newRequest);
                if (response.isSuccessful())
                    interceptResponse(response);
                else if (allowRetry(response))
                    response = retryIfNecessary(chain, response);
            } catch (IOException ex) {
                // A pinning failure is turned into CertPinningRetryException and thrown right
                // away, so the log line below is skipped for it.
                if (ex.getCause() instanceof CertPinningException) {
                    LogUtil.info(TAG, "throw CertPinningRetryException in CertPinningException");
                    throw new CertPinningRetryException();
                }else{
                    // Null response means proceed itself failed, so no HTTP reply arrived;
                    // IOExceptions raised by retryIfNecessary come with a response and are not
                    // recorded.
                    if(response == null){
                        long lastFailedCloudContactTime = TelravioPreferenceUtils
                                .getLong("PREF_FAILED_CONTACT_CLOUD_TIME", 0);
                        // Only the first failure is stored; a positive saved time blocks later
                        // writes and broadcasts until something resets the preference.
                        if(lastFailedCloudContactTime<=0)
                            saveFailedContactCloudTime();
                    }
                }
                LogUtil.info(TAG, "delegate IOException to the upper level");
                throw ex;
            }

            return response;
        }

        /**
         * Same host test as isCloudHost, against the response's request URL.
         */
        private boolean allowRetry(Response response) {
            return StringUtils.equalsIgnoreCase(mCloudHost,response.request().url().host())
                || StringUtils.equalsIgnoreCase(mPreferredHost,response.request().url().host());
        }

        private void interceptResponse(Response response) {
            saveCookie(response.headers("Set-Cookie"), response.request().url().host());
        }

        private void saveCookie(List<String> cookieHeaders, String host) {
            // Only the .ASPXAUTH cookie is cached; other Set-Cookie values are ignored, and a
            // success without it keeps the existing cached cookie.
            HttpCookie newCookieValue = getDesiredCookie(cookieHeaders, ".ASPXAUTH");
            if (newCookieValue != null) {
                mCookiesInCache.put(host, newCookieValue);
            } else {
                LogUtil.warning(TAG, "There is no .ASPXAUTH cookie.");
            }
        }

        private Response retryIfNecessary(Chain chain, Response response) throws IOException {
            Response realResponse;
            // status code and message come from the status line, so they stay readable after
            // close.
            response.close();//release the connection, its body is neither read nor returned
            switch (response.code()) {
                case 401:
                    LogUtil.error(TAG, "response = 401");
                    //try again
                    String hostRequested = chain.request().url().host();
                    // A cached cookie means the session cookie was sent and rejected.
                    HttpCookie cachedCookieValue = mCookiesInCache.get(hostRequested);
                    if (cachedCookieValue != null) {//this is the case cookie is expired
                        //remove expired cookie
                        mCookiesInCache.remove(hostRequested);
                        // Re-running intercept rebuilds the request from chain.request(), which
                        // has none of the added headers; with the cookie gone it carries
                        // clientIdentity or login auth. A second 401 finds no cookie and throws,
                        // so the resend happens at most once.
                        realResponse = intercept(chain);//retry, this will use clientIdentity
                    } else {//this is case of clientIdentity is incorrect or workflow is incorrect
                        throw new IOException("errorCode is: " + response.code());
                    }
                    break;
                default:
                    // Any other failure, e.g. 500, becomes an IOException carrying the HTTP reason
                    // phrase.
                    throw new IOException(response.message());
            }
            return realResponse;
        }

        /**
         * addHeader appends, so a header already present on the original request is sent twice
         * rather than replaced.
         */
        private Request interceptRequest(Request originalRequest) {

            if (isCloudHost(originalRequest.url().host())) {
                //only need to add clientIdentity for cloud
                Request.Builder newBuilder = originalRequest.newBuilder();
                newBuilder.addHeader("X-TELRAVIO-NATIVE-CLIENT", "true");
                newBuilder.addHeader("X-TELRAVIO-CLIENT-INFO", getClientInfoHeader());
                newBuilder.addHeader("X-MM-Protocol", "A_2");
                // Profile owner is checked first, so at most one of the two AFW headers is sent.
                if (AfwUtils.isClientProfileOwner(mAppContext)) {
                    newBuilder.addHeader("X-AFW-PROFILE-OWNER-CLIENT", "true");
                } else if (AfwUtils.isClientDeviceOwner(mAppContext)) {
                    newBuilder.addHeader("X-AFW-DEVICE-OWNER-CLIENT", "true");
                }
                newBuilder.addHeader("Accept-Language", getLocaleLang());
                // Credential precedence: cached cookie first, then CMS from the user certificate
                // key store, then each key of mLoginAuth as a header.
                HttpCookie cachedCookieValue = mCookiesInCache.get(originalRequest.url().host());
                if (cachedCookieValue != null) {
                    // HttpCookie.toString gives the cookie in request-header form, without the
                    // "Cookie:" prefix.
                    newBuilder.addHeader("Cookie", cachedCookieValue.toString());
                } else {
                    {
                        String cms = KeyStoreManagerFactory.getKeystoreInstance(mAppContext, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert)
                                .getCMS(
                                        "userCertificate.key",
                                        KeyStoreUtils.getSecretInUse(mAppContext)
                                );
                        if (StringUtils.isNotBlank(cms)) {
                            newBuilder.addHeader("clientIdentity", cms);
                        } else {
                            if (StringUtils.isNotEmpty(mLoginAuth)) {
                                try {
                                    // For {"A":"1","B":"2"} this adds headers A: 1 and B: 2;
                                    // invalid JSON is logged and the request goes out without
                                    // these headers.
                                    JSONObject obj = new JSONObject(mLoginAuth);
                                    Iterator<String> headerKeys = obj.keys();
                                    while (headerKeys.hasNext()) {
                                        String header = headerKeys.next();
                                        newBuilder.addHeader(header, obj.getString(header));
                                    }
                                } catch (JSONException je) {
                                    LogUtil.error(TAG, "Unable to read login auth header");
                                }

                            }
                        }
                    }
                }
                originalRequest = newBuilder.build();
            }
            return originalRequest;
        }

        private boolean isCloudHost(String host) {
            return StringUtils.equalsIgnoreCase(mCloudHost, host) || StringUtils.equalsIgnoreCase(mPreferredHost,host);
        }

        /**
         * Gives "fr-CA" for French in Canada, "fr" when no country is set, and "en-us" when the
         * locale or its language is missing.
         */
        private String getLocaleLang() {
            Locale current = Locale.getDefault();
            String lang = "en-us";//default value
            if (current != null && !TextUtils.isEmpty(current.getLanguage())) {
                lang = current.getLanguage();
                if (!TextUtils.isEmpty(current.getCountry())) {
                    lang += "-" + current.getCountry();
                }
            }
            LogUtil.info(TAG, "Current language: " + lang);
            return lang;
        }

    }
}
