package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * The container Exchange accounts stored by the app. The applied state is the provider's inverted
 * "changed" flag.
 */
public class KnoxExchangePolicy extends AbstractKnoxPolicy {
    private List<ExchangeAccount> mExchangeAccounts;

    public KnoxExchangePolicy(List<ExchangeAccount> exchangeAccounts) {
        mExchangeAccounts = exchangeAccounts;
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isExchangePolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setExchangePolicyChanged(!policyApplied);
    }

    public List<ExchangeAccount> getExchangeAccounts() {
        return mExchangeAccounts;
    }
}
