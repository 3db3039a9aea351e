/*
 * Manages a device kiosk-mode policy and a set of kiosk restriction flags on Samsung devices
 * through a remote agent service, and keeps both in the local database. savePolicy queues a work
 * item and reconciles the stored kiosk row to a NEW, UPDATE or DELETE state. loadKioskModePolicy
 * then runs the head of a FIFO queue. A handler that asks the agent to enable or disable kiosk
 * mode leaves that head waiting until handleEnableKioskCallBack or handleDisableKioskCallBack
 * removes it and starts the next item. The cached row mKioskModeInDb and the queue are shared by
 * all these paths, and app upgrades are timed with AlarmManager alarms aimed at
 * DeviceKioskService.
 */
package com.telravio.directcontrol.kiosk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyController;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.bookmarks.BookmarksPolicyController;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the profile-table controller overrides (save, reset, report, compliance) for the
 * kiosk payload and keeps kiosk-specific state in the fields below.
 */
public class DeviceKioskManager extends AbstractProfileTableController {
    /**
     * Progress of a queued item: IN_QUEUE until loadKioskModePolicy starts it, PROCESSING while
     * its handler runs, and a WAITING state while an agent enable or disable result is due. Only
     * an IN_QUEUE head is started, so a head in any other status holds back everything behind it
     * until it is removed.
     */
    private enum KioskPolicyProcessingStatus {
        IN_QUEUE,
        PROCESSING,
        WAITING_KIOSK_DISABLE_RESULT,
        WAITING_KIOSK_ENABLE_RESULT
    }

    /**
     * What a queued item asks for; handleKioskPolicy dispatches on it, and both callbacks check
     * for KIOSK_UPGRADE to route the disable and enable steps of an app upgrade.
     */
    private enum  KioskPolicyEvent {
        INSTALL_PROFILE,
        REMOVE_PROFILE,
        REAPPLY_CUSTOMKIOSK,
        KIOSK_UPGRADE,
        REAPPLY_KIOSK
    }

    /**
     * One queue entry. Only KIOSK_UPGRADE items read their payload (app path, package name, force
     * flag); INSTALL_PROFILE items from savePolicy carry the profile sub-payload, but
     * installKioskPolicy never reads it.
     */
    class KioskPayLoadObj {
        public KioskPolicyProcessingStatus currentStatus;
        public KioskPolicyEvent policyEvent;
        public NSDictionary payload;
        public KioskPayLoadObj(KioskPolicyProcessingStatus status, KioskPolicyEvent event, NSDictionary dict){
            currentStatus = status;
            policyEvent = event;
            payload = dict;
        }
    }
    private static final String TAG = "DeviceKioskManager";
    /**
     * Payload id that the recognized restriction keys are registered under and that
     * checkKioskModePolicyKey looks up in the report.
     */
    private static final String KIOSK_PAYLOAD_ID = "com.telravio.mobile.kiosk.payload";
    /**
     * Column indexes into each mPolicyList row.
     */
    public static final int POLICY_NAME =0;
    public static final int POLICY_KEY=1;
    public static final int POLICY_DISPLAY=2;
    public static final int POLICY_STATUS=3;

    public  static final String SAMSUNG_TASK_MANAGER_PACKAGE_NAME = "com.sec.android.app.taskmanager";
    /**
     * Minutes the upgrade path waits before the timeout alarm fires.
     */
    private static final int UPDATE_ALARM_TIMEOUT = 10;

    /**
     * Restriction table; each row holds a policy name, the agent policy key and a display string
     * resource. getKioskRestrictionPolicy reads payload names in this row order, and
     * getDisplayStringId maps keys back to strings.
     */
    private static Object[][] mPolicyList = {
            {"AllowMultiWindowMode", 1202, R.string.multi_window_mode},
            {"NavigationBarVisibility", 1204, R.string.nav_bar_visibility},
            {"AllowTaskManagerAccess", 1203, R.string.task_manager_access},
            {"StatusBarVisibility", 1205, R.string.status_bar_visibility},
    };

    /**
     * Cached copy of the single kiosk row. It is set on load, replaced on every write through
     * updateKioskPolicy and nulled by deleteKioskPolicy, and every state decision reads this cache
     * rather than the database.
     */
    private DeviceKioskMode mKioskModeInDb;
    /**
     * FIFO work queue; the head is the item in progress and is removed by a handler or callback
     * only once no agent result is still due.
     */
    private LinkedList<KioskPayLoadObj> mKioskPolicy;

    /**
     * Recognized keys per payload id, handed to the inherited report logic through
     * getRecognizedPolicyKeys.
     */
    private Map<String, Map<String, Integer> > mRecognizedPayloadKeys = new HashMap<String, Map<String, Integer> > ();
    /**
     * checkPolicyCompliance recomputes both fields and the getters return them unchanged, so they
     * reflect only the last compliance check.
     */
    private int mNonCompliantPolicyNumber;
    private boolean mDoesPolicyExist;
    /**
     * True while the app's launcher alias is enabled for an MDM-type kiosk. It is set when such a
     * kiosk is enabled and cleared wherever the alias is disabled.
     */
    private boolean mIsMDMInKioskMode;

    /**
     * Loads the stored row first, so mKioskModeInDb is set before any other method runs.
     */
    public DeviceKioskManager () {
        DeviceKioskMode kioskMode = getKioskPolicyFromDb();
        mKioskPolicy = new LinkedList<>();
        if (kioskMode != null) {
            // Restores the MDM launcher flag after a restart when the stored policy is an enabled
            // MDM kiosk.
            if(kioskMode.isKioskModeEnabled && kioskMode.kioskType.ordinal() == DeviceKioskMode.KioskType.MDM.ordinal()) {
                mIsMDMInKioskMode = true;
            }
            LogUtil.debug(TAG, "kioskMode status: " + kioskMode.policyState);
            // NEW, DELETE and UPDATE are the states installKioskPolicy acts on, so a row left in
            // one of them gets an INSTALL_PROFILE item with no payload. No payload is needed
            // because installKioskPolicy reads only the stored state. Rows in other states queue
            // nothing, and nothing is started here.
            switch (kioskMode.policyState) {
                case NEW:
                case DELETE:
                case UPDATE:
                    mKioskPolicy.add(new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.INSTALL_PROFILE, null));
                    break;
            }
        }

