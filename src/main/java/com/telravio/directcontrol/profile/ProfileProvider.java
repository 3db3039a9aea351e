/*
 * Resolves policy profile ids to the controller objects that apply them. A static exact-id set and
 * an insertion-ordered prefix set turn an incoming id into a map key: an exact match is tried
 * first, then the first prefix the id starts with. getPolicyController looks that key up in a map
 * that holds nothing until init fills it from client controllers plus platform-specific ones,
 * chosen by MDM state, Android for Work capability and mode, and the Knox or Safe level. Knox ids
 * are served separately by getKnoxPolicyController, which compares the raw id in a fixed order and
 * mostly returns shared instances.
 */
package com.telravio.directcontrol.profile;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.afw.AfwCreationSystemAppManager;
import com.telravio.directcontrol.afw.AfwRoamingManager;
import com.telravio.directcontrol.afw.AfwVPNManager;
import com.telravio.directcontrol.afw.apprestrictions.AfwAppRestrictionManager;
import com.telravio.directcontrol.afw.certs.AfwCertManager;
import com.telravio.directcontrol.afw.certs.AfwUserCertPolicyController;
import com.telravio.directcontrol.afw.restrictions.AfwRestrictionManager;
import com.telravio.directcontrol.apn.ApnController;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyController;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyControllerMDM57;
import com.telravio.directcontrol.bluetooth.BluetoothPolicyController;
import com.telravio.directcontrol.bookmarks.BookmarksPolicyController;
import com.telravio.directcontrol.bookmarks.BookmarksPolicyControllerO;
import com.telravio.directcontrol.certauth.ZsoCertProfileController;
import com.telravio.directcontrol.command.controller.ClientRestrictionPolicyController;
import com.telravio.directcontrol.command.controller.ClientSecurityPolicyController;
import com.telravio.directcontrol.deviceaccount.DeviceAccountManager;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.email.EmailAccountManager;
import com.telravio.directcontrol.exchange.ExchangeManager;
import com.telravio.directcontrol.exchange.ExchangeManagerAFW;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerSAFE;
import com.telravio.directcontrol.firewall.FirewallPolicyController;
import com.telravio.directcontrol.firewall.mdm56.FirewallPolicyControllerMDM56;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.knox.application.KnoxApplicationManager;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.browser.KnoxBrowserManager;
import com.telravio.directcontrol.knox.certificate.KnoxCertificateManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.devicerestriction.KnoxDeviceRestrictionController;
import com.telravio.directcontrol.knox.email.KnoxEmailManager;
import com.telravio.directcontrol.knox.email.KnoxEmailPermissionManager;
import com.telravio.directcontrol.knox.firewall.KnoxFirewallManager;
import com.telravio.directcontrol.knox.generic.KnoxGenericProfileController;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.multifactorauthentication.KnoxMultifactorAuthenticationController;
import com.telravio.directcontrol.knox.restrictions.KnoxRestrictionManager;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.knox.vpn.KnoxVpn2Manager;
import com.telravio.directcontrol.knox.vpn.knoxPerAppVpn2Manager;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.passcode.PasscodePolicySafeController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.restriction.RestrictionPolicyController;
import com.telravio.directcontrol.restriction.RestrictionSafePolicyController;
import com.telravio.directcontrol.roaming.RoamingPolicyController;
import com.telravio.directcontrol.security.SecurityPolicyController;
import com.telravio.directcontrol.security.SecuritySafePolicyController;
import com.telravio.directcontrol.vpn.samsung.KnoxEnterpriseVpnManager;
import com.telravio.directcontrol.vpn.samsung.PremiumVpnPolicyManager;
import com.telravio.directcontrol.vpn.samsung.VPNManagerSAFE;
import com.telravio.directcontrol.vpn.samsung.VPNPolicyController;
import com.telravio.directcontrol.wifi.WifiProfileManager;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyController;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/*
 * ProfileProvider create final policy controller and maintain all policy controller.
 */
public class ProfileProvider {
    /**
     * Log tag, the simple class name "ProfileProvider".
     */
    private final static String TAG = ProfileProvider.class.getSimpleName();
    //All profile ids which the current agent recognizes.
    private static Set<String> mRecognizedIdentifierList = new HashSet<>();
    /**
     * Built as a LinkedHashSet so iteration follows insertion order;
     * getRecognizedIdentifierFromPrefix returns the first prefix that matches, so a more specific
     * prefix must be added before any shorter prefix it starts with.
     */
    private static Set<String> mRecognizedPrefixList;
    /**
     * Supplied once by the constructor; only collectSupportedPolicyController reads it, to test
     * Android for Work capability and mode.
     */
    private DeviceProfile deviceProfile;
    //All policyController can deal with different profile.
    private Map<String, AbstractPolicyController> mSupportedControllers = new HashMap<>();

