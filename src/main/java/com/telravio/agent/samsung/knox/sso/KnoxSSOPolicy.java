/*
 * Carries SSO settings as plain fields filled by setters, and all four stay null until set. The
 * applied state is read from and written to the provider rather than kept in the object, so it
 * outlives this instance.
 */
package com.telravio.agent.samsung.knox.sso;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * Container SSO settings: the customer, its company name and icon, and the apps allowed to use
 * SSO. The applied state is the provider's inverted "changed" flag.
 */
public class KnoxSSOPolicy extends AbstractKnoxPolicy {
    private String mCustomerId;
    private String mCompany;
    private String mCustomerIcon;
    /**
     * Stored as given, so later changes the caller makes to the list show up here.
     */
    private List<String> mAllowedAppList;

    @Override
    public boolean isPolicyApplied() {
        // True only while the provider reports no pending SSO change.
        return !KnoxProviderUtils.isSSOPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setSSOPolicyChanged(!policyApplied);
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String customerId) {
        mCustomerId = customerId;
    }

    public String getCompany() {
        return mCompany;
    }

    public void setCompany(String company) {
        mCompany = company;
    }

    public String getCustomerIcon() {
        return mCustomerIcon;
    }

    public void setCustomerIcon(String customerIcon) {
        mCustomerIcon = customerIcon;
    }

    public List<String> getAllowedAppList() {
        return mAllowedAppList;
    }

    public void setAllowedAppList(List<String> allowedAppList) {
        mAllowedAppList = allowedAppList;
    }
}
