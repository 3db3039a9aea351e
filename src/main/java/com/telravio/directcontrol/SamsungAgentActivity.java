/*
 * Walks the user through installing a Samsung agent and granting device admin rights, then reports
 * the outcome as an "activate-da" workflow event: 0 on success, 1 on cancel or failure. On devices
 * where ELMUtils reports no ELM support and the manager reports a SAFE device, the agent APK is
 * installed or upgraded and the agent's own admin right is activated before this app's DAReceiver
 * admin is requested. Each step opens a system screen with startActivityForResult, and
 * onActivityResult routes the request code to a check that either resumes the chain or ends it.
 * mAgentManager and mUnknownSourceStatusBeforeInstall are the state carried between steps.
 */
package com.telravio.directcontrol;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.samsung.ELMUtils;

import java.io.File;

public class SamsungAgentActivity extends TelravioActivity
{
    /**
     * Request codes let onActivityResult tell the three system screens apart; each code maps to
     * exactly one result check.
     */
    private static final int REQUEST_CODE_INSTALL = 10000;
    private static final int REQUEST_CODE_ACTIVATE_DA = 10001;
    private static final int REQUEST_CODE_MM_DA = 10002;
    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_AGENT_UPGRADE = 6;
    private static final int DIALOG_ASK_DA_PERMISSION = 7;
    private static final String TAG = "SamsungAgentActivity";
    /**
     * Whether non-market installs were allowed when the activity started; checkAgentInstallResult
     * compares against it to retry the install once after the user enables unknown sources.
     */
    private boolean mUnknownSourceStatusBeforeInstall;
    private SamsungAgentManager mAgentManager;

    public SamsungAgentActivity() {
        addBehavior(5);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LogUtil.debug(TAG, "onCreate---->begin");
        mAgentManager = SamsungAgentManager.getInstance();
        // Read before any install prompt, so a later change made by the user during installation
        // can be detected.
        mUnknownSourceStatusBeforeInstall = getUnknownSourceStatus();

        // When any admin right is missing, the user is asked first and the chain starts only from
        // the dialog's continue button; otherwise the checks run immediately.
        if(checkNeedDARight())
        {
            showDialog(DIALOG_ASK_DA_PERMISSION);
        }
        else
        {
            // activate a MM deviceadmin
            checkMMPrecondition();
        }
        LogUtil.debug(TAG, "onCreate---->end");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        LogUtil.debug(TAG, "onConfigurationChanged----------->");
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        LogUtil.debug(TAG, "onCreateDialog-Begin: " + id);
        switch (id) {
            case DIALOG_AGENT_UPGRADE:
                String title = getString(R.string.agent_update_title);
                String message = String.format(getString(R.string.agent_update_message),
                        getString(R.string.app_name));
                AlertDialog.Builder updateBuilder = new AlertDialog.Builder(this);
                updateBuilder.setTitle(title);
                updateBuilder.setMessage(message);
                updateBuilder.setCancelable(false);
                // The installer returns through REQUEST_CODE_INSTALL, so the dialog never resumes
                // the chain itself.
                updateBuilder.setPositiveButton(R.string.agent_update_btn_text, (dialog1, which) -> installAgent());
                String currentState = TelravioPreferenceUtils.getString("STATUS","");
                // Logout is offered only when the stored STATUS is exactly "LOGGED IN SETTINGS";
                // otherwise this non-cancelable dialog has only the update button.
                if (currentState.equals("LOGGED IN SETTINGS")) {
                    updateBuilder.setNegativeButton(R.string.logout, (dialog12, which) -> unenroll());
                }
                dialog = updateBuilder.create();
                break;

            case DIALOG_ASK_DA_PERMISSION:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.request_da_right_title)
                        .setMessage(R.string.request_da_right_message)
                        .setPositiveButton(R.string.continue_text, (dialog13, which) -> {
                            // activate a MM deviceadmin
                            checkMMPrecondition();
                        })
                        .setNegativeButton(R.string.cancel, (dialog14, which) -> {
                            dialog14.dismiss();
                            // Declining reports failure (1) to the workflow before the activity
                            // closes.
                            WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 1);
                            finish();
                        })
                        .setCancelable(false)
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Marks the intermediate status as processing and clears the stored STATUS. It then brings
     * MainDrawerActivity forward with CLEAR_TOP and starts MdmRetrieveService as wakeful work,
     * using the job id registered under the service's simple name, with the unenrollment extra
     * set.
     */
    private void unenroll() {
        LogUtil.debug(TAG, "unenroll-Begin");
        // Update the status
        Intermediate.setIntermediateObject("STATUS", "PROCESSING");
        Intermediate.setIntermediateObject("ESMESSAGE", getString(R.string.resetting_to_original_settings));
        TelravioPreferenceUtils.putString("STATUS","");
        Intent intent = new Intent(this, MainDrawerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // send unenrollment action
        Intent unenrollMDM = new Intent(getApplicationContext(), MdmRetrieveService.class);
        unenrollMDM.putExtra("unenrollment", true);
        AbstractWakefulIntentService.startWakefulService(getApplicationContext(), MdmRetrieveService.class,
                JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), unenrollMDM);
        LogUtil.debug(TAG, "unenroll-End");
        finish();
    }

