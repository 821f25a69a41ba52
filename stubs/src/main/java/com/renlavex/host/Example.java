/*
 * Stand-in LIMS server (not the real one): the example start. It does the server's part: loads the
 * built plugins, sets up two data types with records and a workflow whose first task carries
 * SET STATUS READY SUBMIT and CLOSE WORKFLOW, submits that task and prints what came back.
 */
package com.renlavex.host;

import com.renlavex.api.plugin.PluginResult;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveTask;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;

import java.util.List;
import java.util.Map;

public class Example {
	public static void main(String[] args) {
		Server server = new Server();
		PluginHost host = new PluginHost(server).load();
		System.out.println("Loaded " + host.getDescriptors().size() + " plugin classes");

		server.defineDataType("Experiment", "Experiment", Field.of("ActiveWorkflowId", Field.Type.LONG));
		server.defineDataType("Sample", "Sample", Field.of("SampleId", Field.Type.STRING), Field.of("Volume", Field.Type.DOUBLE));
		server.allowChild("Experiment", "Sample");
		User user = server.addUser("tech", "Lab Technicians", "tech@localhost");
		List<com.renlavex.api.datarecord.DataRecord> samples = List.of(
				server.addRecord("Sample", Map.of("SampleId", "S-001", "Volume", 10.0), user),
				server.addRecord("Sample", Map.of("SampleId", "S-002", "Volume", 12.5), user));

		Workflow workflow = server.addWorkflow("Sample Prep", Map.of(), "Prepares samples.");
		workflow.addTask("Check In", "Action", "Sample", Map.of("SET STATUS READY SUBMIT", "QC", "CLOSE WORKFLOW", ""));
		workflow.addTask("QC", "Data Collection", "Sample", Map.of("SET STATUS OF THIS", "QC"));
		ActiveWorkflow active = server.launch(workflow, user);
		ActiveTask checkIn = active.getActiveTaskList().get(0);
		checkIn.addAttachedDataRecords(samples);

		PluginHost.Run run = host.taskSubmit(active, checkIn, user);
		System.out.println("Submit of '" + checkIn.getTaskName() + "' passed: " + run.passed());
		for (PluginHost.Ran ran : run.ran()) {
			PluginResult r = ran.result();
			System.out.println("  " + ran.plugin() + " -> passed " + r.isPassed()
					+ (r.getDirective() == null ? "" : ", directive " + r.getDirective().getClass().getSimpleName()));
		}
		for (ActiveTask task : active.getActiveTaskList()) {
			System.out.println("Task '" + task.getTaskName() + "' status " + task.getStatus());
		}
	}
}
