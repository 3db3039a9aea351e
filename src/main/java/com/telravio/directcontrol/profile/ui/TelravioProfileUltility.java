/*
 * Static lookup tables for the profile screens, held in a class that can't be instantiated. Device
 * policies and work-profile (afw) policies each have a pair of maps keyed by preference key: one
 * gives the title string resource, the other the policy ids or id prefixes that belong to that
 * preference. Both device maps hold the same 18 keys and both afw maps the same 7, so a key found
 * in one map of a pair has an entry in the other. An int array lists action ids in an order that
 * isn't ascending, and mChangable lists the id prefixes whose preferences can change.
 */
package com.telravio.directcontrol.profile.ui;

import com.telravio.directcontrol.R;

import java.util.HashMap;
import java.util.Map;

public final class TelravioProfileUltility
{
    
    private TelravioProfileUltility()
    {
        
    }
    

    /**
     * all Knox policy action ids
     */
    public static int[] mKnoxPolicyAllKey = {
            101, 
            102, 
            103, 
            104,
            105,
            106, 
            107, 
            108,
            109,
            110,
            111,
            112,
            113,
            114,
            115,
            126,
            116,
            117,
            825,
            119,
            120,
            121,
            123,
            124,
            125};
    
    /**
     * preference policy key to UI display name mapping
     */
    public static final Map<String, Integer> mDevicePolicyPreferenceName = new HashMap<String, Integer>(); 
    /**
     * Runs once when the class initializes, after the field initializer above it, so the map
     * already exists here and any reader sees it filled.
     */
    static
    {
        mDevicePolicyPreferenceName.put("security_policy_key", R.string.policy_security_title);
        mDevicePolicyPreferenceName.put("restriction_policy_key", R.string.policy_restriction_title);
        mDevicePolicyPreferenceName.put("wifi_profile_key", R.string.profile_wifi_title);
        mDevicePolicyPreferenceName.put("exchange_profile_key", R.string.profile_exchange_title);
        mDevicePolicyPreferenceName.put("vpn_profile_key", R.string.profile_vpn_title);
        mDevicePolicyPreferenceName.put("device_inventory_policy_key", R.string.profile_device_inventory_title);
        mDevicePolicyPreferenceName.put("password_policy_key", R.string.policy_password_title);
        mDevicePolicyPreferenceName.put("roaming_policy_key", R.string.policy_roaming_safe_title);
        mDevicePolicyPreferenceName.put("wifi_policy_key", R.string.policy_wifi_safe_title);
        mDevicePolicyPreferenceName.put("application_policy_key", R.string.policy_application_safe_title);
        mDevicePolicyPreferenceName.put("firewall_policy_key", R.string.policy_firewall_safe_title);
        mDevicePolicyPreferenceName.put("firewall_policy_mdm56_key", R.string.policy_firewall_safe_mdm56_title);
        mDevicePolicyPreferenceName.put("bluetooth_policy_key", R.string.policy_bluetooth_safe_title);
        mDevicePolicyPreferenceName.put("vpn_policy_key", R.string.policy_vpn_safe_title);
        mDevicePolicyPreferenceName.put("kiosk_policy_safe_key", R.string.policy_kiosk_safe_title);
        mDevicePolicyPreferenceName.put("email_account_policy_safe_key", R.string.policy_email_account_title);
        mDevicePolicyPreferenceName.put("apn_setting_safe_key", R.string.policy_apn_setting_safe);
        mDevicePolicyPreferenceName.put("bookmarks_setting_safe_key", R.string.policy_bookmark_setting_safe);
    }

