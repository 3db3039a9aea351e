/*
 * Guides the user through removing a conflicting client and its agent before this app continues.
 * On creation it takes the first conflict reported by ConflictChecker. If that client still holds
 * device admin, it offers to unenroll it; otherwise, if the client or agent package is installed,
 * it offers to uninstall. Unenrolling runs in a background task that deactivates through a
 * broadcast or the agent service, waits, and rechecks admin status. Success leads to the system
 * uninstall screens, agent first and then client, and each result re-enters the flow until no
 * conflict remains or the user declines.
 */
package com.telravio.directcontrol.conflictclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.utilities.GenericUtil;

import java.util.List;

public class ConflictClientHandlingActivity extends TelravioActivity {

    private static final String TAG = "SamsungAgentActivity";

    /**
     * Request codes tell onActivityResult which package's uninstall screen has just returned.
     */
    private static final int REQUEST_CODE_UNINSTALL_AGENT = 100000;
    private static final int REQUEST_CODE_UNINSTALL_CLIENT = 100001;
    /**
     * Dialog ids for showDialog and onCreateDialog; they only need to differ from each other
     * within this activity.
     */
    private static final int DIALOG_UNENROLL_PREVIOUS_CLIENT = 10;
    private static final int DIALOG_UNINSTALL_PREVIOUS_CLIENT = 11;
    private static final int DIALOG_PROGRESS = 12;
    private static final int DIALOG_ERROR = 13;
    /**
     * The conflict being handled, set in handleConflictClient before any dialog is shown; dialogs,
     * the background task and onActivityResult all read it, and it is null until then.
     */
    private ConflictChecker.ConflictInfo mConflictInfo;
    /**
     * Deactivation action broadcast to an agent that holds device admin but whose versionCode is
     * below AGENT_VERSION_CODE.
     */
    private static final String AGENT_PACKAGE_GENERIC_DEACTIVATION = "com.telravio.agent.samsung.ACTION_DEACTIVATE_DA";
    /**
     * Action broadcast to the conflict client when its agent does not hold device admin.
     */
    private static final String CLIENT_PACKAGE_GENERIC_DEACTIVATION = "com.telravio.agent.samsung.DA_DEACTIVATED";
    /**
     * Agents at or above this versionCode are deactivated through the service interface, and lower
     * ones get the broadcast: for example, version 3 gets the broadcast and version 4 the service
     * call.
     */
    private static final int AGENT_VERSION_CODE = 4;
    
