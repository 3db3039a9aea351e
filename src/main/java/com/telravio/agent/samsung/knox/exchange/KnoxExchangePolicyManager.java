/*
 * KnoxExchangePolicyManager binds the shared manager base to a Knox1Manager and supplies
 * ExchangePolicyOldImpl, built from getKnoxManger(), as its Exchange policy.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.agent.Knox1Manager;

public final class KnoxExchangePolicyManager extends AbstractKnoxExchangePolicyManager<Knox1Manager> {
    public KnoxExchangePolicyManager(Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    protected IExchangePolicy provideExchangeAccountPolicy() {
        return new ExchangePolicyOldImpl(getKnoxManger());
    }
}
