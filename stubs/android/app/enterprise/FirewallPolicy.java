// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * iptables rules and URL filtering of one scope (the device, or one container), kept in memory.
 * Rule lists start empty; iptables, URL filtering and its report start off; the market
 * network type is 0 until set.
 */
public class FirewallPolicy {
    private static final Map<String, Set<String>> sRules = new HashMap<>();
    private static final Map<String, Object> sSettings = new HashMap<>();

    private final int mScope;

    public FirewallPolicy(int scope) {
        mScope = scope;
    }

    private Set<String> rules(String kind) {
        String key = mScope + "/" + kind;
        Set<String> set = sRules.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            sRules.put(key, set);
        }
        return set;
    }

    private boolean add(String kind, List<String> rules) {
        synchronized (FirewallPolicy.class) {
            if (rules == null) {
                return false;
            }
            rules(kind).addAll(rules);
            return true;
        }
    }

    private boolean remove(String kind, List<String> rules) {
        synchronized (FirewallPolicy.class) {
            return rules != null && rules(kind).removeAll(rules);
        }
    }

    private List<String> get(String kind) {
        synchronized (FirewallPolicy.class) {
            return new ArrayList<>(rules(kind));
        }
    }

    public boolean addIptablesAllowRules(List<String> rules) {
        return add("allow", rules);
    }

    public boolean removeIptablesAllowRules(List<String> rules) {
        return remove("allow", rules);
    }

    public List<String> getIptablesAllowRules() {
        return get("allow");
    }

    public boolean addIptablesDenyRules(List<String> rules) {
        return add("deny", rules);
    }

    public boolean removeIptablesDenyRules(List<String> rules) {
        return remove("deny", rules);
    }

    public List<String> getIptablesDenyRules() {
        return get("deny");
    }

    public boolean addIptablesRedirectExceptionsRules(List<String> rules) {
        return add("redirectExceptions", rules);
    }

    public boolean removeIptablesRedirectExceptionsRules(List<String> rules) {
        return remove("redirectExceptions", rules);
    }

    public List<String> getIptablesRedirectExceptionsRules() {
        return get("redirectExceptions");
    }

    public boolean addIptablesRerouteRules(List<String> rules) {
        return add("reroute", rules);
    }

    public boolean removeIptablesRerouteRules(List<String> rules) {
        return remove("reroute", rules);
    }

    public List<String> getIptablesRerouteRules() {
        return get("reroute");
    }

    private boolean clean(String kind) {
        synchronized (FirewallPolicy.class) {
            rules(kind).clear();
            return true;
        }
    }

    public boolean cleanIptablesAllowRules() {
        return clean("allow");
    }

    public boolean cleanIptablesDenyRules() {
        return clean("deny");
    }

    public boolean cleanIptablesRedirectExceptionsRules() {
        return clean("redirectExceptions");
    }

    public boolean cleanIptablesRerouteRules() {
        return clean("reroute");
    }

    /** Proxy rules are one "ip:port" entry at most. */
    public boolean setIptablesProxyRules(String ip, String port) {
        synchronized (FirewallPolicy.class) {
            if (ip == null || port == null) {
                return false;
            }
            rules("proxy").clear();
            rules("proxy").add(ip + ":" + port);
            return true;
        }
    }

    public List<String> getIptablesProxyRules() {
        return get("proxy");
    }

    public boolean cleanIptablesProxyRules() {
        return clean("proxy");
    }

    public boolean setIptablesProxyOption(boolean enable) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/iptablesProxy", enable);
            return true;
        }
    }

    public boolean setIptablesOption(boolean enable) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/iptables", enable);
            return true;
        }
    }

    public boolean getIptablesOption() {
        synchronized (FirewallPolicy.class) {
            return Boolean.TRUE.equals(sSettings.get(mScope + "/iptables"));
        }
    }

    public boolean setNetworkForMarket(int networkType) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/networkForMarket", networkType);
            return true;
        }
    }

    public int getNetworkForMarket() {
        synchronized (FirewallPolicy.class) {
            Integer networkType = (Integer) sSettings.get(mScope + "/networkForMarket");
            return networkType == null ? 0 : networkType;
        }
    }

    public boolean setURLFilterList(List<String> urls) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/urlFilterList", urls == null ? null : new ArrayList<>(urls));
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public List<String> getURLFilterList() {
        synchronized (FirewallPolicy.class) {
            List<String> urls = (List<String>) sSettings.get(mScope + "/urlFilterList");
            return urls == null ? new ArrayList<String>() : new ArrayList<>(urls);
        }
    }

    public boolean setURLFilterEnabled(boolean enable) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/urlFilter", enable);
            return true;
        }
    }

    public boolean getURLFilterEnabled() {
        synchronized (FirewallPolicy.class) {
            return Boolean.TRUE.equals(sSettings.get(mScope + "/urlFilter"));
        }
    }

    public boolean setURLFilterReportEnabled(boolean enable) {
        synchronized (FirewallPolicy.class) {
            sSettings.put(mScope + "/urlFilterReport", enable);
            return true;
        }
    }

    public boolean getURLFilterReportEnabled() {
        synchronized (FirewallPolicy.class) {
            return Boolean.TRUE.equals(sSettings.get(mScope + "/urlFilterReport"));
        }
    }
}
