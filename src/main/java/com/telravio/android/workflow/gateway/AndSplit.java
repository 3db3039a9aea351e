/*
 * Chooses every registered outgoing key, so all branches follow.
 */
package com.telravio.android.workflow.gateway;

public class AndSplit extends AbstractGateway implements Split {
	
	public Object[] makeDecision(){
		return mNextNodes.keySet().toArray();
	}

}
