/*
 * Keeps a per-host table of pinned server certificates, fetched from the cloud and checked against
 * a signer certificate bundled in the app assets. refreshServerCert and fetchVanityServerCert
 * download a ServerCert. verifyAndDecryptServerCert checks its CMS signature with the
 * brand-specific signer, and parseServerCert then fills that same object with the pinned
 * certificate list. The object is stored under the current or vanity host. isCertTrusted and
 * isCertPinningDisabled later read that table using the hosts given to setCurrentDomain and
 * setVanityDomain, so those setters must run before a refresh. When the ENABLE_CERT_PINNING
 * preference is false, the fetches are skipped and pinning reports as disabled.
 */
package com.telravio.android.http;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.AppConfig;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.SDKReleaseManager;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ServerCert;
import com.telravio.android.rest.data.ServerCertInfo;
import com.telravio.android.utils.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.cms.CMSException;
import org.spongycastle.cms.CMSSignedData;
import org.spongycastle.cms.SignerInformation;
import org.spongycastle.cms.SignerInformationStore;
import org.spongycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.util.encoders.Base64;

/**
 * The SSL cert pinning manager to manage server certs for all tenants.
 * It will get latest cert from cloud.
 */
public final class CertPinningManager {
    private static final String TAG = "CertPinningManager";

    private static final String DEFAULT_CERT_NAME = "default_signer.cer";
    private static final String TELRAVIO_PROD_CERT_NAME = "telravio_signer.cer";
    private static final String SAMSUNG_PROD_CERT_NAME = "samsung_signer.cer";
    private static final String IDAPTIVE_PROD_CERT_NAME = "idaptive_signer.cer";
    private static final String AVG_PROD_CERT_NAME = "avg_signer.cer";

    /**
     * Maps a host name to the verified ServerCert for it. Entries are added only after a
     * successful signature check. A failed check clears the whole map, including the other host's
     * entry.
     */
    private HashMap<String, ServerCert> mCertMapping = new HashMap<String, ServerCert>();

    /**
     * Hosts extracted from URLs by getDomainFromUrl; they are the keys into mCertMapping.
     */
    private String mCurrentDomain;
    private String mVanityDomain;

    /**
     * Created lazily by getInstance.
     */
    private static CertPinningManager sInstance = null;

    static {
        // Registers the Spongy Castle provider with the JCA once, when the class is loaded, before
        // any CMS parsing done here.
        Security.addProvider(new BouncyCastleProvider());
    }

    private CertPinningManager() {
    }

    /**
     * Lazily creates the single shared instance; being synchronized on the class, concurrent first
     * calls get the same object.
     */
    public synchronized static CertPinningManager getInstance() {
        if (sInstance == null) {
            sInstance = new CertPinningManager();
        }
        return sInstance;
    }

