// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.firewall;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IP rules and domain filter rules kept in memory, with the firewall switch.
 */
public class Firewall {

    public enum AddressType {
        IPV4,
        IPV6
    }

    public enum Direction {
        ALL,
        INPUT,
        OUTPUT
    }

    public enum NetworkInterface {
        ALL_NETWORKS,
        WIFI_DATA_ONLY,
        MOBILE_DATA_ONLY
    }

    public enum PortLocation {
        ALL,
        LOCAL,
        REMOTE
    }

    public enum Protocol {
        ALL,
        TCP,
        UDP
    }

    private static final Set<FirewallRule> sRules = new LinkedHashSet<>();
    /** Domain filter rules by package name. */
    private static final Map<String, DomainFilterRule> sDomainRules = new LinkedHashMap<>();
    private static boolean sEnabled;

    private static FirewallResponse success() {
        return new FirewallResponse(FirewallResponse.Result.SUCCESS, FirewallResponse.ErrorCode.NO_ERROR, null);
    }

    private static FirewallResponse failure(FirewallResponse.ErrorCode errorCode, String message) {
        return new FirewallResponse(FirewallResponse.Result.FAILED, errorCode, message);
    }

    /** Bit of a rule type in the bitmasks: ALLOW 1, DENY 2, REDIRECT 4, REDIRECT_EXCEPTION 8. */
    private static int bit(FirewallRule.RuleType type) {
        return 1 << type.ordinal();
    }

    public FirewallResponse[] addRules(FirewallRule[] rules) {
        FirewallResponse[] responses = new FirewallResponse[rules.length];
        synchronized (Firewall.class) {
            for (int i = 0; i < rules.length; i++) {
                if (rules[i] == null || rules[i].getRuleType() == null) {
                    responses[i] = failure(FirewallResponse.ErrorCode.INVALID_PARAMETER_ERROR, "rule without type");
                } else {
                    sRules.add(rules[i]);
                    responses[i] = success();
                }
            }
        }
        return responses;
    }

    public FirewallResponse[] removeRules(FirewallRule[] rules) {
        FirewallResponse[] responses = new FirewallResponse[rules.length];
        synchronized (Firewall.class) {
            for (int i = 0; i < rules.length; i++) {
                responses[i] = sRules.remove(rules[i]) ? success() : failure(FirewallResponse.ErrorCode.NOT_FOUND_ERROR, "rule not found");
            }
        }
        return responses;
    }

    public FirewallResponse[] clearRules(int bitmask) {
        synchronized (Firewall.class) {
            Iterator<FirewallRule> it = sRules.iterator();
            while (it.hasNext()) {
                if ((bit(it.next().getRuleType()) & bitmask) != 0) {
                    it.remove();
                }
            }
        }
        return new FirewallResponse[] {success()};
    }

    /** Rules whose type is in the bitmask; a null status selects every rule. */
    public FirewallRule[] getRules(int bitmask, FirewallRule.Status status) {
        List<FirewallRule> result = new ArrayList<>();
        synchronized (Firewall.class) {
            FirewallRule.Status current = sEnabled ? FirewallRule.Status.ENABLED : FirewallRule.Status.DISABLED;
            if (status == null || status == current) {
                for (FirewallRule rule : sRules) {
                    if ((bit(rule.getRuleType()) & bitmask) != 0) {
                        result.add(rule);
                    }
                }
            }
        }
        return result.toArray(new FirewallRule[0]);
    }

    /**
     * This only flips the flag that isFirewallEnabled and getRules read back, and no traffic is
     * filtered in this stub, unlike the device's Knox firewall, which applies the stored rules to
     * network traffic while it is enabled.
     */
    public FirewallResponse enableFirewall(boolean enable) {
        synchronized (Firewall.class) {
            sEnabled = enable;
        }
        return success();
    }

    public boolean isFirewallEnabled() {
        synchronized (Firewall.class) {
            return sEnabled;
        }
    }

    public FirewallResponse[] addDomainFilterRules(List<DomainFilterRule> rules) {
        FirewallResponse[] responses = new FirewallResponse[rules.size()];
        synchronized (Firewall.class) {
            for (int i = 0; i < responses.length; i++) {
                DomainFilterRule rule = rules.get(i);
                if (rule == null || rule.getApplication() == null) {
                    responses[i] = failure(FirewallResponse.ErrorCode.INVALID_PARAMETER_ERROR, "rule without application");
                } else {
                    sDomainRules.put(rule.getApplication().getPackageName(), rule);
                    responses[i] = success();
                }
            }
        }
        return responses;
    }

    public FirewallResponse[] removeDomainFilterRules(List<DomainFilterRule> rules) {
        FirewallResponse[] responses = new FirewallResponse[rules.size()];
        synchronized (Firewall.class) {
            for (int i = 0; i < responses.length; i++) {
                DomainFilterRule rule = rules.get(i);
                boolean removed = rule != null && rule.getApplication() != null
                        && sDomainRules.remove(rule.getApplication().getPackageName()) != null;
                responses[i] = removed ? success() : failure(FirewallResponse.ErrorCode.NOT_FOUND_ERROR, "rule not found");
            }
        }
        return responses;
    }

    /** Rules of the listed packages; a null list selects every rule. */
    public List<DomainFilterRule> getDomainFilterRules(List<String> packageNames) {
        List<DomainFilterRule> result = new ArrayList<>();
        synchronized (Firewall.class) {
            for (Map.Entry<String, DomainFilterRule> entry : sDomainRules.entrySet()) {
                if (packageNames == null || packageNames.contains(entry.getKey())) {
                    result.add(entry.getValue());
                }
            }
        }
        return result;
    }
}
