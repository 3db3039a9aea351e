/*
 * Sorts firewall table rows into five string lists and one boolean by their type number, once, in
 * the constructor. The getters then hand out these lists themselves, so callers see this object's
 * state and can change it. The applied state goes through the provider rather than being kept in
 * the object.
 */
package com.telravio.agent.samsung.knox.firewall;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Container firewall rules and URL filter grouped by type from the firewall table. The applied
 * state is the provider's inverted "changed" flag.
 */
public class KnoxFirewallPolicy extends AbstractKnoxPolicy {
    /**
     * These numbers must match the type column of the firewall table; a row with any other type
     * falls to the default branch and is dropped.
     */
    private static final int TYPE_ALLOW_RULES = 1;
    private static final int TYPE_DENY_RULES = 2;
    private static final int TYPE_REDIRECT_EXCEPTIONS_RULES = 3;
    private static final int TYPE_REROUTE_RULES = 4;
    private static final int TYPE_URL_FILTER_LIST = 5;
    private static final int TYPE_URL_FILTER_REPORT_ENABLED = 6;

    private List<String> mAllowRules = new ArrayList<String>();
    private List<String> mDenyRules = new ArrayList<String>();
    private List<String> mRedirectExceptionsRules = new ArrayList<String>();
    private List<String> mRerouteRules = new ArrayList<String>();
    private List<String> mUrlFilterList = new ArrayList<String>();
    /**
     * Stays false when no type 6 row exists; if several such rows exist, the last one wins.
     */
    private boolean mUrlFilterReportEnabled;

    /**
     * Row order is kept within each list. For example, rows (1,"a"), (2,"b"), (1,"c") give allow
     * rules [a, c] and deny rules [b]. A null items list throws NullPointerException at the loop.
     */
    public KnoxFirewallPolicy(List<KnoxFirewall> items) {
        for (KnoxFirewall item : items) {
            switch (item.type) {
                case TYPE_ALLOW_RULES:
                    mAllowRules.add(item.value);
                    break;
                case TYPE_DENY_RULES:
                    mDenyRules.add(item.value);
                    break;
                case TYPE_REDIRECT_EXCEPTIONS_RULES:
                    mRedirectExceptionsRules.add(item.value);
                    break;
                case TYPE_REROUTE_RULES:
                    mRerouteRules.add(item.value);
                    break;
                case TYPE_URL_FILTER_LIST:
                    mUrlFilterList.add(item.value);
                    break;
                case TYPE_URL_FILTER_REPORT_ENABLED:
                    // The flag is stored either as "true"/"false" or as a SQLite 1/0.
                    mUrlFilterReportEnabled = "1".equals(item.value) || Boolean.parseBoolean(item.value);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean isPolicyApplied() {
        // Applied holds only while the provider's changed flag is clear; the setter below writes
        // the inverse.
        return !KnoxProviderUtils.isFirewallPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setFirewallPolicyChanged(!policyApplied);
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this policy.
     */
    public List<String> getAllowRules() {
        return mAllowRules;
    }

    public List<String> getDenyRules() {
        return mDenyRules;
    }

    public List<String> getRedirectExceptionsRules() {
        return mRedirectExceptionsRules;
    }

    public List<String> getRerouteRules() {
        return mRerouteRules;
    }

    public List<String> getUrlFilterList() {
        return mUrlFilterList;
    }

    public boolean isUrlFilterReportEnabled() {
        return mUrlFilterReportEnabled;
    }
}
