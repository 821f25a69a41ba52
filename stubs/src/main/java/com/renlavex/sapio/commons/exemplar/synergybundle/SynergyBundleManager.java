/* Stand-in for the maker's exemplar library (not the real library): changes the server's workflows for a bundle being imported. */
package com.renlavex.sapio.commons.exemplar.synergybundle;

import com.renlavex.api.workflow.Task;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SynergyBundleManager {
	private final ExemplarContext context;

	public SynergyBundleManager(ExemplarContext context) {
		this.context = context;
	}

	/**
	 * Puts the named tasks of the workflow at their places (1 first) before the bundle's import
	 * upgrades it: a task the workflow lacks is added there (a Data Collection task with no data
	 * type until the import gives it one), one it has is moved there. No workflow of the name: no
	 * change.
	 */
	public void preSynergyUpgradeSetTasksForWorkflow(String workflowName, AbstractSynergyBundle bundle, String templateWorkflowName,
			String workflowCategory, Map<String, Integer> taskNameToOrderMap) {
		for (Workflow workflow : context.getDataMgmtServer().getServer().getWorkflows()) {
			if (!workflow.getWorkflowName().equals(workflowName)) {
				continue;
			}
			List<Task> tasks = workflow.getTaskList();
			List<Map.Entry<String, Integer>> wanted = new ArrayList<>(taskNameToOrderMap.entrySet());
			wanted.sort(Map.Entry.comparingByValue());
			for (Map.Entry<String, Integer> e : wanted) {
				Task task = tasks.stream().filter(t -> t.getTaskName().equals(e.getKey())).findFirst().orElse(null);
				if (task == null) {
					task = workflow.addTask(e.getKey(), "Data Collection", null, Map.of());
				}
				tasks.remove(task);
				tasks.add(Math.max(0, Math.min(e.getValue() - 1, tasks.size())), task);
			}
		}
	}
}
