/*
 * Picks one branch keyed by the "_result" metadata entry; when that entry is missing, the key -1
 * is used and matches only a node registered under -1.
 */
package com.telravio.android.workflow.gateway;

import com.telravio.agent.samsung.utils.LogUtil;

public class XorSplit extends AbstractGateway implements Split {
	
	private static final String TAG = "XorSplit";
	
	public Object[] makeDecision() {
		Object result = mMetaData.get("_result");
		LogUtil.debug(TAG, "Result from last node: " + result);
		return (result != null) ? new Object[]{result} : new Object[]{-1};
	}

}