    /**
     * Every check that returns false has already opened a prompt or dialog, and the chain resumes
     * later from onActivityResult or a dialog button, so this method finishes the activity only
     * when all checks pass. Example: on a non-SAFE device the agent block is skipped, result stays
     * true, and checkMMDARight alone decides.
     */
    private void checkMMPrecondition() {
        boolean result = true;

        /*
         * Check agent status
         */
        if ( !ELMUtils.isELMSupported(this) && mAgentManager.isSAFEDevice() ) {

            // check agent installation and upgrade status.
            result = checkAgentInstallationAndUpgrade();
            LogUtil.debug(TAG, "checkAgentInstallationAndUpgrade, result=" + result);
            /*
             * When Agent exists in device, check if Agent is activated
             */
            if ( result ) {
                result = checkAgentDARight();
                LogUtil.debug(TAG, "checkAgentDARight, result=" + result);
            }
        }

        /*
         * Check MM status
         */
        if ( result ) {
            // Runs whenever the agent checks pass, including on devices where those checks were
            // skipped.
            SamsungAgentManager.getInstance().enableAgentDebugMode();
            // Check MM status.
            result = checkMMDARight();
            LogUtil.debug(TAG, "checkMMDARight, result=" + result);
        }

        if (result) {
            WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 0);
            finish();
        }
    }
    
	/**
	 * Returns false when an install or upgrade prompt was opened; true when the agent is present
	 * and current, or the device is not SAFE.
	 */
	private boolean checkAgentInstallationAndUpgrade() {
        boolean result = true;
        
        if ( mAgentManager.isSAFEDevice() ) {

            // Called before the installed and upgradable queries and before installAgent reads
            // samsung_agent.apk.
            mAgentManager.syncApkFile();

            boolean isInstalled = mAgentManager.isAgentInstalled();
            if ( !isInstalled ) {
                installAgent();
                result = false;
            } 
            else 
            {
                if ( mAgentManager.isAgentUpgradable() )  
                {
                    showDialog(DIALOG_AGENT_UPGRADE);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * @return true, when agent or MM needs device admin right. 
     */
	private boolean checkNeedDARight() {
        boolean result = false;
        
        // An inactive MM admin alone triggers the prompt on any device; the agent condition
        // applies only to non-ELM SAFE devices.
        if ( ( !ELMUtils.isELMSupported(this) && mAgentManager.isSAFEDevice() && !mAgentManager.hasDA()) ||
             !isMMDAActivate()) {
            result = true;
        }
        return result;
    }

	/**
	 * Returns false after launching the agent's activation screen, whose result arrives as
	 * REQUEST_CODE_ACTIVATE_DA.
	 */
	private boolean checkAgentDARight() {
        boolean result = true;
        
        if ( mAgentManager.isSAFEDevice() && !mAgentManager.hasDA() ) 
        {
            // Agent is installed, but dont have device administrator right.
            activateAgentDA();
            result = false;
        } 
        
        return result;
    }
	
    /**
     * Returns false after launching the system add-admin screen, whose result arrives as
     * REQUEST_CODE_MM_DA.
     */
    private boolean checkMMDARight() {
        boolean result = true;

        if ( !isMMDAActivate() ) 
        {
            // MM is installed, but not activated.
            activateMMDARight();
            result = false;
        } 
        
        return result;
    }
    
    /**
     * Check the agent installation and upgrade.
     */
	private void checkAgentInstallResult() 
    {
        boolean isInstalled = mAgentManager.isAgentInstalled();
        boolean isUpgrade = mAgentManager.isAgentUpgradable();
        if ( isInstalled && !isUpgrade ) 
        {
            checkMMPrecondition();
        } 
        else 
        {
            boolean unknownsourcestatus = getUnknownSourceStatus();
            if ( !mUnknownSourceStatusBeforeInstall && unknownsourcestatus ) 
            {
                // Storing the new value is what limits the retry to a single attempt.
                mUnknownSourceStatusBeforeInstall = getUnknownSourceStatus();
                installAgent();
            } 
            else 
            {
                WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 1);
                finish();
            }
        }
    }

    /**
     * Agent activation counts as successful only if hasDA now reports true; the chain then
     * restarts from the top.
     */
    private void checkActivateAgentResult() 
    {
        if ( mAgentManager.hasDA() ) 
        {
            checkMMPrecondition();
        } 
        else 
        {
            WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 1);
            finish();
        }
    }

    /**
     * The MM admin check is the last step, so both branches end the activity.
     */
    private void checkActivateMMResult() 
    {
		if (isMMDAActivate()) {
			WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 0);
		}
		else
		{
			WorkflowEngine.getInstance().getEventManager().sendEvent("activate-da", 1);
		}
        finish();
    }
	
    /**
     * Install the agent apk
     */
    private void installAgent() 
    {
        // The APK is read from the app's internal files directory as a file Uri, and the intent is
        // aimed explicitly at the com.android.packageinstaller package.
        File apk = new File(getFilesDir(), "samsung_agent.apk");
        Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        promptInstall.setPackage("com.android.packageinstaller");
        promptInstall.setDataAndType(Uri.fromFile(apk),
                "application/vnd.android.package-archive");
        startActivityForResult(promptInstall, REQUEST_CODE_INSTALL);
    }

    private void activateAgentDA() 
    {
        // The action constant is used as spelled in SamsungAgentManager.
        Intent in = new Intent(SamsungAgentManager.ACTION_ACTIVIATE_AGENT);
        startActivityForResult(in, REQUEST_CODE_ACTIVATE_DA);
    }

	private void activateMMDARight() {
       LogUtil.debug(TAG, "accquireDARight-Begin");
       // The same DAReceiver component is checked in isMMDAActivate, so the two must stay in step.
       ComponentName mDeviceAdmin = new ComponentName(this, DAReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
        startActivityForResult(intent, REQUEST_CODE_MM_DA);
        LogUtil.debug(TAG, "accquireDARight-end");
    }

	private boolean isMMDAActivate()
    {
        DevicePolicyManager thisDPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName thisMDA = new ComponentName(this, DAReceiver.class);
        return thisDPM.isAdminActive(thisMDA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {        
        // resultCode and data are not used; each branch decides from fresh device state.
        LogUtil.info(TAG, "requestcode="+requestCode);
        switch ( requestCode ) 
        {
            case REQUEST_CODE_INSTALL:
                checkAgentInstallResult();
                break;

            case REQUEST_CODE_ACTIVATE_DA:
                checkActivateAgentResult();
                break;

            case REQUEST_CODE_MM_DA:
                checkActivateMMResult();
                break;

            default:
                LogUtil.debug(TAG, "wrong request code, requestCode="+requestCode);
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean getUnknownSourceStatus() {
        // A missing setting defaults to 0 and counts as disabled; only the value 1 counts as
        // enabled.
        int status = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0);
        return status == 1;
    }


}