    /**
     * Static so that it can be registered through setConflictClientObserver before the activity
     * exists; every instance shares it, and finishSelf clears it.
     */
    private static ConflictClientController.ConflictClientObserver mConflictClientObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.debug(TAG, "onCreate-begin");
        // savedInstanceState is not consulted, so a recreated activity restarts the flow from the
        // current conflict list.
        handleConflictClient();
        LogUtil.debug(TAG, "onCreate-end");
    }
    

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.debug(TAG, "onConfigurationChanged----------->");
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case DIALOG_UNENROLL_PREVIOUS_CLIENT:
                ((AlertDialog) dialog).setTitle(this.getResources().getString(R.string.title_message));
                ((AlertDialog) dialog)
                        .setMessage(this.getResources().getString(mConflictInfo.clientPackage.equals("com.telravio.directcontrol")
                                ? R.string.unenroll_previous_client
                                : R.string.unenroll_conflict_client, getString(R.string.product_name)));
                break;
            case DIALOG_UNINSTALL_PREVIOUS_CLIENT:
                ((AlertDialog) dialog).setTitle(this.getResources().getString(R.string.title_message));
                ((AlertDialog) dialog)
                        .setMessage(this.getResources().getString(mConflictInfo.clientPackage.equals("com.telravio.directcontrol")
                                ? R.string.uninstall_previous_client
                                : R.string.uninstall_conflict_client, getString(R.string.product_name)));
                break;
            default:
                break;
        }
    }



    @Override
    protected Dialog onCreateDialog(int id) {
        LogUtil.debug(TAG, "onCreateDialog-Begin: " + id);
        final Dialog dialog;

        switch (id) {

            case DIALOG_UNENROLL_PREVIOUS_CLIENT: {
                AlertDialog.Builder unenroll = new AlertDialog.Builder(this);
                unenroll.setMessage(""); // set empty first, and will update
                                            // message later
                unenroll.setCancelable(false);
                // OK starts automatic unenrolling with a progress dialog, and Cancel ends the flow
                // as cancelled.
                unenroll.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        unenrollConflictClientAuto();
                    }
                });
                unenroll.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finishSelf(false);
                    }
                });

                dialog = unenroll.create();
                break;
            }
            case DIALOG_UNINSTALL_PREVIOUS_CLIENT: {
                AlertDialog.Builder uninstall = new AlertDialog.Builder(this);
                uninstall.setMessage(""); // set empty first, and will update
                                             // message later
                uninstall.setCancelable(false);
                // The client no longer holds admin here, so OK goes straight to uninstalling the
                // agent or client.
                uninstall.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handleConflictClientInstallation();
                    }
                });
                uninstall.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        finishSelf(false);
                    }
                });

                dialog = uninstall.create();
                break;
            }

            case DIALOG_PROGRESS: {
                // Unlike the two prompts, this message is set only at creation and is not
                // refreshed in onPrepareDialog.
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(mConflictInfo.clientPackage.equals("com.telravio.directcontrol")
                        ? R.string.unenrolling_prevous_client
                        : R.string.unenrolling_conflict_client));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setCancelable(false);
                break;
            }
            
            // Shown when automatic unenrolling failed. OK opens the conflict client's own main
            // screen so the user can unenroll there, then ends this flow as cancelled.
            case DIALOG_ERROR:
            	AlertDialog.Builder builder = new AlertDialog.Builder(this);
            	builder.setTitle(getResources().getString(R.string.title_message));
            	builder.setMessage(getResources().getString(mConflictInfo.clientPackage.equals("com.telravio.directcontrol")
                        ? R.string.unenrolling_prevous_client_error
                        : R.string.unenrolling_conflict_client_error));
            	builder.setCancelable(false);
            	builder.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                			public void onClick(DialogInterface dialog, int id) {
                				unenrollManually();
                				finishSelf(false);
                			}
                        });
            	dialog = builder.create();
            	break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "requestcode=" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is ignored; the flow checks whether the package is actually gone. If it is
        // still installed, the user declined and the flow is cancelled. Once the agent is gone the
        // client is uninstalled next, and once the client is gone handleConflictClient picks the
        // next conflict or finishes as done.
        switch (requestCode) {
            case REQUEST_CODE_UNINSTALL_AGENT:
                if (GenericUtil.checkPackageExistence(mConflictInfo.agentPackage)) {
                    finishSelf(false);
                } else {
                    handleConflictClientInstallation();
                }
                break;
            case REQUEST_CODE_UNINSTALL_CLIENT:
                if (GenericUtil.checkPackageExistence(mConflictInfo.clientPackage)) {
                    finishSelf(false);
                } else {
                    handleConflictClient();
                }
                break;
            default:
                LogUtil.warning(TAG, "wrong request code, requestCode=" + requestCode);
                finishSelf(false);
                break;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.debug(TAG, "onStop");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogUtil.debug(TAG, "Ondestroy");
    }
    
    /**
     * Opens the system uninstall confirmation for the package; the outcome arrives in
     * onActivityResult under requestCode.
     */
    private void uninstall(String packageName, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_DELETE);
        intent.setData(Uri.parse("package:" + packageName));
        startActivityForResult(intent, requestCode);
    }

    private void unenrollManually() {
        // Starts a fixed activity class name inside the conflict client's package.
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.setComponent(new ComponentName(mConflictInfo.clientPackage, "com.telravio.directcontrol.Telravio"));
        startActivity(intent);
    }

    /**
     * The task is started before the progress dialog is shown, and onPostExecute dismisses that
     * dialog.
     */
    private void unenrollConflictClientAuto() {
        ConflictClientHandling unenroll = new ConflictClientHandling();
        unenroll.execute();
        showDialog(DIALOG_PROGRESS);
    }

    /**
     * Runs on a background thread and yields true only if the service removal reported success or
     * the client no longer holds device admin after the wait.
     */
    public class ConflictClientHandling extends AsyncTask<Void, Void, Boolean> {
        /**
         * In milliseconds: 5 * 1000 = 5000 ms.
         */
        private static final int TIMEOUT = 5 * 1000;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isCompleted = false;
            // If the client is not an admin when the task starts, nothing is sent and false is
            // returned, so the error dialog follows.
            boolean isConflictClientAdmin = isConflictClientEnrolled();
            if (isConflictClientAdmin) {
                // 1.If the CA is not an active device admin, send the generic broadcast.
                // 2.If the CA is an active device admin, but version below AGENT_VERSION_CODE, then send the generic deactivate account broadcast.
                // 3.If the CA is an active device admin, and version start from AGENT_VERSION_CODE, then call the CA's interface
                if (GenericUtil.hasDA(TelravioApplication.getAppInstance(), mConflictInfo.agentPackage, mConflictInfo.agentDAReceiver)) {
                    int installedAgentVersionCode = getPackageVersionCode(mConflictInfo.agentPackage);
                    if (installedAgentVersionCode < AGENT_VERSION_CODE) {
                        LogUtil.debug(TAG, "installedAgentVersionCode: " + installedAgentVersionCode);
                        Intent intent = new Intent(AGENT_PACKAGE_GENERIC_DEACTIVATION);
                        // setPackage limits delivery to the conflict agent.
                        intent.setPackage(mConflictInfo.agentPackage);
                        sendBroadcast(intent);
                    } else {
                        // A true result from removeAgentDeviceAdminRight marks completion
                        // directly. The binding is released whether the call succeeded, failed or
                        // threw. If no service is available nothing is sent, and only the later
                        // recheck can succeed.
                        ISAFEAgentService service = SamsungAgentManager.getInstance().getAgentService2();
                        if (service != null) {
                            try {
                                if (service.removeAgentDeviceAdminRight()) {
                                    isCompleted = true;
                                }
                            } catch (RemoteException e) {

                                LogUtil.debug(TAG, e.getLocalizedMessage());
                            }
                            SamsungAgentManager.getInstance().unBindAgent();
                        }
                    }

                } else {
                    Intent intent = new Intent(CLIENT_PACKAGE_GENERIC_DEACTIVATION);
                    intent.setPackage(mConflictInfo.clientPackage);
                    sendBroadcast(intent);
                }

                try {
                    // The fixed wait gives receivers time to drop admin before the recheck; an
                    // interruption is only logged, and the recheck then happens early.
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e) {

                    LogUtil.debug(TAG, e.getMessage());
                }

                // The recheck can only set success, so it never undoes a success reported by the
                // service.
                if (!isConflictClientEnrolled()) {
                    isCompleted = true;
                }

            }
            return isCompleted;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground returns.
            dismissDialog(DIALOG_PROGRESS);
            if (result) {
                handleConflictClientInstallation();
            } else {
                showDialog(DIALOG_ERROR);
            }
        }

    }


    /**
     * Returns -1 when the package is not found, which is below AGENT_VERSION_CODE, so that case
     * takes the broadcast path.
     */
    private int getPackageVersionCode(String apkPackage) {
        int versionCode = -1;
        try {
            PackageInfo packInfo = getPackageManager().getPackageInfo(apkPackage, 0);
            if (packInfo != null) {
                LogUtil.debug(TAG, "packInfo.versionCode: " + packInfo.versionCode);
                versionCode = packInfo.versionCode;
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        return versionCode;
    }

    /**
     * isFinish true means no conflict remains. False notifies the observer of cancellation.
     * Clearing the observer means later calls notify nobody.
     */
    private void finishSelf(boolean isFinish) {
        LogUtil.debug(TAG, "finishSelf-done =" + isFinish);
        if (mConflictClientObserver != null) {
            if (!isFinish) {
                mConflictClientObserver.notifyCancel();
            }
            mConflictClientObserver = null;
        }
        finish();
    }
    
    private boolean isConflictClientEnrolled() {
        // The client counts as enrolled while its device admin receiver is active.
        boolean isConflictClientAdmin = GenericUtil.hasDA(TelravioApplication.getAppInstance(),
                mConflictInfo.clientPackage, mConflictInfo.clientDAReceiver);
        return isConflictClientAdmin;
    }
    
    private void handleConflictClientInstallation() {
        LogUtil.debug(TAG, "handleConflictClientInstallation-begin");
        // The agent is removed before the client, and the client is uninstalled only once the
        // agent is no longer installed. If neither package exists, nothing is launched.
        if (GenericUtil.checkPackageExistence(mConflictInfo.agentPackage)) {
            uninstall(mConflictInfo.agentPackage, REQUEST_CODE_UNINSTALL_AGENT);
        } else if (GenericUtil.checkPackageExistence(mConflictInfo.clientPackage)) {
            uninstall(mConflictInfo.clientPackage, REQUEST_CODE_UNINSTALL_CLIENT);
        }
        LogUtil.debug(TAG, "handleConflictClientInstallation-end");
    }
    
    private void handleConflictClient() {
        LogUtil.debug(TAG, "handleConflictClient-begin");
        List<ConflictChecker.ConflictInfo> conflicPackages = ConflictChecker.getInstance().getCurrentConflictClients();
        // A null or empty list means no conflict remains.
        if (conflicPackages != null && conflicPackages.size() > 0) {
            // Only the first conflict client is handled.
            mConflictInfo = conflicPackages.get(0);
            LogUtil.debug(TAG, "The conflict client exists, handle the conflict client");
            // If the client is neither enrolled nor installed and its agent is not installed, no
            // dialog is shown.
            if (isConflictClientEnrolled()) {
                showDialog(DIALOG_UNENROLL_PREVIOUS_CLIENT);
            } else if (GenericUtil.checkPackageExistence(mConflictInfo.clientPackage) || GenericUtil.checkPackageExistence(mConflictInfo.agentPackage)) {
                showDialog(DIALOG_UNINSTALL_PREVIOUS_CLIENT);
            }

        } else {
            LogUtil.debug(TAG, "The conflict client doesn't exist, means most likely the conflict client and agent should be uninstalled");
            finishSelf(true);
        }
        LogUtil.debug(TAG, "handleConflictClient-end");
    }

    /**
     * Replaces any previously set observer; it must be set before the flow ends to receive the
     * cancellation notice.
     */
    public static void setConflictClientObserver(ConflictClientController.ConflictClientObserver observer) {
        mConflictClientObserver =  observer;
    }

}
