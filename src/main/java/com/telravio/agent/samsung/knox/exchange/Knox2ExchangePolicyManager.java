/*
 * Knox2ExchangePolicyManager binds the shared manager base to a Knox2Manager and supplies
 * ExchangePolicyKnox2Impl as its Exchange policy.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.agent.Knox2Manager;

public final class Knox2ExchangePolicyManager extends AbstractKnoxExchangePolicyManager<Knox2Manager> {
	
	public Knox2ExchangePolicyManager(Knox2Manager knoxManager) {
		super(knoxManager);
	}

	@Override
	protected IExchangePolicy provideExchangeAccountPolicy() {
		return new ExchangePolicyKnox2Impl(getKnoxManger());
	}
}
