/*
 * Binds a username and password form to one WebApp and saves edits to the server. setupView must
 * run first: it fills the fields and snapshots their text, and save compares that snapshot to the
 * current text to choose a path. The path is an info dialog, a confirmation dialog or an immediate
 * background save. Tapping the eye icon asks for the app lock, then shows the password from
 * WebAppPasswordManager's cache or fetches it. The fetch may need an MFA challenge web view, so
 * the host activity must forward onActivityResult here. A successful save updates the server, the
 * in-memory app, the password cache and the local database, then broadcasts the change.
 */
package com.telravio.directcontrol.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MfaWebViewActivity;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;
import com.telravio.directcontrol.utilities.AppLockUtil;

import org.apache.commons.lang3.StringUtils;

public final class UserPassWrdAuth {
    private Activity mActivity;
    private ImageView pwdEyeImage;
    private ProgressBar pwdProgressBar;
    private Resources mResources;
    private EditText mUsernameText;
    private EditText mPasswordText;
    private WebApp mApp;
    private OnSavedListener mSavedListener;
    public static interface OnSavedListener{
        void onSaved();
    }
    /**
     * The password manager is a process-wide singleton shared with every other caller.
     */
    public UserPassWrdAuth(Activity act) {
        mActivity = act;
        mResources = act.getResources();
        mPwdManager = WebAppPasswordManager.getInstance();
    }
    public void setupView(View view, WebApp app){
        mApp = app;
        mUsernameText = (EditText) view.findViewById(R.id.username);
        mPasswordText = (EditText) view.findViewById(R.id.password);
        pwdProgressBar = (ProgressBar)view.findViewById(R.id.pwd_progressbar);
        pwdEyeImage = (ImageView) view.findViewById(R.id.pwdeye_image);
        // Empties the shared password cache for every app, so a reveal after setup always fetches
        // the password again.
        mPwdManager.clearWebAppPassword();

        // The reveal feature is on unless the preference is explicitly false; when it is off the
        // eye icon is removed.
        if(TelravioPreferenceUtils.getBoolean("PREF_WEBAPP_ALLOW_PASSWORD_VIEW", true) == true) {

            pwdEyeImage.setOnClickListener((v) -> {
                // An unselected eye means the password is masked, so revealing requires the app
                // lock first; a selected eye just masks it again.
                if (!pwdEyeImage.isSelected()) {
                    AppLockUtil.promptAppLock(mActivity, new AppLockUtil.AppLockUtilObserver() {
                        @Override
                        public void appLockIsUnlocked() {
                            showWebAppsPassword();
                        }

                        @Override
                        public void appLockIsCancelled() {
                            // no operation wanted, do nothing
                            LogUtil.debug(TAG, "User didn't unlock the applock, do nothing");
                        }
                    });

                } else {

                    changeToPasswordView();
                    changeToActionView();
                }
            });
        }
        else
        {
            pwdEyeImage.setVisibility(View.GONE);
        }
        // Set name if any and make it readonly if specified by server
        if (app.username != null && !app.username.equals("null")) {
            mUsernameText.setText(app.username);
        }

        // Set a placeholder password to show that a password is present on the server
        if (app.isPasswordSet) {
            // The field gets a fixed placeholder rather than the real password, which is only
            // fetched when the user asks to reveal it.
            mPasswordText.setText(DISPLAYED_PASSWORD);
        }
        if (app.usernameRO) {
            mUsernameText.setEnabled(false);
        }        
        // Snapshot of what the user saw after setup, including any placeholder; save treats a
        // field still equal to it as unchanged.
        mDisplayedUsernName = mUsernameText.getText().toString();
        mDisplayedPassword = mPasswordText.getText().toString();
    }
    
    public void setOnSavedListener(OnSavedListener listener) {
        mSavedListener = listener;
    }
    
    public void save() {
        saveUserNamePasswd(mApp, mUsernameText.getText().toString(), mPasswordText.getText().toString(), mDisplayedUsernName, mDisplayedPassword);
    }
    
