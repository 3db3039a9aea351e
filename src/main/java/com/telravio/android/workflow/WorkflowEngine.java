/*
 * Process-wide singleton that registers workflow definitions by name, starts each run on a
 * background thread under a fresh UUID, and lets callers cancel a run or block until it
 * terminates. Each run gets its own WorkflowController stored by id; the controller walks the node
 * graph and reports to the execution monitor, which waitForWorkflowTerminated queries and listens
 * to. The managers come from a WorkflowFactory and are read by nodes and controllers through the
 * getters.
 */
package com.telravio.android.workflow;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.workflow.listener.WorkflowListener;
import com.telravio.android.workflow.listener.WorkflowListenerAdapter;
import com.telravio.android.workflow.manager.WorkflowEventManager;
import com.telravio.android.workflow.manager.WorkflowExecutionMonitor;
import com.telravio.android.workflow.manager.WorkflowMessageManager;
import com.telravio.android.workflow.manager.WorkflowThreadManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * WorkflowEngine.java
 * <p/>
 * The WorkflowEngine class (singletone) is used for manage and execute workflow
 */
public final class WorkflowEngine {
    private static final String TAG = "WorkflowEngine";
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a partly
     * constructed engine.
     */
    private static volatile WorkflowEngine sInstance = null;

    /**
     * Keyed by workflow name; registering a second definition with the same name replaces the
     * first.
     */
    private Map<String, WorkflowDefinition> mFlowDefs = new HashMap<String, WorkflowDefinition>();
    /**
     * Guarded by synchronizing on the map itself in executeWorkflow and getController.
     */
    private Map<String, WorkflowController> mFlowControllers = new HashMap<String, WorkflowController>();
    /**
     * Held weakly so the engine does not keep an Android Context alive after its owner is gone.
     */
    private WeakReference<Context> mWeakContext;

    // Work flow service managers
    private WorkflowExecutionMonitor mExecutionMonitor;
    private WorkflowEventManager mEventManager;
    private WorkflowThreadManager mThreadManager;
    private WorkflowMessageManager mMessageManager;

    private WorkflowEngine() {
        // Installs the default managers so the getters return them from the first getInstance
        // call.
        setWorkflowFactory(null);
    }

    public static WorkflowEngine getInstance() {
        if (sInstance == null) {
            synchronized (WorkflowEngine.class) {
                if (sInstance == null) {
                    sInstance = new WorkflowEngine();
                }
            }
        }

        return sInstance;
    }

    /**
     * Replaces all four managers at once; null recurses once with DefaultWorkflowFactory.
     * Controllers created earlier keep the monitor and thread manager they read at construction.
     */
    public void setWorkflowFactory(WorkflowFactory factory) {
        if (factory != null) {
            mExecutionMonitor = factory.createExecutionMonitor();
            mEventManager = factory.createEventManager();
            mMessageManager = factory.createMessageManager();
            mThreadManager = factory.createThreadManager();
        } else {
            setWorkflowFactory(new DefaultWorkflowFactory());
        }
    }

    public WorkflowExecutionMonitor getExecutionMonitor() {
        return mExecutionMonitor;
    }

    public WorkflowEventManager getEventManager() {
        return mEventManager;
    }

    public WorkflowMessageManager getMessageManager() {
        return mMessageManager;
    }

    public WorkflowThreadManager getThreadManager() {
        return mThreadManager;
    }

    public WorkflowEngine registerWorkflow(WorkflowDefinition flowDef) {
        mFlowDefs.put(flowDef.getWorkflowName(), flowDef);
        return this;
    }

    public String executeWorkflow(WorkflowDefinition flowDef) {
        registerWorkflow(flowDef);
        return executeWorkflow(flowDef.getWorkflowName());
    }

    public String executeWorkflow(WorkflowDefinition flowDef, Map<String, Object> metaData) {
        registerWorkflow(flowDef);
        return executeWorkflow(flowDef.getWorkflowName(), metaData);
    }

    public String executeWorkflow(String workflowName) {
        return executeWorkflow(workflowName, null);
    }

