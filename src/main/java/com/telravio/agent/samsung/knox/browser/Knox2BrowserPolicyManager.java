/*
 * Brings a Knox container's browser settings and smartcard browser authentication in line with a
 * stored policy. loadPolicy turns numbered string entries from KnoxProviderUtils into a
 * KnoxBrowserPolicy and stores it with setPolicy. applyPolicy later reads that object back through
 * getPolicy, compares six settings with the device, writes only those that differ, and reports
 * per-setting outcomes and counts through KnoxNotificationUtils. loadPolicy must run before
 * applyPolicy, which casts whatever getPolicy returns to KnoxBrowserPolicy.
 */
package com.telravio.agent.samsung.knox.browser;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.browser.BrowserPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;

import java.util.HashMap;
import java.util.Map;

public final class Knox2BrowserPolicyManager extends AbstractKnoxPolicyManager<AbstractNewKnoxManager> {

    public Knox2BrowserPolicyManager(@NonNull AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply browser policy.");
        // If getPolicy holds anything other than a KnoxBrowserPolicy, this cast throws
        // ClassCastException, which the SecurityException catch below does not handle.
        final KnoxBrowserPolicy policy = (KnoxBrowserPolicy) getPolicy();
        try {
            final KnoxContainerManager knoxContainerManager = getKnoxManger().getKnoxContainerManager();
            final BrowserPolicy browserPolicy = knoxContainerManager.getBrowserPolicy();
            // result, total and successCount are shared by all six steps, and result is reset to
            // true before each step, so a setting that already matches counts as a success.
            boolean result = true;
            int total = 0, successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<>();
            // The setter runs only when the device value differs from the policy value; when they
            // match, result stays true without a write.
            if (browserPolicy.getJavaScriptSetting() != policy.isJavaScriptSetting()) {
                result = browserPolicy.setJavaScriptSetting(policy.isJavaScriptSetting());
                LogUtil.debug(TAG, "actually: setJavascriptSetting:" + policy.isJavaScriptSetting());
            }
            LogUtil.debug(TAG, "setJavaScriptSetting=" + policy.isJavaScriptSetting() + ", result=" + result);
            statusDetails.put("knox_browser_javascript", result);
            total++;
            if (result) {
                successCount++;
            }
            result = true;
            if (browserPolicy.getAutoFillSetting() != policy.isAutoFillSetting()) {
                result = browserPolicy.setAutoFillSetting(policy.isAutoFillSetting());
                LogUtil.debug(TAG, "actually: setAutoFillSetting:" + policy.isAutoFillSetting());
            }
            LogUtil.debug(TAG, "setAutoFillSetting=" + policy.isAutoFillSetting() + ", result=" + result);
            statusDetails.put("knox_browser_autofill", result);
            total++;
            if (result) {
                successCount++;
            }
            result = true;
            if (browserPolicy.getPopupsSetting() != policy.isPopupsSetting()) {
                result = browserPolicy.setPopupsSetting(policy.isPopupsSetting());
                LogUtil.debug(TAG, "actually: setPopupsSetting:" + policy.isPopupsSetting());
            }
            LogUtil.debug(TAG, "setPopupsSetting=" + policy.isPopupsSetting() + ", result=" + result);
            statusDetails.put("knox_browser_popup", result);
            total++;
            if (result) {
                successCount++;
            }
            result = true;
            if (browserPolicy.getForceFraudWarningSetting() != policy.isForceFraudWarningSetting()) {
                result = browserPolicy.setForceFraudWarningSetting(policy.isForceFraudWarningSetting());
                LogUtil.debug(TAG, "actually: setForceFraudWarningSetting:" + policy.isForceFraudWarningSetting());
            }
            LogUtil.debug(TAG, "setForceFraudWarningSetting=" + policy.isForceFraudWarningSetting() + ", result=" + result);
            statusDetails.put("knox_browser_force_warning", result);
            total++;
            if (result) {
                successCount++;
            }
            result = true;
            if (browserPolicy.getCookiesSetting() != policy.isCookiesSetting()) {
                result = browserPolicy.setCookiesSetting(policy.isCookiesSetting());
                LogUtil.debug(TAG, "actually: setCookiesSetting:" + policy.isCookiesSetting());
            }
            LogUtil.debug(TAG, "setCookiesSetting=" + policy.isCookiesSetting() + ", result=" + result);
            statusDetails.put("knox_browser_cookie", result);
            total++;
            if (result) {
                successCount++;
            }
            result = true;
            // The smartcard step has its own catch for any Throwable, so a failure here counts as
            // one failed step and the five browser results already gathered are still reported. In
            // that case no knox_browser_smartcard key is added, so statusDetails holds five
            // entries while total reaches six.
            try {
                final SmartCardBrowserPolicy smartCardBrowserPolicy = SmartCardBrowserPolicy.getInstance(SamsungAgent.getInstance().getApplication());
                // Example: the policy asks for true and the device reports false, so
                // enableAuthentication runs and its return value becomes result; if both agree,
                // neither method runs.
                if (policy.getSmartCardAuthentication() != smartCardBrowserPolicy.isAuthenticationEnabled()) {
                    if (policy.getSmartCardAuthentication()) {
                        result = smartCardBrowserPolicy.enableAuthentication();
                    } else {
                        result = smartCardBrowserPolicy.disableAuthentication();
                    }
                    LogUtil.debug(TAG, "smartCardBrowserPolicy " + policy.getSmartCardAuthentication() + " result: " + result);
                }
                LogUtil.debug(TAG, "smartCardBrowserPolicy isAuthenticationEnable: " + smartCardBrowserPolicy.isAuthenticationEnabled());
                statusDetails.put("knox_browser_smartcard", result);
            } catch (Throwable e) {
                LogUtil.error(TAG, "SmartCardBrowserPolicy", e);
                result = false;
            }
            total++;
            if (result) {
                successCount++;
            }
            // The policy is marked applied once all six steps have run, however many failed; the
            // per-step outcome travels only in the notification. Example: if only the cookie
            // setter returns false, notify gets total 6 and successCount 5.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_browser", total, successCount, statusDetails);
        }
        catch (SecurityException ex) {
            LogUtil.warning(TAG, "Failed to apply browser policy. \n" + ex);
            KnoxNotificationUtils.notify("knox_browser", false);
        }
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getBrowserPolicies();
        // An empty map and a map holding none of the six ids both end with a default
        // KnoxBrowserPolicy; this branch only changes the log line.
        if(policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new KnoxBrowserPolicy());
        }
        else {
            KnoxBrowserPolicy newPolicy = new KnoxBrowserPolicy();
            // Boolean.valueOf gives true only for "true" in any letter case, so "TRUE" gives true
            // while "1" gives false; a missing id keeps the constructor default.
            String javaScriptValue = policyMap.get(5101);
            if (javaScriptValue != null) newPolicy.setJavaScriptSetting(Boolean.valueOf(javaScriptValue));
            String autoFillValue = policyMap.get(5102);
            if (autoFillValue != null) newPolicy.setAutoFillSetting(Boolean.valueOf(autoFillValue));
            String forceFraudWarningValue = policyMap.get(5103);
            // Id 5103 feeds the force fraud warning and 5104 the popups setting, which is the
            // reverse of the order applyPolicy walks them.
            if (forceFraudWarningValue != null) newPolicy.setForceFraudWarningSetting(Boolean.valueOf(forceFraudWarningValue));
            String popupsValue = policyMap.get(5104);
            if (popupsValue != null) newPolicy.setPopupsSetting(Boolean.valueOf(popupsValue));
            String cookiesValue = policyMap.get(5105);
            if (cookiesValue != null) newPolicy.setCookiesSetting(Boolean.valueOf(cookiesValue));
            String smartCardValue = policyMap.get(5106);
            if (smartCardValue != null) newPolicy.setSmartCardAuthentication(Boolean.valueOf(smartCardValue));
            setPolicy(newPolicy);
        }
    }
}
