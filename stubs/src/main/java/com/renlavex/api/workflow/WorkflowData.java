/* Stand-in for the LIMS server API (not the real server): what a list of workflow templates tells of one. */
package com.renlavex.api.workflow;

public class WorkflowData {
	private final Workflow workflow;

	public WorkflowData(Workflow workflow) {
		this.workflow = workflow;
	}

	public String getWorkflowName() {
		return workflow.getWorkflowName();
	}

	public String getLongDesc() {
		return workflow.getLongDesc();
	}

	public Long getVersion() {
		return workflow.getVersion();
	}
}
