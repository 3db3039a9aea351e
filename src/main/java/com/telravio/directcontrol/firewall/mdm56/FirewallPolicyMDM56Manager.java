/*
 * Wraps the agent service's firewall and domain filter calls and turns their answers into plain
 * booleans or lists. The service is fetched once when an instance is built. Each method checks it
 * for null and catches RemoteException, logging the error and falling back to false or null. Batch
 * calls pass their response arrays to checkResponses, which accepts only when there is at least
 * one response and each one succeeded. Single calls go through checkResponse.
 */
package com.telravio.directcontrol.firewall.mdm56;

import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.DomainFilterRuleSAFE;
import com.telravio.agent.samsung.aidl.FirewallResponseSAFE;
import com.telravio.agent.samsung.aidl.FirewallRuleSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.samsung.android.knox.net.firewall.FirewallResponse;

import java.util.List;

public class FirewallPolicyMDM56Manager {
    private final static String TAG = "FirewallPolicyMDM56Manager";
    /**
     * Captured at construction. If the agent was not available then, every call on this instance
     * returns false or null without retrying.
     */
    private ISAFEAgentService mAgentService;

    public FirewallPolicyMDM56Manager() {
        mAgentService = SamsungAgentManager.getInstance().getAgentService();
    }

    public boolean addDomainFilterRules(List<DomainFilterRuleSAFE> domainFilterRuleSAFEList){
        FirewallResponseSAFE[] firewallResponseSAFEs = null;
        if(mAgentService != null){
            try {
                firewallResponseSAFEs = mAgentService.addDomainFilterRules(domainFilterRuleSAFEList);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "addDomainFilterRules", e);
            }
        }

        // With no service or a remote error the array stays null, so the result is false.
        return checkResponses(firewallResponseSAFEs, domainFilterRuleSAFEList);
    }

    public boolean removeDomainFilterRules(List<DomainFilterRuleSAFE> domainFilterRuleSAFEList){
        FirewallResponseSAFE[] firewallResponseSAFEs = null;
        if(mAgentService != null){
            try {
                firewallResponseSAFEs = mAgentService.removeDomainFilterRules(domainFilterRuleSAFEList);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "removeDomainFilterRules", e);
            }
        }

        return checkResponses(firewallResponseSAFEs, domainFilterRuleSAFEList);
    }

    public boolean clearDomainFilterRules(){
        // A null list leaves checkResponses with no rules to log, so success is judged from the
        // agent's responses alone.
        return removeDomainFilterRules(null);
    }

    public List<DomainFilterRuleSAFE> getDomainFilterRules(List<String> packageNameList) {
        List<DomainFilterRuleSAFE> domainFilterRuleSAFEList = null;
        if(mAgentService != null) {
            try {
                domainFilterRuleSAFEList = mAgentService.getDomainFilterRule(packageNameList);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "getDomainFilterRules", e);
            }
        }

        // Null when the service is missing or the call failed, not an empty list.
        return domainFilterRuleSAFEList;
    }

    public boolean addRules(List<FirewallRuleSAFE> firewallRuleSAFEList) {
        FirewallResponseSAFE[] firewallResponseSAFEs = null;
        if (mAgentService != null) {
            try {
                firewallResponseSAFEs = mAgentService.addRules(firewallRuleSAFEList);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "addRules", e);
            }
        }

        return checkResponses(firewallResponseSAFEs, firewallRuleSAFEList);
    }

    public List<FirewallRuleSAFE> getRules(int bitMask, String status){
        List<FirewallRuleSAFE> firewallRuleSAFEList = null;
        if (mAgentService != null) {
            try {
                firewallRuleSAFEList = mAgentService.getRules(bitMask, status);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "clearRules", e);
            }
        }

        // A null return makes the utils skip duplicate filtering, since they treat null existing
        // rules as none.
        return firewallRuleSAFEList;
    }

    public boolean clearRules(int bitMask){
        FirewallResponseSAFE[] firewallResponseSAFEs = null;
        if (mAgentService != null) {
            try {
                firewallResponseSAFEs = mAgentService.clearRules(bitMask);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "clearRules", e);
            }
        }

        return checkResponses(firewallResponseSAFEs, null);
    }

    public boolean enableFirewall(boolean enabled){
        FirewallResponseSAFE firewallResponseSAFE = null;
        if(mAgentService != null){
            try {
                firewallResponseSAFE = mAgentService.enableFirewall(enabled);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "enableFirewall",  e);
            }
        }

        return checkResponse(firewallResponseSAFE);
    }

    public boolean isFirewallEnabled() {
        boolean enabled = false;
        if(mAgentService != null){
            try {
                enabled = mAgentService.isFirewallEnabled();
            } catch (RemoteException e) {
                LogUtil.error(TAG, "isFirewallEnabled", e);
            }
        }

        // False both when the firewall is off and when the query could not be made. In the latter
        // case the controller tries to enable it on load and skips disabling it on reset.
        return enabled;
    }

    /**
     * Example: three responses with two successes give false, zero responses give false, and three
     * successes out of three give true.
     */
    private <T> boolean checkResponses(FirewallResponseSAFE[] firewallResponseSAFEs, List<T> inputList) {
        boolean result = false;
        int successCount = 0;
        int length = 0;
        int ruleLength = 0;
        if(inputList != null) {
            ruleLength = inputList.size();
        }
        if(firewallResponseSAFEs != null) {
            length = firewallResponseSAFEs.length;
            for(int i=0; i<length; i++) {
                // Rules are logged beside their responses only when both counts match, which also
                // keeps get(i) in range.
                if(length == ruleLength) {
                    LogUtil.info(TAG, inputList.get(i).toString());
                }
                if(checkResponse(firewallResponseSAFEs[i])) {
                    successCount++;
                }
            }
        }
        LogUtil.debug(TAG, "checkResponses successCount: " + successCount + " responseLength: " + length + " ruleLength: " + ruleLength);
        if(successCount != 0 && successCount == length) {
            result = true;
        }

        return result;
    }

    private boolean checkResponse(FirewallResponseSAFE firewallResponseSAFE) {
        boolean result = false;
        if(firewallResponseSAFE != null) {
            LogUtil.debug(TAG, "checkResponse: " + firewallResponseSAFE.toString());
            FirewallResponse.Result resultType = firewallResponseSAFE.getResult();
            // Any non-null result other than FAILED counts as success. A null response or a null
            // result counts as failure.
            if(resultType != null && resultType != FirewallResponse.Result.FAILED) {
                result = true;
            }
        }

        return result;
    }
}
