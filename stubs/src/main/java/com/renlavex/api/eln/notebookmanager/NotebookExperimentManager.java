/* Stand-in for the LIMS server API (not the real server): finds and stores the stand-in server's notebook experiments. */
package com.renlavex.api.eln.notebookmanager;

import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.TemplateExperimentInfo;
import com.renlavex.api.user.User;
import com.renlavex.api.util.ClientCallbackRMI;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

public class NotebookExperimentManager {
	private final Server server;

	public NotebookExperimentManager(Server server) {
		this.server = server;
	}

	public NotebookExperimentManager(ManagerContext context) {
		this(context.getDataMgmtServer().getServer());
	}

	/** Starts a notebook experiment owned by the user. */
	public NotebookExperiment addNotebookExperiment(String name, User user) throws RemoteException {
		return server.addNotebookExperiment(name, user);
	}

	public NotebookExperiment getNotebookExperiment(Long notebookExperimentId, User user) throws RemoteException {
		return server.notebookExperiments.get(notebookExperimentId);
	}

	/** The experiment whose experiment record has this id, or null. */
	public NotebookExperiment getNotebookExperimentByRecordId(Long recordId, User user) throws RemoteException {
		for (NotebookExperiment e : server.notebookExperiments.values()) {
			if (recordId != null && recordId.equals(e.getExperimentRecordId())) {
				return e;
			}
		}
		return null;
	}

	/** The experiment lives in the stand-in server already; storing it keeps it there. */
	public void storeNotebookExperiment(NotebookExperiment experiment, ClientCallbackRMI clientCallback, User user) throws RemoteException {
		server.notebookExperiments.put(experiment.getNotebookExperimentId(), experiment);
	}

	/** Stores the experiment and commits the records' pending changes. */
	public void storeNotebookExperimentAndRecords(NotebookExperiment experiment, String reason, ClientCallbackRMI clientCallback, User user)
			throws RemoteException {
		storeNotebookExperiment(experiment, clientCallback, user);
		server.commit();
	}

	/** The templates the server offers; the caller of the stand-in adds them to Server.templateExperiments. */
	public List<TemplateExperimentInfo> getActiveTemplateExperimentInfo(User user) throws RemoteException {
		return new ArrayList<>(server.templateExperiments);
	}
}
