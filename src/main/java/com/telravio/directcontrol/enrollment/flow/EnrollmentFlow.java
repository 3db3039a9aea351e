/*
 * Defines the enrollment workflow as a graph of task nodes in which each task's returned status
 * picks the next node through an XorSplit. It runs from EnrollTask through WelcomeTask,
 * ActivateDATask and ActivateELMTask to PostEnrollmentTask.
 */
package com.telravio.directcontrol.enrollment.flow;

import com.telravio.android.workflow.EndNode;
import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowDefinition;
import com.telravio.android.workflow.gateway.XorSplit;

public class EnrollmentFlow implements WorkflowDefinition {
	public final static String NAME = "enrollment-flow";

	@Override
	public String getWorkflowName() {
		return NAME;
	}

	@Override
	public Node getDefinitionGraph() {
		// The graph is built backwards from its end. postEnrollNode is one shared node reached
		// from two splits, while each failure route gets its own EnrollFailedTask and EndNode.
		Node postEnrollNode = new PostEnrollmentTask().connect(new EndNode());
		Node elmNode = new ActivateELMTask().connect(new XorSplit().addOutgoingNode(3, postEnrollNode)
				.addOutgoingNode(1, new EnrollFailedTask().connect(new EndNode()))
				.addOutgoingNode(2, new EnrollFailedTask().connect(new EndNode()))
				.addOutgoingNode(0, postEnrollNode));
		Node daNode = new ActivateDATask().connect(new XorSplit().addOutgoingNode(3, postEnrollNode)
				.addOutgoingNode(0, elmNode)
				.addOutgoingNode(1, new EnrollFailedTask().connect(new EndNode())));
		// WelcomeTask returns 3 when it skips its screen and 0 after showing it, and both continue
		// to the DA node.
		Node welcomeNode = new WelcomeTask().connect(new XorSplit().addOutgoingNode(3, daNode)
				.addOutgoingNode(0, daNode)
				.addOutgoingNode(1, new EnrollFailedTask().connect(new EndNode())));
		Node enrollNode = new EnrollTask().connect(new XorSplit()
				.addOutgoingNode(1, new EnrollFailedTask().connect(new EndNode()))
				.addOutgoingNode(0, welcomeNode));
		return enrollNode;
	}

}
