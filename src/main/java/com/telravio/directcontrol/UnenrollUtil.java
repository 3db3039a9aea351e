/*
 * Static helpers that start, carry out and finish unenrollment or a device reset. The public entry
 * points either queue background work with marker extras (unenroll(Context),
 * afwPersonalappUnenrollment, initiateResetDevice) or run the teardown directly on the calling
 * thread (unenroll(boolean), resetDevice, umcReEnroll). The teardown steps share the
 * "pref_unenrollment_reason" preference, the in-memory Intermediate "STATUS" entry and local
 * broadcasts. unenroll(boolean, int) stores the reason first because unenroll(boolean) reads it to
 * decide whether to deactivate the Knox license. Cloud announcement and SDK logout catch and log
 * their own failures, so the rest of the teardown always continues.
 */
package com.telravio.directcontrol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioAuthException;
import com.telravio.android.TelravioException;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.JobIdConstants;
import com.telravio.android.NotRegisteredException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.telravio.directcontrol.deviceadminservices.ServiceUtil;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingModule;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.security.SecurityPolicyController;
import com.telravio.directcontrol.umc.UMCReceiver;
import com.telravio.directcontrol.umc.UMCUtils;
import com.telravio.directcontrol.utilities.GenericBackgroundService;
import com.telravio.directcontrol.utilities.NetworkUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

public final class UnenrollUtil
{
    private static final String TAG = "UnenrollUtil";
    /**
     * Reason codes stored under "pref_unenrollment_reason"; UNENROLLED_UNKNOWN (0) is the default
     * when nothing has been stored.
     */
    public static final int UNENROLLED_UNKNOWN = 0;
    public static final int UNENROLLED_CTS_PROFILE_NO_MATCH = 1;
    public static final int UNENROLLED_AFW_CREATED = 2;
    public static final int UNENROLLED_KLM_LICENSE_FAILURE = 3;

    /**
     * Private constructor, so the class cannot be instantiated; every member is static.
     */
    private UnenrollUtil(){

    }

