/*
 * A one-step workflow, named by NAME, that runs an EnrollFailedTask and then reaches its end node,
 * without the UnenrollTask that UnenrollmentFlow uses.
 */
package com.telravio.directcontrol.enrollment.flow;

import com.telravio.android.workflow.EndNode;
import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowDefinition;

public class LightUnenrollmentFlow implements WorkflowDefinition {
	public final static String NAME = "light-unenrollment-flow";

	@Override
	public String getWorkflowName() {
		return NAME;
	}

	@Override
	public Node getDefinitionGraph() {
		return new EnrollFailedTask().connect(new EndNode());
	}
}
