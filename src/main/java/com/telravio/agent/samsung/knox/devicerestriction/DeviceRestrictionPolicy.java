/*
 * Holds the allow-other-admin-app setting, which defaults to true. The applied state is not kept
 * in the object: it is read and written as the inverse of the device-restriction "changed" flag in
 * KnoxProviderUtils, so every instance shares it.
 */
package com.telravio.agent.samsung.knox.devicerestriction;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

public class DeviceRestrictionPolicy extends AbstractKnoxPolicy {
    private static final String TAG = "DeviceRestrictionPolicy";

    /**
     * Stays true unless loadPolicy finds a provider row for the setting.
     */
    private boolean mIsAllowOtherAdminAppEnabled = true;

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isKnoxDeviceRestrictionPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setKnoxDeviceRestrictionPolicyChanged(!policyApplied);
    }

    public boolean isAllowOtherAdminAppEnabled() {
        return mIsAllowOtherAdminAppEnabled;
    }

    public void setAllowOtherAdminAppEnabled(boolean isAllowOtherAdminAppEnabled) {
        mIsAllowOtherAdminAppEnabled = isAllowOtherAdminAppEnabled;
    }
}
