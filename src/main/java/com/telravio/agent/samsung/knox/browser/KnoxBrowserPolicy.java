/*
 * Holds six browser switches as plain fields that change only through their setters. The applied
 * state is not stored in this object. It is read from and written to the provider through static
 * calls that take no instance, so every instance sees the same state and it survives rebuilding
 * the object.
 */
package com.telravio.agent.samsung.knox.browser;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

/**
 * Container browser settings (policy keys 5101 to 5106). The defaults restrict nothing:
 * JavaScript, autofill, popups and cookies allowed, no forced fraud warning, no smart card
 * authentication. The applied state is the provider's inverted "changed" flag.
 */
public class KnoxBrowserPolicy extends AbstractKnoxPolicy {
    /**
     * Each field keeps this default until its setter runs, so a setting the loader never sets
     * stays unrestricted.
     */
    private boolean mJavaScriptSetting = true;
    private boolean mAutoFillSetting = true;
    private boolean mForceFraudWarningSetting = false;
    private boolean mPopupsSetting = true;
    private boolean mCookiesSetting = true;
    private boolean mSmartCardAuthentication = false;

    @Override
    public boolean isPolicyApplied() {
        // Applied is true only while the provider reports no pending change. Marking the policy
        // applied clears that flag, and marking it not applied sets it, so the next check sees the
        // policy as changed.
        return !KnoxProviderUtils.isBrowserPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setBrowserPolicyChanged(!policyApplied);
    }

    public boolean isJavaScriptSetting() {
        return mJavaScriptSetting;
    }

    public void setJavaScriptSetting(boolean javaScriptSetting) {
        mJavaScriptSetting = javaScriptSetting;
    }

    public boolean isAutoFillSetting() {
        return mAutoFillSetting;
    }

    public void setAutoFillSetting(boolean autoFillSetting) {
        mAutoFillSetting = autoFillSetting;
    }

    public boolean isForceFraudWarningSetting() {
        return mForceFraudWarningSetting;
    }

    public void setForceFraudWarningSetting(boolean forceFraudWarningSetting) {
        mForceFraudWarningSetting = forceFraudWarningSetting;
    }

    public boolean isPopupsSetting() {
        return mPopupsSetting;
    }

    public void setPopupsSetting(boolean popupsSetting) {
        mPopupsSetting = popupsSetting;
    }

    public boolean isCookiesSetting() {
        return mCookiesSetting;
    }

    public void setCookiesSetting(boolean cookiesSetting) {
        mCookiesSetting = cookiesSetting;
    }

    /**
     * Unlike the other getters this one uses the get prefix, so callers must use this exact name.
     */
    public boolean getSmartCardAuthentication() {
        return mSmartCardAuthentication;
    }

    public void setSmartCardAuthentication(boolean smartCardAuthentication) {
        mSmartCardAuthentication = smartCardAuthentication;
    }
}
