/*
 * Delivers string messages to the listeners registered under a workflow ID, switching to the main
 * looper first. sendMsg only posts a message carrying the ID and the text. The anonymous handler
 * unpacks them and calls each listener registered for that ID.
 */
package com.telravio.android.workflow.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telravio.android.workflow.listener.WorkflowMsgListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultWorkflowMessageManager implements WorkflowMessageManager {
	
	protected static final int MSG_SEND_MSG = 1;
	
	protected Map<String, List<WorkflowMsgListener>> mMsgListeners;
	protected Handler mHandler;
	
	public DefaultWorkflowMessageManager(){
		mMsgListeners = new HashMap<String, List<WorkflowMsgListener>>();
		// The handler is bound to the main looper, so onReceivedMsg runs on the UI thread.
		mHandler = new Handler(Looper.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case MSG_SEND_MSG:
					Object[] data = (Object[]) msg.obj;
					// Calls toString() on both entries, so a null workflow ID or message throws
					// here on the main thread rather than in sendMsg.
					notifyMsgListeners(data[0].toString(), data[1].toString());
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};
	}

	@Override
	public void addMsgListener(String workflowId, WorkflowMsgListener listener) {
		synchronized(mMsgListeners){
			List<WorkflowMsgListener> listeners = mMsgListeners.get(workflowId);
			if(listeners == null){
				listeners = new ArrayList<WorkflowMsgListener>();
				mMsgListeners.put(workflowId, listeners);
			}
			// Duplicates are rejected, so a listener hears each message once for a given ID.
			if(!listeners.contains(listener)){
				listeners.add(listener);
			}
		}
	}

	@Override
	public void removeMsgListener(String workflowId,
			WorkflowMsgListener listener) {
		synchronized(mMsgListeners){
			List<WorkflowMsgListener> listeners = mMsgListeners.get(workflowId);
			if(listeners != null && listeners.contains(listener)){
				listeners.remove(listener);
			}
		}
	}

	@Override
	public void sendMsg(String workflowId, String messag) {
		Message msg = mHandler.obtainMessage(MSG_SEND_MSG);
		msg.obj = new Object[]{workflowId, messag};
		mHandler.sendMessage(msg);
	}
	
	private void notifyMsgListeners(String workflowId, String msg){
		synchronized(mMsgListeners){
			List<WorkflowMsgListener> listeners = mMsgListeners.get(workflowId);
			if(listeners != null){
				// Iterates a copy so a listener can unregister itself from inside onReceivedMsg.
				for(WorkflowMsgListener l : new ArrayList<WorkflowMsgListener>(listeners)){
					l.onReceivedMsg(msg);
				}
			}
		}
	}

}