    static {
        // Ids ending in "." are also registered below as prefixes, so an id equal to the bare
        // prefix string resolves through the exact check to the same key. Many Knox ids here never
        // get an entry in the controller map; they count as recognized but are answered by
        // getKnoxPolicyController.
        mRecognizedIdentifierList.add("com.telravio.client.restrictions");
        mRecognizedIdentifierList.add("com.telravio.client.security");
        mRecognizedIdentifierList.add("com.telravio.mobile.security");
        mRecognizedIdentifierList.add("com.telravio.mobile.restrictions");
        mRecognizedIdentifierList.add("com.telravio.mobile.passcode");
        mRecognizedIdentifierList.add("com.telravio.mobile.wifi.");
        mRecognizedIdentifierList.add("com.telravio.mobile.exchange.eas.touchdown.");
        mRecognizedIdentifierList.add("com.telravio.mobile.app.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.bluetooth.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.deviceinventory.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.firewall.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.firewall.safe.mdm56");
        mRecognizedIdentifierList.add("com.telravio.mobile.password.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.restrictions.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.roaming.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.security.safe");
        mRecognizedIdentifierList.add("com.telravio.profile.vpn");
        mRecognizedIdentifierList.add("com.telravio.mobile.wifi.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.exchange.eas.safe.");
        mRecognizedIdentifierList.add("com.telravio.profile.vpn.");
        mRecognizedIdentifierList.add("com.telravio.mobile.enterpriseapnsetting.safe");
        mRecognizedIdentifierList.add("com.telravio.mobile.wifi.safe.");
        mRecognizedIdentifierList.add("com.telravio.mobile.kiosk");
        mRecognizedIdentifierList.add("com.telravio.mobile.email.imap.safe.");
        mRecognizedIdentifierList.add("com.telravio.mobile.bookmarks.safe");
        //Android for work profile id.
        mRecognizedIdentifierList.add("com.telravio.mobile.certificate.androidforwork.");
        mRecognizedIdentifierList.add("com.telravio.mobile.exchange.eas.androidforwork.");
        mRecognizedIdentifierList.add("com.telravio.mobile.androidforwork");
        mRecognizedIdentifierList.add("com.telravio.mobile.usercert.androidforwork");
        mRecognizedIdentifierList.add("com.telravio.mobile.restrictions.androidforwork");
        mRecognizedIdentifierList.add("com.telravio.mobile.application.restrictions.androidforwork.");
        mRecognizedIdentifierList.add("com.telravio.mobile.vpn.androidforwork");
        mRecognizedIdentifierList.add("com.telravio.mobile.roaming.androidforwork");
        //Knox MDM profile id.
        mRecognizedIdentifierList.add("com.telravio.mobile.auditlog.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.restrictions.device.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.perappvpn2");
        mRecognizedIdentifierList.add("com.telravio.mobile.certificate.validation.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.certificate.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.attestation.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.timakeystore.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.advancedrestrictions.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.enterprisebillingsetting.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.app.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.browser.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.deviceaccount.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.email.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.firewall.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.playstore.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.restrictions.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.multifactorauthentication.knox");
        mRecognizedIdentifierList.add("com.telravio.mobile.exchange.eas.knox.");
        mRecognizedIdentifierList.add("com.telravio.mobile.containercertificate.knox.");
        mRecognizedIdentifierList.add("com.telravio.profile.vpn.knox.");
        mRecognizedIdentifierList.add("com.telravio.profile.vpn2.knox.");
        //For zso certificate profile id.
        mRecognizedIdentifierList.add("com.telravio.mobile.certificate.androidforwork.devicezso.");

        // Filled after the exact set; the order of the adds below is the match order.
        mRecognizedPrefixList = new LinkedHashSet<>();
        // Listed before "com.telravio.mobile.certificate.androidforwork.", which it also starts
        // with. So "...androidforwork.devicezso.x" resolves to the ZSO key, not the AFW
        // certificate key.
        mRecognizedPrefixList.add("com.telravio.mobile.certificate.androidforwork.devicezso.");
        mRecognizedPrefixList.add("com.telravio.mobile.wifi.");
        mRecognizedPrefixList.add("com.telravio.mobile.exchange.eas.touchdown.");
        mRecognizedPrefixList.add("com.telravio.mobile.exchange.eas.safe.");
        mRecognizedPrefixList.add("com.telravio.mobile.exchange.eas.androidforwork.");
        mRecognizedPrefixList.add("com.telravio.mobile.exchange.eas.knox.");
        mRecognizedPrefixList.add("com.telravio.mobile.email.imap.safe.");
        mRecognizedPrefixList.add("com.telravio.mobile.email.imap.knox.");
        // Listed before "com.telravio.profile.vpn.", so "com.telravio.profile.vpn.knox.x" resolves
        // to the Knox key. "vpn2.knox." never starts with "vpn." and needs no ordering.
        mRecognizedPrefixList.add("com.telravio.profile.vpn.knox.");
        mRecognizedPrefixList.add("com.telravio.profile.vpn.");
        mRecognizedPrefixList.add("com.telravio.profile.vpn2.knox.");
        mRecognizedPrefixList.add("com.telravio.mobile.containercertificate.knox.");
        mRecognizedPrefixList.add("com.telravio.mobile.certificate.androidforwork.");
        mRecognizedPrefixList.add("com.telravio.mobile.application.restrictions.androidforwork.");
    }