    /**
     * Silently unenrolls a personal app enrollment: the cloud is not informed and
     * the reason is UNENROLLED_AFW_CREATED.
     */
    public static void afwPersonalappUnenrollment(Context context) {
        Intent retrieveIntent = new Intent(context, MdmRetrieveService.class);
        retrieveIntent.putExtra("unenrollment", true);
        retrieveIntent.putExtra("skipannounceunenroll", true);
        retrieveIntent.putExtra("unenrollmentreason", UNENROLLED_AFW_CREATED);
        // The job id is looked up by the service's simple class name in JobIdConstants.jobIds, and
        // the intent is started through the wakeful helper.
        AbstractWakefulIntentService.startWakefulService(context, MdmRetrieveService.class,
                        JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()),
                retrieveIntent);
    }
    
    public static void initiateResetDevice(Context ctx){
		// The in-memory Intermediate STATUS is set to PROCESSING with the resetting message, while
		// the persisted STATUS preference is cleared to an empty string. These are two separate
		// stores.
		Intermediate.setIntermediateObject("STATUS", "PROCESSING");
        Intermediate.setIntermediateObject("ESMESSAGE",
                ctx.getResources().getString(R.string.resetting_to_original_settings));
		TelravioPreferenceUtils.putString("STATUS", "");

        Intent resetIntent = new Intent(ctx, GenericBackgroundService.class);
        resetIntent.setAction("com.telravio.directcontrol.action.RESET_DEVICE");
        // The action string on the intent is the only data this request carries to
        // GenericBackgroundService.
        AbstractStateAwareIntentService.startWakefulService(ctx,
                GenericBackgroundService.class,
						JobIdConstants.jobIds.get(GenericBackgroundService.class.getSimpleName()),
                        resetIntent);

		LogUtil.debug(TAG, "resetDevice-End");
    }

    /**
     * Announces unenrollment and wipes the device.
     */
    public static void resetDevice(Context ctx){
        // The announcement must come before the wipe. Its failures are caught inside
        // announceUnenroll, so the wipe is still attempted when the device is offline.
        announceUnenroll(ctx);
        AbstractPolicyController securityController = ProfileManager.
				getProfileController().getPolicyController("com.telravio.mobile.security");
        // The instanceof test also rejects a null controller, so if the lookup yields nothing,
        // only the announcement happens.
        if(securityController instanceof SecurityPolicyController)
            ((SecurityPolicyController) securityController).wipeDevice(1);
    }

    /**
     * Starts unenrollment of an existing enrollment in the background.
     */
    public static void unenroll(final Context ctx){
		LogUtil.debug(TAG, "unenroll-Begin");
		Intermediate.setIntermediateObject("STATUS", "PROCESSING");
        Intermediate.setIntermediateObject("ESMESSAGE",
                ctx.getResources().getString(R.string.resetting_to_original_settings));
		TelravioPreferenceUtils.putString("STATUS", "");
		Intent retrieveIntent = new Intent(ctx, MdmRetrieveService.class);
		// Only the "unenrollment" extra is set here, with no skip flag or reason, so any reason
		// stored earlier in the preference is left as it was.
		retrieveIntent.putExtra("unenrollment",true);
        AbstractWakefulIntentService.startWakefulService(ctx, MdmRetrieveService.class,
						JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()),
                        retrieveIntent);
		LogUtil.debug(TAG, "unenroll-End");
	}

    /**
     * Redirect to login page
     */
    public static void redirectToLogin(final Context ctx){
        LogUtil.debug(TAG, "redirectToLogin-begin");
        TelravioPreferenceUtils.putString("STATUS", "");
        Intent intent = new Intent(ctx, Telravio.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, if a Telravio activity is already in the task, the
        // activities above it are finished and it comes to the front instead of being stacked
        // again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ctx.startActivity(intent);
        LogUtil.debug(TAG, "redirectToLogin-end");
    }

    public static int getUnEnrollmentReason() {
        return TelravioPreferenceUtils.getInt("pref_unenrollment_reason", UNENROLLED_UNKNOWN);
    }

    /**
     *
     * @param needInformCloud whether the unenrollment is announced to the cloud
     * @param reason reason why we will unenrolled, one of the UNENROLLED_* values
     */
    public static void unenroll(boolean needInformCloud, int reason) {
        LogUtil.debug(TAG, "unenroll " + needInformCloud + " reason: " + reason);
        // The reason is stored before teardown because unenroll(boolean) reads it. For example,
        // reason 3 (UNENROLLED_KLM_LICENSE_FAILURE) makes it skip license deactivation.
        TelravioPreferenceUtils.putInt("pref_unenrollment_reason", reason);
        UnenrollUtil.unenroll(needInformCloud);
    }

    /**
     * Unenrolls an existing enrollment and cleans up the local state.
     */
    public static void unenroll(boolean needAnnounceUnenroll){
        LogUtil.debug(TAG, "unenroll-begin");
		// The application instance is used, so this overload needs no caller context and runs
		// synchronously on the calling thread.
		TelravioApplication ctx = TelravioApplication.getAppInstance();
        Clean.resetMMStatus();
		LogUtil.debug(TAG, "status=" + TelravioPreferenceUtils.getString("STATUS", ""));
        ServiceUtil.stopDeviceAdminForegroundService(ctx);
        // Receivers get ACTION_UNENROLLMENT before policies are reset and the container is
        // removed.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACTION_UNENROLLMENT"));
        Clean.resetPolicies(ctx);
        removeKnoxContainer();
		Intermediate.removeIntermediateObject("STATUS");
        // A missing preference reads as UNENROLLED_UNKNOWN (0), which is not 3, so deactivation is
        // attempted unless a license failure caused this unenrollment.
        if (TelravioPreferenceUtils.getInt("pref_unenrollment_reason",
                UNENROLLED_UNKNOWN) != UNENROLLED_KLM_LICENSE_FAILURE ) {
            deactivateLicenseIfRequired(ctx);
        }
        // ACTION_UNENROLLMENT_CLEAN_COMPLETED is sent after the policy, container and license
        // steps but before the announcement, SDK logout and data reset.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("ACTION_UNENROLLMENT_CLEAN_COMPLETED"));
        if(needAnnounceUnenroll) {
            announceUnenroll(ctx);
        }
        unregisterSDK();

        MideriaManager.getInstance().deleteMideriaCert(ctx);

        UMCUtils.notifyUnEnrolledIfNeed(ctx);

        AfwManager.getInstance().handleUnEnrollment();

        TelravioPreferenceUtils.remove("prefs_otp");
        Clean.removeDA(ctx);
        // Data is reset only after the announcement and SDK unregistration above have run.
        Clean.resetDataAfterAnnounceUnenroll(ctx);
        announceMDMUnenrollUpdate();
        ProfileManager.getProfileController().resetProvider();
		LogUtil.debug(TAG, "unenroll-end");
    }

    private static void deactivateLicenseIfRequired(final Context ctx){
        // Both conditions must hold. On a device below Knox 1.2, or one that is offline, nothing
        // happens and nothing retries later.
        final boolean isDeActivationSupportedDevice = KnoxVersionUtil.isKnox12OrPlus();
        final boolean isNetworkAvailable = NetworkUtils.isNetworkAvailable(ctx);
        LogUtil.debug(TAG, "deactivateLicenseIfRequired:isDeActivationSupportedDevice:isNetworkAvailable"
                + isDeActivationSupportedDevice + isNetworkAvailable);
        if (isDeActivationSupportedDevice && isNetworkAvailable) {
            final KnoxLicenseHandlingModule knoxLicenseHandlingModule = new KnoxLicenseHandlingModule();
            knoxLicenseHandlingModule.deactivateKnoxLicense();
        }
    }

    private static void announceUnenroll(final Context ctx){
		LogUtil.debug(TAG, "Inform cloud the device is unenrolling");

        // A missing network is only logged; the request is still attempted, and its failure is
        // caught below.
        if(!NetworkUtils.isNetworkAvailable(ctx)){
			LogUtil.warning(TAG, "Network not found could not announce to cloud ");
        }

        // Resources are fetched outside the try block so that the SSL handler can read the error
        // string.
        final Resources r = ctx.getResources();
        try {
            final TelravioApplication ctxt = TelravioApplication.getAppInstance();
            final TelravioRestService telravioRestService = RestServiceFactory.createRestService(ctxt);
            // The device UDID comes from the dagger base component's device profile.
            final String result = telravioRestService.announceUnenroll(
                    BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());
			LogUtil.debug(TAG, "AnnounceUnenroll result: " + result);
        } catch (TelravioHttpException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
        } catch (Resources.NotFoundException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
        } catch (UnsupportedEncodingException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
        } catch (IllegalStateException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
        } catch (SSLHandshakeException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
            Intermediate.setIntermediateObject("ESERRORMESSAGE", r.getString(R.string.notrustedcertificatefounderrormessage));
        } catch (IOException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
        }
    }

    private static void removeKnoxContainer(){
		LogUtil.info(TAG, "Remove container based on policy during cloud unenroll");
        // The result stays -1 when the agent service is null or the remote call throws, and that
        // value is what gets logged.
        int result = -1;
        try {
            final IKnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (null != knoxAgentService) {
                result = knoxAgentService.removeContainer();
            }
        } catch (RemoteException e) {
            LogUtil.warning(TAG, e);
         }
		LogUtil.info(TAG, "Remove container, result:" + result);
    }

    private static void unregisterSDK() {
        final TelravioApplication appContext = TelravioApplication.getAppInstance();
		try {
			// Every listed failure is logged at debug level and swallowed, so the teardown
			// continues after a failed logout.
			TelravioSDKFactory.getSDK(appContext).unregister();
            LogUtil.debug(TAG, "logout-success");
		} catch (TelravioAuthException e) {
            LogUtil.debug(TAG, "logout-failed", e);
		} catch (NotRegisteredException e) {
            LogUtil.debug(TAG, "logout-failed", e);
		} catch (TelravioException e) {
            LogUtil.debug(TAG, "logout-failed", e);
        } catch (IOException e) {
            LogUtil.debug(TAG, "logout-failed", e);;
        }
    }

    /**
     * Same teardown as unenroll(boolean), but it always announces and keeps device admin active.
     * It does not touch the Knox license, Mideria certificate, AFW state or OTP preference.
     * afterwards it asks UMCReceiver to enroll again.
     */
    public static void umcReEnroll(final Intent originalIntent) {
        final TelravioApplication appContext = TelravioApplication.getAppInstance();
        //remove related profile
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("ACTION_UNENROLLMENT"));
        Clean.resetPolicies(appContext);
        removeKnoxContainer();

        // Unlike unenroll(boolean), the announcement here is unconditional, and the cloud is told
        // before the SDK is unregistered.
        announceUnenroll(appContext);
        unregisterSDK();
        // notifyUnEnrolled is called directly rather than the notifyUnEnrolledIfNeed variant used
        // by unenroll(boolean).
        UMCUtils.notifyUnEnrolled(appContext);
        Clean.resetDataWithoutDeactivatingDA(appContext);
        announceMDMUnenrollUpdate();
        //hand the original launch extras to UMCReceiver to enroll again
        Intent intent = new Intent("com.telravio.directcontrol.action.UMC_REENROLL_INTERNALLY");
        // The explicit component means only UMCReceiver in this app receives the intent.
        intent.setComponent(new ComponentName(appContext, UMCReceiver.class));
        // The bundle stored under "extra_umc_launch_extras" in the original intent becomes the
        // extras of the new intent.
        intent.putExtras(originalIntent.getBundleExtra("extra_umc_launch_extras"));
        // This is a system broadcast, unlike the LocalBroadcastManager broadcasts elsewhere, which
        // only reach receivers registered with the local manager.
        appContext.sendBroadcast(intent);
    }

    private static void announceMDMUnenrollUpdate() {
		TelravioApplication appContext = TelravioApplication.getAppInstance();
		// STATUS is removed here as well, which matters for umcReEnroll because it never removes
		// STATUS itself.
		Intermediate.removeIntermediateObject("STATUS");
		Intent intent = new Intent();
        intent.setAction("ACTION_ENROLLMENT_UPDATE");
		LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
}
