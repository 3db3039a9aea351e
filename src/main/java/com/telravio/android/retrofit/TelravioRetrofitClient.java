/*
 * Builds two Retrofit services on the same service interface: one rooted at the provider's cloud
 * URL, the other at its preferred URL. Both convert bodies as plain scalars and get their OkHttp
 * client from one TelravioOkHttpClient wrapper. refresh runs from the constructor and may be
 * called again. It normalises both URLs, gives the pinning manager singleton the preferred URL and
 * the stored login URL, and rebuilds the wrapper and both services. The cookie and login-auth
 * methods delegate to whichever wrapper the latest refresh created.
 */
package com.telravio.android.retrofit;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.rest.RestMetaDataProvider;
import com.telravio.android.retrofit.tools.retrofit.TelravioOkHttpClient;
import com.telravio.android.retrofit.tools.retrofit.TelravioRetrofitService;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public final class TelravioRetrofitClient {
    private static final String TAG = "TelravioRetrofitClient";
    private String mEndpointString;
    private Context mContext;
    private boolean mIsTrustCert;
    private TelravioRetrofitService mService;
    private String mPreferredUrl;
    private TelravioRetrofitService mVanityService;
    private TelravioOkHttpClient mTelravioOkHttpClient;
    private static final String HTTPS = "https";
    private boolean mCertPinningCheck;

    /**
     * Pinning checks default to on.
     */
    public TelravioRetrofitClient(@NonNull RestMetaDataProvider provider){
        this(true, provider);
    }

    public TelravioRetrofitClient(boolean certPinningCheck, @NonNull RestMetaDataProvider provider){
        mCertPinningCheck = certPinningCheck;
        // On platforms older than Jelly Bean, HTTP keep-alive is switched off process-wide through
        // a system property before any client is built.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
            System.setProperty("http.keepAlive", "false");
        }
        refresh(provider);
    }

    public TelravioRetrofitService getRetrofitService(){
        return mService;
    }

    public TelravioRetrofitService getVanityRetrofitService() {
        return mVanityService;
    }

    public String getEndPointString() {
        return mEndpointString;
    }

    public String getPreferredUrl(){
        return mPreferredUrl;
    }

    public boolean isPreferredUrl(String url){
        if (mPreferredUrl != null && url != null){
            try{
                URI uri = new URI(url);
                URI vanityUri = new URI(mPreferredUrl);
                return StringUtils.equalsIgnoreCase(vanityUri.getHost(), uri.getHost());
            }catch (URISyntaxException ex){
                LogUtil.error(TAG, "isPreferredUrl", ex);
            }
        }
        return false;
    }

    public void refresh(@NonNull RestMetaDataProvider provider){
        LogUtil.debug(TAG, "refresh");
        mContext = provider.getContext();
        mEndpointString = provider.getCloudUrl();
        if (mEndpointString.endsWith("/")){
            mEndpointString = mEndpointString.substring(0, mEndpointString.length() - 1);
        }
        if (!mEndpointString.startsWith(HTTPS)){
            mEndpointString = HTTPS + "://" + mEndpointString;
        }

        // The preferred URL goes through the same slash and scheme normalisation as the endpoint.
        mPreferredUrl = provider.getCloudPreferredUrl();
        if(mPreferredUrl.endsWith("/")){
            mPreferredUrl = mPreferredUrl.substring(0, mPreferredUrl.length() - 1);
        }
        if (!mPreferredUrl.startsWith(HTTPS)){
            mPreferredUrl = HTTPS + "://" + mPreferredUrl;
        }

        // This runs before any client is built, so the singleton already holds the new preferred
        // URL when the handshakes for these services run.
        CertPinningManager.getInstance().setVanityDomain(mPreferredUrl);

        KeyStore customKeyStore = provider.getUserCert();
        mIsTrustCert = provider.isTrustCert();
        // The current pinning domain comes from stored preferences, not from the provider.
        String loginUrl = TelravioPreferenceUtils.getString("LOGINURL", "");
        CertPinningManager.getInstance().setCurrentDomain(loginUrl);
        // This order is required: createRetrofitService creates the wrapper that the preferred-URL
        // builder reuses. Swapping the calls would dereference a null wrapper on the first
        // refresh.
        mService = createRetrofitService(customKeyStore);
        mVanityService = createRetrofitServiceForPreferredUrl(customKeyStore);
    }

    /**
     * Creates a fresh wrapper from the context and both normalised URLs and keeps it in a field.
     * It then asks the wrapper for an OkHttpClient built from the trust flag, the pinning flag and
     * the user keystore.
     */
    private TelravioRetrofitService createRetrofitService(KeyStore customKeyStore){
        mTelravioOkHttpClient = new TelravioOkHttpClient(mContext, getEndPointString(), getPreferredUrl());
        OkHttpClient client = mTelravioOkHttpClient.getTelravioOkHttpClient(mIsTrustCert, mCertPinningCheck, customKeyStore);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getEndPointString())
                .addConverterFactory(ScalarsConverterFactory.create());
        // A null client leaves Retrofit on its own default OkHttpClient, which has none of the
        // wrapper's trust settings.
        if (client != null){
            builder.client(client);
        }

        Retrofit retrofit = builder.build();
        return retrofit.create(TelravioRetrofitService.class);
    }

    /**
     * Reuses the wrapper built in createRetrofitService and requests a second client with the same
     * trust, pinning and keystore settings.
     */
    private TelravioRetrofitService createRetrofitServiceForPreferredUrl(KeyStore customKeyStore){
        OkHttpClient client = mTelravioOkHttpClient.getTelravioOkHttpClient(mIsTrustCert, mCertPinningCheck, customKeyStore);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(getPreferredUrl())
                .addConverterFactory(ScalarsConverterFactory.create());
        if (client != null) {
            builder.client(client);
        }

        Retrofit retrofit = builder.build();
        return retrofit.create(TelravioRetrofitService.class);
    }

    /**
     * Cookie state is read from the wrapper created by the most recent refresh.
     */
    public HttpCookie getCookie(String host){
        return mTelravioOkHttpClient.getCookie(host);
    }

    public void cleanCookie(){
        LogUtil.debug(TAG, "cleanCookie");
        mTelravioOkHttpClient.cleanCookie();
    }

    public void setLoginAuth(String loginAuth){
        mTelravioOkHttpClient.setLoginAuth(loginAuth);
    }

    public boolean hasAuthCookie(){
        return mTelravioOkHttpClient.hasCookie();
    }
}
