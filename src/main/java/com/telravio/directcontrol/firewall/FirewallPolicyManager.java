/*
 * Contract for reading and changing firewall policy on the device: the iptables allow, deny,
 * reroute, proxy and redirect-exception rule lists, the iptables and proxy switches, URL
 * filtering, and the network type used for the market. Setters return a boolean success flag. In
 * the SAFE implementation, a false, null or -1 result can also mean the agent service could not be
 * reached.
 */
package com.telravio.directcontrol.firewall;

import java.util.List;

public interface FirewallPolicyManager {
	boolean addIptablesAllowRules(List<String> rules);

	boolean addIptablesDenyRules(List<String> rules);

	boolean addIptablesRedirectExceptionsRules(List<String> RedirectExceptionsRules);

	boolean addIptablesRerouteRules(List<String> rulesList);

	boolean cleanIptablesAllowRules();

	boolean cleanIptablesDenyRules();

	boolean cleanIptablesProxyRules();

	boolean cleanIptablesRedirectExceptionsRules();

	boolean cleanIptablesRerouteRules();

	List<String> getIptablesAllowRules();

	List<String> getIptablesDenyRules();

	boolean getIptablesOption();

	List<String> getIptablesProxyRules();

	List<String> getIptablesRedirectExceptionsRules();

	List<String> getIptablesRerouteRules();

	int getNetworkForMarket();

	boolean removeIptablesDenyRules(List<String> rules);

	boolean setIptablesOption(boolean iptablesOption);

	boolean setIptablesProxyOption(boolean iptablesProxyOption);

	boolean setIptablesProxyRules(String proxyAddress, String proxyPort);

	boolean setNetworkForMarket(int networkType);

	boolean setURLFilterEnabled(boolean enabled);

	boolean setURLFilterList(List<String> urlList);

	boolean setURLFilterReportEnabled(boolean enabled);
}
