package com.telravio.android.workflow.gateway;

import com.telravio.android.workflow.Node;

import java.util.List;

/**
 * A workflow node that chooses its successors. The result of makeDecision is passed to
 * getNextNodes, which matches each value against the triggers given to addOutgoingNode.
 */
public interface Gateway extends Node {
	
	/**
	 * Make decision as results. 
	 */
	public Object[] makeDecision();
	
	/**
	 * Get the next nodes in workflow flow.
	 * @param decisionResult The result which returned by makeDecision().
	 * @return Workflow nodes to be executed in next step.
	 */
	public List<Node> getNextNodes(Object[] decisionResult);
	
	/**
	 * Add outgoing node with default decision factor.
	 * @param node Node will be executed after current node executed.
	 */
	public Gateway addOutgoingNode(Node node);

	/**
	 * Add outgoing node with decision factor as condition to decide whether
	 * the outgoing node can be executed or not.
	 */
	public Gateway addOutgoingNode(Object nodeTrigger, Node node);
	
}
