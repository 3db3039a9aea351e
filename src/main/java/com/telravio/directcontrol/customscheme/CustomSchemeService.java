/*
 * Handles custom-scheme links that reach a wakeful background service and routes each one by the
 * first path segment of its URI to either passwordless enrollment or app single sign-on. The link
 * arrives as a string extra, with an optional bundle extra that supplies any parameter missing
 * from the query string. Enrollment passes the enrollment data to the MFA login screen, or opens
 * the main screen if the app is already authenticated. Single sign-on requires an authenticated
 * app, may bring Firefox to the front, and then sends the session id from the JSON SSO request
 * through the REST service.
 */
package com.telravio.directcontrol.customscheme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.activity.LoginMfaActivity;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomSchemeService extends AbstractWakefulIntentService {
    private static final String APP_SSO = "appsso";
    private static final String APP_PASSWRDLESS_ENROLLMENT = "apppasswordlessenrollment";
    private static final String TAG = "CustomSchemeService";
    public static final String ENROLLMENT_DATA = "EnrollmentData";
    private static final String BROWSER_QUERY_KEY = "browser";
    private static final String BROWSER_QUERY_FIRE_FOX_VALUE = "firefox";
    private static final String FIREFOX_PACKAGE_NAME = "org.mozilla.firefox";
    private static final String SSO_REQUEST = "SsoRequest";
    /**
     * A new instance is created at the start of each doWakefulWork call, and only
     * authenticateAppSSO uses it.
     */
    private TelravioRestService mRestService;

    @Override
    protected void doWakefulWork(Intent intent) {
        LogUtil.info(TAG, "CustomSchemeService invoked");
        mRestService = RestServiceFactory.createRestService(this);
        String customUri = null;
        Bundle bundleData = null;
        // Both extras are optional; without "uri_data" the method returns without doing anything.
        if (intent != null) {
            customUri = intent.getStringExtra("uri_data");
        }
        if (intent != null) {
            bundleData = intent.getBundleExtra("extra_bundle");
        }
        if (customUri != null) {
            LogUtil.debug(TAG, "Handle custom url :" + customUri);
            Uri uri = Uri.parse(customUri);

            // The action is the first path segment. For example, a link whose path is "/appsso"
            // with query "browser=firefox&SsoRequest=..." gives ["appsso"] and goes to
            // authenticateAppSSO. No segment, or an unknown one, means nothing happens.
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null && pathSegments.size() > 0) {
                String customAction = pathSegments.get(0);
                LogUtil.info(TAG, "Custom action:" + customAction);
                if (StringUtils.equals(customAction, APP_SSO)) {
                    authenticateAppSSO(uri, bundleData);
                } else if (StringUtils.equals(customAction, APP_PASSWRDLESS_ENROLLMENT)) {
                    initiateAutoEnrollment(uri, bundleData);
                }
            }
        }
    }

    private void initiateAutoEnrollment(final Uri uri, Bundle bundleData) {
        LogUtil.info(TAG, "initiateAutoEnrollment  starts");
        // An already authenticated app ignores any enrollment data and only brings up the main
        // screen.
        if (AppUtils.isAuthenticated()) {
            LogUtil.warning(TAG, "App is already enrolled");
            final Intent mainActivity = new Intent(this, MainDrawerActivity.class);
            // NEW_TASK is needed because the activity is started from a service context rather
            // than from an activity.
            mainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mainActivity);
        } else {
            // The query parameter wins; the bundle is read only when the query has no
            // EnrollmentData. If neither has it, no screen is opened.
            String enrollmentData = uri.getQueryParameter(ENROLLMENT_DATA);
            if (enrollmentData == null && bundleData != null) {
                enrollmentData = bundleData.getString(ENROLLMENT_DATA);
            }

            if (enrollmentData != null) {
                Intent intent = new Intent(this, LoginMfaActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(ENROLLMENT_DATA, enrollmentData);
                startActivity(intent);
            }
        }
    }

    private void authenticateAppSSO(final Uri uri, Bundle bundleData) {
        LogUtil.debug(TAG, "authenticateAppSSO  starts");
        // Without authentication the request is only logged and dropped, and Firefox is not
        // launched.
        if (!AppUtils.isAuthenticated()) {
            LogUtil.warning(TAG, "App is not enrolled");
        } else {
            String preferBrowser = uri.getQueryParameter(BROWSER_QUERY_KEY);
            // isBlank means an empty "browser" query value also falls back to the bundle. The
            // SsoRequest lookup below falls back only on null.
            if (StringUtils.isBlank(preferBrowser) && bundleData != null) {
                preferBrowser = bundleData.getString(BROWSER_QUERY_KEY);
            }
            // The browser switch happens before the SSO request is read, and whether or not one is
            // present.
            launchFirefoxIfLaunchedByFirefox(preferBrowser);

            String ssoRequest = uri.getQueryParameter(SSO_REQUEST);
            if (ssoRequest == null && bundleData != null) {
                ssoRequest = bundleData.getString(SSO_REQUEST);
            }

            if (ssoRequest != null) {
                try {
                    JSONObject ssoJSON = new JSONObject(ssoRequest);
                    // optString returns an empty string when SessionId is absent, and that empty
                    // value is still sent to authenticateSession.
                    String sessionId = ssoJSON.optString("SessionId");
                    LogUtil.info(TAG, "authenticateAppSSO:sessionId received");
                    String response = mRestService.authenticateSession(sessionId);
                    LogUtil.info(TAG, "authenticateAppSSO:" + response);
                } catch (JSONException je) {
                    LogUtil.error(TAG, "authenticateAppSSO failed with JSONException: " + je);
                } catch (TelravioHttpException ce) {
                    LogUtil.error(TAG, "authenticateAppSSO failed with TelravioHttpException: " + ce);
                } catch (IOException ie) {
                    LogUtil.error(TAG, "authenticateAppSSO failed with IOException: " + ie);
                }
            }
        }
    }

    private void launchFirefoxIfLaunchedByFirefox(String preferBrowser) {
        LogUtil.info(TAG, "launchFirefoxIfLaunchedByFirefox: " + preferBrowser);
        if (StringUtils.equals(preferBrowser, BROWSER_QUERY_FIRE_FOX_VALUE)) {
            // The launch intent is null when the package has no launchable activity, for example
            // when Firefox is not installed, and then nothing is started.
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(FIREFOX_PACKAGE_NAME);
            if (launchIntent != null) {
                startActivity(launchIntent);
            }
        }
    }
}
