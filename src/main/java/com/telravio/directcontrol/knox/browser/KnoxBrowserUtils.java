/*
 * Describes the browser payload to the base controller using fresh maps. Each of the six payload
 * keys maps to a policy key from 5101 to 5106, and each policy key maps to a knox_browser status
 * key. The maps are bundled under the profile name knox_browser for the browser payload type. The
 * recognized keys and their numbers match the six keys KnoxBrowserManager checks when saving.
 */
package com.telravio.directcontrol.knox.browser;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxBrowserUtils {
    public static Map<String, Integer> getRecognizedKeyMap() {
        // only support 6 kinds of keys
        Map<String, Integer> recognizedKeyMap = new HashMap<String, Integer>();
        recognizedKeyMap.put("SetJavaScriptSetting", 5101);
        recognizedKeyMap.put("SetAutoFillSetting", 5102);
        recognizedKeyMap.put("SetForceFraudWarningSetting", 5103);
        recognizedKeyMap.put("SetPopupsSetting", 5104);
        recognizedKeyMap.put("SetCookiesSetting", 5105);
        recognizedKeyMap.put("SmartCardAuth", 5106);
        return recognizedKeyMap;
    }

    public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
        Map<Integer, String> policyKeyToStatusKeyMap = new HashMap<Integer, String>();
        // Example: payload key SetPopupsSetting becomes policy 5104, whose status is read under
        // knox_browser_popup.
        policyKeyToStatusKeyMap.put(5101, "knox_browser_javascript");
        policyKeyToStatusKeyMap.put(5102, "knox_browser_autofill");
        policyKeyToStatusKeyMap.put(5103, "knox_browser_force_warning");
        policyKeyToStatusKeyMap.put(5104, "knox_browser_popup");
        policyKeyToStatusKeyMap.put(5105, "knox_browser_cookie");
        policyKeyToStatusKeyMap.put(5106, "knox_browser_smartcard");
        return policyKeyToStatusKeyMap;
    }

    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> knoxProfileMap = new HashMap<String, KnoxPolicyProfile>();
        KnoxPolicyProfile knoxProfile = new KnoxPolicyProfile("knox_browser", getRecognizedKeyMap(), getPolicyKeyToStatusKeyMap());
        knoxProfileMap.put("com.telravio.mobile.browser.knox.payload", knoxProfile);
        return knoxProfileMap;
    }
}
