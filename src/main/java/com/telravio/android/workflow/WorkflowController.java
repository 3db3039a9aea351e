package com.telravio.android.workflow;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.workflow.gateway.Gateway;
import com.telravio.android.workflow.manager.WorkflowExecutionMonitor;
import com.telravio.android.workflow.manager.WorkflowThreadManager;
import com.telravio.android.workflow.task.Task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WorkflowController.java
 * <p/>
 * The WorkflowController class, controll workflow status and manage lifecycle of the workflow.
 */
final class WorkflowController {
    private static final String TAG = "WorkflowController";
    /**
     * Managers are read from the engine once, at construction; a later factory change does not
     * reach this controller.
     */
    private WorkflowExecutionMonitor mMonitor = WorkflowEngine.getInstance().getExecutionMonitor();
    private WorkflowThreadManager mThreadManager = WorkflowEngine.getInstance().getThreadManager();
    private WorkflowDefinition mFlowDef;
    private String mWorkflowId;
    /**
     * Guarded by mCancelObject. Once set it is never cleared, so a cancelled controller cannot
     * start again.
     */
    private boolean mCancelled = false;
    private Object mCancelObject = new Object();

    public WorkflowController(WorkflowDefinition flowDef, String workflowId) {
        mFlowDef = flowDef;
        mWorkflowId = workflowId;
    }

    public void start(Map<String, Object> metaData) {
        LogUtil.info(TAG, "Start executing workflow: " + mFlowDef.getWorkflowName());

        // Cannot re-run a cancelled workflow
        synchronized (mCancelObject) {
            if (mCancelled) {
                LogUtil.debug(TAG, "Cannot start the workflow which has been cancelled.");
                mMonitor.notifyWorkflowCancelled(mWorkflowId);
                return;
            }
        }

        // Notify to start the workflow
        mMonitor.notifyWorkflowStarted(mWorkflowId);

        // Execute the workflow definition node graph
        Node startNode = mFlowDef.getDefinitionGraph();

        // A null map keeps the start node's own metadata instead of clearing it.
        if (metaData != null) {
            startNode.setMetaData(metaData);
        }

        executeNode(startNode);
    }

    public void cancel() {
        synchronized (mCancelObject) {
            mCancelled = true;
        }
    }

    /**
     * Recursive: a task or single-branch gateway calls back in on the same thread, so stack depth
     * grows with path length.
     */
    private void executeNode(Node node) {
        if (node != null) {
            LogUtil.info(TAG, "Execute node: " + node.getClass().getName());

            // Check whether the workflow is cancelled
            synchronized (mCancelObject) {
                // Cancellation is only checked between nodes, so a running task finishes before
                // the flag is seen.
                if (mCancelled) {
                    LogUtil.debug(TAG, "Execution cancelled at node: " + node.getClass().getName());
                    mMonitor.notifyWorkflowCancelled(mWorkflowId);
                    return;
                }
            }

            // Notify to execute this node
            mMonitor.notifyPreExecuteNode(mWorkflowId, node);
            // Set before execution so the node can use its id, for example in sendMsg or
            // endWorkflow.
            node.setWorkflowId(mWorkflowId);

            // Execute the node
            if (node instanceof Task) {
                // Execute task
                Task task = (Task) node;
                int result = task.executeTask();

                // Notify this node is done
                mMonitor.notifyPostExecuteNode(mWorkflowId, task, result);

                // Find next node
                Node nextNode = task.getNextNode();
                if (nextNode == null) {
                    // Workflow is incomplete when a node has no next node. Add an end node automatically
                    LogUtil.warning(TAG, "Next node is null, auto create end node for it.");
                    // The new EndNode still receives the task's metadata below, so the monitor
                    // sees the final result.
                    nextNode = new EndNode();
                }

                // Pass task result on to the next node
                Map<String, Object> metaData = task.getMetaData();
                // The result goes into the task's own map, and the next node gets that same map,
                // not a copy.
                metaData.put(Node.META_DATA_RESULT, result);
                nextNode.setMetaData(metaData);

                // Continue to execute next node
                executeNode(nextNode);
            } else if (node instanceof Gateway) {
                // Execute gateway
                Gateway gateway = (Gateway) node;
                Object[] triggers = gateway.makeDecision();
                mMonitor.notifyPostExecuteNode(mWorkflowId, gateway, triggers);

                // Find next node
                List<Node> nextNodes = gateway.getNextNodes(triggers);
                // A null list ends this path with no EndNode, so no end notification is sent; an
                // empty list starts nothing.
                if (nextNodes != null) {
                    // Single node is handled in same thread and multiple node is handled in separated thread
                    if (nextNodes.size() == 1) {
                        Node next = nextNodes.get(0);
                        next.setMetaData(gateway.getMetaData());
                        executeNode(next);
                    } else {
                        for (Node n : nextNodes) {
                            final Node fn = n;
                            Map<String, Object> branchMetaData = gateway.getMetaData();
                            fn.setMetaData(branchMetaData == null ? null
                                    : new HashMap<String, Object>(branchMetaData));
                            mThreadManager.executeOnBackgroundThread(new Runnable() {
                                @Override
                                public void run() {
                                    executeNode(fn);
                                }
                            });
                        }
                    }
                } else {
                    LogUtil.debug(TAG, "Next node [trigger=" + triggers + "] is null, ignored");
                }
            } else if (node instanceof EndNode) {
                // End of executing the workflow
                LogUtil.info(TAG, "Execution ended with EndNode");
                EndNode endNode = (EndNode) node;
                endNode.endWorkflow();
                // endWorkflow notifies the end before this post-execute call, so listeners see the
                // end first.
                mMonitor.notifyPostExecuteNode(mWorkflowId, endNode, null);
            } else {
                LogUtil.warning(TAG, "Unknown node type:" + node.getClass().getName());
            }
        }
    }
}