    /**
     * Only stores the profile; no controllers exist until init is called, so lookups before then
     * return null.
     */
    public ProfileProvider(DeviceProfile profile) {
        this.deviceProfile = profile;
    }

    /**
     * Scans the prefixes in insertion order and returns the prefix itself, not the id, so it can
     * be used directly as a map key. For example, "com.telravio.mobile.exchange.eas.knox.corp"
     * passes over the earlier entries and returns "com.telravio.mobile.exchange.eas.knox.".
     * Returns null when nothing matches.
     */
    private String getRecognizedIdentifierFromPrefix(String profileId) {
        for (String prefix : mRecognizedPrefixList) {
            // StringUtils.startsWith is null-safe and yields false for a null id, so a null id
            // falls through every prefix and ends in null.
            if (StringUtils.startsWith(profileId, prefix)) {
                return prefix;
            }
        }
        return null;
    }

    /**
     * An exact match wins over any prefix. For example, "com.telravio.mobile.wifi.office" is not
     * in the exact set, so it resolves to the prefix "com.telravio.mobile.wifi.". Returns null for
     * an unknown or null id.
     */
    private String getControllerIdentifier(String profileId) {
        String controllerId;
        // Exact membership is checked first. "com.telravio.mobile.wifi.safe" also starts with the
        // prefix "com.telravio.mobile.wifi.", but the exact hit keeps it on its own key, which
        // collectSafe maps to WifiPolicyController rather than WifiProfileManager.
        if (mRecognizedIdentifierList.contains(profileId)) {
            controllerId = profileId;
        } else {
            controllerId = getRecognizedIdentifierFromPrefix(profileId);
        }
        return controllerId;
    }

    /**
     * Whether the profile is support or not.
     *
     * @param profileId the profile id to check.
     * @return true: support, otherwise false.
     */
    public boolean isRecognizedProfile(String profileId) {
        boolean result = false;
        // A null key from getControllerIdentifier counts as blank, so unknown and null ids give
        // false. True only means the id resolves to a key; the key may still have no controller in
        // the map (most Knox ids), so getPolicyController can still return null.
        if (StringUtils.isNotBlank(getControllerIdentifier((profileId)))) {
            result = true;
        }
        return result;
    }

    /**
     * Get matched policy controller
     *
     * @param profileId the profile id to look up.
     * @return Policy controller.
     */
    public AbstractPolicyController getPolicyController(@NonNull String profileId) {
        // Returns null when the id resolves to no key, or when init did not register that key on
        // this device. HashMap.get with the null key also yields null, because no null key is ever
        // put.
        return mSupportedControllers.get(getControllerIdentifier(profileId));
    }

    /**
     * Get supported policy controller.
     *
     * @return the controller list.
     */
    public Map<String, AbstractPolicyController> getPolicyControllers() {
        // Hands out the map field itself, which init replaces with a new map on each call.
        return mSupportedControllers;
    }

    /**
     * Each call discards the previous map and builds a fresh one; controllers created with new are
     * new objects, while those obtained through getInstance come from their own holders.
     */
    public void init(Context context) {
        // Assigned only after the whole map is built, so readers of the field see either the old
        // map or the finished new one.
        mSupportedControllers = collectSupportedPolicyController(context);
    }

