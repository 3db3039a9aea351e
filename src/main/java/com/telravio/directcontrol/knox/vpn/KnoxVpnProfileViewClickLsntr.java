/*
 * Handles a click on a Knox VPN profile entry by showing a failure dialog whose text and buttons
 * depend on the VPN client's state, as reported by KnoxVpnClientReleaseManager. When the client is
 * installed and current, a Retry button asks the Knox agent service, on a background thread, to
 * apply pending policies. After a three-second delay on the handler's thread it then broadcasts
 * two policy-update notices and closes the progress dialog. The inherited mAlertDialog field stops
 * a second dialog from opening, and it is cleared whenever a button closes the current one.
 * mHandler and mProgressDialog are shared between the click path and the background task, so
 * dialog work from that task goes back through the handler.
 */
package com.telravio.directcontrol.knox.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.Preference;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.profile.ui.AbstractDialogPreference;
import com.telravio.directcontrol.utilities.AppUtils;

public class KnoxVpnProfileViewClickLsntr extends AbstractDialogPreference {

    private static final String TAG = "KnoxVpnProfileViewClickLsntr";
    /**
     * Milliseconds between applyPendingPolicies returning and the update broadcasts plus progress
     * dismissal; 3000 gives three seconds.
     */
    private static final int DELAY_TO_UPDATE_UI = 3000;
    private Context mContext;
    private String mMessageContent;
    private String mButContent;
    private String mPackageName;
    /**
     * Set by showProgressDialog and only ever dismissed, never set back to null, so each retry
     * overwrites it with a new instance.
     */
    private ProgressDialog mProgressDialog;
    private String mBtnRetryContent;
    /**
     * Created with the looper of the thread that constructs this listener, so runnables posted
     * from the background task run on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * context is cast to Activity when the progress dialog is shown, so Retry needs an Activity
     * here; vpnClientPackageName is both checked and named in the dialog text.
     */
    public KnoxVpnProfileViewClickLsntr(Context context, String vpnClientPackageName) {
        mContext = context;
        mPackageName = vpnClientPackageName;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // While a dialog is open, clicks do nothing; the field goes back to null only from a
        // button, since the dialog is not cancelable.
        if (mAlertDialog == null) {
            // Reset so that the Retry button is added only in the last branch, where the client is
            // present and current.
            mBtnRetryContent = null;
            // Existence is tested before age, so a missing client gets the uninstall message and
            // not the old-version one.
            if (!KnoxVpnClientReleaseManager.getInstance().isVpnClientExist(mPackageName)) {
                mMessageContent = mContext.getResources().getString(
                        R.string.policy_knox_vpn_service_uninstall);
                mButContent = mContext.getResources().getString(android.R.string.ok);
            } else if (KnoxVpnClientReleaseManager.getInstance().isVpnClientOld(mPackageName)) {
                mMessageContent = mContext.getResources().getString(
                        R.string.policy_knox_vpn_service_old);
                mButContent = mContext.getResources().getString(android.R.string.ok);
            } else {
                // Knox 2.0 or later uses a different failure text; both texts insert the client's
                // app name.
                boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
                if(isKnox2) {
                    mMessageContent = mContext.getResources().getString(
                         R.string.policy_knox2_vpn_failed_msg, AppUtils.getAppName(mPackageName)) ;
                } else {
                    mMessageContent = mContext.getResources().getString(
                         R.string.policy_knox_vpn_failed_msg, AppUtils.getAppName(mPackageName)) ;                    
                }
                // Cancel rather than OK, because this branch also offers Retry.
                mButContent = mContext.getResources().getString(android.R.string.cancel);
                mBtnRetryContent = mContext.getResources().getString(R.string.policy_retry);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.policy_knox_failed_title);
            builder.setMessage(mMessageContent);
            builder.setCancelable(false);
            builder.setNegativeButton(mButContent, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    // Clearing the field lets the next click build a fresh dialog from the client
                    // state at that moment.
                    mAlertDialog = null;
                }
            });
            if (mBtnRetryContent != null) {
                builder.setPositiveButton(mBtnRetryContent, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The progress dialog is shown before the task is queued, and every path
                        // of the task later dismisses it, either in the delayed runnable or
                        // through postDismissProgressDialog.
                        showProgressDialog(mContext, mContext.getResources()
                                .getString(R.string.policy_knox_vpn_retry_is_ongoing));
                        ThreadModule.getInstance().enqueueTask(new Runnable() {

                            @RunOnBackgroundThread
                            @Override
                            public void run() {
                                // Runs off the calling thread because applyPendingPolicies is a
                                // remote call; with no service there is nothing to call, so only
                                // the progress dialog is closed.
                                IKnoxAgentService knoxService = SamsungAgentManager.getInstance()
                                        .getKnoxAgentService();
                                if (knoxService != null) {
                                    try {
                                        // Ask the Knox service to apply the pending policies
                                        knoxService.applyPendingPolicies();
                                        // The delay starts only after applyPendingPolicies returns
                                        // without throwing, giving the policies time to apply
                                        // before views refresh.
                                        mHandler.postDelayed(new Runnable() {

                                            @Override
                                            public void run() {
                                                // Update profile views
                                                Intent updateIntent = new Intent(
                                                        "ACTION_GROUP_POLICY_UPDATE");
                                                updateIntent
                                                        .putExtra(
                                                                "content type",
                                                                108);
                                                // Receivers read one content type per broadcast,
                                                // so each type goes out in its own.
                                                LocalBroadcastManager.getInstance(
                                                        TelravioApplication.getAppInstance())
                                                        .sendBroadcast(updateIntent);
                                                updateIntent = new Intent(
                                                        "ACTION_GROUP_POLICY_UPDATE");
                                                updateIntent
                                                        .putExtra(
                                                                "content type",
                                                                116);
                                                LocalBroadcastManager.getInstance(
                                                        TelravioApplication.getAppInstance())
                                                        .sendBroadcast(updateIntent);
                                                // Dismissed only after both broadcasts have been
                                                // sent.
                                                dismissProgressDialog(mContext);
                                            }
                                        }, DELAY_TO_UPDATE_UI);
                                    } catch (RemoteException e) {
                                        LogUtil.warning(TAG, e);
                                        // The dismissal is posted to the handler instead of being
                                        // called from this background thread.
                                        postDismissProgressDialog();
                                    }
                                } else {
                                    postDismissProgressDialog();
                                }
                            }
                        });
                        // Closes the failure dialog at once while the retry carries on in the
                        // background.
                        dialog.cancel();
                        mAlertDialog = null;
                    }
                });
            }
            mAlertDialog = builder.create();
            mAlertDialog.show();
        }
        // Returning false tells the preference that this listener did not fully handle the click.
        return false;
    }

    private void showProgressDialog(Context context, String message) {
        LogUtil.debug(TAG, "showProgressDialog for reapply policy");
        mProgressDialog = new ProgressDialog(context);
        LogUtil.debug(TAG, "mProgressDialog != null");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(message);

        showAlert(mProgressDialog, context);
        LogUtil.debug(TAG, "showProgressDialog-End");
    }

    private void dismissProgressDialog(Context context) {
        LogUtil.debug(TAG, "dismissProgressDialog-Begin");
        if (mProgressDialog != null) {
            LogUtil.debug(TAG, "mProgressDialog.dismiss()");
            mProgressDialog.dismiss();
        }

        LogUtil.debug(TAG, "dismissProgressDialog-End");
    }

    private void postDismissProgressDialog() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                dismissProgressDialog(mContext);
            }
        });
    }

    private void showAlert(AlertDialog alert, Context context) {
        // Skips showing while the Activity is finishing; a context that is not an Activity makes
        // this cast throw ClassCastException.
        boolean isActivityFinish = ((Activity) context).isFinishing();
        LogUtil.debug(TAG, "isActivityFinish: " + isActivityFinish);
        if (!isActivityFinish) {
            alert.show();
        }
    }
}
