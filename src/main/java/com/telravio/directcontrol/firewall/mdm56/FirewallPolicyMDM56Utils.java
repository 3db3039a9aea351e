/*
 * Converts the JSON strings stored by the controller into rule objects for the agent, and supplies
 * the key map and category bitmasks. Domain filter payloads become one rule per package, with deny
 * and allow lists split from delimited strings. IP payloads become FirewallRuleSAFE objects of the
 * type chosen by the policy key, skipping any already on the device. The Modified variants then
 * append entries for this app itself. The domain variant adds an allow-only rule holding the app's
 * login hosts. For allow and deny payloads, the IP variant adds an allow rule for the app's
 * package and one for a port range.
 */
package com.telravio.directcontrol.firewall.mdm56;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.samsung.android.knox.net.firewall.FirewallRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirewallPolicyMDM56Utils {
    private final static String TAG = "FirewallPolicyMDM56Utils";

    /**
     * Built on first use, and the same mutable map is returned every time, so a caller that
     * changes it changes it for all.
     */
    private static Map<String, Integer> mRecognizedKeys;
    public static Map<String, Integer> getRecognizedKeys(){
        if(mRecognizedKeys == null){
            mRecognizedKeys = new HashMap<>();
            mRecognizedKeys.put("DomainFilterRules", 1400);
            mRecognizedKeys.put("IPAllowRules", 1401);
            mRecognizedKeys.put("IPDenyRules", 1402);
            mRecognizedKeys.put("IPRedirectRules", 1403);
            mRecognizedKeys.put("IPRedirectExceptionRules", 1404);
        }

        return mRecognizedKeys;
    }

    public static List<DomainFilterRuleSAFE> getDomainFilterRules(String domainFilterRules) throws JSONException {
        // The payload must be a JSON array of objects. A missing PackageName makes getString throw
        // JSONException, while optString turns a missing domain list into an empty string, which
        // yields an empty list.
        JSONArray json = new JSONArray(domainFilterRules);
        List<DomainFilterRuleSAFE> domainFilterRuleSAFEList = new ArrayList<>();
        int len = json.length();
        for (int i = 0; i < len; i++) {
            JSONObject object = json.getJSONObject(i);
            String packageName = object.getString("PackageName");
            String denyDomainString = object.optString("DenyDomainList");
            String allowDomainString = object.optString("AllowDomainList");
            List<String> denyList = getDomainList(denyDomainString);
            List<String> allowList = getDomainList(allowDomainString);
            DomainFilterRuleSAFE domainFilterRuleSAFE = new DomainFilterRuleSAFE(packageName, denyList, allowList);
            domainFilterRuleSAFEList.add(domainFilterRuleSAFE);
        }
        return domainFilterRuleSAFEList;
    }

    public static List<DomainFilterRuleSAFE> getDomainFilterRulesModified(String domainFilterRules) throws JSONException {
        List<DomainFilterRuleSAFE> domainFilterRuleSAFEList = getDomainFilterRules(domainFilterRules);
        // The extra rule names this app's package, has no denied domains and allows only the hosts
        // gathered below.
        Context context = TelravioApplication.getAppInstance();
        String clientPackageName = context.getPackageName();
        List<String> allowList = new ArrayList<>();
        // Blank preferences are skipped. The wildcard entry is never blank, so the allow list
        // always holds at least one host.
        addAllowedDomain(allowList, TelravioPreferenceUtils.getString("LOGINURL", ""));
        addAllowedDomain(allowList, TelravioPreferenceUtils.getString("POD_URL", ""));
        addAllowedDomain(allowList, TelravioPreferenceUtils.getString("PREFERRED_URL", ""));
        addAllowedDomain(allowList, "*" + context.getString(R.string.domain_url));
        DomainFilterRuleSAFE domainFilterRuleSAFE = new DomainFilterRuleSAFE(clientPackageName, new ArrayList(), allowList);
        domainFilterRuleSAFEList.add(domainFilterRuleSAFE);
        return domainFilterRuleSAFEList;
    }

    private static List<FirewallRuleSAFE> getFirewallRules(FirewallRule.RuleType ruleType, String ruleJson, List<FirewallRuleSAFE> existingRules) throws JSONException {
        List<FirewallRuleSAFE> firewallRuleSAFEList = new ArrayList<>();
        JSONArray jsonArray = new JSONArray(ruleJson);
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = jsonArray.getJSONObject(i);
            FirewallRuleSAFE firewallRuleSAFE = new FirewallRuleSAFE(ruleType, json);
            // Skips rules equal to one already on the device. Duplicates inside the payload itself
            // are not removed.
            if (existingRules != null && existingRules.contains(firewallRuleSAFE)) {
                continue;
            }
            firewallRuleSAFEList.add(firewallRuleSAFE);
        }
        return firewallRuleSAFEList;
    }

    public static List<FirewallRuleSAFE> getFirewallRules(int dataType, String ruleJson, List<FirewallRuleSAFE> existingRules) throws JSONException {
        FirewallRule.RuleType ruleType = null;
        switch (dataType) {
            case 1401: // IPAllowRules
                ruleType = FirewallRule.RuleType.ALLOW;
                break;
            case 1402: // IPDenyRules
                ruleType = FirewallRule.RuleType.DENY;
                break;
            case 1403: // IPRedirectRules
                ruleType = FirewallRule.RuleType.REDIRECT;
                break;
            case 1404: // IPRedirectExceptionRules
                ruleType = FirewallRule.RuleType.REDIRECT_EXCEPTION;
                break;
            default:
                LogUtil.error(TAG, "Unknown type: " + dataType);
                break;
        }

        // Unknown keys leave the type null and return null rather than an empty list.
        List<FirewallRuleSAFE> firewallRuleSAFEList = null;
        if(ruleType != null) {
            firewallRuleSAFEList = getFirewallRules(ruleType, ruleJson, existingRules);
        }
        return firewallRuleSAFEList;
    }

    public static List<FirewallRuleSAFE> getFirewallRulesModified(int dataType, String ruleJson, List<FirewallRuleSAFE> existingRules) throws JSONException {
        List<FirewallRuleSAFE> firewallRuleSAFEList = getFirewallRules(dataType, ruleJson, existingRules);
        // Only allow and deny payloads get the two extra allow rules. Redirect payloads are
        // returned as parsed.
        if(firewallRuleSAFEList != null && (dataType == 1401 || dataType == 1402))
        {
            FirewallRuleSAFE fireWallRule = new FirewallRuleSAFE(FirewallRule.RuleType.ALLOW)
                    .setPackageName(TelravioApplication.getAppInstance().getPackageName());
            // Each extra rule is added unless an equal rule already exists, matching the payload
            // filtering.
            if(existingRules == null || !existingRules.contains(fireWallRule)) {
                firewallRuleSAFEList.add(fireWallRule);
            }

            fireWallRule = new FirewallRuleSAFE(FirewallRule.RuleType.ALLOW).setPortNumber("5228-5230");
            if(existingRules == null || !existingRules.contains(fireWallRule)) {
                firewallRuleSAFEList.add(fireWallRule);
            }
        }
        return firewallRuleSAFEList;
    }

    public static int getFirewallBitMask(int dataType) {
        // One bit per category, so 1401–1404 give 1, 2, 4 and 8 and their union is 15. Unknown
        // keys give 0, which the controller's clearRules treats as failure.
        int bitMask = 0;
        switch (dataType){
            case 1401: // IPAllowRules
                bitMask = 1;
                break;
            case 1402: // IPDenyRules
                bitMask = 2;
                break;
            case 1403: // IPRedirectRules
                bitMask = 4;
                break;
            case 1404: // IPRedirectExceptionRules
                bitMask = 8;
                break;
            default:
                LogUtil.error(TAG, "policyKey " + dataType);
                break;
        }

        return bitMask;
    }

    private static List<String> getDomainList(String domainString) {
        List<String> list = new ArrayList<>();
        if (domainString != null) {
            // StringUtils.split treats both the backslash and the pipe as separators and drops
            // empty tokens. For example, a.com|b.com|| yields [a.com, b.com], and an empty string
            // yields an empty list.
            String[] domains = StringUtils.split(domainString, "\\|");
            if (domains != null && domains.length > 0) {
                // Arrays.asList gives a fixed-size list, whereas the fallback is a growable
                // ArrayList.
                list = Arrays.asList(domains);
            }
        }
        return list;
    }

    /**
     * Returns whether the host was added. Blank input and hosts already in the list are left out.
     */
    private static boolean addAllowedDomain(@NonNull List<String> domainList, String inputString) {
        boolean result = false;
        if (StringUtils.isBlank(inputString)) {
            LogUtil.info(TAG, "addAllowedDomain url can't be empty " + inputString);
        } else {
            String host;
            if (StringUtils.startsWith(inputString, "https://")
                    || StringUtils.startsWith(inputString, "http://")) {
                Uri uri = Uri.parse(inputString);
                host = uri.getHost();
            } else {
                host = inputString;
            }
            if(!domainList.contains(host)) {
                LogUtil.debug(TAG, "add domain: " + host);
                result = domainList.add(host);
            } else {
                LogUtil.debug(TAG, "domain: " + host + " already exist.");
            }
        }
        return result;
    }
}
