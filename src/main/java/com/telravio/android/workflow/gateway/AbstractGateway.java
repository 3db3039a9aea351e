/*
 * Keeps outgoing nodes keyed by trigger in insertion order, and turns a subclass's decision keys
 * into the next nodes to run.
 */
package com.telravio.android.workflow.gateway;

import com.telravio.android.workflow.AbstractNode;
import com.telravio.android.workflow.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractGateway extends AbstractNode implements Gateway {
	
	protected Map<Object, Node> mNextNodes;
	
	protected AbstractGateway(){
		mNextNodes = new LinkedHashMap<Object, Node>();
	}
		
	@Override
	public List<Node> getNextNodes(Object[] decisionResult) {
		// A null decision returns null, not an empty list. Keys with no mapped node are skipped.
		if(decisionResult == null){
			return null;
		}
		List<Node> result = new ArrayList<Node>();
		for(Object o : decisionResult){
			Node n = mNextNodes.get(o);
			if(n != null){
				result.add(n);
			}
		}
		return result;
	}
	
	/**
	 * @see Gateway
	 */
	@Override
	public Gateway addOutgoingNode(Node node) {
		return addOutgoingNode(null, node);
	}
	
	/**
	 * @see Gateway
	 */
	@Override
	public Gateway addOutgoingNode(Object nodeTrigger, Node node){
		// Without a trigger, the node's toString() becomes the key, so a later node with the same
		// string replaces the earlier one.
		Object key = (nodeTrigger == null) ? node.toString() : nodeTrigger;
		mNextNodes.put(key, node);
		node.addIncomingNode(this);
		return this;
	}

}