    /**
     * Values mix full ids with prefixes ending in a dot; a dotted entry names a family of ids that
     * share that leading part, such as every id beginning with the exchange touchdown prefix.
     */
    public static final Map<String, String[]> mDevicePolicyPreferenceControllers = new HashMap<String, String[]>();
    static
    {
        // Several keys pair a base id with a ".safe" variant, so one preference covers both forms.
        mDevicePolicyPreferenceControllers.put("security_policy_key", 
                new String[]{"com.telravio.mobile.security", "com.telravio.mobile.security.safe"});
        
        mDevicePolicyPreferenceControllers.put("restriction_policy_key", new String[]
        { "com.telravio.mobile.restrictions", "com.telravio.mobile.restrictions.safe" });
        
        // "com.telravio.mobile.wifi." is also a leading part of "com.telravio.mobile.wifi.safe",
        // the id under wifi_policy_key, so a prefix test on the first entry matches that policy
        // too.
        mDevicePolicyPreferenceControllers.put("wifi_profile_key", new String[]
        { "com.telravio.mobile.wifi.", "com.telravio.mobile.wifi.safe." });
       
        mDevicePolicyPreferenceControllers.put("exchange_profile_key", new String[]
        { "com.telravio.mobile.exchange.eas.touchdown.", "com.telravio.mobile.exchange.eas.safe." });
        
        mDevicePolicyPreferenceControllers.put("vpn_profile_key", new String[]
        { "com.telravio.profile.vpn." });
        
        mDevicePolicyPreferenceControllers.put("device_inventory_policy_key", new String[]
        { "com.telravio.mobile.deviceinventory.safe"});
        
        // The two entries differ in more than the suffix: the base one uses "passcode" while the
        // safe one uses "password".
        mDevicePolicyPreferenceControllers.put("password_policy_key", new String[]
        { "com.telravio.mobile.passcode", "com.telravio.mobile.password.safe" });
        
        mDevicePolicyPreferenceControllers.put("roaming_policy_key", new String[]
        { "com.telravio.mobile.roaming.safe" });
        
        mDevicePolicyPreferenceControllers.put("wifi_policy_key", new String[]
        { "com.telravio.mobile.wifi.safe" });

        mDevicePolicyPreferenceControllers.put("application_policy_key", new String[]
        { "com.telravio.mobile.app.safe" });

        // This entry is a leading part of the mdm56 entry under firewall_policy_mdm56_key, the
        // same kind of overlap the wifi comment describes.
        mDevicePolicyPreferenceControllers.put("firewall_policy_key", new String[]
        { "com.telravio.mobile.firewall.safe" });

        mDevicePolicyPreferenceControllers.put("firewall_policy_mdm56_key", new String[]
        { "com.telravio.mobile.firewall.safe.mdm56" });

        mDevicePolicyPreferenceControllers.put("bluetooth_policy_key", new String[]
        { "com.telravio.mobile.bluetooth.safe" });
        
        // Having no trailing dot, this entry is also a leading part of the entry under
        // vpn_profile_key.
        mDevicePolicyPreferenceControllers.put("vpn_policy_key", new String[]
        { "com.telravio.profile.vpn"});

        mDevicePolicyPreferenceControllers.put("kiosk_policy_safe_key", new String[]
        { "com.telravio.mobile.kiosk"});
        
        // This prefix also appears verbatim in mChangable, as do the first wifi profile entry and
        // the exchange, vpn profile, kiosk, APN and bookmarks entries of this map.
        mDevicePolicyPreferenceControllers.put("email_account_policy_safe_key", new String[]
        {"com.telravio.mobile.email.imap.safe."});
        
        mDevicePolicyPreferenceControllers.put("apn_setting_safe_key", new String[]
        {"com.telravio.mobile.enterpriseapnsetting.safe"});
        
        mDevicePolicyPreferenceControllers.put("bookmarks_setting_safe_key", new String[]
        {"com.telravio.mobile.bookmarks.safe"});
    }

    /**
     * for AFW policy controller to find the preference key
     */
    public static final Map<String, Integer> mAfwPolicyPreferenceName = new HashMap<String, Integer>(); 
    /**
     * Keys here must be used exactly as spelled; "afw_vpn" lacks the "_key" ending that the others
     * carry.
     */
    static
    {
        mAfwPolicyPreferenceName.put("afw_restrictions_key", R.string.afw_policy_restriction_title);
        mAfwPolicyPreferenceName.put("afw_exchange_key", R.string.exchange_account);
        mAfwPolicyPreferenceName.put("afw_app_restrictions_key", R.string.afw_policy_app_restrictions_title);
        mAfwPolicyPreferenceName.put("afw_app_enable_system_app_key", R.string.afw_policy_app_enabled_system_app_title);
        mAfwPolicyPreferenceName.put("afw_cert_key", R.string.afw_policy_cert_title);
        mAfwPolicyPreferenceName.put("afw_vpn", R.string.afw_policy_vpn_title);
        mAfwPolicyPreferenceName.put("afw_roaming_key", R.string.afw_policy_roaming_title);
    }

    /**
     * Each afw key maps to exactly one entry; entries ending in a dot again name a family of ids.
     */
    public static final Map<String, String[]> mAfwPolicyPreferenceControllers = new HashMap<String, String[]>();
    static
    {
        mAfwPolicyPreferenceControllers.put("afw_restrictions_key", new String[]{
                "com.telravio.mobile.restrictions.androidforwork" });
        mAfwPolicyPreferenceControllers.put("afw_exchange_key", new String[]{
                "com.telravio.mobile.exchange.eas.androidforwork." });
        mAfwPolicyPreferenceControllers.put("afw_app_restrictions_key", new String[]{
                "com.telravio.mobile.application.restrictions.androidforwork." });
        mAfwPolicyPreferenceControllers.put("afw_app_enable_system_app_key", new String[]{
                "com.telravio.mobile.androidforwork" });
        // mChangable holds a longer prefix that begins with this one, so only part of this family
        // is listed as changeable, while the afw exchange and vpn entries appear there unchanged.
        mAfwPolicyPreferenceControllers.put("afw_cert_key", new String[]{
                "com.telravio.mobile.certificate.androidforwork." });
        mAfwPolicyPreferenceControllers.put("afw_vpn", new String[]{
                "com.telravio.mobile.vpn.androidforwork" });
        mAfwPolicyPreferenceControllers.put("afw_roaming_key", new String[]{
                "com.telravio.mobile.roaming.androidforwork" });
    }
    
    /*
     * policy key prefixes whose preferences can change
     */
    public final static String[] mChangable = new String[]
    { 
        "com.telravio.mobile.certificate.androidforwork.devicezso.", 
        "com.telravio.mobile.email.imap.safe.",
        "com.telravio.mobile.exchange.eas.touchdown.", 
        "com.telravio.mobile.exchange.eas.safe.",
        "com.telravio.mobile.exchange.eas.androidforwork.",
        "com.telravio.profile.vpn.",
        "com.telravio.mobile.enterpriseapnsetting.safe",
        "com.telravio.mobile.vpn.androidforwork",
        "com.telravio.mobile.wifi.",
        "com.telravio.mobile.kiosk",
        "com.telravio.mobile.bookmarks.safe",
    };
}
