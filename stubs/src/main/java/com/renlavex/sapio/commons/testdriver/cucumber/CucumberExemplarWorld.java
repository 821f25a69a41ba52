/*
 * Stand-in for the maker's test driver (not the real one): the world the cucumber steps share: a
 * stand-in server with the built plugins loaded, the user the steps run as, the managers they use,
 * and the records and notebook experiments the scenario names by test id.
 */
package com.renlavex.sapio.commons.testdriver.cucumber;

import com.renlavex.api.datamgmtserver.DataMgmtServer;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.datarecord.DataRecordManager;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookmanager.NotebookExperimentManager;
import com.renlavex.api.plugin.PluginPoint;
import com.renlavex.api.user.User;
import com.renlavex.host.PluginHost;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.recordmodel.main.RecordModelManager;
import com.renlavex.sapio.commons.exemplar.recordmodel.record.RecordModelInstanceManager;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.util.HashMap;
import java.util.Map;

public class CucumberExemplarWorld {
	public final Server server;
	public final PluginHost host;
	public final User user;
	public final DataMgmtServer dataMgmtServer;
	public final DataRecordManager dataRecordManager;
	public final RecordModelInstanceManager instMan;
	public final NotebookExperimentManager notebookMan;
	public final TestManager testMan;
	/** The records the scenario made, by their test id. */
	public final Map<String, DataRecord> dataRecordByTestId = new HashMap<>();
	private final Map<String, NotebookExperiment> notebookExperimentByTestId = new HashMap<>();

	/** A world on a new stand-in server with the built plugins, run as the user "cucumber". */
	public CucumberExemplarWorld() {
		this(new PluginHost(new Server()).load(), null);
	}

	/** A world on the host's server, run as the user (a new user "cucumber" when none is given). */
	public CucumberExemplarWorld(PluginHost host, User user) {
		this.host = host;
		this.server = host.getServer();
		this.user = user != null ? user : server.addUser("cucumber", "Lab", "cucumber@localhost");
		this.dataMgmtServer = new DataMgmtServer(server);
		this.dataRecordManager = new DataRecordManager(server);
		this.instMan = new ManagerContext(host.context(PluginPoint.TASKENTRY, this.user)).getManager(RecordModelManager.class).getInstanceManager();
		this.notebookMan = new NotebookExperimentManager(server);
		this.testMan = new TestManager(server);
	}

	/** The notebook experiment of the test id, started (owned by the world's user) the first time it is named. */
	public NotebookExperiment getNotebookExperimentByTestId(String testId) {
		return notebookExperimentByTestId.computeIfAbsent(testId, id -> server.addNotebookExperiment(id, user));
	}
}
