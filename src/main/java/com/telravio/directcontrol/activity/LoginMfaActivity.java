package com.telravio.directcontrol.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.JSONTags;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.afw.AfwSetupHelper;
import com.telravio.directcontrol.app.activity.TelravioActivity;
import com.telravio.directcontrol.cbe.AndroidJsInterface;
import com.telravio.directcontrol.customscheme.CustomSchemeService;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.directcontrol.sms.SmsReceiver;
import com.telravio.directcontrol.utilities.AppUtils;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login screen. The cloud's login page runs in a WebView and does the whole sign-in,
 * including any MFA challenge; through the AndroidJsInterface bridge it hands back the password
 * and, once signed in, the login data {"loginresult":{"PodFqdn","Auth","User","UserId"}}. The
 * screen then starts enrollment with the Auth value as login auth and shows its progress until
 * the enrollment workflow ends.
 * <p>
 * Other ways in: passwordless enrollment data (CustomSchemeService.ENROLLMENT_DATA, from a custom
 * scheme link or the UMC agent), the one-time password of a new work profile (ACTION_AFW_SETUP
 * with "user_otp_code", or "prefs_otp" from Android Q on), and an MFA SMS whose link answers the
 * challenge the login page is waiting for.
 */
public class LoginMfaActivity extends TelravioActivity {
    private static final String TAG = "LoginMfaActivity";
    /** Name under which the login page finds the bridge. */
    private static final String JS_INTERFACE_NAME = "AndroidJsInterface";
    private static final String EXTRA_USER_OTP_CODE = "user_otp_code";

    private WebView mWebView;
    private View mProgressLayout;
    private TextView mProgressText;
    private AndroidJsInterface mJsInterface;
    /** Set once enrollment has started or is found running, so one result starts it only once. */
    private boolean mEnrollmentStarted;

