/*
 * Polls the device-management server, runs each command it returns, and posts acknowledgements
 * back until the server has nothing more to send. doWakefulWork first handles unenroll and
 * re-enroll intents, then posts an idle status, parses each JSON reply into Operations and
 * dispatches every operation through a switch on MDMCommand to a handler that acts and returns an
 * acknowledgement dictionary built by makeResponse. genCommandsReply packs those dictionaries into
 * the next request body. Profile installs and removals go first to the profile controller and fall
 * back to identifier-based Knox handlers, which set knoxProfileReceived and change-marker
 * preferences. After the loop, mdmReceiverPostProcessing uses that flag and license state to apply
 * pending policies, reload policies, sync the app store and check compliance; deferred power-off
 * and reboot requests run after that.
 */
package com.telravio.directcontrol;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.appmgmt.AppMgmtProfileManager;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.core.Operation;
import com.telravio.directcontrol.core.Operations;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.deviceaccount.DeviceAccountManager;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxCommandManager;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.KnoxUtils;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.knox.application.KnoxApplicationManager;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.browser.KnoxBrowserManager;
import com.telravio.directcontrol.knox.certificate.KnoxCertificateManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.devicerestriction.KnoxDeviceRestrictionController;
import com.telravio.directcontrol.knox.email.KnoxEmailManager;
import com.telravio.directcontrol.knox.email.KnoxEmailPermissionManager;
import com.telravio.directcontrol.knox.firewall.KnoxFirewallManager;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.multifactorauthentication.KnoxMultifactorAuthenticationController;
import com.telravio.directcontrol.knox.passcode.PasscodeController;
import com.telravio.directcontrol.knox.restrictions.KnoxRestrictionManager;
import com.telravio.directcontrol.knox.seandroid.KnoxSEAndroidManager;
import com.telravio.directcontrol.knox.syncdata.KnoxSyncDataManager;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.knox.vpn.KnoxPerAppVpnManager;
import com.telravio.directcontrol.knox.vpn.KnoxPerDeviceAppVpnManager;
import com.telravio.directcontrol.knox.vpn.KnoxVpn2Manager;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyManager;
import com.telravio.directcontrol.restriction.RestrictionPolicyMangerFactory;
import com.telravio.directcontrol.samsung.ELMUtils;
import com.telravio.directcontrol.security.SecurityPolicyController;
import com.telravio.directcontrol.security.SecurityPolicyManager;
import com.telravio.directcontrol.security.SecurityPolicyManagerFactory;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.ProfileUtils;
import com.telravio.directcontrol.vpn.samsung.PremiumVpnPolicyManager;
import com.dd.plist.JSONPropertyListParser;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.exc.UnrecognizedPropertyException;
import org.spongycastle.cms.CMSException;
import org.spongycastle.util.encoders.Base64;

/**
 * Per-run state lives in instance fields: knoxProfileReceived and changeType are written by
 * command and profile handlers during the polling loop and read later in
 * mdmReceiverPostProcessing. Because of this, the handlers must run before post-processing within
 * the same doWakefulWork call.
 */
public class MdmRetrieveService extends AbstractWakefulIntentService
{

    private static final String TAG = "MdmRetrieveService";

    /**
     * "Acknowledged" is the status on every acknowledgement this class builds, even when the
     * underlying action was skipped or failed. "Idle" appears only in the first request of a run,
     * which carries no command result and just asks the server for work.
     */
    private static final String STATUS_ACKNOWLEDGED = "Acknowledged";

    private static final String STATUS_IDLE = "Idle";

    /**
     * These three extras are read only in doWakefulWork's unenroll branch.
     * EXTRA_SKIPANNOUNCE_UNENROLL is inverted before use, so true means the cloud is not told
     * about the unenrollment. EXTRA_UNENROLLMENT_REASON defaults to 0 when absent.
     */
    public static final String EXTRA_UNENROLL = "unenrollment";

    public static final String EXTRA_SKIPANNOUNCE_UNENROLL = "skipannounceunenroll";

    public static final String EXTRA_UNENROLLMENT_REASON = "unenrollmentreason";

    private static final String PASSWORDPOLICYSET_MINIMUM_LENGTH_DEFAULT_VALUE = "1";

    /**
     * The text after this prefix in a RemoveProfile identifier is the alias passed to
     * removeContainerCertificate. On install, any identifier that starts with the prefix routes
     * the payload to handleContainerCertificate.
     */
    private static final String KNOX_CERT_IDENTIFIER_PREFIX = "com.telravio.mobile.containercertificate.knox.";
    private static final String AFW_CERT_IDENTIFIER_PREFIX = "com.telravio.mobile.certificate.androidforwork.";
    private static final String AFW_APP_RESTRICTION_IDENTIFIER_PREFIX = "com.telravio.mobile.application.restrictions.androidforwork.";
    /**
     * On removal, the text after this prefix becomes the Exchange account name queued for removal.
     * For example, the prefix followed by "sales" gives "sales". On install, any identifier with
     * the prefix is stored for install.
     */
    private static final String EXCHANGE_KNOX_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.knox.";

    /**
     * The next three references are filled at the start of each doWakefulWork call, except
     * mRestService, which is created lazily by getTelravioRestService and then reused for the life
     * of this instance.
     */
    private SamsungAgentManager mSamsungAgentManager;
    private DeviceInventoryController mDeviceInventoryController;
    /**
     * Holds the REST client across polling iterations; it is refreshed when the stored enrollment
     * session id changes.
     */
    private TelravioRestService mRestService;

    /**
     * Static, so every instance of the service shares it. doWakefulWork reassigns it from
     * ADevice.getInstance on each run, and makeResponse, genCommandsReply and parseMdmDetails all
     * read it afterwards.
     */
    private static ADevice mDevice;
    private ProfileController mProfileController;
    /**
     * Last enrollment session id seen by getTelravioRestService. It starts at 0, so the first call
     * always differs from the stored value (which defaults to -1) and triggers a refresh of the
     * REST client.
     */
    private long enrollmentSessionId;
    private DeviceProfile deviceProfile;

    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * Set by every Knox command and Knox profile handler. In post-processing it gates sanitizing
     * the per-app VPN tables, the Exchange config update and the call to applyPendingPolicies.
     * Nothing in this class sets it back to false.
     */
    private boolean knoxProfileReceived;
    private KnoxCertificateManager mKnoxCertificateManager;
    /**
     * Written by mdmReceiverPreProcessing from GetKnoxLicenseKey operations and read twice: an
     * Upgrade restarts activation during pre-processing, while a Downgrade or CheckForLicenseKey
     * starts activation at the end of post-processing. It keeps its previous value when the server
     * sends an unknown type.
     */
    private KLMSUtil.LicenseChangeType changeType = KLMSUtil.LicenseChangeType.NoChange;

    /**
     * MDM command names
     * Don't change Name of enumeration, commands are looked up with valueOf
     */
    public static enum MDMCommand
    {
        /**
         * The server's operation string is matched to these names by MDMCommand.valueOf, which is
         * exact and case sensitive. A string with no matching name maps to Unknown. Names with no
         * switch case, such as DeviceInformation, end up in the default branch and are answered
         * with CommandFormatError.
         */
        Unknown, DisableDevice, ProfileList, InstallProfile, RemoveProfile, ProvisioningProfile, InstallProvisioningProfile, RemoveProvisioningProfile, CertificateList, InstalledApplicationList, DeviceInformation, SecurityInfo, DeviceLock,
        ClearPasscode, EraseDevice, Restrictions, InstallApplication, EnforcePasswordChange, ResetCallsCount, ResetDataUsage, ClearSmsLog, ClearCallingLog, CreateKnoxContainer, RemoveKnoxContainer, LockKnoxContainer,
        UnlockKnoxContainer, KnoxStartApp, KnoxStopApp, KnoxInstallApp, KnoxUninstallApp, KnoxWriteData, Lockout, PowerOff, Reboot, SafeStartApp, SafeStopApp, SafeInstallApp, SafeUninstallApp, SafeUpdateApp,
        SafeWipeAppData, SafeDeleteMgmtInfoApp, ResetDataCallingLog, KnoxReauthenticateContainer, KnoxResetContainerPassword, SendAuditLog, DeviceAppAction, GetKnoxLicenseKey
    }

    /**
     * Both lookups happen at construction, so the profile controller and device profile are fixed
     * for the instance's lifetime. Every later policy lookup and the UDID in every response come
     * from these two objects.
     */
    public MdmRetrieveService()
    {
        super();
        mProfileController = ProfileManager.getProfileController();
        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
    }

    /**
     * Returns the first RemoveProfile whose identifier is com.telravio.MDM, ignoring case, or
     * null.
     */
    private Operation getUnenrollmentCommand(Operations operations) {
        LogUtil.debug(TAG, "isUnenrollmentCommandReceived-begin");
        Operation unEnrollOperation = null;
        HashMap<MDMCommand, List<Operation>> operationMap = operations.getOperationsMap();
        // Relies on the operations map grouping parsed operations by command. When no
        // RemoveProfile entries exist, the method returns null without scanning anything.
        if(operationMap.containsKey(MDMCommand.RemoveProfile)) {
            List<Operation> removeProfileLst = operationMap.get(MDMCommand.RemoveProfile);
            for(Operation operation: removeProfileLst) {
                // StringUtils.equalsIgnoreCase treats a null identifier as a non-match instead of
                // throwing. Only the first matching entry is returned, even if the batch holds
                // several.
                if(StringUtils.equalsIgnoreCase(operation.getIdentifier(), "com.telravio.MDM")) {
                    unEnrollOperation = operation;
                    LogUtil.info(TAG, "unenrollment command is received");
                    break;
                }
            }
        }
        LogUtil.debug(TAG, "isUnenrollmentCommandReceived-end");
        return unEnrollOperation;
    }

