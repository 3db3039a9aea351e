/*
 * Maps five firewall policy keys (1400–1404) from cloud payloads to calls on
 * FirewallPolicyMDM56Manager. getPolicyFromCloud stores each known payload as a JSON string in a
 * SimplePolicyObject. loadPolicy later parses that string through FirewallPolicyMDM56Utils and
 * replaces the matching rules on the device, while removePolicy only clears them. Key 1400 goes
 * through the domain filter calls, and 1401–1404 through the IP rule calls, where each category is
 * cleared by its own bitmask. Each entry point builds a fresh manager, so this class keeps no
 * state between calls.
 */
package com.telravio.directcontrol.firewall.mdm56;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FirewallPolicyControllerMDM56 extends AbstractProfileTableController {

    @Override
    protected int getDbProfileTable() {
        // The same table number is passed to every SimplePolicyObject created in
        // getPolicyFromCloud.
        return 35;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String payloadId){
        // payloadId is ignored, so every payload sees the same five keys.
        return FirewallPolicyMDM56Utils.getRecognizedKeys();
    }

    @Override
    protected SimplePolicyObject getPolicyFromCloud(int clientKey, @NonNull NSObject cloudValues) {
        // Stays null for any key outside 1400–1404, which makes the method return null instead of
        // an object.
        String policyValue = null;
        switch (clientKey){
            case 1400: // DomainFilterRules
            case 1401: // IPAllowRules
            case 1402: // IPDenyRules
            case 1403: // IPRedirectRules
            case 1404: //IPRedirectExceptionRules
                // All five keys keep the payload as one string, and parsing it into rules happens
                // only in loadPolicy.
                policyValue = PListUtils.toJSONPropertyList(cloudValues);
                break;
            default:
                LogUtil.warning(TAG, "unknown clientKey " + clientKey);
                break;
        }
        return policyValue != null ? new SimplePolicyObject(
                clientKey, 35, policyValue, false, true) : null;
    }

    @Override
    protected boolean loadPolicy(SimplePolicyObject policyObj) {
        // ret reports only whether the key was known. The outcome of applying it goes into
        // mPolicySetResult, so a failed load of a known key still returns true.
        boolean ret = true;
        FirewallPolicyMDM56Manager firewallPolicyMDM56Manager = new FirewallPolicyMDM56Manager();
        switch (policyObj.mPolicyName) {
            case 1400: // DomainFilterRules
                policyObj.mPolicySetResult = loadDomainFilterRule(firewallPolicyMDM56Manager, policyObj);
                break;
            case 1401: // IPAllowRules
            case 1402: // IPDenyRules
            case 1403: // IPRedirectRules
            case 1404: //IPRedirectExceptionRules
                policyObj.mPolicySetResult = loadFirewallRules(firewallPolicyMDM56Manager, policyObj);
                break;
            default:
                ret = false;
                LogUtil.debug(TAG, "loadPolicy Unknown policy type: " + policyObj.mPolicyName);
                break;
        }

        return ret;
    }

    private boolean loadDomainFilterRule(FirewallPolicyMDM56Manager firewallPolicyMDM56Manager, SimplePolicyObject policyObj) {
        // All domain filter rules are removed first, not just those named in this payload. If that
        // fails, nothing is added and false is returned.
        boolean setResult = firewallPolicyMDM56Manager.clearDomainFilterRules();
        LogUtil.info(TAG, "loadPolicy clear Domain Filter rules: " + setResult);

        if (setResult) {
            try {
                // The Modified variant also appends an allow-only rule for this app's own package.
                List<DomainFilterRuleSAFE> domainFilterRuleSAFEList = FirewallPolicyMDM56Utils.getDomainFilterRulesModified(policyObj.mPolicyValue);
                setResult = firewallPolicyMDM56Manager.addDomainFilterRules(domainFilterRuleSAFEList);
            } catch (JSONException e) {
                setResult = false;
                LogUtil.error(TAG, "loadDomainFilterRule: ", e);
            }

            LogUtil.info(TAG, "loadDomainFilterRule: " + setResult);
        }
        return setResult;
    }

    private boolean loadFirewallRules(FirewallPolicyMDM56Manager firewallPolicyMDM56Manager, SimplePolicyObject policyObj) {
        LogUtil.debug(TAG, "loadFirewallRules");
        // Only this category's rules are cleared. An unknown key gives bitmask 0, returns false
        // and skips everything below.
        boolean setResult = clearRules(firewallPolicyMDM56Manager, policyObj);
        if(setResult) {
            try {
                // 15 = all four rule categories, so existing rules are not added twice
                List<FirewallRuleSAFE> firewallRuleSAFEList = FirewallPolicyMDM56Utils.getFirewallRulesModified(policyObj.mPolicyName, policyObj.mPolicyValue, firewallPolicyMDM56Manager.getRules(15, null));
                // If every parsed rule was filtered out as existing and the agent returns no
                // responses, checkResponses reports false.
                setResult = firewallPolicyMDM56Manager.addRules(firewallRuleSAFEList);
                LogUtil.info(TAG, "loadFirewallRules addRules policy: " + policyObj.mPolicyName + " success: " + setResult);
                if (setResult) {
                    // The firewall is switched on only after the rules were added successfully,
                    // and only if it is not already on.
                    if (!firewallPolicyMDM56Manager.isFirewallEnabled()) {
                        setResult = firewallPolicyMDM56Manager.enableFirewall(true);
                        LogUtil.info(TAG, "Enable Firewall: " + setResult);
                    }
                }
            } catch (JSONException e) {
                setResult = false;
                LogUtil.error(TAG, "loadFirewallRules: ", e);
            }
        }

        LogUtil.info(TAG, "loadFirewallRules policy: " + policyObj.mPolicyName + " success: " + setResult);
        return setResult;
    }

    private boolean clearRules(FirewallPolicyMDM56Manager firewallPolicyMDM56Manager, SimplePolicyObject policyObj) {
        boolean setResult = false;
        // Example: 1403 maps to 4, so only that category is cleared. 1400 maps to 0 and never
        // reaches the agent.
        int bitmask = FirewallPolicyMDM56Utils.getFirewallBitMask(policyObj.mPolicyName);
        if(bitmask > 0) {
            setResult = firewallPolicyMDM56Manager.clearRules(bitmask);
            LogUtil.debug(TAG, "clear Rules policy: " + policyObj.mPolicyName + " success: " + setResult);
        } else {
            LogUtil.info(TAG, "Unknown Bitmask: " + bitmask);
        }

        return setResult;
    }

    @Override
    protected boolean removePolicy(SimplePolicyObject policyObj) {
        FirewallPolicyMDM56Manager firewallPolicyMDM56Manager = new FirewallPolicyMDM56Manager();
        boolean setResult = false;
        switch (policyObj.mPolicyName) {
            case 1400: // DomainFilterRules
                // Clearing key 1400 also removes the allow rule for this app's package that
                // loadDomainFilterRule added.
                setResult = firewallPolicyMDM56Manager.clearDomainFilterRules();
                LogUtil.info(TAG, "resetPolicy clear domain filter Rules: " + setResult);
                break;
            case 1401: // IPAllowRules
            case 1402: // IPDenyRules
            case 1403: // IPRedirectRules
            case 1404: //IPRedirectExceptionRules
                // Unlike resetPolicy, removing an IP rule category leaves the firewall's enabled
                // state unchanged.
                setResult = clearRules(firewallPolicyMDM56Manager, policyObj);
                LogUtil.info(TAG, "clear Firewall policy: " + policyObj.mPolicyName + " success: " + setResult);
                break;
            default:
                LogUtil.debug(TAG, "resetPolicy Unknown policy type: " + policyObj.mPolicyName);
                break;
        }

        return setResult;
    }

    @Override
    public String getDependProfileId() {
        return "com.telravio.mobile.firewall.safe";
    }

    @Override
    public void resetPolicy(String id) {
        // Runs the parent reset first, then disables the firewall if it is on, whatever id was
        // given.
        super.resetPolicy(id);
        FirewallPolicyMDM56Manager firewallPolicyMDM56Manager = new FirewallPolicyMDM56Manager();
        if(firewallPolicyMDM56Manager.isFirewallEnabled()) {
            boolean success = firewallPolicyMDM56Manager.enableFirewall(false);
            LogUtil.info(TAG, "disable Firewall : " + success);
        }
    }

    @Override
    public void resetAll() {
        // Delegates to resetPolicy with this controller's profile id, so resetting all also
        // disables the firewall.
        resetPolicy("com.telravio.mobile.firewall.safe.mdm56");
    }
}
