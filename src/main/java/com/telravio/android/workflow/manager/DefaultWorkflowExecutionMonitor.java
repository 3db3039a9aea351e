/*
 * Records each workflow's status and forwards lifecycle notifications to listeners on the main
 * looper. Each notify method updates the shared WorkflowStatus map on the caller's thread, then
 * posts a message. CallbackHandler later calls the listeners registered for that workflow first,
 * then the global ones. Only notifyWorkflowStarted creates a status entry, so the other notify
 * methods change no status for an unknown ID but still notify listeners. The node callbacks look
 * up listeners by the node's own workflow ID.
 */
package com.telravio.android.workflow.manager;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowStatus;
import com.telravio.android.workflow.listener.WorkflowListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultWorkflowExecutionMonitor implements WorkflowExecutionMonitor {
	
	/**
	 * Message codes for CallbackHandler; each message carries its payload in msg.obj.
	 */
	protected static final int MSG_WORKFLOW_STARTED = 1;
	protected static final int MSG_WORKFLOW_PRE_EXECUTE = 2;
	protected static final int MSG_WORKFLOW_POST_EXECUTE = 3;
	protected static final int MSG_WORKFLOW_ENDED = 4;
	protected static final int MSG_WORKFLOW_CANCELLED = 5;
	
	/**
	 * Listeners for every workflow; addGlobalWorkflowListener keeps this list free of duplicates.
	 */
	protected List<WorkflowListener> mGlobalListeners;
	/**
	 * Per-workflow listener lists keyed by workflow ID; unlike the global list, these allow
	 * duplicates.
	 */
	protected Map<String, List<WorkflowListener>> mListeners;
	/**
	 * Latest status per workflow ID. This class only adds and updates entries, so a restarted
	 * workflow reuses its old entry.
	 */
	protected Map<String, WorkflowStatus> mWorkflowStatuses;
	protected Handler mHandler;
	
	class CallbackHandler extends Handler {
        public CallbackHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what)
            {
	            case MSG_WORKFLOW_STARTED:
	            	// The workflow ID travels as msg.obj, and toString() recovers the String.
	            	notifyListenersWorkflowStarted(msg.obj.toString());
	                break;
	            case MSG_WORKFLOW_PRE_EXECUTE:
	            	notifyListenersPreExecuteNode((Node) msg.obj);
	                break;
	            case MSG_WORKFLOW_POST_EXECUTE:{
	            	// A Message has a single obj slot, so the post-execute message packs the node
	            	// and its result into a two-element array.
	            	Object[] objs = (Object[]) msg.obj;
	            	notifyListenersPostExecuteNode((Node) objs[0], objs[1]);
	                break;
	            }
	            case MSG_WORKFLOW_ENDED:
	            	notifyListenersWorkflowEnded(msg.obj.toString());
	                break;
	            case MSG_WORKFLOW_CANCELLED:
	            	notifyListenersWorkflowCancelled(msg.obj.toString());
	            	break;
                default:
                	super.handleMessage(msg);
	                break;
            }
        }
    }
	
	public DefaultWorkflowExecutionMonitor(){
		// All listener callbacks run on the UI thread, while the notify methods may be called from
		// any thread.
		mHandler = new CallbackHandler(Looper.getMainLooper());
		mGlobalListeners = new ArrayList<WorkflowListener>();
		mListeners = new HashMap<String, List<WorkflowListener>>();
		mWorkflowStatuses = new HashMap<String, WorkflowStatus>();
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void addGlobalWorkflowListener(WorkflowListener listener) {
		synchronized(mGlobalListeners){
			// contains() uses equals(), so adding the same listener twice registers it only once.
			if(!mGlobalListeners.contains(listener)){
				mGlobalListeners.add(listener);
			}
		}
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void removeGlobalWorkflowListener(WorkflowListener listener) {
		synchronized(mGlobalListeners){
			mGlobalListeners.remove(listener);
		}
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void addWorkflowListener(String workflowId, WorkflowListener listener) {
		synchronized(mListeners){
			List<WorkflowListener> ls = mListeners.get(workflowId);
			if(ls == null){
				ls = new ArrayList<WorkflowListener>();
				mListeners.put(workflowId, ls);
			}
			// There is no duplicate check here. A listener added twice gets two callbacks per
			// event, and since remove() drops one occurrence, it needs two removes.
			ls.add(listener);
		}
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void removeWorkflowListener(String workflowId, WorkflowListener listener) {
		synchronized(mListeners){
			List<WorkflowListener> ls = mListeners.get(workflowId);
			if(ls != null){
				ls.remove(listener);
			}
		}
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void notifyWorkflowStarted(String workflowId) {
		synchronized (mWorkflowStatuses) {
			WorkflowStatus ws = mWorkflowStatuses.get(workflowId);
			if(ws == null){
				ws = new WorkflowStatus();
				mWorkflowStatuses.put(workflowId, ws);
			}
			// Every field is reset, so a reused entry drops the metadata left by an earlier ended
			// run.
			ws.workflowId = workflowId;
			ws.statusCode = WorkflowStatus.STATUS_STARTED;
			ws.metaData = null;
		}
		// The status is updated before posting, so a listener that calls getWorkflowStatus inside
		// onWorkflowStarted sees STATUS_STARTED or a later status.
		Message msg = mHandler.obtainMessage(MSG_WORKFLOW_STARTED);
		msg.obj = workflowId;
		mHandler.sendMessage(msg);
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void notifyPreExecuteNode(String workflowId, Node node) {
		synchronized (mWorkflowStatuses) {
			WorkflowStatus ws = mWorkflowStatuses.get(workflowId);
			if(ws != null){
				ws.statusCode = WorkflowStatus.STATUS_EXECUTING;
			}
		}
		Message msg = mHandler.obtainMessage(MSG_WORKFLOW_PRE_EXECUTE);
		msg.obj = node;
		mHandler.sendMessage(msg);
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void notifyPostExecuteNode(String workflowId, Node node, Object result) {
		// Leaves the status map as it is. Listeners later get the ID from node.getWorkflowId().
		Message msg = mHandler.obtainMessage(MSG_WORKFLOW_POST_EXECUTE);
    	msg.obj = new Object[]{node, result};
		mHandler.sendMessage(msg);
	}

	/**
	 * @see WorkflowExecutionMonitor.
	 */
	@Override
	public void notifyWorkflowEnded(String workflowId, Map<String, Object> results) {
		synchronized (mWorkflowStatuses) {
			WorkflowStatus ws = mWorkflowStatuses.get(workflowId);
			if(ws != null){
				ws.statusCode = WorkflowStatus.STATUS_ENDED;
				// The results map is stored by reference, not copied, so later changes by the
				// caller show through getWorkflowStatus.
				ws.metaData = results;
			}
		}
		Message msg = mHandler.obtainMessage(MSG_WORKFLOW_ENDED);
		msg.obj = workflowId;
		mHandler.sendMessage(msg);
	}

	@Override
	public void notifyWorkflowCancelled(String workflowId) {
		synchronized (mWorkflowStatuses) {
			WorkflowStatus ws = mWorkflowStatuses.get(workflowId);
			if(ws != null){
				ws.statusCode = WorkflowStatus.STATUS_CANCELLED;
				// Clears metadata as start does, so only an ended status carries results.
				ws.metaData = null;
			}
		}
		Message msg = mHandler.obtainMessage(MSG_WORKFLOW_CANCELLED);
		msg.obj = workflowId;
		mHandler.sendMessage(msg);
	}

	@Override
	public WorkflowStatus getWorkflowStatus(String workflowId) {
		synchronized (mWorkflowStatuses) {
			// Returns the shared status object itself, not a snapshot, so its fields can change
			// under a concurrent notify call.
			return mWorkflowStatuses.get(workflowId);
		}
	}
	
	private void notifyListenersWorkflowStarted(String workflowId){
		synchronized(mListeners){
			List<WorkflowListener> ls = mListeners.get(workflowId);
			if(ls != null){
				// Iterating a copy lets a callback add or remove listeners without a
				// ConcurrentModificationException. The lock stays held, so registration from other
				// threads waits until the callbacks finish.
				for(WorkflowListener l : new ArrayList<WorkflowListener>(ls)){
					l.onWorkflowStarted(workflowId);
				}
			}
		}
		// In all five dispatch methods, per-workflow listeners hear an event before global ones.
		synchronized(mGlobalListeners){
			for(WorkflowListener l : new ArrayList<WorkflowListener>(mGlobalListeners)){
				l.onWorkflowStarted(workflowId);
			}
		}
	}
	
	private void notifyListenersPreExecuteNode(Node node){
		Node n = node;
		synchronized(mListeners){
			// The key is the node's workflow ID, so if it differs from the ID given to
			// notifyPreExecuteNode, that other workflow's listeners are called.
			List<WorkflowListener> ls = mListeners.get(n.getWorkflowId());
			if(ls != null){
				for(WorkflowListener l: new ArrayList<WorkflowListener>(ls)){
					l.preExecuteNode(n.getWorkflowId(), n);
				}
			}
		}
		synchronized(mGlobalListeners){
			for(WorkflowListener l: new ArrayList<WorkflowListener>(mGlobalListeners)){
				l.preExecuteNode(n.getWorkflowId(), n);
			}
		}
	}
	
	private void notifyListenersPostExecuteNode(Node node, Object result){
		Node n = node;
		synchronized(mListeners){
			List<WorkflowListener> ls = mListeners.get(n.getWorkflowId());
			if(ls != null){
				for(WorkflowListener l: new ArrayList<WorkflowListener>(ls)){
					l.postExecuteNode(n.getWorkflowId(), n, result);
				}
			}
		}
		synchronized(mGlobalListeners){
			for(WorkflowListener l: new ArrayList<WorkflowListener>(mGlobalListeners)){
				l.postExecuteNode(n.getWorkflowId(), n, result);
			}
		}
	}
	
	private void notifyListenersWorkflowEnded(String workflowId){
		synchronized(mListeners){
			List<WorkflowListener> ls = mListeners.get(workflowId);
			if(ls != null){
				for(WorkflowListener l : new ArrayList<WorkflowListener>(ls)){
					l.onWorkflowEnded(workflowId);
				}
			}
		}
		synchronized(mGlobalListeners){
			for(WorkflowListener l : new ArrayList<WorkflowListener>(mGlobalListeners)){
				l.onWorkflowEnded(workflowId);
			}
		}
	}
	
	private void notifyListenersWorkflowCancelled(String workflowId){
		synchronized(mListeners){
			List<WorkflowListener> listeners = mListeners.get(workflowId);
			if(listeners != null){
				for(WorkflowListener l : new ArrayList<WorkflowListener>(listeners)){
					l.onWorkflowCancelled(workflowId);
				}
			}
		}
		synchronized(mGlobalListeners){
			for(WorkflowListener l: new ArrayList<WorkflowListener>(mGlobalListeners)){
				l.onWorkflowCancelled(workflowId);
			}
		}
	}

}
