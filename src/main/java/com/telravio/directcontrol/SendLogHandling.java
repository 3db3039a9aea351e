/*
 * Runs a one-shot background task that either sends device logs through the cloud or hands a
 * generated log file to an email app chooser. The constructor picks the route once: the cloud
 * route applies only when the user is authenticated and the email-system preference is on.
 * onPreExecute shows a non-cancelable progress dialog. doInBackground builds the log file or
 * checks the network and returns 0 or a string resource id. onPostExecute closes the progress
 * dialog, then either sends or shows an error dialog with that string. The activity passed in
 * hosts both dialogs and the chooser.
 */
package com.telravio.directcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.DeviceLogUtils;
import com.telravio.directcontrol.utilities.NetworkUtils;

import java.io.File;

public class SendLogHandling extends AsyncTask<Void, Void, Integer> {

    private static final String TAG = "SendLogHandling";
    /**
     * The task's Integer result carries either this code or a string resource id. Any other value
     * is resolved with getString and shown as the error text.
     */
    private static final int SUCCESS = 0;
    /**
     * Ids accepted by createDialog; any other id creates no dialog.
     */
    private static final int LOG_WAIT_DIALOG = 0x01;
    private static final int ERROR_DIALOG = 0x02;

    public static final String LOG_DIR_NAME = "LOG";
    private static final String LOG_NAME = "systemlog.txt";

    private Context mContext = TelravioApplication.getAppInstance();
    private Resources mResources = mContext.getResources();
    private String mEmailAddress;
    private boolean mIsSendViaCloud;
    private Dialog mDialog;
    /**
     * Must be set before createDialog(ERROR_DIALOG), which reads it as the alert message.
     */
    private String mErroContent;
    /**
     * Set only on the email route. It stays null on the cloud route and when log generation fails.
     */
    private String mFilePath;
    private Activity mActivity;

    public SendLogHandling(Activity activity, String emaild) {
        mActivity = activity;
        mEmailAddress = emaild;
        // Decided at construction, so a login or preference change made after this point does not
        // switch the route for this run.
        mIsSendViaCloud = AppUtils.isAuthenticated()
                && TelravioPreferenceUtils
                        .getBoolean("pref_email_system_enabled",
                                false);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        createDialog(LOG_WAIT_DIALOG);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        int operationResult = SUCCESS;
        if (!mIsSendViaCloud) {
            // Email logs via email client
            mFilePath = DeviceLogUtils.generateDeviceLogFile();
            if (mFilePath == null) {
                operationResult = R.string.the_log_operation_failed;
            }
        } else {
            // Email logs via cloud app
            if(!NetworkUtils.isNetworkAvailable(TelravioApplication.getAppInstance()))
               return R.string.network_not_avaliavle_prompt;
        }
        return operationResult;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        // mDialog still holds the progress dialog from onPreExecute at this point. Closing it
        // first matters because createDialog below overwrites the field with the error dialog.
        if (mDialog != null) {
            mDialog.cancel();
        }

        if (result == SUCCESS) {
            LogUtil.info(TAG, "Send log via cloud:" + mIsSendViaCloud);
            if (mIsSendViaCloud) {
                    DeviceLogUtils.sendDeviceLogViaCloudForUserManually(mEmailAddress);
            } else {
                sendEmail();

            }
        } else {
            // The result is a resource id, e.g. R.string.the_log_operation_failed, so it is
            // resolved into text for the alert.
            mErroContent = mResources.getString(result);
            createDialog(ERROR_DIALOG);
        }
    }

    private void sendEmail() {
        // Guard for a null path on the email route; it shows the same failure message as a failed
        // generation.
        if (mFilePath == null) {
            LogUtil.error(TAG, "mFilePath is null");
            mErroContent = mResources.getString(R.string.the_log_operation_failed);
            createDialog(ERROR_DIALOG);
            return;
        }

        LogUtil.debug(TAG, "mFilePath=" + mFilePath);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {
                mEmailAddress
        });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                mContext.getString(R.string.sendlog_title, getEmailTitle()));
        StringBuilder message = new StringBuilder();
        message.append(mResources.getString(R.string.app_name));

        String packageName = mContext.getPackageName();
        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo pi;
        try {
            pi = packageManager.getPackageInfo(packageName, 0);
            // With versionName 2.1 and versionCode 15 the body starts with "<app name>v2.1.15". If
            // the lookup fails, the version part is left out and the message continues.
            message.append("v").append(pi.versionName);
            message.append(".").append(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        message.append(": Log file");
        // The sender clause is added only when a username is stored, giving e.g. "... Log file
        // from <user> at <customer>."
        if (!TelravioPreferenceUtils.getString("LI_USERNAME", "").isEmpty()) {
            message.append(" from ");
            message.append(TelravioPreferenceUtils.getString("LI_USERNAME", ""));
            message.append(" at ");
            message.append(TelravioPreferenceUtils.getString("LI_CUSTOMER", ""));
        }
        message.append(".");
        emailIntent.putExtra(Intent.EXTRA_TEXT, message.toString());
        emailIntent.setType("plain/text");

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uri = FileProvider.getUriForFile(mContext, "com.samsung.knoxemm.mdm.provider", new File(mFilePath));
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }else {
            emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mFilePath)));
        }
        // The chooser lets the user pick the mail app; the Activity context is needed to start it.
        mActivity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
    }

    private void createDialog(int id) {
        switch (id) {
            case LOG_WAIT_DIALOG:
                ProgressDialog isDialog = new ProgressDialog(mActivity);
                isDialog.setMessage(mResources.getString(R.string.fetching_log_please_wait_));
                isDialog.setIndeterminate(true);
                isDialog.setCancelable(false);
                mDialog = isDialog;
                mDialog.show();
                break;
            case ERROR_DIALOG:
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle(R.string.Error);
                builder.setMessage(mErroContent);
                builder.setCancelable(false);
                builder.setPositiveButton(
                        android.R.string.ok,
                        (dialog,
                                id1) -> dialog.cancel());
                mDialog = builder.create();
                mDialog.show();
                break;
            default:
                break;

        }
    }

    /**
     * If company is "Acme" and product is "Agent", the result is "Acme Agent"; if both strings are
     * equal, only the product name is returned.
     */
    private String getEmailTitle() {
        String productString = mContext.getString(R.string.product_name);

        String company = mContext.getString(R.string.company_name);
        if (!company.equals(productString)) {
            productString = company + " " + productString;
        }

        return productString;
    }

}
