/*
 * Brings a Knox container's firewall in line with a stored firewall policy by comparing it with
 * what the device already holds and changing only the differences. loadPolicy builds a
 * KnoxFirewallPolicy from KnoxProviderUtils and stores it. applyPolicy reads that policy back,
 * gets the FirewallPolicy from the Knox2Manager's container manager and hands both to
 * appliPolicyForKnox2. That method works through allow, deny, redirect-exception and reroute
 * iptables rules, then the URL filter list and its enabled and report flags, recording a pass or
 * fail for each area in fields that applyPolicy resets before the run and reports after it.
 */
package com.telravio.agent.samsung.knox.firewall;

import android.app.enterprise.FirewallPolicy;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.container.KnoxContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Knox2FirewallPolicyManager extends AbstractKnoxPolicyManager<Knox2Manager> {
    /**
     * Per-area outcome keyed by the notification names; applyPolicy and appliPolicyForKnox2 share
     * it, and it is rebuilt at the start of every applyPolicy call.
     */
    HashMap<String,Boolean> statusDetails = new HashMap<>();
    /**
     * total counts the areas checked and successCount the ones that passed; a completed run ends
     * with total at 6: the four iptables areas, the URL filter list and the URL filter report
     * flag. The enabled flag is not counted.
     */
    int total = 0;
    int successCount = 0;
    /**
     * Outcome of the remove and add calls for the current iptables area. Both start true, so an
     * area with nothing to change counts as a pass, and both are set back to true before the next
     * area.
     */
    boolean removeResult = true;
    boolean addResult = true;

    public Knox2FirewallPolicyManager(@NonNull Knox2Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG,"Attempt to apply firewall policy.");
        // The cast sits outside the try, so a stored policy of another type throws
        // ClassCastException to the caller and no failure notification is sent.
        KnoxFirewallPolicy policy = (KnoxFirewallPolicy) getPolicy();
        try {
            KnoxContainerManager ecm = getKnoxManger().getOldKnoxContainerManager();
            FirewallPolicy firewallPolicy = ecm.getFirewallPolicy();
            // These are fields, so they must be reset here before appliPolicyForKnox2 runs;
            // otherwise a second apply would add onto the previous run's counts and statuses.
            total = 0;
            successCount = 0;
            if (statusDetails != null)
                statusDetails.clear();
            statusDetails = new HashMap<>();
            removeResult = true;
            addResult = true;


            appliPolicyForKnox2(policy, firewallPolicy);

            // Reached only when no step threw; calls that returned false still leave the policy
            // marked applied and show up only in successCount and statusDetails.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_firewall", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG,"Failed to apply firewall policy. \n" + e);
            KnoxNotificationUtils.notify("knox_firewall", false);
        } catch (Throwable e) {
            LogUtil.error(TAG, "applyPolicy", e);
            KnoxNotificationUtils.notify("knox_firewall", false);
        }
    }

    /**
     * Handles the areas in a fixed order. For each iptables area it computes two differences:
     * rules on the device that the policy lacks, which are removed, and policy rules the device
     * lacks, which are added.
     */
    private void appliPolicyForKnox2(KnoxFirewallPolicy policy, FirewallPolicy firewallPolicy) {
            List<String> removeAllowRules, addAllowRules;
        List<String> allowRules = firewallPolicy.getIptablesAllowRules();
        // Example: device rules [A, B] and policy rules [B, C] give removeAllowRules [A] and
        // addAllowRules [C]; B is left untouched.
        removeAllowRules = findNotContainedRoles(allowRules, policy.getAllowRules());
        addAllowRules = findNotContainedRoles(policy.getAllowRules(), allowRules);
        // Removal runs before addition, and each call is skipped when its list is empty, so that
        // flag stays true.
        if (removeAllowRules.size() > 0) {
            removeResult = firewallPolicy.removeIptablesAllowRules(removeAllowRules);
            printList("remove AllowRules", removeAllowRules);
            LogUtil.debug(TAG, "actuall remove allow rule: return " + removeResult);
        }
        if (addAllowRules.size() > 0) {
            addResult = firewallPolicy.addIptablesAllowRules(addAllowRules);
            printList("add AllowRules:", addAllowRules);
            LogUtil.debug(TAG, "actuall add allow rule: return " + addResult);
        }
        LogUtil.info(TAG,"Set IP table allow rules "
                + Arrays.toString(policy.getAllowRules().toArray())
                + ", result=" + (removeResult&&addResult));
        // The area passes only if both the remove and the add succeeded.
        statusDetails.put("knox_firewall_allow_rules", removeResult&&addResult);
        total++;
        if (removeResult&&addResult) {
            successCount++;
        }
        removeResult = true;
        addResult = true;

        List<String> appliedDenyRules = firewallPolicy.getIptablesDenyRules();
        List<String> removeDenyRules = findNotContainedRoles(appliedDenyRules, policy.getDenyRules());
        List<String> addDenyRules = findNotContainedRoles(policy.getDenyRules(), appliedDenyRules);
        if (removeDenyRules.size() > 0) {
            removeResult = firewallPolicy.removeIptablesDenyRules(removeDenyRules);
            printList("removeDenyRules:", removeDenyRules);
            LogUtil.debug(TAG, "actuall remove rule: return " + removeResult);
        }
        if (addDenyRules.size()>0) {
            addResult = firewallPolicy.addIptablesDenyRules(addDenyRules);
            printList("addDenyRules:", addDenyRules);
            LogUtil.debug(TAG, "actuall add rule: return " + addResult);
        }
        LogUtil.info(TAG,"Set IP table deny rules "
                + Arrays.toString(policy.getDenyRules().toArray())
                + ", result=" + (removeResult&&addResult));
        statusDetails.put("knox_firewall_deny_rules", removeResult&&addResult);
        total++;
        if (removeResult&&addResult) {
            successCount++;
        }
        removeResult = true;
        addResult = true;

        List<String> appliedRedirectRules = firewallPolicy.getIptablesRedirectExceptionsRules();
        List<String> removeRedirectRules = findNotContainedRoles(appliedRedirectRules, policy.getRedirectExceptionsRules());
        List<String> addRedirectRules = findNotContainedRoles(policy.getRedirectExceptionsRules(), appliedRedirectRules);
        if (removeRedirectRules.size() > 0) {
            removeResult = firewallPolicy.removeIptablesRedirectExceptionsRules(removeRedirectRules);
            printList("removeRedirectRules:", removeRedirectRules);
            LogUtil.debug(TAG, "actuall remove rule: return " + removeResult);
        }
        if (addRedirectRules.size()>0) {
            addResult = firewallPolicy.addIptablesRedirectExceptionsRules(addRedirectRules);
            printList("addRedirectRules:", addRedirectRules);
            LogUtil.debug(TAG, "actuall add rule: return " + addResult);
        }
        LogUtil.info(TAG, "Set redirect exceptions rules "
                + Arrays.toString(policy.getRedirectExceptionsRules().toArray())
                + ", result=" + (removeResult&&addResult));
        statusDetails.put("knox_firewall_redirect_ex_rules", removeResult&&addResult);
        total++;
        if (removeResult&&addResult) {
            successCount++;
        }
        removeResult = true;
        addResult = true;

        List<String> appliedRerouteRules = firewallPolicy.getIptablesRerouteRules();
        List<String> removeRerouteRules = findNotContainedRoles(appliedRerouteRules, policy.getRerouteRules());
        List<String> addRerouteRules = findNotContainedRoles(policy.getRerouteRules(), appliedRerouteRules);
        if (removeRerouteRules.size() > 0) {
            removeResult = firewallPolicy.removeIptablesRerouteRules(removeRerouteRules);
            printList("removeRerouteRules:", removeRerouteRules);
            LogUtil.debug(TAG, "actuall remove rule: return " + removeResult);
        }
        if (addRerouteRules.size()>0) {
            addResult = firewallPolicy.addIptablesRerouteRules(addRerouteRules);
            printList("addRerouteRules:", addRerouteRules);
            LogUtil.debug(TAG, "actuall add rule: return " + addResult);
        }
        LogUtil.info(TAG, "Set reroute rules "
                + Arrays.toString(policy.getRerouteRules().toArray())
                + ", result=" + (removeResult&&addResult));
        // The reroute flags are not reset afterwards because no later step reads them.
        statusDetails.put("knox_firewall_reroute_rules", removeResult&&addResult);
        total++;
        if (removeResult&&addResult) {
            successCount++;
        }

        // enable ip table is required if needed.
        int iptableRuleCount= addAllowRules.size()+removeAllowRules.size()
                +addDenyRules.size()+removeDenyRules.size()
                +addRerouteRules.size()+removeRerouteRules.size()
                +addRedirectRules.size()+removeRedirectRules.size();
        // The iptables option is switched on when any of the four areas added or removed at least
        // one rule. It is never switched off here, and its result is only logged, not counted.
        if (iptableRuleCount > 0 ){
            boolean result = firewallPolicy.setIptablesOption(true);
            LogUtil.info(TAG,"Set IP table options true, result=" + result);
        }

        //update the URL filter if needed;
        boolean result = true;
        List<String> appliedUrlFilters = firewallPolicy.getURLFilterList();
        // The lists are compared as sets, so a change of order or a repeated entry alone does not
        // trigger setURLFilterList; when they differ, the device list is replaced with the whole
        // policy list.
        if (!isSameList(appliedUrlFilters,policy.getUrlFilterList())) {
            result = firewallPolicy.setURLFilterList(policy.getUrlFilterList());
            printList("setURLFilterList:", policy.getUrlFilterList());
        }

        LogUtil.info(TAG,"Set url filter list "
                + Arrays.toString(policy.getUrlFilterList().toArray())
                + ", result=" + result);
        statusDetails.put("knox_firewall_url_filtering", result);
        total++;
        if (result) {
            successCount++;
        }

        result = true;
        // Filtering should be on exactly when the policy list is non-empty, and the setter runs
        // only when the device state differs. This result is logged but not added to statusDetails
        // or total.
        if (firewallPolicy.getURLFilterEnabled() != (policy.getUrlFilterList().size()>0)) {
            result = firewallPolicy.setURLFilterEnabled(policy.getUrlFilterList().size() > 0);
            LogUtil.debug(TAG,"actually setURLFilterEnabled:" + (policy.getUrlFilterList().size() > 0));
        }
        LogUtil.info(TAG,"Set url filter list enabled " + (policy.getUrlFilterList().size() > 0? "true" : "false")
                + ", result=" + result);

        result = true;
        // The report flag copies the policy value directly and is the sixth counted area.
        if (firewallPolicy.getURLFilterReportEnabled() != policy.isUrlFilterReportEnabled()) {
            result = firewallPolicy.setURLFilterReportEnabled(policy.isUrlFilterReportEnabled());
            LogUtil.debug(TAG,"actually setURLFilterReportEnabled:" + policy.isUrlFilterReportEnabled());
        }
        LogUtil.info(TAG,"Set url filter report enabled to " + policy.isUrlFilterReportEnabled()
                + ", result=" + result);
        statusDetails.put("knox_firewall_url_filtering_report", result);
        total++;
        if (result) {
            successCount++;
        }
    }

    /**
     * Returns the items of main that are absent from base, in main's order and keeping main's
     * duplicates. base is copied into a HashSet so each lookup is constant time, and a null
     * argument throws NullPointerException.
     */
    private List<String> findNotContainedRoles(List<String> main, List<String> base) {
        List<String> notContained = new ArrayList<String>();
        Set<String> baseSet = new HashSet<String>(base);
        for (String s : main) {
            if (!baseSet.contains(s))
                notContained.add(s);
        }

        return notContained;
    }

    /**
     * Compares the lists as sets: true when each holds every item of the other, ignoring order and
     * repeats, so [a, b, b] and [b, a] match. One null gives false, while two nulls reach the
     * HashSet constructor, which throws NullPointerException; applyPolicy's Throwable handler
     * catches it.
     */
    private boolean isSameList(List<String> src, List<String> dest) {
        if ((src == null && dest != null) || (src!=null && dest==null)) {
            return false;
        }

        Set<String> srcSet = new HashSet<String>(src);
        for (String s : dest) {
            if (!srcSet.contains(s)) {
                return false;
            }
        }

        Set<String> destSet = new HashSet<String>(dest);
        for (String s : src) {
            if (!destSet.contains(s)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Logs the message, then each item on its own debug line; a null list logs only the message.
     */
    private void printList(String msg, List<String> list)
    {
        LogUtil.debug(TAG,msg);
        if(null != list){
            for (String s : list)
            {
                LogUtil.debug(TAG,s);
            }
        }
    }

    /**
     * Replaces the stored policy with a fresh one from the provider; applyPolicy acts on whichever
     * policy this stored last.
     */
    @Override
    public void loadPolicy() {
        KnoxFirewallPolicy newPolicy = new KnoxFirewallPolicy(KnoxProviderUtils.getFirewallPolicies());
        setPolicy(newPolicy);
    }
}
