/*
 * Queues named events with their metadata and delivers them on the main looper to listeners
 * registered under the same name. sendEvent can be called from any thread: it appends to the queue
 * and posts a wake-up message, and the handler then drains the whole queue. The single-value
 * overloads wrap their value under the "_result" key, which XorSplit reads to choose a branch.
 */
package com.telravio.android.workflow.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.workflow.WorkflowEvent;
import com.telravio.android.workflow.listener.WorkflowEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DefaultWorkflowEventManager implements WorkflowEventManager {
	
	private static final String TAG = "DefaultWorkflowEventManager";
	protected static final int MSG_EXECUTE_EVENT = 1;
	
	/**
	 * Listener lists keyed by event name. Each list is created on the first add, and access is
	 * guarded by locking this map.
	 */
	protected Map<String, List<WorkflowEventListener>> mEventListeners;
	protected Queue<WorkflowEvent> mEventQueue;
	protected Handler mHandler;
	
	class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
	            case MSG_EXECUTE_EVENT:
	            	executeEvents();
	                break;
            }
        }
    }
	
	public DefaultWorkflowEventManager(){
		// Bound to the main looper, so listeners run on the UI thread whichever thread sent the
		// event.
		mHandler = new CallbackHandler(Looper.getMainLooper());
		mEventListeners = new HashMap<String, List<WorkflowEventListener>>();
		mEventQueue = new LinkedList<WorkflowEvent>();
	}

	/**
	 * @see WorkflowEventManager
	 */
	@Override
	public void addEventListener(String eventName, WorkflowEventListener listener) {
		synchronized(mEventListeners){
			List<WorkflowEventListener> listeners = mEventListeners.get(eventName);
			if(listeners == null){
				listeners = new ArrayList<WorkflowEventListener>();
				mEventListeners.put(eventName, listeners);
			}
			// Duplicates are not checked, so a listener added twice is called twice per event and
			// needs two removes.
			listeners.add(listener);
		}
	}

	/**
	 * @see WorkflowEventManager
	 */
	@Override
	public void removeEventListener(String eventName,
			WorkflowEventListener listener) {
		synchronized(mEventListeners){
			List<WorkflowEventListener> listeners = mEventListeners.get(eventName);
			if(listeners != null){
				listeners.remove(listener);
			}
		}
	}

	/**
	 * @see WorkflowEventManager
	 */
	@Override
	public void sendEvent(String eventName, Map<String, Object> metaData) {
		LogUtil.info(TAG, "Sending event: " + eventName);
		synchronized (mEventQueue) {
			mEventQueue.add(new WorkflowEvent(eventName, metaData));
			// One message is posted per event, but executeEvents empties the whole queue, so a
			// later message may find nothing left to deliver.
			mHandler.sendEmptyMessage(MSG_EXECUTE_EVENT);
		}
	}
	
	@Override
	public void sendEvent(String eventName, int simpleData) {
		Map<String, Object> metaData = new HashMap<String, Object>();
		// The int is autoboxed under "_result", so XorSplit receives an Integer key, e.g. 2
		// selects the node added with trigger Integer 2.
		metaData.put("_result", simpleData);
		sendEvent(eventName, metaData);
	}

	@Override
	public void sendEvent(String eventName, boolean simpleData) {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("_result", simpleData);
		sendEvent(eventName, metaData);
	}

	@Override
	public void sendEvent(String eventName, String simpleData) {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("_result", simpleData);
		sendEvent(eventName, metaData);
	}

	@Override
	public void sendEvent(String eventName) {
		// Uses an empty map rather than null, so listeners of this overload always get a non-null
		// metaData.
		Map<String, Object> metaData = new HashMap<String, Object>();
		sendEvent(eventName, metaData);
	}
	
	private void executeEvents(){
		synchronized (mEventQueue) {
			while(!mEventQueue.isEmpty()) {
				WorkflowEvent event = mEventQueue.poll();
				LogUtil.debug(TAG, "Notify event listener for event: " + event.eventName);
				synchronized(mEventListeners){
					List<WorkflowEventListener> listeners = mEventListeners.get(event.eventName);
					if(listeners != null){
						// Iterating a copy lets a listener unregister itself during the callback.
						// Both locks stay held, so a sendEvent from another thread waits until
						// delivery ends. An event sent from inside a callback on this thread
						// re-enters the lock and is delivered in the same drain.
						for(WorkflowEventListener l : new ArrayList<WorkflowEventListener>(listeners)){
							l.onReceivedEvent(event.eventName, event.metaData);
						}
					}
				}
			}
		}
	}

}
