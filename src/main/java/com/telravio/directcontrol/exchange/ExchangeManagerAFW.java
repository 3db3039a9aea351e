/*
 * Keeps the work-profile mail account records (database target 3) in step with the restriction
 * bundle that DevicePolicyManager holds for the mail app named by GMAIL_PACKAGE_NAME, using the
 * DAReceiver component as admin. savePolicy queues incoming payloads and resetPolicy queues
 * removal names; loadPolicy later applies both queues and calls reconfigeFailureExchangeProfiles,
 * which passes the first target-3 record to startConfigureAgent. doConfigureAgent branches on the
 * record's numeric status: it builds and writes a new bundle, rewrites the bundle only when the
 * stored one differs, or clears it and deletes the record. getPayloadsReport builds a per-payload
 * JSON result from the same records.
 */
package com.telravio.directcontrol.exchange;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.KeyStoreUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Crypto;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.samsung.AbstractExchangeManager;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class handles business process for Android for work Exchange client.
 *
 */
public final class ExchangeManagerAFW extends AbstractExchangeManager {
    /**
     * Restriction keys for the mail app's bundle; getCommonBundle writes them and isAccountChanged
     * reads them back, so a key renamed in one place must match the other.
     */
    public static final String GMAIL_CONFIG_DEFAULT_SIGNATURE = "default_signature" ;
    public static final String GMAIL_CONFIG_EXCHANGE_SYNC_WINDOW = "default_exchange_sync_window" ;
    public static final String GMAIL_CONFIG_EMAIL_ADDRESS = "email_address" ;
    public static final String GMAIL_CONFIG_TRUST_CALL_CERTIFICATES = "exchange_trust_all_certificates" ;
    public static final String GMAIL_CONFIG_LOGIN_CERT_ALIAS = "exchange_login_certificate_alias" ;
    public static final String GMAIL_CONFIG_USER_NAME = "exchange_username" ;
    public static final String GMAIL_CONFIG_DEVICE_IDENTIFIER = "exchange_device_id" ;
    public static final String GMAIL_CONFIG_REQUIRE_SSL = "exchange_ssl_required" ;
    public static final String GMAIL_CONFIG_HOST = "exchange_host" ;
    /**
     * The hyphen in this suffix is stripped by createAfwEasId together with the UDID's hyphens, so
     * only "AFW" survives in the final id.
     */
    public static final String AFW_EAS_ID_SUBFIX = "-AFW";
    public static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";

    private static final String TAG = "ExchangeManagerAFW";
    /**
     * The three payload ids accepted by isPayloadRecognized; any other id is reported as not
     * recognized.
     */
    private static final String EXCHANGE_PAYLOAD_ID = "com.telravio.mobile.exchange.eas.payload";
    private static final String USER_CERT_PAYLOAD_ID = "com.telravio.mobile.exchange.eas.androidforwork.certificate";
    private static final String CA_CERT_PAYLOAD_ID = "com.telravio.mobile.exchange.eas.androidforwork.cacert0";

    private Context mContext = TelravioApplication.getAppInstance() ;
    private DevicePolicyManager mDPM ;
    private ComponentName mDA ;
    /**
     * Names queued by resetPolicy and drained by loadPolicy; they only become database changes
     * when loadPolicy runs in work-profile mode.
     */
    private ArrayList<String> mAccountRemovalArray = new ArrayList<String>() ;
    /**
     * Payloads queued by savePolicy; like the removal queue, it is applied and cleared only by
     * loadPolicy.
     */
    private ArrayList<NSDictionary> mPayloadArray = new ArrayList<NSDictionary>() ;

    /**
     * Resolves the policy manager and admin component once; every setApplicationRestrictions,
     * getApplicationRestrictions and installKeyPair call below uses this mDA.
     */
    public ExchangeManagerAFW() {
        mDPM = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDA = new ComponentName(mContext, DAReceiver.class);
        mPoliciesInCache = new ArrayList<>();
    }

