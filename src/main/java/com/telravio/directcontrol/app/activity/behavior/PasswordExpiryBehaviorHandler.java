/*
 * Shows a password-expiry dialog on the current activity and keeps a settings screen's
 * change-password dialog current. Between onResume and onPause one local receiver handles two
 * actions. The expiry action builds an alert titled from the days left. Its OK button leads to
 * changing the password, and Later cancels it. The info-updated action only reaches the activity
 * when it is a TelravioSettings. The last dialog built is dismissed on destroy if still showing.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioSettings;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;

import org.apache.commons.lang3.StringUtils;

public class PasswordExpiryBehaviorHandler extends DefaultActivityProxy implements ActivityBehaviorHandler {

    private static final String TAG = "PasswordExpiryBehaviorHandler";
    
    private Activity mActivity;
    private AlertDialog mDialog;
    
    /**
     * StringUtils.equalsIgnoreCase is null-safe and ignores case; a null or unmatched action
     * matches neither branch and does nothing.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(StringUtils.equalsIgnoreCase(action, "com.telravio.directcontrol.passwordnotification.passwordexpiry")) {
                showDialog(intent);
            } else if(StringUtils.equalsIgnoreCase(action, "com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated")) {
                updateDialogIfNeed();
            }

        }
    };

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }

    @Override
    public BehaviorHandler provide() {
        return new PasswordExpiryBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 8;
    }

    /**
     * The stored activity supplies the strings and the dialog context, and is the target of the OK
     * action.
     */
    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState) {
        mActivity = activity;
    }

    @Override
    public void onResume(Activity activity) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.telravio.directcontrol.passwordnotification.passwordexpiry");
        filter.addAction("com.telravio.directcontrol.passwordnotification.passwordexpiryinfoupdated");
        // The receiver is unregistered in onPause, so expiry broadcasts sent while the activity is
        // paused show no dialog.
        LocalBroadcastManager.getInstance(activity).registerReceiver(mReceiver, filter);
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy(Activity activity) {
        // Only the dialog held in mDialog, the most recent one, is dismissed.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    private void showDialog(Intent intent) {

        // A missing extra yields -1, and any negative value shows nothing. With 0, the title is
        // the "expired" string. With 3, it is the "expire in" string, then the plural form chosen
        // for 3 and formatted with 3, then a period.
        int daysToExpiry = intent.getIntExtra("daysExpiry", -1);
        LogUtil.debug(TAG, "daysToExpiry: " + daysToExpiry);
        if(daysToExpiry >= 0) {
            String title;
            if (daysToExpiry == 0) {
                title = mActivity.getString(R.string.password_expiry_password_expired);
            } else {
                title = mActivity.getString(R.string.password_expiry_password_expire_in) +
                        mActivity.getResources().getQuantityString(R.plurals._days, daysToExpiry, daysToExpiry) + ".";
            }
            String message = mActivity.getString(R.string.password_expiry_ask_for_change);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Inside the settings activity the change-password flow starts in
                            // place. Elsewhere the settings activity opens with showChangePassword
                            // set to true.
                            if(mActivity instanceof TelravioSettings) {
                                // change password directly
                                ((TelravioSettings) mActivity).onChangePasswordClick();
                            } else {
                                Intent intent = new Intent(mActivity, TelravioSettings.class);
                                intent.putExtra("showChangePassword", true);
                                // jump to setting
                                mActivity.startActivity(intent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.later_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            // Every expiry broadcast builds a new dialog; earlier ones are not dismissed. The
            // latest is dismissed when the activity is destroyed.
            mDialog = dialog.create();
            mDialog.show();
        }
    }

    private void updateDialogIfNeed() {
        // Acts only when the current activity is a TelravioSettings; other activities ignore the
        // update.
        if(mActivity instanceof TelravioSettings) {
            ((TelravioSettings) mActivity).updateChangePasswordDialog(false);
        }
    }
}
