/*
 * Reconciles a Knox 1 container's firewall with the configured firewall policy, changing only what
 * differs. loadPolicy stores a KnoxFirewallPolicy built from KnoxProviderUtils. applyPolicy takes
 * that policy, gets the ContainerFirewallPolicy from the Knox1Manager's
 * EnterpriseContainerManager, and within that single method updates allow, deny,
 * redirect-exception and reroute iptables rules, then the URL filter list and its enabled and
 * report flags. Counters and the per-area status map are locals, so nothing carries over between
 * calls, and the outcome goes out as one notification with totals and per-area results.
 */
package com.telravio.agent.samsung.knox.firewall;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerFirewallPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs the same steps as Knox2FirewallPolicyManager, but against the Knox 1
 * ContainerFirewallPolicy, and catches a narrower set of exceptions.
 */
public final class KnoxFirewallPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {

    public KnoxFirewallPolicyManager(Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG,"Attempt to apply firewall policy.");
        // The cast happens before the try, so a stored policy of another type throws
        // ClassCastException out of this method with no notification.
        KnoxFirewallPolicy policy = (KnoxFirewallPolicy) getPolicy();
        try {
            EnterpriseContainerManager ecm = getKnoxManger().getEnterpriseContainerManager();
            ContainerFirewallPolicy firewallPolicy = ecm.getContainerFirewallPolicy();
            // total counts the areas checked and successCount the ones that passed; a run that
            // reaches the end has total = 6, because the URL filter enabled step is not counted.
            int total = 0;
            int successCount = 0;
            HashMap<String,Boolean> statusDetails = new HashMap<>();
            boolean removeResult;
            boolean addResult;
            // Starting both flags at true makes an area with nothing to remove or add count as a
            // success.
            removeResult = true;
            addResult = true;

            List<String> removeAllowRules, addAllowRules;
            List<String> allowRules = firewallPolicy.getIptablesAllowRules();
            // Rules on the device that the policy lacks are removed, and policy rules the device
            // lacks are added. Example: device [X, Y] and policy [Y] give remove [X] and add [],
            // so the add call is skipped and addResult stays true.
            removeAllowRules = findNotContainedRoles(allowRules, policy.getAllowRules());
            addAllowRules = findNotContainedRoles(policy.getAllowRules(), allowRules);
            // Within each area, removal is issued before addition.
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
            // The area result is the AND of both calls; a false from either makes this key false
            // and leaves successCount unchanged.
            statusDetails.put("knox_firewall_allow_rules", removeResult&&addResult);
            total++;
            if (removeResult&&addResult) {
                successCount++;
            }

            // Reset before each area so one area's failed call does not mark the next area failed.
            removeResult = true;
            addResult = true;
            List<String> removeDenyRules, addDenyRules;
            List<String> appliedDenyRules = firewallPolicy.getIptablesDenyRules();
            removeDenyRules = findNotContainedRoles(appliedDenyRules, policy.getDenyRules());
            addDenyRules = findNotContainedRoles(policy.getDenyRules(), appliedDenyRules);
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
            List<String> removeRedirectRules, addRedirectRules;
            List<String> appliedRedirectRules = firewallPolicy.getIptablesRedirectExceptionsRules();
            removeRedirectRules = findNotContainedRoles(appliedRedirectRules, policy.getRedirectExceptionsRules());
            addRedirectRules = findNotContainedRoles(policy.getRedirectExceptionsRules(), appliedRedirectRules);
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
            List<String> removeRerouteRules, addRerouteRules;
            List<String> appliedRerouteRules = firewallPolicy.getIptablesRerouteRules();
            removeRerouteRules = findNotContainedRoles(appliedRerouteRules, policy.getRerouteRules());
            addRerouteRules = findNotContainedRoles(policy.getRerouteRules(), appliedRerouteRules);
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
            // Turns the iptables option on if any of the four areas changed at least one rule. It
            // is never turned off here, and its result is logged without affecting total or
            // successCount.
            if (iptableRuleCount > 0 ){
                boolean result = firewallPolicy.setIptablesOption(true);
                LogUtil.info(TAG,"Set IP table options true, result=" + result);
            }
            //update the URL filter if needed;
            boolean result = true;
            List<String> appliedUrlFilters = firewallPolicy.getURLFilterList();
            // Set comparison: the same entries in a different order, or with repeats, do not
            // trigger setURLFilterList. Any real difference replaces the whole device list with
            // the policy list.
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
            // The desired enabled state is "policy list non-empty", and the setter is called only
            // when the device disagrees. This result is logged but not counted or stored in
            // statusDetails.
            if (firewallPolicy.getURLFilterEnabled() != (policy.getUrlFilterList().size()>0)) {
                result = firewallPolicy.setURLFilterEnabled(policy.getUrlFilterList().size() > 0);
                LogUtil.debug(TAG,"actually setURLFilterEnabled:" + (policy.getUrlFilterList().size() > 0));
            }
            LogUtil.info(TAG,"Set url filter list enabled " + (policy.getUrlFilterList().size() > 0? "true" : "false")
                    + ", result=" + result);

            result = true;
            // The report flag mirrors the policy value and is the last counted area, bringing
            // total to 6.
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


            // Set once every step has run, even if some calls returned false; those false results
            // appear only in the counts and statuses.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_firewall", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG,"Failed to apply firewall policy. \n" + e);
            KnoxNotificationUtils.notify("knox_firewall", false);
        }
    }

    /**
     * Collects the items of main that do not appear in base, keeping main's order and its
     * duplicates. base goes into a HashSet for constant-time lookups, and either argument being
     * null throws NullPointerException.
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
     * Returns true when both lists hold the same distinct entries, regardless of order or repeats,
     * so [a, b, b] equals [b, a]. Exactly one null gives false. Two nulls reach the HashSet
     * constructor and throw NullPointerException, which leaves applyPolicy because only
     * SecurityException is caught there.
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
     * Logs the message, then each entry on its own debug line; a null list logs only the message.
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
     * Replaces the stored policy with a fresh one built from the provider's firewall policies;
     * applyPolicy acts on whichever policy was set last.
     */
    @Override
    public void loadPolicy() {
        KnoxFirewallPolicy newPolicy = new KnoxFirewallPolicy(KnoxProviderUtils.getFirewallPolicies());
        setPolicy(newPolicy);
    }
}