    /**
     * Outside work-profile mode no policy is reported as existing; inside it, pending
     * non-compliance also clears mDoesPolicyExist while the setup check from showSetup has not
     * completed.
     */
    @Override
    public void checkPolicyCompliance() {
        if (AfwUtils.isInAfwMode(mContext)) {
            super.checkPolicyCompliance();
            //if the Google Play is not setup, we should regard the non-compliance policy number is 0
            if (mNonCompliantPolicyNumber > 0 && (!showSetup())) {
                mDoesPolicyExist = false;
                return;
            }
        } else {
            mDoesPolicyExist = false;
        }
    }

    /**
     * The saved profile file is ignored; state is rebuilt from the database rows for target 3.
     */
    @Override
    public void initialize(File savedProfile) {
        //load all previous saved payloads from db
        syncCache(3);
    }

    @Override
    public void reconfigeFailureExchangeProfiles(){
        LogUtil.debug(TAG, "reconfigeFailureExchangeProfiles-Begin");
        //DB Operation, Only 1 or 0 exchange profile for afw
        final String condition = "target=?";
        String[] args = {Integer.toString(3)};
        // Only the first target-3 row is reconfigured; any further rows are left as they are.
        List<ExchangeAccount> accountArray = getAccounts(condition, args);
        if (accountArray.size() > 0) {
            ExchangeAccount accountInDB = accountArray.get(0);
            startConfigureAgent(accountInDB);
        } else {
            LogUtil.info(TAG, "AFW exchange profile is not found");
        }
        LogUtil.debug(TAG, "reconfigeFailureExchangeProfiles-End");
    }

    /**
     * Runs doConfigureAgent only when a target-3 row with the same display name exists and the
     * device is in work-profile mode, then reloads the cache in every case, since doConfigureAgent
     * may have updated or deleted rows.
     */
    @Override
    public void startConfigureAgent(ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "startConfigureAgent we configure the account -begin");
        boolean profileExist = checkExchangeProfileExistence(accountInDB);
        if (profileExist) {
            boolean isAFWOwned = AfwUtils.isInAfwMode(mContext);
            if (isAFWOwned) {
                doConfigureAgent(accountInDB);
            }
        }
        //DB changed and need to resync the cache
        syncCache(3);