    @Override
    protected void doWakefulWork(Intent intent)
    {
        LogUtil.info(TAG, "MDM Retrieve service started!");

        // The device, agent manager, inventory controller, broadcast manager and certificate
        // manager are fetched again on each run, so they reflect the current singletons before any
        // command is handled.
        mDevice = ADevice.getInstance(getApplicationContext());
        mSamsungAgentManager = SamsungAgentManager.getInstance();
        mDeviceInventoryController = (DeviceInventoryController) mProfileController.getPolicyController("com.telravio.mobile.deviceinventory.safe");
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mKnoxCertificateManager = KnoxCertificateManager.getInstance();
        LogUtil.debug(TAG, "MDM Initialization completed.");

        if (intent != null)
        {

            // check if it is unenrollment intent
            if (intent.getBooleanExtra(EXTRA_UNENROLL, false))
            {
                LogUtil.info(TAG, "MDM called with unenrollment intent.");
                boolean skipAnnouncetoCloud = intent.getBooleanExtra(EXTRA_SKIPANNOUNCE_UNENROLL, false);

                int unEnrollReason = intent.getIntExtra(EXTRA_UNENROLLMENT_REASON, 0);

                UnenrollUtil.unenroll((!skipAnnouncetoCloud), unEnrollReason);
                return;
            }
            else if (intent.getBooleanExtra("extra_umc_reenroll", false)) {
                LogUtil.info(TAG, "UMC re-enroll, do fast unenrollment");
                UnenrollUtil.umcReEnroll(intent);
                return;
            }
        }
        else
        {
            // A null intent comes from the system restarting the service. The run does not stop
            // here; it falls through to normal polling as if the service had been started plainly.
            LogUtil.warning(TAG, "doWakefulWork intent is null. Service restart by system ?");
        }
        // get MDM URLs to send Acknowledges back and fetch more commands from
        // MDM server.

        boolean isUnenrollmentCommandReceived = false;
        {

            // only handle MDM when device has been enrolled
            String st = TelravioPreferenceUtils.getString("STATUS", "");
            if (!st.equals("LOGGED IN SETTINGS"))
            {
                LogUtil.warning(TAG, "Recieved MDM request but device is not registered, -- ignoring request");
            }
            else
            {

                NSDictionary root;

                // When no server URL is stored, parseMdmDetails builds one from the pod or login
                // URL and saveMdmInfo persists it, so later runs skip this step.
                if (mDevice.mdmServerURL == null || mDevice.mdmServerURL.length() == 0)
                {
                    // Server URL not known, build it from the stored pod URL
                    parseMdmDetails();
                    mDevice.saveMdmInfo();
                }

                LogUtil.info(TAG, "Sending idle status.");
                boolean powerOffDevice = false;
                boolean rebootDevice = false;
                String rebootReason = null;

                // Kept outside the inner try so the two exception handlers can re-parse the raw
                // reply when mapping it to Operations fails.
                String httpDataStr = null;


                /*
                 * The services handles multiple responses. If there are multiple
                 * MDM requests, unknown numbers, this loop will be executed
                 * sequentially and the ack responses will be sent back.
                 */
                byte[] dataToPost = null;
                try
                {

                    // The first request body: Status Idle plus UDID and CID. Later iterations
                    // replace dataToPost with the acknowledgements from genCommandsReply.
                    root = new NSDictionary();
                    root.put("Status", STATUS_IDLE);
                    root.put("UDID", deviceProfile.getDeviceUDID());
                    root.put("CID", mDevice.getSystemId());

                    LogUtil.debug(TAG, "CID = " + mDevice.getSystemId() + ", UDID = " + deviceProfile.getDeviceUDID());
                    // The property list is serialized to JSON text and sent as UTF-8 bytes. An
                    // UnsupportedEncodingException here would fall to the outer catch and end
                    // polling.
                    dataToPost = PListUtils.toJSONPropertyList(root).getBytes("UTF-8");

                    ArrayList<NSDictionary> responses;
                    // Each pass posts dataToPost, receives a batch of operations, runs them and
                    // collects one acknowledgement per handled operation. The condition at the
                    // bottom stops the loop once a pass produces no acknowledgements.
                    do
                    {
                        // Both are created fresh for every batch. An EraseDevice in one batch
                        // therefore stops only the rest of that batch, and the acknowledgements
                        // collected so far are still posted.
                        responses = new ArrayList<>();
                        Boolean isStopMe = false;

                        try
                        {
                            LogUtil.info(TAG, "Call MDM home.");
                            // The login status is checked again before each request. Returning
                            // here skips post-processing, announceMDMUpdate and any pending
                            // power-off or reboot.
                            String status = TelravioPreferenceUtils.getString("STATUS", "");
                            if (!status.equals("LOGGED IN SETTINGS")) {
                                return;
                            }
                            // The same REST client is reused across passes unless the enrollment
                            // session changed, in which case getTelravioRestService refreshes it
                            // first.
                            httpDataStr = getTelravioRestService().retrieveMdmInfo(mDevice.mdmServerURL, dataToPost);

                            LogUtil.info(TAG, "Got MDM response.");
                            // An empty reply means the server has no more commands. The break
                            // leaves the do-while loop directly, so whatever acknowledgements came
                            // before have already been posted.
                            if (httpDataStr.equals(""))
                            {
                                LogUtil.info(TAG, "Empty response, abort.");
                                break;
                            }

                            // Comments in the JSON are accepted and unknown fields are ignored, so
                            // extra server-side fields do not stop the batch from being parsed
                            // into Operations.
                            ObjectMapper mapper = new ObjectMapper();
                            mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
                            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                            Operations operations = mapper.readValue(httpDataStr, Operations.class);

                            LogUtil.debug(TAG, "MDM operations parsed.");

                            List<Operation> operationArray;

                            // If the batch holds a RemoveProfile for com.telravio.MDM (matched
                            // ignoring case), only that operation is run and the rest of the batch
                            // is dropped. The flag set here also makes post-processing unenroll
                            // without announcing to the cloud.
                            Operation unenrollmentOp = getUnenrollmentCommand(operations);
                            if (unenrollmentOp != null) {
                                operationArray = new ArrayList<>();
                                operationArray.add(unenrollmentOp);
                                isUnenrollmentCommandReceived = true;
                            } else {
                                operationArray = operations.getOperations();
                            }
                            if (!isUnenrollmentCommandReceived) {
                                // Pre-processing reads GetKnoxLicenseKey operations before the
                                // batch runs. Once an unenroll command has been seen in this run,
                                // the flag stays true, so pre-processing is skipped for this batch
                                // and every later one.
                                mdmReceiverPreProcessing(operations);
                            }

                            // Operations run in list order, and each one adds at most one
                            // acknowledgement to responses in that same order.
                            for (Operation op : operationArray)
                            {
                                // The login status is re-read before every operation, so an
                                // operation that signs the device out stops the rest. The return
                                // skips both the acknowledgement post and post-processing.
                                if(!TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
                                    LogUtil.info(TAG, "Not logged in yet, abort it.");
                                    return;
                                }
                                String commandID = op.getCmdUid();

                                String commandType = op.getOperation();
                                if (!isStopMe)
                                {
                                    LogUtil.info(TAG, "Got MDM command: " + commandType.toString());

                                    // Starting from Unknown means a string that valueOf rejects
                                    // still reaches the switch and falls to the default branch.
                                    MDMCommand thisCommand = MDMCommand.Unknown;
                                    try
                                    {
                                        // For example, "DeviceLock" maps to DeviceLock, while
                                        // "devicelock" throws and is caught below, so the command
                                        // stays Unknown and is answered with CommandFormatError.
                                        thisCommand = MDMCommand.valueOf(commandType.toString());

                                    }
                                    catch (Exception e)
                                    {
                                        LogUtil.warning(TAG, "Unknown command type:" + commandType.toString());
                                    }

                                    switch (thisCommand)
                                    {
                                        // Each Knox container and app command is carried out only
                                        // on a licensed Knox device. Otherwise the command is
                                        // still answered Acknowledged, with only a log line. The
                                        // notification is shown before the handler runs.
                                        case CreateKnoxContainer:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3001);
                                                root = createKnoxContainer(commandID, 0);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Create container: Knox not licensed");
                                            }
                                            break;
                                        case RemoveKnoxContainer:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3002);
                                                root = removeKnoxContainer(commandID);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Remove container: Knox not licensed");
                                            }
                                            break;
                                        case LockKnoxContainer:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3003);
                                                root = lockKnoxContainer(commandID, 0);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Lock container: Knox not licensed");
                                            }
                                            break;
                                        case UnlockKnoxContainer:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3004);
                                                root = unlockKnoxContainer(commandID, 0);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Unlock container: Knox not licensed");
                                            }
                                            break;
                                        case KnoxStartApp:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3005);
                                                root = knoxStartApp(commandID, op);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Start Knox app: Knox not licensed");
                                            }
                                            break;
                                        case KnoxStopApp:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3006);
                                                root = knoxStopApp(commandID, op);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Stop Knox app: Knox not licensed");
                                            }
                                            break;
                                        case KnoxInstallApp:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3007);
                                                root = knoxInstallApp(commandID, op);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Install Knox app: Knox not licensed");
                                            }
                                            break;
                                        case KnoxUninstallApp:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3008);
                                                root = knoxUninstallApp(commandID, op);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Uninstall Knox app: Knox not licensed");
                                            }
                                            break;
                                        case KnoxWriteData:
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice())
                                            {
                                                TelravioNotificationManager.getInstance().showNotification(3009);
                                                root = knoxWriteData(commandID, op);
                                            }
                                            else
                                            {
                                                root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                                LogUtil.info(TAG, "Write Knox data: Knox not licensed");
                                            }
                                            break;

                                        // These three handlers check the Knox license themselves
                                        // and always return an Acknowledged dictionary. Here the
                                        // license check decides only whether the notification is
                                        // shown.
                                        case KnoxReauthenticateContainer:
                                            root = knoxReauthenticateSSO(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(3010);
                                            }

                                            break;
                                        case KnoxResetContainerPassword:
                                            root = knoxResetContainerPassword(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(3011);
                                            }

                                            break;
                                        case SendAuditLog:
                                            root = getAuditLog(commandID, op.getMailPayload(), op.getWifiOnly());
                                            if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(3012);
                                            }

                                            break;
                                        // The lock time is always 0 in this path; the op's fields
                                        // are not consulted.
                                        case DeviceLock:
                                            root = setDeviceLock(commandID, 0);
                                            TelravioNotificationManager.getInstance().showNotification(1001);
                                            break;
                                        // Setting isStopMe makes the else branch of the loop break
                                        // out at the next operation, so nothing after an erase in
                                        // the same batch runs or gets an acknowledgement.
                                        case EraseDevice:
                                            root = wipeDevice(commandID);
                                            TelravioNotificationManager.getInstance().showNotification(1002);
                                            isStopMe = true;
                                            break;
                                        // A null or empty password from the op makes resetPassword
                                        // call the no-argument form on the passcode controller.
                                        case ClearPasscode:
                                            root = resetPassword(commandID, op.getPassword());
                                            TelravioNotificationManager.getInstance().showNotification(1003);
                                            break;
                                        // Only String content is wrapped and installed. The String
                                        // is expected to be Base64 text; installProfile decodes
                                        // it.
                                        case InstallProfile:
                                            if (op.getContent() instanceof String)
                                            {
                                                NSString profileStr = new NSString((String) op.getContent());
                                                root = installProfile(commandID, profileStr);
                                            }
                                            break;
                                        // This case-sensitive check can only add to the flag
                                        // already set by getUnenrollmentCommand, which matches
                                        // ignoring case. The profile is removed before
                                        // post-processing unenrolls.
                                        case RemoveProfile:
                                            if (op.getIdentifier().equals("com.telravio.MDM"))
                                                isUnenrollmentCommandReceived = true;
                                            root = removeProfile(commandID, op.getIdentifier());
                                            break;
                                        // No install is attempted here; the command is only
                                        // acknowledged.
                                        case InstallApplication:
                                            root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                            break;
                                        // From here through ResetDataCallingLog, each handler
                                        // checks the SAFE license itself, or skips the check
                                        // entirely, and returns Acknowledged. The license check
                                        // here decides only the notification.
                                        case EnforcePasswordChange:
                                            root = enforcePwdChange(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2009);
                                            }
                                            break;
                                        case ResetCallsCount:
                                            root = resetCallsCount(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2010);
                                            }
                                            break;
                                        case ResetDataUsage:
                                            root = resetDataUsage(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2011);
                                            }
                                            break;
                                        case ClearSmsLog:
                                            root = clearSMSLog(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2012);
                                            }
                                            break;
                                        case ClearCallingLog:
                                            root = clearCallingLog(commandID);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2013);
                                            }
                                            break;
                                        // Power-off is deferred: only the flag is set now, so the
                                        // acknowledgement can be posted and post-processing can
                                        // finish before powerOff runs after the loop.
                                        case PowerOff:
                                            powerOffDevice = true;
                                            root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2014);
                                            }
                                            break;
                                        // Reboot is also deferred until after the loop. If several
                                        // Reboot commands arrive in one run, the reason from the
                                        // last one is used.
                                        case Reboot:
                                            rebootDevice = true;
                                            rebootReason = op.getReason();
                                            root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2015);
                                            }
                                            break;
                                        // The notification needs both a SAFE license and Knox 1.0
                                        // or later, matching the condition under which
                                        // lockoutDevice actually calls the agent.
                                        case Lockout:
                                            root = lockoutDevice(commandID, op.getPassword(), op.getMessage(), op.getPhones());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice() && KnoxVersionUtil.isKnox10OrPlus()) {
                                                TelravioNotificationManager.getInstance().showNotification(2016);
                                            }
                                            break;
                                        case SafeStartApp:
                                            root = startAppliction(commandID, op.getPackageName(), op.getClassName());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2001);
                                            }
                                            break;
                                        case SafeStopApp:
                                            root = stopAppliction(commandID, op.getPackageName());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2002);
                                            }
                                            break;
                                        case SafeInstallApp:
                                            root = installAppliction(commandID, op.getApkFilePath(), op.getInstallOnSdcard());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2003);
                                            }
                                            break;
                                        case SafeUninstallApp:
                                            root = uninstallAppliction(commandID, op.getPackageName(), op.getKeepDataAndCache());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2004);
                                            }
                                            break;
                                        case SafeUpdateApp:
                                            root = updateAppliction(commandID, op.getApkFilePath());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2005);
                                            }
                                            break;
                                        case SafeWipeAppData:
                                            root = wipeApplictionData(commandID, op.getPackageName());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2006);
                                            }
                                            break;
                                        case SafeDeleteMgmtInfoApp:
                                            root = deleteMgmtInfoApp(commandID, op.getPackageName());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2007);
                                            }
                                            break;
                                        case ResetDataCallingLog:
                                            root = resetDataCallingLog(commandID,
                                                    op.getKey());
                                            if (SamsungAgentManager.getInstance().isLicensedSAFEDevice()) {
                                                TelravioNotificationManager.getInstance().showNotification(2017);
                                            }
                                            break;
                                        // The acknowledgement is built before the command is
                                        // handed to AppMgmtProfileManager, so it is Acknowledged
                                        // whatever that call does.
                                        case DeviceAppAction:
                                            root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                            AppMgmtProfileManager.handleAppMgmtCommand(commandID,op);
                                            break;
                                        // The real work for this command happens in
                                        // mdmReceiverPreProcessing before the batch runs; here it
                                        // is only acknowledged.
                                        case GetKnoxLicenseKey:
                                            root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
                                            break;
                                        // Covers Unknown and every enum value without a case, such
                                        // as ProfileList or CertificateList.
                                        default:
                                            root = makeResponse(commandID, "CommandFormatError");
                                            break;
                                    }
                                    // If EraseDevice set isStopMe, later operations take the else
                                    // branch and break, leaving responses with the
                                    // acknowledgements gathered up to and including the erase.
                                    responses.add(root);
                                } else
                                    break;
                            }
                        }
                        catch (UnrecognizedPropertyException e3) {
                            LogUtil.debug(TAG, "JSON Parsing error. Likely due to supporting old JSON format. Sending ACK status.", e3);
                            NSDictionary rootDict = JSONPropertyListParser.parse(httpDataStr);
                            String commandID = rootDict.objectForKey("CommandUUID").toString();
                            root = makeResponse(commandID, MdmRetrieveService.STATUS_ACKNOWLEDGED);
                            responses.add(root);}
                        catch (IllegalArgumentException e3) {
                            LogUtil.warning(TAG, e3.getMessage());
                            NSDictionary rootDict = JSONPropertyListParser.parse(httpDataStr);
                            String commandID = rootDict.objectForKey("CommandUUID").toString();
                            root = makeResponse(commandID, MdmRetrieveService.STATUS_ACKNOWLEDGED);
                            responses.add(root);
                        }

                    }
                    while ((dataToPost = genCommandsReply(responses)) != null && dataToPost.length != 0);

                }
                catch (Exception e)
                {
                    LogUtil.warning(TAG, "Unexpected exception, stop processing profiles:" + e, e);
                }

                // Post-processing runs once per run after all batches, so the policy flags set by
                // every batch are acted on together.
                mdmReceiverPostProcessing(isUnenrollmentCommandReceived);
                announceMDMUpdate();
                LogUtil.debug(TAG, "powerOffDevice=" + powerOffDevice);
                // Power-off runs after the acknowledgements have been posted and post-processing
                // has finished. If a Reboot was also received, the reboot call below still runs
                // after powerOff returns.
                if (powerOffDevice)
                {
                    powerOff();
                }

                LogUtil.debug(TAG, "rebootDevice=" + rebootDevice + ",rebootReason=" + rebootReason);
                if (rebootDevice)
                {
                    rebootDevice(rebootReason);
                }

            }
        }
    }

    /**
     * Post processing after MDM handled completed.
     *
     * @param isUnenrollmentCommandReceived
     *            is unenroll command received.
     */
    private void mdmReceiverPostProcessing(boolean isUnenrollmentCommandReceived) {
        if (!MDMUtils.isMDMEnabled()) {
            LogUtil.debug(TAG, "MDM is disabled, End mdmReceiverPostProcessing");
            return;
        }

        // Unenrolls without announcing to the cloud, because the removal came from the cloud
        // itself. Returning here skips all policy, compliance and license handling.
        if (isUnenrollmentCommandReceived) {
            LogUtil.info(TAG, "removeProfile is send from cloud, Unenrolling the user ");
            UnenrollUtil.unenroll(false);
            return;
        }

        // Check whether tenant been enabled, if tenant not enabled, all below
        // policy related process should be skipped.
        if (!AppUtils.isTenantEnabled()) {
            LogUtil.debug(TAG, "Tenant is disabled, skip All profile handling.");
            return;
        }

        // Check whether need to reapply local saved profiles
        if (TelravioPreferenceUtils.getBoolean(
                "pref_reapply_local_profile", false)) {
            TelravioPreferenceUtils.putBoolean(
                    "pref_reapply_local_profile", false);
            List<NSDictionary> profiles = ProfileUtils.getAllProfiles(this);
            LogUtil.debug(TAG, "Reapply local saved profile ");
            for (NSDictionary profileDict : profiles) {
                installProfilesToDevice(profileDict);
            }
        }

        boolean isAppStoreDisabled = TelravioPreferenceUtils.getBoolean(
                "IS_APPSTORE_DISABLED", false);
        boolean isKnoxModeActivated = KLMSUtil
                .isKLMSModeActivated();

        // These per-app VPN and Exchange updates depend only on whether a Knox profile or command
        // arrived during this run. The Exchange update also needs the change marker set by the
        // Exchange handlers.
        if (knoxProfileReceived) {
            LogUtil.debug(TAG, "Try to sanitize per-app-vpn related tables");
            DBAdapter.getDBInstance().sanitizePerAppVpnsTable();
            if(TelravioPreferenceUtils.getBoolean("KNOX_EXCHANGE_POLICY_CHANGED", false)) {
                ExchangeManagerKnox.getInstance().updateKnoxExchangeAccountConfigInDB();
                sendBrocastToUpdateUI(102);
            }
        }

        // Pending Knox policies are pushed to the agent only when KLMS mode is active and the
        // agent service is bound; a null service is silently skipped.
        if (knoxProfileReceived && isKnoxModeActivated) {
            try {
                LogUtil.info(TAG, "Knox profile received.");
                IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
                if(service != null)
                    service.applyPendingPolicies();
            } catch (RemoteException e) {
                LogUtil.warning(TAG, e);
            }
        }


        // The broadcast is sent with a receiver permission, so only apps holding that permission
        // receive it.
        sendBroadcast(new Intent("ACTION_MDM_COMPLETED"), "com.telravio.directcontrol.permission.RECEIVE_MDM_COMPLETED");

        // Policy loading, certificate policies, app-management settings and container creation
        // happen only while the device admin is active.
        if (DAReceiver.isAdminActive()) {
            LogUtil.info(TAG, "DA is active, continue mdm post processing");
            mProfileController.loadPolicy();
            mKnoxCertificateManager.loadAllKnoxCertificatePolicies();
            AppMgmtProfileManager.applyAppMgmtSettings();
            initiateContainerCreationIfNeeded();

            // A work profile that is profile owner, has never contacted the server and has no
            // work-profile policy enabled removes itself.
            if(AfwUtils.isClientProfileOwner(this) && !AppUtils.hasFirstContacted() && !AfwManager.getInstance().isAfwPolicyEnabled()) {
                LogUtil.info(TAG, "In work profile and a profile owner and enable work profile policy is not configured, so unenroll client");
                AfwManager.getInstance().removeAndroidForWorkProfile();
            }
        }

        LogUtil.debug(TAG, "Call annouce update");
        // The timestamp is stored in milliseconds since the epoch, taken from
        // System.currentTimeMillis.
        saveLastUpdateTime();
        if (!isAppStoreDisabled)
            syncAppStoreWithCloud();
        // Compliance is re-evaluated after every poll. The user notification is posted when
        // non-compliant and removed otherwise, so it tracks the latest state.
        boolean isCompliant = PolicyCompliantChecker.checkAllPolicyCompliance();
        if(!isCompliant) {
            PolicyCompliantChecker.notifyUserNonCompliance();
        }
        else {
            PolicyCompliantChecker.removeUserNotification();
        }
        sendBrocastToUpdateUI(3);
        // License activation starts only when enforcement is on and changeType, set during
        // pre-processing, is Downgrade or CheckForLicenseKey. An Upgrade is handled in
        // pre-processing instead.
        boolean isLicenseEnforced = TelravioPreferenceUtils.getBoolean("PREF_ENFORCE_LICENSING_CHECK", false);
        if(isLicenseEnforced && (changeType == KLMSUtil.LicenseChangeType.Downgrade || changeType == KLMSUtil.LicenseChangeType.CheckForLicenseKey)) {
            KLMSUtil.startLicenseActivation("com.telravio.directcontrol.activate.knoxlicense", this);
        }
    }

    /**
     * Writes the time of this poll's completion under PROFILE_LAST_UPDATE_TIME, replacing the
     * previous value.
     */
    private void saveLastUpdateTime() {
        LogUtil.debug(TAG, "saveLastUpdateTime-begin");
        TelravioPreferenceUtils.putLong("PROFILE_LAST_UPDATE_TIME", System.currentTimeMillis());
        LogUtil.debug(TAG, "saveLastUpdateTime-end");
    }

    /**
     * Returns null for no responses, which the polling loop treats as done. One response is sent
     * as-is. Two or more are wrapped in one dictionary.
     */
    private byte[] genCommandsReply(ArrayList<NSDictionary> responses) throws UnsupportedEncodingException
    {

        NSDictionary responseDict = null;
        byte[] data = null;

        // For example, three acknowledgements become one dictionary with CID, UDID, Status
        // Acknowledged and an ACKS array holding the three dictionaries in order.
        if (responses.size() > 1)
        {
            responseDict = new NSDictionary();
            responseDict.put("CID", mDevice.getSystemId());
            responseDict.put("UDID", deviceProfile.getDeviceUDID());
            responseDict.put("Status", STATUS_ACKNOWLEDGED);

            NSArray arr = new NSArray(responses.size());

            for (int i = 0; i < responses.size(); i++)
                arr.setValue(i, responses.get(i));

            responseDict.put("ACKS", arr);

            data = PListUtils.toJSONPropertyList(responseDict).getBytes("UTF-8");
            LogUtil.info(TAG, "genCommandsReply() Encoded multi-ack: " + PListUtils.toJSONPropertyList(responseDict).toString());

        }
        else if (responses.size() > 0)
        {
            responseDict = responses.get(0);
            data = PListUtils.toJSONPropertyList(responseDict).getBytes("UTF-8");
            LogUtil.info(TAG, "genCommandsReply() Encoded single-ack: " + PListUtils.toJSONPropertyList(responseDict).toString());

        }

        return data;

    }

    /**
     * Creates the client on first use and refreshes it whenever the stored session id differs from
     * the last one seen. For example, if the stored value is 42 and the field holds 0, the client
     * is refreshed and the field becomes 42; later calls with 42 skip the refresh.
     */
    private TelravioRestService getTelravioRestService()
    {
        long storedSessionId = getEnrollmentSessionId();
        if(mRestService == null) {
            mRestService = RestServiceFactory.createRestService(this);
        }
        if(enrollmentSessionId != storedSessionId) {
            enrollmentSessionId = storedSessionId;
            mRestService.refresh();
        }
        return mRestService;
    }

    /**
     * Returns -1 when the preference is missing or reading it throws, so a read error looks like
     * "no session".
     */
    private long getEnrollmentSessionId(){
        long sessionId = -1L;
        try {
            sessionId = TelravioPreferenceUtils.getLong("MCM_ENROLLMENT_SESSION_ID", -1L);
        }
        catch(Exception e) {
            LogUtil.error(TAG, e);
        }
        return sessionId;
    }

    /**
     * Create knox container
     *
     * @return NSDictionary
     */
    private NSDictionary createKnoxContainer(String commandID, int flag)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Create knox container");
        int createContainer = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
        LogUtil.debug(TAG, "createContainer=" + Integer.toHexString(createContainer));
        createContainer |= 0x2;//value is 2
        LogUtil.debug(TAG, "createContainer=" + Integer.toHexString(createContainer));
        TelravioPreferenceUtils.putInt("KnoxContainerCreate", createContainer);
        // Container creation is attempted immediately, but initiateContainerCreationIfNeeded
        // proceeds only before first contact on Knox 2.0 or later with a create policy present.
        initiateContainerCreationIfNeeded();
        return root;
    }

    /**
     * Remove knox container
     *
     * @return NSDictionary
     */
    private NSDictionary removeKnoxContainer(String commandID)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Remove knox container");

        int createContainer = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
        LogUtil.debug(TAG, "createContainer=" + Integer.toHexString(createContainer));
        createContainer &= ~0x2;
        LogUtil.debug(TAG, "createContainer=" + Integer.toHexString(createContainer));
        TelravioPreferenceUtils.putInt("KnoxContainerCreate", createContainer);
        if(createContainer == 0) {
        	TelravioPreferenceUtils.putBoolean("KnoxContainerCreateAutomatically", false);
        }
        // The container is removed whatever bits remain in KnoxContainerCreate.
        KnoxUtils.removeKnoxContainer();
        return root;
    }

    /**
     * Lock knox container
     *
     * @return NSDictionary
     */
    private NSDictionary lockKnoxContainer(String commandID, int flag)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Lock knox container");

        DBAdapter.getDBInstance().insertKnoxCommand(1);
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Unlock knox container
     *
     * @return NSDictionary
     */
    private NSDictionary unlockKnoxContainer(String commandID, int flag)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Unlock knox container");

        DBAdapter.getDBInstance().insertKnoxCommand(2);
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Start app in knox container
     *
     * @return NSDictionary
     */
    private NSDictionary knoxStartApp(String commandID, Operation op)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Start Knox app");

        KnoxCommandManager.getInstance().insertStartAppCommand(op.getPackageName(), op.getClassName());
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Stop app in knox container
     *
     * @return NSDictionary
     */
    private NSDictionary knoxStopApp(String commandID, Operation op)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Stop Knox app");

        KnoxCommandManager.getInstance().insertStopAppCommand(op.getPackageName());
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Install app in knox container
     *
     * @return NSDictionary
     */
    private NSDictionary knoxInstallApp(String commandID, Operation op)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Install Knox app");

        KnoxCommandManager.getInstance().insertInstallAppCommand(op.getPackagePath(), op.getInstallType(), op.getPackageName());
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Uninstall app in knox container
     *
     * @return NSDictionary
     */
    private NSDictionary knoxUninstallApp(String commandID, Operation op)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Uninstall Knox app");

        KnoxCommandManager.getInstance().insertUninstallAppCommand(op.getPackageName());
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Write data for app in knox container
     *
     * @return NSDictionary
     */
    private NSDictionary knoxWriteData(String commandID, Operation op)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Write data for Knox app");

        KnoxCommandManager.getInstance().insertWriteDataCommand(op.getPackageName(), op.getFileName(), op.getKnoxData());
        knoxProfileReceived = true;

        return root;
    }

    /**
     * Returns Acknowledged whether or not anything was queued. Nothing is queued when SSO is
     * unsupported or the device lacks a Knox license.
     */
    private NSDictionary knoxReauthenticateSSO(String commandID)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "knoxReauthenticateSSO");
        if (!SamsungAgentManager.getInstance().isSSOSupported()) {
            LogUtil.info(TAG, "knoxReauthenticateSSO is not supported in knox3.0 or above.");
            return root;
        }

        if(SamsungAgentManager.getInstance().isLicensedKnoxDevice())
        {
            DBAdapter.getDBInstance().insertKnoxCommand(40);
            knoxProfileReceived = true;
        }

        return root;
    }

    /**
     * Queues a reset only on a licensed Knox device, and acknowledges either way.
     */
    private NSDictionary knoxResetContainerPassword(String commandID)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "knoxResetContainerPassword");
        if(SamsungAgentManager.getInstance().isLicensedKnoxDevice())
        {
            DBAdapter.getDBInstance().insertKnoxCommand(41);
            knoxProfileReceived = true;
        }

        return root;
    }

    /**
     * The value returned by insertKnoxCommand is turned into a string and used as the key under
     * which the audit log request and its mail and Wi-Fi-only options are saved.
     */
    private NSDictionary getAuditLog(String commandID, String mailPayload, boolean isWifiOnly)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "getAuditLog emailAddress " + mailPayload + " isWifiOnly: " + isWifiOnly);
        if(SamsungAgentManager.getInstance().isLicensedKnoxDevice())
        {
            long timeStamp = DBAdapter.getDBInstance().insertKnoxCommand(42);
            AuditLogController.getInstance().saveGetAuditLogCommand(Long.toString(timeStamp), mailPayload, isWifiOnly);
            knoxProfileReceived = true;
        }

        return root;
    }

    /**
     * Each acknowledgement carries cmdUid from the server operation plus this device's UDID and
     * CID, so the server can match it to the command and the device.
     */
    private NSDictionary makeResponse(String commandID, String status)
    {
        NSDictionary root = new NSDictionary();
        root.put("cmdUid", commandID);
        root.put("Status", status);
        root.put("UDID", deviceProfile.getDeviceUDID());
        root.put("CID", mDevice.getSystemId());
        return root;
    }

    /**
     * Device Lock command
     *
     * @return NSDictionary
     */
    private NSDictionary setDeviceLock(String commandID, int time)
    {
        LogUtil.debug(TAG, "setDeviceLock begin commandID: " + commandID + " time: " + time);
        NSDictionary root;
        AbstractPolicyController controller = mProfileController.getPolicyController("com.telravio.mobile.passcode");
        LogUtil.debug(TAG, "get common passcode profile controller :" + controller);
        if(controller != null) {
            if(controller instanceof PasscodePolicyController) {
                ((PasscodePolicyController)controller).setDeviceLock(time);
            }
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "setDeviceLock-success");
        return root;
    }

    /**
     * resetPassword command
     *
     * @return NSDictionary
     */
    private NSDictionary resetPassword(String commandID, String value)
    {
        LogUtil.debug(TAG, "resetPassword-begin");
        NSDictionary root;
        // The enforced-password marker is cleared before the reset.
        // initiateContainerCreationIfNeeded reads this marker to decide whether to open the
        // container screen.
        TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", false);
        AbstractPolicyController controller = mProfileController.getPolicyController("com.telravio.mobile.passcode");
        LogUtil.debug(TAG, "get common passcode profile controller :" + controller);
        if(controller != null) {
            if(controller instanceof PasscodePolicyController) {
                // An empty or null value uses the controller's no-argument reset instead of
                // setting a specific password.
                if(TextUtils.isEmpty(value)) {
                    ((PasscodePolicyController)controller).resetPassword();
                } else {
                    ((PasscodePolicyController)controller).resetPassword(value);
                }
            }
        }
        // The encryption state is queried and logged only; it does not affect the response.
        SecurityPolicyManager securityManager = SecurityPolicyManagerFactory.getSecurityManager();
        boolean result = securityManager.isInternalStorageEncrypted();
        LogUtil.debug(TAG, "securityManager.isInternalStorageEncrypted: " + result);
        result = securityManager.isExternalStorageEncrypted();
        LogUtil.debug(TAG, "securityManager.isExternalStorageEncrypted: " + result);

        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "resetPassword-end");
        LogUtil.debug(TAG, "resetPassword-success");
        return root;
    }

    /**
     * wipeDevice command
     *
     * @return NSDictionary
     */
    private NSDictionary wipeDevice(String commandID)
    {
        LogUtil.debug(TAG, "wipeDevice-begin");
        NSDictionary root;
        RestrictionPolicyManager restrictionPolicyManager = RestrictionPolicyMangerFactory.getInstance();
        restrictionPolicyManager.allowPowerOff(true);
        restrictionPolicyManager.allowFactoryReset(true);

        AbstractPolicyController controller = mProfileController.getPolicyController("com.telravio.mobile.security");
        if(controller != null)
        {
            if(controller instanceof SecurityPolicyController) {
                ((SecurityPolicyController)controller).wipeDevice(1);
            }
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "wipeDevice-success");
        return root;
    }

    /**
     * enforcePwdChange command
     *
     * @return NSDictionary
     */
    private NSDictionary enforcePwdChange(String commandID)
    {
        LogUtil.debug(TAG, "enforcePwdChange-begin");
        NSDictionary root;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            AbstractPolicyController controller = mProfileController.getPolicyController("com.telravio.mobile.passcode");
            LogUtil.debug(TAG, "get common passcode profile controller :" + controller);
            if(controller != null) {
                if(controller instanceof PasscodePolicyController) {
                    ((PasscodePolicyController)controller).enforcePwdChange();
                }
            }
        }

        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "enforcePwdChange-end");
        LogUtil.debug(TAG, "enforcePwdChange-success");
        return root;
    }

    /**
     * resetCallsCount command
     *
     * @return NSDictionary
     */
    private NSDictionary resetCallsCount(String commandID)
    {
        LogUtil.debug(TAG, "resetCallsCount-begin");
        NSDictionary root;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            mDeviceInventoryController.resetCallsCount();
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "resetCallsCount-end");
        return root;
    }

    /**
     * resetDataUsage command
     *
     * @return NSDictionary
     */
    private NSDictionary resetDataUsage(String commandID)
    {
        LogUtil.debug(TAG, "resetDataUsage-begin");
        NSDictionary root;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            mDeviceInventoryController.resetDataUsage();
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "resetDataUsage-end");
        return root;
    }

    /**
     * clearSMSLog command
     *
     * @return NSDictionary
     */
    private NSDictionary clearSMSLog(String commandID)
    {
        LogUtil.debug(TAG, "clearSMSLog-begin");
        NSDictionary root;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            mDeviceInventoryController.clearSMSLog();
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "clearSMSLog-end");
        return root;
    }

    /**
     * clearCallingLog command
     *
     * @return NSDictionary
     */
    private NSDictionary clearCallingLog(String commandID)
    {
        LogUtil.debug(TAG, "clearCallingLog-begin");
        NSDictionary root;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            mDeviceInventoryController.clearCallingLog();
        }
        root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "clearCallingLog-success");
        return root;
    }

    /**
     * Remove profile by name
     *
     * @param commandID
     * @param name
     *
     * @return NSDictionary
     */
    private NSDictionary removeProfile(String commandID, String name)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "Profile to remove: " + name);

        // check knox capability
        SamsungAgentManager man = SamsungAgentManager.getInstance();
        boolean isSAFEDevice = man.isSAFEDevice();
        boolean isKnoxDevice = man.isKnoxDevice();
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        boolean isAfwCapableDevice = BaseComponentHolder.getBaseComponent().getDeviceProfile().isAfwCapable();
        boolean isInAfwMode = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());

        LogUtil.debug(TAG, "isSAFEDevice: " + isSAFEDevice + " isKnoxDevice: " + isKnoxDevice +
                " isKnox2 " + isKnox2 + " isInAfwMode:" +  isInAfwMode + " isAfwCapableDevice: " + isAfwCapableDevice);

        boolean isRecognized = false;
        // The saved copy is deleted before the policy reset, so reapplying local profiles later
        // will not bring this profile back.
        ProfileUtils.removeProfile(this, name);
        isRecognized = mProfileController.resetPolicy(name);

        LogUtil.info(TAG, "is the payload name: " + name + " recongized: " + isRecognized);
        if (isRecognized) {
            TelravioNotificationManager.getInstance().showNotification(name);
        } else {


            LogUtil.info(TAG, "the payload: " + name + " is not recongized, fall back to old for loop");
            // The fallback chain uses exact names for some profiles and prefixes for others. Most
            // branches also need a Knox device or a given Knox version; names that match no branch
            // are silently ignored.
            if (name.equals("com.telravio.profile.vpn.knox.general") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6015);
                PremiumVpnPolicyManager.getInstance().resetProfiles();
                knoxProfileReceived = true;
                // The change marker and knoxProfileReceived make post-processing push the reset
                // VPN state to the agent.
                TelravioPreferenceUtils.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
                sendBrocastToUpdateUI(108);
            }
            else if (name.startsWith("com.telravio.mobile.perappvpn2") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6001);
                removeKnoxPerAppVpn2Profile();
                removeKnoxPerDeviceAppVpn2Profile();
            }
            else if (name.startsWith("com.telravio.mobile.email.imap.knox") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6008);
                // This keeps only what follows the prefix. Example:
                // com.telravio.mobile.email.imap.knox.work gives "work".
                String emailName = name.substring("com.telravio.mobile.email.imap.knox.".length()); // Remove com.telravio.mobile.email.imap.knox. prefix
                LogUtil.info(TAG, "Remove knox email profile " + emailName);
                removeKnoxEmailAccountProfile(emailName);
                sendBrocastToUpdateUI(105);
            }
            else if (name.equals("com.telravio.mobile.browser.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox browser policies");
                TelravioNotificationManager.getInstance().showNotification(6004);
                removeKnoxBrowserProfile();
                sendBrocastToUpdateUI(104);
            }
            else if (name.equals("com.telravio.mobile.app.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox application profile");
                TelravioNotificationManager.getInstance().showNotification(6010);
                removeKnoxApplicationProfile();
                sendBrocastToUpdateUI(109);
            }
            else if (name.equals("com.telravio.mobile.restrictions.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox restriction profile");
                TelravioNotificationManager.getInstance().showNotification(6011);
                removeKnoxRestrictionProfile();
                sendBrocastToUpdateUI(103);
            }
            else if (name.equals("com.telravio.mobile.email.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox email permission profile");
                TelravioNotificationManager.getInstance().showNotification(6009);
                removeKnoxEmailPermissionProfile();
                sendBrocastToUpdateUI(106);
            }
            else if (name.equals("com.telravio.mobile.firewall.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox firewall profile");
                TelravioNotificationManager.getInstance().showNotification(6012);
                removeKnoxFirewallProfile();
                sendBrocastToUpdateUI(110);
            }
            else if (name.equals("com.telravio.mobile.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "Remove knox general profile");
                TelravioNotificationManager.getInstance().showNotification(6001);
                removeKnoxGeneralProfile();
                sendBrocastToUpdateUI(101);
                sendBrocastToUpdateUI(109);
                sendBrocastToUpdateUI(123);
            }
            else if (name.equals("com.telravio.mobile.seandroid.knox") && isKnoxDevice)
            {
                LogUtil.debug(TAG, "profileName should not be received from Cloud: " + name);
            }
            else if (name.equals("com.telravio.mobile.deviceaccount.knox") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6014);
                DeviceAccountManager.getInstance().resetProfiles();
                knoxProfileReceived = true;
                TelravioPreferenceUtils.putBoolean("KNOX_DEVICE_ACCOUNT_CHANGED", true);
                sendBrocastToUpdateUI(111);
            } else if(name.equals("com.telravio.mobile.seandroid.knox")) {
                LogUtil.debug(TAG, "profileName should not be received from Cloud: " + name);
            }
            else if (name.equals("com.telravio.mobile.attestation.knox") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6016);
                TelravioPreferenceUtils.remove("ATTESTATION_VERIFICATION_REQUIRED_GP");
                sendBrocastToUpdateUI(113);
            }
            else if (name.equals("com.telravio.mobile.certificate.knox") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6017);
                mKnoxCertificateManager.resetTrustedCACertificatePolicies();
                sendBrocastToUpdateUI(114);
            }
            else if (name.equals("com.telravio.mobile.certificate.validation.knox") && isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6017);
                mKnoxCertificateManager.resetCertificateValidationPolicies();
                sendBrocastToUpdateUI(114);
            }
            else if (name.equals("com.telravio.mobile.auditlog.knox")&& isKnoxDevice)
            {
                TelravioNotificationManager.getInstance().showNotification(6018);
                removeAuditLogPolicy();
                sendBrocastToUpdateUI(115);
            }
            else if(name.equals("com.telravio.mobile.restrictions.device.knox")&& isKnoxDevice){
                TelravioNotificationManager.getInstance().showNotification(6025);
                removeKnoxDeviceRestrictionPolicy();
                sendBrocastToUpdateUI(126);
            }
            else if (name.startsWith("com.telravio.managed.application.configuration")) {
                // The +1 skips the dot after the prefix. Example:
                // com.telravio.managed.application.configuration.com.example.app gives
                // com.example.app. The name needs at least one character after the dot, or
                // substring throws.
                String packageName = name.substring("com.telravio.managed.application.configuration".length()+1); //Remove com.telravio.managed.application.configuration. prefix
                AppMgmtProfileManager.removeSettingsForApp(packageName);
            } else if (name.startsWith("com.telravio.mobile.playstore.knox") && isKnox2) {
                handleRemovePlayStoreKnoxPolicy();
            } else if (name.equals("com.telravio.mobile.timakeystore.knox") && isKnox2) {
                TelravioNotificationManager.getInstance().showNotification(6022);
                handleRemoveTimakeystore();
                sendBrocastToUpdateUI(120);
            } else if (name.startsWith("com.telravio.mobile.advancedrestrictions.knox") && isKnox2) {
                TelravioNotificationManager.getInstance().showNotification(6023);
                removeKnoxAdvancedRestrictions();
                sendBrocastToUpdateUI(121);
            } else if (name.startsWith("com.telravio.mobile.multifactorauthentication.knox") && KnoxVersionUtil.isKnox21OrPlus()) {
                TelravioNotificationManager.getInstance().showNotification(6001);
                removeKnoxMultiFactorAuthentication();
                sendBrocastToUpdateUI(101);
            }   else if (name.startsWith("com.telravio.mobile.enterprisebillingsetting.knox")) {
                handleKnoxBilling(null);
            } else if (StringUtils.startsWith(name, KNOX_CERT_IDENTIFIER_PREFIX)) {
                removeContainerCertificate(StringUtils.substring(name, KNOX_CERT_IDENTIFIER_PREFIX.length()));
            } else if (name.startsWith(EXCHANGE_KNOX_IDENTIFIER_PREFIX) && isKnoxDevice) {
                removeKnoxExchangeProfile(name.substring(EXCHANGE_KNOX_IDENTIFIER_PREFIX.length()));
                TelravioNotificationManager.getInstance().showNotification(6005);
            }
        }

        LogUtil.debug(TAG, "removeProfile-end");
        return root;
    }

    /**
     * Play Store removal: resets the policies, sets the change marker and notifies the UI.
     */
    private void handleRemovePlayStoreKnoxPolicy() {
        TelravioNotificationManager.getInstance().showNotification(6020);
        removeContainerGooglePlay();
        sendBrocastToUpdateUI(119);
    }

    /**
     * Stores the trusted CA certificate policy from one payload entry. Unlike most handlers, it
     * sets neither a change marker nor knoxProfileReceived.
     */
    public void handleKnoxTrustedCACerificate(NSDictionary profileDict) {
        LogUtil.debug(TAG, "handleKnoxTrustedCACerificate-->Begin");
        mKnoxCertificateManager.saveTrustedCACertificatePolicy(profileDict);
        LogUtil.debug(TAG, "handleKnoxTrustedCACerificate-->End");

    }

    /**
     * Stores the certificate validation policy, also without setting knoxProfileReceived.
     */
    public void handleKnoxCerificateValidationCheck(NSDictionary profileDict) {
        LogUtil.debug(TAG, "handleKnoxCerificateValidationCheck-->Begin");
        mKnoxCertificateManager.saveKnoxCerificateValidationCheckPolicies(profileDict);
        LogUtil.debug(TAG, "handleKnoxCerificateValidationCheck-->End");

    }

    /**
     * Install profile to device
     *
     * @param commandID
     * @param payLoad
     *
     * @return NSDictionary
     */
    private NSDictionary installProfile(String commandID, NSString payLoad)
    {
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);

        byte[] pListData;
        String sListData;
        NSDictionary profileDict = null;

        try
        {
            // The payload arrives as Base64 text. The decoded bytes go through
            // Crypto.getSignedData, whose CMSException is caught below.
            pListData = Crypto.getSignedData(Base64.decode(payLoad.toString()));

            // The extracted content is read as UTF-16LE text, which must match how the server
            // encodes it.
            sListData = new String(pListData, "UTF-16LE");

            // Logging parses its own copy, so the masking in hideSecureData never touches the
            // dictionary that gets installed.
            secureLogProfiles(sListData);

            profileDict = JSONPropertyListParser.parse(sListData.getBytes());

            // The profile is saved before it is applied, so it is kept for later reapplication
            // even if applying it throws.
            ProfileUtils.saveProfile(this, profileDict);
            installProfilesToDevice(profileDict);
        }
        catch (CMSException e)
        {
            LogUtil.warning(TAG, "installProfile-failed", e);
        }
        catch (Exception e)
        {
            LogUtil.warning(TAG, "installProfile-failed", e);
        }

        return root;

    }

    /**
     * Applies a parsed profile. The profile controller is offered it first; only if it returns
     * false does the identifier-based chain run, once for each entry in the profile's content
     * array.
     */
    private void installProfilesToDevice(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "installProfilesToDevice-start");
        ProfileInfo profileInfo = new ProfileInfo(profileDict);
        LogUtil.info(TAG, "Profile to install: " + profileInfo.getIdentifier());

        // The profile must have a content array. A missing one throws a NullPointerException,
        // which installProfile catches.
        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();

        // check knox capability

        SamsungAgentManager man = SamsungAgentManager.getInstance();
        boolean isKnoxLicensedDevice = man.isLicensedKnoxDevice();
        boolean isKnoxDevice = man.isKnoxDevice();
        boolean isELMLicenseActivated = ELMUtils.isELMLicenseActivated();
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        man.isLicensedSAFEDevice();
        // A Knox container owned flag only affects whether some notifications are shown; the
        // handlers still run without it.
        boolean isContainerOwned = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
        boolean isAfwSupportedClient = mDevice.isAfwSupportedClient();

        LogUtil.info(TAG, " isKnoxLicensedDevice: " + isKnoxLicensedDevice +
                "isKnoxDevice:" + isKnoxDevice + " isKnox2 " + isKnox2 + " isContainerOwned: " + isContainerOwned
        + " isAfwSupportedClient: " + isAfwSupportedClient);

        /* send out notification to user */
        String payloadId = ((NSString) profileDict.objectForKey("id")).toString();

        boolean isRecognized = false;
        // A true result means the controller handled the profile fully, so only the notification
        // keyed by the identifier follows.
        isRecognized = mProfileController.savePolicy(payloadId, profileDict);

        LogUtil.info(TAG, "is the payload name: " + payloadId + " recongized: " + isRecognized);
        if (isRecognized) {
            TelravioNotificationManager.getInstance().showNotification(payloadId);
        } else {

            LogUtil.info(TAG, "the payload: " + payloadId + " is not recongized, fall back to old for loop");


            // The chain tests the profile identifier, not the entry, so each entry repeats the
            // same branch. For example, a general Knox profile with two content entries calls
            // handleKnoxProfileGeneral twice, and each call scans all entries.
            for (NSObject payload : payloadContent)
            {
                NSDictionary payloadDict = (NSDictionary) payload;

                // Each branch has its own gate: most need a Knox license, some need a Knox device
                // with an activated ELM license, and a few add a Knox version check. A failing
                // gate falls through to later branches and usually ends in the unsupported-id
                // warning.
                if (payloadId.equals("com.telravio.profile.vpn.knox.general") && isKnoxLicensedDevice)
                {
                    TelravioNotificationManager.getInstance().showNotification(6015);
                    handleKnoxPremiumVpnPolicy(payloadDict);
                    sendBrocastToUpdateUI(108);
                }
                else if (payloadId.equals("com.telravio.mobile.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    if (checkKnoxProfileGeneral(profileDict))
                    {
                        TelravioNotificationManager.getInstance().showNotification(6001);
                    }
                    handleKnoxProfileGeneral(profileDict);
                    sendBrocastToUpdateUI(101);
                    sendBrocastToUpdateUI(109);
                    sendBrocastToUpdateUI(108);
                    sendBrocastToUpdateUI(123);
                }
                else if (payloadId.equals("com.telravio.mobile.browser.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    TelravioNotificationManager.getInstance().showNotification(6004);
                    handleKnoxBrowserProfile(profileDict);
                    sendBrocastToUpdateUI(104);
                }
                else if (payloadId.startsWith(EXCHANGE_KNOX_IDENTIFIER_PREFIX) && isKnoxLicensedDevice)
                {
                    if(isContainerOwned) {
                        TelravioNotificationManager.getInstance().showNotification(6005);
                    }
                    handleKnoxExchangeProfile(profileDict);
                    sendBrocastToUpdateUI(102);
                }
                else if (payloadId.startsWith("com.telravio.mobile.perappvpn2") && isKnoxLicensedDevice)
                {
                    TelravioNotificationManager.getInstance().showNotification(6001);
                    handleKnoxPerAppVpn2Profile(profileDict);
                    sendBrocastToUpdateUI(108);
                }
                else if (payloadId.startsWith("com.telravio.mobile.email.imap.knox.") && isKnoxLicensedDevice)
                { 
                    if(isContainerOwned) {
                        TelravioNotificationManager.getInstance().showNotification(6008);
                    }
                    handleKnoxEmailAccountProfile(profileDict);
                    sendBrocastToUpdateUI(105);
                }
                else if (payloadId.equals("com.telravio.mobile.email.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    TelravioNotificationManager.getInstance().showNotification(6009);
                    handleKnoxEmailPermissionProfile(profileDict);
                    sendBrocastToUpdateUI(106);
                }
                else if (payloadId.equals("com.telravio.mobile.firewall.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    if(isContainerOwned) {
                        TelravioNotificationManager.getInstance().showNotification(6012);
                    }
                    handleKnoxFirewallProfile(profileDict);
                    sendBrocastToUpdateUI(110);
                }
                else if (payloadId.equals("com.telravio.mobile.app.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    TelravioNotificationManager.getInstance().showNotification(6010);
                    handleKnoxApplicationPolicyProfile(profileDict);
                    sendBrocastToUpdateUI(109);
                }
                else if (payloadId.equals("com.telravio.mobile.restrictions.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    TelravioNotificationManager.getInstance().showNotification(6011);
                    handleKnoxRestrictionPolicyProfile(profileDict);
                    sendBrocastToUpdateUI(103);
                }
                else if (payloadId.equals("com.telravio.mobile.seandroid.knox") && isKnoxDevice && isELMLicenseActivated)
                {
                    LogUtil.info(TAG, "payloadId should not be received from Cloud: " + payloadId);
                }
                else if (payloadId.equals("com.telravio.mobile.deviceaccount.knox") && isELMLicenseActivated)
                {
                    TelravioNotificationManager.getInstance().showNotification(6014);
                    handleKnoxDeviceAccountPolicy(payloadDict);
                    sendBrocastToUpdateUI(111);
                }
                else if (payloadId.equals("com.telravio.mobile.attestation.knox") && isKnoxLicensedDevice)
                {
                    TelravioNotificationManager.getInstance().showNotification(6016);
                    handleKnoxAttestationPolicy(payloadDict);
                    sendBrocastToUpdateUI(113);
                }
                else if (payloadId.equals("com.telravio.mobile.certificate.knox") && isKnoxLicensedDevice) {
                    handleKnoxTrustedCACerificate(payloadDict);
                }
                else if (payloadId.equals("com.telravio.mobile.certificate.validation.knox") && isKnoxLicensedDevice) {
                    handleKnoxCerificateValidationCheck(payloadDict);
                }
                else if (payloadId.equals("com.telravio.mobile.auditlog.knox")&& isKnoxLicensedDevice)
                {
                    TelravioNotificationManager.getInstance().showNotification(6018);
                    handleKnoxAuditLogPolicy(payloadDict);
                    sendBrocastToUpdateUI(115);
                }
                else if(payloadId.equals("com.telravio.mobile.restrictions.device.knox")&& isKnoxLicensedDevice)
                {
                    TelravioNotificationManager.getInstance().showNotification(6025);
                    handleKnoxDeviceRestrictionPolicy(payloadDict);
                    sendBrocastToUpdateUI(126);
                }
                else if (payloadId.startsWith("com.telravio.managed.application.configuration."))
                {
                    handleAppMgmtSettings(payloadDict);
                }
                else if (payloadId.equals("com.telravio.mobile.playstore.knox") && isKnoxLicensedDevice && isKnox2) {
                    TelravioNotificationManager.getInstance().showNotification(6020);
                    handleContainerGooglePlay(payloadDict);
                    sendBrocastToUpdateUI(119);
                } else if (payloadId.equals("com.telravio.mobile.timakeystore.knox") && isKnoxLicensedDevice && isKnox2) {
                    TelravioNotificationManager.getInstance().showNotification(6022);
                    handleTimaKeystore(payloadDict);
                    sendBrocastToUpdateUI(120);
                } else if (payloadId.equals("com.telravio.mobile.advancedrestrictions.knox") && isKnoxLicensedDevice && isKnox2){
                    TelravioNotificationManager.getInstance().showNotification(6023);
                    handleKnoxAdvancedRestrictions(payloadDict);
                    sendBrocastToUpdateUI(121);
                } else if (payloadId.equals("com.telravio.mobile.multifactorauthentication.knox") && isKnoxLicensedDevice && KnoxVersionUtil.isKnox21OrPlus()){
                    if(DeviceUtils.isFeatureAvailable(TelravioApplication.getAppInstance().getApplicationContext(), "com.sec.feature.fingerprint_manager_service")) {
                        TelravioNotificationManager.getInstance().showNotification(6001);
                        handleKnoxMultiFactorAuthentication(payloadDict);
                        sendBrocastToUpdateUI(101);
                    }
                } else if (payloadId.equals("com.telravio.mobile.enterprisebillingsetting.knox") && isKnoxLicensedDevice) {
                    handleKnoxBilling(payloadDict);
                } else if(StringUtils.startsWith(payloadId, KNOX_CERT_IDENTIFIER_PREFIX) && isKnoxLicensedDevice) {
                    handleContainerCertificate(payloadDict);
                } else {
                    LogUtil.warning(TAG, "We don't support payload id: " + payloadId);
                }
            }

        }

        LogUtil.debug(TAG, "applyProfilesToDevice-success");
    }

    /**
     * Saves or deletes depending on whether a payload was given. The change marker, notification
     * and UI broadcast follow only when split billing is supported.
     */
    private void handleKnoxBilling(NSDictionary payloadDict) {
        KnoxBillingManager kbm = KnoxBillingManager.getInstance();
        if(payloadDict == null) {
            LogUtil.debug(TAG, "handleKnoxBilling delete");
            kbm.deleteProfile();
        }
        else {
            LogUtil.debug(TAG, "handleKnoxBilling saveProfile");
            kbm.saveProfile(payloadDict);
        }
        if(kbm.isSplitBillingSupported()) {
            TelravioNotificationManager.getInstance().showNotification(6024);
            TelravioPreferenceUtils.putBoolean("KNOX_BILLING_SETTING_CHANGED", true);
            knoxProfileReceived = true;
            sendBrocastToUpdateUI(124);
        }
    }

    /**
     * The payload type decides the storage kind, "CERT" for CA or "PKCS12". Any other type is
     * logged and nothing is stored. A missing type key throws.
     */
    private void handleContainerCertificate(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleContainerCertificate save policy");
        String type = ((NSString)payloadDict.objectForKey("type")).toString();

        KnoxContainerCertificateManager kccm = KnoxContainerCertificateManager.getInstance();
        if(type.equals("com.telravio.mobiledevice.certificate.knox.container.ca")) {
            kccm.saveCertificate(payloadDict, "CERT");
            markKnoxChangedAndNotifyUI(6017, "KNOX_CONTAINER_CERTIFICATE_CHANGED", 125);
        } else if(type.equals("com.telravio.mobiledevice.certificate.knox.container.pkcs12")) {
            kccm.saveCertificate(payloadDict, "PKCS12");
            markKnoxChangedAndNotifyUI(6017, "KNOX_CONTAINER_CERTIFICATE_CHANGED", 125);
        } else {
            LogUtil.warning(TAG, "unknown container cert type: " + type);
        }
        LogUtil.debug(TAG, "handleContainerCertificate-end");
    }

    /**
     * The alias is the identifier text after KNOX_CERT_IDENTIFIER_PREFIX, as computed in
     * removeProfile.
     */
    private void removeContainerCertificate(String alias) {
        LogUtil.debug(TAG, "removeContainerCertificate " + alias);
        KnoxContainerCertificateManager kccm = KnoxContainerCertificateManager.getInstance();
        kccm.removeCertificate(alias);
        markKnoxChangedAndNotifyUI(6017, "KNOX_CONTAINER_CERTIFICATE_CHANGED", 125);
    }

    /**
     * Passes the payload straight to AppMgmtProfileManager.
     */
    private void handleAppMgmtSettings(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleAppSettings-begin");
        AppMgmtProfileManager.handleAppMgmtSettings(payloadDict);
        LogUtil.debug(TAG, "handleAppSettings-end");

    }

    /**
     * This and the following save/reset pairs follow one pattern: the policy is written through
     * its controller, a per-policy change marker is set and knoxProfileReceived is raised, so
     * post-processing pushes the change to the agent.
     */
    private void handleTimaKeystore(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleTimaKeystore-begin");
        TIMAKeyStoreController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_TIME_KEYSTORE_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleTimaKeystore-end");
    }

    private void handleRemoveTimakeystore() {
        LogUtil.debug(TAG, "handleRemoveTimakeystore-begin");
        TIMAKeyStoreController.getInstance().resetPolicies();
        TelravioPreferenceUtils.putBoolean("KNOX_TIME_KEYSTORE_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleRemoveTimakeystore-end");
    }

    private void handleContainerGooglePlay(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleContainerGooglePlay-begin");
        GooglePlayController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_GOOGLE_PLAY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleContainerGooglePlay-end");
    }

    private void removeContainerGooglePlay() {
        LogUtil.debug(TAG, "removeContainerGooglePlay");
        GooglePlayController.getInstance().resetPolicies();
        TelravioPreferenceUtils.putBoolean("KNOX_GOOGLE_PLAY_CHANGED", true);
        knoxProfileReceived = true;
    }

    private void handleKnoxAdvancedRestrictions(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleKnoxAdvancedRestrictions->Begin");
        AdvancedRestrictionController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxAdvancedRestrictions->End");
    }

    private void removeKnoxAdvancedRestrictions() {
        LogUtil.debug(TAG, "removeKnoxAdvancedRestrictions->Begin");
        AdvancedRestrictionController.getInstance().resetProfile();
        TelravioPreferenceUtils.putBoolean("KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "removeKnoxAdvancedRestrictions->End");
    }

    private void handleKnoxAuditLogPolicy(NSDictionary payloadDict)
    {
        LogUtil.debug(TAG, "handleKnoxAuditLogPolicy-begin");
        AuditLogController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_AUDITLOG_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxAuditLogPolicy-begin");
    }

    private void  handleKnoxDeviceRestrictionPolicy(NSDictionary payloadDict)
    {
        LogUtil.debug(TAG, "handleKnoxDeviceRestrictionPolicy-begin");
        KnoxDeviceRestrictionController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxAllowOtherAdminAppPolicy-begin");
    }

    private void removeAuditLogPolicy()
    {
        AuditLogController.getInstance().resetPolicies();
        TelravioPreferenceUtils.putBoolean("KNOX_AUDITLOG_POLICY_CHANGED", true);
        knoxProfileReceived = true;

    }

    private void removeKnoxDeviceRestrictionPolicy()
    {
        KnoxDeviceRestrictionController.getInstance().resetPolicies();
        TelravioPreferenceUtils.putBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED", true);
        knoxProfileReceived = true;

    }

    private void handleKnoxMultiFactorAuthentication(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "handleKnoxAdvancedRestrictions->Begin");
        KnoxMultifactorAuthenticationController.getInstance().saveProfile(payloadDict);
        TelravioPreferenceUtils.putBoolean("KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxAdvancedRestrictions->End");
    }

    private void removeKnoxMultiFactorAuthentication() {
        LogUtil.debug(TAG, "removeKnoxMultiFactorAuthentication->Begin");
        KnoxMultifactorAuthenticationController.getInstance().resetPolicies();
        TelravioPreferenceUtils.putBoolean("KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED", true);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "removeKnoxMultiFactorAuthentication->End");
    }

    /**
     * Sends a local broadcast that the UI listens to; the contentType value says which policy
     * screen to refresh.
     */
    private void sendBrocastToUpdateUI(int contentType)
    {
        Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
        intent.putExtra("content type",contentType);
        mLocalBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Only entries of type com.telravio.knox are inspected. The first key found decides, and
     * containerCreate counts only when true. For example, an entry holding just
     * containerCreate=false returns false, so no notification is shown.
     */
    private boolean checkKnoxProfileGeneral(NSDictionary profileDict)
    {
        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            // Only entries of type com.telravio.knox are inspected. The first listed key present
            // decides the result; containerCreate counts only when true.
            if (payloadID.toString().equals("com.telravio.knox"))
            {
                if (payloadDict.objectForKey("Passcode") != null)
                {
                    return true;
                }
                else if (payloadDict.objectForKey("appWhitelist") != null)
                {
                    return true;
                }
                else if (payloadDict.objectForKey("perAppVpn") != null)
                {
                    return true;
                }
                else if (payloadDict.objectForKey("AllAppVpn") != null)
                {
                    return true;
                }
                else if (payloadDict.objectForKey("perDeviceAppVpn") != null)
                {
                    return true;
                }
                else if (payloadDict.objectForKey("AllDeviceAppVpn") != null)
                {
                    return true;
                }
                else if ((payloadDict.objectForKey("containerCreate") != null) && ((NSNumber) payloadDict.objectForKey("containerCreate")).boolValue())
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For each com.telravio.knox entry, every sub-policy is saved even when its key is absent, so
     * a missing key passes null to the saver and can clear that policy.
     */
    private void handleKnoxProfileGeneral(NSDictionary profileDict)
    {
        ProfileInfo profileInfo = new ProfileInfo(profileDict);

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            if (payloadID.toString().equals("com.telravio.knox"))
            {
                saveKnoxPasscodeProfilePayload(profileInfo, payloadDict.objectForKey("Passcode"));
                saveKnoxAppWhitelistProfilePayload(profileInfo, payloadDict.objectForKey("appWhitelist"));
                saveKnoxPerAppVpnProfilePayload(profileInfo, payloadDict.objectForKey("perAppVpn"), payloadDict.objectForKey("AllAppVpn"), false);
                saveKnoxPerDeviceAppVpnProfilePayload(profileInfo, payloadDict.objectForKey("perDeviceAppVpn"), payloadDict.objectForKey("AllDeviceAppVpn"), false);
                saveKnoxCreateContainerPayload(payloadDict);
                KnoxSyncDataManager.getInstance().saveProfile(payloadDict);
            }
        }
    }

    /**
     * Only com.telravio.perappvpn2.knox entries are saved, with vpn19 set so the VPN2 keys are
     * used.
     */
    private void handleKnoxPerAppVpn2Profile(NSDictionary profileDict) {
        ProfileInfo profileInfo = new ProfileInfo(profileDict);

        NSArray payloadArray = (NSArray)profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent) {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            // Only com.telravio.perappvpn2.knox entries are saved, with vpn19 set so the VPN2 keys
            // are used.
            if (payloadID.toString().equals("com.telravio.perappvpn2.knox")) {
                saveKnoxPerAppVpnProfilePayload(profileInfo, payloadDict.objectForKey("perAppVpn"), payloadDict.objectForKey("AllAppVpn"), true);
                saveKnoxPerDeviceAppVpnProfilePayload(profileInfo, payloadDict.objectForKey("perDeviceAppVpn"), payloadDict.objectForKey("AllDeviceAppVpn"), true);
            }
        }
    }

    /**
     * Sets or clears bit 0x1 of KnoxContainerCreate to match the containerCreate value; a missing
     * value counts as false. For example, stored 0x3 with containerCreate false becomes 0x2,
     * leaving the command-driven bit alone.
     */
    private void saveKnoxCreateContainerPayload(NSDictionary payloadDict)
    {
        NSObject nsObject = payloadDict.objectForKey("containerCreate");
        LogUtil.debug(TAG, "saveKnoxCreateContainerPayload begin");
        boolean knoxCreateContainer = false;
        if (nsObject != null)
        {
            knoxCreateContainer = ((NSNumber) nsObject).boolValue();
        }
        int createContainter = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
        if (knoxCreateContainer)
        {
            createContainter |= 0x1;
            LogUtil.debug(TAG, "createContainter=" + Integer.toHexString(createContainter));
        }
        else
        {
            createContainter &= ~0x1;
            LogUtil.debug(TAG, "createContainter=" + Integer.toHexString(createContainter));
        }
        TelravioPreferenceUtils.putInt("KnoxContainerCreate", createContainter);

        //First, delete the stored container type and container name.
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        dbAdapter.delete("container_configuration",
                null, null);

        nsObject = payloadDict.objectForKey("knoxContainerType");
        ContentValues values = new ContentValues();
        if (nsObject != null)
        {
            values.put("container_type", Integer.valueOf(((NSNumber) nsObject).intValue()));
        }
        nsObject = payloadDict.objectForKey("KnoxContainerName");
        if (nsObject != null)
        {
            String knoxContainerName = ((NSString) nsObject).toString();
            values.put("container_name", knoxContainerName);
        }
        // A row is inserted only when the type or name was supplied; otherwise the table stays
        // empty after the delete.
        if (values.size() > 0)
            dbAdapter.insert("container_configuration", values);

        LogUtil.debug(TAG, "saveKnoxCreateContainerPayload end");

    }

    /**
     * Acts only before first contact, on Knox 2.0 or later, with a create policy present. It then
     * sets the auto-create flag.
     */
    private void initiateContainerCreationIfNeeded() {
        if(!AppUtils.hasFirstContacted()
                && KnoxVersionUtil.isKnox20OrPlus()
                && KnoxUtils.isKnoxContainerCreatePolicyPresent()) {
            LogUtil.info(TAG, "knox2 device enrollment, initiate container creation immediately");
            TelravioPreferenceUtils.putBoolean(
                    "KnoxContainerCreateAutomatically", true);
            boolean isPasswordEnforced = TelravioPreferenceUtils.getBoolean(
                    "PREF_PWD_ENFORCED", false);
            // The container screen opens only when a password is enforced. A new task is needed
            // because the activity is started from a service.
            if (isPasswordEnforced) {
                Intent intent = new Intent(this, MainDrawerActivity.class);
                intent.setAction("com.telravio.directcontrol.action.AUTO_CREATE_CONTAINER");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(
                        "extra_current_menu",
                        6);
                startActivity(intent);
            }
        }
    }

    /**
     * Mirrors handleKnoxProfileGeneral in reverse: each sub-policy saved there is removed or
     * marked deleted here, including clearing bit 0x1 of the container flag.
     */
    private void removeKnoxGeneralProfile()
    {
        removeKnoxPasscodeProfile();
        removeKnoxAppWhitelistProfile();
        removeKnoxPerAppVpnProfile();
        removeKnoxPerDeviceAppVpnProfile();
        removeKnoxCreateContainer();
        KnoxSyncDataManager.getInstance().deleteProfile();
    }

    /**
     * The browser manager receives the whole profile and this service's context.
     */
    private void handleKnoxBrowserProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxBrowserProfile-start");
        KnoxBrowserManager.getInstance().handleKnoxBrowserProfile(profileDict, this);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxBrowserProfile-end");
    }

    private void removeKnoxBrowserProfile()
    {
        LogUtil.debug(TAG, "removeKnoxBrowserProfile-start");
        KnoxBrowserManager.getInstance().removeKnoxBrowserProfile(this);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "removeKnoxBrowserProfile-end");
    }

    /**
     * Exchange changes are only stored here. Post-processing reads the change marker and updates
     * the account config in the database.
     */
    private void handleKnoxExchangeProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxExchangeProfile-begin");
        ExchangeManagerKnox.getInstance().storeKnoxExchangeProfileForInstall(profileDict);

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_EXCHANGE_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxExchangeProfile-end");
    }

    private void removeKnoxExchangeProfile(String exchangeAccountName)
    {
        LogUtil.debug(TAG, "removeKnoxExchangeProfile-begin");
        ExchangeManagerKnox.getInstance().storeKnoxExchangeNameForRemoval(exchangeAccountName);

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_EXCHANGE_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxExchangeProfile-end");
    }

    /**
     * Each entry is added under its name with target set to 2 before being stored. A missing type
     * or name throws.
     */
    private void handleKnoxEmailAccountProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxEmailAccountProfile-begin");

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            String name = payloadDict.objectForKey("name").toString();
            payloadDict.put("target", Integer.valueOf(2));
            KnoxEmailManager.getInstance().addEmailAccount(name, payloadDict);
        }

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxEmailAccountProfile-end");
    }

    private void removeKnoxEmailAccountProfile(String emailName)
    {
        LogUtil.debug(TAG, "removeKnoxEmailAccountProfile-begin");
        KnoxEmailManager.getInstance().markProfileAsDeleted(emailName);
        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_EMAILACCOUNT_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxEmailAccountProfile-end");
    }

    /**
     * Each content entry is saved in turn through the permission manager. Unlike the other
     * handlers, no change-marker preference is set, only knoxProfileReceived.
     */
    private void handleKnoxEmailPermissionProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxEmailPermissionProfile-begin");

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            KnoxEmailPermissionManager.getInstance().saveProfile(payloadDict);
        }

        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxEmailPermissionProfile-end");
    }

    private void removeKnoxEmailPermissionProfile()
    {
        LogUtil.debug(TAG, "removeKnoxEmailPermissionProfile-begin");
        KnoxEmailPermissionManager.getInstance().deleteProfile();

        knoxProfileReceived = true;
        LogUtil.debug(TAG, "removeKnoxEmailPermissionProfile-end");
    }

    /**
     * Every content entry is passed to the application manager in turn, then the change marker is
     * set.
     */
    private void handleKnoxApplicationPolicyProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxApplicationPolicyProfile-begin");

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            KnoxApplicationManager.getInstance().saveProfile(payloadDict);
        }

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxApplicationPolicyProfile-end");
    }

    private void removeKnoxApplicationProfile()
    {
        LogUtil.debug(TAG, "removeKnoxApplicationProfile-begin");
        KnoxApplicationManager.getInstance().markProfileAsDeleted();
        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_APPLICATION_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxApplicationProfile-end");
    }

    /**
     * Every content entry is saved through the restriction manager, then the change marker is set.
     */
    private void handleKnoxRestrictionPolicyProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxRestrictionPolicyProfile-begin");

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            KnoxRestrictionManager.getInstance().saveProfile(payloadDict);
        }

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_RESTRICTION_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxRestrictionPolicyProfile-end");
    }

    /**
     * Saves the profile without raising knoxProfileReceived or a change marker.
     */
    private void handleKnoxSEAndroidPolicyProfile(NSDictionary profileDict) {
        LogUtil.debug(TAG, "handleKnoxSEAndroidPolicyProfile-begin");
        KnoxSEAndroidManager.getInstance().saveProfile(profileDict);
        LogUtil.debug(TAG, "handleKnoxSEAndroidPolicyProfile-end");
    }

    /**
     * Saves the device account policy and raises knoxProfileReceived.
     */
    private void handleKnoxDeviceAccountPolicy(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxDeviceAccountPolicy-start");
        DeviceAccountManager.getInstance().saveProfile(profileDict);
        knoxProfileReceived = true;
        LogUtil.debug(TAG, "handleKnoxDeviceAccountPolicy-end");
    }

    /**
     * Saves the premium VPN policy and sets its change marker along with knoxProfileReceived.
     */
    private void handleKnoxPremiumVpnPolicy(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxPremiumVpnPolicy-start");
        PremiumVpnPolicyManager.getInstance().saveProfile(profileDict);
        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_PREVIUM_VPN_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxPremiumVpnPolicy-end");
    }

    private void removeKnoxRestrictionProfile()
    {
        LogUtil.debug(TAG, "removeKnoxRestrictionProfile-begin");
        KnoxRestrictionManager.getInstance().deleteProfile();
        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_RESTRICTION_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxRestrictionProfile-end");
    }

    private void handleKnoxFirewallProfile(NSDictionary profileDict)
    {
        LogUtil.debug(TAG, "handleKnoxFirewallProfile-begin");

        NSArray payloadArray = (NSArray) profileDict.objectForKey("content");
        NSObject[] payloadContent = payloadArray.getArray();
        for (NSObject payload : payloadContent)
        {
            NSDictionary payloadDict = (NSDictionary) payload;
            NSString payloadID = (NSString) payloadDict.objectForKey("type");
            LogUtil.debug(TAG, "payloadID: " + payloadID.toString());
            KnoxFirewallManager.getInstance().saveProfile(payloadDict);
        }

        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_FIREWALL_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "handleKnoxFirewallProfile-end");
    }

    private void removeKnoxFirewallProfile()
    {
        LogUtil.debug(TAG, "removeKnoxFirewallProfile-begin");
        KnoxFirewallManager.getInstance().deleteProfile();
        knoxProfileReceived = true;
        TelravioPreferenceUtils.putBoolean("KNOX_FIREWALL_POLICY_CHANGED", true);
        LogUtil.debug(TAG, "removeKnoxFirewallProfile-end");
    }

    /**
     * The payload is cast to a dictionary and may be null when the key was absent. Either way
     * knoxProfileReceived is raised.
     */
    private void saveKnoxPasscodeProfilePayload(ProfileInfo profileInfo, NSObject payload)
    {
        PasscodeController.getInstance().saveKnoxPasscodeProfilePayload((NSDictionary) payload);
        knoxProfileReceived = true;
    }

    private void removeKnoxPasscodeProfile()
    {
        PasscodeController.getInstance().removeKnoxPasscodeProfile();
        knoxProfileReceived = true;
    }

    /**
     * Flags change only when the SSO manager reports that something was saved.
     */
    private void saveKnoxAppWhitelistProfilePayload(ProfileInfo profileInfo, NSObject payload)
    {
        if(KnoxSSOManager.getInstance().saveProfile(profileInfo, payload)) {
            TelravioPreferenceUtils.putBoolean("KNOX_SSO_POLICY_CHANGED", true);
            knoxProfileReceived = true;
        }
    }

    private void removeKnoxAppWhitelistProfile()
    {
        if(KnoxSSOManager.getInstance().removeProfile()) {
            TelravioPreferenceUtils.putBoolean("KNOX_SSO_POLICY_CHANGED", true);
            knoxProfileReceived = true;
        }
    }

    /**
     * save PerAppVpn profile and mark the policy as changed when it is not empty
     *
     * @param profileInfo
     * @param payload
     */
    private void saveKnoxPerAppVpnProfilePayload(ProfileInfo profileInfo, NSObject payload, NSObject allPayload, boolean vpn19)
    {
        boolean isEmpty = KnoxPerAppVpnManager.getInstance().isEmptyProfile(payload, allPayload, vpn19);
        KnoxPerAppVpnManager.getInstance().saveProfile(payload, allPayload, vpn19);
        if (!isEmpty)
        {
            if (!vpn19)
                TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
            else
                TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
            knoxProfileReceived = true;
        }
    }

    /**
     * The three removals below each mark a named profile deleted and set the matching change
     * marker unconditionally.
     */
    private void removeKnoxPerAppVpnProfile()
    {
        KnoxPerAppVpnManager.getInstance().markProfileAsDeleted("per_app_vpn");
        TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN_POLICY_CHANGED", true);
        knoxProfileReceived = true;
    }

    private void removeKnoxPerAppVpn2Profile() {
        KnoxPerAppVpnManager.getInstance().markProfileAsDeleted("per_app_vpn2");
        TelravioPreferenceUtils.putBoolean("KNOX_PERAPPVPN2_POLICY_CHANGED", true);
        knoxProfileReceived = true;
    }

    /**
     * save PerDeviceAppVpn profile and mark the policy as changed when it is not empty
     *
     * @param profileInfo
     * @param perAppPayload
     */
    private void saveKnoxPerDeviceAppVpnProfilePayload(ProfileInfo profileInfo, NSObject perAppPayload, NSObject allAppPayload, boolean vpn19)
    {
        boolean isEmpty = KnoxPerDeviceAppVpnManager.getInstance().isEmptyProfile(perAppPayload, allAppPayload, vpn19);

        KnoxPerDeviceAppVpnManager.getInstance().saveProfile(perAppPayload, allAppPayload, vpn19);
        if (!isEmpty)
        {
            if (!vpn19)
                TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
            else
                TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
            knoxProfileReceived = true;
        }

    }

    private void removeKnoxPerDeviceAppVpnProfile()
    {
        KnoxPerDeviceAppVpnManager.getInstance().markProfileAsDeleted("per_device_app_vpn");
        TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED", true);
        knoxProfileReceived = true;
    }

    private void removeKnoxPerDeviceAppVpn2Profile() {
        KnoxPerDeviceAppVpnManager.getInstance().markProfileAsDeleted("per_device_app_vpn2");
        TelravioPreferenceUtils.putBoolean("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED", true);
        knoxProfileReceived = true;
    }

    /**
     * The name must start with the vpn2 prefix; the rest is the profile name marked deleted. For
     * example, the prefix followed by "corp" gives "corp".
     */
    private void removeKnoxVpn2Profile(String vpnName)
    {
        LogUtil.info(TAG, "removeKnoxVpn2Profile-begin");
        String profileName = vpnName.substring("com.telravio.profile.vpn2.knox.".length()); // Remove
        // com.telravio.profile.vpn2.knox. prefix
        LogUtil.info(TAG, "Remove knox generic vpn profile " + profileName);
        KnoxVpn2Manager.getInstance().markProfileAsDeleted(profileName);

        knoxProfileReceived = true;
        LogUtil.info(TAG, "Mark generic vpn profile have changed");
        TelravioPreferenceUtils.putBoolean("KNOX_GENERICVPN_POLICY_CHANGED", true);
        LogUtil.info(TAG, "removeKnoxVpn2Profile-end");
    }

    /**
     * Clears only bit 0x1 and the stored container configuration. The auto-create flag is turned
     * off only when no bit remains.
     */
    private void removeKnoxCreateContainer()
    {
        LogUtil.debug(TAG, "removeKnoxCreateContainer begin");
        int createContainter = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
        createContainter &= ~0x1;
        LogUtil.debug(TAG, "createContainter=" + Integer.toHexString(createContainter));
        TelravioPreferenceUtils.putInt("KnoxContainerCreate", createContainter);
        if(createContainter == 0) {
        	TelravioPreferenceUtils.putBoolean("KnoxContainerCreateAutomatically", false);
        }

        DBAdapter.getDBInstance().delete("container_configuration", null, null);
        LogUtil.debug(TAG, "removeKnoxCreateContainer end");
    }

    /**
     * Power off device
     */
    public void powerOff()
    {
        LogUtil.debug(TAG, "powerOff--->Begin");
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    // Power-off is allowed through the restriction manager before the agent is
                    // asked, so the restriction does not block the request.
                    RestrictionPolicyMangerFactory.getInstance().allowPowerOff(true);
                    result = service.powerOffDevice();
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        LogUtil.debug(TAG, "powerOff--->End");
    }

    /**
     * Returns Acknowledged whether or not the lockout was applied. The password is masked in the
     * log.
     */
    public NSDictionary lockoutDevice(String commandID, String password, String message, List<String> phones)
    {
        LogUtil.debug(TAG, "lockoutDevice--->Begin, commandID=" + commandID);
        LogUtil.debug(TAG, "password=*****" + " message=" + message + " phones=" + phones);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    // On Knox 1.0 or later, any existing lockout is removed before the new one is
                    // applied, so the new password, message and phone list replace the old.
                    if (KnoxVersionUtil.isKnox10OrPlus())
                    {
                        result = service.removeDeviceLockout();
                        LogUtil.debug(TAG, "removeDeviceLockout(), result=" + result);
                        result = service.lockoutDevice(password, message, phones);
                        LogUtil.debug(TAG, "lockoutDevice(), result=" + result);
                    }
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "lockoutDevice--->End");
        return root;
    }

    /**
     * Reboot device
     */
    public void rebootDevice(String reason)
    {
        LogUtil.debug(TAG, "rebootDevice--->Begin, reason=" + reason);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    RestrictionPolicyMangerFactory.getInstance().allowPowerOff(true);
                    result = service.reboot(reason);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        LogUtil.debug(TAG, "rebootDevice--->End");
    }

    /**
     * Start appliction
     *
     * @return NSDictionary
     */
    public NSDictionary startAppliction(String commandID, String packageName, String className)
    {
        LogUtil.debug(TAG, "startAppliction--->Begin");
        LogUtil.debug(TAG, "packageName=" + packageName + ", className=" + className);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.startApp(packageName, className);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "startAppliction--->End");
        return root;
    }

    /**
     * Stop appliction
     *
     * @return NSDictionary
     */
    public NSDictionary stopAppliction(String commandID, String packageName)
    {
        LogUtil.debug(TAG, "stopAppliction--->Begin");
        LogUtil.debug(TAG, "packageName=" + packageName);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.stopApp(packageName);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "stopAppliction--->End");
        return root;
    }

    /**
     * Uninstall appliction
     *
     * @return NSDictionary
     */
    public NSDictionary uninstallAppliction(String commandID, String packageName, boolean keepDataAndCache)
    {
        LogUtil.debug(TAG, "uninstallAppliction--->Begin");
        LogUtil.debug(TAG, "packageName=" + packageName + ", keepDataAndCache=" + keepDataAndCache);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.uninstallApplication(packageName, keepDataAndCache);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "uninstallAppliction--->End");
        return root;
    }

    /**
     * Install appliction
     *
     * @return NSDictionary
     */
    public NSDictionary installAppliction(String commandID, String apkPath, boolean installOnSdcard)
    {
        LogUtil.debug(TAG, "installAppliction--->Begin");
        LogUtil.debug(TAG, "apkPath=" + apkPath + ", installOnSdcard=" + installOnSdcard);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.installApplication(apkPath, installOnSdcard);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "installAppliction--->End");
        return root;
    }

    /**
     * Update appliction
     *
     * @return NSDictionary
     */
    public NSDictionary updateAppliction(String commandID, String apkPath)
    {
        LogUtil.debug(TAG, "updateAppliction--->Begin");
        LogUtil.debug(TAG, "apkPath=" + apkPath);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.updateApplication(apkPath);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "updateAppliction--->End");
        return root;
    }

    /**
     * Wipe appliction data
     *
     * @return NSDictionary
     */
    public NSDictionary wipeApplictionData(String commandID, String packageName)
    {
        LogUtil.debug(TAG, "wipeApplictionData--->Begin");
        LogUtil.debug(TAG, "packageName=" + packageName);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.wipeApplicationData(packageName);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "wipeApplictionData--->End");
        return root;
    }

    /**
     * Delete managed application information
     *
     * @return NSDictionary
     */
    public NSDictionary deleteMgmtInfoApp(String commandID, String packageName)
    {
        LogUtil.debug(TAG, "deleteMgmtInfoApp--->Begin");
        LogUtil.debug(TAG, "packageName=" + packageName);
        boolean result = false;
        if (SamsungAgentManager.getInstance().isLicensedSAFEDevice())
        {
            ISAFEAgentService service = mSamsungAgentManager.getAgentService();
            if (service != null)
            {
                try
                {
                    result = service.deleteManagedAppInfo(packageName);
                }
                catch (RemoteException e)
                {
                    LogUtil.debug(TAG, e);
                }
            }
        }
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "deleteMgmtInfoApp--->End");
        return root;
    }

    /**
     * Remove Calls and Data count via MDM Agent based on time
     *
     * @return NSDictionary
     */
    public NSDictionary resetDataCallingLog(String commandID, String time)
    {
        LogUtil.debug(TAG, "resetDataCallingLog--->Begin time: " + time);
        boolean result = mDeviceInventoryController.resetDataCallLog(time);
        LogUtil.debug(TAG, "result=" + result);
        NSDictionary root = makeResponse(commandID, STATUS_ACKNOWLEDGED);
        LogUtil.debug(TAG, "resetDataCallingLog--->End");
        return root;
    }

    /**
     * Clears the cached STATUS intermediate object before telling local listeners that enrollment
     * state may have changed.
     */
    private void announceMDMUpdate()
    {

        Intermediate.removeIntermediateObject("STATUS");

        Intent intent = new Intent();
        intent.setAction("ACTION_ENROLLMENT_UPDATE");

        mLocalBroadcastManager.sendBroadcast(intent);

    }

    /**
     * Both the server and check-in URLs are the pod URL with "/ios/callback" appended, for example
     * "<pod>/ios/callback". The topic is set to a fixed string.
     */
    private void parseMdmDetails()
    {

        String logInUrl = TelravioPreferenceUtils.getString("LOGINURL", "");

        LogUtil.info(TAG, "logInUrl=" + logInUrl);

        // POD_URL falls back to the login URL when absent.
        String podUrl = TelravioPreferenceUtils.getString("POD_URL", logInUrl);

        LogUtil.info(TAG, "podUrl=" + podUrl);

        mDevice.mdmTopic = "com.apple.mgmt.External.YOUR_MDM_TOPIC_ID";
        mDevice.mdmServerURL = (podUrl + "/ios/callback");
        mDevice.mdmCheckinURL = (podUrl + "/ios/callback");
    }

    /**
     * Uses String.split on commas, which drops trailing empty pieces: "a,,b" gives three elements,
     * "a,b," gives two.
     */
    public static String[] convertStringToArray(String str)
    {
        return str.split(",");
    }

    /**
     * Parsing, masking and logging all work on a separate copy of the payload. Any failure is
     * logged only, so logging cannot stop an install.
     */
    private static void secureLogProfiles(String payloadData) {
        try {
            NSDictionary payloadDictionary = JSONPropertyListParser.parse(payloadData.getBytes());
            NSArray payloadArray = (NSArray) payloadDictionary.objectForKey("content");
            NSObject[] payloadContent = payloadArray.getArray();
            hideSecureData(payloadContent);
            LogUtil.debug(TAG, PListUtils.toJSONPropertyList(payloadDictionary));
        } catch (Exception e) {
            LogUtil.debug(TAG, "secureLogProfiles has failed: " + e);
        }
    }

    /**
     * Keys whose values are replaced with "*****" before a profile is logged. A match is exact and
     * case sensitive, at any nesting depth.
     */
    private static final List<String> DEBUG_PROPERTY_BLACKLIST = Arrays.asList("Password", "SharedSecret", "ProxyPassword", "HTTPProxyPassword",
            "IPSecSharedSecret", "IPSecPreSharedKey", "L2PBObkPdqekhMca", "L2TPSecret", "WEPKey1", "WEPKey2", "WEPKey3", "WEPKey4", "AppContext", "FileContext",
            "LinuxPolicy", "PropertyContext", "SIMLockPin", "password", "PSK");

    /**
     * Walks dictionaries recursively through nested arrays and dictionaries. A blacklisted key is
     * masked without descending into its value, and non-dictionary array elements are skipped.
     */
    private static void hideSecureData(NSObject[] payloadContent) {
        for (NSObject payload : payloadContent) {
            if (payload instanceof NSDictionary) {
                NSDictionary payloadDict = (NSDictionary) payload;
                String[] paramKeys = payloadDict.allKeys();
                for (String key : paramKeys) {
                    if (DEBUG_PROPERTY_BLACKLIST.contains(key)) {
                        payloadDict.put(key, "*****");
                    } else {
                        NSObject obj = payloadDict.objectForKey(key);
                        if (obj instanceof NSArray) {
                            hideSecureData(((NSArray) obj).getArray());
                        } else if (obj instanceof NSDictionary) {
                            NSObject[] objects = { obj };
                            hideSecureData(objects);
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the apps update service; post-processing calls this only when the app store is not
     * disabled.
     */
    private void syncAppStoreWithCloud()
    {
        AppsUpdateService.startAppsUpdateService();
    }

    /**
     * Requires an AttestationVerification number; its boolean value is stored as the
     * verification-required preference.
     */
    private void handleKnoxAttestationPolicy(NSDictionary profileDict)
    {
        boolean isAttestationCheckRequired = ((NSNumber)profileDict.objectForKey("AttestationVerification")).boolValue();
        TelravioPreferenceUtils.putBoolean("ATTESTATION_VERIFICATION_REQUIRED_GP", isAttestationCheckRequired);
    }

    /**
     * Runs before the batch's operations so the license decision is known early. The last
     * GetKnoxLicenseKey in the batch wins for both the enforcement flag and changeType.
     */
    private void mdmReceiverPreProcessing(Operations mdmOperations) {
        HashMap<MDMCommand, List<Operation>> operationMap = mdmOperations.getOperationsMap();
        if(operationMap.containsKey(MDMCommand.GetKnoxLicenseKey)) {
            List<Operation> operationLst = operationMap.get(MDMCommand.GetKnoxLicenseKey);
            SharedPreferences.Editor edit = TelravioPreferenceUtils.getEditor();
            if(operationLst != null && operationLst.size() > 0) {
                for (Operation operation : operationLst) {
                    boolean isEnabled = operation.getEnforcementEnabled();
                    edit.putBoolean("PREF_ENFORCE_LICENSING_CHECK", isEnabled);
                    String licenseChangeType = operation.getLicenseChangeType();
                    try {
                        // An unknown change type is logged and leaves changeType at its previous
                        // value.
                        changeType = KLMSUtil.LicenseChangeType.valueOf(licenseChangeType.toString());
                    } catch (IllegalArgumentException e) {
                        LogUtil.warning(TAG, "Unknown license change type:" + licenseChangeType.toString());
                    }
                }
                // All writes are committed together, once, after the loop.
                edit.commit();
            }
            boolean isLicenseEnforced = TelravioPreferenceUtils.getBoolean("PREF_ENFORCE_LICENSING_CHECK", false);
            // on a license upgrade, reset the activation state and start license activation again
            if (isLicenseEnforced && changeType == KLMSUtil.LicenseChangeType.Upgrade) {

                KLMSUtil.markKLMSActivationState(false);
                KLMSUtil.markKnoxWasActivated(false);
                KLMSUtil.startLicenseActivation("com.telravio.directcontrol.activate.knoxlicense", this);
            }
        }

    }

    private void markKnoxChangedAndNotifyUI(int notificateID, String knoxChangedKey, int contentType) {
        TelravioNotificationManager.getInstance().showNotification(notificateID);
        TelravioPreferenceUtils.putBoolean(knoxChangedKey, true);
        knoxProfileReceived = true;
        sendBrocastToUpdateUI(contentType);
    }

}
