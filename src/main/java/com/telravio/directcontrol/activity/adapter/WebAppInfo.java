package com.telravio.directcontrol.activity.adapter;

import java.util.HashMap;

/**
 * Sign-in material fetched before a web app is launched: auth cookies for the built-in browser
 * (keyed by URL), or a one-time password for an external browser.
 */
public class WebAppInfo {
    private HashMap<String, String> mCookies;
    private String mOneTimePassword;

    public HashMap<String, String> getCookies() {
        return mCookies;
    }

    public void setCookies(HashMap<String, String> cookies) {
        mCookies = cookies;
    }

    public String getOneTimePassword() {
        return mOneTimePassword;
    }

    public void setOneTimePassword(String oneTimePassword) {
        mOneTimePassword = oneTimePassword;
    }
}
