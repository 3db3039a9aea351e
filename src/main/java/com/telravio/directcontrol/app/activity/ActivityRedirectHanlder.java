package com.telravio.directcontrol.app.activity;

/**
 * Implemented by activities that decide themselves whether an unauthenticated user is sent to the
 * login screen when they resume.
 */
public interface ActivityRedirectHanlder {
    /**
     * @return false to stay on this activity instead of redirecting to login.
     */
    boolean shouldRedirect();
}
