/*
 * Carries a list of KnoxEmailAccount entries; its applied state is not kept on the object but in
 * KnoxProviderUtils, as an inverted "changed" flag.
 */
package com.telravio.agent.samsung.knox.email;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.ArrayList;
import java.util.List;

public class KnoxEmailAccountPolicy extends AbstractKnoxPolicy {
    private List<KnoxEmailAccount> accounts = new ArrayList<>();

    public KnoxEmailAccountPolicy() {
    }

    @Override
    public boolean isPolicyApplied() {
        // Applied means the stored changed flag is false, so setPolicyApplied(true) clears that
        // flag and setPolicyApplied(false) sets it.
        return !KnoxProviderUtils.isEmailAccountPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean isApplied) {
        KnoxProviderUtils.setEmailAccountPolicyChanged(!isApplied);
    }

    public KnoxEmailAccountPolicy(List<KnoxEmailAccount> accounts) {
        this.accounts = accounts;
    }

    public List<KnoxEmailAccount> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<KnoxEmailAccount> accounts) {
        this.accounts = accounts;
    }
}