        LogUtil.debug(TAG, "startConfigureAgent we configure the account -end");
    }

    /**
     * Chooses the action from the numeric status alone; any status not listed falls to the default
     * branch and leaves the device and database untouched.
     */
    private void doConfigureAgent (ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "doConfigureAgent-Begin " + accountInDB.mStatus);
        switch (accountInDB.mStatus) {
            // A new record gets its first restriction bundle written, and its status and EAS ID
            // stored.
            case 1: // received
                addNewExchangeAccount(accountInDB);
                break;
            case 4: // installed
            case 16:
            case 32: // user cert pending
                /*
                As Exchange server may change exchange profile, for example change from ActiveSync to Exchange, we need to check against
                exchange profile in google play
                For direct control will treat the configurations as payload, just compare with payload settings
                 */
                syncAccountSettingsWithGP(accountInDB);
                break;
            // The device-side bundle is cleared before the database row is removed, so a failure
            // deleting the row still leaves the mail app without settings.
            case 8: // removed
                deleteAccountInDevice(accountInDB) ;
                deleteAccount(accountInDB);
                break;
            default:
                break;
        }
    }

    /**
     * Writes a bundle whose string keys all map to null, replacing whatever settings the mail app
     * held; the SSL and trust-all booleans are not included.
     */
    private void deleteAccountInDevice(ExchangeAccount accountInDB) {
        boolean isAFWOwned = AfwUtils.isInAfwMode(mContext) ;
        LogUtil.info(TAG, "deleteAccountInDevice : " + isAFWOwned);
        if (isAFWOwned) {
            Bundle exchangeSettings = new Bundle() ;
            exchangeSettings.putString(GMAIL_CONFIG_EMAIL_ADDRESS, null);
            exchangeSettings.putString(GMAIL_CONFIG_USER_NAME, null);
            exchangeSettings.putString(GMAIL_CONFIG_HOST, null);
            exchangeSettings.putString(GMAIL_CONFIG_DEVICE_IDENTIFIER, null);
            exchangeSettings.putString(GMAIL_CONFIG_DEFAULT_SIGNATURE, null);
            exchangeSettings.putString(GMAIL_CONFIG_LOGIN_CERT_ALIAS, null);
            exchangeSettings.putString(GMAIL_CONFIG_EXCHANGE_SYNC_WINDOW, null);
            mDPM.setApplicationRestrictions(mDA, GMAIL_PACKAGE_NAME, exchangeSettings);
        }
    }

    /**
     * Builds the device id for the mail app from the device UDID. Example: a 36-character UDID
     * with four hyphens plus "-AFW" is 40 characters, stripping all five hyphens leaves 35, and
     * the rightmost 32 are kept, dropping the first three.
     */
    private String createAfwEasId() {
        String easId = StringUtils.remove(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID() + AFW_EAS_ID_SUBFIX,"-");
        // The result is capped at 32 characters by keeping the right-hand end, so the "AFW" suffix
        // is always kept.
        if (easId.length() > 32) {
            easId = StringUtils.right(easId, 32);
        }
        return easId;
    }

    /**
     * When the mail app is missing, nothing is written and the status is unchanged, so a later
     * pass through doConfigureAgent takes the same branch again.
     */
    private void addNewExchangeAccount(ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "addNewExchangeAccount-begin");
        // Check the Gmail is installed
        boolean isGmailAppInstalled = GenericUtil.checkPackageExistence(GMAIL_PACKAGE_NAME);
        if (isGmailAppInstalled) {
            setGmailExchangeAppRestriction(accountInDB);
            // report EAS ID only
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.EASID_ONLY);
        }
        LogUtil.debug(TAG, "addNewExchangeAccount-end accountInDB.mEASID: " + accountInDB.mEASID);
    }

    /**
     * Fills the bundle, updates status, alias and EAS ID on the record, writes the bundle to the
     * device only for a complete status, and always persists the record.
     */
    private void setGmailExchangeAppRestriction(ExchangeAccount accountInDB) {
        Bundle settings = getCommonBundle(accountInDB);

        LogUtil.debug(TAG, "setExchange: " + accountInDB);

        // For a certificate account the status becomes 4 when installKeyPair succeeded and 32
        // otherwise; the alias is stored even when installation did not happen.
        if (accountInDB.mExchangeType == ExchangeAccount.ExchangeType.CERT.ordinal()) {
            ExchangeUserCert cert = installUserCert(accountInDB);
            settings.putString(GMAIL_CONFIG_LOGIN_CERT_ALIAS, cert.alias);
            accountInDB.mLoginCertificateAlias = cert.alias;
            accountInDB.mStatus = cert.installed ? 4 : 32;
        } else {
            accountInDB.mStatus = ExchangeAccount.STATUS_COMPLETE;
        }

        // The stored EAS ID is the one just generated by getCommonBundle, so the database and the
        // bundle carry the same value.
        accountInDB.mEASID = settings.getString(GMAIL_CONFIG_DEVICE_IDENTIFIER);

        // For certificate accounts the bundle reaches the device only if status 4 or 32 equals
        // STATUS_COMPLETE; otherwise only the database row changes here.
        if (ExchangeAccount.STATUS_COMPLETE == accountInDB.mStatus) {
            mDPM.setApplicationRestrictions(mDA, GMAIL_PACKAGE_NAME, settings);
        }

        updateAccount(accountInDB);
    }

    /**
     * Builds every key except the certificate alias, which only setGmailExchangeAppRestriction
     * adds; the user name is trimmed to "" so that isAccountChanged can compare it the same way.
     */
    private Bundle getCommonBundle(ExchangeAccount accountInDB) {
        Bundle settings = new Bundle();
        settings.putString(GMAIL_CONFIG_EMAIL_ADDRESS, accountInDB.mEmail) ;
        // When UI is not provided with a username field, a null is sent as username received
        settings.putString(GMAIL_CONFIG_USER_NAME, StringUtils.trimToEmpty(accountInDB.mUserID)) ;
        settings.putString(GMAIL_CONFIG_HOST, accountInDB.mServer);
        settings.putBoolean(GMAIL_CONFIG_REQUIRE_SSL, accountInDB.mSSL) ;
        settings.putBoolean(GMAIL_CONFIG_TRUST_CALL_CERTIFICATES, accountInDB.mAcceptAllCertificates);
        // default signature
        settings.putString(GMAIL_CONFIG_DEFAULT_SIGNATURE, accountInDB.mSignature);
        // create EASID
        String easId = createAfwEasId();
        // The id is recomputed on each call; it stays the same as long as the device UDID does.
        settings.putString(GMAIL_CONFIG_DEVICE_IDENTIFIER, easId);
        // set default sync window
        settings.putInt(GMAIL_CONFIG_EXCHANGE_SYNC_WINDOW, accountInDB.mMailNumberOfPastDaysToSync);
        return settings;
    }

    /**
     * Returns true whenever any tracked field of the record differs from the bundle currently on
     * the device, or when either side is null.
     */
    private boolean isAccountChanged(ExchangeAccount accountInDB, Bundle exchangeSettings) {
        boolean accountChanged = true;
        LogUtil.debug(TAG, "isAccountChanged-begin");
        if ((accountInDB == null) || (exchangeSettings == null)) {
            LogUtil.debug(TAG, "either accountInDB or exchangeSettings is empty, return true");
            return accountChanged;
        }

        // Bundle.getBoolean and getInt give false and 0 for missing keys, so a bundle cleared by
        // deleteAccountInDevice reads as SSL off, trust-all off and a sync window of 0.
        String configEmailaddress = exchangeSettings.getString(GMAIL_CONFIG_EMAIL_ADDRESS) ;
        String configUsername = exchangeSettings.getString(GMAIL_CONFIG_USER_NAME) ;
        String configHost = exchangeSettings.getString(GMAIL_CONFIG_HOST);
        boolean configRequireSSL = exchangeSettings.getBoolean(GMAIL_CONFIG_REQUIRE_SSL);
        boolean configTrustAllCert = exchangeSettings.getBoolean(GMAIL_CONFIG_TRUST_CALL_CERTIFICATES);
        String configSignature = exchangeSettings.getString(GMAIL_CONFIG_DEFAULT_SIGNATURE);
        String loginCertAlias = exchangeSettings.getString(GMAIL_CONFIG_LOGIN_CERT_ALIAS);
        int pastSyncWindow = exchangeSettings.getInt(GMAIL_CONFIG_EXCHANGE_SYNC_WINDOW);

        LogUtil.debug(TAG, "configEmailaddress: " + configEmailaddress +
                            " configUsername: " + configUsername +
                            " configHost: " + configHost +
                            " configRequireSSL: " + configRequireSSL +
                            " configTrustAllCert: " + configTrustAllCert +
                            " configSignature: " + configSignature +
                            " loginCertAlias: " + loginCertAlias +
                            " pastSyncWindow:" + pastSyncWindow
                        );

        // type of configuration
        final int type = (null == loginCertAlias) ? ExchangeAccount.ExchangeType.NORMAL.ordinal() : ExchangeAccount.ExchangeType.CERT.ordinal () ;

        // Sync null to "" so testEquals won't behave null exception
        String signature = accountInDB.mSignature == null ? "" : accountInDB.mSignature ;
        // configuration is an object, it doesn't pick up values not changed, need to compare the object itself
        if (StringUtils.equals(accountInDB.mEmail, configEmailaddress) &&
            StringUtils.equals(StringUtils.trimToEmpty(accountInDB.mUserID), configUsername) &&
            StringUtils.equals(accountInDB.mServer, configHost) &&
            StringUtils.equals(signature, configSignature) &&
            StringUtils.equalsIgnoreCase(accountInDB.mLoginCertificateAlias, loginCertAlias) &&
            (accountInDB.mSSL == configRequireSSL) &&
            (accountInDB.mAcceptAllCertificates == configTrustAllCert) &&
            (accountInDB.mMailNumberOfPastDaysToSync == pastSyncWindow) &&
            (accountInDB.mExchangeType == type)){
            // All nine fields must match. The type is taken from whether the stored alias is null,
            // and the alias itself is compared case-insensitively. Example: a record with alias
            // "work" against a bundle without that key gives type NORMAL and a null alias, so the
            // account counts as changed.
            accountChanged = false;
        } else {
            LogUtil.debug(TAG, "Exchange Account Changed");
        }
        return accountChanged ;
    }

    /**
     * For records already configured, the bundle is rewritten only when isAccountChanged finds a
     * difference, which avoids needless restriction updates.
     */
    private void syncAccountSettingsWithGP(ExchangeAccount accountInDB) {
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-begin");
        // Check the Gmail is installed
        boolean isGmailAppInstalled = GenericUtil.checkPackageExistence(GMAIL_PACKAGE_NAME);

        if (isGmailAppInstalled) {
            // Reads the bundle currently set for the mail app through the same admin component it
            // was written with.
            Bundle currentExchangeSettings = mDPM.getApplicationRestrictions(mDA, GMAIL_PACKAGE_NAME) ;
            if (isAccountChanged(accountInDB, currentExchangeSettings)) {
                setGmailExchangeAppRestriction(accountInDB);
            }
        }  else {
            // setting state to RECEIVED to try again next send check-in , don't affect any other status of account
            // so resetting only the EAS Id
            accountInDB.mStatus = ExchangeAccount.STATUS_UNKNOWN;
            // Clearing the EAS ID keeps getEASID from returning an id for an account the mail app
            // never received.
            accountInDB.mEASID = null ;
            updateAccount(accountInDB);
        }
        LogUtil.debug(TAG, "syncAccountSettingsWithGP-end");
    }

    @Override
    public void agentIsAvaiable() {

    }

    @Override
    public void agentIsNotAvaiable() {

    }

    @Override
    public int checkExchangeAccountCompliance() {
        LogUtil.debug(TAG, "checkAccountCompliance-Begin");
        // Counts target-3 rows that are neither status 8 nor STATUS_COMPLETE; with no rows the
        // count is 0.
        int numberOfExchangeAccountNonCompliance = 0;
        //DB Operation, Only 1 or 0 exchange profile for afw
        final String condition = "status<>? AND target=?";
        String[] args = {Integer.toString(8),Integer.toString(3)};
        List<ExchangeAccount> accountsInDB = getAccounts(condition, args);
        if (accountsInDB.size() > 0) {
            for (ExchangeAccount account : accountsInDB) {
                if (ExchangeAccount.STATUS_COMPLETE != account.mStatus ) {
                    numberOfExchangeAccountNonCompliance = numberOfExchangeAccountNonCompliance + 1;
                }
            }
        }
        LogUtil.debug(TAG, "checkExchangeAccountCompliance-end numberOfExchangeAccountNonCompliance: " + numberOfExchangeAccountNonCompliance);
        return numberOfExchangeAccountNonCompliance;
    }

    @Override
    public boolean removeExchangeClientCertificate() {
        // nothing happens
        return false;
    }

    @Override
    public boolean removeExchangeClientCertificateFile() {
        return false;
    }

    @Override
    public String getEASID() {
        // As there's only 1 exchange profile for afw

        final String condition = "status<>? AND target=?";
        String[] args = {Integer.toString(8),
                Integer.toString(3)};
        List<ExchangeAccount> accountsInDB = getAccounts(condition, args);
        // Returns the EAS ID of the first target-3 row whose status is not 8, or null when there
        // is none.
        return (accountsInDB.size() > 0) ? accountsInDB.get(0).mEASID : null;
    }

    /**
     * Looks up rows by display name and target 3; true when at least one row matches.
     */
    private boolean checkExchangeProfileExistence(ExchangeAccount accountInDB) {
        //DB Operation, Only 1 or 0 exchange profile for afw
        final String condition = "payloaddisplayname=? AND target=?";
        String[] args = {accountInDB.mPayloadDisplayName, Integer.toString(3)};
        List<ExchangeAccount> accountsInDB = getAccounts(condition, args);
        boolean profileExist = true;
        if (accountsInDB.size() <= 0) {
            profileExist = false;
        }
        return  profileExist;
    }

    /**
     * Holder for the key pair read from a client certificate file; installed stays false until
     * installKeyPair reports success.
     */
    class ExchangeUserCert {
        PrivateKey privateKey;
        Certificate cert;
        String alias;
        boolean installed;

        /**
         * All three parts are needed, since installKeyPair takes key, certificate and alias
         * together.
         */
        boolean isValid() {
            return (privateKey != null && cert != null && alias != null);
        }
    }

    private ExchangeUserCert installUserCert(ExchangeAccount accountInDB) {
        ExchangeUserCert userCert = getExchangeUserCert(accountInDB);
        try {
            // installKeyPair is only attempted when a screen lock is set and the certificate is
            // complete. Otherwise, installed stays false and the account ends up at status 32.
            if (AppUtils.isDeviceScreenLockSet() && userCert.isValid()) {
                userCert.installed = mDPM.installKeyPair(mDA, userCert.privateKey, userCert.cert, userCert.alias);
            }
            LogUtil.debug(TAG, "User Cert " + userCert.alias + " installed : " + userCert.installed);
        } catch (SecurityException e) {
            LogUtil.error(TAG, "installUserCert, admin is not null and not a device or profile owner.", e);
            // A SecurityException from the policy manager ends up as a not-installed certificate
            // rather than propagating to the caller.
            userCert.installed = false;
        }
        return userCert;
    }

    /**
     * Returns an empty holder, for which isValid is false, when the file cannot be read, the key
     * store cannot be built, any part is missing, or any listed exception is thrown.
     */
    private ExchangeUserCert getExchangeUserCert(ExchangeAccount account) {
        ExchangeUserCert result = new ExchangeUserCert();

        try {
            byte[] buffer = FileUltility.read2array(account.mClientCertPath);
            if (buffer != null) {
                // The stored client certificate password unlocks the key store built from the file
                // bytes.
                KeyStore keystore = KeyStoreUtils.generateKeyStore(buffer, account.mClientCertPassword.toCharArray());
                if (keystore != null) {
                    ExchangeUserCert cert = new ExchangeUserCert();
                    cert.alias = Crypto.extractFirstAlias(keystore);
                    cert.cert = Crypto.certificateFromPkcs12(keystore);
                    cert.privateKey = (PrivateKey) Crypto.privateKeyFromPkcs12(keystore);

                    boolean valid = cert.isValid();
                    LogUtil.debug(TAG, "alias: [" + cert.alias + "] valid: " + valid);
                    // A holder with only some parts filled is discarded as a whole.
                    if (valid) {
                        result = cert;
                    }
                }
            }
        } catch (KeyStoreException kse) {
            LogUtil.error(TAG, "Unable to load private key KeyStoreException:", kse);
        } catch (CertificateException cexp) {
            LogUtil.error(TAG, "Unable to load private key CertificateException:", cexp);
        } catch (NoSuchAlgorithmException nse) {
            LogUtil.error(TAG, "Unable to load private key NoSuchAlgorithmException:", nse);
        } catch (IOException ioe) {
            LogUtil.error(TAG, "Unable to load private key IOException:", ioe);
        } catch (UnrecoverableKeyException uke) {
            LogUtil.error(TAG, "Unable to load private key UnrecoverableKeyException:", uke);
        } catch (NoSuchProviderException nspe) {
            LogUtil.error(TAG, "Unable to load private key NoSuchProviderException:", nspe);
        }

        return result;
    }

    /**
     * Exchange profiles can only support in AFW mode.
     */
    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
        // Nothing is written to the database here; the payload only joins the queue that
        // loadPolicy applies later, and false is returned when the device is not an AFW-supported
        // client.
        LogUtil.debug(TAG, "savePolicy-begin");
        boolean saved = false ;
        if(!mDevice.isAfwSupportedClient()) {
            LogUtil.info(TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
        } else {
            // A payload that is sent again drops a matching queued removal, so the later
            // loadPolicy does not mark it for deletion.
            ExchangeUtils.deleteProfileFromRemovalArray(payloadDict, mAccountRemovalArray) ;
            mPayloadArray.add(payloadDict) ;
            saved = true ;
            LogUtil.debug(TAG, "savePolicy-end");
        }
        return saved ;
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadPolicy begin");
        boolean isAFWOwned = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        if (!isAFWOwned) {
            LogUtil.warning(TAG, "we are not in AFW mode, skip reset afw exchange");
        } else {
            // Removals are applied first: each queued name found among target-3 rows is set to
            // STATUS_DELETE, and names with no row are skipped.
            int size = mAccountRemovalArray.size() ;
            LogUtil.debug(TAG, "mAccountRemovalArray.size(): " + size);
            for (int i=0; i < size; i++) {
                //removeAccount
                String payloadName = mAccountRemovalArray.get(i);
                ExchangeAccount accountInDB = getAccountByPayloadName(payloadName, 3);
                if(accountInDB != null) {
                    accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
                    updateAccount(accountInDB);
                }
            }
            // Both queues are cleared only on this branch; outside work-profile mode they are kept
            // until a later call.
            mAccountRemovalArray.clear();
            LogUtil.debug(TAG, "removeAccount-success");

            size = mPayloadArray.size() ;
            LogUtil.debug(TAG, "mPayloadArray.size(): " + size);
            for (int i=0; i < size; i++) {
                NSDictionary payload = mPayloadArray.get(i) ;
                addAccount(payload);
            }
            mPayloadArray.clear();
            // After the queued payloads are added, the first target-3 row is reconfigured so the
            // device matches the database.
            reconfigeFailureExchangeProfiles();
            LogUtil.debug(TAG, "loadPolicy end");
        }
    }

    @Override
    public void resetPolicy(String id) {
        LogUtil.debug(TAG, "storeExchangeAccountForRemoval id: " + id);
        boolean isAFWOwned = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        if (!isAFWOwned) {
            LogUtil.warning(TAG, "we are not in AFW mode, skip reset afw exchange");
        } else {
            //remove from mPayloadsArray as well
            String accountName = id.substring("com.telravio.mobile.exchange.eas.androidforwork.".length());
            ExchangeUtils.deleteProfileFromPayloadArray(accountName, mPayloadArray) ;
            mAccountRemovalArray.add(accountName);
            LogUtil.debug(TAG, "storeExchangeAccountForRemoval-end");
        }
    }

    /**
     * Runs without a work-profile check of its own; each target-3 row is set to STATUS_DELETE and
     * then passed straight to doConfigureAgent, whose switch acts on that numeric status.
     */
    @Override
    public void resetAll() {
        LogUtil.debug(TAG, "resetAll-Begin");
        //DB Operation, Only 1 or 0 exchange profile for afw
        final String condition = "target=?";
        String[] args = {Integer.toString(3)};
        List<ExchangeAccount> accountsInDB = getAccounts(condition, args);
        int size = accountsInDB.size();
        LogUtil.debug(TAG, "accountsInDB.size(): " + size);
        //Configure Exchange profiles
        for (int i=0; i<size; i++) {
            ExchangeAccount accountInDB = accountsInDB.get(i);
            accountInDB.mStatus = ExchangeAccount.STATUS_DELETE;
            doConfigureAgent(accountInDB);
        }
        LogUtil.debug(TAG, "resetAll-end");
    }

    /**
     * check whether the Google Play setup is complete, if not, should return false;
     */
    private boolean showSetup() {
        return AfwManager.getInstance().isGooglePlaySetupComplete();
    }

    /**
     * Delegates to the shared report builder, which in turn uses this class's getPayloadsReport.
     */
    @Override
    public org.json.JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        JSONObject profileReport = doGetProfileReport(profile, timestamp);
        return profileReport;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        boolean isQualified = true;
        // Uses the inherited mAppContext; a profile qualifies only in work-profile mode.
        if (!AfwUtils.isInAfwMode(mAppContext)) {
            isQualified = false;
        }
        return isQualified;
    }

    /**
     * Exact, case-sensitive match against the three payload ids declared above.
     */
    private boolean isPayloadRecognized(String payloadid) {
        return StringUtils.equals(payloadid, EXCHANGE_PAYLOAD_ID) || StringUtils.equals(payloadid, USER_CERT_PAYLOAD_ID)
                || StringUtils.equals(payloadid, CA_CERT_PAYLOAD_ID);
    }

    /**
     * Builds one report per content entry, keyed by payload id, so a repeated id replaces the
     * earlier report.
     */
    @Override
    protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException {
        JSONObject payloadsReport = new JSONObject();
        for (NSObject content : contents) {
            String payloadid = getId(content);
            JSONObject payloadReport = initializePayloadReport(payloadid);
            // Entries with a blank id or that are not dictionaries are marked invalid before any
            // lookup.
            if (!StringUtils.isBlank(payloadid) && content instanceof NSDictionary) {
                if (!isPayloadRecognized(payloadid)) {
                    markNotRecognized(payloadReport);
                } else if (!isPayloadSupported(payloadid)) {
                    markNotSupported(payloadReport);
                } else {
                    LogUtil.info(TAG,"the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                    NSDictionary contentDic = (NSDictionary) content;
                    String accountName = "";
                    // Only target-3 rows whose status is not 8 are considered for all three
                    // payload types.
                    String condition = "target=? AND status<>?";
                    String[] args = {String.valueOf(3), Integer.toString(8)};
                    List<ExchangeAccount> accountsInDB = DBAdapter.getDBInstance().getAccounts(
                            "exchangeaccount", condition, args);
                    if (StringUtils.equals(EXCHANGE_PAYLOAD_ID, payloadid)) {
                        ExchangeAccount matchedAccount = null;
                        // Without a "name" key the name stays "", so only a row with an empty
                        // display name can match.
                        if (contentDic.objectForKey("name") != null) {
                            accountName = ((NSString)contentDic.objectForKey("name")).toString();
                        }
                        for (ExchangeAccount account : accountsInDB) {
                            if (StringUtils.equals(accountName, account.mPayloadDisplayName)) {
                                matchedAccount = account;
                                break;
                            }
                        }
                        // A matching row gives Success when complete and Pending otherwise; no
                        // match gives NotValid.
                        if (matchedAccount != null) {
                            if (matchedAccount.mStatus == ExchangeAccount.STATUS_COMPLETE) {
                                payloadReport.getJSONObject("Result").getJSONObject("Success").put("name",new JSONObject());
                            } else {
                                payloadReport.getJSONObject("Result").getJSONObject("Pending").put("name",new JSONObject());
                            }
                        } else {
                            payloadReport.getJSONObject("Result").getJSONObject("NotValid").put("name", new JSONObject());
                        }
                    } else if (StringUtils.equals(USER_CERT_PAYLOAD_ID, payloadid)) {
                        byte[] buffer = null;
                        // Success depends on reading the first row's client certificate file; no
                        // rows or an IOException gives Failure.
                        if (accountsInDB.size() > 0) {
                            ExchangeAccount account = accountsInDB.get(0);
                            try {
                                buffer = FileUltility.read2array(account.mClientCertPath);
                            } catch (IOException e) {
                                LogUtil.error(TAG, e);
                            }
                        }
                        if (buffer != null) {
                            payloadReport.getJSONObject("Result").getJSONObject("Success").put("name",new JSONObject());
                        } else {
                            payloadReport.getJSONObject("Result").getJSONObject("Failure").put("name",new JSONObject());
                        }
                    } else if (StringUtils.equals(CA_CERT_PAYLOAD_ID, payloadid)) {
                        byte[] buffer = null;
                        try {
                            // use the telravio_cert_root.cer as placeholder
                            buffer = FileUltility.read2array("telravio_cert_root.cer");
                        } catch (IOException e) {
                            LogUtil.error(TAG, e);
                        }
                        // Success here depends only on reading that fixed file, not on the
                        // payload's contents.
                        if (buffer != null) {
                            payloadReport.getJSONObject("Result").getJSONObject("Success").put("name",new JSONObject());
                        } else {
                            payloadReport.getJSONObject("Result").getJSONObject("Failure").put("name",new JSONObject());
                        }
                    } else {
                        LogUtil.error(TAG, "the payload: " + payloadid + " is not handled");
                    }
                    // Sets the overall status of the payload from the per-key results filled in
                    // above.
                    markPayloadStatusByKeys(payloadReport);
                }

            } else {
                markInvalid(payloadReport);
            }
            // Each entry's report is added to the combined result, including entries marked
            // invalid.
            payloadsReport.put(payloadid, payloadReport);
        }
        return payloadsReport;
    }
}