    /**
     * Records a new controller under a random id, queues controller.start on the thread manager
     * and returns the id at once, usually before the first node runs; an unregistered name throws
     * RuntimeException. A non-null metadata map becomes the start node's metadata.
     */
    public String executeWorkflow(String workflowName, final Map<String, Object> metaData) {
        WorkflowDefinition flowDef = mFlowDefs.get(workflowName);
        if (flowDef == null) {
            throw new RuntimeException("Workflow with name=" + workflowName + " is not registered.");
        }

        // Generate a new work flow workflowId for this execution
        final String workflowId = assignNewWorkflowId();

        // Create workflow controller
        final WorkflowController controller = new WorkflowController(flowDef, workflowId);

        // Save controller with workflowId
        synchronized (mFlowControllers) {
            mFlowControllers.put(workflowId, controller);
        }

        // Execute workflow on background thread
        mThreadManager.executeOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                controller.start(metaData);
            }
        });

        return workflowId;
    }

    /**
     * Only sets the controller's flag; the run stops before the next node it reaches, while a task
     * already executing finishes. An unknown id throws RuntimeException.
     */
    public void cancelWorkflow(String workflowId) {
        WorkflowController controller = getController(workflowId);
        controller.cancel();
    }

    /**
     * Returns the status immediately if the run has already ended or been cancelled; otherwise
     * waits for either event, up to timeout milliseconds when timeout is positive and without
     * limit otherwise. The result can still be non-terminal after a timeout or interrupt, or null
     * if the monitor has no record.
     */
    public WorkflowStatus waitForWorkflowTerminated(String workflowId, long timeout) {
        WorkflowStatus status = mExecutionMonitor.getWorkflowStatus(workflowId);

        // If the workflow is not completed, wait it until completed
        if ((status == null)
                || (status.statusCode != WorkflowStatus.STATUS_ENDED)
                && (status.statusCode != WorkflowStatus.STATUS_CANCELLED)) {
            // Listen to workflow ended event
            final Object waitObj = new Object();
            WorkflowListener listener = new WorkflowListenerAdapter() {
                @Override
                public void onWorkflowEnded(String workflowId) {
                    synchronized (waitObj) {
                        waitObj.notifyAll();
                    }
                }

                @Override
                public void onWorkflowCancelled(String workflowId) {
                    synchronized (waitObj) {
                        waitObj.notifyAll();
                    }
                }
            };
            // The listener is added before the second check, and its notifyAll needs the lock this
            // thread holds until wait releases it, so an end occurring between the two checks is
            // not missed.
            mExecutionMonitor.addWorkflowListener(workflowId, listener);

            // Wait for workflow to be completed
            synchronized (waitObj) {
                try {
                    WorkflowStatus current = mExecutionMonitor.getWorkflowStatus(workflowId);
                    if ((current == null)
                            || (current.statusCode != WorkflowStatus.STATUS_ENDED)
                            && (current.statusCode != WorkflowStatus.STATUS_CANCELLED)) {
                        if (timeout > 0) {
                            waitObj.wait(timeout);
                        } else {
                            waitObj.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    LogUtil.warning(TAG, e);
                    // Restores the interrupt flag so callers still see the interruption.
                    Thread.currentThread().interrupt();
                }
            }

            // Stop listening and read again the workflow status
            mExecutionMonitor.removeWorkflowListener(workflowId, listener);
            // Read again so the result reflects the latest state however the wait ended.
            status = mExecutionMonitor.getWorkflowStatus(workflowId);
        }

        return status;
    }

    public WorkflowStatus waitForWorkflowTerminated(String workflowId) {
        return waitForWorkflowTerminated(workflowId, 0);
    }

    public void attachContext(Context context) {
        if (mWeakContext != null) {
            mWeakContext.clear();
        }

        mWeakContext = new WeakReference<Context>(context);
    }

    public void detachContext() {
        if (mWeakContext != null) {
            mWeakContext.clear();
        }
        mWeakContext = null;
    }

    public Context getCurrentContext() {
        // Null when no context is attached or the attached one has been garbage collected.
        return mWeakContext == null ? null : mWeakContext.get();
    }

    private WorkflowController getController(String workflowId) {
        synchronized (mFlowControllers) {
            WorkflowController controller = mFlowControllers.get(workflowId);
            if (controller == null) {
                throw new RuntimeException("Workflow id is not exist.");
            }

            return controller;
        }
    }

    private String assignNewWorkflowId() {
        return UUID.randomUUID().toString();
    }
}
