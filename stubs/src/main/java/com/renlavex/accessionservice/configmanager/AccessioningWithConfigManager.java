/*
 * Stand-in for the maker's accession service (not the real one): IDs made as an AccessionConfig
 * record of the store says (its DataTypeField, DataFieldName, PrefixField, SuffixField,
 * StartNumber and NumberOfDigits fields).
 */
package com.renlavex.accessionservice.configmanager;

import com.renlavex.accessionservice.AccessionServiceBasicManager;
import com.renlavex.api.datarecord.DataRecord;
import com.renlavex.host.Server;
import com.renlavex.sapio.commons.exemplar.context.ExemplarContext;

import java.rmi.RemoteException;
import java.util.List;

public class AccessioningWithConfigManager {
	public static final String CONFIG_DATA_TYPE = "AccessionConfig";

	private AccessioningWithConfigManager() {
	}

	/** The next count IDs of the data type field as its first AccessionConfig record says; an error when there is none. */
	public static List<String> getAccessionList(ExemplarContext exemplarContext, String dataTypeName, String dataFieldName, int count)
			throws RemoteException {
		Server server = exemplarContext.getDataMgmtServer().getServer();
		DataRecord config = null;
		if (server.getDataType(CONFIG_DATA_TYPE) != null) {
			for (DataRecord r : server.queryByField(CONFIG_DATA_TYPE, "DataFieldName", List.of(dataFieldName))) {
				if (config == null && dataTypeName.equals(r.getStringVal("DataTypeField", null))) {
					config = r;
				}
			}
		}
		if (config == null) {
			throw new IllegalStateException("No accession configuration for " + dataTypeName + "." + dataFieldName);
		}
		Object start = config.getDataField("StartNumber", null);
		Object digits = config.getDataField("NumberOfDigits", null);
		return new AccessionServiceBasicManager(server).getAffixedIDsInBatch(dataTypeName, dataFieldName, count,
				config.getStringVal("PrefixField", null), config.getStringVal("SuffixField", null),
				digits == null ? null : ((Number) digits).intValue(), start == null ? null : ((Number) start).intValue());
	}
}
