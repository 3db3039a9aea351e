package com.telravio.directcontrol.knox;

import android.content.Intent;
import android.os.RemoteException;
import android.support.annotation.WorkerThread;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.knox.Knox2IntentService;
import com.telravio.agent.samsung.knox.KnoxIntentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.appstore.AppsManager;
import com.telravio.directcontrol.appstore.DownloadService;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.restriction.RestrictionSafePolicyController;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Keeps the cached Knox container flags in step with the agent and runs the follow-up work on
 * container creation and deletion.
 */
public class ContainerHelper {
    private static final String TAG = ContainerHelper.class.getSimpleName();

    /**
     * Get the container owned flag and container existed flag from knox agent, compare the old with new, and call handleContainerCreated when necessary.
     * The cached flags may be stale because the agent may create the container asynchronously, so they are synced here.
     * @param context
     */
    @WorkerThread
    public synchronized static void syncContainerState(TelravioApplication context) {
	    // Synchronized on the class, so syncs and deletion handling never overlap.
	    SamsungAgentManager manager = SamsungAgentManager.getInstance();
    	IKnoxAgentService agentService = manager.getKnoxAgentService();
    	// Without the agent, the cached flags stay as they were.
    	if (null == agentService) {
        	LogUtil.warning(TAG, "Unable to bind knox agent service.");
        	return;
        }
    	
        boolean ownContainerSaved =  TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
    	boolean isContainerExistedSaved=  TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
        LogUtil.info(TAG, "ownContainerSaved " + ownContainerSaved + " containerExistSaved: " + isContainerExistedSaved);
        try{
    	    // Both remote reads happen before any write, so a RemoteException leaves the cache
    	    // untouched.
    	    boolean hasOwnContainer = agentService.hasOwnContainers();
	        boolean doesContainerExist = agentService.doesContainerExist();
	        LogUtil.info(TAG, "hasOwnContainer " + hasOwnContainer + " doesContainerExist: " + doesContainerExist);

	        //Not Changed, return directly.
	        if(ownContainerSaved == hasOwnContainer && isContainerExistedSaved == doesContainerExist) {
	        	return;
	        }
	        
	        //Updated the state.
    	    TelravioPreferenceUtils.putBoolean("KnoxContainerOwned", hasOwnContainer);
    	    TelravioPreferenceUtils.putBoolean("KnoxContainerExisted", doesContainerExist);
    	    
    	    // Runs only on a change into the owned-and-existing state. Repeated syncs return early
    	    // above, so the handler runs once per transition, and a change away from that state
    	    // triggers nothing.
    	    if(hasOwnContainer && doesContainerExist){
        	    handleContainerCreated(context);
    	    }
        } catch (RemoteException e) {
	        LogUtil.error(TAG, "onContainerCreated", e);
        }
    }

    /**
     * Called when the owned container has been created: notifies the knox service, downloads recommended apps, installs VPN apps into the container and refreshes related policies.
     */
    @WorkerThread
    private static void handleContainerCreated(TelravioApplication context) {
	    LogUtil.debug(TAG, "onContainerCreated");
	    // Knox 2.0 and later go to Knox2IntentService, older versions to KnoxIntentService, both
	    // with the same action.
	    if(KnoxVersionUtil.isKnox20OrPlus()) {
		    Intent intent = new Intent(context, Knox2IntentService.class);
		    intent.setAction("enterprise.container.setup.success");
		    Knox2IntentService.startWakefulService(context, intent);
	    } else {
		    Intent intent = new Intent(context, KnoxIntentService.class);
		    intent.setAction("enterprise.container.setup.success");
		    KnoxIntentService.startWakefulService(context, intent);
	    }
	    // Try to download recommend apps
	    DownloadService.startDownloadRecommendApp(context);

	    // Install any VPN app into the container
	    AppUtils.checkIfAnyVPNAppAndInstallToContainer();

	    //Reset USB restriction controller when container is created.
	    AbstractPolicyController safeController =
			    ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.safe");
	    // instanceof also filters out a missing controller.
	    if (safeController instanceof RestrictionSafePolicyController) {
		    ((RestrictionSafePolicyController) safeController).trySetUsbDebuggingWhenContainerIsCreatedRemoved();
	    }
	    // Try to load the device ZSO certificate policy again
	    AbstractPolicyController devicezsoCertPolicyController =
			    ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.certificate.androidforwork.devicezso.");
	    devicezsoCertPolicyController.loadPolicy();
    }

    /**
     * Syncs first, so the cached flags reflect the deletion before the Knox status is reset and
     * the USB rule is re-evaluated. Calling the synchronized syncContainerState here works because
     * Java monitors are reentrant.
     */
    @WorkerThread
    public synchronized static void onContainerDeleted(TelravioApplication context) {
        LogUtil.info(TAG, "onContainerDeleted");
        syncContainerState(context);
        Clean.resetKnoxStatus();

	    AbstractPolicyController safeController =
			    ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.safe");
	    if (safeController instanceof RestrictionSafePolicyController) {
		    ((RestrictionSafePolicyController) safeController).trySetUsbDebuggingWhenContainerIsCreatedRemoved();
	    }
	    LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
	    localBroadcastManager.sendBroadcast(new Intent("ACTION_GROUP_POLICY_UPDATE")
			    .putExtra("content type", 3));
	    // should trigger force update for knox app status
	    AppsManager.getInstance(context).forceUpdateAllAppStatusToDB();
		KnoxContainerCertificateManager.getInstance().resetCredentialStorageStatus();
    }
}
