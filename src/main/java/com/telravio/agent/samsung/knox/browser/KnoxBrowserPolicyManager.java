/*
 * Applies the same six browser and smartcard settings as Knox2BrowserPolicyManager, but reaches
 * the browser policy through the EnterpriseContainerManager of a Knox1Manager and uses the
 * android.app.enterprise BrowserPolicy type. loadPolicy fills a KnoxBrowserPolicy from numbered
 * provider entries. applyPolicy then compares each setting with the device, writes only the
 * differences and reports the tally through KnoxNotificationUtils.
 */
package com.telravio.agent.samsung.knox.browser;

import android.app.enterprise.BrowserPolicy;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.smartcard.policy.SmartCardBrowserPolicy;

import java.util.HashMap;
import java.util.Map;

public final class KnoxBrowserPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {

    public KnoxBrowserPolicyManager(@NonNull Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply browser policy.");
        // Relies on loadPolicy having stored a KnoxBrowserPolicy; no catch below covers a failed
        // cast.
        final KnoxBrowserPolicy policy = (KnoxBrowserPolicy) getPolicy();
        try {
            final EnterpriseContainerManager enterpriseContainerManager = getKnoxManger().getEnterpriseContainerManager();
            final BrowserPolicy browserPolicy = enterpriseContainerManager.getBrowserPolicy();
            // result is reset to true before each of the six steps, so total always ends at 6 on
            // the normal path, and successCount counts the steps whose value matched or whose
            // setter returned true.
            boolean result = true;
            int total = 0, successCount = 0;
            HashMap<String, Boolean> statusDetails = new HashMap<>();
            // Comparing first avoids a write when the device already matches; in that case the
            // step is recorded as succeeded.
            if (browserPolicy.getJavaScriptSetting() != policy.isJavaScriptSetting()) {
                result = browserPolicy.setJavaScriptSetting(policy.isJavaScriptSetting());
                LogUtil.debug(TAG, "actually: setJavascriptSetting:" + policy.isJavaScriptSetting());
            }
            LogUtil.debug(TAG, "setJavaScriptSetting=" + policy.isJavaScriptSetting() + ", result=" + result);
            // Each key records one step's boolean outcome for the notification; the six keys are
            // distinct, so none overwrites another.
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
            // The smartcard calls have no catch of their own here: a SecurityException from them
            // jumps to the outer catch after the five browser settings may already have been
            // written, and any other exception propagates out of applyPolicy.
            final SmartCardBrowserPolicy smartCardBrowserPolicy = SmartCardBrowserPolicy.getInstance(SamsungAgent.getInstance().getApplication());
            // Example: the policy asks for false while authentication is enabled, so
            // disableAuthentication runs and its return value becomes result.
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
            total++;
            if (result) {
                successCount++;
            }
            // Marks the policy applied even when some steps returned false; the notification
            // carries the detail, e.g. total 6 and successCount 4 when two setters fail.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_browser", total, successCount, statusDetails);
        }
        catch (SecurityException ex) {
            // This path sends one failure notice without counts or details, and the policy stays
            // unmarked by this call.
            LogUtil.warning(TAG, "Failed to apply browser policy. \n" + ex);
            KnoxNotificationUtils.notify("knox_browser", false);
        }
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getBrowserPolicies();
        // The defaults come from the KnoxBrowserPolicy constructor; a non-empty map that lacks all
        // six ids gives the same result as this branch.
        if(policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new KnoxBrowserPolicy());
        }
        else {
            KnoxBrowserPolicy newPolicy = new KnoxBrowserPolicy();
            // Each id is applied only when present, and any value other than "true" in any letter
            // case becomes false, e.g. "false", "0" or "on".
            String javaScriptValue = policyMap.get(5101);
            if (javaScriptValue != null) newPolicy.setJavaScriptSetting(Boolean.valueOf(javaScriptValue));
            String autoFillValue = policyMap.get(5102);
            if (autoFillValue != null) newPolicy.setAutoFillSetting(Boolean.valueOf(autoFillValue));
            String forceFraudWarningValue = policyMap.get(5103);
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
