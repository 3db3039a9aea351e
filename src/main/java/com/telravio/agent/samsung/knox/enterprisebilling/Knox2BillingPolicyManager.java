/*
 * Applies the loaded billing setting to the Knox container's enterprise billing policy and reports
 * the outcome through KnoxNotificationUtils. applyPolicy calls applyBillingSetting, which first
 * unbinds whatever profile is bound to "*". It then builds a profile from the setting's JSON in
 * getEnterpriseBillingProfile, and updateBillingProfile creates or updates that profile and
 * removes all others. Next it binds the profile to all apps and activates it. With no usable
 * setting, every existing profile is removed instead.
 */
package com.telravio.agent.samsung.knox.enterprisebilling;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.net.billing.EnterpriseApn;
import com.samsung.android.knox.net.billing.EnterpriseBillingPolicy;
import com.samsung.android.knox.net.billing.EnterpriseBillingProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Knox2BillingPolicyManager extends AbstractKnoxBillingPolicyManager<AbstractNewKnoxManager> {
    /**
     * JSON keys that getEnterpriseBillingProfile reads from the billing setting string: two at the
     * top level and three inside each APN array entry.
     */
    public static final String PROFILE_NAME = "ProfileName";
    public static final String APN = "APN";
    public static final String NAME = "name";
    public static final String MNC = "MNC";
    public static final String MCC = "MCC";

    public Knox2BillingPolicyManager(AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // Exactly one setting is applied, so total ends at 1 and successCount at 0 or 1.
        int total = 0, successCount = 0;
        HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();

        total++;
        try {
            successCount += applyBillingSetting(statusDetails);
            // The policy is marked applied whenever no SecurityException is thrown, even if
            // applyBillingSetting returned 0. The real outcome travels only in the notification.
            getPolicy().setPolicyApplied(true);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply billing policies " + e);
        }

        // The notification is also sent after a SecurityException. In that case successCount is 0
        // and statusDetails may be empty, because the put in applyBillingSetting was never
        // reached.
        KnoxNotificationUtils.notify("knox_billing",
                total, successCount, statusDetails);
    }

    private int applyBillingSetting(HashMap<String, Boolean> statusDetails){
        boolean result = false;
        KnoxContainerManager kmcm = getKnoxManger().getKnoxContainerManager();
        EnterpriseBillingPolicy ebp = kmcm.getEnterpriseBillingPolicy();
        // Without a billing policy object nothing changes on the device, and the setting is
        // recorded as failed with result false.
        if (ebp != null) {
            // Any profile bound with the "*" wildcard is unbound first, so the profile set up
            // below is the only one bound to all apps afterwards.
            EnterpriseBillingProfile bindedProfile = ebp.getBoundedProfile("*");
            LogUtil.debug(TAG, "bindedProfile: " + bindedProfile );
            if (bindedProfile != null) {
                String profileName = bindedProfile.getProfileName();
                List<String> packageList = new ArrayList<String>();
                packageList.add("*");
                result = ebp.unbindAppsFromProfile(profileName, packageList);
                LogUtil.debug(TAG, "unbind Profile:" + profileName + " result: " + result);
            }

            EnterpriseBillingProfile newProfile = getEnterpriseBillingProfile();
            // Each step runs only if the previous one returned true, and result always holds the
            // outcome of the last step run. Example: update true, bind true, profile already
            // active gives result true without calling activateProfile.
            if (newProfile != null) {
                result = updateBillingProfile(ebp, newProfile);
                LogUtil.debug(TAG, "updateBillingProfile " + result);
                String profileName = newProfile.getProfileName();
                if (result) {
                    List<String> packageList = new ArrayList<String>();
                    packageList.add("*");
                    result = ebp.bindAppsToProfile(profileName, packageList);
                    LogUtil.debug(TAG, "bind profile : " + profileName + " result: " + result);
                }

                if (result) {
                    boolean isActivated = ebp.isProfileActive(profileName);
                    if (!isActivated) {
                        result = ebp.activateProfile(newProfile.getProfileName(), true);
                    }
                    LogUtil.debug(TAG, "activate profile: " + profileName + " isActivated: " + isActivated + " result: "
                            + result);
                }
            } else {
                // With no configured profile, every available profile is removed, whether active
                // or not. Removal results are only logged, so result stays at the unbind outcome,
                // or false if nothing was bound. The status therefore reads 1 only after a
                // successful unbind.
                List<String> availableProfile = ebp.getAvailableProfiles();
                if (availableProfile != null) {
                    for (String profile : availableProfile) {
                        boolean isActivate = ebp.isProfileActive(profile);
                        boolean remove = ebp.removeProfile(profile);
                        LogUtil.debug(TAG, "Profile " + profile + " remove " + remove + " isActivate: " + isActivate);
                    }
                }
            }
        }

        // The key is always written exactly once per call, so the notification carries one entry
        // matching the returned 0 or 1.
        statusDetails.put("knox_billing_setting", result);

        return result ? 1 : 0;
    }

    /**
     * Builds a profile from the setting's JSON. For example,
     * {"ProfileName":"P1","APN":[{"name":"a","MCC":"310","MNC":"01"}]} gives profile P1 with one
     * APN. It returns null when the setting is null, or when the JSON is malformed or lacks a key,
     * because getString and getJSONArray throw JSONException, which is only logged here.
     */
    private EnterpriseBillingProfile getEnterpriseBillingProfile() {
        KnoxBillingPolicies policy = (KnoxBillingPolicies) getPolicy();
        String billSetting = policy.getBillingSetting();
        EnterpriseBillingProfile profile = null;
        if (billSetting != null) {
            try {
                JSONObject js = new JSONObject(billSetting);
                String pn = js.getString(PROFILE_NAME);
                JSONArray apn = js.getJSONArray(APN);
                if (apn != null && pn != null) {
                    List<EnterpriseApn> apnList = new ArrayList<EnterpriseApn>();
                    int len = apn.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject o = apn.getJSONObject(i);
                        String name = o.getString(NAME);
                        String mnc = o.getString(MNC);
                        String mcc = o.getString(MCC);
                        LogUtil.debug(TAG, "num: " + i + " name: " + name + " mnc: " + mnc + " mcc " + mcc);
                        // The constructor receives name, then MCC, then MNC, which is a different
                        // order from the reads above.
                        EnterpriseApn eapn = new EnterpriseApn(name, mcc, mnc);
                        apnList.add(eapn);
                    }
                    profile = new EnterpriseBillingProfile(pn);
                    profile.addApnsToProfile(apnList);
                } else {
                    LogUtil.error(TAG, "Missing either ProfileName or APN feild");
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, e.getMessage());
            }
        }
        return profile;
    }


    /**
     * Removes every available billing profile other than the given one,
     * then updates the given profile if it exists or creates it otherwise.
     *
     * @param ebp the ebp instance
     * @param profile the new enterprise billing profile
     * @return if succeed
     */
    private boolean updateBillingProfile(EnterpriseBillingPolicy ebp, EnterpriseBillingProfile profile) {
        boolean result = false;
        if (profile != null) {
            String profileName = profile.getProfileName();
            LogUtil.debug(TAG, "profileName: " + profileName);
            boolean created = false;
            List<String> alist = ebp.getAvailableProfiles();
            if (alist != null) {
                for (String p : alist) {
                    LogUtil.debug(TAG, "avaiable: " + p );
                    // A matching name makes result the update outcome. Failed removals of the
                    // other profiles are not checked and do not affect result.
                    if (p.equals(profileName)) {
                        result = ebp.updateProfile(profile);
                        created = true;
                        LogUtil.debug(TAG, "update profile: " + p);
                    } else {
                        ebp.removeProfile(p);
                        LogUtil.debug(TAG, "remove profile " + p);
                    }
                }
            }

            // created only records whether the name was found. When the list is null or lacks the
            // name, createProfile alone decides result.
            if (!created) {
                result = ebp.createProfile(profile);
                LogUtil.debug(TAG, "create profile success: " + result);
            }
        } else {
            LogUtil.debug(TAG, "profile is null");
        }
        return result;
    }
}
