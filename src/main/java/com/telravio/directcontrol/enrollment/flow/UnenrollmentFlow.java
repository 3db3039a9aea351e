/*
 * A single-step workflow that runs UnenrollTask and then ends; UnenrollTask always returns 0, so
 * no split is needed.
 */
package com.telravio.directcontrol.enrollment.flow;

import com.telravio.android.workflow.EndNode;
import com.telravio.android.workflow.Node;
import com.telravio.android.workflow.WorkflowDefinition;

public class UnenrollmentFlow implements WorkflowDefinition {
	public final static String NAME = "unenrollment-flow";

	@Override
	public String getWorkflowName() {
		return NAME;
	}

	@Override
	public Node getDefinitionGraph() {
		return new UnenrollTask().connect(new EndNode());
	}
}