    /**
     * Create all support profiles.
     *
     * @param context the context.
     * @return supported profiles in a map.
     */
    @NonNull
    private Map<String, AbstractPolicyController> collectSupportedPolicyController(Context context) {
        // Client controllers go in first on every path, so even with MDM off the map holds exactly
        // those two entries.
        Map<String, AbstractPolicyController> supportList = new HashMap<>();
        //Client policies are always added
        collectClientPolicy(supportList);
        // MDM disabled: return with only the client restriction and security controllers.
        if (MDMUtils.isMDMEnabled() == false) {
            LogUtil.info(TAG, "Mdm is not enabled.");
            return supportList;
        }
        //Create afw profile manager if it is afw capable
        if (deviceProfile.isAfwCapable()) {
            // Adds the Android for Work creation manager before the preference check, so it is
            // present even on the early return below.
            collectAfwEnrollment(supportList);
            // The preference defaults to false when unset. When true, the map ends with three
            // entries: the two client controllers and the creation manager; no common, Safe or
            // Knox controllers are added.
            if (TelravioPreferenceUtils.getBoolean("PREF_AFW_POLICY_ENABLED", false)) {
                LogUtil.info(TAG, "AFW enrollment.");
                return supportList;
            }
        }
        //Create common profile manager.
        collectCommon(supportList);
        // The three branches are exclusive in order: Android for Work mode wins over the platform
        // checks, and generic wins over Safe and Knox. Inside the last branch Safe and Knox are
        // tested independently, so a device can get both sets; their keys differ, so neither
        // overwrites the other.
        if (deviceProfile.isInAfwMode()) {
            collectAfw(supportList);
        } else if (KnoxVersionUtil.isGeneric()) {
            //If generic platform, we only collect TouchDown profile.
            collectTouchDown(supportList);
        } else {
            //If it is Safe or Plus, will create Safe profile.
            if (KnoxVersionUtil.isSafeOrPlus())
                collectSafe(supportList);
            //If it is Knox MDM, will create Knox profile.
            if (KnoxVersionUtil.isKnox10OrPlus())
                collectKnox(supportList);
        }
        // The map reflects the device state at init time; later changes to MDM, mode or preference
        // are not picked up until init runs again.
        return supportList;
    }

    /**
     * Add client control policies.
     *
     * @param supportList the list you want to add
     */
    private void collectClientPolicy(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Keys match the exact ids in the recognized set, so these ids resolve to themselves.
        supportList.put("com.telravio.client.restrictions", new ClientRestrictionPolicyController());
        supportList.put("com.telravio.client.security", new ClientSecurityPolicyController());

    }

    /**
     * Add afw enrollment policies
     *
     * @param supportList the list you want to add
     */
    private void collectAfwEnrollment(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Same key that collectAfw uses; when both run, HashMap.put in collectAfw replaces this
        // instance with a new one.
        supportList.put("com.telravio.mobile.androidforwork", new AfwCreationSystemAppManager());
    }

