/*
 * Chooses the Exchange manager for this device. A SAFE device gets ExchangeManagerSAFE, an
 * AFW-mode device gets ExchangeManagerAFW, and otherwise the method returns null. A new instance
 * is created on each call.
 */
package com.telravio.directcontrol.exchange.samsung;

import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.exchange.ExchangeManagerAFW;

public final class ExchangeManagerFactory {
	private ExchangeManagerFactory(){}
	public static AbstractExchangeManager getExchangeManager() {
		AbstractExchangeManager exchangeManager = null;
		SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
		if (agentManager.isSAFEDevice()) {
			exchangeManager = new ExchangeManagerSAFE();
		} else if (AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())) {
			exchangeManager = new ExchangeManagerAFW();
		}
		return exchangeManager;
	}
}