        // Same names and keys as mPolicyList, registered under KIOSK_PAYLOAD_ID.
        Map<String, Integer> recognizedKeys = new HashMap<>();
        recognizedKeys.put("AllowMultiWindowMode", 1202);
        recognizedKeys.put("NavigationBarVisibility", 1204);
        recognizedKeys.put("AllowTaskManagerAccess", 1203);
        recognizedKeys.put("StatusBarVisibility", 1205);
        mRecognizedPayloadKeys.put(KIOSK_PAYLOAD_ID, recognizedKeys);
    }

    /**
     * Reads every row but keeps only the last, so with several rows the final one wins. A null or
     * empty cursor yields null, and the result is also cached in mKioskModeInDb.
     */
    private DeviceKioskMode getKioskPolicyFromDb() {
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor policyCursor = dbAdapter.getDeviceKioskPolicy();
        DeviceKioskMode kioskMode =  null;
        if(policyCursor != null) {
            if(policyCursor.moveToFirst()) {
                do {
                    kioskMode = new DeviceKioskMode(policyCursor);
                } while(policyCursor.moveToNext());
            }
            if (!policyCursor.isClosed()) {
                policyCursor.close();
            }
        }
        mKioskModeInDb = kioskMode;
        LogUtil.debug(TAG, "getKioskPolicyFromDb --> kioskMode" + kioskMode);
        return kioskMode;
    }

    /**
     * Returns the cache and never reads the database.
     */
    public synchronized DeviceKioskMode getKioskPolicy() {
        return mKioskModeInDb;
    }


    /**
     * True only when the policy asks for kiosk mode and its state is APPLIED; a PENDING enable or
     * a missing row both report false.
     */
    public boolean isKioskModeEnabled() {
        boolean isKioskModeEnabled = false;
        DeviceKioskMode kioskMode = getKioskPolicy();
        if(kioskMode != null) {
            if(kioskMode.isKioskModeEnabled && (kioskMode.policyState == DeviceKioskMode.PolicyState.APPLIED)) {
                isKioskModeEnabled = true;
            } else {
                isKioskModeEnabled = false;
            }
        }
        LogUtil.info(TAG, "kioskMode Enabled: " + isKioskModeEnabled);
        return isKioskModeEnabled;
    }

    public boolean isMDMInKioskMode() { return mIsMDMInKioskMode; };

    /**
     * Requires the inherited SAFE license check; without it nothing is stored and false is
     * returned. Only the first content entry is used, and an empty content array stores nothing
     * yet still returns true. Nothing is applied here: the kiosk item is only queued and the
     * restrictions only written to the database.
     */
    @Override
    public synchronized boolean savePolicy(NSDictionary a_payload) {
        boolean isSavePolicySuccess = false;
        LogUtil.debug(TAG, "savePolicy-->begin");
        if (!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
        } else {
            // Expects content to be an NSArray of dictionaries; a missing key or another type
            // throws instead of returning false.
            NSObject[] contentPayload = ((NSArray) a_payload.objectForKey("content")).getArray();
            if (contentPayload.length > 0) {
                NSDictionary subPayload = (NSDictionary) contentPayload[0];
                // store Kiosk Mode policy
                storeKioskModePolicy(subPayload);
                // store other SAFE Kiosk Restrictions policy
                storeKioskRestrictionPolicy(subPayload);
            }
            LogUtil.debug(TAG, "savePolicy-->end");
            isSavePolicySuccess = true;
        }
        return isSavePolicySuccess;
    }


    /**
     * Queues a REMOVE_PROFILE item and marks the cached row DELETE, which does nothing when no row
     * is cached. It does not start the queue; resetAll calls loadKioskModePolicy afterwards to run
     * it.
     */
    @Override
    public synchronized void resetPolicy(String a_payloadId) {
        KioskPayLoadObj kioskPayLoadObj =
                new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.REMOVE_PROFILE, null);
        mKioskPolicy.add(kioskPayLoadObj);
        updateKioskPolicy(DeviceKioskMode.PolicyState.DELETE);
    }

    /**
     * Clears the queue before queuing the removal, so the REMOVE_PROFILE item is the head and
     * loadKioskModePolicy runs it at once. That run disables kiosk mode, deletes the row and
     * resets the restrictions.
     */
    @Override
    public void resetAll() {
        // Disable the MDM home screen launcher on reset
        TelravioApplication application = TelravioApplication.getAppInstance();
        // The same alias component is enabled for MDM kiosks in applyKioskPolicy and disabled in
        // disableKioskMode and cleanUpMDMKioskOnFailure.
        ComponentName componentName = new ComponentName(application, "com.telravio.directcontrol.TelravioAlias");
        PackageManager packageManager = application.getPackageManager();
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        mIsMDMInKioskMode = false;
        // Reset both timeout and update timer
        cancelAutoAppUpdateTimer();
        cancelAppUpdateTimeoutTimer();
        // Queued items are discarded here without being finished, including a head that is still
        // waiting for an agent callback.
        mKioskPolicy.clear();
        resetPolicy("com.telravio.mobile.kiosk");
        loadKioskModePolicy();
    }

    /**
     * Builds the inherited report, then adjusts it for the KioskMode dictionary of the first
     * content entry; an empty content array throws.
     */
    @Override
    public JSONObject getProfileToReport(NSObject a_profile, String a_properties) throws JSONException {
        JSONObject profileReport = doGetProfileReport(a_profile, a_properties);
        NSDictionary profile = (NSDictionary)a_profile;
        NSArray contents = (NSArray)profile.objectForKey("content");
        NSObject[] contentArray = contents.getArray();
        NSDictionary subPayload = (NSDictionary)contentArray[0];
        checkKioskModePolicyKey(subPayload, profileReport);
        return profileReport;
    }

    /**
     * Runs only when the profile has a KioskMode dictionary. The KioskMode entry is removed from
     * NotRecognized, and each key inside it is added under a Result bucket chosen from the stored
     * state. Each bucket must already exist in the report, because getJSONObject throws otherwise.
     */
    private void checkKioskModePolicyKey(NSDictionary subPayload, JSONObject profileReport) throws JSONException {
        NSDictionary kioskMode= PListUtils.getDictionary(subPayload, "KioskMode");
        if(kioskMode != null) {
            JSONObject payloadsObj = profileReport.getJSONObject("Payloads");
            JSONObject kioskModeObj = payloadsObj.getJSONObject(KIOSK_PAYLOAD_ID);
            JSONObject result = kioskModeObj.getJSONObject("Result");
            DeviceKioskMode kioskModePolicy = getKioskPolicy();
            String valuePropertyName = "NotValid";
            // Pending covers PENDING, NEW, DELETE and UPDATE, Success covers APPLIED, and Failure
            // covers every other state. NotValid is used when no row is stored. For example, an
            // APPLIED row and a KioskMode with keys A and B put A and B under Result.Success.
            if (kioskModePolicy != null ) {
                switch (kioskModePolicy.policyState) {
                    case PENDING:
                    case NEW:
                    case DELETE:
                    case UPDATE:
                        valuePropertyName = "Pending";
                        break;
                    case APPLIED:
                        valuePropertyName = "Success";
                        break;
                    default:
                        valuePropertyName = "Failure";
                        break;
                }
            }
            JSONObject notRecognizedKeys = result.getJSONObject("NotRecognized");
            notRecognizedKeys.remove("KioskMode");
            Set<String> keys = kioskMode.keySet();
            for(String key : keys) {
                result.getJSONObject(valuePropertyName).put(key, new JSONObject());
            }
            // These run after the keys are moved, so the inherited status marking sees the final
            // buckets.
            markPayloadStatusByKeys(kioskModeObj);
            markProfileStatusByPayloads(profileReport);
        }
    }

    /**
     * The same table id that the restriction queries and deletes in this class use.
     */
    @Override
    protected int getDbProfileTable() {
        return 25;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String a_profileType) {
        return mRecognizedPayloadKeys.get(a_profileType);
    }

    /**
     * Every kiosk payload passes this check.
     */
    @Override
    protected boolean checkPrecondition(NSDictionary a_policy) { return true; }

    /**
     * Counts one non-compliance for each supported restriction whose set result is false, plus one
     * when a kiosk row exists in any state but APPLIED. For example, two supported rows with one
     * unset and a PENDING kiosk row give exists true and a count of 2. On a non-SAFE device the
     * values stay false and 0.
     */
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkPolicyCompliance-begin");
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;

        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> array =
                    dbAdapter.getProfilePoliciesSAFE(25);
            if (array.size() > 0) {
                mDoesPolicyExist = true;
                for (SimplePolicyObject object : array) {
                    if (!object.mPolicySetResult && object.mPolicySupported) {
                        mNonCompliantPolicyNumber++;
                    }
                }
            }
            DeviceKioskMode kioskModePolicy = getKioskPolicy();
            if (kioskModePolicy != null) {
                mDoesPolicyExist = true;
                if (kioskModePolicy.policyState.ordinal() != DeviceKioskMode.PolicyState.APPLIED.ordinal()) {
                    mNonCompliantPolicyNumber++;
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }


    /**
     * Queues a retry and starts the queue. When the retry reaches the head it acts only on an
     * enabled CUSTOM kiosk in ERROR and is dropped otherwise; if another item is waiting, it waits
     * behind it.
     */
    public synchronized void reapplyCustomKioskPolicy() {
        LogUtil.info(TAG, "reapplyCustomKioskPolicy called");
        KioskPayLoadObj kioskPayLoadObj =
                new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.REAPPLY_CUSTOMKIOSK, null);
        mKioskPolicy.add(kioskPayLoadObj);
        loadKioskModePolicy();
    }

    /**
     * Queues a retry that reapplies any stored policy not yet APPLIED, whatever its type.
     */
    public synchronized void reapplyKioskPolicy() {
        LogUtil.info(TAG, "reapplyKioskPolicy called");
        KioskPayLoadObj kioskPayLoadObj =
                new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.REAPPLY_KIOSK, null);
        mKioskPolicy.add(kioskPayLoadObj);
        loadKioskModePolicy();
    }

    /**
     * Packs the arguments into the item's payload; the private handler reads them back by the same
     * keys, with the force flag as an NSNumber.
     */
    public synchronized void upgradeKioskApp(String appFilePath, String packageName, boolean bForceUpdate) {
        LogUtil.info(TAG, "upgradeKioskApp called");
        NSDictionary payload = new NSDictionary();
        payload.put("app_file_path" , appFilePath);
        payload.put("app_pkg_name", packageName);
        payload.put("app_force_update", Boolean.valueOf(bForceUpdate));
        KioskPayLoadObj kioskPayLoadObj =
                new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.KIOSK_UPGRADE, payload);
        mKioskPolicy.add(kioskPayLoadObj);
        loadKioskModePolicy();
    }

    /**
     * Drops the head only if it is an upgrade that has already started, because an IN_QUEUE
     * upgrade has not run yet. It then queues and runs REAPPLY_KIOSK, so a stored policy not in
     * APPLIED, such as one left PENDING during the upgrade, is applied again.
     */
    public synchronized void handleUpgradeKioskAppTimedOut() {
        LogUtil.info(TAG, "upgradeKioskAppTimedOut called");
        KioskPayLoadObj kioskPayLoadObj = getFirstElement();
        if(kioskPayLoadObj != null &&
                kioskPayLoadObj.policyEvent == KioskPolicyEvent.KIOSK_UPGRADE &&
                kioskPayLoadObj.currentStatus != KioskPolicyProcessingStatus.IN_QUEUE) {
            removeFirstElement();
        }
        reapplyKioskPolicy();
    }

    public synchronized void setKioskAppUpgradeTimer(String filePath, String packageName, String time) {
        setKioskAppUpgradeTimer(filePath, packageName, time, false);
    }

    /**
     * The time is read as HH:MM:SS on a 24-hour clock. Any other number of parts keeps the default
     * 02:00:00, and non-numeric parts throw NumberFormatException.
     */
    public synchronized void setKioskAppUpgradeTimer(String filePath, String packageName, String time, boolean force) {
        LogUtil.info(TAG, "Setting kiosk upgrade timer");
        String[] alarmTime = StringUtils.split(time, ":");
        int hours = 2;
        int mins = 0;
        int secs = 0;
        if(alarmTime.length == 3) {
            hours = Integer.parseInt(alarmTime[0]);
            mins = Integer.parseInt(alarmTime[1]);
            secs = Integer.parseInt(alarmTime[2]);
        }

        Date dat = new Date();//initializes to now
        Calendar calAlarm = Calendar.getInstance();
        Calendar calNow = Calendar.getInstance();
        calNow.setTime(dat);
        calAlarm.setTime(dat);

        calAlarm.set(Calendar.HOUR_OF_DAY, hours); // 24h format
        calAlarm.set(Calendar.MINUTE, mins);
        calAlarm.set(Calendar.SECOND, secs);

        // Example: at 14:30 a time of 03:00:00 has already passed today, so the alarm is set for
        // 03:00 tomorrow, while 18:00:00 stays today.
        if (calAlarm.before(calNow)) { // if its in the past increment
            calAlarm.add(Calendar.DATE, 1);
        }

        Intent alarmIntent = new Intent(mAppContext, DeviceKioskService.class);
        alarmIntent.putExtra("app_pkg_name", packageName);
        alarmIntent.putExtra("app_file_path", filePath);
        alarmIntent.putExtra("app_force_update", force);
        alarmIntent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER");
        // Uses request code 0 and a fixed action, and extras are not part of PendingIntent
        // matching. A new call therefore updates the same PendingIntent, only one upgrade timer
        // exists, and cancelAutoAppUpdateTimer can find it without the extras.
        PendingIntent pi = PendingIntent.getService(mAppContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        int currentapiVersion = Build.VERSION.SDK_INT;
        LogUtil.info(TAG, "the current api level is: " + currentapiVersion);
        // From Android M on, setAndAllowWhileIdle lets the alarm fire during Doze and uses RTC
        // rather than RTC_WAKEUP; older levels use a plain wakeup alarm.
        if (currentapiVersion >= Build.VERSION_CODES.M) {
            LogUtil.debug(TAG, "we use doze alarm");
            am.setAndAllowWhileIdle(AlarmManager.RTC, calAlarm.getTimeInMillis(), pi);
        } else {
            LogUtil.debug(TAG, "we use alarm NOT in doze");
            am.set(AlarmManager.RTC_WAKEUP, calAlarm.getTimeInMillis(), pi);
        }
    }

    /**
     * Looks the timer up with FLAG_NO_CREATE so that nothing is created when no alarm is pending,
     * then cancels both the alarm and the PendingIntent.
     */
    public synchronized void cancelAutoAppUpdateTimer() {
        LogUtil.debug(TAG, "cancelAutoAppUpdateTimer-begin");
        Intent alarmIntent = new Intent(mAppContext, DeviceKioskService.class);
        alarmIntent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER");
        PendingIntent pi = PendingIntent.getService(mAppContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager manager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        if (pi != null) {
            LogUtil.debug(TAG, "cancelAutoAppUpdateTimer active");
            manager.cancel(pi);
            pi.cancel();
        }
        LogUtil.debug(TAG, "cancelAutoAppUpdateTimer-end");
    }

    /**
     * Same lookup and cancel for the upgrade timeout alarm armed in the private upgradeKioskApp.
     */
    public synchronized void cancelAppUpdateTimeoutTimer() {
        LogUtil.debug(TAG, "cancelAlarm-begin");
        Intent alarmIntent = new Intent(mAppContext, DeviceKioskService.class);
        alarmIntent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT");
        PendingIntent pi = PendingIntent.getService(mAppContext, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);
        AlarmManager manager = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
        if (pi != null) {
            LogUtil.debug(TAG, "cancelAlarm");
            manager.cancel(pi);
            pi.cancel();
        }
        LogUtil.debug(TAG, "cancelAlarm-end");
    }

    /**
     * Runs the kiosk queue first, then applies the restriction flags, then recomputes compliance
     * so the result reflects both.
     */
    @Override
    public synchronized void loadPolicy() {
        loadKioskModePolicy();
        loadSafeKioskRestrictionPolicies();
        //update policy compliance
        checkPolicyCompliance();
    }

    /**
     * Starts the head only when it is IN_QUEUE, marking it PROCESSING first. handleKioskPolicy
     * calls back into this method after each handler, so items that finish synchronously run one
     * after another. This continues until the queue is empty or a head is left waiting.
     */
    public synchronized void loadKioskModePolicy() {
        if(mKioskPolicy.isEmpty()) {
            LogUtil.debug(TAG, "loadKioskModePolicy-->no policy to be applied");
        } else {
            LogUtil.info(TAG, "Kiosk policies received, total queued policy:" + mKioskPolicy.size());
            KioskPayLoadObj kioskPayLoadObj = getFirstElement();
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.IN_QUEUE) {
                kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.PROCESSING;
                handleKioskPolicy(kioskPayLoadObj);
            }
        }
    }

    /**
     * Re-evaluates support, then sends to the agent only rows that are supported and not yet set,
     * storing each call's result as the row's set result. Rows already applied are therefore not
     * sent again.
     */
    public void loadSafeKioskRestrictionPolicies() {
        LogUtil.debug(TAG, "loadSafeKioskRestrictionPolicies-begin");
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> safeList =
                dbAdapter.getProfilePoliciesSAFE(25);

        checkPolicyForSupport(safeList);
        boolean isNavBarAllow = true;
        boolean isStatusBarAllow = true;
        for (SimplePolicyObject object : safeList) {
            // Values are stored as text; Boolean.valueOf gives true only for "true", ignoring
            // case, and false for anything else.
            boolean bValue = Boolean.valueOf(object.mPolicyValue);
            if(object.mPolicyName == 1204) {
                isNavBarAllow = bValue;
            } else if(object.mPolicyName == 1205) {
                isStatusBarAllow = bValue;
            }
            if (object.mPolicySupported && !object.mPolicySetResult) {
                object.mPolicySetResult = setPolicyValue(object.mPolicyName, bValue);
            }
        }

        ADevice.getInstance(mAppContext);
        // do extra processing for V3 device.
        // If Nav or status bar not allowed, then hide system bar.
        if(KnoxVersionUtil.isSafeV3() && !(isNavBarAllow && isStatusBarAllow))
        {
            LogUtil.debug(TAG, "loadSafeKioskRestrictionPolicies-for V3 device,isNavBarAllow:" + isNavBarAllow + ":isStatusBarAllow:" + isStatusBarAllow);
            // On SAFE V3 both bar keys drive the same system-bar call, so a later row can undo an
            // earlier one. For example, with nav false and status true, both unset, the loop calls
            // hideSystemBar(true) and then hideSystemBar(false). This final key-1206 call hides
            // the bar whenever either bar is disallowed.
            boolean result = this.setPolicyValue(1206,false);
            LogUtil.debug(TAG, "loadSafeKioskRestrictionPolicies-for V3: system bar result :" + result);
        }

        // store back to DB
        dbAdapter.insertPolicyData2("profile", safeList);
        // notify policy update
        Intent policyUpdateIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        // The rows are written back, set results included, before this broadcast, so receivers
        // read the updated data.
        policyUpdateIntent.putExtra("content type", 24);
        LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(policyUpdateIntent);
        LogUtil.debug(TAG, "loadSafeKioskRestrictionPolicies-begin");
    }

    /**
     * Linear scan of mPolicyList; returns 0 when the key is not in the table, for example for
     * 1206.
     */
    public static int getDisplayStringId(int policyKey) {
        int displayId = 0;
        for (int i = 0; i < mPolicyList.length; i++) {
            int key = ((Integer) mPolicyList[i][POLICY_KEY]);
            if (key == policyKey) {
                displayId = (int) mPolicyList[i][POLICY_DISPLAY];
                break;
            }
        }
        return displayId;
    }

    /**
     * Builds the same name-to-key map as the constructor, taken from mPolicyList.
     */
    private static Map<String, Integer> getRecongizedKey() {
        Map<String,Integer> supportedKey = new HashMap<>();
        int len = mPolicyList.length;
        for (int i =0; i < len; i++) {
            supportedKey.put((String)mPolicyList[i][POLICY_NAME], (Integer)mPolicyList[i][POLICY_KEY]);
        }
        return supportedKey;
    }

    /**
     * Starts the next item only if the head is IN_QUEUE, that is, only after the previous head was
     * removed.
     */
    private void processNextKioskPolicy() {
        loadKioskModePolicy();
    }

    /**
     * Only the primary user queues a kiosk item or touches the stored row; for other users the
     * kiosk part of the payload is ignored. The item is queued before the row is reconciled, and
     * nothing runs until loadKioskModePolicy is called.
     */
    private void storeKioskModePolicy(NSDictionary a_policy) {
        if (BaseComponentHolder.getBaseComponent().getDeviceProfile().isPrimaryUser()) {
            LogUtil.info(TAG, "Primary user, kiosk mode supported.");
            KioskPayLoadObj kioskPayLoadObj =
                    new KioskPayLoadObj(KioskPolicyProcessingStatus.IN_QUEUE, KioskPolicyEvent.INSTALL_PROFILE, a_policy);
            mKioskPolicy.add(kioskPayLoadObj);

            NSDictionary kioskModePolicy = PListUtils.getDictionary(a_policy, "KioskMode");
            DeviceKioskMode kioskModeReceived = null;
            // A missing KioskMode dictionary passes null, which syncPolicyWithCloud treats as
            // removal of any stored policy.
            if (kioskModePolicy != null) {
                kioskModeReceived = new DeviceKioskMode(kioskModePolicy);
            }
            LogUtil.info(TAG, "sync with cloud");
            syncPolicyWithCloud(kioskModeReceived);
        }
    }

    /**
     * Dispatches the head by its event and then tries the next item. The next item starts only if
     * the handler removed the head; a handler that leaves the head waiting relies on a callback to
     * remove it.
     */
    private void handleKioskPolicy(KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "handleKioskModePolicy-->begin");
        switch (kioskPayLoadObj.policyEvent) {
            case INSTALL_PROFILE:
                installKioskPolicy(kioskPayLoadObj);
                break;
            case REMOVE_PROFILE:
                removeKioskPolicy(kioskPayLoadObj);
                break;
            case REAPPLY_CUSTOMKIOSK:
                reapplyCustomKioskPolicy(kioskPayLoadObj);
                break;
            case KIOSK_UPGRADE:
                upgradeKioskApp(kioskPayLoadObj);
                break;
            case REAPPLY_KIOSK:
                reapplyKioskPolicy(kioskPayLoadObj);
                break;
            default:
                LogUtil.warning(TAG, "Unknown policy event :" + kioskPayLoadObj.policyEvent);
                removeFirstElement();
                break;
        }
        processNextKioskPolicy();
    }

    /**
     * Acts on the stored state that syncPolicyWithCloud wrote, not on the item's payload.
     */
    private void installKioskPolicy(KioskPayLoadObj kioskPayLoadObj) {
        DeviceKioskMode deviceKioskMode = getKioskPolicy();
        if(deviceKioskMode == null) {
            LogUtil.warning(TAG, "deviceKioskMode is null");
            removeFirstElement();
        } else {
            switch (deviceKioskMode.policyState) {
                // applyKioskPolicy may settle the state at once: APPLIED when disabling an
                // inactive kiosk, ERROR on an agent exception. In those cases no callback follows,
                // so the head is removed here; PENDING leaves it for a callback.
                case NEW:
                    applyKioskPolicy(deviceKioskMode, kioskPayLoadObj);
                    if(deviceKioskMode.policyState.ordinal() == DeviceKioskMode.PolicyState.APPLIED.ordinal() ||
                            deviceKioskMode.policyState.ordinal() == DeviceKioskMode.PolicyState.ERROR.ordinal()) {
                        removeFirstElement();
                    }
                    break;
                // The received profile had no KioskMode dictionary, so kiosk mode is disabled and
                // the row deleted. The head waits for the disable callback unless disableKioskMode
                // finds kiosk mode already off and removes it at once.
                case DELETE:
                    LogUtil.debug(TAG, "handleKioskModePolicy-->KioskMode dict not found");
                    kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT;
                    disableKioskMode();
                    deleteKioskPolicy();
                    break;
                // syncPolicyWithCloud sets UPDATE only when the auto-update settings changed, so
                // the kiosk is not reapplied. The upgrade timer is cancelled and the new row
                // marked APPLIED.
                case UPDATE:
                    cancelAutoAppUpdateTimer();
                    updateKioskPolicy(DeviceKioskMode.PolicyState.APPLIED);
                    removeFirstElement();
                    break;
                // The head is kept in PROCESSING here, so it holds the queue.
                case PENDING:
                    LogUtil.warning(TAG, "installKioskPolicy shouldn't in pending status: " + deviceKioskMode.policyState);
                    break;
                // APPLIED, ERROR and any other state need no work, so the item is dropped.
                default:
                    LogUtil.info(TAG, "installKioskPolicy: " + deviceKioskMode.policyState);
                    removeFirstElement();
                    break;
            }
        }
    }

    /**
     * Same disable-and-delete sequence as the DELETE case, plus resetting every restriction. The
     * row is deleted before any callback arrives, so handleDisableKioskCallBack finds no policy
     * and only removes the head.
     */
    private void removeKioskPolicy(KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "removeKioskPolicy-->begin");
        kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT;
        disableKioskMode();
        deleteKioskPolicy();
        clearSafeKioskRestrictionPolicy();
        LogUtil.debug(TAG, "removeKioskPolicy-->end");
    }

    /**
     * Retries only an enabled CUSTOM kiosk in ERROR; anything else drops the item.
     */
    private void reapplyCustomKioskPolicy(KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "reapplyCustomKioskPolicy-->begin");
        DeviceKioskMode kioskModePolicy = getKioskPolicy();
        if (kioskModePolicy != null && kioskModePolicy.isKioskModeEnabled &&
                kioskModePolicy.kioskType == DeviceKioskMode.KioskType.CUSTOM &&
                kioskModePolicy.policyState == DeviceKioskMode.PolicyState.ERROR) {
            applyKioskPolicy(kioskModePolicy, kioskPayLoadObj);
        } else {
            removeFirstElement();
        }
        LogUtil.debug(TAG, "reapplyCustomKioskPolicy-->end");
    }

    /**
     * Retries any stored policy that is not APPLIED, whatever its type.
     */
    private void reapplyKioskPolicy(KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "reapplyCustomKioskPolicy-->begin");
        DeviceKioskMode kioskModePolicy = getKioskPolicy();
        if (kioskModePolicy != null && (kioskModePolicy.policyState != DeviceKioskMode.PolicyState.APPLIED)) {
            applyKioskPolicy(kioskModePolicy, kioskPayLoadObj);
            // No callback is due once the policy is APPLIED or ERROR, so the head can go.
            if (kioskModePolicy.policyState == DeviceKioskMode.PolicyState.APPLIED ||
                    kioskModePolicy.policyState == DeviceKioskMode.PolicyState.ERROR) {
                removeFirstElement();
            }
        } else {
            removeFirstElement();
        }
        LogUtil.debug(TAG, "reapplyCustomKioskPolicy-->end");
    }

    /**
     * If the agent reports kiosk mode on with the upgraded package as home, and auto update is
     * allowed or forced, the app leaves kiosk mode before installing. In that case a timeout alarm
     * is armed, kiosk mode is disabled, and the head stays PROCESSING for the callbacks. Otherwise
     * the head is dropped and the app installed directly. A null agent or a RemoteException counts
     * as not being in kiosk mode.
     */
    private void upgradeKioskApp(KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "upgradeKioskApp-->begin");
        boolean isInKioskMode = false;
        String homePackage = "";
        String appPackage = kioskPayLoadObj.payload.objectForKey("app_pkg_name").toString();
        boolean forceUpdated = ((NSNumber)kioskPayLoadObj.payload.objectForKey("app_force_update")).boolValue();
        try {
            SamsungAgentManager manager = SamsungAgentManager.getInstance();
            ISAFEAgentService agentService = manager.getAgentService();
            if (agentService == null) {
                LogUtil.warning(TAG, "agentService is null");
            } else {
                isInKioskMode = agentService.isKioskModeEnabled();
                homePackage = agentService.getKioskHomePackage();
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, "RemoteException" + e);
        }
        DeviceKioskMode kioskMode = getKioskPolicy();
        if(isInKioskMode && StringUtils.equals(homePackage, appPackage) && kioskMode != null && (!kioskMode.isDisableAutoUpdate || forceUpdated)) {
            // We will wait for UPDATE_ALARM_TIMEOUT minutes for an update before checking status and fall back
            Intent alarmIntent = new Intent(mAppContext, DeviceKioskService.class);
            alarmIntent.setAction("com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT");
            PendingIntent pi = PendingIntent.getService(mAppContext, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Calendar c = Calendar.getInstance();
            // The alarm fires UPDATE_ALARM_TIMEOUT minutes from now. It uses the same action and
            // request code that cancelAppUpdateTimeoutTimer looks up, so that method can cancel
            // it.
            c.add(Calendar.MINUTE, UPDATE_ALARM_TIMEOUT);
            AlarmManager alarm = (AlarmManager) mAppContext.getSystemService(Context.ALARM_SERVICE);
            alarm.setExact(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);

            disableKioskMode();
        } else {
            removeFirstElement();
            String filePath = kioskPayLoadObj.payload.objectForKey("app_file_path").toString();
            AppsManager.getInstance(mAppContext).installAppSilently(filePath);
        }
        LogUtil.debug(TAG, "upgradeKioskApp-->end");
    }


    /**
     * Sets the head's waiting status before any agent call, so the callback knows which phase it
     * completes. On return, callers treat APPLIED or ERROR as meaning no callback is due. With a
     * null agent nothing changes and the head stays PROCESSING.
     */
    private void applyKioskPolicy(DeviceKioskMode kioskMode, KioskPayLoadObj kioskPayLoadObj) {
        LogUtil.debug(TAG, "applyKioskPolicy-->begin");
        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        ISAFEAgentService agentService = manager.getAgentService();
        if (agentService == null) {
            LogUtil.warning(TAG, "agentService is null");
        } else {
            try {
                boolean isKioskModeActive = agentService.isKioskModeEnabled();
                // For a disabling policy, an active kiosk is disabled and the row marked PENDING,
                // while an inactive one is marked APPLIED at once with no callback. For an
                // enabling policy, an active kiosk is first disabled and marked PENDING, and
                // handleDisableKioskCallBack then calls this method again to do the enable.
                if (kioskMode.isKioskModeEnabled == false) {
                    kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT;
                    LogUtil.info(TAG, "Disbale Kiosk Mode policy sent from cloud ");
                    if(isKioskModeActive) {
                        disableKioskMode();
                        updateKioskPolicy(DeviceKioskMode.PolicyState.PENDING);
                    } else {
                        updateKioskPolicy(DeviceKioskMode.PolicyState.APPLIED);
                    }
                    return;
                } else {
                    kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.WAITING_KIOSK_ENABLE_RESULT;
                    if(isKioskModeActive) {
                        disableKioskMode();
                        updateKioskPolicy(DeviceKioskMode.PolicyState.PENDING);
                        return;
                    } else {
                        // For an MDM kiosk the launcher alias is enabled before the enable call;
                        // cleanUpMDMKioskOnFailure undoes it if the enable fails.
                        if (kioskMode.kioskType == DeviceKioskMode.KioskType.MDM) {
                            TelravioApplication application = TelravioApplication.getAppInstance();
                            ComponentName componentName = new ComponentName(application, "com.telravio.directcontrol.TelravioAlias");
                            PackageManager packageManager = application.getPackageManager();
                            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                            mIsMDMInKioskMode = true;
                        }
                        // The immediate boolean is only logged; the row stays PENDING until the
                        // enable callback decides the outcome.
                        boolean result = agentService.enableKioskMode(kioskMode.kioskPackage);
                        updateKioskPolicy(DeviceKioskMode.PolicyState.PENDING);
                        LogUtil.debug(TAG, " enableKioskMode result=" + result);
                    }
                }
            } catch (RemoteException e) {
                // Any agent exception ends in ERROR, which callers treat as finished with no
                // callback due.
                LogUtil.error(TAG, "RemoteException" + e);
                cleanUpMDMKioskOnFailure(kioskMode);
                updateKioskPolicy(DeviceKioskMode.PolicyState.ERROR);
            }
            LogUtil.debug(TAG, "applyKioskPolicy-->end");
        }
    }

    /**
     * Returns false for a null agent or a RemoteException. The upgrade path calls it and handles
     * the outcome in handleEnableKioskCallBack.
     */
    private boolean enableKioskMode(String pkgName) {
        boolean result = false;
        try {
            SamsungAgentManager manager = SamsungAgentManager.getInstance();
            ISAFEAgentService agentService = manager.getAgentService();
            if (agentService == null) {
                LogUtil.warning(TAG, "agentService is null");
            } else {
                result = agentService.enableKioskMode(pkgName);
            }
        } catch (RemoteException e) {
            LogUtil.error(TAG, "RemoteException" + e);
        }
        return result;
    }

    /**
     * Returns the agent's disable result, or false when the agent is missing, kiosk mode is
     * already off or the call throws.
     */
    private boolean disableKioskMode() {
        boolean result = false;
        LogUtil.debug(TAG, "disableKioskMode-->begin");
        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        ISAFEAgentService agentService = manager.getAgentService();
        if (agentService == null) {
            LogUtil.warning(TAG, "mAgentService is null");
        } else {
            try {
                // When the kiosk home is this app, the launcher alias is disabled before kiosk
                // mode is left; the head then waits for handleDisableKioskCallBack.
                if(agentService.isKioskModeEnabled()) {
                    TelravioApplication application = TelravioApplication.getAppInstance();
                    String kioskHomePkg = agentService.getKioskHomePackage();
                    if(StringUtils.equals(kioskHomePkg, application.getPackageName())) {
                        ComponentName componentName = new ComponentName(application, "com.telravio.directcontrol.TelravioAlias");
                        PackageManager packageManager = application.getPackageManager();
                        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                        mIsMDMInKioskMode = false;
                    }
                    result = agentService.disableKioskMode();
                    LogUtil.info(TAG, "disable kiosk mode result=" + result);
                } else {
                    // Kiosk mode is already off, so no disable result will come and a head waiting
                    // for one is removed here. A PROCESSING head, such as a started upgrade,
                    // stays.
                    KioskPayLoadObj kioskPayLoadObj = getFirstElement();
                    if (kioskPayLoadObj != null &&
                            kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT) {
                        removeFirstElement();
                    }
                }
            } catch (RemoteException e) {
                LogUtil.error(TAG, "RemoteException" + e);
            }
            LogUtil.debug(TAG, "disableKioskMode-->end");
        }
        return result;
    }

    /**
     * Merges the received flags into the stored rows. A stored key that is also received keeps its
     * row; its value is updated and its set result reset only if the value changed. A stored key
     * no longer received is dropped and, if supported, set back to true on the agent. Example:
     * stored {1202:false, applied} and received {1202:false, 1204:true} keep 1202 as applied and
     * add 1204 unset.
     */
    private void storeKioskRestrictionPolicy(NSDictionary a_policy) {
        LogUtil.debug(TAG, "storeKioskRestrictionPolicy-->begin");
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> safeList2 =
                dbAdapter.getProfilePoliciesSAFE(25);
        List<SimplePolicyObject> kioskNewRestrictionList = getKioskRestrictionPolicy(a_policy);
        Iterator<SimplePolicyObject> iterator = safeList2.iterator();
        while (iterator.hasNext()){
            SimplePolicyObject objectInDB = iterator.next();
            // syncObject removes each matched entry from the received list, so only unmatched ones
            // remain to append.
            if (!syncObject(objectInDB, kioskNewRestrictionList) ) {
                iterator.remove();
                if(objectInDB.mPolicySupported) {
                    setPolicyValue(objectInDB.mPolicyName, true);
                }
            }
        }
        // The whole category is deleted and rewritten rather than updated row by row, so dropped
        // keys disappear from the table.
        safeList2.addAll(kioskNewRestrictionList);
        dbAdapter.delete("profile", "profiletype=?",
                new String[] { String.valueOf(25) });
        dbAdapter.insertPolicyData2("profile", safeList2);
        LogUtil.debug(TAG, "storeKioskRestrictionPolicy-->end");
    }

    /**
     * Only names from mPolicyList that appear in the payload produce rows, in table order; each
     * value must be an NSNumber or the cast throws. New rows start supported and unset, so
     * loadSafeKioskRestrictionPolicies applies them.
     */
    private ArrayList<SimplePolicyObject> getKioskRestrictionPolicy(NSDictionary a_policy) {
        ArrayList<SimplePolicyObject> safeRestrictionPolicyList = new ArrayList<>();
        for (int i = 0; i < mPolicyList.length; i++) {
            String policyName = (String)mPolicyList[i][POLICY_NAME];
            int policyKey = (int) mPolicyList[i][POLICY_KEY];

            if (a_policy.objectForKey(policyName) != null) {
                LogUtil.debug(TAG, "policyName:" + policyName + "  policyKey:" + policyKey);
                boolean bValue = ((NSNumber) a_policy.objectForKey(policyName)).boolValue();
                SimplePolicyObject object = new SimplePolicyObject();
                object.mPolicyName = policyKey;
                object.mPolicyValue = String.valueOf(bValue);
                object.mPolicyCategory = 25;
                object.mPolicySupported = true;
                object.mPolicySetResult = false;
                safeRestrictionPolicyList.add(object);
            }
        }
        return safeRestrictionPolicyList;
    }

    /**
     * Compares values ignoring case and returns false when the stored key was not received. The
     * removal inside the for-each is followed by break, so iteration never continues over the
     * changed list.
     */
    private boolean syncObject(SimplePolicyObject objectInDB,
                               List<SimplePolicyObject> objectArrayNew){
        boolean matched = false;
        for(SimplePolicyObject objectNew : objectArrayNew){
            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                if (!objectNew.mPolicyValue.equalsIgnoreCase(objectInDB.mPolicyValue)) {
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                }
                objectArrayNew.remove(objectNew);
                matched = true;
                break;
            }
        }
        return matched;
    }

    /**
     * Turns a restriction key into one agent call and returns false for a null agent, an unknown
     * key or a RemoteException.
     */
    private boolean setPolicyValue(int policyKey, boolean bValue) {
        LogUtil.debug(TAG, "setPolicyValue:" + policyKey + ":" +bValue);
        boolean result = false;

        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        ISAFEAgentService agentService = manager.getAgentService();
        ADevice.getInstance(mAppContext);
        if (agentService == null) {
            LogUtil.warning(TAG, "agentService is null");
            return result;
        }

        try {
            switch (policyKey) {
                case 1202:
                    result = agentService.allowMultiWindowMode(bValue);
                    break;
                // The agent methods hide, so a visibility value is passed inverted. On SAFE V3
                // both bar keys map to hideSystemBar.
                case 1204:
                    if(KnoxVersionUtil.isSafeV3()){
                        result = agentService.hideSystemBar(!(bValue));
                    }else{
                        result = agentService.hideNavigationBar(!(bValue));
                    }
                    break;
                case 1203:
                    result = agentService.allowTaskManager(bValue);
                    break;
                case 1205:
                    if(KnoxVersionUtil.isSafeV3()){
                        result = agentService.hideSystemBar(!(bValue));
                    }else{
                        result = agentService.hideStatusBar(!(bValue));
                    }
                    break;
                case 1206:
                    result = agentService.hideSystemBar(!(bValue));
                    break;
                default:
                    LogUtil.debug(TAG, "policyKey=" + policyKey + "not found!");
                    break;
            }
        } catch(RemoteException remoteException ){
            LogUtil.debug(TAG, remoteException);
        }
        return result;
    }

    /**
     * Recomputes support per key from the Knox version checks; keys not listed keep their stored
     * flag.
     */
    private void checkPolicyForSupport(List<SimplePolicyObject> array) {
        for (SimplePolicyObject object: array) {
            switch (object.mPolicyName) {
                case 1202:
                    object.mPolicySupported = KnoxVersionUtil.isKnox10OrPlus();
                    break;
                case 1204:
                case 1205:
                    object.mPolicySupported = KnoxVersionUtil.isSafeOrPlus();
                    break;
                case 1203:
                    object.mPolicySupported = KnoxVersionUtil.isSafeOrPlus();
                    // When isKnox25OrPlus holds, key 1203 also needs the task manager package
                    // installed.
                    if (object.mPolicySupported) {
                        if (KnoxVersionUtil.isKnox25OrPlus()) {
                            object.mPolicySupported = GenericUtil.checkPackageExistence(SAMSUNG_TASK_MANAGER_PACKAGE_NAME);
                        }
                    }
                    break;
            }
            // An unsupported row has its set result cleared, so it never counts as applied.
            if (!object.mPolicySupported)
            {
                object.mPolicySetResult = false;
            }
            LogUtil.debug(TAG, "checkPolicyForSupport: " + object.toString());

        }
    }

    /**
     * A result of 0 is handled as success and anything else as failure.
     */
    public synchronized void handleDisableKioskCallBack(int result) {
        LogUtil.debug(TAG, "handleDisableKioskCallBack-begin");
        DeviceKioskMode kioskModePolicy = getKioskPolicy();
        KioskPayLoadObj kioskPayLoadObj = getFirstElement();
        if(result == 0) {
            LogUtil.info(TAG, "Kiosk mode is disabled");
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.WAITING_KIOSK_ENABLE_RESULT) {
                // A new kiosk policy is waiting to be enabled
                LogUtil.info(TAG, "Continue to apply kiosk mode selected:" + (kioskModePolicy != null ? kioskModePolicy.kioskType.ordinal() : -1));
                // This is the second phase of an enable that first had to disable an active kiosk.
                // Kiosk mode is now off, so applyKioskPolicy enables it and the head keeps waiting
                // for the enable callback.
                applyKioskPolicy(kioskModePolicy, kioskPayLoadObj);
                // A failed apply sends no enable callback, so the head is finished here.
                if (kioskModePolicy != null && kioskModePolicy.policyState == DeviceKioskMode.PolicyState.ERROR) {
                    removeFirstElement();
                    processNextKioskPolicy();
                }
                // Returns before the common tail, so compliance and the broadcast wait for the
                // enable callback.
                return;
            } else if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.policyEvent == KioskPolicyEvent.KIOSK_UPGRADE) {
                // Switch to default kiosk while the kiosk app is upgraded
                updateKioskPolicy(DeviceKioskMode.PolicyState.PENDING);
                // The stored policy stays PENDING through the app install, which keeps it eligible
                // for reapplyKioskPolicy afterwards. The enable callback installs the app and
                // drops the head.
                enableKioskMode(StringUtils.EMPTY);
                return;
            } else if (kioskModePolicy != null && !kioskModePolicy.isKioskModeEnabled) {
                // Kiosk mode is disabled by policy, so mark it as APPLIED
                updateKioskPolicy(DeviceKioskMode.PolicyState.APPLIED);
            }
        } else {
            LogUtil.error(TAG, "Error occured when disabling kiosk");
            // An upgrade that cannot leave kiosk mode is abandoned without installing, and the
            // stored state is left as it was.
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.policyEvent == KioskPolicyEvent.KIOSK_UPGRADE) {
                LogUtil.error(TAG, "Could not switch out of kiosk mode to go ahead with upgrade");
                removeFirstElement();
                processNextKioskPolicy();
                return;
            }
            updateKioskPolicy(DeviceKioskMode.PolicyState.ERROR);
            // No enable callback follows a failed disable, so the head is finished below.
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.WAITING_KIOSK_ENABLE_RESULT) {
                // Turning the status into WAITING_KIOSK_DISABLE_RESULT lets the common tail below
                // remove the head.
                kioskPayLoadObj.currentStatus = KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT;
            }
        }
        // Compliance is recomputed and the update broadcast before the head is removed and the
        // next item started.
        checkPolicyCompliance();
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(new Intent("ACTION_POLICY_UPDATE"));
        // A head still marked WAITING_KIOSK_ENABLE_RESULT is not removed here.
        if (kioskPayLoadObj != null &&
                kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.WAITING_KIOSK_DISABLE_RESULT) {
            removeFirstElement();
            processNextKioskPolicy();
        }
        LogUtil.debug(TAG, "handleDisableKioskCallBack-end");
    }

    /**
     * A result of 0 is handled as success. An upgrade item is always finished here, installing the
     * app whether or not the enable succeeded. Otherwise the state becomes APPLIED or ERROR, and a
     * head waiting for the enable result is removed.
     */
    public synchronized  void handleEnableKioskCallBack(int result) {
        LogUtil.debug(TAG, "handleEnableKioskCallBack-begin");
        DeviceKioskMode kioskModePolicy = getKioskPolicy();
        KioskPayLoadObj kioskPayLoadObj = getFirstElement();

        if(result == 0) {
            LogUtil.info(TAG, "Kiosk mode enabled!!!!");
            if (kioskModePolicy != null && kioskModePolicy.kioskType == DeviceKioskMode.KioskType.DEFAULT) {
                // For default kiosk policy, need to send application shortcut
                ProfileController controller = ProfileManager.getProfileController();
                // Each reload goes through the policy controller registered under its payload id
                // and is skipped when that controller is not of the expected type.
                AbstractPolicyController policyController = controller.getPolicyController("com.telravio.mobile.app.safe");
                if (policyController instanceof ApplicationPolicyController) {
                    ((ApplicationPolicyController) policyController).reApplyApplicationShortCutPolicies();
                }
                // We also need to reload bookmark policies since kiosk mode changed
                // Need to check kiosk policy again, ApplicationShortCutPolicy may need to switch out of kiosk mode.
                DeviceKioskMode kioskMode = getKioskPolicy();
                if (kioskMode != null && kioskMode.kioskType == DeviceKioskMode.KioskType.DEFAULT) {
                    policyController = controller.getPolicyController("com.telravio.mobile.bookmarks.safe");
                    if (policyController instanceof BookmarksPolicyController) {
                        LogUtil.info(TAG, "Reload Bookmark policies when kiosk mode enabled");
                        ((BookmarksPolicyController)policyController).reLoadPolicies();
                    }
                }
            }

            // During an upgrade this enable was the switch to the default kiosk. The app is
            // installed and the item dropped without marking APPLIED, and the early return skips
            // the broadcast.
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.policyEvent == KioskPolicyEvent.KIOSK_UPGRADE) {
                NSObject appLocation = kioskPayLoadObj.payload.objectForKey("app_file_path");
                String filePath = appLocation.toString();
                AppsManager.getInstance(mAppContext).installAppSilently(filePath);
                removeFirstElement();
                processNextKioskPolicy();
                return;
            }
            updateKioskPolicy(DeviceKioskMode.PolicyState.APPLIED);

        } else {
            LogUtil.error(TAG, "Enabling kiosk mode failed");
            // The upgrade ends the same way as on success, and the stored state is left unchanged.
            if (kioskPayLoadObj != null &&
                    kioskPayLoadObj.policyEvent == KioskPolicyEvent.KIOSK_UPGRADE) {
                LogUtil.error(TAG, "Could not switch to default kiosk during upgrade app, but going ahead with app installation");
                NSObject appLocation = kioskPayLoadObj.payload.objectForKey("app_file_path");
                String filePath = appLocation.toString();
                AppsManager.getInstance(mAppContext).installAppSilently(filePath);
                removeFirstElement();
                processNextKioskPolicy();
                return;
            }
            // Undoes the launcher alias enabled for an MDM kiosk in applyKioskPolicy before
            // marking ERROR.
            cleanUpMDMKioskOnFailure(kioskModePolicy);
            updateKioskPolicy(DeviceKioskMode.PolicyState.ERROR);
        }
        checkPolicyCompliance();
        LocalBroadcastManager.getInstance(mAppContext).sendBroadcast(new Intent("ACTION_POLICY_UPDATE"));
        // Only an item that was waiting for this result is finished here.
        if (kioskPayLoadObj != null &&
                kioskPayLoadObj.currentStatus == KioskPolicyProcessingStatus.WAITING_KIOSK_ENABLE_RESULT) {
            removeFirstElement();
            processNextKioskPolicy();
        }
        LogUtil.debug(TAG, "handleEnableKioskCallBack-end");
    }

    /**
     * Only MDM-type policies enable the alias, so other types are left untouched.
     */
    private void cleanUpMDMKioskOnFailure(DeviceKioskMode kioskModePolicy) {
        if (kioskModePolicy != null && kioskModePolicy.kioskType.ordinal() == DeviceKioskMode.KioskType.MDM.ordinal()) {
            LogUtil.info(TAG, "remove MDM home screen launcher capability on enable MDM kiosk mode failure ");
            TelravioApplication application = TelravioApplication.getAppInstance();
            ComponentName componentName = new ComponentName(application, "com.telravio.directcontrol.TelravioAlias");
            PackageManager packageManager = application.getPackageManager();
            packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            mIsMDMInKioskMode = false;
        }
    }

    /**
     * Reconciles the received KioskMode with the stored row and writes the state that
     * installKioskPolicy acts on; it applies nothing itself.
     */
    private synchronized void syncPolicyWithCloud(DeviceKioskMode kioskModeReceived) {
       DeviceKioskMode kioskModePolicy = getKioskPolicy();

        if(kioskModePolicy != null && kioskModeReceived != null) {
            // When the policies match by DeviceKioskMode.equals and the stored one is neither
            // ERROR nor PENDING, only an auto-update flag or update-time change makes it UPDATE.
            // Otherwise it becomes NEW and is fully reapplied. Example: stored APPLIED and an
            // equal received policy with a new appUpdateTime give UPDATE; stored ERROR and an
            // equal received policy give NEW.
            if(kioskModePolicy.equals(kioskModeReceived) && kioskModePolicy.policyState.ordinal() != DeviceKioskMode.PolicyState.ERROR.ordinal() && kioskModePolicy.policyState.ordinal() != DeviceKioskMode.PolicyState.PENDING.ordinal()) {
                if (kioskModePolicy.isDisableAutoUpdate != kioskModeReceived.isDisableAutoUpdate || !kioskModePolicy.appUpdateTime.equals(kioskModeReceived.appUpdateTime)) {
                    kioskModeReceived.policyState = DeviceKioskMode.PolicyState.UPDATE;
                    long updated = updateKioskPolicy(kioskModeReceived);
                    LogUtil.debug(TAG, "syncPolicyWithCloud updated " + updated);
                } else {
                    LogUtil.debug(TAG, "syncPolicyWithCloud not changed");
                }
            }  else {
                kioskModeReceived.policyState = DeviceKioskMode.PolicyState.NEW;
                long updated = updateKioskPolicy(kioskModeReceived);
                LogUtil.debug(TAG, "syncPolicyWithCloud updated to new " + updated);
           }
        } else if(kioskModeReceived != null) {
            // With nothing stored, the received object is inserted with whatever state it already
            // carries; NEW is not forced here.
            long updated = updateKioskPolicy(kioskModeReceived);
            LogUtil.debug(TAG, "syncPolicyWithCloud insert New: " + updated);
        } else if (kioskModePolicy != null) {
                // A profile without KioskMode marks the stored row DELETE for installKioskPolicy.
                updateKioskPolicy(DeviceKioskMode.PolicyState.DELETE);
                LogUtil.debug(TAG, "syncPolicyWithCloud mark to delete");
        }
    }

    /**
     * Changes the cached row's state and writes it. With no cached row the change is dropped, for
     * example after deleteKioskPolicy.
     */
    private synchronized void updateKioskPolicy(DeviceKioskMode.PolicyState policyState) {
        if(mKioskModeInDb != null) {
            LogUtil.debug(TAG, "updateKioskPolicy new state: " + policyState);
            mKioskModeInDb.policyState = policyState;
            updateKioskPolicy(mKioskModeInDb);
        } else {
            LogUtil.warning(TAG, "updateKioskPolicy is null: " + policyState);
        }
    }

    /**
     * Updates when a row is cached, otherwise inserts, and either way the passed object becomes
     * the cache. Returns the affected row count or the insert result.
     */
    private synchronized long updateKioskPolicy(@NonNull DeviceKioskMode kioskModePolicy) {
        long rowUpdated;
        if(mKioskModeInDb != null) {
            ContentValues cv = kioskModePolicy.toContentValues();
            // With no selection, every row in the kiosk table is updated.
            rowUpdated = mDbAdapter.update("kiosk", cv,null,null);
            LogUtil.debug(TAG, "updateKioskPolicy existing policy: " + rowUpdated);
        } else {
            rowUpdated = mDbAdapter.insert("kiosk", kioskModePolicy.toContentValues());
            LogUtil.debug(TAG, "insert new policy: " + rowUpdated);
        }
        mKioskModeInDb = kioskModePolicy;
        return rowUpdated;
    }

    /**
     * Empties the kiosk table and the cache, so later state-only updates do nothing until a new
     * policy is inserted.
     */
    private synchronized void deleteKioskPolicy() {
        int rowDeleted = mDbAdapter.clear("kiosk");
        mKioskModeInDb = null;
        LogUtil.debug(TAG, "deleteKioskPolicy " + rowDeleted);
    }

    /**
     * Returns null on an empty queue instead of throwing.
     */
    private KioskPayLoadObj getFirstElement() {
        KioskPayLoadObj kioskPayLoadObj = null;
        if (!mKioskPolicy.isEmpty()) {
            kioskPayLoadObj = mKioskPolicy.getFirst();
        }
        return kioskPayLoadObj;
    }

    /**
     * Returns null on an empty queue instead of throwing.
     */
    private KioskPayLoadObj removeFirstElement() {
        KioskPayLoadObj kioskPayLoadObj = null;
        if (!mKioskPolicy.isEmpty()) {
            kioskPayLoadObj = mKioskPolicy.removeFirst();
        }
        return kioskPayLoadObj;
    }

    /**
     * Sets every supported restriction back to true on the agent, then deletes the category's
     * rows.
     */
    private void clearSafeKioskRestrictionPolicy() {
        LogUtil.debug(TAG, "clearSafeKioskRestrictionPolicy-begin");
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> safeList =
                dbAdapter.getProfilePoliciesSAFE(25);

        checkPolicyForSupport(safeList);
        for (SimplePolicyObject object : safeList) {
            if(object.mPolicySupported) {
                setPolicyValue(object.mPolicyName, true);
            }

        }
        dbAdapter.delete("profile", "profiletype=?",
                new String[] { String.valueOf(25) });
        // This query only logs how many rows remain after the delete.
        HashMap<Integer,String> map= dbAdapter.getProfilePolicies(25);
        LogUtil.debug(TAG, "safe: map.size() = " + map.size());
        LogUtil.debug(TAG, "clearSafeKioskRestrictionPolicy-end");
    }

    /**
     * Drops the head whatever its status, undoes an MDM launcher alias, marks any stored policy
     * ERROR and starts the next item.
     */
    public void handleUnexpectedKioskError(int result) {
        LogUtil.debug(TAG, "handleUnexpectedKioskError-begin");
        DeviceKioskMode kioskModePolicy = getKioskPolicy();
        KioskPayLoadObj kioskPayLoadObj = getFirstElement();

        if(kioskPayLoadObj != null) {
            removeFirstElement();
        }
        if(kioskModePolicy != null) {
            cleanUpMDMKioskOnFailure(kioskModePolicy);
            updateKioskPolicy(DeviceKioskMode.PolicyState.ERROR);
        }
        processNextKioskPolicy();
        LogUtil.debug(TAG, "handleUnexpectedKioskError-end");
    }

}