    /**
     * Add Afw policies
     *
     * @param supportList the list you want to add
     */
    private void collectAfw(@NonNull Map<String, AbstractPolicyController> supportList) {
        // The ZSO prefix key; the prefix ordering sends "...androidforwork.devicezso.x" here
        // instead of to the certificate manager below.
        supportList.put("com.telravio.mobile.certificate.androidforwork.devicezso.", new ZsoCertProfileController());
        supportList.put("com.telravio.mobile.androidforwork", new AfwCreationSystemAppManager());
        supportList.put("com.telravio.mobile.exchange.eas.androidforwork.", new ExchangeManagerAFW());
        supportList.put("com.telravio.mobile.certificate.androidforwork.", new AfwCertManager());
        supportList.put("com.telravio.mobile.restrictions.androidforwork", new AfwRestrictionManager());
        supportList.put("com.telravio.mobile.usercert.androidforwork", new AfwUserCertPolicyController());
        // Prefix key: every id under
        // "com.telravio.mobile.application.restrictions.androidforwork." resolves here.
        supportList.put("com.telravio.mobile.application.restrictions.androidforwork.", new AfwAppRestrictionManager());
        // VPN policy requires Android N.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On devices below API level 24 the key is absent, so getPolicyController returns null
            // for "com.telravio.mobile.vpn.androidforwork" even though the id is recognized.
            supportList.put("com.telravio.mobile.vpn.androidforwork", new AfwVPNManager());
        }
        supportList.put("com.telravio.mobile.roaming.androidforwork", new AfwRoamingManager());

    }

    /**
     * Add Touchdown policies.
     *
     * @param supportList the list you want to add.
     */
    private void collectTouchDown(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Only controller added on the generic path besides the client and common ones; the prefix
        // key covers every "com.telravio.mobile.exchange.eas.touchdown." id.
        supportList.put("com.telravio.mobile.exchange.eas.touchdown.", new ExchangeManager());
    }

    /**
     * Add common profiles.
     *
     * @param supportList the list you want to add.
     */
    private void collectCommon(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Added on every MDM path except the early return for the Android for Work preference.
        supportList.put("com.telravio.mobile.passcode", new PasscodePolicyController());
        supportList.put("com.telravio.mobile.restrictions", new RestrictionPolicyController());
        supportList.put("com.telravio.mobile.security", new SecurityPolicyController());
        // Key is a prefix, so every "com.telravio.mobile.wifi.*" id without a more specific match
        // lands here.
        supportList.put("com.telravio.mobile.wifi.", new WifiProfileManager());
    }

    /**
     * Add Safe profiles.
     *
     * @param supportList the list you want to add.
     */
    private void collectSafe(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Same key and controller type as in collectAfw; the two never both run, because the
        // Android for Work mode branch excludes this one.
        supportList.put("com.telravio.mobile.certificate.androidforwork.devicezso.", new ZsoCertProfileController());
        supportList.put("com.telravio.mobile.enterpriseapnsetting.safe", new ApnController());
        supportList.put("com.telravio.mobile.bluetooth.safe", new BluetoothPolicyController());
        supportList.put("com.telravio.mobile.deviceinventory.safe", new DeviceInventoryController());
        supportList.put("com.telravio.mobile.kiosk", new DeviceKioskManager());
        supportList.put("com.telravio.mobile.email.imap.safe.", new EmailAccountManager());
        supportList.put("com.telravio.mobile.exchange.eas.safe.", new ExchangeManagerSAFE());
        supportList.put("com.telravio.mobile.password.safe", new PasscodePolicySafeController());
        supportList.put("com.telravio.mobile.restrictions.safe", new RestrictionSafePolicyController());
        supportList.put("com.telravio.mobile.roaming.safe", new RoamingPolicyController());
        // Prefix key for ids under "com.telravio.profile.vpn.". The exact id
        // "com.telravio.profile.vpn" is registered separately below, and only on Knox 1.0 or
        // later.
        supportList.put("com.telravio.profile.vpn.", new VPNManagerSAFE());
        // Exact key, distinct from the "com.telravio.mobile.wifi." prefix that collectCommon
        // registers.
        supportList.put("com.telravio.mobile.wifi.safe", new WifiPolicyController());
        supportList.put("com.telravio.mobile.security.safe", new SecuritySafePolicyController());
        // At API level 26 or later the O variant is stored; below that the base controller is,
        // always under the same key, so callers never need to know which one they got.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            supportList.put("com.telravio.mobile.bookmarks.safe", new BookmarksPolicyControllerO());
        } else {
            supportList.put("com.telravio.mobile.bookmarks.safe", new BookmarksPolicyController());
        }
        // The exact id "com.telravio.profile.vpn" has no entry below Knox 1.0; ids that start with
        // "com.telravio.profile.vpn." still reach VPNManagerSAFE through the prefix key.
        if (KnoxVersionUtil.isKnox10OrPlus()) {
            supportList.put("com.telravio.profile.vpn", new VPNPolicyController());
        }
        // The base firewall controller is always added; on Knox 2.6 or later a second controller
        // is added under its own exact id, and both stay in the map.
        supportList.put("com.telravio.mobile.firewall.safe", new FirewallPolicyController());
        if (KnoxVersionUtil.isKnox26OrPlus()) {
            supportList.put("com.telravio.mobile.firewall.safe.mdm56", new FirewallPolicyControllerMDM56());
        }
        // One key, two implementations: Knox 2.7 or later gets ApplicationPolicyControllerMDM57,
        // older levels get ApplicationPolicyController.
        if (KnoxVersionUtil.isKnox27OrPlus()) {
            supportList.put("com.telravio.mobile.app.safe", new ApplicationPolicyControllerMDM57());
        } else {
            supportList.put("com.telravio.mobile.app.safe", new ApplicationPolicyController());
        }
    }

    /**
     * Add Knox profiles.
     *
     * @param supportList the list you want to add.
     */
    private void collectKnox(@NonNull Map<String, AbstractPolicyController> supportList) {
        // Shared instances from getInstance, so the map and getKnoxPolicyController hand out the
        // same objects for these two prefixes.
        supportList.put("com.telravio.profile.vpn.knox.", KnoxEnterpriseVpnManager.getInstance());
        supportList.put("com.telravio.profile.vpn2.knox.", KnoxVpn2Manager.getInstance());
    }

    /**
     * Get knox profile
     *
     * @param profileId the profile id you want to get.
     * @return profile controller, if no matched profile found, will return null.
     */
    public AbstractPolicyController getKnoxPolicyController(String profileId) {
        // Stays null when no branch matches, including for a null id, since StringUtils.equals and
        // startsWith both give false for null.
        AbstractPolicyController knoxController = null;
        // A version check that fails does not stop the chain; it moves on to later branches. For
        // "com.telravio.mobile.playstore.knox" below Knox 2.0, no later equals or prefix test
        // matches, so the result is null.
        if (StringUtils.equals(profileId, "com.telravio.mobile.playstore.knox") && KnoxVersionUtil.isKnox20OrPlus()) {
            knoxController = GooglePlayController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.firewall.knox")) {
            knoxController = KnoxFirewallManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.email.knox")) {
            knoxController = KnoxEmailPermissionManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.restrictions.knox")) {
            knoxController = KnoxRestrictionManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.app.knox")) {
            knoxController = KnoxApplicationManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.enterprisebillingsetting.knox") && KnoxVersionUtil.isKnox22OrPlus()) {
            knoxController = KnoxBillingManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.browser.knox")) {
            knoxController = KnoxBrowserManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.auditlog.knox")) {
            knoxController = AuditLogController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.restrictions.device.knox")) {
            knoxController = KnoxDeviceRestrictionController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.timakeystore.knox") && KnoxVersionUtil.isKnox20OrPlus()) {
            knoxController = TIMAKeyStoreController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.advancedrestrictions.knox") && KnoxVersionUtil.isKnox20OrPlus()) {
            knoxController = AdvancedRestrictionController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.multifactorauthentication.knox") && KnoxVersionUtil.isKnox21OrPlus()) {
            knoxController = KnoxMultifactorAuthenticationController.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.knox")) {
            // Created with new, so each call returns a different controller, unlike the
            // getInstance branches.
            knoxController = new KnoxGenericProfileController();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.deviceaccount.knox")) {
            knoxController = DeviceAccountManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.profile.vpn.knox.general")) {
            knoxController = PremiumVpnPolicyManager.getInstance();
        } else if (StringUtils.equals(profileId, "com.telravio.mobile.perappvpn2")) {
            // Also a fresh instance per call.
            knoxController = new knoxPerAppVpn2Manager();
        } else if(StringUtils.equals(profileId, "com.telravio.mobile.certificate.knox")) {
            // This id and the validation id below both return the same KnoxCertificateManager
            // instance.
            knoxController = KnoxCertificateManager.getInstance();
        } else if(StringUtils.equals(profileId, "com.telravio.mobile.certificate.validation.knox")) {
            knoxController = KnoxCertificateManager.getInstance();
        } else if (StringUtils.startsWith(profileId, "com.telravio.mobile.containercertificate.knox.")) {
            knoxController = KnoxContainerCertificateManager.getInstance();
        } else if (StringUtils.startsWith(profileId, "com.telravio.mobile.exchange.eas.knox.")) {
            knoxController = ExchangeManagerKnox.getInstance();
        } else if (StringUtils.startsWith(profileId, "com.telravio.mobile.email.imap.knox.")) {
            knoxController = KnoxEmailManager.getInstance();
        } else if (StringUtils.startsWith(profileId, "com.telravio.profile.vpn.knox.")) {
            knoxController = KnoxEnterpriseVpnManager.getInstance();
        } else if (StringUtils.startsWith(profileId, "com.telravio.profile.vpn2.knox.")) {
            knoxController = KnoxVpn2Manager.getInstance();
        }
        // Null means no Knox controller applies to this id on this device's Knox level.
        return knoxController;
    }

    /**
     * Returns the static set itself, shared by every ProfileProvider instance.
     */
    protected Set<String> getRecognizedIdentifierList() {
        return mRecognizedIdentifierList;
    }

    /**
     * Returns the static ordered prefix set itself, shared by every ProfileProvider instance, in
     * match order.
     */
    protected Set<String> getRecognizedPrefixList() {
        return mRecognizedPrefixList;
    }
}