    /**
     * Unchanged fields only show an info dialog. Otherwise a clearing edit needs confirmation
     * before SaveOperation runs, and an edit with both fields filled runs it at once. Example:
     * with a read-only username "bob" and the password cleared to "", the first two branches are
     * skipped because of usernameRO and the password-only confirmation is shown.
     */
    private void saveUserNamePasswd(WebApp app, String userName, String password, String setuserName, String setPassword) {
        if(userName.equals(setuserName) && password.equals(setPassword)) {

            // 1 Both username and Password are not changed, just inform the user
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setCancelable(false);
            alert.setMessage(mResources.getString(R.string.webapps_saving_auth_not_changed_msg));
            alert.setTitle(mResources.getString(R.string.webapps_saving_auth_info_title_msg));

            alert.setPositiveButton(mResources.getString(android.R.string.ok), (dialog, id) -> dialog.cancel());

            AlertDialog dialog = alert.create();
            dialog.show();
        }

        if(!userName.equals(setuserName) || !password.equals(setPassword)) {

            // Clearing the username is only offered when the name is editable; a read-only name
            // falls through to the password checks.
            if(userName.length() == 0 && password.length() == 0 && !app.usernameRO) {

                // 2 if both are empty and name is editable
                displayConfirmationAlertDialog(mResources.getString(R.string.webapps_clear_username_password), userName, password, app);

            } else if(userName.length() == 0 && !app.usernameRO) {

                // 3 if user name is empty and name is editable
                displayConfirmationAlertDialog(mResources.getString(R.string.webapps_clear_username_only), userName, password, app);

            } else if(password.length() == 0) {

                // 4 if user name is not empty and password is empty
                displayConfirmationAlertDialog(mResources.getString(R.string.webapps_clear_password_only), userName, password, app);

            } else {

                // 5 if user name and password is not empty
                new SaveOperation(app,password,userName).execute();
            }
        }
    }
    