    /**
     * There are three outcomes. If the ENABLE_CERT_PINNING preference (default true) is false,
     * pinning reports as disabled. With no stored entry for the current host, pinning counts as
     * enabled. Otherwise the cloud's HostCertificatePinningDisabled flag, as parsed into
     * cert.disabled, decides.
     */
    public synchronized boolean isCertPinningDisabled() {
        boolean result = true;

        final ServerCert cert = mCertMapping.get(mCurrentDomain);
        boolean isSettingsCertPinningEnabled =
            TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING",
                                               true);
        if (!isSettingsCertPinningEnabled) {
            LogUtil.debug(TAG, "Client settings cert pinning disabled");
        } else if (cert == null) {
            result = false;
        } else {
            result = cert.disabled;
        }
        return result;
    }
    
    /**
     * Set current domain so that we know how to find the server cert.
     * 
     * @param url current server url 
     */
    public void setCurrentDomain(String url) {
        // Stores only the host part; an unparsable URL yields an empty string, so later lookups
        // find no entry for it.
        mCurrentDomain = getDomainFromUrl(url);
    }

    /**
     * The vanity host is used as a second source of trusted certs in isCertTrusted, and to decide
     * whether refreshServerCert makes a second fetch.
     */
    public void setVanityDomain(String url) {
        mVanityDomain = getDomainFromUrl(url);
    }

    /**
     * Returns true without any network call when pinning is turned off by preference. Otherwise it
     * is true only if the cloud answer verified and the current host ends up with a stored entry.
     * Network, JSON and IO failures are logged and give false, leaving earlier entries in place.
     */
    public synchronized boolean refreshServerCert(Context context)  {
        LogUtil.info(TAG, "Refreshing server cert.");
        boolean result = true;

        boolean isCertPinningEnabled =
            TelravioPreferenceUtils.getBoolean("ENABLE_CERT_PINNING",
                                               true);
        if (!isCertPinningEnabled) {
            LogUtil.debug(TAG, "Client setting cert pinning disabled");
        } else {
            result = false;
            try {
                final TelravioRestService telravioRestService;
                telravioRestService =
                        RestServiceFactory.createRestService(context);
                final ServerCert serverCert =
                        telravioRestService.getServerCert();
                if (serverCert.success) {
                    result = verifyAndDecryptServerCert(context, serverCert);
                    if (result) {
                        // Stored under the current host, so setCurrentDomain must have run before
                        // this.
                        mCertMapping.put(mCurrentDomain, serverCert);
                    } else {
                        // A failed signature check drops every pinned entry, so isCertTrusted
                        // rejects all certificates until a later refresh succeeds.
                        mCertMapping.clear();
                    }
                } else {
                    LogUtil.warning(TAG, "Server returns failed for getting server cert.");
                }
            } catch (TelravioHttpException e) {
                LogUtil.error(TAG, e);
            } catch (JSONException e) {
                LogUtil.error(TAG, e);
            } catch (IOException e) {
                LogUtil.error(TAG, e);
            }
            // When the vanity host differs, its certs are fetched as well; the return value still
            // reports whether the current domain holds a verified entry afterwards.
            if (!mCurrentDomain.equalsIgnoreCase(mVanityDomain)) {
                LogUtil.info(TAG, mCurrentDomain + " does not match " + mVanityDomain);
                fetchVanityServerCert(context);
                // Example: the current cert verifies (result true) but the vanity check fails and
                // clears the map; containsKey is then false and the refresh reports false.
                result = result && mCertMapping.containsKey(mCurrentDomain);
            }

        }
        return result;
    }

    /**
     * Same flow as the current-host fetch, but it uses the vanity endpoint and stores under
     * mVanityDomain. It returns whether that cert verified.
     */
    public synchronized boolean fetchVanityServerCert(Context context) {
        LogUtil.info(TAG, "Refreshing Vanity certs.");
        boolean result = false;

        try {
            final TelravioRestService telravioRestService;
            telravioRestService = RestServiceFactory.createRestService(context);
            final ServerCert serverCert = telravioRestService.getServerCertForVanityUrl();
            if (serverCert.success) {
                result = verifyAndDecryptServerCert(context, serverCert);
                if (result) {
                    mCertMapping.put(mVanityDomain, serverCert);
                } else {
                    mCertMapping.clear();
                }
            } else {
                LogUtil.warning(TAG, "Server returns failed for vanity cert.");
            }
        } catch (TelravioHttpException e) {
            LogUtil.error(TAG, e);
        } catch (JSONException e) {
            LogUtil.error(TAG, e);
        } catch (IOException e) {
            LogUtil.error(TAG, e);
        }
        return result;
    }

    /**
     * Compares the presented certificate bytes exactly against the decoded CertData of each pinned
     * entry, first for the current host and then for the vanity host. With no entry for the
     * current host everything is rejected, even if a vanity entry exists. When the cloud disabled
     * pinning for that host, everything is accepted.
     */
    public synchronized boolean isCertTrusted(byte[] certData) {
        ServerCert cert = mCertMapping.get(mCurrentDomain);
        ServerCert vanityCerts = mCertMapping.get(mVanityDomain);
        if (cert == null) {
            return false;
        }

        boolean result = false;
        if (cert.disabled) {
            result = true;
        } else {
            if (cert.serverCertInfoList != null) {
                for (int i = 0; i < cert.serverCertInfoList.size(); i++) {
                    result = Arrays.equals(cert.serverCertInfoList.get(i).certByteData, certData);
                    if (result) {
                        break;
                    }
                }
            }
            if (!result && vanityCerts != null && vanityCerts.serverCertInfoList != null) {
                for (int i = 0; i < vanityCerts.serverCertInfoList.size(); i++) {
                    result = Arrays.equals(vanityCerts.serverCertInfoList.get(i).certByteData, certData);
                    if (result) {
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Opens the signer certificate asset for the running brand. If that asset is missing it falls
     * back to the default one, and if that also fails the IOException reaches
     * verifyAndDecryptServerCert, which then returns false. The caller closes the stream.
     */
    private InputStream getCurrentBrandSigner(Context context) throws IOException {
        InputStream serverCertSignerInputStream = null;
        
        String serverCertSigner = getSignerCertName(context);

        try {
            LogUtil.debug(TAG, "Loading certificate " + serverCertSigner);
            serverCertSignerInputStream = context.getAssets().open(serverCertSigner);                      
        } catch (IOException e) {
            LogUtil.error(TAG, "Cannot find certificate for domain " + mCurrentDomain + " serverCertSigner:" + serverCertSigner);
            serverCertSignerInputStream = context.getAssets().open(DEFAULT_CERT_NAME);
        }

        return serverCertSignerInputStream;
    }

    /**
     * With the PIN_PROD_SERVER preference (default true) on, the first matching release check, in
     * the order below, picks the brand asset. If the preference is off, or no check matches, the
     * default signer is used.
     */
    private String getSignerCertName(Context context) {
        String signerCertName = DEFAULT_CERT_NAME;

        boolean isProductionCertPinned = TelravioPreferenceUtils.getBoolean("PIN_PROD_SERVER", true);
        LogUtil.debug(TAG, "Production cert pinning enabled:"+isProductionCertPinned);

        if (isProductionCertPinned) {
            if (SDKReleaseManager.isIdaptiveRelease(context)) {
                signerCertName = IDAPTIVE_PROD_CERT_NAME;
            } else if (SDKReleaseManager.isTelravioRelease(context)) {
                signerCertName = TELRAVIO_PROD_CERT_NAME;
            } else if (SDKReleaseManager.isSamsungRebrandedRelease(context)) {
                signerCertName = SAMSUNG_PROD_CERT_NAME;
            } else if (SDKReleaseManager.isAVGRelease(context)) {
                signerCertName = AVG_PROD_CERT_NAME;
            }
        }
        return signerCertName;
    }
    
    /**
     * Returns true only after every CMS signer verifies against the bundled signer's public key
     * and the signed content parses. As a side effect, serverCert is filled in by parseServerCert.
     * Any parsing or verification exception is logged and gives false.
     */
    private boolean verifyAndDecryptServerCert(Context context, ServerCert serverCert) {
        boolean result = false;
        if (serverCert == null)
            return result;
        
        InputStream inStream = null;
        try {
            /* Read the signer certificate */
            inStream = getCurrentBrandSigner(context);
            
            CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) certFactory.generateCertificate(inStream);

            // originalResult holds a Base64 CMS SignedData blob whose encapsulated content is the
            // JSON certificate description.
            byte[] cipher = Base64.decode(serverCert.originalResult);

            /* Parse the Cloud Signed data and get the original result. */
            CMSSignedData cmsSignedData = new CMSSignedData(cipher);

            /* Verify the Signature associated. */
            SignerInformationStore signers = cmsSignedData.getSignerInfos();
            Collection<?> signerCollection = signers.getSigners();
            Iterator<?> iterator = signerCollection.iterator();
            SignerInformation signer;
            // With no signers nothing vouches for the content, so it is rejected.
            if (signerCollection.isEmpty()) {
                LogUtil.info(TAG, "Verify certificate signature failed");
                return result;
            }
            // The loop repeats while each signer verifies. The content is read only once the
            // iterator is exhausted, so one failing signer ends the loop and falls through to the
            // failure log below.
            do {
                if (!iterator.hasNext()) {
                    byte[] data = (byte[]) cmsSignedData.getSignedContent().getContent();

                    // The bytes are decoded with the platform default charset before being parsed
                    // as JSON.
                    JSONObject jsonObj = new JSONObject(new String(data));
                    parseServerCert(serverCert, jsonObj);
                    LogUtil.info(TAG, "Verify certificate signature successful.");
                    return true;
                }
                signer = (SignerInformation) iterator.next();

            } while(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(AppConfig.SECURITY_PROVIDER).build(x509Cert.getPublicKey())));
            LogUtil.info(TAG, "Verify certificate signature failed");
        }catch (OperatorCreationException e){
            LogUtil.warning(TAG,e);
        } catch (CertificateException e) {
            LogUtil.warning(TAG, e);
        } catch (CMSException e) {
            LogUtil.warning(TAG, e);
        } catch (JSONException e) {
            LogUtil.warning(TAG,e);
        } catch (IOException e) {
            LogUtil.warning(TAG,e);
        } finally {
            IOUtils.closeSilently(inStream);
        }
        return result;
    }

    /**
     * Overwrites the disabled flag and the certificate list on serverCert; only the exact string
     * "1" disables pinning. A ServerCertInfoList array is preferred; without it a single
     * ServerCertInfo object is read. If neither is present the list stays empty, so no certificate
     * matches in isCertTrusted.
     */
    private void parseServerCert(ServerCert serverCert, JSONObject jsonObj) {
        serverCert.disabled = "1".equals(jsonObj.optString("HostCertificatePinningDisabled")) ? true : false;

        JSONArray serverCertInfoRootArray = jsonObj.optJSONArray("ServerCertInfoList");
        serverCert.serverCertInfoList = new ArrayList<ServerCertInfo>();
        if(serverCertInfoRootArray == null){
            LogUtil.info(TAG, "ServerCertInfoList is missing so retreiving old data");
            final JSONObject serverCertInfoJSON = jsonObj.optJSONObject("ServerCertInfo");
            if (serverCertInfoJSON != null) {
                ServerCertInfo serverCertItem = new ServerCertInfo();
                serverCertItem.certData = serverCertInfoJSON.optString("CertData");
                serverCertItem.certByteData = Base64.decode(serverCertItem.certData);
                serverCertItem.publicKey = serverCertInfoJSON.optString("PublicKey");
                serverCert.serverCertInfoList.add(serverCertItem);

            }
        }else{
            for(int i=0;i<serverCertInfoRootArray.length();i++){
                try {
                    JSONObject serverCertInfoJSON = serverCertInfoRootArray.getJSONObject(i);

                    ServerCertInfo serverCertItem = new ServerCertInfo();
                    serverCertItem.certData = serverCertInfoJSON.optString("CertData");
                    serverCertItem.certByteData = Base64.decode(serverCertItem.certData);
                    serverCertItem.publicKey = serverCertInfoJSON.optString("PublicKey");
                    serverCert.serverCertInfoList.add(serverCertItem);
                }catch(JSONException e)  {
                        LogUtil.warning(TAG, e);
                }
            }
        }
    }

    /**
     * Returns only the host part of the URL, without scheme, port or path. A syntax error gives an
     * empty string, and a URL without a host gives the null that URI.getHost returns.
     */
    private String getDomainFromUrl(String url) {
        String result = "";

        try {
            URI uri = new URI(url);
            result = uri.getHost();
        } catch (URISyntaxException e) {
            LogUtil.warning(TAG, e);
        }
        return result;
    }


}
