/* Stand-in for the maker's exemplar library (not the real one): the system's configuration, the fields of the ExemplarConfig record. */
package com.renlavex.sapio.commons.exemplar.config;

import com.renlavex.sapio.commons.exemplar.context.ManagerBase;

import java.util.Map;

public class ExemplarConfig extends ManagerBase {
	/** The configuration record's fields; empty when the store has none. */
	public Map<String, Object> getExemplarConfigFields() {
		try {
			return com.renlavex.sapioutils.shared.utilities.ExemplarConfig.values(dataMgmtServer.getServer());
		} catch (java.rmi.RemoteException e) {
			throw new com.renlavex.api.util.ServerException(e.getMessage(), e);
		}
	}
}
