/*
 * Holds the Google Play enabled flag, plus two lists taken from the application policies when the
 * object is built. One list holds packages to disable and the other holds apps allowed to install
 * other apps. The applied state is not kept in the object: it is read and written through the
 * provider's Google Play "changed" flag, inverted. Managers use the two lookup methods to avoid
 * overriding the application policy when they toggle packages.
 */
package com.telravio.agent.samsung.knox.googleplay;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.application.KnoxApplicationPolicyItem;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GooglePlayPolicy extends AbstractKnoxPolicy {
    /**
     * Provider map key for the enabled flag, read by the manager's loadPolicy.
     */
    public static final int POLICY_GOOGLE_PLAY_ENABLED = 5701;

    private boolean mIsGooglePlayEnabled;
    /**
     * Filled only by the constructor, so it reflects the application policies at the moment the
     * object was created.
     */
    private List<KnoxApplicationPolicyItem> mDisabledApps = new ArrayList<>();
    private List<KnoxApplicationPolicyItem> mInstallAppWhitelistApps = new ArrayList<>();

    private static final String TAG = "GooglePlayPolicy";

    /**
     * Each helper fetches the application policies from the provider separately, so the provider
     * is queried twice per instance.
     */
    public GooglePlayPolicy(){
        getDisabledPackageFromApplicationPolicy();
        getInstallAppWhitelistAppsFromApplicationPolicy();
    }

    @Override
    public boolean isPolicyApplied() {
        // Applied means not changed. A true "changed" flag in the provider makes this return
        // false, so the policy counts as pending.
        return !KnoxProviderUtils.isGooglePlayPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        // Passing true clears the provider's changed flag, and passing false marks the policy as
        // changed again.
        KnoxProviderUtils.setGooglePlayPolicyChanged(!policyApplied);
    }

    public boolean isGooglePlayEnabled(){
        return mIsGooglePlayEnabled;
    }

    public void setGooglePlayEnabled(boolean isGooglePlayEnabled) {
        mIsGooglePlayEnabled = isGooglePlayEnabled;
    }

    // Items of type 2 list apps that can install other applications; status 1 means the item is off
    private void getInstallAppWhitelistAppsFromApplicationPolicy()
    {
        List<KnoxApplicationPolicyItem> policies = KnoxProviderUtils.getApplicationPolicies();
        for (KnoxApplicationPolicyItem policyItem : policies)
        {
            // Items are kept when their status is anything other than GP_STATUS_DELETE, which
            // includes any status value not named here.
            if (policyItem.type == 2
                && policyItem.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE)
            {
                mInstallAppWhitelistApps.add(policyItem);
            }
        }
    }

    // Items of type 1 list apps to be disabled; status 1 means the item is off
    private void getDisabledPackageFromApplicationPolicy() {
        List<KnoxApplicationPolicyItem> policies = KnoxProviderUtils.getApplicationPolicies();
        for (KnoxApplicationPolicyItem policyItem : policies)
        {
            if (policyItem.type == 1
                    && policyItem.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE)
            {
                mDisabledApps.add(policyItem);
            }
        }
    }

    /**
     * Does a linear scan comparing each item's value with StringUtils.equals and returns on the
     * first match. A null packageName matches only an item whose value is also null.
     */
    public boolean isPackageDisabledFromApplicationPolicy(String packageName)
    {
        for (KnoxApplicationPolicyItem policyItem : mDisabledApps)
        {
            if (StringUtils.equals(policyItem.value, packageName))
            {
                LogUtil.info(TAG, "The package is added in the application policy->pplications to be disabled: " + packageName);
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as the disabled lookup, but over the type 2 list. The disable path uses it to
     * decide whether the store must stay on the install whitelist.
     */
    public boolean isPackagefromInstallAppsWhiteList(String pkgName) {
        {
            for (KnoxApplicationPolicyItem policyItem : mInstallAppWhitelistApps)
            {
                if (StringUtils.equals(policyItem.value, pkgName))
                {
                    LogUtil.info(TAG, "The package is added in the application policy->Applications that can install other applications: " + pkgName);
                    return true;
                }
            }
            return false;
        }
    }

}