    /**
     * Only the OK button starts the save; the negative button closes the dialog and discards the
     * attempt.
     */
    private void displayConfirmationAlertDialog(String message, String userName, String password, WebApp app) {

        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setMessage(message);
        alert.setTitle(mResources.getString(R.string.webapps_saving_auth_confirm_title_msg));

        // OK button
        alert.setPositiveButton(android.R.string.ok, (dialog, id) -> {

            dialog.cancel();
            new SaveOperation(app,password,userName).execute();
        });

        // Cancel button
        alert.setNegativeButton(mResources.getString(android.R.string.no), (dialog, id) -> dialog.cancel());

        AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void changeToProgressView() {
        pwdProgressBar.setVisibility(View.VISIBLE);
        pwdEyeImage.setVisibility(View.GONE);
    }

    private void changeToActionView() {
        pwdProgressBar.setVisibility(View.GONE);
        pwdEyeImage.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the text unmasked and warns if the field is blank, which happens when the server
     * reports no password.
     */
    private void changeToPlainPasswordView() {
        pwdEyeImage.setSelected(true);
        mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT);
        mPasswordText.requestFocus();
        if (StringUtils.isBlank(mPasswordText.getText())) {
            new AlertDialog.Builder(mActivity).setTitle(R.string.webapps_password_failed_title)
                    .setMessage(R.string.webapps_password_message_no_password_set)
                    .setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    private void changeToPasswordView() {
        pwdEyeImage.setSelected(false);
        mPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    // {Launch password related methods
    private static final int REQUEST_CHALLENGE = 7;
    private WebAppPasswordManager mPwdManager;

    /**
     * Three cases decide the reveal: a cached password is shown directly; an app with no password
     * set just unmasks the field; otherwise a spinner replaces the eye and a fetch starts with an
     * empty challenge id.
     */
    private void showWebAppsPassword() {
        if (mActivity != null) {
            String pwd = mPwdManager.getWebAppPassword(mApp.rowKey);
            if (pwd != null) {
                //Add the flag to identify whether the text assigning happened already or not
                if (mPasswordText.getTag() == null) {
                    mPasswordText.setText(pwd);
                    mPasswordText.setTag(true);
                }
                changeToPlainPasswordView();
            } else if (!mApp.isPasswordSet) {
                changeToPlainPasswordView();
            } else {
                changeToProgressView();
                requestWebAppPassword("");
            }
        }
    }

    private void requestWebAppPassword(String challengeId) {
        // The callbacks arrive on the UI thread, so they can touch the views directly.
        mPwdManager.requestWebAppPassword(mActivity, challengeId, mApp.rowKey,
                new WebAppPasswordManager.PasswordRequestCallback() {

                    @Override
                    public void onReceivedPassword(String rowKey, String password) {
                        // The fetched text replaces whatever is in the field, including the
                        // placeholder.
                        mPasswordText.setText(password);
                        //Add the flag to identify whether the text assigning happened already or not
                        mPasswordText.setTag(true);
                        changeToPlainPasswordView();
                        changeToActionView();
                    }

                    @Override
                    public void onChallengeReceived(String challengeId) {
                        startChallengeWebView(challengeId);
                    }

                    @Override
                    public void onReceivedError(String rowKey, String message) {
                        // Restores the masked field and the eye icon before showing the server's
                        // message, or a default one when it is empty.
                        pwdEyeImage.setSelected(false);
                        changeToPasswordView();
                        changeToActionView();
                        String errorText = StringUtils.isEmpty(message) ?
                                TelravioApplication.getAppInstance().getString(
                                        R.string.webapps_password_fetch_failed) : message;
                        new AlertDialog.Builder(mActivity)
                                .setTitle(R.string.webapps_password_failed_title)
                                .setMessage(errorText)
                                .setPositiveButton(android.R.string.ok, null).create().show();
                    }
                });
    }

    /**
     * The challenge id goes to the MFA activity; its result comes back through onActivityResult
     * under REQUEST_CHALLENGE.
     */
    private void startChallengeWebView(String challengeId) {
        Intent intent = new Intent(mActivity, MfaWebViewActivity.class);
        intent.putExtra("com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID", challengeId);
        mActivity.startActivityForResult(intent, REQUEST_CHALLENGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug(TAG, "onActivityResult " + requestCode + " resultCode " + resultCode);
        switch (requestCode) {
            case REQUEST_CHALLENGE:
                String challengeId = (data == null) ? null : data.getStringExtra(
                        "com.telravio.directcontrol.activity.EXTRA_CHALLENGE_ID");
                LogUtil.debug(TAG, "challengeId: " + challengeId);
                // The fetch is retried only when the activity succeeded and returned a non-blank
                // challenge id; otherwise the spinner is swapped back for the eye.
                if (resultCode == Activity.RESULT_OK && StringUtils.isNoneBlank(challengeId)) {
                    requestWebAppPassword(challengeId);
                } else {
                    changeToActionView();
                }
                break;
            default:
                LogUtil.error(TAG, "unexpected request code: " + requestCode);
                break;
        }
    }
    // }Launch password related methods

    private class SaveOperation extends AsyncTask<Void, Void, Boolean> {
        
        /**
         * Holds the values captured when the save was started, not the live field contents.
         */
        private WebApp app;
        private String password;
        private String username;
        
        public SaveOperation(WebApp app, String password, String username) {
            this.app = app;
            this.password = password;
            this.username = username;
        }
        
        @Override
        protected void onPreExecute() {
            showProgressDialog();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LogUtil.info(TAG, "Saving Web App User name Password");
            // Stays false if any exception is thrown, so onPostExecute shows the error dialog.
            Boolean result = false;
            try {
                TelravioRestService restService = RestServiceFactory.createRestService(mActivity);
                result = restService.saveWebAppUserCredential(app.rowKey, username, password);
                // Local state changes only after the server accepts the credential, so a failed
                // save leaves the app, cache and database as they were.
                if(result){
                    app.username = username;
                    // An empty password saved to the server marks the app as having no password.
                    app.isPasswordSet = password.length()==0?false:true;
                  //need to update the password manager 
                    WebAppPasswordManager.getInstance().updateWebAppPassword(app.rowKey,password);
                    //need to update the web app record in the db
                    String where = "_id= ?";
                    // The database row is matched by the app's numeric id, not by rowKey.
                    String[] whereArgs = new String[]{ String.valueOf(app.id) };
                    long ret = DBAdapter.getDBInstance().update("webapp", ParserUtils.getContentValuesfromWebApp(app), where, whereArgs);
                    LogUtil.debug(TAG, "DB updated :" + ret);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, e.getMessage());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            if (!result) {
                LogUtil.error(TAG, "Unable to save web app user credentials");
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                alert.setTitle(R.string.webapps_sso_alert_error_title);
                alert.setMessage(R.string.webapps_saving_auth_error_msg);
                alert.setPositiveButton(android.R.string.ok, null).create().show();
            } else {
                // Local broadcast carrying the updated app as a parcel; the saved listener is only
                // notified after a successful save.
                Intent intentAction = new Intent("com.telravio.directcontrol.action.ACTION_USR_NAME_PSWD_UPDATED");          
                intentAction.putExtra("extra_webapp", app);
                LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intentAction);
                if(mSavedListener != null) {
                    mSavedListener.onSaved();
                }
            }
        }

        private ProgressDialog mDialog;
        private void showProgressDialog() {
            if (mDialog == null) {

                mDialog = new ProgressDialog(mActivity);
                mDialog.setMessage(mActivity.getString(R.string.webapps_saving_auth_msg));
                mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                mDialog.setIndeterminate(true);
                mDialog.setCancelable(false);
            }
            mDialog.show();
        }

        private void dismissProgressDialog() {
            // Dismiss errors are logged rather than thrown.
            try {
                mDialog.dismiss();
                mDialog = null;
            } catch (Exception e) {
                LogUtil.warning(TAG, e.getMessage());
            }
        }    
    }
    
    private static final String TAG = "UserPassWrdAuth";
    private static final String DISPLAYED_PASSWORD = "c*e*n*";
    private String mDisplayedUsernName =  "";
    private String mDisplayedPassword = "";
}
