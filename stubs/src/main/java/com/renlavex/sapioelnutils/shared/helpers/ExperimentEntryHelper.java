/* Stand-in for the maker's ELN utilities (not the real library): whether a user may change a notebook experiment entry. */
package com.renlavex.sapioelnutils.shared.helpers;

import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.eln.experimententry.ExperimentEntryStatus;
import com.renlavex.api.eln.notebookexperiment.NotebookExperiment;
import com.renlavex.api.eln.notebookexperiment.NotebookExperimentRoleAssignment;
import com.renlavex.host.Server;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;

public class ExperimentEntryHelper {
	private final Server server;

	public ExperimentEntryHelper(ManagerContext managerContext) {
		this.server = managerContext.getDataMgmtServer().getServer();
	}

	/**
	 * An entry may change while it is enabled (or unlocked for changes), its experiment is still
	 * modifiable and the user is one of its authors.
	 */
	public boolean canModify(ExperimentEntry entry, String username) throws RemoteException {
		if (entry.getEntryStatus() != ExperimentEntryStatus.Enabled && entry.getEntryStatus() != ExperimentEntryStatus.UnlockedChangesRequired) {
			return false;
		}
		NotebookExperiment experiment = server.notebookExperiments.get(entry.getNotebookExperimentId());
		if (experiment == null) {
			return true;
		}
		NotebookExperimentRoleAssignment.NotebookExperimentRole role = experiment.getNotebookExperimentRoleAssignment(null)
				.getUserRoleMap().get(username);
		return experiment.isModifiable() && role != null && role.hasRole(NotebookExperimentRoleAssignment.RoleType.Author);
	}
}
