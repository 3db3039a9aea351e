/*
 * String keys for the firewall policy payload: one identifier for the whole payload and one name
 * for each policy setting. FirewallPolicyManagerUltility pairs most of these names with numeric
 * policy IDs and files them under the payload identifier.
 */
package com.telravio.directcontrol.firewall;

final class FirewallPolicyConstants {
	private FirewallPolicyConstants() {
	}
	
	public static final String POLICY_ID 												= "com.telravio.mobile.firewall.safe.payload";
    
    public static final String IP_TABLES_ALLOW_RULES          							= "IptablesAllowRules";    
    
    public static final String IP_TABLES_DENY_RULES         							= "IptablesDenyRules";   
    
    public static final String IP_TABLES_REROUTE_RULES        							= "IptablesRerouteRules";
    
    public static final String IP_TABLES_PROXY_RULES 									= "IptablesProxyRules";
    
    public static final String IP_TABLES_REDIRECT_EXCEPTION_RULES              			= "IptablesRedirectExceptionsRules";
    
    /**
     * None of the three URL filter names has a numeric ID in the table that
     * FirewallPolicyManagerUltility builds.
     */
    public static final String URL_FILTER_ENABLED              							= "URLFilterEnabled";
    
    public static final String URL_FILTER_LIST              							= "URLFilterList";
    
    public static final String URL_FILTER_REPORT_ENABLED              					= "URLFilterReportEnabled";
    
    public static final String NETWORK_FOR_MARKET              							= "NetworkForMarket";
    
}
