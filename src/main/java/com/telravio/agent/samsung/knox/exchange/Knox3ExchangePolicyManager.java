/*
 * Knox3ExchangePolicyManager binds the shared manager base to a Knox3Manager and supplies
 * ExchangePolicyNewImpl as its Exchange policy.
 */
package com.telravio.agent.samsung.knox.exchange;

import com.telravio.agent.samsung.knox.agent.Knox3Manager;

public class Knox3ExchangePolicyManager extends AbstractKnoxExchangePolicyManager<Knox3Manager> {
	
	public Knox3ExchangePolicyManager(Knox3Manager knoxManager) {
		super(knoxManager);
	}

	@Override
	protected IExchangePolicy provideExchangeAccountPolicy() {
		return new ExchangePolicyNewImpl(getKnoxManger());
	}
}
