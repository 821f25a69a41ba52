package com.renlavex;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.user.User;
import com.renlavex.api.workflow.ActiveWorkflow;
import com.renlavex.api.workflow.Workflow;
import com.renlavex.host.Field;
import com.renlavex.host.PluginHost;
import com.renlavex.host.Server;
import org.junit.jupiter.api.BeforeEach;

import java.util.List;
import java.util.Map;

/** A fresh stand-in server with the built plugins loaded, a user and a Sample data type. */
public abstract class LimsTestBase {
	protected Server server;
	protected PluginHost host;
	protected User user;

	/**
	 * Runs before each test, so every test gets its own server and no records carry over between
	 * tests.
	 */
	@BeforeEach
	void startServer() {
		server = new Server();
		host = new PluginHost(server).load();
		user = server.addUser("tech", "Lab", "tech@localhost");
		// Sample starts with only SampleId and Volume; subclasses add the fields they need.
		server.defineDataType("Sample", "Sample", Field.of("SampleId", Field.Type.STRING), Field.of("Volume", Field.Type.DOUBLE));
	}

	protected DataRecord sample(String sampleId) {
		return server.addRecord("Sample", Map.of("SampleId", sampleId), user);
	}

	/** A running workflow of Sample tasks, one per option map. */
	@SafeVarargs
	protected final ActiveWorkflow workflow(Map<String, String> workflowOptions, Map<String, String>... taskOptions) {
		// Tasks are named "Task 1", "Task 2" and so on, in the order of the option maps.
		Workflow workflow = server.addWorkflow("Test Workflow", workflowOptions, "A test workflow.");
		for (int i = 0; i < taskOptions.length; i++) {
			workflow.addTask("Task " + (i + 1), "Action", "Sample", taskOptions[i]);
		}
		return server.launch(workflow, user);
	}

	/** The messages of the given kind the client was shown. */
	protected List<String> shown(String kind) {
		// Keeps the order in which the messages were shown.
		return server.shown.stream().filter(s -> s.kind().equals(kind)).map(Server.Shown::message).toList();
	}
}
