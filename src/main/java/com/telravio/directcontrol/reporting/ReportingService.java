package com.telravio.directcontrol.reporting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.http.CertPinningManager;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.ReportResult;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.MobileManagerUpgrade;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.appstore.AppsNotificationManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DataExporter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.otp.OtpManager;
import com.telravio.directcontrol.passwordnotification.PasswordNotificationManager;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.ApplicationInfoCollector;
import com.telravio.directcontrol.utilities.BluetoothUtil;
import com.telravio.directcontrol.utilities.NetworkUtils;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.telravio.directcontrol.wifi.samsung.WifiBugHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An [IntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class ReportingService extends CommonIntentService {

    /**
     * Besides logging, this value selects the job id in JobIdConstants.jobIds.
     */
    private static final String TAG = "ReportingService";

    /** get the latest setting from server and update */
    public static final String ACTION_GET_CLOUD_SETTING = "com.telravio.directcontrol.action.GET_CLOUD_SETTING";

    /** Callhome... get the latest settings and report device information */
    public final static String ACTION_CALL_HOME = "com.telravio.directcontrol.action.CALL_HOME"; 
    
    /**
     * Send the last known location to the cloud
     */
    public final static String ACTION_LOCATION_CALLBACK = "com.telravio.directcontrol.action.LOCATION_CALLBACK";

    /**
     * Send a report to the cloud on EAS id if it needed update
     */
    public final static String ACTION_REPORT_EAS_ID = "com.telravio.directcontrol.action.REPORT_EAS_ID";

    /**
     * Send a report to the cloud on C2DM token if there token needed to update
     */
    public final static String ACTION_REPORT_C2DM_TOKEN = "com.telravio.directcontrol.action.REPORT_C2DM_TOKEN";

    /**
     * Send a report to the cloud on AFW info if it needed to update
     */
    public final static String ACTION_REPORT_AFW_INFO = "com.telravio.directcontrol.action.REPORT_AFW_INFO";

    /**
     * Send a report to the cloud on Admin App locking info if it needed to update
     */
    public final static String ACTION_REPORT_ADMIN_APP_LOCK = "com.telravio.directcontrol.action.REPORT_ADMIN_APP_LOCK";

    /**
     * Send a report to the cloud and update the Location tracking setting by admin
     */
    public final static String ACTION_REPORT_ADMIN_LOCATION_TRACKING_STATUS = "com.telravio.directcontrol.action.ADMIN_LOCATION_TRACKING_STATUS";

    /**
     * Send the device compliance report to the cloud
     */
    public final static String ACTION_REPORT_COMPLIANCE = "com.telravio.directcontrol.action.REPORT_COMPLIANCE";

    /**
     * Reports device time zone to the cloud
     */
    public final static String ACTION_REPORT_TIMEZONE = "com.telravio.directcontrol.action.ACTION_REPORT_TIMEZONE";

    public final static String EXTRA_KEY_LOCATION_UPDATE = "LOCATION_UPDATE";

    public static final String KEY_REPORT_INSTALLED_APP_INFO = "ReportInstalledAppInfo";
    public static final String KEY_REPORT_INSTALLED_APP_INFO_EXTRA = "ReportInstalledAppInfoExtra";

    private TelravioRestService mRestService = null;
    private ADevice mDevice;
    private DeviceProfile deviceProfile; 
    
    /**
     * reason why start reporting
     */
    private ReportingManager.ReportingEventType mReportingTypeEvent;
    public static final String ACTION_REPORT_DEVICE_ACTIVITIES = "com.telravio.directcontrol.action.ACTION_REPORT_DEVICE_ACTIVITIES" ;

    private static final int DEVICE_STATUS_TERMINATED = 0x4;

    private static final int ERROR_CODE_USER_LOCKED = -10;

    private static final int ERROR_CODE_DELETE_DEVICE_AP = -2;
    private static final int ERROR_CODE_DISABLE_USER_ADUC = -5;

    private static final int ERROR_TENANT_DISABLED = -15;

	
	/**
     * Starts the service to perform a specific task passed in by the intent.
     *
     * @param context application context
     * @param intent The Intent specifying which operation to run in this service 
     */
    public static void startWakefulService(@NonNull Context context, @NonNull Intent intent) {
        LogUtil.debug(TAG, "starting service");
        // TAG is also the key for the job id, so renaming TAG changes which job id this service is
        // enqueued with.
        enqueueWork(context, ReportingService.class, JobIdConstants.jobIds.get(TAG), intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Work arriving before the user is authenticated is dropped, not queued for later.
        if (intent == null || !AppUtils.isAuthenticated()) {
            return;
        }
        
        // These fields are reassigned for every work item, so each action uses the event type
        // carried by its own intent.
        mDevice = ADevice.getInstance(this);
        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
        mRestService = RestServiceFactory.createRestService(this);
        // Null when the intent carries no "repoting_event_type" extra. sendReport then adds no
        // ReportingEvent field.
        mReportingTypeEvent = (ReportingManager.ReportingEventType) intent.getSerializableExtra("repoting_event_type");
        
       
        String action = intent.getAction();
        if (action != null) {
            LogUtil.info(TAG, "Report action: " + action);
            // Actions not listed here are ignored.
            switch (action) {
            case ACTION_CALL_HOME: {
                // The early return inside prepareCallHome skips only the remaining preparation
                // steps. startCallHome is still called right after it.
                prepareCallHome(intent);
                startCallHome(intent.getExtras());
                break;
            }

			case ACTION_REPORT_C2DM_TOKEN: {
                LogUtil.info(TAG, "Report action: report c2dm token");
                startReportingC2DMToken();
                break;
            }
            case ACTION_LOCATION_CALLBACK: {
                sendLocationUpdate();
                break;
            }
            case ACTION_REPORT_EAS_ID:{
                startReportingEasId();
                break;
            }
            case ACTION_REPORT_AFW_INFO:{
                startReportingAFWInfo();
                break;
            }
            case ACTION_REPORT_ADMIN_APP_LOCK: {
                startReportAdminAppLock();
                break;
            }
            case ACTION_GET_CLOUD_SETTING: {
                startGetCloudSetting();
                break;
            }
            case ACTION_REPORT_ADMIN_LOCATION_TRACKING_STATUS:
                startReportAdminLocationTracking();
                break;
            case ACTION_REPORT_COMPLIANCE:
                startReportCompliance();
                break;
            case ACTION_REPORT_TIMEZONE:
                startReportTimeZone();
                break;
            case ACTION_REPORT_DEVICE_ACTIVITIES:
                startReportDeviceActivities();
                break;
            }
        }
    }

    /**
     * Do the preparation work before reporting data to the cloud. In this function, we will check client needs to be upgraded
     * @param intent ReportingService Intent
     */
    private void prepareCallHome(Intent intent) {
        // If triggered, check for upgrades first. 
        if (intent.getBooleanExtra("ClientUpdateCheck", false)) {
            LogUtil.info(TAG, "Perform self update service.");
            SelfUpdateService.regularUpdateCheck(this);
        }

        // Determine if Samsung agent needs to be upgraded. When this is true, we won't do a full callhome.
        Context context = TelravioApplication.getAppInstance();
        SamsungAgentManager samsungmanager = SamsungAgentManager.getInstance();
        if (!ELMUtils.isELMSupported(context) && samsungmanager.isSAFEDevice() && samsungmanager.isAgentUpgradable()) {
            LogUtil.info(TAG, "Samsung Agent need upgrade.");
            // Listeners get "repoting_done" with the event type, but without the location time or
            // app list extras that sendReport adds.
            Intent reportingCompletedIntent = new Intent("repoting_done");
            reportingCompletedIntent.putExtra("repoting_event_type", mReportingTypeEvent);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reportingCompletedIntent);
            return;
        }
        
        boolean attestationCheck= intent.getBooleanExtra("AttestationCheck", false);
    	boolean skipAttestation = TelravioPreferenceUtils.getBoolean("PREF_SKIP_ATTESTATION", false);
    	// The skip flag also comes from an earlier settings fetch (skipAttestation).
    	if (attestationCheck && !skipAttestation) {
    		// Kick start the activity to show dialog for attestation
    		AttestationUtil.startAttestation();
    	}

        boolean licenseCheck = intent.getBooleanExtra("LicenseCheck", false);
        boolean isLicenceCheckedEnforced = TelravioPreferenceUtils.getBoolean("PREF_ENFORCE_LICENSING_CHECK", false);
        // The enforcement flag is stored from an earlier settings fetch. Before the first one it
        // defaults to false and no license check runs.
        if(licenseCheck && isLicenceCheckedEnforced) {
            KLMSUtil.startLicenseActivation("com.telravio.directcontrol.activate.knoxlicense", this);
            LogUtil.debug(TAG, "Start licensing check.");
        }

        boolean isAfwAccountSyncReq = intent.getBooleanExtra("AfwAccountSync", false);
        if (isAfwAccountSyncReq) {
            LogUtil.info(TAG, "Perform afw account sync check as part of daily reporting.");
            AfwManager.getInstance().syncAfwUserAccountState();
        }

        // Only ENROLLMENT and MANUAL_REFRESH flip Bluetooth. Every other event type does nothing
        // here.
        if (mReportingTypeEvent != null) switch (mReportingTypeEvent) {
            case ENROLLMENT:
            case MANUAL_REFRESH:
                // Bluetooth is left alone while an AFW enrollment is still in progress.
                if(!AfwUtils.isAfwEnrolling(getApplicationContext()))
                {
                    BluetoothUtil.flipBluetooth(getApplicationContext());
                }
                break;
        }
    }
      
    /**
     * Report data to the cloud and/or retrieve profiles from cloud for enrollment after get data from DailyReportManager
     * @param bundle the data containing info on what needs to be reported and what needs to be retrieved from the cloud
     */
    private void startCallHome(final Bundle bundle) {
        LogUtil.debug(TAG, "startCallHome-begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
 
        // Runs once DailyReportManager has collected the data. Any failure raises
        // ACTION_REPORTING_ERROR and then goes through the network-state handling.
        reportmanager.setDailyReportListener( data -> {
                try {
                    LogUtil.debug(TAG, "onReport-begin");
                    // This only logs the condition; the report still proceeds on whatever thread
                    // called back.
                    if(Looper.myLooper()!=null && Looper.myLooper() == Looper.getMainLooper()) {
                        LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
                    }
                    // container state change and boot reports do not retrieve the cloud settings
                    if(mReportingTypeEvent == ReportingManager.ReportingEventType.CONTAINER_STATE_CHANGE ||
                            mReportingTypeEvent == ReportingManager.ReportingEventType.ONBOOT) {
                        // These two events send the report but skip the settings fetch.
                        sendReport(data, true, false);
                    }else{
                        sendReport(data, true, true);
                    }
                    // The flag is cleared only after the policy request succeeds, so a failed
                    // request is tried again on the next call home.
                    if (TelravioPreferenceUtils.getBoolean("PREF_REAPPLY_GP_NETWORK", false)) {
                        // reapply network gp
                        boolean success = doAskForAlltheAvaiablePolicies();
                        if (success) {
                            TelravioPreferenceUtils.putBoolean("PREF_REAPPLY_GP_NETWORK", false);
                        }
                    }

                    // This is skipped when sendReport throws, so commands are retrieved only after
                    // a report that completed.
                    retrieveMDMCommand();
                } catch (Exception e) {
                    LocalBroadcastManager.getInstance(ReportingService.this.getApplicationContext()).sendBroadcast(new Intent("ACTION_REPORTING_ERROR"));
                    handleReportException(e);
                }
            LogUtil.debug(TAG, "onReport-end");
        });
        reportmanager.send(bundle);
        LogUtil.debug(TAG, "startCallHome-end");
    }

    /**
     * Retrieves and processes the MDM commands
     */
    private void retrieveMDMCommand() {
        LogUtil.debug(TAG, "retrieveMDMCommand-begin");
        
        // Gets the MDM command only if "use Telravio as MDM" is true 
        boolean mdmClient = TelravioPreferenceUtils.getBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", true);
        LogUtil.debug(TAG, "mdmClient: " + mdmClient);
        if (mdmClient) {
            // Connect to the cloud to retrieve the commands and install command
            AbstractWakefulIntentService.startWakefulService(this, MdmRetrieveService.class,
                    JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()),
                    new Intent(this, MdmRetrieveService.class));
        } else {
            Intent in = new Intent();
            in.setAction("ACTION_ENROLLMENT_UPDATE");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
        }

        // ClientCommandService is started whenever isCloud169Above returns true, whatever the MDM
        // setting.
        if (com.telravio.android.utils.AppUtils.isCloud169Above())
        {
            LogUtil.info(TAG, "Start Non MDM call home");
            AbstractWakefulIntentService.startWakefulService(this, ClientCommandService.class,
                    JobIdConstants.jobIds.get(ClientCommandService.class.getSimpleName()),
                    new Intent(this, ClientCommandService.class));
        }
        LogUtil.debug(TAG, "retrieveMDMCommand-end");
    }

    /**
     * Sends the last known location, with DeviceID set first. A map key named "DeviceID"
     * overwrites it.
     */
    private void sendLocationUpdate() {
        Map<String, Object> props = LocationController.getInstance().getLastKnownLocation();
        Set<String> propKeys = props.keySet();
        JSONObject reportProperties = new JSONObject();
        try {
            reportProperties.put("DeviceID", deviceProfile.getDeviceUDID());
            for (String key: propKeys) {
                reportProperties.put(key, props.get(key));
            }
        } catch (JSONException e) {
           LogUtil.error(TAG,e);
        }
        try {
            sendReport(reportProperties, true,true );
        } catch (Exception e) {
            // The failure is only logged. It does not go through handleReportException, so no
            // LOCAL_REPORT flag is saved and no network receiver is registered.
            LogUtil.debug(TAG, "Failure in reporting location");
        }
    }

    /**
     * Preparing the C2DM Token for sending report to the cloud
     */
    private void startReportingC2DMToken() {
        LogUtil.debug(TAG, "startReportingC2DMToken-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);

                    // check client is contacted first time
                    if(AppUtils.hasFirstContacted()) {
                        retrieveMDMCommand();
                    }
                } catch (Exception e) {
                    handleReportException(e);
                }
        });
        reportmanager.sendC2DMToken();
        LogUtil.debug(TAG, "startReportingC2DMToken-END");
    }

    /**
     * Preparing the AFW info for sending report to the cloud
     */
    private void startReportingAFWInfo() {
        LogUtil.debug(TAG, "startReportingAFWId-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendAFWInfo();
        LogUtil.debug(TAG, "startReportingAFWId-END");
    }

    /**
     * Preparing the EAS id for sending report to the cloud
     */
    private void startReportingEasId() {
        LogUtil.debug(TAG, "startReportingEasId-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendEasId();
        LogUtil.debug(TAG, "startReportingEasId-END");
    }

    /**
     * Update admin location tracking status if necessary
     */
    private void startReportAdminLocationTracking() {
        LogUtil.debug(TAG, "startReportAdminLocationTracking-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendAdminLocationTrackingOnly();
        LogUtil.debug(TAG, "startReportAdminLocationTracking-END");
    }

    /**
     * Update device compliance to the cloud
     */
    private void startReportCompliance() {
        LogUtil.debug(TAG, "startReportCompliance-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);                    
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendComplianceReportOnly();
    }

    /**
     * Update admin app lock status if necessary
     */
    private void startReportAdminAppLock() {
        LogUtil.debug(TAG, "startReportAdminAppLock-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true,false);
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendAdminAppLock();
        LogUtil.debug(TAG, "startReportAdminAppLock-END");
    }

    /**
     * A null report with updateAction false makes sendReport fetch settings without reporting
     * anything.
     */
    private void startGetCloudSetting() {
        LogUtil.debug(TAG, "startGetCloudSetting-Begin");
        try {
            sendReport(null, false, true);
        } catch (Exception e) {
            handleReportException(e);
        }
        LogUtil.debug(TAG, "startGetCloudSetting-END");
    }

    /**
     * Report time zone to the cloud
     */
    private void startReportTimeZone() {
        LogUtil.debug(TAG, "startReportTimeZone-Begin");
        DailyReportManager reportmanager = new DailyReportManager(this);
        reportmanager.setDailyReportListener(data -> {
                try {
                    sendReport(data, true, false);
                } catch (Exception e) {
                    handleReportException(e);
                }
            });
        reportmanager.sendTimeZoneOnly();
        LogUtil.debug(TAG, "startReportTimeZone-END");
    }

    /**
     * Send tenant specific important activities to cloud
     */
    private void startReportDeviceActivities() {
        LogUtil.debug(TAG,"startReportDeviceActivities-Begin");
        DailyReportManager dailyReportManager = new DailyReportManager(this);
        dailyReportManager.setDailyReportListener(data -> {
            try {
                sendReport(data, true, false);
            }
            catch (Exception e){
                handleReportException(e);
            }
        });
        dailyReportManager.sendDeviceActivities();
        LogUtil.debug(TAG,"startReportDeviceActivities-END");
    }

    /**
    * Handle the exception when reporting failed. When the network is not available, remember this
    * status of reporting to local storage and register a receiver for the network state changing action.
    * 
    * Note: the kind of exception alone does not tell whether it's a network issue, because an IOException
    * may have many causes even when the network state is fine, so the network state is checked instead.
    * 
    * @param e the exception thrown while reporting
    */
    private void handleReportException(Exception e) {
        
        LogUtil.error(TAG, e.getMessage(), e);

        // When the network is up, nothing is saved, so this report is not retried on a network
        // change.
        if (!NetworkUtils.isNetworkAvailable(this)) {//at least we known the network is not available now
            LogUtil.info(TAG,"Network is unavailable, save report locally.");
            saveReportingFailure(); 
            TelravioApplication.getAppInstance().registerNetworkStateReceiverForReporting();   
            WifiBugHandler.enabledWifiIfNeeded();
        }
        else{
            LogUtil.info(TAG,"Network is available.");    
        }
    }
    
    //return unenrollment state
    private boolean handleCallhomeError(ReportResult result) {
        // Returns true only when unenrollment was started. A null result, or a status of true or
        // null, does nothing and returns false.
        LogUtil.debug(TAG, "handleCallhomeError-begin");
        boolean needsToUnenroll = false;
        boolean hasErrorCode = false;
        if(result != null) {
            // A null status is treated as "no error reported".
            if((result.status != null && !result.status)) {
                hasErrorCode = true;
            }
            LogUtil.debug(TAG, "status in result is: "+result.status);
        }
        if (hasErrorCode) {
            switch (result.reportErrorCode) {
                // Disabling the tenant does not unenroll. It only saves the tenant status and
                // notifies listeners.
                case ERROR_TENANT_DISABLED:
                    // Set the tenant status to false
                    saveAndnotifyWhenTenantStatusChanged(false);
                    LogUtil.debug(TAG, "Tenant has been disabled, send the local broadcast out");
                    break;
                case ERROR_CODE_DELETE_DEVICE_AP:
                case ERROR_CODE_DISABLE_USER_ADUC:
                    needsToUnenroll = true;
                    // Error -5 does not unenroll while MDM is enabled; error -2 always does.
                    if (result.reportErrorCode == ERROR_CODE_DISABLE_USER_ADUC && MDMUtils.isMDMEnabled()){
                        needsToUnenroll = false;
                    }
                    if( needsToUnenroll ) {
                        // Copied into a final local so the lambda below can capture it.
                        final String msg = result.message; 
                        LogUtil.info(TAG, "unenrolling...");
                        // The toast is posted through TelravioApplication's handler rather than
                        // shown from this worker thread.
                        TelravioApplication.getHandler().post( () -> Toast.makeText(getApplicationContext(),
                                msg+" "+getString(R.string.unenrolling_now), Toast.LENGTH_LONG).show());
                        Intent intent = new Intent(getApplicationContext(), MdmRetrieveService.class);
                        // set this is unenroll process for profile
                        intent.putExtra("unenrollment", true);
                        AbstractWakefulIntentService.startWakefulService(getApplicationContext(),
                                MdmRetrieveService.class,
                                JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), intent);
                    }
                    break;
                case ERROR_CODE_USER_LOCKED:
                    LogUtil.debug(TAG, "User is locked by admin");
                    // handleUserLocked(true) runs only on the change into the locked state, not on
                    // every report that carries -10.
                    if (!AppUtils.isUserLocked()) {
                        AppUtils.handleUserLocked(true);
                    }
                    break;
                default:
                    LogUtil.debug(TAG, "error code is not handled: " + result.reportErrorCode);
            }
        }
        
        return needsToUnenroll;
    }

    /**
     * Sending reporting information to the cloud and retrieve the update from callhome.
     * 
     * @param reportinfo a JSONObject contains the information that needs to be reported to the cloud
     * @param updateAction a flag indicating whether it needs to report the data to the cloud
     * @param getAction a flag indicating whether it needs to retrieve the settings from the cloud
     */
    private void sendReport(JSONObject reportinfo, boolean updateAction, boolean getAction)
            throws IOException, JSONException, Exception {

        LogUtil.info(TAG, "sendReport-Begin" + ":" + mReportingTypeEvent);

        String reportedLocationTime = "";
        String reportedApps = "";
        boolean deviceTerminated = false;
        try {
            LogUtil.info(TAG, "Send report to cloud, updateAction="+updateAction+", getAction="+getAction);
            boolean hasError = false;

            // A null or empty report skips the update step entirely.
            if (updateAction && reportinfo != null && reportinfo.length() > 0) {
                // Unchanged reports make no network call. The cache is updated only after a
                // successful update, so a failed or rejected report still counts as changed and is
                // sent again next time.
                if(ReportingCache.getInstance().filterReportAndCheckChange(reportinfo, mReportingTypeEvent)) {
                    if (mReportingTypeEvent != null) {
                        // ReportingEvent is added only after the change check, and it is then
                        // saved into the cache together with the rest of the report.
                        reportinfo.put("ReportingEvent", mReportingTypeEvent.toString());
                    }

                    // Only the copy returned by copyAndConvertJson goes to the log; reportinfo
                    // itself is what is sent.
                    JSONObject reportInfoTruncatedCopy = DataExporter.copyAndConvertJson(reportinfo, "Token");
                    LogUtil.info(TAG, "Data reported to cloud: " + reportInfoTruncatedCopy.toString(2));
                    ReportResult result = mRestService.updateDevSettings(reportinfo);
                    //handle Boolean type result here
                    boolean value = false;
                    // status is a Boolean; null counts as failure.
                    if (result.status!= null) {
                        value=result.status;
                    }
                    LogUtil.debug(TAG, "updateDevSettings result: "+value);
                    if(value){
                        // These three steps run only after the cloud accepts the report, so unsent
                        // tokens and activities remain marked as needing a report.
                        ReportingCache.getInstance().updateCache(reportinfo);
                        updateNeedReportStatus(reportinfo);
                        updateDeviceActivitiesReportStatus(reportinfo);
                    } else {
                        // hasError becomes true only for error -2, or for -5 while MDM is
                        // disabled.
                        hasError = handleCallhomeError(result);
                    }
                } else {
                    LogUtil.info(TAG, "Report content is not changed, skipped.");
                }
            }
            
            // The settings fetch still runs after a failed update. It is skipped only when
            // handleCallhomeError has already started unenrollment.
            if (!(hasError) && getAction) {
                JSONObject params = new JSONObject().put("DeviceID", deviceProfile.getDeviceUDID());
                SamsungAgentManager samsungmanager = SamsungAgentManager.getInstance();
                // The checksum is sent only from SAFE devices. It is empty until a response has
                // carried an ELM license key.
                if (samsungmanager.isSAFEDevice()) {
                    String elmlicensechecksum =  TelravioPreferenceUtils.getString("ELM_LICENSE_CHECKSUM", "");
                    params.put("ELMLicenseChecksum", elmlicensechecksum);
                }
                // Will get the configuration from service by default
                ReportResult result = mRestService.obtainDevSettings(params);
                boolean value = false;
                if (result.status!= null) {
                    value=result.status;
                }
                if (value == true) {
                    // deviceState is checked only when status is true. A failed fetch never marks
                    // the device terminated.
                    if (result.deviceState == DEVICE_STATUS_TERMINATED) {
                        deviceTerminated = true;
                    } else {
                        deviceTerminated = false;
                    }
                }
                LogUtil.debug(TAG, "getDeviceSettings result: " + value + " Device state:" + result.deviceState);
                if (value && !deviceTerminated) {
                    //get the latest cloud version
            	    String cloudVerion = result.currentCloudVersion;
            	    LogUtil.info(TAG, "currentCloudVersion [" + cloudVerion + "]");
                    /*
                     * If callhome data has reporting frequency set, set it to pref and restart alarm
                     */
                    long currentFrequency = TelravioPreferenceUtils.getLong("pref_device_info_frequency", 0);
                    long newFrequency = result.deviceInfoFrequency;
                    // Zero or negative frequencies keep the current value. The alarm is
                    // rescheduled only when the value really changes.
                    if (newFrequency > 0 && newFrequency != currentFrequency) {
                        LogUtil.info(TAG, "Reporting frequency changed to: "+newFrequency);
                        TelravioPreferenceUtils.putLong("pref_device_info_frequency", newFrequency);
                        // reschedule the alarm
                        ReportingManager.getReportingInstance().scheduleDailyReporting();
                    }

                    /* Checking if cloud has report enabled and update setting. This setting won't be available with cloud
                       version 16.9 and later.
                     */
                    if (!DeviceUtils.compareCloudVersions(cloudVerion, com.telravio.android.utils.AppUtils.CLOUD_VERSION_16_9) &&
                        result.isDisableLocation != null)
                    {
                        LogUtil.info(TAG, "report location info: "+result.isDisableLocation);
                        TelravioPreferenceUtils.putBoolean("DisableLocation",result.isDisableLocation);
                        // apply the new location setting
                        LocationController.getInstance().requestContinuousLocationUpdates();

                    }

                    if (!TextUtils.isEmpty(result.appMinVersion)) {
                        LogUtil.info(TAG, "minVersion=" + result.appMinVersion);
                        TelravioPreferenceUtils.putString("AppMinVersion", result.appMinVersion);
                    }
                    if (!TextUtils.isEmpty(result.appLatestVersion)) {
                        LogUtil.info(TAG, "latestVersion=" + result.appLatestVersion);
                        TelravioPreferenceUtils.putString("AppLatestVersion", result.appLatestVersion);
                    }

                    if (!MobileManagerUpgrade.remindUserUpgradeAlarmStarted(this)) {
                        Intent in = new Intent("com.telravio.directcontrol.ACTION_MM_UPGRADE");
                        LogUtil.info(TAG, "check user mm need upgrade");
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
                    }

                    // Save the ELM license checksum when the cloud returns a license key.
                    if (!TextUtils.isEmpty(result.elmLicenseKey)) {
                        TelravioPreferenceUtils.putString("ELM_LICENSE_CHECKSUM", result.elmLicenseChecksum);
                    }

                    
                    PushNotificationUtil.savePushInfo(result.pushNotificationProvider, result.clientApiKey);
                    
                    // Firstly, save the tenant status to true
                    saveAndnotifyWhenTenantStatusChanged(true);
                    
                    //get the update for "Apps" from JSON result
                    if (reportinfo != null) {
                        // These values travel in the completion broadcast. They stay empty when no
                        // report was sent or it lacked these keys.
                        if (reportinfo.has("LocationTime")) {
                            reportedLocationTime = reportinfo.getString("LocationTime");
                        }
                        if (reportinfo.has("Apps")) {
                            JSONArray jsonArray = reportinfo.getJSONArray("Apps");
                            reportedApps = ApplicationInfoCollector.getHashedAppList(jsonArray);
                        }
                    } 
                    
                    boolean isAppStoreDisabled = result.isDisableAppStore;
                    if (isAppStoreDisabled) {
                    	AppsNotificationManager.getInstance(this).clear();
                    }

                    boolean isSafeSupported = result.samsungSafeLicensed;
                    boolean isKnoxSupported = result.samsungKnoxLicensed;
                    LogUtil.info(TAG, String.format("isAppStoreDisabled:%s, isSafeSupported:%s", isAppStoreDisabled, isSafeSupported));
                    
                    boolean useTelravioMdm = result.useTelravioAsMDM;

                    // The flag is read before it is set, so postEnrollmentHandling further down
                    // runs only on the first successful settings fetch after enrollment.
                    boolean postProcessDone = TelravioPreferenceUtils.getBoolean("ENROLLMENTPOSTPROCESSINGDONE", false);
                    //Let store the status to the SP.
                    if(!postProcessDone) {//if post processing has not been down
                        TelravioPreferenceUtils.putBoolean("ENROLLMENTPOSTPROCESSINGDONE", true);
                    }
                    
                    boolean mobileAuthenticatorEnabled = result.isMobileAuthenticatorEnabled;

                    TelravioPreferenceUtils.putBoolean("IS_APPSTORE_DISABLED", isAppStoreDisabled);
                    
                    //Update potential Samsung policy list, which should be handled by the Samsung agent
                    
                    boolean wasSAFEcapable = Entitlement.isSafeLicensed();
                    boolean wasKNOXcapable = Entitlement.isKnoxLicensed();
                    Entitlement.setSafeLicensed(isSafeSupported);
                    Entitlement.setKnoxLicensed(isKnoxSupported);
                    
                    
                    TelravioPreferenceUtils.putBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", useTelravioMdm);
                    TelravioPreferenceUtils.putBoolean("PREF_MOBILE_AUTHENTICATOR_ENABLED", mobileAuthenticatorEnabled);

                    TelravioPreferenceUtils.putBoolean("PREF_ENFORCE_LICENSING_CHECK", result.shouldEnforceLicensing);
                    TelravioPreferenceUtils.putBoolean("PREF_SKIP_ATTESTATION", result.skipAttestation);
                    
                    TelravioPreferenceUtils.putBoolean("pref_show_cps_on_mobile", result.showCPSOnMobile);
                    TelravioPreferenceUtils.putBoolean("pref_show_lapm_on_mobile", result.showLapmOnMobile);
                    if(!Entitlement.isAfwEntitled() && result.hasAfwEntitlement) {
                        TelravioPreferenceUtils.putBoolean("pref_reapply_local_profile", true);
                    }
                    Entitlement.setAfwEntitlement(result.hasAfwEntitlement);

                    if (!TextUtils.isEmpty(result.ownerType)) {
                        TelravioPreferenceUtils.putString("pref_owner_type", result.ownerType);
                    }

                    TelravioPreferenceUtils.putBoolean("pref_allow_afw_provisioning", result.allowAfwProvisioningMode);

                    TelravioPreferenceUtils.putBoolean("pref_disable_derived_credential", result.isDisableDerivedCredential);

                    TelravioPreferenceUtils.putBoolean("pref_email_system_enabled", result.isEmailSystemEnabled);

                    TelravioPreferenceUtils.putString("pref_cloud_version", cloudVerion);
                    
                    if (DerivedCredentialManager.getInstance().isDCFlowEnabled()) {
                        DerivedCredentialManager.getInstance().checkIfDCCertDataSyncRequired(result.derivedCredsData);
                    }

                    LogUtil.debug(TAG, "is AFW entitled: " + result.hasAfwEntitlement);

                    if (!AfwUtils.isAFWEnrollment(this)) {
                        // Handle App lock capabilities
                        AppUtils.handleAppLockPolicy(result, mReportingTypeEvent);
                        LogUtil.debug(TAG, "Admin App lock enable: " + result.appLockedByAdmin +
                                " reason: " + result.adminAppLockedReason);

                        // Handle Admin App locking capabilites
                        if (AppUtils.getAdminAppLockStatus() != result.adminAppLockedReason) {
                            AppUtils.handleAdminAppLock(result.adminAppLockedReason);
                        }
                    }

                    // A successful fetch clears a user lock that an earlier -10 error set.
                    if (AppUtils.isUserLocked()) {
                        AppUtils.handleUserLocked(false);
                    }
                    // The setter is called only when the cloud value differs from the local one.
                    if (AppUtils.isNotAllowedToChangePassword() != result.notAllowedToChangePassword) {
                        AppUtils.setNotAllowedToChangePassword(result.notAllowedToChangePassword);
                    }

                    // The profile controller is reinitialised and listeners notified only when the
                    // MDM feature state changed.
                    if (MDMUtils.isMDMFeatureChanged()) {
                        ProfileManager.getProfileController().init();
                        LogUtil.info(TAG, "MDM feature changed to " + MDMUtils.isMDMEnabledInCloud() + ", send broadcast.");
                        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.telravio.directcontrol.action.ACTION_MDM_FEATURE_CHANGED"));
                    }

                    LogUtil.info(TAG, String.format("isAppStoreDisabled:%s, isSafeSupported:%s, isKnoxSupported:%s, postProcessDone:%s, useTelravioMdm:%s, mobileAuthenticatorEnabled:%s",
                            isAppStoreDisabled, isSafeSupported, isKnoxSupported, postProcessDone, useTelravioMdm, mobileAuthenticatorEnabled));
                    
                    if(!postProcessDone) {//if post processing has not been down, do it now
                        postEnrollmentHandling();
                    }
                                        

                    /*
                     * If SAFE or KNOX license is newly enabled, apply the policies by requesting gp data
                     */
                    if(isSafeSupported && wasSAFEcapable != isSafeSupported || isKnoxSupported && wasKNOXcapable != isKnoxSupported)
                    {
                        doAskForAlltheAvaiablePolicies();
                    }

                    // Password expiry is updated only when an expiry date is present and both day
                    // counts are zero or more.
                    if (result.passwordExpiryExpiryDate != null && result.passwordExpirySoftDays >= 0 && result.passwordExpiryRemainDays >=0 ) {
                        PasswordNotificationManager.getInstance().handleExpiryInfoUpdated(result.passwordExpiryRemainDays,result.passwordExpirySoftDays,result.passwordExpiryExpiryDate);
                    }

                    if (!MDMUtils.isMDMEnabled()) {
                        // Post process to handle un-enroll flag because this needs to happen even with soft enrolled.
                        // The flag means if user can un-enroll from Mobile app.
                        if (!DeviceUtils.isFirstVersionEqualOrLaterThanSecond(cloudVerion, com.telravio.android.utils.AppUtils.CLOUD_VERSION_16_9)) {
                            boolean allowUnEnroll = !result.disallowDeviceUnenrollmentByUser;
                            LogUtil.debug(TAG, "AllowUnEnroll " + allowUnEnroll);
                            SimplePolicyObject policy = new SimplePolicyObject(86, 2, Boolean.toString(allowUnEnroll), true, true);
                            DBAdapter.getDBInstance().insertPolicyData2("profile", policy);
                        }
                    }


                    //Perform check if preferred Names have changed and update values
                    handleCNamesResults(result);
                }
                
                // A failed settings fetch goes through the same error-code handling as a failed
                // update.
                if (!value) {                    
                    LogUtil.info(TAG, "Report info has failed");
                    handleCallhomeError(result);
                }                
            }

            // After enrollment reporting as profile owner, call getProfileList API to get the OTP data
            if (!deviceTerminated && mReportingTypeEvent==ReportingManager.ReportingEventType.ENROLLMENT) {
                if((AfwUtils.isClientProfileOwner(this))) {
                    OtpManager.getInstance().getProfileListForDevice();
                }
            }

        } finally {
            // A terminated device does no further work and goes through unenrollment instead
            LogUtil.debug(TAG,"sendReport-finally block isDeviceTerminated "+ deviceTerminated);
            // This block runs even when an exception leaves the try. Listeners therefore always
            // get either the unenrollment start or the "repoting_done" broadcast, and after a
            // failure the location time and app list are still empty.
            if(deviceTerminated){
                LogUtil.debug(TAG,"UnEnroll client as the device is Terminated");
                AbstractWakefulIntentService.startWakefulService(getApplicationContext(), MdmRetrieveService.class,
                        JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()),
                        new Intent(getApplicationContext(), MdmRetrieveService.class)
                                .putExtra("unenrollment", true)
                                .putExtra("skipannounceunenroll", true));

            }
            else {
                LogUtil.debug(TAG, "sendReport-finally saved repot time");
                Intent reportingCompletedIntent = new Intent("repoting_done");
                reportingCompletedIntent.putExtra("repoting_event_type", mReportingTypeEvent);
                reportingCompletedIntent.putExtra("repotinging_last_location_time", reportedLocationTime);
                reportingCompletedIntent.putExtra("repotinging_last_app_list_reported", reportedApps);
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(reportingCompletedIntent);

            }
        }
        LogUtil.debug(TAG, "sendReport-End");
    }

    /**
     * Only a reported "Token" key clears its need-report flag; every other key is ignored. This
     * runs only after the cloud accepted the report.
     */
    private void updateNeedReportStatus(JSONObject reportinfo) { //reportinfo is not null here
        Iterator<String> it = reportinfo.keys();
        while(it.hasNext()) {
            String key = it.next();
            switch(key) {
                case "Token":
                    TelravioPreferenceUtils.remove("prefs_push_notification_token_need_report");
                    break;
                default:
                    break;
            }
        }
    }

    private void handleCNamesResults(ReportResult result) {

        boolean certRefreshRequired = false;

        // JSONObject.NULL.toString() is "null", so a literal "null" string from the cloud is
        // ignored rather than stored.
        if (!TextUtils.isEmpty(result.preferredTenantCName)&& !result.preferredTenantCName.equals(JSONObject.NULL.toString())) {
            if(!result.preferredTenantCName.equals(TelravioPreferenceUtils.getString("PREFERRED_URL",""))) {
                LogUtil.info(TAG, "Changing PreferredTenantName from " + TelravioPreferenceUtils.getString("PREFERRED_URL","") + "to: " + result.preferredTenantCName);
                TelravioPreferenceUtils.putString("PREFERRED_URL", result.preferredTenantCName);
                certRefreshRequired = true;
            }
        }

        if (!TextUtils.isEmpty(result.systemTenantCName) && !result.systemTenantCName.equals(JSONObject.NULL.toString())){
            String currentPreferredFQDN = TelravioPreferenceUtils.getString("POD_URL","");
            // This is a substring check. A stored POD_URL of "abc.def" is kept when the cloud
            // returns "def".
            if(!currentPreferredFQDN.contains(result.systemTenantCName)) {
                LogUtil.info(TAG, "Changing Pod FQDN url from " + TelravioPreferenceUtils.getString("POD_URL","") + " to: " + result.systemTenantCName);
                TelravioPreferenceUtils.putString("POD_URL", result.systemTenantCName);
                certRefreshRequired = true;
            }
        }


        // The REST client and the pinned server certificate are refreshed once, after either name
        // changed.
        if(certRefreshRequired) {
            mRestService.refresh();
            CertPinningManager.getInstance().refreshServerCert(getApplicationContext());
        }
    }
    /**
     * Removes the reported activities from the need-report set. Activities missing from the report
     * stay in the set for the next report.
     */
    private void updateDeviceActivitiesReportStatus(JSONObject jsonObject){
        if (jsonObject != null){
            JSONArray jsonArray = jsonObject.optJSONArray("DeviceActivities");
            if(jsonArray != null){
                LogUtil.debug(TAG,"updateDeviceActivitiesReportStatus");
                Set<String> needReportDeviceActivities = TelravioPreferenceUtils.getStringSet("pref_device_activities_need_report",
                        new HashSet<String>());
                for (int i = 0; i < jsonArray.length(); i++){
                    try {
                        if (needReportDeviceActivities.contains(jsonArray.getString(i))){
                            needReportDeviceActivities.remove(jsonArray.getString(i));
                        }
                    } catch (JSONException e) {
                        // A bad element is only logged; the remaining elements are still
                        // processed.
                        LogUtil.error(TAG,"updateDeviceActivitiesReportStatus",e);
                    }
                }
                TelravioPreferenceUtils.putStringSet("pref_device_activities_need_report",needReportDeviceActivities);
            }
        }
    }

    /**
    * Unable to perform callhome to the cloud, this failure should be remembered so that
    * it can be sent to the cloud when the network is restored.
    */
    private void saveReportingFailure() {
        // The network-state receiver registered alongside this flag is what lets the report be
        // sent again once the network returns.
        TelravioPreferenceUtils.putBoolean("LOCAL_REPORT", true);
    }
    
    /**
     * Apply the policy for the client because of enrollment
     */
    private void postEnrollmentHandling()
    {}

    /**
     * Ask for all the available local policies
     * @return a boolean indicating whether it succeeded
     */
    private boolean doAskForAlltheAvaiablePolicies() {
        // Returns false when the request fails with TelravioHttpException or IOException. Any
        // other exception is passed on to the caller.
        LogUtil.debug(TAG, "doAskForAlltheAvaiablePolicies-begin");
        boolean anyError=false;
        try {
            /* Retrieves the applicable policies using the GP REST API. This needs to occur after the
             * client has successfully reported it's device information via call home.
             */
            
            mRestService.updateDevicePolicy(deviceProfile.getDeviceUDID());
        } catch (TelravioHttpException e) {
            anyError = true;
            LogUtil.warning(TAG, "Http request for update device policy failed, status=" + e.getStatusCode(), e);
        } catch(IOException e) {
        	LogUtil.warning(TAG, e);
        	anyError=true;
        }
        LogUtil.debug(TAG, "doAskForAlltheAvaiablePolicies-end success: "+!anyError);
        return !anyError;
    }

    /**
     * Save the status of enabled/disable state for Tenant and notify device owner
     * @param status status to be saved for tenant
     */
    private void saveAndnotifyWhenTenantStatusChanged(boolean status) {
        boolean previousTenantStatus = AppUtils.isTenantEnabled();
        // The stored value is changed and the broadcast sent only when the status really changes.
        if (previousTenantStatus != status) {
            // Save the status
            AppUtils.setTenantEnabled(status);
            // Notify the status changed to Device owner
            Intent in = new Intent("com.telravio.directcontrol.action.ACTION_TENANT_STATUS_CHANGED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(in);
        }

        // The user notification is removed on every call with false, even if the tenant was
        // already disabled.
        if (!status) {
            // Remove User notification for Profile owner
            PolicyCompliantChecker.removeUserNotification();
        }
    }
}