    private final BroadcastReceiver mEnrollmentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TelravioApplication.ACTION_UNENROLLMENT.equals(intent.getAction())) {
                // EnrollFailedTask announces its reset with this action once it is done.
                showEnrollmentError();
            } else {
                refreshEnrollmentStatus();
            }
        }
    };

    public LoginMfaActivity() {
        // No app lock before the user is signed in.
        removeBehavior(6);
        removeBehavior(7);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_mfa_activity);
        mProgressLayout = findViewById(R.id.login_progress_layout);
        mProgressText = (TextView) findViewById(R.id.login_progress_text);

        mJsInterface = new AndroidJsInterface();
        mWebView = (WebView) findViewById(R.id.login_webview);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSaveFormData(false);
        mWebView.addJavascriptInterface(mJsInterface, JS_INTERFACE_NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The page moves on once it has set the login data.
                return checkLoginData();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                checkLoginData();
            }
        });

        // A device-owner client stays pinned to this screen until it is enrolled.
        AppUtils.pinApp(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter(TelravioApplication.ACTION_ENROLLMENT_UPDATE);
        filter.addAction(TelravioApplication.ACTION_UNENROLLMENT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mEnrollmentReceiver, filter);
        // Broadcasts sent while paused were missed.
        refreshEnrollmentStatus();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEnrollmentReceiver);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (mWebView.getVisibility() == View.VISIBLE && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private void handleIntent(Intent intent) {
        if (AppUtils.isAuthenticated() || isEnrolling()) {
            refreshEnrollmentStatus();
            return;
        }

        String action = intent == null ? null : intent.getAction();
        String enrollmentData = intent == null ? null : intent.getStringExtra(CustomSchemeService.ENROLLMENT_DATA);
        String otp = null;
        if (StringUtils.equals(action, AfwSetupHelper.ACTION_AFW_SETUP)) {
            otp = intent.getStringExtra(EXTRA_USER_OTP_CODE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            otp = TelravioPreferenceUtils.getString("prefs_otp", null);
        }

        if (enrollmentData != null) {
            startPasswordlessEnrollment(enrollmentData);
        } else if (StringUtils.isNotBlank(otp)) {
            startWorkProfileEnrollment(otp);
        } else if (StringUtils.equals(action, SmsReceiver.ACTION_RECEIVED_TELRAVIO_SMS)) {
            answerMfaChallenge(intent.getStringExtra(SmsReceiver.ExTRA_SMS_LINK));
            if (mWebView.getUrl() == null) {
                loadLoginPage();
            }
        } else {
            loadLoginPage();
        }
    }

    private boolean isEnrolling() {
        return "PROCESSING".equals(Intermediate.getIntermediateObject("STATUS"));
    }

    private void loadLoginPage() {
        String loginUrl = TelravioPreferenceUtils.getString("LOGINURL", getString(R.string.loginpage_url));
        mEnrollmentStarted = false;
        mJsInterface.setLoginData(null);
        showLoginPage();
        if (AppUtils.urlValidation(loginUrl)) {
            LogUtil.info(TAG, "Load login page: " + loginUrl);
            mWebView.loadUrl(loginUrl);
        } else {
            LogUtil.error(TAG, "Invalid login url: " + loginUrl);
            showError(getString(R.string.login_error_title), getString(R.string.login_error_content));
        }
    }

    /**
     * Opens the SMS link in the background: it answers the challenge the login page is polling
     * for, so the page itself is left where it is.
     */
    private void answerMfaChallenge(final String link) {
        if (StringUtils.isBlank(link)) {
            return;
        }
        final Context appContext = getApplicationContext();
        ThreadModule.getInstance().getExecutorService().submit(() -> {
            try {
                RestServiceFactory.createRestService(appContext).httpGetWithUrl(link);
                LogUtil.info(TAG, "MFA challenge answered from SMS");
            } catch (Exception e) {
                LogUtil.error(TAG, "Failed to answer MFA challenge from SMS", e);
            }
        });
    }

    /**
     * Starts enrollment when the login page has handed back its login data.
     */
    private boolean checkLoginData() {
        String loginData = mJsInterface.getLoginData();
        if (mEnrollmentStarted || TextUtils.isEmpty(loginData)) {
            return false;
        }
        try {
            JSONObject data = new JSONObject(loginData);
            JSONObject result = data.optJSONObject(JSONTags.MFA_LOGIN_RESULT);
            if (result == null) {
                result = data;
            }
            String auth = result.optString(JSONTags.MFA_LOGIN_AUTH);
            if (TextUtils.isEmpty(auth)) {
                LogUtil.warning(TAG, "Login data has no auth");
                return false;
            }
            savePodUrl(result.optString(JSONTags.MFA_LOGIN_PODFQDN));
            String userId = result.optString(JSONTags.MFA_LOGIN_USERID);
            if (!TextUtils.isEmpty(userId)) {
                TelravioPreferenceUtils.putString("LI_USERID", userId);
            }
            // The page has set the password through the bridge already.
            ADevice.getInstance(this).username = result.optString(JSONTags.MFA_LOGIN_USER);
            startEnrollment(JSONTags.MFA_LOGIN_AUTH, auth);
            return true;
        } catch (JSONException e) {
            LogUtil.error(TAG, "Invalid login data", e);
            return false;
        }
    }

    /**
     * Enrollment data: {"EnrollInviteId","PodFqdn","UserName","OneTimePass","CloudUrl",...}.
     */
    private void startPasswordlessEnrollment(String enrollmentData) {
        try {
            JSONObject data = new JSONObject(enrollmentData);
            String oneTimePass = data.optString(JSONTags.AUTO_LOGIN_ONE_TIME_PASS);
            if (TextUtils.isEmpty(oneTimePass)) {
                LogUtil.warning(TAG, "Enrollment data has no one-time password");
                loadLoginPage();
                return;
            }
            AppUtils.setEnrollmentInviteId(data.optString(JSONTags.AUTO_LOGIN_ENROLL_INVITE_ID));
            String cloudUrl = data.optString(JSONTags.AUTO_LOGIN_CLOUDURL);
            if (AppUtils.urlValidation(cloudUrl)) {
                TelravioPreferenceUtils.putString("LOGINURL", cloudUrl);
            }
            savePodUrl(data.optString(JSONTags.AUTO_LOGIN_PODFQDN));
            ADevice.getInstance(this).username = data.optString(JSONTags.AUTO_LOGIN_USER_NAME);
            startEnrollment(JSONTags.AUTO_LOGIN_ONE_TIME_PASS, oneTimePass);
        } catch (JSONException e) {
            LogUtil.error(TAG, "Invalid enrollment data", e);
            loadLoginPage();
        }
    }

    /**
     * In a new work profile the user is the one handed over from the personal side, with the
     * one-time password the personal side fetched for it.
     */
    private void startWorkProfileEnrollment(String otp) {
        TelravioPreferenceUtils.remove("prefs_otp");
        ADevice.getInstance(this).username = TelravioPreferenceUtils.getString("LI_USERNAME", "");
        startEnrollment(JSONTags.AUTO_LOGIN_ONE_TIME_PASS, otp);
    }

    /** Stores the pod the login was made on, in the form the SDK stores a pod change. */
    private void savePodUrl(String podFqdn) {
        if (!TextUtils.isEmpty(podFqdn)) {
            TelravioPreferenceUtils.putString("POD_URL", "https://" + podFqdn + '/');
        }
    }

    private void startEnrollment(String authParam, String authValue) {
        LogUtil.info(TAG, "Start enrollment");
        mEnrollmentStarted = true;
        AppUtils.clearLoginCredentials();
        Intermediate.removeIntermediateObject("ESERRORMESSAGETITLE");
        Intermediate.setIntermediateObject("STATUS", "PROCESSING");
        showProgress(getString(R.string.logging_in_));
        AuthenticationService.startEnrollment(authParam, authValue);
    }

    /**
     * Enrolled: go to the main screen. Enrolling: show the latest progress message.
     */
    private void refreshEnrollmentStatus() {
        if (AppUtils.isAuthenticated()) {
            LogUtil.info(TAG, "Enrolled, show main screen");
            AppUtils.unPinApp(this);
            Intent intent = new Intent(this, MainDrawerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (isEnrolling()) {
            mEnrollmentStarted = true;
            Object message = Intermediate.getIntermediateObject("ESMESSAGE");
            showProgress(message instanceof String ? (String) message : getString(R.string.logging_in_));
            Object errorType = Intermediate.getIntermediateObject("ENROLLMENT_ERROR_TYPE");
            Object error = Intermediate.getIntermediateObject("ESERRORMESSAGE");
            // An ELM network error keeps the enrollment waiting, so it is only reported.
            if ("ELM_NETWORK_ERROR".equals(errorType) && error instanceof String) {
                Intermediate.removeIntermediateObject("ENROLLMENT_ERROR_TYPE");
                Intermediate.removeIntermediateObject("ESERRORMESSAGE");
                showError(getString(R.string.enrollment_failure), (String) error);
            }
        } else if (mEnrollmentStarted && Intermediate.getIntermediateObject("ESERRORMESSAGETITLE") != null) {
            // EnrollFailedTask left its error, so its reset broadcast was missed.
            showEnrollmentError();
        }
    }

    /**
     * Reports a failed enrollment with the title and message EnrollFailedTask left, then offers
     * the login page again.
     */
    private void showEnrollmentError() {
        if (AppUtils.isAuthenticated() || !mEnrollmentStarted) {
            return;
        }
        Object title = Intermediate.getIntermediateObject("ESERRORMESSAGETITLE");
        Object message = Intermediate.getIntermediateObject("ESERRORMESSAGE");
        Intermediate.removeIntermediateObject("ESERRORMESSAGETITLE");
        Intermediate.removeIntermediateObject("ESERRORMESSAGE");
        Intermediate.removeIntermediateObject("ENROLLMENT_ERROR_TYPE");
        loadLoginPage();
        showError(title instanceof String ? (String) title : getString(R.string.enrollment_failure),
                message instanceof String ? (String) message : getString(R.string.defaulterrormessage));
    }

    private void showProgress(String message) {
        mProgressText.setText(message);
        mProgressLayout.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);
    }

    private void showLoginPage() {
        mProgressLayout.setVisibility(View.GONE);
        mWebView.setVisibility(View.VISIBLE);
    }

    private void showError(String title, String message) {
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
