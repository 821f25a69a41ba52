/* Stand-in for the LIMS server API (not the real server): the context of a selection list plugin: the field whose list is opened, the values of the record being edited and the ELN entry it is in. */
package com.renlavex.api.plugin.invocation.context;

import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.api.eln.experimententry.ExperimentEntry;
import com.renlavex.api.plugin.ServerPluginContext;
import com.renlavex.api.util.ServerException;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

public class SelectionListContext extends VeloxServerPluginContext {

	public SelectionListContext(ServerPluginContext serverPluginContext) {
		super(serverPluginContext);
	}

	public String getDataTypeName() {
		return getServerPluginContext().getDataTypeName();
	}

	public String getDataFieldName() {
		return getServerPluginContext().getDataFieldName();
	}

	/** The entry the list is opened in, or null outside the ELN. */
	public ExperimentEntry getExperimentEntry() {
		return getServerPluginContext().getExperimentEntry();
	}

	/** The field values of the record being edited; empty when there is none. */
	public Map<String, Object> getFieldMap() {
		DataRecord record = getServerPluginContext().getDataRecord();
		try {
			return record == null ? new HashMap<>() : record.getFields(getUser());
		} catch (RemoteException e) {
			throw new ServerException(e.getMessage(), e);
		}
	}
}
