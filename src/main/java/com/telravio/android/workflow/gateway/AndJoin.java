/*
 * Releases every outgoing key only on the call that brings the count up to the number of incoming
 * nodes; other calls return an empty decision.
 */
package com.telravio.android.workflow.gateway;

public class AndJoin extends AbstractGateway implements Join {
	
	private Object mCountLock = new Object();
	private int mCount = 0;
	
	@Override
	public Object[] makeDecision() {
		synchronized (mCountLock) {
			mCount ++;
			if(mCount == mIncomingNodes.size()){
				return mNextNodes.keySet().toArray(new Object[0]);
			}
		}
		return new Object[]{};
	}

}
