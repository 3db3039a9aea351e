/*
 * Keeps an in-memory copy of the container certificates stored in the knox_certs table and counts
 * how many are still not installed. Saving or removing a certificate rewrites table rows and then
 * reloads the cache through updateCache. Each reload recounts the not-installed entries and
 * broadcasts a UI refresh. The shared instance also answers compliance queries and builds
 * per-payload status reports from the stored row status. When the compliance checker finds gaps,
 * it asks the Knox agent service to resync.
 */
package com.telravio.directcontrol.knox.containercertificate;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.certificate.KnoxCert;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class KnoxContainerCertificateManager extends BaseKnoxPolicyController {
    private final static String TAG = "KnoxContainerCertificateManager";
    private static KnoxContainerCertificateManager mInstance;
    /**
     * This field is initialized before the constructor body runs, so the broadcast that
     * updateCache sends during construction already has a manager.
     */
    private LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance());
    /**
     * Holds the container-target rows that are not pending deletion; each updateCache call
     * replaces the whole list.
     */
    private List<KnoxCert> mCertsInCache;
    /**
     * Counts the cached certificates with status 3, and stays at zero when the container is not
     * owned.
     */
    private int mNonComplianceNumber;
    private static final String PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS = "container_credential_storage_status";

    private KnoxContainerCertificateManager(){
        updateCache();
    }

    /**
     * Reset cache
     */
    public void resetCache() {
        // Clears the list object in place, so a list previously returned by getProfile is emptied
        // too; the database is left untouched.
        mCertsInCache.clear();
        mNonComplianceNumber = 0;
    }

    /**
     * Reload container certificates into cache from database
     */
    public void updateCache() {
        // status 1 = pending to delete, target 1 = container
        mCertsInCache = mDbAdapter.getKnoxCert("status<>? AND target=?",
                new String[]{String.valueOf(1), String.valueOf(1)});
        mNonComplianceNumber = 0;
        // When the container is not owned, uninstalled certificates are not counted, so
        // isCompliant reports true.
        if(isContainerOwned()) {
            for (KnoxCert cert : mCertsInCache) {
                // status 3 = not installed yet
                if (3 == cert.getStatus()) {
                    mNonComplianceNumber++;
                }
            }
        }

        // Sent on every reload, including the one from the constructor, so listeners refresh after
        // each save or removal.
        sendBrocastToUpdateUI();
    }

    public List<KnoxCert> getProfile() {
        // Returns the cached list itself rather than a copy, and that list goes stale once
        // updateCache assigns a new one.
        return mCertsInCache;
    }

    /**
     *  Get not installed  knox certificate number
     */
    public int getNonComplianceNumber() {
        return mNonComplianceNumber;
    }

    /**
     * Whether knox certificate is compliant or not
     */
    public boolean isCompliant(){
        return mNonComplianceNumber == 0;
    }

    public static KnoxContainerCertificateManager getInstance() {
        // Created lazily on the first call; the constructor loads the cache at once, so the first
        // call reads the database.
        if(mInstance == null) {
            mInstance = new KnoxContainerCertificateManager();
        }
        return mInstance;
    }

    /**
     * Insert or replace certificate
     */
    public void saveCertificate(final NSDictionary payLoad, final String certType) {
        NSObject certificateFileName = payLoad.objectForKey("certificateFileName");
        NSObject content = payLoad.objectForKey("content");
        NSObject alias = payLoad.objectForKey("Alias");
        NSObject password = payLoad.objectForKey("Password");

        String name = "";
        if(certificateFileName != null) {
            name = certificateFileName.toString();
        }
        // The key store is 1 on Knox 2.3 or later and 4 otherwise; isSupportKeyStore decides
        // whether a row may be inserted for it.
        final int certKeyStore = getKeyStore();

        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("type", certType!=null?certType.toString():"");
        // The alias falls back to the file name when the payload omits it.
        values.put("alias", alias!=null?alias.toString():name);
        values.put("password", password!=null?password.toString():"");
        values.put("content", content!=null?content.toString():"");
        values.put("keystore", certKeyStore);
        values.put("target", 1);
        // New rows always start as target 1 with status 3, so a newly saved certificate counts as
        // non-compliant until its status changes.
        values.put("status", 3);

        Iterator<KnoxCert> iterator = mCertsInCache.iterator();
        while (iterator.hasNext()) {
            KnoxCert cert = iterator.next();
            // Any cached entry with the same name is replaced. A status 3 row is deleted outright,
            // while any other row goes through markKnoxContainerCertToDelete, which only changes
            // rows whose status is 2.
            if(StringUtils.equals(name, cert.getName())) {
                //delete it from database
                if(3 == cert.getStatus()) {
                    deleteKnoxContainerCert(cert.getName());
                } else {
                    markKnoxContainerCertToDelete(cert.getName());
                }
                //delete it from cache
                iterator.remove();
            }
        }
        //add it into database only the current key store is supported
        if(isSupportKeyStore(certKeyStore)) {
            // Example: on a device below Knox 2.1, getKeyStore yields 4 and isSupportKeyStore(4)
            // is false, so the old entry is removed but no replacement row is written.
            long row = mDbAdapter.insert("knox_certs", values);
            LogUtil.debug(TAG, "Update knox container cert: " + row);
        }

        //add it into cache
        updateCache();
    }

    public void removeCertificate(String name) {
        LogUtil.debug(TAG, "removeCertificate " + name);
        // Marking first moves a status 2 row to status 1. The delete that follows removes a row
        // only when its status is neither 1 nor 2, so a status 3 row is removed outright.
        markKnoxContainerCertToDelete(name);
        deleteKnoxContainerCert(name);
        updateCache();
    }

    /**
     * Mark saved certificate as pending to delete
     */
    private void markKnoxContainerCertToDelete(String name) {
        final String where = "name=? AND target=? AND status=?";
        // Only rows with status 2 are changed to 1, and a null name is matched as the empty
        // string.
        final String[] whereArg = { name!=null?name:"", String.valueOf(1), String.valueOf(2) };

        final ContentValues cv = new ContentValues();
        cv.put("status", 1);
        long row = mDbAdapter.update("knox_certs", cv, where, whereArg);
        LogUtil.debug(TAG, "Make to delete name " + name + " row : " + row);
    }

    /**
     * Delete certificate that is neither saved nor pending to delete
     */
    private void deleteKnoxContainerCert(String name) {
        // Rows with status 1 or 2 survive, so this removes rows with any other status, such as 3.
        final String where = "name=? AND target=? AND status<>? AND status<>?";
        final String[] whereArg = { (name!=null?name:""), String.valueOf(1), String.valueOf(1), String.valueOf(2) };
        long row = mDbAdapter.delete("knox_certs", where, whereArg);
        LogUtil.debug(TAG, "delete a cert + " + name + " row : " + row);
    }

    private List<KnoxCert> getKnoxContainerCert(String name) {
        final String where = "name=? AND target=?";
        // Unlike the cache query, this returns rows of any status, including those pending
        // deletion.
        final String[] whereArg = { name==null?"":name, String.valueOf(1)};
        return mDbAdapter.getKnoxCert(where, whereArg);
    }
    
    private boolean isSupportKeyStore(int keyStore) {
        boolean isSupported = false;
        // Key store 4 needs Knox 2.1 or later, key store 1 needs Knox 2.3 or later, and any other
        // value is unsupported.
        switch (keyStore) {
            case 4:
                isSupported = KnoxVersionUtil.isKnox21OrPlus();
                break;
            case 1:
                isSupported = KnoxVersionUtil.isKnox23OrPlus();
                break;
            default:
                break;
        }
        LogUtil.debug(TAG, "KeyStore: " +keyStore  + " isSupportKeyStore: " + isSupported );
        return isSupported;
    }

    private int getKeyStore() {
        int keyStore = 4;
        if(KnoxVersionUtil.isKnox23OrPlus()){
            keyStore = 1;
        }
        return keyStore;
    }

    private void sendBrocastToUpdateUI() {
        final Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        // Content type 125 is the same value that syncKnoxCertPolicy passes to syncKnoxPolicy.
        intent.putExtra("content type", 125);
        mLocalBroadcastManager.sendBroadcast(intent);
    }

    /**
     *  sync knox certificate policy to knox service
     */
    public void syncKnoxCertPolicy() {
        // Does nothing unless the compliance checker reports at least one non-compliant item.
        if(PolicyCompliantChecker.checkKnoxContainerCertPolicyNonCompliance() > 0) {
            final Context context = TelravioApplication.getAppInstance();
            // flag the policy as changed
            TelravioPreferenceUtils.putBoolean("KNOX_CONTAINER_CERTIFICATE_CHANGED",
                    true);
            // The changed flag is written before the service lookup, so it stays set even when no
            // agent service is available or the remote call throws.
            try {
                final IKnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (knoxAgentService != null) {
                    LogUtil.debug(TAG, "syncKnoxCertPolicy");

                    knoxAgentService.syncKnoxPolicy(125);

                    final Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    intent.putExtra("content type", 125);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (RemoteException e) {
                // A failed remote call is only logged, and nothing retries it here.
                LogUtil.debug(TAG, e);
            }
        }
    }

    public boolean isContainerCredentialStorageInitialized() {
        // A missing preference reads as 3, so only a stored value of 1 counts as initialized.
        int status = TelravioPreferenceUtils.getInt(PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS, 3);
        return (status == 1);
    }

    /**
     * Reset container credential status
     */
    public void resetCredentialStorageStatus() {
        // After removal, isContainerCredentialStorageInitialized falls back to the default and
        // returns false.
        TelravioPreferenceUtils.remove(PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS);
    }

    @NonNull
    @Override
    public JSONObject getSubPayLoadReport(@NonNull String payLoadId, @NonNull NSDictionary payLoadDict) throws JSONException {
        AbstractPolicyController.FailureCode failureCode;
        // Each case maps to a code: a wrong payload id gives NotRecognized and a blank file name
        // gives NotValid. No stored row gives NotSupported, status 3 gives Failed or Pending, and
        // any other status gives success as a null code.
        if (StringUtils.equals(payLoadId, "com.telravio.mobile.containercertificate.knox.payload")) {
            final String certName = PListUtils.getString(payLoadDict, "certificateFileName");
            if (StringUtils.isBlank(certName)) {
                failureCode = AbstractPolicyController.FailureCode.NotValid;
            } else {
                KnoxCert knoxCert = null;
                List<KnoxCert> list = getKnoxContainerCert(certName);
                if (!list.isEmpty()) {
                    // When several rows share the name, only the first returned row decides the
                    // result.
                    knoxCert = list.get(0);
                }
                if (knoxCert == null) {
                    failureCode = AbstractPolicyController.FailureCode.NotSupported;
                } else {
                    if (knoxCert.getStatus() == 3) {
                        // Failed arises only when the container is owned and credential storage is
                        // not initialized. For example, an owned container with storage status 1
                        // gives Pending, and an unowned container always gives Pending.
                        if (!(isContainerCredentialStorageInitialized() || !isContainerOwned())) {
                            failureCode = AbstractPolicyController.FailureCode.Failed;
                        } else {
                            failureCode = AbstractPolicyController.FailureCode.Pending;
                        }
                    } else {
                        failureCode = null;
                    }
                }
            }
        } else {
            failureCode = AbstractPolicyController.FailureCode.NotRecognized;
        }
        // Each outcome adds an empty certificateFileName object under the matching bucket of the
        // Result object from initializePayloadReport.
        final JSONObject report = initializePayloadReport(payLoadId);
        final JSONObject results = report.getJSONObject("Result");
        if (failureCode == null) {
            JSONObject objPayload = results.getJSONObject("Success");
            objPayload.put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.Failed) {
            JSONObject objPayload = results.getJSONObject("Failure");
            objPayload.put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.Pending) {
            JSONObject objPayload = results.getJSONObject("Pending");
            objPayload.put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotRecognized) {
            JSONObject objPayload = results.getJSONObject("NotRecognized");
            objPayload.put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotSupported) {
            JSONObject objPayload = results.getJSONObject("NotSupported");
            objPayload.put("certificateFileName", new JSONObject());
        } else if (failureCode == AbstractPolicyController.FailureCode.NotValid) {
            JSONObject objPayload = results.getJSONObject("NotValid");
            objPayload.put("certificateFileName", new JSONObject());
        } else {
            LogUtil.error(TAG, "unknown failurecode: " + failureCode.name());
        }
        return report;
    }
}
