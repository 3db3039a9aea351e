/*
 * Behavior 1: on resume, sends the user to the login flow when not authenticated, unless an
 * unenrollment is in progress or the activity opts out. It inherits the unenrollment receiver and
 * dialog from AuthenticationStatusChangeHandler and reuses its redirectToLogin.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityRedirectHanlder;
import com.telravio.directcontrol.utilities.AppUtils;

public class AuthenticationBehaviorHandler extends AuthenticationStatusChangeHandler
        implements ActivityBehaviorHandler {
    private static final String TAG = "AuthenticationBehaviorHandler";

    public AuthenticationBehaviorHandler() {}

    @Override
    public BehaviorHandler provide() {
        return new AuthenticationBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        // Overrides the parent's id 2, so the two behaviors are registered separately.
        return 1;
    }

    @Override
    public void onResume(Activity activity) {
        // The parent registers the unenrollment receiver and shows the dialog while STATUS is
        // PROCESSING.
        super.onResume(activity);
        // While an unenrollment is PROCESSING, its completion broadcast performs the redirect, so
        // none happens here.
        if (!AppUtils.isAuthenticated() && !"PROCESSING".equals(Intermediate.getIntermediateObject("STATUS"))) {
            // Activities that opt out of redirection stay where they are.
            if (activity instanceof ActivityRedirectHanlder
                    && !((ActivityRedirectHanlder) activity).shouldRedirect()) {
                return;
            } else {
                LogUtil.info(TAG, "Redirecting to login UI");
                redirectToLogin();
            }
        }
    }
}
