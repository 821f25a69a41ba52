/* Stand-in for the maker's ELN utilities (not the real library): the state of notebook experiment entries. */
package com.renlavex.sapioelnutils.shared.utils;

import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.sapioelnutils.shared.helpers.ExperimentEntryHelper;
import com.renlavex.sapioutils.shared.managers.ManagerContext;

import java.rmi.RemoteException;

public class ElnManager {
	private final ManagerContext managerContext;

	public ElnManager(ManagerContext managerContext) {
		this.managerContext = managerContext;
	}

	/** An entry is locked for the user when the user may not change it. */
	public boolean isEntryLocked(ExperimentEntry entry, String username) throws RemoteException {
		return !new ExperimentEntryHelper(managerContext).canModify(entry, username);
	}
}
