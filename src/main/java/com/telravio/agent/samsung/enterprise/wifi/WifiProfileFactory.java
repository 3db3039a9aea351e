/*
 * Picks a builder for the running version. isKnox27OrPlus is checked before isKnox25OrPlus so the
 * newer match wins, and otherwise WifiProfileBelow55 is used.
 */
package com.telravio.agent.samsung.enterprise.wifi;

import com.telravio.agent.samsung.KnoxVersionUtil;

public class WifiProfileFactory {
	public static WifiProfile newInstance() {
		if (KnoxVersionUtil.isKnox27OrPlus()) {
			return new WifiProfile57OrAbove();
		} else if (KnoxVersionUtil.isKnox25OrPlus()) {
			return new WifiProfile55OrAbove();
		}
		return new WifiProfileBelow55();
	}
}
